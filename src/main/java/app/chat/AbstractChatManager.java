/*
 * Base for a chat screen that loads the conversation with one receiver and polls for new messages
 * on a background thread. connect() creates a ChatMessageLoader wired to the handler, which turns
 * its numeric result codes into calls to the abstract callbacks that subclasses implement. start()
 * launches a worker thread with its own Looper, and runLoop reposts itself there each round: it
 * asks the loader for new messages with an activity level, then sleeps 8 or 80 seconds depending
 * on canSend(). stop() interrupts the worker. connect() must run before start(), because runLoop
 * uses connection.
 */
package app.chat;

import app.chatcache.ChatMessage;
import app.chatcache.ChatUser;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;

import app.net.ServerConnection;

import de.valvodex.app.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class AbstractChatManager {
    protected Context context;
    public List<ChatMessage> messages;

    /**
     * Static, so every manager shares one value; each constructor overwrites it with its receiver,
     * and connect() and reportStatus read it.
     */
    public static String userId;
    /**
     * Read once from the default preferences key "privileges_microphone", which counts as true
     * when unset.
     */
    protected final boolean microphoneEnabled;

    protected boolean enabled = true;
    /**
     * -1 means no activity has been recorded, and runLoop then reports level 0.
     */
    protected long lastActivityTime = -1;
    protected boolean statusReportEnabled = false;

    protected boolean busy = false;
    /**
     * Volatile, because stop() writes these fields from the caller's thread while runLoop reads
     * them on the worker.
     */
    protected volatile Thread workerThread;
    protected volatile boolean threadRunning = false;
    protected String chatTitle;

    public AbstractChatManager(Context context, String receiver) {
        this.context = context;
        userId = receiver;

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        microphoneEnabled = preferences.getBoolean("privileges_microphone", true);
        MediaPlayer.create(this.context, R.raw.message_plop);

        this.messages = new ArrayList<>();
    }

    /**
     * Bound to the main Looper, so every callback runs on the UI thread whichever thread posts the
     * code. Codes 98 and 99 carry contacts, 100 to 102 carry message lists, 103 to 106 track
     * sends, and 107 only changes the progress view. Unknown codes are ignored.
     */
    protected Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 100) {
                ArrayList<ChatMessage> messages = (ArrayList<ChatMessage>) msg.obj;
                onHistoryLoaded(messages);
                setViewVisibility(R.id.layChatHeadProgress, View.VISIBLE);
            } else
            if (msg.what == 107) {
                setViewVisibility(R.id.layChatHeadProgress, View.VISIBLE);
            } else
            if (msg.what == 99) {
                ChatUser contact = (ChatUser) msg.obj;
                // Code 99 reports a full profile and code 98 a partial one.
                onContactUpdate(contact,true);
            } else
            if (msg.what == 98) {
                ChatUser contact = (ChatUser) msg.obj;
                onContactUpdate(contact,false);
            } else
                if (msg.what == 101) {
                    setViewVisibility(R.id.layChatHeadProgress, View.VISIBLE);
                    ArrayList<ChatMessage> historyMessages = (ArrayList<ChatMessage>) msg.obj;
                    onMessagesReceived(historyMessages);
                } else
                    if (msg.what == 103) {
                        ChatMessage message = (ChatMessage) msg.obj;
                        // Messages that have a reference are dropped here, so only new sends reach
                        // onMessageSending.
                        if (message.reference == null) {
                            onMessageSending(message);
                        }
                    } else
                        if (msg.what == 102) {
                            ArrayList<ChatMessage> messages = (ArrayList<ChatMessage>) msg.obj;
                            onMessagesUpdated(messages);
                        } else
                            if (msg.what == 104) {
                                Log.e("AbstractChatManager","Send Error! "+msg.obj.toString());
                            } else
                                if (msg.what == 105) {
                                    ChatMessage message = (ChatMessage) msg.obj;
                                    onMessageFailed(message);
                                } else
                                    if (msg.what == 106) {
                                        ChatMessage message = (ChatMessage) msg.obj;
                                        onMessageDelivered(message);
                                    }
        }
    };

    protected ChatMessageLoader connection;

    protected abstract void onMessagesReceived(ArrayList<ChatMessage> messages);
    protected abstract void onMessageSending(ChatMessage msg);
    protected abstract void onMessageFailed(ChatMessage msg);
    protected abstract void onMessageDelivered(ChatMessage msg);
    protected abstract void onContactUpdate(ChatUser contact, boolean fullProfile);

    protected abstract void onHistoryLoaded(ArrayList<ChatMessage> historyMessages);
    protected abstract void onMessagesUpdated(ArrayList<ChatMessage> messages);
    protected abstract boolean canSend();

    /**
     * Replaces any earlier loader and passes 100 to loadMessages; results arrive through handler.
     */
    public void connect() {
        connection = new ChatMessageLoader(context, userId);
        connection.setResponseHandler(handler);
        connection.loadMessages(100);
    }

    public void start() {
        if (!threadRunning) {
            startThread();
        }
    }

    protected void startThread() {
        if (!threadRunning) {
            threadRunning = true;
            workerThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // The worker gets its own Looper; loop() runs the rounds runLoop posts to it
                    // until polling ends.
                    Looper.prepare();
                    runLoop();
                    Looper.loop();
                }
            });
            workerThread.start();
        }
    }

    protected void runLoop() {
        try {
            // Activity level: 2 while busy, 0 with no recorded activity, and 1 only if the last
            // activity was under 10 ms ago; any older activity leaves it at 0. For example,
            // activity 5 ms ago gives 1, and 2 s ago gives 0.
            int active = 0;
            if (busy) active = 2;
            else if (lastActivityTime == -1) active = 0;
            else if (new Date().getTime() - lastActivityTime < 10) active = 1;

            connection.checkNewMessages(active);
            // Sleeps 8000 ms when canSend() is true, otherwise 80000 ms; an interrupt from stop()
            // during the sleep lands in the catch.
            Thread.sleep(1000 * (canSend() ? 8 : 80));
            // If stop() cleared the flag without the interrupt reaching this thread, no round is
            // posted and the Looper quits below.
            if (threadRunning) {
                // The next round runs from the worker's Looper, so the stack does not grow.
                new Handler(Looper.myLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        runLoop();
                    }
                });
                return;
            }
        } catch (InterruptedException e) {
            Log.e("AbstractChatManager", "Thread interruppted: " + e.getMessage());
            // A worker that start() started after stop keeps its flag.
            if (workerThread == Thread.currentThread()) threadRunning = false;
        }
        // Polling has ended: the Looper quits, so the worker thread ends.
        Looper.myLooper().quit();
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Does nothing when no worker is running, so calling it twice is harmless.
     */
    public void stop() {
        if (threadRunning) {
            workerThread.interrupt();
            workerThread = null;
            // Cleared here too so start() can start a fresh thread right away.
            threadRunning = false;
        }
    }

    /**
     * Set at construction, so the first status report can go out only after 10 s have passed.
     */
    protected Date lastStatusTime = new Date();

    /**
     * At most one request per 10 s, and the window restarts even when reporting is disabled. For
     * example, a call 4 s after the last one does nothing; a call after 11 s requests
     * /android/chatstatus/set plus state plus / plus userId.
     */
    protected void reportStatus(String state) {
        if (new Date().getTime() - lastStatusTime.getTime() > 10000) {
            if (statusReportEnabled) {
                ServerConnection connection = new ServerConnection(context);
                connection.setPath("/android/chatstatus/set" + state + "/" + userId);
                connection.execute();
            }
            lastStatusTime = new Date();
        }
    }

    abstract protected void setViewVisibility(int headId, int visibility);

    /**
     * Empty here; subclasses may override it.
     */
    public void setTyping(boolean b) {
    }
}//AbstractChatManager
