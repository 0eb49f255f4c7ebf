/*
 * Exercises the home screen under Robolectric: search and URL entry, a one-off engine choice,
 * mini-app management and the quick grid, recent visits, settings toggles, default-browser setup
 * and the notification-permission flow. Each test calls open() or openGranted(), which builds a
 * fresh MainActivity into ctl and a for the helpers to read. openGranted grants the notification
 * permission first, so no request or guide dialog interrupts. The helpers click and then idle the
 * main looper, read the latest toast or dialog, and nextUrl pops the next started activity and
 * insists it is BrowserActivity.
 */
package com.velsalix.browser;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.role.RoleManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowRoleManager;
import org.robolectric.shadows.ShadowToast;

/** Jobs 2-6, 11 and 13 from the home screen, and the branches they rest on. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Both are set by open(), so helpers that use a must run after it.
     */
    private ActivityController<MainActivity> ctl;
    private MainActivity a;

    private MainActivity open() {
        ctl = Robolectric.buildActivity(MainActivity.class).setup();
        a = ctl.get();
        idle();
        return a;
    }

    private MainActivity openGranted() {
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
        return open();
    }

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    private void click(int id) { click(a.findViewById(id)); }

    /**
     * Idling after each click runs posted work, so dialogs, toasts and started activities are
     * visible to the next assertion.
     */
    private static void click(View v) { v.performClick(); idle(); }

    private String text(int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    private static String toast() { return ShadowToast.getTextOfLatestToast(); }

    private static AlertDialog dlg() { return (AlertDialog) ShadowDialog.getLatestDialog(); }

    private static void ok() { click(dlg().getButton(DialogInterface.BUTTON_POSITIVE)); }

    /**
     * getNextStartedActivity removes the intent it returns, so each call checks a new launch.
     */
    private String nextUrl() {
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), i.getComponent().getClassName());
        return i.getStringExtra("url");
    }

    /**
     * Calls the listener for every item whose title matches, not just the first, then idles.
     */
    private static void pick(String title) {
        PopupMenu pm = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < pm.getMenu().size(); i++) {
            MenuItem it = pm.getMenu().getItem(i);
            if (title.contentEquals(it.getTitle())) shadowOf(pm).getOnMenuItemClickListener().onMenuItemClick(it);
        }
        idle();
    }

    private void menu(String title) { click(R.id.btn_more); pick(title); }

    @Test
    public void job2_searchOrOpenFromHome() {
        openGranted();
        EditText et = a.findViewById(R.id.et_search);
        et.setText(" 青橙 a&b ");
        click(R.id.btn_search);
        // The input is trimmed and UTF-8 encoded into the query, with spaces turned into + and &
        // into %26.
        assertEquals("https://m.baidu.com/s?wd=%E9%9D%92%E6%A9%99+a%26b", nextUrl());
        String[][] cases = {{"baidu.com", "https://baidu.com"}, {"http://x.cn/a", "http://x.cn/a"},
                {"a b.com", "https://m.baidu.com/s?wd=a+b.com"}, {"localhost", "https://m.baidu.com/s?wd=localhost"}};
        for (String[] c : cases) {
            et.setText(c[0]);
            // The keyboard's search action must behave like the button.
            et.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            idle();
            assertEquals(c[1], nextUrl());
        }
        // Blank input only shows a toast, and no activity is started.
        et.setText("  ");
        click(R.id.btn_search);
        assertEquals("请输入要搜索的内容或网址", toast());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void job3_pickEngineForOneSearch() {
        openGranted();
        ((EditText) a.findViewById(R.id.et_search)).setText("cats");
        assertTrue(a.findViewById(R.id.btn_search).performLongClick());
        idle();
        // The long-press list marks the current engine with ● and lists it first. Tapping index 1
        // both searches with that engine and makes it current, as the switch button's list then
        // shows.
        assertEquals("● 百度|必应|Google", items());
        dlg().getListView().performItemClick(null, 1, 1);
        idle();
        assertEquals("https://cn.bing.com/search?q=cats", nextUrl());
        assertEquals("必应", new Prefs(app).getCurrentEngine().name);
        click(R.id.btn_engine_switch);
        assertEquals("● 必应|百度|Google", items());
        dlg().dismiss();
        click(R.id.btn_search);
        assertEquals("https://cn.bing.com/search?q=cats", nextUrl());
    }

    private static String items() {
        android.widget.ListAdapter ad = dlg().getListView().getAdapter();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < ad.getCount(); i++) sb.append(i > 0 ? "|" : "").append(ad.getItem(i));
        return sb.toString();
    }

    /**
     * Returns the dialog so callers can see whether validation kept it open: it stays showing
     * after rejected input and closes on success.
     */
    private AlertDialog addMini(String name, String url) {
        click(R.id.btn_add_miniapp);
        AlertDialog d = dlg();
        ((EditText) d.findViewById(R.id.et_miniapp_name)).setText(name);
        ((EditText) d.findViewById(R.id.et_miniapp_url)).setText(url);
        ok();
        return d;
    }

    @Test
    public void job4_miniApps() {
        openGranted();
        menu("自定义小程序");
        assertTrue(a.findViewById(R.id.page_miniapp).isShown());
        assertTrue(addMini(" ", "x.com").isShowing());
        assertEquals("请填写小程序名称", toast());
        assertTrue(addMini("X", "").isShowing());
        assertEquals("请填写网址", toast());
        assertFalse(addMini("知乎", "zhihu.com").isShowing());
        assertEquals("已添加", toast());
        for (String n : new String[]{"bili", "C", "D", "E"}) addMini(n, "http://" + n + ".example");
        LinearLayout list = a.findViewById(R.id.miniapp_list);
        assertEquals(5, list.getChildCount());
        assertEquals(View.GONE, a.findViewById(R.id.miniapp_empty).getVisibility());
        assertEquals("https://zhihu.com", new Prefs(app).getMiniApps().get(0).url);

        click(R.id.btn_miniapp_back);
        ViewGroup grid = a.findViewById(R.id.quick_grid);
        assertEquals(View.GONE, a.findViewById(R.id.quick_empty).getVisibility());
        // Five apps fill the grid in rows of four, so there are two rows, holding four tiles and
        // one. Each tile shows the first character of the name, uppercased for bili, and the fifth
        // tile opens E's URL with its case kept.
        assertEquals(2, grid.getChildCount());
        ViewGroup row0 = (ViewGroup) grid.getChildAt(0), row1 = (ViewGroup) grid.getChildAt(1);
        assertEquals(4, row0.getChildCount());
        assertEquals("知", letter(row0.getChildAt(0)));
        assertEquals("B", letter(row0.getChildAt(1)));
        click(row1.getChildAt(0));
        assertEquals("http://E.example", nextUrl());

        click(R.id.btn_manage_quick);
        // Child 2 of the first managed row opens a popup. Deleting and confirming leaves four
        // apps, so the grid shrinks to a single row.
        click(((ViewGroup) list.getChildAt(0)).getChildAt(2));
        pick("删除");
        ok();
        assertEquals(4, list.getChildCount());
        assertEquals("bili", new Prefs(app).getMiniApps().get(0).name);
        click(list.getChildAt(0));
        assertEquals("http://bili.example", nextUrl());
        click(R.id.btn_miniapp_back);
        assertEquals(1, grid.getChildCount());
    }

    private static String letter(View item) {
        // Reads the first TextView inside a tile's first child group, which holds the tile's
        // letter.
        return ((TextView) ((ViewGroup) ((ViewGroup) item).getChildAt(0)).getChildAt(0)).getText().toString();
    }

    @Test
    public void job5_recentVisitsOnHome() throws Exception {
        openGranted();
        // Recent visits stay hidden until the setting is switched on, and the section then first
        // shows a single child.
        assertEquals(View.GONE, a.findViewById(R.id.recent_section).getVisibility());
        menu("设置");
        click(R.id.switch_show_recent);
        assertEquals("首页已显示最近访问", toast());
        click(R.id.btn_settings_back);
        assertTrue(a.findViewById(R.id.recent_section).isShown());
        LinearLayout rc = a.findViewById(R.id.recent_container);
        assertEquals(1, rc.getChildCount());

        BrowserActivity b = Robolectric.buildActivity(BrowserActivity.class,
                new Intent(app, BrowserActivity.class).putExtra("url", "https://p0.example/")).setup().get();
        WebView wv = b.findViewById(R.id.webview);
        // Seven page finishes, p0 to p6, reach history asynchronously. The loop waits until all
        // seven are stored before pause and resume refresh the home page.
        for (int i = 0; i < 7; i++) shadowOf(wv).getWebViewClient().onPageFinished(wv, "https://p" + i + ".example/");
        for (int i = 0; i < 200 && new Prefs(app).getHistory().size() < 7; i++) { Thread.sleep(20); idle(); }
        ctl.pause().resume();
        idle();
        // There are eleven children, with p6 at index 0 and p1 at index 10, so p0, the oldest of
        // the seven, is not shown.
        assertEquals(11, rc.getChildCount());
        assertEquals("https://p1.example/", ((TextView) ((ViewGroup) ((ViewGroup) rc.getChildAt(10))
                .getChildAt(1)).getChildAt(1)).getText().toString());
        click(rc.getChildAt(0));
        assertEquals("https://p6.example/", nextUrl());

        // Clearing after confirmation returns the section to its single child and empties history.
        click(R.id.btn_clear_history);
        ok();
        assertEquals("已清除", toast());
        assertEquals(1, rc.getChildCount());
        assertTrue(new Prefs(app).getHistory().isEmpty());
    }

    @Test
    public void job6_settings() throws Exception {
        // One history entry and one saved download exist before opening, so settings show counts
        // of one; the download count is filled in later, hence the polling.
        new Prefs(app).addHistory("A", "https://a.example/");
        File f = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "a.txt");
        assertTrue(f.createNewFile());
        DownloadStore.addSaved(app, Uri.fromFile(f).toString(), "a.txt", "text/plain");
        openGranted();
        menu("设置");
        assertTrue(a.findViewById(R.id.page_settings).isShown());
        assertEquals("共 1 条", text(R.id.tv_history_count));
        for (int i = 0; i < 200 && !text(R.id.tv_download_count).equals("共 1 个"); i++) { Thread.sleep(20); idle(); }
        assertEquals("共 1 个", text(R.id.tv_download_count));

        // Incognito appears twice, turned on first and off last. That is why the later assertions
        // find it off while every other toggle keeps its one change.
        int[] ids = {R.id.switch_incognito, R.id.switch_show_recent, R.id.switch_desktop, R.id.switch_float_btn,
                R.id.switch_back_refresh, R.id.switch_auto_update, R.id.switch_fullscreen, R.id.switch_incognito};
        String[] toasts = {"已开启无痕浏览，将不记录历史", "首页已显示最近访问", "已开启电脑版，网页将强制横屏并按 100% 比例显示",
                "已隐藏悬浮按钮", "已开启：按一次返回刷新网页，再按一次后退", "已关闭自动检查更新",
                "已开启全屏模式，浏览页将隐藏顶部工具条", "已关闭无痕浏览"};
        for (int i = 0; i < ids.length; i++) {
            click(ids[i]);
            assertEquals(toasts[i], toast());
        }
        Prefs p = new Prefs(app);
        assertFalse(p.isIncognito());
        assertTrue(p.isShowRecent() && p.isDesktopMode() && p.isBackRefreshMode() && p.isFullscreenMode());
        assertFalse(p.isFloatButtonShown() || p.isAutoUpdate());

        click(R.id.row_float_alpha);
        AlertDialog d = dlg();
        ((SeekBar) d.findViewById(R.id.seek_alpha)).setProgress(55);
        assertEquals("55%", ((TextView) d.findViewById(R.id.tv_alpha_value)).getText().toString());
        click(d.findViewById(R.id.btn_alpha_30));
        assertEquals("30%", text(R.id.tv_float_alpha));
        assertEquals(30, p.getFloatAlpha());

        // A file placed in the cache directory shows that the clear-cache action really deletes
        // cached files.
        File junk = new File(a.getCacheDir(), "junk.bin");
        assertTrue(junk.createNewFile());
        click(R.id.row_clear_cache);
        ok();
        assertFalse(junk.exists());
        assertEquals("缓存已清除", toast());
    }

    /**
     * Registers another package as a VIEW handler for browsable http links and makes it the
     * preferred activity for that filter, so the app no longer counts as default.
     */
    private void otherBrowserIsDefault() {
        ComponentName other = new ComponentName("org.other.browser", "org.other.browser.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(other);
        IntentFilter f = new IntentFilter(Intent.ACTION_VIEW);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        f.addCategory(Intent.CATEGORY_BROWSABLE);
        f.addDataScheme("http");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(other, f);
        app.getPackageManager().addPreferredActivity(f, IntentFilter.MATCH_CATEGORY_SCHEME, null, other);
    }

    @Test
    public void job11_defaultBrowser() {
        openGranted();
        menu("设置");
        // With no other browser registered, the app reports itself as default.
        assertEquals("已设置", text(R.id.tv_default_browser));
        otherBrowserIsDefault();
        menu("设置");
        assertEquals("未设置", text(R.id.tv_default_browser));
        click(R.id.row_default_browser);
        assertEquals("正在打开默认浏览器设置…", toast());
        // The role request is sent with request code 100. Holding the role and returning RESULT_OK
        // makes the row refresh to the set state, and a later tap only shows a toast.
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, r.intent.getAction());
        assertEquals(RoleManager.ROLE_BROWSER, r.intent.getStringExtra(Intent.EXTRA_ROLE_NAME));
        assertEquals(100, r.requestCode);
        ((ShadowRoleManager) Shadow.extract(a.getSystemService(RoleManager.class))).addHeldRole(RoleManager.ROLE_BROWSER);
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, null);
        idle();
        assertEquals("已设置", text(R.id.tv_default_browser));
        click(R.id.row_default_browser);
        assertEquals("青橙浏览器已经是默认浏览器了", toast());
        assertNull(shadowOf(a).getNextStartedActivityForResult());
    }

    @Test
    public void defaultBrowserFallsBackToSettingsThenManualSteps() {
        openGranted();
        otherBrowserIsDefault();
        // With checkActivities on, starting an activity that nothing resolves fails, so neither
        // the role request nor a settings screen opens and the manual-steps dialog appears; its
        // cancel button copies the steps to the clipboard.
        shadowOf(app).checkActivities(true);
        menu("设置");
        click(R.id.row_default_browser);
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("请手动设置", ((TextView) d.findViewById(R.id.dlg_title)).getText().toString());
        click(d.findViewById(R.id.dlg_cancel));
        assertEquals("操作步骤已复制", toast());
        assertEquals("设置 → 应用 → 默认应用 → 浏览器 → 选「青橙浏览器」",
                app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
        // Drains the started intents so the next check sees only what the second tap launches.
        while (shadowOf(a).getNextStartedActivity() != null) { }

        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = "com.android.settings";
        ri.activityInfo.name = "com.android.settings.DefaultApps";
        // Once a settings activity resolves the default-apps intent, the tap opens that screen
        // instead.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS), ri);
        click(R.id.row_default_browser);
        assertEquals(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
    }

    private void deny(boolean systemMayAskAgain) {
        // Expects the last request to ask only for POST_NOTIFICATIONS, sets whether the system
        // would still show a rationale, and then delivers a denial.
        ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(new String[]{POST_NOTIFICATIONS}, req.requestedPermissions);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(POST_NOTIFICATIONS, systemMayAskAgain);
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        // Advances the clock one second so delayed work runs, then drains any started activities.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        while (shadowOf(a).getNextStartedActivity() != null) { }
    }

    @Test
    public void job13_notificationPermission() {
        open();
        // A denial the system will not ask about again gets a guide dialog, and its OK opens the
        // app's notification settings.
        deny(false);
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("开启消息通知", ((TextView) d.findViewById(R.id.dlg_title)).getText().toString());
        click(d.findViewById(R.id.dlg_ok));
        Intent s = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, s.getAction());
        assertEquals(app.getPackageName(), s.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        // A second launch neither requests the permission again nor shows another dialog.
        int shown = ShadowDialog.getShownDialogs().size();
        open();
        assertNull(shadowOf(a).getLastRequestedPermission());
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void notificationDenialTheSystemMayAskAgainGetsNoGuide() {
        open();
        // When the system may still ask, no guide appears and the next launch requests again; once
        // the permission is granted, no request is made and no dialog is shown.
        deny(true);
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        open();
        assertNotNull(shadowOf(a).getLastRequestedPermission());
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
        open();
        assertNull(shadowOf(a).getLastRequestedPermission());
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }
}
