/*
 * Turns two broadcast actions into starts of NotificationIntentService while holding a wake lock.
 * The start action builds the intent with createStartIntent and the delete action with
 * createDeleteIntent. Any other action, or a null one, starts nothing.
 */
package de.valvodex.services;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.legacy.content.WakefulBroadcastReceiver;

public class NotificationEventReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // we've been received either from a fired alarm or the
        // delete notification (swiped away) intent
        Intent startIntent = null;

        String action = intent.getAction();
        if ("de.valvodex.app.ACTION_START_NOTIFICATION_SERVICE".equals(action)) {
            Log.i(getClass().getSimpleName(),
                    "onReceive from alarm, starting notification service");
            startIntent = NotificationIntentService.createStartIntent(context);

            // acknowledgeReceiver has an empty body, so this call has no effect.
            NotificationIntentService.acknowledgeReceiver(this);
        } else if ("de.valvodex.app.ACTION_DELETE_NOTIFICATION".equals(action)) {
            Log.i(getClass().getSimpleName(),
                    "onReceive delete notification action, starting notification service" + " to handle delete");
            startIntent = NotificationIntentService.createDeleteIntent(context);

            NotificationIntentService.acknowledgeReceiver(this);
        }

        if (startIntent != null) {
            // startWakefulService takes a wake lock that NotificationIntentService.onHandleIntent
            // releases through completeWakefulIntent in its finally block.
            WakefulBroadcastReceiver.startWakefulService(context, startIntent);
        }
    }

}
