/*
 * Part of the stand-in for the app's server (see StubServer), for the tests and the start
 * command: everything it stores, in memory; StubServer.reset() replaces it with an empty one.
 */
package de.valvodex.stub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

/** Areas keep their stores here; endpoints run one at a time, so plain collections do. */
public final class ServerState {

    /** One look at a profile (the visitors lists); seen once the visited user's list showed it. */
    public static final class Visit {
        public final int visitorId;
        public final int visitedId;
        public final long time;
        public boolean seen;

        public Visit(int visitorId, int visitedId, long time) {
            this.visitorId = visitorId;
            this.visitedId = visitedId;
            this.time = time;
        }
    }

    /**
     * One chat message; timeRead stays 0 until the receiver (in a group: another member) has read
     * it. toId is a user's id, or a group's (Group). type as the app names it (NORMAL, FILE,
     * IMAGE, AUDIO, SYS), enc its encryption (0, 2 text, 3 file), base64 whether the text is
     * Base64, tmp the sender's temporary id.
     */
    public static final class Message {
        public final int id;
        public final int fromId;
        public final int toId;
        public final String text;
        public final long timeSend;
        public long timeRead;
        public String type = "NORMAL";
        public int enc;
        public boolean base64;
        public long tmp;

        public Message(int id, int fromId, int toId, String text, long timeSend) {
            this.id = id;
            this.fromId = fromId;
            this.toId = toId;
            this.text = text;
            this.timeSend = timeSend;
        }
    }

    /** A group chat (ids from 101, below the user ids); its messages have its id as toId. */
    public static final class Group {
        public final int id;
        public final int creatorId;
        public final long created;
        public String name = "";
        public String description = "";
        /** The id of the title picture, served at MessengerEndpoints.groupImageUrl; "" for none. */
        public String image = "";
        public final Set<Integer> members = new LinkedHashSet<>();

        public Group(int id, int creatorId, long created) {
            this.id = id;
            this.creatorId = creatorId;
            this.created = created;
        }
    }

    /** One entry of a user's notifications (NotificationListFragment), made by notify. */
    public static final class Notification {
        public final int id;
        public final int userId;
        public final String type;
        public final int fromId;
        public final String title;
        public final String text;
        public final String extra;
        public final String elemId;
        public final long time;
        public boolean seen;

        Notification(int id, int userId, String type, int fromId, String title, String text, String extra, String elemId, long time) {
            this.id = id;
            this.userId = userId;
            this.type = type;
            this.fromId = fromId;
            this.title = title;
            this.text = text;
            this.extra = extra;
            this.elemId = elemId;
            this.time = time;
        }
    }

    /** A find-me request (FindmichActivity): answered with the end of the sharing, or 0 when refused. */
    public static final class FindMe {
        public final int requesterId;
        public final int targetId;
        public boolean answered;
        public long until;

        public FindMe(int requesterId, int targetId) {
            this.requesterId = requesterId;
            this.targetId = targetId;
        }
    }

    /** A report of a profile (type 1-3 as the app's report dialog numbers them). */
    public static final class Report {
        public final int reporterId;
        public final int reportedId;
        public final int type;
        public final String detail;

        public Report(int reporterId, int reportedId, int type, String detail) {
            this.reporterId = reporterId;
            this.reportedId = reportedId;
            this.type = type;
            this.detail = detail;
        }
    }

