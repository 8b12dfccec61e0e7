/*
 * Drives AudioPlayer's static API on Robolectric's MediaPlayer shadow, where every player created
 * is recorded for state checks, one path throws on setting its data source and every clip lasts
 * ten seconds. The test checks that a failed clip ends its player, and that a clip started while
 * another has run 500 ms replaces it as the only source of progress ticks.
 */
package app.chat2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {

    @Test
    public void aClipThatFailsIsReleasedAndAClipStartedOverAnotherTicksAlone() {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            // EMULATE makes calls in a wrong state act like a real player's, instead of the shadow
            // silently accepting them.
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
            players.add(shadow);
        });
        ShadowMediaPlayer.addException(DataSource.toDataSource("/missing.mp4"), new IOException("no file"));
        // Each clip reports a 10000 ms duration and a zero preparation delay, so preparing
        // completes at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        int[] progress = new int[1];
        Handler listener = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == AudioPlayer.EVENT_PROGRESS) progress[0]++;
            }
        };
        AudioPlayer.init(RuntimeEnvironment.getApplication());
        AudioPlayer.play("/missing.mp4", listener);
        // Index 0 is the player created for the failing path.
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());

        AudioPlayer.play("/first.mp4", listener);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        AudioPlayer.play("/second.mp4", listener);
        // Reset after the second play so ticks counted during the first clip's 500 ms don't enter
        // the total.
        progress[0] = 0;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // Three ticks in one second is one clip's timer alone; a first clip still ticking would
        // raise the count.
        assertEquals(3, progress[0]);
    }
}
