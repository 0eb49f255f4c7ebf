/*
 * Checks Prefs under Robolectric: the search engine list keeps the current engine first and
 * survives into new Prefs instances, engine URL templates percent-encode the query, history is one
 * capped, newest-first list shared by every Prefs instance, and mini apps keep insertion order.
 * Each test builds Prefs over the same Application, so a second instance reads what the first one
 * wrote.
 */
package com.velsalix.browser;

import static org.junit.Assert.*;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rules under jobs 2-5: engines, history shared by all screens, mini apps. */
@RunWith(RobolectricTestRunner.class)
public class PrefsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Joins engine names in list order, e.g. "A,B,C", so one assertion checks both which engines
     * exist and their order.
     */
    private static String names(Prefs p) {
        List<String> n = new ArrayList<>();
        for (Prefs.SearchEngine e : p.getEngines()) n.add(e.name);
        return String.join(",", n);
    }

    @Test
    public void enginesCurrentFirstAddRemoveAndTemplates() {
        Prefs p = new Prefs(app);
        // A fresh Prefs starts with these three defaults, and the first one is current.
        assertEquals("百度,必应,Google", names(p));
        // The query is UTF-8 percent-encoded in form style: the two characters become their byte
        // escapes, the space becomes +, & becomes %26 and = becomes %3D.
        assertEquals("https://m.baidu.com/s?wd=%E4%BD%A0%E5%A5%BD+a%26b%3D", p.getCurrentEngine().buildUrl("你好 a&b="));
        p.addEngine("知乎", "https://www.zhihu.com/search?q=%s&t=%s");
        // Choosing index 3 moves the newly added engine to the front; the out-of-range index 9 and
        // the removal at -1 are both ignored, as the next check shows.
        p.setCurrentEngine(3);
        p.setCurrentEngine(9);
        p.removeEngine(-1);
        assertEquals("知乎,百度,必应,Google", names(new Prefs(app)));
        // Every %s in the template is replaced, so both the q and t parameters get x+y.
        assertEquals("https://www.zhihu.com/search?q=x+y&t=x+y", new Prefs(app).getCurrentEngine().buildUrl("x y"));
        // Index 2 in 知乎,百度,必应,Google is 必应, which moves to the front while the others keep their
        // relative order.
        p.setCurrentEngine(2);
        assertEquals("必应,知乎,百度,Google", names(p));
        // Removing all four entries does not leave an empty list: the defaults come back.
        for (int i = 0; i < 4; i++) p.removeEngine(0);
        assertEquals("百度,必应,Google", names(p));

        assertEquals("https://cn.bing.com/search?q=a+b%2Fc%25", Engine.BING.buildUrl("a b/c%"));
        assertEquals(Engine.GOOGLE, Engine.fromKey("google"));
        // Null and unknown keys both fall back to BAIDU.
        assertEquals(Engine.BAIDU, Engine.fromKey(null));
        assertEquals(Engine.BAIDU, Engine.fromKey("yahoo"));
    }

    @Test
    public void historyIsOneListForAllScreensNewestFirstCappedAt20() throws Exception {
        Prefs home = new Prefs(app), browser = new Prefs(app);
        assertTrue(home.getHistory().isEmpty());
        // These are 22 adds from the other instance. The cap keeps T21 down to T2, so s0 and s1
        // are dropped, and the home instance sees the result at once.
        for (int i = 0; i < 22; i++) browser.addHistory("T" + i, "https://s" + i + ".example/");
        List<Prefs.HistoryItem> h = home.getHistory();
        assertEquals(20, h.size());
        assertEquals("T21", h.get(0).title);
        assertEquals("https://s2.example/", h.get(19).url);

        // Re-adding a URL already in the list moves it to the front under the new title instead of
        // adding a copy, so the size stays 20 and s2 is still last.
        browser.addHistory("again", "https://s10.example/");
        h = home.getHistory();
        assertEquals(20, h.size());
        assertEquals("again", h.get(0).title);
        for (int i = 1; i < 20; i++) assertNotEquals("https://s10.example/", h.get(i).url);
        assertEquals("https://s2.example/", h.get(19).url);

        browser.addHistoryAsync("async", "https://async.example/");
        // The async add lands later, so this polls up to 200 times at 20 ms (4 s) for it to reach
        // the front.
        for (int i = 0; i < 200 && !home.getHistory().get(0).title.equals("async"); i++) Thread.sleep(20);
        assertEquals("async", home.getHistory().get(0).title);

        browser.clearHistory();
        assertTrue(home.getHistory().isEmpty());
        // Incognito set through one instance stops both sync and async adds from another; the 100
        // ms sleep gives the async add time to run before the check.
        home.setIncognito(true);
        browser.addHistory("x", "https://x.example/");
        browser.addHistoryAsync("y", "https://y.example/");
        Thread.sleep(100);
        assertTrue(new Prefs(app).getHistory().isEmpty());
    }

    @Test
    public void miniAppsKeepOrderAndRemoveByIndex() {
        Prefs p = new Prefs(app);
        p.addMiniApp("A 站", "https://a.example/?q=1&r=2");
        p.addMiniApp("B", "https://b.example");
        p.addMiniApp("C", "https://c.example");
        // Index 1 removes B; index 5 is out of range and changes nothing.
        p.removeMiniApp(1);
        p.removeMiniApp(5);
        List<Prefs.MiniApp> m = new Prefs(app).getMiniApps();
        assertEquals(2, m.size());
        assertEquals("A 站", m.get(0).name);
        assertEquals("https://a.example/?q=1&r=2", m.get(0).url);
        assertEquals("C", m.get(1).name);
    }
}
