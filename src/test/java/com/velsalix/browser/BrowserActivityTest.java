/*
 * Robolectric tests for BrowserActivity. They cover page loading and the address bar, error and JS
 * dialogs, external links, the top menu, the draggable float button, the back key in both modes,
 * fullscreen mode, and page video fullscreen. The static helpers open an activity, advance the
 * main looper, drive menus, dialogs and touches, and read toasts, and DesktopTest reuses them.
 * Preferences go through the application's Prefs, so settings changed in a test reach activities
 * opened afterwards.
 */
package com.velsalix.browser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Jobs 16-20 and 25: browsing, the menu, the float button, back, fullscreen and page video. */
@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {
    static final String URL = "https://a.example/";
    /**
     * Uses the application context, so this sees the same preferences the activity writes.
     */
    final Prefs prefs = new Prefs(RuntimeEnvironment.getApplication());

    static BrowserActivity open(Intent i) {
        // setup runs create, start and resume. The 400 ms idle lets delayed posts made during
        // startup run.
        BrowserActivity a = Robolectric.buildActivity(BrowserActivity.class, i).setup().get();
        idle(400);
        return a;
    }

    static BrowserActivity open() {
        return open(new Intent(RuntimeEnvironment.getApplication(), BrowserActivity.class).putExtra("url", URL));
    }

    static void idle(long ms) {
        // Advances the main looper clock, running any callbacks posted within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static ShadowWebView web(BrowserActivity a) {
        return shadowOf((WebView) a.findViewById(R.id.webview));
    }

    static WebResourceRequest req(String url) {
        // A minimal main-frame GET request with a user gesture and no headers, enough for the
        // WebViewClient callbacks under test.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    static TextView dlg(int id) {
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    static void click(View v) {
        v.performClick();
        // idle(0) runs whatever the click posted, such as showing a dialog.
        idle(0);
    }

    static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Single-pointer event whose down time equals its event time, with no meta state.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    static MenuItem item(String title) {
        PopupMenu p = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < p.getMenu().size(); i++) {
            if (title.equals(String.valueOf(p.getMenu().getItem(i).getTitle()))) return p.getMenu().getItem(i);
        }
        // The missing title is the failure message, so a renamed item shows up clearly.
        throw new AssertionError(title);
    }

    static void menu(BrowserActivity a, String title) {
        click(a.findViewById(R.id.btn_top_menu));
        MenuItem m = item(title);
        // The popup is not clicked through the UI; its listener is called directly with the found
        // item.
        shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener().onMenuItemClick(m);
        idle(0);
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void browsePage() throws Exception {
        // A browsable VIEW intent limited to this package must resolve to BrowserActivity.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(URL)).addCategory(Intent.CATEGORY_BROWSABLE)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(BrowserActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(view, 0).activityInfo.name);
        BrowserActivity a = open(view);
        WebView wv = a.findViewById(R.id.webview);
        ShadowWebView w = shadowOf(wv);
        assertEquals(URL, w.getLastLoadedUrl());
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, wv.getSettings().getMixedContentMode());
        WebViewClient c = w.getWebViewClient();
        c.onPageStarted(wv, URL, null);
        assertEquals(View.VISIBLE, a.findViewById(R.id.progress).getVisibility());
        c.onPageFinished(wv, URL);
        assertEquals(View.GONE, a.findViewById(R.id.progress).getVisibility());
        EditText bar = a.findViewById(R.id.et_url);
        assertEquals(URL, bar.getText().toString());
        // History is polled every 20 ms for up to about 2 s before the first entry is checked.
        for (int i = 0; i < 100 && new Prefs(a).getHistory().isEmpty(); i++) Thread.sleep(20);
        assertEquals(URL, new Prefs(a).getHistory().get(0).url);
        // In incognito mode a finished page adds no entry. The 200 ms sleep gives any write time
        // to appear, and the count must stay at 1.
        prefs.setIncognito(true);
        c.onPageFinished(wv, URL + "p");
        Thread.sleep(200);
        assertEquals(1, new Prefs(a).getHistory().size());
        prefs.setIncognito(false);

        bar.setText("baidu.com");
        bar.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals("https://baidu.com", w.getLastLoadedUrl());
        bar.setText("hello world");
        bar.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals(prefs.getCurrentEngine().buildUrl("hello world"), w.getLastLoadedUrl());

        c.onPageStarted(wv, URL + "x", null);
        // Error -2 with its description must show the error panel, with the description and the
        // failed URL. Retry hides the panel and reloads that URL.
        c.onReceivedError(wv, req(URL + "x"), new WebResourceError() {
            public int getErrorCode() { return -2; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        });
        assertEquals(View.VISIBLE, a.findViewById(R.id.error_panel).getVisibility());
        String desc = ((TextView) a.findViewById(R.id.tv_error_desc)).getText().toString();
        assertTrue(desc, desc.contains("ERR_NAME_NOT_RESOLVED") && desc.contains(URL + "x"));
        click(a.findViewById(R.id.btn_retry));
        assertEquals(View.GONE, a.findViewById(R.id.error_panel).getVisibility());
        assertEquals(URL + "x", w.getLastLoadedUrl());

        WebChromeClient cc = w.getWebChromeClient();
        // A result with a no-op receiver lets the test read what each dialog button confirmed or
        // cancelled.
        JsPromptResult r = new JsPromptResult(x -> { });
        assertTrue(cc.onJsAlert(wv, URL, "hi", r));
        assertEquals("hi", dlg(R.id.dlg_message).getText().toString());
        click(dlg(R.id.dlg_ok));
        assertTrue(r.getResult());
        r = new JsPromptResult(x -> { });
        cc.onJsConfirm(wv, URL, "sure?", r);
        click(dlg(R.id.dlg_cancel));
        assertFalse(r.getResult());
        r = new JsPromptResult(x -> { });
        cc.onJsPrompt(wv, URL, "name?", "bob", r);
        assertEquals("bob", dlg(R.id.dlg_input).getText().toString());
        dlg(R.id.dlg_input).setText("amy");
        click(dlg(R.id.dlg_ok));
        assertEquals("amy", r.getStringResult());
        r = new JsPromptResult(x -> { });
        cc.onJsBeforeUnload(wv, URL, "leave?", r);
        // The before-unload dialog labels its OK button 离开 ("leave"), and pressing it confirms the
        // result.
        assertEquals("离开", dlg(R.id.dlg_ok).getText().toString());
        click(dlg(R.id.dlg_ok));
        assertTrue(r.getResult());
    }

    @Test
    public void linksLeavingTheWeb() {
        BrowserActivity a = open();
        WebView wv = a.findViewById(R.id.webview);
        WebViewClient c = web(a).getWebViewClient();
        // An http(s) link stays in the WebView (false), while tel: is handed off as ACTION_VIEW.
        assertFalse(c.shouldOverrideUrlLoading(wv, req("https://b.example/")));
        assertTrue(c.shouldOverrideUrlLoading(wv, req("tel:123")));
        Intent tel = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tel.getAction());
        assertEquals("tel:123", tel.getDataString());
        // From here startActivity throws for unresolved intents, so an intent: URL whose package
        // is missing falls back to its decoded browser_fallback_url in the WebView.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(c.shouldOverrideUrlLoading(wv, req("intent://scan/#Intent;scheme=zxing;package=no.such.app;"
                + "S.browser_fallback_url=https%3A%2F%2Ffb.example%2F;end")));
        assertEquals("https://fb.example/", web(a).getLastLoadedUrl());
    }

    @Test
    public void browserMenu() {
        BrowserActivity a = open();
        ShadowWebView w = web(a);
        // Two history entries make back possible and forward impossible, which the enabled states
        // below check.
        w.pushEntryToHistory(URL);
        w.pushEntryToHistory(URL + "2");
        click(a.findViewById(R.id.btn_top_menu));
        ArrayList<String> titles = new ArrayList<>();
        PopupMenu p = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < p.getMenu().size(); i++) titles.add(String.valueOf(p.getMenu().getItem(i).getTitle()));
        // The exact order of all eight menu items is pinned.
        assertEquals("[后退, 前进, 刷新, 返回首页, 切换到电脑版, 分享网页, 设为快捷入口, 清除本站账号密码]", titles.toString());
        assertTrue(item("后退").isEnabled());
        assertFalse(item("前进").isEnabled());
        menu(a, "后退");
        assertEquals(1, w.getGoBackInvocations());
        menu(a, "前进");
        assertEquals(1, w.getGoForwardInvocations());
        menu(a, "刷新");
        assertEquals(1, w.getReloadInvocations());
        menu(a, "分享网页");
        // No app here receives ACTION_SEND, so ShareUtils returns false and the activity shows
        // this toast.
        assertEquals("手机上没有可以接收分享的应用", toast());
        menu(a, "清除本站账号密码");
        assertEquals("本站还没有保存过账号密码", toast());
        // The shortcut dialog's input becomes the saved name of the first mini app.
        menu(a, "设为快捷入口");
        dlg(R.id.dlg_input).setText("站点");
        click(dlg(R.id.dlg_ok));
        assertEquals("站点", prefs.getMiniApps().get(0).name);

        View f = a.findViewById(R.id.btn_float);
        // A move of only (2,1) px still counts as a tap, so a new popup replaces the old one.
        touch(f, MotionEvent.ACTION_DOWN, 10, 10);
        touch(f, MotionEvent.ACTION_UP, 12, 11);
        assertNotSame(p, ShadowPopupMenu.getLatestPopupMenu());
        menu(a, "返回首页");
        // Going home finishes the browser and starts MainActivity.
        assertTrue(a.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void floatButtonSnapsAndKeepsPlace() {
        BrowserActivity a = open();
        View f = a.findViewById(R.id.btn_float);
        View content = a.findViewById(R.id.browser_content);
        // The default place is the right edge with a 12 px margin.
        float right = content.getWidth() - f.getWidth() - 12;
        assertTrue(right > 100);
        assertEquals(right, f.getX(), 1);
        assertEquals(View.VISIBLE, f.getVisibility());
        // A drag released at x=40 lands in the left half and snaps to the 12 px left margin after
        // the animation. The side is stored as 0 and the height as y divided by the content
        // height.
        touch(f, MotionEvent.ACTION_DOWN, 300, 300);
        touch(f, MotionEvent.ACTION_MOVE, 40, 100);
        touch(f, MotionEvent.ACTION_UP, 40, 100);
        idle(500);
        assertEquals(12, f.getX(), 1);
        assertEquals(0, prefs.getFloatSide());
        float y = f.getY();
        assertEquals((y) / content.getHeight(), prefs.getFloatYRatio(), 0.01);

        // A new activity restores the side and height, and applies opacity 40 as alpha 0.4.
        prefs.setFloatAlpha(40);
        View f2 = open().findViewById(R.id.btn_float);
        assertEquals(12, f2.getX(), 1);
        assertEquals(y, f2.getY(), 1);
        assertEquals(0.4f, f2.getAlpha(), 0.01);
        prefs.setFloatButtonShown(false);
        assertEquals(View.GONE, open().findViewById(R.id.btn_float).getVisibility());
    }

    static void back(BrowserActivity a) {
        // A full press is a down event followed by an up event.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle(0);
    }

    @Test
    public void backKey() throws Exception {
        BrowserActivity a = open();
        ShadowWebView w = web(a);
        w.pushEntryToHistory(URL);
        w.pushEntryToHistory(URL + "2");
        // The first back goes back in the WebView history. The second finds no history left and
        // finishes the activity.
        back(a);
        assertEquals(1, w.getGoBackInvocations());
        assertFalse(a.isFinishing());
        back(a);
        assertTrue(a.isFinishing());

        // In back-refresh mode the first press reloads and shows a toast. After the 1.6 s sleep
        // the press window has lapsed, so the next press reloads again, and only a quick third
        // press goes back.
        prefs.setBackRefreshMode(true);
        a = open();
        w = web(a);
        w.pushEntryToHistory(URL);
        w.pushEntryToHistory(URL + "2");
        back(a);
        assertEquals(1, w.getReloadInvocations());
        assertEquals("已刷新，再按一次返回上一页", toast());
        Thread.sleep(1600);
        back(a);
        assertEquals(2, w.getReloadInvocations());
        back(a);
        assertEquals(1, w.getGoBackInvocations());
        assertEquals(2, w.getReloadInvocations());
    }

    @Test
    public void fullscreenMode() {
        prefs.setFullscreenMode(true);
        BrowserActivity a = open();
        // Fullscreen hides the top bar, and tapping the float button opens a dialog with the
        // address box and an exit button.
        assertEquals(View.GONE, a.findViewById(R.id.top_bar).getVisibility());
        View f = a.findViewById(R.id.btn_float);
        touch(f, MotionEvent.ACTION_DOWN, 10, 10);
        touch(f, MotionEvent.ACTION_UP, 10, 10);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        ArrayList<View> found = new ArrayList<>();
        d.getWindow().getDecorView().findViewsWithText(found, "退出全屏", View.FIND_VIEWS_WITH_TEXT);
        View exit = found.get(0);
        found.clear();
        d.getWindow().getDecorView().findViewsWithText(found, "前往", View.FIND_VIEWS_WITH_TEXT);
        // The address box is taken as the first child of the go button's parent.
        EditText box = (EditText) ((android.view.ViewGroup) found.get(0).getParent()).getChildAt(0);
        assertEquals(URL, box.getText().toString());
        box.setText("b.example");
        box.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertFalse(d.isShowing());
        assertEquals("https://b.example", web(a).getLastLoadedUrl());
        // Exit clears the fullscreen setting, shows the top bar and toasts.
        click(exit);
        assertFalse(prefs.isFullscreenMode());
        assertEquals(View.VISIBLE, a.findViewById(R.id.top_bar).getVisibility());
        assertEquals("已退出全屏", toast());
    }

    @Test
    public void pageVideoFullscreen() {
        BrowserActivity a = open();
        View video = new View(a);
        boolean[] hidden = {false};
        // The video view is attached to browser_root while the content and top bar are hidden and
        // the screen turns to sensor landscape.
        web(a).getWebChromeClient().onShowCustomView(video, () -> hidden[0] = true);
        assertSame(a.findViewById(R.id.browser_root), video.getParent());
        assertEquals(View.GONE, a.findViewById(R.id.browser_content).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.top_bar).getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, a.getRequestedOrientation());
        // Back closes the video and not the page. It calls the hide callback, detaches the view
        // and returns to portrait.
        back(a);
        assertTrue(hidden[0]);
        assertNull(video.getParent());
        assertFalse(a.isFinishing());
        assertEquals(View.VISIBLE, a.findViewById(R.id.browser_content).getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
    }
}
