/*
 * Puts a WebView into desktop mode. The layout viewport is held at 1600 CSS px so pages lay out in
 * their desktop form, and the result is scaled down to fit the screen. On the native side,
 * initialScalePercent and applyInitialScale turn the view's width in dp into a setInitialScale
 * value, cached per WebView in LAST_SCALE. On the page side, injected scripts keep the viewport
 * meta at 1600, patch the root zoom, and relieve tall fixed panels. Window flags stop repeat
 * installs: __qcDesktopGuard and __qcScrollRescue for the two installed scripts, and
 * __qcDesktopOff, which reset sets to silence the guard. verify and waitDesktopLayout read
 * documentElement.clientWidth and treat 1120 or more as desktop layout. Retries are posted on the
 * main looper.
 */
package com.velsalix.browser;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 电脑模式：让页面按电脑版排版并缩进当前屏幕。
 *
 * 做法：把布局视口锁定为 1600px（viewport width=1600），让电脑版页面排版；
 * 再按「视口 dp 宽 / 1600」换算成 setInitialScale，把 1600px 宽的页面缩进当前屏幕。
 *
 * 纵向由独立的 installScrollRescue() 兜底：
 * 注入脚本找出超出视口的固定/绝对定位面板，把它们限在可视范围内并开内部滚动。
 */
public final class DesktopFit {

    /** 逻辑布局宽度（CSS px）。 */
    public static final int LAYOUT_WIDTH = 1600;

    /** 按 WebView 记录上次设置的初始缩放；没变就不重复设。 */
    private static final WeakHashMap<WebView, Integer> LAST_SCALE = new WeakHashMap<>();

    /**
     * Only static helpers are provided, so the class is never instantiated.
     */
    private DesktopFit() {
    }

    /** 本屏要铺满 LAYOUT_WIDTH 所需的初始缩放（25..100）；算不出时返回 0。 */
    public static int initialScalePercent(WebView wv) {
        // Zero stands for "cannot compute", covering a null view, a view not yet measured, or a
        // non-positive density. applyInitialScale skips setting a scale in all these cases.
        if (wv == null) {
            return 0;
        }
        int vw = wv.getWidth();
        if (vw <= 0) {
            return 0;
        }
        float density = wv.getResources().getDisplayMetrics().density;
        if (density <= 0f) {
            return 0;
        }
        // The ratio of the dp width to LAYOUT_WIDTH. Example: 1080px
        // at density 2.75 gives 392.7dp, and 392.7 / 1600 × 100 rounds to 25. A 2560px tablet at
        // density 2 gives 1280dp, which is 80.
        float widthRatio = (vw / density) / LAYOUT_WIDTH;
        // The result is clamped to 25..100. Any width under about 408dp rounds to 25 or less and
        // gets 25. Widths of 1600dp and more get 100.
        return Math.max(25, Math.min(100, Math.round(widthRatio * 100f)));
    }

    /**
     * 原生 zoom-out 铺满：由 setInitialScale 把 1600 CSS 布局宽度缩进视口。
     * 与上次换算值相同就不重复设。
     */
    public static void applyInitialScale(WebView wv) {
        if (wv == null) {
            return;
        }
        int pct = initialScalePercent(wv);
        if (pct <= 0) {
            // 宽度为 0 等场景算不出，不设
            return;
        }
        // The Integer is auto-unboxed for the comparison. Because the map is weak, an entry
        // disappears once its WebView is collected. reset removes the entry so the same percentage
        // is applied again later.
        Integer prev = LAST_SCALE.get(wv);
        if (prev != null && prev == pct) {
            return;
        }
        // The value is recorded before setInitialScale, so a repeat call with the same width
        // returns at the check above.
        LAST_SCALE.put(wv, pct);
        wv.setInitialScale(pct);
    }

