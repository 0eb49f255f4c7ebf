/*
 * Tests the search-engine settings screen and the template rules in SiteSearch. fromSettings,
 * which other test classes also use, grants the notification permission, starts MainActivity,
 * clicks a settings row and checks that the started intent targets the expected class. It then
 * builds that class from the same intent. The tests drive the add and delete dialogs through
 * ShadowDialog and read engines back through new Prefs instances, so each assertion checks stored
 * state as well as the views.
 */
package com.velsalix.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 7 and the engine/site template rules. */
@RunWith(RobolectricTestRunner.class)
public class EnginesActivityTest {
    /**
     * Q is the percent-encoded sample query that each preview ends with; buildUrl produces the
     * same text for the sample query used in the first test.
     */
    static final String Q = "%E9%9D%92%E6%A9%99%E6%B5%8F%E8%A7%88%E5%99%A8";

    /**
     * Runs the tasks posted to the main looper, which is needed after clicks that show or dismiss
     * dialogs.
     */
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** A screen as the settings row starts it (notifications granted, so no permission request). */
    static <T extends Activity> T fromSettings(int row, Class<T> c) {
        // The permission is granted before MainActivity starts, so no permission request
        // interrupts the flow.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        m.findViewById(row).performClick();
        Intent i = shadowOf(m).getNextStartedActivity();
        // Fails early if the row opens some other screen.
        assertEquals(c.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(c, i).setup().get();
    }

    static String text(View v, int id) { return ((TextView) v.findViewById(id)).getText().toString(); }

    /**
     * The cast holds only while the add button shows an androidx AlertDialog; getButton below
     * depends on that type.
     */
    static AlertDialog addDialog(EnginesActivity a) {
        a.findViewById(R.id.btn_add_engine).performClick();
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void switchesAddsAndDeletesEngines() {
        EnginesActivity a = fromSettings(R.id.row_engine, EnginesActivity.class);
        ViewGroup cur = a.findViewById(R.id.current_container), list = a.findViewById(R.id.engines_list);
        // The current container holds only the current engine: its badge is shown and its
        // use/delete buttons are hidden.
        View top = cur.getChildAt(0);
        assertEquals("百度", text(top, R.id.eng_name));
        assertEquals(View.VISIBLE, top.findViewById(R.id.eng_badge).getVisibility());
        assertEquals(View.GONE, top.findViewById(R.id.eng_btn_row).getVisibility());
        // The list holds the two other built-in engines, and built-in engines have no delete
        // button.
        assertEquals(2, list.getChildCount());
        assertEquals("必应", text(list.getChildAt(0), R.id.eng_name));
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.btn_delete_engine).getVisibility());

        // Using an engine moves it into the current container, stores it as current and confirms
        // with a toast.
        list.getChildAt(0).findViewById(R.id.btn_use_engine).performClick();
        assertEquals("必应", text(cur.getChildAt(0), R.id.eng_name));
        assertEquals("必应", new Prefs(a).getCurrentEngine().name);
        assertEquals("已切换到「必应」", ShadowToast.getTextOfLatestToast());

        AlertDialog d = addDialog(a);
        // A template button fills the fields, and the preview shows the filled URL ending in Q.
        d.findViewById(R.id.btn_tpl_zhihu).performClick();
        String zhihu = "https://www.zhihu.com/search?type=content&q=" + Q;
        assertEquals("预览：\n" + zhihu, text(d.getWindow().getDecorView(), R.id.tv_engine_preview));
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(d.isShowing());
        // Saving appends the engine at index 3 of the stored list, after the three built-ins. The
        // list view shows it at child 2, because the current engine is not part of that list.
        Prefs.SearchEngine added = new Prefs(a).getEngines().get(3);
        assertEquals("知乎", added.name);
        assertEquals(zhihu, added.buildUrl("青橙浏览器"));
        View row = list.getChildAt(2);
        assertEquals("知乎", text(row, R.id.eng_name));
        assertEquals(View.VISIBLE, row.findViewById(R.id.btn_delete_engine).getVisibility());

        // Deleting asks for confirmation naming the engine. After OK, both the view and the stored
        // list are back to their earlier sizes.
        row.findViewById(R.id.btn_delete_engine).performClick();
        idle();
        Dialog c = ShadowDialog.getLatestDialog();
        assertEquals("确定要删除「知乎」吗？", text(c.getWindow().getDecorView(), R.id.dlg_message));
        c.findViewById(R.id.dlg_ok).performClick();
        idle();
        assertEquals(2, list.getChildCount());
        assertEquals(3, new Prefs(a).getEngines().size());
    }

