package com.velsalix.browser;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

public class Prefs {

    private static final String FILE = "qc_browser";
    private static final java.util.concurrent.ExecutorService IO =
            java.util.concurrent.Executors.newSingleThreadExecutor();
    private final Context context;

    private static final String K_ENGINE = "engine";
    private static final String K_CUSTOM_ENGINES = "custom_engines";
    private static final String K_INCOGNITO = "incognito";
    private static final String K_SHOW_RECENT = "show_recent";
    private static final String K_DESKTOP = "desktop_mode";
    private static final String K_FLOAT_BTN = "float_button";
    private static final String K_FLOAT_ALPHA = "float_alpha";
    private static final String K_BACK_REFRESH = "back_refresh";
    private static final String K_FULLSCREEN = "fullscreen_mode";
    private static final String K_AUTO_UPDATE = "auto_update";
    private static final String K_FLOAT_SIDE = "float_side";
    private static final String K_FLOAT_Y = "float_y";
    private static final String K_ENGINES = "engines";
    private static final String K_HISTORY = "history";
    private static final String RS = "\u0001";
    private static final String FS = "\u0002";

    private final SharedPreferences sp;

    public static final String ACTION_DESKTOP_MODE_CHANGED =
            "com.velsalix.browser.DESKTOP_MODE_CHANGED";

    /** One history cache for the one preference file, whichever screen's Prefs reads or writes it. */
    private static volatile List<HistoryItem> historyCache;
    private static SharedPreferences historyCacheOwner;

    public Prefs(Context context) {
        this.context = context.getApplicationContext();
        this.sp = this.context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
        synchronized (Prefs.class) {
            if (historyCacheOwner != sp) { historyCacheOwner = sp; historyCache = null; }
        }
    }

    public static class SearchEngine {
        public final String name;
        public final String url;
        public SearchEngine(String name, String url) {
            this.name = name; this.url = url;
        }
        public String buildUrl(String query) {
            try {
                return url.replace("%s", java.net.URLEncoder.encode(query, "UTF-8"));
            } catch (Exception e) {
                return url.replace("%s", query);
            }
        }
    }

    public List<SearchEngine> getEngines() {
        ensureEngines();
        List<SearchEngine> list = new ArrayList<>();
        String s = sp.getString(K_ENGINES, "");
        if (s == null || s.isEmpty()) return list;
        for (String item : s.split(RS)) {
            if (item.isEmpty()) continue;
            String[] p = item.split(FS);
            if (p.length >= 2) list.add(new SearchEngine(p[0], p[1]));
        }
        return list;
    }

    public SearchEngine getCurrentEngine() {
        List<SearchEngine> list = getEngines();
        if (list.isEmpty()) return new SearchEngine(Engine.BAIDU.label, Engine.BAIDU.template);
        return list.get(0);
    }

    public void setCurrentEngine(int index) {
        List<SearchEngine> list = getEngines();
        if (index < 0 || index >= list.size()) return;
        list.add(0, list.remove(index));
        saveEngines(list);
    }

    public void addEngine(String name, String url) {
        List<SearchEngine> list = getEngines();
        list.add(new SearchEngine(name, url));
        saveEngines(list);
    }

    public void removeEngine(int index) {
        List<SearchEngine> list = getEngines();
        if (index < 0 || index >= list.size()) return;
        list.remove(index);
        saveEngines(list);
    }

