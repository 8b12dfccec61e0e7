/*
 * Part of the stand-in for the app's server (see StubServer), for the tests and the start
 * command: the messenger (MessageListFragment, ChatItemFragment with its ChatManagerUI,
 * GroupChatDialog, and the sending of Share2SunActivity): messages between two users or in a
 * group, their read state, typing, and the files and voice messages sent, served back at the URLs
 * the app builds.
 */
package de.valvodex.stub;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class MessengerEndpoints {

    /** Messages a page of the history (chatinit, chatmore) holds. */
    private static final int PAGE = 20;
    /** How long a typing report counts; the app reports at most every 10 s while typing. */
    private static final long TYPING_MS = 15000;
    static final String FILE_URL = "https://www.datingapp.example/chat/getfile/";
    static final String PREVIEW_URL = "https://www.datingapp.example/chat/imagepreview/";
    static final String AUDIO_URL = "https://www.chatservice.example/internal/audio/%d/msg.mp4";
    static final String GROUP_IMAGE_URL = "https://static.example/images/user/groupchat/%s.jpg";

    private MessengerEndpoints() {
    }

    static void register() {
        StubServer.route("/android/messages", MessengerEndpoints::conversations);
        StubServer.route("/android/chatuser", MessengerEndpoints::partner);
        StubServer.route("/android/chatinit", request -> page(request, Long.MAX_VALUE));
        StubServer.route("/android/chatmore", request -> page(request, longParam(request, "last", Long.MAX_VALUE)));
        StubServer.route("/android/chatchecknew", MessengerEndpoints::checkNew);
        StubServer.route("/android/chatstatus/", MessengerEndpoints::status);
        StubServer.route("/android/chatsend", MessengerEndpoints::send);
        StubServer.route("/android/chatsendfile", MessengerEndpoints::sendFile);
        StubServer.route("/android/chatsendaudio", MessengerEndpoints::sendFile);
        StubServer.route("/android/selectUsers/", MessengerEndpoints::selectUsers);
        StubServer.route("/android/leavegroupchat", MessengerEndpoints::leave);
        StubServer.route("/android/groupchat/", MessengerEndpoints::groupChat);
    }

    /** The group with this id ("G_" before it or not) if the user is one of its members, else null. */
    static ServerState.Group group(Request request, String id, User member) {
        try {
            ServerState.Group group = request.state().groups.get(Integer.parseInt(id.trim().replaceFirst("^G_", "")));
            return group != null && group.members.contains(member.id) ? group : null;
        } catch (NumberFormatException | NullPointerException e) {
            return null;
        }
    }

    private static User user(Request request, String id) {
        try {
            return request.state().user(Integer.parseInt(id.trim()));
        } catch (NumberFormatException | NullPointerException e) {
            return null;
        }
    }

    private static long longParam(Request request, String name, long defaultValue) {
        try {
            return Long.parseLong(request.param(name, "").trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    private static String time(long millis) {
        return millis == 0 ? "null" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
    }

    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /** The user's last action in the messenger, at the latest the registration or the last log-in. */
    private static long lastAction(ServerState state, int userId) {
        return state.lastActions.getOrDefault(userId, 0L);
    }

    private static JSONObject failure(String message) throws JSONException {
        // Share2SunActivity's queue reads the reason from "error".
        return StubServer.failure(message).put("error", message);
    }

    /**
     * The messages of the conversation with uid (a user, or a group the user is in), oldest
     * first, or null when uid names neither.
     */
    private static List<ServerState.Message> conversation(Request request, User me, String uid) {
        ServerState.Group group = group(request, uid, me);
        User partner = group == null ? user(request, uid) : null;
        if (group == null && (partner == null || partner == me)) {
            return null;
        }
        List<ServerState.Message> result = new ArrayList<>();
        for (ServerState.Message message : request.state().messages) {
            if (group != null ? message.toId == group.id
                    : message.fromId == me.id && message.toId == partner.id || message.fromId == partner.id && message.toId == me.id) {
                result.add(message);
            }
        }
        return result;
    }

    /** Reading the conversation marks what the others sent as read. */
    private static void markRead(List<ServerState.Message> conversation, User me) {
        for (ServerState.Message message : conversation) {
            if (message.fromId != me.id && message.timeRead == 0) {
                message.timeRead = System.currentTimeMillis();
            }
        }
    }

    /**
     * A message as the viewer's app parses it (ChatMessageCache.parseMessageAndStore). In a group,
     * what the others sent (and the notes of type SYS) comes from the group to the viewer, as the
     * app keeps a chat between two ids; the sender's own messages carry its temporary id.
     */
    private static JSONObject json(ServerState state, ServerState.Message message, User viewer) throws JSONException {
        boolean own = message.fromId == viewer.id;
        boolean fromGroup = state.groups.containsKey(message.toId) && (!own || "SYS".equals(message.type));
        JSONObject json = new JSONObject()
                .put("mid", String.valueOf(message.id))
                .put("from", String.valueOf(fromGroup ? message.toId : message.fromId))
                .put("to", String.valueOf(fromGroup ? viewer.id : message.toId))
                .put("text", message.text)
                .put("enc", message.enc)
                .put("b64", message.base64 ? "1" : "0")
                .put("type", message.type)
                .put("time", time(message.timeSend));
        if (message.timeRead != 0) {
            json.put("read", time(message.timeRead));
        }
        if (own && message.tmp != 0) {
            json.put("tmp", String.valueOf(message.tmp));
        }
        return json;
    }

    private static ServerState.Message store(ServerState state, User from, int toId, String text, String type) {
        ServerState.Message message = new ServerState.Message(state.nextMessageId++, from.id, toId, text, System.currentTimeMillis());
        message.type = type;
        state.messages.add(message);
        return message;
    }

    private static String groupName(ServerState state, ServerState.Group group) {
        if (!group.name.isEmpty()) {
            return group.name;
        }
        StringBuilder nicks = new StringBuilder();
        for (int member : group.members) {
            nicks.append(nicks.length() == 0 ? "" : ", ").append(state.user(member).nick);
        }
        return nicks.toString();
    }

    private static String groupImage(ServerState.Group group) {
        return group.image.isEmpty() ? "" : String.format(GROUP_IMAGE_URL, group.image);
    }

    /** The conversations: the latest message with each user and in each group, newest first. */
    static JSONObject conversations(Request request) throws JSONException {
        User me = request.requireUser();
        ServerState state = request.state();
        state.lastActions.put(me.id, System.currentTimeMillis());
        Map<Integer, ServerState.Message> latest = new LinkedHashMap<>();
        for (ServerState.Message message : state.messages) {
            ServerState.Group group = state.groups.get(message.toId);
            if (group != null ? group.members.contains(me.id) : message.fromId == me.id || message.toId == me.id) {
                int key = group != null ? group.id : message.fromId == me.id ? message.toId : message.fromId;
                latest.remove(key);
                latest.put(key, message);
            }
        }
        List<Integer> keys = new ArrayList<>(latest.keySet());
        JSONArray chats = new JSONArray();
        for (int i = keys.size() - 1; i >= 0; i--) {
            ServerState.Message message = latest.get(keys.get(i));
            ServerState.Group group = state.groups.get(keys.get(i));
            JSONObject chat = new JSONObject()
                    .put("friend1", (group != null ? "G_" : "") + keys.get(i))
                    .put("direction", json(state, message, me).getString("from").equals(String.valueOf(me.id)) ? "out" : "in")
                    .put("mail_id", String.valueOf(message.id))
                    .put("message", message.text)
                    .put("time_read", time(message.timeRead))
                    .put("time_send", time(message.timeSend))
                    .put("enc", String.valueOf(message.enc))
                    .put("b64", message.base64 ? "1" : "0")
                    .put("type", message.type);
            if (group != null) {
                chat.put("picsrc", groupImage(group)).put("nick", groupName(state, group)).put("gesch", "").put("time_lastaction", "null");
            } else {
                User partner = state.user(keys.get(i));
                chat.put("picsrc", partner.imgsrc()).put("nick", partner.nick).put("gesch", partner.gender)
                        .put("time_lastaction", time(lastAction(state, partner.id)));
            }
            chats.put(chat);
        }
        return StubServer.success().put("messages", new JSONObject().put("cnt", chats.length()).put("chats", chats));
    }

    /**
     * The chat partner (param user) for the chat's header; a group gives its name and picture.
     * The marital status is a profile field the app's registration doesn't ask for, so users have
     * "keine Angabe" there.
     */
    static JSONObject partner(Request request) throws JSONException {
        User me = request.requireUser();
        ServerState state = request.state();
        ServerState.Group group = group(request, request.param("user"), me);
        if (group != null) {
            return StubServer.success().put("user_id", group.id).put("nick", groupName(state, group)).put("imgsrc", groupImage(group));
        }
        User user = user(request, request.param("user"));
        if (user == null) {
            return failure("Dieses Profil gibt es nicht");
        }
        JSONObject reply = StubServer.success()
                .put("user_id", user.id)
                .put("nick", user.nick)
                .put("gesch", user.gender)
                .put("dob", user.birthday.toString())
                .put("plz", user.zip)
                .put("city", user.city)
                .put("familienstand", "keine Angabe")
                .put("imgsrc", user.imgsrc())
                .put("time_lastaction", time(lastAction(state, user.id)));
        if (!Double.isNaN(me.distanceTo(user))) {
            reply.put("distance", Math.round(me.distanceTo(user)));
        }
        return reply;
    }

    /** The page of the conversation (param uid) before the message id before, oldest first. */
    static JSONObject page(Request request, long before) throws JSONException {
        User me = request.requireUser();
        request.state().lastActions.put(me.id, System.currentTimeMillis());
        List<ServerState.Message> conversation = conversation(request, me, request.param("uid"));
        if (conversation == null) {
            return failure("Diese Unterhaltung gibt es nicht");
        }
        List<ServerState.Message> older = new ArrayList<>();
        for (ServerState.Message message : conversation) {
            if (message.id < before) {
                older.add(message);
            }
        }
        markRead(conversation, me);
        JSONArray messages = new JSONArray();
        for (ServerState.Message message : older.subList(Math.max(0, older.size() - PAGE), older.size())) {
            messages.put(json(request.state(), message, me));
        }
        return StubServer.success().put("messages", messages);
    }

    /**
     * The poll: messages after last, the read times of the own messages listed in unread (a JSON
     * array of ids) that have been read since, and the partner's status: W while typing to the
     * user, else ACT, with the last action in status_extras (none for a group).
     */
    static JSONObject checkNew(Request request) throws JSONException {
        User me = request.requireUser();
        ServerState state = request.state();
        state.lastActions.put(me.id, System.currentTimeMillis());
        List<ServerState.Message> conversation = conversation(request, me, request.param("uid"));
        if (conversation == null) {
            return failure("Diese Unterhaltung gibt es nicht");
        }
        markRead(conversation, me);
        long last = longParam(request, "last", 0);
        JSONArray messages = new JSONArray();
        for (ServerState.Message message : conversation) {
            if (message.id > last) {
                messages.put(json(state, message, me));
            }
        }
        JSONArray asked = new JSONArray(request.param("unread", "[]"));
        JSONArray read = new JSONArray();
        for (ServerState.Message message : conversation) {
            for (int i = 0; i < asked.length(); i++) {
                if (asked.optLong(i) == message.id && message.fromId == me.id && message.timeRead != 0) {
                    read.put(new JSONObject().put("mid", String.valueOf(message.id)).put("read", time(message.timeRead)));
                }
            }
        }
        JSONObject reply = StubServer.success().put("messages", messages).put("unread", read);
        User partner = group(request, request.param("uid"), me) == null ? user(request, request.param("uid")) : null;
        if (partner != null) {
            long typing = state.typing.getOrDefault(partner.id, new HashMap<>()).getOrDefault(me.id, 0L);
            reply.put("status", System.currentTimeMillis() - typing < TYPING_MS ? "W" : "ACT")
                    .put("status_extras", time(lastAction(state, partner.id)));
        }
        return reply;
    }

    /** setwrite/<partner id>: the user is typing to the partner. */
    static JSONObject status(Request request) throws JSONException {
        User me = request.requireUser();
        ServerState state = request.state();
        String[] parts = request.tail().split("/");
        if (parts.length != 2 || !parts[0].equals("setwrite")) {
            return failure("Unbekannter Status");
        }
        state.lastActions.put(me.id, System.currentTimeMillis());
        state.typing.computeIfAbsent(me.id, id -> new HashMap<>()).put(Integer.parseInt(parts[1].replaceFirst("^G_", "")), System.currentTimeMillis());
        return StubServer.success();
    }

    /** The recipient (param uid: a user or a group of the sender), or null. */
    private static Integer recipient(Request request, User me) {
        ServerState.Group group = group(request, request.param("uid"), me);
        User user = group == null ? user(request, request.param("uid")) : null;
        return group != null ? Integer.valueOf(group.id) : user != null && user != me ? Integer.valueOf(user.id) : null;
    }

    /** A text (msg, enc, isb64, type, tmp) to uid; the reply holds the stored message. */
    static JSONObject send(Request request) throws JSONException {
        User me = request.requireUser();
        ServerState state = request.state();
        Integer to = recipient(request, me);
        if (to == null) {
            return failure("Diesen Empf\u00e4nger gibt es nicht");
        }
        String text = request.param("msg", "");
        if (text.trim().isEmpty()) {
            return failure("Die Nachricht ist leer");
        }
        ServerState.Message message = store(state, me, to, text, request.param("type", "NORMAL"));
        message.enc = request.intParam("enc", 0);
        message.base64 = "1".equals(request.param("isb64"));
        message.tmp = longParam(request, "tmp", 0);
        state.lastActions.put(me.id, System.currentTimeMillis());
        state.typing.getOrDefault(me.id, new HashMap<>()).remove(to);
        return StubServer.success().put("messages", new JSONArray().put(json(state, message, me)));
    }

    /**
     * A file, photo (chatsendfile) or voice message (chatsendaudio) to uid, tmp, enc 3 when the
     * file is encrypted. The file is served at getfile/<id> (a picture also at imagepreview/<id>)
     * and the message names it as the app's tags do; a voice message is served at AUDIO_URL and
     * its text is the id.
     */
    static JSONObject sendFile(Request request) throws JSONException {
        User me = request.requireUser();
        ServerState state = request.state();
        Integer to = recipient(request, me);
        if (to == null) {
            return failure("Diesen Empf\u00e4nger gibt es nicht");
        }
        FileStore.StoredFile file = request.file();
        if (file == null || file.data.length == 0) {
            return failure("Keine Datei empfangen");
        }
        int id = state.nextFileId++;
        ServerState.Message message;
        if (request.path.endsWith("audio")) {
            state.files.put(String.format(AUDIO_URL, id), file);
            message = store(state, me, to, String.valueOf(id), "AUDIO");
        } else if (file.type.startsWith("image/") || file.name.matches("(?i).+\\.(jpe?g|png|gif)")) {
            state.files.put(FILE_URL + id, file);
            state.files.put(PREVIEW_URL + id, file);
            message = store(state, me, to, "[image]" + id + "[/image]", "IMAGE");
        } else {
            state.files.put(FILE_URL + id, file);
            message = store(state, me, to, "[type]" + file.type + "[/type][file=" + file.name + "]" + id + "[/file]", "FILE");
        }
        message.enc = request.intParam("enc", 0) == 3 ? 3 : 0;
        message.tmp = longParam(request, "tmp", 0);
        state.lastActions.put(me.id, System.currentTimeMillis());
        return StubServer.success().put("messages", new JSONArray().put(json(state, message, me)));
    }

    /** Rows of a user list (GroupChatDialog); the member list adds the last action. */
    private static JSONArray list(ServerState state, List<User> users, boolean withLastAction) throws JSONException {
        JSONArray list = new JSONArray();
        for (User user : users) {
            JSONObject row = new JSONObject().put("user_id", user.id).put("nick", user.nick).put("picsrc", user.imgsrc()).put("gesch", user.gender);
            if (withLastAction) {
                row.put("time_lastaction", time(lastAction(state, user.id)));
            }
            list.put(row);
        }
        return list;
    }

    /** The users of the candidates that selected ("id|id|") names. */
    private static List<User> selected(Request request, List<User> candidates) {
        List<User> result = new ArrayList<>();
        for (String id : request.param("selected", "").split("\\|")) {
            User user = user(request, id);
            if (user != null && candidates.contains(user) && !result.contains(user)) {
                result.add(user);
            }
        }
        return result;
    }

    /**
     * newgroupchat (the friends; action=submit makes a group of the user and the selected ones),
     * addgroupchat/<id> (the friends not yet in the group; submit adds the selected ones) and
     * showgroupmembers/<id> (the members and the group's details).
     */
    static JSONObject selectUsers(Request request) throws JSONException {
        User me = request.requireUser();
        ServerState state = request.state();
        String[] parts = request.tail().split("/");
        boolean submit = "submit".equals(request.param("action"));
        List<User> friends = state.buddies(me.id);
        friends.sort((a, b) -> a.id - b.id);
        if (parts[0].equals("newgroupchat")) {
            if (!submit) {
                return StubServer.success().put("list", list(state, friends, false));
            }
            List<User> chosen = selected(request, friends);
            if (chosen.isEmpty()) {
                return failure("Bitte w\u00e4hle mindestens einen Nutzer");
            }
            ServerState.Group group = new ServerState.Group(state.nextGroupId++, me.id, System.currentTimeMillis());
            group.members.add(me.id);
            for (User user : chosen) {
                group.members.add(user.id);
            }
            state.groups.put(group.id, group);
            store(state, me, group.id, me.nick + " hat den Gruppenchat erstellt", "SYS");
            return StubServer.success().put("group", group.id);
        }
        ServerState.Group group = parts.length == 2 ? group(request, parts[1], me) : null;
        if (group == null) {
            return failure("NO MEMBER");
        }
        if (parts[0].equals("addgroupchat")) {
            List<User> candidates = new ArrayList<>();
            for (User friend : friends) {
                if (!group.members.contains(friend.id)) {
                    candidates.add(friend);
                }
            }
            if (!submit) {
                return StubServer.success().put("list", list(state, candidates, false));
            }
            for (User user : selected(request, candidates)) {
                group.members.add(user.id);
                store(state, me, group.id, me.nick + " hat " + user.nick + " hinzugef\u00fcgt", "SYS");
            }
            return StubServer.success();
        }
        if (!parts[0].equals("showgroupmembers")) {
            return null;
        }
        List<User> members = new ArrayList<>();
        for (int member : group.members) {
            members.add(state.user(member));
        }
        return StubServer.success().put("list", list(state, members, true)).put("details", new JSONObject()
                .put("multi_name", base64(groupName(state, group)))
                .put("description", group.description.isEmpty() ? "" : base64(group.description))
                .put("created", time(group.created))
                .put("nick", state.user(group.creatorId).nick)
                .put("groupimage", group.image));
    }

    /** Leaves the group (param group). */
    static JSONObject leave(Request request) throws JSONException {
        User me = request.requireUser();
        ServerState.Group group = group(request, request.param("group"), me);
        if (group == null) {
            return failure("Du bist kein Mitglied dieses Gruppenchats");
        }
        store(request.state(), me, group.id, me.nick + " hat den Gruppenchat verlassen", "SYS");
        group.members.remove(me.id);
        return StubServer.success().put("message", "Du hast den Gruppenchat verlassen");
    }

    /**
     * details/<id> (name and description Base64, picture), savedetails/<id> (name and desc,
     * Base64) and uploadtitleimage/<id> (the title picture).
     */
    static JSONObject groupChat(Request request) throws JSONException {
        User me = request.requireUser();
        String[] parts = request.tail().split("/");
        ServerState.Group group = parts.length == 2 ? group(request, parts[1], me) : null;
        if (group == null) {
            return failure("NO MEMBER");
        }
        switch (parts[0]) {
            case "details":
                return StubServer.success()
                        .put("multi_name", base64(group.name))
                        .put("description", base64(group.description))
                        .put("groupimage", group.image);
            case "savedetails":
                try {
                    group.name = new String(Base64.getMimeDecoder().decode(request.param("name", "")), StandardCharsets.UTF_8).trim();
                    group.description = new String(Base64.getMimeDecoder().decode(request.param("desc", "")), StandardCharsets.UTF_8).trim();
                } catch (IllegalArgumentException e) {
                    return failure("Name oder Beschreibung unlesbar");
                }
                return StubServer.success();
            case "uploadtitleimage":
                FileStore.StoredFile file = request.file();
                if (file == null || file.data.length == 0) {
                    return failure("Keine Datei empfangen");
                }
                group.image = String.valueOf(request.state().nextFileId++);
                request.state().files.put(String.format(GROUP_IMAGE_URL, group.image), file);
                return StubServer.success().put("groupimage", group.image);
            default:
                return null;
        }
    }
}
