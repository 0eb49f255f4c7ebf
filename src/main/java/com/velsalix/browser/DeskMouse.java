/*
 * Overlays an arrow pointer on a WebView and, while enabled, consumes every touch on the WebView
 * as trackpad input. The touch handler moves the pointer tip (mx, my, in WebView pixels) or turns
 * gestures into calls on an injected page helper. Each call passes the tip position and the
 * WebView width, and the helper returns JSON that parse decodes before the result goes to Host.
 * Call attach first, then setEnabled to switch the mode, onPageFinished after each load, and
 * detach to tear it all down.
 */
package com.velsalix.browser;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 电脑版鼠标模式：在 WebView 上盖一个指针，页面上的触摸当触控板用。
 * 单指拖动移动指针（推到边缘时滚动页面），轻点点击指针下的元素（链接交给 Host 打开），
 * 长按保存指针下的图片，双指拖动滚动页面。
 * 页面一侧是注入的 window.__qcMouse 小脚本（取点、点击、滚动），每次调用前先确认它在。
 */
public final class DeskMouse {

    /**
     * Ways back into the app; results from evaluateJavascript callbacks reach it only while the
     * mode is still enabled.
     */
    public interface Host {
        void deskToast(String message);

        void deskOpenUrl(String url);

        void deskSaveImage(String imageUrl);
    }

    /** 页面助手：坐标都用 WebView 像素传入，按「可视视口 CSS 宽 / WebView 宽」换算成 CSS px。 */
    private static final String HELPER = "if(!window.__qcMouse){window.__qcMouse={"
            + "r:function(w){var v=window.visualViewport;return ((v&&v.width)||window.innerWidth||w)/w;},"
            + "at:function(x,y,w){var v=window.visualViewport,r=this.r(w);"
            + "return [(v?v.offsetLeft:0)+x*r,(v?v.offsetTop:0)+y*r];},"
            // 轻点：链接只回报地址；其他元素就地点击，回报是不是输入框
            + "tap:function(x,y,w){var p=this.at(x,y,w),e=document.elementFromPoint(p[0],p[1]);if(!e){return {};}"
            + "var a=e.closest('a[href]'),h=a?a.getAttribute('href'):'';"
            + "if(a&&h.charAt(0)!=='#'&&/^(https?|file):/i.test(a.href)){return {href:a.href};}"
            + "var o={bubbles:true,cancelable:true,view:window,clientX:p[0],clientY:p[1]};"
            + "['pointerdown','mousedown','pointerup','mouseup'].forEach(function(t){try{"
            + "e.dispatchEvent(t.charAt(0)==='p'?new PointerEvent(t,o):new MouseEvent(t,o));}catch(x){}});"
            + "try{e.focus();}catch(x){}e.dispatchEvent(new MouseEvent('click',o));"
            + "return {edit:!!(e.isContentEditable||e.tagName==='TEXTAREA'||(e.tagName==='INPUT'"
            + "&&!/^(button|submit|reset|checkbox|radio|image|file|range|color)$/i.test(e.type)))};},"
            // 长按：指针下（含被盖住的）第一张图片
            + "img:function(x,y,w){var p=this.at(x,y,w),l=document.elementsFromPoint(p[0],p[1]);"
            + "for(var i=0;i<l.length;i++){var s=l[i].tagName==='IMG'&&(l[i].currentSrc||l[i].src);"
            + "if(s){return {img:s};}}return {};},"
            // 滚动：先滚指针下能滚的容器，滚不动再滚整页
            + "scroll:function(x,y,w,dx,dy){var r=this.r(w),p=this.at(x,y,w),"
            + "o={left:dx*r,top:dy*r,behavior:'instant'};"
            + "for(var e=document.elementFromPoint(p[0],p[1]);e&&e!==document.documentElement;e=e.parentElement){"
            + "var s=getComputedStyle(e),t=e.scrollTop,l=e.scrollLeft;"
            + "if(/auto|scroll|overlay/.test(s.overflowY+s.overflowX)){e.scrollBy(o);"
            + "if(e.scrollTop!==t||e.scrollLeft!==l){return {};}}}"
            + "window.scrollBy(o);return {};}"
            + "};}";

