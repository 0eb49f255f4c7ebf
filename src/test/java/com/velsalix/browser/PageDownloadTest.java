/*
 * Tests how BrowserActivity handles downloads, file saving and file uploads, using shadows for the
 * WebView, DownloadManager, dialogs and toasts. Each test opens the browser, fires download events
 * through the download listener the activity set on its WebView, and drives outcomes by setting a
 * request's status and broadcasting ACTION_DOWNLOAD_COMPLETE. Results are read from started
 * intents, dialog text, toasts, the shadow's enqueued requests and DownloadStore.visible. A local
 * HttpServer serves preview fetches, and the Media provider takes the place of MediaStore for
 * files written through a content resolver.
 */
package com.velsalix.browser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Jobs 22 (downloads from pages) and 23 (file upload), and the download name and retry rules. */
@RunWith(RobolectricTestRunner.class)
public class PageDownloadTest {

    @Before
    public void freshRoots() throws Exception {
        // Resets state before every test through FileActivityTest's helper, so state left by one
        // test does not leak into the next.
        FileActivityTest.freshProcess();
    }

    private final Context app = RuntimeEnvironment.getApplication();
    private final DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
    private BrowserActivity a;
    private WebView web;

    /** The system's MediaStore, which Robolectric lacks: each inserted row is a temp file; like the system's, it refuses the type *\/*. */
    public static class Media extends ContentProvider {
        /**
         * Row n of an inserted uri is the file at index n-1, so ids start at 1 and grow with each
         * insert.
         */
        private final List<File> rows = new ArrayList<>();
        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues v) {
            if ("*/*".equals(v.getAsString("mime_type"))) throw new IllegalArgumentException("Unsupported MIME type */*");
            // If the temp file can't be created, insert returns a null uri rather than throwing.
            try { rows.add(File.createTempFile("media", null)); } catch (Exception e) { return null; }
            return ContentUris.withAppendedId(uri, rows.size());
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) {
            try {
                // The id from the uri picks the temp file, which is opened in the caller's mode. A
                // bad id or an open failure surfaces as IllegalStateException.
                return ParcelFileDescriptor.open(rows.get((int) ContentUris.parseId(uri) - 1), ParcelFileDescriptor.parseMode(mode));
            } catch (Exception e) { throw new IllegalStateException(e); }
        }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    private void open() {
        a = Robolectric.buildActivity(BrowserActivity.class,
                new Intent(app, BrowserActivity.class).putExtra("url", "https://example.com/")).setup().get();
        web = a.findViewById(R.id.webview);
    }

    private void download(String url, String cd, String mime) {
        // Calls the listener the activity registered, with a fixed user agent and a length of 100.
        // The idle then runs whatever the listener posted to the main thread.
        DownloadListener l = shadowOf(web).getDownloadListener();
        l.onDownloadStart(url, "UA-T", cd, mime, 100);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 250 times at 20 ms, about five seconds, for work done off the main thread.
        // It drains the main looper on each pass, then asserts that the condition finally held.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) { Thread.sleep(20); idle(); }
        assertTrue(done.getAsBoolean());
    }

    private ShadowDownloadManager.ShadowRequest request(long id) {
        // The shadow DownloadManager numbers requests 0, 1, 2 and so on in the order they were
        // enqueued, which the tests rely on when they pass ids.
        return shadowOf(shadowOf(dm).getRequest(id));
    }

    private String title(long id) {
        return request(id).getTitle().toString();
    }

    private void finish(long id, int status) {
        // The status is set before the broadcast, because the activity reads the request's status
        // when it receives the completion notice.
        request(id).setStatus(status);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        idle();
    }

