/*
 * Robolectric tests for desktop mode. They cover switching from the menu, rewriting mobile hosts
 * to www hosts, the DesktopFit initial scale, and the DeskMouse on-screen pointer that turns
 * drags, taps and long presses into JavaScript calls. A WebView shadow lets the view take a real
 * size, which the scale and pointer positions depend on. Mode changes are made through Prefs, and
 * the tests idle for 1000 ms so that the activity applies them.
 */
package com.velsalix.browser;

import static com.velsalix.browser.BrowserActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;

/** Job 21: desktop mode from the menu, DesktopFit's scale, and DeskMouse. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DesktopTest.SizedWebView.class)
public class DesktopTest {
    /** Robolectric's WebView never takes a size; a device's does. */
    @Implements(WebView.class)
    public static class SizedWebView extends ShadowWebView {
        @RealObject WebView real;

        @Implementation
        protected boolean setFrame(int l, int t, int r, int b) {
            // The call goes to View's own setFrame, so layout gives the WebView a real width and
            // height.
            return Reflector.reflector(AsView.class, real).setFrame(l, t, r, b);
        }

        @Implementation
        protected void onMeasure(int w, int h) {
            Reflector.reflector(AsView.class, real).onMeasure(w, h);
        }

        @ForType(View.class)
        interface AsView {
            @Direct boolean setFrame(int l, int t, int r, int b);
            @Direct void onMeasure(int w, int h);
        }
    }

    final Prefs prefs = new Prefs(RuntimeEnvironment.getApplication());

    static BrowserActivity openAt(String url) {
        return open(new Intent(RuntimeEnvironment.getApplication(), BrowserActivity.class).putExtra("url", url));
    }

    static View pointer(BrowserActivity a) {
        ViewGroup c = a.findViewById(R.id.browser_content);
        // The pointer is the last child of browser_content.
        return c.getChildAt(c.getChildCount() - 1);
    }

    @Test
    public void desktopModeFromMenu() {
        BrowserActivity a = openAt("https://m.example.com/a");
        WebView wv = a.findViewById(R.id.webview);
        ShadowWebView w = shadowOf(wv);
        w.getWebViewClient().onPageStarted(wv, "https://m.example.com/a", null);
        // In mobile mode the pointer is hidden.
        assertEquals(View.GONE, pointer(a).getVisibility());
        menu(a, "切换到电脑版");
        assertTrue(ShadowToast.showedToast("已切换到电脑版（横屏）"));
        assertTrue(prefs.isDesktopMode());
        idle(1000);
        assertTrue(wv.getSettings().getUserAgentString().contains("Windows NT"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
        assertTrue(w.wasClearCacheCalled());
        assertEquals("https://www.example.com/a", w.getLastLoadedUrl());
        assertEquals(0f, wv.getAlpha(), 0);
        assertEquals(View.VISIBLE, pointer(a).getVisibility());

        w.getWebViewClient().onPageStarted(wv, "https://www.example.com/a", null);
        // Page start injects a 1600-wide viewport. When the page becomes visible and the measured
        // width "1600" comes back, a zoom script runs and the page is shown.
        assertTrue(w.getLastEvaluatedJavascript().contains("width=1600"));
        w.getWebViewClient().onPageCommitVisible(wv, "https://www.example.com/a");
        w.getLastEvaluatedJavascriptCallback().onReceiveValue("1600");
        assertTrue(w.getLastEvaluatedJavascript().contains("style.zoom"));
        assertEquals(1f, wv.getAlpha(), 0);

        menu(a, "切换到手机版");
        idle(1000);
        assertFalse(wv.getSettings().getUserAgentString().contains("Windows NT"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
        // Switching back to mobile restores the user agent and portrait orientation but keeps the
        // www URL that is loaded.
        assertEquals("https://www.example.com/a", w.getLastLoadedUrl());
        assertEquals(View.GONE, pointer(a).getVisibility());
    }

    @Test
    public void desktopHostRewrite() {
        // A wap or m label becomes www whether it is the first or an inner label; other hosts are
        // unchanged.
        String[][] cases = {{"https://wap.example.com/p?q=1", "https://www.example.com/p?q=1"},
                {"https://news.m.example.com/", "https://news.www.example.com/"},
                {"https://shop.example.com/", "https://shop.example.com/"}};
        for (String[] c : cases) {
            BrowserActivity a = openAt(c[0]);
            WebView wv = a.findViewById(R.id.webview);
            assertEquals(c[0], shadowOf(wv).getLastLoadedUrl());
            shadowOf(wv).getWebViewClient().onPageStarted(wv, c[0], null);
            prefs.setDesktopMode(true);
            idle(1000);
            assertEquals(c[1], shadowOf(wv).getLastLoadedUrl());
            prefs.setDesktopMode(false);
            idle(1000);
        }
    }

    @Test
    public void desktopScale() {
        BrowserActivity a = openAt(URL);
        float d = a.getResources().getDisplayMetrics().density;
        // The asserted pairs are dp width to percent: 0 to 0, 320 to 25, 1280 to 80, and 1600 or
        // more to 100.
        int[][] cases = {{0, 0}, {320, 25}, {1280, 80}, {1600, 100}, {3200, 100}};
        for (int[] c : cases) {
            WebView wv = new WebView(a);
            wv.layout(0, 0, Math.round(c[0] * d), 100);
            assertEquals("dp " + c[0], c[1], DesktopFit.initialScalePercent(wv));
        }
    }

    @Test
    public void deskMouse() {
        prefs.setDesktopMode(true);
        BrowserActivity a = openAt(URL);
        WebView wv = a.findViewById(R.id.webview);
        ShadowWebView w = shadowOf(wv);
        View p = pointer(a);
        assertEquals(View.VISIBLE, p.getVisibility());
        // The pointer moves by the finger's delta, here (40,20), and not to the finger's position.
        float x0 = p.getTranslationX(), y0 = p.getTranslationY();
        touch(wv, MotionEvent.ACTION_DOWN, 100, 100);
        touch(wv, MotionEvent.ACTION_MOVE, 140, 120);
        touch(wv, MotionEvent.ACTION_UP, 140, 120);
        assertEquals(x0 + 40, p.getTranslationX(), 1);
        assertEquals(y0 + 20, p.getTranslationY(), 1);
        // The pointer's spot in the page is the WebView center plus that delta, followed by the
        // WebView width.
        String at = Math.round(wv.getWidth() / 2f + 40) + "," + Math.round(wv.getHeight() / 2f + 20) + "," + wv.getWidth();

        touch(wv, MotionEvent.ACTION_DOWN, 50, 50);
        touch(wv, MotionEvent.ACTION_UP, 50, 50);
        // A quick tap sends tap(x,y,width) at the pointer. A returned JSON string with an href
        // loads that link.
        assertTrue(w.getLastEvaluatedJavascript().contains("tap(" + at + ")"));
        w.getLastEvaluatedJavascriptCallback().onReceiveValue("\"{\\\"href\\\":\\\"https://b.example/\\\"}\"");
        assertEquals("https://b.example/", w.getLastLoadedUrl());

        touch(wv, MotionEvent.ACTION_DOWN, 50, 50);
        idle(ViewConfiguration.getLongPressTimeout() + 50);
        touch(wv, MotionEvent.ACTION_UP, 50, 50);
        // A long press sends img(...) at the pointer. A returned image URL enqueues one download
        // and toasts its file name.
        assertTrue(w.getLastEvaluatedJavascript().contains("img(" + at + ")"));
        w.getLastEvaluatedJavascriptCallback().onReceiveValue("{\"img\":\"https://b.example/pic/cat.jpg\"}");
        assertEquals("开始下载：cat.jpg", toast());
        DownloadManager dm = (DownloadManager) a.getSystemService(DownloadManager.class);
        assertEquals(1, shadowOf(dm).getRequestCount());

        touch(wv, MotionEvent.ACTION_DOWN, 50, 50);
        idle(ViewConfiguration.getLongPressTimeout() + 50);
        // A result with no image only toasts; a long press that hits no image downloads nothing.
        w.getLastEvaluatedJavascriptCallback().onReceiveValue("{}");
        assertEquals("这里没有可保存的图片", toast());
        touch(wv, MotionEvent.ACTION_UP, 50, 50);

        touch(wv, MotionEvent.ACTION_DOWN, 10, 10);
        // Dragging past the right edge clamps the pointer to width-1 and sends scroll(...) from
        // there.
        touch(wv, MotionEvent.ACTION_MOVE, 10 + wv.getWidth(), 10);
        assertTrue(w.getLastEvaluatedJavascript(),
                w.getLastEvaluatedJavascript().contains("scroll(" + (wv.getWidth() - 1) + ","));
        touch(wv, MotionEvent.ACTION_UP, 10 + wv.getWidth(), 10);

        prefs.setDesktopMode(false);
        idle(1000);
        assertEquals(View.GONE, p.getVisibility());
        String before = w.getLastEvaluatedJavascript();
        touch(wv, MotionEvent.ACTION_DOWN, 50, 50);
        touch(wv, MotionEvent.ACTION_UP, 50, 50);
        // With desktop mode off the pointer is hidden and touches evaluate no JavaScript, so the
        // last script is still the same object.
        assertSame(before, w.getLastEvaluatedJavascript());
    }
}
