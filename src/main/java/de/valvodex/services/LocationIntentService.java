/*
 * An IntentService that registers LocationIntentServiceReceiver on ACTION_START for broadcasts
 * named after this class, then posts locationTask. locationTask starts a LocationHelper location
 * check, saves each reported location through ServerConnection, and sends that same broadcast so
 * the receiver runs a check of its own. Every handled intent also puts the service into the
 * foreground with a notification on a channel of no importance.
 */
package de.valvodex.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import app.net.ServerConnection;

import de.valvodex.app.R;

import app.chat2.LocationHelper;
import app.chat2.LocationData;

public class LocationIntentService extends IntentService {

    private static final String TAG = LocationIntentService.class.getName();

    /**
     * Kept so that onDestroy can unregister it; it stays null when no ACTION_START was handled.
     */
    private LocationIntentServiceReceiver receiver;

    private Handler locationHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            Log.d(TAG, "locationHandler - handleMessage(): " + msg.obj.toString());
            LocationIntentService.this.broadcastLocationUpdate();
        }
    };

    /**
     * Created in the constructor, so it posts to the looper of the thread that constructs the
     * service.
     */
    private Handler handler;

    private Runnable locationTask;

    public LocationIntentService() {
        super(LocationIntentService.class.getName());

        handler = new Handler();
        locationTask = new Runnable() {
            public void run() {
                // Each post creates a fresh LocationHelper. Its handler takes LocationData and
                // saves it, and any exception on the way is dropped silently.
                LocationHelper locationHelper = new LocationHelper(LocationIntentService.this.getApplicationContext());
                locationHelper.addHandler(new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        try {
                            LocationData currentLocation = ((LocationData)msg.obj);
                            new ServerConnection(LocationIntentService.this.getApplicationContext()).saveLocation(currentLocation);
                        } catch(Exception e){}
                    }
                });
                locationHelper.startLocationCheck();
                // The action is the class name, which matches the filter in startLocationUpdates,
                // so the registered receiver runs right after the check starts.
                Intent intent = new Intent(LocationIntentService.class.getName());
                LocationIntentService.this.getApplicationContext().sendBroadcast(intent);
            }
        };
    }

    /**
     * onHandleIntent checks for the "ACTION_START" action to begin updates.
     */
    public static Intent createStartIntent(Context context) {
        Intent intent = new Intent(context, LocationIntentService.class);
        intent.setAction("ACTION_START");
        return intent;
    }
    /**
     * Registers the receiver, then posts locationTask. On Android 13 and newer the receiver is
     * registered as not exported, so only broadcasts from this app reach it. A failed registration
     * is logged and the task is posted anyway.
     */
    private void startLocationUpdates(){
        receiver = new LocationIntentServiceReceiver();
        IntentFilter filter = new IntentFilter(LocationIntentService.class.getName());
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(receiver, filter);
            }
        }catch(Exception e){
            Log.e(TAG,"receiver already registered!!");
        }
        handler.post(locationTask);
    }

    private void handleDelete(Intent intent) {
    }

    private void broadcastLocationUpdate() {
        Intent intent = new Intent("LocationIntentServiceReceiver");
        intent.setAction("de.valvodex.app.LOCATION_ACTION");
        sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

    }

    @Override
    public void onDestroy() {
        // Unregistered only when startLocationUpdates created it.
        if (receiver != null)
            unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time. It handles the action first
     * and then always calls startForeground, as a service started through startForegroundService
     * must.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "onHandleIntent, started handling a notification event");
        String action = intent.getAction();
        if ("ACTION_START".equals(action)) {
            startLocationUpdates();
        }
        if ("ACTION_DELETE".equals(action)) {
            handleDelete(intent);
        }

        // On Android O and newer a channel with IMPORTANCE_NONE is created and the notification is
        // shown under id 101; older versions use id 1 with an empty Notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = "notifications.valvodex.app";
            String channelName = "Update Service";
            NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_NONE);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(chan);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);

            Notification notification = notificationBuilder.setCategory("service")
                    .setSmallIcon(R.drawable.sslogo_big).setPriority(NotificationCompat.PRIORITY_DEFAULT).build();
            startForeground(101, notification);
        }else{
            startForeground(1, new Notification());
        }
    }
}
