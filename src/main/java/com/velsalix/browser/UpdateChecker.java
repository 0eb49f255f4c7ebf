/*
 * Checks a JSON update feed on a background thread and reports a newer version to the UI thread as
 * Info, or null. It downloads the APK through DownloadManager and, on completion, opens the system
 * installer. Two preference keys carry state between calls: the key of a skipped version, which
 * hides it from automatic checks, and the id of a download waiting for install permission or for a
 * live activity, which resumePendingInstall consumes. The flow is check, then download, then
 * onDownloaded, then install, with resumePendingInstall re-entering install later.
 */
package com.velsalix.browser;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 检查更新：读更新源 JSON（versionCode / versionName / notes / publishedAt / apkUrl），
 * 有更新的版本号就回调 Info；下载交给系统下载管理器，下载完成后交给系统安装器。
 * 更新源默认是官网的 update.json，qc_browser 里的 update_feed_url 可以改指别处（调试、测试用）。
 */
public final class UpdateChecker {

    /** qc_browser 里的更新源地址设置，空则用官网 */
    public static final String KEY_FEED_URL = "update_feed_url";
    public static final String DEFAULT_FEED_URL = "https://site.example/update.json";

    private static final String PREF = "qc_browser";
    private static final String KEY_SKIPPED = "update_skipped";          // code|name|publishedAt
    private static final String KEY_PENDING = "update_pending_install";  // 等安装权限的下载 id
    private static final String APK_MIME = "application/vnd.android.package-archive";
    /**
     * The same 8-second limit applies to connecting and to reading.
     */
    private static final int TIMEOUT = 8000;

    /**
     * One entry from the feed. Only code is compared against the installed version; name and
     * publishedAt also feed the skip key.
     */
    public static class Info {
        public final int code;
        public final String name, notes, publishedAt, apkUrl;

        Info(int code, String name, String notes, String publishedAt, String apkUrl) {
            this.code = code;
            this.name = name;
            this.notes = notes;
            this.publishedAt = publishedAt;
            this.apkUrl = apkUrl;
        }
    }

    public interface Callback {
        void onResult(Info info);
    }

    private UpdateChecker() {}

    /**
     * Preferences are always opened through the application context, so an activity or an app
     * context reads the same file.
     */
    private static SharedPreferences sp(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    /** 后台读更新源，主线程回调：有更新的版本给 Info，否则（含网络/解析出错）给 null */
    public static void check(Activity a, boolean manual, Callback cb) {
        // The worker thread uses the application context for preferences and package info. The
        // activity is touched only on the UI thread.
        Context app = a.getApplicationContext();
        new Thread(() -> {
            Info info;
            try {
                info = fetch(app, manual);
            } catch (Exception e) {
                // Network, HTTP, JSON and package lookup failures all become null, so a failed
                // check looks the same as "no update".
                info = null;
            }
            final Info result = info;
            a.runOnUiThread(() -> {
                // The result is dropped when the activity is closing, so the callback never sees a
                // dead activity.
                if (!a.isFinishing() && !a.isDestroyed()) cb.onResult(result);
            });
        }, "update-check").start();
    }

    private static Info fetch(Context c, boolean manual) throws Exception {
        SharedPreferences sp = sp(c);
        String feed = sp.getString(KEY_FEED_URL, "");
        // A missing or blank override falls back to the default feed.
        if (feed == null || feed.trim().isEmpty()) feed = DEFAULT_FEED_URL;
        HttpURLConnection conn = (HttpURLConnection) new URL(feed.trim()).openConnection();
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        // Caching is disabled so that a republished feed is seen at once.
        conn.setUseCaches(false);
        String body;
        try {
            // A non-200 status returns null. The finally block still disconnects.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                body = out.toString("UTF-8");
            }
        } finally {
            conn.disconnect();
        }
        // getInt and getString throw when versionCode, versionName or apkUrl is missing, which
        // check turns into null. notes and publishedAt default to "".
        JSONObject o = new JSONObject(body);
        Info info = new Info(o.getInt("versionCode"), o.getString("versionName"),
                o.optString("notes", ""), o.optString("publishedAt", ""), o.getString("apkUrl"));
        // An equal version code counts as not newer. For example, feed 12 against installed 12
        // returns null.
        int installed = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionCode;
        if (info.code <= installed) return null;
        // 自动检查跳过用户点过「跳过此版本」的那一版（同版本号重新发布算新的）
        if (!manual && skipKey(info.code, info.name, info.publishedAt)
                .equals(sp.getString(KEY_SKIPPED, null))) return null;
        return info;
    }

    private static String skipKey(int code, String name, String publishedAt) {
        return code + "|" + name + "|" + publishedAt;
    }

    /** 记住跳过的版本，自动检查不再提示它 */
    public static void skip(Context c, int code, String name, String publishedAt) {
        // Only one skipped version is stored; skipping another version overwrites it. Manual
        // checks ignore this key.
        sp(c).edit().putString(KEY_SKIPPED, skipKey(code, name, publishedAt)).apply();
    }

