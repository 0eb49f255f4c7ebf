/*
 * Drives the login-saving bridge that a BrowserActivity page exposes as window.QCForm, calling its
 * methods by reflection as page scripts would, and checks the FormBook store directly. page()
 * loads SITE and fires onPageFinished so the injected script is evaluated, then records the
 * per-page key parsed from that script in KEYS. qc and frame call bridge methods with that key or
 * with another one. The tests cover the save prompt and its masking, refusal of calls with a wrong
 * key or host, incognito mode, and how stored entries merge.
 */
package com.velsalix.browser;

import static com.velsalix.browser.BrowserActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Job 24 (form fill) and the rules of FormFill / FormBook. */
@RunWith(RobolectricTestRunner.class)
public class FormFillTest {
    static final String SITE = "https://login.example.com/in";
    static final String HOST = "login.example.com";
    final Context app = RuntimeEnvironment.getApplication();
    /** The key each page's injected script was given. */
    static final Map<BrowserActivity, String> KEYS = new HashMap<>();

    static BrowserActivity page() {
        BrowserActivity a = open(new Intent(RuntimeEnvironment.getApplication(), BrowserActivity.class).putExtra("url", SITE));
        WebView wv = a.findViewById(R.id.webview);
        shadowOf(wv).getWebViewClient().onPageFinished(wv, SITE);
        // The script's save call must pass K, the key every bridge call has to present.
        String js = shadowOf(wv).getLastEvaluatedJavascript();
        assertTrue(js.contains("window.QCForm.save(K,"));
        Matcher k = Pattern.compile("var K='([^']+)'").matcher(js);
        assertTrue(k.find());
        KEYS.put(a, k.group(1));
        return a;
    }

    /** The page script calling window.QCForm, as WebView does. */
    static String qc(BrowserActivity a, String method, String... args) throws Exception {
        return frame(a, KEYS.get(a), method, args);
    }

