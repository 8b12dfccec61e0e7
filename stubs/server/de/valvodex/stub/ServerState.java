/*
 * Part of the stand-in for the app's server (see StubServer), for the tests and the start
 * command: everything it stores, in memory; StubServer.reset() replaces it with an empty one.
 */
package de.valvodex.stub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Areas keep their stores here; endpoints run one at a time, so plain collections do. */
public final class ServerState {

    /** One look at a profile (the visitors lists). */
    public static final class Visit {
        public final int visitorId;
        public final int visitedId;
        public final long time;

        public Visit(int visitorId, int visitedId, long time) {
            this.visitorId = visitorId;
            this.visitedId = visitedId;
            this.time = time;
        }
    }

    /** One chat message; timeRead stays 0 until the receiver has read it. */
    public static final class Message {
        public final int id;
        public final int fromId;
        public final int toId;
        public final String text;
        public final long timeSend;
        public long timeRead;

        public Message(int id, int fromId, int toId, String text, long timeSend) {
            this.id = id;
            this.fromId = fromId;
            this.toId = toId;
            this.text = text;
            this.timeSend = timeSend;
        }
    }

    public final FileStore files = new FileStore();
    final Map<String, Map<String, String>> clients = new HashMap<>();
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, Integer> sessions = new HashMap<>();
    public final List<Visit> visits = new ArrayList<>();
    /** Matching votes: voter id to (voted user id to yes). */
    public final Map<Integer, Map<Integer, Boolean>> votes = new HashMap<>();
    public final List<Message> messages = new ArrayList<>();

    private int nextUserId = 100001;
    int nextFileId = 1;
    String lastCaptcha;
    int latestVersionCode;
    String latestVersionName;

    /** Gives the user the next id and stores it. */
    public User add(User user) {
        user.id = nextUserId++;
        users.put(user.id, user);
        return user;
    }

    public User user(int id) {
        return users.get(id);
    }

    /** All users, in the order they registered. */
    public List<User> users() {
        return new ArrayList<>(users.values());
    }

    /** The user with this e-mail address or nick, ignoring case, or null. */
    public User userByLogin(String login) {
        for (User user : users.values()) {
            if (user.email.equalsIgnoreCase(login) || user.nick.equalsIgnoreCase(login)) {
                return user;
            }
        }
        return null;
    }

    /** Opens a session for the user and returns its hash, which the app sends back as h. */
    public String newSession(User user) {
        String hash = UUID.randomUUID().toString().replace("-", "");
        sessions.put(hash, user.id);
        return hash;
    }

    public User sessionUser(String hash, String userId) {
        Integer id = hash == null ? null : sessions.get(hash);
        return id != null && String.valueOf(id).equals(userId) ? users.get(id) : null;
    }

    /** The users who voted yes for this user and got a yes from this user. */
    public List<User> matches(int userId) {
        List<User> result = new ArrayList<>();
        for (Map.Entry<Integer, Boolean> vote : votes.getOrDefault(userId, new HashMap<>()).entrySet()) {
            if (vote.getValue() && votes.getOrDefault(vote.getKey(), new HashMap<>()).getOrDefault(userId, false)) {
                result.add(users.get(vote.getKey()));
            }
        }
        return result;
    }

    public int unreadMessages(int userId) {
        int count = 0;
        for (Message message : messages) {
            if (message.toId == userId && message.timeRead == 0) {
                count++;
            }
        }
        return count;
    }
}
