/*
 * Concrete subclass of BaseConversation that adds no members of its own.
 */
package app.chat2;

import app.chatcache.BaseConversation;

public class DefaultConversation extends BaseConversation {
}
