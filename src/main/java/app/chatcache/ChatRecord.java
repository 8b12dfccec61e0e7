package app.chatcache;

/**
 * Base for records kept in a chat cache table.
 */
public abstract class ChatRecord {
    /** Row id of the record, or null if it has none. */
    public Long rowId;
}
