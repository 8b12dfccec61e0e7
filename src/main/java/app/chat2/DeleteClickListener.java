/*
 * Confirm-button listener for the delete dialog. On click it sends the item id to the target's
 * delete path and asks the connection to show a progress message. The reply goes to a main-looper
 * DeleteResponseHandler. That handler keeps this listener, so the later steps can reach its
 * context, id and caller handler.
 */
package app.chat2;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import app.net.ServerConnection;

class DeleteClickListener implements DialogInterface.OnClickListener {
    final Context context;
    final String target;
    final int id;
    final Handler handler;

    DeleteClickListener(Context context, String target, int id, Handler handler) {
        this.context = context;
        this.target = target;
        this.id = id;
        this.handler = handler;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // A new connection is made for each click, so each confirm sends its own request.
        ServerConnection con = new ServerConnection(context);
        con.showProgressMessage("Meldung wird übertragen...");
        con.setPath("/android/" + target + "/delete");
        con.addIntParam("id", id);
        con.setHandler(new DeleteResponseHandler(this, Looper.getMainLooper()));
        con.execute();
    }
}