    @Test
    public void addDialogTemplatesPreviewAndChecks() {
        EnginesActivity a = fromSettings(R.id.row_engine, EnginesActivity.class);
        AlertDialog d = addDialog(a);
        View v = d.getWindow().getDecorView();
        EditText name = v.findViewById(R.id.et_engine_name), url = v.findViewById(R.id.et_engine_url);
        // Before any input, the preview shows placeholder text.
        assertEquals("填好网址后，这里会显示搜索效果预览", text(v, R.id.tv_engine_preview));
        int[] buttons = {R.id.btn_tpl_zhihu, R.id.btn_tpl_taobao, R.id.btn_tpl_bilibili, R.id.btn_tpl_douyin};
        String[] urls = {"https://www.zhihu.com/search?type=content&q=", "https://s.taobao.com/search?q=",
                "https://search.bilibili.com/all?keyword=", "https://www.douyin.com/search/"};
        // Each of the four template buttons yields its prefix plus Q. One of them puts the query
        // in the path instead of a parameter.
        for (int i = 0; i < 4; i++) {
            v.findViewById(buttons[i]).performClick();
            assertEquals("预览：\n" + urls[i] + Q, text(v, R.id.tv_engine_preview));
        }

        View save = d.getButton(AlertDialog.BUTTON_POSITIVE);
        // The checks run in order: a blank name (whitespace counts as blank), then a blank
        // address, then an address with spaces. Each failure keeps the dialog open and stores
        // nothing, so there are still 3 engines.
        name.setText(" ");
        save.performClick();
        assertEquals("请填写名称", ShadowToast.getTextOfLatestToast());
        name.setText("文档站");
        url.setText("  ");
        save.performClick();
        assertEquals("请填写网站网址", ShadowToast.getTextOfLatestToast());
        url.setText("news example com/%s");
        save.performClick();
        assertEquals("网址格式不对，检查一下", ShadowToast.getTextOfLatestToast());
        assertTrue(d.isShowing());
        assertEquals(3, new Prefs(a).getEngines().size());

        // An address without %s is reduced to a lowercased scheme and host. User info, port, path,
        // query and fragment are dropped, and "/search?q=%s" is appended. The stored template
        // keeps %s, and only the preview fills it in.
        url.setText("HTTPS://me@Docs.Example.org:8443/a?b#c");
        assertEquals("预览：\nhttps://docs.example.org/search?q=" + Q, text(v, R.id.tv_engine_preview));
        save.performClick();
        assertEquals("已添加到备选引擎", ShadowToast.getTextOfLatestToast());
        assertEquals("https://docs.example.org/search?q=%s", new Prefs(a).getEngines().get(3).url);

        // An address that already holds %s is the user's own template: its path and query stay.
        d = addDialog(a);
        v = d.getWindow().getDecorView();
        ((EditText) v.findViewById(R.id.et_engine_name)).setText("菜谱库");
        ((EditText) v.findViewById(R.id.et_engine_url)).setText("recipes.example.net/find?term=%s&lang=zh");
        assertEquals("预览：\nhttps://recipes.example.net/find?term=" + Q + "&lang=zh", text(v, R.id.tv_engine_preview));
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("https://recipes.example.net/find?term=%s&lang=zh", new Prefs(a).getEngines().get(4).url);
        ((ViewGroup) a.findViewById(R.id.engines_list)).getChildAt(3).findViewById(R.id.btn_use_engine).performClick();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) home.findViewById(R.id.et_search)).setText("tofu soup");
        home.findViewById(R.id.btn_search).performClick();
        assertEquals("https://recipes.example.net/find?term=tofu+soup&lang=zh",
                shadowOf(home).getNextStartedActivity().getStringExtra("url"));
        // Surrounding spaces are trimmed, and a given http scheme is kept.
        assertEquals("http://a.example/s?q=%s", SiteSearch.toTemplate(" http://a.example/s?q=%s "));
        assertEquals("https://news.example.com/search?q=%s", SiteSearch.toTemplate("news.example.com"));

        // A host that only contains a template site's name gets the default search path, not that
        // site's template.
        assertEquals("https://notzhihu.com/search?q=%s", SiteSearch.toTemplate("notzhihu.com"));
        assertEquals("https://www.douyin.com/search/a%20b", SiteSearch.build("douyin.com/", "a%20b"));
        // Each bad input gives an empty string from both methods; the input is passed as the
        // assertion message so a failure names it.
        for (String bad : new String[]{null, "", "localhost", "a b.com", "-x.com", "http://", "%s", "not a site"}) {
            assertEquals(bad, "", SiteSearch.toTemplate(bad));
            assertEquals(bad, "", SiteSearch.build(bad, "x"));
        }
    }
}
