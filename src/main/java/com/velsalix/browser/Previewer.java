/*
 * Decides whether a file type gets previewed and downloads a link into the cache's preview folder.
 * isPreviewable first rejects archive, executable, disk-image and audio/video types, then defers
 * to the FileOpener type checks. fetch empties the folder, then makes up to six requests,
 * following redirects by hand. It sends the cookie only while sameHost holds and streams the body
 * into a file named by safeName, capped at MAX_BYTES.
 */
package com.velsalix.browser;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * 在线预览：把网页上的文件链接下载到缓存目录，返回本地文件。
 *
 * <p>可预览的文件类型按扩展名 + MIME 判断：
 * PDF/OFD、Office 系列、图片、RTF、epub、ODF、纯文本。
 * 压缩包/可执行/镜像以及音视频不走预览。
 *
 * <p>响应大小封顶。
 */
public final class Previewer {

    private static final String DIR = "preview";
    /**
     * 60 MiB, or 62,914,560 bytes. It bounds both the declared Content-Length and the bytes
     * actually read.
     */
    private static final long MAX_BYTES = 60L * 1024 * 1024;

    private Previewer() {}

    /**
     * 判断该类型是否可预览：PDF/OFD/Office/图片/RTF/epub/ODF/文本算；
     * 压缩包/可执行/镜像/音视频不算。
     */
    public static boolean isPreviewable(String mime, String ext) {
        // Null inputs become empty strings. Lowercasing with Locale.ROOT keeps matches like "PDF"
        // to "pdf" independent of the device language.
        String e = ext == null ? "" : ext.toLowerCase(Locale.ROOT);
        String m = mime == null ? "" : mime.toLowerCase(Locale.ROOT);
        // 压缩包、可执行、镜像、音视频：不预览
        if (e.equals("apk") || e.equals("apks") || e.equals("zip") || e.equals("rar")
                || e.equals("7z") || e.equals("tar") || e.equals("gz") || e.equals("exe")
                || e.equals("dmg") || e.equals("iso") || e.equals("bin")
                || m.startsWith("audio/") || m.startsWith("video/")) return false;
        // Only reached after the exclusion list, so an excluded extension stays rejected even if a
        // FileOpener check would accept its MIME.
        return FileOpener.isPdf(m, e)
                || FileOpener.isImage(m, e)
                || FileOpener.isDocx(m, e)
                || FileOpener.isDoc(m, e)
                || FileOpener.isOfficeXml(m, e)
                || FileOpener.isLegacyOffice(m, e)
                || FileOpener.isRtf(m, e)
                || FileOpener.isEpub(m, e)
                || FileOpener.isOdf(m, e)
                || FileOpener.isPlainText(m, e)
                // 按扩展名兜底
                || e.equals("pdf") || e.equals("ofd");
    }

    /**
     * 把 url 拉到预览目录，返回本地文件；失败/超限/空内容返回 null。
     * 关掉自动重定向并手动解析 Location，每次请求都带上 User-Agent 与 Referer；
     * Cookie 只发给原始主机，且不会从 https 降到 http。
     * 调用方要保证在后台线程执行。
     */
    public static File fetch(Context context, String url, String filename, String userAgent, String cookie, String referer) {
        if (context == null || url == null) return null;
        // Each call deletes every file already in the folder, so a File returned by an earlier
        // fetch disappears once fetch runs again.
        File dir = new File(context.getCacheDir(), DIR);
        // 清理上一次预览残留
        if (dir.isDirectory()) {
            File[] old = dir.listFiles();
            if (old != null) for (File f : old) f.delete();
        } else if (!dir.mkdirs()) {
            return null;
        }
        File out = new File(dir, safeName(filename));

        HttpURLConnection conn = null;
        InputStream in = null;
        FileOutputStream fo = null;
        try {
            // Fixed to the first URL, so every hop is compared against the starting host, not the
            // previous hop.
            URL origin = new URL(url);
            // 最多发起 6 次请求（含重定向）
            for (int redirects = 0; redirects < 6; redirects++) {
                URL target = new URL(url);
                conn = (HttpURLConnection) target.openConnection();
                // Redirects are handled manually so the cookie rule is rechecked for each new
                // target.
                conn.setInstanceFollowRedirects(false);
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(30000);
                conn.setRequestProperty("Accept", "*/*");
                conn.setRequestProperty("Accept-Language", "zh-CN,zh;q=0.9");
                if (userAgent != null && !userAgent.isEmpty()) conn.setRequestProperty("User-Agent", userAgent);
                if (cookie != null && !cookie.isEmpty() && sameHost(origin, target)) conn.setRequestProperty("Cookie", cookie);
                if (referer != null && referer.startsWith("http")) conn.setRequestProperty("Referer", referer);

                int code = conn.getResponseCode();
                if (code == HttpURLConnection.HTTP_MOVED_PERM
                        || code == HttpURLConnection.HTTP_MOVED_TEMP
                        || code == HttpURLConnection.HTTP_SEE_OTHER
                        || code == 307 || code == 308) {
                    String loc = conn.getHeaderField("Location");
                    conn.disconnect();
                    conn = null;
                    if (loc == null || loc.isEmpty()) return null;
                    url = new URL(new URL(url), loc).toString();
                    continue;
                }
                if (code < 200 || code >= 300) return null;
                // An unknown length reads as -1 and passes here. The running total below still
                // enforces the cap.
                if (conn.getContentLength() > MAX_BYTES) return null;

                in = conn.getInputStream();
                fo = new FileOutputStream(out);
                byte[] buf = new byte[16 * 1024];
                long total = 0;
                int n;
                while ((n = in.read(buf)) > 0) {
                    total += n;
                    // On overflow, the partial file is closed and deleted before returning null.
                    if (total > MAX_BYTES) {
                        fo.close();
                        out.delete();
                        return null;
                    }
                    fo.write(buf, 0, n);
                }
                fo.close();
                // An empty body returns null but leaves an empty file until the next fetch clears
                // the folder.
                return total > 0 ? out : null;
            }
        } catch (Exception ignored) {
            // Any failure, such as a bad URL, a timeout or an I/O error, removes the partial file
            // and falls through to return null.
            out.delete();
        } finally {
            try { if (in != null) in.close(); } catch (Exception ignored) {}
            try { if (fo != null) fo.close(); } catch (Exception ignored) {}
            if (conn != null) conn.disconnect();
        }
        return null;
    }

    private static boolean sameHost(URL origin, URL target) {
        if (origin.getHost() == null || !origin.getHost().equalsIgnoreCase(target.getHost())) return false;
        return !("https".equalsIgnoreCase(origin.getProtocol())
                && !"https".equalsIgnoreCase(target.getProtocol()));
    }

    /**
     * Replaces characters not allowed in file names with "_". Keeping the last 80 characters
     * preserves the extension: a 100-character name loses its first 20. A blank name gets a
     * timestamp name.
     */
    private static String safeName(String name) {
        String s = name == null ? "" : name.trim();
        s = s.replaceAll("[\\\\/:*?\"<>|]", "_");
        if (s.isEmpty()) s = "preview_" + System.currentTimeMillis();
        if (s.length() > 80) s = s.substring(s.length() - 80);
        return s;
    }
}
