/*
 * Keeps chat messages in the tableChats table for one conversation partner, or for the overview of
 * all conversations when partnerId is "0". Messages enter through parseMessageAndStore from server
 * JSON, or through fromCursor from stored rows. Both routes pass each message to trackMinMax and
 * collectUnread, so minId, maxId and unreadIds grow as messages are read. minId then sets the
 * paging cut for queryRecentMessages and countRows, so they return older pages only after messages
 * have been loaded. saveRecord picks insert or update by comparing rowId with tmpId.
 */
package app.chatcache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

// The ID should be the User we're chatting with ("0" = all conversations)
public class ChatMessageCache extends ChatCacheDatabase {

    /**
     * Row ids gathered by parseMessageAndStore and by collectUnread. Only collectUnread checks
     * whether an id is already in the list before adding it.
     */
    public ArrayList<Long> unreadIds = new ArrayList<>();

    // Helpers to track unread and min/max
    protected long minId = Long.MAX_VALUE;
    /**
     * minId starts at Long.MAX_VALUE, the "nothing seen yet" marker that queryRecentMessages and
     * countRows test for. maxId starts at 0.
     */
    protected long maxId = 0;
    /**
     * The other side of the conversation, as a string. The value "0" selects the all-conversations
     * query and count.
     */
    protected String partnerId;

    public ChatMessageCache(Context context,String id)
    {
        super(context, tableChats);
        partnerId = id;
    }

    private void trackMinMax(ChatMessage message)
    {

        // A message whose tmpId equals its rowId counts as unsent and is kept out of the range.
        // Example: rowIds 40, 12 and 25 read in that order give maxId 40 and minId 12.
        if (!Objects.equals(message.tmpId, message.rowId)) {
            if (message.rowId > maxId) {
                maxId = message.rowId;
                Log.i("ChatCacheMessage","New max: " + message.rowId);
            }
            if (message.rowId < minId) {
                minId = message.rowId;
                Log.i("ChatCacheMessage","New min: " + message.rowId);
            }
        } else {
            Log.e("ChatCacheMessage", "MessageID id TMP-ID = unsent message (No Min/Max handling)");
        }

    }

    /**
     * Collects messages with no receivedTime whose fromId equals userId. A message without fromId
     * is not collected; userId must be numeric, or this throws.
     */
    private void collectUnread(ChatMessage message)
    {
        if (message.receivedTime == null) {
            if (Objects.equals(message.fromId, Long.parseLong(userId))) {
                Log.w("ChatCacheMessage", "unread Message found: " + message.rowId);
                // Keeps the list free of repeats when the same row is read again, for example from
                // a cursor after it came in as JSON.
                if (!unreadIds.contains(message.rowId)) {
                    unreadIds.add(message.rowId);
                }
            }
        }
    }

    /**
     * Parses and also saves, because retrieved is false here. Call parseMessageAndStore(json,
     * true) to parse without saving.
     */
    public ChatMessage parseMessage(JSONObject jsonMessage) throws JSONException {
        // Handle parsing message
        return parseMessageAndStore(jsonMessage, false);
    }

