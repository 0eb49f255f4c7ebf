package com.velsalix.browser;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * 文件查看器的工具：按 MIME/扩展名判断类型、拷到缓存、把各种文档转成能在 WebView 里看的 HTML 或纯文本。
 * 只用 JDK 和 Android 自带的东西（PdfRenderer、zip、DOM 解析）。
 */
public final class FileOpener {

    private FileOpener() {}

    // ════════════════════════════════════════════
    //  类型判断（mime 可为 null 或 */*，ext 小写无点）
    // ════════════════════════════════════════════

    private static final String[] AUDIO_EXT = {"mp3", "m4a", "aac", "wav", "ogg", "oga", "opus",
            "flac", "amr", "mid", "midi"};
    private static final String[] AUDIO_MIME = {"audio/mpeg", "audio/mp3", "audio/mp4", "audio/x-m4a",
            "audio/aac", "audio/x-aac", "audio/wav", "audio/x-wav", "audio/wave", "audio/ogg",
            "audio/opus", "audio/flac", "audio/x-flac", "audio/amr", "audio/3gpp", "audio/midi",
            "audio/x-midi", "audio/webm"};
    private static final String[] VIDEO_EXT = {"mp4", "m4v", "3gp", "3gpp", "webm", "mkv", "ts"};
    private static final String[] VIDEO_MIME = {"video/mp4", "video/3gpp", "video/webm",
            "video/x-matroska", "video/mp2t"};
    private static final String[] TEXT_EXT = {"txt", "text", "csv", "tsv", "log", "md", "markdown",
            "json", "xml", "html", "htm", "xhtml", "js", "css", "ini", "conf", "cfg", "yaml", "yml",
            "properties", "srt", "lrc", "sql", "sh", "py", "java"};
    private static final String[] TEXT_MIME = {"application/json", "application/xml",
            "application/javascript", "application/x-javascript", "application/xhtml+xml"};

