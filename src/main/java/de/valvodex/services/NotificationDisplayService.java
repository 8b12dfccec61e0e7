/*
 * Builds and posts a system notification from the extras of each start intent, then restarts the
 * background sync schedule. onStartCommand stores the intent in startIntent, and handleStartIntent
 * reads it into a NotificationPayload. showNotification first calls isNotificationAllowed, which
 * loads mPrefs, and only after that reads the ringtone and vibrate preferences, so that order must
 * stay. Tapping the notification opens MainActivity with the notification id and, when present,
 * the target and value. A null start intent, as on a sticky restart, goes to the startForeground
 * branch instead. The static dismissNotification clears the notifications and stops the service.
 */
package de.valvodex.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import app.chat2.HtmlHelper;
import app.chat2.NotificationPayload;
import app.chat2.NotificationUtil;
import app.chat2.SyncScheduler;
import app.net.ServerConnection;

import de.valvodex.app.MainActivity;
import de.valvodex.app.R;

import java.util.Date;

public class NotificationDisplayService extends Service {
    
    /**
     * Set by each onStartCommand and read at once by handleStartIntent, so only the latest intent
     * is kept.
     */
    private Intent startIntent;
    /**
     * Null until isNotificationAllowed assigns it, and showNotification reads it only after that
     * call.
     */
    private SharedPreferences mPrefs;
    /**
     * The base context is captured in handleStartIntent before showNotification uses it to build
     * the intent, the channel and the manager.
     */
    private Context context;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        startIntent = intent;
        handleStartIntent();
        // START_STICKY asks the system to recreate the service after it is killed. The recreated
        // service gets a null intent, which handleStartIntent routes to the startForeground
        // branch.
        return START_STICKY;
    }
    
    private void handleStartIntent() {
        try {
            context = this.getBaseContext();
        if (startIntent != null) {
            NotificationPayload np = new NotificationPayload();
            // The payload is filled from the intent's extras, and showNotification then reads its
            // fields.
            np.readFromBundle(startIntent.getExtras());
            showNotification(np);
        }
        else
        {
            startForeground(1, null);
        }
        
        } catch (IllegalArgumentException e) {
            // Appending "" turns a null message into the text "null", so Log.e always receives a
            // string.
            Log.e("NotifDispReceiver", e.getMessage() + "");
        }
        
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Binding is not supported, so the service is reached only through startService.
        return null;
    }
    
    
    private void showNotification(NotificationPayload np) {
        String contentName = "NotifDispReceiver";
        Log.d(contentName, "processStartNotification");
        Log.d(contentName, np.text);

        // When the target is disabled or unknown, nothing is posted, and the sync schedule at the
        // end is not reset either.
        if (!isNotificationAllowed(np)) {
            // Not permitted by User
            Log.w(contentName, "Notification permitted by User...");
            return;
        }

        Intent intent = new Intent(context, MainActivity.class);
        // The notification id is always passed. The value is added only when a target is set, so a
        // value without a target is dropped.
        intent.putExtra("NOTIFICATIONID", np.notifId);
        if (np.target != null) {
            intent.putExtra("target", np.target);
            if (np.value != null) {
                intent.putExtra("value", np.value);
            }
        }

        // Using notifId as the request code gives each notification id its own PendingIntent.
        // FLAG_UPDATE_CURRENT replaces the extras of an existing one, so two payloads with notifId
        // 5 share one PendingIntent and the second one's target wins.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, np.notifId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The stored ringtone URI string is read here, and the fallback "DEFAULT_SOUND" is passed
        // to Uri.parse as it stands.
        String sndstr = mPrefs.getString("notifications_new_message_ringtone", "DEFAULT_SOUND");

        Notification.Builder builder;

        // On API 26 and later the builder must carry a channel id, or the system will not show the
        // notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = NotificationUtil.createChannel(context);
            builder = new Notification.Builder(context, channel.getId());
        } else {
            builder = new Notification.Builder(context);
        }

        // Title and text pass through stripControlCharacters before they are shown.
        builder.setContentTitle(HtmlHelper.stripControlCharacters(np.title))
                .setContentText(HtmlHelper.stripControlCharacters(np.text))
                .setSmallIcon(R.drawable.sslogo_big)
                .setLargeIcon(np.bitmap)
                .setOngoing(false)
                .setAutoCancel(true)
                .setSound(Uri.parse(sndstr))
                .setContentIntent(pendingIntent);

        Notification n;

        NotificationManager ntfMgr = NotificationUtil.getManager(context);

        Log.wtf("NotifDispReceiver", "Version: " + Build.VERSION.SDK_INT + " - Oreo: " + Build.VERSION_CODES.O);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            Log.i("NotifDispReceiver", "Version Oreo+");
            try {
                NotificationChannel ntfChannel = NotificationUtil.createChannel(context);
                Log.i("NotifDispReceiver", "Notification ChannelId: " + ntfChannel.getId());
                ntfMgr.createNotificationChannel(ntfChannel);
                builder.setChannelId(ntfChannel.getId());
                ntfMgr.createNotificationChannel(ntfChannel);
            } catch (NullPointerException npe) {
                Log.e(contentName, "Nullpointer-Exception on creating Notification Channel");
            }
        }

        // The Notification is built first, and its flags, LED fields and defaults are then set
        // directly on the result.
        n = builder.build();
        n.flags = Notification.FLAG_AUTO_CANCEL;

        // This assignment replaces the previous one, so the final flags are auto-cancel plus
        // show-lights.
        n.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;

        // Orange LED, 800 ms on and 300 ms off. On API 26 and later the channel's own settings
        // govern lights and vibration instead.
        n.ledARGB = Color.rgb(255, 100, 0);
        n.ledOnMS = 800;
        n.ledOffMS = 300;

        // Vibration stays on unless the user turned it off, because the preference defaults to
        // true.
        if (mPrefs.getBoolean("notifications_new_message_vibrate", true)) {
            n.defaults |= Notification.DEFAULT_VIBRATE;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Log.i("NotifDispReceiver", "Version below Oreo");
        }

        try {
            // Posting with an id that is already shown replaces that notification instead of
            // adding a second one.
            ntfMgr.notify(np.notifId, n);
        } catch (NullPointerException npe) {
            Log.e(contentName, "NPE on notify ... : " + npe.getMessage());
        }

        // schedule Job time
        {
            // After each posted notification, the current time is stored in epoch milliseconds and
            // all sync jobs are cancelled and rescheduled, so the default job's timing counts from
            // now.
            Log.d(contentName, "Reset schedule job interval....");
            ServerConnection servCon = new ServerConnection(getApplicationContext());
            servCon.putLong("date_last_activity", new Date().getTime());

            SyncScheduler.cancelAllJobs(getApplicationContext());
            SyncScheduler.scheduleDefaultJob(getApplicationContext());
        }
    }
    
    /**
     * Loads mPrefs as a side effect. Returns true only for a known target whose preference is on,
     * and every preference defaults to true. chat, messagelist and gps use new_messages. notify
     * and wdmk use new_event. profile and visitors use new_visitor. A null or unknown target gives false.
     */
    private boolean isNotificationAllowed(NotificationPayload np) {
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
        String contentName = "NotifDispReceiver";
        if (np.target != null) {
            if ((np.target.equals("chat") || np.target.equals("messagelist")) && mPrefs.getBoolean("notifications_new_messages", true)) {
                return true;
            }
            if (np.target.equals("gps") && mPrefs.getBoolean("notifications_new_messages", true)) {
                return true;
            }
            if (np.target.equals("notify") && mPrefs.getBoolean("notifications_new_event", true)) {
                return true;
            }
            if ((np.target.equals("profile") || np.target.equals("visitors")) && mPrefs.getBoolean("notifications_new_visitor", true)) {
                return true;
            }
            if (np.target.equals("wdmk") && mPrefs.getBoolean("notifications_new_event", true)) {
                return true;
            }
            // This is reached both for a known target whose preference is off and for an unknown
            // target. The lines below log every flag so the two cases can be told apart.
            Log.e(contentName, "Target " + np.target + " not allowed??");
            Log.e(contentName, "chat: " + mPrefs.getBoolean("notifications_new_messages", true));
            Log.e(contentName, "gps: " + mPrefs.getBoolean("notifications_new_messages", true));
            Log.e(contentName, "notify: " + mPrefs.getBoolean("notifications_new_event", true));
            Log.e(contentName, "profile: " + mPrefs.getBoolean("notifications_new_visitor", true));
            Log.e(contentName, "wdmk: " + mPrefs.getBoolean("notifications_new_event", true));
        } else {
            Log.e(contentName, "target is null");
        }
        return false;
    }
    
    
    /**
     * On API 26+ deletes the channel with id "de.valvodex.app", then cancels all of this app's
     * notifications and stops the display service.
     */
    public static void dismissNotification(Context context) {
        final String contentName = "NotifDispReceiver";
        Log.e(contentName, "######################### dismissNotification()");
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.deleteNotificationChannel("de.valvodex.app");
        }
        notificationManager.cancelAll();
        Intent intServ = new Intent(context, NotificationDisplayService.class);
        // stopService ends the service even though START_STICKY would otherwise have the system
        // restart it, so it runs again only on the next start intent.
        context.stopService(intServ);
    }
}
