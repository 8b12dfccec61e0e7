/*
 * Part of the stand-in for the app's server (see StubServer), for the tests and the start
 * command: pinwalls, the stream, likes, comments, their menus, link previews and what is shared
 * from other apps (ProfilePinwallFragment, StreamListFragment, PostDialogs, Share2SunActivity).
 */
package de.valvodex.stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A stream entry is a post its author shared to the stream (s_id = p_id, s_type "pin"); likes and
 * comments belong to the post, so the pinwall and the stream show the same ones. Ids are sent as
 * doubles ("12.0") by some callers.
 */
final class PostEndpoints {

    /** Posts a page holds at most. */
    private static final int PAGE = 10;
    /** Comments the first page holds; the app takes fewer as all there are. */
    private static final int FIRST_COMMENTS = 5;
    /** Comments a further page holds at most. */
    private static final int MORE_COMMENTS = 16;
    /** How far away the nearby stream looks, in km. */
    private static final double NEARBY_KM = 50;
    /** Where uploaded post photos are served (StreamItem builds the URL from imgHash). */
    private static final String PHOTO_URL = "https://media.portal.example/images/user/shorts/";

    private PostEndpoints() {
    }

    static void register() {
        StubServer.route("/android/pinwallentries", PostEndpoints::pinwall);
        StubServer.route("/android/stream/", PostEndpoints::stream);
        StubServer.route("/android/pinwall/singleentry", PostEndpoints::singleEntry);
        StubServer.route("/android/stream/singleentry", PostEndpoints::singleEntry);
        StubServer.route("/android/checkRights/pinwall", PostEndpoints::checkRights);
        StubServer.route("/android/getUrlDetails", PostEndpoints::urlDetails);
        StubServer.route("/android/pinwall/create", PostEndpoints::create);
        StubServer.route("/android/stream/create", PostEndpoints::create);
        StubServer.route("/android/sendToPinwall", PostEndpoints::share);
        StubServer.route("/android/sendImageToPinwall", PostEndpoints::share);
        StubServer.route("/android/like/pinwall", PostEndpoints::like);
        StubServer.route("/android/like/stream", PostEndpoints::like);
        StubServer.route("/android/like/comment", PostEndpoints::likeComment);
        StubServer.route("/android/comments/pinwall", PostEndpoints::comments);
        StubServer.route("/android/comments/stream", PostEndpoints::comments);
        StubServer.route("/android/menu/pinwall", PostEndpoints::menu);
        StubServer.route("/android/menu/stream", PostEndpoints::menu);
        StubServer.route("/android/menu/comments", PostEndpoints::commentMenu);
        StubServer.route("/android/pinwall/edit", PostEndpoints::edit);
        StubServer.route("/android/stream/edit", PostEndpoints::edit);
        StubServer.route("/android/comment/edit", PostEndpoints::editComment);
        StubServer.route("/android/pinwall/delete", PostEndpoints::delete);
        StubServer.route("/android/stream/delete", PostEndpoints::delete);
        StubServer.route("/android/comment/delete", PostEndpoints::deleteComment);
        StubServer.route("/android/action/reportpinwall", PostEndpoints::report);
        StubServer.route("/android/action/reportstream", PostEndpoints::report);
        StubServer.route("/android/action/reportcomment", PostEndpoints::report);
        StubServer.route("/android/getFriends", PostEndpoints::friends);
    }

    /**
     * The posts on the pinwall of uid, newest first: a page of the newest ones, with min of those
     * before that id, with max of the newest after it. more: there are older posts than those sent.
     */
    static JSONObject pinwall(Request request) throws JSONException {
        User me = request.requireUser();
        int wallId = request.intParam("uid", 0);
        if (request.state().user(wallId) == null) {
            return StubServer.failure("Nutzer nicht gefunden");
        }
        List<Post> posts = new ArrayList<>();
        for (Post post : request.state().posts) {
            if (post.wallId == wallId) {
                posts.add(post);
            }
        }
        return page(request, me, posts, false);
    }

    /** The stream tab named by the path (nearby: authors within 50 km, friends, my), paged as the pinwall. */
    static JSONObject stream(Request request) throws JSONException {
        User me = request.requireUser();
        ServerState state = request.state();
        List<User> friends = state.buddies(me.id);
        List<Post> posts = new ArrayList<>();
        for (Post post : state.posts) {
            User author = state.user(post.authorId);
            boolean shown;
            switch (request.tail()) {
                case "nearby":
                    shown = author == me || me.distanceTo(author) <= NEARBY_KM;
                    break;
                case "friends":
                    shown = friends.contains(author);
                    break;
                case "my":
                    shown = author == me;
                    break;
                default:
                    return null;
            }
            if (post.inStream && shown) {
                posts.add(post);
            }
        }
        return page(request, me, posts, true);
    }

