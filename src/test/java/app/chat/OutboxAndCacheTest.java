package app.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import app.chatcache.ChatMessage;
import app.chatcache.ChatMessageCache;
import app.chatcache.SentMessage;
import app.chatcache.SentMessageCache;
import de.valvodex.app.AppDriver;
import de.valvodex.stub.ServerState;
import de.valvodex.stub.StubClient;
import de.valvodex.stub.StubServer;

import java.time.Duration;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The chat's stores: the outbox (SentMessageCache) and a chat's messages (ChatMessageCache). */
@RunWith(RobolectricTestRunner.class)
public class OutboxAndCacheTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private void storeSession(String userId, String session) {
        context.getSharedPreferences("de.valvodex.app.messenger.nova.shpref", Context.MODE_PRIVATE)
                .edit().putString("user_id", userId).putString("session", session).commit();
    }

    private static SentMessage text(long tmpId, String from, String to, String text) {
        SentMessage message = new SentMessage();
        message.tmpId = tmpId;
        message.rowId = tmpId;
        message.fromId = Long.parseLong(from);
        message.toId = Long.parseLong(to);
        message.text = Base64.getEncoder().encodeToString(text.getBytes());
        message.base64 = true;
        return message;
    }

    @After
    public void settle() {
        AppDriver.settle();
    }

    @Test
    public void theOutboxSendsItsOldestFirstAndAWaitingTextAsText() throws Exception {
        StubServer.reset();
        StubClient anna = StubClient.anna();
        StubClient ben = StubClient.ben();
        storeSession(anna.userId(), anna.session());

        // Left in the outbox by a send that didn't get through.
        SentMessageCache outbox = new SentMessageCache(context);
        outbox.insertRecord(text(1000, anna.userId(), ben.userId(), "Zuerst"));
        new ChatMessageSender(context).startMessageSending(text(2000, anna.userId(), ben.userId(), "Danach"));

        List<ServerState.Message> messages = StubServer.state().messages;
        long end = System.currentTimeMillis() + 10000;
        while ((messages.size() < 2 || outbox.getFirstSent() != null) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertEquals(2, messages.size());
        assertEquals("Zuerst", new String(Base64.getMimeDecoder().decode(messages.get(0).text)));
        assertEquals("Danach", new String(Base64.getMimeDecoder().decode(messages.get(1).text)));
        assertNull(outbox.getFirstSent());
    }

    @Test
    public void aConfirmationMergesIntoTheTemporaryRowWhichStaysOutOfThePaging() throws Exception {
        storeSession("100001", "s");
        ChatMessageCache chat = new ChatMessageCache(context, "100002");
        assertFalse(chat.parseMessage(new JSONObject("{mid:'41', from:'100002', to:'100001', text:'SGk=', enc:0, b64:'1', type:'NORMAL', time:'2024-05-01 09:00:00'}")).error);
        assertNotNull(chat.parseMessage(new JSONObject("{mid:'40', to:'100001', text:'SGk=', enc:0, type:'SYS'}")));
        chat.insertRecord(text(1714550000000L, "100001", "100002", "Hallo"));
        chat.insertRecord(text(1714550000000L, "100001", "100002", "Hallo"));
        chat.parseMessage(new JSONObject("{mid:'42', tmp:'1714550000000', from:'100001', to:'100002', text:'SGFsbG8=', enc:0, b64:'1', type:'NORMAL', time:'2024-05-01 10:00:00'}"));

        ChatMessageCache reopened = new ChatMessageCache(context, "100002");
        List<ChatMessage> stored = reopened.queryRecentMessages();
        assertEquals(2, stored.size());
        assertEquals(1714550000000L, (long) stored.get(1).rowId);
        assertNotNull(stored.get(1).sentTime);
        assertEquals(41, reopened.getMaxId());
    }
}