    /**
     * 注入的视口守护脚本：把 viewport 锁回 1600px 并在被页面改掉后立即改回。
     * 逐段异常捕获，浏览器端不报错。
     */
    public static String viewportJs() {
        // reset 置了 __qcDesktopOff 后不再写回 1600
        return "(function(){try{"
                + "if(window.__qcDesktopOff){return;}"
                + "if(window.__qcDesktopGuard){return;}window.__qcDesktopGuard=1;"
                + "var WANT='width=" + LAYOUT_WIDTH + ", user-scalable=yes';"
                + "function fix(){try{if(window.__qcDesktopOff){return true;}"
                + "var m=document.querySelector('meta[name=viewport]');"
                + "if(!m){var h=document.head||document.documentElement;if(!h){return false;}"
                + "m=document.createElement('meta');m.setAttribute('name','viewport');h.appendChild(m);}"
                + "if(m.getAttribute('content')!==WANT){m.setAttribute('content',WANT);"
                + "setTimeout(function(){try{window.dispatchEvent(new Event('resize'))}catch(e){}},60);}"
                + "return true;}catch(e){return false;}}"
                + "fix();"
                + "try{new MutationObserver(function(){fix();})"
                + ".observe(document.documentElement||document,{childList:true,subtree:true,attributes:true,attributeFilter:['content']});}catch(e){}"
                + "var n=0;var t=setInterval(function(){fix();"
                + "if(++n>15){clearInterval(t);setInterval(fix,1200);}},200);"
                + "}catch(e){}})()";
    }

    /** 注入视口守护脚本（一次）。 */
    public static void injectViewport(WebView wv) {
        if (wv == null) {
            return;
        }
        // The guard script returns at once when __qcDesktopGuard is already set in the current
        // document, so one document gets one observer and one timer set. After a rewrite, its
        // fix() dispatches a resize 60ms later. It then repeats every 200ms for 16 ticks and every
        // 1200ms after that, and also reacts to DOM or content-attribute mutations.
        wv.evaluateJavascript(viewportJs(), null);
    }

    /** 立即 + 延迟重试注入（SPA / 分段改 meta）。 */
    public static void injectViewportWithRetry(WebView wv) {
        if (wv == null) {
            return;
        }
        // Four more injections follow, at 120, 350, 800 and 1600ms. Within one document they do
        // nothing once the guard flag is set. They take effect when the page has been replaced by
        // a document without the flag.
        injectViewport(wv);
        Handler h = new Handler(Looper.getMainLooper());
        for (long d : new long[] {120, 350, 800, 1600}) {
            h.postDelayed(() -> injectViewport(wv), d);
        }
    }

    /**
     * 改写将注入的 HTML：把 viewport meta 的 width 强制为 LAYOUT_WIDTH，得到电脑版排版。
     * 已有 viewport meta 就就地替换，否则紧跟 <head> 插入。
     */
    public static String applyViewportToHtml(String html) {
        if (html == null) {
            return null;
        }
        String desktopMeta = viewportMeta();
        // 替换已有的 <meta name="viewport" ...>
        String replaced = html.replaceAll("(?i)<meta[^>]*name\\s*=\\s*['\"]viewport['\"][^>]*>",
                Matcher.quoteReplacement(desktopMeta));
        // replaceAll rewrites every matching viewport meta. Matcher.quoteReplacement keeps any $
        // or \ in the meta text literal. An unchanged string means no viewport meta was found.
        if (!replaced.equals(html)) {
            return replaced;
        }
        // 没有 viewport meta：紧跟 <head> 之后插入
        Matcher m = Pattern.compile("(?i)<head[^>]*>").matcher(html);
        if (m.find()) {
            int end = m.end();
            // The meta goes right after the first matched head tag. For example,
            // "<html><head><title>" becomes "<html><head><meta …><title>".
            return html.substring(0, end) + desktopMeta + html.substring(end);
        }
        // 连 <head> 都找不到，保守前置
        return desktopMeta + html;
    }

    private static String viewportMeta() {
        // The content here equals the guard script's WANT value, so a page prepared by
        // applyViewportToHtml is not rewritten again by the guard.
        return "<meta name=\"viewport\" content=\"width=" + LAYOUT_WIDTH + ", user-scalable=yes\">";
    }

    /** 轻量修补：按视口宽与布局宽之比写 documentElement 的 zoom。 */
    public static void fit(WebView wv) {
        // fitJs returns null for a null or unmeasured WebView, so fit needs no null check of its
        // own.
        String js = fitJs(wv);
        if (js != null) {
            wv.evaluateJavascript(js, null);
        }
    }

    /** 立即 + 延迟重试修补 zoom。 */
    public static void fitWithRetry(WebView wv) {
        if (wv == null) {
            return;
        }
        fit(wv);
        Handler h = new Handler(Looper.getMainLooper());
        // The patch is retried at 160, 420 and 900ms. The ratio is recomputed from clientWidth
        // each time, so repeats land on the same zoom.
        for (long d : new long[] {160, 420, 900}) {
            h.postDelayed(() -> fit(wv), d);
        }
    }

