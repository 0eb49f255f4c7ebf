/*
 * Shows the app's download records as a tab-filtered list and lets the user open, share, install
 * or delete each one. On create it sizes the header to the window insets, then runs
 * DownloadStore.migrateLegacy on a worker thread and builds the tab bar on the UI thread only
 * after that call returns or fails. Each refresh reads DownloadStore.visible off the main thread,
 * gives every entry a type from its name and MIME type, keeps the entries that match currentTab
 * and adds one inflated row per entry. Row actions get an outward Uri through uriOf, and deletions
 * go through deleteItem before the list is queried again.
 */
package com.velsalix.browser;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DownloadsActivity extends AppCompatActivity {
    /**
     * These ids double as the type codes guessType writes onto entries, so queryDownloads compares
     * an entry's type directly with the selected tab. guessType never returns TAB_ALL (0), which
     * therefore acts as "no filter".
     */
    private static final int TAB_ALL = 0;
    private static final int TAB_IMAGE = 1;
    private static final int TAB_VIDEO = 2;
    private static final int TAB_APK = 3;

    private static final int TAB_OTHER = 4;

    /**
     * Comes from the system service; uriOf and deleteItem check it for null before using it.
     */
    private DownloadManager dm;
    /**
     * Read and written on the UI thread only; refreshList copies it at request time so results for
     * an older tab can be dropped.
     */
    private int currentTab = TAB_ALL;
    private LinearLayout tabBar;
    /**
     * A plain LinearLayout that holds the row views directly, not an adapter-backed list;
     * renderList empties and refills it on every refresh.
     */
    private LinearLayout listView;
    private View emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_downloads);
        dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        tabBar = findViewById(R.id.type_tabs);
        listView = findViewById(R.id.downloads_list);
        emptyView = findViewById(R.id.downloads_empty);
        View root = findViewById(R.id.downloads_root);
        View header = findViewById(R.id.downloads_header);

        // The header grows by the top inset, and the same amount becomes its top padding, so its
        // 56-unit content area sits below the status bar or cutout; the insets are returned
        // unconsumed.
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

        findViewById(R.id.btn_downloads_back).setOnClickListener(v -> finish());
        findViewById(R.id.btn_clear_downloads).setOnClickListener(v -> confirmClearAll());

        // Copied into a local so the worker thread captures this reference instead of reading the
        // field.
        DownloadManager m = dm;
        new Thread(() -> {
            // Migration errors are swallowed so the tabs are still built; buildTabs is posted back
            // to the UI thread because it creates and attaches views. The list is queried again,
            // since onResume's query may have run before the migrated entries were stored.
            try { DownloadStore.migrateLegacy(getApplicationContext(), m); } catch (Exception ignored) {}
            runOnUiThread(() -> { buildTabs(); refreshList(); });
        }, "qc-dl-migrate").start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, the first one included, so downloads that finished while the user
        // was elsewhere show up on return.
        refreshList();
    }

    /**
     * Rebuilds every tab view from scratch; the tab equal to currentTab gets the primary colour,
     * bold text and the pill background. Calling it again after a click is how the highlight
     * moves.
     */
    private void buildTabs() {
        tabBar.removeAllViews();
        String[] labels = {"全部", "图片", "视频", "安装包", "文档"};
        // tags[i] pairs with labels[i], so both arrays must keep the same length and order.
        int[] tags = {TAB_ALL, TAB_IMAGE, TAB_VIDEO, TAB_APK, TAB_OTHER};
        for (int i = 0; i < labels.length; i++) {
            // A final copy, so each click listener captures its own tab id rather than the loop
            // index.
            final int tag = tags[i];
            TextView tv = new TextView(this);
            tv.setText(labels[i]);
            tv.setTextSize(13);
            tv.setGravity(Gravity.CENTER);
            tv.setPadding(Rows.dp(this, 16), Rows.dp(this, 8), Rows.dp(this, 16), Rows.dp(this, 8));
            if (tag == currentTab) {
                tv.setTextColor(ContextCompat.getColor(this, R.color.primary));
                tv.setTypeface(tv.getTypeface(), android.graphics.Typeface.BOLD);
                tv.setBackgroundResource(R.drawable.bg_tint_pill);
            } else {
                tv.setTextColor(ContextCompat.getColor(this, R.color.sub));
                tv.setBackgroundResource(R.drawable.bg_ripple);
            }
            tv.setOnClickListener(v -> {
                currentTab = tag;
                buildTabs();
                refreshList();
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.rightMargin = Rows.dp(this, 8);
            tabBar.addView(tv, lp);
        }
    }

    /** 后台查询 + 查询后校验 currentTab(防快速切 tab 时新结果被旧结果覆盖)。 */
    private void refreshList() {
        final int tab = currentTab;
        // The application context keeps the background query from holding a reference to the
        // activity.
        final Context app = getApplicationContext();
        new Thread(() -> {
            List<DownloadStore.Entry> data;
            try {
                data = queryDownloads(app, tab);
            } catch (Exception e) {
                // A failed query yields an empty list, which renders as the empty state.
                data = new ArrayList<>();
            }
            final List<DownloadStore.Entry> result = data;
            runOnUiThread(() -> {
                // The activity may have finished while the thread was running; its views are left
                // untouched then.
                if (isFinishing() || isDestroyed()) return;
                if (tab != currentTab) return;
                renderList(result);
            });
        }, "qc-dl-list").start();
    }

    /**
     * Exactly one of emptyView and listView ends up visible; old rows are removed first in both
     * cases.
     */
    private void renderList(List<DownloadStore.Entry> list) {
        listView.removeAllViews();
        if (list == null || list.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            return;
        }
        emptyView.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
        for (DownloadStore.Entry item : list) {
            listView.addView(buildRow(item));
        }
    }

    /**
     * Runs on the worker thread. The type is worked out again on every query and written into each
     * entry, and buildRow reads it later. Example: tab 2 (TAB_VIDEO) keeps only entries that
     * guessType maps to 2, while TAB_ALL keeps them all.
     */
    private List<DownloadStore.Entry> queryDownloads(Context ctx, int tab) {
        List<DownloadStore.Entry> list = new ArrayList<>();
        for (DownloadStore.Entry e : DownloadStore.visible(ctx)) {
            e.type = guessType(e.name, e.mime);
            if (tab == TAB_ALL || tab == e.type) list.add(e);
        }
        return list;
    }

    /** 1=图片 2=视频 3=APK 4=其他文档 */
    private int guessType(String name, String mime) {
        // Inputs are lower-cased with Locale.ROOT so the checks ignore case on any device locale,
        // and null becomes empty, which matches no rule. APK is tested first, so "a.apk" with an
        // image/ MIME still counts as an installer. Example: name "Clip.MP4" with null MIME
        // becomes "clip.mp4", ends with ".mp4" and returns TAB_VIDEO.
        String n = (name == null ? "" : name).toLowerCase(Locale.ROOT);
        String m = (mime == null ? "" : mime).toLowerCase(Locale.ROOT);
        // 安装包
        if (n.endsWith(".apk") || n.endsWith(".apks") || m.contains("android.package-archive")) return TAB_APK;
        // 图片
        if (n.endsWith(".jpg") || n.endsWith(".jpeg") || n.endsWith(".png") || n.endsWith(".gif")
                || n.endsWith(".webp") || n.endsWith(".bmp") || m.startsWith("image/")) return TAB_IMAGE;
        // 视频
        if (n.endsWith(".mp4") || n.endsWith(".mkv") || n.endsWith(".avi") || n.endsWith(".mov")
                || n.endsWith(".flv") || n.endsWith(".wmv") || n.endsWith(".3gp") || n.endsWith(".webm")
                || m.startsWith("video/")) return TAB_VIDEO;
        // Anything unmatched, including documents, archives and an entry with neither name nor
        // MIME, lands in the last tab.
        return TAB_OTHER;
    }

    private View buildRow(DownloadStore.Entry item) {
        // Inflated with no parent; the row gets its layout params only when renderList adds it.
        View row = LayoutInflater.from(this).inflate(R.layout.row_download, null);
        TextView icon = row.findViewById(R.id.dl_icon);
        TextView name = row.findViewById(R.id.dl_name);
        TextView info = row.findViewById(R.id.dl_info);
        TextView action = row.findViewById(R.id.dl_action);
        TextView share = row.findViewById(R.id.dl_share);

        // Icon letter and tint follow the type set in queryDownloads; TAB_OTHER and any other
        // value share the last branch.
        if (item.type == TAB_IMAGE) {
            icon.setText("图");
            icon.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.purple_light));
            icon.setTextColor(ContextCompat.getColor(this, R.color.purple));
        } else if (item.type == TAB_VIDEO) {
            icon.setText("视");
            icon.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.blue_light));
            icon.setTextColor(ContextCompat.getColor(this, R.color.blue));
        } else if (item.type == TAB_APK) {
            icon.setText("装");
            icon.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.accent_light));
            icon.setTextColor(ContextCompat.getColor(this, R.color.accent));
        } else {
            icon.setText("文");
            icon.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.primary_light));
            icon.setTextColor(ContextCompat.getColor(this, R.color.primary));
        }

        name.setText(item.name != null ? item.name : "未知文件");
        if (item.status == DownloadManager.STATUS_SUCCESSFUL) {
            // A finished download shows one size, preferring total when it is positive. Example:
            // total 0 and size 2048 gives "2.0 KB".
            long shown = item.total > 0 ? item.total : item.size;
            info.setText(formatSize(shown));
        } else {
            // An unfinished download shows its status label, then "size / total" when total is
            // known, else the size alone when positive, else just the label. Example: running,
            // size 524288, total 1048576 gives "下载中 · 512.0 KB / 1.0 MB".
            StringBuilder s = new StringBuilder(statusText(item.status));
            if (item.total > 0) {
                s.append(" · ").append(formatSize(item.size)).append(" / ").append(formatSize(item.total));
            } else if (item.size > 0) {
                s.append(" · ").append(formatSize(item.size));
            }
            info.setText(s.toString());
        }

        // 动作按钮(APK 完成后是「安装」)
        if (item.type == TAB_APK && item.status == DownloadManager.STATUS_SUCCESSFUL) {
            action.setText("安装");
        } else {
            action.setText("打开");
        }

        // 分享只对已下载完成的文件可用
        if (item.status == DownloadManager.STATUS_SUCCESSFUL) {
            share.setOnClickListener(v -> shareItem(item));
        } else {
            // Unfinished items get a disabled, dimmed share view with no listener.
            share.setEnabled(false);
            share.setAlpha(0.4f);
        }

        // Only a finished APK goes to installApk; every other item, finished or not, goes to
        // openItem, which still needs uriOf to resolve.
        action.setOnClickListener(v -> {
            if (item.type == TAB_APK && item.status == DownloadManager.STATUS_SUCCESSFUL) {
                installApk(item);
            } else {
                openItem(item);
            }
        });

        // Unlike the action button, a row tap requires a finished download and otherwise only
        // shows a toast.
        row.setOnClickListener(v -> {
            if (item.status == DownloadManager.STATUS_SUCCESSFUL) {
                if (item.type == TAB_APK) {
                    installApk(item);
                } else {
                    openItem(item);
                }
            } else {
                Toast.makeText(this, "这个文件还没下载完", Toast.LENGTH_SHORT).show();
            }
        });

        row.setOnLongClickListener(v -> {
            confirmDelete(item);
            // Returning true consumes the long press so a click does not fire as well.
            return true;
        });

        return row;
    }

    private String statusText(int status) {
        // Besides the public STATUS_ constants, three raw codes get their own labels; any other
        // value shows the unknown label.
        switch (status) {
            case DownloadManager.STATUS_RUNNING:
                return "下载中";
            case DownloadManager.STATUS_SUCCESSFUL:
                return "已下载";
            case DownloadManager.STATUS_FAILED:
                return "下载失败";
            case DownloadManager.STATUS_PENDING:
                return "等待下载";
            case DownloadManager.STATUS_PAUSED:
                return "已暂停";
            // 系统下载内部的细分等待状态码
            case 194:
                return "稍后自动重试";
            case 195:
                return "等待网络恢复";
            case 196:
                return "等待 WiFi";
            default:
                return "未知状态";
        }
    }

    private String formatSize(long bytes) {
        // Units step by 1024 and are picked by the first bound the value is below; zero and
        // negative sizes print "0 B". Locale.ROOT keeps a dot as the decimal separator. Example:
        // 1536 gives "1.5 KB", 3221225472 gives "3.00 GB".
        if (bytes <= 0) return "0 B";
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return String.format(Locale.ROOT, "%.1f KB", bytes / 1024f);
        // 1024L makes the gigabyte bound a long product; the megabyte bound fits in int.
        if (bytes < 1024L * 1024 * 1024) return String.format(Locale.ROOT, "%.1f MB", bytes / 1024f / 1024f);
        return String.format(Locale.ROOT, "%.2f GB", bytes / 1024f / 1024f / 1024f);
    }

    // ---- 打开 / 分享 / 安装 / 删除 ----

    /** 解析条目对应的对外可用 Uri(系统下载→dm.getUriForDownloadedFile;其他→entry.uri)。 */
    private Uri uriOf(DownloadStore.Entry item) {
        if (item.kind == 0) {
            if (dm == null) return null;
            Uri u = dm.getUriForDownloadedFile(item.id);
            if (u != null && "file".equals(u.getScheme())) {
                try {
                    u = FileProvider.getUriForFile(this,
                            getPackageName() + ".fileprovider", new File(u.getPath()));
                } catch (Exception ignored) {}
            }
            return u;
        }
        // Other kinds keep their Uri as a string; with none stored there is nothing to open.
        if (item.uri == null) return null;
        Uri u = Uri.parse(item.uri);
        if ("file".equals(u.getScheme())) {
            try {
                return FileProvider.getUriForFile(this,
                        getPackageName() + ".fileprovider", new File(u.getPath()));
            } catch (Exception e) {
                return null;
            }
        }
        return u;
    }

    private void shareItem(DownloadStore.Entry item) {
        Uri uri = uriOf(item);
        if (uri == null) {
            Toast.makeText(this, "找不到这个文件，可能已被删除", Toast.LENGTH_SHORT).show();
            return;
        }
        // A false result from ShareUtils.shareFile is reported as no app being available to
        // receive the share.
        boolean ok = ShareUtils.shareFile(this, uri, item.mime, item.name);
        if (!ok) Toast.makeText(this, "手机上没有可以接收分享的应用", Toast.LENGTH_SHORT).show();
    }

    private void openItem(DownloadStore.Entry item) {
        Uri uri = uriOf(item);
        if (uri == null) {
            Toast.makeText(this, "找不到这个文件，可能已被删除", Toast.LENGTH_SHORT).show();
            return;
        }
        String ext = FileOpener.extensionOf(item.name);
        // Media that FileOpener reports as playable opens in the in-app MediaActivity rather than
        // an outside viewer.
        if (FileOpener.isPlayableMedia(item.mime, ext)) {
            MediaActivity.start(this, uri, item.mime, item.name);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String type = (item.mime != null && !item.mime.isEmpty()) ? item.mime : "*/*";
        intent.setDataAndType(uri, type);
        // The read grant lets the receiving app open the content Uri; if startActivity throws,
        // only a toast is shown.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, "手机里没有可以打开这种文件的应用", Toast.LENGTH_SHORT).show();
        }
    }

    private void installApk(DownloadStore.Entry item) {
        Uri uri = uriOf(item);
        if (uri == null) {
            Toast.makeText(this, "找不到安装文件，可能已被删除", Toast.LENGTH_SHORT).show();
            return;
        }
        // From API 26 the app needs the per-app permission to install unknown apps; without it the
        // user is sent to settings and nothing is installed, so they must tap Install again
        // afterwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getPackageManager().canRequestPackageInstalls()) {
            QCDialog.confirm(this, "需要授权",
                    "安装应用前，需要允许「青橙浏览器」安装未知来源的应用。",
                    "去开启", "取消", () -> {
                        try {
                            // Tries this package's settings page first, then the general page, and
                            // as a last resort shows a long toast.
                            Intent i = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + getPackageName()));
                            startActivity(i);
                        } catch (Exception e1) {
                            try {
                                startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES));
                            } catch (Exception e2) {
                                Toast.makeText(this, "请到系统设置里手动开启安装权限", Toast.LENGTH_LONG).show();
                            }
                        }
                    }, null);
            return;
        }
        Intent i = new Intent(Intent.ACTION_VIEW);
        // The package-archive type is always used here, whatever item.mime holds.
        i.setDataAndType(uri, "application/vnd.android.package-archive");
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(i);
        } catch (Exception e) {
            QCDialog.alert(this, "安装失败",
                    "无法打开安装界面：" + e.getMessage(), "知道了", null);
        }
    }

    private void confirmDelete(DownloadStore.Entry item) {
        String name = item.name != null ? item.name : "这个文件";
        QCDialog.confirm(this, "删除下载记录",
                "确定要删除「" + name + "」吗？\n删除后文件也会从手机里移除。",
                "删除", "取消", () -> {
                    // Deletion runs on the UI thread inside the confirm callback, and the list is
                    // queried again whatever the outcome.
                    boolean ok = deleteItem(item);
                    Toast.makeText(this, ok ? "已删除" : "删除失败", Toast.LENGTH_SHORT).show();
                    refreshList();
                }, null);
    }

    /** 删除本体 + 列表条目。 */
    private boolean deleteItem(DownloadStore.Entry item) {
        // For kind 0 the download is removed from DownloadManager and then from the store;
        // otherwise the content Uri is deleted through the ContentResolver and its saved record
        // dropped. Any exception reports failure, and a throw in the first step skips the store
        // update.
        try {
            if (item.kind == 0) {
                if (dm != null) dm.remove(item.id);
                DownloadStore.removeDownload(this, item.id);
            } else {
                getContentResolver().delete(Uri.parse(item.uri), null, null);
                DownloadStore.removeSaved(this, item.uri);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private void confirmClearAll() {
        // Read once and captured, so the callback deletes exactly the entries whose count appears
        // in the dialog.
        List<DownloadStore.Entry> all = DownloadStore.visible(this);
        if (all.isEmpty()) {
            Toast.makeText(this, "没有可清空的记录", Toast.LENGTH_SHORT).show();
            return;
        }
        QCDialog.confirm(this, "清空下载记录",
                "确定要清空全部 " + all.size() + " 条下载记录吗？\n下载的文件也会一起删除。",
                "清空", "取消", () -> {
                    int fail = 0;
                    for (DownloadStore.Entry e : all) {
                        if (!deleteItem(e)) fail++;
                    }
                    // Runs even when some deletions failed; the toast then reports how many
                    // deleteItem calls returned false.
                    DownloadStore.clear(this);
                    Toast.makeText(this, fail == 0 ? "已清空" : "清空完成（" + fail + " 条删除失败）",
                            Toast.LENGTH_SHORT).show();
                    refreshList();
                }, null);
    }

}
