/*
 * Decides how to make app notifications work: request POST_NOTIFICATIONS, show a dialog that leads
 * to system settings, or do nothing. ensurePermission is the entry point, and onPermissionResult
 * handles the launcher's answer; both fall back to showSettingsGuideIfDue once the system will no
 * longer prompt. Two SharedPreferences values are shared across calls: whether a request was ever
 * made, and when the guide was last shown.
 */
package com.velsalix.browser;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

/**
 * 通知统一入口：权限引导、设置入口、通道创建。
 *
 *   - 还没申请过：直接走系统权限弹窗；
 *   - 申请过且系统不再弹框：弹一次「去开启」引导（24 小时最多一次）；
 *   - Android 13 以下：没有运行时权限，通知被关时同样走「去开启」引导。
 */
public final class NotificationHelper {

    /**
     * Notifications must name this id to use the channel that ensureChannel creates.
     */
    public static final String CHANNEL_ID = "qc_message";

    /** 设置引导弹窗的最小间隔：24 小时。 */
    private static final long GUIDE_INTERVAL = 24 * 60 * 60 * 1000L;

    private static final String PREF = "qc_notify";
    private static final String K_ASKED = "asked";   // 是否申请过
    /**
     * Time in ms when the guide was last shown; the default of 0 means the first check always
     * passes.
     */
    private static final String K_GUIDE_AT = "guide_at";

    private NotificationHelper() {}

    /**
     * Creating a channel with an existing id makes no duplicate, so this is called on every entry.
     * It does nothing below Android 8, and any failure is swallowed.
     */
    public static void ensureChannel(Context c) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        try {
            NotificationManager nm =
                    (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            NotificationChannel ch = new NotificationChannel(CHANNEL_ID,
                    "青橙消息", NotificationManager.IMPORTANCE_DEFAULT);
            ch.setDescription("下载完成、新版本发布等提醒");
            nm.createNotificationChannel(ch);
        } catch (Throwable ignored) { }
    }

    /** 通知是否真的能到达：权限已授予 且 应用通知未被关闭。 */
    public static boolean isEnabled(Context c) {
        // Below Android 13 there is no runtime permission, so only the app-level switch is
        // checked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(c,
                Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        return NotificationManagerCompat.from(c).areNotificationsEnabled();
    }

    /**
     * 通知入口：没权限就申请；被拒绝就每天最多一次「去开启」。
     * @param requester 用于申请 POST_NOTIFICATIONS 权限的 launcher。
     */
    public static void ensurePermission(Activity a, ActivityResultLauncher<String> requester) {
        if (a == null || a.isFinishing()) return;
        ensureChannel(a);
        if (isEnabled(a)) return;                   // 已能正常到达，什么都不做
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(a, Manifest.permission.POST_NOTIFICATIONS)
                    == PackageManager.PERMISSION_GRANTED) return;
            // askedBefore covers a first request, where the rationale flag is also false; without
            // it, a fresh install would get the guide instead of the system dialog.
            if (askedBefore(a) && !shouldShowRationale(a)) {
                // 之前申请过且系统不再弹框 → 引导去系统设置
                showSettingsGuideIfDue(a);
                return;
            }
            // Recorded before launching so that a later denial is seen as a prior request.
            markAsked(a);
            try { requester.launch(Manifest.permission.POST_NOTIFICATIONS); }
            catch (Throwable ignored) { }
        } else {
            // 13 以下没有运行时权限，只能去系统设置里开启
            showSettingsGuideIfDue(a);
        }
    }

    /**
     * 收到申请结果后，给系统一点处理时间，再判断是否需要提供设置入口。
     */
    public static void onPermissionResult(final Activity a, final boolean granted) {
        if (a == null) return;
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            try {
                // Runs later on the main thread, so the activity may have closed in between.
                if (a.isFinishing() || a.isDestroyed()) return;
                if (isEnabled(a)) {
                    ensureChannel(a);
                    return;
                }
                if (granted) return; // 授权了但通知被关，留给下一次入口再提示
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                        && shouldShowRationale(a)) return; // 本次 denied 后系统还允许再问
                // 已经永久拒绝或无法再弹系统框 → 给一个能点开的路径
                showSettingsGuideIfDue(a);
            } catch (Throwable ignored) { }
        }, 600);
    }

    /** Android 8+ 跳到本应用的通知设置页，更早版本跳应用详情；失败时提示手动开启。 */
    public static void openNotificationSettings(Context c) {
        try {
            Intent i;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                i = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, c.getPackageName());
            } else {
                i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + c.getPackageName()));
            }
            // NEW_TASK is set because c may not be an Activity.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            c.startActivity(i);
        } catch (Exception e) {
            Toast.makeText(c, "请到「设置 → 应用 → 青橙浏览器 → 通知」里手动开启",
                    Toast.LENGTH_LONG).show();
        }
    }

    // ---- 内部 ----
    private static void showSettingsGuide(final Activity a) {
        QCDialog.confirm(a, "开启消息通知",
                "青橙现在发不出通知：下载完成、新版本发布这些提醒你都收不到。\n\n"
                        + "到系统设置里把「通知」打开就可以了。",
                "去开启", "以后再说",
                () -> openNotificationSettings(a), null);
    }

    private static void showSettingsGuideIfDue(final Activity a) {
        long last = sp(a).getLong(K_GUIDE_AT, 0);
        // Example: shown at hour 0, a call at hour 23 returns, and a call at hour 24 shows it
        // again. The time is stored before the dialog opens, so dismissing the dialog still starts
        // a new window.
        if (System.currentTimeMillis() - last < GUIDE_INTERVAL) return;
        sp(a).edit().putLong(K_GUIDE_AT, System.currentTimeMillis()).apply();
        showSettingsGuide(a);
    }

    private static boolean shouldShowRationale(Activity a) {
        // A failed query also reports true, which in ensurePermission leads to a fresh request
        // rather than the guide.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true;
        try { return a.shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS); }
        catch (Throwable t) { return true; }
    }

    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }
    private static boolean askedBefore(Context c) {
        // A read failure counts as never asked, which favours the system dialog over the guide.
        try { return sp(c).getBoolean(K_ASKED, false); } catch (Throwable t) { return false; }
    }
    private static void markAsked(Context c) {
        try { sp(c).edit().putBoolean(K_ASKED, true).apply(); } catch (Throwable ignored) { }
    }
}
