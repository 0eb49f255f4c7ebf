/*
 * Builds small XLSX, PPTX, EPUB, ODT, RTF and OLE2 inputs in memory, writes them to the app's
 * files directory, and checks the text FileOpener extracts from each. It also checks FileOpener's
 * rules for telling file kinds and APK names apart. The zip helper packs name/text pairs, and
 * xlsx, pptx, epub and odt lay out the parts each format's reader follows. ole wraps a byte stream
 * in a minimal compound file for the legacy readers. The expected strings fix the ordering, the
 * separators and which markup is dropped.
 */
package com.velsalix.browser;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_16LE;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The converters and kind rules the file viewer (job 26) rests on, on files made here. */
@RunWith(RobolectricTestRunner.class)
public class FileOpenerTest {

    /**
     * Takes alternating entry names and texts and stores each text as UTF-8; an odd count throws
     * on the missing last text.
     */
    static byte[] zip(String... nameText) throws Exception {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(bo)) {
            for (int i = 0; i < nameText.length; i += 2) {
                z.putNextEntry(new ZipEntry(nameText[i]));
                z.write(nameText[i + 1].getBytes(UTF_8));
            }
        }
        return bo.toByteArray();
    }

    /**
     * Namespace declarations spliced into the root elements, so the readers see namespaced XML the
     * way these formats carry it.
     */
    static final String SS = " xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\""
            + " xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\"";
    static final String PR = " xmlns:p=\"http://schemas.openxmlformats.org/presentationml/2006/main\""
            + " xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\""
            + " xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\"";
    static final String RELS = "<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">";

    static byte[] xlsx() throws Exception {
        // The sheet holds 名称 at A1, 42 at C1, inline 内联 at B2 and the rich string at C2. The
        // phonetic rPh run in shared string 1 is expected to be left out. Empty cells B1 and A2
        // still take a tab each, which gives "名称\t\t42" and "\t内联\t富文本".
        return zip("xl/workbook.xml", "<workbook" + SS + "><sheets><sheet name=\"表一\" r:id=\"rId1\"/></sheets></workbook>",
                "xl/_rels/workbook.xml.rels", RELS + "<Relationship Id=\"rId1\" Target=\"worksheets/s1.xml\"/></Relationships>",
                "xl/sharedStrings.xml", "<sst" + SS + "><si><t>名称</t></si><si><r><t>富</t></r><r><t>文本</t></r>"
                        + "<rPh><t>ふ</t></rPh></si></sst>",
                "xl/worksheets/s1.xml", "<worksheet" + SS + "><sheetData><row><c r=\"A1\" t=\"s\"><v>0</v></c>"
                        + "<c r=\"C1\"><v>42</v></c></row><row><c r=\"B2\" t=\"inlineStr\"><is><t>内联</t></is></c>"
                        + "<c r=\"C2\" t=\"s\"><v>1</v></c></row></sheetData></worksheet>");
    }

    static byte[] pptx() throws Exception {
        // Each slide has two runs, the number with a trailing space and a second word; they join
        // to "二 页" with no separator added.
        String s = "<p:sld" + PR + "><p:cSld><p:spTree><p:sp><p:txBody><a:p><a:r><a:t>%s </a:t></a:r><a:r><a:t>页</a:t>"
                + "</a:r></a:p></p:txBody></p:sp></p:spTree></p:cSld></p:sld>";
        // Slide id 256 points through rId2 to slide2 by an absolute target, and 257 points through
        // rId1 to slide1 by a relative one. The expected output lists slide2 as page 1, so the
        // order comes from sldIdLst and not from file names or relationship ids.
        return zip("ppt/presentation.xml", "<p:presentation" + PR + "><p:sldIdLst><p:sldId id=\"256\" r:id=\"rId2\"/>"
                        + "<p:sldId id=\"257\" r:id=\"rId1\"/></p:sldIdLst></p:presentation>",
                "ppt/_rels/presentation.xml.rels", RELS + "<Relationship Id=\"rId1\" Target=\"slides/slide1.xml\"/>"
                        + "<Relationship Id=\"rId2\" Target=\"/ppt/slides/slide2.xml\"/></Relationships>",
                "ppt/slides/slide1.xml", String.format(s, "一"), "ppt/slides/slide2.xml", String.format(s, "二"));
    }

    static byte[] epub() throws Exception {
        // The spine reads b before a. b's manifest href is percent-encoded while its zip entry
        // holds a real space, so the reader must decode hrefs. The head title of a.xhtml and the
        // &amp; entity show what is dropped and what is unescaped.
        return zip("mimetype", "application/epub+zip",
                "META-INF/container.xml", "<container xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
                        + "<rootfiles><rootfile full-path=\"OEBPS/book.opf\"/></rootfiles></container>",
                "OEBPS/book.opf", "<package xmlns=\"http://www.idpf.org/2007/opf\"><manifest><item id=\"a\" href=\"a.xhtml\"/>"
                        + "<item id=\"b\" href=\"text/b%20c.xhtml\"/></manifest><spine><itemref idref=\"b\"/>"
                        + "<itemref idref=\"a\"/></spine></package>",
                "OEBPS/a.xhtml", "<html><head><title>不要</title></head><body><p>第一章 &amp; 完</p></body></html>",
                "OEBPS/text/b c.xhtml", "<html><body><h1>序</h1><p>x<br/>y</p></body></html>");
    }

    static byte[] odt() throws Exception {
        // text:s with c=2 must become two spaces, text:tab a tab, and text:span inline text,
        // giving "a  b\tcd" after the heading line.
        return zip("content.xml", "<office:document-content xmlns:office=\"urn:oasis:names:tc:opendocument:xmlns:office:1.0\""
                + " xmlns:text=\"urn:oasis:names:tc:opendocument:xmlns:text:1.0\"><office:body><office:text>"
                + "<text:h>标题</text:h><text:p>a<text:s text:c=\"2\"/>b<text:tab/>c<text:span>d</text:span></text:p>"
                + "</office:text></office:body></office:document-content>");
    }

    static final String RTF = "{\\rtf1\\ansi\\ansicpg936{\\fonttbl{\\f0 SimSun;}}{\\*\\generator x;}\\f0 \\'c4\\'e3\\'ba\\'c3\\par "
            + "\\uc1\\u20320?\\u22909?ok}";

    /** An OLE2 file with one stream: from 4096 bytes in plain sectors, smaller in the root's mini stream. */
    static byte[] ole(String name, byte[] data) {
        // Streams under the 4096-byte cutoff written at 0x38 go into the root's mini stream. n
        // counts 512-byte sectors and m counts 64-byte mini sectors, both rounded up.
        boolean mini = data.length < 4096;
        int n = (data.length + 511) / 512, m = (data.length + 63) / 64;
        // The size is the header, three fixed sectors and n data sectors, and sector k starts at
        // byte 512 * (k + 1). A 100-byte stream gives n = 1, m = 2 and a 2560-byte file.
        ByteBuffer b = ByteBuffer.allocate(512 * (4 + n)).order(ByteOrder.LITTLE_ENDIAN);
        // Writes the signature, a sector size of 2^9, a mini sector size of 2^6, one FAT sector,
        // the directory at sector 1, the mini FAT at sector 2, and no DIFAT sectors. The header's
        // first FAT slot stays zero from allocation, which names sector 0.
        b.putInt(0, 0xE011CFD0).putInt(4, 0xE11AB1A1).putShort(0x1E, (short) 9).putShort(0x20, (short) 6)
                .putInt(0x2C, 1).putInt(0x30, 1).putInt(0x38, 4096).putInt(0x3C, 2).putInt(0x44, -2);
        // sectors: 0 FAT, 1 directory, 2 mini FAT, 3.. the data
        b.putInt(512, -3).putInt(516, -2).putInt(520, -2);
        // FAT entries from sector 3 onward chain each data sector to the next and end the last
        // with -2; the 4096-byte workbook below gets n = 8, sectors 3 to 10.
        for (int i = 0; i < n; i++) b.putInt(524 + 4 * i, i + 1 < n ? 4 + i : -2);
        // The mini FAT chains mini sectors 0 to m - 1 the same way; it is written even when the
        // stream is not mini, where it goes unused.
        for (int i = 0; i < m; i++) b.putInt(1536 + 4 * i, i + 1 < m ? i + 1 : -2);
        // Directory entry 0 is the root (type 5) with a 4-byte name. In the mini case its start
        // sector 3 and its size of m * 64 make the data sectors serve as the mini stream.
        b.put(1024, "R\0\0\0".getBytes(ISO_8859_1)).putShort(1024 + 0x40, (short) 4).put(1024 + 0x42, (byte) 5)
                .putInt(1024 + 0x74, mini ? 3 : -2).putInt(1024 + 0x78, mini ? m * 64 : 0);
        // Entry 1, 128 bytes later, is the named stream (type 2). Its name length counts the
        // UTF-16 terminator, and it starts at mini sector 0 or at plain sector 3.
        b.put(1152, name.getBytes(UTF_16LE)).putShort(1152 + 0x40, (short) (name.length() * 2 + 2))
                .put(1152 + 0x42, (byte) 2).putInt(1152 + 0x74, mini ? 0 : 3).putInt(1152 + 0x78, data.length);
        // The absolute puts above leave the position at 0, so it is moved to sector 3's offset
        // before the relative put of the data.
        b.position(2048);
        return b.put(data).array();
    }

    /**
     * Files go to the test application's files directory, and Files.write with default options
     * overwrites a file whose name repeats.
     */
    static File write(String name, byte[] data) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        Files.write(f.toPath(), data);
        return f;
    }

    @Test
    public void officeXmlEpubAndOdfTextInDocumentOrder() throws Exception {
        assertEquals("【表一】\n名称\t\t42\n\t内联\t富文本", FileOpener.extractOfficeText(write("a.xlsx", xlsx())));
        assertEquals("—— 第 1 页 ——\n二 页\n\n—— 第 2 页 ——\n一 页", FileOpener.extractOfficeText(write("a.pptx", pptx())));
        // A zip with none of the expected parts yields null rather than empty text.
        assertEquals(null, FileOpener.extractOfficeText(write("z.xlsx", zip("x.txt", "x"))));
        assertEquals("序\nx\ny\n\n第一章 & 完", FileOpener.extractEpubText(write("a.epub", epub())));
        assertEquals("标题\na  b\tcd", FileOpener.extractOdfText(write("a.odt", odt())));
    }

    @Test
    public void legacyXlsAndPptText() throws Exception {
        // At 4096 bytes the stream is not under the mini cutoff, so ole stores it in plain
        // sectors; the zero bytes after the records stay in the stream and must add no text.
        ByteBuffer w = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN);
        // SST: "表格" (UTF-16) and "ABC中文", whose end is in a CONTINUE record that switches to UTF-16; then a LABEL cell
        w.putShort((short) 0xFC).putShort((short) 21).putInt(2).putInt(2).putShort((short) 2).put((byte) 1)
                .put("表格".getBytes(UTF_16LE)).putShort((short) 5).put((byte) 0).put("ABC".getBytes(ISO_8859_1))
                .putShort((short) 0x3C).putShort((short) 5).put((byte) 1).put("中文".getBytes(UTF_16LE))
                .putShort((short) 0x204).putShort((short) 13).put(new byte[6]).putShort((short) 2).put((byte) 1)
                .put("标签".getBytes(UTF_16LE));
        // The SST length of 21 is 8 bytes of counts, plus 7 for the first string (2 count, 1 flag,
        // 4 data), plus 6 for ABC's header and its three bytes. CONTINUE's 5 bytes are a fresh
        // flag byte and the last two characters in UTF-16.
        assertEquals("表格\nABC中文\n标签", FileOpener.extractLegacyOfficeText(write("a.xls", ole("Workbook", w.array()))));
        ByteBuffer p = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN);
        // A container record (version 0x0F) of length 24 holds a UTF-16 text atom (0xFA0, 6 bytes)
        // and an 8-bit one (0xFA8, 2 bytes): 8 + 6 + 8 + 2 = 24. The 32-byte stream lands in the
        // mini stream.
        p.putShort((short) 0x0F).putShort((short) 0x3E8).putInt(24)
                .putShort((short) 0).putShort((short) 0xFA0).putInt(6).put("幻灯片".getBytes(UTF_16LE))
                .putShort((short) 0).putShort((short) 0xFA8).putInt(2).put("Hi".getBytes(ISO_8859_1));
        assertEquals("幻灯片\nHi", FileOpener.extractLegacyOfficeText(write("a.ppt", ole("PowerPoint Document", p.array()))));
        // Input without the OLE2 signature gives null.
        assertEquals(null, FileOpener.extractLegacyOfficeText(write("b.xls", "not ole".getBytes(UTF_8))));
    }

    @Test
    public void rtfCodePageAndUnicodeAndTextEncodings() throws Exception {
        // \par ends the first line, and ok follows directly once both fallback characters are
        // skipped.
        assertEquals("你好\n你好ok", FileOpener.extractRtfText(RTF));
        // Plain UTF-8, UTF-8 with a byte-order mark that must be stripped, and GBK bytes with no
        // marker all read back as the same string.
        assertEquals("中文", FileOpener.readText(write("u.txt", "中文".getBytes(UTF_8))));
        assertEquals("中文", FileOpener.readText(write("b.txt", "\uFEFF中文".getBytes(UTF_8))));
        assertEquals("中文", FileOpener.readText(write("g.txt", "中文".getBytes("GBK"))));
    }

    @Test
    public void kindsByMimeExtensionAndApkNames() {
        // A .apk followed by a .1 or (1) suffix is enough even when the MIME type and extension
        // say otherwise, while .apks is a different kind.
        assertTrue(FileOpener.isApk("application/octet-stream", "1", "app.apk.1"));
        assertTrue(FileOpener.isApk(null, "", "app.apk (1)"));
        assertFalse(FileOpener.isApk(null, "apks", "app.apks"));
        // toApkFileName drops such suffixes and lowercases the extension; a name without .apk gets
        // its extension replaced, so setup.bin becomes setup.apk.
        assertEquals("app.apk", FileOpener.toApkFileName("app.apk (1)"));
        assertEquals("app.apk", FileOpener.toApkFileName("app.APK.1"));
        assertEquals("setup.apk", FileOpener.toApkFileName("setup.bin"));
        // Only the last path segment counts, so the dot in dir.v2 is no extension, and the result
        // is lowercased.
        assertEquals("txt", FileOpener.extensionOf("dir.v2/A.TXT"));
        assertEquals("", FileOpener.extensionOf("dir.v2/README"));
        assertFalse(FileOpener.isPlayableAudio("video/mp4", "mp3"));
        assertTrue(FileOpener.isPlayableVideo("video/mp4", "mp3"));
        assertTrue(FileOpener.isPlayableAudio("*/*", "m4a"));
        assertTrue(FileOpener.isImage("image/heic", ""));
        assertTrue(FileOpener.isPlainText("text/x-c", "c") && !FileOpener.isHtml("text/plain", "txt"));
        assertTrue(FileOpener.isHtml(null, "htm") && FileOpener.isOdf(null, "odp") && FileOpener.isLegacyOffice(null, "ppt"));
    }
}
