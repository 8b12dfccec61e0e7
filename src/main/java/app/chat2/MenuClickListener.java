/*
 * Opens the actions menu for a stream row. A tap shows a placeholder dialog at once, then requests
 * the menu from the server path for the row's mode. MenuLoadHandler receives the reply on the main
 * looper, together with that dialog and the chosen type.
 */
package app.chat2;

import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import app.net.ServerConnection;

class MenuClickListener implements View.OnClickListener {

    final StreamItemHolder holder;

    MenuClickListener(StreamItemHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onClick(View view) {
        AlertDialog.Builder ab = new AlertDialog.Builder(holder.context);
        ab.setTitle("Aktionen #" + holder.entryId);
        ab.setMessage("lade...");
        AlertDialog dialog = ab.create();
        dialog.show();
        ServerConnection xhr = new ServerConnection(holder.context);
        final String type;
        if (holder.mode == 1) {
            type = "pinwall";
        } else if (holder.mode == 2) {
            type = "stream";
        } else {
            type = "todo";
        }
        xhr.setPath("/android/menu/" + type);
        xhr.addDoubleParam("id", holder.entryId);
        xhr.setHandler(new MenuLoadHandler(this, Looper.getMainLooper(), dialog, type));
        xhr.execute();
    }

}
