/*
 * Shows a long toast with the notification id read from the intent's extras; Bundle.getInt gives 0
 * when the key is absent.
 */
package de.valvodex.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class NotificationDismissedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        int notificationId = intent.getExtras().getInt("de.valvodex.app.notificationId");

        Toast.makeText(context, "NotificationID: " + notificationId, Toast.LENGTH_LONG).show();

    }

}
