/*
 * Schedules, on the first warmUp call, the creation of one hidden WebView on the main looper 300
 * ms later, loads an empty HTML page into it and keeps it in a static field. The static fields
 * warmer, started and pending are shared by all three methods. release cancels a creation that has
 * not run yet, destroys the held view and clears started, so a later warmUp can build a fresh one.
 */
package com.velsalix.browser;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

public final class WebViewWarmer {

    private static final long START_DELAY = 300L;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private static WebView warmer;
    private static boolean started;
    private static Runnable pending;

    private WebViewWarmer() {}

    public static void warmUp(Context context) {
        if (started || context == null) return;
        // started is set before the delayed creation, so repeat calls during the delay or after
        // success do nothing until release or a failed create resets it.
        started = true;
        final Context app = context.getApplicationContext();
        pending = () -> {
            // Clearing pending first stops a later release from cancelling a runnable that has
            // already run.
            pending = null;
            create(app);
        };
        MAIN.postDelayed(pending, START_DELAY);
    }

    public static void release() {
        if (pending != null) {
            MAIN.removeCallbacks(pending);
            pending = null;
        }
        WebView old = warmer;
        warmer = null;
        started = false;
        if (old == null) return;
        try {
            old.stopLoading();
            old.setWebViewClient(null);
            old.setWebChromeClient(null);
            old.loadUrl("about:blank");
            old.destroy();
        } catch (Throwable ignored) {}
    }

    @SuppressWarnings("deprecation")
    private static void create(Context context) {
        if (warmer != null) return;
        try {
            WebView wv = new WebView(context);
            WebSettings s = wv.getSettings();
            s.setJavaScriptEnabled(true);
            s.setDomStorageEnabled(true);
            s.setDatabaseEnabled(true);
            s.setCacheMode(WebSettings.LOAD_DEFAULT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try { s.setSafeBrowsingEnabled(false); } catch (Throwable ignored) {}
            }
            wv.setVisibility(View.INVISIBLE);
            // The 1x1 layout gives the invisible view a nonzero size, though it is never attached
            // to a window.
            wv.layout(0, 0, 1, 1);
            wv.loadDataWithBaseURL(null,
                    "<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body></body></html>",
                    "text/html", "utf-8", null);
            warmer = wv;
        } catch (Throwable ignored) {
            // On failure both flags return to their initial state, so the next warmUp retries.
            warmer = null;
            started = false;
        }
    }
}
