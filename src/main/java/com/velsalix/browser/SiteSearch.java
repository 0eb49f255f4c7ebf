/*
 * Turns a site the user typed into a search template containing %s. hostOf cuts the input down to
 * a validated lowercase host. toTemplate keeps a template the user wrote, maps known domains and
 * their subdomains to fixed result pages, or falls back to a /search?q=%s path. build fills in a
 * query that is already encoded. Input with no valid host gives "" throughout.
 */
package com.velsalix.browser;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * 把用户填的网站网址（如 www.douyin.com、douyin.com）变成带 %s 的搜索模板。
 * 常用网站用它们自己的搜索结果页，其他网站用 https://<host>/search?q=%s。
 * 填的网址里已有 %s 时，就是用户自己写好的模板，原样保留（没写协议补 https://）。
 */
public class SiteSearch {

    // 主域名 -> 该站真实的搜索页
    private static final String[][] KNOWN = {
            {"zhihu.com", "https://www.zhihu.com/search?type=content&q=%s"},
            {"taobao.com", "https://s.taobao.com/search?q=%s"},
            {"bilibili.com", "https://search.bilibili.com/all?keyword=%s"},
            {"douyin.com", "https://www.douyin.com/search/%s"},
    };

    /**
     * At least two dot-separated labels of lowercase letters, digits and inner hyphens, so
     * "localhost" and "a_b.com" are both rejected.
     */
    private static final Pattern HOST = Pattern.compile(
            "([a-z0-9]([a-z0-9-]*[a-z0-9])?\\.)+[a-z0-9]([a-z0-9-]*[a-z0-9])?");

    /** 搜索模板，含 %s；填的东西拿不出网站域名时返回 ""。 */
    public static String toTemplate(String site) {
        String host = hostOf(site);
        if (host.isEmpty()) return "";
        String typed = site.trim();
        if (typed.contains("%s")) return typed.contains("://") ? typed : "https://" + typed;
        for (String[] k : KNOWN) {
            // The leading dot lets "m.zhihu.com" match while "notzhihu.com" does not.
            if (host.equals(k[0]) || host.endsWith("." + k[0])) return k[1];
        }
        return "https://" + host + "/search?q=%s";
    }

    /** 模板里填入已编码的关键词；模板为空时返回 ""。 */
    public static String build(String site, String encodedQuery) {
        // replace on an empty template still gives "", so an invalid site yields "" here too.
        return toTemplate(site).replace("%s", encodedQuery);
    }

    // 去掉协议、账号、端口、路径、参数，只留 host
    private static String hostOf(String site) {
        if (site == null) return "";
        String s = site.trim().toLowerCase(Locale.ROOT);
        int scheme = s.indexOf("://");
        if (scheme >= 0) s = s.substring(scheme + 3);
        for (char c : new char[]{'/', '?', '#'}) {
            int i = s.indexOf(c);
            if (i >= 0) s = s.substring(0, i);
        }
        int at = s.lastIndexOf('@');
        if (at >= 0) s = s.substring(at + 1);
        int colon = s.indexOf(':');
        if (colon >= 0) s = s.substring(0, colon);
        // A trailing root dot, as in "example.com.", is dropped before matching.
        if (s.endsWith(".")) s = s.substring(0, s.length() - 1);
        return HOST.matcher(s).matches() ? s : "";
    }
}
