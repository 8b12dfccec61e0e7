/*
 * Records a voice message while counting seconds, then queues it for upload. startRecording
 * creates a VoiceMessage; only if recording begins does it set busy, show the recording views and
 * start a once-per-second tick. The tick reschedules itself while recording and calls
 * stopRecording at 120 s, or at 60 s when an encryption key is stored for userId. stopRecording
 * turns the file into an AUDIO message, inserts it through the loader, and hands it to a
 * ChatMessageSender that reports to the shared handler. cancelRecording releases the recorder
 * without sending.
 */
package app.chat;

import app.chatcache.SentMessage;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import app.chat2.VoiceMessage;

import app.net.ServerConnection;

import de.valvodex.app.R;

import java.util.Date;

public abstract class VoiceChatManager extends AbstractChatManagerUI {
    protected VoiceMessage recorder;
    /**
     * Created without a Looper, so it binds to the Looper of the thread that constructs the
     * manager.
     */
    protected Handler timerHandler = new Handler();
    protected int elapsedSeconds = 0;
    protected boolean recording = false;

    public VoiceChatManager(Context context, String receiver) {
        super(context, receiver);
    }

    protected long recordStartTime;

    @Override
    protected void startRecording() {
        recordStartTime = new Date().getTime();
        recorder = new VoiceMessage(context, recordStartTime);
        // The views and flags change only when updateRecording(true) returns true.
        if (recorder.updateRecording(true)) {
            audioRecordStatusView.setText("Sprachnachricht wird aufgezeichnet...");
            this.busy = true;
            actionButton.setImageResource(R.drawable.ic_microphone_red);
            audioRecordLayout.setVisibility(View.VISIBLE);
            elapsedSeconds = 0;
            this.recording = true;
            scheduleTimerTick();
        }
    }

    @Override
    protected void stopRecording() {
        this.recording = false;
        // With no recorder or without permission, only the recording flag is cleared.
        if (recorder != null && recorder.permissionGranted) {
            audioRecordLayout.setVisibility(View.GONE);
            recorder.updateRecording(false);
            SentMessage m = buildMessage(true);
            // tmpId and created both reuse recordStartTime, which ties the message to this
            // recording.
            m.tmpId = recordStartTime;
            m.created = new Date(recordStartTime);
            m.sendState = 0;
            m.text = "<i style=\"color:#777\">Sprachnachricht wird hochgeladen...</i>";
            m.file = recorder.getFile();
            m.type = "AUDIO";
            m.handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    // Codes 3 and 4 are forwarded to progressHandler; every other code is dropped.
                    switch (msg.what) {
                        case 3: {
                            runOnUi(new Runnable() {
                                @Override
                                public void run() {
                                }
                            });
                            // fall through
                        }
                        case 4: {
                            break;
                        }
                        default:
                            return;
                    }
                    progressHandler.dispatchMessage(msg);
                }
            };
            ServerConnection serverConnection = new ServerConnection(context);
            serverConnection.getString("encryption_" + userId, "");
            // The record is inserted before sending, and the sender's lastId comes from the
            // loader's highest id.
            this.connection.insertRecord(m);
            ChatMessageSender sender = new ChatMessageSender(context);
            sender.lastId = connection.getMaxId();
            sender.setSendHandler(handler);
            sender.startMessageSending(m);
            actionButton.setImageResource(R.drawable.ic_microphone_dark);
        }
    }

    /**
     * Each call reads the key again and posts one runnable after 1000 ms. That runnable schedules
     * the next one before it updates the display.
     */
    protected void scheduleTimerTick() {
        ServerConnection connection = new ServerConnection(context);
        String encryptionKey = connection.getString("encryption_" + userId, "");
        boolean noEnc = encryptionKey.equals("");

        String limitStr = noEnc ? "2:00" : "1:00";
        int intervalLimit = noEnc ? 120 : 60;

        timerHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (recording) {
                    scheduleTimerTick();
                    // Example: with elapsedSeconds 75, minutes is 1 and seconds is 15, so the
                    // display reads "1:15 / 2:00"; a value of 5 shows "0:05".
                    int minutes = (int) Math.floor(elapsedSeconds / 60);
                    int seconds = elapsedSeconds - minutes * 60;
                    audioRecordView.setText(minutes + ":" + (seconds < 10 ? "0" : "") + seconds + " / " + limitStr);
                    // The display shows the value before the increment. With a limit of 60, the
                    // tick that shows 0:59 raises the count to 60 and stops the recording. The
                    // tick that was already posted then sees recording false and hides the layout.
                    if (++elapsedSeconds >= intervalLimit) {
                        stopRecording();
                        audioRecordLayout.setVisibility(View.GONE);
                    }
                } else {
                    audioRecordLayout.setVisibility(View.GONE);
                }
            }
        }, 1000);
    }

    @Override
    protected void cancelRecording() {
        recording = false;
        // With no recorder, only the flag changes and the views are left as they are.
        if (recorder != null) {
            recorder.release();
            recorder = null;
            actionButton.setImageResource(R.drawable.ic_microphone_dark);
            audioRecordLayout.setVisibility(View.GONE);
        }
    }
}