    private final FrameLayout container;
    private final WebView webView;
    private final Host host;
    private final Pointer pointer;
    /**
     * Main-looper handler used for the long-press timer; detach clears everything posted to it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Scaled touch slop in pixels; a single finger must travel this far from its down point before
     * it counts as a drag.
     */
    private final int slop;
    private boolean enabled;
    /** 指针尖在 WebView 里的位置（px），-1 表示还没放。 */
    private float mx = -1, my = -1;
    /**
     * downX/downY is the first finger's down point, used only for the slop test; lastX/lastY is
     * the focus already consumed; fx/fy is what focus() last computed.
     */
    private float downX, downY, lastX, lastY, fx, fy;
    /**
     * Reset on every ACTION_DOWN; any of them being true on ACTION_UP means the gesture was not a
     * tap.
     */
    private boolean moved, multi, longPressed;

    /**
     * Kept in a field so detach can remove this same listener instance; re-clamps the pointer when
     * the WebView is resized or moved.
     */
    private final View.OnLayoutChangeListener relayout = (v, l, t, r, b, ol, ot, or, ob) -> place();
    private final View.OnTouchListener touch = this::onTouch;
    /**
     * A method reference creates a new object each time it is evaluated, so the Runnable is stored
     * once for removeCallbacks to match it.
     */
    private final Runnable longPress = this::onLongPress;

    /** 长按：保存指针下的图片。 */
    private void onLongPress() {
        // Set before the asynchronous call so the ACTION_UP that ends this press does not also
        // fire a tap.
        longPressed = true;
        call("img(" + at() + ")", v -> {
            JSONObject o = parse(v);
            // The mode may have been switched off while the script ran; the result is then
            // dropped.
            if (!enabled) return;
            // A missing result or key gives "", which shows the toast instead of saving.
            String src = o == null ? "" : o.optString("img");
            if (src.isEmpty()) host.deskToast("这里没有可保存的图片");
            else host.deskSaveImage(src);
        });
    }

    private DeskMouse(Activity activity, FrameLayout container, WebView webView, Host host) {
        this.container = container;
        this.webView = webView;
        this.host = host;
        slop = ViewConfiguration.get(activity).getScaledTouchSlop();
        pointer = new Pointer(activity);
        pointer.setVisibility(View.GONE);
        // Elevation lifts the pointer above the WebView that shares the same container.
        pointer.setElevation(8 * activity.getResources().getDisplayMetrics().density);
        // The view is only as large as the arrow; its position comes from translation in place(),
        // not from layout params.
        container.addView(pointer, new FrameLayout.LayoutParams(pointer.w, pointer.h));
        webView.addOnLayoutChangeListener(relayout);
    }

    /** 在装 WebView 的 FrameLayout 上挂一个鼠标（默认关）。 */
    public static DeskMouse attach(Activity activity, FrameLayout container, WebView webView, Host host) {
        return new DeskMouse(activity, container, webView, host);
    }

    /** 开：显示指针并接管页面触摸；关：隐藏指针，触摸还给页面。 */
    @SuppressLint("ClickableViewAccessibility")
    public void setEnabled(boolean on) {
        // Repeating the current state does nothing, so the hint toast is not shown twice.
        if (on == enabled) return;
        enabled = on;
        handler.removeCallbacks(longPress);
        pointer.setVisibility(on ? View.VISIBLE : View.GONE);
        // With the listener set, onTouch returns true for every event, so the page never sees the
        // touches; null hands them back.
        webView.setOnTouchListener(on ? touch : null);
        if (on) {
            place();
            // The helper is injected right away, although every call() also carries it in case the
            // page changed since.
            install();
            host.deskToast("鼠标模式：单指拖动移动指针，轻点点击，长按保存图片，双指拖动滚动");
        }
    }

    /** 每次页面加载完重新装页面助手。 */
    public void onPageFinished() {
        // Navigation discards the page's window object, so the helper must be injected again.
        if (enabled) install();
    }

