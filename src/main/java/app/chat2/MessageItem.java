/*
 * Data holder for one message or notification entry, with a sent date parsed from server text and
 * formatted for display.
 */
package app.chat2;

import android.text.Spanned;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class MessageItem {

    public String notificationType;
    public String id;
    public String title;

    public String userId;
    public Spanned text;
    public JSONObject rawJson;
    public boolean sent;
    public boolean unread;
    public String gender;
    public String imageUrl = null;
    public Date sentDate = null;

    public String getTimeText() {
        if(sentDate == null){
            // Empty only while no date is set; a failed parse stores the epoch instead.
            return "";
        }

        return HtmlHelper.formatMessageTime(sentDate);
    }

    public void parseDate(String str) {
        String format = "yyyy-MM-dd HH:mm:ss";
        // Parses in the device's default locale and time zone.
        SimpleDateFormat formatter = new SimpleDateFormat(format);
        try {
            sentDate = formatter.parse(str);
        } catch (ParseException pe) {
            Log.e("MessageItem", "ParseException: " + pe.getMessage());
            // The epoch fallback keeps sentDate non-null, so getTimeText formats it rather than
            // returning "".
            sentDate = new Date(0);
        }
    }
}
