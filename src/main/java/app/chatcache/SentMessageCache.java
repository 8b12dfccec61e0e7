/*
 * Stores outgoing messages in tableSent, keyed by their temporary id, and hands them back one at a
 * time. toContentValues writes both id and tmpId from tmpId and includes the file path. readSent
 * turns a row back into a SentMessage and sets encryptedFile when a file is attached and
 * encryption is 3. getFirstSent returns the row with the smallest tmpId, or null when the table is
 * empty.
 */
package app.chatcache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class SentMessageCache extends ChatCacheDatabase {

    public SentMessageCache(Context context)
    {
        super(context, tableSent);
    }

    @Override
    protected ContentValues toContentValues(ChatRecord postRecord)
    {
        ChatMessage message = (ChatMessage) postRecord;

        ContentValues insertMap = new ContentValues();
        insertMap.put("message", message.text);
        insertMap.put("archiv", message.archived);
        insertMap.put("b64", message.base64);
        insertMap.put("encrypt", message.encryption);
        insertMap.put("msgType", message.type);
        insertMap.put("msgTo", message.toId);
        insertMap.put("msgFrom", message.fromId);

        if (message.receivedTime != null) {
            Long dateMillis = message.receivedTime.getTime();
            insertMap.put("timeRec", dateMillis);
        }
        if (message.sentTime != null) {
            Long dateMillis = message.sentTime.getTime();
            insertMap.put("timeSent", dateMillis);
        }
        // tmp and col id should point to tmp ....
        insertMap.put("id", message.tmpId);
        // readSent therefore gets rowId equal to tmpId, the mark that ChatMessageCache.saveRecord
        // uses to insert a message as unsent.
        insertMap.put("tmpId", message.tmpId);
        // No file attached stores NULL, which readSent reads back as no file.
        insertMap.put("file", message.file != null ? message.file.toString() : null);

        return insertMap;
    }

    @Override
    protected ChatRecord fromJson(JSONObject json){
        try {
            ChatMessage message= new ChatMessage();
            // rowId is taken from the key tmpId and tmpId from the key tmp; mid is not read. A
            // missing required key makes this method return null.
            message.rowId = json.getLong("tmpId");
            message.text = json.getString("text");
            message.archived = (json.getString("archiv").equals("1"));
            message.type = json.getString("type");
            message.base64 = (json.getBoolean("b64"));
            message.fromId = (json.getLong("from"));
            message.toId = (json.getLong("to"));
            message.encryption = (json.getInt("enc"));
            if (!json.isNull("tmp")) {
                message.tmpId = json.getLong("tmp");
            } else {
                message.tmpId = null;
            }
            // sent, read are handles differently!
            if (!json.isNull("time")) {
                message.setSentTime(json.getString("time"));
            }
            if (!json.isNull("read")) {
                message.setReceivedTime(json.getString("read"));
            }
            return message;
        } catch (JSONException e) {e.printStackTrace();}
        return null;
    }

    public SentMessage readSent(Cursor resultCursor)
    {
        SentMessage parsed = new SentMessage();
        parsed.rowId = resultCursor.getLong(getMappedIndex(resultCursor, "id"));
        parsed.tmpId = resultCursor.getLong(getMappedIndex(resultCursor, "tmpId"));
        parsed.text = resultCursor.getString(getMappedIndex(resultCursor,"message"));
        parsed.encryption = resultCursor.getInt(getMappedIndex(resultCursor,"encrypt"));
        parsed.type = resultCursor.getString(getMappedIndex(resultCursor,"msgType"));
        parsed.base64 = resultCursor.getShort(getMappedIndex(resultCursor,"b64")) == 1;
        parsed.toId = resultCursor.getLong(getMappedIndex(resultCursor,"msgTo"));
        parsed.fromId = resultCursor.getLong(getMappedIndex(resultCursor,"msgFrom"));

        Long timeSent = resultCursor.getLong(getMappedIndex(resultCursor,"timeSent"));
        if (timeSent != null && timeSent != 0) {
            Date dbDate = new Date(timeSent);
            parsed.sentTime= dbDate;
        }
        Long timeRead = resultCursor.getLong(getMappedIndex(resultCursor,"timeRec"));
        if (timeRead != null && timeRead != 0) {
            Date dbDate = new Date(timeRead);
            parsed.receivedTime = dbDate;
        }

        if (getMappedIndex(resultCursor,"file") != -1) {
            String fileString = resultCursor.getString(getMappedIndex(resultCursor,"file"));
            // Null-Pointer protection
            if (fileString != null && !fileString.equals("")) {
                parsed.file = new File(fileString);
            }
            // encryptedFile needs both an attached file and encryption value 3. If either is
            // missing, it stays false.
            if (parsed.file != null && parsed.encryption == 3) {
                parsed.encryptedFile = true;
            }
        } else {
            Log.e("ChatCacheSent", "Index for File not found!");
        }
        if (getMappedIndex(resultCursor,"tmpId") != -1) {
            parsed.tmpId = resultCursor.getLong(getMappedIndex(resultCursor, "tmpId"));
        }
        return parsed;
    }

    public SentMessage getFirstSent()
    {
        // Ascending tmpId puts the smallest temporary id first. The whole table is queried, but
        // only its first row is read.
        String selectQuery = "SELECT  * FROM " + tableName + " ORDER BY tmpId ASC";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor resultCursor = db.rawQuery(selectQuery, null);

        // The cursor is closed on both paths. An empty table skips readSent and returns null.
        if (resultCursor != null && !resultCursor.isClosed())
        {
            if (resultCursor.moveToFirst()) {
                SentMessage message = readSent(resultCursor);
                resultCursor.close();
                return message;
            }
            resultCursor.close();
        }
        return null;
    }

}
