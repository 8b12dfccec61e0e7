/*
 * Handler bound to the supplied Looper whose handleMessage only defers to the base Handler.
 */
package app.net;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class ServerHandler extends Handler {
    public ServerHandler(Looper looper) {
        super(looper);
    }
    @Override
    public void handleMessage(Message msg) {

        super.handleMessage(msg);
    }
}
