/*
 * Decides from user preferences whether a payload may be shown, and supplies the notification
 * channel and a process-wide NotificationManager. On Android O and later, getManager creates the
 * channel lazily and registers it the first time it fetches the manager. Both are kept in static
 * fields for later calls.
 */
package app.chat2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.preference.PreferenceManager;

import de.valvodex.app.R;

public class NotificationUtil {

	/**
	 * Shared by createChannel and getManager, set on first use and kept for the life of the
	 * process.
	 */
	private static NotificationChannel channel = null;
	private static NotificationManager manager = null;

	public static String getChannelId() {
		return "com.example.app";
	}

	public static String getChannelName() {
		return "Benachrichtigungen";
	}

	/**
	 * Each target maps to a preference that defaults to on. Null or unlisted targets are never
	 * shown.
	 */
	public static boolean shouldShow(Context context, NotificationPayload payload) {
		if (payload.target == null) return false;

		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		// gps is gated by the new-messages preference like chat, while notify and wdmk share the
		// event preference.
		if ((payload.target.equals("chat") || payload.target.equals("messagelist")) && sharedPref.getBoolean("notifications_new_messages", true)) {
			return true;
		} else if (payload.target.equals("gps") && sharedPref.getBoolean("notifications_new_messages", true)) {
			return true;
		} else if (payload.target.equals("notify") && sharedPref.getBoolean("notifications_new_event", true)) {
			return true;
		} else if ((payload.target.equals("profile") || payload.target.equals("visitors")) && sharedPref.getBoolean("notifications_new_visitor", true)) {
			return true;
		} else if (payload.target.equals("wdmk") && sharedPref.getBoolean("notifications_new_event", true)) {
			return true;
		}
		return false;
	}

	public static NotificationChannel createChannel(Context context) {
		// Channels exist only from Android O; below it this returns null and stores nothing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

			String NOTIFICATION_CHANNEL_ID = NotificationUtil.getChannelId();
			String channelName = NotificationUtil.getChannelName();
			String channelDescription = context.getString(R.string.channel_description);

			NotificationUtil.channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_HIGH);
			NotificationUtil.channel.setDescription(channelDescription);
			NotificationUtil.channel.enableLights(true);
			NotificationUtil.channel.setLightColor(Color.RED);
			// Vibration is enabled only when the preference is on at the moment the channel is
			// built; otherwise enableVibration is not called.
			if (sharedPref.getBoolean("notifications_new_message_vibrate", true)) {
				NotificationUtil.channel.enableVibration(true);
				NotificationUtil.channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
			}
			NotificationUtil.channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

			return NotificationUtil.channel;
		}
		return null;
	}

	public static NotificationManager getManager(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (NotificationUtil.channel == null) {
				NotificationUtil.channel = NotificationUtil.createChannel(context);
			}
			// The channel is registered only together with the first manager lookup, so a channel
			// that createChannel rebuilds later is not registered here.
			if (NotificationUtil.manager == null) {
				NotificationUtil.manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				if (manager != null) {
					NotificationUtil.manager.createNotificationChannel(channel);
				}
			}
		} else {
			// Before O there is no channel, so only the manager is fetched and cached.
			if (manager == null) {
				NotificationUtil.manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			}
		}
		return NotificationUtil.manager;
	}
}
