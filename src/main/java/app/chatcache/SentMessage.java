package app.chatcache;

/**
 * Marks a message read back from the sent table; it adds no fields.
 */
public class SentMessage extends ChatMessage
{

}
