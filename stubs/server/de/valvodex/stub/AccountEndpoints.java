/*
 * Part of the stand-in for the app's server (see StubServer), for the tests and the start
 * command: the start-up checks, log-in and registration.
 */
package de.valvodex.stub;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

final class AccountEndpoints {

    private static final Random RANDOM = new Random();

    private AccountEndpoints() {
    }

    static void register() {
        StubServer.route("/android/check", AccountEndpoints::check);
        StubServer.route("/android/chksession", AccountEndpoints::checkSession);
        StubServer.route("/android/userinit", AccountEndpoints::userInit);
        StubServer.route("/android/login", AccountEndpoints::login);
        StubServer.route("/android/register/getCaptchaImage", AccountEndpoints::captcha);
        StubServer.route("/android/register/do", AccountEndpoints::registerUser);
    }

    /** InitActivity's connection test: chk × 22 and the start screen's background image. */
    static JSONObject check(Request request) throws JSONException {
        String chk = request.param("chk", "");
        if (!chk.matches("-?\\d{1,9}")) {
            return StubServer.failure("chk fehlt");
        }
        return StubServer.success().put("chk", Long.parseLong(chk) * 22).put("img", ImageEndpoints.BACKGROUND);
    }

    /** The session check (ver = the app's version code); version when a newer one is set. */
    static JSONObject checkSession(Request request) throws JSONException {
        request.requireUser();
        JSONObject reply = StubServer.success();
        ServerState state = request.state();
        if (state.latestVersionName != null && state.latestVersionCode > request.intParam("ver", 0)) {
            reply.put("version", state.latestVersionName);
        }
        return reply;
    }

    static JSONObject userInit(Request request) throws JSONException {
        User user = request.requireUser();
        return StubServer.success()
                .put("gender", user.gender)
                .put("nick", user.nick)
                .put("age", user.age())
                .put("nofake", user.nofake)
                .put("imgsrc", user.imgsrc());
    }

    /** nick holds the e-mail address (or the nick), pass the password. */
    static JSONObject login(Request request) throws JSONException {
        String login = request.param("nick", "").trim();
        String password = request.param("pass", "");
        if (login.isEmpty() || password.isEmpty()) {
            return StubServer.failure("Bitte E-Mail-Adresse und Passwort angeben");
        }
        User user = request.state().userByLogin(login);
        if (user == null || !user.password.equals(password)) {
            return StubServer.failure("E-Mail-Adresse oder Passwort falsch");
        }
        return StubServer.success()
                .put("uid", String.valueOf(user.id))
                .put("hash", request.state().newSession(user));
    }

    /** Draws a new code for this client (by its cookie) and serves its image. */
    static JSONObject captcha(Request request) throws Exception {
        ServerState state = request.state();
        String code = String.valueOf(10000 + RANDOM.nextInt(90000));
        request.client().put("captcha", code);
        state.lastCaptcha = code;
        String url = state.files.put("https://www.heartline.example/captcha/" + state.nextFileId++ + ".png",
                Images.png("captcha.png", Images.captcha(code, RANDOM)));
        return StubServer.success().put("captcha", new JSONObject().put("imgsrc", url));
    }

    /** Checks every field (elements: field → success, message) and stores the user when all pass. */
    static JSONObject registerUser(Request request) throws JSONException {
        ServerState state = request.state();
        String email = request.param("email", "").trim();
        String nick = request.param("nick", "").trim();
        String name = request.param("name", "").trim();
        String zip = request.param("zip", "").trim();
        String city = request.param("city", "").trim();
        String password = request.param("pass", "");
        String gender = request.param("gender", "");
        LocalDate birthday = parseDate(request.param("dob", ""));
        String captcha = request.client().get("captcha");

        JSONObject elements = new JSONObject();
        boolean valid = field(elements, "email", emailProblem(state, email));
        valid &= field(elements, "nick", nickProblem(state, nick));
        valid &= field(elements, "name", name.isEmpty() ? "Bitte gib deinen Namen an" : null);
        valid &= field(elements, "zip", zip.isEmpty() || city.isEmpty() ? "Bitte w\u00e4hle deinen Wohnort" : null);
        valid &= field(elements, "dob", birthday == null ? "Geburtsdatum ung\u00fcltig"
                : birthday.plusYears(18).isAfter(LocalDate.now()) ? "Du musst mindestens 18 Jahre alt sein" : null);
        valid &= field(elements, "pass", password.length() < 5 ? "Das Passwort muss mindestens 5 Zeichen haben" : null);
        valid &= field(elements, "gender", gender.equals("m") || gender.equals("w") ? null : "Bitte w\u00e4hle dein Geschlecht");
        valid &= field(elements, "cap", captcha != null && captcha.equals(request.param("cap", "").trim()) ? null : "Sicherheitscode falsch");
        if (!valid) {
            return new JSONObject().put("success", false).put("elements", elements);
        }

        request.client().remove("captcha");
        User user = new User();
        user.email = email;
        user.nick = nick;
        user.name = name;
        user.zip = zip;
        user.city = city;
        user.latitude = parseCoordinate(request.param("lat"));
        user.longitude = parseCoordinate(request.param("lon"));
        user.birthday = birthday;
        user.password = password;
        user.gender = gender;
        state.add(user);
        return StubServer.success().put("uid", String.valueOf(user.id));
    }

    static String emailProblem(ServerState state, String email) {
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return "E-Mail-Adresse ung\u00fcltig";
        }
        return state.userByLogin(email) != null ? "E-Mail-Adresse ist bereits registriert" : null;
    }

    static String nickProblem(ServerState state, String nick) {
        if (nick.length() < 3) {
            return "Nick zu kurz! Mindestens 3 Zeichen";
        }
        return state.userByLogin(nick) != null ? "Nick ist bereits vergeben" : null;
    }

    private static boolean field(JSONObject elements, String key, String problem) throws JSONException {
        JSONObject result = new JSONObject().put("success", problem == null);
        if (problem != null) {
            result.put("message", problem);
        }
        elements.put(key, result);
        return problem == null;
    }

    /** year-month-day with the month counted from 1, no padding needed (DobPreference's form). */
    private static LocalDate parseDate(String text) {
        Matcher matcher = Pattern.compile("(\\d{4})-(\\d{1,2})-(\\d{1,2})").matcher(text.trim());
        if (!matcher.matches()) {
            return null;
        }
        try {
            return LocalDate.of(Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)), Integer.parseInt(matcher.group(3)));
        } catch (DateTimeException e) {
            return null;
        }
    }

    private static double parseCoordinate(String text) {
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException | NullPointerException e) {
            return Double.NaN;
        }
    }
}
