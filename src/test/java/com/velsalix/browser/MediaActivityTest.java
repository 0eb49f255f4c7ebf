/*
 * Tests MediaActivity against Robolectric's ShadowMediaPlayer, with no real decoding. start writes
 * a three-byte file and registers its uri with the shadow, either as media of a given length or as
 * a source that throws. It then launches the activity from the intent MediaActivity.start sends
 * and checks the title. Each test moves the main looper's virtual clock with idle, which also
 * drives the shadow player, and reads back the status text, the time labels and the play button's
 * icon.
 */
package com.velsalix.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/** Job 27, the media player, on the system's media engine (ShadowMediaPlayer). */
@RunWith(RobolectricTestRunner.class)
public class MediaActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** A file the media engine knows as media (info) or refuses (info null). */
    private MediaActivity start(String name, String mime, MediaInfo info) throws Exception {
        File f = new File(app.getFilesDir(), name);
        Files.write(f.toPath(), new byte[]{1, 2, 3});
        Uri uri = Uri.fromFile(f);
        if (info != null) ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), info);
        else ShadowMediaPlayer.addException(DataSource.toDataSource(app, uri), new java.io.IOException("bad"));
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        MediaActivity.start(caller, uri, mime, name);
        // MediaActivity.start only records the launch on the caller; the recorded intent is taken
        // back and used to build the real activity.
        MediaActivity m = Robolectric.buildActivity(MediaActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
        assertEquals(name, text(m, R.id.media_title));
        return m;
    }

    private static String text(MediaActivity m, int id) {
        return ((TextView) m.findViewById(id)).getText().toString();
    }

    private static int icon(MediaActivity m) {
        // Returns the resource id the play button's drawable was made from, which is how the tests
        // tell the play icon from the pause icon.
        return shadowOf(((ImageButton) m.findViewById(R.id.media_play)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Advancing the virtual clock also advances the shadow player's position, so 2000 ms here is
     * two seconds of playback.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void audioPlaysPausesSeeksAndRewindsAtEnd() throws Exception {
        // MediaInfo(65000, 100) is a 65000 ms track that takes 100 ms to prepare, so after
        // idle(200) loading has finished and the total reads 1:05.
        MediaActivity m = start("song.mp3", "audio/mpeg", new MediaInfo(65000, 100));
        assertEquals("正在加载…", text(m, R.id.media_status));
        assertEquals(View.GONE, m.findViewById(R.id.media_texture).getVisibility());
        idle(200);
        assertEquals(View.GONE, m.findViewById(R.id.media_status).getVisibility());
        assertEquals("1:05", text(m, R.id.media_time_total));
        assertEquals(R.drawable.ic_pause, icon(m));
        idle(2000);
        assertEquals("0:02", text(m, R.id.media_time_cur));

        m.findViewById(R.id.media_play).performClick();
        assertEquals(R.drawable.ic_play, icon(m));
        SeekBar seek = m.findViewById(R.id.media_seek);
        SeekBar.OnSeekBarChangeListener l = shadowOf(seek).getOnSeekBarChangeListener();
        l.onStartTrackingTouch(seek);
        // While the thumb is being dragged, the current-time label follows the reported progress.
        // After the drag ends, playback stays paused, so a further second leaves it at 1:00.
        seek.setProgress(60000);
        l.onProgressChanged(seek, 60000, true);
        assertEquals("1:00", text(m, R.id.media_time_cur));
        l.onStopTrackingTouch(seek);
        idle(1000);
        assertEquals("1:00", text(m, R.id.media_time_cur));

        m.findViewById(R.id.media_play).performClick();
        assertEquals(R.drawable.ic_pause, icon(m));
        // Playback resumes at 60000 of 65000 ms, so 6000 ms passes the end. Audio then rewinds to
        // 0:00 with the play icon and stays open, and a new tap plays again from the start.
        idle(6000);
        assertEquals(R.drawable.ic_play, icon(m));
        assertEquals("0:00", text(m, R.id.media_time_cur));
        assertFalse(m.isFinishing());
        m.findViewById(R.id.media_play).performClick();
        idle(1500);
        assertEquals("0:01", text(m, R.id.media_time_cur));
    }

    @Test
    public void videoClosesAtEndAndBadFilesShowAMessage() throws Exception {
        // A 3000 ms clip with no preparation delay and no mime given still shows the video
        // surface. Four seconds later the clip has ended, and the activity closes itself.
        MediaActivity v = start("clip.mp4", null, new MediaInfo(3000, 0));
        assertEquals(View.VISIBLE, v.findViewById(R.id.media_texture).getVisibility());
        idle(4000);
        assertTrue(v.isFinishing());

        // A null info makes start register an IOException, so opening the file fails and the
        // status shows the read-error message.
        MediaActivity bad = start("bad.mp3", "audio/mpeg", null);
        assertEquals("无法读取这个文件", text(bad, R.id.media_status));
        assertEquals(View.VISIBLE, bad.findViewById(R.id.media_status).getVisibility());

        MediaInfo broken = new MediaInfo(3000, 0);
        // An error is scheduled 500 ms into playback. The activity shows the playback-error
        // message and stays open instead of closing as it does at a normal end.
        broken.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_MALFORMED);
        MediaActivity err = start("broken.mp4", "video/mp4", broken);
        idle(4000);
        assertEquals("无法播放这个文件\n试试用其它应用打开", text(err, R.id.media_status));
        assertEquals(View.VISIBLE, err.findViewById(R.id.media_status).getVisibility());
        assertFalse(err.isFinishing());
    }
}
