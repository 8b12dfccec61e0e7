/*
 * Wraps one NotificationCompat builder that is created with the file name and reused for every
 * progress update. Every instance posts under the same fixed id, so a later upload's notification
 * replaces an earlier one. closeProgress on any instance removes it.
 */
package app.chat2;

import android.app.NotificationManager;
import android.content.Context;

import androidx.core.app.NotificationCompat;

/**
 * Progress notification of one file upload, shown on the app's channel until closeProgress.
 */
public class UploadNotification {

    /**
     * One fixed id for every instance, so updates replace the notification in place rather than
     * stacking.
     */
    private static final int NOTIFICATION_ID = 200;

    private NotificationManager manager;
    private NotificationCompat.Builder builder;

    public UploadNotification(Context context, String filename) {
        manager = NotificationUtil.getManager(context);
        // Ongoing keeps the user from swiping it away. Only-alert-once keeps repeated updates from
        // sounding again.
        builder = new NotificationCompat.Builder(context, NotificationUtil.getChannelId())
                .setSmallIcon(android.R.drawable.stat_sys_upload)
                .setContentTitle(filename)
                .setOngoing(true)
                .setOnlyAlertOnce(true);
    }

    /**
     * percent runs from 0 to 100; -1 shows a bar without end, e.g. while the server processes
     * the file.
     */
    public void updateProgress(int percent, String title, String text) {
        // The title replaces the file name that the constructor set.
        builder.setContentTitle(title).setContentText(text);
        if (percent < 0) {
            builder.setProgress(0, 0, true);
        } else {
            // With a maximum of 100, percent fills the bar directly; for example, 42 fills 42
            // percent.
            builder.setProgress(100, percent, false);
        }
        manager.notify(NOTIFICATION_ID, builder.build());
    }

    public void closeProgress() {
        manager.cancel(NOTIFICATION_ID);
    }
}
