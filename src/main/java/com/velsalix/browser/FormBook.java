/*
 * Keeps per-site login details (account, password, phone) in a private preferences file, one
 * compact JSON string per host key. hostOf turns a URL into the lowercase host used in that key.
 * get reads and decodes an entry, save merges non-empty new fields over the stored ones, and clear
 * drops the key. The password goes through encode before storage and decode after reading; both
 * XOR each UTF-8 byte with MASK and use Base64, so each undoes the other.
 */
package com.velsalix.browser;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Base64;

import org.json.JSONObject;

/**
 * 账号密码簿：按网站主机保存账号/密码/手机号。
 *
 * <p>存储：SharedPreferences "qc_forms"，键 "h:" + 网站主机，值为紧凑 JSON：
 * {"u":用户名/账号,"p":混淆后的密码,"t":手机号}。字段缺省为空串。
 *
 * <p>密码混淆：用一个常量做异或 + Base64 存储。这<b>不是安全加密</b>（代码里有密钥），
 * 只是避免在偏好文件里明文出现。密码只留在本机。
 *
 * <p>写入是覆盖式的（开 {@code edit} → 写 → {@code apply}）。
 */
public final class FormBook {

    private static final String FILE = "qc_forms";
    /**
     * Every entry key is this prefix plus the lowercase host from hostOf, so get, save and clear
     * must receive the host in that form to reach the same entry.
     */
    private static final String K_PREFIX = "h:";
    /**
     * Both encode and decode XOR this onto each password byte; changing it makes already stored
     * passwords decode to different text.
     */
    private static final int MASK = 0x5B;

    private FormBook() {}

    private static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    /** 从完整 URL 取出小写主机名，失败返回空串（不影响页面）。 */
    public static String hostOf(String url) {
        if (url == null) return "";
        try {
            String h = Uri.parse(url).getHost();
            // A URL without a host, such as about:blank, yields null and so an empty string;
            // lowercasing lets Example.COM and example.com share one key.
            return h == null ? "" : h.toLowerCase();
        } catch (Throwable t) {
            return "";
        }
    }

    /** 取某网站已保存的账号/密码/手机号；不存在返回全空的 Entry。 */
    public static Entry get(Context c, String host) {
        // A missing host, a missing key or unparsable JSON all give an all-empty Entry, never
        // null, so callers can compare its fields directly.
        if (host == null || host.isEmpty()) return new Entry("", "", "");
        try {
            String raw = prefs(c).getString(K_PREFIX + host, "");
            if (raw == null || raw.isEmpty()) return new Entry("", "", "");
            JSONObject o = new JSONObject(raw);
            return new Entry(
                    o.optString("u", ""),
                    decode(o.optString("p", "")),
                    o.optString("t", ""));
        } catch (Throwable t) {
            return new Entry("", "", "");
        }
    }

    /** 是否已有该网站的账号密码（含手机号）。 */
    public static boolean has(Context c, String host) {
        return !FormBook.get(c, host).isEmpty();
    }

    /**
     * 保存/覆盖该网站的账号密码簿。字段传 null/空则保留原值：
     * 这样单独改手机号不会清空账号，单独改账号不会把手机号抹掉。
     */
    public static void save(Context c, String host, String user, String pass, String phone) {
        if (host == null || host.isEmpty()) return;
        Entry old = get(c, host);
        // Merge example: with stored user a and phone 138, save(host, "", "x", null) keeps a and
        // 138 and sets the password to x. No single field can be cleared this way; only clear
        // removes the whole entry.
        String u = user == null || user.isEmpty() ? old.user : user;
        String p = pass == null || pass.isEmpty() ? old.pass : pass;
        String t = phone == null || phone.isEmpty() ? old.phone : phone;
        try {
            JSONObject o = new JSONObject();
            o.put("u", u);
            o.put("p", encode(p));
            o.put("t", t);
            // The host's whole JSON value is replaced; apply updates the in-memory preferences at
            // once and writes to disk in the background.
            prefs(c).edit().putString(K_PREFIX + host, o.toString()).apply();
        } catch (Throwable e) {
            // 忽略
        }
    }

    /** 清除某网站的账号密码簿。 */
    public static void clear(Context c, String host) {
        if (host == null || host.isEmpty()) return;
        prefs(c).edit().remove(K_PREFIX + host).apply();
    }

    private static String encode(String s) {
        if (s == null || s.isEmpty()) return "";
        try {
            byte[] b = s.getBytes("UTF-8");
            for (int i = 0; i < b.length; i++) b[i] = (byte) (b[i] ^ MASK);
            return Base64.encodeToString(b, Base64.NO_WRAP);
        } catch (Throwable t) {
            return "";
        }
    }

    private static String decode(String s) {
        if (s == null || s.isEmpty()) return "";
        try {
            // Input that is not valid Base64 throws and is caught, so a damaged password reads
            // back empty while user and phone still load.
            byte[] b = Base64.decode(s, Base64.NO_WRAP);
            for (int i = 0; i < b.length; i++) b[i] = (byte) (b[i] ^ MASK);
            return new String(b, "UTF-8");
        } catch (Throwable t) {
            return "";
        }
    }

    /** 账号密码簿条目（field 可空串/null→""）。*/
    public static final class Entry {
        public final String user;
        public final String pass;
        public final String phone;

        /**
         * Nulls become empty strings, so isEmpty and the equality checks in FormFill.askSave need
         * no null handling.
         */
        Entry(String user, String pass, String phone) {
            this.user = user == null ? "" : user;
            this.pass = pass == null ? "" : pass;
            this.phone = phone == null ? "" : phone;
        }

        public boolean isEmpty() {
            return user.isEmpty() && pass.isEmpty() && phone.isEmpty();
        }

        /** 给 FormFill 注入用的紧凑 JSON：{"user":"","pass":"","phone":""}。*/
        public String toJson() {
            // Uses the long key names and the decoded password, unlike the stored form; the
            // injected script's data() treats an entry whose three fields are all empty as nothing
            // to fill.
            try {
                JSONObject o = new JSONObject();
                o.put("user", user);
                o.put("pass", pass);
                o.put("phone", phone);
                return o.toString();
            } catch (Throwable t) {
                return "{}";
            }
        }
    }
}
