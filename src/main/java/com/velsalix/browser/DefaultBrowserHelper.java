/*
 * Checks whether the app is the default browser, and leads the user toward making it so.
 * isDefaultBrowser first asks RoleManager on Android R and above. It then falls back to resolving
 * an http VIEW intent and comparing the handler's package. request tries a chain of steps, each
 * returning true once something was started: the role request dialog, then default-app settings
 * pages, then the app-details page, then a dialog with manual steps. The role dialog's result
 * returns to the caller's onActivityResult with REQUEST_CODE_DEFAULT_BROWSER.
 */
package com.velsalix.browser;

import android.app.Activity;
import android.app.role.RoleManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

/**
 * 「设为默认浏览器」一键引导。
 *
 * 优先用系统角色申请（RoleManager.BROWSER）弹出一屏确认；系统不支持再逐级回退到设置页，
 * 都打不开时弹窗写明手动操作路径。
 */
public class DefaultBrowserHelper {

    private static final String TAG = "DefaultBrowser";
    /** 角色申请的 request code。 */
    public static final int REQUEST_CODE_DEFAULT_BROWSER = 100;

    /**
     * isDefaultBrowser compares the resolved package against this literal. openAppDetailSettings
     * uses context.getPackageName() instead.
     */
    private static final String PACKAGE_NAME = "com.velsalix.browser";

    /** 是否已是系统默认浏览器。 */
    public static boolean isDefaultBrowser(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                RoleManager rm = context.getSystemService(RoleManager.class);
                // A role check that throws is only logged, and the code goes on to the
                // intent-resolution check.
                if (rm != null && rm.isRoleHeld(RoleManager.ROLE_BROWSER)) {
                    return true;
                }
            } catch (Exception e) {
                Log.w(TAG, "判断浏览器角色失败：" + e);
            }
        }
        // 兼容：查询处理 http 的默认应用是否就是本应用
        try {
            // MATCH_DEFAULT_ONLY returns the activity that would handle the link without asking.
            // When several browsers are installed and none is the default, this is normally the
            // system chooser, so the result is false.
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.com"));
            ResolveInfo ri = context.getPackageManager()
                    .resolveActivity(i, PackageManager.MATCH_DEFAULT_ONLY);
            return ri != null && ri.activityInfo != null
                    && PACKAGE_NAME.equals(ri.activityInfo.packageName);
        } catch (Exception e) {
            Log.w(TAG, "查询默认浏览器失败：" + e);
            return false;
        }
    }

    /**
     * 发起「设为默认浏览器」。
     * 总是给出可见提示，确保点击立刻有反馈。
     */
    public static void request(Activity activity) {
        // The toast is shown before any attempt, so the tap gives feedback even when every later
        // step fails or only logs.
        Toast.makeText(activity, "正在打开默认浏览器设置…", Toast.LENGTH_SHORT).show();

        // 首选：系统弹出的「设为默认浏览器」一屏确认
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (requestByRole(activity)) return;
            // A false result from requestByRole covers three cases: RoleManager is missing, no
            // request intent is returned, or launching it throws. In each case the settings-page
            // fallbacks run next.
            Log.w(TAG, "官方角色申请没成功，改用跳设置页");
        }
        // 回退 1：默认应用设置页
        if (openDefaultAppsSettings(activity)) return;
        // 回退 2：本应用详情页
        if (openAppDetailSettings(activity)) return;
        // 都打不开：弹窗写明手动操作路径
        QCDialog.confirm(activity, "请手动设置",
                "这台手机不支持自动跳转默认浏览器。\n\n"
                        + "手动操作路径：\n"
                        + "设置 → 应用 → 默认应用 → 浏览器 → 选「青橙浏览器」\n\n"
                        + "（不同手机的叫法可能略有差别，一般是「设置 → 应用 → 默认应用」或「设置 → 应用管理 → 默认应用」）",
                "打开应用详情页", "复制步骤",
                () -> openAppDetailSettings(activity), () -> copyManualSteps(activity));
    }

    /** 把手动操作步骤复制到剪贴板。 */
    private static void copyManualSteps(Context context) {
        // The whole body is wrapped, so a failing clipboard call is only logged. When the
        // clipboard service is null, the "copied" toast still appears.
        try {
            ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            if (cm != null) {
                cm.setPrimaryClip(ClipData.newPlainText("操作步骤",
                        "设置 → 应用 → 默认应用 → 浏览器 → 选「青橙浏览器」"));
            }
            Toast.makeText(context, "操作步骤已复制", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Log.w(TAG, "复制步骤失败：" + e);
        }
    }

    /** 官方角色申请：系统支持则弹出一屏确认。返回是否已拉起（或已是默认）。 */
    private static boolean requestByRole(Activity activity) {
        RoleManager rm;
        try {
            rm = activity.getSystemService(RoleManager.class);
        } catch (Exception e) {
            Log.w(TAG, "取 RoleManager 失败：" + e);
            return false;
        }
        // A null RoleManager returns false so the caller moves on to the settings pages.
        if (rm == null) return false;
        try {
            if (rm.isRoleHeld(RoleManager.ROLE_BROWSER)) {
                Toast.makeText(activity, "青橙浏览器已经是默认浏览器了", Toast.LENGTH_SHORT).show();
                // Returning true here stops request's chain, so no settings page opens when the
                // role is already held.
                return true;
            }
        } catch (Exception e) {
            Log.w(TAG, "检查角色失败：" + e);
        }
        try {
            Intent i = rm.createRequestRoleIntent(RoleManager.ROLE_BROWSER);
            if (i == null) {
                Log.w(TAG, "系统没有返回申请界面（可能不满足条件或手机不支持）");
                return false;
            }
            // A true return only means the confirmation screen was launched, not that the user
            // granted the role. The outcome arrives in the activity's onActivityResult with code
            // 100.
            activity.startActivityForResult(i, REQUEST_CODE_DEFAULT_BROWSER);
            return true;
        } catch (Exception e) {
            Log.w(TAG, "弹出角色申请界面失败：" + e);
            return false;
        }
    }

    /** 打开系统「默认应用」设置页：依次尝试几种动作，都打不开就返回 false，走下一级。 */
    private static boolean openDefaultAppsSettings(Context context) {
        // The actions are tried in array order, and the loop returns at the first one that starts.
        // CHANGE_DEFAULT is tried only after both have failed.
        String[] actions = {
                Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS,
                "android.settings.MANAGE_DEFAULT_APPS"
        };
        for (String a : actions) {
            if (tryStart(context, new Intent(a), a)) return true;
        }
        // 再试一个通用的「选择默认应用」动作
        return tryStart(context, new Intent("android.intent.action.CHANGE_DEFAULT"),
                "android.intent.action.CHANGE_DEFAULT");
    }

    /** 打开本应用的系统详情页。 */
    private static boolean openAppDetailSettings(Context context) {
        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package: URI carries the runtime package name, so the details page opens for the
        // package that is actually running.
        i.setData(Uri.parse("package:" + context.getPackageName()));
        return tryStart(context, i, "应用详情页");
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is added to the passed intent, which lets a non-Activity Context
     * start it. ActivityNotFoundException means the page does not exist on this device. Any other
     * exception is logged separately. Both cases return false so the caller tries the next step.
     */
    private static boolean tryStart(Context context, Intent i, String label) {
        try {
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
            Log.i(TAG, "成功打开：" + label);
            return true;
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "这台手机没有「" + label + "」页面，跳过");
            return false;
        } catch (Exception e) {
            Log.w(TAG, "打开「" + label + "」失败：" + e);
            return false;
        }
    }
}
