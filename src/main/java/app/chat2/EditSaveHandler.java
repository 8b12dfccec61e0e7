/*
 * Receives the save reply and reposts a copy of it to the main thread. Message.obtain gives the
 * runnable its own message rather than the one the looper may recycle after handleMessage returns.
 */
package app.chat2;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class EditSaveHandler extends Handler {
    final EditSaveListener saveListener;

    EditSaveHandler(EditSaveListener saveListener, Looper myLooper) {
        super(myLooper);
        this.saveListener = saveListener;
    }

    @Override
    public void handleMessage(final Message response) {
        PostDialogs.runOnMain(new EditSaveRunnable(this, Message.obtain(response)));
    }
}
