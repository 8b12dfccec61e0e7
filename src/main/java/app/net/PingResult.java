/*
 * A plain mutable holder whose two public fields start at NOT_REACHED until a measured time is
 * written into them.
 */
package app.net;

/**
 * Times of one ServerConnection.ping in milliseconds: the name lookup and the socket connect.
 * A ping that was not answered (offline, lookup or connect failed) keeps NOT_REACHED, so it
 * counts as the slowest connection, e.g. connectTime < 1000 is false.
 */
public class PingResult {
    /**
     * Integer.MAX_VALUE, so a plain less-than comparison ranks an unanswered ping last with no
     * special case.
     */
    public static final int NOT_REACHED = Integer.MAX_VALUE;

    public int dnsTime = NOT_REACHED;
    public int connectTime = NOT_REACHED;
}