    public ChatMessage parseMessageAndStore(JSONObject jsonMessage, boolean retrieved) throws JSONException
    {
        ChatMessage parsedMessage = new ChatMessage();

        // The text falls back in order. text is used when not null; otherwise errorMsg when it is
        // not null; otherwise msg when it is not null; otherwise text is read with getString.
        // Example: {text:null, errorMsg:"x"} gives "x".
        parsedMessage.text = jsonMessage.isNull("text") && !jsonMessage.isNull("errorMsg") ? jsonMessage.getString("errorMsg") : jsonMessage.isNull("text") && !jsonMessage.isNull("msg") ? jsonMessage.getString("msg") : jsonMessage.getString("text");
        // from and to are read as strings and then parsed, so both numeric strings and JSON
        // numbers work. A non-numeric value throws NumberFormatException.
        if (!jsonMessage.isNull("from")) parsedMessage.fromId = Long.parseLong(jsonMessage.getString("from"));
        if (!jsonMessage.isNull("to")) parsedMessage.toId = Long.parseLong(jsonMessage.getString("to"));

        if (!jsonMessage.isNull("error") && jsonMessage.getBoolean("error")) {
            parsedMessage.error = true;
        } else {
            parsedMessage.error = false;
        }

        // enc, mid and type have no null check, so a missing key makes the getter throw
        // JSONException and abort parsing.
        parsedMessage.encryption = jsonMessage.getInt("enc");
        parsedMessage.base64  = !jsonMessage.isNull("b64") && (jsonMessage.getString("b64").equals("true") || jsonMessage.getString("b64").equals("1"));

        parsedMessage.rowId = Long.parseLong(jsonMessage.getString("mid"));

        if (!jsonMessage.isNull("time")) {
            parsedMessage.setSentTime(jsonMessage.getString("time"));
        }
        if (!jsonMessage.isNull("read")) {
            parsedMessage.setReceivedTime(jsonMessage.getString("read"));
        }
        // Was it sent by me ???
        if (!jsonMessage.isNull("me")) {
        }
        parsedMessage.type = jsonMessage.getString("type");

        // When tmp equals mid, trackMinMax skips the message and saveRecord inserts it as unsent.
        if (!jsonMessage.isNull("tmp") || !jsonMessage.isNull("tmp")) {
            parsedMessage.tmpId = Long.parseLong(jsonMessage.getString("tmp"));
        }
        // If not read yet && not addressed to the current Online User
        if (!parsedMessage.hasReceivedTime() && !parsedMessage.matchesIdString(userId))
        {
            // Skip messages without an ID
            if (parsedMessage.rowId != 0) {
                unreadIds.add(parsedMessage.rowId);
            }

        }

        // Applies the same tracking that fromCursor applies to stored rows. This way minId, maxId
        // and unreadIds reflect both server and stored messages.
        trackMinMax(parsedMessage);
        collectUnread(parsedMessage);

        parsedMessage.error = !jsonMessage.isNull("error") && jsonMessage.getBoolean("error");

        // Saved automatically! (ID mappings are bad ...)
        if (!retrieved) {
            // saveRecord decides between insert and update. Its boolean result is not returned
            // from here.
            saveRecord(parsedMessage);
        }
        return parsedMessage;
    }

    public ArrayList<ChatMessage> queryRecentMessages()
    {
        // Example: after rows 12 to 40 were read, minId is 12 and the query returns the page of
        // ids below 12. Before any row is read, -1 asks for the latest page.
        if (minId != Long.MAX_VALUE) {
            return queryMessages(minId);
        } else {
            return queryMessages(-1);
        }
    }

    public ArrayList<ChatMessage> queryMessages(long startId)
    {
        ArrayList<ChatMessage> result = new ArrayList<>();

        SQLiteDatabase db = this.getWritableDatabase();

        String selectQuery;
        String[] selectArgs;
        String withinId = "";

        // Specific ID set? [ -1 = latest --- value = before key]
        if (startId != -1) {
            // Paging cut: only ids strictly below startId, which is the page older than the oldest
            // message shown.
            withinId = " AND id < " + startId + " ";
        }

        // Base-Conversation (All conversations)
        if ( partnerId.equals("0"))
        {
            // Overview query: every message to or from the user, grouped by the other party so
            // that each conversation gives one row, newest first. withinId and batchSize are not
            // applied on this branch.
            selectQuery = "SELECT *  FROM " + tableChats + " WHERE ( msgFrom = ? OR msgTo = ? )  GROUP BY (  CASE WHEN msgTo = ? THEN msgFrom ELSE msgTo END )  ORDER BY timeSent DESC ";
            selectArgs = new String[] { String.valueOf(userId), String.valueOf(userId), String.valueOf(userId) };

        } else {
            // Both directions between userId and partnerId, newest first and capped at batchSize.
            // readMessages then re-sorts this page ascending by id.
            selectQuery = "SELECT * FROM " + tableChats + " WHERE ( ( msgTo = ? AND msgFrom = ? ) OR( msgTo = ? AND msgFrom = ? ) ) " +withinId + "ORDER BY timeSent DESC LIMIT " + batchSize;
            selectArgs = new String[] { String.valueOf(userId), String.valueOf(partnerId), String.valueOf(partnerId), String.valueOf(userId) };
        }

        Cursor resultCursor = db.rawQuery(selectQuery, selectArgs);

        result = readMessages(resultCursor);

        // Closed only after readMessages has copied every row into ChatMessage objects.
        resultCursor.close();

        return result;
    }

