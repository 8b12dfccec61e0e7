/*
 * Part of the stand-in for the app's server (see StubServer), for the tests and the start
 * command: a user registered with it.
 */
package de.valvodex.stub;

import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
    /** The Facebook user id the account is connected with, or null. */
    public String facebookId;
    /** No-fake check: N (never asked), 0 (waiting), 1 (confirmed), -1 (declined). */
    public String nofake = "N";
    /**
     * What the search filters by, as the app's search_*_keys arrays name it: single, smoker and
     * kids y or n, hair 0-3, stature 1-4; null when not given.
     */
    public String single;
    public String smoker;
    public String hair;
    public String stature;
    public String kids;
    /** The highest user id the dashboard has counted as new for this user. */
    public int newestSeen;
    /** Settings (SettingsEndpoints): gender and birthday may be changed once; a new e-mail waits for its confirmation. */
    public boolean genderChanged;
    public boolean birthdayChanged;
    public String newEmail;
    /** Who may see profile, pinwall and friends: "0" all, "1" friends, "2" nobody. */
    public final Map<String, String> privacy = new HashMap<>();
    /** The notes the notes widget's first page syncs (NotesEndpoints). */
    public String notes = "";
    /** The profile text, the questionnaire answers and the compare form's values, by key. */
    public String profileText = "";
    public final Map<String, String> answers = new HashMap<>();
    public final Map<String, String> criteria = new HashMap<>();
    /** Uploaded photos, oldest first, with the id of the one that is the profile picture (0: none). */
    public final List<Photo> photos = new ArrayList<>();
    public int mainPhoto;

    /** One uploaded photo, served at url. */
    public static final class Photo {
        public final int id;
        public final String url;

        public Photo(int id, String url) {
            this.id = id;
            this.url = url;
        }
    }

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
