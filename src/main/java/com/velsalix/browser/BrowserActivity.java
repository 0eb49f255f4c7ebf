/*
 * Runs a single WebView browser screen: it takes a URL from the launching intent, hands file and
 * content links to FileActivity instead, and drives an address bar, a draggable floating menu
 * button, an immersive overlay menu, video fullscreen and page dialogs. A phone or desktop display
 * mode is read from Prefs; applyDisplayMode sets the UA, zoom and orientation, while DesktopFit
 * injects a viewport and rescales pages. The fields appliedDesktop, firstPaintPending,
 * needRestoreCache and pendingModeUrl carry a mode switch across page callbacks and rotation.
 * Downloads take three routes: previewable files are fetched and opened in FileActivity, other
 * files are queued in DownloadManager and tracked in pendingDownloads for retries and a stall
 * watchdog, and blob: or data: content is decoded in the app and written to Downloads. Two
 * JavaScript bridges feed this, and the mode and download receivers exist only between onResume
 * and onPause.
 */
package com.velsalix.browser;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.InputType;
import android.util.Base64;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BrowserActivity extends AppCompatActivity {
    /**
     * Intent extra naming the page to open; when it is missing or blank, onCreate and onNewIntent
     * fall back to the intent's data URI.
     */
    public static final String EXTRA_URL = "url";

    /** 系统文件选择器的请求码 */
    private static final int REQUEST_FILE_CHOOSER = 101;

    /**
     * Destroyed and set to null in onDestroy, which is why later callbacks such as
     * revealWebViewNow, the insets listener and onConfigurationChanged check it before use.
     */
    private WebView webView;
    private ProgressBar progress;
    private View errorPanel;
    private TextView tvErrorDesc;
    private View floatButton;
    private View browserContent;
    /**
     * Settings are read from this object at each decision point rather than cached in fields, so a
     * preference changed elsewhere takes effect at the next check.
     */
    private Prefs prefs;

    /** 当前页面地址，出错重试时使用 */
    private String lastUrl = "";

    /** 当前已应用的是否为电脑版 */
    private boolean appliedDesktop = false;

    /** 电脑版下的鼠标模式 */
    private DeskMouse deskMouse;

    // 浮球拖动状态
    private float floatDownX, floatDownY, floatStartX, floatStartY;
    /**
     * Set once a drag passes TOUCH_SLOP on either axis and kept until the next ACTION_DOWN; on
     * release it picks between snapping to an edge and opening the menu.
     */
    private boolean floatMoved;

    /** 浮球可移动范围的安全区边距 */
    private float floatSafeLeft = 0, floatSafeTop = 0, floatSafeRight = 0, floatSafeBottom = 0;

    /**
     * Compared directly with raw pixel deltas from MotionEvent, so the threshold is 12 px whatever
     * the screen density.
     */
    private static final int TOUCH_SLOP = 12;

    // 视频全屏相关
    private boolean videoFullscreen;
    /**
     * The view WebView supplies for fullscreen video; it is attached to browser_root while
     * videoFullscreen is true and removed again in exitVideoFullscreen.
     */
    private View customView;
    /**
     * Told once through onCustomViewHidden when fullscreen ends, then cleared so a second exit
     * does not call it again.
     */
    private WebChromeClient.CustomViewCallback customViewCallback;

    // 下载
    private DownloadManager downloadManager;
    /**
     * Maps each DownloadManager id to the job that produced it. An entry leaves when
     * onDownloadComplete handles the id, when the watchdog finds the row gone, or when the
     * watchdog restarts it; re-queueing the same job adds it back under the new id.
     */
    private final Map<Long, PendingJob> pendingDownloads = new HashMap<>();
    /**
     * Created in onResume and unregistered and nulled in onPause, so completion broadcasts are
     * handled only while the screen is resumed.
     */
    private BroadcastReceiver downloadReceiver;

    /** 网页链接的下载名称：页面点击下载链接时由脚本记下来 */
    private final Map<String, String> linkNames = new HashMap<>();

    /**
     * With a 15 s interval and a limit of 20 unchanged checks, a paused download is restarted
     * about 20 × 15 s = 300 s after its byte count was first recorded.
     */
    private static final long WATCHDOG_INTERVAL = 15000L;
    private static final int WATCHDOG_STALL_LIMIT = 20;
    /**
     * Bound to the main looper, so watchdog ticks run on the UI thread and can show toasts and
     * call enqueue directly.
     */
    private final Handler watchdogHandler = new Handler(Looper.getMainLooper());
    /**
     * Prevents posting watchdogTick twice; cleared when a tick finds no tracked downloads or when
     * onPause stops the loop.
     */
    private boolean watchdogRunning;
    /**
     * Last byte count recorded for a download that is paused for a reason other than waiting for a
     * network.
     */
    private final Map<Long, Long> watchdogProgress = new HashMap<>();
    /**
     * Number of consecutive watchdog checks in which that recorded byte count stayed the same.
     */
    private final Map<Long, Integer> watchdogStall = new HashMap<>();
    /**
     * Reposts itself only while pendingDownloads still holds jobs, so the loop winds down once
     * every tracked download has left the map.
     */
    private final Runnable watchdogTick = new Runnable() {
        @Override public void run() {
            checkStalledDownloads();
            if (!pendingDownloads.isEmpty()) {
                watchdogHandler.postDelayed(this, WATCHDOG_INTERVAL);
            } else {
                watchdogRunning = false;
            }
        }
    };

    // 显示模式切换广播
    private BroadcastReceiver modeReceiver;
    /** 为模式切换临时关闭了缓存，加载完后要恢复 */
    private boolean needRestoreCache = false;
    /**
     * URL waiting for the screen to finish rotating after a mode switch. flushPendingModeLoad has
     * two triggers, the 900 ms delay and onConfigurationChanged; whichever runs first nulls this
     * field, so the page is loaded once.
     */
    private String pendingModeUrl = null;


    /**
     * The order in this method matters: the views, topBar and etUrl are looked up before
     * applyWindowInsets and setupTopBar use them, and setupWebView runs before DeskMouse attaches
     * to the same WebView. The intent is read only after all of that, and the float button is set
     * up after the first load is scheduled.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);

        prefs = new Prefs(this);
        downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);

        webView = findViewById(R.id.webview);
        // Each layout pass with a positive width re-applies the desktop initial scale, so a resize
        // from rotation or inset changes keeps the desktop scale in step; in phone mode this
        // listener does nothing.
        webView.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, oR, ob) -> {
                            if (prefs.isDesktopMode() && (r - l) > 0) {
                DesktopFit.applyInitialScale(webView);
            }
        });
        progress = findViewById(R.id.progress);
        errorPanel = findViewById(R.id.error_panel);
        tvErrorDesc = findViewById(R.id.tv_error_desc);
        floatButton = findViewById(R.id.btn_float);
        browserContent = findViewById(R.id.browser_content);

        topBar = findViewById(R.id.top_bar);
        etUrl = findViewById(R.id.et_url);

        // 处理系统栏安全区并隐藏状态栏
        applyWindowInsets();
        hideStatusBar();
        setupTopBar();

        setupWebView();

        // 电脑版鼠标模式（按模式开关）
        deskMouse = DeskMouse.attach(this, (FrameLayout) browserContent, webView, new DeskMouse.Host() {
            @Override
            public void deskOpenUrl(String url) {
                // Null or blank URLs from the mouse layer are ignored instead of being passed to
                // loadUrl.
                if (url != null && !url.trim().isEmpty()) webView.loadUrl(url);
            }
            @Override
            public void deskSaveImage(String imageUrl) {
                deskSaveImageByUrl(imageUrl);
            }
            @Override
            public void deskToast(String message) {
                uiToast(message);
            }
        });
        // The mouse layer starts enabled only in desktop mode; applyDisplayMode switches it again
        // on every mode change.
        deskMouse.setEnabled(prefs.isDesktopMode());

        // 错误页重试按钮
        findViewById(R.id.btn_retry).setOnClickListener(v -> {
            errorPanel.setVisibility(View.GONE);
            // lastUrl is updated in onPageStarted, so retry reloads the page whose load failed;
            // before any page has started only the panel is hidden.
            if (!lastUrl.isEmpty()) {
                webView.loadUrl(lastUrl);
            }
        });

        // 若是文件打开请求，转交给 FileActivity 处理，自身立即关掉
        if (forwardToFileIfNeeded(getIntent())) return;

        // 取传进来的网址
        String url = getIntent().getStringExtra(EXTRA_URL);
        // The extra takes precedence and the intent data URI is the fallback, for example a VIEW
        // intent for an https link that only sets getData.
        if (url == null || url.trim().isEmpty()) {
            Uri data = getIntent().getData();
            if (data != null) url = data.toString();
        }
        // With nothing to load, the activity shows a toast and closes instead of staying on a
        // blank WebView.
        if (url == null || url.trim().isEmpty()) {
            Toast.makeText(this, "网址为空", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // 首次加载：等 WebView 宽度稳定后再启动加载
        loadFirstPage(url);

        // restoreFloatPosition posts its work to browserContent, so the saved position is applied
        // with measured sizes after layout.
        setupFloatButton();
        applyFloatButtonStyle();
        restoreFloatPosition();
        applyFullscreenMode();
    }

    /** 已打开时收到新的网址 */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent() in step with the newest request. Unlike onCreate, this path
        // calls loadUrl directly and does not go through loadFirstPage's width wait.
        setIntent(intent);
        if (forwardToFileIfNeeded(intent)) return;
        String url = intent.getStringExtra(EXTRA_URL);
        if (url == null || url.trim().isEmpty()) {
            Uri data = intent.getData();
            if (data != null) url = data.toString();
        }
        if (url != null && !url.trim().isEmpty()) {
            webView.loadUrl(url);
        }
    }

    /**
     * 外部文件被点击时（输入为 file:// 或 content://），
     * 把这个输入转交给 FileActivity，自身关掉，看起来就是在阅读器里直接打开。
     */
    private boolean forwardToFileIfNeeded(Intent intent) {
        Uri data = intent.getData();
        if (data == null) return false;
        String scheme = data.getScheme();
        if (scheme == null) return false;
        // http/https 交给 WebView
        if (scheme.equals("http") || scheme.equals("https")) return false;
        // 只转交文件链接
        if (!scheme.equals("file") && !scheme.equals("content")) return false;
        // 交给 FileActivity 处理
        Intent fileIntent = new Intent(this, FileActivity.class);
        fileIntent.setDataAndType(data, intent.getType());
        fileIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(fileIntent);
        finish();
        return true;
    }

    /** 沉浸式：隐藏状态栏，从屏幕边缘滑动可临时露出 */
    private void hideStatusBar() {
        // Called at creation and again each time the window regains focus, because a swipe can
        // bring the status bar back temporarily.
        Window window = getWindow();
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.bg));
        WindowInsetsControllerCompat controller =
                WindowCompat.getInsetsController(window, window.getDecorView());
        controller.hide(WindowInsetsCompat.Type.statusBars());
        controller.setSystemBarsBehavior(
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        // 图标颜色，浅色背景配深色图标
        controller.setAppearanceLightStatusBars(true);
    }

    private View topBar;
    private EditText etUrl;
    /** 用户正在编辑地址栏，此时不被网页刷新覆盖 */
    private boolean urlEditing;

    /** 顶部控制栏按钮：返回、主页、更多 */
    private void setupTopBar() {
        findViewById(R.id.btn_top_back).setOnClickListener(v -> handleBack());
        findViewById(R.id.btn_top_home).setOnClickListener(v -> backToHome());
        findViewById(R.id.btn_top_menu).setOnClickListener(this::showBrowserMenu);

        // 地址栏交互
        etUrl.setOnFocusChangeListener((v, hasFocus) -> {
            // urlEditing follows focus so refreshUrlBar does not overwrite text the user is
            // typing; selectAll lets the first keystroke replace the old address.
            urlEditing = hasFocus;
            if (hasFocus) etUrl.selectAll();
        });
        etUrl.setOnEditorActionListener((v, actionId, event) -> {
            // Accepts the IME Go and Done actions or a hardware Enter key; returning true consumes
            // the action so the keyboard does not handle it again.
            if (actionId == EditorInfo.IME_ACTION_GO
                    || actionId == EditorInfo.IME_ACTION_DONE
                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                openUrlFromBar(etUrl.getText().toString());
                return true;
            }
            return false;
        });
    }

    /** 地址栏打开网址：像网址就直接打开，否则用当前搜索引擎搜索 */
    private void openUrlFromBar(String input) {
        // Null and whitespace-only input are dropped before the keyboard is hidden, so an empty
        // submit leaves the bar focused and unchanged.
        String text = input == null ? "" : input.trim();
        if (text.isEmpty()) return;
        hideKeyboard();
        etUrl.clearFocus();
        urlEditing = false;
        String target = looksLikeUrl(text)
                ? (text.startsWith("http://") || text.startsWith("https://") ? text : "https://" + text)
                : prefs.getCurrentEngine().buildUrl(text);
        webView.loadUrl(target);
    }

    /**
     * A string counts as a URL when it has an http or https prefix, or when it has a dot and no
     * space; "a.b c" therefore becomes a search.
     */
    private boolean looksLikeUrl(String text) {
        return text.startsWith("http://") || text.startsWith("https://")
                || (!text.contains(" ") && text.contains("."));
    }

    /** 页面变化时刷新地址栏，正在编辑时不覆盖 */
    private void refreshUrlBar(String url) {
        // Null or empty URLs, an active edit and unchanged text are all skipped, so setText runs
        // only on a real change; setSelection(0) keeps the start of a long URL in view.
        if (etUrl == null || url == null || url.isEmpty()) return;
        if (urlEditing) return;
        if (url.equals(etUrl.getText().toString())) return;
        etUrl.setText(url);
        etUrl.setSelection(0);
    }

    private void hideKeyboard() {
        // Uses etUrl's window token, which also works when the call comes from the overlay menu
        // through openUrlFromBar.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(etUrl.getWindowToken(), 0);
    }

    // 电脑版使用的 UA
    private static final String DESKTOP_UA =
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 "
                    + "(KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36";

    /**
     * Configures settings, the JavaScript bridges and the clients once; settings that depend on
     * the display mode are left to applyDisplayMode, which reloadForModeChange runs again on each
     * switch.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        // https 页面里的 http 图片、音视频照常加载，http 脚本等主动内容不加载
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        // 关闭安全浏览检查
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                settings.setSafeBrowsingEnabled(false);
            } catch (Throwable ignored) {
                // 系统未提供此接口则忽略
            }
        }
        // 允许访问文件域
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        // Pages loaded from file URLs may not read other file URLs, nor make requests to other
        // origins from script.
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        applyDisplayMode();

        // 调试包启用 WebView 远程调试，使用 chrome://inspect 观察
        if ((getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // JS 桥：记录页面里元素的下载名称建议
        webView.addJavascriptInterface(new LinkNameBridge(), "QCDownload");
        // JS 桥：接收来自 blob 的内容
        webView.addJavascriptInterface(new BlobBridge(), "QCBlob");

        // Created after the bridges and before the clients are installed, so onPageFinished finds
        // it set when the first page completes.
        formFill = new FormFill(this, webView, prefs);

        // 长按图片时保存图片
        webView.setOnLongClickListener(v -> handlePageLongPress());

        // Page lifecycle hooks: start resets the error panel and URL bar, commit and finish
        // re-inject the desktop viewport, and finish also records history, restores the cache mode
        // and notifies the mouse and form-fill helpers.
        webView.setWebViewClient(new WebViewClient() {
            /** 非网页协议的链接交给系统处理 */
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri url = request.getUrl();
                String scheme = url.getScheme();
                if (scheme == null) scheme = "";
                scheme = scheme.toLowerCase(Locale.ROOT);
                // Returning false lets WebView load these schemes itself, including a URL with no
                // scheme. intent: gets its own parsing, and anything else, such as tel: or
                // mailto:, is sent to an ACTION_VIEW intent while true stops WebView from loading
                // it.
                if (scheme.isEmpty() || scheme.equals("http") || scheme.equals("https")
                        || scheme.equals("about") || scheme.equals("blob") || scheme.equals("data")
                        || scheme.equals("javascript") || scheme.equals("file") || scheme.equals("content")) {
                    return false;
                }
                if (scheme.equals("intent")) {
                    // intent:// 交给系统解析成普通意图再打开
                    openIntentUrl(url);
                    return true;
                }
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, url);
                    // NEW_TASK starts the external app in its own task rather than on top of this
                    // browser.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (Exception ignored) {
                    // 没有能处理这个链接的应用，忽略
                }
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
                // Recording the URL at start means showError and retry refer to the page being
                // loaded, not the previous one.
                lastUrl = url;
                errorPanel.setVisibility(View.GONE);
                progress.setVisibility(View.VISIBLE);
                refreshUrlBar(url);
                // 第一时间注入电脑版视口，在网页布局前就生效
                injectDesktopViewportWithRetry(view);
                // 电脑版立即应用初始缩放
                if (prefs.isDesktopMode()) DesktopFit.applyInitialScale(view);
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                // 页面首次可见时再注入一次电脑版视口
                injectDesktopViewport(view);
                // This is also called from onPageFinished; the firstPaintPending check inside
                // makes whichever call comes second a no-op once the page has been revealed.
                revealWhenDesktopReady();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progress.setVisibility(View.GONE);
                // The page title is stored when WebView has one, otherwise the URL is stored as
                // the history label.
                prefs.addHistoryAsync(view.getTitle() == null ? url : view.getTitle(), url);
                refreshUrlBar(url);
                // 注入脚本，记录页面里的下载链接名称，帮助取得正确的文件名
                injectLinkNameHook(view);
                // 兜底：再注入一次电脑版视口
                injectDesktopViewport(view);
                // 检查电脑版视口是否生效
                verifyDesktopViewport(view);
                // 电脑版按页面实际宽度重新适配
                if (prefs.isDesktopMode()) {
                    // Desktop pages are fitted again after load with retries and a scroll rescue,
                    // because the page's real width is known only once its content has laid out.
                    DesktopFit.fitWithRetry(view);
                    DesktopFit.installScrollRescue(view);
                }
                revealWhenDesktopReady();
                // 恢复：之前为重载临时禁用了缓存
                if (needRestoreCache) {
                    // Only the first page loaded after a mode switch bypasses the cache, because
                    // the cache mode returns to LOAD_DEFAULT here.
                    needRestoreCache = false;
                    view.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
                }
                // 告诉鼠标模式「页面加载完了」。
                if (deskMouse != null) deskMouse.onPageFinished();
                // 表单自动填充
                if (formFill != null) formFill.onPageFinished();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request,
                                        WebResourceError error) {
                // Failures of images, scripts or frames inside a page are ignored; only a
                // main-frame failure replaces the view with the error panel.
                if (request.isForMainFrame()) {
                    showError(String.valueOf(error.getDescription()));
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request,
                                            WebResourceResponse response) {
                // Only 5xx answers for the main frame show the error panel; a 404 page, for
                // example, is displayed as the server sent it.
                if (request.isForMainFrame() && response.getStatusCode() >= 500) {
                    showError("服务器返回错误码 " + response.getStatusCode());
                }
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progress.setProgress(newProgress);
                // The bar hides at 100 and reappears for any lower value, so it follows redirects
                // and new loads without extra calls.
                progress.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message,
                                     android.webkit.JsResult result) {
                // Returning true tells WebView the app shows the dialog itself; the page stays
                // blocked until the confirm callback wired into QCDialog runs.
                QCDialog.alert(BrowserActivity.this, "网页提示", message, "知道了",
                        result::confirm);
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message,
                                       android.webkit.JsResult result) {
                QCDialog.confirm(BrowserActivity.this, "网页提示", message, "确定", "取消",
                        result::confirm, result::cancel);
                return true;
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message,
                                      String defaultValue, android.webkit.JsPromptResult result) {
                // A null default value is shown as an empty field; the entered text reaches the
                // page through result::confirm, and cancel returns null to the script.
                QCDialog.input(BrowserActivity.this, "网页提示", message,
                        defaultValue == null ? "" : defaultValue, "确定", "取消",
                        result::confirm, result::cancel);
                return true;
            }

            @Override
            public boolean onJsBeforeUnload(WebView view, String url, String message,
                                            android.webkit.JsResult result) {
                // The leave button confirms, which lets navigation go on, and the stay button
                // cancels it.
                QCDialog.confirm(BrowserActivity.this, "离开页面", message, "离开", "留下",
                        result::confirm, result::cancel);
                return true;
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // WebView calls this when a page video asks for fullscreen, passing the view to
                // show and the callback to notify when fullscreen ends.
                enterVideoFullscreen(view, callback);
            }

            @Override
            public void onHideCustomView() {
                exitVideoFullscreen();
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                             FileChooserParams fileChooserParams) {
                // A chooser still pending from an earlier request is answered with null before its
                // callback is replaced, so that request is not left waiting.
                if (fileChooserCallback != null) {
                    fileChooserCallback.onReceiveValue(null);
                }
                fileChooserCallback = filePathCallback;
                // Returning true after showing the menu tells WebView the app owns the callback
                // and will answer it through finishFileChooser.
                showFileChooserMenu(fileChooserParams);
                return true;
            }
        });

        // The content length is not used; the other arguments go to startDownload, which chooses
        // between preview, in-app save and DownloadManager.
        webView.setDownloadListener((url, ua, contentDisposition, mime, contentLength) ->
                startDownload(url, ua, contentDisposition, mime));
    }

    /** 打开 intent:// 链接，打不开时改为加载其中的备用网址 */
    private void openIntentUrl(Uri uri) {
        Intent intent = null;
        try {
            // The intent parsed from the URI is restricted before launch: the BROWSABLE category
            // is added and any explicit component or selector the page put in the URI is removed.
            intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
            // 网页只能调起可被浏览器打开的页面，不能指定具体组件
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            intent.setSelector(null);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            try {
                // If parsing succeeded but no app could open the intent, its extras are reused; if
                // parsing itself failed, it is tried again here, and a second failure is swallowed
                // with nothing loaded.
                Intent parsed = intent != null ? intent : Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
                String fallbackUrl = parsed.getStringExtra("browser_fallback_url");
                if (fallbackUrl != null && !fallbackUrl.trim().isEmpty()) {
                    webView.loadUrl(fallbackUrl);
                }
            } catch (Exception ignored) {
            }
        }
    }

    /** 网页文件上传的回调 */
    private ValueCallback<Uri[]> fileChooserCallback;

    /**
     * 网页请求上传文件时弹出来源选择菜单
     */
    private void showFileChooserMenu(WebChromeClient.FileChooserParams params) {
        // The capture hint is only shown as a message; both choices lead to picking an existing
        // file, and dismissing the dialog answers the page with null.
        boolean wantsCapture = params != null && params.isCaptureEnabled();
        QCDialog.actions(this, "选择要上传的文件",
                wantsCapture ? "这个网站要求拍照或录像" : "",
                new String[]{"从系统文件选择", "从下载管理选择"},
                (i) -> {
                    if (i == 0) {
                        openSystemFilePicker(params);
                    } else {
                        openDownloadPicker();
                    }
                },
                () -> finishFileChooser(null));
    }

    /** 打开系统文件选择器 */
    private void openSystemFilePicker(WebChromeClient.FileChooserParams params) {
        Intent intent;
        if (params != null) {
            // createIntent builds the picker from the page's accept types; without params the
            // picker allows any openable file type.
            intent = params.createIntent();
        } else {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
        }
        try {
            startActivityForResult(Intent.createChooser(intent, "选择文件"), REQUEST_FILE_CHOOSER);
        } catch (Exception e) {
            Toast.makeText(this, "没有可用的文件选择器", Toast.LENGTH_SHORT).show();
            // When no picker can start, the page is answered with null at once so its upload
            // control does not hang.
            finishFileChooser(null);
        }
    }

    /** 从下载记录中选取文件（最多列出 30 个） */
    private void openDownloadPicker() {
        // Entries come from DownloadStore.visible; a null or empty list answers the page with null
        // immediately.
        java.util.List<DownloadStore.Entry> files = DownloadStore.visible(this);
        if (files == null || files.isEmpty()) {
            Toast.makeText(this, "下载管理里还没有文件", Toast.LENGTH_SHORT).show();
            finishFileChooser(null);
            return;
        }
        // The list is capped at 30 entries; names[i] and files.get(i) share indexes, so the index
        // chosen in the dialog maps straight back to its entry.
        int n = Math.min(files.size(), 30);
        String[] names = new String[n];
        for (int i = 0; i < n; i++) {
            String nm = files.get(i).name;
            names[i] = (nm == null || nm.isEmpty()) ? "未命名文件" : nm;
        }
        QCDialog.actions(this, "从下载管理选择", null, names,
                (idx) -> finishFileChooser(downloadUriOf(files.get(idx))),
                () -> finishFileChooser(null));
    }

    /** 根据下载记录取出可供上传的 Uri */
    private Uri downloadUriOf(DownloadStore.Entry e) {
        if (e == null) return null;
        if (e.kind == 0) {
            if (downloadManager == null) return null;
            Uri uri = downloadManager.getUriForDownloadedFile(e.id);
            // file:// 路径转成 FileProvider 的 Uri
            if (uri != null && "file".equals(uri.getScheme())) {
                try {
                    uri = FileProvider.getUriForFile(this,
                            getPackageName() + ".fileprovider", new File(uri.getPath()));
                } catch (Exception ignored) {
                }
            }
            // For DownloadManager entries, a failed FileProvider conversion leaves the original
            // URI in place rather than returning null.
            return uri;
        } else {
            if (e.uri == null) return null;
            Uri uri = Uri.parse(e.uri);
            // 已保存记录为 file:// 时同样转换
            if ("file".equals(uri.getScheme())) {
                try {
                    return FileProvider.getUriForFile(this,
                            getPackageName() + ".fileprovider", new File(uri.getPath()));
                } catch (Exception ignored) {
                    return null;
                }
            }
            return uri;
        }
    }

    /** 把选择结果回传给网页（可能为空） */
    private void finishFileChooser(Uri uri) {
        // After a single answer the callback is cleared, so later calls become no-ops, for example
        // a dialog's dismiss handler firing after a file was picked.
        if (fileChooserCallback == null) return;
        if (uri == null) {
            fileChooserCallback.onReceiveValue(null);
        } else {
            fileChooserCallback.onReceiveValue(new Uri[]{uri});
        }
        fileChooserCallback = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_FILE_CHOOSER) {
            // A cancelled picker or a result without data is passed on as null, which the page
            // sees as no file chosen.
            Uri result = (resultCode == RESULT_OK && data != null) ? data.getData() : null;
            finishFileChooser(result);
        }
    }

    /** 按当前模式设置 UA、缩放和屏幕方向 */
    private void applyDisplayMode() {
        // Wide viewport and zoom are set in both modes; overview mode is on only for phone pages,
        // while desktop pages get their scale from DesktopFit.
        boolean desktop = prefs.isDesktopMode();
        WebSettings settings = webView.getSettings();
        // 两种模式共用的视口和缩放设置
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(!desktop);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);

        if (desktop) {
            // 电脑版：初始缩放、桌面 UA、强制横屏
            DesktopFit.applyInitialScale(webView);
            settings.setUserAgentString(DESKTOP_UA);
            // Desktop mode also requests landscape, which can trigger the configuration change
            // that flushPendingModeLoad waits for.
            forceOrientation(true);
        } else {
            // 手机版：恢复默认 UA 和缩放
            settings.setUserAgentString(null);
            forceOrientation(false);
            // Phone mode resets the scale to 100 and clears DesktopFit state, so no desktop
            // scaling carries over to the next page.
            webView.setInitialScale(100);
            DesktopFit.reset(webView);
        }
        // Records the mode that is now applied; onResume compares it with prefs, and
        // exitVideoFullscreen, onConfigurationChanged and the insets listener read it.
        appliedDesktop = desktop;
        if (deskMouse != null) deskMouse.setEnabled(desktop);
    }

    /** 向页面注入电脑版视口 */
    private void injectDesktopViewport(WebView view) {
        // Does nothing in phone mode; in desktop mode the viewport is injected first and then fit
        // runs against it.
        if (!prefs.isDesktopMode()) return;
        DesktopFit.injectViewport(view);
        DesktopFit.fit(view);
    }

    /** 首次加载：等 WebView 有了宽度再开始 */
    private void loadFirstPage(final String url) {
        // Starts at once when the WebView already has a width; otherwise it waits for the first
        // layout with a width, or 300 ms, whichever comes first.
        if (url == null) return;
        // 宽度已经好的情况，马上开始
        if (webView.getWidth() > 0) {
            startFirstLoad(url);
            return;
        }
        // This one-element array is shared by the layout listener and the 300 ms fallback so that
        // only one of them starts the load; startFirstLoad's own flag guards as well.
        final boolean[] started = {false};
        // 等首次布局得到宽度
        webView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or_, int ob) {
                if (!started[0] && (r - l) > 0) {
                    started[0] = true;
                    // The listener removes itself once it has fired so later layouts do not call
                    // into this closure again.
                    v.removeOnLayoutChangeListener(this);
                    startFirstLoad(url);
                }
            }
        });
        // 兜底：300 毫秒后仍未布局也开始加载
        webView.postDelayed(() -> {
            if (!started[0]) {
                started[0] = true;
                startFirstLoad(url);
            }
        }, 300);
    }

    /** 电脑版页面在适配完成前先隐藏 */
    private boolean firstPaintPending = false;
    /** 首次 loadUrl 已发出，防止重复 */
    private boolean firstPageStarted = false;

    private void startFirstLoad(final String url) {
        // firstPageStarted is set before loading, so any later trigger from loadFirstPage returns
        // here without loading again.
        if (firstPageStarted) return; // 只加载一次
        firstPageStarted = true;
        if (prefs.isDesktopMode()) {
            DesktopFit.applyInitialScale(webView);
            firstPaintPending = true;
            webView.setAlpha(0f);   // 先隐藏，适配完成后再显示
        }
        webView.loadUrl(url);
    }

    /**
     * 电脑版页面等桌面布局就绪并适配好后再显示 WebView。
     */
    private void revealWhenDesktopReady() {
        // Does nothing unless a desktop load hid the WebView and desktop mode is still on.
        if (!firstPaintPending) return;
        if (!prefs.isDesktopMode()) return;
        DesktopFit.waitDesktopLayout(webView, () -> {
            // Checked again inside the callback because revealWebViewNow may have run in the
            // meantime, for example from showError or a switch back to phone mode.
            if (!firstPaintPending) return;
            firstPaintPending = false;
            DesktopFit.fit(webView);
            webView.setAlpha(1f);
        });
    }

    /** 立即显示 WebView */
    private void revealWebViewNow() {
        // Clears the pending flag as well as restoring alpha, so a later revealWhenDesktopReady
        // callback does not run fit on an already visible page.
        firstPaintPending = false;
        if (webView != null) webView.setAlpha(1f);
    }

    /** 电脑版：注入视口，必要时重试 */
    private void injectDesktopViewportWithRetry(WebView view) {
        if (!prefs.isDesktopMode()) return;
        DesktopFit.injectViewportWithRetry(view);
    }

    /** 电脑版：检查注入的视口是否生效 */
    private void verifyDesktopViewport(WebView view) {
        if (!prefs.isDesktopMode()) return;
        DesktopFit.verify(view);
    }

    /** 电脑版强制横屏，手机版强制竖屏 */
    private void forceOrientation(boolean desktop) {
        // Uses fixed landscape and portrait rather than sensor variants; video fullscreen switches
        // to sensor landscape and exitVideoFullscreen calls this again to restore the mode's
        // orientation.
        setRequestedOrientation(desktop
                ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /** 表单自动填充助手 */
    private FormFill formFill;

    /** 网页视频进入全屏 */
    private void enterVideoFullscreen(View view, WebChromeClient.CustomViewCallback callback) {
        // A second request while already fullscreen is ended at once through its own callback, so
        // WebView does not keep a second custom view waiting.
        if (videoFullscreen) {
            // 已在全屏中，直接结束这次请求
            try {
                callback.onCustomViewHidden();
            } catch (Exception ignored) {
            }
            return;
        }
        videoFullscreen = true;
        this.customView = view;
        this.customViewCallback = callback;

        // 全屏视图加到根布局上
        view.setBackgroundColor(ContextCompat.getColor(this, android.R.color.black));
        // The video view is laid over browser_root at full size, and the browsing content, top bar
        // and progress bar are hidden underneath.
        FrameLayout root = findViewById(R.id.browser_root);
        root.addView(view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // 隐藏浏览界面
        browserContent.setVisibility(View.GONE);
        topBar.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);

        // 状态栏和导航栏一起隐藏
        Window window = getWindow();
        WindowInsetsControllerCompat controller =
                WindowCompat.getInsetsController(window, window.getDecorView());
        controller.hide(WindowInsetsCompat.Type.statusBars() | WindowInsetsCompat.Type.navigationBars());
        controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);

        // Sensor landscape allows either landscape direction while the video plays.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    private void exitVideoFullscreen() {
        // Guarded so that onBackPressed, onHideCustomView and onDestroy can all call this without
        // tearing down twice.
        if (!videoFullscreen || customView == null) return;
        FrameLayout root = findViewById(R.id.browser_root);
        root.removeView(customView);
        customView = null;
        if (customViewCallback != null) {
            try {
                customViewCallback.onCustomViewHidden();
            } catch (Exception ignored) {
            }
            customViewCallback = null;
        }
        videoFullscreen = false;

        // 恢复浏览器界面
        browserContent.setVisibility(View.VISIBLE);
        // applyFullscreenMode restores the top bar according to the preference, and
        // forceOrientation brings back the mode's orientation; the progress bar stays hidden until
        // the next progress change.
        applyFullscreenMode();
        forceOrientation(appliedDesktop);
        Window window = getWindow();
        WindowInsetsControllerCompat controller =
                WindowCompat.getInsetsController(window, window.getDecorView());
        // Only the navigation bars are shown again; the status bar stays hidden, as hideStatusBar
        // intends.
        controller.show(WindowInsetsCompat.Type.navigationBars());
    }

    /** 在设置里改了显示模式：重载保持当前地址 */
    private void reloadForModeChange() {
        // Prefers lastUrl and falls back to the WebView's current URL.
        String url = lastUrl;
        if (url == null || url.isEmpty()) url = webView.getUrl();
        // Applied before the reload so the new UA and orientation request are in place when the
        // page is requested.
        applyDisplayMode();
        // 清掉缓存和历史，避免显示另一版本的页面
        webView.clearCache(true);
        // Clearing history as well as cache stops back navigation from returning to pages built
        // for the other mode.
        webView.clearHistory();

        String target = (url == null || url.isEmpty()) ? null : url;
        if (target != null) {
            // 电脑版把手机子域名换成 www
            if (prefs.isDesktopMode()) {
                target = toDesktopUrl(target);
            }
            // Example: switching to desktop while in portrait gives PORTRAIT against the wanted
            // LANDSCAPE, so the load is deferred until rotation finishes or 900 ms pass.
            int currentOrientation = getResources().getConfiguration().orientation;
            int wantOrientation = prefs.isDesktopMode()
                    ? Configuration.ORIENTATION_LANDSCAPE
                    : Configuration.ORIENTATION_PORTRAIT;
            if (currentOrientation != wantOrientation) {
                // 屏幕方向还没转到位：记下网址，等旋转完成或 900 毫秒后再加载
                pendingModeUrl = target;
                webView.postDelayed(this::flushPendingModeLoad, 900);
                return;
            }
            loadForMode(target);
        } else {
            // Without any known URL, the current page is simply reloaded with the new settings.
            webView.reload();
        }
    }

    /** 屏幕方向到位后按当前模式加载网址，供 reloadForModeChange / onConfigurationChanged 调用 */
    private void loadForMode(String target) {
        // 禁用缓存，避免取到另一模式的页面
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Paired with onPageFinished, which restores LOAD_DEFAULT once this no-cache load
        // completes.
        needRestoreCache = true;
        // 电脑版先隐藏，适配完成后再显示
        if (prefs.isDesktopMode()) {
            DesktopFit.applyInitialScale(webView);
            firstPaintPending = true;
            webView.setAlpha(0f);
        } else {
            revealWebViewNow();  // 切回手机版：已在正常画面，不必隐藏
        }
        webView.loadUrl(target);
    }

    /** 加载等待中的模式切换网址 */
    private void flushPendingModeLoad() {
        // Runs from the 900 ms delay and from onConfigurationChanged; nulling the field makes the
        // second trigger return without loading.
        String target = pendingModeUrl;
        if (target == null) return;
        pendingModeUrl = null;
        loadForMode(target);
    }

    /**
     * 把手机版网址换成电脑版网址
     */
    private String toDesktopUrl(String url) {
        try {
            Uri u = Uri.parse(url);
            String host = u.getHost();
            if (host == null || !host.contains(".")) return url;
            // 常见手机子域优先替换
            final String[] mobile = {"m.", "wap.", "3g.", "m2.", "mobile."};
            for (String p : mobile) {
                if (host.startsWith(p)) {
                    String desktop = "www." + host.substring(p.length());
                    return u.buildUpon().authority(desktop).build().toString();
                }
            }
            // 第二段是手机子域时同样替换成 www
            int dot = host.indexOf('.');
            if (dot > 0) {
                String head = host.substring(dot + 1);
                for (String p : mobile) {
                    if (head.startsWith(p)) {
                        String desktop = host.substring(0, dot + 1)
                                + "www." + head.substring(p.length());
                        return u.buildUpon().authority(desktop).build().toString();
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return url;
    }

    /** 可拖动的浮动按钮 */
    private void setupFloatButton() {
        floatButton.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        // The raw touch point and the view's starting position are saved so MOVE
                        // events can offset from them; cancelling the animation stops a running
                        // snap from fighting the drag.
                        floatDownX = event.getRawX();
                        floatDownY = event.getRawY();
                        floatStartX = v.getX();
                        floatStartY = v.getY();
                        floatMoved = false;
                        v.animate().cancel();
                        v.bringToFront();
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        float dx = event.getRawX() - floatDownX;
                        float dy = event.getRawY() - floatDownY;
                        // Small jitter under the slop still counts as a tap, which opens the menu
                        // on release.
                        if (Math.abs(dx) > TOUCH_SLOP || Math.abs(dy) > TOUCH_SLOP) {
                            floatMoved = true;
                        }
                        if (floatMoved) {
                            // Each position is clamped into the safe area, so a drag cannot push
                            // the button under system bars or past the content edge.
                            v.setX(clampX(floatStartX + dx));
                            v.setY(clampY(floatStartY + dy));
                        }
                        return true;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // A drag ends by snapping to an edge, while a tap opens the browser menu
                        // with the button as anchor; CANCEL is handled the same way as UP.
                        if (floatMoved) {
                            snapToEdge(v);
                        } else {
                            showBrowserMenu(v);
                        }
                        return true;
                }
                return false;
            }
        });
    }

    /** 把 X 限制在内容区的安全范围内 */
    private float clampX(float x) {
        // Example: content 1080 wide, button 150, right inset 0 gives a range of 0 to 930; if
        // insets leave max below min, the button is pinned at min.
        float min = floatSafeLeft;
        float max = browserContent.getWidth() - floatButton.getWidth() - floatSafeRight;
        if (max < min) max = min;
        if (x < min) return min;
        if (x > max) return max;
        return x;
    }

    /** 把 Y 限制在内容区的安全范围内 */
    private float clampY(float y) {
        // Same rule vertically; the bottom limit keeps the whole button above floatSafeBottom.
        float min = floatSafeTop;
        float max = browserContent.getHeight() - floatButton.getHeight() - floatSafeBottom;
        if (max < min) max = min;
        if (y < min) return min;
        if (y > max) return max;
        return y;
    }

    /** 松手后吸附到较近的左右边缘，并保存位置 */
    private void snapToEdge(View v) {
        // Side is chosen from where the finger now is, the down point plus the view's
        // displacement, compared with half the content width.
        float touchX = floatDownX + (v.getX() - floatStartX);
        int side = touchX < browserContent.getWidth() / 2f ? 0 : 1;
        int margin = Rows.dp(this, 12);
        float targetX;
        if (side == 0) {
            targetX = floatSafeLeft + margin;
        } else {
            targetX = browserContent.getWidth() - v.getWidth() - floatSafeRight - margin;
        }
        float clampedY = clampY(v.getY());

        // setX earlier set translation = x − left, so animating translation to target − left
        // places the button at targetX and clampedY once the animation ends.
        v.animate()
                .translationX(targetX - v.getLeft())
                .translationY(clampedY - v.getTop())
                .setDuration(180)
                .setInterpolator(new DecelerateInterpolator())
                .start();
        // The stored side and Y ratio are what restoreFloatPosition reads the next time the screen
        // opens.
        prefs.setFloatSide(side);

        float minY = floatSafeTop;
        // Example: top inset 24, content height 1000, bottom inset 0 gives a range of 976; a
        // button at y = 512 stores (512 − 24) / 976 = 0.5.
        float range = browserContent.getHeight() - floatSafeTop - floatSafeBottom;
        if (range > 0) {
            prefs.setFloatYRatio((clampedY - minY) / range);
        } else {
            // With no usable height, a default ratio of 0.88 is stored instead of dividing by zero
            // or a negative number.
            prefs.setFloatYRatio(0.88f);
        }
    }

    /**
     * 首次布局后恢复浮球上次的位置
     */
    private void restoreFloatPosition() {
        if (floatButton == null || browserContent == null) return;
        // Posted so the widths and heights used here are measured values rather than zero before
        // the first layout.
        browserContent.post(new Runnable() {
            @Override
            public void run() {
                int side = prefs.getFloatSide();
                int margin = Rows.dp(BrowserActivity.this, 12);
                float x;
                if (side == 0) {
                    x = floatSafeLeft + margin;
                } else {
                    x = browserContent.getWidth() - floatButton.getWidth() - floatSafeRight - margin;
                }
                float range = browserContent.getHeight() - floatSafeTop - floatSafeBottom;
                // Turns the stored ratio back into a Y inside the safe band; clampY then pulls it
                // up, for example a ratio near 1 would otherwise put the button below the bottom
                // edge by its own height.
                float y = floatSafeTop + range * prefs.getFloatYRatio();
                floatButton.setX(x);
                floatButton.setY(clampY(y));
                // Only makes the button visible; hiding it when the preference is off is left to
                // applyFloatButtonStyle.
                if (prefs.isFloatButtonShown()) floatButton.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Both menus send the title of the chosen entry to runMenuAction, so the two lists must use
     * the same strings.
     */
    private void showBrowserMenu(View anchor) {
        // 沉浸式模式下改用自绘的叠加菜单，不用系统 PopupMenu
        if (prefs.isFullscreenMode()) {
            showFullscreenMenu();
        } else {
            showPopupBrowserMenu(anchor);
        }
    }

    /** 非沉浸式：使用系统 PopupMenu */
    private void showPopupBrowserMenu(View anchor) {
        // Back and forward entries are disabled when there is no history in that direction;
        // runMenuAction checks again before navigating.
        PopupMenu popup = new PopupMenu(this, anchor);
        popup.getMenu().add("后退").setEnabled(webView.canGoBack());
        popup.getMenu().add("前进").setEnabled(webView.canGoForward());
        popup.getMenu().add("刷新");
        popup.getMenu().add("返回首页");
        popup.getMenu().add(prefs.isDesktopMode() ? "切换到手机版" : "切换到电脑版");
        popup.getMenu().add("分享网页");
        popup.getMenu().add("设为快捷入口");
        popup.getMenu().add("清除本站账号密码");
        // Dispatches on the item title, so a renamed entry here also needs its case renamed in
        // runMenuAction.
        popup.setOnMenuItemClickListener(item -> {
            runMenuAction(String.valueOf(item.getTitle()));
            return true;
        });
        popup.show();
    }

    /**
     * 沉浸式下的自定义叠加菜单：顶部有地址输入框（可前往），下面是操作列表。
     */
    private void showFullscreenMenu() {
        // Built in code as a Dialog so it can be shown in immersive mode; it holds an address
        // field with a Go button, the action rows, and an extra row that leaves fullscreen mode.
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Landscape uses shorter rows, smaller text and a lower address field so the list fits the
        // reduced screen height.
        boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        int rowDp = landscape ? 38 : 44;
        int rowTextSp = landscape ? 14 : 15;
        int urlH = landscape ? 34 : 38;

        LinearLayout menu = new LinearLayout(this);
        menu.setOrientation(LinearLayout.VERTICAL);
        menu.setBackgroundResource(R.drawable.bg_dialog);
        menu.setPadding(0, dp(landscape ? 8 : 12), 0, dp(landscape ? 6 : 8));

        // 顶部地址输入框
        LinearLayout urlRow = new LinearLayout(this);
        urlRow.setOrientation(LinearLayout.HORIZONTAL);
        urlRow.setGravity(Gravity.CENTER_VERTICAL);
        urlRow.setPadding(dp(12), 0, dp(12), dp(landscape ? 8 : 12));

        final EditText etMenuUrl = new EditText(this);
        String current = webView.getUrl();
        etMenuUrl.setText(current == null ? "" : current);
        etMenuUrl.setSelection(0);
        etMenuUrl.setSingleLine(true);
        etMenuUrl.setSelectAllOnFocus(true);
        etMenuUrl.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
        etMenuUrl.setImeOptions(EditorInfo.IME_ACTION_GO);
        etMenuUrl.setTextSize(13f);
        etMenuUrl.setTextColor(ContextCompat.getColor(this, R.color.text));
        etMenuUrl.setHintTextColor(ContextCompat.getColor(this, R.color.hint));
        etMenuUrl.setHint("输入网址");
        etMenuUrl.setBackgroundResource(R.drawable.bg_input);
        etMenuUrl.setPadding(dp(12), 0, dp(12), 0);
        urlRow.addView(etMenuUrl, new LinearLayout.LayoutParams(0, dp(urlH), 1));

        TextView btnGo = new TextView(this);
        btnGo.setText("前往");
        btnGo.setTextSize(13f);
        btnGo.setTextColor(ContextCompat.getColor(this, R.color.white));
        btnGo.setGravity(Gravity.CENTER);
        btnGo.setBackgroundResource(R.drawable.bg_search_btn);
        LinearLayout.LayoutParams goLp = new LinearLayout.LayoutParams(dp(54), dp(urlH));
        goLp.leftMargin = dp(8);
        urlRow.addView(btnGo, goLp);

        // The dialog is dismissed first, then the text goes through openUrlFromBar, so typed
        // searches use the same URL rules and search engine as the top bar.
        Runnable goAction = () -> {
            String target = etMenuUrl.getText().toString().trim();
            dialog.dismiss();
            if (!target.isEmpty()) openUrlFromBar(target);
        };
        btnGo.setOnClickListener(v -> goAction.run());
        etMenuUrl.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_GO
                    || actionId == EditorInfo.IME_ACTION_DONE
                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                goAction.run();
                return true;
            }
            return false;
        });

        menu.addView(urlRow, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        menu.addView(menuDivider());

        // 操作列表
        addMenuRow(menu, dialog, "后退", webView.canGoBack(), rowDp, rowTextSp);
        addMenuRow(menu, dialog, "前进", webView.canGoForward(), rowDp, rowTextSp);
        addMenuRow(menu, dialog, "刷新", true, rowDp, rowTextSp);
        addMenuRow(menu, dialog, "返回首页", true, rowDp, rowTextSp);
        addMenuRow(menu, dialog, prefs.isDesktopMode() ? "切换到手机版" : "切换到电脑版", true, rowDp, rowTextSp);
        addMenuRow(menu, dialog, "分享网页", true, rowDp, rowTextSp);
        addMenuRow(menu, dialog, "设为快捷入口", true, rowDp, rowTextSp);
        addMenuRow(menu, dialog, "清除本站账号密码", true, rowDp, rowTextSp);
        menu.addView(menuDivider());
        addMenuRow(menu, dialog, "退出全屏", true, rowDp, rowTextSp);

        // Wrapped in a ScrollView so the list can still be scrolled when the height cap below is
        // smaller than its content.
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.addView(menu, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.setContentView(scroll);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

        Window w = dialog.getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // The keyboard stays hidden when the menu opens; it appears only if the user taps the
            // address field.
            w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            int screenW = getResources().getDisplayMetrics().widthPixels;
            int screenH = getResources().getDisplayMetrics().heightPixels;
            // Example: a 1080 px wide screen at density 3 gives dp(360) = 1080 against 0.92 × 1080
            // = 993, so the panel is 993 px wide.
            int panelW = Math.min(dp(360), (int) (screenW * 0.92f));
            int panelHMax = (int) (screenH * 0.92f);   // 高度最多占屏幕的 92%
            // 按内容测量高度，不超过上限
            scroll.measure(
                    View.MeasureSpec.makeMeasureSpec(panelW, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(panelHMax, View.MeasureSpec.AT_MOST));
            // Measured with AT_MOST limits, so a short menu wraps its content and a long one stops
            // at 92 % of the screen height.
            int panelH = Math.min(scroll.getMeasuredHeight(), panelHMax);
            w.setLayout(panelW, panelH);
        }
        // Removes the field's focus after show so it does not start selected and raise the
        // keyboard.
        etMenuUrl.clearFocus();
    }

    private void addMenuRow(LinearLayout parent, final Dialog dialog, final String title,
                            boolean enabled, int rowDp, int rowTextSp) {
        TextView item = new TextView(this);
        item.setText(title);
        item.setTextSize(rowTextSp);
        item.setTextColor(ContextCompat.getColor(this, enabled ? R.color.text : R.color.icon_gray));
        item.setGravity(Gravity.CENTER_VERTICAL);
        item.setPadding(dp (18), 0, dp (18), 0);
        item.setBackgroundResource(R.drawable.bg_ripple);
        // Disabled rows are grayed and ignore clicks; enabled rows dismiss the dialog before
        // running the action.
        item.setEnabled(enabled);
        item.setOnClickListener(v -> {
            dialog.dismiss();
            runMenuAction(title);
        });
        parent.addView(item, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(rowDp)));
    }

    private View menuDivider() {
        View line = new View(this);
        line.setBackgroundColor(ContextCompat.getColor(this, R.color.border));
        line.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1)));
        return line;
    }

    /** 按菜单标题执行操作，PopupMenu 和沉浸式叠加菜单共用 */
    private void runMenuAction(String title) {
        // Titles that match no case do nothing. "退出全屏" appears only in the overlay menu; turning
        // the preference off shows the top bar again and the float button menu switches to the
        // PopupMenu.
        switch (title) {
            case "后退":
                if (webView.canGoBack()) webView.goBack();
                break;
            case "前进":
                if (webView.canGoForward()) webView.goForward();
                break;
            case "刷新":
                webView.reload();
                break;
            case "返回首页":
                backToHome();
                break;
            case "切换到手机版":
            case "切换到电脑版":
                toggleDesktopMode();
                break;
            case "设为快捷入口":
                addCurrentPageAsQuickEntry();
                break;
            case "分享网页":
                shareCurrentPage();
                break;
            case "清除本站账号密码":
                clearSiteLogin();
                break;
            case "退出全屏":
                // Turning the preference off and calling applyFullscreenMode shows the top bar
                // again and requests new insets for the content padding.
                prefs.setFullscreenMode(false);
                applyFullscreenMode();
                Toast.makeText(this, "已退出全屏", Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /** 通过系统分享发出当前网页 */
    private void shareCurrentPage() {
        // A page with no URL yet produces a toast instead of an empty share.
        String url = webView.getUrl();
        if (url == null || url.trim().isEmpty()) {
            Toast.makeText(this, "当前页面还没有网址", Toast.LENGTH_SHORT).show();
            return;
        }
        // A false result from ShareUtils is reported as having no app to receive the share.
        if (!ShareUtils.sharePage(this, url, webView.getTitle())) {
            Toast.makeText(this, "手机上没有可以接收分享的应用", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 确认后清除本站保存的账号、密码和手机号，其他站点不受影响。
     */
    private void clearSiteLogin() {
        // FormBook.hostOf is expected to return an empty string, not null, when there is no usable
        // URL; only the current host's saved entries are removed after confirmation.
        String host = FormBook.hostOf(webView.getUrl());
        if (host.isEmpty()) {
            Toast.makeText(this, "当前页面还没有网址", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!FormBook.has(this, host)) {
            Toast.makeText(this, "本站还没有保存过账号密码", Toast.LENGTH_SHORT).show();
            return;
        }
        QCDialog.confirm(this, "清除登录信息",
                "清掉 " + host + " 保存的账号、密码和手机号？",
                "清除", "取消",
                () -> {
                    FormBook.clear(this, host);
                    Toast.makeText(this, "已清除本站的登录信息", Toast.LENGTH_SHORT).show();
                }, null);
    }

    /**
     * Only flips and stores the preference. The reload happens in reloadForModeChange, which runs
     * when modeReceiver gets Prefs.ACTION_DESKTOP_MODE_CHANGED or when onResume finds prefs differ
     * from appliedDesktop.
     */
    private void toggleDesktopMode() {
        boolean next = !prefs.isDesktopMode();
        prefs.setDesktopMode(next);
        Toast.makeText(this, next ? "已切换到电脑版（横屏）" : "已切换到手机版（竖屏）",
                Toast.LENGTH_SHORT).show();
    }

    /** 把当前页面收藏到快捷入口 */
    private void addCurrentPageAsQuickEntry() {
        // Without a URL the user gets an explanatory dialog instead of the name prompt.
        String url = webView.getUrl();
        if (url == null || url.trim().isEmpty()) {
            QCDialog.alert(this, "无法添加", "当前页面还没有网址。", "知道了", null);
            return;
        }
        String title = webView.getTitle();
        QCDialog.input(this, "设为快捷入口",
                "把这个网址保存到首页快捷入口里，之后一点就能打开。",
                title == null || title.trim().isEmpty() ? url : title,
                "保存", "取消",
                name -> {
                    // An empty or blank name falls back to the URL, so the entry always has a
                    // label.
                    String finalName = (name == null || name.trim().isEmpty()) ? url : name.trim();
                    prefs.addMiniApp(finalName, url);
                    Toast.makeText(this, "已添加到快捷入口", Toast.LENGTH_SHORT).show();
                }, null);
    }

    private void applyFloatButtonStyle() {
        if (floatButton == null) return;
        floatButton.setVisibility(prefs.isFloatButtonShown() ? View.VISIBLE : View.GONE);
        // The stored alpha is a percentage, so 80 becomes 0.8f.
        floatButton.setAlpha(prefs.getFloatAlpha() / 100f);
    }

    /** 按沉浸式偏好显示或隐藏顶部控制栏 */
    private void applyFullscreenMode() {
        if (topBar == null) return;
        boolean fullscreen = prefs.isFullscreenMode();
        topBar.setVisibility(fullscreen ? View.GONE : View.VISIBLE);
        View root = findViewById(R.id.browser_root);
        // Requests fresh insets so the content's top padding follows the bar: with the bar hidden,
        // the content itself must leave room for the status bar.
        if (root != null) ViewCompat.requestApplyInsets(root);
    }

    private void showError(String message) {
        progress.setVisibility(View.GONE);
        revealWebViewNow();   // 兜底：错误发生时不能让 WebView 停在透明，否则错误页也看不见
        StringBuilder sb = new StringBuilder();
        sb.append(message == null ? "加载失败" : message);
        // Example text: the error description, then the failing URL on its own line, then the
        // retry hint; a null message becomes the generic failure text.
        if (!lastUrl.isEmpty()) sb.append("\n").append(lastUrl);
        sb.append("\n请检查网络连接后重试");
        tvErrorDesc.setText(sb.toString());
        errorPanel.setVisibility(View.VISIBLE);
    }

    // 下载

    /** 处理来自 WebView 的下载请求 */
    private void startDownload(String url, String userAgent, String contentDisposition, String mimeType) {
        // Order of choice: blob: and data: URLs are saved in the app; http(s) files with no link
        // name, no attachment disposition and a previewable type open as a preview; everything
        // else goes to DownloadManager.
        if (url == null) {
            return;
        }
        // blob:/data: 无法交给系统下载，读出内容直接保存
        if (url.startsWith("blob:") || url.startsWith("data:")) {
            // The name recorded for this URL is consumed here; blob and data content cannot be
            // fetched by DownloadManager.
            saveSpecialLink(url, takeLinkName(url));
            return;
        }
        String linkName = takeLinkName(url);
        // Name precedence is the page's download attribute, then the Content-Disposition filename,
        // then the URL's last path segment.
        String name = parseFileName(linkName, contentDisposition, url, mimeType);

        // 没有附件标记的可预览文件，先预览
        if (linkName == null && (contentDisposition == null
                || !contentDisposition.toLowerCase(Locale.ROOT).contains("attachment"))
                && (url.startsWith("http://") || url.startsWith("https://"))
                && Previewer.isPreviewable(mimeType, FileOpener.extensionOf(name))) {
            startPreview(url, name, mimeType, userAgent);
        } else {
            enqueueDownload(url, userAgent, mimeType, name);
        }
    }

    /** 生成下载任务并交给系统下载 */
    private void enqueueDownload(String url, String ua, String mime, String name) {
        PendingJob job = new PendingJob();
        job.url = url;
        job.ua = ua;
        job.mime = mime;
        // On Android 10 and later an existing public file of the same name leads to a numbered
        // variant; below that the name is kept as it is.
        job.name = availableName(name);
        enqueue(job);
    }

    /** 下载到临时文件后在阅读器里预览，失败则改为下载 */
    private void startPreview(final String url, final String name, final String mime, String ua) {
        // UA, cookie and referer are read on the UI thread before the worker starts, so the fetch
        // uses the page's session and current address.
        final String useUa = (ua == null || ua.isEmpty()) ? webView.getSettings().getUserAgentString() : ua;
        final String cookie = CookieManager.getInstance().getCookie(url);
        final String referer = lastUrl;
        Toast.makeText(this, "正在打开预览…", Toast.LENGTH_SHORT).show();
        showPreviewBusy(true);
        // Previewer.fetch runs off the UI thread; the result is handed back with runOnUiThread,
        // and a missing or failed file turns into a normal download.
        new Thread(() -> {
            File f = Previewer.fetch(BrowserActivity.this, url, name, useUa, cookie, referer);
            runOnUiThread(() -> {
                showPreviewBusy(false);
                if (f != null && f.exists()) {
                    openPreview(f, name, mime);
                } else {
                    Toast.makeText(BrowserActivity.this, "预览失败，改为下载", Toast.LENGTH_SHORT).show();
                    enqueueDownload(url, useUa, mime, name);
                }
            });
        }, "qc-preview").start();
    }

    /** 用 FileActivity 打开预览文件 */
    private void openPreview(File file, String name, String mime) {
        try {
            Intent inner = new Intent(this, FileActivity.class);
            inner.setDataAndType(Uri.fromFile(file), mime == null ? "*/*" : mime);
            inner.putExtra(FileActivity.EXTRA_PREVIEW, true);     // 标记为预览
            inner.putExtra(FileActivity.EXTRA_DISPLAY_NAME, name);
            startActivity(inner);
        } catch (Exception e) {
            Toast.makeText(this, "打不开预览：" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /** 预览加载期间显示不确定进度条 */
    private void showPreviewBusy(boolean busy) {
        // The activity may have been closed while the worker ran, so UI updates are skipped in
        // that case.
        if (progress == null || isFinishing() || isDestroyed()) return;
        if (busy) {
            progress.setIndeterminate(true);
            progress.setVisibility(View.VISIBLE);
        } else {
            progress.setIndeterminate(false);
            progress.setProgress(0);
            progress.setVisibility(View.GONE);
        }
    }

    /** 浏览区内长按：只在长按图片时保存图片 */
    private boolean handlePageLongPress() {
        // Only image hits are handled; returning false for links and text lets WebView carry on
        // with its default long-press behaviour.
        WebView.HitTestResult hit = webView.getHitTestResult();
        if (hit == null) return false;
        int type = hit.getType();
        // 只处理图片；链接上的长按让它保持默认
        if (type != WebView.HitTestResult.IMAGE_TYPE
                && type != WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
            return false;
        }
        String imgUrl = hit.getExtra();
        if (imgUrl == null || imgUrl.trim().isEmpty()) {
            uiToast("暂时拿不到这张图片的地址，请重试");
            // Returning true consumes the press even when no image URL is available yet, and a
            // toast asks the user to try again.
            return true;
        }
        if (imgUrl.startsWith("blob:") || imgUrl.startsWith("data:")) {
            saveSpecialLink(imgUrl, null);
        } else {
            PendingJob job = new PendingJob();
            job.url = imgUrl;
            // image/png is only used as a hint for naming; parseFileName adds ".png" only when the
            // URL's last segment has no dot.
            job.mime = "image/png";
            job.name = availableName(parseFileName(null, null, imgUrl, "image/png"));
            enqueue(job);
        }
        return true;
    }

    /** 电脑版鼠标模式：按图片网址保存，和长按图片一样 */
    private void deskSaveImageByUrl(String imgUrl) {
        // Same route as an image long press, so both save paths produce the same file names and
        // records.
        if (imgUrl == null || imgUrl.trim().isEmpty()) {
            uiToast("暂时拿不到这张图片的地址，请重试");
            return;
        }
        if (imgUrl.startsWith("blob:") || imgUrl.startsWith("data:")) {
            saveSpecialLink(imgUrl, null);
            return;
        }
        PendingJob job = new PendingJob();
        job.url = imgUrl;
        job.mime = "image/png";
        job.name = availableName(parseFileName(null, null, imgUrl, "image/png"));
        enqueue(job);
    }

    /** 保存不能直接下载的链接 */
    private void saveSpecialLink(String url, String linkName) {
        // data: content is decoded on a worker thread; blob: content exists only inside the page,
        // so script reads it and returns it through the QCBlob bridge.
        if (url.startsWith("data:")) {
            // data 链接的内容就在地址里，在后台线程解码保存
            Toast.makeText(this, "正在保存，请稍候…", Toast.LENGTH_SHORT).show();
            new Thread(() -> {
                Decoded d = decodeDataUrl(url);
                if (!d.ok) {
                    uiToast(d.error);
                    return;
                }
                String mime = d.mime;
                // A missing or generic MIME type is replaced by a guess from the file's leading
                // bytes, which then picks the extension.
                if (mime == null || mime.isEmpty() || "application/octet-stream".equals(mime)) {
                    mime = sniffMime(d.bytes);
                }
                saveBytesToDownloads(d.bytes, buildSaveName(linkName, mime), mime);
            }, "qc-data-save").start();
        } else {
            // blob 只能在页面内读取，注入脚本把内容送回来
            Toast.makeText(this, "正在读取内容，请稍候…", Toast.LENGTH_SHORT).show();
            // The result arrives asynchronously in BlobBridge.receive or BlobBridge.error; nothing
            // is returned here.
            webView.evaluateJavascript(blobFetchJs(url, linkName), null);
        }
    }

    /** 生成让页面读取 blob 并送回应用的 JS 代码 */
    private String blobFetchJs(String blobUrl, String linkName) {
        // JSONObject.quote turns the URL and name into quoted and escaped JavaScript string
        // literals. The page converts the blob with readAsDataURL, refuses anything above 20 MB,
        // and sends the name, type and data URL as JSON to QCBlob.receive.
        return "(function(){try{var u=" + org.json.JSONObject.quote(blobUrl)
                + ";var nm=" + org.json.JSONObject.quote(linkName == null ? "" : linkName) + ";"
                + "var MAX=20*1024*1024;"
                + "fetch(u).then(function(r){return r.blob();}).then(function(b){"
                + "if(b.size>MAX){window.QCBlob.error('内容超过 20 MB，暂不支持这种方式保存');return;}"
                + "var fr=new FileReader();"
                + "fr.onload=function(){try{window.QCBlob.receive(JSON.stringify({name:nm,mime:b.type,data:fr.result}))}catch(e){}};"
                + "fr.onerror=function(){try{window.QCBlob.error('读取内容失败')}catch(e){}};"
                + "fr.readAsDataURL(b);"
                + "}).catch(function(){try{window.QCBlob.error('读取内容失败，网页可能限制了访问')}catch(e){}});"
                + "}catch(e){try{window.QCBlob.error('读取内容失败')}catch(e2){}}})();";
    }

    /** 解码 data: 网址，得到内容和类型 */
    private Decoded decodeDataUrl(String url) {
        Decoded out = new Decoded();
        // The length check is on characters of the URL string, at 48 × 1024 × 1024, before any
        // decoding work.
        if (url.length() > 48 * 1024 * 1024) {
            out.error = "内容超过大小限制，无法保存";
            return out;
        }
        int comma = url.indexOf(',');
        // "data:" has five characters, so a comma before index 5 cannot follow a valid prefix, and
        // indexOf's −1 for a missing comma is rejected too.
        if (comma < 5) {
            out.error = "内容格式异常，无法保存";
            return out;
        }
        // Example: "data:image/png;base64,AAAA" gives meta "image/png;base64", mime "image/png",
        // base64 true and data "AAAA".
        String meta = url.substring(5, comma);
        String data = url.substring(comma + 1);
        String mime = meta;
        int semi = mime.indexOf(';');
        if (semi >= 0) mime = mime.substring(0, semi);
        boolean base64 = meta.toLowerCase(Locale.ROOT).contains(";base64");
        try {
            if (base64) {
                out.bytes = Base64.decode(data, Base64.DEFAULT);
            } else {
                // Non-base64 data is percent-decoded as UTF-8 text and stored as that text's UTF-8
                // bytes.
                out.bytes = java.net.URLDecoder.decode(data, "UTF-8")
                        .getBytes(java.nio.charset.StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            out.error = "内容解码失败，无法保存";
            return out;
        }
        if (out.bytes == null || out.bytes.length == 0) {
            out.error = "内容为空，无法保存";
            return out;
        }
        // A type without a slash, for example an empty meta part, is replaced by a guess from the
        // bytes.
        out.mime = (mime != null && mime.contains("/")) ? mime : sniffMime(out.bytes);
        out.ok = true;
        return out;
    }

    /** 按文件头判断常见图片格式 */
    private String sniffMime(byte[] b) {
        // Checks the leading signature bytes of a few image formats; fewer than 4 bytes, or no
        // match, gives application/octet-stream.
        if (b == null || b.length < 4) return "application/octet-stream";
        if ((b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') return "image/png";
        if ((b[0] & 0xff) == 0xFF && (b[1] & 0xff) == 0xD8) return "image/jpeg";
        if (b.length >= 6 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F') return "image/gif";
        if (b.length >= 12 && b[0] == 'R' && b[1] == 'I' && b[2] == 'F' && b[3] == 'F'
                && b[8] == 'W' && b[9] == 'E' && b[10] == 'B' && b[11] == 'P') return "image/webp";
        if (b[0] == 'B' && b[1] == 'M') return "image/bmp";
        return "application/octet-stream";
    }

    /** 给保存的内容取一个文件名 */
    private String buildSaveName(String linkName, String mime) {
        // Blank names become a prefix plus saveStamp, with the prefix chosen by whether the MIME
        // type is an image; characters not allowed in file names become "_", and a name without a
        // dot gets an extension from extForMime.
        String name = linkName == null ? "" : linkName.trim();
        if (name.isEmpty()) {
            name = (mime != null && mime.startsWith("image/")) ? "图片_" + saveStamp() : "文件_" + saveStamp();
        }
        // 替换文件名里不能用的字符
        name = name.replaceAll("[\\\\/:*?\"<>|]", "_").trim();
        // A name made only of characters that were then trimmed away still ends up with a
        // timestamped default.
        if (name.isEmpty()) name = "文件_" + saveStamp();
        // 没有扩展名时按类型补一个
        if (!name.contains(".")) name += extForMime(mime);
        return name;
    }

    /** 按 MIME 类型取扩展名 */
    private String extForMime(String mime) {
        // Image types map to their own extensions; others fall through to guessExtension, so
        // video/mp4 gives ".mp4" and text/plain gives ".bin".
        if (mime == null) return ".bin";
        switch (mime) {
            case "image/png": return ".png";
            case "image/jpeg": case "image/jpg": return ".jpg";
            case "image/gif": return ".gif";
            case "image/webp": return ".webp";
            case "image/bmp": return ".bmp";
            case "image/svg+xml": return ".svg";
            default: return guessExtension(mime);
        }
    }

    private String saveStamp() {
        // Resolution is one second, so two saves within the same second share a base name and rely
        // on availableName or nextName to tell them apart.
        return new java.text.SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ROOT).format(new java.util.Date());
    }

    /**
     * 把内容字节写入下载目录，并登记到下载记录；重名时换名重试，结果用 Toast 提示。
     */
    private void saveBytesToDownloads(byte[] bytes, String name, String mime) {
        // Runs on the worker threads started by saveSpecialLink and BlobBridge, which is why
        // results are reported through uiToast.
        String type = (mime == null || mime.isEmpty()) ? "*/*" : mime;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            String dispName = availableName(name);
            boolean done = false;
            // Up to five attempts; each failed insert, missing stream or write error renames the
            // file with nextName before the next try, e.g. "a.png" then "a (2).png".
            for (int i = 0; i < 5 && !done; i++) {
                try {
                    android.content.ContentValues cv = new android.content.ContentValues();
                    cv.put(MediaStore.MediaColumns.DISPLAY_NAME, dispName);
                    cv.put(MediaStore.MediaColumns.MIME_TYPE, type);
                    Uri uri = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
                    if (uri == null) {
                        dispName = nextName(dispName);
                        continue;
                    }
                    try (java.io.OutputStream os = getContentResolver().openOutputStream(uri)) {
                        if (os == null) {
                            dispName = nextName(dispName);
                            continue;
                        }
                        os.write(bytes);
                    } catch (java.io.IOException e) {
                        // 写不进去的条目是空的，删掉再换名重试
                        getContentResolver().delete(uri, null, null);
                        // The empty row is deleted before rethrowing, and the outer catch then
                        // renames and retries.
                        throw e;
                    }
                    // Recorded only after the bytes were fully written, so the download list does
                    // not show partial entries.
                    DownloadStore.addSaved(this, uri.toString(), dispName, type);
                    uiToast("已保存到下载目录：" + dispName);
                    done = true;
                } catch (Exception e) {
                    dispName = nextName(dispName);
                }
            }
            // After five failures a single failure toast is shown.
            if (!done) uiToast("保存失败，请重试");
        } else {
            // Android 9 及以前：写到应用自己的下载目录
            try {
                File dir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                if (dir == null) {
                    uiToast("保存失败：存储不可用");
                    return;
                }
                File out = new File(dir, availableName(name));
                try (java.io.FileOutputStream fos = new java.io.FileOutputStream(out)) {
                    fos.write(bytes);
                }
                DownloadStore.addSaved(this, Uri.fromFile(out).toString(), out.getName(), type);
                uiToast("已保存到下载目录：" + out.getName());
            } catch (Exception e) {
                uiToast("保存失败：" + e.getMessage());
            }
        }
    }

    /** 在主线程里弹一个短 Toast */
    private void uiToast(final String msg) {
        // Safe to call from any thread; the toast itself is posted to the UI thread, and nothing
        // is shown once the activity is finishing or destroyed.
        if (isFinishing() || isDestroyed()) return;
        runOnUiThread(() -> Toast.makeText(this, msg, Toast.LENGTH_SHORT).show());
    }

    /** 一次下载任务的信息，重试时复用 */
    private static class PendingJob {
        /**
         * One object per download request; retries mutate and re-enqueue the same object, so a
         * rename done for a retry carries through to later attempts.
         */
        String url;
        String ua;
        String mime;
        String name;
        /**
         * restartStalledDownload and onDownloadComplete both stop retrying at 2, so a job is
         * queued at most three times in total.
         */
        int attempt;   // 已重试次数，最多 2 次
    }

    /** 交给系统下载管理器 */
    private void enqueue(PendingJob job) {
        // Any exception, such as an unparsable URL, shows a failure dialog and nothing is tracked.
        try {
            DownloadManager.Request req = new DownloadManager.Request(Uri.parse(job.url));
            if (job.mime != null) req.setMimeType(job.mime);
            if (job.ua != null) req.addRequestHeader("User-Agent", job.ua);
            // The WebView's cookies for the URL are sent along so downloads that need the site's
            // login session can succeed.
            String cookie = CookieManager.getInstance().getCookie(job.url);
            if (cookie != null) req.addRequestHeader("Cookie", cookie);
            req.setTitle(job.name);
            req.setDescription("青橙浏览器下载");
            req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            req.setAllowedOverMetered(true);
            req.setAllowedOverRoaming(true);
            // From Android 10 the file goes to the public Downloads folder; earlier versions use
            // this app's external files directory.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // 写到公共下载目录，打开「我的下载」/ 文件管理器就能直接看到
                req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, job.name);
            } else {
                req.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, job.name);
            }

            long id = downloadManager.enqueue(req);
            // Tracked under the new id before the watchdog starts, so the next tick includes it.
            pendingDownloads.put(id, job);
            DownloadStore.addDownload(this, id, job.name, job.mime, job.url);
            Toast.makeText(this, "开始下载：" + job.name, Toast.LENGTH_SHORT).show();
            startDownloadWatchdog();
        } catch (Exception e) {
            QCDialog.alert(this, "下载失败", "无法开始下载：" + e.getMessage(), "知道了", null);
        }
    }

    private void startDownloadWatchdog() {
        // Repeated calls while the loop is active do nothing; the first tick fires one interval
        // after the call.
        if (watchdogRunning) return;
        watchdogRunning = true;
        watchdogHandler.postDelayed(watchdogTick, WATCHDOG_INTERVAL);
    }

    private void stopDownloadWatchdog() {
        // Drops any posted tick; onResume restarts the loop when downloads are still tracked.
        watchdogHandler.removeCallbacks(watchdogTick);
        watchdogRunning = false;
    }

    /** 每 15 秒检查一次，重新开始长时间暂停且没有进度的下载。 */
    private void checkStalledDownloads() {
        // Downloads found stalled are collected first and restarted after the loop, because
        // enqueue adds entries to pendingDownloads, which must not change while it is being
        // iterated.
        if (pendingDownloads.isEmpty()) return;
        // 重新开始会往 pendingDownloads 里加任务，遍历结束后再处理
        Map<Long, PendingJob> stalled = new HashMap<>();
        java.util.Iterator<Map.Entry<Long, PendingJob>> it = pendingDownloads.entrySet().iterator();
        while (it.hasNext()) {
            long id = it.next().getKey();
            long[] st = queryDownloadState(id);
            // A missing row means the download was removed elsewhere, so its tracking is dropped
            // through the iterator.
            if (st == null) {
                // 下载记录已不存在，清理
                it.remove();
                watchdogStall.remove(id);
                watchdogProgress.remove(id);
                continue;
            }
            int status = (int) st[0];
            int reason = (int) st[1];
            long bytes = st[2];
            // Finished downloads keep their pendingDownloads entry for onDownloadComplete; only
            // the watchdog's counters are cleared.
            if (status == DownloadManager.STATUS_SUCCESSFUL
                    || status == DownloadManager.STATUS_FAILED) {
                watchdogStall.remove(id);
                watchdogProgress.remove(id);
                continue;
            }
            // Pauses that are waiting for a network or for Wi-Fi are left alone; any other pause
            // is watched for lack of progress.
            if (status == DownloadManager.STATUS_PAUSED
                    && reason != DownloadManager.PAUSED_WAITING_FOR_NETWORK
                    && reason != DownloadManager.PAUSED_QUEUED_FOR_WIFI) {
                Long prev = watchdogProgress.get(id);
                // Example: 500 bytes recorded, then 500 again on the next tick, gives a count of
                // 1; at 20 unchanged ticks the job is handed over to be restarted.
                if (prev != null && prev == bytes) {
                    Integer stalls = watchdogStall.get(id);
                    if (stalls == null) stalls = 0;
                    stalls++;
                    watchdogStall.put(id, stalls);
                    if (stalls >= WATCHDOG_STALL_LIMIT) {
                        PendingJob job = pendingDownloads.get(id);
                        it.remove();
                        watchdogStall.remove(id);
                        watchdogProgress.remove(id);
                        stalled.put(id, job);
                    }
                } else {
                    // New progress, or the first look at this pause, records the byte count and
                    // resets the count to 0.
                    watchdogProgress.put(id, bytes);
                    watchdogStall.put(id, 0);
                }
            } else {
                watchdogStall.remove(id);
                watchdogProgress.remove(id);
            }
        }
        // Restarting happens after iteration, using the jobs taken out of pendingDownloads above.
        for (Map.Entry<Long, PendingJob> entry : stalled.entrySet()) {
            restartStalledDownload(entry.getValue(), entry.getKey());
        }
    }

    /** 删除停滞的下载并重新开始，最多重试 2 次 */
    private void restartStalledDownload(PendingJob job, long staleId) {
        if (job == null) return;
        try {
            // The old DownloadManager entry and its DownloadStore record are removed first;
            // failures there are ignored and the restart continues.
            downloadManager.remove(staleId);
            DownloadStore.removeDownload(this, staleId);
        } catch (Exception ignored) {
        }
        // A job already retried twice is dropped with a long toast instead of being queued again.
        if (job.attempt >= 2) {
            Toast.makeText(this, "「" + job.name + "」多次暂停未能继续，已停止，请稍后重试",
                    Toast.LENGTH_LONG).show();
            return;
        }
        job.attempt++;
        Toast.makeText(this, "「" + job.name + "」暂停较久，已自动重新开始下载",
                Toast.LENGTH_SHORT).show();
        // enqueue gives the job a new id and puts it back into pendingDownloads.
        enqueue(job);
    }

    /** 查询下载的状态、原因和已下载字节数，查不到返回 null */
    private long[] queryDownloadState(long id) {
        // Returns {status, reason, bytes so far}; a missing row or any query error gives null,
        // which checkStalledDownloads treats as a vanished download.
        Cursor cursor = null;
        try {
            cursor = downloadManager.query(new DownloadManager.Query().setFilterById(id));
            if (cursor != null && cursor.moveToFirst()) {
                return new long[]{
                        cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)),
                        cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON)),
                        cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                };
            }
        } catch (Exception ignored) {
        } finally {
            if (cursor != null) cursor.close();
        }
        return null;
    }

    /**
     * 解析下载文件名
     */
    private String parseFileName(String resolvedName, String contentDisposition, String url, String mimeType) {
        // Example: "attachment; filename=report" with mime "application/pdf" gives "report.pdf";
        // with no header and URL ".../file.zip" the name is "file.zip"; a URL with no path segment
        // gives "download_" plus the current time in milliseconds.
        String name = null;
        if (resolvedName != null && !resolvedName.trim().isEmpty()) {
            name = resolvedName.trim();
        }
        if (name == null && contentDisposition != null) {
            // Matches filename= or filename*=, with an optional UTF-8'' prefix and optional
            // quotes; find takes the first match in the header.
            Pattern p = Pattern.compile("filename\\*?=(?:UTF-8'')?\"?([^\";]+)\"?", Pattern.CASE_INSENSITIVE);
            Matcher m = p.matcher(contentDisposition);
            if (m.find()) {
                name = decodeFileName(m.group(1));
            }
        }
        if (name == null || name.trim().isEmpty()) {
            String path = Uri.parse(url).getLastPathSegment();
            if (path == null || path.isEmpty()) {
                path = "download_" + System.currentTimeMillis();
            }
            name = decodeFileName(path);
        }
        // Slashes, colons and other characters not allowed in file names become "_", so "a/b.txt"
        // becomes "a_b.txt".
        name = name.replaceAll("[\\\\/:*?\"<>|]", "_").trim();
        if (name.isEmpty()) {
            name = "download_" + System.currentTimeMillis();
        }
        // The extension from the MIME type is added only when the name has no dot at all.
        if (!name.contains(".")) {
            name = name + guessExtension(mimeType);
        }
        return name;
    }

    /**
     * 解码下载文件名：先按 UTF-8，出现乱码再按 GBK
     */
    private String decodeFileName(String raw) {
        // Surrounding quotes are removed first; "+" is escaped before decoding because URLDecoder
        // would otherwise turn it into a space, so "a+b%20c.txt" becomes "a+b c.txt".
        if (raw == null) return null;
        String s = raw.trim();
        if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) {
            s = s.substring(1, s.length() - 1);
        }
        String target = s.replace("+", "%2B");
        String utf8 = percentDecode(target, "UTF-8");
        // UTF-8 is accepted when decoding gives no replacement character; otherwise GBK is tried,
        // and if both throw the trimmed raw text is used.
        if (utf8 != null && utf8.indexOf('\uFFFD') < 0) {
            return utf8;
        }
        String gbk = percentDecode(target, "GBK");
        if (gbk != null) {
            return gbk;
        }
        return s;
    }

    private String percentDecode(String s, String charset) {
        // Returns null instead of throwing for malformed escapes or an unsupported charset, which
        // lets decodeFileName move on to the next option.
        try {
            return java.net.URLDecoder.decode(s, charset);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 判定文件名在公共下载目录里是否已存在，重名则自动加序号.
     */
    private String availableName(String name) {
        // Below Android 10 the name is returned unchanged. Otherwise, with "a.pdf" taken, "a
        // (1).pdf", "a (2).pdf" and so on up to 99 are tried; if all exist or an error occurs, the
        // original name is returned.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // Android 9 及以下不检查重名
            return name;
        }
        try {
            File target = DownloadStore.publicDownloadFile(name);
            if (target == null || !target.exists()) return name;
            int dot = name.lastIndexOf('.');
            String base = dot > 0 ? name.substring(0, dot) : name;
            String ext = dot > 0 ? name.substring(dot) : "";
            // A name with a dot only at index 0, such as ".env", is treated as having no
            // extension, giving ".env (1)".
            for (int i = 1; i < 100; i++) {
                String candidate = base + " (" + i + ")" + ext;
                File f = DownloadStore.publicDownloadFile(candidate);
                if (f != null && !f.exists()) return candidate;
            }
        } catch (Exception ignored) {
        }
        return name;
    }

    /** 给文件名加上序号，已有序号则加一 */
    private String nextName(String name) {
        // Example: "report.pdf" becomes "report (2).pdf" and "report (2).pdf" becomes "report
        // (3).pdf"; a number too large to parse gives "(2)". Numbering starts at 2, unlike
        // availableName, which starts at 1.
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        Matcher m = Pattern.compile("^(.*) \\((\\d+)\\)$").matcher(base);
        int next = 1;
        if (m.find()) {
            base = m.group(1);
            try { next = Integer.parseInt(m.group(2)) + 1; } catch (Exception ignored) { next = 2; }
        } else {
            next = 2;
        }
        return base + " (" + next + ")" + ext;
    }

    /**
     * JS 桥：记下页面里带 download 属性的链接名称。
     */
    private class LinkNameBridge {
        /**
         * Bridge methods run on a WebView background thread, which is why the map is synchronized
         * and shared with takeLinkName.
         */
        @JavascriptInterface
        public void suggest(final String href, final String name) {
            if (href == null || name == null) return;
            String value = name.trim();
            if (value.isEmpty()) return;
            synchronized (linkNames) {
                // The check runs before insertion, so the map holds at most 61 entries; the 62nd
                // suggestion empties it first and starts again from one.
                if (linkNames.size() > 60) linkNames.clear();
                linkNames.put(normalizeUrl(href), value);
            }
        }
    }

    /** data: 网址的解码结果 */
    private static class Decoded {
        /**
         * ok is true only when bytes is non-empty and mime is set; otherwise error holds the
         * message to show.
         */
        boolean ok;
        String error;
        byte[] bytes;
        String mime;
    }

    /** Blob 下载桥：接收页面送过来的 blob 内容，保存到本地。 */
    private class BlobBridge {
        /**
         * Parsing happens on the bridge thread and decoding and writing on a new worker thread;
         * anything that is not a data URL is rejected with a toast.
         */
        @JavascriptInterface
        public void receive(final String json) {
            // 解码和写文件放到后台线程
            try {
                org.json.JSONObject obj = new org.json.JSONObject(json);
                final String dataUrl = obj.optString("data", "");
                final String name = obj.optString("name", "");
                final String mime = obj.optString("mime", "");
                if (!dataUrl.startsWith("data:")) {
                    uiToast("内容格式异常，无法保存");
                    return;
                }
                new Thread(() -> {
                    String m = mime;
                    Decoded d = decodeDataUrl(dataUrl);
                    if (!d.ok) {
                        uiToast(d.error);
                        return;
                    }
                    // The blob's own type is kept unless it is empty or generic, in which case the
                    // bytes decide it.
                    if (m == null || m.isEmpty() || "application/octet-stream".equals(m)) {
                        m = sniffMime(d.bytes);
                    }
                    saveBytesToDownloads(d.bytes, buildSaveName(name, m), m);
                }, "qc-blob-save").start();
            } catch (Exception e) {
                uiToast("保存失败：内容解析出错");
            }
        }

        @JavascriptInterface
        public void error(final String message) {
            // Messages come from the injected script; an empty or null one falls back to a generic
            // failure text.
            uiToast(message == null || message.isEmpty() ? "保存失败" : message);
        }
    }

    /** 去掉 URL 的 # 片段，作为链接名称的键 */
    private String normalizeUrl(String url) {
        if (url == null) return "";
        String u = url.trim();
        int h = u.indexOf('#');
        return h >= 0 ? u.substring(0, h) : u;
    }

    /** 取并删除与下载地址匹配的链接名称。 */
    private String takeLinkName(String url) {
        // Removes the name as it is read, so each recorded name is used for at most one download.
        if (url == null) return null;
        synchronized (linkNames) {
            return linkNames.remove(normalizeUrl(url));
        }
    }

    /** 注入脚本：点击带 download 属性的链接时把名称告诉应用 */
    private void injectLinkNameHook(WebView view) {
        // Injected after every finished page; the window.__qcDlHook flag stops a second listener
        // on the same document. The click listener runs in the capture phase, walks up to the
        // enclosing anchor, and reports its absolute href with its download attribute.
        String js = "(function(){try{if(window.__qcDlHook){return;}window.__qcDlHook=1;"
                + "document.addEventListener('click',function(e){"
                + "var el=e.target;while(el&&el.tagName!=='A'){el=el.parentElement;}"
                + "if(!el){return;}var n=el.getAttribute('download');"
                + "if(n){try{QCDownload.suggest(el.href,n);}catch(err){}}},true);"
                + "}catch(err){}})();";
        view.evaluateJavascript(js, null);
    }

    private String guessExtension(String mimeType) {
        if (mimeType == null) return ".bin";
        if (mimeType.contains("android.package-archive")) return ".apk";
        if (mimeType.startsWith("image/")) return ".png";
        if (mimeType.startsWith("video/")) return ".mp4";
        if (mimeType.startsWith("audio/")) return ".mp3";
        if (mimeType.contains("pdf")) return ".pdf";
        if (mimeType.contains("zip")) return ".zip";
        return ".bin";
    }

    /**
     * Ids this activity does not track, including the −1 default, are ignored, as are completions
     * after finish has begun.
     */
    private void onDownloadComplete(long id) {
        PendingJob job = pendingDownloads.get(id);
        if (job == null || isFinishing()) return;

        DownloadManager.Query query = new DownloadManager.Query().setFilterById(id);
        Cursor cursor = downloadManager.query(query);
        int status = -1;
        int reason = 0;
        String openMime = null;
        String localUri = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                reason = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON));
                openMime = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_MEDIA_TYPE));
                localUri = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI));
            }
            cursor.close();
        }
        // The id is dropped from tracking before deciding; a retry re-adds the job under its new
        // id.
        pendingDownloads.remove(id);
        // A failed job with retries left is queued again: a name clash renames it with nextName,
        // other reasons show an "interrupted, retrying" toast.
        if (status == DownloadManager.STATUS_FAILED && job.attempt < 2) {
            if (reason == DownloadManager.ERROR_FILE_ALREADY_EXISTS) { // 文件名被占用，改名重试
                job.name = nextName(job.name);
            } else {
                Toast.makeText(this, "「" + job.name + "」下载中断，正在自动重试", Toast.LENGTH_SHORT).show();
            }
            DownloadStore.removeDownload(this, id);
            job.attempt++;
            enqueue(job);
            return;
        }

        if (status != DownloadManager.STATUS_SUCCESSFUL) {
            QCDialog.alert(this, "下载失败", "「" + job.name + "」没有下载完成，请稍后重试。", "知道了", null);
            return;
        }

        // The name is read back from the local URI because the file on disk may differ from the
        // requested one; DownloadStore is updated to match.
        String actualName = fileNameFromLocalUri(localUri);
        if (actualName != null && !actualName.isEmpty()) {
            job.name = actualName;
            DownloadStore.updateName(this, id, actualName);
        }
        String finalOpenMime = openMime;

        // APK files offer installation; all other files offer to open them with the MIME type
        // DownloadManager reported.
        if (job.name.toLowerCase(Locale.ROOT).endsWith(".apk")) {
            QCDialog.confirm(this, "下载完成", "「" + job.name + "」已下载完成，是否立即安装？",
                    "立即安装", "稍后",
                    () -> installApk(id), null);
        } else {
            QCDialog.confirm(this, "下载完成", "「" + job.name + "」已保存到下载目录。",
                    "打开", "关闭",
                    () -> openDownloaded(id, finalOpenMime), null);
        }
    }

    private String fileNameFromLocalUri(String localUri) {
        if (localUri == null || localUri.isEmpty()) return null;
        try {
            String path = Uri.parse(localUri).getPath();
            if (path == null) return null;
            int slash = path.lastIndexOf('/');
            if (slash >= 0) {
                path = path.substring(slash + 1);
            }
            if (path.isEmpty()) return null;
            return Uri.decode(path);
        } catch (Exception e) {
            return null;
        }
    }

    /** 安装 APK：检查安装来源权限，不足则引导用户开启，再走安装 */
    private void installApk(long id) {
        // Uses DownloadManager's content URI; null means the file is no longer there.
        Uri uri = downloadManager.getUriForDownloadedFile(id);
        if (uri == null) {
            QCDialog.alert(this, "安装失败", "找不到下载好的安装文件，可能已被删除。", "知道了", null);
            return;
        }
        // Android 8.0+ 安装未知来源应用需要专门的权限，未授权则先跳到设置
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android 8 installing needs the per-app unknown-sources permission; without it
            // the user is sent to settings and installation stops here.
            if (!getPackageManager().canRequestPackageInstalls()) {
                QCDialog.confirm(this, "需要授权",
                        "安装应用前，需要允许「青橙浏览器」安装未知来源的应用。",
                        "去开启", "取消",
                        () -> {
                            try {
                                Intent settings = new Intent(
                                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                        Uri.parse("package:" + getPackageName()));
                                startActivity(settings);
                            } catch (Exception e) {
                                try {
                                    // If the app-specific settings page cannot open, the general
                                    // page is tried, then a toast explains what to do by hand.
                                    startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES));
                                } catch (Exception ex) {
                                    Toast.makeText(BrowserActivity.this,
                                            "请到系统设置里手动开启安装权限", Toast.LENGTH_LONG).show();
                                }
                            }
                        }, null);
                return;
            }
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(intent);
        } catch (Exception e) {
            QCDialog.alert(this, "安装失败", "无法打开安装界面：" + e.getMessage(), "知道了", null);
        }
    }

    private void openDownloaded(long id, String mimeType) {
        Uri uri = downloadManager.getUriForDownloadedFile(id);
        if (uri == null) {
            QCDialog.alert(this, "打不开", "找不到下载好的文件。", "知道了", null);
            return;
        }
        Intent open = new Intent(Intent.ACTION_VIEW);
        open.setDataAndType(uri, mimeType == null ? "*/*" : mimeType);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(open);
        } catch (Exception e) {
            QCDialog.alert(this, "打不开", "手机里没有可以打开这种文件的应用。", "知道了", null);
        }
    }

    // 生命周期与返回

    @Override
    protected void onResume() {
        // Receivers are registered here and removed in onPause; changes made while paused are
        // caught by the appliedDesktop comparison below.
        super.onResume();
        // 监听设置里的显示模式切换
        if (modeReceiver == null) {
            modeReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (Prefs.ACTION_DESKTOP_MODE_CHANGED.equals(intent.getAction())) {
                        reloadForModeChange();
                    }
                }
            };
            ContextCompat.registerReceiver(this, modeReceiver,
                    new IntentFilter(Prefs.ACTION_DESKTOP_MODE_CHANGED),
                    ContextCompat.RECEIVER_NOT_EXPORTED);
        }
        // 设置可能刚刚被修改，保底校一次显示模式
        if (prefs != null && prefs.isDesktopMode() != appliedDesktop) {
            // Catches a mode change made in settings while this screen was paused and its receiver
            // was not registered.
            reloadForModeChange();
        }
        applyFloatButtonStyle();
        applyFullscreenMode();
        if (downloadReceiver == null) {
            downloadReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
                        long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
                        onDownloadComplete(id);
                    }
                }
            };
            IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            // Completion broadcasts lead to onDownloadComplete, which looks the id up in
            // pendingDownloads.
            ContextCompat.registerReceiver(this, downloadReceiver,
                    filter, ContextCompat.RECEIVER_EXPORTED);
        }
        // Restarts the stall watchdog that onPause stopped, if downloads are still being tracked.
        if (!pendingDownloads.isEmpty()) startDownloadWatchdog();
    }

    @Override
    protected void onPause() {
        // Both receivers are removed and nulled so onResume registers new ones; the watchdog stops
        // until the screen resumes.
        super.onPause();
        if (downloadReceiver != null) {
            try {
                unregisterReceiver(downloadReceiver);
            } catch (Exception ignored) {
            }
            downloadReceiver = null;
        }
        stopDownloadWatchdog();
        if (modeReceiver != null) {
            try {
                unregisterReceiver(modeReceiver);
            } catch (Exception ignored) {
            }
            modeReceiver = null;
        }
    }

    /** 能后退就后退，否则关闭页面 */
    private void handleBack() {
        // Shared by the top bar button and the back key; at the start of history it closes the
        // screen.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }

    /**
     * 返回首页：本页是任务根时先打开首页，再关闭本页
     */
    private void backToHome() {
        // When this screen is the task root, MainActivity is started first so closing it does not
        // leave the user with no app screen; otherwise finishing alone returns to the screen
        // below.
        if (isTaskRoot()) {
            Intent home = new Intent(this, MainActivity.class);
            home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(home);
        }
        finish();
    }

    /** 最新一次按下返回键的时间 */
    private long lastBackPressTime;

    /** 两次按返回键判定为快速双按的时间间隔 */
    private static final long DOUBLE_BACK_WINDOW = 1500L;

    /**
     * Priority order: leave video fullscreen, then hide the error panel, then either the
     * back-refresh double press or plain back navigation.
     */
    @Override
    public void onBackPressed() {
        if (videoFullscreen) {
            exitVideoFullscreen();
            return;
        }
        if (errorPanel.getVisibility() == View.VISIBLE) {
            errorPanel.setVisibility(View.GONE);
            return;
        }
        // 返回键刷新模式：第一次按刷新，快速再按一次才返回
        if (prefs != null && prefs.isBackRefreshMode()) {
            // Example: a press at t = 0 reloads; a press at t = 1200 ms, under 1500, goes back; a
            // press at t = 1600 ms would have reloaded again.
            long now = System.currentTimeMillis();
            if (now - lastBackPressTime < DOUBLE_BACK_WINDOW) {
                lastBackPressTime = 0;
                handleBack();   // 快速双按：真返回
            } else {
                lastBackPressTime = now;
                webView.reload();  // 刷新
                Toast.makeText(this, "已刷新，再按一次返回上一页", Toast.LENGTH_SHORT).show();
            }
            return;
        }
        // The timer is reset so turning back-refresh mode on later does not pair with an old
        // press.
        lastBackPressTime = 0;
        handleBack();
    }

    @Override
    protected void onDestroy() {
        // Fullscreen is left first so the custom view callback is told; WebView loading is then
        // stopped and its client removed before destroy.
        if (videoFullscreen) exitVideoFullscreen();
        if (deskMouse != null) {
            deskMouse.detach();
            deskMouse = null;
        }
        if (webView != null) {
            webView.stopLoading();
            webView.setWebViewClient(null);
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    // 安全区样式

    /**
     * 内容区避开系统栏和挖孔，
     * 顶部控制栏按状态栏的实际高度加高。
     */
    private void applyWindowInsets() {
        // Content padding and top bar size are derived from system-bar and cutout insets; the
        // insets are returned unconsumed.
        final View root = findViewById(R.id.browser_root);
        final View content = findViewById(R.id.browser_content);
        final View topBarView = findViewById(R.id.top_bar);
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout());
            // 全屏模式下内容区顶部让出状态栏
            if (prefs != null && prefs.isFullscreenMode()) {
                // In fullscreen the top bar is hidden, so the content itself leaves room for the
                // status bar; otherwise the bar's padding takes that space and the content top
                // padding is 0.
                content.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            } else {
                content.setPadding(bars.left, 0, bars.right, bars.bottom);
            }
            // 顶部控制栏加上状态栏高度，按钮避开安全区
            ViewGroup.LayoutParams lp = topBarView.getLayoutParams();
            // Example: 48 dp at density 3 gives 144 px, plus a 72 px status bar inset makes the
            // top bar 216 px, with the inset as its top padding.
            lp.height = Rows.dp(this, 48) + bars.top;
            topBarView.setLayoutParams(lp);
            topBarView.setPadding(Rows.dp(this, 6) + bars.left, bars.top,
                    Rows.dp(this, 2) + bars.right, 0);
            // 记下浮球可移动的安全区
            floatSafeLeft = bars.left;
            // These margins bound clampX, clampY, snapToEdge and restoreFloatPosition.
            floatSafeTop = bars.top;
            floatSafeRight = bars.right;
            floatSafeBottom = bars.bottom;
            // 电脑版在安全区变化后重新适配
            if (appliedDesktop && webView != null) {
                // The desktop fit is posted so it runs after the new padding has changed the
                // WebView's size.
                webView.post(() -> DesktopFit.fit(webView));
            }
            return insets;
        });
    }

    /**
     * 窗口重新获得焦点时再次隐藏状态栏。
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus returns after dialogs and transient bar reveals, so the status bar is hidden again
        // each time.
        if (hasFocus) hideStatusBar();
    }

    /**
     * 横竖屏等配置变化时重新应用安全区。
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Insets are requested again for the new size, and a desktop page gets a delayed refit;
        // posting flushPendingModeLoad lets a load waiting for rotation start once the change
        // arrives.
        super.onConfigurationChanged(newConfig);
        View root = findViewById(R.id.browser_root);
        if (root != null) ViewCompat.requestApplyInsets(root);
        // 电脑版稍等布局完成后按新宽度重新计算缩放
        if (appliedDesktop && webView != null) {
            // The 150 ms delay gives layout time to settle at the new width before scale, viewport
            // and fit are recomputed.
            webView.postDelayed(() -> {
                DesktopFit.applyInitialScale(webView);
                injectDesktopViewport(webView);
                DesktopFit.fitWithRetry(webView);
            }, 150);
        }
        // 旋转完成后加载等待中的模式切换网址
        if (webView != null) webView.post(this::flushPendingModeLoad);
    }

    /**
     * Example: 12 dp at a density of 2.75 gives 33 px after rounding.
     */
    private int dp(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }
}
