/*
 * Save button of the edit dialog. It sends the edited text with action save to the target's edit
 * path, the same path that served the content. The reply goes to an EditSaveHandler, which keeps
 * this listener as its link back to the edit state.
 */
package app.chat2;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import app.net.ServerConnection;

class EditSaveListener implements DialogInterface.OnClickListener {
    final EditDialogRunnable dialogRunnable;
    final EditText text;

    EditSaveListener(EditDialogRunnable dialogRunnable, EditText text) {
        this.dialogRunnable = dialogRunnable;
        this.text = text;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // start save
        ServerConnection con = new ServerConnection(dialogRunnable.responseHandler.context);
        con.showProgressMessage("Änderungen werden gespeichert...");
        con.setPath("/android/" + dialogRunnable.responseHandler.target + "/edit");
        // The id comes from the response handler of the fetch, so save always targets the item
        // that was loaded.
        con.addIntParam("id", dialogRunnable.responseHandler.id);
        con.addParam("content", text.getText().toString());
        // The action parameter marks this as the save call; the fetch in showEditDialog sends only
        // the id.
        con.addParam("action", "save");
        con.setHandler(new EditSaveHandler(this, Looper.getMainLooper()));
        con.execute();
    }
}
