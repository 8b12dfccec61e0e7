/*
 * Part of the stand-in for the app's server (see StubServer), for the tests and the start
 * command: find me (FindmichActivity), the sharing of positions between two users after one
 * asked and the other answered with a time.
 */
package de.valvodex.stub;

import org.json.JSONException;
import org.json.JSONObject;

final class FindmeEndpoints {

    private FindmeEndpoints() {
    }

    static void register() {
        StubServer.route("/android/findme/status", FindmeEndpoints::status);
        StubServer.route("/android/findme/request", FindmeEndpoints::ask);
        StubServer.route("/android/findme/answer", FindmeEndpoints::answer);
        StubServer.route("/android/findme/finish", FindmeEndpoints::finish);
    }

    /** The request between the two users, in either direction; an ended sharing is gone. */
    private static ServerState.FindMe between(ServerState state, int one, int other) {
        for (ServerState.FindMe findMe : state.findMes) {
            if ((findMe.requesterId == one && findMe.targetId == other) || (findMe.requesterId == other && findMe.targetId == one)) {
                if (findMe.answered && findMe.until != 0 && findMe.until <= System.currentTimeMillis()) {
                    state.findMes.remove(findMe);
                    return null;
                }
                return findMe;
            }
        }
        return null;
    }

    /**
     * Stores the location the app sent ({latitude, longitude, …}) and answers the state between
     * the user and uid: 0 nothing (or the own refusal), 1 asked, -1 refused, -2 asked by uid,
     * 2 sharing with time_left in seconds and uid's last position (else the town's); imgsrc and
     * nick of uid with reqprofile=1.
     */
    static JSONObject status(Request request) throws JSONException {
        User me = request.requireUser();
        ServerState state = request.state();
        User other = state.user(request.intParam("uid", 0));
        if (other == null || other == me) {
            return StubServer.failure("Nutzer nicht gefunden");
        }
        JSONObject reply = StubServer.success();
        if (request.param("location") != null) {
            JSONObject location = new JSONObject(request.param("location"));
            state.positions.put(me.id, new double[] {location.getDouble("latitude"), location.getDouble("longitude")});
            reply.put("locationSaved", true);
        }
        if (request.intParam("reqprofile", 0) == 1) {
            reply.put("imgsrc", other.imgsrc()).put("nick", other.nick);
        }
        ServerState.FindMe findMe = between(state, me.id, other.id);
        int status = 0;
        if (findMe != null && !findMe.answered) {
            status = findMe.requesterId == me.id ? 1 : -2;
        } else if (findMe != null && findMe.until == 0) {
            status = findMe.requesterId == me.id ? -1 : 0;
        } else if (findMe != null) {
            double[] position = state.positions.getOrDefault(other.id, new double[] {other.latitude, other.longitude});
            reply.put("time_left", (findMe.until - System.currentTimeMillis()) / 1000)
                    .put("lat", position[0])
                    .put("lon", position[1]);
            status = 2;
        }
        return reply.put("status", status);
    }

    /** Asks uid for the position, replacing what was between the two, and notifies uid (gps). */
    static JSONObject ask(Request request) throws JSONException {
        User me = request.requireUser();
        ServerState state = request.state();
        User other = state.user(request.intParam("uid", 0));
        if (other != null && other != me) {
            state.findMes.remove(between(state, me.id, other.id));
            state.findMes.add(new ServerState.FindMe(me.id, other.id));
            state.notify(other.id, "gps", me.id, "Find'mich-Anfrage", me.nick + " m\u00f6chte wissen, wo du gerade bist.", null, null);
        }
        return status(request);
    }

    /** Answers uid's request: free minutes of sharing, 0 refuses; notifies uid (gpsresponse). */
    static JSONObject answer(Request request) throws JSONException {
        User me = request.requireUser();
        ServerState state = request.state();
        ServerState.FindMe findMe = between(state, me.id, request.intParam("uid", 0));
        if (findMe != null && findMe.targetId == me.id && !findMe.answered) {
            int minutes = Math.max(0, request.intParam("free", 0));
            findMe.answered = true;
            findMe.until = minutes == 0 ? 0 : System.currentTimeMillis() + minutes * 60000L;
            state.notify(findMe.requesterId, "gpsresponse", me.id, "Find'mich-Antwort", minutes == 0
                    ? me.nick + " hat deine Anfrage abgelehnt."
                    : me.nick + " teilt die Position " + minutes + " Minuten mit dir.", null, null);
        }
        return status(request);
    }

    /** Ends the sharing (or the request) between the user and uid. */
    static JSONObject finish(Request request) throws JSONException {
        User me = request.requireUser();
        ServerState state = request.state();
        state.findMes.remove(between(state, me.id, request.intParam("uid", 0)));
        return status(request);
    }
}
