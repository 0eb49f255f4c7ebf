/*
 * Shows the saved search engines in two sections: the first entry of the list from Prefs appears
 * alone in the current-engine container, with a badge and no buttons. Every later entry goes into
 * the alternates list with a use button, plus a delete button unless its URL matches a built-in
 * Engine template. Switching, deleting and adding each write through Prefs and then call
 * refreshList, which rebuilds both sections from scratch, so the views hold no state of their own.
 * The add dialog turns a bare site address into a search template through SiteSearch and previews
 * the result as the user types.
 */
package com.velsalix.browser;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import java.net.URLEncoder;
import java.util.List;

/**
 * 搜索引擎管理页。
 *
 * 列表只显示「备选引擎」（第一个是当前在用的，单独展示在上面，
 * 让用户一眼看清现在是谁）。
 * 当前引擎那一行不显示「使用」和「删除」按钮。
 */
public class EnginesActivity extends AppCompatActivity {

    /**
     * Source of truth for every refresh and button action; the on-screen rows are always rebuilt
     * from it rather than edited in place.
     */
    private Prefs prefs;
    private LinearLayout currentContainer;
    private LinearLayout listView;
    private View emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_engines);
        prefs = new Prefs(this);

        currentContainer = findViewById(R.id.current_container);
        listView = findViewById(R.id.engines_list);
        emptyView = findViewById(R.id.engines_empty);

        // 让 header 跟随系统状态栏 insets 缩放，避免内容被电池栏/刘海吃掉
        View root = findViewById(R.id.engines_root);
        View header = findViewById(R.id.engines_header);
        // The header's height is the 56dp base from Rows.dp plus the top system-bar/cutout inset,
        // and the same inset becomes its top padding, so the title row keeps its full height below
        // the status bar. For example, a 72px inset with a 168px base gives a 240px header with
        // 72px top padding.
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            Insets sysBars = insets.getInsets(
                WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            ViewGroup.LayoutParams lp = header.getLayoutParams();
            lp.height = Rows.dp(this, 56) + sysBars.top;
            header.setLayoutParams(lp);
            header.setPadding(header.getPaddingLeft(), sysBars.top, header.getPaddingRight(), header.getPaddingBottom());
            // Insets are returned unconsumed, so other views in the hierarchy still receive them.
            return insets;
        });
        // 状态栏图标深色
        Window win = getWindow();
        win.setStatusBarColor(ContextCompat.getColor(this, R.color.bg));
        // A light status bar appearance means dark icons, which stay readable against the bg
        // colour set just above.
        WindowCompat.getInsetsController(win, win.getDecorView())
                .setAppearanceLightStatusBars(true);

        ((TextView) findViewById(R.id.tv_engine_help)).setText(
                "只填网站网址就行，搜索方式会自动帮你补好。\n" +
                "例：填 www.douyin.com 或 douyin.com\n" +
                "搜索「青橙浏览器」时，会自动打开\n" +
                "这个网站的搜索结果页");

        findViewById(R.id.btn_engines_back).setOnClickListener(v -> finish());
        findViewById(R.id.btn_add_engine).setOnClickListener(v -> showAddDialog());

        // Builds both sections once at start; after this, only the button actions call it again.
        refreshList();
    }

    // ====================== 刷新列表 ======================

    private void refreshList() {
        // Index 0 is treated as the engine in use and indexes 1 and up as alternates. The row
        // buttons hand these same indexes back to Prefs.
        List<Prefs.SearchEngine> engines = prefs.getEngines();

        // 当前引擎（数组第一个）
        currentContainer.removeAllViews();
        // An empty list hides the current-engine section entirely, instead of leaving an empty
        // box.
        if (engines.isEmpty()) {
            currentContainer.setVisibility(View.GONE);
        } else {
            currentContainer.setVisibility(View.VISIBLE);
            currentContainer.addView(buildCurrentRow(engines.get(0)));
        }

        // 备选列表（剩余引擎）
        listView.removeAllViews();
        // With zero or one engine there are no alternates, so the empty hint is shown. A list of
        // three engines yields alternate rows for indexes 1 and 2.
        if (engines.size() <= 1) {
            emptyView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            for (int i = 1; i < engines.size(); i++) {
                listView.addView(buildRow(engines.get(i), i));
            }
        }
    }

    // ====================== UI 渲染 ======================

    /** 当前选定的引擎 row，不带「使用」和「删除」按钮。 */
    private View buildCurrentRow(Prefs.SearchEngine e) {
        // Inflated with no parent; the row gets its final placement when it is added to
        // currentContainer.
        View row = LayoutInflater.from(this).inflate(R.layout.row_engine, null);
        TextView icon = row.findViewById(R.id.eng_icon);
        TextView name = row.findViewById(R.id.eng_name);
        TextView url = row.findViewById(R.id.eng_url);
        View btnRow = row.findViewById(R.id.eng_btn_row);
        TextView badge = row.findViewById(R.id.eng_badge);

        icon.setText("搜");
        icon.setBackgroundTintList(
                ContextCompat.getColorStateList(this, R.color.primary_light));
        icon.setTextColor(ContextCompat.getColor(this, R.color.primary));
        name.setText(e.name);
        // The %s placeholder in the stored template is shown as a readable word. A template ending
        // in q=%s displays as q=关键词.
        url.setText(e.url.replace("%s", "关键词"));

        // This is the reverse of buildRow: the buttons are hidden and the badge is shown, so the
        // current engine cannot be switched to or deleted from here.
        btnRow.setVisibility(View.GONE);
        badge.setVisibility(View.VISIBLE);
        return row;
    }

    /** 备选引擎 row，带「使用」按钮，非内置的多带一个「删除」按钮。 */
    private View buildRow(Prefs.SearchEngine e, int index) {
        View row = LayoutInflater.from(this).inflate(R.layout.row_engine, null);
        TextView icon = row.findViewById(R.id.eng_icon);
        TextView name = row.findViewById(R.id.eng_name);
        TextView url = row.findViewById(R.id.eng_url);
        View btnRow = row.findViewById(R.id.eng_btn_row);
        TextView badge = row.findViewById(R.id.eng_badge);
        TextView useBtn = row.findViewById(R.id.btn_use_engine);
        TextView deleteBtn = row.findViewById(R.id.btn_delete_engine);

        icon.setText("搜");
        icon.setBackgroundTintList(
                ContextCompat.getColorStateList(this, R.color.accent_light));
        // Accent colours instead of the primary colours used in buildCurrentRow visually separate
        // alternates from the engine in use.
        icon.setTextColor(ContextCompat.getColor(this, R.color.accent));
        name.setText(e.name);
        url.setText(e.url.replace("%s", "关键词"));

        btnRow.setVisibility(View.VISIBLE);
        badge.setVisibility(View.GONE);

        // The captured index is the engine's position in the list as read during the last refresh.
        // Because each action calls refreshList right after changing Prefs, the rows are rebuilt
        // and their indexes stay in step with the stored list.
        useBtn.setOnClickListener(v -> {
            prefs.setCurrentEngine(index);
            refreshList();
            Toast.makeText(this, "已切换到「" + e.name + "」", Toast.LENGTH_SHORT).show();
        });

        // 内置引擎的删除按钮隐藏
        if (isBuiltIn(e)) {
            deleteBtn.setVisibility(View.GONE);
        } else {
            deleteBtn.setVisibility(View.VISIBLE);
            deleteBtn.setOnClickListener(v -> confirmDelete(e, index));
        }
        return row;
    }

    /**
     * An engine counts as built-in only when its URL template is exactly equal to one of the
     * Engine enum templates. Any textual difference makes the engine deletable.
     */
    private boolean isBuiltIn(Prefs.SearchEngine e) {
        for (Engine b : Engine.values()) {
            if (b.template.equals(e.url)) return true;
        }
        return false;
    }

    private void confirmDelete(Prefs.SearchEngine e, int index) {
        // Nothing is removed unless the confirm callback runs; no cancel action is supplied.
        QCDialog.confirm(this, "删除搜索引擎",
                "确定要删除「" + e.name + "」吗？",
                "删除", "取消",
                () -> {
                    // Removal by index comes first, then a full refresh, so the remaining rows
                    // receive new indexes.
                    prefs.removeEngine(index);
                    refreshList();
                    Toast.makeText(this, "已删除", Toast.LENGTH_SHORT).show();
                }, null);
    }

    // ====================== 添加对话框 ======================

    private void showAddDialog() {
        View content = LayoutInflater.from(this).inflate(R.layout.dialog_add_engine, null);
        EditText nameInput = content.findViewById(R.id.et_engine_name);
        EditText etUrl = content.findViewById(R.id.et_engine_url);
        TextView tvPreview = content.findViewById(R.id.tv_engine_preview);

        // 输入网址时实时更新预览
        etUrl.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updatePreview(etUrl.getText().toString(), tvPreview);
            }
            @Override public void afterTextChanged(Editable s) {}
        });
        // Puts the hint text and grey colour in place before anything is typed.
        updatePreview("", tvPreview);

        // 常用网站模板，一键填好
        content.findViewById(R.id.btn_tpl_zhihu).setOnClickListener(v -> {
            // Setting etUrl's text fires the TextWatcher above, so each template button also
            // refreshes the preview.
            nameInput.setText("知乎"); etUrl.setText("www.zhihu.com"); });
        content.findViewById(R.id.btn_tpl_taobao).setOnClickListener(v -> {
            nameInput.setText("淘宝"); etUrl.setText("s.taobao.com"); });
        content.findViewById(R.id.btn_tpl_bilibili).setOnClickListener(v -> {
            nameInput.setText("哔哩哔哩"); etUrl.setText("search.bilibili.com"); });
        content.findViewById(R.id.btn_tpl_douyin).setOnClickListener(v -> {
            nameInput.setText("抖音"); etUrl.setText("www.douyin.com"); });

        // The save button is given a null listener here and wired after show(). AlertDialog's
        // built-in handling would otherwise dismiss the dialog on every click, even when the input
        // is invalid.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("添加搜索引擎")
                .setView(content)
                .setNegativeButton("取消", null)
                .setPositiveButton("保存", null)
                .create();

        dialog.show();
        // getButton returns the button only once the dialog has been shown, which is why this
        // follows dialog.show(). Returning early from this listener keeps the dialog open so the
        // user can correct the input.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String rawName = nameInput.getText().toString().trim();
            String rawUrl = etUrl.getText().toString().trim();
            // Checks run in order: name, then address, then template conversion. Each failure
            // shows its own toast and keeps the dialog open.
            if (rawName.isEmpty()) {
                Toast.makeText(this, "请填写名称", Toast.LENGTH_SHORT).show();
                return;
            }
            if (rawUrl.isEmpty()) {
                Toast.makeText(this, "请填写网站网址", Toast.LENGTH_SHORT).show();
                return;
            }
            // An empty template from SiteSearch is treated as an address that could not be turned
            // into a search URL.
            String template = SiteSearch.toTemplate(rawUrl);
            if (template.isEmpty()) {
                Toast.makeText(this, "网址格式不对，检查一下", Toast.LENGTH_SHORT).show();
                return;
            }
            // The dialog is dismissed only after the engine is stored and the list rebuilt. New
            // engines are reported as added to the alternates.
            prefs.addEngine(rawName, template);
            refreshList();
            dialog.dismiss();
            Toast.makeText(this, "已添加到备选引擎", Toast.LENGTH_SHORT).show();
        });
    }

    private void updatePreview(String rawInput, TextView tvPreview) {
        // Whitespace-only input counts as empty and shows the hint in grey.
        if (rawInput.trim().isEmpty()) {
            tvPreview.setText("填好网址后，这里会显示搜索效果预览");
            tvPreview.setTextColor(ContextCompat.getColor(this, R.color.sub));
            return;
        }
        try {
            // The sample query is percent-encoded as UTF-8 before SiteSearch.build inserts it, so
            // the preview shows the URL as it would be requested.
            String encodedSample = URLEncoder.encode("青橙浏览器", "UTF-8");
            String url = SiteSearch.build(rawInput, encodedSample);
            tvPreview.setText("预览：\n" + url);
            tvPreview.setTextColor(ContextCompat.getColor(this, R.color.primary));
        } catch (Exception e) {
            // On any failure from encoding or building, the raw input is echoed back and the text
            // colour is left as it was.
            tvPreview.setText(rawInput);
        }
    }
}
