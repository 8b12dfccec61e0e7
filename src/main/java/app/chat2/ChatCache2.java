/*
 * Keeps one chat's message list inside the JSON held by the parent cache, read with getJson and
 * written with putJson. addOrReplaceMessage looks for a stored entry matching the incoming message
 * by mid, or by tmp when both carry a mid. It replaces that entry in place or appends the message,
 * marks entries with dblchk = 1 and writes the JSON back. Only after that write does it call
 * sortMessages, which reads the JSON again, fills in missing created values, drops duplicates by
 * tmp or tmp_id, sorts and writes once more.
 */
package app.chat2;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.ListIterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatCache2 extends ChatCache {

    /**
     * Compares the created values in their text form, so they order numerically only when they
     * have the same number of digits; for example "999" sorts after "1000". A missing key is
     * logged and the comparison goes on with what was read before the exception.
     */
    private final Comparator<JSONObject> timeComparator = new Comparator<JSONObject>() {
        @Override
        public int compare(final JSONObject a, final JSONObject b) {
            String ca = "";
            String cb = "";

            try {
                ca = a.getString("created");
                cb = b.getString("created");
            } catch (JSONException e) {
                Log.e("ChatCacheChatComp", e.getMessage());
            }

            return ca.compareTo(cb);
        }
    };

    public ChatCache2(Context app, String name) {
        super(app, name);
    }

    /**
     * Two messages are duplicates when both have an equal non-null tmp, or both have an equal
     * non-null tmp_id. Only the first match counts. A JSONException during the scan ends the scan
     * and the message is appended.
     */
    private List<JSONObject> addIfNotDuplicate(List<JSONObject> messages, JSONObject message) {

        try {
            ListIterator<JSONObject> iter = messages.listIterator();
            while (iter.hasNext()) {
                JSONObject messageCompare = iter.next();
                // The tmp and tmp_id checks are separate, so a match on either one is enough even
                // when the other differs.
                if((!message.isNull("tmp") && !messageCompare.isNull("tmp") && message.getLong("tmp") == messageCompare.getLong("tmp")) || (!message.isNull("tmp_id") && !messageCompare.isNull("tmp_id") && message.getLong("tmp_id") == messageCompare.getLong("tmp_id"))) {

                    // An incoming mid of 0, or none yet, keeps the stored entry. Any other mid
                    // replaces the stored entry in place, so its position is kept.
                    if(message.optLong("mid") == 0) {
                        Log.i("ChatCacheChat", "Double Found (a):");
                        Log.i("ChatCacheChat", messageCompare.toString());
                        Log.i("ChatCacheChat", message.toString());
                    } else {
                        Log.i("ChatCacheChat", "Double Found (b):");
                        Log.i("ChatCacheChat", messageCompare.toString());
                        Log.i("ChatCacheChat", message.toString());

                        iter.set(message);
                    }
                    return messages;
                }
            }
        } catch (JSONException e) {
            Log.e("ChatCacheChat", e.getMessage());
        }

        // No match, or a scan cut short by an exception, adds the message at the end.
        messages.add(message);
        return messages;
    }

    // Sorts messages by created value and drops duplicates, returns the newest created value
    private long sortMessages() throws JSONException {
        // Starts at 0, so only positive created values can become the returned maximum.
        long timeLatest = 0;

        JSONObject cacheJson = getJson();

        JSONArray messages = cacheJson.getJSONArray("messages");
        JSONArray messagesNew = new JSONArray();

        List<JSONObject> jsonValues = new ArrayList<>();

        for (int i = 0; i < messages.length(); i++) {
            JSONObject tmpMessage = messages.getJSONObject(i);

            Log.e("ChatCacheChat", "Sorting Messages:");
            Log.e("ChatCacheChat", tmpMessage.toString());

            // A missing created value is taken from tmp if present; otherwise time is parsed to
            // epoch milliseconds through DateFormatter.
            if(tmpMessage.isNull("created")) {
                if(!tmpMessage.isNull("tmp")) {

                    long tmp = tmpMessage.getLong("tmp");
                    tmpMessage.put("created", tmp);
                } else if(!tmpMessage.isNull("time")) {

                    // Format: yyyy-MM-dd HH:mm:ss
                    String time = tmpMessage.getString("time");
                    // The all-zero date is skipped, so such a message still has no created value
                    // and reaches the throw below.
                    if(!time.equals("0000-00-00 00:00:00")) {
                        long created = DateFormatter.parseDateTime(time).getTime();
                        tmpMessage.put("created", created);
                    } else {
                        Log.e("ChatCacheChat", "No valid Value for TMP or TIME to create Sort-Value");
                    }
                } else {
                    Log.e("ChatCacheChat", "No valid Value for TMP or TIME to create Sort-Value");
                }
            }

            if(!tmpMessage.isNull("created")) {
                long messageCreated = tmpMessage.getLong("created");

                if(messageCreated > timeLatest) {
                    timeLatest = messageCreated;
                }

                // Each message is checked against those already kept, so the earliest entry in
                // array order holds the slot unless a later copy has a nonzero mid.
                jsonValues = addIfNotDuplicate(jsonValues, tmpMessage);
            } else {
                // One message without created aborts the whole sort before putJson, so the stored
                // list stays unsorted and keeps its duplicates.
                throw new JSONException("No Created Value!!!!!");
            }
        }

        // Collections.sort is stable, so messages with equal created text keep their array order.
        Collections.sort(jsonValues, timeComparator);
        for (int i = 0; i < jsonValues.size(); i++) {
            messagesNew.put(jsonValues.get(i));
        }

        cacheJson.put("messages", messagesNew);

        putJson(cacheJson);

        return timeLatest;
    }

    public void addOrReplaceMessage(JSONObject message) throws JSONException {

        JSONObject cacheJson = getJson();

        JSONArray messages = cacheJson.getJSONArray("messages");
        int index_message_current = -1;
        // A message already marked dblchk = 1 skips the search and is always appended.
        boolean isOldMessage = message.isNull("dblchk") == false && message.getInt("dblchk") == 1;

        if(isOldMessage == true || messages.length() <= 0) {
            index_message_current = -1;

        } else {

            boolean found = false;
            for (int i = 0; i < messages.length(); i++) {
                JSONObject tmpMessage = messages.getJSONObject(i);

                // Both mids must be non-null even for the tmp branch. Values are compared as
                // strings, so a mid of 5 and a mid of "5" match.
                if (tmpMessage.isNull("mid") == false && message.isNull("mid") == false &&
                        (tmpMessage.getString("mid").equals(message.getString("mid")) ||
                                (tmpMessage.isNull("tmp") == false && message.isNull("tmp") == false &&
                                        tmpMessage.getString("tmp").equals(message.getString("tmp"))))) {

                    found = true;
                    index_message_current = i;
                    break;
                }
            }

            if (found == false) {
                index_message_current = -1;
            }
        }

        if(index_message_current == -1) {
            // Marked so that, if it is passed in again, it is appended without a search.
            message.put("dblchk", 1);
            messages.put(message);
            cacheJson.put("messages", messages);

        } else {

            // replace current message
            JSONArray newMessages = new JSONArray();
            for (int i = 0; i < messages.length(); i++) {

                if (i != index_message_current) {
                    JSONObject tmpMessage = messages.getJSONObject(i);
                    // Every entry in the rebuilt array ends up with dblchk set, not only the
                    // replaced one.
                    if(tmpMessage.isNull("dblchk") == true) {
                        tmpMessage.put("dblchk", 1);
                    }
                    newMessages.put(tmpMessage);
                } else {
                    if(message.isNull("dblchk") == true) {
                        message.put("dblchk", 1);
                    }
                    newMessages.put(message);
                }
            }

            cacheJson.put("messages", newMessages);
        }

        // putJson must come first, because sortMessages reads the list back through getJson. If
        // sorting throws afterwards, the unsorted list stays saved and the exception reaches the
        // caller.
        putJson(cacheJson);
        sortMessages();
    }
}
