/*
 * Opens the about screen from the settings row and checks the version label, the email row and the
 * website row. The email row is clicked twice: with no app resolving SENDTO it only copies the
 * address and shows a toast, and after a mail app is registered it starts a SENDTO intent. The
 * website row opens the in-app browser with the address in the "url" extra.
 */
package com.velsalix.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 10. */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void versionEmailAndWebsite() {
        // Reached by clicking the about row in settings, through the shared helper in
        // EnginesActivityTest.
        AboutActivity a = EnginesActivityTest.fromSettings(R.id.row_about, AboutActivity.class);
        assertEquals("版本 1.0.10", ((TextView) a.findViewById(R.id.tv_about_version)).getText().toString());

        a.findViewById(R.id.row_about_email).performClick();
        // Running the main looper lets the posted clipboard write and toast happen before the
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
        // No app handles mailto yet, so no activity may start.
        assertNull(shadowOf(a).getNextStartedActivity());
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("feedback@mail.example", cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("已复制邮箱：feedback@mail.example", ShadowToast.getTextOfLatestToast());

        // Registers a resolver entry for exactly this mailto intent, so the package manager now
        // reports a mail app.
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "com.example.mail";
        mail.activityInfo.name = "com.example.mail.Compose";
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:feedback@mail.example")), mail);
        a.findViewById(R.id.row_about_email).performClick();
        Intent sent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sent.getAction());
        assertEquals("mailto:feedback@mail.example", sent.getDataString());

        a.findViewById(R.id.row_about_site).performClick();
        Intent site = shadowOf(a).getNextStartedActivity();
        // The site opens inside this app's BrowserActivity and not in an external browser.
        assertEquals(BrowserActivity.class.getName(), site.getComponent().getClassName());
        assertEquals("https://site.example", site.getStringExtra("url"));
    }
}
