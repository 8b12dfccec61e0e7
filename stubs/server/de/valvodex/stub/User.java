/*
 * Part of the stand-in for the app's server (see StubServer), for the tests and the start
 * command: a user registered with it.
 */
package de.valvodex.stub;

import java.time.LocalDate;
import java.time.Period;

import org.json.JSONException;
import org.json.JSONObject;

public final class User {

    public int id;
    public String email;
    public String nick;
    public String name;
    public String zip;
    public String city;
    /** Coordinates of the town, NaN when the app sent none. */
    public double latitude;
    public double longitude;
    public LocalDate birthday;
    public String password;
    /** "m" or "w". */
    public String gender;
    /** No-fake check: N (never asked), 0 (waiting), 1 (confirmed), -1 (declined). */
    public String nofake = "N";
    /** The highest user id the dashboard has counted as new for this user. */
    public int newestSeen;

    public int age() {
        return Period.between(birthday, LocalDate.now()).getYears();
    }

    /** The profile image, at the URL shape of HtmlHelper.profileImageUrl (folders of 1000 ids). */
    public String imgsrc() {
        return profileImageUrl(id);
    }

    public static String profileImageUrl(int userId) {
        return "https://static.datingapp.example/images/user/profile/" + String.format("%05d", (userId - 100000) / 1000 + 1) + "/" + userId + ".jpg";
    }

    /** Great-circle distance in km; NaN when a place has no coordinates. */
    public double distanceTo(User other) {
        double lat1 = Math.toRadians(latitude);
        double lat2 = Math.toRadians(other.latitude);
        double a = Math.pow(Math.sin((lat2 - lat1) / 2), 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(Math.toRadians(other.longitude - longitude) / 2), 2);
        return 6371 * 2 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    /** The short form the lists show: id, nick, age, gender, town and picture. */
    public JSONObject tile() throws JSONException {
        return new JSONObject()
                .put("user_id", String.valueOf(id))
                .put("nick", nick)
                .put("age", age())
                .put("gesch", gender)
                .put("ort", city)
                .put("imgsrc", imgsrc());
    }
}
