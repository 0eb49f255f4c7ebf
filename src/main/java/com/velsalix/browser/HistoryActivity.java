/*
 * Shows browsing history from Prefs as a list with dividers and reopens an entry in
 * BrowserActivity when it is tapped. History is read on a worker thread and rendered on the UI
 * thread. onCreate does the first load, firstResume stops the onResume that follows it from
 * loading again, and every later resume reloads. Clearing asks for confirmation, clears through
 * the prefs field and then reloads.
 */
package com.velsalix.browser;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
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

import java.util.Collections;
import java.util.List;

public class HistoryActivity extends AppCompatActivity {
    private LinearLayout listView;
    private Prefs prefs;
    /**
     * True until the first onResume uses it up.
     */
    private boolean firstResume = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        prefs = new Prefs(this);
        listView = findViewById(R.id.history_list);
        View root = findViewById(R.id.history_root);
        View header = findViewById(R.id.history_header);

        // The header grows by the top inset and takes it as top padding, so its content sits below
        // the status bar or cutout.
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout());
            ViewGroup.LayoutParams lp = header.getLayoutParams();
            lp.height = Rows.dp(this, 56) + bars.top;
            header.setLayoutParams(lp);
            header.setPadding(header.getPaddingLeft(), bars.top,
                    header.getPaddingRight(), header.getPaddingBottom());
            return insets;
        });
        Window w = getWindow();
        w.setStatusBarColor(ContextCompat.getColor(this, R.color.bg));
        WindowCompat.getInsetsController(w, w.getDecorView()).setAppearanceLightStatusBars(true);

        findViewById(R.id.btn_history_back).setOnClickListener(v -> finish());
        findViewById(R.id.btn_clear_all).setOnClickListener(v -> confirmClearAll());
        loadList();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 首次 onResume 时 onCreate 已加载过，跳过以免重复加载。
        if (firstResume) { firstResume = false; return; }
        loadList();
    }

    private void loadList() {
        new Thread(() -> {
            List<Prefs.HistoryItem> data;
            // A new Prefs on the application context is built inside the thread instead of using
            // the field; any error gives an empty list, which renders the placeholder text.
            try { data = new Prefs(getApplicationContext()).getHistory(); }
            catch (Exception e) { data = Collections.emptyList(); }
            final List<Prefs.HistoryItem> result = data;
            runOnUiThread(() -> renderList(result));
        }, "qc-history-load").start();
    }

    private void renderList(List<Prefs.HistoryItem> list) {
        // Results may arrive after the activity has finished or been destroyed, and then nothing
        // is drawn.
        if (isFinishing() || isDestroyed() || listView == null) return;
        listView.removeAllViews();
        if (list == null || list.isEmpty()) {
            TextView empty = new TextView(this);
            empty.setText("还没有浏览记录");
            empty.setTextSize(12);
            empty.setTextColor(ContextCompat.getColor(this, R.color.sub));
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(0, Rows.dp(this, 30), 0, Rows.dp(this, 30));
            listView.addView(empty);
            return;
        }
        for (int i = 0; i < list.size(); i++) {
            Prefs.HistoryItem item = list.get(i);
            // Tapping a row starts BrowserActivity with the item's url under the extra "url".
            View row = Rows.historyRow(this, item, v -> {
                Intent intent = new Intent(this, BrowserActivity.class);
                intent.putExtra(BrowserActivity.EXTRA_URL, item.url);
                startActivity(intent);
            });
            listView.addView(row);
            // Dividers go only between rows, so n items get n − 1 dividers, each inset 62 on the
            // left and 14 on the right.
            if (i < list.size() - 1) {
                View divider = new View(this);
                LinearLayout.LayoutParams dividerLp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, Rows.dp(this, 1));
                dividerLp.leftMargin = Rows.dp(this, 62);
                dividerLp.rightMargin = Rows.dp(this, 14);
                divider.setLayoutParams(dividerLp);
                divider.setBackgroundColor(ContextCompat.getColor(this, R.color.border));
                listView.addView(divider);
            }
        }
    }

    private void confirmClearAll() {
        new AlertDialog.Builder(this)
                .setTitle("清空历史记录")
                .setMessage("确定要删除全部浏览记录吗？")
                .setNegativeButton("取消", null)
                .setPositiveButton("清空", (d, w) -> {
                    // The history is cleared first and then reloaded so the list shows the empty
                    // state; the reload runs in the background, so the toast can appear before the
                    // list changes.
                    prefs.clearHistory();
                    loadList();
                    Toast.makeText(this, "已清空", Toast.LENGTH_SHORT).show();
                })
                .show();
    }
}
