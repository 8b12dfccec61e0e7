/*
 * Runs as a scheduled job that starts the location service, sends a server request with standard
 * parameters and the location, and turns the reply into notifications. onStartJob calls
 * fetchNotifications, which runs a ServerTask whose reply arrives in messageHandler on the main
 * looper. The handler compares the visitor, message and news counters in the reply with the last
 * values the task saved, builds notifications for each counter that rose, and passes them to
 * showNotification. showNotification loads an image if needed and then starts
 * NotificationIntentService with the payload in extras. Every run also resends cached chat
 * messages and asks SyncScheduler for the next run.
 */
package de.valvodex.services;

import app.chatcache.SentMessage;
import app.chatcache.SentMessageCache;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.chat.AbstractChatManager;
import app.chat.ChatMessageSender;

import app.net.BasePrefsTask;
import app.net.ImageLoader;
import app.net.ServerTask;

import app.chat2.NotificationBuilder;
import app.chat2.NotificationPayload;
import app.chat2.NotificationUtil;
import app.chat2.SyncScheduler;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckNotificationJobService extends JobService{

    /**
     * Receives the ServerTask reply. An "OFFLINE" text or a reply containing a "Timeout" key ends
     * handling early; anything else is read as a JSONObject.
     */
    private Handler messageHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Log.i("ChkNotificationJobSrvc",""+msg.what);

            BasePrefsTask task = new ServerTask(CheckNotificationJobService.this.getApplication());

            if (msg.obj == null) {
                Log.wtf("ChkNotificationJobSrvc", "RESPONSE TIMEOUT....");
            } else {
                if (msg.obj.toString().equals("OFFLINE")) {
                    Log.wtf("ChkNotificationJobSrvc", "RESPONSE OFFLINE....");
                    return;
                }
                if (msg.obj.toString().contains("\"Timeout\"")) {
                    Log.e("ChkNotificationJobSrvc", "RESPONSE TIMEOUT....");
                    // On a timeout, an interval above 4.0 is replaced by a run scheduled at 2.0,
                    // e.g. 15.0 becomes a retry at 2.0; an interval of 4.0 or less is left as it
                    // is.
                    double interval = SyncScheduler.getSyncInterval(CheckNotificationJobService.this.getApplicationContext());
                    if (interval > 4.0) {
                        Log.e("ChkNotificationJobSrvc", "current interval greater 4: " + interval + " ... reschedule in two minutes...");
                        SyncScheduler.scheduleJob(CheckNotificationJobService.this.getApplicationContext(), 2.0D);
                    }
                    return;
                }
            }
            try {
                Log.wtf("ChkNotificationJobSrvc", "handleMessage: (" + msg.what + ") " + msg.obj.toString());
                JSONObject response = (JSONObject) msg.obj;
                if(response == null){
                    return;
                }
                // Replies without "success" are ignored. When success is true the counters are
                // processed; when it is false, a "NOLOGIN" response stops the service.
                if (!response.isNull("success")) {
                    NotificationUtil.getManager(CheckNotificationJobService.this.getApplicationContext());
                    if (response.getBoolean("success")) {
                        if (!response.isNull("notification_visitor")) {
                            // Notifications are built only when the received counter is above the
                            // stored one, e.g. 7 against a stored 5 shows them and 5 against 5
                            // does not. The stored value is overwritten either way, so a lower
                            // count also lowers it.
                            int rc_visitors = response.getInt("notification_visitor");
                            int lastVisitorId = task.getLastVisitorId();
                            if (rc_visitors > lastVisitorId) {
                                // The first argument differs per branch: 2 here, 1 for messages
                                // and 0 for news.
                                NotificationBuilder builder = new NotificationBuilder(2, response, CheckNotificationJobService.this.getApplicationContext());
                                for (NotificationPayload payload : builder.getNotifications()) {
                                    CheckNotificationJobService.this.showNotification(payload);
                                }
                            }
                            task.saveLastVisitorId(rc_visitors);
                            Log.e("ChkNotificationJobSrvc", "V: " + rc_visitors + " > " + lastVisitorId);
                        } else {
                            // A missing field resets the stored counter to 0, so the next reply
                            // that carries it with any value above 0 raises notifications again.
                            task.saveLastVisitorId(0);
                        }
                        if (!response.isNull("notification_message")) {
                            int rc_messages = response.getInt("notification_message");
                            int lastMessageId = task.getLastMessageId();
                            if (rc_messages > lastMessageId) {
                                NotificationBuilder builder = new NotificationBuilder(1, response, CheckNotificationJobService.this.getApplicationContext());
                                for (NotificationPayload payload : builder.getNotifications()) {
                                    // A payload whose notifId, as text, equals
                                    // AbstractChatManager.userId is skipped and raises no
                                    // notification.
                                    if (!("" + payload.notifId).equals(AbstractChatManager.userId)) {
                                        CheckNotificationJobService.this.showNotification(payload);
                                    }
                                }
                            }
                            task.saveLastMessageId(rc_messages);
                            Log.e("ChkNotificationJobSrvc", "M: " + rc_messages + " > " + lastMessageId);
                        } else {
                            task.saveLastMessageId(0);
                        }
                        if (!response.isNull("notification_notify")) {
                            int rc_news = response.getInt("notification_notify");
                            int lastNotifyId = task.getLastNotificationId();
                            if (rc_news > lastNotifyId) {
                                NotificationBuilder builder = new NotificationBuilder(0, response, CheckNotificationJobService.this.getApplicationContext());
                                for (NotificationPayload payload : builder.getNotifications()) {
                                    CheckNotificationJobService.this.showNotification(payload);
                                }
                            }
                            task.saveLastNotificationId(rc_news);
                            Log.e("ChkNotificationJobSrvc", "N: " + rc_news + " > " + lastNotifyId);
                        } else {
                            task.saveLastNotificationId(0);
                        }
                        // Once the counters are saved, any cached outgoing chat message restarts
                        // the sending chain, as fetchNotifications also does.
                        SentMessage firstSent = new SentMessageCache(CheckNotificationJobService.this.getApplicationContext()).getFirstSent();
                        if (firstSent != null) {
                            Log.i("ChkNotificationJobSrvc", "Start sending cached Messages");
                            new ChatMessageSender(CheckNotificationJobService.this.getApplicationContext()).startMessageSending(firstSent);
                        } else {
                            Log.i("ChkNotificationJobSrvc", "no cached messages found...");
                        }
                    } else if (!response.isNull("response")) {
                        String respText = response.getString("response");
                        if (respText.equals("NOLOGIN")) {
                            CheckNotificationJobService.this.stopSelf();
                        }
                    }
                }
            } catch (NullPointerException e) {
                Log.e("ChkNotificationJobSrvc", "NullPointerException: " + e.getMessage());
                e.printStackTrace();
            } catch (JSONException e) {
                Log.e("ChkNotificationJobSrvc", "JSONException: " + e.getMessage());
                e.printStackTrace();
            } catch (ClassCastException e) {
                Log.e("ChkNotificationJobSrvc", "ClassCastException: " + e.getMessage());
                String errorMSg = msg.obj.toString();
                Log.e("ChkNotificationJobSrvc", errorMSg);
                if (!errorMSg.equals("Timeout")) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Builds the ServerTask with standard parameters and the location, points its reply at
     * messageHandler and executes it. The reply is handled asynchronously, so the cached-message
     * send below starts without waiting for it. Always returns true.
     */
    private boolean fetchNotifications(){
        PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        ServerTask task = new ServerTask(getBaseContext());
        task.addStandardParams();
        task.setHandler(messageHandler);

        task.sendLocation();
        task.execute();
        SentMessage sentMessage = (new SentMessageCache(this.getApplicationContext())).getFirstSent();
        if(sentMessage != null) {
            new ChatMessageSender(this.getApplicationContext()).startMessageSending(sentMessage);
        }
        return true;
    }

    /**
     * Shows a payload only when NotificationUtil.shouldShow allows it. A payload with an imageUrl
     * but no bitmap goes to ImageLoader first. The loader's handler stores the bitmap on the
     * payload and calls this method again, which then skips loading and starts the service.
     */
    private void showNotification(final NotificationPayload payload){
        if(NotificationUtil.shouldShow(getApplicationContext(), payload)){
            Log.i("ChkNotificationJobSrvc","Creating Notification for Target '" + payload.target + "'");

            if(payload.imageUrl != null) {
                if(payload.bitmap == null){
                    // load the image first, then show the notification again with the bitmap
                    ImageLoader loadTask = new ImageLoader(this.getApplicationContext());
                        loadTask.setHandler(new Handler(Looper.getMainLooper()) {
                            @Override
                            public void handleMessage(Message msg) {
                                Log.e("ChkNotificationJobSrvc", "Image loaded...");
                                payload.bitmap = (Bitmap) msg.obj;
                                showNotification(payload);
                            }
                        });
                        Log.e("ChkNotificationJobSrvc", "Load Image: " + payload.imageUrl);
                        // The 200 by 200 ImageView only serves as the loader's target and is never
                        // displayed.
                        ImageView v = new ImageView(this.getApplicationContext());
                        v.setLayoutParams(new ViewGroup.LayoutParams(200,200));
                        loadTask.load(payload.imageUrl,v);
                        return;
                }else{
                    Log.e("ChkNotificationJobSrvc", "Icon set to Notification");
                }
            }

            Context context = getBaseContext();

            // One intent is reused for every notification; each call overwrites its extras, so
            // every startService call carries the current payload's values.
            if (notificationIntent == null) {
                notificationIntent = NotificationIntentService.createStartIntent(context);
            }
            notificationIntent.putExtra("title",payload.title);
            notificationIntent.putExtra("text",payload.text);
            notificationIntent.putExtra("bitmap",payload.bitmap);
            notificationIntent.putExtra("target",payload.target);
            notificationIntent.putExtra("value",payload.value);
            notificationIntent.putExtra("notifId",payload.notifId);
            context.startService(notificationIntent);

        }else{
            Log.e("ChkNotificationJobSrvc","Notification for Target '" + payload.target + "' not allowed by User!!");
        }
    }

    /**
     * Static, so each intent is created once per process and shared by all job runs.
     */
    private static Intent locationIntent;

    private static Intent notificationIntent;
    /**
     * Starts the location service and then fetches notifications. An IllegalStateException from
     * either step is printed, and the next run is still scheduled. Returning false tells the
     * system the job is finished, even though the server reply arrives later on the main looper.
     */
    @Override
    public boolean onStartJob(JobParameters params) {
        try {
            Context context = getBaseContext();

            if (locationIntent == null) {
                locationIntent = LocationIntentService.createStartIntent(context);
            }
            // On Android O and newer, a service started while the app is in the background must
            // use startForegroundService and then call startForeground, which
            // LocationIntentService does in onHandleIntent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(locationIntent);
            } else {
                context.startService(locationIntent);
            }

            if (!fetchNotifications()) {
                return false;
            }
        }catch(IllegalStateException e){
            e.printStackTrace();
        }

        // Every run schedules the next one through SyncScheduler, whether or not fetching threw.
        SyncScheduler.scheduleDefaultJob(getApplicationContext());
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false tells the system not to reschedule a job that was stopped before it
        // finished.
        return false;
    }
}
