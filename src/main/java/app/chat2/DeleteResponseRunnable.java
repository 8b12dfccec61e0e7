/*
 * Main-thread step that shows the outcome of a delete request. A message with what 1 holding a
 * JSONObject counts as a completed request; any other what is shown as a connection error with its
 * arg1 code. On a success reply the message is forwarded to the caller's handler; otherwise a
 * toast shows the server message or the JSON error.
 */
package app.chat2;

import android.os.Message;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

class DeleteResponseRunnable implements Runnable {
    final Message response;
    final DeleteResponseHandler responseHandler;

    DeleteResponseRunnable(DeleteResponseHandler responseHandler, Message response) {
        this.responseHandler = responseHandler;
        this.response = response;
    }

    @Override
    public void run() {
        // display result
        if (response.what == 1) {
            try {
                JSONObject result = (JSONObject) response.obj;
                // A missing or JSON-null success field counts as failure, not as an exception.
                if (!result.isNull("success") && result.getBoolean("success")) {
                    // arg2 carries the deleted id so the caller's handler knows which item went.
                    // dispatchMessage runs that handler right here on this thread rather than
                    // queueing it.
                    response.arg2 = responseHandler.clickListener.id;
                    responseHandler.clickListener.handler.dispatchMessage(response);
                } else
                    Toast.makeText(responseHandler.clickListener.context, "Fehler: " + result.getString("message"), Toast.LENGTH_LONG).show();
            } catch (JSONException e) {
                Toast.makeText(responseHandler.clickListener.context, "Verbindungsfehler: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        } else
            Toast.makeText(responseHandler.clickListener.context, "Verbindungsfehler: " + response.arg1, Toast.LENGTH_LONG).show();
    }
}
