/*
 * Decodes a barcode from a Bitmap with ZXing on the calling thread. decode() copies the pixels
 * once and sets up a single MultiFormatReader with TRY_HARDER, UTF-8 and the format list. It then
 * tries up to four orientations, each time running tryDecode() with the hybrid binarizer and then
 * the global histogram one. rotate90() turns the pixel array clockwise between orientations. The
 * first non-blank text is returned, and null means no code was found.
 */
package com.velsalix.browser;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * 用 ZXing 在本地解码相册里的二维码图片。
 */
public final class QrImageDecoder {

    /** 识别的码制:常用一维/二维码。 */
    private static final List<BarcodeFormat> FORMATS = Arrays.asList(
            BarcodeFormat.QR_CODE,
            BarcodeFormat.DATA_MATRIX,
            BarcodeFormat.CODE_128,
            BarcodeFormat.CODE_39,
            BarcodeFormat.EAN_13,
            BarcodeFormat.EAN_8,
            BarcodeFormat.UPC_A,
            BarcodeFormat.UPC_E,
            BarcodeFormat.ITF);

    private QrImageDecoder() {}

    /**
     * 解码一张位图,识别出码则返回文本,否则返回 null。
     * 会尝试两种二值化算法,并在不识别时旋转 0/90/180/270 四个方向各重试一次。
     * 调用方应在子线程里执行(会复制像素数组)。
     */
    public static String decode(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width <= 0 || height <= 0) {
            return null;
        }

        // ARGB pixels packed row by row at index y*width+x, the layout that RGBLuminanceSource and
        // rotate90 both expect.
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        Map<DecodeHintType, Object> baseHints = new EnumMap<>(DecodeHintType.class);
        baseHints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        baseHints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        baseHints.put(DecodeHintType.POSSIBLE_FORMATS, FORMATS);

        MultiFormatReader reader = new MultiFormatReader();
        // Hints are set once here, so decodeWithState reuses them on every attempt without
        // configuring the reader again.
        reader.setHints(baseHints);

        int w = width;
        int h = height;
        int[] px = pixels;
        for (int rotation = 0; rotation < 4; rotation++) {
            // 1) 局部自适应二值化(HybridBinarizer)
            String text = tryDecode(reader, px, w, h, true);
            // 2) 失败则退回全局直方图二值化再试一遍
            if (text == null) {
                text = tryDecode(reader, px, w, h, false);
            }
            if (text != null) {
                reader.reset();
                return text;
            }
            // 顺时针旋转 90°,继续尝试下一个方向
            px = rotate90(px, w, h);
            // Width and height swap after each rotation, e.g. 400x300 becomes 300x400, so the next
            // luminance source reads rows of the right length.
            int tmp = w;
            w = h;
            h = tmp;
        }

        reader.reset();
        return null;
    }

    private static String tryDecode(MultiFormatReader reader, int[] px, int w, int h, boolean hybrid) {
        try {
            RGBLuminanceSource source = new RGBLuminanceSource(w, h, px);
            BinaryBitmap bmp = new BinaryBitmap(hybrid ? new HybridBinarizer(source) : new GlobalHistogramBinarizer(source));
            Result r = reader.decodeWithState(bmp);
            // Blank or whitespace-only text counts as no result, so the caller moves on to the
            // next binarizer or orientation.
            if (r != null && r.getText() != null && !r.getText().trim().isEmpty()) {
                return r.getText();
            }
        } catch (Exception ignored) {
            // 找不到码时会抛 NotFoundException,正常流程,忽略即可
        }
        return null;
    }

    /** 把一维像素数组顺时针旋转 90°。原宽 w、高 h → 新宽 h、高 w。 */
    private static int[] rotate90(int[] src, int w, int h) {
        // Pixel (x, y) of a w-wide image lands at row x, column h-1-y of the new h-wide image;
        // e.g. with w=3 and h=2 the top-left pixel goes to index 0*2+1 = 1, the new top-right
        // corner.
        int[] dst = new int[src.length];
        for (int y = 0; y < h; y++) {
            int rowBase = y * w;
            for (int x = 0; x < w; x++) {
                dst[x * h + (h - 1 - y)] = src[rowBase + x];
            }
        }
        return dst;
    }
}
