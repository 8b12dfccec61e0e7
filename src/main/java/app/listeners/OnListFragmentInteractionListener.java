/*
 * The callback through which a message list passes the ChatMessage of a tapped row to its host.
 */
package app.listeners;

import app.chatcache.ChatMessage;

/**
 * Told by the message lists when a row is tapped.
 */
public interface OnListFragmentInteractionListener {
    void onChatItemSelected(ChatMessage item);
}
