/*
 * Part of the stand-in for the app's server (see StubServer), for the tests and the start
 * command: profiles (ProfileFragment and its tabs), the actions on them, and editing the own one.
 */
package de.valvodex.stub;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ProfileEndpoints {

    /** The questionnaire: key (sent as q_<key>) and question. */
    private static final String[][] QUESTIONS = {
            {"traumpartner", "Wie sieht dein Traumpartner aus?"}, {"date", "Wie sieht dein perfektes Date aus?"},
            {"beziehung", "Was ist dir in einer Beziehung wichtig?"}, {"treu", "Was bedeutet Treue f\u00fcr dich?"},
            {"eifersuechtig", "Bist du eifers\u00fcchtig?"}, {"liebe1blick", "Glaubst du an Liebe auf den ersten Blick?"},
            {"neg_eigens", "Welche negativen Eigenschaften hast du?"}, {"stolz", "Worauf bist du stolz?"},
            {"leben_risk", "Was war das gr\u00f6\u00dfte Risiko in deinem Leben?"}, {"erfindung", "Welche Erfindung findest du am besten?"}};
    /** The favourites: key (sent as l_<key>) and title. */
    private static final String[][] FAVOURITES = {
            {"farbe", "Farbe"}, {"essen", "Essen"}, {"drink", "Getr\u00e4nk"}, {"film", "Film"}, {"serie", "Serie"},
            {"buch", "Buch"}, {"musik", "Musik"}, {"computerspiel", "Computerspiel"}, {"reiseziel", "Reiseziel"}, {"sport", "Sport"}};
    private static final List<String> SMOKER_KEYS = Arrays.asList("n", "g", "j");
    private static final List<String> SMOKER_TEXTS = Arrays.asList("nein", "gelegentlich", "ja");
    /** The age criterion's scale; a bound beyond it (the form's outer positions) is no bound. */
    private static final int AGE_MIN = 18;
    private static final int AGE_MAX = 99;

    private ProfileEndpoints() {
    }

    static void register() {
        StubServer.route("/android/profile/", ProfileEndpoints::profile);
        StubServer.route("/android/profiledata/main/", ProfileEndpoints::overview);
        StubServer.route("/android/profiledata/data/", ProfileEndpoints::data);
        StubServer.route("/android/profiledata/question/", ProfileEndpoints::questions);
        StubServer.route("/android/profiledata/compare/", ProfileEndpoints::compare);
        StubServer.route("/android/profiledata/more/", ProfileEndpoints::more);
        StubServer.route("/android/action/useraction", ProfileEndpoints::userAction);
        StubServer.route("/android/action/buddy", ProfileEndpoints::buddy);
        StubServer.route("/android/action/ignoreuser", ProfileEndpoints::ignore);
        StubServer.route("/android/action/reportuser", ProfileEndpoints::report);
        StubServer.route("/android/profileedit/data", ProfileEndpoints::editText);
        StubServer.route("/android/profileedit/quest", ProfileEndpoints::editQuestions);
        StubServer.route("/android/profileedit/compare", ProfileEndpoints::editCompare);
        StubServer.route("/android/profileedit/upload", ProfileEndpoints::upload);
        StubServer.route("/android/profileimage", ProfileEndpoints::profileImage);
    }

    private static User userOf(Request request, String id) {
        try {
            return request.state().user(Integer.parseInt(id.trim()));
        } catch (NumberFormatException | NullPointerException e) {
            return null;
        }
    }

    private static JSONObject missing() throws JSONException {
        return StubServer.failure("Dieses Profil gibt es nicht");
    }

    /** The tabs, the viewer's relation to the user and the nick; the visit is recorded. */
    static JSONObject profile(Request request) throws JSONException {
        User me = request.requireUser();
        User user = userOf(request, request.tail());
        if (user == null) {
            return missing();
        }
        ServerState state = request.state();
        state.recordVisit(me.id, user.id);
        JSONObject status = new JSONObject();
        if (user != me) {
            status.put("buddy", buddyState(state, me.id, user.id))
                    .put("poke", state.userActions.getOrDefault(me.id, new HashMap<>()).containsKey(user.id) ? 1 : 0)
                    .put("igno", state.ignored.getOrDefault(me.id, new HashSet<>()).contains(user.id) ? 1 : 0);
        }
        JSONObject tabs = new JSONObject().put("overview", "\u00dcbersicht").put("data", "Daten").put("quest", "Fragebogen")
                .put("pin", "Pinnwand").put("compare", "Vergleich").put("more", "Mehr");
        return StubServer.success().put("tabs", tabs).put("status", status).put("nick", user.nick);
    }

    /** 0: no relation, 1: the viewer asked, 2: friends. */
    private static int buddyState(ServerState state, int me, int other) {
        boolean asked = state.buddyRequests.getOrDefault(me, new HashSet<>()).contains(other);
        boolean askedBack = state.buddyRequests.getOrDefault(other, new HashSet<>()).contains(me);
        return asked ? (askedBack ? 2 : 1) : 0;
    }

    /**
     * Nick, age, gender, online, the interests both share and the photos. The stand-in has no
     * moderators, so every photo is published (free 2) at once.
     */
    static JSONObject overview(Request request) throws JSONException {
        User me = request.requireUser();
        User user = userOf(request, request.tail());
        if (user == null) {
            return missing();
        }
        JSONArray pictures = new JSONArray();
        for (User.Photo photo : user.photos) {
            pictures.put(new JSONObject().put("picid", photo.id).put("picsrc", photo.url).put("numcomments", 0)
                    .put("numlikes", 0).put("free", "2").put("main", photo.id == user.mainPhoto ? 1 : 0));
        }
        return StubServer.success()
                .put("data", new JSONObject().put("nick", user.nick).put("age", user.age()).put("gesch", user.gender)
                        .put("online", request.state().online(user.id) ? "1" : "0"))
                .put("common_interesst", commonInterests(request.state(), me, user))
                .put("pics", new JSONObject().put("img", pictures));
    }

    private static String commonInterests(ServerState state, User me, User user) {
        Set<String> mine = state.userInterests.getOrDefault(me.id, new HashSet<>());
        List<String> names = new ArrayList<>();
        for (String id : state.userInterests.getOrDefault(user.id, new HashSet<>())) {
            if (mine.contains(id)) {
                names.add(state.interests.get(id)[1]);
            }
        }
        Collections.sort(names);
        return names.isEmpty() ? "Keine gemeinsamen Interessen" : "Gemeinsame Interessen: " + String.join(", ", names);
    }

    /** Text for a TextView that shows HTML: markup characters escaped, lines kept. */
    private static String html(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br>");
    }

    private static JSONObject entry(String title, String value) throws JSONException {
        return new JSONObject().put("title", title).put("value", value);
    }

    static JSONObject data(Request request) throws JSONException {
        request.requireUser();
        User user = userOf(request, request.tail());
        if (user == null) {
            return missing();
        }
        return StubServer.success().put("data", new JSONArray()
                .put(entry("Geschlecht", "m".equals(user.gender) ? "m\u00e4nnlich" : "weiblich"))
                .put(entry("Alter", user.age() + " Jahre"))
                .put(entry("Wohnort", user.zip + " " + user.city))
                .put(entry("\u00dcber mich", html(user.profileText))));
    }

    /** The answered questions and favourites, by their titles. */
    static JSONObject questions(Request request) throws JSONException {
        request.requireUser();
        User user = userOf(request, request.tail());
        if (user == null) {
            return missing();
        }
        return StubServer.success().put("quest", answered(user, QUESTIONS, "q_")).put("lieb", answered(user, FAVOURITES, "l_"));
    }

    private static JSONObject answered(User user, String[][] keys, String prefix) throws JSONException {
        JSONObject result = new JSONObject();
        for (String[] key : keys) {
            String answer = user.answers.getOrDefault(prefix + key[0], "");
            if (!answer.isEmpty()) {
                result.put(key[1], html(answer));
            }
        }
        return result;
    }

    /** Counts about the user: visits, friends, photos and the no-fake check. */
    static JSONObject more(Request request) throws JSONException {
        request.requireUser();
        User user = userOf(request, request.tail());
        if (user == null) {
            return missing();
        }
        ServerState state = request.state();
        int visits = 0;
        for (ServerState.Visit visit : state.visits) {
            if (visit.visitedId == user.id) {
                visits++;
            }
        }
        String nofake = "1".equals(user.nofake) ? "best\u00e4tigt" : "0".equals(user.nofake) ? "wird gepr\u00fcft" : "nicht best\u00e4tigt";
        return StubServer.success().put("data", new JSONArray()
                .put(entry("Profilbesuche", String.valueOf(visits)))
                .put(entry("Freunde", String.valueOf(state.buddies(user.id).size())))
                .put(entry("Fotos", String.valueOf(user.photos.size())))
                .put(entry("No-Fake-Check", nofake)));
    }

    /** action 1-3 (wink, smile, compliment), once for each user. */
    static JSONObject userAction(Request request) throws JSONException {
        User me = request.requireUser();
        User user = userOf(request, request.param("uid"));
        int action = request.intParam("action", 0);
        if (user == null || user == me) {
            return missing();
        }
        if (action < 1 || action > 3) {
            return StubServer.failure("Unbekannte Aktion");
        }
        if (request.state().userActions.computeIfAbsent(me.id, id -> new HashMap<>()).putIfAbsent(user.id, action) != null) {
            return StubServer.failure("Du hast diesem Nutzer schon eine Aktion geschickt");
        }
        return StubServer.success();
    }

    /**
     * Asks for friendship (a friendship when the other asked too; the other is notified), or
     * takes back the request or ends the friendship. state is the new relation.
     */
    static JSONObject buddy(Request request) throws JSONException {
        User me = request.requireUser();
        User user = userOf(request, request.param("uid"));
        if (user == null || user == me) {
            return missing();
        }
        ServerState state = request.state();
        if (state.ignored.getOrDefault(user.id, new HashSet<>()).contains(me.id)) {
            return StubServer.failure("Dieser Nutzer nimmt keine Anfragen von dir an");
        }
        int before = buddyState(state, me.id, user.id);
        String message;
        if (before == 0) {
            state.buddyRequests.computeIfAbsent(me.id, id -> new HashSet<>()).add(user.id);
            state.notify(user.id, "nbuddy", me.id, "Freundschaftsanfrage", me.nick + " m\u00f6chte mit dir befreundet sein", null, null);
            message = buddyState(state, me.id, user.id) == 2 ? "Ihr seid jetzt Freunde" : "Freundschaftsanfrage verschickt";
        } else {
            state.buddyRequests.get(me.id).remove(user.id);
            state.buddyRequests.getOrDefault(user.id, new HashSet<>()).remove(me.id);
            message = before == 2 ? "Freundschaft beendet" : "Freundschaftsanfrage abgebrochen";
        }
        return StubServer.success().put("message", message).put("state", buddyState(state, me.id, user.id));
    }

    static JSONObject ignore(Request request) throws JSONException {
        User me = request.requireUser();
        User user = userOf(request, request.param("uid"));
        if (user == null || user == me) {
            return missing();
        }
        request.state().ignored.computeIfAbsent(me.id, id -> new HashSet<>()).add(user.id);
        return StubServer.success();
    }

    /** type 1-3; type 3 (other reasons) needs details. */
    static JSONObject report(Request request) throws JSONException {
        User me = request.requireUser();
        User user = userOf(request, request.param("uid"));
        // A group chat is reported by its id (GroupChatDialog).
        ServerState.Group group = MessengerEndpoints.group(request, request.param("uid"), me);
        int type = request.intParam("type", 0);
        String detail = request.param("detail", "").trim();
        if ((user == null || user == me) && group == null) {
            return missing();
        }
        if (type < 1 || type > 3) {
            return StubServer.failure("Bitte w\u00e4hle einen Grund");
        }
        if (type == 3 && detail.isEmpty()) {
            return StubServer.failure("Bitte gib Details an");
        }
        request.state().reports.add(new ServerState.Report(me.id, group != null ? group.id : user.id, type, detail));
        return StubServer.success();
    }

    /** The own profile text: action=save stores profiltext, else it is sent for the edit dialog. */
    static JSONObject editText(Request request) throws JSONException {
        User me = request.requireUser();
        if ("save".equals(request.param("action"))) {
            me.profileText = request.param("profiltext", "").trim();
            return StubServer.success();
        }
        return StubServer.success().put("profiltext", html(me.profileText));
    }

    /** The questionnaire: action=save stores the q_* and l_* answers, else all are sent by key. */
    static JSONObject editQuestions(Request request) throws JSONException {
        User me = request.requireUser();
        boolean save = "save".equals(request.param("action"));
        JSONObject quest = new JSONObject();
        JSONObject favourites = new JSONObject();
        for (String[][] keys : new String[][][] {QUESTIONS, FAVOURITES}) {
            String prefix = keys == QUESTIONS ? "q_" : "l_";
            for (String[] key : keys) {
                if (save && request.param(prefix + key[0]) != null) {
                    me.answers.put(prefix + key[0], request.param(prefix + key[0]).trim());
                }
                (keys == QUESTIONS ? quest : favourites).put(key[0], me.answers.getOrDefault(prefix + key[0], ""));
            }
        }
        return save ? StubServer.success() : StubServer.success().put("quest", quest).put("lieb", favourites);
    }

    /**
     * The compare form (EditItemHelper's field types): the partner's age (range, bounds alter_from
     * and alter_until), the greatest distance (int), smoking (enum) and the partner's smoking
     * (set, a JSON array), the job (varchar) and whom one looks for (text). action=save stores
     * what is sent; a number at a range's edge, "null" or nothing chosen clears the value.
     */
    static JSONObject editCompare(Request request) throws JSONException {
        User me = request.requireUser();
        if (!"save".equals(request.param("action"))) {
            return StubServer.success().put("data", compareForm(me));
        }
        Integer from = number(request.param("alter_from"));
        Integer until = number(request.param("alter_until"));
        store(me, "alter_from", from == null || from < AGE_MIN ? null : String.valueOf(from));
        store(me, "alter_until", until == null || until > AGE_MAX ? null : String.valueOf(until));
        Integer distance = number(request.param("entfernung"));
        store(me, "entfernung", distance == null ? null : String.valueOf(distance));
        String smoker = request.param("raucher", "");
        store(me, "raucher", SMOKER_KEYS.contains(smoker) ? smoker : null);
        List<String> partnerSmoker = new ArrayList<>();
        try {
            JSONArray chosen = new JSONArray(request.param("raucher_p", "[]"));
            for (int i = 0; i < chosen.length(); i++) {
                if (SMOKER_KEYS.contains(chosen.getString(i))) {
                    partnerSmoker.add(chosen.getString(i));
                }
            }
        } catch (JSONException e) {
            return StubServer.failure("Ung\u00fcltige Auswahl");
        }
        store(me, "raucher_p", partnerSmoker.isEmpty() ? null : String.join(",", partnerSmoker));
        store(me, "beruf", request.param("beruf", "").trim());
        store(me, "suche", request.param("suche", "").trim());
        return StubServer.success();
    }

    private static Integer number(String text) {
        try {
            return Math.round(Float.parseFloat(text));
        } catch (NumberFormatException | NullPointerException e) {
            return null;
        }
    }

    private static void store(User user, String key, String value) {
        if (value == null || value.isEmpty()) {
            user.criteria.remove(key);
        } else {
            user.criteria.put(key, value);
        }
    }

    private static JSONArray compareForm(User me) throws JSONException {
        JSONArray smokerKeys = new JSONArray(SMOKER_KEYS);
        JSONArray smokerTexts = new JSONArray(SMOKER_TEXTS);
        String smoker = me.criteria.get("raucher");
        String partnerSmoker = me.criteria.get("raucher_p");
        return new JSONArray()
                .put(field("range", "alter", "Alter deines Partners")
                        .put("params", new JSONObject().put("min", String.valueOf(AGE_MIN)).put("max", String.valueOf(AGE_MAX)).put("step", "1").put("unit", "Jahre"))
                        .put("value", new JSONObject().put("from", me.criteria.getOrDefault("alter_from", String.valueOf(AGE_MIN - 1)))
                                .put("until", me.criteria.getOrDefault("alter_until", String.valueOf(AGE_MAX + 1)))))
                .put(field("int", "entfernung", "H\u00f6chstens entfernt")
                        .put("params", new JSONObject().put("min", "5").put("max", "500").put("step", "5").put("unit", "km"))
                        .put("value", me.criteria.containsKey("entfernung") ? Integer.parseInt(me.criteria.get("entfernung")) : JSONObject.NULL))
                .put(field("enum", "raucher", "Ich rauche").put("keys", smokerKeys).put("txts", smokerTexts)
                        .put("value", smoker == null ? JSONObject.NULL : new JSONArray().put(smoker)))
                .put(field("set", "raucher_p", "Raucher bei meinem Partner").put("keys", new JSONArray(SMOKER_KEYS)).put("txts", new JSONArray(SMOKER_TEXTS))
                        .put("value", partnerSmoker == null ? JSONObject.NULL : new JSONArray(Arrays.asList(partnerSmoker.split(",")))))
                .put(field("varchar", "beruf", "Mein Beruf").put("params", new JSONObject().put("max", 60))
                        .put("value", me.criteria.getOrDefault("beruf", "")))
                .put(field("text", "suche", "Wen ich suche").put("params", new JSONObject().put("max", 500))
                        .put("value", me.criteria.getOrDefault("suche", "")));
    }

    private static JSONObject field(String type, String key, String title) throws JSONException {
        return new JSONObject().put("type", type).put("key", key).put("title", title);
    }

    /**
     * The rows: the viewer's criteria against the user (mc), the user's criteria (m) and the
     * viewer against them (uc); null where no criterion is set.
     */
    static JSONObject compare(Request request) throws JSONException {
        User me = request.requireUser();
        User user = userOf(request, request.tail());
        if (user == null) {
            return missing();
        }
        double distance = me.distanceTo(user);
        String mySmoking = me.criteria.get("raucher_p");
        String theirSmoking = user.criteria.get("raucher_p");
        JSONObject rows = new JSONObject()
                .put("Alter", row(user.age() + " Jahre", ageMatch(me, user), ageText(user), ageMatch(user, me)))
                .put("Entfernung", row(Double.isNaN(distance) ? "unbekannt" : Math.round(distance) + " km",
                        distanceMatch(me, distance), user.criteria.containsKey("entfernung") ? "bis " + user.criteria.get("entfernung") + " km" : "egal",
                        distanceMatch(user, distance)))
                .put("Raucher", row(smokerText(user.criteria.get("raucher")), smokerMatch(mySmoking, user),
                        theirSmoking == null ? "egal" : smokerText(theirSmoking), smokerMatch(theirSmoking, me)))
                .put("Beruf", row(html(user.criteria.getOrDefault("beruf", "keine Angabe")), null, "", null))
                .put("Sucht", row(html(user.criteria.getOrDefault("suche", "keine Angabe")), null, "", null));
        return StubServer.success().put("data", rows).put("user", new JSONObject().put("gesch", user.gender));
    }

    private static JSONObject row(String answer, Boolean mine, String theirCriteria, Boolean theirs) throws JSONException {
        return new JSONObject().put("u", answer).put("mc", mine == null ? JSONObject.NULL : mine)
                .put("m", theirCriteria).put("uc", theirs == null ? JSONObject.NULL : theirs);
    }

    private static Boolean ageMatch(User judge, User judged) {
        String from = judge.criteria.get("alter_from");
        String until = judge.criteria.get("alter_until");
        if (from == null && until == null) {
            return null;
        }
        return (from == null || judged.age() >= Integer.parseInt(from)) && (until == null || judged.age() <= Integer.parseInt(until));
    }

    private static String ageText(User user) {
        String from = user.criteria.get("alter_from");
        String until = user.criteria.get("alter_until");
        if (from == null && until == null) {
            return "egal";
        }
        if (from == null) {
            return "bis " + until + " Jahre";
        }
        return until == null ? "ab " + from + " Jahre" : from + " - " + until + " Jahre";
    }

    private static Boolean distanceMatch(User judge, double distance) {
        String most = judge.criteria.get("entfernung");
        return most == null || Double.isNaN(distance) ? null : distance <= Integer.parseInt(most);
    }

    private static Boolean smokerMatch(String accepted, User judged) {
        return accepted == null ? null : Arrays.asList(accepted.split(",")).contains(judged.criteria.get("raucher"));
    }

    private static String smokerText(String keys) {
        if (keys == null) {
            return "keine Angabe";
        }
        List<String> texts = new ArrayList<>();
        for (String key : keys.split(",")) {
            texts.add(SMOKER_TEXTS.get(SMOKER_KEYS.indexOf(key)));
        }
        return String.join(", ", texts);
    }

    /**
     * A photo for the own profile, turned as rotation says (r: a quarter clockwise, l: a quarter
     * counter-clockwise, b: half), stored as JPEG; the first one becomes the profile picture.
     */
    static JSONObject upload(Request request) throws Exception {
        User me = request.requireUser();
        if (request.file() == null) {
            return StubServer.failure("Keine Datei empfangen");
        }
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(request.file().data));
        if (image == null) {
            return StubServer.failure("Die Datei ist kein Bild");
        }
        String rotation = request.param("rotation", "0");
        int quarters = "r".equals(rotation) ? 1 : "b".equals(rotation) ? 2 : "l".equals(rotation) ? 3 : 0;
        for (int i = 0; i < quarters; i++) {
            image = quarterTurn(image);
        }
        BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
        rgb.getGraphics().drawImage(image, 0, 0, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(rgb, "jpg", out);

        ServerState state = request.state();
        int id = state.nextFileId++;
        String url = me.imgsrc().replace("/profile/", "/photos/").replace(me.id + ".jpg", me.id + "_" + id + ".jpg");
        FileStore.StoredFile photo = new FileStore.StoredFile(me.id + "_" + id + ".jpg", "image/jpeg", out.toByteArray());
        me.photos.add(new User.Photo(id, state.files.put(url, photo)));
        if (me.mainPhoto == 0) {
            me.mainPhoto = id;
            state.files.put(me.imgsrc(), photo);
        }
        return StubServer.success();
    }

    private static BufferedImage quarterTurn(BufferedImage image) {
        BufferedImage turned = new BufferedImage(image.getHeight(), image.getWidth(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                turned.setRGB(image.getHeight() - 1 - y, x, image.getRGB(x, y));
            }
        }
        return turned;
    }

    /** action=makeprofile makes the own photo id the profile picture, action=delete deletes it. */
    static JSONObject profileImage(Request request) throws JSONException {
        User me = request.requireUser();
        int id = request.intParam("id", 0);
        User.Photo photo = null;
        for (User.Photo each : me.photos) {
            if (each.id == id) {
                photo = each;
            }
        }
        if (photo == null) {
            return StubServer.failure("Foto nicht gefunden");
        }
        FileStore files = request.state().files;
        if ("makeprofile".equals(request.param("action"))) {
            me.mainPhoto = id;
            files.put(me.imgsrc(), files.get(photo.url));
        } else if ("delete".equals(request.param("action"))) {
            me.photos.remove(photo);
            files.remove(photo.url);
            if (me.mainPhoto == id) {
                me.mainPhoto = 0;
                files.remove(me.imgsrc());
            }
        } else {
            return StubServer.failure("Unbekannte Aktion");
        }
        return StubServer.success();
    }
}
