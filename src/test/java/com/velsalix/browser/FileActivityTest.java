/*
 * Tests FileActivity, the screen that shows one local file. Each test builds it from a file: URI
 * and a type, then waits until the progress view is hidden. Output is read from the WebView
 * shadow: html() returns the last loadDataWithBaseURL data, and getLastLoadedUrl returns the last
 * plain load. The cases cover each branch the screen picks by kind: inline HTML and text that can
 * be edited, images, PDF pages drawn to images, documents rendered by an asset page, media handed
 * to MediaActivity, packages sent to the installer, and unsupported types offered to other apps.
 * freshProcess is shared with DownloadsActivityTest.
 */
package com.velsalix.browser;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** Job 26, the file viewer, and the branches it picks by kind. */
@RunWith(RobolectricTestRunner.class)
public class FileActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void freshRoots() throws Exception {
        freshProcess();
    }

    /**
     * A device starts each process afresh; Robolectric runs every test in one process and keeps
     * FileProvider's roots (a new data dir each test) and the install permission across tests.
     */
    static void freshProcess() throws Exception {
        // Every test starts with the install permission denied; the package test grants it itself.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(false);
        // Reads FileProvider's private static root cache by reflection. Clearing it makes the next
        // URI lookup read the roots again for this test's data directory. If the field is renamed,
        // getDeclaredField throws and setup fails for every test.
        java.lang.reflect.Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
    }

    /**
     * Polls up to 250 times, 20 ms apart (about 5 s), idling the main looper after each sleep so
     * results posted by worker threads are delivered. The final assert turns a timeout into a test
     * failure.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static ShadowWebView web(FileActivity a) {
        return shadowOf((WebView) a.findViewById(R.id.file_webview));
    }

    private static String html(FileActivity a) {
        ShadowWebView.LoadDataWithBaseURL d = web(a).getLastLoadDataWithBaseURL();
        // Returns null when nothing has been loaded through loadDataWithBaseURL, which lets
        // await() wait for the first render.
        return d == null ? null : d.data;
    }

    private Uri file(String name, byte[] data) throws Exception {
        // Files go into the app's private files directory and are passed as file: URIs.
        File f = new File(app.getFilesDir(), name);
        Files.write(f.toPath(), data);
        return Uri.fromFile(f);
    }

    /** As the browser's preview or the downloads list open a file. */
    private FileActivity open(String name, String mime, byte[] data) throws Exception {
        Intent i = new Intent(app, FileActivity.class).setDataAndType(file(name, data), mime);
        FileActivity a = Robolectric.buildActivity(FileActivity.class, i).setup().get();
        await(() -> a.findViewById(R.id.file_progress).getVisibility() != android.view.View.VISIBLE);
        return a;
    }

    private static void click(FileActivity a, int id) {
        a.findViewById(id).performClick();
        // Idles after the click so results posted by the handler are applied before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void forwardedHtmlFileIsShownEditedSavedSharedAndSwitchedToDesktop() throws Exception {
        // A VIEW intent for an HTML file resolves to BrowserActivity. That activity finishes at
        // once and forwards to FileActivity, which the test builds from the forwarded intent.
        Intent view = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(file("page.html", "<html><head></head><body><h1>你好</h1></body></html>".getBytes(UTF_8)), "text/html");
        assertEquals(BrowserActivity.class.getName(), app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        BrowserActivity b = Robolectric.buildActivity(BrowserActivity.class, view).setup().get();
        assertTrue(b.isFinishing());
        FileActivity a = Robolectric.buildActivity(FileActivity.class, shadowOf(b).getNextStartedActivity()).setup().get();
        await(() -> html(a) != null);
        assertEquals("page.html", ((TextView) a.findViewById(R.id.tv_file_name)).getText().toString());
        assertTrue(html(a).contains("<h1>你好</h1>"));

        // Desktop mode requests landscape, puts a 1600-wide viewport into the head and sets a
        // Windows user agent. The one-second idle runs the posts that are delayed by time.
        click(a, R.id.btn_file_viewmode);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
        assertTrue(html(a).contains("<head><meta name=\"viewport\" content=\"width=1600"));
        assertTrue(((WebView) a.findViewById(R.id.file_webview)).getSettings().getUserAgentString().contains("Windows"));

        click(a, R.id.btn_file_edit);
        // The edit mode shows the HTML source escaped inside a textarea.
        assertTrue(html(a).contains("<textarea id=\"editor_text\" spellcheck=\"false\">&lt;html&gt;"));
        // Saving asks the page for its text through getEditorContent(). The test then plays the
        // callback with a quoted JSON string, as WebView returns it. The saved size is the byte
        // length of the new UTF-8 content, not of the original file.
        click(a, R.id.btn_file_save);
        assertEquals("getEditorContent()", web(a).getLastEvaluatedJavascript());
        web(a).getLastEvaluatedJavascriptCallback().onReceiveValue("\"<h1>改过</h1>\"");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("已保存到下载目录", ShadowToast.getTextOfLatestToast());
        assertTrue(html(a).contains("<h1>改过</h1>"));
        DownloadStore.Entry saved = DownloadStore.visible(app).get(0);
        assertEquals("page.html", saved.name);
        assertEquals("<h1>改过</h1>".getBytes(UTF_8).length, saved.size);
        // A file that came with no type, or with */*, is saved with the type its name gives.
        Robolectric.setupContentProvider(PageDownloadTest.Media.class, "media");
        click(open("stock-book.xlsx", null, FileOpenerTest.xlsx()), R.id.btn_file_save);
        assertEquals("已保存到下载目录", ShadowToast.getTextOfLatestToast());
        saved = DownloadStore.visible(app).get(0);
        assertEquals("stock-book.xlsx", saved.name);
        assertEquals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", saved.mime);
        click(open("notes.qcx", "*/*", new byte[]{1}), R.id.btn_file_save);
        assertEquals("已保存到下载目录", ShadowToast.getTextOfLatestToast());
        assertEquals("application/octet-stream", DownloadStore.visible(app).get(0).mime);
        // Before Android 10 the copy goes into the public Downloads folder under the name's last part.
        FileActivity old = Robolectric.buildActivity(FileActivity.class, new Intent(app, FileActivity.class)
                .setDataAndType(file("in.qcx", new byte[]{2}), "*/*").putExtra(FileActivity.EXTRA_DISPLAY_NAME, "../up.qcx")).setup().get();
        await(() -> old.findViewById(R.id.file_progress).getVisibility() != android.view.View.VISIBLE);
        // SDK_INT is forced to 28, with write permission granted, so saving copies into the public
        // Downloads folder. The finally block restores the real level for later tests.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            click(old, R.id.btn_file_save);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        assertEquals("已保存到下载目录", ShadowToast.getTextOfLatestToast());
        // The display name "../up.qcx" is cut to its last part, so the copy lands in Downloads and
        // not in its parent.
        assertTrue(new File(downloads, "up.qcx").exists());
        assertFalse(new File(downloads.getParentFile(), "up.qcx").exists());

        // A registered receiver for SEND text/html makes sharing build a chooser. The stream is
        // the FileProvider URI of the copy under cache/open.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/html");
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = "com.example.share";
        ri.activityInfo.name = "com.example.share.Send";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(send, ri);
        click(a, R.id.btn_file_share);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.velsalix.browser.fileprovider/cache/open/page.html", shared.toString());
    }

    @Test
    public void eachKindGoesToItsRenderer() throws Exception {
        // The file on disk is dl_1.tmp, but the screen shows and copies it under the display name.
        // In preview mode it first shows a toast, and saving an image goes to the photo album.
        Intent preview = new Intent(app, FileActivity.class).setDataAndType(file("dl_1.tmp", new byte[]{1, 2}), "image/png")
                .putExtra(FileActivity.EXTRA_PREVIEW, true).putExtra(FileActivity.EXTRA_DISPLAY_NAME, "pic.png");
        FileActivity a = Robolectric.buildActivity(FileActivity.class, preview).setup().get();
        assertEquals("预览模式：要保存请点右上角「下载」", ShadowToast.getTextOfLatestToast());
        await(() -> web(a).getLastLoadedUrl() != null);
        assertEquals("pic.png", ((TextView) a.findViewById(R.id.tv_file_name)).getText().toString());
        assertEquals(Uri.fromFile(new File(app.getCacheDir(), "open/pic.png")).toString(), web(a).getLastLoadedUrl());
        click(a, R.id.btn_file_save);
        assertEquals("已保存到相册", ShadowToast.getTextOfLatestToast());

        String pdf = "%PDF-1.4\n1 0 obj <</Type /Catalog /Pages 2 0 R>> endobj\n"
                + "2 0 obj <</Type /Pages /Kids [3 0 R 4 0 R] /Count 2>> endobj\n"
                + "3 0 obj <</Type /Page /Parent 2 0 R /MediaBox [0 0 300 400]>> endobj\n"
                + "4 0 obj <</Type /Page /Parent 2 0 R /MediaBox [0 0 300 400]>> endobj\n"
                + "trailer <</Root 1 0 R>>\n%%EOF\n";
        // The PDF declares two pages. Splitting on the image marker gives 3 parts, which means 2
        // page images in the HTML and 2 files in pdf_pages.
        FileActivity p = open("two.pdf", "application/pdf", pdf.getBytes(UTF_8));
        assertEquals(3, html(p).split("<img src=\"pdf_pages/p").length);
        // The base URL is the cache directory, so the relative pdf_pages/p… image paths resolve.
        assertEquals(FileOpener.toFileUrlOfDir(app.getCacheDir()), web(p).getLastLoadDataWithBaseURL().baseUrl);
        assertEquals(2, new File(app.getCacheDir(), "pdf_pages").list().length);

        // A zip holding word/document.xml loads the asset page. The page reads the file through
        // the QCDoc bridge, which returns the raw bytes as Base64 without line breaks.
        byte[] docx = FileOpenerTest.zip("word/document.xml", "<w:document/>");
        FileActivity d = open("a.docx", null, docx);
        assertEquals("file:///android_asset/docx_view.html", web(d).getLastLoadedUrl());
        Object bridge = web(d).getJavascriptInterface("QCDoc");
        // The bridge is called by reflection because its class is not visible to the test.
        assertEquals(Base64.encodeToString(docx, Base64.NO_WRAP), bridge.getClass().getMethod("readBase64").invoke(bridge));
        String page = new String(app.getAssets().open("docx_view.html").readAllBytes(), UTF_8);
        assertTrue(page.contains("<script src=\"mammoth.browser.min.js\"></script>") && page.contains("QCDoc.readBase64()"));
        assertTrue(app.getAssets().open("mammoth.browser.min.js").read() >= 0);

        // Each format is checked for one marker string that its converter output must contain.
        assertTrue(html(open("t.xlsx", null, FileOpenerTest.xlsx())).contains("内联"));
        assertTrue(html(open("t.pptx", null, FileOpenerTest.pptx())).contains("—— 第 2 页 ——"));
        assertTrue(html(open("t.rtf", "application/rtf", FileOpenerTest.RTF.getBytes(UTF_8))).contains("你好\n你好ok"));
        assertTrue(html(open("t.epub", null, FileOpenerTest.epub())).contains("第一章 &amp; 完"));
        assertTrue(html(open("t.odt", null, FileOpenerTest.odt())).contains("标题"));
        // Bytes in GBK are decoded and HTML-escaped inside a pre block. For text, editing is
        // offered and desktop mode is hidden.
        FileActivity t = open("t.txt", "text/plain", "<b>粗</b>".getBytes("GBK"));
        assertTrue(html(t).contains("<pre>&lt;b&gt;粗&lt;/b&gt;</pre>"));
        assertTrue(t.findViewById(R.id.btn_file_edit).isShown() && !t.findViewById(R.id.btn_file_viewmode).isShown());

        // For .doc, the screen shows an unsupported dialog. Its OK looks for another app, finds
        // only this app's BrowserActivity, starts nothing and then shows a cannot-open dialog.
        FileActivity doc = open("old.doc", "application/msword", new byte[]{1});
        TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.dlg_title);
        assertEquals("暂不支持查看 doc 格式", title.getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.dlg_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Only this app's own BrowserActivity takes a .doc: the file is not handed back to it.
        assertNull(shadowOf(doc).getNextStartedActivity());
        title = ShadowDialog.getLatestDialog().findViewById(R.id.dlg_title);
        assertEquals("无法打开", title.getText().toString());
        // With exactly one outside viewer, the other-app button starts it directly. The intent
        // carries the FileProvider URI of the cache copy, the type and the read-grant flag.
        ComponentName office = new ComponentName("com.example.office", "com.example.office.Viewer");
        IntentFilter word = new IntentFilter(Intent.ACTION_VIEW);
        word.addCategory(Intent.CATEGORY_DEFAULT);
        word.addDataType("application/msword");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(office);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(office, word);
        click(doc, R.id.btn_file_other);
        Intent other = shadowOf(doc).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, other.getAction());
        assertEquals(office, other.getComponent());
        assertEquals(FileProvider.getUriForFile(app, "com.velsalix.browser.fileprovider",
                new File(app.getCacheDir(), "open/old.doc")), other.getData());
        assertEquals("application/msword", other.getType());
        assertTrue((other.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // With several other apps the user picks one in a chooser that leaves this app out.
        ComponentName reader = new ComponentName("com.example.reader", "com.example.reader.Open");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(reader);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(reader, word);
        click(doc, R.id.btn_file_other);
        Intent chooser = shadowOf(doc).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(new ComponentName(app, BrowserActivity.class),
                chooser.getParcelableArrayExtra(Intent.EXTRA_EXCLUDE_COMPONENTS)[0]);
        assertEquals("application/msword", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());

        // Audio and video go to MediaActivity with the URI of the cache copy. The mp4 check reads
        // "audio" with a default of true, so getting false shows the extra is set to false, not
        // missing.
        Intent play = shadowOf(open("song.mp3", "audio/mpeg", new byte[]{1})).getNextStartedActivity();
        assertEquals(MediaActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(Uri.fromFile(new File(app.getCacheDir(), "open/song.mp3")), play.getData());
        assertTrue(play.getBooleanExtra("audio", false));
        play = shadowOf(open("clip.mp4", null, new byte[]{1})).getNextStartedActivity();
        assertFalse(play.getBooleanExtra("audio", true));
    }

    @Test
    public void apkNeedsZipAndInstallPermissionBeforeInstaller() throws Exception {
        // A file named .apk that is not a zip gets the cannot-install dialog.
        open("bad.apk", null, "not a zip".getBytes(UTF_8));
        assertEquals("无法安装", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dlg_title)).getText().toString());

        byte[] apk = FileOpenerTest.zip("AndroidManifest.xml", "x");
        // The zip is treated as a package despite the " (1)" suffix and the generic type. Without
        // install permission, a dialog leads to the unknown-sources settings page for this
        // package.
        FileActivity a = open("app.apk (1)", "application/octet-stream", apk);
        assertEquals("需要授权", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dlg_title)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.dlg_ok).performClick();
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.velsalix.browser", settings.getDataString());

        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        Intent install = shadowOf(open("app.apk (1)", null, apk)).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // Once permission is granted, the installer gets the package type and a content URI whose
        // copy drops the " (1)" suffix.
        assertEquals("content://com.velsalix.browser.fileprovider/cache/open/app.apk", install.getDataString());
    }
}
