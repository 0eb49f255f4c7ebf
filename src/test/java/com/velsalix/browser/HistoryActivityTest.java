/*
 * Checks the history screen reached from settings: entries added through Prefs appear newest
 * first, tapping one opens it in BrowserActivity, and clearing after confirmation leaves only the
 * empty-state row. The list fills asynchronously, so until() polls it while running the main
 * looper.
 */
package com.velsalix.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 8. */
@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest {

    /**
     * Polls up to 200 times at 20 ms each, about four seconds in all, idling the main looper each
     * round. On timeout it returns quietly and leaves the next assertion to fail.
     */
    static void until(BooleanSupplier done) throws InterruptedException {
        for (int n = 0; n < 200 && !done.getAsBoolean(); n++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static String text(ViewGroup list, int i) {
        View v = list.getChildAt(i);
        while (v instanceof ViewGroup) v = ((ViewGroup) v).getChildAt(((ViewGroup) v).getChildCount() - 1);
        return ((TextView) v).getText().toString();
    }

    @Test
    public void listsNewestFirstOpensAndClears() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        new Prefs(app).addHistory("甲", "https://a.example/");
        new Prefs(app).addHistory("乙", "https://b.example/");
        HistoryActivity a = EnginesActivityTest.fromSettings(R.id.row_history, HistoryActivity.class);
        ViewGroup list = a.findViewById(R.id.history_list);
        until(() -> list.getChildCount() > 0);
        // Two entries give three children, with the newer URL at index 0 and the older at index 2.
        assertEquals(3, list.getChildCount());
        assertEquals("https://b.example/", text(list, 0));
        assertEquals("https://a.example/", text(list, 2));

        // Tapping the older row must start BrowserActivity with that row's URL.
        list.getChildAt(2).performClick();
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("https://a.example/", open.getStringExtra("url"));

        a.findViewById(R.id.btn_clear_all).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> list.getChildCount() == 1);
        assertEquals("还没有浏览记录", text(list, 0));
        assertEquals("已清空", ShadowToast.getTextOfLatestToast());
        assertTrue(new Prefs(app).getHistory().isEmpty());
    }
}
