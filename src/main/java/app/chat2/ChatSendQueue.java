/*
 * Keeps outgoing messages in a persisted JSON cache under a "messages" array and sends them to the
 * server one at a time, oldest first. enqueue shows the message to its handler, appends its
 * display JSON, records it in pending by tempId, and starts sendNext unless a send is already
 * running. sendNext rebuilds the head entry with fromJson, and sendMessage posts it with a
 * ServerTask whose handler runs on the main looper. That handler clears the static sending flag.
 * The result paths then either drop the head, which starts the next send, or keep it and retry
 * after 30 seconds.
 */
package app.chat2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.net.ServerTask;

public class ChatSendQueue extends ChatCache {

    /**
     * Lets a send result reach the handler of the original ChatMessage, because entries rebuilt by
     * fromJson carry no callback.
     */
    private HashMap<String, ChatMessage> pending = new HashMap<>();
    /**
     * Static, so all instances share it. It is true from sendMessage until the response handler
     * runs, which keeps sends to one at a time.
     */
    private static boolean sending = false;
    /**
     * When set, goes with every request as the int parameter "last".
     */
    public Integer lastId;

    public ChatSendQueue(Context ctx) {
        super(ctx, "chat_sent");
    }

    /**
     * dispatchMessage runs the handler at once on the calling thread, so the UI gets the display
     * JSON with what 3 before the message is persisted.
     */
    private void dispatchToCallback(final ChatMessage message) {
        if (message.callback != null) {
            JSONObject json = message.toDisplayJson(this.context);
            Message callbackMessage = message.callback.obtainMessage();
            callbackMessage.obj = json;
            callbackMessage.what = 3;
            message.callback.dispatchMessage(callbackMessage);
        }
    }

