/*
 * Forwards a broadcast to NotificationDisplayService by copying all its extras into a start
 * intent; broadcasts without extras are dropped.
 */
package de.valvodex.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class NotificationDisplayReceiver extends BroadcastReceiver {
    public NotificationDisplayReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("NotifiDisplayReceiver","Broadcast received");
        if (intent.getExtras() == null) {
            return;
        }

        // The service receives exactly the keys and values that the broadcast carried.
        Intent nIntent = new Intent(context, NotificationDisplayService.class);
        nIntent.putExtras(intent.getExtras());
        context.startService(nIntent);
    }
}