    private static JSONObject page(Request request, User me, List<Post> posts, boolean stream) throws JSONException {
        double min = number(request.param("min"));
        double max = number(request.param("max"));
        List<Post> range = new ArrayList<>();
        for (int i = posts.size() - 1; i >= 0 && range.size() < PAGE; i--) {
            double id = posts.get(i).id;
            if (Double.isNaN(min) ? Double.isNaN(max) || id > max : id < min) {
                range.add(posts.get(i));
            }
        }
        JSONArray list = new JSONArray();
        int oldest = !range.isEmpty() ? Integer.MAX_VALUE : Double.isNaN(max) ? 0 : (int) max + 1;
        for (Post post : range) {
            list.put(stream ? streamJson(request.state(), post, me) : postJson(request.state(), post, me));
            oldest = Math.min(oldest, post.id);
        }
        boolean more = false;
        for (Post post : posts) {
            more |= post.id < oldest;
        }
        return StubServer.success().put("data", new JSONObject().put("more", more).put("post", list));
    }

    private static JSONObject postJson(ServerState state, Post post, User me) throws JSONException {
        User author = state.user(post.authorId);
        JSONObject json = new JSONObject()
                .put("p_id", post.id)
                .put("user_id", post.authorId)
                .put("nick", author.nick)
                .put("imgsrc", author.imgsrc())
                .put("p_text", Base64.getEncoder().encodeToString(post.text.getBytes(StandardCharsets.UTF_8)))
                .put("postType", post.type)
                .put("p_date", date(post.time))
                .put("numlikes", post.likes.size())
                .put("hasliked", post.likes.contains(me.id) ? 1 : 0)
                .put("numcomments", post.comments.size());
        if (post.extData != null) {
            json.put("extData", post.extData);
        }
        if (post.imgHash != null) {
            json.put("imgHash", post.imgHash);
        }
        return json;
    }

    private static JSONObject streamJson(ServerState state, Post post, User me) throws JSONException {
        return postJson(state, post, me)
                .put("s_id", post.id)
                .put("s_type", "pin")
                .put("pin_type", post.type)
                .put("s_text", JSONObject.NULL)
                .put("s_time", date(post.time))
                .put("meliked", post.likes.contains(me.id) ? 1 : 0);
    }

    /** The text and date of one post, after an edit. */
    static JSONObject singleEntry(Request request) throws JSONException {
        request.requireUser();
        Post post = post(request);
        if (post == null) {
            return StubServer.failure("Beitrag nicht gefunden");
        }
        return StubServer.success().put("entry", new JSONObject()
                .put("p_text", Base64.getEncoder().encodeToString(post.text.getBytes(StandardCharsets.UTF_8)))
                .put("p_date", date(post.time)));
    }

    /** Whether the user may post on the pinwall of id: the own (also a stream tab's name) or a friend's. */
    static JSONObject checkRights(Request request) throws JSONException {
        User me = request.requireUser();
        int wallId = request.intParam("id", me.id);
        return mayPost(request.state(), me, wallId) ? StubServer.success()
                : StubServer.failure("Der Nutzer gestattet keine Posts auf der Pinnwand.");
    }

    private static boolean mayPost(ServerState state, User me, int wallId) {
        return wallId == me.id || state.buddies(me.id).contains(state.user(wallId));
    }

    /** Fetches the page at url and reads its link preview: title, description, image, video. */
    static JSONObject urlDetails(Request request) throws JSONException {
        request.requireUser();
        JSONObject details = fetchDetails(request.param("url", "").trim());
        return details == null ? StubServer.failure("Seite nicht erreichbar") : StubServer.success().put("url", details.get("url"))
                .put("type", details.get("type")).put("image", details.get("image")).put("title", details.get("title"))
                .put("description", details.get("description")).put("embed", details.opt("embed"));
    }

