/*
 * Part of the stand-in for the app's server (see StubServer), for the tests and the start
 * command: the settings screen's basic data and privacy settings (SettingsActivity and its
 * preference dialogs).
 */
package de.valvodex.stub;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

final class SettingsEndpoints {

    private SettingsEndpoints() {
    }

    static void register() {
        StubServer.route("/android/preferences/basics", SettingsEndpoints::basics);
        StubServer.route("/android/preferences/privacy", SettingsEndpoints::privacy);
    }

    /**
     * Without action the user's basic data (month of dob counted from 1); action=save changes the
     * one the type names: gender, dob (once each), email (waits for confirmation), location_simple
     * (plz, city), location_extended (plus lat, lon), password (old, pass, pass2).
     */
    static JSONObject basics(Request request) throws JSONException {
        User user = request.requireUser();
        if ("save".equals(request.param("action"))) {
            String problem = saveBasic(request, user, request.param("type", ""));
            if (problem != null) {
                return StubServer.failure(problem);
            }
        }
        LocalDate dob = user.birthday;
        return StubServer.success()
                .put("gender", user.gender)
                .put("gender_changeable", !user.genderChanged)
                .put("dob", dob.getYear() + "-" + dob.getMonthValue() + "-" + dob.getDayOfMonth())
                .put("dob_changeable", !user.birthdayChanged)
                .put("email", user.email)
                .put("newmail", user.newEmail)
                .put("newmail_conf", "0")
                .put("city", user.city)
                .put("zip", user.zip);
    }

    /** Stores the change; returns what is wrong with it, or null. */
    private static String saveBasic(Request request, User user, String type) {
        switch (type) {
            case "gender":
                String gender = request.param("gender", "");
                if (user.genderChanged) {
                    return "Du hast dein Geschlecht bereits ge\u00e4ndert";
                } else if (!gender.equals("m") && !gender.equals("w")) {
                    return "Bitte w\u00e4hle dein Geschlecht";
                }
                user.genderChanged = true;
                user.gender = gender;
                return null;
            case "dob":
                LocalDate dob;
                try {
                    dob = LocalDate.of(request.intParam("year", 0), request.intParam("month", 0), request.intParam("day", 0));
                } catch (DateTimeException e) {
                    return "Geburtsdatum ung\u00fcltig";
                }
                if (user.birthdayChanged) {
                    return "Du hast dein Geburtsdatum bereits ge\u00e4ndert";
                } else if (dob.plusYears(18).isAfter(LocalDate.now())) {
                    return "Du musst mindestens 18 Jahre alt sein";
                }
                user.birthdayChanged = true;
                user.birthday = dob;
                return null;
            case "email":
                String email = request.param("email", "").trim();
                String problem = AccountEndpoints.emailProblem(request.state(), email);
                if (problem == null) {
                    user.newEmail = email;
                }
                return problem;
            case "location_simple":
            case "location_extended":
                String zip = request.param("plz", "").trim();
                String city = request.param("city", "").trim();
                if (zip.isEmpty() || city.isEmpty()) {
                    return "Bitte gib Postleitzahl und Ort an";
                }
                user.zip = zip;
                user.city = city;
                user.latitude = coordinate(request.param("lat"));
                user.longitude = coordinate(request.param("lon"));
                return null;
            case "password":
                String password = request.param("pass", "");
                if (!user.password.equals(request.param("old", ""))) {
                    return "Das alte Passwort ist falsch";
                } else if (!password.equals(request.param("pass2", ""))) {
                    return "Die neuen Passw\u00f6rter stimmen nicht \u00fcberein";
                } else if (password.length() < 5) {
                    return "Das Passwort muss mindestens 5 Zeichen haben";
                }
                user.password = password;
                return null;
            default:
                return "Unbekannte Einstellung";
        }
    }

    private static double coordinate(String text) {
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException | NullPointerException e) {
            return Double.NaN;
        }
    }

    /**
     * Who may see profile, pinwall and friends ("0" all, "1" friends, "2" nobody); action=save
     * stores value under key, the preference's key privacy_profile|pinwall|friends.
     */
    static JSONObject privacy(Request request) throws JSONException {
        User user = request.requireUser();
        if ("save".equals(request.param("action"))) {
            String key = request.param("key", "").replaceFirst("^privacy_", "");
            String value = request.param("value", "");
            if (!Arrays.asList("profile", "pinwall", "friends").contains(key) || !value.matches("[012]")) {
                return StubServer.failure("Ung\u00fcltige Einstellung");
            }
            user.privacy.put(key, value);
        }
        return StubServer.success()
                .put("profile", user.privacy.getOrDefault("profile", "0"))
                .put("pinwall", user.privacy.getOrDefault("pinwall", "0"))
                .put("friends", user.privacy.getOrDefault("friends", "0"));
    }
}