    public ArrayList<ChatMessage> readMessages(Cursor resultCursor)
    {
        ArrayList<ChatMessage> result = new ArrayList<>();

        // Parse cursor / copy values
        resultCursor.moveToFirst();

        // On an empty cursor, moveToFirst leaves isAfterLast true, so the loop does not run and an
        // empty list is returned.
        while (!resultCursor.isAfterLast()) {
            // fromCursor also updates minId, maxId and unreadIds for every row read here.
            ChatMessage parsed = fromCursor(resultCursor);
            result.add(parsed);

            resultCursor.moveToNext();
        }

        // sort messages by ID, ascending
        result.sort(new Comparator<ChatMessage>() {
            @Override
            public int compare(ChatMessage t1, ChatMessage t2) {
                // Compares with < and > instead of subtracting, so ids far apart cannot overflow
                // an int result.
                if (t1.rowId > t2.rowId) {
                    return 1;
                } else if (t1.rowId < t2.rowId) {
                    return -1;
                } else {
                    return 0;
                }
            }
        });

        // Ascending ids put the oldest first. Example: ids 40, 39, 38 from the newest-first query
        // come back as 38, 39, 40.
        return result;
    }

    @Override
    public boolean saveRecord(ChatRecord record)
    {

        // The cast requires a ChatMessage. Case 1 calls equals on rowId, so rowId must not be
        // null. A rowId equal to tmpId marks a message not yet confirmed by the server, and it is
        // inserted as a new row.
        ChatMessage message = (ChatMessage) record;
        // 1: Unsaved
        if (record.rowId.equals(message.tmpId)) {
            return insertRecord(message);

            // 2:Sent, upated already
        } else if (message.tmpId != null && message.tmpId != 0 && existsById(message.tmpId)) {

            // The row stored under the temporary id is loaded, overwritten field by field with the
            // server's values, and written back. updateFields copies no ids, so the row keeps its
            // temporary rowId.
            ChatMessage dbRecord= loadMessage(message.tmpId);

            updateFields(message, dbRecord);

            return updateRecord(dbRecord);

            // 3: Received Msg
        } else if (existsById(record.rowId)) {
            // A row with this id already exists, so it is overwritten instead of inserted a second
            // time.
            return updateRecord(record);
            // 4: New Record (Base)
        } else {
            return insertRecord(record);
        }
    }

    @Override
    protected int countRows() {
        // Counts this conversation's messages older than minId, or all of them when none has been
        // seen; the "0" overview counts every stored message.
        if (partnerId.equals("0")) return super.countRows();
        // Long.MAX_VALUE means no message has passed trackMinMax yet.
        if (minId == Long.MAX_VALUE) {
            // Messages before "-1" = latest messages
            return countBefore(-1);
        } else {
            return countBefore(minId);
        }
    }

