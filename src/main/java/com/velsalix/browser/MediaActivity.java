/*
 * Plays one audio or video Uri inside the app with the platform MediaPlayer. start() checks the
 * MIME type and file extension to decide whether the item is playable audio or video, then passes
 * that flag, the title and the Uri in the Intent. onCreate repeats the same check as a fallback,
 * wires the views and calls setupPlayer, which prepares asynchronously. For video, the
 * TextureView's Surface and the prepared state can arrive in either order, so both paths go
 * through attachSurfaceIfReady. After preparation a main-thread Runnable refreshes the seek bar
 * until onDestroy releases the player and the Surface.
 */
package com.velsalix.browser;

import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

/**
 * 应用内播放音频 / 视频：
 *
 * 用系统自带的 {@link MediaPlayer}（音频、视频通吃）
 * + 给视频用的 {@link TextureView}。
 *
 * 视觉：视频按比例居中显示；音频只显示标题和控制面板。
 */
public class MediaActivity extends AppCompatActivity {

    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_AUDIO = "audio";

    public static void start(Context context, Uri uri, String mimeType, String title) {
        if (uri == null) return;
        String ext = FileOpener.extensionOf(uri.getLastPathSegment());
        if (ext.isEmpty()) ext = FileOpener.extensionOf(title);
        if (mimeType == null || "*/*".equals(mimeType)) mimeType = null;

        boolean audio = FileOpener.isPlayableAudio(mimeType, ext);
        if (!audio && !FileOpener.isPlayableVideo(mimeType, ext)) return;

        Intent intent = new Intent(context, MediaActivity.class);
        intent.setDataAndType(uri, mimeType != null ? mimeType : "*/*");
        intent.putExtra(EXTRA_TITLE, title);
        // This flag overrides onCreate's own audio check, which only serves as the default when
        // the extra is absent.
        intent.putExtra(EXTRA_AUDIO, audio);
        context.startActivity(intent);
    }

    private TextureView textureView;
    private TextView tvTitle, tvTimeCur, tvTimeTotal, tvStatus;
    private ImageButton btnPlay;
    private SeekBar seekBar;
    private android.widget.LinearLayout panel;

    private MediaPlayer player;
    private Surface surface;

