/*
 * Reads and writes the profile of one user, cachedUserId, in tableUsers and refreshes it from the
 * server. fromJson maps the server's JSON to a ChatUser, toContentValues maps it to columns, and
 * readUser maps a cursor row back; lastAct and dob are stored as epoch milliseconds. loadUser
 * reads the cached row and, when asked, starts fetchUserFromServer. The reply handler stores the
 * fresh JSON through saveFromJson and passes the saved ChatUser on with what set to 99.
 */
package app.chatcache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import app.net.ServerConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Caches the single profile of cachedUserId in tableUsers, keyed by id.
 */
public class UserCache extends ChatCacheDatabase {

    /**
     * String form of the id. loadUser parses it with Long.parseLong, so it must be numeric there.
     */
    private String cachedUserId;


    public UserCache(Context context, String cachedUserId)
    {
        super(context, tableUsers);
        this.cachedUserId = cachedUserId;
    }

    @Override
    protected int countRows() {

        SQLiteDatabase db = this.getReadableDatabase();
        // Filters on the cached user's id with LIMIT 1, so the result is 0 or 1 no matter how many
        // other users the table holds.
        String selectQuery = "SELECT  * FROM " + tableName + " WHERE id = ? LIMIT 1";
        Cursor resultCursor = db.rawQuery(selectQuery, new String[] { String.valueOf(cachedUserId) });

        int count = 0;

        if (resultCursor != null && !resultCursor.isClosed()) {
            count = resultCursor.getCount();
            resultCursor.close();
        }

        return count;
    }

    @Override
    protected ContentValues toContentValues(ChatRecord postRecord) {
        ChatUser parsed = (ChatUser) postRecord;

        // ID is key to these records
        ContentValues insertValues = new ContentValues();
        // The key comes from userId, not rowId. fromJson and readUser both set the two to the same
        // value.
        insertValues.put("id", parsed.userId);
        insertValues.put("gender", parsed.gender);
        // lastAct is left out when unknown. dob is always put, as null when there is no birth
        // date, because getDobMillis returns null then.
        if (parsed.lastAction != null) {
            Long lastAction = parsed.lastAction.getTime();
            insertValues.put("lastAct", lastAction);
        }
        insertValues.put("nick", parsed.nick);
        insertValues.put("imgSrc", parsed.imageSource);
        insertValues.put("distance", parsed.distance);
        insertValues.put("dob", parsed.getDobMillis());
        insertValues.put("famsta", parsed.maritalStatus);
        insertValues.put("plz", parsed.zip);
        insertValues.put("city", parsed.city);
        return insertValues;
    }


    @Override
    protected ChatRecord fromJson(JSONObject json){
        // Parse to local vars
        ChatUser result = new ChatUser();
        try {

            if (json.isNull("user_id")) {
                // A missing user_id gives -1 for both ids. With no zip, updateFlags then leaves
                // validId false, because -1 is not above 99.
                result.rowId = -1L;
                result.userId = -1;
            } else {
                result.rowId = json.getLong("user_id");
                result.userId = json.getInt("user_id");
            }
            // A JSON null nick is replaced by a fixed placeholder string.
            result.nick = json.isNull("nick") ? "ehemaliger Nutzer" : json.getString("nick");

            if (!json.isNull("gesch")) {
                result.setGender(json.getString("gesch"));
            }
            if (!json.isNull("dob")) {
                result.setDobString(json.getString("dob"));
            }
            if (!json.isNull("plz")) {
                result.zip = json.getString("plz");
            }
            if (!json.isNull("city")) {
                result.city = json.getString("city");
            }
            if (!json.isNull("distance")) {
                result.distance = json.getLong("distance");
            }
            if (!json.isNull("familienstand")) {
                result.maritalStatus = json.getString("familienstand");
            }
            if (!json.isNull("imgsrc")) {
                result.setImageSource(json.getString("imgsrc"));
            }
            if (!json.isNull("time_lastaction")) {
                result.setLastActionTime(json.getString("time_lastaction"));
            }
            result.updateFlags();

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // After a JSONException the partly filled user is still returned, unlike the message
        // caches' fromJson, which return null.
        return result;

    }

    public ChatUser getCurrentUser() { return loadUser(true); }

    // Loads user "from Cursor"
    public ChatUser readUser(Cursor fromCursor)
    {
        ChatUser user = new ChatUser();
        user.nick = fromCursor.getString(getMappedIndex(fromCursor,"nick"));
        user.userId = fromCursor.getInt(getMappedIndex(fromCursor,"id"));
        user.rowId = (long) user.userId;
        user.gender = fromCursor.getInt(getMappedIndex(fromCursor, "gender"));

        user.maritalStatus = fromCursor.getString(getMappedIndex(fromCursor,"famsta"));
        user.city = fromCursor.getString(getMappedIndex(fromCursor,"city"));
        user.zip = fromCursor.getString(getMappedIndex(fromCursor,"plz"));
        // distance stays null when the column is NULL, rather than taking the number getLong would
        // give.
        if (!fromCursor.isNull(getMappedIndex(fromCursor, "distance"))) {
            user.distance = fromCursor.getLong(getMappedIndex(fromCursor, "distance"));
        }
        user.city = fromCursor.getString(getMappedIndex(fromCursor,"city"));
        user.setImageSource(fromCursor.getString(getMappedIndex(fromCursor,"imgSrc")));
        // long to time !
        user.setLastActionTime(fromCursor.getString(getMappedIndex(fromCursor,"lastAct")));
        user.setDobMillis(fromCursor.getLong(getMappedIndex(fromCursor, "dob")));

        user.updateFlags();

        return user;
    }

    // Loads user from the cache, optionally refreshing it from the server
    public ChatUser loadUser(boolean loadAndFetch)
    {
        // The cached row is read before any fetch starts. The returned user is the stored one, and
        // a later server reply does not change this object.
        Cursor resultCursor = queryById(Long.parseLong(cachedUserId));
        ChatUser user = readUser(resultCursor);
        resultCursor.close();

        if (loadAndFetch) {
            // This handler ignores the message it receives, so the fetch started here only
            // refreshes the stored row.
            Handler mHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message inputMessage) {
                    // do nothing
                }
            };

            // Trigger Server fetch
            fetchUserFromServer(mHandler);
        }

        return user;
    }

    // Fetch user ...
    public void fetchUserFromServer(Handler handle)
    {
        ServerConnection serverConn = new ServerConnection(context);
        serverConn.setPath("/android/chatuser");
        serverConn.addParam("user", cachedUserId);

        // The reply is handled on the main thread. obj must be a JSONObject; otherwise the
        // ClassCastException is caught and logged, and the caller's handler is not called.
        serverConn.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message fetchedMsg) {
                try {
                    JSONObject fetchedObject = (JSONObject) fetchedMsg.obj;
                    ChatUser user = (ChatUser) saveFromJson(fetchedObject);
                    // The same Message is reused: what is set to 99 and obj is replaced by the
                    // saved ChatUser. It is then dispatched synchronously to the caller's handler.
                    fetchedMsg.what = 99;
                    fetchedMsg.obj = user;
                    handle.dispatchMessage(fetchedMsg);
                } catch (ClassCastException c) {
                    c.printStackTrace();
                    Log.e("ChatCacheUser", "Message is not a JSON Object? : " + fetchedMsg.obj.toString());
                }

            }
        });
        serverConn.execute();
    }
}
