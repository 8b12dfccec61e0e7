/*
 * Plays one audio source at a time through a single shared MediaPlayer and reports playback to
 * registered Handlers. play() stops any current playback, registers the caller's Handler, loads
 * and starts the player synchronously, then schedules progressTicker, which polls the position and
 * broadcasts EVENT_PROGRESS, EVENT_STOPPED or EVENT_ERROR. All state is static, so every caller
 * shares one player, one listener list and the public duration and position fields. init() must
 * run before play(), because posting to the main thread goes through the Handler it creates.
 */
package app.chat2;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AudioPlayer {

    private static MediaPlayer player;
    private static Handler uiHandler;
    private static String currentUrl = "";

    /**
     * Handlers that receive events; play() adds one per call and an EVENT_STOPPED broadcast
     * empties the list.
     */
    private static List<Handler> listeners = new ArrayList<Handler>();

    /**
     * Length and last polled position of the current source, in milliseconds.
     */
    public static int duration;
    public static int position;

    /**
     * Set when the prepared player reports a duration of 0; the ticker then broadcasts EVENT_ERROR
     * instead of progress.
     */
    protected static boolean unknownDuration;
    public static boolean playing;

    private static Handler progressHandler = null;

    /**
     * Position seen at the previous tick; a position that hasn't moved since then counts as the
     * end of playback.
     */
    private static int lastPosition = 0;


    /**
     * Turns milliseconds into m:ss and drops the part below one second; for example 65500 becomes
     * 65 s, that is 1 minute and 5 seconds, shown as "1:05".
     */
    public static String formatTime(int time) {
        time = time / 1000;
        int min = (int) Math.floor(time / 60);
        int sec = time - (min * 60);

        return min + ":" + ((sec < 10) ? "0" : "") + sec;
    }

    public static void init(Context context) {
        uiHandler = new Handler(Looper.getMainLooper());
    }

    private static void addListener(Handler handler) {
        listeners.add(handler);
    }

    private static void broadcastState(int what) {
        broadcast(what, -1);
    }

    /**
     * Delivers through dispatchMessage, so each listener's handleMessage runs at once on the
     * calling thread instead of being queued. A data value of -1 leaves arg1 unset.
     */
    private static void broadcast(int what, int data) {
        for (int i = 0; i < listeners.size(); i++) {
            Message msg = listeners.get(i).obtainMessage();
            msg.what = what;
            if (data != -1) {
                msg.arg1 = data;
            }
            listeners.get(i).dispatchMessage(msg);
        }
        if (what == EVENT_STOPPED) {
            // once playback has stopped, all listeners are removed
            int s = listeners.size();
            // Removes from the end so the indexes still to visit stay valid.
            for (int i = s; i > 0; i--) {
                listeners.remove(i-1);
            }
        }
    }

    private static void runOnUi(Runnable runnable) {
        uiHandler.post(runnable);
    }

    public static String currentTimeText() {

        return formatPosition(position);
    }

    public static String formatPosition(int time) {
        return formatTime(time) + " / " + formatTime(duration);
    }

    /**
     * The EVENT_STOPPED broadcast happens only when a player existed; playing is cleared either
     * way.
     */
    public static void stop() {
        Log.i("AudioPlayer", "stopAudio()");
        if (player != null) {
            player.stop();
            player = null;
            broadcastState(EVENT_STOPPED);
        }
        playing = false;
    }

    public static final int EVENT_PROGRESS = 1;
    public static final int EVENT_STOPPED = 2;
    public static final int EVENT_ERROR = 3;

    private static Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            Log.i("AudioPlayer", "RUN");
            if (playing) {
                Log.i("AudioPlayer", "ISRUNNING");
                runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        Log.i("AudioPlayer", "RUNONUI");
                        if (player != null) {
                            Log.i("AudioPlayer", "ISMPLAYER");
                            position = player.getCurrentPosition();
                            Log.i("AudioPlayer", "Position: "+position + " / "+ duration);
                            if (!unknownDuration) {
                                // Progress is reported only when the position moved and is still
                                // below the duration. Otherwise a nonzero position counts as
                                // completion: with duration 5000, a position of 5000 stops
                                // playback, and so does a position stuck at 3000 for two ticks.
                                if (position != lastPosition && position < duration) {
                                    broadcast(EVENT_PROGRESS, position);
                                    lastPosition = position;
                                 } else if (position != 0) { // Complete
                                    // This broadcast clears the listeners, so the broadcast inside
                                    // stop() that follows reaches nobody.
                                    broadcastState(EVENT_STOPPED);
                                    stop();
                                }
                            } else {
                                broadcastState(EVENT_ERROR);
                            }
                        }
                    }
                });
                Log.i("AudioPlayer", "AFTERRUNONUI");
                // Created the first time it is needed, on the thread that runs the ticker.
                if (progressHandler == null) progressHandler = new Handler();
                progressHandler.postDelayed(this, 333);  // reschedule the runnable
            }
        }
    };

    public static void play(String url, Handler hnd) {


        // Calling play() with the URL that is already playing only stops it, so the same call
        // works as a play/stop toggle.
        if (player != null || playing) {
            AudioPlayer.stop();
            if (url.equals(currentUrl)) {
                return;
            }
        }

        currentUrl = url;

        // Registered before loading, so the caller also gets EVENT_ERROR if loading fails.
        addListener(hnd);
        AudioPlayer.player = new MediaPlayer();

        try {
            Log.i("AudioPlayer", "Play Audio: " + url);
            player.setDataSource(url);
            // prepare() blocks until the source is loaded.
            player.prepare();
            duration = player.getDuration();
            Log.i("AudioPlayer", "Duration: " + duration);
            unknownDuration = AudioPlayer.duration == 0;

            player.start();
            playing = true;


            runOnUi(new Runnable() {
                @Override
                public void run() {
                    // Cancels a ticker left from earlier playback so only one polling loop runs.
                    if (progressHandler != null) progressHandler.removeCallbacks(progressTicker);
                    progressHandler = new Handler();
                    progressHandler.postDelayed(progressTicker, 100);
                }
            });



        } catch (IOException e) {
            Log.i("AudioPlayer", "prepare failed");
            player.release();
            player = null;
            broadcastState(EVENT_ERROR);
        }

    }
}