    /** MediaPlayer 已 prepared，可立即 setSurface。 */
    private boolean prepared;
    /**
     * Set once the current Surface has been handed to the player, and cleared when the
     * SurfaceTexture is destroyed so a new Surface can be attached.
     */
    private boolean surfaceAttached;
    /** 文件是音频。决定 TextureView 显示与否。 */
    private boolean isAudio;
    /**
     * True while the finger is on the seek bar; updateProgress skips its work then, so the thumb
     * isn't pulled back to the playing position mid-drag.
     */
    private boolean seekingByUser;
    /**
     * Marks an audio track that ended naturally; the next play press seeks to 0 before starting,
     * and a user seek clears the flag.
     */
    private boolean playAtEnd;

    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Refreshes the position and reposts itself every 500 ms; only removeCallbacks in onDestroy
     * stops the loop.
     */
    private final Runnable progressRunnable = new Runnable() {
        @Override public void run() {
            updateProgress();
            uiHandler.postDelayed(this, 500);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media);

        textureView = findViewById(R.id.media_texture);
        tvStatus = findViewById(R.id.media_status);
        panel = findViewById(R.id.media_panel);
        tvTitle = findViewById(R.id.media_title);
        tvTimeCur = findViewById(R.id.media_time_cur);
        tvTimeTotal = findViewById(R.id.media_time_total);
        btnPlay = findViewById(R.id.media_play);
        seekBar = findViewById(R.id.media_seek);

        // 全面屏手机：贴底控制面板和顶部状态文字要避开导航条和刘海。
        View root = findViewById(R.id.media_root);
        // Insets can be dispatched many times, so the padding is set from dp(10) each time rather
        // than added to the current value, which would keep growing.
        androidx.core.view.ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            androidx.core.graphics.Insets bars = insets.getInsets(
                    androidx.core.view.WindowInsetsCompat.Type.systemBars()
                            | androidx.core.view.WindowInsetsCompat.Type.displayCutout());
            // 面板上下各留 dp(10) 的基础距离，底部再叠上系统底栏高度。
            // 状态文字靠 topMargin 避开顶部状态栏/刘海。
            panel.setPadding(panel.getPaddingLeft(), dp(10),
                    panel.getPaddingRight(), dp(10) + bars.bottom);
            // The cast requires tvStatus to sit directly in a FrameLayout; any other parent layout
            // would make this throw.
            android.widget.FrameLayout.LayoutParams lp =
                    (android.widget.FrameLayout.LayoutParams) tvStatus.getLayoutParams();
            lp.topMargin = bars.top;
            tvStatus.setLayoutParams(lp);
            return insets;
        });

        Uri uri = getIntent().getData();
        String mimeType = getIntent().getType();
        String title = getIntent().getStringExtra(EXTRA_TITLE);

        // Repeats start()'s type and extension rules so a launch without the audio extra still
        // gets a sensible default; with no Uri, the extension comes only from the title.
        String ext = FileOpener.extensionOf(uri == null ? null : uri.getLastPathSegment());
        if (ext.isEmpty()) ext = FileOpener.extensionOf(title);
        if (mimeType == null || "*/*".equals(mimeType)) mimeType = null;
        isAudio = getIntent().getBooleanExtra(EXTRA_AUDIO,
                FileOpener.isPlayableAudio(mimeType, ext));

        if (title == null || title.isEmpty()) {
            title = (uri == null) ? "未命名" : uri.getLastPathSegment();
        }
        tvTitle.setText(title);

        // 音频没必要显示那块黑色视频窗口——隐藏掉，只留控制面板。
        // 视频需要 TextureView 显示画面。
        if (isAudio) {
            textureView.setVisibility(View.GONE);
            tvStatus.setText("正在加载…");
        } else {
            tvStatus.setText("正在加载…");
            textureView.setKeepScreenOn(true);
            textureView.setSurfaceTextureListener(surfaceListener);
        }

        // Without a Uri no player is created and no controls are wired, so only the error text is
        // shown.
        if (uri == null) {
            tvStatus.setText("无法读取这个文件");
            return;
        }

        setupPlayer(uri, mimeType);

        btnPlay.setOnClickListener(v -> togglePlay());
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
                // During a drag only the time label follows the thumb; the real seek happens once,
                // on release.
                if (fromUser && prepared) tvTimeCur.setText(formatTime(progress));
            }
            @Override public void onStartTrackingTouch(SeekBar s) { seekingByUser = true; }
            @Override public void onStopTrackingTouch(SeekBar s) {
                seekingByUser = false;
                if (player != null && prepared) {
                    player.seekTo(s.getProgress());
                    // Clearing this stops a later play press from jumping back to 0 after the user
                    // has picked a position.
                    playAtEnd = false;
                }
            }
        });

        // 根布局尺寸变化（如旋转）时，保持视频比例居中。
        root.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, ob) -> applyVideoAspect());
    }

    /**
     * Does nothing until a Surface, a player and the prepared state all exist, and attaches at
     * most once per Surface. If setSurface throws, surfaceAttached stays false, so a later call
     * can retry.
     */
    private void attachSurfaceIfReady() {
        if (surfaceAttached || surface == null || player == null || !prepared) return;
        try {
            player.setSurface(surface);
            surfaceAttached = true;
        } catch (Exception ignored) {}
    }

    /**
     * 视频保持原始比例居中显示，而不是强行铺满整块区域。
     */
    private void applyVideoAspect() {
        // Fits the video into the parent and keeps its ratio by using the smaller scale factor.
        // Example: 1920x1080 in a 1080x2000 area gives min(0.5625, 1.85) = 0.5625, so the view
        // becomes 1080x608 (607.5 rounded) and is centred. It returns early while either size is
        // still zero, which is why the prepared, size-change and layout listeners all call it.
        if (isAudio || player == null) return;
        int vw = player.getVideoWidth();
        int vh = player.getVideoHeight();
        int areaW = ((View) textureView.getParent()).getWidth();
        int areaH = ((View) textureView.getParent()).getHeight();
        if (vw <= 0 || vh <= 0 || areaW <= 0 || areaH <= 0) return;

        float scale = Math.min(areaW / (float) vw, areaH / (float) vh);
        int targetW = Math.max(1, Math.round(vw * scale));
        int targetH = Math.max(1, Math.round(vh * scale));

        android.widget.FrameLayout.LayoutParams lp =
                (android.widget.FrameLayout.LayoutParams) textureView.getLayoutParams();
        // Skips the update when nothing changed; this runs from a layout-change listener, and a
        // needless setLayoutParams would cause another layout pass.
        if (lp.width == targetW && lp.height == targetH) return;
        lp.width = targetW;
        lp.height = targetH;
        lp.gravity = android.view.Gravity.CENTER;
        textureView.setLayoutParams(lp);
    }

    /**
     * 用系统 {@link MediaPlayer}——音频、视频都能放。
     */
    private void setupPlayer(Uri uri, String mimeType) {
        player = new MediaPlayer();
        try {
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(isAudio
                            ? AudioAttributes.CONTENT_TYPE_MUSIC
                            : AudioAttributes.CONTENT_TYPE_MOVIE)
                    .build());
        } catch (Exception ignored) {}

        // Sets prepared first because attachSurfaceIfReady, togglePlay, updateProgress and the
        // seek listener all check it. The seek bar max is at least 1, so a duration of zero or
        // less still gives the bar a valid range.
        player.setOnPreparedListener(mp -> {
            prepared = true;
            tvStatus.setVisibility(View.GONE);
            int durationMs = mp.getDuration();
            seekBar.setMax(Math.max(1, durationMs));
            tvTimeTotal.setText(formatTime(durationMs));
            attachSurfaceIfReady();       // prepared 之后才挂上 Surface
            applyVideoAspect();           // 等 video size 就绪后居中显示
            mp.start();
            btnPlay.setImageResource(R.drawable.ic_pause);
            uiHandler.post(progressRunnable);
        });
        player.setOnVideoSizeChangedListener((mp, vw, vh) -> applyVideoAspect());

        // Audio stays on screen, rewound and paused; video closes the activity.
        player.setOnCompletionListener(mp -> {
            if (isAudio) {
                // 音频自然播完——保留控制面板，方便从头再听一遍。
                playAtEnd = true;
                mp.seekTo(0);
                btnPlay.setImageResource(R.drawable.ic_play);
            } else {
                // 视频自然播完——关闭界面。
                finish();
            }
        });

        // Returning true marks the error as handled, so MediaPlayer does not also call the
        // completion listener, and the activity stays open showing the message.
        player.setOnErrorListener((mp, what, extra) -> {
            tvStatus.setText("无法播放这个文件\n试试用其它应用打开");
            tvStatus.setVisibility(View.VISIBLE);
            android.widget.Toast.makeText(this, "无法播放这个文件，试试用其它应用打开",
                    android.widget.Toast.LENGTH_LONG).show();
            return true;
        });

        // Any failure here leaves prepared false, so every control stays inert and only the error
        // text appears.
        try {
            // MediaPlayer.setDataSource 同时接受 content:// 和 file://。
            player.setDataSource(this, uri);
            player.prepareAsync();
        } catch (Exception ex) {
            tvStatus.setText("无法读取这个文件");
            tvStatus.setVisibility(View.VISIBLE);
        }
    }

    // ---- Surface（仅视频）----
    private final TextureView.SurfaceTextureListener surfaceListener =
            new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture st, int w, int h) {
            try {
                // Releases any earlier Surface before wrapping the new texture, so the activity
                // holds only one Surface at a time.
                if (surface != null) surface.release();
                surface = new Surface(st);
                attachSurfaceIfReady();
            } catch (Exception ignored) {}
        }
        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture st, int w, int h) { }
        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
            // The player is detached before the Surface is released so it never renders into a
            // released surface. Returning true lets the TextureView free the SurfaceTexture
            // itself.
            try { if (player != null) player.setSurface(null); } catch (Exception ignored) {}
            surfaceAttached = false;
            if (surface != null) { surface.release(); surface = null; }
            return true;
        }
        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture st) { }
    };

    // ---- 播放控件 ----
    private void togglePlay() {
        // Ignored until prepared. Resuming after an audio track has finished rewinds first, and
        // each start posts the progress Runnable again.
        if (player == null || !prepared) return;
        try {
            if (player.isPlaying()) {
                player.pause();
                btnPlay.setImageResource(R.drawable.ic_play);
            } else {
                if (playAtEnd) {
                    player.seekTo(0);
                    playAtEnd = false;
                }
                player.start();
                btnPlay.setImageResource(R.drawable.ic_pause);
                uiHandler.post(progressRunnable);
            }
        } catch (Exception ignored) {}
    }

    private void updateProgress() {
        // Skipped while the user is dragging, so the label set by onProgressChanged is not
        // overwritten.
        if (player == null || !prepared || seekingByUser) return;
        try {
            int pos = player.getCurrentPosition();
            seekBar.setProgress(pos);
            tvTimeCur.setText(formatTime(pos));
        } catch (Exception ignored) {}
    }

    /**
     * Truncates to whole seconds. Example: 3725000 ms gives total 3725, h=1, m=2, s=5, shown as
     * "1:02:05"; 65000 ms gives "1:05", and -1 gives "0:00". Locale.ROOT keeps the digits ASCII.
     */
    private String formatTime(int ms) {
        int total = ms / 1000;
        int h = total / 3600;
        int m = (total % 3600) / 60;
        int s = total % 60;
        if (h > 0) return String.format(Locale.ROOT, "%d:%02d:%02d", h, m, s);
        return String.format(Locale.ROOT, "%d:%02d", m, s);
    }

    private int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The loop is removed before the player is released so the Runnable never touches a
        // released player; the fields are nulled so any late callback finds them null and returns.
        uiHandler.removeCallbacks(progressRunnable);
        if (player != null) {
            try { player.release(); } catch (Exception ignored) {}
            player = null;
        }
        if (surface != null) {
            try { surface.release(); } catch (Exception ignored) {}
            surface = null;
        }
    }
}