    /** A script in any frame of the page calling window.QCForm with the given key. */
    static String frame(BrowserActivity a, String key, String method, String... args) throws Exception {
        Object bridge = shadowOf((WebView) a.findViewById(R.id.webview)).getJavascriptInterface("QCForm");
        List<String> all = new ArrayList<>(Arrays.asList(args));
        all.add(0, key);
        // Invokes the first public method with a matching name, with the key prepended. The main
        // looper is then idled so any dialog or toast the call posts is in place before the caller
        // asserts.
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(method)) {
                Object r = m.invoke(bridge, all.toArray());
                idle(0);
                return (String) r;
            }
        }
        throw new AssertionError(method);
    }

    static int dialogs() {
        return ShadowDialog.getShownDialogs().size();
    }

    @Test
    public void saveFillAndClearLogin() throws Exception {
        BrowserActivity a = page();
        qc(a, "save", HOST, "alice", "pw123456", "");
        assertEquals("保存登录信息？", dlg(R.id.dlg_title).getText().toString());
        String msg = dlg(R.id.dlg_message).getText().toString();
        // Eight bullets stand for the eight-character password, and the plain value never appears
        // in the prompt.
        assertTrue(msg, msg.contains("账号：alice") && msg.contains("密码：••••••••\n") && !msg.contains("pw123456"));
        click(dlg(R.id.dlg_ok));
        assertEquals("已保存，下次自动填写", toast());

        BrowserActivity b = page();
        JSONObject o = new JSONObject(qc(b, "get", HOST));
        assertEquals("alice", o.getString("user"));
        assertEquals("pw123456", o.getString("pass"));
        // Another site's iframe sees window.QCForm too, but not the key handed to the page.
        int n0 = dialogs();
        assertEquals("", frame(b, "", "get", HOST));
        frame(b, "", "save", HOST, "eve", "evil1234", "");
        assertEquals(n0, dialogs());

        menu(b, "清除本站账号密码");
        assertTrue(dlg(R.id.dlg_message).getText().toString().contains(HOST));
        click(dlg(R.id.dlg_ok));
        assertEquals("已清除本站的登录信息", toast());
        assertFalse(FormBook.has(app, HOST));
        assertEquals("", new JSONObject(qc(b, "get", HOST)).getString("user"));

        // With incognito on, a stored entry is neither offered nor replaced: get returns an empty
        // string rather than JSON, and save shows no prompt.
        new Prefs(app).setIncognito(true);
        FormBook.save(app, HOST, "bob", "secret99", "");
        BrowserActivity c = page();
        int n = dialogs();
        qc(c, "save", HOST, "carol", "other123", "");
        assertEquals(n, dialogs());
        assertEquals("", qc(c, "get", HOST));
        assertEquals("bob", FormBook.get(app, HOST).user);
    }

    @Test
    public void savePromptRules() throws Exception {
        BrowserActivity a = page();
        int n = dialogs();
        // A host that differs from the page's and an empty password both give no prompt, and get
        // for the foreign host returns an empty string.
        qc(a, "save", "evil.example", "u", "pw123456", "");
        qc(a, "save", HOST, "u", "", "");
        assertEquals(n, dialogs());
        assertEquals("", qc(a, "get", "evil.example"));

        // With no user name, the phone number is shown as the account. The 3-character password
        // shows six bullets, the 8-character one above shows eight, and the 20-character one below
        // shows twelve, so the mask length is held to 6..12 rather than showing the real length.
        qc(a, "save", HOST, "", "abc", "13800000000");
        String msg = dlg(R.id.dlg_message).getText().toString();
        assertTrue(msg, msg.contains("账号：13800000000") && msg.contains("密码：••••••\n") && msg.contains("手机号：13800000000"));
        click(dlg(R.id.dlg_cancel));
        assertFalse(FormBook.has(app, HOST));
        // A second save right after the declined prompt shows nothing new, and the count stays at
        // n + 1.
        qc(a, "save", HOST, "u", "abcdefghijklmnopqrst", "");
        assertEquals(n + 1, dialogs());

        // Waiting just over five seconds lets the same credentials prompt again.
        Thread.sleep(5100);
        qc(a, "save", HOST, "u", "abcdefghijklmnopqrst", "");
        assertTrue(dlg(R.id.dlg_message).getText().toString().contains("密码：••••••••••••\n"));
        click(dlg(R.id.dlg_ok));
        BrowserActivity b = page();
        // Once saved, the same credentials under an uppercased host raise no prompt (the count
        // stays n + 2), while a changed password does.
        qc(b, "save", HOST.toUpperCase(), "u", "abcdefghijklmnopqrst", "");
        assertEquals(n + 2, dialogs());
        qc(b, "save", HOST, "u", "abcdefghijklmnopqrs", "");
        assertEquals(n + 3, dialogs());
    }

    @Test
    public void formBookMasksAndMerges() {
        assertEquals(HOST, FormBook.hostOf("HTTPS://Login.Example.COM/x?y=1"));
        assertEquals("", FormBook.hostOf("about:blank"));
        FormBook.save(app, HOST, "u1", "密码pw", "138");
        // The raw preference under h:<host> must hold neither the password nor its plain Base64
        // form.
        String raw = app.getSharedPreferences("qc_forms", Context.MODE_PRIVATE).getString("h:" + HOST, "");
        String plain = Base64.encodeToString("密码pw".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        assertFalse(raw, raw.isEmpty() || raw.contains("密码pw") || raw.contains(plain));
        // An empty user and a null phone keep the stored values, so only pass changes; the next
        // save shows that a null pass and an empty phone are kept as well.
        FormBook.save(app, HOST, "", "new", null);
        FormBook.Entry e = FormBook.get(app, HOST);
        assertEquals("u1|new|138", e.user + "|" + e.pass + "|" + e.phone);
        FormBook.save(app, HOST, "u2", null, "");
        e = FormBook.get(app, HOST);
        assertEquals("u2|new|138", e.user + "|" + e.pass + "|" + e.phone);
        // An unknown host gives an empty Entry, not null.
        assertTrue(FormBook.get(app, "other.example").isEmpty());
        FormBook.clear(app, HOST);
        assertFalse(FormBook.has(app, HOST));
    }
}
