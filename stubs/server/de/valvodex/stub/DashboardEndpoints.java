/*
 * Part of the stand-in for the app's server (see StubServer), for the tests and the start
 * command: the dashboard (MainFragment).
 */
package de.valvodex.stub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class DashboardEndpoints {

    /** Tiles a row shows at most. */
    private static final int ROW = 10;
    /** How far away the region row looks, in km. */
    private static final double REGION_KM = 50;

    private DashboardEndpoints() {
    }

    static void register() {
        StubServer.route("/android/main", DashboardEndpoints::main);
    }

    /**
     * The own picture, the rows newest (latest registrations), visitors (latest first) and region
     * (nearest within 50 km), and the counts: search = users registered since the last dashboard,
     * post = unread messages, match = mutual yes votes.
     */
    static JSONObject main(Request request) throws JSONException {
        User me = request.requireUser();
        ServerState state = request.state();
        List<User> others = state.users();
        others.remove(me);

        List<User> newest = new ArrayList<>(others);
        Collections.reverse(newest);

        Set<User> visitors = new LinkedHashSet<>();
        for (int i = state.visits.size() - 1; i >= 0; i--) {
            ServerState.Visit visit = state.visits.get(i);
            if (visit.visitedId == me.id && visit.visitorId != me.id) {
                visitors.add(state.user(visit.visitorId));
            }
        }

        List<User> region = new ArrayList<>();
        for (User other : others) {
            if (me.distanceTo(other) <= REGION_KM) {
                region.add(other);
            }
        }
        region.sort(Comparator.comparingDouble(me::distanceTo));

        int newUsers = 0;
        for (User other : others) {
            if (other.id > me.newestSeen) {
                newUsers++;
                me.newestSeen = Math.max(me.newestSeen, other.id);
            }
        }

        return StubServer.success()
                .put("imgsrc", me.imgsrc())
                .put("newest", tiles(newest))
                .put("visitors", tiles(new ArrayList<>(visitors)))
                .put("region", tiles(region))
                .put("cnt", new JSONObject()
                        .put("search", newUsers)
                        .put("post", state.unreadMessages(me.id))
                        .put("match", state.matches(me.id).size()));
    }

    private static JSONArray tiles(List<User> users) throws JSONException {
        JSONArray tiles = new JSONArray();
        for (User user : users.subList(0, Math.min(ROW, users.size()))) {
            tiles.put(user.tile());
        }
        return tiles;
    }
}
