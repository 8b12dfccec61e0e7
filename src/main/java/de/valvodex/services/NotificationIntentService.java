package de.valvodex.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.legacy.content.WakefulBroadcastReceiver;

import java.util.ArrayList;
import java.util.List;

/**
 * Forwards the extras of incoming intents to the {@link NotificationDisplayService}.
 */
public class NotificationIntentService extends IntentService {

    private final static List<NotificationEventReceiver> recievers = new ArrayList<>();

    // constants for the action part of the intents, also extracted here
    // so they can be used from a static context
    final private static String ACTION_START = "ACTION_START";
    final private static String ACTION_DELETE = "ACTION_DELETE";


    /**
     * Create and return an intent to start this service.
     *
     * @param context the context to do this with
     * @return the intent to start this service
     */
    public static Intent createStartIntent(Context context) {
        // The action string is set here, but onHandleIntent does not branch on it: start and
        // delete intents are forwarded the same way.
        Intent intent = new Intent(context, NotificationIntentService.class);
        intent.setAction(ACTION_START);
        return intent;
    }

    /**
     * Create and return an intent to delete the currently shown notification
     * (if any).
     *
     * @param context the context to do this with
     * @return the intent to delete the next notification
     */
    public static Intent createDeleteIntent(Context context) {
        Intent intent = new Intent(context, NotificationIntentService.class);
        intent.setAction(ACTION_DELETE);
        return intent;
    }

    /**
     * Does nothing.
     */
    public static void acknowledgeReceiver(NotificationEventReceiver receiver) {
    }


    public NotificationIntentService() {
        // IntentService uses this name for its worker thread.
        super(NotificationIntentService.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time. A null intent, or one without extras such
     * as the delete intent, is dropped without starting the display service.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Log.i("NotificationIntentSvc", "onHandleIntent");

        try {
            if (intent == null || intent.getExtras() == null) {
                return;
            }
            Context context = this.getApplicationContext();
            // Forward client intent
            Intent notificationServiceIntent = new Intent(context,
                    NotificationDisplayService.class);
            // The display service rebuilds its NotificationPayload from exactly these extras.
            notificationServiceIntent.putExtras(intent.getExtras());
            context.startService(notificationServiceIntent);
        } finally {
            // Releases the wake lock NotificationEventReceiver took when it started this service.
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
        }
    }
}
