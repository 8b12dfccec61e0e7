package app.chatcache;

/**
 * Marks a message read back from the sent table.
 */
public class SentMessage extends ChatMessage
{
    public int sendState;

}