    /** The preview of the page, as StreamItem reads extData (embed only with a video); null when the page can't be had. */
    private static JSONObject fetchDetails(String address) throws JSONException {
        String html;
        URI base;
        try {
            base = URI.create(address);
            URLConnection connection = new URL(address).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                in.transferTo(body);
            }
            html = body.toString(StandardCharsets.UTF_8);
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
        String video = meta(html, "og:video");
        String image = meta(html, "og:image");
        String title = meta(html, "og:title");
        if (title == null) {
            Matcher tag = Pattern.compile("(?is)<title>(.*?)</title>").matcher(html);
            title = tag.find() ? tag.group(1).trim() : "";
        }
        String description = meta(html, "og:description");
        if (description == null) {
            description = meta(html, "description");
        }
        return new JSONObject()
                .put("url", address)
                .put("type", video != null ? "embed" : "url")
                .put("image", image == null ? JSONObject.NULL : base.resolve(image).toString())
                .put("title", title)
                .put("description", description == null ? "" : description)
                .put("embed", video == null ? null : base.resolve(video).toString());
    }

    /** The content of the page's meta tag with this property or name, or null. */
    private static String meta(String html, String name) {
        Matcher tags = Pattern.compile("(?is)<meta\\s[^>]*>").matcher(html);
        while (tags.find()) {
            String tag = tags.group();
            if (name.equalsIgnoreCase(attribute(tag, "property")) || name.equalsIgnoreCase(attribute(tag, "name"))) {
                return attribute(tag, "content");
            }
        }
        return null;
    }

    private static String attribute(String tag, String name) {
        Matcher value = Pattern.compile("(?is)\\s" + name + "\\s*=\\s*\"([^\"]*)\"").matcher(tag);
        return value.find() ? value.group(1).replace("&amp;", "&").replace("&quot;", "\"") : null;
    }

    /**
     * PostDialogs' post: on the pinwall of id, or (stream, id -1) on the own one and in the stream;
     * content is Base64, a url becomes a link post, type image comes with the photo.
     */
    static JSONObject create(Request request) throws JSONException {
        User me = request.requireUser();
        boolean stream = request.path.startsWith("/android/stream/");
        int wallId = stream ? me.id : request.intParam("id", me.id);
        if (!mayPost(request.state(), me, wallId)) {
            return StubServer.failure("Der Nutzer gestattet keine Posts auf der Pinnwand.");
        }
        return add(request, me, wallId, request.param("content", ""), request.param("url"),
                stream || "1".equals(request.param("toTL")), "image".equals(request.param("type")));
    }

    /** Share2SunActivity: entry (Base64) with an optional url, or a photo, on the own pinwall (or uid's). */
    static JSONObject share(Request request) throws JSONException {
        User me = request.requireUser();
        int wallId = request.intParam("uid", me.id);
        if (!mayPost(request.state(), me, wallId)) {
            return StubServer.failure("Der Nutzer gestattet keine Posts auf der Pinnwand.");
        }
        return add(request, me, wallId, request.param("entry", ""), request.param("url"),
                "1".equals(request.param("tostream")), request.path.endsWith("ImageToPinwall"));
    }

    private static JSONObject add(Request request, User me, int wallId, String content, String url, boolean toStream, boolean photo)
            throws JSONException {
        ServerState state = request.state();
        Post post = new Post();
        post.wallId = wallId;
        post.authorId = me.id;
        post.text = new String(Base64.getMimeDecoder().decode(content), StandardCharsets.UTF_8);
        post.type = "text";
        if (photo) {
            if (request.file() == null) {
                return StubServer.failure("Kein Foto empfangen");
            }
            post.type = "picture";
            post.imgHash = UUID.randomUUID().toString().replace("-", "");
            state.files.put(PHOTO_URL + post.imgHash + ".jpg", request.file());
        } else if (url != null && !url.trim().isEmpty()) {
            post.extData = fetchDetails(url.trim());
            if (post.extData != null) {
                post.type = "external";
            }
        }
        if (post.text.trim().isEmpty() && !photo && post.extData == null) {
            return StubServer.failure("Kein Foto oder Text angegeben");
        }
        post.time = System.currentTimeMillis();
        post.inStream = toStream;
        post.id = state.nextPostId++;
        state.posts.add(post);
        return StubServer.success().put("id", post.id);
    }

