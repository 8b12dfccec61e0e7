/*
 * Main-thread step that reads the save reply. On success it stamps the edited id into arg2 and
 * passes the message to the caller's handler, which it finds by walking from the listener through
 * the dialog runnable to the response handler. On failure it shows a toast instead.
 */
package app.chat2;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

class EditSaveRunnable implements Runnable {
    final Message response;
    final EditSaveHandler saveHandler;

    EditSaveRunnable(EditSaveHandler saveHandler, Message response) {
        this.saveHandler = saveHandler;
        this.response = response;
    }

    @Override
    public void run() {
        // read result and invoke the given Handler
        if (response.what == 1) {
            try {
                JSONObject result = (JSONObject) response.obj;
                // A missing or JSON-null success field counts as failure and shows the server's
                // message.
                if (!result.isNull("success") && result.getBoolean("success")) {
                    // Same arg2 convention as the delete path, so one caller handler can tell
                    // which item changed.
                    response.arg2 = saveHandler.saveListener.dialogRunnable.responseHandler.id;
                    Handler handler = saveHandler.saveListener.dialogRunnable.responseHandler.handler;

                    // The caller may have passed a null handler to showEditDialog. In that case
                    // the success is only logged and nothing on screen refreshes.
                    if (handler != null)
                        handler.dispatchMessage(response);
                    else
                        Log.e("ItemHelper", "No Response-Handler was given!!!");
                } else
                    Toast.makeText(saveHandler.saveListener.dialogRunnable.responseHandler.context, "Fehler: " + result.getString("message"), Toast.LENGTH_LONG).show();
            } catch (JSONException e) {
                Toast.makeText(saveHandler.saveListener.dialogRunnable.responseHandler.context, "Verbindungsfehler: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        } else
            Toast.makeText(saveHandler.saveListener.dialogRunnable.responseHandler.context, "Verbindungsfehler: " + response.arg1, Toast.LENGTH_LONG).show();
    }
}
