/*
 * Part of the stand-in for the app's server (see StubServer), for the tests and the start
 * command: the no-fake check (NofakeActivity, NofakeUploadActivity). The operator who looks at
 * the photos is not rebuilt: a test gives the decision with decide().
 */
package de.valvodex.stub;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public final class NofakeEndpoints {

    private static final Random RANDOM = new Random();

    private NofakeEndpoints() {
    }

    static void register() {
        StubServer.route("/android/nofake/status", NofakeEndpoints::status);
        StubServer.route("/android/nofake/getCode", NofakeEndpoints::code);
        StubServer.route("/android/nofake/upload", NofakeEndpoints::upload);
    }

    /** state: N (never sent), 0 (photo waits for the operator), 1 (confirmed), -1 (declined). */
    static JSONObject status(Request request) throws JSONException {
        User me = request.requireUser();
        return StubServer.success().put("state", me.nofake).put("message", "");
    }

    /** The code to hold up in the photo; the same until a photo with it is sent. */
    static JSONObject code(Request request) throws JSONException {
        User me = request.requireUser();
        String code = request.state().nofakeCodes.computeIfAbsent(me.id, id -> String.valueOf(100000 + RANDOM.nextInt(900000)));
        return StubServer.success().put("code", code);
    }

    static JSONObject upload(Request request) throws JSONException {
        User me = request.requireUser();
        ServerState state = request.state();
        if (request.file() == null || request.file().data.length == 0) {
            return StubServer.failure("Kein Foto erhalten");
        }
        if (state.nofakeCodes.remove(me.id) == null) {
            return StubServer.failure("Bitte zuerst einen Code anfordern");
        }
        state.nofakePhotos.put(me.id, request.file());
        me.nofake = "0";
        return StubServer.success().put("message", "Dein Foto wurde hochgeladen und wird gepr\u00fcft.");
    }

    /** The operator's decision on the user's photo: the state to answer, told with an nfadm notification. */
    public static void decide(int userId, boolean confirmed) {
        synchronized (StubServer.class) {
            ServerState state = StubServer.state();
            state.user(userId).nofake = confirmed ? "1" : "-1";
            state.notify(userId, "nfadm", 0, "No-Fake-Check", confirmed
                    ? "Dein Profil ist jetzt best\u00e4tigt."
                    : "Dein Foto wurde abgelehnt. Bitte versuche es noch einmal.", null, null);
        }
    }
}
