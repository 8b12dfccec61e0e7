/*
 * Schedules the one CheckNotificationJobService job after a delay given in minutes. The delay
 * comes from the sync_frequency preference, where -1 and -2 pick intervals that grow with the time
 * since date_last_activity and any other number is taken as minutes. Each call uses the same job
 * id, so JobScheduler replaces the pending job rather than adding a second one. dpToPx is a
 * separate unit helper.
 */
package app.chat2;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;

import app.net.ServerConnection;
import de.valvodex.services.CheckNotificationJobService;

import java.util.Date;

public class SyncScheduler {

    private static int defaultIntervalMinutes = 15; // default: 15 minutes

    public static void cancelAllJobs(Context context) {
        ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE))
                .cancelAll();
    }

    /**
     * The preference must hold an integer string; "30" yields 30.0 minutes, while text that is not
     * a number throws NumberFormatException.
     */
    public static double getSyncInterval(Context app) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        String interval_string = prefs.getString("sync_frequency", "-1");
        double interval = Integer.parseInt(interval_string);
        if(interval == -1) {
            interval = getShortIntervalMinutes(app);
        } else if(interval == -2) {
            interval = getLongIntervalMinutes(app);
        }
        return interval;
    }

    /**
     * Example: last activity 20 minutes ago gives 1 minute, and 100 minutes ago gives 2. With no
     * stored activity the default 0 makes the difference span the whole epoch, so the result is
     * 60.
     */
    private static double getShortIntervalMinutes(Context app) {

        ServerConnection serverConnection = new ServerConnection(app);
        long last_activity = serverConnection.getLong("date_last_activity", 0);
        long now = (new Date()).getTime();

        long diff_minutes = (((now - last_activity) / 1000) / 60);
        Log.i("Utils", "Diff: "+diff_minutes);


        if(diff_minutes < 2) {
            return 0.25;
        } else if(diff_minutes < 15) { // to 15 minutes
            return 0.5;
        } else if(diff_minutes < 60) { // to 1 hour
            return 1;
        } else if(diff_minutes < 60*2) { // to 2 hours
            return 2;
        } else if(diff_minutes < 60*4) { // to 4 hours
            return 4;
        } else if(diff_minutes < 60*8) { // to 8 hours
            return 8;

        } else if(diff_minutes < 60*24) {
            return 15;
        } else if(diff_minutes < 60*24*2) {
            return 30;
        } else {
            return 60;
        }
    }

    /**
     * Example: 3 minutes since activity gives 0.5, and 200 minutes falls below 60 * 3.5 = 210 and
     * gives 20.
     */
    private static double getLongIntervalMinutes(Context app) {

        ServerConnection serverConnection = new ServerConnection(app);
        long last_activity = serverConnection.getLong("date_last_activity", 0);
        long now = (new Date()).getTime();

        long diff_minutes = (((now - last_activity) / 1000) / 60);
        Log.i("Utils", "Diff: "+diff_minutes);


        if (diff_minutes < 5) {
            return 0.5;
        } else if (diff_minutes < 10) {
            return 1;
        } else if (diff_minutes < 15) {
            return 2;
        } else if (diff_minutes < 30) {
            return 5;
        } else if (diff_minutes < 60) {
            return 10;
        } else if (diff_minutes < 60 * 2) {
            return 15;
        } else if (diff_minutes < 60 * 3.5) {
            return 20;
        } else if (diff_minutes < 60 * 5) {
            return 30;
        } else if (diff_minutes < 60 * 10) {
            return 40;
        } else if (diff_minutes < 60 * 20) {
            return 50;
        } else {
            return 60;
        }
    }

    /**
     * The cast drops the fraction; 10 dp at density 2.0 gives 20 px.
     */
    public static int dpToPx(Context context, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static void scheduleDefaultJob(Context context) {
        scheduleJob(context, -1);
    }

    public static void scheduleJob(Context context, double interval) {

        // Only -1 triggers the preference lookup; any other value, including -2, is used directly
        // as minutes.
        if(interval == -1) {
            try {
                interval = getSyncInterval(context);
            } catch (RuntimeException e) {
                Log.e("Util", "Runtime Exception on scheduleing Job: " + e.getLocalizedMessage());
                Log.e("Util", "Default Interval used: " + defaultIntervalMinutes);
                // A RuntimeException such as a bad preference string falls back to 15 minutes.
                interval = defaultIntervalMinutes;
            }
        } else {
            Log.e("Util", "Fixed Interval used: "+interval);
        }

        ComponentName jobService =
                new ComponentName(context, CheckNotificationJobService.class);
        // The fixed id is what makes a new schedule replace the earlier pending job.
        JobInfo.Builder builder = new JobInfo.Builder(25874, jobService);
        // Latency and deadline are equal, so the job runs at about that delay; for example 0.25
        // minutes becomes 15000 ms.
        builder.setMinimumLatency((long)(interval*60000));
        builder.setOverrideDeadline((long)(interval*60000));
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        builder.setRequiresDeviceIdle(false);
        builder.setPersisted(true);

        int result = ((JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).schedule(builder.build());

        if (result != JobScheduler.RESULT_SUCCESS) {
            Log.e("Util", "Cant schedule job for CheckNotificationJobService!!!");
        } else {
            Log.d("Util", "Scheduled job for CheckNotificationJobService...");
        }
    }

}
