/*
 * Part of the stand-in for the app's server (see StubServer), for the tests and the start
 * command: the notification poll (CheckNotificationJobService through ServerTask), from the
 * messages, notifications and visits the other areas store.
 */
package de.valvodex.stub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class BackgroundEndpoints {

    private BackgroundEndpoints() {
    }

    static void register() {
        StubServer.route("/android/background", BackgroundEndpoints::background);
    }

    /**
     * What is new since the counters the app sends: notification_message and notification_notify
     * are the newest message and notification id the reply covers (the app's counter when there
     * is none), with messages (one entry per sender of unread messages after last_message, its
     * newest text and their number) and notify (the notifications after last_notification);
     * notification_visitor counts the visitors no visitors list has shown yet, listed in
     * visitors. A location (sendLocation's or LocationData's form) is kept as the user's
     * position.
     */
    static JSONObject background(Request request) throws JSONException {
        User me = request.requireUser();
        ServerState state = request.state();
        JSONObject reply = StubServer.success();
        if (request.param("location") != null) {
            JSONObject location = new JSONObject(request.param("location"));
            state.positions.put(me.id, new double[] {location.optDouble("latitude", location.optDouble("lat")),
                    location.optDouble("longitude", location.optDouble("lon"))});
            reply.put("locationSaved", true);
        }

        int lastMessage = request.intParam("last_message", 0);
        int newestMessage = lastMessage;
        Map<Integer, List<ServerState.Message>> bySender = new LinkedHashMap<>();
        for (ServerState.Message message : state.messages) {
            if (message.toId == me.id && message.timeRead == 0 && message.id > lastMessage) {
                bySender.computeIfAbsent(message.fromId, id -> new ArrayList<>()).add(message);
                newestMessage = Math.max(newestMessage, message.id);
            }
        }
        JSONArray messages = new JSONArray();
        for (List<ServerState.Message> fromOne : bySender.values()) {
            ServerState.Message newest = fromOne.get(fromOne.size() - 1);
            User sender = state.user(newest.fromId);
            messages.put(new JSONObject()
                    .put("user_id", String.valueOf(sender.id))
                    .put("nick", sender.nick)
                    .put("imgsrc", sender.imgsrc())
                    .put("number", fromOne.size())
                    .put("mail_id", newest.id)
                    .put("message", newest.text)
                    .put("enc", newest.enc)
                    .put("b64", newest.base64 ? "1" : "0")
                    .put("type", newest.type)
                    .put("time_send", NotificationEndpoints.time(newest.timeSend)));
        }

        int lastNotification = request.intParam("last_notification", 0);
        int newestNotification = lastNotification;
        JSONArray notify = new JSONArray();
        for (ServerState.Notification notification : state.notifications) {
            if (notification.userId == me.id && notification.id > lastNotification) {
                User from = state.user(notification.fromId);
                notify.put(new JSONObject()
                        .put("n_type", notification.type)
                        .put("message", new JSONObject().put("title", notification.title).put("text", notification.text))
                        .put("picsrc", (from != null ? from : me).imgsrc())
                        .put("user_id", String.valueOf(notification.fromId)));
                newestNotification = Math.max(newestNotification, notification.id);
            }
        }

        Set<Integer> newVisitors = new LinkedHashSet<>();
        for (int i = state.visits.size() - 1; i >= 0; i--) {
            ServerState.Visit visit = state.visits.get(i);
            if (visit.visitedId == me.id && !visit.seen) {
                newVisitors.add(visit.visitorId);
            }
        }
        JSONArray visitors = new JSONArray();
        for (int visitorId : newVisitors) {
            User visitor = state.user(visitorId);
            visitors.put(new JSONObject()
                    .put("user_id", String.valueOf(visitor.id))
                    .put("nick", visitor.nick)
                    .put("age", String.valueOf(visitor.age()))
                    .put("ort", visitor.city)
                    .put("picsrc", visitor.imgsrc()));
        }

        return reply
                .put("notification_message", newestMessage).put("messages", messages)
                .put("notification_notify", newestNotification).put("notify", notify)
                .put("notification_visitor", visitors.length()).put("visitors", visitors);
    }
}
