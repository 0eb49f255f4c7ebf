/*
 * Search engines with a stored key, a display label and a URL template; a saved key maps back to
 * an engine, and a query is URL-encoded and substituted into the template.
 */
package com.velsalix.browser;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 搜索引擎定义；模板里用 %s 占位查询词。
 */
public enum Engine {

    BAIDU("baidu", "百度",
            "https://m.baidu.com/s?wd=%s"),
    BING("bing", "必应",
            "https://cn.bing.com/search?q=%s"),
    GOOGLE("google", "Google",
            "https://www.google.com/search?q=%s");

    public final String key;
    public final String label;
    public final String template;

    Engine(String key, String label, String template) {
        this.key = key;
        this.label = label;
        this.template = template;
    }

    /** 把查询词 URL 编码后填进模板，得到可直接加载的搜索结果页地址。 */
    public String buildUrl(String query) {
        String q;
        try {
            // Spaces become "+" and non-ASCII text becomes UTF-8 percent escapes, so "a b" gives
            // "a+b".
            q = URLEncoder.encode(query, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            q = query;
        }
        // Replaces every "%s" in the template, not just the first.
        return template.replace("%s", q);
    }

    /** 按存储的 key 还原引擎，缺省返回百度。 */
    public static Engine fromKey(String key) {
        for (Engine e : values()) {
            if (e.key.equals(key)) return e;
        }
        // A null or unrecognized key falls back to BAIDU.
        return BAIDU;
    }
}
