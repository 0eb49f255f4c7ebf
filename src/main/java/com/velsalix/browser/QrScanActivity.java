/*
 * Runs a full-screen camera scanner that returns one barcode text to its caller, with a second
 * path that decodes an image picked from the gallery. Camera frames come in through callback, and
 * gallery images go through a background thread, loadScaled() and QrImageDecoder.decode(). Both
 * paths end in deliver(), where the handled flag lets only the first non-blank text set RESULT_OK
 * and finish the page. Continuous decoding starts shortly after onResume resumes the camera.
 * onPause and deliver stop the camera and turn the torch off if it is on.
 */
package com.velsalix.browser;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.BarcodeFormat;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

/**
 * 应用内二维码扫描页：全屏取景 + 关闭按钮 + 「相册扫码」+「补光灯」。
 * <p>
 * 识别结果通过 {@link #EXTRA_RESULT}（{@link Intent#getStringExtra}）返回；取消时不设结果。
 */
public class QrScanActivity extends AppCompatActivity {

    /**
     * Intent extra key that carries the decoded text; the caller reads it with getStringExtra when
     * the result is RESULT_OK.
     */
    public static final String EXTRA_RESULT = "qr_scan_result";

    private DecoratedBarcodeView barcodeView;
    private TextView tvTorch;
    private ImageView ivTorch;
    /**
     * The torch state is tracked locally and reset to false whenever a torch call throws or the
     * page pauses.
     */
    private boolean torchOn = false;
    /**
     * Set once by deliver(); after that, camera results, the delayed decode start and gallery
     * results are all ignored.
     */
    private boolean handled = false;

    /** 选相册图片 */
    private final ActivityResultLauncher<String> pickLauncher =
            registerForActivityResult(new ActivityResultContracts.GetContent(), this::onImagePicked);