    @Override
    protected ContentValues toContentValues(ChatRecord postRecord)
    {
        // timeRec and timeSent are left out of the map when unset. "id" comes from rowId, "tmpId"
        // from tmpId, so an unsent message read back still has rowId equal to tmpId.
        ChatMessage message = (ChatMessage) postRecord;

        ContentValues insertMap = new ContentValues();
        insertMap.put("message", message.text);
        // Booleans are stored by SQLite as 1 or 0. fromCursor reads b64 back by testing getShort
        // == 1.
        insertMap.put("archiv", message.archived);
        insertMap.put("b64", message.base64);
        insertMap.put("encrypt", message.encryption);
        insertMap.put("msgType", message.type);
        insertMap.put("msgTo", message.toId);
        insertMap.put("msgFrom", message.fromId);

        if (message.receivedTime != null) {
            // Dates are stored as epoch milliseconds. fromCursor treats 0 as unset.
            Long dateMillis = message.receivedTime.getTime();
            insertMap.put("timeRec", dateMillis);
        }
        if (message.sentTime != null) {
            Long dateMillis = message.sentTime.getTime();
            insertMap.put("timeSent", dateMillis);
        }
        insertMap.put("id", message.rowId);
        insertMap.put("tmpId", message.tmpId);
        return insertMap;
    }

