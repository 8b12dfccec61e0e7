/*
 * Holds the state of one edit: the loading dialog to dismiss, the context and inflater to build
 * the editor, the target and id for the request path, and the caller's handler that a successful
 * save notifies. Each reply is reposted to the main thread as an EditDialogRunnable.
 */
package app.chat2;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;

class EditResponseHandler extends Handler {
    final AlertDialog dialog;
    final Context context;
    final LayoutInflater inflater;
    final String target;
    final int id;
    final Handler handler;

    EditResponseHandler(Looper myLooper, AlertDialog d, Context context, LayoutInflater inflater, String target, int id, Handler handler) {
        super(myLooper);
        this.dialog = d;
        this.context = context;
        this.inflater = inflater;
        this.target = target;
        this.id = id;
        this.handler = handler;
    }

    @Override
    public void handleMessage(final Message response) {
        PostDialogs.runOnMain(new EditDialogRunnable(this, response));
    }
}
