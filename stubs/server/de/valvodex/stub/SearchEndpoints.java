/*
 * Part of the stand-in for the app's server (see StubServer), for the tests and the start
 * command: the profile search (SearchResultsFragment) and matching by swiping (MatchSwipeFragment,
 * WdmkFilterFragment), computed over the stored users.
 */
package de.valvodex.stub;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SearchEndpoints {

    /** Results a search page holds. */
    private static final int PAGE = 10;
    /**
     * Profiles the swipe screen is kept supplied with beyond the votes: its five cards each take
     * the profile five places on, so it needs ten before the first swipe.
     */
    private static final int AHEAD = 10;

    private SearchEndpoints() {
    }

    static void register() {
        StubServer.route("/android/search", SearchEndpoints::search);
        StubServer.route("/android/wdmkinit", SearchEndpoints::matchInit);
        StubServer.route("/android/wdmkvote", SearchEndpoints::vote);
        StubServer.route("/android/wdmkloadparam", SearchEndpoints::loadFilter);
        StubServer.route("/android/wdmksaveparam", SearchEndpoints::saveFilter);
    }

    /**
     * type wdmk: the mutual matches; type interest: the users sharing
     * interests, most shared first; else the users the filters let through (keys of the app's
     * search_*_keys arrays, "e" for any), nearest first. One page (page from 1) of PAGE.
     */
    static JSONObject search(Request request) throws JSONException {
        User me = request.requireUser();
        ServerState state = request.state();
        String type = request.param("type", "normal");
        List<User> found = new ArrayList<>();
        if (type.equals("wdmk")) {
            found = state.matches(me.id);
        } else if (type.equals("interest")) {
            Set<String> mine = state.userInterests.getOrDefault(me.id, Set.of());
            Map<User, Integer> shared = new HashMap<>();
            for (User other : state.users()) {
                int count = 0;
                for (String interest : state.userInterests.getOrDefault(other.id, Set.of())) {
                    count += mine.contains(interest) ? 1 : 0;
                }
                if (other.id != me.id && count > 0) {
                    found.add(other);
                    shared.put(other, count);
                }
            }
            found.sort(Comparator.comparingDouble(me::distanceTo));
            found.sort(Comparator.comparing(shared::get, Comparator.reverseOrder()));
        } else {
            int maxKm = request.intParam("distance", 0);
            for (User other : state.users()) {
                if (other.id != me.id
                        && any(request.param("search"), other.gender)
                        && other.age() >= request.intParam("age", 18) && other.age() <= request.intParam("age2", 99)
                        && (maxKm == 0 || me.distanceTo(other) <= maxKm)
                        && any(request.param("sin"), other.single)
                        && any(request.param("rau"), other.smoker)
                        && any(request.param("hl"), other.hair)
                        && any(request.param("stat"), other.stature)
                        && any(request.param("kid"), other.kids)
                        && (request.intParam("bild", 0) == 0 || other.mainPhoto != 0)
                        && (request.intParam("nofake", 0) == 0 || other.nofake.equals("1"))) {
                    found.add(other);
                }
            }
            found.sort(Comparator.comparingDouble(me::distanceTo));
        }

        int from = (Math.max(1, request.intParam("page", 1)) - 1) * PAGE;
        JSONArray data = new JSONArray();
        for (int i = from; i < Math.min(from + PAGE, found.size()); i++) {
            data.put(row(state, me, found.get(i)));
        }
        return StubServer.success().put("result", new JSONObject()
                .put("num_results", found.size())
                .put("loadmore", from + PAGE < found.size())
                .put("data", data));
    }

    /** Starts a round of swiping: the first profiles the own filter lets through. */
    static JSONObject matchInit(Request request) throws JSONException {
        User me = request.requireUser();
        ServerState state = request.state();
        List<Integer> sent = new ArrayList<>();
        state.matchQueue.put(me.id, sent);
        return StubServer.success().put("wdmk", cards(state, me, sent, AHEAD));
    }

    /**
     * usr, sel (J or N): stores the vote; a yes to someone who said yes is a match (shown to the
     * voter, notified to the other), a yes alone is notified too. Preloads what keeps the app
     * AHEAD profiles beyond its votes.
     */
    static JSONObject vote(Request request) throws JSONException {
        User me = request.requireUser();
        ServerState state = request.state();
        User other = state.user(request.intParam("usr", 0));
        if (other == null || other.id == me.id) {
            return StubServer.failure("Profil nicht gefunden");
        }
        boolean yes = "J".equals(request.param("sel"));
        Map<Integer, Boolean> myVotes = state.votes.computeIfAbsent(me.id, id -> new HashMap<>());
        myVotes.put(other.id, yes);

        JSONObject wdmk = new JSONObject();
        if (yes && state.votes.getOrDefault(other.id, Map.of()).getOrDefault(me.id, false)) {
            wdmk.put("match", row(state, me, other));
            state.notify(other.id, "wdmk", me.id, "Ihr passt zusammen", "Du und " + me.nick + " wollt euch kennenlernen!", null, null);
        } else if (yes) {
            state.notify(other.id, "wdmk_n", me.id, "Kennenlernen?", "Jemand m\u00f6chte dich kennenlernen.", null, null);
        }
        List<Integer> sent = state.matchQueue.computeIfAbsent(me.id, id -> new ArrayList<>());
        int waiting = 0;
        for (int id : sent) {
            waiting += myVotes.containsKey(id) ? 0 : 1;
        }
        JSONObject preload = cards(state, me, sent, AHEAD - waiting);
        if (preload.getInt("numrows") > 0) {
            wdmk.put("preload", preload);
        }
        return StubServer.success().put("wdmk", wdmk);
    }

    /** The own matching filter; keys never saved are left out. */
    static JSONObject loadFilter(Request request) throws JSONException {
        User me = request.requireUser();
        JSONObject reply = StubServer.success();
        for (Map.Entry<String, String> value : request.state().matchFilters.getOrDefault(me.id, Map.of()).entrySet()) {
            reply.put(value.getKey(), value.getValue());
        }
        return reply;
    }

    static JSONObject saveFilter(Request request) throws JSONException {
        User me = request.requireUser();
        Map<String, String> filter = new HashMap<>();
        for (String key : new String[] {"age1", "age2", "gender", "kids", "stature"}) {
            if (request.param(key) != null) {
                filter.put(key, request.param(key));
            }
        }
        request.state().matchFilters.put(me.id, filter);
        return StubServer.success();
    }

    /** Up to count profiles for the cards, nearest first, that the filter lets through and that weren't sent or voted on. */
    private static JSONObject cards(ServerState state, User me, List<Integer> sent, int count) throws JSONException {
        Map<String, String> filter = state.matchFilters.getOrDefault(me.id, Map.of());
        List<User> candidates = new ArrayList<>();
        for (User other : state.users()) {
            if (other.id != me.id && !sent.contains(other.id)
                    && !state.votes.getOrDefault(me.id, Map.of()).containsKey(other.id)
                    && any(filter.get("gender"), other.gender)
                    && other.age() >= Integer.parseInt(filter.getOrDefault("age1", "18"))
                    && other.age() <= Integer.parseInt(filter.getOrDefault("age2", "99"))
                    && any(filter.get("kids"), other.kids)
                    && any(filter.get("stature"), other.stature)) {
                candidates.add(other);
            }
        }
        candidates.sort(Comparator.comparingDouble(me::distanceTo));
        JSONArray cards = new JSONArray();
        for (User other : candidates.subList(0, Math.max(0, Math.min(count, candidates.size())))) {
            JSONArray pictures = new JSONArray();
            for (User.Photo photo : other.photos) {
                if (photo.id != other.mainPhoto) {
                    pictures.put(new JSONObject().put("picsrc", photo.url));
                }
            }
            cards.put(row(state, me, other).put("pics", pictures.toString()));
            sent.add(other.id);
        }
        return new JSONObject().put("numrows", cards.length()).put("wdmk", cards);
    }

    /** A filter value lets a user through when it is missing, "e" (any) or the user's own. */
    private static boolean any(String filter, String value) {
        return filter == null || filter.isEmpty() || filter.equals("e") || filter.equals(value);
    }

    private static JSONObject row(ServerState state, User me, User user) throws JSONException {
        double km = me.distanceTo(user);
        return new JSONObject()
                .put("user_id", String.valueOf(user.id))
                .put("nick", user.nick)
                .put("plz", user.zip)
                .put("ort", user.city)
                .put("gesch", user.gender)
                .put("distance", Double.isNaN(km) ? "?" : String.valueOf(Math.round(km)))
                .put("picsrc", user.imgsrc())
                .put("age", user.age())
                .put("online", state.online(user.id) ? "1" : "0");
    }
}