    private void saveEngines(List<SearchEngine> list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            SearchEngine e = list.get(i);
            if (i > 0) sb.append(RS);
            sb.append(e.name).append(FS).append(e.url);
        }
        sp.edit().putString(K_ENGINES, sb.toString()).apply();
    }

    private void ensureEngines() {
        String s = sp.getString(K_ENGINES, "");
        if (s != null && !s.isEmpty()) return;
        List<SearchEngine> list = new ArrayList<>();
        Engine current = Engine.fromKey(sp.getString(K_ENGINE, Engine.BAIDU.key));
        list.add(new SearchEngine(current.label, current.template));
        for (Engine e : Engine.values()) {
            if (e != current) list.add(new SearchEngine(e.label, e.template));
        }
        for (SearchEngine custom : getLegacyCustomEngines()) {
            list.add(custom);
        }
        saveEngines(list);
    }

    private List<SearchEngine> getLegacyCustomEngines() {
        List<SearchEngine> list = new ArrayList<>();
        String s = sp.getString(K_CUSTOM_ENGINES, "");
        if (s == null || s.isEmpty()) return list;
        for (String item : s.split(RS)) {
            if (item.isEmpty()) continue;
            String[] p = item.split(FS);
            if (p.length >= 2) list.add(new SearchEngine(p[0], p[1]));
        }
        return list;
    }

    public boolean isIncognito() {
        return sp.getBoolean(K_INCOGNITO, false);
    }

    public void setIncognito(boolean incognito) {
        sp.edit().putBoolean(K_INCOGNITO, incognito).apply();
    }

    public boolean isShowRecent() {
        return sp.getBoolean(K_SHOW_RECENT, false);
    }

    public void setShowRecent(boolean show) {
        sp.edit().putBoolean(K_SHOW_RECENT, show).apply();
    }

    public boolean isDesktopMode() {
        return sp.getBoolean(K_DESKTOP, false);
    }

    public void setDesktopMode(boolean desktop) {
        sp.edit().putBoolean(K_DESKTOP, desktop).apply();
        android.content.Intent i = new android.content.Intent(ACTION_DESKTOP_MODE_CHANGED);
        i.setPackage(context.getPackageName());
        context.sendBroadcast(i);
    }

    public boolean isFloatButtonShown() {
        return sp.getBoolean(K_FLOAT_BTN, true);
    }

    public void setFloatButtonShown(boolean show) {
        sp.edit().putBoolean(K_FLOAT_BTN, show).apply();
    }

    public int getFloatAlpha() {
        int a = sp.getInt(K_FLOAT_ALPHA, 100);
        if (a < 0) a = 0;
        if (a > 100) a = 100;
        return a;
    }

    public void setFloatAlpha(int alpha) {
        sp.edit().putInt(K_FLOAT_ALPHA, alpha).apply();
    }

    public boolean isBackRefreshMode() {
        return sp.getBoolean(K_BACK_REFRESH, false);
    }

    public void setBackRefreshMode(boolean on) {
        sp.edit().putBoolean(K_BACK_REFRESH, on).apply();
    }

    public boolean isFullscreenMode() {
        return sp.getBoolean(K_FULLSCREEN, false);
    }

    public void setFullscreenMode(boolean on) {
        sp.edit().putBoolean(K_FULLSCREEN, on).apply();
    }

    public boolean isAutoUpdate() {
        return sp.getBoolean(K_AUTO_UPDATE, true);
    }

    public void setAutoUpdate(boolean on) {
        sp.edit().putBoolean(K_AUTO_UPDATE, on).apply();
    }

    public int getFloatSide() {
        return sp.getInt(K_FLOAT_SIDE, 1);
    }

    public void setFloatSide(int side) {
        sp.edit().putInt(K_FLOAT_SIDE, side).apply();
    }

    public float getFloatYRatio() {
        float r = sp.getFloat(K_FLOAT_Y, 0.88f);
        if (r < 0.0f) r = 0.0f;
        if (r > 1.0f) r = 1.0f;
        return r;
    }

    public void setFloatYRatio(float ratio) {
        sp.edit().putFloat(K_FLOAT_Y, ratio).apply();
    }

    public static class HistoryItem {
        public final String title;
        public final String url;
        public final long time;
        public HistoryItem(String title, String url, long time) {
            this.title = title; this.url = url; this.time = time;
        }
    }

    public List<HistoryItem> getHistory() {
        synchronized (Prefs.class) {
            List<HistoryItem> cached = historyCache;
            if (cached != null) return cached;
            List<HistoryItem> list = new ArrayList<>();
            String s = sp.getString(K_HISTORY, "");
            if (s == null || s.isEmpty()) {
                historyCache = list;
                return list;
            }
            for (String item : s.split(RS)) {
                if (item.isEmpty()) continue;
                String[] p = item.split(FS);
                if (p.length >= 3) {
                    try {
                        list.add(new HistoryItem(p[0], p[1], Long.parseLong(p[2])));
                    } catch (NumberFormatException ignored) {}
                }
            }
            historyCache = list;
            return list;
        }
    }

    public void addHistory(String title, String url) {
        if (isIncognito()) return;
        List<HistoryItem> list = getHistory();
        List<HistoryItem> newList = new ArrayList<>();
        for (HistoryItem it : list) {
            if (!it.url.equals(url)) newList.add(it);
        }
        newList.add(0, new HistoryItem(title, url, System.currentTimeMillis()));
        while (newList.size() > 20) newList.remove(newList.size() - 1);
        saveHistory(newList);
    }

    public void addHistoryAsync(final String title, final String url) {
        if (isIncognito()) return;
        IO.execute(() -> addHistory(title, url));
    }

    public void clearHistory() {
        synchronized (Prefs.class) {
            sp.edit().putString(K_HISTORY, "").apply();
            historyCache = null;
        }
    }

    private void saveHistory(List<HistoryItem> list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            HistoryItem it = list.get(i);
            if (i > 0) sb.append(RS);
            sb.append(it.title).append(FS).append(it.url).append(FS).append(it.time);
        }
        // 先写再清缓存，且与读取互斥：别让别的页面把旧列表又放回缓存
        synchronized (Prefs.class) {
            sp.edit().putString(K_HISTORY, sb.toString()).apply();
            historyCache = null;
        }
    }

    public static class MiniApp {
        public final String name, url;
        public MiniApp(String name, String url) { this.name = name; this.url = url; }
    }

    private static final String K_MINIAPPS = "miniapps";

    public List<MiniApp> getMiniApps() {
        List<MiniApp> list = new ArrayList<>();
        String s = sp.getString(K_MINIAPPS, "");
        if (s.isEmpty()) return list;
        for (String item : s.split(RS)) {
            if (item.isEmpty()) continue;
            String[] p = item.split(FS);
            if (p.length >= 2) list.add(new MiniApp(p[0], p[1]));
        }
        return list;
    }

    public void addMiniApp(String name, String url) {
        List<MiniApp> list = getMiniApps();
        list.add(new MiniApp(name, url));
        saveMiniApps(list);
    }

    public void removeMiniApp(int index) {
        List<MiniApp> list = getMiniApps();
        if (index < 0 || index >= list.size()) return;
        list.remove(index);
        saveMiniApps(list);
    }

    private void saveMiniApps(List<MiniApp> list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            MiniApp a = list.get(i);
            if (i > 0) sb.append(RS);
            sb.append(a.name).append(FS).append(a.url);
        }
        sp.edit().putString(K_MINIAPPS, sb.toString()).apply();
    }

}
