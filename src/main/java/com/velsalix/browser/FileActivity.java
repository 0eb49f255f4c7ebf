/*
 * Opens one file given as the launching Intent's data Uri and shows it with the best viewer it can
 * find. openFile copies the file into the cache on a worker thread, then chooses by MIME type and
 * extension: the system installer for APKs, MediaActivity for playable media, or the WebView for
 * images, PDF, docx, extracted document text and plain or HTML text. Anything else goes to another
 * app. Text files can be edited in a WebView textarea and written back over the cached copy.
 * Saving goes to the picture gallery for images and to the downloads directory otherwise, with a
 * permission round trip before Android Q. HTML files can switch to a desktop mode, which changes
 * the user agent, screen orientation, status bar and DeskMouse overlay, and re-renders after the
 * rotation through the pendingRender flag.
 */
package com.velsalix.browser;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.json.JSONArray;

public class FileActivity extends AppCompatActivity {

    /**
     * Intent extra with a display name; if it is not blank after trimming, it replaces the name
     * read from the content provider.
     */
    public static final String EXTRA_DISPLAY_NAME = "qc_display_name";
    /**
     * Boolean Intent extra; when true, onCreate calls applyPreviewStyle so the save button is
     * shown as a download button.
     */
    public static final String EXTRA_PREVIEW = "qc_preview";

    private WebView webView;
    private ProgressBar progress;
    private TextView tvFileName;
    private View btnSave;
    private View btnEdit;

    private DeskMouse deskMouse;
    /**
     * Taken from the Intent data in onCreate. It is also the Uri handed to other apps, and the
     * share fallback when no cached copy exists.
     */
    private Uri fileUri;
    private String fileMime;
    private String fileName;
    /**
     * Cached copy made by openFile, set on the UI thread only when the copy succeeds; save, share,
     * edit write-back and opening with another app all depend on it.
     */
    private File sourceFile;
    /**
     * Set by toggleViewMode when a rotation is expected. It is cleared by whichever runs first,
     * onConfigurationChanged or the 900 ms fallback, so the page re-renders once.
     */
    private boolean pendingRender;