    /** 拿掉指针、监听和待办回调。 */
    public void detach() {
        // Disabling first hides the pointer and releases touches before the view and listeners are
        // removed.
        setEnabled(false);
        webView.removeOnLayoutChangeListener(relayout);
        handler.removeCallbacksAndMessages(null);
        container.removeView(pointer);
    }

    private boolean onTouch(View v, MotionEvent e) {
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Both start at the finger; down stays fixed for the slop test, last moves with
                // each consumed delta.
                downX = lastX = e.getX();
                downY = lastY = e.getY();
                moved = multi = longPressed = false;
                handler.postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                // 多指：之后的移动都用来滚动，不再点击
                multi = true;
                handler.removeCallbacks(longPress);
                // Adding or lifting a finger shifts the average position; re-basing last on the
                // new focus stops that jump from becoming a scroll, e.g. a second finger at x 300
                // beside one at 100 would move the focus by 100 px.
                focus(e);
                lastX = fx;
                lastY = fy;
                break;
            case MotionEvent.ACTION_MOVE: {
                focus(e);
                float dx = fx - lastX, dy = fy - lastY;
                if (multi) {
                    lastX = fx;
                    lastY = fy;
                    // Content moves against the fingers: dragging down 30 px scrolls by -30, like
                    // normal touch scrolling.
                    scroll(-dx, -dy);
                    break;
                }
                // last is not updated below the slop, so the first real drag delta covers the
                // whole distance from the down point and the pointer loses none of it.
                if (!moved && Math.hypot(fx - downX, fy - downY) < slop) break;
                if (!moved) {
                    moved = true;
                    handler.removeCallbacks(longPress);
                }
                lastX = fx;
                lastY = fy;
                // 指针跟着手指的位移走，推出边缘的部分用来滚动
                float nx = mx + dx, ny = my + dy;
                mx = nx;
                my = ny;
                place();
                if (nx != mx || ny != my) scroll(nx - mx, ny - my);
                break;
            }
            case MotionEvent.ACTION_UP:
                handler.removeCallbacks(longPress);
                // A tap needs a single finger that stayed within slop and no long press.
                if (!moved && !multi && !longPressed) tap();
                break;
            case MotionEvent.ACTION_CANCEL:
                handler.removeCallbacks(longPress);
                break;
        }
        return true;
    }

    /** 各手指的平均位置（抬起的那根不算）。 */
    private void focus(MotionEvent e) {
        // On ACTION_POINTER_UP the lifting finger is still in the event, so its index is skipped;
        // n stays at least 1 because that action implies two or more pointers.
        int skip = e.getActionMasked() == MotionEvent.ACTION_POINTER_UP ? e.getActionIndex() : -1;
        float sx = 0, sy = 0;
        int n = 0;
        for (int i = 0; i < e.getPointerCount(); i++) {
            if (i == skip) continue;
            sx += e.getX(i);
            sy += e.getY(i);
            n++;
        }
        fx = sx / n;
        fy = sy / n;
    }

    /** 把指针限在 WebView 内并摆到位；第一次有尺寸时放在中间。 */
    private void place() {
        int w = webView.getWidth(), h = webView.getHeight();
        // Before layout the size is 0; the tip keeps its -1 marker until the layout listener calls
        // again.
        if (w <= 0 || h <= 0) return;
        // -1 marks "not placed yet"; after the first placement the clamp keeps both values at 0 or
        // above.
        if (mx < 0 && my < 0) {
            mx = w / 2f;
            my = h / 2f;
        }
        mx = Math.max(0, Math.min(mx, w - 1));
        my = Math.max(0, Math.min(my, h - 1));
        // Translation is relative to the container, so the WebView's offset is added, and pad is
        // subtracted because the arrow tip is drawn at (pad, pad).
        pointer.setTranslationX(webView.getLeft() + mx - pointer.pad);
        pointer.setTranslationY(webView.getTop() + my - pointer.pad);
    }

    private void tap() {
        // The helper returns links with an http, https or file address instead of following them,
        // and Host opens them; other elements are clicked inside the page.
        call("tap(" + at() + ")", v -> {
            JSONObject o = parse(v);
            if (!enabled || o == null) return;
            String href = o.optString("href");
            if (!href.isEmpty()) {
                host.deskOpenUrl(href);
            } else if (o.optBoolean("edit")) {
                // 点到输入框：弹出输入法
                webView.requestFocus();
                InputMethodManager imm = (InputMethodManager) webView.getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) imm.showSoftInput(webView, 0);
            }
        });
    }

    private void scroll(float dx, float dy) {
        if (dx == 0 && dy == 0) return;
        // Deltas are in WebView pixels; the helper scales them by the same CSS-to-pixel ratio it
        // uses for the position.
        call("scroll(" + at() + "," + dx + "," + dy + ")", null);
    }

    /** 指针位置参数：x,y,WebView 宽（px）。 */
    private String at() {
        // The width is never below 1, so the helper's division by w cannot divide by zero.
        // Example: a 1080 px WebView showing 360 CSS px gives a ratio of 1/3, so a tip at (540,
        // 900) maps to (180, 300) plus the visual viewport offset.
        return Math.round(mx) + "," + Math.round(my) + "," + Math.max(1, webView.getWidth());
    }

    private void install() {
        webView.evaluateJavascript("(function(){try{" + HELPER + "}catch(e){}})()", null);
    }

    /** 先确认助手在，再调它；结果以 JSON 字符串返回。 */
    private void call(String fn, ValueCallback<String> cb) {
        // The helper source is prepended, and it defines itself only when absent; errors turn into
        // a null result instead of reaching the callback as an exception.
        webView.evaluateJavascript("(function(){try{" + HELPER
                + "return JSON.stringify(window.__qcMouse." + fn + ");}catch(e){return null;}})()", cb);
    }

    /** evaluateJavascript 的结果是 JSON 编码的：外层字符串字面量包着对象，或 "null"。 */
    private static JSONObject parse(String value) {
        try {
            // The page returns a JSON.stringify string, so evaluateJavascript hands back a JSON
            // string literal: the first parse yields a Java String and the second yields the
            // object. A result of "null" parses to JSONObject.NULL and ends as null.
            Object o = new JSONTokener(value).nextValue();
            if (o instanceof String) o = new JSONTokener((String) o).nextValue();
            return o instanceof JSONObject ? (JSONObject) o : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** 指针：白底黑边的箭头，尖在 (pad, pad)。 */
    private static final class Pointer extends View {
        /**
         * x,y pairs in unscaled units; the first pair is the tip used by moveTo, so the loop
         * starts at index 2. The largest x is 12 and the largest y is 19.5, which set w and h.
         */
        private static final float[] ARROW = {0, 0, 0, 17, 4, 13, 7, 19.5f, 9.5f, 18.5f, 6.5f, 12, 12, 12};
        private final Path path = new Path();
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final float pad;
        final int w, h;

        Pointer(Context c) {
            super(c);
            float d = c.getResources().getDisplayMetrics().density, s = 1.2f * d;
            // The margin equals the stroke width, so the stroke, which is centred on the outline,
            // stays inside the view.
            pad = 1.5f * d;
            path.moveTo(pad, pad);
            for (int i = 2; i < ARROW.length; i += 2) {
                path.lineTo(pad + ARROW[i] * s, pad + ARROW[i + 1] * s);
            }
            path.close();
            // Example at density 2: s = 2.4 and pad = 3, so w = ceil(28.8 + 6) = 35 and h =
            // ceil(46.8 + 6) = 53.
            w = (int) Math.ceil(12 * s + 2 * pad);
            h = (int) Math.ceil(19.5f * s + 2 * pad);
            paint.setStrokeWidth(pad);
            paint.setStrokeJoin(Paint.Join.ROUND);
            // The pointer is decorative, so it is hidden from accessibility services.
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.WHITE);
            canvas.drawPath(path, paint);
            // The stroke is drawn after the fill, so the black edge sits on top of the white body.
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.BLACK);
            canvas.drawPath(path, paint);
        }
    }
}
