/*
 * Main-thread step that runs once the post content for editing arrives. It first closes the
 * loading dialog from showEditDialog. On a success reply it builds an editor dialog filled with
 * the server's content, and its save button hands the typed text to EditSaveListener. A failed
 * reply, unreadable JSON or a what other than 1 each end in a toast instead.
 */
package app.chat2;

import android.app.AlertDialog;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import de.valvodex.app.R;

import org.json.JSONException;
import org.json.JSONObject;

class EditDialogRunnable implements Runnable {
    final Message response;
    final EditResponseHandler responseHandler;

    EditDialogRunnable(EditResponseHandler responseHandler, Message response) {
        this.responseHandler = responseHandler;
        this.response = response;
    }

    @Override
    public void run() {
        // close progress dialog
        responseHandler.dialog.dismiss();

        // display result
        if (response.what == 1) {
            try {
                JSONObject result = (JSONObject) response.obj;
                // Unlike the delete and save steps, there is no isNull check here. A missing or
                // null success field throws JSONException and lands in the catch toast rather than
                // the server-message toast.
                if (result.getBoolean("success")) {
                    // Recreate edit dialog
                    AlertDialog.Builder b = new AlertDialog.Builder(responseHandler.context);
                    String content = result.getString("content");
                    View layout = responseHandler.inflater.inflate(R.layout.dialog_edittext, null);
                    final EditText text_content = layout.findViewById(R.id.edtContent);
                    b.setView(layout);

                    // Set text
                    text_content.setText(content);
                    // Only pinwall, comment and stream get a title. Any other target shows the
                    // editor without a title, including the item target that the loading dialog
                    // names.
                    if (responseHandler.target.equals("pinwall"))
                        b.setTitle("Pinwand-Eintrag bearbeiten");
                    else if (responseHandler.target.equals("comment"))
                        b.setTitle("Kommentar bearbeiten");
                    else if (responseHandler.target.equals("stream"))
                        b.setTitle("Zeitleisten-Post bearbeiten");
                    // The listener keeps this runnable, so the save request reads target, id and
                    // context back through its responseHandler.
                    b.setPositiveButton("Speichern", new EditSaveListener(this, text_content));
                    // A null listener just closes the editor, and the edited text is dropped.
                    b.setNegativeButton("abbrechen", null);
                    AlertDialog d = b.create();
                    d.show();
                } else
                    Toast.makeText(responseHandler.context, "Fehler: " + result.getString("message"), Toast.LENGTH_LONG).show();
            } catch (JSONException e) {
                Toast.makeText(responseHandler.context, "Fehler: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        } else
            Toast.makeText(responseHandler.context, "Fehler: " + response.toString(), Toast.LENGTH_LONG).show();
    }
}
