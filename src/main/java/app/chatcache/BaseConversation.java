package app.chatcache;

/**
 * Base of the conversation controllers. It has no members: DefaultConversation is its only
 * kind, and nothing is called on it.
 */
public abstract class BaseConversation {
}
