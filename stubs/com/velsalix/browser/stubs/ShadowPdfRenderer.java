// Stand-in for the device's PDF renderer (android.graphics.pdf.PdfRenderer, backed by pdfium), which
// Robolectric lacks: it has no pdfium and no shadow for it. Registered for the tests and the start in
// src/test/resources/robolectric.properties. It reads the PDF's page count (/Type /Pages ... /Count N,
// or the /Type /Page objects, also inside compressed object streams) and each page's /MediaBox size,
// and gives blank pages: render() draws nothing, so the bitmap stays as the caller filled it.
package com.velsalix.browser.stubs;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.InflaterInputStream;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {

    private static final Pattern BOX = Pattern.compile(
            "/MediaBox\\s*\\[\\s*([-+.\\d]+)\\s+([-+.\\d]+)\\s+([-+.\\d]+)\\s+([-+.\\d]+)\\s*\\]");
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
    private static final Pattern PAGES = Pattern.compile("/Type\\s*/Pages(?![A-Za-z])");
    private static final Pattern COUNT = Pattern.compile("/Count\\s+(\\d+)");
    private static final Pattern OBJSTM = Pattern.compile("(?s)\\bobj\\b(.{0,2000}?)\\bstream\r?\n(.*?)endstream");

    @RealObject
    private PdfRenderer real;
    private final List<int[]> sizes = new ArrayList<>();
    private ParcelFileDescriptor input;
    private boolean closed;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        this.input = input;
        // The stream is not closed: it would close the caller's descriptor.
        InputStream in = new FileInputStream(input.getFileDescriptor());
        String s = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        int head = s.indexOf("%PDF-");
        if (head < 0 || head > 1024) throw new IOException("file not in PDF format or corrupted");

        // Compressed object streams hold the page objects of newer PDFs: inflate them.
        StringBuilder text = new StringBuilder(s.replaceAll("(?s)\\bstream\r?\n.*?endstream", ""));
        Matcher m = OBJSTM.matcher(s);
        while (m.find()) {
            if (!m.group(1).contains("/ObjStm")) continue;
            try (InputStream z = new InflaterInputStream(new java.io.ByteArrayInputStream(
                    m.group(2).getBytes(StandardCharsets.ISO_8859_1)))) {
                text.append('\n').append(new String(z.readAllBytes(), StandardCharsets.ISO_8859_1));
            } catch (IOException ignored) {
                // not Flate or broken: skip it
            }
        }

        int count = 0;
        int[] inherited = null;
        List<int[]> pages = new ArrayList<>();
        for (String d : topDicts(text.toString())) {
            if (PAGES.matcher(d).find()) {
                Matcher c = COUNT.matcher(d);
                if (c.find()) count = Math.max(count, Integer.parseInt(c.group(1)));
                if (inherited == null) inherited = box(d);
            } else if (PAGE.matcher(d).find()) {
                pages.add(box(d));
            }
        }
        if (count == 0) count = pages.size();
        if (count == 0) throw new IOException("file not in PDF format or corrupted");
        for (int i = 0; i < count; i++) {
            int[] b = i < pages.size() ? pages.get(i) : null;
            sizes.add(b != null ? b : inherited != null ? inherited : new int[]{612, 792});
        }
    }

    /** The outermost << ... >> dictionaries, in file order. */
    private static List<String> topDicts(String s) {
        List<String> out = new ArrayList<>();
        int depth = 0, start = 0;
        for (int i = 0; i + 1 < s.length(); i++) {
            if (s.charAt(i) == '<' && s.charAt(i + 1) == '<') {
                if (depth++ == 0) start = i;
                i++;
            } else if (s.charAt(i) == '>' && s.charAt(i + 1) == '>' && depth > 0) {
                if (--depth == 0) out.add(s.substring(start, i + 2));
                i++;
            }
        }
        return out;
    }

    /** Width and height in points from a /MediaBox, or null. */
    private static int[] box(String dict) {
        Matcher m = BOX.matcher(dict);
        if (!m.find()) return null;
        float[] v = new float[4];
        for (int i = 0; i < 4; i++) v[i] = Float.parseFloat(m.group(i + 1));
        return new int[]{Math.round(Math.abs(v[2] - v[0])), Math.round(Math.abs(v[3] - v[1]))};
    }

    @Implementation
    protected int getPageCount() {
        if (closed) throw new IllegalStateException("Document already closed");
        return sizes.size();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        if (closed) throw new IllegalStateException("Document already closed");
        if (index < 0 || index >= sizes.size()) throw new IllegalArgumentException("Invalid page index");
        PdfRenderer.Page page = ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, real), ClassParameter.from(int.class, index));
        ShadowPage sp = Shadow.extract(page);
        sp.index = index;
        sp.width = sizes.get(index)[0];
        sp.height = sizes.get(index)[1];
        return page;
    }

    @Implementation
    protected void close() {
        if (closed) throw new IllegalStateException("Document already closed");
        closed = true;
        try {
            input.close();
        } catch (IOException ignored) {
            // as on the device: closed quietly
        }
    }

    /** A page of the stand-in: its size in points; rendering leaves the bitmap untouched. */
    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        int index;
        int width;
        int height;
        private boolean closed;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            this.index = index;
        }

        @Implementation
        protected int getIndex() {
            return index;
        }

        @Implementation
        protected int getWidth() {
            return width;
        }

        @Implementation
        protected int getHeight() {
            return height;
        }

        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
            if (closed) throw new IllegalStateException("Already closed");
            if (destination.getConfig() != Bitmap.Config.ARGB_8888) {
                throw new IllegalArgumentException("Unsupported pixel format");
            }
        }

        @Implementation
        protected void close() {
            if (closed) throw new IllegalStateException("Already closed");
            closed = true;
        }
    }
}
