/*
 * Base for background server tasks: it collects request parameters in a lazily created string map
 * and reads and writes values in one private SharedPreferences file. Location data flows through
 * it. getLocation rebuilds the cached fix from preferences, and sendLocation or a subclass adds it
 * as a parameter. Once the server confirms, saveLocationTimeIfSent stores the fix's time under
 * LAST_POSITION_TIME, so the same fix is not sent again. Every preference helper needs context to
 * be set first; without it, reads fall back to defaults or fixed values and writes return false.
 */
package app.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import app.chat2.LocationData;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses assign context in their constructors. params and locationSent live for one task
 * instance, and an AsyncTask instance executes only once.
 */
public abstract class BasePrefsTask extends AsyncTask<String, Integer, JSONObject> {

    protected Context context;
    /**
     * Stays null until the first add*Param call; adding a name that is already present replaces
     * the earlier value.
     */
    protected HashMap<String, String> params = null;
    /**
     * Set by sendLocation once it has added a location; saveLocationTimeIfSent checks it to decide
     * whether to record the time of the sent fix.
     */
    protected boolean locationSent = false;

    public BasePrefsTask()
    {

    }

    public void sendLocation()
    {
        LocationData ld = getLocation();
        // The location is added only when the cached fix is not the one last sent
        // (LAST_POSITION_TIME). With nothing stored, the large default is used, so any fix passes.
        long lastPositionTime = getLongPref("LAST_POSITION_TIME", 9990897011032L);
        if(lastPositionTime != ld.time) {
            try {
                JSONObject loc = new JSONObject();
                loc.put("latitude", ld.latitude);
                loc.put("longitude", ld.longitude);
                loc.put("accuracy", ld.accuracy);
                loc.put("altitude", ld.altitude);
                loc.put("time", ld.time);
                addStringParam("location", loc.toString());
                // Set only after the parameter is added, so a JSONException leaves it false and no
                // time is saved later.
                locationSent = true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stores the decimal text of value, so 42 becomes "42"; like the other add*Param methods, it
     * creates params on first use.
     */
    public void addIntParam(String name, int value)
    {
        if(params == null) {
            params = new HashMap<String, String>();
        }
        params.put(name, ""+value);
    }

    /**
     * Same as addIntParam for long values, so -5L becomes "-5".
     */
    public void addLongParam(String name, long value)
    {
        if(params == null) {
            params = new HashMap<String, String>();
        }
        params.put(name, ""+value);
    }

    /**
     * A null value is kept as null; ServerTask's body builders send such an entry as undefined.
     */
    public void addStringParam(String name, String value)
    {
        if(params == null) {
            params = new HashMap<String, String>();
        }
        params.put(name, value);
    }

    /**
     * Each field falls back to the value LocationData's constructor gave it when no preference
     * exists. Coordinates come through getDoublePref, so they carry only float precision, about
     * seven significant digits.
     */
    public LocationData getLocation()
    {
        LocationData ld = new LocationData();

        ld.latitude = getDoublePref("LOCATION_LATITUDE", ld.latitude);
        ld.longitude = getDoublePref("LOCATION_LONGITUDE", ld.longitude);
        ld.altitude = getDoublePref("LOCATION_ALTITUDE", ld.altitude);
        ld.accuracy = getFloatPref("LOCATION_ACCURACY", ld.accuracy);
        ld.time = getLongPref("LOCATION_TIME", ld.time);
        return ld;
    }

    /**
     * Returns 0 when the value was never saved, and -1 when context is null, because getIntPref
     * ignores its default in that case; the same holds for the two getters below.
     */
    public int getLastMessageId(){
        return getIntPref("last_msg", 0);
    }

    public int getLastNotificationId(){
        return getIntPref("last_notif", 0);
    }

    public int getLastVisitorId(){
        return getIntPref("last_visitor", 0);
    }

    /**
     * Doubles are stored as floats, so the value is read with getFloat and widened. The default is
     * narrowed too, so a default of 0.1 comes back as about 0.10000000149.
     */
    public double getDoublePref(String name, double defaultValue)
    {
        if(context != null) {
            SharedPreferences pref = context.getSharedPreferences("de.valvodex.app.messenger.nova.shpref", Context.MODE_PRIVATE);
            return pref.getFloat(name, (float) defaultValue);
        }
        return defaultValue;
    }

    public float getFloatPref(String name, float defaultValue)
    {
        if(context != null) {
            SharedPreferences pref = context.getSharedPreferences("de.valvodex.app.messenger.nova.shpref", Context.MODE_PRIVATE);
            return pref.getFloat(name, defaultValue);
        }
        return defaultValue;
    }

    /**
     * Unlike the other getters, a missing context yields -1 rather than defaultValue.
     */
    public int getIntPref(String name, int defaultValue)
    {
        if(context != null) {
            SharedPreferences pref = context.getSharedPreferences("de.valvodex.app.messenger.nova.shpref", Context.MODE_PRIVATE);
            return pref.getInt(name, defaultValue);
        }
        return -1;
    }

    public long getLongPref(String name, long defaultValue)
    {
        if(context != null) {
            SharedPreferences pref = context.getSharedPreferences("de.valvodex.app.messenger.nova.shpref", Context.MODE_PRIVATE);
            return pref.getLong(name, defaultValue);
        }
        return defaultValue;
    }

    /**
     * Without context, returns null whatever defaultValue is.
     */
    public String getStringPref(String name, String defaultValue)
    {
        if(context != null) {
            SharedPreferences pref = context.getSharedPreferences("de.valvodex.app.messenger.nova.shpref", Context.MODE_PRIVATE);
            return pref.getString(name, defaultValue);
        }
        return null;
    }

    /**
     * With no LAST_POSITION_TIME stored, the default is ld.time itself, so this returns false.
     * sendLocation differs: its large default lets a first fix through.
     */
    protected boolean isLocationChanged(LocationData ld)
    {
        long lastLocationTime = getLongPref("LAST_POSITION_TIME", ld.time);
        return lastLocationTime != ld.time;
    }

    protected void saveLastLocationTime(LocationData ld)
    {
        saveLongPref("LAST_POSITION_TIME", ld.time);
    }

    /**
     * Writes all five fields; putDoublePref narrows the three doubles to float. LOCATION_TIME is
     * what getLocation later reads back as ld.time.
     */
    public void saveLocation(LocationData ld){
        putDoublePref("LOCATION_LATITUDE", ld.latitude);
        putDoublePref("LOCATION_LONGITUDE", ld.longitude);
        putDoublePref("LOCATION_ALTITUDE", ld.altitude);
        putFloatPref("LOCATION_ACCURACY", ld.accuracy);
        saveLongPref("LOCATION_TIME", ld.time);
    }

    public void saveLastMessageId(int lastMessageID)
    {
        putIntPref("last_msg", lastMessageID);
    }

    public void saveLastNotificationId(int lastNotificationID)
    {
        putIntPref("last_notif", lastNotificationID);
    }

    public void saveLastVisitorId(int lastVisitorID)
    {
        putIntPref("last_visitor", lastVisitorID);
    }

    /**
     * apply queues the disk write and returns at once. True only means the edit was queued; false
     * means context was null. The other put helpers and saveLongPref behave the same way.
     */
    public boolean putDoublePref(String name, double value)
    {
        if(context != null) {
            SharedPreferences pref = context.getSharedPreferences("de.valvodex.app.messenger.nova.shpref", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            // Narrowed to float because SharedPreferences has no double type; getDoublePref reads
            // it back with getFloat.
            editor.putFloat(name, (float)value);
            editor.apply();
            return true;
        }
        return false;
    }

    public boolean putFloatPref(String name, float value)
    {
        if(context != null) {
            SharedPreferences pref = context.getSharedPreferences("de.valvodex.app.messenger.nova.shpref", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putFloat(name, value);
            editor.apply();
            return true;
        }
        return false;
    }

    public boolean putIntPref(String name, int value)
    {
        if(context != null) {
            SharedPreferences pref = context.getSharedPreferences("de.valvodex.app.messenger.nova.shpref", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt(name, value);
            editor.apply();
            return true;
        }
        return false;
    }

    public boolean saveLongPref(String name, long value)
    {
        if(context != null) {
            SharedPreferences pref = context.getSharedPreferences("de.valvodex.app.messenger.nova.shpref", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putLong(name, value);
            editor.apply();
            return true;
        }
        return false;
    }

    /**
     * Reads the fix again from preferences, so it records whatever LOCATION_TIME holds now; if
     * sendLocation added nothing, nothing is stored.
     */
    protected void saveLocationTimeIfSent(JSONObject res)
    {
        if(locationSent){
            LocationData ld = getLocation();
            saveLongPref("LAST_POSITION_TIME", ld.time);
        }
    }

}
