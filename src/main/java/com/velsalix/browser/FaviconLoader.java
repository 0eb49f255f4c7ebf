/*
 * Loads a site's icon into an ImageView by host name. It checks a shared in-memory LRU first, then
 * a PNG file in the cache directory, then the site itself over the network, using a three-thread
 * pool. All state is static and shared by every caller, and disk caching only works after init has
 * set CACHE_DIR, because the disk helpers do nothing while it is null. The view is tagged with the
 * host before any lookup, and a background result is applied on the main thread only if the tag
 * still matches. Hosts whose download failed are skipped until the retry window passes.
 */
package com.velsalix.browser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 站点 favicon 加载器：只用网站自带的图标（Apple touch icon → favicon.ico），
 * 不调第三方服务。
 *
 * 三级缓存：
 * 1. 内存 LRU（60 条）—— 同一会话快取
 * 2. 磁盘 PNG（cacheDir/favicons/）—— 跨会话永久缓存
 * 3. 网络请求（仅磁盘也 miss 时）。失败加黑名单，6 小时内不再尝试。
 *
 * 后台线程池拉取，主线程只让 ImageView 显示结果。
 * 响应命中且 host 匹配时才 setImageBitmap —— 防止 View 复用时串图。
 *
 * 备注：网络错误 / 非 200 响应都会静默失败，不显示图标。
 */
public class FaviconLoader {

    /**
     * 6 × 60 × 60 × 1000 = 21,600,000 ms.
     */
    private static final long RETRY_AFTER_FAIL = 6L * 60 * 60 * 1000;  // 6 小时

    /**
     * Without a sizeOf override, LruCache counts entries, so the limit is 60 bitmaps whatever
     * their pixel size.
     */
    private static final LruCache<String, Bitmap> MEMORY = new LruCache<>(60);

    /**
     * At most three lookups run at once; further tasks wait in the pool's queue.
     */
    private static final ExecutorService POOL =
            Executors.newFixedThreadPool(3);
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    // 尝试顺序：
    //   1. Apple touch icon
    //   2. favicon.ico
    private static final String[] PATHS = {
            "/apple-touch-icon.png",
            "/favicon.ico",
    };
    /**
     * Maps each host to the millisecond timestamp of its last failed download.
     */
    private static final ConcurrentHashMap<String, Long> FAILED = new ConcurrentHashMap<>();

    private static File CACHE_DIR;

    public static void init(Context ctx) {
        // Only the first call sets the directory; later calls return at once, whatever context
        // they pass.
        if (CACHE_DIR != null) return;
        CACHE_DIR = new File(ctx.getApplicationContext().getCacheDir(), "favicons");
        if (!CACHE_DIR.exists()) CACHE_DIR.mkdirs();
    }

    public static void load(final ImageView target, String url) {
        String host = hostOf(url);
        if (host == null) return;

        // The tag is set before the memory check, so a later background result for a different
        // host can no longer overwrite this view.
        target.setTag(host);

        Bitmap mem = MEMORY.get(host);
        if (mem != null) {
            show(target, mem);
            return;
        }
        // During the failure window the view is left untouched: no bitmap is set and its
        // visibility does not change.
        if (failedRecently(host)) return;

        POOL.execute(() -> {
            Bitmap bmp = readFromDisk(host);
            if (bmp == null) {
                bmp = download(host);
                if (bmp != null) writeToDisk(host, bmp);
                else markFailed(host);
            }
            // Disk hits are also promoted into memory, so the next load for this host skips the
            // pool.
            if (bmp != null) MEMORY.put(host, bmp);
            final Bitmap finalBmp = bmp;
            MAIN.post(() -> {
                // The tag comparison is made on the main thread at delivery time. If the view has
                // since been given another host, the bitmap is dropped but stays cached.
                if (finalBmp != null && host.equals(target.getTag())) {
                    show(target, finalBmp);
                }
            });
        });
    }

    private static void show(ImageView target, Bitmap bmp) {
        target.setImageBitmap(bmp);
        target.setVisibility(View.VISIBLE);
    }

    private static boolean failedRecently(String host) {
        Long ts = FAILED.get(host);
        if (ts == null) return false;
        // A failure recorded at time T blocks retries until T + 21,600,000 ms. After that, the
        // entry is removed and the host is fetched again.
        if (System.currentTimeMillis() - ts > RETRY_AFTER_FAIL) {
            FAILED.remove(host);
            return false;
        }
        return true;
    }

    private static void markFailed(String host) {
        // Once the map holds more than 500 hosts, the whole map is cleared, so every previously
        // failed host becomes retryable at once.
        if (FAILED.size() > 500) FAILED.clear();  // 防 Map 膨胀
        FAILED.put(host, System.currentTimeMillis());
    }

    // ---------- 内部：URL/网络 ----------

    private static String hostOf(String url) {
        if (url == null) return null;
        try {
            String h = Uri.parse(url).getHost();
            return (h == null || h.isEmpty()) ? null : h;
        } catch (Exception e) { return null; }
    }

    /**
     * 拉取 favicon Bitmap：按 PATHS 顺序用 https 尝试，返回第一张成功解码的；
     * 都失败再用 http 试一次 favicon.ico。
     */
    private static Bitmap download(String host) {
        for (String path : PATHS) {
            // Stops at the first path that returns a decodable image, so the favicon.ico request
            // is made only if the touch icon fails.
            Bitmap bmp = tryFetch("https://" + host + path);
            if (bmp != null) return bmp;
        }
        return tryFetch("http://" + host + "/favicon.ico");
    }

    private static Bitmap tryFetch(String urlStr) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(3000);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestProperty("User-Agent",
                    "Mozilla/5.0 (Linux; Android 10) AppleWebKit/537.36 Chrome/120 Mobile Safari/537.36");
            // Any status other than 200, including error pages, ends this attempt with null, and
            // download then moves on to the next URL.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return null;

            InputStream in = conn.getInputStream();
            // decodeStream returns null for data it cannot decode, which counts as a failed
            // attempt just like a network error.
            Bitmap bmp = BitmapFactory.decodeStream(in);
            in.close();
            return bmp;
        } catch (Exception e) {
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    // ---------- 内部：磁盘 ----------

    private static File fileFor(String host) {
        // Any character other than ASCII letters, digits, dot and hyphen becomes an underscore,
        // e.g. a host containing a colon gets an underscore in its file name.
        String safe = host.replaceAll("[^a-zA-Z0-9.\\-]", "_");
        return new File(CACHE_DIR, safe + ".png");
    }

    private static Bitmap readFromDisk(String host) {
        if (CACHE_DIR == null) return null;
        File f = fileFor(host);
        if (!f.exists()) return null;
        return BitmapFactory.decodeFile(f.getAbsolutePath());
    }

    private static void writeToDisk(String host, Bitmap bmp) {
        if (CACHE_DIR == null) return;
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(fileFor(host));
            // Icons are always stored as PNG, whatever format was downloaded; PNG is lossless, so
            // the quality value has no effect.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception ignored) {
        } finally {
            if (out != null) try { out.close(); } catch (Exception ignored) {}
        }
    }
}