    private static String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    private static void pick(int index) {
        ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.act_list)).getChildAt(index).performClick();
        idle();
    }

    private List<String> listed() {
        List<String> names = new ArrayList<>();
        // Keeps the order DownloadStore.visible returns. The tests expect the newest entry first:
        // report.pdf was enqueued after setup.apk but is listed before it.
        for (DownloadStore.Entry e : DownloadStore.visible(app)) names.add(e.name);
        return names;
    }

    @Test
    public void previewableLinkOpensInFileViewerElseDownloads() throws Exception {
        // Port 0 picks a free port. Only /docs/a.pdf answers, with 200 and its eight bytes; any
        // other path gets 404 with no body (-1).
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            boolean ok = ex.getRequestURI().getPath().equals("/docs/a.pdf");
            ex.sendResponseHeaders(ok ? 200 : 404, ok ? 8 : -1);
            if (ok) ex.getResponseBody().write("%PDF-1.4".getBytes());
            ex.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            open();
            download(base + "/docs/a.pdf", null, "application/pdf");
            // A previewable link is fetched in the background rather than queued. It opens
            // FileActivity on a local copy holding the served bytes, with the preview flag and the
            // display name, and enqueues no DownloadManager request.
            waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
            Intent preview = shadowOf(a).getNextStartedActivity();
            assertEquals(FileActivity.class.getName(), preview.getComponent().getClassName());
            assertTrue(preview.getBooleanExtra("qc_preview", false));
            assertEquals("a.pdf", preview.getStringExtra("qc_display_name"));
            assertArrayEquals("%PDF-1.4".getBytes(), Files.readAllBytes(new File(preview.getData().getPath()).toPath()));
            assertEquals(0, shadowOf(dm).getRequestCount());

            // When the preview fetch fails, here with a 404, the code falls back to an ordinary
            // DownloadManager request named from the url path and shows the fallback toast.
            download(base + "/docs/gone.docx", null, null);
            waitFor(() -> shadowOf(dm).getRequestCount() == 1);
            assertEquals("gone.docx", title(0));
            assertTrue(ShadowToast.showedToast("预览失败，改为下载"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void downloadManagerFileCompletesWithOpenOrInstall() {
        open();
        // The query string is dropped from the apk's name. For the second link, the
        // Content-Disposition filename wins over the url's last segment and also names the public
        // destination file.
        download("https://example.com/files/setup.apk?v=2", null, "application/vnd.android.package-archive");
        download("https://example.com/get?id=9", "attachment; filename=\"report.pdf\"", "application/pdf");
        assertEquals("setup.apk", title(0));
        assertEquals(Uri.fromFile(DownloadStore.publicDownloadFile("report.pdf")), request(1).getDestination());
        assertEquals(List.of("report.pdf", "setup.apk"), listed());

        // With package installs allowed, a finished apk offers to install. Confirming starts
        // ACTION_VIEW with the apk mime type and DownloadManager's uri for request 0.
        shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(true);
        finish(0, DownloadManager.STATUS_SUCCESSFUL);
        assertEquals("「setup.apk」已下载完成，是否立即安装？", dialogText(R.id.dlg_message));
        ShadowDialog.getLatestDialog().findViewById(R.id.dlg_ok).performClick();
        Intent install = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(dm.getUriForDownloadedFile(0), install.getData());

        // A finished non-apk file gets an open button instead, and the view intent carries the
        // download's mime type and uri.
        finish(1, DownloadManager.STATUS_SUCCESSFUL);
        assertEquals("打开", dialogText(R.id.dlg_ok));
        ShadowDialog.getLatestDialog().findViewById(R.id.dlg_ok).performClick();
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals("application/pdf", view.getType());
        assertEquals(dm.getUriForDownloadedFile(1), view.getData());
    }

    @Test
    public void namesComeFromLinkDispositionOrUrlAndAreNumbered() throws Exception {
        open();
        // The page script's suggest call records a link's download name. The suggestion was made
        // for the url with #top, yet it still names the later download of the same url without the
        // fragment.
        Object linkHook = shadowOf(web).getJavascriptInterface("QCDownload");
        linkHook.getClass().getMethod("suggest", String.class, String.class)
                .invoke(linkHook, "https://example.com/d/x.pdf#top", "手册.pdf");
        download("https://example.com/d/x.pdf", null, "application/pdf");
        // A filename* value is percent-decoded as UTF-8, and a percent-encoded last path segment
        // is decoded and given .mp4 from the mime type, producing the names asserted below.
        download("https://example.com/d/1", "attachment; filename*=UTF-8''%E6%8A%A5%E5%91%8A.zip", null);
        download("https://example.com/v/%E8%A7%86%E9%A2%91", null, "video/mp4");
        File taken = DownloadStore.publicDownloadFile("data.bin");
        taken.getParentFile().mkdirs();
        taken.createNewFile();
        // With data.bin and data (1).bin already present, the bare attachment is numbered (2).
        DownloadStore.publicDownloadFile("data (1).bin").createNewFile();
        download("https://example.com/data.bin", "attachment", null);
        assertEquals(4, shadowOf(dm).getRequestCount());
        assertEquals(List.of("手册.pdf", "报告.zip", "视频.mp4", "data (2).bin"), List.of(title(0), title(1), title(2), title(3)));
    }

    @Test
    public void stalledAndFailedDownloadsAreRetriedThenReported() {
        open();
        download("https://example.com/big.iso", null, null);
        // The request is paused with 500 bytes received. Stalling for 300 seconds is not enough to
        // restart it, but 15 more seconds replaces request 0 with request 1 under the same name
        // and shows the restart toast. The listing keeps a single entry.
        request(0).setStatus(DownloadManager.STATUS_PAUSED);
        request(0).setBytesSoFar(500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15 * 20));
        assertEquals(1, shadowOf(dm).getRequestCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertNull(shadowOf(dm).getRequest(0));
        assertEquals("big.iso", title(1));
        assertTrue(ShadowToast.showedToast("「big.iso」暂停较久，已自动重新开始下载"));
        assertEquals(List.of("big.iso"), listed());

        // The first failure is retried automatically as request 2. A second failure stops retrying
        // and shows the failure dialog.
        finish(1, DownloadManager.STATUS_FAILED);
        assertTrue(ShadowToast.showedToast("「big.iso」下载中断，正在自动重试"));
        assertEquals("big.iso", title(2));
        finish(2, DownloadManager.STATUS_FAILED);
        assertEquals("下载失败", dialogText(R.id.dlg_title));
    }

    @Test
    public void blobDataAndLongPressedImagesAreSavedAndListed() throws Exception {
        // Registers Media under the "media" authority, so inserts the activity makes through
        // MediaStore land in this provider.
        Robolectric.setupContentProvider(Media.class, "media");
        open();
        // A data url is decoded locally and saved without DownloadManager, under a name of 8
        // digits, an underscore, 6 digits and the image extension.
        download("data:image/png;base64,iVBORw0KGgo=", null, "image/png");
        waitFor(() -> listed().size() == 1);
        assertTrue(listed().get(0).matches("图片_\\d{8}_\\d{6}\\.png"));

        // A blob url is not downloaded directly. The activity evaluates script that contains the
        // escaped blob url, and the page answers through QCBlob.receive with JSON giving the name,
        // mime and a data url; the test makes that call itself.
        download("blob:https://example.com/5f0c", null, "text/plain");
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("example.com\\/5f0c"));
        Object blob = shadowOf(web).getJavascriptInterface("QCBlob");
        blob.getClass().getMethod("receive", String.class).invoke(blob,
                "{\"name\":\"notes.txt\",\"mime\":\"text/plain\",\"data\":\"data:text/plain;base64,aGk=\"}");
        waitFor(() -> ShadowToast.showedToast("已保存到下载目录：notes.txt"));
        assertEquals("notes.txt", listed().get(0));
        Uri saved = Uri.parse(DownloadStore.visible(app).get(0).uri);
        // The saved entry's uri reads back through the content resolver as the bytes carried in
        // the blob's data url.
        try (java.io.InputStream in = app.getContentResolver().openInputStream(saved)) {
            assertArrayEquals("hi".getBytes(), in.readAllBytes());
        }

        // Long-pressing an image returns true. A data-url image is saved locally, giving a third
        // entry that ends in .gif, while an http image is queued with DownloadManager under its
        // file name, giving a fourth listed entry.
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, "data:image/gif;base64,R0lGODlhAQABAAAAACw="));
        assertTrue(shadowOf(web).getOnLongClickListener().onLongClick(web));
        waitFor(() -> listed().size() == 3);
        assertTrue(listed().get(0).endsWith(".gif"));
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE, "https://img.example.com/p/cat.jpg"));
        assertTrue(shadowOf(web).getOnLongClickListener().onLongClick(web));
        assertEquals("cat.jpg", title(0));
        assertEquals(4, listed().size());
    }

    @Test
    public void fileInputTakesSystemPickOrDownloadedFile() {
        open();
        // Every answer the page callback receives is kept, including a null answer, so each
        // chooser round can be checked by position.
        List<Uri[]> got = new ArrayList<>();
        ValueCallback<Uri[]> page = got::add;
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        };
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        chrome.onShowFileChooser(web, page, params);
        idle();
        // Row 1 offers downloaded files. With none present, it shows a toast and answers the page
        // with null, so the page's file input can still be used again.
        pick(1);
        assertTrue(ShadowToast.showedToast("下载管理里还没有文件"));
        assertNull(got.remove(0));
        download("https://example.com/a.zip", null, "application/zip");
        // Only the status is set, with no completion broadcast; that is enough for the downloads
        // picker to offer the file.
        request(0).setStatus(DownloadManager.STATUS_SUCCESSFUL);

        assertTrue(chrome.onShowFileChooser(web, page, params));
        idle();
        assertEquals("从系统文件选择", ((TextView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.act_list)).getChildAt(0)).getText().toString());
        // Row 0 wraps the page's own GET_CONTENT intent in a system chooser, and the uri returned
        // in the result is passed to the page as a one-element array.
        pick(0);
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("image/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        Uri picked = Uri.parse("content://com.example.files/doc/7");
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, got.get(0));

        chrome.onShowFileChooser(web, page, params);
        idle();
        pick(1);
        assertEquals("a.zip", ((TextView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.act_list)).getChildAt(0)).getText().toString());
        // Choosing the downloaded a.zip answers the page with DownloadManager's uri for request 0.
        pick(0);
        assertArrayEquals(new Uri[]{dm.getUriForDownloadedFile(0)}, got.get(1));

        chrome.onShowFileChooser(web, page, params);
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.act_cancel).performClick();
        idle();
        assertNull(got.get(2)); // cancelling still answers the page, so its file input keeps working
    }
}
