/*
 * Receives the server reply for the actions menu on the main looper and hands a copy to
 * MenuResultTask, carrying the placeholder dialog and the menu type along.
 */
package app.chat2;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.appcompat.app.AlertDialog;

class MenuLoadHandler extends Handler {

    final MenuClickListener menuClickListener;
    final AlertDialog dialog;
    final String type;

    MenuLoadHandler(MenuClickListener menuClickListener, Looper mainLooper, AlertDialog dialog, String type) {
        super(mainLooper);
        this.menuClickListener = menuClickListener;
        this.dialog = dialog;
        this.type = type;
    }

    @Override
    public void handleMessage(Message m) {
        // Message.obtain(m) copies the reply so the posted task can still read what and obj after
        // this method returns and the looper recycles m.
        menuClickListener.holder.runOnUiThread(new MenuResultTask(this, Message.obtain(m)));
    }

}