    @Override
    protected ChatRecord fromJson(JSONObject json){
        try {
            ChatMessage message= new ChatMessage();
            // Stricter than parseMessageAndStore: mid, text, archiv, type, b64, from, to and enc
            // must all be present. Any JSONException makes this method return null. archiv is true
            // only when its string form is exactly "1".
            message.rowId = json.getLong("mid");
            message.text = json.getString("text");
            message.archived = (json.getString("archiv").equals("1"));
            message.type = json.getString("type");
            message.base64 = (json.getBoolean("b64"));
            message.fromId = (json.getLong("from"));
            message.toId = (json.getLong("to"));
            message.encryption = (json.getInt("enc"));
            // tmpId is set only from a non-null tmp, while rowId always comes from mid.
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
    
    /**
     * Copies each differing content field from message onto dbRecord and returns whether any field
     * differed. rowId and tmpId are never touched. handler is copied every time and does not count
     * as a change.
     */
    public boolean updateFields(ChatMessage message, ChatMessage dbRecord)
    {
        boolean changedFields = false;

        // Objects.equals handles null on either side, so a field that is null in message is also
        // cleared in dbRecord.
        if (!Objects.equals(dbRecord.sentTime, message.sentTime))
        {
            dbRecord.sentTime = message.sentTime;
            changedFields = true;
        }
        if (!Objects.equals(dbRecord.receivedTime, message.receivedTime))
        {
            dbRecord.receivedTime = message.receivedTime;
            changedFields = true;
        }
        if (!Objects.equals(dbRecord.text, message.text))
        {
            dbRecord.text = message.text;
            changedFields = true;
        }
        if (dbRecord.encryption != message.encryption)
        {
            dbRecord.encryption = message.encryption;
            changedFields = true;
        }
        if (!Objects.equals(dbRecord.file, message.file))
        {
            dbRecord.file = message.file;
            changedFields = true;
        }
        if (!Objects.equals(dbRecord.type, message.type))
        {
            dbRecord.type = message.type;
            changedFields = true;
        }
        if (dbRecord.encryptedFile != message.encryptedFile)
        {
            dbRecord.encryptedFile = message.encryptedFile;
            changedFields = true;
        }
        if (dbRecord.base64 != message.base64)
        {
            dbRecord.base64 = message.base64;
            changedFields = true;
        }
        if (!Objects.equals(dbRecord.toId, message.toId))
        {
            dbRecord.toId = message.toId;
            changedFields = true;
        }
        if (!Objects.equals(dbRecord.fromId, message.fromId))
        {
            dbRecord.fromId = message.fromId;
            changedFields = true;
        }
        if (dbRecord.error != message.error)
        {
            dbRecord.error = message.error;
            changedFields = true;
        }
        if (!Objects.equals(dbRecord.errorText, message.errorText))
        {
            dbRecord.errorText = message.errorText;
            changedFields = true;
        }
        if (dbRecord.archived != message.archived)
        {
            dbRecord.archived = message.archived;
            changedFields = true;
        }
        dbRecord.handler = message.handler;

        return changedFields;
    }

    // Helper to count messages before ID
    protected int countBefore(long topId)
    {
        // -1 means no upper bound. Otherwise, for example, topId 12 counts only the rows with an
        // id below 12.
        String beforeClause = (topId != -1) ? " AND id < " + topId + " " : "";

        SQLiteDatabase db = this.getReadableDatabase();

        // Uses the same both-directions filter as queryMessages but has no LIMIT, so it counts
        // every matching row below the cut rather than one page.
        String selectQuery = "SELECT COUNT(*)  FROM " + tableName + " WHERE (( msgFrom = ? AND msgTo = ? ) OR ( msgTo = ? AND msgFrom = ? )) " + beforeClause + ";";
        String[] selectArgs = new String[] { String.valueOf(userId), String.valueOf(partnerId), String.valueOf(userId), String.valueOf(partnerId) };

        Cursor resultCursor = db.rawQuery(selectQuery, selectArgs);
        // COUNT(*) always yields exactly one row, so moveToFirst succeeds even when nothing
        // matches, and the count is then 0.
        resultCursor.moveToFirst();
        int count = resultCursor.getInt(0);

        resultCursor.close();
        return count;
    }

    // Getter
    public int getLimit() { return batchSize; }

    public long getMaxId() { return maxId; }

    public ChatMessage loadMessage(long id) {

        ChatMessage message;
        Cursor resultCursor = queryById(id);
        // fromCursor also feeds this row into min/max and unread tracking.
        message = fromCursor(resultCursor);

        resultCursor.close();

        return message;
    }

    public ChatMessage fromCursor(Cursor resultCursor)
    {
        ChatMessage parsed = new ChatMessage();

        parsed.rowId = resultCursor.getLong(getMappedIndex(resultCursor, "id"));
        parsed.tmpId = resultCursor.getLong(getMappedIndex(resultCursor, "tmpId"));
        parsed.text = resultCursor.getString(getMappedIndex(resultCursor, "message"));
        parsed.encryption = resultCursor.getInt(getMappedIndex(resultCursor, "encrypt"));
        parsed.type = resultCursor.getString(getMappedIndex(resultCursor, "msgType"));
        parsed.base64 = resultCursor.getShort(getMappedIndex(resultCursor, "b64")) == 1;
        parsed.toId = resultCursor.getLong(getMappedIndex(resultCursor, "msgTo"));
        parsed.fromId = resultCursor.getLong(getMappedIndex(resultCursor, "msgFrom"));

        Long timeSent = resultCursor.getLong(getMappedIndex(resultCursor, "timeSent"));
        // getLong returns a primitive long, which is boxed here, so the value is never null. A
        // value of 0 marks an unset time, matching toContentValues, which leaves the column out
        // when there is no date.
        if (timeSent != null && timeSent != 0) {
            Date dbDate = new Date(timeSent);
            parsed.sentTime= dbDate;
        }
        Long timeRead = resultCursor.getLong(getMappedIndex(resultCursor, "timeRec"));
        if (timeRead != null && timeRead != 0) {
            Date dbDate = new Date(timeRead);
            parsed.receivedTime = dbDate;
        }
        // The file column is read only when getMappedIndex does not return -1. This class's
        // toContentValues never writes a file column.
        if (getMappedIndex(resultCursor, "file") != -1) {
            String fileString = resultCursor.getString(getMappedIndex(resultCursor, "file"));
            // Null-Pointer protection
            if (fileString != null) {
                parsed.file = new File(fileString);
            }
        }
        // Every row loaded through queryMessages or loadMessage passes through here, widening
        // minId and maxId and adding unread ids.
        trackMinMax(parsed);
        collectUnread(parsed);
        return parsed;
    }
}
