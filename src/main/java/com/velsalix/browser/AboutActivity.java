/*
 * Shows the app's about screen. The header grows to sit below the status bar and any display
 * cutout. The version name is read from the package manager. One row opens a mail client to the
 * feedback address, or copies the address when no client is found. Another row loads the website
 * inside BrowserActivity.
 */
package com.velsalix.browser;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.List;

/**
 * 关于页：版本号、反馈邮箱、官网入口。
 */
public class AboutActivity extends AppCompatActivity {

    /** 反馈邮箱。 */
    private static final String EMAIL = "feedback@mail.example";
    /** 官网。 */
    private static final String WEBSITE_URL = "https://site.example";
    private static final String WEBSITE = "site.example";
    private static final String DEVELOPER = "样例开发者";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        View root = findViewById(R.id.about_root);
        View header = findViewById(R.id.about_header);
        // The listener runs every time insets are dispatched. It sets the header height to 56dp
        // plus the top inset, and pads the header's content down by that inset. For example, an
        // 80px top inset at density 2.75 gives 154 + 80 = 234px. The insets are returned
        // unconsumed, so child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            Insets bars = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            ViewGroup.LayoutParams lp = header.getLayoutParams();
            lp.height = Rows.dp(this, 56) + bars.top;
            header.setLayoutParams(lp);
            header.setPadding(header.getPaddingLeft(), bars.top,
                    header.getPaddingRight(), header.getPaddingBottom());
            return insets;
        });
        // 状态栏用页面背景色，并设为浅色外观（深色图标）
        Window w = getWindow();
        w.setStatusBarColor(ContextCompat.getColor(this, R.color.bg));
        // The light status-bar appearance makes the status-bar icons dark, so they stay readable
        // on the page background colour.
        WindowCompat.getInsetsController(w, w.getDecorView()).setAppearanceLightStatusBars(true);

        findViewById(R.id.btn_about_back).setOnClickListener(v -> finish());

        showVersion();

        findViewById(R.id.row_about_email).setOnClickListener(v -> openEmail());
        findViewById(R.id.row_about_site).setOnClickListener(v -> openWebsite());
    }

    /** 动态读版本号，读不到时显示默认版本。 */
    private void showVersion() {
        TextView tv = findViewById(R.id.tv_about_version);
        if (tv == null) return;
        try {
            // versionName comes from the installed package. Any failure, such as a missing package
            // entry, falls through to the fixed label in the catch block.
            String v = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            tv.setText("版本 " + v);
        } catch (Exception e) {
            tv.setText("版本 1.0.10");
        }
    }

    /** 调系统邮件客户端发邮件；一个邮件客户端都没装时，退化成复制地址提示用户自己发。 */
    private void openEmail() {
        Intent it = new Intent(Intent.ACTION_SENDTO);
        it.setData(Uri.parse("mailto:" + EMAIL));
        it.putExtra(Intent.EXTRA_SUBJECT, "青橙浏览器 反馈");
        // The check runs before starting the intent because SENDTO with a mailto URI has no
        // guaranteed handler. An empty or null list skips straight to the clipboard fallback.
        List<ResolveInfo> apps = getPackageManager().queryIntentActivities(it, 0);
        if (apps != null && !apps.isEmpty()) {
            try {
                // Even when a handler was listed, startActivity can still throw. In that case the
                // code also ends at the clipboard copy.
                startActivity(it);
                return;
            } catch (Exception ignored) {
                // 进不去就走兜底
            }
        }
        copyToClipboard(EMAIL);
        Toast.makeText(this, "已复制邮箱：" + EMAIL, Toast.LENGTH_SHORT).show();
    }

    private void copyToClipboard(String text) {
        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // When no clipboard service is returned, nothing is copied, but openEmail still shows its
        // toast.
        if (cm != null) {
            cm.setPrimaryClip(ClipData.newPlainText("邮箱", text));
        }
    }

    /** 在应用内打开官网，复用 BrowserActivity，不拉起外部浏览器。 */
    private void openWebsite() {
        // This is an explicit intent, so the URL is always opened by this app's BrowserActivity
        // through EXTRA_URL.
        Intent it = new Intent(this, BrowserActivity.class);
        it.putExtra(BrowserActivity.EXTRA_URL, WEBSITE_URL);
        startActivity(it);
    }
}
