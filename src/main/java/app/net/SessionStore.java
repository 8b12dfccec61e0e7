/*
 * Holds the session cookie in one static field shared by all requests.
 */
package app.net;

public class SessionStore {
    public static String sessionCookie;
}
