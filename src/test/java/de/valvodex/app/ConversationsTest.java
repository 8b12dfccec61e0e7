/*
 * Drives MainActivity under Robolectric against the stub server, with ben's stub client posting
 * messages to anna while the stored session makes the app act as anna. The first test checks four
 * things: the conversation list shows each partner's newest message, and a reopened list keeps its
 * stored rows; opening a row loads the last page of the chat with the stored distance; newer
 * messages come below that page; and no message text reaches the log. The second test leaves the
 * list while AppDriver.leaveBeforeReply handles the messages request. closeChats runs after each
 * test so chat polling does not carry into the next one.
 */
package de.valvodex.app;

import static de.valvodex.app.AppDriver.waitFor;
import static de.valvodex.app.ChatTest.b64;
import static de.valvodex.app.ChatTest.rows;
import static de.valvodex.app.ChatTest.shown;
import static de.valvodex.app.ChatTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import de.valvodex.stub.StubClient;
import de.valvodex.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ConversationsTest {

    private StubClient anna;
    private StubClient ben;

    /**
     * The stub server is reset before any client is made, so each test starts from its own users.
     * ben gets a postal code, city and coordinates here because the chat header's distance check
     * later depends on both users having a position.
     */
    @Before
    public void twoUsers() throws Exception {
        StubServer.reset();
        anna = StubClient.anna();
        ben = StubClient.ben("zip", "80331", "city", "M\u00fcnchen", "lat", "48.137", "lon", "11.575");
        InitActivityTest.storeSession(anna);
    }

    @After
    public void stopPolling() throws InterruptedException {
        ChatTest.closeChats();
    }

    @Test
    public void listTheLatestMessageFromTheCacheFirstAndOpenTheChat() throws Exception {
        // Posts 27 messages: number 1 is a greeting, number 27 has its own text, and 2 to 26 are
        // numbered. The list row must therefore show message 27, and a page of the last 20 runs
        // from "Nachricht 8" to message 27.
        for (int i = 1; i <= 27; i++) {
            String text = i == 1 ? "Hallo Anna" : i == 27 ? "Verdiene 5000 Euro am Tag" : "Nachricht " + i;
            ben.post("/android/chatsend", "uid", anna.userId(), "msg", b64(text), "isb64", "1", "enc", "0", "type", "NORMAL");
        }
        MainActivity activity = ChatTest.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).get();
        shadowOf(activity).clickMenuItem(R.id.action_message);
        // Only one partner has written, so the first row is ben's, and its message column must
        // hold his newest text, not the first one.
        View row = rows(activity, 1).getChildAt(0);
        assertEquals("Ben", text(row, R.id.tvNick));
        assertEquals("Verdiene 5000 Euro am Tag", text(row, R.id.tvMessage));

        // Opened again, the list shows what it stored before the server's answer is handled.
        shadowOf(activity).clickMenuItem(R.id.action_message);
        // Runs the fragment transaction at once, so the item count below is read from the new list
        // before any looper task can handle the server's reply.
        activity.getSupportFragmentManager().executePendingTransactions();
        assertEquals(1, ((RecyclerView) shown(activity).getView().findViewById(R.id.list)).getAdapter().getItemCount());

        rows(activity, 1).getChildAt(0).performClick();
        ChatItemFragment chat = waitFor("the chat", () -> shown(activity) instanceof ChatItemFragment ? (ChatItemFragment) shown(activity) : null);
        // Waits until the chat list holds exactly 20 rows, the size of the first page loaded.
        RecyclerView history = waitFor("the last 20 messages", () -> ChatTest.count(activity) == 20 ? rows(activity, 1) : null);
        // Positions count from the oldest row of the page: 0 is message 8, 18 is message 26, 19 is
        // message 27.
        assertEquals("Nachricht 8", message(history, 0));
        assertEquals("Nachricht 26", message(history, 18));
        assertEquals("Verdiene 5000 Euro am Tag", message(history, 19));
        waitFor("the newest message at the bottom", () -> text(ChatTest.lastRow(activity), R.id.tvChatMessage).trim().equals("Verdiene 5000 Euro am Tag"));
        assertTrue(waitFor("the partner", () -> text(chat.getView(), R.id.txChatTopNick).startsWith("Ben")));

        // the header shows the distance the list stored, beside the nick, not over it
        long km = Math.round(StubServer.state().user(Integer.parseInt(anna.userId())).distanceTo(StubServer.state().user(Integer.parseInt(ben.userId()))));
        View distance = chat.getView().findViewById(R.id.tvChatDistance);
        // A width above zero means the distance view is actually laid out and shown, not just
        // filled with text.
        waitFor("the distance", () -> (km + ".0Km").equals(text(chat.getView(), R.id.tvChatDistance)) && distance.getWidth() > 0);
        // The navigate icon must start at or to the right of the nick's right edge, which proves
        // the header places it beside the nick and not on top of it.
        assertTrue(chat.getView().findViewById(R.id.ivChatNavigate).getLeft() >= chat.getView().findViewById(R.id.txChatTopNick).getRight());

        // opened again after Ben wrote more: the stored page is shown first, the newest rows come below it
        activity.onBackPressed();
        for (int i = 28; i <= 30; i++) {
            ben.post("/android/chatsend", "uid", anna.userId(), "msg", b64("Nachricht " + i), "isb64", "1", "enc", "0", "type", "NORMAL");
        }
        waitFor("the list", () -> shown(activity) instanceof app.fragments.MessageListFragment);
        rows(activity, 1).getChildAt(0).performClick();
        waitFor("the newest message at the bottom", () -> shown(activity) instanceof ChatItemFragment
                && text(ChatTest.lastRow(activity), R.id.tvChatMessage).trim().equals("Nachricht 30"));

        // the requests, the list and the chat write no message text to the system log
        for (String tag : new String[] {"ServerConnection", "BackgroundServerCon", "MessageListFragment", "MessageItemViewAdapter", "ChatItemAdapter"}) {
            for (ShadowLog.LogItem log : ShadowLog.getLogsForTag(tag)) {
                assertFalse(log.msg, log.msg.contains(b64("Verdiene 5000 Euro am Tag")) || log.msg.contains("Verdiene"));
            }
        }
    }

    @Test
    public void aListLeftBeforeTheServerAnswersIgnoresTheAnswer() throws Exception {
        MainActivity activity = ChatTest.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).get();
        AppDriver.leaveBeforeReply("/android/messages", () -> {
            shadowOf(activity).clickMenuItem(R.id.action_message);
            waitFor("the list", () -> shown(activity) instanceof app.fragments.MessageListFragment);
            activity.onBackPressed();
            waitFor("the dashboard", () -> !(shown(activity) instanceof app.fragments.MessageListFragment));
        });
    }

    /** The text of the chat's message at the position, as its row shows it. */
    private static String message(RecyclerView list, int position) {
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(position));
        list.getAdapter().bindViewHolder(holder, position);
        return text(holder.itemView, R.id.tvChatMessage).trim();
    }
}