    /**
     * The script sets zoom = visible CSS width / clientWidth. It only runs when clientWidth ≥
     * 1000, the ratio lies in (0.5, 2) and it differs from 1 by at least 2%. The ratio replaces
     * any zoom set before, since the root's clientWidth does not change with it, so the retries
     * set the same value. Example: visible 1200 and clientWidth 1600 give 0.7500.
     */
    private static String fitJs(WebView wv) {
        if (wv == null) {
            return null;
        }
        Context ctx = wv.getContext();
        int wvW = wv.getWidth(); // WebView 像素宽
        // The script is built only once the WebView has a measured width and a context. Before the
        // first layout, fit does nothing.
        if (ctx == null || wvW <= 0) {
            return null;
        }
        float density = ctx.getResources().getDisplayMetrics().density;
        if (density <= 0f) {
            return null;
        }
        // 读 documentElement.clientWidth，对比视口宽换算缩放
        return "(function(){try{"
                + "var de=document.documentElement;if(!de){return;}"
                + "var cw=de.clientWidth||0;if(!(cw>=1000)){return;}"
                + "var vv=window.visualViewport;"
                + "var visCss=(vv&&vv.width)||window.innerWidth||0;if(!(visCss>0)){return;}"
                + "var z=visCss/cw;if(!(z>0.5&&z<2)){return;}"
                + "if(Math.abs(z-1)<0.02){return;}"
                + "de.style.zoom=z.toFixed(4);"
                + "}catch(e){}})()";
    }

    /**
     * 校验：documentElement.clientWidth 小于 1120 说明仍是移动版式，
     * 重新注入视口并补正 zoom。
     */
    public static void verify(WebView wv) {
        if (wv == null) {
            return;
        }
        wv.evaluateJavascript("(function(){return (document.documentElement&&document.documentElement.clientWidth)||0;})()", value -> {
            try {
                // evaluateJavascript hands back the result as a JSON string, so quotes are
                // stripped before parsing. A null value counts as 0, and a parse failure is
                // ignored.
                double clientW = Double.parseDouble(value == null ? "0" : value.replace("\"", "").trim());
                // 电脑模式页面 clientWidth 应≈LAYOUT_WIDTH(1600)；更窄才需要补正
                if (clientW > 0 && clientW < 1120) {
                    injectViewport(wv);
                    fit(wv);
                }
            } catch (Exception ignored) {
            }
        });
    }

    /** 关闭电脑模式：恢复无缩放的移动视口，并清掉脚本写的 zoom。 */
    public static void reset(WebView wv) {
        if (wv == null) {
            return;
        }
        LAST_SCALE.remove(wv); // 下次电脑模式重新铺满
        // Setting __qcDesktopOff makes the guard's fix() return without writing, while its timers
        // keep running. Because viewportJs also exits on that flag, the 1600px guard cannot be
        // reinstalled in this document after reset. It can only return in a newly loaded one.
        wv.evaluateJavascript(
                "(function(){try{"
                        + "window.__qcDesktopOff=1;window.__qcDesktopGuard=0;"
                        + "var m=document.querySelector('meta[name=viewport]');"
                        + "if(m){m.setAttribute('content','width=device-width, initial-scale=1.0, user-scalable=yes');}"
                        + "document.documentElement.style.zoom='';"
                        + "window.__qcFitDone=0;"
                        + "}catch(e){}})()", null);
    }

    /**
     * 轮询直到文档 clientWidth 达到电脑版宽度（≥1120）或超过 1.5 秒，再执行回调。
     */
    public static void waitDesktopLayout(WebView wv, Runnable onLayoutDone) {
        if (wv == null || onLayoutDone == null) {
            // A null callback means there is nothing to run. A null WebView runs the callback at
            // once, so callers always proceed.
            if (onLayoutDone != null) {
                onLayoutDone.run();
            }
            return;
        }
        final Handler h = new Handler(Looper.getMainLooper());
        // The deadline is wall-clock time, 1500ms from now. Each poll first waits for the script
        // result, then waits 60ms, so the real spacing is 60ms plus evaluation time.
        final long deadline = System.currentTimeMillis() + 1500;
        pollDesktopLayout(wv, onLayoutDone, h, deadline);
    }

    private static void pollDesktopLayout(WebView wv, Runnable onLayoutDone, Handler h, long deadline) {
        if (wv == null) {
            onLayoutDone.run();
            return;
        }
        wv.evaluateJavascript(
                "(function(){var d=document.documentElement;return d?(d.clientWidth||0):0;})()",
                value -> {
                    double w = 0;
                    try {
                        // A failed parse leaves w at 0, so polling continues until the deadline.
                        w = Double.parseDouble(value == null ? "0" : value.replace("\"", "").trim());
                    } catch (Exception ignored) {
                    }
                    // 还没到电脑版宽度且未超时就继续等
                    if (!(w >= 1120) && System.currentTimeMillis() <= deadline) {
                        h.postDelayed(() -> pollDesktopLayout(wv, onLayoutDone, h, deadline), 60);
                    } else {
                        onLayoutDone.run();
                    }
                });
    }