    private boolean desktopMode;
    /**
     * True while the textarea editor page is loaded; re-renders are skipped and DeskMouse stays
     * disabled during this time.
     */
    private boolean editMode;
    private boolean fromPreview;
    private boolean isText;
    private boolean isHtmlFile;
    private boolean isImageFile;
    /**
     * Text of the file as last read or saved; renderHtmlPage and enterEditMode both build their
     * pages from it.
     */
    private String lastContent;
    /**
     * File URL of the cached HTML file's parent directory, so relative links and resources in the
     * page resolve next to the copy.
     */
    private String htmlBaseUrl;
    /**
     * Counter that loadUnique appends to each load, so that two loads of identical HTML still
     * differ.
     */
    private int renderSeq = 0;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file);

        webView = findViewById(R.id.file_webview);
        // WebView 真正拿到宽度时再适配一次（避免切横屏时宽度还没定导致按手机版渲染）
        webView.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, ob) -> {
            // Layout changes can arrive while the width is still zero, for example during
            // rotation; the scale is only applied once the WebView has a real width in desktop
            // mode.
            if (desktopMode && (r - l) > 0) DesktopFit.applyInitialScale(webView);
        });
        progress = findViewById(R.id.file_progress);
        tvFileName = findViewById(R.id.tv_file_name);
        btnSave = findViewById(R.id.btn_file_save);
        btnEdit = findViewById(R.id.btn_file_edit);

        // 状态栏 inset + 深色图标（跟浏览器一样：避免白底看不见状态栏图标）
        View root = findViewById(R.id.file_root);
        View header = findViewById(R.id.file_header);
        // Header height is Rows.dp(this, 48) plus the top system bar or cutout inset. The same
        // inset becomes the header's top padding, so the buttons sit below the status bar and not
        // under it.
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout());
            android.view.ViewGroup.LayoutParams lp = header.getLayoutParams();
            lp.height = Rows.dp(this, 48) + bars.top;
            header.setLayoutParams(lp);
            header.setPadding(header.getPaddingLeft(), bars.top,
                    header.getPaddingRight(), header.getPaddingBottom());
            return insets;
        });
        Window w = getWindow();
        w.setStatusBarColor(ContextCompat.getColor(this, R.color.bg));
        androidx.core.view.WindowInsetsControllerCompat wic =
                androidx.core.view.WindowCompat.getInsetsController(w, w.getDecorView());
        // Light status bar appearance gives dark icons, which stay visible over the bg colour set
        // just above.
        wic.setAppearanceLightStatusBars(true);

        findViewById(R.id.btn_file_back).setOnClickListener(v -> finish());
        findViewById(R.id.btn_file_other).setOnClickListener(v -> openWithOtherApp());
        findViewById(R.id.btn_file_share).setOnClickListener(v -> shareCurrentFile());
        findViewById(R.id.btn_file_viewmode).setOnClickListener(v -> toggleViewMode());
        btnSave.setOnClickListener(v -> saveFile());
        btnEdit.setOnClickListener(v -> {
            if (editMode) finishEdit();
            else enterEditMode();
        });

        // Settings and the WebViewClient are installed here, before openFile loads any content.
        setupWebView();

        // DeskMouse link taps open BrowserActivity with the URL. Image saving from the overlay is
        // not done here; a toast points the user to the save button instead.
        deskMouse = DeskMouse.attach(this, findViewById(R.id.file_content), webView,
                new DeskMouse.Host() {
                    @Override public void deskToast(String msg) {
                        Toast.makeText(FileActivity.this, msg,
                                Toast.LENGTH_SHORT).show();
                    }
                    @Override public void deskOpenUrl(String url) {
                        // 文件里点链接 → 在浏览器里开
                        try {
                            startActivity(new Intent(FileActivity.this, BrowserActivity.class)
                                    .putExtra(BrowserActivity.EXTRA_URL, url));
                        } catch (Exception ignored) {}
                    }
                    @Override public void deskSaveImage(String url) {
                        Toast.makeText(FileActivity.this,
                                "保存图片请点右上角「保存」，或到浏览页里保存",
                                Toast.LENGTH_SHORT).show();
                    }
                });
        // 预置默认开关
        deskMouse.setEnabled(desktopMode);

        fileUri = getIntent().getData();
        fileMime = getIntent().getType();
        // Without a data Uri there is nothing to open; return skips openFile, but onDestroy still
        // runs after finish.
        if (fileUri == null) {
            Toast.makeText(this, "没有指定文件", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        fromPreview = getIntent().getBooleanExtra(EXTRA_PREVIEW, false);
        String given = getIntent().getStringExtra(EXTRA_DISPLAY_NAME);
        // Name precedence: the trimmed extra, then the provider's display name or last path
        // segment, then a fixed fallback label when both are null or empty.
        fileName = (given != null && !given.trim().isEmpty())
                ? given.trim() : queryDisplayName(fileUri);
        if (fileName == null || fileName.isEmpty()) fileName = "文件";
        tvFileName.setText(fileName);

        if (fromPreview) applyPreviewStyle();

        openFile();
    }

    /** 预览模式：保存按钮换成「下载」样式，提示要在这里下载才能到下载目录。 */
    private void applyPreviewStyle() {
        // The icon is swapped only when the button is an ImageView; the content description
        // changes in either case.
        if (btnSave instanceof ImageView) {
            ((ImageView) btnSave).setImageResource(R.drawable.ic_download);
        }
        btnSave.setContentDescription("下载到下载目录");
        Toast.makeText(this, "预览模式：要保存请点右上角「下载」",
                Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the overlay, then undoes the forced orientation and the hidden status bar that
        // desktop mode may have left on the window.
        if (deskMouse != null) { deskMouse.detach(); deskMouse = null; }
        // 防止"全屏 WebView"切横屏后遗留状态影响别的页面
        setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        try {
            // 电脑版用 BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE + hide(statusBars()) 隐藏了状态栏。
            // Activity 销毁时把状态栏显示回来，避免影响下一个 Activity / 系统 UI。
            androidx.core.view.WindowCompat.getInsetsController(
                            getWindow(), getWindow().getDecorView())
                    .show(WindowInsetsCompat.Type.statusBars());
        } catch (Exception ignored) {}
    }

    /** Bridge：给页面读取 docx 二进制（base64）用。 */
    private class DocxBridge {
        /**
         * Called from docx_view.html through the name QCDoc. It reads the whole docxFile into
         * memory and returns it as one Base64 line (NO_WRAP). An empty string means no file, a
         * missing file or a read error.
         */
        @JavascriptInterface
        public String readBase64() {
            if (docxFile == null || !docxFile.exists()) return "";
            try (java.io.FileInputStream in = new java.io.FileInputStream(docxFile)) {
                java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
                return android.util.Base64.encodeToString(bo.toByteArray(),
                        android.util.Base64.NO_WRAP);
            } catch (Exception e) {
                return "";
            }
        }
    }

    /**
     * Set on each renderDocxWithMammoth call; the bridge reads whatever file it points to at the
     * time the page asks.
     */
    private File docxFile;
    /**
     * Created and registered once; later docx renders reuse the same bridge instance.
     */
    private DocxBridge docxBridge;

    /**
     * Desktop browser user-agent string, applied in desktop mode so pages serve their wide
     * layouts.
     */
    private static final String DESKTOP_UA = "Mozilla/5.0 (Windows NT 10.0; Win64; x64)"
            + " AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36";

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        // JavaScript is needed for the docx page, the editor's getEditorContent and the desktop
        // fitting. File and content access let cache file URLs load, while file URLs are still
        // blocked from reading other files or origins.
        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setAllowFileAccess(true);
        s.setAllowContentAccess(true);
        s.setAllowFileAccessFromFileURLs(false);
        s.setAllowUniversalAccessFromFileURLs(false);
        s.setSupportZoom(true);
        s.setBuiltInZoomControls(true);
        s.setDisplayZoomControls(false);
        // In desktop mode, the initial scale is applied when a page starts loading; when it
        // finishes, fitting is retried and DeskMouse is told the page is ready.
        webView.setWebViewClient(new WebViewClient() {
            @Override public void onPageStarted(WebView v, String u, Bitmap f) {
                super.onPageStarted(v, u, f);
                if (desktopMode) DesktopFit.applyInitialScale(v);
            }
            @Override public void onPageFinished(WebView v, String u) {
                super.onPageFinished(v, u);
                if (desktopMode) {
                    DesktopFit.fitWithRetry(v);
                    if (deskMouse != null) deskMouse.onPageFinished();
                }
            }
        });
    }

    /** 配置变化（如旋转）后重新应用 inset，并处理待定的重渲染与电脑版适配。 */
    @Override
    public void onConfigurationChanged(@androidx.annotation.NonNull Configuration newConfig) {
        // Requesting insets again re-runs the header listener from onCreate, since bar sizes can
        // differ after rotation.
        super.onConfigurationChanged(newConfig);
        View root = findViewById(R.id.file_root);
        if (root != null) ViewCompat.requestApplyInsets(root);

        // 仅当切方向时才重载：方向没变（键盘弹起/收起等触发的 config 变化）就别重载
        if (pendingRender) {
            // The flag is cleared before posting so a second configuration change does not queue
            // another render; the post runs after the current layout pass, and edit mode
            // suppresses the render.
            pendingRender = false;
            webView.post(() -> { if (!editMode) renderHtmlPage(); });
        }
        if (desktopMode && webView != null) {
            // Runs 150 ms later, so the fitting works with the WebView size after the
            // configuration change and not the old one.
            webView.postDelayed(() -> {
                DesktopFit.applyInitialScale(webView);
                DesktopFit.fitWithRetry(webView);
            }, 150);
        }
    }

    /**
     * Reads DISPLAY_NAME when the provider returns a row with that column. A query failure, an
     * empty cursor or a missing column falls back to the Uri's last path segment, which can itself
     * be null.
     */
    private String queryDisplayName(Uri uri) {
        try (Cursor c = getContentResolver().query(uri, null, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                int idx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (idx >= 0) return c.getString(idx);
            }
        } catch (Exception ignored) {}
        return uri.getLastPathSegment();
    }

    /**
     * Fields are copied into finals before the worker thread starts. Each branch returns after
     * posting its own UI work, so the order of checks decides which viewer wins when more than one
     * predicate matches.
     */
    private void openFile() {
        progress.setVisibility(View.VISIBLE);
        final String name = fileName;
        final Uri uri = fileUri;
        final String mime = fileMime;
        new Thread(() -> {
            // 安装包：换成 APK 文件名再拷贝到缓存
            final boolean isApk = FileOpener.isApk(mime, FileOpener.extensionOf(name), name);
            final String cacheName = isApk ? FileOpener.toApkFileName(name) : name;
            final File f = FileOpener.copyToCache(this, uri, cacheName);
            final String ext = FileOpener.extensionOf(cacheName);
            // This runnable is posted before any branch posts its own, and the UI queue runs them
            // in order, so sourceFile is set before a branch's UI code looks at it.
            if (f != null) {
                runOnUiThread(() -> {
                    sourceFile = f;
                    btnSave.setVisibility(View.VISIBLE);
                    findViewById(R.id.btn_file_share).setVisibility(View.VISIBLE);
                });
            }

            // The APK branch runs even when the copy failed, so it can report the failure in a
            // dialog and not fall through to the other viewers.
            if (isApk) {
                runOnUiThread(() -> {
                    progress.setVisibility(View.GONE);
                    if (f == null) {
                        QCDialog.alert(this, "安装失败", "读取安装包失败，文件可能已失效。",
                                "知道了", null);
                        return;
                    }
                    installApkFile(f);
                });
                return;
            }
            // Media is handed to MediaActivity as a file Uri of the cached copy, using the cache
            // name as its title.
            if (f != null && FileOpener.isPlayableMedia(mime, ext)) {
                runOnUiThread(() -> {
                    progress.setVisibility(View.GONE);
                    MediaActivity.start(this, Uri.fromFile(f), mime, cacheName);
                });
                return;
            }
            // isImageFile makes doSave send this file to the gallery and not to downloads.
            if (FileOpener.isImage(mime, ext) && f != null) {
                runOnUiThread(() -> {
                    progress.setVisibility(View.GONE);
                    isImageFile = true;
                    webView.loadUrl(FileOpener.toFileUrl(f));
                });
                return;
            }

            // PDF rendering runs on the worker thread; if it returns null, the file goes to
            // another app.
            if (FileOpener.isPdf(mime, ext) && f != null) {
                String html = FileOpener.renderPdfToHtml(f, getCacheDir());
                runOnUiThread(() -> {
                    progress.setVisibility(View.GONE);
                    if (html != null) {
                        FileOpener.showHtml(webView, html,
                                FileOpener.toFileUrlOfDir(getCacheDir()));
                    } else {
                        openWithOtherApp();
                    }
                });
                return;
            }

            // .docx：本地 mammoth.js 解析成 HTML
            if (FileOpener.isDocx(mime, ext) && f != null) {
                // The docx render goes through the UI thread because adding the JavaScript
                // interface and loading the page both touch the WebView.
                runOnUiThread(() -> {
                    progress.setVisibility(View.GONE);
                    renderDocxWithMammoth(f);
                });
                return;
            }

            if (FileOpener.isOfficeXml(mime, ext) && f != null) {
                String text = FileOpener.extractOfficeText(f);
                runOnUiThread(() -> {
                    progress.setVisibility(View.GONE);
                    if (text != null) {
                        FileOpener.showHtml(webView, FileOpener.textToHtml(text),
                                FileOpener.toFileUrlOfDir(getCacheDir()));
                    } else {
                        openWithOtherApp();
                    }
                });
                return;
            }

            // This check does not need a cached copy: the dialog only offers to open the original
            // Uri in another app.
            if (FileOpener.isDoc(mime, ext)) {
                runOnUiThread(() -> {
                    progress.setVisibility(View.GONE);
                    QCDialog.confirm(this, "暂不支持查看 doc 格式",
                            "doc 是老版 Word 格式，青橙暂不支持直接查看。\n"
                                    + "可以用手机上已安装的 WPS 等应用打开这个文件。",
                            "用其它应用打开", "取消",
                            this::openWithOtherApp, null);
                });
                return;
            }

            // 老版 Office 二进制格式（提取纯文本）
            if (FileOpener.isLegacyOffice(mime, ext) && f != null) {
                // Legacy Office, RTF, EPUB and ODF all follow the same pattern: extract text on
                // the worker thread, wrap it with textToHtml, and use another app when extraction
                // returns null.
                String text = FileOpener.extractLegacyOfficeText(f);
                runOnUiThread(() -> {
                    progress.setVisibility(View.GONE);
                    if (text != null) {
                        FileOpener.showHtml(webView, FileOpener.textToHtml(text),
                                FileOpener.toFileUrlOfDir(getCacheDir()));
                    } else {
                        openWithOtherApp();
                    }
                });
                return;
            }
            if (FileOpener.isRtf(mime, ext) && f != null) {
                // For RTF only the raw read happens on the worker thread; extractRtfText runs
                // later on the UI thread.
                String raw = FileOpener.readText(f);
                runOnUiThread(() -> {
                    progress.setVisibility(View.GONE);
                    if (raw == null) { openWithOtherApp(); return; }
                    String text = FileOpener.extractRtfText(raw);
                    if (text != null) {
                        FileOpener.showHtml(webView, FileOpener.textToHtml(text),
                                FileOpener.toFileUrlOfDir(getCacheDir()));
                    } else {
                        openWithOtherApp();
                    }
                });
                return;
            }

            if (FileOpener.isEpub(mime, ext) && f != null) {
                String text = FileOpener.extractEpubText(f);
                runOnUiThread(() -> {
                    progress.setVisibility(View.GONE);
                    if (text != null) {
                        FileOpener.showHtml(webView, FileOpener.textToHtml(text),
                                FileOpener.toFileUrlOfDir(getCacheDir()));
                    } else {
                        openWithOtherApp();
                    }
                });
                return;
            }

            if (FileOpener.isOdf(mime, ext) && f != null) {
                String text = FileOpener.extractOdfText(f);
                runOnUiThread(() -> {
                    progress.setVisibility(View.GONE);
                    if (text != null) {
                        FileOpener.showHtml(webView, FileOpener.textToHtml(text),
                                FileOpener.toFileUrlOfDir(getCacheDir()));
                    } else {
                        openWithOtherApp();
                    }
                });
                return;
            }

            if (FileOpener.isPlainText(mime, ext) && f != null) {
                // Plain text becomes editable. HTML files are rendered as pages with their parent
                // directory as base URL and get the view-mode button, while other text is shown
                // through textToHtml.
                String text = FileOpener.readText(f);
                runOnUiThread(() -> {
                    progress.setVisibility(View.GONE);
                    if (text == null) {
                        openWithOtherApp();
                        return;
                    }
                    lastContent = text;
                    isText = true;
                    btnEdit.setVisibility(View.VISIBLE);
                    if (FileOpener.isHtml(mime, ext)) {
                        isHtmlFile = true;
                        File parentDir = f.getParentFile();
                        htmlBaseUrl = FileOpener.toFileUrlOfDir(
                                parentDir != null ? parentDir : getCacheDir());
                        findViewById(R.id.btn_file_viewmode).setVisibility(View.VISIBLE);
                        renderHtmlPage();
                    } else {
                        FileOpener.showHtml(webView, FileOpener.textToHtml(text),
                                FileOpener.toFileUrlOfDir(getCacheDir()));
                    }
                });
                return;
            }

            // No predicate matched, so the file goes straight to another app.
            runOnUiThread(() -> {
                progress.setVisibility(View.GONE);
                openWithOtherApp();
            });
        }).start();
    }

    // ════════════════════════════════════════════
    //  保存
    // ════════════════════════════════════════════

    /** 编辑模式下先拿到内容写缓存，再保存到外部目录；浏览模式直接保存。 */
    private void saveFile() {
        // Saving needs the cached copy, which appears only after openFile's worker thread
        // finishes.
        if (sourceFile == null) {
            Toast.makeText(this, "文件还没准备好，稍后再试", Toast.LENGTH_SHORT).show();
            return;
        }
        if (editMode) {
            // The editor content arrives as a JSON string literal; wrapping it in brackets and
            // parsing it as a JSONArray decodes the escapes, so "a\nb" in quotes becomes a,
            // newline, b. A result of null or "null" means the editor page is not ready.
            webView.evaluateJavascript("getEditorContent()", result -> {
                try {
                    if (result == null || "null".equals(result)) {
                        Toast.makeText(this, "还没准备好，请稍后再试", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    String content = new JSONArray("[" + result + "]").getString(0);
                    // The edited text overwrites the cached copy as UTF-8 before doSave copies
                    // that file out, so the saved file holds the edits.
                    FileOutputStream fos = new FileOutputStream(sourceFile);
                    fos.write(content.getBytes("UTF-8"));
                    fos.close();
                    lastContent = content;
                    editMode = false;
                    ((ImageView) btnEdit).setImageResource(R.drawable.ic_edit);
                    btnEdit.setContentDescription("编辑");
                    if (isHtmlFile) {
                        findViewById(R.id.btn_file_viewmode).setVisibility(View.VISIBLE);
                        renderHtmlPage();
                    } else {
                        FileOpener.showHtml(webView, FileOpener.textToHtml(content),
                                FileOpener.toFileUrlOfDir(getCacheDir()));
                    }
                    doSave(sourceFile);
                } catch (Exception e) {
                    Toast.makeText(this, "读取编辑内容失败", Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            doSave(sourceFile);
        }
    }

    /** 按类型分发：图片保存到相册，其它保存到下载目录。 */
    private void doSave(File src) {
        // Only files shown through the image branch of openFile go to the gallery; everything
        // else, including edited text, goes to downloads.
        if (isImageFile) saveImageToGallery(src);
        else saveToDownloads(src);
    }

    /** 图片保存到系统相册（Pictures，系统图库可见）。 */
    private void saveImageToGallery(File src) {
        // From Q on, MediaStore inserts the entry and needs no storage permission. A null Uri from
        // insert ends with a toast and no copy.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                ContentValues cv = new ContentValues();
                cv.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
                cv.put(MediaStore.Images.Media.MIME_TYPE, guessImageMime(fileName));
                Uri uri = getContentResolver().insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
                if (uri == null) {
                    Toast.makeText(this, "保存失败，请重试", Toast.LENGTH_SHORT).show();
                    return;
                }
                try (OutputStream os = getContentResolver().openOutputStream(uri);
                     java.io.FileInputStream in = new java.io.FileInputStream(src)) {
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
                }
                Toast.makeText(this, "已保存到相册", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Toast.makeText(this, "保存失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        } else {
            // Before Q, writing to a public directory needs WRITE_EXTERNAL_STORAGE. Without it,
            // the save is stored as a retry and runs again from onRequestPermissionsResult once
            // the user grants access.
            if (!ensureWritePermission()) {
                pendingAfterPermission = () -> saveImageToGallery(src);
                return;
            }
            try {
                File pic = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES);
                File dir = new File(pic, "青橙浏览器");
                if (!dir.exists() && !dir.mkdirs()) {
                    Toast.makeText(this, "保存失败，请重试", Toast.LENGTH_SHORT).show();
                    return;
                }
                // 只取名字的最后一段，文件总落在这个目录里
                File dst = new File(dir, new File(fileName).getName());
                // The name is cut to its last path segment above, so a display name such as
                // a/b.png is written as b.png inside the folder. The scan that follows makes the
                // gallery list the file.
                copyFile(src, dst);
                // 通知系统图库扫描，相册才能立刻看到
                MediaScannerConnection.scanFile(this,
                        new String[]{dst.getAbsolutePath()}, null, null);
                Toast.makeText(this, "已保存到相册", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Toast.makeText(this, "保存失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Copies the cached file into Downloads and records the result with DownloadStore: as a
     * content Uri from Q on, or as a file Uri with the destination name before Q.
     */
    private void saveToDownloads(File src) {
        // 媒体库不收 */*：没带类型的文件按文件名补上类型
        String mime = FileOpener.typeOf(fileMime, fileName);
        if (mime == null) mime = "application/octet-stream";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                ContentValues cv = new ContentValues();
                cv.put(MediaStore.Downloads.DISPLAY_NAME, fileName);
                cv.put(MediaStore.Downloads.MIME_TYPE, mime);
                Uri uri = getContentResolver().insert(
                        MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
                if (uri == null) {
                    Toast.makeText(this, "保存失败，请重试", Toast.LENGTH_SHORT).show();
                    return;
                }
                try (OutputStream os = getContentResolver().openOutputStream(uri);
                     java.io.FileInputStream in = new java.io.FileInputStream(src)) {
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        os.write(buf, 0, n);
                    }
                }
                DownloadStore.addSaved(this, uri.toString(), fileName, mime);
                Toast.makeText(this, "已保存到下载目录", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                // On Q and later, any exception during insert or copy lands here, including a name
                // clash with an existing entry.
                Toast.makeText(this, "保存失败（可能已有同名文件）",
                        Toast.LENGTH_SHORT).show();
            }
        } else {
            if (!ensureWritePermission()) {
                pendingAfterPermission = () -> saveToDownloads(src);
                return;
            }
            try {
                File dir = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOWNLOADS);
                File dst = new File(dir, new File(fileName).getName());
                copyFile(src, dst);
                DownloadStore.addSaved(this, Uri.fromFile(dst).toString(), dst.getName(), mime);
                Toast.makeText(this, "已保存到下载目录", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Toast.makeText(this, "保存失败：" + e.getMessage(),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Overwrites dst in 8 KB chunks; both streams close even when a read or write throws, and the
     * exception passes to the caller's toast.
     */
    private void copyFile(File src, File dst) throws Exception {
        try (java.io.FileInputStream in = new java.io.FileInputStream(src);
             FileOutputStream out = new FileOutputStream(dst)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        }
    }

    /** 根据文件扩展名猜图片 MIME（用于写入相册时标注类型）。 */
    private String guessImageMime(String name) {
        // Used only for the gallery entry's MIME type; for example a.webp gives image/webp, while
        // jpg or any unlisted extension gives image/jpeg.
        String ext = FileOpener.extensionOf(name);
        if (ext.equals("png")) return "image/png";
        if (ext.equals("gif")) return "image/gif";
        if (ext.equals("webp")) return "image/webp";
        if (ext.equals("bmp")) return "image/bmp";
        if (ext.equals("svg")) return "image/svg+xml";
        return "image/jpeg";
    }

    /**
     * Returns false straight after requesting, because the answer arrives later in
     * onRequestPermissionsResult under request code 1.
     */
    private boolean ensureWritePermission() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        return false;
    }

    /** 拿到存储权限后要继续执行的保存操作。 */
    private Runnable pendingAfterPermission;

    /**
     * pendingAfterPermission holds one retry: a newer save replaces an older one. It runs and is
     * cleared only on a grant, and only the first result entry is checked. On denial a toast shows
     * and the stored retry stays.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (pendingAfterPermission != null) {
                    pendingAfterPermission.run();
                    pendingAfterPermission = null;
                }
            } else {
                Toast.makeText(this, "没有存储权限，无法保存文件", Toast.LENGTH_LONG).show();
            }
        }
    }

    // ════════════════════════════════════════════
    //  电脑/手机 视图切换
    // ════════════════════════════════════════════

    private void toggleViewMode() {
        // The target orientation is landscape for desktop and portrait for phone. For example,
        // switching to desktop while held in portrait makes orientChanges true, so rendering waits
        // for the rotation; already in landscape, it renders at once.
        desktopMode = !desktopMode;
        applyViewMode();
        boolean orientChanges = getResources().getConfiguration().orientation
                != (desktopMode ? Configuration.ORIENTATION_LANDSCAPE
                : Configuration.ORIENTATION_PORTRAIT);
        if (orientChanges) {
            // 切方向：等 onConfigurationChanged 里统一重载
            pendingRender = true;
            // 兜底：没触发 onConfigurationChanged 时，900ms 后强制重绘
            webView.postDelayed(() -> {
                // Fallback for when no configuration change arrives within 900 ms. The flag check
                // means only one of this runnable and onConfigurationChanged renders.
                if (pendingRender) {
                    pendingRender = false;
                    if (!editMode) renderHtmlPage();
                }
            }, 900);
        } else if (!editMode) {
            renderHtmlPage();
        }
        Toast.makeText(this, desktopMode ? "已切换到电脑版（横屏）" : "已切换到手机版",
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Desktop mode sets the desktop user agent, turns off overview mode, forces landscape and
     * hides the status bar until the user swipes. Phone mode restores the default user agent with
     * null, shows the bar, forces portrait and resets scale to 100 and the DesktopFit state. Zoom
     * settings are re-applied in both cases.
     */
    private void applyViewMode() {
        WebSettings s = webView.getSettings();
        androidx.core.view.WindowInsetsControllerCompat wic =
                androidx.core.view.WindowCompat.getInsetsController(
                        getWindow(), getWindow().getDecorView());
        if (desktopMode) {
            s.setUserAgentString(DESKTOP_UA);
            s.setUseWideViewPort(true);
            s.setLoadWithOverviewMode(false);
            DesktopFit.applyInitialScale(webView);
            setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            wic.setSystemBarsBehavior(
                    androidx.core.view.WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            wic.hide(WindowInsetsCompat.Type.statusBars());
            ((ImageView) findViewById(R.id.btn_file_viewmode)).setImageResource(R.drawable.ic_phone);
            findViewById(R.id.btn_file_viewmode).setContentDescription("切换到手机模式");
        } else {
            s.setUserAgentString(null);
            s.setUseWideViewPort(true);
            s.setLoadWithOverviewMode(true);
            setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            wic.show(WindowInsetsCompat.Type.statusBars());
            ((ImageView) findViewById(R.id.btn_file_viewmode)).setImageResource(R.drawable.ic_desktop);
            findViewById(R.id.btn_file_viewmode).setContentDescription("切换到电脑模式");
            // 手机版：恢复缩放并重置桌面适配
            webView.setInitialScale(100);
            DesktopFit.reset(webView);
        }
        s.setSupportZoom(true);
        s.setBuiltInZoomControls(true);
        s.setDisplayZoomControls(false);
        // 桌面版开启虚拟鼠标；编辑模式下保持禁用
        if (deskMouse != null && !editMode) deskMouse.setEnabled(desktopMode);
    }

    // ════════════════════════════════════════════
    //  .docx → mammoth.js（本地）→ HTML
    // ════════════════════════════════════════════

    /** 用本地 mammoth.js 把 docx 转成 HTML 渲染。 */
    private void renderDocxWithMammoth(File docx) {
        // docxFile is updated before the page loads, so readBase64 serves this file when the page
        // calls it.
        docxFile = docx;
        if (docxBridge == null) {
            docxBridge = new DocxBridge();
            // A newly added JavaScript interface becomes visible to pages loaded after it is
            // added, which the loadUrl below provides.
            webView.addJavascriptInterface(docxBridge, "QCDoc");
        }
        // 加载本地页面（带 mammoth.js），由页面通过 QCDoc 读 base64 并转成 HTML
        webView.loadUrl("file:///android_asset/docx_view.html");
    }

    // ════════════════════════════════════════════
    //  HTML 渲染（电脑版注入适配 / 不影响手机版）
    // ════════════════════════════════════════════

    private void renderHtmlPage() {
        // No-op until text has been read. applyViewMode runs on every render so the user agent,
        // viewport and orientation match desktopMode before the HTML loads.
        if (lastContent == null) return;
        applyViewMode(); // 确保 UA/viewport 等设置生效
        String html = lastContent;
        // Only desktop mode passes the HTML through DesktopFit, and only the rendered copy is
        // changed; lastContent keeps the file's text.
        if (desktopMode) html = DesktopFit.applyViewportToHtml(html);
        loadUnique(html, htmlBaseUrl);
    }

    /** 加唯一标记强制重渲染。 */
    private void loadUnique(String html, String baseUrl) {
        // The counter goes into a trailing HTML comment; for example, the third render ends with
        // qc_render_3, so identical content still counts as a new load.
        renderSeq++;
        String marked = html + "\n<!--qc_render_" + renderSeq + "-->";
        FileOpener.showHtml(webView, marked, baseUrl);
    }

    // ════════════════════════════════════════════
    //  编辑
    // ════════════════════════════════════════════

    private void enterEditMode() {
        // Only text files with loaded content can be edited. DeskMouse is turned off so the
        // textarea gets plain touch input, and the view-mode button is hidden while editing.
        if (!isText || lastContent == null) return;
        editMode = true;
        if (deskMouse != null) deskMouse.setEnabled(false); // 编辑模式交给原生触摸
        ((ImageView) btnEdit).setImageResource(R.drawable.ic_check);
        btnEdit.setContentDescription("完成编辑");
        findViewById(R.id.btn_file_viewmode).setVisibility(View.GONE);
        // The content is HTML-escaped into a full-page textarea. getEditorContent is the function
        // that saveFile and finishEdit call through evaluateJavascript.
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">" +
                "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">" +
                "<style>html,body{margin:0;padding:0;height:100%;background:#fff;}" +
                "textarea{width:100%;height:100%;border:none;outline:none;padding:12px;" +
                "box-sizing:border-box;font-size:14px;line-height:1.6;color:#222;" +
                "resize:none;}</style></head><body>" +
                "<textarea id=\"editor_text\" spellcheck=\"false\">" +
                FileOpener.escapeHtml(lastContent) +
                "</textarea>" +
                "<script>" +
                "function getEditorContent(){return document.getElementById('editor_text').value;}" +
                "</script></body></html>";
        loadUnique(html, FileOpener.toFileUrlOfDir(getCacheDir()));
    }

    private void finishEdit() {
        // Uses the same JSON decode and UTF-8 overwrite of the cached copy as saveFile. Unlike
        // saveFile, it only asks afterwards whether to also save a copy out.
        webView.evaluateJavascript("getEditorContent()", result -> {
            try {
                if (result == null || "null".equals(result)) {
                    Toast.makeText(this, "还没准备好，请稍后再点完成", Toast.LENGTH_SHORT).show();
                    return;
                }
                String content = new JSONArray("[" + result + "]").getString(0);
                FileOutputStream fos = new FileOutputStream(sourceFile);
                fos.write(content.getBytes("UTF-8"));
                fos.close();
                lastContent = content;
                editMode = false;
                ((ImageView) btnEdit).setImageResource(R.drawable.ic_edit);
                btnEdit.setContentDescription("编辑");
                // For HTML, renderHtmlPage runs applyViewMode with editMode now false, so
                // DeskMouse is enabled again if desktop mode is on.
                if (isHtmlFile) {
                    findViewById(R.id.btn_file_viewmode).setVisibility(View.VISIBLE);
                    renderHtmlPage();
                } else {
                    loadUnique(FileOpener.textToHtml(content),
                            FileOpener.toFileUrlOfDir(getCacheDir()));
                }
                QCDialog.confirm(this, "保存修改",
                        "再存一份到下载目录？",
                        "保存", "不用",
                        () -> doSave(sourceFile), null);
            } catch (Exception e) {
                Toast.makeText(this, "保存修改失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Shares the cached copy through the FileProvider authority package name plus .fileprovider.
     * If no copy exists or the Uri lookup throws, it falls back to the original Uri.
     */
    private void shareCurrentFile() {
        Uri shareUri = fileUri;
        if (sourceFile != null && sourceFile.exists()) {
            try {
                shareUri = FileProvider.getUriForFile(this,
                        getPackageName() + ".fileprovider", sourceFile);
            } catch (Exception ignored) {}
        }
        if (shareUri == null) {
            Toast.makeText(this, "文件还没准备好，稍后再试", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!ShareUtils.shareFile(this, shareUri, fileMime, fileName)) {
            Toast.makeText(this, "手机上没有可以接收分享的应用",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only file-scheme Uris are switched to a FileProvider Uri of the cached copy; content Uris
     * are passed on unchanged. A null fileUri returns without feedback.
     */
    private void openWithOtherApp() {
        if (fileUri == null) return;
        Uri targetUri = fileUri;
        if ("file".equals(fileUri.getScheme()) && sourceFile != null && sourceFile.exists()) {
            try {
                targetUri = FileProvider.getUriForFile(this,
                        getPackageName() + ".fileprovider", sourceFile);
            } catch (Exception ignored) {}
        }
        if (!FileOpener.openExternally(this, targetUri, fileMime)) {
            QCDialog.alert(this, "无法打开",
                    "没有找到能打开这个文件的应用",
                    "知道了", null);
        }
    }

    // ════════════════════════════════════════════
    //  安装包（.apk）
    // ════════════════════════════════════════════

    /** 先检查是否为 zip 格式，不是就直接拒绝；再确认安装权限后打开系统安装界面。 */
    private void installApkFile(File f) {
        // A file that fails the zip check is refused before any permission prompt or install
        // intent.
        if (!FileOpener.looksLikeZip(f)) {
            QCDialog.alert(this, "无法安装",
                    "这个文件不是有效的安装包（可能已经损坏，或者本来就不是 APK）。",
                    "知道了", null);
            return;
        }
        // From Android O, installing needs the per-app unknown-sources grant. The dialog opens the
        // settings page for this package, then the general page, then shows a toast. It returns in
        // every case, so the user has to open the file again after granting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !getPackageManager().canRequestPackageInstalls()) {
            QCDialog.confirm(this, "需要授权",
                    "安装应用前，需要允许「青橙浏览器」安装未知来源的应用。",
                    "去开启", "取消",
                    () -> {
                        try {
                            startActivity(new Intent(
                                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + getPackageName())));
                        } catch (Exception e) {
                            try {
                                startActivity(new Intent(
                                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES));
                            } catch (Exception e2) {
                                Toast.makeText(this,
                                        "请到系统设置里手动开启安装权限",
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }, null);
            return;
        }
        Uri apkUri;
        try {
            apkUri = FileProvider.getUriForFile(this,
                    getPackageName() + ".fileprovider", f);
        } catch (Exception e) {
            QCDialog.alert(this, "安装失败", "无法读取安装包文件。", "知道了", null);
            return;
        }
        // The installer receives a FileProvider Uri with read permission granted and the APK MIME
        // type. A new task is requested because the installer runs outside this activity's flow.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (Exception e) {
            QCDialog.alert(this, "安装失败",
                    "无法打开安装界面，可能是安装包已经损坏或不是有效的 APK。",
                    "知道了", null);
        }
    }
}
