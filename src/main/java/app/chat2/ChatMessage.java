/*
 * Holds one outgoing chat message in public fields and renders it as JSON in two shapes. toJson
 * writes the record for a conversation cache. toDisplayJson writes the shape that ChatSendQueue
 * both shows to the sender's handler and stores in its queue. ChatSendQueue.fromJson reads the
 * queued entry back through the keys "text", "enc", "to", "tmp", "type", "b64" and "file", so
 * those keys must stay in step with toDisplayJson.
 */
package app.chat2;

import android.content.Context;
import android.os.Handler;

import java.io.File;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import app.net.ServerConnection;

public class ChatMessage {

    public String message;
    public String encoding;
    public String recipientId;
    /**
     * ChatSendQueue keys its pending map by this value as a decimal string and sends it as "tmp"
     * with each request.
     */
    public long tempId;
    public long createdTime;
    /**
     * Receives what 3 when the message is queued and what 4 when the send result arrives.
     */
    public Handler callback = null;
    public String messageType = "NORMAL";
    public File attachment = null;
    public boolean hasError;
    public String errorMessage;
    public String nickname;
    /**
     * ChatSendQueue.fromJson sets this only when encoding is exactly "3".
     */
    public boolean encrypted = false;
    public boolean base64 = false;

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("mid", 0);
        json.put("enc", encoding);
        json.put("uid", recipientId);
        json.put("msg", message);
        json.put("tmp", tempId);
        json.put("created", createdTime);
        json.put("type", messageType);
        json.put("error", hasError);
        json.put("errorMsg", errorMessage);
        // The flag goes under "isb64" here but under "b64" in toDisplayJson, and only "b64" is
        // read back from the queue.
        json.put("isb64", base64 ? "1" : "0");
        if (attachment != null) {
            json.put("file", attachment.getAbsolutePath());
        }
        return json;
    }

    /**
     * A null ctx is allowed and leaves "from" as an empty string. Otherwise the stored "user_id"
     * is read, defaulting to "---".
     */
    public JSONObject toDisplayJson(Context ctx) {
        ServerConnection conn;
        if (ctx != null) {
            conn = new ServerConnection(ctx);
        } else {
            conn = null;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("mid", 0);
            json.put("tmp", tempId);
            json.put("me", true);
            json.put("img", "");
            json.put("from", conn != null ? conn.getString("user_id","---") : "");
            json.put("to", recipientId);
            json.put("nick", this.nickname);
            json.put("text", message);
            json.put("time", "0000-00-00 00:00:00");
            // Stamps the time of this call, not createdTime.
            json.put("created", new Date().getTime());
            json.put("read", "0000-00-00 00:00:00");
            json.put("ttime", "-");
            json.put("enc", encoding);
            json.put("type", messageType);
            json.put("media", "a");
            json.put("archiv", "0");
            json.put("b64", base64 ? "1" : "0");
            if (attachment != null) {
                json.put("file", attachment.getAbsolutePath());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
