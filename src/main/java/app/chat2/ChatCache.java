/*
 * Abstract base for one value kept under a per-user key in a ServerConnection store, read back as
 * a string or as JSON.
 */
package app.chat2;

import android.content.Context;
import android.util.Log;

import app.net.ServerConnection;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ChatCache {


    protected Context context;
    protected ServerConnection store;
    protected String userId = "000";
    protected String key;


    /**
     * initStore must run first because the user id it reads forms the key prefix; user "42" and
     * key "inbox" give "42_inbox", and "000" is used when the store has no user_id.
     */
    public ChatCache(Context context, String key) {
        this.initStore(context);
        this.key =  this.userId + "_" + key;
    }

    protected void initStore(Context context) {
        this.context = context;
        store = new ServerConnection(this.context);
        this.userId = store.getString("user_id", this.userId);
    }

    public String getString() {
        return store.getString(this.key, "");
    }

    /**
     * An absent key reads as "{}" and unparsable text yields an empty object, so callers get an
     * empty JSONObject rather than an exception.
     */
    public JSONObject getJson() {
        Log.i("ChatCache","getJSON for key: "+this.key);
        JSONObject json;
        try {
            json = new JSONObject(store.getString(this.key, "{}"));
        } catch (JSONException ex) {
            ex.printStackTrace();
            json = new JSONObject();
        }

        return json;
    }

    public void putJson(JSONObject jo) {
        store.putString(this.key, jo.toString());
    }

    public void put(String value) {
        this.store.putString(this.key, value);
    }

    /**
     * An empty stored string counts as no value.
     */
    public boolean hasValue() {
        return !store.getString(this.key, "").equals("");
    }
}
