package app.chat;

import app.chatcache.ChatMessageCache;
import app.chatcache.SentMessage;
import app.chatcache.SentMessageCache;

import app.net.ServerTask;

import android.content.Context;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends queued messages one at a time, always taking the earliest stored entry next.
 */
public class ChatMessageSender extends SentMessageCache {

    public Long lastId = null;
    private Handler sendHandler = null;

    public ChatMessageSender(Context c) {
        super(c);
    }

    /**
     * Static, so only one send is in flight across all sender instances.
     */
    protected static boolean sending = false;

    /**
     * The reply's messages are stored under the recipient's chat and announced with 106, one
     * notification per message.
     */
    private void handleSendSuccess(final SentMessage sent, Message msg) throws JSONException {
        Log.w("ChatMessageSender", sent.toString());
        // cast first, so a reply that is no JSON object leaves the message queued for the resend
        JSONObject jso = (JSONObject)msg.obj;

        // delete the message from the sent list, as it was successfully sent
        deleteById(sent.tmpId);

        // if there is a new id
        if (!jso.isNull("messages")) {

            // double check if things are working by parsing the messages
            JSONArray jsa = jso.getJSONArray("messages");
            ChatMessageCache cma = new ChatMessageLoader(context, "" + sent.toId);
            for (int i = 0; i < jsa.length(); i++) {
                notifyListener(106, cma.parseMessageAndStore(jsa.getJSONObject(i), false));
            }
        } else {
            Log.e("ChatMessageSender", "No Messages returned! - " + msg.obj.toString());
        }
    }

    /**
     * The delay is in milliseconds. sendNextPending sends the earliest pending entry, which need
     * not be "sent".
     */
    private void resendAfterDelay(int delay, final SentMessage sent) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.i("ChatMessageSender", "resending Message...");

                try {
                    // send the next pending message
                    sendNextPending(sent);
                } catch (DeadObjectException e) {
                    e.printStackTrace();
                }

            }
        }, delay);
    }

    /**
     * A failed send keeps its record with the error text and is announced with 104; no retry is
     * scheduled here.
     */
    private void handleSendError(SentMessage sent, Message msg) {
        Log.e("ChatMessageSender", sent.toString());
        sent.errorText = msg.obj.toString();
        updateRecord(sent);
        notifyListener(104, sent);
    }

    private void sendMessageRequest(final SentMessage sent) {
        // set, that I am starting a new message
        sending = true;

        // Initialize the Task and set it up
        ServerTask st = new ServerTask(context, 1);

        if (sent.file != null) {
            st.setPath((sent.type.equals("AUDIO") ? "/android/chatsendaudio" : "/android/chatsendfile"));
            // Encrypted files always send enc as 3.
            if (sent.encryptedFile) {
                st.addIntParam("enc", 3);
            }
            st.addLongParam("uid", sent.toId);
            st.addLongParam("tmp", sent.tmpId);
            st.addStringParam("type", sent.type);
            st.setFile("file", sent.file);
        } else {
            st.setPath("/android/chatsend");
            st.addIntParam("enc", sent.encryption);
            st.addStringParam("msg", sent.text);
            st.addLongParam("uid", sent.toId);
            st.addLongParam("tmp", sent.tmpId);
            st.addStringParam("type", sent.type);
            st.addStringParam(("isb64") , (sent.base64 ? "1" : "0"));
        }

        st.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Log.e("ChatMessageSender", "HandleMessage (Send?)" + msg.obj.toString());
                try {

                    // if the communication went fine
                    if (msg.what == 1) {

                        // handle the result && cleanup things
                        handleSendSuccess(sent, msg);

                        // send the next waiting message, if there is one
                        resendAfterDelay(200, sent);

                    } else {
                        handleSendError(sent, msg);
                    }

                } catch (ClassCastException e) {
                    // check if the reply is "OFFLINE" OR "TIMEOUT"
                    final String reply = msg.obj.toString();
                    if (reply.equals("OFFLINE") || reply.equals("TIMEOUT")) {

                        Log.i("ChatMessageSender", "Offline??? resending Message in 30s...");
                        resendAfterDelay(30000, sent);

                    } else {
                        Log.wtf("ChatMessageSender", "Response: " + reply);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Runs before any delayed resend fires, so the resend is not blocked by its own
                // flag.
                sending = false;
            }
        });

        if (lastId != null) {
            st.addLongParam("last", lastId);
        }

        st.execute();
    }

    private void notifyListener(int what, Object obj) {
        if (this.sendHandler != null) {
            Message msg = this.sendHandler.obtainMessage();
            msg.what = what;
            msg.obj = obj;
            this.sendHandler.dispatchMessage(msg);
        }
    }

    /**
     * Does nothing while a send is running. A stored entry with tmpId 0 throws
     * DeadObjectException.
     */
    public void sendNextPending(SentMessage previousJob) throws DeadObjectException {
        // if a message is already being sent, let it finish
        if (sending) {
            return;
        }

        // get the earliest entry from the database
        SentMessage earliest = getFirstSent();

        // if there is a result that is not null
        if (earliest != null) {
            if (earliest.tmpId == 0) {
                throw new DeadObjectException("Sent-Item from Database has no temprary ID!!");
            }
            // send the previous job itself if it is the earliest entry
            if (previousJob != null && previousJob.tmpId != null && earliest.tmpId != null && previousJob.tmpId.longValue() == earliest.tmpId.longValue()) {
                sendMessageRequest(previousJob);
            } else {
                sendMessageRequest(earliest);
            }
        }
    }

    public void setSendHandler(Handler sendHandler) {
        this.sendHandler = sendHandler;
    }

    /**
     * The message is stored first so the queue includes it; if another send is running, it waits
     * for the next round.
     */
    public void startMessageSending(SentMessage chatMsg) {
        Log.e("ChatMessageSender", "startMessageSending() " + chatMsg.toString());
        insertRecord(chatMsg);
        try {
            sendNextPending(chatMsg);
        } catch (DeadObjectException e) {
            e.printStackTrace();
        }
    }
}
