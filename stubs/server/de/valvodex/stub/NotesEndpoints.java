/*
 * Part of the stand-in for the app's server (see StubServer), for the tests and the start
 * command: the notes the notes widget syncs (NotesFragment), and the pages WebPageFragment posts
 * the session to.
 */
package de.valvodex.stub;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

final class NotesEndpoints {

    private NotesEndpoints() {
    }

    static void register() {
        StubServer.route("/android/notes/get", NotesEndpoints::get);
        StubServer.route("/android/notes/set", NotesEndpoints::set);
        StubServer.route("/android/page/", NotesEndpoints::page);
    }

    static JSONObject get(Request request) throws JSONException {
        return StubServer.success().put("text", request.requireUser().notes);
    }

    /** b is the Base64 (with line breaks) of the notes' UTF-8 text. */
    static JSONObject set(Request request) throws JSONException {
        User user = request.requireUser();
        user.notes = new String(Base64.getMimeDecoder().decode(request.param("b", "")), StandardCharsets.UTF_8);
        return StubServer.success();
    }

    /** A page named by the path's tail, for the user whose session (u, h) the form carries. */
    static String page(Request request) {
        User user = request.user();
        return "<html><head><title>" + request.tail() + "</title></head><body><p>"
                + (user == null ? "Bitte melde dich an." : "Angemeldet als " + user.nick) + "</p></body></html>";
    }
}
