/*
 * Holds one public static string that any class can read or replace.
 */
package app.chatcache;

public abstract class Defaults {
    public static String value;
}