    private final BarcodeCallback callback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            if (result == null) {
                return;
            }
            deliver(result.getText());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_scan);
        // 扫码期间屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        barcodeView = findViewById(R.id.barcode_view);
        tvTorch = findViewById(R.id.tv_scan_torch);
        ivTorch = findViewById(R.id.iv_scan_torch);

        // 只识别常用码制
        List<BarcodeFormat> formats = Arrays.asList(
                BarcodeFormat.QR_CODE,
                BarcodeFormat.DATA_MATRIX,
                BarcodeFormat.CODE_128,
                BarcodeFormat.CODE_39,
                BarcodeFormat.EAN_13,
                BarcodeFormat.EAN_8,
                BarcodeFormat.UPC_A,
                BarcodeFormat.UPC_E,
                BarcodeFormat.ITF);
        barcodeView.setDecoderFactory(new DefaultDecoderFactory(formats));
        // 不要库内置的提示底字
        barcodeView.setStatusText("");

        findViewById(R.id.btn_scan_close).setOnClickListener(v -> finish());
        findViewById(R.id.btn_scan_gallery).setOnClickListener(v -> openGallery());
        findViewById(R.id.btn_scan_torch).setOnClickListener(v -> toggleTorch());

        // 没有闪光灯的设备把补光入口降色并禁用
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            tvTorch.setText("无补光灯");
            ivTorch.setAlpha(0.4f);
            findViewById(R.id.btn_scan_torch).setEnabled(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        barcodeView.resume();
        // 延迟一会儿再开始连续识别
        barcodeView.postDelayed(() -> {
            // Starts decoding only if the page is not finishing and no result has been delivered
            // in the meantime, for example from a gallery image.
            if (!isFinishing() && !handled) {
                barcodeView.decodeContinuous(callback);
            }
        }, 200);
    }

    @Override
    protected void onPause() {
        super.onPause();
        barcodeView.pause();
        // 离开时收起补光
        if (torchOn) {
            try {
                barcodeView.setTorchOff();
            } catch (Throwable ignored) {
            }
            torchOn = false;
        }
    }

    /** 补光灯操作可能抛异常，try/catch 包住 */
    private void toggleTorch() {
        try {
            if (torchOn) {
                barcodeView.setTorchOff();
                torchOn = false;
            } else {
                barcodeView.setTorchOn();
                torchOn = true;
            }
        } catch (Throwable t) {
            // A failed torch call leaves the flag off, so the label and icon below show the torch
            // as off.
            torchOn = false;
            Toast.makeText(this, "这台手机的相机不支持补光灯", Toast.LENGTH_SHORT).show();
        }
        tvTorch.setText(torchOn ? "关闭补光" : "补光灯");
        ivTorch.setAlpha(torchOn ? 1f : 0.85f);
    }

    private void openGallery() {
        try {
            pickLauncher.launch("image/*");
        } catch (Exception e) {
            Toast.makeText(this, "打不开相册", Toast.LENGTH_SHORT).show();
        }
    }

    /** 相册选图回来：在子线程降采样加载后用本地 ZXing 解码 */
    private void onImagePicked(Uri uri) {
        if (uri == null) {
            return;
        }
        Toast.makeText(this, "正在识别图片…", Toast.LENGTH_SHORT).show();
        // Loading and decoding a large image happen off the UI thread, and the outcome is posted
        // back with runOnUiThread.
        Thread t = new Thread(() -> {
            String result = null;
            try {
                Bitmap bmp = loadScaled(uri, 1200);
                if (bmp != null) {
                    result = QrImageDecoder.decode(bmp);
                }
            } catch (Throwable ignored) {
                // 解码异常按"没识别出"处理
            }
            final String decoded = result;
            runOnUiThread(() -> {
                // The camera may have delivered a result, or the page may have closed, while the
                // image was being decoded.
                if (isFinishing() || handled) {
                    return;
                }
                if (decoded != null && !decoded.trim().isEmpty()) {
                    deliver(decoded);
                } else {
                    Toast.makeText(this, "这张图片里没有识别到二维码，换一张试试",
                            Toast.LENGTH_SHORT).show();
                }
            });
        }, "qc-qr-image");
        t.start();
    }

    /** 按目标最长边降采样加载位图，避免大图 OOM */
    private Bitmap loadScaled(Uri uri, int maxSide) throws Exception {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // The first pass reads only the dimensions and uses up the stream, so the second pass
        // opens a new one.
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            if (in == null) {
                return null;
            }
            BitmapFactory.decodeStream(in, null, bounds);
        }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        int sample = 1;
        // Doubles the sample size while half the longest side still reaches maxSide, e.g. for
        // 4000x3000 and 1200, 4000/2 = 2000 gives sample 2, then 4000/4 = 1000 stops the loop.
        while (Math.max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxSide) {
            sample *= 2;
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            if (in == null) {
                return null;
            }
            Bitmap bmp = BitmapFactory.decodeStream(in, null, opts);
            if (bmp == null) {
                return null;
            }
            // 对解码后的图再按最长边做精确缩放
            int w = bmp.getWidth();
            int h = bmp.getHeight();
            int longest = Math.max(w, h);
            // Continuing the example, a 2000x1500 decode gives a ratio of 0.6 and a 1200x900
            // bitmap; Math.max keeps each side at least 1 px.
            if (longest > maxSide) {
                float ratio = (float) maxSide / longest;
                int nw = Math.max(1, Math.round(w * ratio));
                int nh = Math.max(1, Math.round(h * ratio));
                Bitmap scaled = Bitmap.createScaledBitmap(bmp, nw, nh, true);
                // createScaledBitmap can return the same object when the size is unchanged, so the
                // source is recycled only when a new bitmap was made.
                if (scaled != bmp) {
                    bmp.recycle();
                }
                bmp = scaled;
            }
            return bmp;
        }
    }

    /** 把识别结果塞进 Intent 返回给主界面，并关闭页面 */
    private void deliver(String text) {
        // Drops repeats after the first delivery, as well as null and blank text.
        if (handled || text == null || text.trim().isEmpty()) {
            return;
        }
        // Set before the camera is stopped, so a callback or gallery result that arrives during
        // teardown is dropped.
        handled = true;
        try {
            // 立刻关补光并停相机
            if (torchOn) {
                barcodeView.setTorchOff();
                torchOn = false;
            }
            barcodeView.pause();
        } catch (Throwable ignored) {
        }
        Intent data = new Intent();
        data.putExtra(EXTRA_RESULT, text);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected void onDestroy() {
        // pauseAndWait 同步等待相机停稳
        if (barcodeView != null) {
            barcodeView.pauseAndWait();
        }
        super.onDestroy();
    }
}