    /**
     * obj is parsed from its string form. For type "IO" or "SIZE" the head is dropped without
     * resending. Any other type keeps it and calls sendNext again after 30000 ms. If parsing
     * fails, nothing is dropped or rescheduled, and the queue moves again on the next enqueue
     * because sending is already false.
     */
    private void handleSendError(Message msg) {
        Log.w("ChatCacheSent", "handleSendError: ");
        try {
            JSONObject err = new JSONObject(msg.obj.toString());
            Log.w("ChatCacheSent", err.toString());
            String errorType = err.getString("type");
            Log.e("ChatCacheSent", "Message: " + errorType);
            if (errorType.equals("IO")) {
                Log.e("ChatCacheSent", "TODO!!!!!!!Update Message to 'CANNOT SEND'");
            } else if (errorType.equals("SIZE")) {
                Log.e("ChatCacheSent", "TODO!!!!!!!Update Message to 'TOO LARGE'");
            } else {
                // any other error: retry later and keep the message queued
                (new Handler(Looper.getMainLooper())).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.i("ChatCacheSent", "resending Message...");
                        sendNext();
                    }
                }, 30000);
                // Returning here skips removeFirstMessage, so the same message stays at index 0
                // for the retry.
                return;
            }
            removeFirstMessage();
        } catch (JSONException ex) {
            Log.e("ChatCacheSent", "JSONExeption: " + ex.getMessage());
        }
    }

    /**
     * The item comes from fromJson, which never sets callback, so the tempId lookup in pending is
     * what reaches the handler given to enqueue. The same Message is reused with what set to 4. If
     * obj is not a JSONObject, the cast throws ClassCastException, which the response handler in
     * sendMessage catches.
     */
    private void handleSendSuccess(ChatMessage item, android.os.Message msg) throws JSONException {
        Log.w("ChatCacheSent", "handleSendSuccess: ");
        JSONObject result = (JSONObject)msg.obj;
        Log.w("ChatCacheSent", result.toString());
        ChatMessage target = null;
        // On success, only the handler is told.
        if (result.getBoolean("success")) {
            if (item.callback != null) {
                msg.what = 4;
                item.callback.dispatchMessage(msg);
            } else {
                target = pending.get(""+item.tempId);
                if (target != null && target.callback != null) {
                    msg.what = 4;
                    target.callback.dispatchMessage(msg);
                }
            }
        } else {
            // On a server-reported failure, the message is marked with the server's error text and
            // written into the recipient's ChatCache2 through addOrReplaceMessage.
            item.errorMessage = "<i>senden fehlgeschlagen</i><br />" + result.getString("error");
            item.hasError = true;
            Log.e("ChatCacheSent", "Senden fehlgeschlagen!!!");
            try {
                ChatCache2 connection = new ChatCache2(context, item.recipientId);
                connection.addOrReplaceMessage(item.toJson());
            } catch (JSONException ex) {
                ex.printStackTrace();
                Log.e("ChatCacheSent", "JSONException by sending Entity:");
                // If toJson throws again here, the exception leaves this method before
                // removeFirstMessage, so the head stays queued.
                Log.e("ChatCacheSent", item.toJson().toString());
            }
            if (item.callback != null) {
                msg.what = 4;
                item.callback.dispatchMessage(msg);
            } else {
                target = pending.get(""+item.tempId);
                if (target != null && target.callback != null) {
                    msg.what = 4;
                    target.callback.dispatchMessage(msg);
                }
            }
        }
        // Both success and server-reported failure drop the head, which moves the queue forward.
        removeFirstMessage();
    }

    /**
     * Fields are filled in key order, and the first missing key stops the filling. For example, a
     * missing "b64" leaves base64 false and attachment null. The item is returned either way.
     */
    private ChatMessage fromJson(JSONObject json) {
        ChatMessage item = new ChatMessage();
        try {
            item.message = json.getString("text");
            item.encoding = json.getString("enc");
            item.encrypted = item.encoding.equals("3");
            item.recipientId = json.getString("to");
            item.tempId = json.getLong("tmp");
            item.messageType = json.getString("type");
            item.base64 = json.getString("b64").equals("1");
            // isNull is also true when the key is absent.
            if (!json.isNull("file")) {
                item.attachment = new File(json.getString("file"));
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return item;
    }

    /**
     * Does nothing on an empty queue. After dropping index 0, it either sends the next entry or,
     * if none is left, clears sending.
     */
    private void removeFirstMessage() {
        try {
            if (this.countMessages() > 0) {
                JSONObject json = this.getJson();
                if (json.isNull("messages")) json.put("messages", new JSONArray());
                JSONArray arr = json.getJSONArray("messages");
                arr.remove(0);
                json.put("messages", arr);
                this.putJson(json);
                if (arr.length() > 0) {
                    this.sendNext();
                } else {
                    this.sending = false;
                }
            }
        } catch (JSONException e) {
            Log.e("ChatCacheSent", e.getMessage());
        }
    }

    /**
     * Only reads index 0. The entry is removed later, after the server answers.
     */
    private void sendNext() {
        if (this.sending) {
            Log.w("ChatCacheSent", "Message is currently sending... Aborting...");
            return;
        }
        try {
            int count = this.countMessages();
            Log.e("ChatCacheSent", "messages in cache: " + count);
            if (count > 0) {
                JSONObject json = this.getJson();
                Log.e("ChatCacheSent", json.toString());
                if (json.isNull("messages")) json.put("messages", new JSONArray());

                sendMessage(fromJson(json.getJSONArray("messages").getJSONObject(0)));
            }
        } catch (JSONException e) {
            Log.e("ChatCacheSent", e.getMessage());
            sending = false;
            removeFirstMessage();
        }
    }

    private void sendMessage(final ChatMessage message)
    {
        Log.e("ChatCacheSent","sendMessage()");

        try {
            // Called for its side effect: it creates and persists an empty "messages" array if
            // none exists.
            this.countMessages();
        } catch (JSONException e) {

        }

        // Set before the task starts, so an enqueue in between does not start a second send.
        sending = true;
        final ServerTask task = new ServerTask(this.context, 1);

        if (message.attachment != null) {
            // Type "AUDIO" selects the audio endpoint. Any other type with an attachment goes to
            // the file endpoint, and the message text is not sent.
            task.setPath(message.messageType.equals("AUDIO") ? "/android/chatsendaudio" : "/android/chatsendfile");
            // Attachments send enc only as the int 3, and only when encrypted.
            if (message.encrypted) task.addIntParam("enc", 3);
            task.addStringParam("uid", message.recipientId);
            task.addLongParam("tmp", message.tempId);
            task.addStringParam("type", message.messageType);
            task.setFile("file", message.attachment);
        } else {
            task.setPath("/android/chatsend");
            task.addStringParam("enc", message.encoding);
            task.addStringParam("msg", message.message);
            task.addStringParam("uid", message.recipientId);
            task.addLongParam("tmp", message.tempId);
            task.addStringParam("type", message.messageType);
            task.addStringParam("isb64", message.base64 ? "1" : "0");
        }

        task.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Log.e("ChatCacheSent", "HandleMessage (Send?)" + msg.obj.toString());
                // Cleared first, so the sendNext reached through removeFirstMessage or a retry is
                // not blocked.
                sending = false;
                try {
                    // what 1 takes the success path, which needs a JSONObject in obj. Any other
                    // value takes the error path, which parses the string form of obj.
                    if (msg.what == 1) {
                        handleSendSuccess(message, msg);
                    } else {
                        handleSendError(msg);
                    }
                } catch (ClassCastException exx) {
                    String reply = msg.obj.toString();
                    if (reply.equals("OFFLINE") || reply.equals("TIMEOUT")) {
                        (new Handler(Looper.getMainLooper())).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Log.i("ChatCacheSent", "resending Message...");
                                sendNext();
                            }
                        }, 30000);
                    } else {
                        Log.wtf("ChatCacheSent", "Response: "+reply);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        if (this.lastId != null) task.addIntParam("last", this.lastId);
        task.execute(new String[0]);
    }

    /**
     * Appends at the end, so index 0 is always the oldest entry. The whole JSON is written back.
     */
    public void addMessage(JSONObject item) throws JSONException {
        JSONObject json = this.getJson();
        if (json.isNull("messages")) json.put("messages", new JSONArray());
        JSONArray arr = json.getJSONArray("messages");
        arr.put(item);
        json.put("messages", arr);
        this.putJson(json);
    }

    /**
     * A repeated tempId replaces the earlier entry.
     */
    public void putPending(ChatMessage msg) {
        this.pending.put(""+msg.tempId, msg);
    }

    /**
     * A missing array is created and persisted, so later reads find it and the count is 0.
     */
    public int countMessages() throws JSONException {
        JSONObject json = this.getJson();
        Log.i("ChatCacheSent", "countMessages - JSON: "+json.toString());
        if (!json.has("messages")) {
            json.put("messages", new JSONArray());
            putJson(json);
        }
        int count = json.getJSONArray("messages").length();
        Log.i("ChatCacheSent", "countMessages: "+count);
        return count;
    }

    /**
     * A null item still runs sendNext for messages already cached. If storing fails, the item is
     * marked with the error and is not added to pending.
     */
    public void enqueue(ChatMessage item) {
        if (item != null) {
            this.dispatchToCallback(item);
            try {
                this.addMessage(item.toDisplayJson(this.context));
                this.putPending(item);
            } catch (JSONException e) {
                item.hasError = true;
                item.errorMessage = e.getMessage();
                Log.e("ChatCacheSent", e.getMessage());
            }
        } else {
            Log.i("ChatCacheSent", "item is null");
        }
        if (this.sending) {
            return;
        }
        this.sendNext();
    }

}
