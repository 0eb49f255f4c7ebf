/*
 * Tests the update path under Robolectric against a local feed started by UpdateFeedServer. feed()
 * serves one version and points the stored feed URL at it, launch() starts MainActivity so its
 * automatic check runs, and await() polls with the main looper idled until a condition holds. The
 * first test follows an offered update through the dialog, the DownloadManager request, the
 * completion broadcast, the unknown-sources settings step and the installer intent. The second
 * covers skipping a version, manual checks, a version equal to the installed one, the settings row
 * and an unreachable feed.
 */
package com.velsalix.browser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.MenuItem;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.velsalix.browser.stubs.UpdateFeedServer;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** Job 12: update feed (stubs/UpdateFeedServer) -> dialog -> download -> installer; the checker's rules. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    @Before
    public void freshRoots() throws Exception {
        FileActivityTest.freshProcess();
    }

    private final Application app = RuntimeEnvironment.getApplication();

    private HttpServer feed(int code) throws Exception {
        // Version code and name go together, e.g. feed(11) offers 1.0.11; port 0 picks a free
        // port.
        HttpServer s = UpdateFeedServer.start(0, code, "1.0." + code, "修复了一些问题", "2025-01-01 10:00", null);
        // commit() writes synchronously, so a check started right after already reads this URL.
        app.getSharedPreferences("qc_browser", Context.MODE_PRIVATE).edit().putString(UpdateChecker.KEY_FEED_URL,
                "http://127.0.0.1:" + s.getAddress().getPort() + "/update.json").commit();
        return s;
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 300 polls of 20 ms (about 6 s), idling the main looper so posted callbacks run;
        // the final assert makes a timeout fail the test.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static Dialog updateDialog() throws InterruptedException {
        // Requiring upd_title keeps some other latest dialog from being taken for the update
        // dialog.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.upd_title) != null);
        return ShadowDialog.getLatestDialog();
    }

    private static UpdateChecker.Info check(MainActivity a, boolean manual) throws InterruptedException {
        AtomicReference<Object> out = new AtomicReference<>();
        // A null result is stored as "none", so await can tell a finished check with nothing new
        // from one still pending.
        UpdateChecker.check(a, manual, info -> out.set(info == null ? "none" : info));
        await(() -> out.get() != null);
        return out.get() instanceof UpdateChecker.Info ? (UpdateChecker.Info) out.get() : null;
    }

    private static ActivityController<MainActivity> launch() {
        Context c = RuntimeEnvironment.getApplication();
        // Returned as a controller so tests can pause and resume the activity and close it through
        // try-with-resources.
        return Robolectric.buildActivity(MainActivity.class,
                c.getPackageManager().getLaunchIntentForPackage(c.getPackageName())).setup();
    }

    @Test
    public void autoCheckOffersUpdateThatDownloadsAndInstalls() throws Exception {
        HttpServer s = feed(11);
        try (ActivityController<MainActivity> c = launch()) {
            MainActivity a = c.get();
            // Version 11 is newer than the installed one, so the check on launch shows the dialog
            // without being asked.
            Dialog d = updateDialog();
            assertEquals("发现新版本 1.0.11", ((TextView) d.findViewById(R.id.upd_title)).getText().toString());
            assertEquals("修复了一些问题", ((TextView) d.findViewById(R.id.upd_message)).getText().toString());
            d.findViewById(R.id.upd_ok).performClick();
            shadowOf(Looper.getMainLooper()).idle();

            DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
            ShadowDownloadManager sdm = shadowOf(dm);
            // Accepting enqueues exactly one download, for the APK URL from the feed, named after
            // the app and the version.
            assertEquals(1, sdm.getRequestCount());
            DownloadStore.Entry e = DownloadStore.visible(app).get(0);
            DownloadManager.Request req = sdm.getRequest(e.id);
            assertEquals("http://127.0.0.1:" + s.getAddress().getPort() + "/app.apk", shadowOf(req).getUri().toString());
            assertEquals("青橙浏览器-1.0.11.apk", e.name);

            // Marks the download finished and sends the completion broadcast to this package, as
            // the system would.
            shadowOf(req).setStatus(DownloadManager.STATUS_SUCCESSFUL);
            app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .setPackage(app.getPackageName()).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, e.id));
            shadowOf(Looper.getMainLooper()).idle();
            // no install permission yet: guide to the unknown-sources setting first
            ShadowDialog.getLatestDialog().findViewById(R.id.dlg_ok).performClick();
            Intent guide = shadowOf(a).getNextStartedActivity();
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, guide.getAction());
            assertEquals("package:" + app.getPackageName(), guide.getDataString());

            // With install permission granted, returning to the activity continues on to the
            // installer by itself.
            shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
            c.pause().resume();
            Intent install = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            // The installer gets the APK MIME type and a data URI.
            assertEquals("application/vnd.android.package-archive", install.getType());
            assertNotNull(install.getData());
        } finally {
            s.stop(0);
        }
    }

    @Test
    public void skipManualNothingNewerAndStoppedServer() throws Exception {
        HttpServer s = feed(11);
        try (ActivityController<MainActivity> c = launch()) {
            MainActivity a = c.get();
            // Choosing never skips version 1.0.11.
            updateDialog().findViewById(R.id.upd_never).performClick();
            assertNull(check(a, false));                       // skipped: not on auto
            UpdateChecker.Info info = check(a, true);           // but offered on manual
            assertEquals(11, info.code);
            assertEquals("1.0.11", info.name);
            assertTrue(info.apkUrl.endsWith("/app.apk"));
            s.stop(0);

            // Code 10 matches the installed version, so even a manual check finds nothing.
            s = feed(10);                                      // same as installed
            assertNull(check(a, true));
            // Item 0 of the more menu is settings, whose update row runs a manual check.
            a.findViewById(R.id.btn_more).performClick();
            PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
            MenuItem settings = menu.getMenu().getItem(0);
            assertEquals("设置", settings.getTitle().toString());
            shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(settings);
            Dialog before = ShadowDialog.getLatestDialog();
            a.findViewById(R.id.row_update).performClick();
            await(() -> "暂时没有新版本".equals(ShadowToast.getTextOfLatestToast()));
            // When nothing is newer, only a toast appears: the latest dialog is still the one from
            // before the tap.
            assertSame(before, ShadowDialog.getLatestDialog());

            s.stop(0);
            assertNull(check(a, true));                        // no server: null, no crash
            assertFalse(a.isFinishing());
        } finally {
            s.stop(0);
        }
    }
}