    /** Likes the post, or takes the like back; the author hears of a like from another user. */
    static JSONObject like(Request request) throws JSONException {
        User me = request.requireUser();
        Post post = post(request);
        if (post == null) {
            return StubServer.failure("Beitrag nicht gefunden");
        }
        boolean liked = post.likes.add(me.id);
        if (!liked) {
            post.likes.remove(me.id);
        } else if (post.authorId != me.id) {
            request.state().notify(post.authorId, "pinentrylike", me.id, "Gefällt " + me.nick,
                    me.nick + " gefällt dein Pinwandeintrag", "{\"u\":\"" + post.wallId + "\"}", String.valueOf(post.id));
        }
        return StubServer.success()
                .put("btn", liked ? "mag ich nicht mehr" : "mag ich")
                .put("res", post.likes.size() + " mögen das")
                .put("num", post.likes.size());
    }

    static JSONObject likeComment(Request request) throws JSONException {
        User me = request.requireUser();
        Post.Comment comment = comment(request);
        if (comment == null) {
            return StubServer.failure("Kommentar nicht gefunden");
        }
        boolean liked = comment.likes.add(me.id);
        if (!liked) {
            comment.likes.remove(me.id);
        }
        return StubServer.success().put("btn", liked ? "mag ich nicht mehr" : "mag ich").put("cnt", comment.likes.size());
    }

    /**
     * The comments of the post id: the newest five; with min the sixteen before it; with
     * action=send the comment is stored and those newer than max come back.
     */
    static JSONObject comments(Request request) throws JSONException {
        User me = request.requireUser();
        Post post = post(request);
        if (post == null) {
            return StubServer.failure("Beitrag nicht gefunden");
        }
        List<Post.Comment> sent = new ArrayList<>();
        if ("send".equals(request.param("action"))) {
            Post.Comment comment = new Post.Comment();
            comment.id = request.state().nextCommentId++;
            comment.authorId = me.id;
            comment.text = request.param("comment", "").trim();
            comment.time = System.currentTimeMillis();
            post.comments.add(comment);
            double max = number(request.param("max"));
            for (Post.Comment other : post.comments) {
                if (other.id > max) {
                    sent.add(other);
                }
            }
        } else {
            double min = number(request.param("min"));
            int limit = Double.isNaN(min) ? FIRST_COMMENTS : MORE_COMMENTS;
            for (int i = post.comments.size() - 1; i >= 0 && sent.size() < limit; i--) {
                if (Double.isNaN(min) || post.comments.get(i).id < min) {
                    sent.add(post.comments.get(i));
                }
            }
        }
        JSONArray list = new JSONArray();
        for (Post.Comment comment : sent) {
            User author = request.state().user(comment.authorId);
            list.put(new JSONObject()
                    .put("c_id", comment.id)
                    .put("c_user", comment.authorId)
                    .put("picid", comment.authorId)
                    .put("nick", author.nick)
                    .put("gesch", author.gender)
                    .put("c_text", comment.text)
                    .put("c_date", date(comment.time))
                    .put("numlikes", comment.likes.size())
                    .put("hasliked", comment.likes.contains(me.id) ? 1 : 0));
        }
        return StubServer.success().put("comments", list);
    }

    /**
     * What the user may do with the post: its author edits and deletes it, others chat with the
     * author and report it; the pinwall's owner also deletes it there.
     */
    static JSONObject menu(Request request) throws JSONException {
        User me = request.requireUser();
        Post post = post(request);
        if (post == null) {
            return StubServer.failure("Beitrag nicht gefunden");
        }
        boolean stream = request.path.endsWith("stream");
        JSONObject menu = new JSONObject();
        if (post.authorId == me.id) {
            menu.put("edit", "Bearbeiten");
        } else {
            menu.put("chat", "Nachricht an " + request.state().user(post.authorId).nick);
            menu.put("report", "Melden");
        }
        if (post.authorId == me.id || (!stream && post.wallId == me.id)) {
            menu.put("delete", stream ? "Aus der Zeitleiste entfernen" : "Löschen");
        }
        return StubServer.success().put("menu", menu).put("uid", String.valueOf(post.authorId));
    }

    /** As for posts: the author edits and deletes, others chat and report; the post's author and wall owner delete. */
    static JSONObject commentMenu(Request request) throws JSONException {
        User me = request.requireUser();
        Post.Comment comment = comment(request);
        if (comment == null) {
            return StubServer.failure("Kommentar nicht gefunden");
        }
        JSONObject menu = new JSONObject();
        if (comment.authorId == me.id) {
            menu.put("edit", "Bearbeiten");
        } else {
            menu.put("chat", "Nachricht an " + request.state().user(comment.authorId).nick);
            menu.put("report", "Melden");
        }
        if (mayDelete(request.state(), me, comment)) {
            menu.put("delete", "Löschen");
        }
        return StubServer.success().put("menu", menu).put("uid", String.valueOf(comment.authorId));
    }