    /** 扩展名：小写、不带点，没有时返回 ""。 */
    public static String extensionOf(String name) {
        if (name == null) return "";
        String n = name.trim();
        n = n.substring(n.lastIndexOf('/') + 1);
        int dot = n.lastIndexOf('.');
        return dot < 0 ? "" : n.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    private static String lc(String s) {
        return s == null ? "" : s.toLowerCase(Locale.ROOT);
    }

    private static boolean in(String s, String... list) {
        return Arrays.asList(list).contains(s);
    }

    /** 安装包：APK 的 MIME、.apk 扩展名，或名字里带 .apk（如 app.apk.1、app.apk (1)）。 */
    public static boolean isApk(String mime, String ext, String name) {
        return lc(mime).equals("application/vnd.android.package-archive") || lc(ext).equals("apk")
                || lc(name).matches("(?s).*\\.apk([^a-z0-9].*)?");
    }

    /** 安装包的文件名总以 .apk 结尾。 */
    public static String toApkFileName(String name) {
        String n = safeName(name);
        Matcher m = Pattern.compile("(?i)\\.apk([^a-z0-9]|$)").matcher(n);
        if (m.find()) return n.substring(0, m.start()) + ".apk";
        int dot = n.lastIndexOf('.');
        return (dot > 0 ? n.substring(0, dot) : n) + ".apk";
    }

    public static boolean isPlayableAudio(String mime, String ext) {
        String m = lc(mime);
        return in(m, AUDIO_MIME) || (!m.startsWith("video/") && in(lc(ext), AUDIO_EXT));
    }

    public static boolean isPlayableVideo(String mime, String ext) {
        String m = lc(mime);
        return in(m, VIDEO_MIME) || (!m.startsWith("audio/") && in(lc(ext), VIDEO_EXT));
    }

    /** MediaPlayer 能放的音频或视频。 */
    public static boolean isPlayableMedia(String mime, String ext) {
        return isPlayableAudio(mime, ext) || isPlayableVideo(mime, ext);
    }

    public static boolean isImage(String mime, String ext) {
        return lc(mime).startsWith("image/")
                || in(lc(ext), "jpg", "jpeg", "png", "gif", "webp", "bmp", "svg", "ico");
    }

    public static boolean isPdf(String mime, String ext) {
        return lc(mime).equals("application/pdf") || lc(ext).equals("pdf");
    }

    public static boolean isDocx(String mime, String ext) {
        return lc(mime).equals("application/vnd.openxmlformats-officedocument.wordprocessingml.document")
                || lc(ext).equals("docx");
    }

    public static boolean isDoc(String mime, String ext) {
        return lc(mime).equals("application/msword") || lc(ext).equals("doc");
    }

    /** xlsx / pptx */
    public static boolean isOfficeXml(String mime, String ext) {
        return in(lc(mime), "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
                "application/vnd.openxmlformats-officedocument.presentationml.presentation")
                || in(lc(ext), "xlsx", "pptx");
    }

    /** xls / ppt（OLE2 二进制） */
    public static boolean isLegacyOffice(String mime, String ext) {
        return in(lc(mime), "application/vnd.ms-excel", "application/vnd.ms-powerpoint")
                || in(lc(ext), "xls", "ppt");
    }

    public static boolean isRtf(String mime, String ext) {
        return in(lc(mime), "application/rtf", "text/rtf", "application/x-rtf", "text/richtext")
                || lc(ext).equals("rtf");
    }

    public static boolean isEpub(String mime, String ext) {
        return lc(mime).equals("application/epub+zip") || lc(ext).equals("epub");
    }

    /** odt / ods / odp */
    public static boolean isOdf(String mime, String ext) {
        return lc(mime).startsWith("application/vnd.oasis.opendocument.")
                || in(lc(ext), "odt", "ods", "odp");
    }

    public static boolean isPlainText(String mime, String ext) {
        String m = lc(mime);
        return m.startsWith("text/") || in(m, TEXT_MIME) || in(lc(ext), TEXT_EXT);
    }

    public static boolean isHtml(String mime, String ext) {
        return in(lc(mime), "text/html", "application/xhtml+xml") || in(lc(ext), "html", "htm", "xhtml");
    }

    // ════════════════════════════════════════════
    //  文件与 WebView
    // ════════════════════════════════════════════

    private static String safeName(String name) {
        String s = name == null ? "" : name.trim().replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", "_");
        if (s.isEmpty() || s.equals(".") || s.equals("..")) s = "file";
        // 保留结尾，扩展名不丢
        return s.length() > 120 ? s.substring(s.length() - 120) : s;
    }

    /** 把内容拷到缓存目录的 open/ 下（FileProvider 覆盖缓存目录），失败返回 null。 */
    public static File copyToCache(Context context, Uri uri, String name) {
        File dir = new File(context.getCacheDir(), "open");
        File out = new File(dir, safeName(name));
        File tmp = new File(dir, out.getName() + ".part");
        try {
            dir.mkdirs();
            // 先写临时文件再改名：源文件就是目标时也不会被截断
            try (InputStream in = "file".equals(uri.getScheme())
                    ? new FileInputStream(uri.getPath())
                    : context.getContentResolver().openInputStream(uri);
                 OutputStream os = new FileOutputStream(tmp)) {
                if (in == null) throw new java.io.IOException("no stream");
                byte[] buf = new byte[16 * 1024];
                int n;
                while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
            }
            if (!tmp.renameTo(out)) throw new java.io.IOException("rename failed");
            return out;
        } catch (Exception e) {
            tmp.delete();
            return null;
        }
    }

    public static String toFileUrl(File f) {
        return Uri.fromFile(f).toString();
    }

    /** 目录的 file:// 地址，以 / 结尾（作为 baseUrl，页面里的相对地址从这里算）。 */
    public static String toFileUrlOfDir(File dir) {
        String u = toFileUrl(dir);
        return u.endsWith("/") ? u : u + "/";
    }

    public static void showHtml(WebView webView, String html, String baseUrl) {
        webView.loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", null);
    }

    public static String escapeHtml(String s) {
        if (s == null) return "";
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /** 纯文本包成手机上好读的页面：保留换行，自动折行。 */
    public static String textToHtml(String text) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">"
                + "<style>body{margin:0;padding:14px 16px;background:#fff;color:#222;"
                + "font-family:sans-serif;font-size:16px;line-height:1.7;}"
                + "pre{margin:0;font-family:inherit;white-space:pre-wrap;word-wrap:break-word;"
                + "word-break:break-word;tab-size:4;}</style></head><body><pre>"
                + escapeHtml(text) + "</pre></body></html>";
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[16 * 1024];
        int n;
        while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
        return bo.toByteArray();
    }

    private static byte[] readFile(File f) throws java.io.IOException {
        try (InputStream in = new FileInputStream(f)) {
            return readAll(in);
        }
    }

    /** 读文本：UTF-8（带 BOM 也行）；不是合法 UTF-8 时按 GBK。读不了返回 null。 */
    public static String readText(File f) {
        try {
            byte[] b = readFile(f);
            if (b.length >= 2 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xfe)
                return new String(b, 2, b.length - 2, StandardCharsets.UTF_16LE);
            if (b.length >= 2 && (b[0] & 0xff) == 0xfe && (b[1] & 0xff) == 0xff)
                return new String(b, 2, b.length - 2, StandardCharsets.UTF_16BE);
            int off = b.length >= 3 && (b[0] & 0xff) == 0xef && (b[1] & 0xff) == 0xbb
                    && (b[2] & 0xff) == 0xbf ? 3 : 0;
            try {
                return StandardCharsets.UTF_8.newDecoder()
                        .onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT)
                        .decode(ByteBuffer.wrap(b, off, b.length - off)).toString();
            } catch (java.nio.charset.CharacterCodingException e) {
                return new String(b, Charset.forName("GBK"));
            }
        } catch (Exception e) {
            return null;
        }
    }

