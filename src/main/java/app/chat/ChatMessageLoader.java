/*
 * Loads the messages of one chat partner from a local cache and from the server, and passes every
 * result to a single response Handler as a Message code. loadMessages sends cached rows first.
 * fetchMessages then requests the first page or an older page, and loadHandler tags that reply
 * with the request type that started it. The loading flag allows one page fetch at a time.
 * checkNewMessages polls for new messages, read receipts and partner status, and sends along the
 * unread ids being tracked; checkHandler applies the reply. The partner's user record comes from a
 * separate UserCache.
 */
package app.chat;

import app.chatcache.ChatMessage;
import app.chatcache.ChatMessageCache;
import app.chatcache.ChatRecord;
import app.chatcache.ChatUser;
import app.chatcache.UserCache;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import app.net.ServerConnection;
import app.net.ServerTask;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatMessageLoader extends ChatMessageCache {

    /**
     * Stays null until setResponseHandler is called, and notifyListener drops every event while it
     * is null.
     */
    private Handler responseHandler = null;
    /**
     * Holds the requestType of the fetch in flight so that loadHandler can label the reply with
     * it; -1 means no fetch is pending.
     */
    private int pendingRequestType = -1;

    private Handler checkHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // make sure the resonse-message is a valid response
                if (msg.what != 1) {
                    return;
                }

                // if the response is valid, check if there are new messages to load
                JSONObject jso = ((JSONObject) msg.obj);

                try {

                    // update all messages that have been unread before
                    if (!jso.isNull("unread")) {
                        JSONArray jsaUnread = jso.getJSONArray("unread");
                        if (jsaUnread.length() > 0) {
                            for (int i = 0; i < jsaUnread.length(); i++) {
                                JSONObject unreadEntry = jsaUnread.getJSONObject(i);
                                // Each receipt updates the received time of its message and
                                // reports that message under code 105.
                                ChatMessage cm = loadMessage(unreadEntry.getLong("mid"));
                                cm.setReceivedTime(unreadEntry.getString("read"));
                                notifyListener(105, cm);
                                // The parsed long is boxed, so indexOf matches by value, and
                                // remove(int) deletes by position. For example, with mid "42" and
                                // unreadIds [17, 42], pos is 1 and the list becomes [17], so 42 is
                                // not sent in the next poll.
                                int pos = unreadIds.indexOf(Long.parseLong(unreadEntry.getString("mid")));
                                if (pos != -1) {
                                    unreadIds.remove(pos);
                                }
                            }
                        }
                    }

                    // if there are new messages, parse them
                    if (!jso.isNull("messages")) {
                        JSONArray jsa = jso.getJSONArray("messages");
                        // A non-empty array is reported as one list under code 102; an empty one
                        // reports nothing.
                        if (jsa.length() > 0) {
                            ArrayList<ChatMessage> cm = new ArrayList<ChatMessage>();
                            for (int i = 0; i < jsa.length(); i++) {
                                cm.add(parseMessage(jsa.getJSONObject(i)));
                            }
                            notifyListener(102, cm);
                        }
                    }

                    // The partner's status waits until the partner is cached (loadMessages fetches it).
                    if (!store.hasRows()) return;
                    // if there is a lastaction-time that is not an empty string
                    if (!jso.isNull("status_extras") && !jso.getString("status_extras").equals("")) {
                        ChatUser cu = store.getCurrentUser();
                        cu.setLastActionTime(jso.getString("status_extras"));
                        cu.label = jso.getString("status");
                        notifyListener(98, cu);
                    // if not, there might be a new status
                    } else if (!jso.isNull("status")) {
                        String chtStatus = jso.getString("status");
                        if (!chtStatus.equals("") && !chtStatus.equals("ACT")) {
                            ChatUser cu = store.getCurrentUser();
                            cu.label = chtStatus;
                            notifyListener(98, cu);
                        }
                    }
                } catch (JSONException e) {
                    // Updates dispatched before the failing entry stay applied.
                    e.printStackTrace();
                }
            }
    };

    private UserCache store;

    private void notifyListener(int respType, Object response) {
        if (this.responseHandler != null) {
            Message msg = this.responseHandler.obtainMessage();
            msg.what = respType;
            msg.obj = response;
            // dispatchMessage calls the listener right away on the current thread rather than
            // queueing it.
            this.responseHandler.dispatchMessage(msg);
        }
    }

    private Handler loadHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The flag is cleared and code 107 is sent for every reply, failures included, so a
            // later fetch can start.
            loading = false;
            notifyListener(107, null);

            Log.w("ChatMessageLoader", msg.toString());

            if (msg.what == 1) {
                JSONObject jso = (JSONObject) msg.obj;
                try {
                    if (!jso.isNull("messages")) {
                        JSONArray jsa = jso.getJSONArray("messages");
                        ArrayList<ChatMessage> loadedMsgs = new ArrayList<ChatMessage>();
                        for (int i = 0; i < jsa.length(); i++) {
                            loadedMsgs.add(parseMessage(jsa.getJSONObject(i)));
                        }

                        // Reset only when a "messages" field was present; the list goes out under
                        // the type of the original request.
                        notifyListener(pendingRequestType, loadedMsgs);
                        pendingRequestType = -1;
                    }
                } catch (JSONException e) {
                    // A parse error is reported under code 109 with its message, and the partly
                    // built list is discarded.
                    notifyListener(109, e.getMessage());
                }
            }
        }
    };

    private boolean loading = false;

    public ChatMessageLoader(Context c, String uid) {
        super(c, uid);
        store = new UserCache(c, uid);
    }

    public void fetchMessages(int requestType) {
        // A call made while a fetch is in flight is dropped rather than queued, and
        // pendingRequestType is left unchanged.
        if (!loading) {
            pendingRequestType = requestType;

            loading = true;
            ServerConnection sc = new ServerConnection(context);
            sc.sendLocation();
            // Type 100 requests the initial page; every other type sends the inherited minId as
            // "last".
            if (requestType == 100) {
                sc.setPath("/android/chatinit");
            } else {
                sc.setPath("/android/chatmore");
                sc.addLongParam("last", minId);
            }

            sc.addParam("uid", partnerId);
            sc.setHandler(loadHandler);
            sc.execute();
        }
    }

    public void checkNewMessages(int activityLevel) {
        ServerTask st = new ServerTask(context);
        st.setPath("/android/chatchecknew");
        st.addStringParam("uid", partnerId);
        st.addStringParam("last", "" + getMaxId());
        st.addStringParam("status", "" + activityLevel);

        String logString = "Unread Messages: ";
        if (unreadIds.size() > 0) {
            JSONArray unreads = new JSONArray();
            for (Long id : unreadIds) {
                // Ids equal to 0 are skipped, so a list holding only zeros still sends "[]".
                if (id != 0) {
                    unreads.put(id);
                }
            }

            st.addStringParam("unread", unreads.toString());
            logString += unreads.toString();
        } else {
            logString += "---";
        }

        Log.w("ChatMessageLoader", logString);
        st.setHandler(this.checkHandler);
        st.execute();
    }

    public void loadMessages(int requestType) {
        // Cached rows go out first, followed by code 107, and the server fetch still runs
        // afterwards. The listener can therefore get the same requestType twice: once from the
        // cache and once from the server.
        if (this.hasRows()) {
            Log.d("ChatMessageLoader", "Load Messages from Cache - vals: " + countRows() + " , chunkSize: " + getLimit());
            countRows();
            getLimit();

            notifyListener(requestType, queryRecentMessages());
            notifyListener(107, null);

        } else {
            Log.d("ChatMessageLoader", "Load Messages from Server");
        }
        fetchMessages(requestType);

        if (store.hasRows()) {
            notifyListener(99, store.getCurrentUser());
        } else {
            // The handler is passed as it is at the time of this call, so setResponseHandler must
            // come first for the fetched user to reach the listener.
            store.fetchUserFromServer(responseHandler);
        }
    }

    public void setResponseHandler(Handler responseHandler) {
        this.responseHandler = responseHandler;
    }

    @Override
    public boolean insertRecord(ChatRecord cr) {
        boolean ret = super.insertRecord(cr);
        // The cast requires every inserted record to be a ChatMessage. Only records with no
        // sentTime are reported, under code 103.
        if (((ChatMessage)cr).sentTime == null) {
           notifyListener(103, cr);
        }
        return ret;
    }
}