    /** The post's text for the editor, or with action=save the new text (its author only). */
    static JSONObject edit(Request request) throws JSONException {
        User me = request.requireUser();
        Post post = post(request);
        if (post == null || post.authorId != me.id) {
            return StubServer.failure("Du kannst diesen Beitrag nicht bearbeiten.");
        }
        if ("save".equals(request.param("action"))) {
            post.text = request.param("content", "");
            return StubServer.success();
        }
        return StubServer.success().put("content", post.text);
    }

    static JSONObject editComment(Request request) throws JSONException {
        User me = request.requireUser();
        Post.Comment comment = comment(request);
        if (comment == null || comment.authorId != me.id) {
            return StubServer.failure("Du kannst diesen Kommentar nicht bearbeiten.");
        }
        if ("save".equals(request.param("action"))) {
            comment.text = request.param("content", "");
            return StubServer.success();
        }
        return StubServer.success().put("content", comment.text);
    }

    /** Deletes the post (its author or the wall's owner); in the stream its author takes it out of the stream only. */
    static JSONObject delete(Request request) throws JSONException {
        User me = request.requireUser();
        Post post = post(request);
        boolean stream = request.path.startsWith("/android/stream/");
        if (post == null || !(post.authorId == me.id || (!stream && post.wallId == me.id))) {
            return StubServer.failure("Du kannst diesen Beitrag nicht löschen.");
        }
        if (stream) {
            post.inStream = false;
        } else {
            request.state().posts.remove(post);
        }
        return StubServer.success();
    }

    static JSONObject deleteComment(Request request) throws JSONException {
        User me = request.requireUser();
        Post.Comment comment = comment(request);
        if (comment == null || !mayDelete(request.state(), me, comment)) {
            return StubServer.failure("Du kannst diesen Kommentar nicht löschen.");
        }
        for (Post post : request.state().posts) {
            post.comments.remove(comment);
        }
        return StubServer.success();
    }

    private static boolean mayDelete(ServerState state, User me, Post.Comment comment) {
        for (Post post : state.posts) {
            if (post.comments.contains(comment)) {
                return comment.authorId == me.id || post.authorId == me.id || post.wallId == me.id;
            }
        }
        return false;
    }

    /** A report of a post (reportpinwall, reportstream) or comment (reportcomment), kept with it. */
    static JSONObject report(Request request) throws JSONException {
        User me = request.requireUser();
        int type = request.intParam("type", 0);
        if (type < 1) {
            return StubServer.failure("Kein Grund angegeben");
        }
        if (request.path.endsWith("comment")) {
            Post.Comment comment = comment(request);
            if (comment == null) {
                return StubServer.failure("Kommentar nicht gefunden");
            }
            comment.reports.add(new ServerState.Report(me.id, comment.authorId, type, request.param("detail", "")));
        } else {
            Post post = post(request);
            if (post == null) {
                return StubServer.failure("Beitrag nicht gefunden");
            }
            post.reports.add(new ServerState.Report(me.id, post.authorId, type, request.param("detail", "")));
        }
        return StubServer.success();
    }

    /** The user's friends (mutual friendship requests), for sharing to a chat. */
    static JSONObject friends(Request request) throws JSONException {
        User me = request.requireUser();
        JSONArray list = new JSONArray();
        for (User friend : request.state().buddies(me.id)) {
            list.put(new JSONObject().put("user_id", String.valueOf(friend.id)).put("nick", friend.nick));
        }
        return StubServer.success().put("list", list);
    }

    private static Post post(Request request) {
        double id = number(request.param("id"));
        for (Post post : request.state().posts) {
            if (post.id == id) {
                return post;
            }
        }
        return null;
    }

    private static Post.Comment comment(Request request) {
        double id = number(request.param("id"));
        for (Post post : request.state().posts) {
            for (Post.Comment comment : post.comments) {
                if (comment.id == id) {
                    return comment;
                }
            }
        }
        return null;
    }

    /** The number in the text ("12" or "12.0"), or NaN. */
    private static double number(String text) {
        try {
            return Double.parseDouble(text);
        } catch (NullPointerException | NumberFormatException e) {
            return Double.NaN;
        }
    }

    private static String date(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time));
    }
}
