/*
 * Adds a profile-row callback to the chat-row one, so a single host implements both
 * onChatItemSelected and onProfileSelected.
 */
package app.listeners;

import profile.Profile;

/**
 * Told by the search results when a profile row is tapped. The results screen also lists chat
 * rows, so it takes those taps too.
 */
public interface ResultInteractionListener extends OnListFragmentInteractionListener {
    void onProfileSelected(Profile profile);
}