    public final FileStore files = new FileStore();
    final Map<String, Map<String, String>> clients = new HashMap<>();
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, Integer> sessions = new HashMap<>();
    public final List<Visit> visits = new ArrayList<>();
    /** Matching votes: voter id to (voted user id to yes). */
    public final Map<Integer, Map<Integer, Boolean>> votes = new HashMap<>();
    /** Matching filters (wdmksaveparam): user id to age1, age2, gender, kids, stature as saved. */
    public final Map<Integer, Map<String, String>> matchFilters = new HashMap<>();
    /** The profiles sent to each user's swipe screen since its wdmkinit, in order. */
    public final Map<Integer, List<Integer>> matchQueue = new HashMap<>();
    /** Interest categories (id to name) and interests (id to category id and name): interests.txt and what users added. */
    public final Map<String, String> interestCategories = new LinkedHashMap<>();
    public final Map<String, String[]> interests = new LinkedHashMap<>();
    /** Each user's interests: user id to interest ids. */
    public final Map<Integer, Set<String>> userInterests = new HashMap<>();
    public final List<Message> messages = new ArrayList<>();
    /**
     * Messenger (MessengerEndpoints): group chats by id, each user's last action (registration,
     * log-in, messenger) and typing: user id to (partner id to time).
     */
    public final Map<Integer, Group> groups = new LinkedHashMap<>();
    final Map<Integer, Long> lastActions = new HashMap<>();
    final Map<Integer, Map<Integer, Long>> typing = new HashMap<>();
    int nextMessageId = 1;
    int nextGroupId = 101;
    /** Friendship requests: user id to the ids it asked; asked both ways is a friendship. */
    public final Map<Integer, Set<Integer>> buddyRequests = new HashMap<>();
    /** User actions (wink, smile, compliment): sender id to (receiver id to action). */
    public final Map<Integer, Map<Integer, Integer>> userActions = new HashMap<>();
    /** Ignore lists: user id to the ids it ignores. */
    public final Map<Integer, Set<Integer>> ignored = new HashMap<>();
    public final List<Report> reports = new ArrayList<>();
    public final List<Notification> notifications = new ArrayList<>();
    public final List<FindMe> findMes = new ArrayList<>();
    /** The last position (latitude, longitude) each user's app sent as its location. */
    public final Map<Integer, double[]> positions = new HashMap<>();
    /** No-fake check: the code each user got to hold up in the photo, and the photo uploaded. */
    public final Map<Integer, String> nofakeCodes = new HashMap<>();
    public final Map<Integer, FileStore.StoredFile> nofakePhotos = new HashMap<>();
    /** Pinwall posts (PostEndpoints) with their comments, oldest first, and the next ids of both. */
    public final List<Post> posts = new ArrayList<>();
    int nextPostId = 1;
    int nextCommentId = 1;

    /** Facebook's side (a plain stand-in for its Graph API): the profile behind each access token. */
    public final Map<String, JSONObject> facebookProfiles = new HashMap<>();
    /** Paths whose replies are held back (StubServer.holdReplies). */
    final Set<String> heldPaths = new HashSet<>();
    /** The paths of the requests answered by an endpoint, in order (tests count repeated ones). */
    public final List<String> requests = new ArrayList<>();
    /** Paths whose requests fail with HTTP 500 (StubServer.failReplies). */
    final Set<String> failedPaths = new HashSet<>();
    /** Paths whose replies break off halfway (StubServer.cutReplies). */
    final Set<String> cutPaths = new HashSet<>();

    private int nextUserId = 100001;
    private int nextNotificationId = 1;
    int nextFileId = 1;
    String lastCaptcha;
    int latestVersionCode;
    String latestVersionName;

    /** Gives the user the next id and stores it. */
    public User add(User user) {
        user.id = nextUserId++;
        users.put(user.id, user);
        lastActions.put(user.id, System.currentTimeMillis());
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
        lastActions.put(user.id, System.currentTimeMillis());
        return hash;
    }

    public User sessionUser(String hash, String userId) {
        Integer id = hash == null ? null : sessions.get(hash);
        return id != null && String.valueOf(id).equals(userId) ? users.get(id) : null;
    }

    /** Records that the visitor looked at the profile (the profile endpoint calls this); the own doesn't count. */
    public void recordVisit(int visitorId, int visitedId) {
        if (visitorId != visitedId) {
            visits.add(new Visit(visitorId, visitedId, System.currentTimeMillis()));
        }
    }

    /**
     * Gives the user a notification of the type (the app's n_type: gps, gpsresponse, wdmk, wdmk_n,
     * nbuddy, nfadm, pinentrylike, others open the notification's page) about the other user
     * fromId (0: the operator). extra (JSON text, e.g. {"u":"<owner id>"} for pinentrylike) and
     * elemId (the element it is about) may be null. The endpoints of the events call this.
     */
    public Notification notify(int userId, String type, int fromId, String title, String text, String extra, String elemId) {
        Notification notification = new Notification(nextNotificationId++, userId, type, fromId, title, text, extra, elemId, System.currentTimeMillis());
        notifications.add(notification);
        return notification;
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

    /** The users this user asked for friendship and who asked this user. */
    public List<User> buddies(int userId) {
        List<User> result = new ArrayList<>();
        for (int other : buddyRequests.getOrDefault(userId, new HashSet<>())) {
            if (buddyRequests.getOrDefault(other, new HashSet<>()).contains(userId)) {
                result.add(users.get(other));
            }
        }
        return result;
    }

    /** Online: logged in with a session. */
    public boolean online(int userId) {
        return sessions.containsValue(userId);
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