    /** 用系统下载管理器下载安装包，完成后交给安装器 */
    public static void download(Activity a, Info info) {
        Context app = a.getApplicationContext();
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        String base = "青橙浏览器-" + info.name;
        String name = base + ".apk";
        try {
            DownloadManager.Request req = new DownloadManager.Request(Uri.parse(info.apkUrl));
            req.setMimeType(APK_MIME);
            req.setTitle(name);
            req.setDescription("青橙浏览器更新");
            req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // 公共下载目录里重名就加序号
                for (int i = 1; i < 100 && DownloadStore.publicDownloadFile(name).exists(); i++) {
                    // When "base.apk" exists the name becomes "base (1).apk", then (2), and so on,
                    // with at most 99 renames.
                    name = base + " (" + i + ").apk";
                }
                // The title is set again so that the notification shows the final de-duplicated
                // name.
                req.setTitle(name);
                req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
            } else {
                // Before Android 10 the file goes to the app's own external files directory, which
                // the later install wraps through FileProvider.
                req.setDestinationInExternalFilesDir(app, Environment.DIRECTORY_DOWNLOADS, name);
            }
            final long id = dm.enqueue(req);
            // The download is recorded in DownloadStore under the same name and type that were
            // given to the request.
            DownloadStore.addDownload(app, id, name, APK_MIME, info.apkUrl);
            // The receiver is registered on the application context so that it outlives the
            // activity that started the download.
            ContextCompat.registerReceiver(app, new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // DOWNLOAD_COMPLETE fires for every download, so other ids are ignored. After
                    // its own id the receiver unregisters, so it handles exactly one completion.
                    if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L) != id) return;
                    try { app.unregisterReceiver(this); } catch (Exception ignored) {}
                    onDownloaded(a, dm, id);
                }
            }, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), ContextCompat.RECEIVER_EXPORTED);
            Toast.makeText(a, "开始下载新版本 " + info.name, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            // enqueue or Request can throw, for example on a malformed URL, and that shows an
            // alert instead of a toast.
            QCDialog.alert(a, "下载失败", "无法开始下载：" + e.getMessage(), "知道了", null);
        }
    }

    private static void onDownloaded(Activity a, DownloadManager dm, long id) {
        // status stays -1 when the query returns no cursor or no row, and that is treated as a
        // failure.
        int status = -1;
        Cursor cursor = dm.query(new DownloadManager.Query().setFilterById(id));
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
            }
            cursor.close();
        }
        if (status != DownloadManager.STATUS_SUCCESSFUL) {
            Toast.makeText(a.getApplicationContext(), "新版本下载失败，请稍后重试", Toast.LENGTH_SHORT).show();
            return;
        }
        // The download finished after the activity closed. Its id is parked for
        // resumePendingInstall on the next return to the home screen.
        if (a.isFinishing() || a.isDestroyed()) {
            // 页面已关，下次回到首页再装
            sp(a).edit().putLong(KEY_PENDING, id).apply();
            return;
        }
        install(a, id);
    }

    /** 首页每次回到前台时调用：继续等安装权限的那次安装 */
    public static void resumePendingInstall(Activity a) {
        SharedPreferences sp = sp(a);
        long id = sp.getLong(KEY_PENDING, -1L);
        // The default -1 means nothing is pending.
        if (id < 0) return;
        // The key is removed before installing so that one id is not retried on every resume.
        // install stores it again only if the user agrees to open settings.
        sp.edit().remove(KEY_PENDING).apply();
        install(a, id);
    }

    private static void install(Activity a, long id) {
        // Android 8.0+ 安装未知来源应用需要专门的权限，未授权先去设置，回来后由 resumePendingInstall 接着装
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !a.getPackageManager().canRequestPackageInstalls()) {
            // The id is saved only when the user taps the positive button. Cancelling drops this
            // install until the next download.
            QCDialog.confirm(a, "需要授权",
                    "安装新版本前，需要允许「青橙浏览器」安装未知来源的应用。",
                    "去开启", "取消", () -> {
                        sp(a).edit().putLong(KEY_PENDING, id).apply();
                        try {
                            // The app-specific settings page is tried first, then the general
                            // unknown-sources page, and finally a toast telling the user to do it
                            // by hand.
                            a.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + a.getPackageName())));
                        } catch (Exception e) {
                            try {
                                a.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES));
                            } catch (Exception ex) {
                                Toast.makeText(a, "请到系统设置里手动开启安装权限", Toast.LENGTH_LONG).show();
                            }
                        }
                    }, null);
            return;
        }
        DownloadManager dm = (DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE);
        // Returns null when the downloaded file is gone, for example deleted by the user.
        Uri uri = dm.getUriForDownloadedFile(id);
        if (uri == null) {
            Toast.makeText(a, "找不到下载好的安装包，可能已被删除", Toast.LENGTH_SHORT).show();
            return;
        }
        // File URIs are wrapped in a content URI under the packageName + ".fileprovider"
        // authority. If that fails, the file URI is used as it is.
        if ("file".equals(uri.getScheme())) {
            try {
                uri = FileProvider.getUriForFile(a, a.getPackageName() + ".fileprovider", new File(uri.getPath()));
            } catch (Exception ignored) {}
        }
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(uri, APK_MIME);
        // NEW_TASK starts the installer in its own task, and the read grant lets it open a content
        // URI.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            a.startActivity(i);
        } catch (Exception e) {
            QCDialog.alert(a, "安装失败", "无法打开安装界面：" + e.getMessage(), "知道了", null);
        }
    }
}
