/*
 * Resolves the app's launcher intent and checks that it lands on MainActivity with the version
 * label, a visible search field and the empty quick-access hint. It then draws the window's decor
 * view into a bitmap and writes it to target/launch.png. NATIVE graphics mode is set so the
 * drawing produces real pixels.
 */
package com.velsalix.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** Job 1, and the README's start command: the launcher's activity, drawn to target/launch.png. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void launcherOpensHomePage() throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(launch, 0);
        assertEquals(MainActivity.class.getName(), info.activityInfo.name);

        try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, launch).setup()) {
            MainActivity a = c.get();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("v1.0.10", ((TextView) a.findViewById(R.id.tv_version)).getText().toString());
            EditText search = a.findViewById(R.id.et_search);
            assertTrue(search.isShown());
            assertTrue(a.findViewById(R.id.quick_empty).isShown());

            View decor = a.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            // The path is relative to the working directory, so the target folder must already
            // exist; compress returning false fails the test.
            try (FileOutputStream out = new FileOutputStream("target/launch.png")) {
                assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
            }
        }
    }
}
