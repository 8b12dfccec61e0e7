/*
 * Part of the stand-in for the app's server (see StubServer), for the tests and the start
 * command: the notifications list (NotificationListFragment) and the page a notification of a
 * type the app doesn't open itself leads to, from what ServerState.notify stored.
 */
package de.valvodex.stub;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NotificationEndpoints {

    private NotificationEndpoints() {
    }

    static void register() {
        StubServer.route("/android/notifications", NotificationEndpoints::notifications);
        StubServer.route("/android/redirect/notify/", NotificationEndpoints::page);
    }

    /** The app's date form (MessageItem.parseDate). */
    static String time(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
    }

    /** The own notifications, newest first; n_seen is "0" for those no list has shown yet. */
    static JSONObject notifications(Request request) throws JSONException {
        User me = request.requireUser();
        ServerState state = request.state();
        JSONArray list = new JSONArray();
        for (int i = state.notifications.size() - 1; i >= 0; i--) {
            ServerState.Notification notification = state.notifications.get(i);
            if (notification.userId != me.id) {
                continue;
            }
            User from = state.user(notification.fromId);
            list.put(new JSONObject()
                    .put("n_id", String.valueOf(notification.id))
                    .put("message", new JSONObject().put("title", notification.title).put("text", notification.text))
                    .put("picsrc", (from != null ? from : me).imgsrc())
                    .put("n_type", notification.type)
                    .put("n_user", String.valueOf(notification.fromId))
                    .put("n_seen", notification.seen ? "1" : "0")
                    .put("n_time", time(notification.time))
                    .put("n_extra", notification.extra != null ? notification.extra : JSONObject.NULL)
                    .put("n_elem_id", notification.elemId != null ? notification.elemId : ""));
            notification.seen = true;
        }
        return StubServer.success().put("notify", list);
    }

    /** /android/redirect/notify/<n_id> with u and h: the notification as a page. */
    static Object page(Request request) {
        User me = request.user();
        for (ServerState.Notification notification : request.state().notifications) {
            if (me != null && notification.userId == me.id && String.valueOf(notification.id).equals(request.tail())) {
                notification.seen = true;
                return "<html><body><h1>" + notification.title + "</h1><p>" + notification.text + "</p></body></html>";
            }
        }
        return null;
    }
}
