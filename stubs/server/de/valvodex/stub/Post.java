/*
 * Part of the stand-in for the app's server (see StubServer), for the tests and the start
 * command: a pinwall post, which its author may also share to the stream, with its likes,
 * comments and reports.
 */
package de.valvodex.stub;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public final class Post {

    /** A comment under a post. */
    public static final class Comment {
        public int id;
        public int authorId;
        public String text;
        public long time;
        public final Set<Integer> likes = new HashSet<>();
        public final List<ServerState.Report> reports = new ArrayList<>();
    }

    public int id;
    /** The user on whose pinwall it stands. */
    public int wallId;
    public int authorId;
    public String text;
    /** "text", "external" (a link, extData) or "picture" (imgHash). */
    public String type;
    public JSONObject extData;
    public String imgHash;
    public long time;
    /** Also shown in the stream; removing it from there leaves the post. */
    public boolean inStream;
    public final Set<Integer> likes = new HashSet<>();
    public final List<Comment> comments = new ArrayList<>();
    public final List<ServerState.Report> reports = new ArrayList<>();
}