    /** 让页面 JS 重算布局。 */
    public static void dispatchResize(WebView wv) {
        if (wv == null) {
            return;
        }
        wv.evaluateJavascript("(function(){try{window.dispatchEvent(new Event('resize'));}catch(e){}})()", null);
    }

    /** 注入脚本（一次性）：让固定/绝对定位的面板在可视区内完整可达。 */
    public static void installScrollRescue(WebView wv) {
        if (wv == null) {
            return;
        }
        // The rescue script sets __qcScrollRescue, so later calls on the same document return
        // without adding another observer.
        wv.evaluateJavascript(scrollRescueJs(), null);
    }

    /**
     * 注入的救援脚本。逐段异常捕获，整体不抛错。
     * 两招：
     * 1) 高元素（≥视口 40%、非满屏）的 fixed/absolute 面板把 max-height 限在可视区内并开内部滚动；
     * 2) 若没有面板可改且 html/body 的 overflow 被锁成 hidden、内容又比视口高，松开让页面也能滚。
     * 任何改动后派发 resize。载入后分几次执行，DOM 变化时再延迟执行。
     */
    private static String scrollRescueJs() {
        // Only the first 4000 elements under body are scanned. A candidate panel is skipped when
        // it lies wholly off screen or wholly inside the viewport within a 1px slack. The
        // max-height is set to the viewport height minus the clamped top minus 4, and falls back
        // to viewport height minus 8 when that is under 30%. For example, with vh 800 and a panel
        // top of 600, 196 is below 240, so the panel gets 792px. Mutations schedule one run 600ms
        // later and merge into it.
        return "(function(){try{"
                + "if(window.__qcScrollRescue){return;}window.__qcScrollRescue=1;"
                + "function rescue(){"
                + "var vh=window.innerHeight||document.documentElement.clientHeight||0;if(!(vh>0)){return 0;}"
                + "var n=0;"
                + "var all=document.body?document.body.getElementsByTagName('*'):[];"
                + "var lim=Math.min(all.length,4000);"
                + "for(var i=0;i<lim;i++){"
                + "var el=all[i];"
                + "try{"
                + "var st=getComputedStyle(el);"
                + "if(st.position!=='fixed'&&st.position!=='absolute'){continue;}"
                + "if(st.display==='none'||st.visibility==='hidden'){continue;}"
                + "if(st.overflowY==='auto'||st.overflowY==='scroll'){continue;}"
                + "var r=el.getBoundingClientRect();"
                + "if(r.height<vh*0.4||r.width<60){continue;}"
                + "if(r.top>=vh||r.bottom<=0){continue;}"
                + "if(r.top>=-1&&r.bottom<=vh+1){continue;}"
                + "var top=r.top<0?0:Math.round(r.top);"
                + "var avail=Math.round(vh-top-4);"
                + "if(avail<vh*0.3){avail=Math.round(vh-8);top=4;}"
                + "el.style.maxHeight=avail+'px';"
                + "el.style.overflowY='auto';"
                + "el.style.webkitOverflowScrolling='touch';"
                + "if(r.top<0){el.style.top='0px';}"
                + "n++;"
                + "}catch(e){}"
                + "}"
                + "if(n===0){"
                + "try{"
                + "var hh=getComputedStyle(document.documentElement);var bb=getComputedStyle(document.body);"
                + "var locked=(hh.overflowY==='hidden'||bb.overflowY==='hidden');"
                + "var taller=document.documentElement.scrollHeight>vh+8;"
                + "if(locked&&taller){"
                + "document.documentElement.style.overflowY='auto';document.body.style.overflowY='auto';n++;"
                + "}"
                + "}catch(e){}"
                + "}"
                + "if(n>0){try{window.dispatchEvent(new Event('resize'))}catch(e){}}"
                + "return n;"
                + "}"
                + "var t=null;function later(){if(t){return;}t=setTimeout(function(){t=null;rescue();},600);}"
                + "rescue();setTimeout(rescue,300);setTimeout(rescue,1200);setTimeout(rescue,2500);"
                + "try{new MutationObserver(later).observe(document.body,{childList:true,subtree:true});}catch(e){}"
                + "}catch(e){}})()";
    }
}