    /** 开头是不是 zip 的本地文件头 PK\3\4。 */
    public static boolean looksLikeZip(File f) {
        try (InputStream in = new FileInputStream(f)) {
            byte[] h = new byte[4];
            return in.read(h) == 4 && h[0] == 'P' && h[1] == 'K' && h[2] == 3 && h[3] == 4;
        } catch (Exception e) {
            return false;
        }
    }

    /** 类型缺失或为 *\/* 时按文件名取类型；取不到返回 null。 */
    public static String typeOf(String mime, String name) {
        if (mime != null && !mime.isEmpty() && !mime.equals("*/*")) return mime;
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extensionOf(name));
    }

    /** 交给别的应用打开（带临时读权限）；除本应用外没有应用能接、或打开时出错，返回 false。 */
    public static boolean openExternally(Context context, Uri uri, String mime) {
        String type = typeOf(mime, uri.getLastPathSegment());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, type != null ? type : "*/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        // 本应用的 BrowserActivity 也接各种文件：先问系统谁能打开，把自己去掉，文件才不会又回到这里
        List<ComponentName> own = new ArrayList<>(), others = new ArrayList<>();
        for (ResolveInfo r : context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)) {
            ComponentName c = new ComponentName(r.activityInfo.packageName, r.activityInfo.name);
            (c.getPackageName().equals(context.getPackageName()) ? own : others).add(c);
        }
        if (others.isEmpty()) return false;
        if (others.size() == 1) {
            intent.setComponent(others.get(0));
        } else if (!own.isEmpty()) {
            intent = Intent.createChooser(intent, "用其它应用打开")
                    .putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS, own.toArray(new ComponentName[0]))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (RuntimeException e) {
            // 没有应用、没有权限，或 file:// 地址不能交出去（FileUriExposedException）
            return false;
        }
    }

    // ════════════════════════════════════════════
    //  PDF：每页画成 PNG，拼一个按顺序显示的页面
    // ════════════════════════════════════════════

    /** 图片放在 cacheDir/pdf_pages/，页面里用相对地址（baseUrl 是 cacheDir）。读不了返回 null。 */
    public static String renderPdfToHtml(File pdf, File cacheDir) {
        File dir = new File(cacheDir, "pdf_pages");
        File[] old = dir.listFiles();
        if (old != null) for (File o : old) o.delete();
        dir.mkdirs();
        // 每次文件名不同，WebView 不会拿到上一份 PDF 的旧图
        String stamp = Long.toString(System.currentTimeMillis(), 36);
        StringBuilder sb = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">"
                + "<style>body{margin:0;padding:8px;background:#e9e9e9;}"
                + "img{display:block;width:100%;height:auto;margin:0 auto 8px;background:#fff;"
                + "box-shadow:0 1px 3px rgba(0,0,0,.25);}</style></head><body>");
        try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer r = new PdfRenderer(fd)) {
            int count = r.getPageCount();
            if (count <= 0) return null;
            for (int i = 0; i < count; i++) {
                try (PdfRenderer.Page page = r.openPage(i)) {
                    // 按 2 倍（最宽 1600 像素）画，手机上放大也清楚
                    float scale = Math.min(2f, 1600f / Math.max(1, page.getWidth()));
                    Bitmap bmp = Bitmap.createBitmap(Math.max(1, Math.round(page.getWidth() * scale)),
                            Math.max(1, Math.round(page.getHeight() * scale)), Bitmap.Config.ARGB_8888);
                    bmp.eraseColor(Color.WHITE);
                    page.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    String png = "p" + stamp + "_" + (i + 1) + ".png";
                    try (OutputStream os = new FileOutputStream(new File(dir, png))) {
                        bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
                    }
                    bmp.recycle();
                    sb.append("<img src=\"pdf_pages/").append(png).append("\" alt=\"第 ")
                            .append(i + 1).append(" 页\">");
                }
            }
        } catch (Exception | OutOfMemoryError e) {
            return null;
        }
        return sb.append("</body></html>").toString();
    }

    // ════════════════════════════════════════════
    //  zip 里的 XML 文档：xlsx / pptx / epub / ODF
    // ════════════════════════════════════════════

    private static Element xml(ZipFile z, String name) throws Exception {
        ZipEntry e = name == null ? null : z.getEntry(name);
        if (e == null) return null;
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        try (InputStream in = z.getInputStream(e)) {
            return f.newDocumentBuilder().parse(in).getDocumentElement();
        }
    }

    /** 所有后代里本地名为 local 的元素（不管命名空间）。 */
    private static List<Element> els(Element root, String local) {
        List<Element> out = new ArrayList<>();
        if (root == null) return out;
        NodeList nl = root.getElementsByTagNameNS("*", local);
        for (int i = 0; i < nl.getLength(); i++) out.add((Element) nl.item(i));
        return out;
    }

    /** 后代 <t> 的文字连起来（跳过 xlsx 的注音 rPh）。 */
    private static String texts(Element e, String local) {
        StringBuilder sb = new StringBuilder();
        for (Element t : els(e, local)) {
            if (!"rPh".equals(t.getParentNode().getLocalName())) sb.append(t.getTextContent());
        }
        return sb.toString();
    }

    /** 带命名空间的 id 属性（r:id），不同版本的命名空间都认。 */
    private static String rid(Element e) {
        NamedNodeMap a = e.getAttributes();
        for (int i = 0; i < a.getLength(); i++) {
            Node n = a.item(i);
            if ("id".equals(n.getLocalName()) && n.getNamespaceURI() != null) return n.getNodeValue();
        }
        return null;
    }

    /** 关系文件：Id → zip 里的路径。 */
    private static Map<String, String> rels(ZipFile z, String dir, String relsName) throws Exception {
        Map<String, String> m = new HashMap<>();
        for (Element r : els(xml(z, dir + "_rels/" + relsName), "Relationship")) {
            m.put(r.getAttribute("Id"), resolve(dir, r.getAttribute("Target")));
        }
        return m;
    }

    /** dir + 相对地址，处理 ../、./、绝对路径和 %xx。 */
    private static String resolve(String dir, String href) {
        String h = Uri.decode(href.split("#")[0]);
        LinkedList<String> parts = new LinkedList<>();
        for (String s : ((h.startsWith("/") ? "" : dir) + h).split("/")) {
            if (s.equals("..")) { if (!parts.isEmpty()) parts.removeLast(); }
            else if (!s.isEmpty() && !s.equals(".")) parts.add(s);
        }
        return String.join("/", parts);
    }

    /** xlsx：每个工作表按行列出单元格（制表符分隔）；pptx：每页幻灯片的文字。不是这两种返回 null。 */
    public static String extractOfficeText(File f) {
        try (ZipFile z = new ZipFile(f)) {
            StringBuilder sb = new StringBuilder();
            if (z.getEntry("xl/workbook.xml") != null) {
                List<String> shared = new ArrayList<>();
                for (Element si : els(xml(z, "xl/sharedStrings.xml"), "si")) shared.add(texts(si, "t"));
                Map<String, String> rels = rels(z, "xl/", "workbook.xml.rels");
                for (Element sheet : els(xml(z, "xl/workbook.xml"), "sheet")) {
                    sb.append("【").append(sheet.getAttribute("name")).append("】\n");
                    for (Element row : els(xml(z, rels.get(rid(sheet))), "row")) {
                        StringBuilder line = new StringBuilder();
                        int col = 0;
                        for (Element c : els(row, "c")) {
                            // 按单元格地址（如 C5）补上空列
                            String ref = c.getAttribute("r").replaceAll("[^A-Z]", "");
                            int at = 0;
                            for (int i = 0; i < ref.length(); i++) at = at * 26 + ref.charAt(i) - 'A' + 1;
                            if (col > 0) line.append('\t');
                            for (; col < at - 1; col++) line.append('\t');
                            col++;
                            String t = c.getAttribute("t");
                            List<Element> v = els(c, "v");
                            String val = v.isEmpty() ? "" : v.get(0).getTextContent();
                            if (t.equals("s") && !val.isEmpty()) val = shared.get(Integer.parseInt(val.trim()));
                            else if (t.equals("inlineStr")) val = texts(c, "t");
                            line.append(val);
                        }
                        String l = line.toString().replaceAll("\\s+$", "");
                        if (!l.isEmpty()) sb.append(l).append('\n');
                    }
                    sb.append('\n');
                }
            } else if (z.getEntry("ppt/presentation.xml") != null) {
                Map<String, String> rels = rels(z, "ppt/", "presentation.xml.rels");
                int no = 0;
                for (Element id : els(xml(z, "ppt/presentation.xml"), "sldId")) {
                    sb.append("—— 第 ").append(++no).append(" 页 ——\n");
                    for (Element p : els(xml(z, rels.get(rid(id))), "p")) {
                        String t = texts(p, "t").trim();
                        if (!t.isEmpty()) sb.append(t).append('\n');
                    }
                    sb.append('\n');
                }
            } else {
                return null;
            }
            return sb.toString().trim();
        } catch (Exception e) {
            return null;
        }
    }

    /** epub：按 spine 顺序取各章，去掉标签。 */
    public static String extractEpubText(File f) {
        try (ZipFile z = new ZipFile(f)) {
            String opf = els(xml(z, "META-INF/container.xml"), "rootfile").get(0).getAttribute("full-path");
            Element pkg = xml(z, opf);
            String dir = opf.substring(0, opf.lastIndexOf('/') + 1);
            Map<String, String> hrefs = new HashMap<>();
            for (Element it : els(pkg, "item")) hrefs.put(it.getAttribute("id"), it.getAttribute("href"));
            StringBuilder sb = new StringBuilder();
            for (Element ref : els(pkg, "itemref")) {
                String href = hrefs.get(ref.getAttribute("idref"));
                ZipEntry e = href == null ? null : z.getEntry(resolve(dir, href));
                if (e == null) continue;
                try (InputStream in = z.getInputStream(e)) {
                    String t = htmlToText(new String(readAll(in), StandardCharsets.UTF_8));
                    if (!t.isEmpty()) sb.append(t).append("\n\n");
                }
            }
            return sb.toString().trim();
        } catch (Exception e) {
            return null;
        }
    }

    private static String htmlToText(String h) {
        h = h.replaceAll("(?is)<(head|script|style)\\b.*?</\\1\\s*>", "")
                .replaceAll("\\s+", " ")
                .replaceAll("(?i)<br\\s*/?>", "\n")
                .replaceAll("(?i)</(p|div|h[1-6]|li|tr|blockquote|section|pre)\\s*>", "\n")
                .replaceAll("<[^>]*>", "");
        return unescape(h).replaceAll(" *\n *", "\n").replaceAll("\n{3,}", "\n\n").trim();
    }

    private static String unescape(String s) {
        Matcher m = Pattern.compile("&(#x[0-9a-fA-F]+|#[0-9]+|nbsp|lt|gt|quot|apos|amp);").matcher(s);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String g = m.group(1);
            String r;
            if (g.startsWith("#x")) r = new String(Character.toChars(Integer.parseInt(g.substring(2), 16)));
            else if (g.startsWith("#")) r = new String(Character.toChars(Integer.parseInt(g.substring(1))));
            else r = g.equals("nbsp") ? " " : g.equals("lt") ? "<" : g.equals("gt") ? ">"
                    : g.equals("quot") ? "\"" : g.equals("apos") ? "'" : "&";
            m.appendReplacement(sb, Matcher.quoteReplacement(r));
        }
        return m.appendTail(sb).toString();
    }

    /** odt/ods/odp：content.xml 里的段落和标题，一段一行。 */
    public static String extractOdfText(File f) {
        try (ZipFile z = new ZipFile(f)) {
            Element root = xml(z, "content.xml");
            if (root == null) return null;
            StringBuilder sb = new StringBuilder();
            NodeList nl = root.getElementsByTagName("*");
            for (int i = 0; i < nl.getLength(); i++) {
                if (isOdfPara(nl.item(i))) {
                    odfText(nl.item(i), sb);
                    sb.append('\n');
                }
            }
            return sb.toString().replaceAll("\n{3,}", "\n\n").trim();
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean isOdfPara(Node n) {
        return n.getNamespaceURI() != null && n.getNamespaceURI().contains("opendocument:xmlns:text")
                && ("p".equals(n.getLocalName()) || "h".equals(n.getLocalName()));
    }

    /** 段落自己的文字；嵌套的段落（文本框、脚注）各自算一段，这里跳过。 */
    private static void odfText(Node n, StringBuilder sb) {
        for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c.getNodeType() == Node.TEXT_NODE || c.getNodeType() == Node.CDATA_SECTION_NODE) {
                sb.append(c.getNodeValue());
            } else if (c.getNodeType() == Node.ELEMENT_NODE && !isOdfPara(c)) {
                String l = c.getLocalName();
                if ("s".equals(l)) {
                    String cnt = ((Element) c).getAttributeNS(c.getNamespaceURI(), "c");
                    for (int k = cnt.isEmpty() ? 1 : Integer.parseInt(cnt); k > 0; k--) sb.append(' ');
                } else if ("tab".equals(l)) sb.append('\t');
                else if ("line-break".equals(l)) sb.append('\n');
                else odfText(c, sb);
            }
        }
    }

    // ════════════════════════════════════════════
    //  老版 Office（OLE2）：xls 的共享字符串表、ppt 的文字记录
    // ════════════════════════════════════════════

    private static int u16(byte[] b, int p) {
        return (b[p] & 0xff) | (b[p + 1] & 0xff) << 8;
    }

    private static int u32(byte[] b, int p) {
        return u16(b, p) | u16(b, p + 2) << 16;
    }

    /** 顺着分配表取一条扇区链；base + 扇区号 * size 是扇区位置，len < 0 时不截断。 */
    private static byte[] chain(byte[] src, int[] fat, int s, int size, int base, int len) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (int n = 0; s >= 0 && s < fat.length && n <= fat.length; n++, s = fat[s]) {
            int off = base + s * size;
            if (off >= src.length) break;
            o.write(src, off, Math.min(size, src.length - off));
        }
        byte[] b = o.toByteArray();
        return len >= 0 && len < b.length ? Arrays.copyOf(b, len) : b;
    }

    private static int[] ints(byte[] b) {
        int[] a = new int[b.length / 4];
        for (int i = 0; i < a.length; i++) a[i] = u32(b, i * 4);
        return a;
    }

    /** OLE2 复合文档里按名字取一个流；不是 OLE2 或没有这个流时返回 null。 */
    private static byte[] oleStream(byte[] f, String name) {
        if (f.length < 512 || u32(f, 0) != 0xE011CFD0 || u32(f, 4) != 0xE11AB1A1) return null;
        int ss = 1 << u16(f, 0x1E);
        // 分配表所在扇区：文件头里的 109 个，再加 DIFAT 链
        List<Integer> fatSecs = new ArrayList<>();
        for (int i = 0; i < 109; i++) fatSecs.add(u32(f, 0x4C + i * 4));
        for (int s = u32(f, 0x44), n = 0; s >= 0 && n < u32(f, 0x48) && (s + 2) * ss <= f.length; n++) {
            for (int i = 0; i < ss / 4 - 1; i++) fatSecs.add(u32(f, (s + 1) * ss + i * 4));
            s = u32(f, (s + 2) * ss - 4);
        }
        ByteArrayOutputStream fo = new ByteArrayOutputStream();
        for (int i = 0; i < u32(f, 0x2C) && i < fatSecs.size(); i++) {
            int off = (fatSecs.get(i) + 1) * ss;
            if (off > 0 && off + ss <= f.length) fo.write(f, off, ss);
        }
        int[] fat = ints(fo.toByteArray());
        byte[] dir = chain(f, fat, u32(f, 0x30), ss, ss, -1);
        byte[] mini = new byte[0];
        for (int e = 0; e + 128 <= dir.length; e += 128) {
            int nl = Math.min(64, u16(dir, e + 0x40));
            String n = nl >= 2 ? new String(dir, e, nl - 2, StandardCharsets.UTF_16LE) : "";
            int start = u32(dir, e + 0x74), size = u32(dir, e + 0x78);
            if (dir[e + 0x42] == 5) mini = chain(f, fat, start, ss, ss, size); // 根：小流的容器
            if (dir[e + 0x42] != 2 || !n.equalsIgnoreCase(name)) continue;
            if (size >= u32(f, 0x38)) return chain(f, fat, start, ss, ss, size);
            int[] miniFat = ints(chain(f, fat, u32(f, 0x3C), ss, ss, -1));
            return chain(mini, miniFat, start, 64, 0, size);
        }
        return null;
    }

    /** xls / ppt 里能读出的文字；读不出时返回 null。 */
    public static String extractLegacyOfficeText(File f) {
        try {
            byte[] b = readFile(f);
            Set<String> out = new LinkedHashSet<>();
            byte[] wb = oleStream(b, "Workbook");
            if (wb != null) xlsStrings(wb, out);
            byte[] pd = oleStream(b, "PowerPoint Document");
            if (pd != null) pptText(pd, 0, pd.length, out);
            StringBuilder sb = new StringBuilder();
            for (String s : out) {
                String t = s.replace('\r', '\n').replace('\u000b', '\n').trim();
                if (!t.isEmpty()) sb.append(t).append('\n');
            }
            return sb.length() == 0 ? null : sb.toString().trim();
        } catch (Exception e) {
            return null;
        }
    }

    /** BIFF8：SST 记录（连同后面的 CONTINUE）里单元格的全部文字，再加不走 SST 的 LABEL 单元格。 */
    private static void xlsStrings(byte[] w, Set<String> out) {
        ByteArrayOutputStream d = new ByteArrayOutputStream();
        Set<Integer> cuts = new HashSet<>();
        List<byte[]> labels = new ArrayList<>();
        int sst = 0; // 0 还没到，1 在 SST 里，2 已读完
        for (int p = 0; p + 4 <= w.length; ) {
            int type = u16(w, p), len = Math.min(u16(w, p + 2), w.length - p - 4);
            if (type == 0xFC && sst == 0) sst = 1;
            else if (type == 0x3C && sst == 1) cuts.add(d.size());
            else if (sst == 1) sst = 2;
            if (sst == 1) d.write(w, p + 4, len);
            if (type == 0x204 && len > 6) labels.add(Arrays.copyOfRange(w, p + 10, p + 4 + len));
            p += 4 + len;
        }
        sstStrings(d.toByteArray(), 8, cuts, out);
        for (byte[] l : labels) sstStrings(l, 0, new HashSet<>(), out);
    }

    /** 从 p 起连续的 XLUnicodeRichExtendedString。 */
    private static void sstStrings(byte[] b, int p, Set<Integer> cuts, Set<String> out) {
        try {
            while (p + 3 <= b.length) {
                int cch = u16(b, p), fl = b[p + 2];
                p += 3;
                int runs = 0, ext = 0;
                if ((fl & 8) != 0) { runs = u16(b, p); p += 2; }
                if ((fl & 4) != 0) { ext = u32(b, p); p += 4; }
                boolean wide = (fl & 1) != 0;
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < cch && p < b.length; i++) {
                    // 字符串跨到下一个 CONTINUE 时，开头会重给一个「是否双字节」的标志
                    if (cuts.contains(p)) wide = (b[p++] & 1) != 0;
                    if (wide && p + 2 <= b.length) { sb.append((char) u16(b, p)); p += 2; }
                    else if (!wide) sb.append((char) (b[p++] & 0xff));
                    else break;
                }
                p += runs * 4 + Math.max(0, ext);
                out.add(sb.toString());
            }
        } catch (IndexOutOfBoundsException ignored) {
            // 记录被截断：保留已经读出的部分
        }
    }

    /** ppt 的记录树：容器往里找，TextCharsAtom（UTF-16LE）和 TextBytesAtom（单字节）是文字。 */
    private static void pptText(byte[] b, int from, int to, Set<String> out) {
        for (int p = from; p + 8 <= to; ) {
            int type = u16(b, p + 2);
            int end = (int) Math.min(to, p + 8 + (u32(b, p + 4) & 0xffffffffL));
            if ((b[p] & 0x0f) == 0x0f) pptText(b, p + 8, end, out);
            else if (type == 0x0FA0) out.add(new String(b, p + 8, end - p - 8, StandardCharsets.UTF_16LE));
            else if (type == 0x0FA8) out.add(new String(b, p + 8, end - p - 8, StandardCharsets.ISO_8859_1));
            p = end;
        }
    }

    // ════════════════════════════════════════════
    //  RTF
    // ════════════════════════════════════════════

    private static final Set<String> RTF_SKIP = new HashSet<>(Arrays.asList("fonttbl", "colortbl",
            "stylesheet", "info", "pict", "object", "objdata", "themedata", "colorschememapping",
            "latentstyles", "datastore", "xmlnstbl", "listtable", "listoverridetable", "rsidtbl",
            "generator", "filetbl", "revtbl", "fldinst", "header", "footer", "headerl", "headerr",
            "footerl", "footerr", "bkmkstart", "bkmkend"));

    /** 去掉控制字和控制组，解出 \'hh（按文档代码页，如 936）和 \\uN。 */
    public static String extractRtfText(String rtf) {
        if (rtf == null) return null;
        StringBuilder out = new StringBuilder();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(); // 连续的 \'hh，攒齐再按代码页解
        Charset cs = Charset.forName("windows-1252");
        ArrayDeque<int[]> stack = new ArrayDeque<>(); // 每组：{是否跳过, \\uc 值}
        boolean skip = false;
        int uc = 1, pending = 0; // pending：\\uN 之后还要丢掉的替代字符数
        int n = rtf.length();
        for (int i = 0; i < n; i++) {
            char c = rtf.charAt(i);
            if (c != '\\' || i + 1 >= n || rtf.charAt(i + 1) != '\'') flush(bytes, cs, out);
            if (c == '{') {
                stack.push(new int[]{skip ? 1 : 0, uc});
                pending = 0;
            } else if (c == '}') {
                if (!stack.isEmpty()) { int[] s = stack.pop(); skip = s[0] == 1; uc = s[1]; }
                pending = 0;
            } else if (c == '\\' && i + 1 < n) {
                char d = rtf.charAt(++i);
                if (Character.isLetter(d)) {
                    int j = i;
                    while (j < n && Character.isLetter(rtf.charAt(j))) j++;
                    String word = rtf.substring(i, j);
                    int k = j;
                    if (k < n && rtf.charAt(k) == '-') k++;
                    while (k < n && Character.isDigit(rtf.charAt(k))) k++;
                    Integer arg = k > j && (k - j > 1 || rtf.charAt(j) != '-')
                            ? Integer.valueOf(rtf.substring(j, k)) : null;
                    if (k < n && rtf.charAt(k) == ' ') k++;
                    i = k - 1;
                    if (RTF_SKIP.contains(word)) { skip = true; continue; }
                    if (word.equals("ansicpg") && arg != null) cs = codePage(arg, cs);
                    else if (word.equals("uc") && arg != null) uc = arg;
                    else if (word.equals("bin") && arg != null) i += arg;
                    else if (skip) continue;
                    else if (word.equals("u") && arg != null) {
                        out.append((char) (arg < 0 ? arg + 65536 : arg));
                        pending = uc;
                    } else {
                        String t = rtfWord(word);
                        if (t != null) { out.append(t); pending = 0; }
                    }
                } else if (d == '\'' && i + 2 < n) {
                    int hi = Character.digit(rtf.charAt(i + 1), 16), lo = Character.digit(rtf.charAt(i + 2), 16);
                    i += 2;
                    if (pending > 0) pending--;
                    else if (!skip && hi >= 0 && lo >= 0) bytes.write(hi * 16 + lo);
                } else if (d == '*') {
                    skip = true;
                } else if (!skip) {
                    if (d == '\\' || d == '{' || d == '}') emit(out, d, pending-- > 0);
                    else if (d == '~') out.append('\u00a0');
                    else if (d == '_') out.append('-');
                    else if (d == '\n' || d == '\r') out.append('\n');
                }
            } else if (c != '\r' && c != '\n' && !skip) {
                emit(out, c, pending-- > 0);
            }
            if (pending < 0) pending = 0;
        }
        flush(bytes, cs, out);
        return out.toString().replaceAll("[ \t]+\n", "\n").replaceAll("\n{3,}", "\n\n").trim();
    }

    private static void emit(StringBuilder out, char c, boolean dropped) {
        if (!dropped) out.append(c);
    }

    private static void flush(ByteArrayOutputStream bytes, Charset cs, StringBuilder out) {
        if (bytes.size() == 0) return;
        out.append(new String(bytes.toByteArray(), cs));
        bytes.reset();
    }

    private static Charset codePage(int cp, Charset old) {
        String name = cp == 936 ? "GBK" : cp == 950 ? "Big5" : cp == 932 ? "Shift_JIS"
                : cp == 949 ? "EUC-KR" : cp == 65001 ? "UTF-8" : "windows-" + cp;
        try {
            return Charset.forName(name);
        } catch (Exception e) {
            return old;
        }
    }

    /** 会产生文字的控制字；其余返回 null。 */
    private static String rtfWord(String w) {
        switch (w) {
            case "par": case "line": case "row": case "sect": case "page": return "\n";
            case "tab": case "cell": return "\t";
            case "emdash": return "\u2014";
            case "endash": return "\u2013";
            case "bullet": return "\u2022";
            case "lquote": return "\u2018";
            case "rquote": return "\u2019";
            case "ldblquote": return "\u201c";
            case "rdblquote": return "\u201d";
            default: return null;
        }
    }
}
