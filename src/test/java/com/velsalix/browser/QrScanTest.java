/*
 * Drives the scan flow under Robolectric with native graphics, so generated bitmaps hold real
 * pixels for ZXing to read. home() launches MainActivity, answer() replies to runtime permission
 * requests, scan() feeds a result string back to the home page, and pickImage() runs the scanner's
 * gallery path with a PNG written to the cache. The tests cover granting and denying the camera,
 * decoding a picked image, the torch label with and without a flash feature, decoding at each
 * right-angle rotation, and what the home page does with mail links, bare domains and plain text.
 */
package com.velsalix.browser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 14: btn_scan -> camera permission -> QrScanActivity (torch, 相册 decoded) -> result handled on the home page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QrScanTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Maps each module of the matrix to an opaque black or white pixel in row-major order (index y
     * * w + x), giving a w × h ARGB bitmap.
     */
    static Bitmap bitmap(BitMatrix m) {
        int w = m.getWidth(), h = m.getHeight();
        int[] px = new int[w * h];
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) px[y * w + x] = m.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
        return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888);
    }

    static Bitmap qr(String text) throws Exception {
        // 240 × 240 with a UTF-8 character set hint, so Chinese text in the payload round-trips
        // through decoding.
        return bitmap(new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240,
                Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8")));
    }

    static Bitmap rotate(Bitmap b, int deg) {
        Matrix m = new Matrix();
        m.postRotate(deg);
        // For 90 and 270 degrees the result has width and height swapped, e.g. a 400 × 120 barcode
        // becomes 120 × 400.
        return Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, false);
    }

    /**
     * Answering the first request here means later calls to getNextStartedActivityForResult see
     * the request the test itself causes.
     */
    static MainActivity home() {
        Context c = RuntimeEnvironment.getApplication();
        MainActivity a = Robolectric.buildActivity(MainActivity.class,
                c.getPackageManager().getLaunchIntentForPackage(c.getPackageName())).setup().get();
        answer(a, true);   // the notification permission asked on first resume
        return a;
    }

    /** answers the pending runtime permission request as the system would */
    static String[] answer(Activity a, boolean grant) {
        // Robolectric records a permission request as an activity started for result, whose extras
        // name the permissions.
        Intent req = shadowOf(a).getNextStartedActivityForResult().intent;
        String[] names = req.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // Left all zero, the array means granted, since PERMISSION_GRANTED is 0. On grant the
        // permissions are also granted on the application, so later permission checks pass.
        int[] res = new int[names.length];
        if (grant) shadowOf(a.getApplication()).grantPermissions(names);
        else java.util.Arrays.fill(res, PackageManager.PERMISSION_DENIED);
        shadowOf(a).receiveResult(req, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, res));
        // Idling runs the activity's result callback before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return names;
    }

    /** taps btn_scan (camera already granted) and returns the scanner's result to the home page */
    static void scan(MainActivity main, String text) {
        main.findViewById(R.id.btn_scan).performClick();
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        // Clearing here keeps the scanner intent from coming back from the caller's next
        // getNextStartedActivity, which should show only what the home page starts in response to
        // the result.
        shadowOf(main).clearNextStartedActivities();
        // Returns the text as if the scanner had finished with it.
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("qr_scan_result", text));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private QrScanActivity pickImage(Intent start, Bitmap image) throws Exception {
        QrScanActivity scan = Robolectric.buildActivity(QrScanActivity.class, start).setup().get();
        scan.findViewById(R.id.btn_scan_gallery).performClick();
        Intent pick = shadowOf(scan).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        // nanoTime in the name gives each picked image its own file.
        File f = new File(app.getCacheDir(), "qr" + System.nanoTime() + ".png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(scan).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        // Decoding ends one of two ways: the scanner finishes, or the no-code toast appears. This
        // polls up to 250 × 20 ms (5 s), idling the main looper each pass so posted results are
        // delivered.
        for (int i = 0; i < 250 && !scan.isFinishing() && !"这张图片里没有识别到二维码，换一张试试".equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return scan;
    }

    @Test
    public void scanButtonToScannerGalleryPickAndOpen() throws Exception {
        MainActivity main = home();
        main.findViewById(R.id.btn_scan).performClick();
        // Camera is the only permission the scan button asks for; once it is granted, the scanner
        // is started for result.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, answer(main, true));
        Intent start = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(QrScanActivity.class.getName(), start.getComponent().getClassName());
        shadowOf(main).clearNextStartedActivities();

        // The flash feature is set before the scanner is built, so its torch button works here,
        // unlike in the no-flash test.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        String url = "https://example.com/qr?a=1&b=扫码";
        // The URL carries & and a Chinese character to show both pass through decoding and the
        // result intent intact.
        QrScanActivity scan = pickImage(start, qr(url));
        assertTrue(scan.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        Intent data = shadowOf(scan).getResultIntent();
        assertEquals(url, data.getStringExtra(QrScanActivity.EXTRA_RESULT));

        // Handing the scanner's result back to the home page opens it in BrowserActivity.
        shadowOf(main).receiveResult(start, Activity.RESULT_OK, data);
        shadowOf(Looper.getMainLooper()).idle();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(url, open.getStringExtra("url"));

        QrScanActivity torch = Robolectric.buildActivity(QrScanActivity.class, start).setup().get();
        TextView label = torch.findViewById(R.id.tv_scan_torch);
        // Each tap toggles the torch and its label.
        torch.findViewById(R.id.btn_scan_torch).performClick();
        assertEquals("关闭补光", label.getText().toString());
        torch.findViewById(R.id.btn_scan_torch).performClick();
        assertEquals("补光灯", label.getText().toString());
    }

    @Test
    public void scannerNoFlashAndImageWithoutCode() throws Exception {
        // Camera is granted straight on the application, and the scanner is started without the
        // home page; no flash feature is set.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Intent start = new Intent(app, QrScanActivity.class);
        // An all-white picture holds no code, so the scanner stays open and shows a toast instead
        // of finishing.
        Bitmap blank = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        blank.eraseColor(0xFFFFFFFF);
        QrScanActivity scan = pickImage(start, blank);
        assertFalse(scan.isFinishing());
        assertEquals("这张图片里没有识别到二维码，换一张试试", ShadowToast.getTextOfLatestToast());
        assertEquals("无补光灯", ((TextView) scan.findViewById(R.id.tv_scan_torch)).getText().toString());
        assertFalse(scan.findViewById(R.id.btn_scan_torch).isEnabled());
    }

    @Test
    public void decoderReadsEveryRotation() throws Exception {
        // Each payload names its own angle, so a result read from the wrong image would fail.
        for (int deg : new int[]{0, 90, 180, 270}) {
            assertEquals("青橙 " + deg, QrImageDecoder.decode(rotate(qr("青橙 " + deg), deg)));
        }
        // a 1D code on its side is only read after the decoder turns the picture
        Bitmap bar = bitmap(new Code128Writer().encode("QC-2025-0042", BarcodeFormat.CODE_128, 400, 120));
        assertEquals("QC-2025-0042", QrImageDecoder.decode(rotate(bar, 90)));
        assertEquals("QC-2025-0042", QrImageDecoder.decode(rotate(bar, 270)));
        // A blank, fully transparent bitmap yields null rather than an exception.
        assertNull(QrImageDecoder.decode(Bitmap.createBitmap(100, 60, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void scanResultBranches() throws Exception {
        MainActivity main = home();
        main.findViewById(R.id.btn_scan).performClick();
        // Denying the camera shows a toast and starts no scanner.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, answer(main, false));
        assertEquals("没有相机权限就没法扫码了", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);

        // A mailto result is handed to ACTION_SENDTO with the address unchanged.
        scan(main, "mailto:someone@example.com");
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:someone@example.com", mail.getDataString());

        scan(main, " example.org ");
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("要打开 example.org 吗？", ((TextView) d.findViewById(R.id.dlg_message)).getText().toString());
        d.findViewById(R.id.dlg_ok).performClick();
        assertEquals("https://example.org", shadowOf(main).getNextStartedActivity().getStringExtra("url"));

        // Plain text offers two actions: the first copies, the second searches.
        scan(main, "hello world");
        ViewGroup list = ShadowDialog.getLatestDialog().findViewById(R.id.act_list);
        assertEquals(2, list.getChildCount());
        list.getChildAt(0).performClick();
        ClipboardManager cb = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("hello world", cb.getPrimaryClip().getItemAt(0).getText().toString());
        scan(main, "hello world");
        ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.act_list)).getChildAt(1).performClick();
        String search = shadowOf(main).getNextStartedActivity().getStringExtra("url");
        // Only the https scheme and the form-encoded query are checked, so the test holds
        // whichever engine is current.
        assertTrue(search, search.startsWith("https://") && search.contains("hello+world"));
    }
}
