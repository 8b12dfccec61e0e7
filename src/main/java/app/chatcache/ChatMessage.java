/*
 * Holds one chat message as plain public fields, filled from server JSON or from a database row by
 * the caches in this package. Timestamps arrive as strings in the yyyy-MM-dd HH:mm:ss pattern and
 * are parsed into Date fields. The literal string "null", or a value that does not parse, leaves
 * the field null. getDisplayTime prefers the read time over the sent time.
 */
package app.chatcache;

import android.os.Handler;

import app.chat2.HtmlHelper;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ChatMessage extends ChatRecord
{
    public Long toId;
    public Long fromId;
    public String text;
    public String type = "NORMAL";
    public String errorText;
    public int encryption;
    public File file;
    public boolean error;
    public Date created;
    public Date receivedTime;
    public Date sentTime;
    public Long tmpId;
    public Long reference;
    public ChatUser user;

    public boolean base64;
    public boolean encryptedFile = false;
    public boolean archived;
    public Handler handler;

    public boolean pending = false;
    /** A conversation row of a group chat: fromId or toId is the group id. */
    public boolean isGroup;

    public SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Example: with receivedTime set, that time is formatted even if sentTime is also set. With
     * neither set, the fixed placeholder "---" is returned and HtmlHelper is not called.
     */
    public String getDisplayTime()
    {
        Date displayDate;
        if (hasReceivedTime()) {
            displayDate = receivedTime;
        } else if (hasSentTime()) {
            displayDate = sentTime;
        } else {
            return "---";
        }
        return HtmlHelper.formatMessageTime(displayDate);
    }

    public boolean matchesId(long id)
    {
        // Compares only toId, boxed against the given long. fromId is not considered.
        return toId.equals(id);
    }

    public boolean matchesIdString(String id)
    {
        return matchesId(Long.parseLong(id));
    }

    public boolean hasReceivedTime() { return receivedTime != null;}

    public boolean hasSentTime() { return sentTime != null;}

    /**
     * rawTime must not be null, because equals is called on it. A parse failure sets the field to
     * null without logging, unlike setSentTime.
     */
    public void setReceivedTime(String rawTime) {
        if (rawTime.equals("null")) {
            this.receivedTime = null;
        } else {
            try {
                receivedTime = dateFormat.parse(rawTime);
            } catch (ParseException p) {
                this.receivedTime = null;
            }
        }
    }

    public void setSentTime(String rawTime)
    {
        if (rawTime.equals("null")) {
            this.sentTime = null;
        } else {
            try {
                sentTime = dateFormat.parse(rawTime);
            } catch (ParseException p) {
                p.printStackTrace();
                sentTime = null;
            }
        }
    }

    @Override
    public String toString() {

        // text must be non-null. Text longer than 7 characters is cut and marked, so rowId 12 with
        // text "Hello world" gives "#12 (Hello w...)".
        String identifier = (rowId != null) ? rowId + "" : "null";
        String message = text;

        if (message.length() > 7) {
            message = this.text.substring(0,7) + "...";
        }

        return "#" + identifier + " (" + message + ")";
    }
}
