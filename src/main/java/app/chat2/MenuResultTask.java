/*
 * Turns the menu reply into the next dialog: it closes the loading placeholder, then shows either
 * a list of actions or a message. A reply with what == 1 carries a JSONObject; a true success
 * gives a menu of key/label pairs, otherwise its message or a default text is shown. Any other
 * what, or any exception while reading, ends in an error message. The keys go to
 * MenuItemClickListener, and a uid in the reply is stored on the holder for the chat action.
 */
package app.chat2;

import android.os.Message;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class MenuResultTask implements Runnable {

    final MenuLoadHandler loadHandler;
    final Message message;


    MenuResultTask(MenuLoadHandler loadHandler, Message message) {
        this.loadHandler = loadHandler;
        this.message = message;
    }

    @Override
    public void run() {
        // Dismissed first in every case, so only the result dialog remains.
        loadHandler.dialog.dismiss();
        AlertDialog.Builder ab = new AlertDialog.Builder(loadHandler.menuClickListener.holder.context);
        if (message.what == 1) {
            try {
                JSONObject obj = (JSONObject) message.obj;
                boolean success = obj.getBoolean("success");
                if (success) {
                    // labels and actions hold each label and its key at the same index, so a tapped
                    // position maps back to its key. The order follows JSONObject key iteration.
                    List<String> labels = new ArrayList<String>();
                    List<String> actions = new ArrayList<String>();
                    JSONObject menu = obj.getJSONObject("menu");
                    Iterator<String> keys = menu.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        try {
                            String value = menu.getString(key);
                            labels.add(value);
                            actions.add(key);
                        } catch (JSONException je) {
                            // skip unreadable entries
                        }
                    }
                    // isNull is true for a missing key or JSON null, so an earlier userId is kept
                    // unless the reply names one.
                    if (!obj.isNull("uid")) {
                        loadHandler.menuClickListener.holder.userId = obj.getString("uid");
                    }

                    Object[] labelArray = labels.toArray();
                    // setItems takes a CharSequence[]; copyOf with that class turns the Object[]
                    // from toArray into one, which works because every element is a String.
                    ab.setItems(Arrays.copyOf(labelArray, labelArray.length, CharSequence[].class), new MenuItemClickListener(this, actions));

                } else {
                    String msg;
                    if (obj.isNull("message")) {
                        msg = "Ein Fehler ist aufgetreten.";
                    } else {
                        msg = obj.getString("message");
                    }
                    ab.setMessage(msg);
                }
            } catch (Exception e) {
                // This catch also covers a ClassCastException when obj is not a JSONObject.
                ab.setMessage("Fehler: " + e.getMessage());
            }
        } else {
            ab.setMessage("Fehler: " + message.obj.toString());
        }
        ab.create().show();
    }

}
