/*
 * Part of the stand-in for the app's server (see StubServer), for the tests and the start
 * command: the start-up checks, log-in (also with Facebook), registration and its pages; and a
 * plain stand-in for Facebook's Graph API `me`, which the Facebook SDK asks for the sign-in.
 */
package de.valvodex.stub;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AccountEndpoints {

    private static final Random RANDOM = new Random();

    /** The Graph API path of the Facebook SDK's `me` request (the SDK's default API version). */
    static final String GRAPH_ME = "/v16.0/me";

    /** The texts RegisterActivity shows before the boxes are ticked (plain pages, HTML markup). */
    static final String PRIVACY = "<b>Datenschutzerkl\u00e4rung</b><br />Wir speichern die Angaben deines Profils, "
            + "um dir passende Mitglieder zu zeigen, und geben sie nicht an Dritte weiter.";
    static final String TERMS = "<b>Nutzungsbedingungen</b><br />Mitglied werden kann, wer mindestens 18 Jahre alt ist. "
            + "Jedes Mitglied hat nur einen Account.";

    /** postcode;place;latitude;longitude lines of stubs/postcodes.csv, read once. */
    private static List<String> postcodes;

    private AccountEndpoints() {
    }

    static void register() {
        StubServer.route("/android/check", AccountEndpoints::check);
        StubServer.route("/android/chksession", AccountEndpoints::checkSession);
        StubServer.route("/android/userinit", AccountEndpoints::userInit);
        StubServer.route("/android/login", AccountEndpoints::login);
        StubServer.route("/android/register/getCaptchaImage", AccountEndpoints::captcha);
        StubServer.route("/android/register/do", AccountEndpoints::registerUser);
        StubServer.route("/android/register/check", AccountEndpoints::checkField);
        StubServer.route("/android/zip2loc", AccountEndpoints::zipToPlaces);
        StubServer.route("/internal/privacynomodal", request -> PRIVACY);
        StubServer.route("/register/nubsnomodal", request -> TERMS);
        StubServer.route("/android/facebook", AccountEndpoints::facebook);
        StubServer.route(GRAPH_ME, AccountEndpoints::graphMe);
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
        return loggedIn(request.state(), user);
    }

    private static JSONObject loggedIn(ServerState state, User user) throws JSONException {
        return StubServer.success().put("uid", String.valueOf(user.id)).put("hash", state.newSession(user));
    }

    /** The check of one field when it loses focus: email or nick, as registerUser checks it. */
    static JSONObject checkField(Request request) throws JSONException {
        JSONObject elements = new JSONObject();
        if (request.param("email") != null) {
            field(elements, "email", emailProblem(request.state(), request.param("email").trim()));
        }
        if (request.param("nick") != null) {
            field(elements, "nick", nickProblem(request.state(), request.param("nick").trim()));
        }
        return StubServer.success().put("elements", elements);
    }

    /** The places whose postcode starts with the digits typed so far. */
    static JSONObject zipToPlaces(Request request) throws JSONException, IOException {
        if (postcodes == null) {
            postcodes = Files.readAllLines(Paths.get("stubs/postcodes.csv"), StandardCharsets.UTF_8);
        }
        String zip = request.param("zip", "").trim();
        JSONArray places = new JSONArray();
        for (String line : postcodes) {
            String[] row = line.split(";");
            if (!line.startsWith("#") && !zip.isEmpty() && row[0].startsWith(zip)) {
                places.put(new JSONObject().put("plz", row[0]).put("geo_ort", row[1])
                        .put("geo_latitude", row[2]).put("geo_longitude", row[3]));
            }
        }
        if (places.length() == 0) {
            return StubServer.failure("Kein Ort zu dieser Postleitzahl gefunden");
        }
        return StubServer.success().put("list", places);
    }

    /**
     * Sign-in with Facebook: check_exists logs in the account connected with fbid, or answers
     * EXISTS (the e-mail has an account) or NOTFOUND; connect joins the account of the e-mail;
     * register makes an account from the Graph profile (json); login takes the access token the app
     * kept (security_token) and checks with Facebook that it belongs to fbid.
     */
    static JSONObject facebook(Request request) throws JSONException {
        ServerState state = request.state();
        String facebookId = request.param("fbid", "");
        String email = request.param("email", "").trim();
        User connected = null;
        for (User user : state.users()) {
            if (facebookId.equals(user.facebookId)) {
                connected = user;
            }
        }
        switch (request.param("action", "")) {
            case "check_exists":
                if (connected != null) {
                    return loggedIn(state, connected);
                }
                return new JSONObject().put("success", false).put("response", state.userByLogin(email) != null ? "EXISTS" : "NOTFOUND");
            case "connect": {
                User user = state.userByLogin(email);
                if (user == null) {
                    return StubServer.failure("Kein Account mit dieser E-Mail-Adresse");
                }
                user.facebookId = facebookId;
                return loggedIn(state, user);
            }
            case "register":
                return registerFromFacebook(state, facebookId, email, new JSONObject(request.param("json", "{}")));
            case "login": {
                JSONObject profile = state.facebookProfiles.get(request.param("security_token", ""));
                if (connected == null || profile == null || !facebookId.equals(profile.optString("id"))) {
                    return StubServer.failure("Facebook-Anmeldung fehlgeschlagen");
                }
                return loggedIn(state, connected);
            }
            default:
                return StubServer.failure("Unbekannte Aktion");
        }
    }

    /** Needs birthday (MM/DD/YYYY) and gender; the nick is the first name, numbered when taken. */
    private static JSONObject registerFromFacebook(ServerState state, String facebookId, String email, JSONObject profile) throws JSONException {
        if (emailProblem(state, email) != null) {
            return StubServer.failure(emailProblem(state, email));
        }
        Matcher birthday = Pattern.compile("(\\d{2})/(\\d{2})/(\\d{4})").matcher(profile.optString("birthday"));
        String gender = profile.optString("gender");
        if (!birthday.matches() || !(gender.equals("male") || gender.equals("female"))) {
            return new JSONObject().put("success", false).put("response", "INSUFFICIENT");
        }
        User user = new User();
        user.email = email;
        user.name = profile.optString("first_name", profile.optString("name"));
        user.nick = user.name;
        for (int number = 2; nickProblem(state, user.nick) != null; number++) {
            user.nick = user.name + number;
        }
        user.birthday = parseDate(birthday.group(3) + "-" + birthday.group(1) + "-" + birthday.group(2));
        user.gender = gender.equals("male") ? "m" : "w";
        JSONObject place = profile.optJSONObject("location");
        place = place == null || place.optJSONObject("location") == null ? new JSONObject() : place.getJSONObject("location");
        user.zip = place.optString("zip");
        user.city = place.optString("city");
        user.latitude = place.optDouble("latitude");
        user.longitude = place.optDouble("longitude");
        user.password = "";
        user.facebookId = facebookId;
        state.add(user);
        return loggedIn(state, user);
    }

    /**
     * Facebook's Graph API `me` (a plain stand-in for the sign-in service): the fields asked for
     * of the profile behind the access token.
     */
    static String graphMe(Request request) throws JSONException {
        JSONObject profile = request.state().facebookProfiles.get(request.param("access_token", ""));
        if (profile == null) {
            return new JSONObject().put("error", new JSONObject().put("message", "Invalid OAuth access token.")
                    .put("type", "OAuthException").put("code", 190)).toString();
        }
        JSONObject reply = new JSONObject();
        // Brace parts of a field, such as picture{url}, are cut off, so the whole stored field is
        // returned, where Graph applies them; with no fields asked for, only id is given, where
        // Graph gives id and name.
        for (String field : request.param("fields", "id").replaceAll("\\{[^}]*\\}", "").split(",")) {
            // A field the stored profile lacks is skipped, even one that Graph would reject as
            // nonexisting.
            if (profile.has(field)) {
                reply.put(field, profile.get(field));
            }
        }
        return reply.toString();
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
