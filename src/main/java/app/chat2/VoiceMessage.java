/*
 * Records one voice message to a cache file and plays it, fetching it from the server first when
 * it only exists remotely. updateRecording() checks the RECORD_AUDIO permission and drives a
 * MediaRecorder that writes AAC in MPEG-4 to filePath. createView() inflates the play control; its
 * button starts a download on the first tap and afterwards toggles playback through the shared
 * static AudioPlayer, whose events come back to messageHandler and update the status text,
 * progress bar and button icon. createView() must run before any download or playback, because
 * those steps write to the views it looks up.
 */
package app.chat2;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.valvodex.app.R;

import androidx.core.content.ContextCompat;
import app.net.AudioDownloader;
import app.net.ImageFileCache;
import androidx.core.app.ActivityCompat;

import java.io.File;
import java.io.IOException;

public class VoiceMessage {

    private MediaRecorder recorder = null;

    private Context context;
    private String filePath;
    private String[] permissions = {Manifest.permission.RECORD_AUDIO};
    /**
     * Set by setRemoteId; downloadAudio fetches from it.
     */
    private String remoteUrl = null;


    /**
     * Only the download callback sets this, so until then each tap starts a download.
     */
    private boolean downloaded = false;
    private boolean encrypted = false;
    private String encryptionKey = "";

    public boolean permissionGranted = false;

    /**
     * This instance's own playing flag, flipped by each tap once downloaded and cleared on
     * EVENT_STOPPED.
     */
    private boolean playing = false;

    private TextView statusText;
    private ImageView playButton;
    private ProgressBar progressBar;


