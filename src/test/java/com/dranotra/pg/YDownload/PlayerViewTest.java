/*
 * Drives CustomExoPlayerView through play, pause, seek and release against a ShadowMediaPlayer
 * that knows one 60-second link. Between steps it advances the main looper's fake clock, then
 * checks the playing state, the position and the time labels.
 */
package com.dranotra.pg.YDownload;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayerViewTest {

    @Test
    public void playsPausesSeeksAndReleasesALink() {
        String url = "https://www.youtube.com/videoplayback?id=clip";
        // Registers the URL as 60000 ms long with a preparation delay of 0 ms, so preparing
        // succeeds and the total label can read 01:00.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CustomExoPlayerView player = new CustomExoPlayerView(activity);
        activity.setContentView(player);

        player.setUpPlayer(url, "Clip", true, (String) null);
        // Three seconds on Robolectric's clock let preparation finish and playback run, which is
        // why the position must reach at least 2000 ms with 1000 ms of slack.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(player.isPlaying());
        assertEquals("01:00", ((TextView) player.findViewById(R.id.total)).getText().toString());
        int playing = player.getCurrentPosition();
        assertTrue(playing >= 2000);

        player.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(player.isPlaying());
        // Although two more seconds pass, the position must stay within 100 ms of where the pause
        // happened.
        assertEquals(player.getCurrentPosition(), playing, 100);

        player.seekTo(30000);
        player.play();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After the seek to 30000 and one second of play, at least 30500 shows playback resumed
        // from the new point, with 500 ms of slack.
        assertTrue(player.getCurrentPosition() >= 30500);

        player.release();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(player.isPlaying());
        assertEquals("00:00", ((TextView) player.findViewById(R.id.current)).getText().toString());
    }
}
