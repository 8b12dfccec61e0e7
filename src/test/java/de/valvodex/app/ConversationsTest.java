package de.valvodex.app;

import static de.valvodex.app.AppDriver.waitFor;
import static de.valvodex.app.ChatTest.b64;
import static de.valvodex.app.ChatTest.rows;
import static de.valvodex.app.ChatTest.shown;
import static de.valvodex.app.ChatTest.text;
import static org.junit.Assert.assertEquals;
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

@RunWith(RobolectricTestRunner.class)
public class ConversationsTest {

    private StubClient anna;
    private StubClient ben;

    @Before
    public void twoUsers() throws Exception {
        StubServer.reset();
        anna = new StubClient();
        anna.signUp("anna@example.de", "geheim123", "nick", "Anna");
        ben = new StubClient();
        ben.signUp("ben@example.de", "geheim456", "nick", "Ben", "gender", "m");
        InitActivityTest.storeSession(anna);
    }

    @After
    public void stopPolling() throws InterruptedException {
        ChatTest.closeChats();
    }

    @Test
    public void listTheLatestMessageFromTheCacheFirstAndOpenTheChat() throws Exception {
        ben.post("/android/chatsend", "uid", anna.userId(), "msg", b64("Hallo Anna"), "isb64", "1", "enc", "0", "type", "NORMAL");
        MainActivity activity = ChatTest.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).get();
        shadowOf(activity).clickMenuItem(R.id.action_message);
        View row = rows(activity, 1).getChildAt(0);
        assertEquals("Ben", text(row, R.id.tvNick));
        assertEquals("Hallo Anna", text(row, R.id.tvMessage));

        // Opened again, the list shows what it stored before the server's answer is handled.
        shadowOf(activity).clickMenuItem(R.id.action_message);
        activity.getSupportFragmentManager().executePendingTransactions();
        assertEquals(1, ((RecyclerView) shown(activity).getView().findViewById(R.id.list)).getAdapter().getItemCount());

        rows(activity, 1).getChildAt(0).performClick();
        ChatItemFragment chat = waitFor("the chat", () -> shown(activity) instanceof ChatItemFragment ? (ChatItemFragment) shown(activity) : null);
        assertEquals("Hallo Anna", text(rows(activity, 1).getChildAt(0), R.id.tvChatMessage).trim());
        assertTrue(waitFor("the partner", () -> text(chat.getView(), R.id.txChatTopNick).startsWith("Ben")));
    }
}