    /**
     * The file name comes from nodeId, so each node has one file in the cache directory and a new
     * recording for that node replaces the old one.
     */
    public VoiceMessage(Context context, long nodeId) {
        this.context = context;
        ImageFileCache imageFileCache = new ImageFileCache(context);
        this.filePath = imageFileCache.getCacheDir() + "/audio_" + nodeId + ".mp4";
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Deletes any earlier file first. The setters run in the order MediaRecorder needs: source,
     * output format, output file, then encoder. A failed prepare() is only logged, and if the
     * start() that follows throws, the outer catch logs it.
     */
    private void startRecording() {
        try {
                Log.i("AudioMessage", "Deleted: " + getFile().delete() + " | " + this.filePath);
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setOutputFile(this.filePath);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            try {
                recorder.prepare();
            } catch (IOException e) {
                Log.e("AudioMessage", "prepare failed...");
            }
            recorder.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void stopRecording() {
        try {
            if (recorder == null) return;
            try {
                // Blocks the calling thread for 400 ms before stopping; stop() throws when nothing
                // was recorded, and the catch still releases the recorder.
                Thread.sleep(400);
                recorder.stop();
                recorder.release();
            } catch (final Exception err) {
                Log.e("AudioMessage", "stopRecordAudio Exception: " + err.getMessage());
                recorder.release();
            }

            recorder = null;


        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks the message as encrypted; downloadAudio hands the key to the downloader.
     */
    public void setEncryptionKey(String key) {
        this.encryptionKey = key;
        this.encrypted = true;
    }

    public File getFile() {
        return new File(this.filePath);
    }


    /**
     * Needs createView() to have run, since the status text is updated here. The downloader's
     * Handler is bound to the looper of the calling thread.
     */
    private void downloadAudio() {
        final AudioDownloader audioDownloader = new AudioDownloader(context);
        this.runOnUi(new Runnable() {
            @Override
            public void run() {
                statusText.setText("wird heruntergeladen...");
            }
        });
        Log.d("AudioMessage", "AudioMessage - encrypted: "+this.encrypted);
        if (this.encrypted) {
            Log.d("AudioMessage", "is Encrypted");
            audioDownloader.setEncryptionKey(this.encryptionKey);
        }
        audioDownloader.setHandler(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // what 3 only changes the status text; what 1 carries the downloaded File in obj,
                // whose path replaces filePath before playback starts. Other values are ignored.
                switch (msg.what) {
                    case 3:
                        runOnUi(new Runnable() {
                            @Override
                            public void run() {
                                statusText.setText("Nachricht wird entschlüsselt...");
                            }
                        });
                        break;
                    case 1:
                        filePath = ((File)msg.obj).getAbsolutePath();
                        downloaded = true;
                        startPlayback(null);
                        break;
                }
            }
        });
        audioDownloader.download(remoteUrl);
    }

    /**
     * AudioPlayer is static, so this stops whatever is playing, not just this message.
     */
    public void release() {
        if (this.recorder != null) {
            this.recorder.release();
            this.recorder = null;
        }
        if (AudioPlayer.playing) {
            AudioPlayer.stop();
        }
    }

    /**
     * Returns false when RECORD_AUDIO is missing. With an Activity, the permission is then
     * requested, and recording starts with the next call once it is granted.
     */
    public boolean updateRecording(boolean start) {
        if (start) {
            // Tries the cast to find out whether the context is an Activity, which is needed to
            // ask for the permission.
            boolean isActivity = false;
            try {
                Activity activity = (Activity)context;
                isActivity = true;
            } catch(final ClassCastException e) {}

            if (!isActivity) {
                boolean permissionReturn = true;
                // Without an Activity the permission can't be requested, so it is only checked,
                // and the user gets a toast when it is missing.
                for (String permission : this.permissions) {
                    if (ContextCompat.checkSelfPermission(this.context, permission) == android.content.pm.PackageManager.PERMISSION_DENIED)
                        permissionReturn = false;
                }
                if (permissionReturn == false) {
                    permissionGranted = false;

                    this.stopRecording();
                    Toast.makeText(this.context, "Genehmigung für Audioaufzeichnung erforderlich", Toast.LENGTH_LONG).show();
                    return false;
                }
            } else if (ContextCompat.checkSelfPermission(this.context, permissions[0]) == android.content.pm.PackageManager.PERMISSION_DENIED) {
                ActivityCompat.requestPermissions((Activity) this.context, permissions, 200);
                return false;
            }
            permissionGranted = true;
            this.startRecording();
        } else {
            // Stopping always returns true, even when no recording was running.
            this.stopRecording();
        }

        return true;
    }

    /**
     * Builds the download address from the external id; nothing is fetched until the button is
     * first tapped.
     */
    public void setRemoteId(String extId) {
        this.remoteUrl = "https://www.chatservice.example/internal/audio/" + extId + "/msg.mp4";
    }

    /**
     * Points recording and playback at another file; downloaded keeps its value.
     */
    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }


    public RelativeLayout createView() {

        RelativeLayout speechLayout = (RelativeLayout) LayoutInflater.from(this.context).inflate(R.layout.chat_speech, null);

        progressBar = speechLayout.findViewById(R.id.pbChatPlay);
        statusText = speechLayout.findViewById(R.id.tvChatPlay);

        playButton = speechLayout.findViewById(R.id.imbChatPlay);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!downloaded) {
                    downloadAudio();
                } else {
                    if (!playing) {
                        startPlayback(null);
                    } else {
                        stopPlayback();
                    }
                    // Flipped after the call, so the next tap does the opposite.
                    playing = !playing;
                }
            }
        });

        return speechLayout;
    }

    /**
     * mainHandler is bound to the main looper in the constructor, so views are only touched on the
     * UI thread, whichever thread calls this.
     */
    private void runOnUi(Runnable runnable) {
        mainHandler.post(runnable);
    }


    private void stopPlayback() {
        this.runOnUi(new Runnable() {
            @Override
            public void run() {
                playButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_play_circle));
            }
        });
        if (AudioPlayer.playing) {
            AudioPlayer.stop();
        }
    }


    /**
     * AudioPlayer calls dispatchMessage on whatever thread broadcasts, so each event is posted
     * again to the main thread before any view changes.
     */
    private Handler messageHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Log.i("AudioMessage", msg.toString());
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    Log.i("AudioMessage", "handle: "+msg.what);
                    switch (msg.what) {
                        case AudioPlayer.EVENT_PROGRESS:
                            Log.i("AudioMessage", "handle: PROGRESS "+msg.arg1);
                            statusText.setText(AudioPlayer.currentTimeText());
                            // Share of the duration played, in percent: position 5000 of duration
                            // 20000 gives 100 / 20000 * 5000 = 25.
                            double progress = (100.0 / AudioPlayer.duration) * AudioPlayer.position;
                            Log.i("AudioMessage", "++++Progress: "+progress+" ## D: "+AudioPlayer.duration + " ++ P: "+AudioPlayer.position);
                            progressBar.setProgress((int) progress);
                            break;
                        case AudioPlayer.EVENT_STOPPED:
                            Log.i("AudioMessage", "handle: STOPPED");
                            playing = false;
                            // Shows zero against the total, for example "0:00 / 1:05".
                            statusText.setText(AudioPlayer.formatPosition(0));
                            playButton.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.ic_play_circle));
                            break;
                        case AudioPlayer.EVENT_ERROR:
                            statusText.setText("Dateifehler");
                    }

                }
            });
        }
    };

    private Handler mainHandler;

    private void startPlayback(MediaPlayer.OnCompletionListener l) {
        this.runOnUi(new Runnable() {
            @Override
            public void run() {
                playButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_pause_circle));
            }
        });
        // init() runs before every playback so the main-thread Handler in AudioPlayer exists
        // before play() posts to it.
        AudioPlayer.init(this.context);
        // Playing the path that is already playing only stops it, since AudioPlayer.play treats a
        // repeated URL as a toggle.
        AudioPlayer.play(this.filePath, messageHandler);
    }
}
