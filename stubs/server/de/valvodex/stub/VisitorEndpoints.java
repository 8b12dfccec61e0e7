/*
 * Part of the stand-in for the app's server (see StubServer), for the tests and the start
 * command: the visitors of the own profile (VisitorListFragment), from the visits the profile
 * views record (ServerState.recordVisit).
 */
package de.valvodex.stub;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class VisitorEndpoints {

    private VisitorEndpoints() {
    }

    static void register() {
        StubServer.route("/android/visitors", VisitorEndpoints::visitors);
    }

    /**
     * Each visitor once, by the latest visit first; is_new marks a visit the list hasn't shown
     * yet, and this list shows them all.
     */
    static JSONObject visitors(Request request) throws JSONException {
        User me = request.requireUser();
        ServerState state = request.state();
        JSONArray visits = new JSONArray();
        Set<Integer> listed = new HashSet<>();
        for (int i = state.visits.size() - 1; i >= 0; i--) {
            ServerState.Visit visit = state.visits.get(i);
            if (visit.visitedId != me.id || !listed.add(visit.visitorId)) {
                continue;
            }
            User visitor = state.user(visit.visitorId);
            visits.put(new JSONObject()
                    .put("user_id", String.valueOf(visitor.id))
                    .put("gesch", visitor.gender)
                    .put("nick", visitor.nick)
                    .put("details", visitor.age() + " Jahre, " + visitor.city)
                    .put("picsrc", visitor.imgsrc())
                    .put("is_new", visit.seen ? "0" : "1")
                    .put("time", NotificationEndpoints.time(visit.time)));
        }
        for (ServerState.Visit visit : state.visits) {
            if (visit.visitedId == me.id) {
                visit.seen = true;
            }
        }
        return StubServer.success().put("visitors", new JSONObject().put("cnt", visits.length()).put("visits", visits));
    }
}
