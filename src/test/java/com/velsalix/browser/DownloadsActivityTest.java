/*
 * Tests the downloads screen and DownloadStore against Robolectric's DownloadManager shadow and
 * real files on disk. Entries are seeded in two ways. download() enqueues a system request,
 * records it in DownloadStore under the returned id and then sets the state the system would
 * report. saved() writes a file and records it as a saved entry. rows() waits for background work
 * through settle() and then flattens each visible row into a "name|info|action" string, so one
 * list assertion checks text, order and tab filtering together.
 */
package com.velsalix.browser;

import static android.app.DownloadManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

/** Job 9, the screen's type/size rules and DownloadStore's rules. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsActivityTest {

    @Before
    public void freshRoots() throws Exception {
        // Robolectric keeps FileProvider roots and the install permission across tests in one
        // process, so they are reset before each test; the install cases below rely on starting
        // with the permission denied.
        FileActivityTest.freshProcess();
    }

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * This is the shadowed system service: the ids from enqueue are the keys the screen later uses
     * to read status and to get file URIs.
     */
    final DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);

    /** Handed to the system as BrowserActivity does; the system then reports its state. */
    long download(String name, String mime, int status, long soFar, long total) {
        String url = "https://files.example/" + name;
        // The same name is used as the title, the public Downloads destination and the last URL
        // segment, so one argument names every part of the entry.
        long id = dm.enqueue(new Request(Uri.parse(url)).setTitle(name)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name));
        // The store entry must use the id returned by enqueue; the screen joins its own record
        // with the system's state by that id.
        DownloadStore.addDownload(app, id, name, mime, url);
        // The status and byte counts live on the shadow request, so they are set after enqueue.
        // The info column is built from them, for example RUNNING with 512 KB of 1 MB.
        ShadowDownloadManager.ShadowRequest r = shadowOf(shadowOf(dm).getRequest(id));
        r.setStatus(status);
        r.setBytesSoFar(soFar);
        r.setTotalSize(total);
        return id;
    }

    /**
     * Writes `bytes` zero bytes, so the file length is the size the row shows: 3 gives "3 B" and
     * 2048 gives "2.0 KB". The store keeps the file: URI string.
     */
    File saved(File dir, String name, int bytes, String mime) throws Exception {
        dir.mkdirs();
        File f = new File(dir, name);
        Files.write(f.toPath(), new byte[bytes]);
        DownloadStore.addSaved(app, Uri.fromFile(f).toString(), name, mime);
        return f;
    }

    /**
     * Idles the main looper and then polls up to 200 times, 20 ms apart (about 4 s in all), while
     * any thread whose name starts with "qc-dl-" is alive. It gives up quietly after the last
     * round instead of failing.
     */
    static void settle() throws InterruptedException {
        for (int n = 0; n < 200; n++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = false;
            // The |= keeps busy true once any matching thread has been seen in this round.
            for (Thread t : Thread.getAllStackTraces().keySet()) busy |= t.getName().startsWith("qc-dl-");
            if (!busy) break;
            Thread.sleep(20);
        }
        // A last idle delivers results that worker threads posted after the final check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(View v, int id) { return ((TextView) v.findViewById(id)).getText().toString(); }

    /**
     * Rows are read in screen order, so comparing whole lists also checks the newest-first sort.
     */
    static List<String> rows(DownloadsActivity a) throws InterruptedException {
        settle();
        ViewGroup list = a.findViewById(R.id.downloads_list);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View r = list.getChildAt(i);
            out.add(text(r, R.id.dl_name) + "|" + text(r, R.id.dl_info) + "|" + text(r, R.id.dl_action));
        }
        return out;
    }

    /**
     * The test data shows which tab each index selects: 0 is all entries, 1 images, 2 video, 3
     * packages and 4 everything else.
     */
    static List<String> tab(DownloadsActivity a, int i) throws InterruptedException {
        ((ViewGroup) a.findViewById(R.id.type_tabs)).getChildAt(i).performClick();
        return rows(a);
    }

    /**
     * Does not settle; callers use it right after rows() or tab() has already waited.
     */
    static View row(DownloadsActivity a, int i) {
        return ((ViewGroup) a.findViewById(R.id.downloads_list)).getChildAt(i);
    }

    /**
     * Idles so a pending dialog is shown and then presses OK on the latest one. It returns the
     * dialog so its message can be checked, and it throws a NullPointerException if no dialog was
     * shown.
     */
    static Dialog confirm() {
        shadowOf(Looper.getMainLooper()).idle();
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.dlg_ok).performClick();
        return d;
    }

    @Test
    public void listsFiltersOpensSharesInstallsDeletesAndClears() throws Exception {
        File dir = app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        saved(dir, "notes.pdf", 3, "application/pdf");
        saved(dir, "pic.png", 2048, "image/png");
        // 5 << 20 is 5,242,880 bytes, shown as "5.0 MB". For a finished download the row shows the
        // total size even though the bytes-so-far count is 0.
        long apk = download("tool.apk", "application/vnd.android.package-archive", STATUS_SUCCESSFUL, 0, 5 << 20);
        // 512 << 10 = 524,288 of 1 << 20 = 1,048,576 bytes gives the running text "512.0 KB / 1.0
        // MB".
        long clip = download("clip.mp4", "video/mp4", STATUS_RUNNING, 512 << 10, 1 << 20);
        long movie = download("movie.mp4", "video/mp4", STATUS_SUCCESSFUL, 1536, 1536);

        DownloadsActivity a = EnginesActivityTest.fromSettings(R.id.row_downloads, DownloadsActivity.class);
        // Entries are listed newest first, whether they came from the system or were saved: movie,
        // clip, tool, then pic and notes. The package row gets the install label instead of the
        // open label.
        assertEquals(Arrays.asList("movie.mp4|1.5 KB|打开", "clip.mp4|下载中 · 512.0 KB / 1.0 MB|打开",
                "tool.apk|5.0 MB|安装", "pic.png|2.0 KB|打开", "notes.pdf|3 B|打开"), rows(a));
        // The video tab keeps the unfinished clip as well as the finished movie.
        assertEquals(Arrays.asList("movie.mp4|1.5 KB|打开", "clip.mp4|下载中 · 512.0 KB / 1.0 MB|打开"), tab(a, 2));

        // Tapping a finished video row starts MediaActivity with the URI the DownloadManager gives
        // for that id.
        row(a, 0).performClick();
        Intent play = shadowOf(a).getNextStartedActivity();
        assertEquals(MediaActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(dm.getUriForDownloadedFile(movie), play.getData());

        assertEquals(5, tab(a, 0).size());
        // Row 4 of the all tab is notes.pdf. Its action button opens it with ACTION_VIEW, using a
        // FileProvider URI under the "saved" path and the stored type.
        row(a, 4).findViewById(R.id.dl_action).performClick();
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals("content://com.velsalix.browser.fileprovider/saved/notes.pdf", view.getDataString());

        // With no app able to receive ACTION_SEND for image/png, sharing only shows a toast. After
        // one receiver is registered, sharing starts a chooser that wraps SEND with the
        // FileProvider stream URI.
        row(a, 3).findViewById(R.id.dl_share).performClick();
        assertEquals("手机上没有可以接收分享的应用", ShadowToast.getTextOfLatestToast());
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = "com.example.chat";
        ri.activityInfo.name = "com.example.chat.Send";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/png"), ri);
        row(a, 3).findViewById(R.id.dl_share).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("content://com.velsalix.browser.fileprovider/saved/pic.png",
                send.getParcelableExtra(Intent.EXTRA_STREAM).toString());

        // Without install permission, tapping the package row asks for confirmation and then opens
        // the unknown-sources settings page for this package. Once the permission is granted, the
        // action button starts the installer with the package type and the system URI.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        row(a, 2).performClick();
        confirm();
        Intent guard = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, guard.getAction());
        assertEquals("package:com.velsalix.browser", guard.getDataString());
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        row(a, 2).findViewById(R.id.dl_action).performClick();
        Intent install = shadowOf(a).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(dm.getUriForDownloadedFile(apk), install.getData());

        // A long press followed by confirmation deletes the running clip: the shadow no longer
        // holds its request, and the list drops from 5 rows to 4.
        row(a, 1).performLongClick();
        confirm();
        assertEquals("已删除", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(dm).getRequest(clip));
        assertEquals(4, rows(a).size());

        a.findViewById(R.id.btn_clear_downloads).performClick();
        Dialog d = confirm();
        // The clear dialog states the number of rows it will remove (4 here) before anything is
        // deleted.
        assertEquals("确定要清空全部 4 条下载记录吗？\n下载的文件也会一起删除。", text(d.getWindow().getDecorView(), R.id.dlg_message));
        assertEquals(0, rows(a).size());
        assertEquals(View.VISIBLE, a.findViewById(R.id.downloads_empty).getVisibility());
        // After clearing, the list, the visible empty view and the store count all agree that
        // nothing is left.
        assertEquals(0, DownloadStore.count(app));
    }

    @Test
    public void sortsTypesIntoTabsAndFormatsSizeAndStatus() throws Exception {
        File dir = app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // Null and missing types are sorted into tabs by the file extension, case-insensitively.
        // readme.txt goes to the others tab, while "scan" has no extension and is sorted by its
        // image/jpeg type.
        saved(dir, "readme.txt", 10, null);
        saved(dir, "scan", 0, "image/jpeg");
        // A failed download shows the failure text instead of a size.
        download("photo.WebP", null, STATUS_FAILED, 0, 0);
        download("stream", "video/webm", STATUS_PENDING, 0, 0);
        // With a total of 0, a paused download shows its bytes so far: 2048 gives "2.0 KB".
        download("Clip.MKV", null, STATUS_PAUSED, 2048, 0);
        // A finished download with an unknown total falls back to bytes so far, so 1536 gives "1.5
        // KB".
        download("part.bin", null, STATUS_SUCCESSFUL, 1536, 0);
        // 3L << 30 = 3,221,225,472 bytes. The L keeps the shift in long range, because an int 3 <<
        // 30 would wrap to a negative number. The .APK extension wins over the image/png type, and
        // gigabytes are shown with two decimals.
        download("a.APK", "image/png", STATUS_SUCCESSFUL, 0, 3L << 30);

        DownloadsActivity a = EnginesActivityTest.fromSettings(R.id.row_downloads, DownloadsActivity.class);
        assertEquals(7, rows(a).size());
        assertEquals(Arrays.asList("photo.WebP|下载失败|打开", "scan|0 B|打开"), tab(a, 1));
        assertEquals(Arrays.asList("Clip.MKV|已暂停 · 2.0 KB|打开", "stream|等待下载|打开"), tab(a, 2));
        assertEquals(Arrays.asList("a.APK|3.00 GB|安装"), tab(a, 3));
        assertEquals(Arrays.asList("part.bin|1.5 KB|打开", "readme.txt|10 B|打开"), tab(a, 4));

        tab(a, 2);
        // In the video tab, row 0 is the paused Clip.MKV. An unfinished entry cannot be shared,
        // and tapping it shows a not-finished toast without starting anything.
        assertFalse(row(a, 0).findViewById(R.id.dl_share).isEnabled());
        row(a, 0).performClick();
        assertEquals("这个文件还没下载完", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void storeDropsGoneEntriesAndKeepsNewestFirst() throws Exception {
        // Downloads report 9 of 9 bytes. The two saved files share one path, so the second save
        // replaces the first record.
        long old = download("old.zip", null, STATUS_SUCCESSFUL, 9, 9);
        File f = saved(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "a.txt", 1, "text/plain");
        download("new.zip", null, STATUS_SUCCESSFUL, 9, 9);
        saved(f.getParentFile(), "a.txt", 2, "text/plain");
        List<String> names = new ArrayList<>();
        for (DownloadStore.Entry e : DownloadStore.visible(app)) names.add(e.name + " " + e.size);
        // The re-saved a.txt appears once, at the front, with its new 2-byte length, ahead of both
        // downloads.
        assertEquals(Arrays.asList("a.txt 2", "new.zip 9", "old.zip 9"), names);

        // Removing the system download and deleting the saved file leave only new.zip, both in
        // visible() and in count().
        dm.remove(old);
        f.delete();
        List<DownloadStore.Entry> left = DownloadStore.visible(app);
        assertEquals(1, left.size());
        assertEquals("new.zip", left.get(0).name);
        assertEquals(1, DownloadStore.count(app));
    }
}
