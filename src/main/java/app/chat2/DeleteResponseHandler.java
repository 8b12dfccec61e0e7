/*
 * Receives the delete request's reply and reposts it to the main thread as a
 * DeleteResponseRunnable. The runnable reads the result through the stored listener.
 */
package app.chat2;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class DeleteResponseHandler extends Handler {
    final DeleteClickListener clickListener;

    DeleteResponseHandler(DeleteClickListener clickListener, Looper myLooper) {
        super(myLooper);
        this.clickListener = clickListener;
    }

    @Override
    public void handleMessage(final Message response) {
        PostDialogs.runOnMain(new DeleteResponseRunnable(this, response));
    }
}
