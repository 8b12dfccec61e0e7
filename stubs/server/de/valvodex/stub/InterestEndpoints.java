/*
 * Part of the stand-in for the app's server (see StubServer), for the tests and the start
 * command: the interests (InterestDialog), from the catalogue in interests.txt and what the users
 * add to it.
 */
package de.valvodex.stub;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class InterestEndpoints {

    private static final String CATALOGUE = "stubs/server/de/valvodex/stub/interests.txt";

    private InterestEndpoints() {
    }

    static void register() {
        StubServer.route("/android/getInterestList", InterestEndpoints::list);
        StubServer.route("/android/findInterest", InterestEndpoints::find);
        StubServer.route("/android/addInterest", InterestEndpoints::add);
        StubServer.route("/android/removeInterest", InterestEndpoints::remove);
    }

    /** cats: every category (id to name); ints: the own interests (category id to (id to name)). */
    static JSONObject list(Request request) throws Exception {
        User me = request.requireUser();
        ServerState state = catalogue(request.state());
        JSONObject categories = new JSONObject();
        for (Map.Entry<String, String> category : state.interestCategories.entrySet()) {
            categories.put(category.getKey(), category.getValue());
        }
        JSONObject interests = new JSONObject();
        for (String id : state.userInterests.getOrDefault(me.id, Set.of())) {
            String[] interest = state.interests.get(id);
            if (!interests.has(interest[0])) {
                interests.put(interest[0], new JSONObject());
            }
            interests.getJSONObject(interest[0]).put(id, interest[1]);
        }
        return StubServer.success().put("cats", categories).put("ints", interests);
    }

    /** txt: the interests whose name holds it, ignoring case. */
    static JSONObject find(Request request) throws Exception {
        request.requireUser();
        ServerState state = catalogue(request.state());
        String text = request.param("txt", "").trim().toLowerCase();
        JSONArray results = new JSONArray();
        for (Map.Entry<String, String[]> interest : state.interests.entrySet()) {
            if (!text.isEmpty() && interest.getValue()[1].toLowerCase().contains(text)) {
                results.put(new JSONObject()
                        .put("c_id", interest.getValue()[0])
                        .put("c_name", state.interestCategories.get(interest.getValue()[0]))
                        .put("i_id", interest.getKey())
                        .put("i_name", interest.getValue()[1]));
            }
        }
        return StubServer.success().put("results", results);
    }

    /** id: an interest of the catalogue; or cat and new: a new one in that category. */
    static JSONObject add(Request request) throws Exception {
        User me = request.requireUser();
        ServerState state = catalogue(request.state());
        String id = request.param("id");
        if (id == null) {
            String category = request.param("cat", "");
            String name = request.param("new", "").trim();
            if (!state.interestCategories.containsKey(category) || name.isEmpty()) {
                return StubServer.failure("Bitte w\u00e4hle eine Kategorie");
            }
            int next = 1;
            for (Map.Entry<String, String[]> interest : state.interests.entrySet()) {
                if (interest.getValue()[0].equals(category) && interest.getValue()[1].equalsIgnoreCase(name)) {
                    id = interest.getKey();
                }
                next = Math.max(next, Integer.parseInt(interest.getKey()) + 1);
            }
            if (id == null) {
                id = String.valueOf(next);
                state.interests.put(id, new String[] {category, name});
            }
        }
        if (!state.interests.containsKey(id)) {
            return StubServer.failure("Interesse nicht gefunden");
        }
        if (!state.userInterests.computeIfAbsent(me.id, user -> new HashSet<>()).add(id)) {
            return StubServer.failure("Dieses Interesse hast du bereits");
        }
        return StubServer.success();
    }

    static JSONObject remove(Request request) throws JSONException {
        User me = request.requireUser();
        if (!request.state().userInterests.getOrDefault(me.id, new HashSet<>()).remove(request.param("id", ""))) {
            return StubServer.failure("Interesse nicht gefunden");
        }
        return StubServer.success();
    }

    /** The state, with the catalogue read into it the first time. */
    private static ServerState catalogue(ServerState state) throws IOException {
        if (state.interestCategories.isEmpty()) {
            String category = null;
            for (String line : Files.readAllLines(Paths.get(CATALOGUE), StandardCharsets.UTF_8)) {
                String[] parts = line.trim().split(" ", 2);
                if (line.isBlank() || line.startsWith("#")) {
                    continue;
                } else if (line.startsWith(" ")) {
                    state.interests.put(parts[0], new String[] {category, parts[1]});
                } else {
                    category = parts[0];
                    state.interestCategories.put(parts[0], parts[1]);
                }
            }
        }
        return state;
    }
}
