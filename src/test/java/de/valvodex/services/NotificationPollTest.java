/*
 * Tests the background poll that turns server news into notifications. Before each test StubServer
 * is reset, Anna and Ben are registered, and Anna's session is stored. pollShows runs the poll
 * job, then NotificationIntentService, then NotificationDisplayService, and reads the notification
 * posted under the given id: 1 for chats, 2 for visitors and 100 for other notifications in these
 * tests. Further tests cover the poll's timeout, the stored counters that keep old messages from
 * being reported again, how the job interval is chosen, the preference for each target and the
 * broadcast receivers.
 */
package de.valvodex.services;

import static de.valvodex.app.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;

import app.chat2.MessageCipher;
import app.chat2.NotificationPayload;
import app.chat2.NotificationUtil;
import app.chat2.SyncScheduler;
import app.chatcache.SentMessage;
import app.fragments.VisitorListFragment;
import app.chatcache.SentMessageCache;
import app.net.ServerConnection;
import app.net.ServerTask;
import de.valvodex.app.AppDriver;
import de.valvodex.app.ChatItemFragment;
import de.valvodex.app.InitActivityTest;
import de.valvodex.app.MainActivity;
import de.valvodex.app.R;
import de.valvodex.stub.ServerState;
import de.valvodex.stub.StubClient;
import de.valvodex.stub.StubServer;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NotificationPollTest {

    private Application app;
    /**
     * JobScheduler is read after every run to see whether and when the poll is scheduled again.
     */
    private JobScheduler jobs;
    private StubClient anna;
    private StubClient ben;

    @After
    public void settle() {
        AppDriver.settle();
    }

    @Before
    public void twoUsers() throws Exception {
        StubServer.reset();
        anna = StubClient.anna();
        ben = StubClient.ben();
        InitActivityTest.storeSession(anna);
        app = RuntimeEnvironment.getApplication();
        jobs = app.getSystemService(JobScheduler.class);
    }

    /**
     * User ids are numbers in the server state but strings on the clients.
     */
    private int id(StubClient user) {
        return Integer.parseInt(user.userId());
    }

    /** Sends a chat message as the app does and returns the id the server gave it. */
    private int write(StubClient from, StubClient to, String text) throws Exception {
        // With enc and isb64 both 0 the text is sent as is; the id the server assigned is the mid
        // of the reply's first message.
        return from.post("/android/chatsend", "uid", to.userId(), "msg", text, "type", "NORMAL", "enc", "0", "isb64", "0")
                .getJSONArray("messages").getJSONObject(0).getInt("mid");
    }

    /** Runs the scheduled poll and shows the one notification it hands on, as the system would. */
    private Notification pollShows(int notificationId) throws Exception {
        // Each step hands on to the next, so the job runs first, then the intent service, then the
        // display service that posts the notification read below.
        AppDriver.runJob(25874);
        AppDriver.startService(NotificationIntentService.class);
        AppDriver.startService(NotificationDisplayService.class);
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(notificationId);
    }

    @Test
    public void thePollFromBootShowsNewMessagesVisitorsAndNotificationsAndATapOpensThem() throws Exception {
        // The boot broadcast must schedule the poll, and idling lets its receiver run.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // The pending job with id 25874 must be backed by CheckNotificationJobService.
        assertEquals(CheckNotificationJobService.class.getName(), jobs.getPendingJob(25874).getService().getClassName());

        // An unsent message in the SentMessageCache outbox; the check at the outbox wait expects
        // the poll to deliver it.
        SentMessage unsent = new SentMessage();
        unsent.tmpId = unsent.rowId = System.currentTimeMillis();
        unsent.fromId = (long) id(anna);
        unsent.toId = (long) id(ben);
        unsent.text = "Bis gleich";
        new SentMessageCache(app).insertRecord(unsent);

        // encrypted with the key Anna stored for the chat with Ben, as the chat's key dialog does
        String key = "k3Y-\u00a7.x#_Qa9";
        // The key is stored under "encryption_" followed by Ben's id, the name the poll reads to
        // decrypt Ben's text.
        new ServerConnection(app).putString("encryption_" + ben.userId(), key);
        int message = ben.post("/android/chatsend", "uid", anna.userId(), "msg", new MessageCipher(key).encryptText("Hallo Anna", 1),
                "type", "NORMAL", "enc", "1", "isb64", "1").getJSONArray("messages").getJSONObject(0).getInt("mid");
        Notification chat = pollShows(1);
        assertEquals(NotificationUtil.getChannelId(), chat.getChannelId());
        // The text is shown decrypted and prefixed with the sender's nick.
        assertEquals("Ben: Hallo Anna", chat.extras.getString(Notification.EXTRA_TEXT));
        // last_msg is written during the poll, so the test waits until it is non-zero and then
        // expects it to equal the id of Ben's message.
        assertEquals(message, waitFor("the stored counter", () -> {
            int counter = new ServerConnection(app).getInt("last_msg", 0);
            return counter > 0 ? counter : null;
        }).intValue());
        // The poll schedules itself again when it finishes.
        assertNotNull("the poll schedules itself again", jobs.getPendingJob(25874));
        // The loop returns the first message from Anna to Ben that the server holds, or null so
        // that waitFor tries again.
        assertEquals("Bis gleich", waitFor("the outbox sent", () -> {
            for (ServerState.Message sent : StubServer.state().messages) {
                if (sent.fromId == id(anna) && sent.toId == id(ben)) return sent.text;
            }
            return null;
        }));

        assertTrue("Android 12+ refuses a PendingIntent without mutability", chat.contentIntent.isImmutable());
        // getSavedIntent gives the intent the PendingIntent wraps, so the tap can be replayed by
        // launching it.
        Intent tap = shadowOf(chat.contentIntent).getSavedIntent();
        MainActivity main = AppDriver.launch(MainActivity.class, tap);
        assertTrue(waitFor("the chat", () -> main.getSupportFragmentManager().findFragmentById(R.id.fragment_main)) instanceof ChatItemFragment);
        assertEquals(ben.userId(), tap.getStringExtra("value"));

        StubServer.state().recordVisit(id(ben), id(anna));
        // With one visitor the title is the singular form.
        Notification visitor = pollShows(2);
        assertEquals("ein neuer Profilbesucher", visitor.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("profile", shadowOf(visitor.contentIntent).getSavedIntent().getStringExtra("target"));

        // A third sender, so one poll reports messages from two users.
        StubClient carl = new StubClient();
        carl.signUp("carl@example.de", "geheim789", "nick", "Carl", "gender", "m");
        ben.post("/android/chatsend", "uid", anna.userId(), "msg", new MessageCipher(key).encryptText("Kommst du heute?", 2),
                "type", "NORMAL", "enc", "2", "isb64", "1");
        // Carl's text is only Base64-encoded, with enc 0 and isb64 1, while Ben's uses enc 2.
        carl.post("/android/chatsend", "uid", anna.userId(), "msg", Base64.getEncoder().encodeToString("Hallo!".getBytes(StandardCharsets.UTF_8)),
                "type", "NORMAL", "enc", "0", "isb64", "1");
        String fromBoth = pollShows(1).extras.getString(Notification.EXTRA_TEXT);
        // With two new messages the text lists both senders, each preview ending in an ellipsis.
        assertTrue(fromBoth, fromBoth.contains("Ben: Kommst du heute...") && fromBoth.contains("Carl: Hallo!..."));
        StubServer.state().recordVisit(id(carl), id(anna));
        Notification visitors = pollShows(2);
        // The count is two: Ben's earlier visit and Carl's new one.
        assertEquals("2 neue Profilbesucher", visitors.extras.getString(Notification.EXTRA_TITLE));
        MainActivity list = AppDriver.launch(MainActivity.class, shadowOf(visitors.contentIntent).getSavedIntent());
        waitFor("the visitors", () -> list.getSupportFragmentManager().findFragmentById(R.id.fragment_main) instanceof VisitorListFragment);

        // The server notification has the type "nbuddy" and comes from Ben; the last two fields
        // are null.
        StubServer.state().notify(id(anna), "nbuddy", id(ben), "Freundschaftsanfrage", "Ben möchte dein Freund sein", null, null);
        Notification notify = pollShows(100);
        assertEquals("Ben möchte dein Freund sein", notify.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("notify", shadowOf(notify.contentIntent).getSavedIntent().getStringExtra("target"));
    }

    @Test
    public void aPollWithoutAnswerIsAbortedByItsTimerAndRunsAgainInTwoMinutes() throws Exception {
        // The job must be pending before runJob can run it.
        SyncScheduler.scheduleDefaultJob(app);
        // holdReplies leaves the poll's request unanswered, so only ServerTask's timer can end it.
        StubServer.holdReplies("/android/background");
        AppDriver.runJob(25874);
        // ServerTask's 120 s timer runs on the main looper's clock, here the test's thread.
        waitFor("the poll again in two minutes", () -> {
            // Each try moves the main looper's clock on 120 s, letting the timer fire; the poll
            // then counts as rescheduled once its minimum latency is 2 × 60000 = 120000 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
            JobInfo job = jobs.getPendingJob(25874);
            return job != null && job.getMinLatencyMillis() == 2 * 60000L;
        });
        // Releasing the held replies lets the stalled request finish before settle runs.
        StubServer.releaseReplies();
    }

    private JSONObject pollAsTheJobDoes() {
        // The reply is handed from the main-looper handler to the waiting test through this
        // reference.
        AtomicReference<JSONObject> reply = new AtomicReference<>();
        ServerTask task = new ServerTask(app);
        // The standard params include the stored counters, so this request asks for only what is
        // newer, as the job's own request does.
        task.addStandardParams();
        task.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                reply.set((JSONObject) msg.obj);
            }
        });
        task.execute();
        return waitFor("the poll's reply", reply::get);
    }

    @Test
    public void theStoredCountersMakeThePollReportOnlyWhatIsNewer() throws Exception {
        SyncScheduler.scheduleDefaultJob(app);
        int first = write(ben, anna, "Erste");
        pollShows(1);
        // After one full poll last_msg must equal the first message's id.
        waitFor("the stored counter", () -> new ServerConnection(app).getInt("last_msg", 0) == first);

        JSONObject nothingNew = pollAsTheJobDoes();
        // With the counter at the first message, the server sends no messages, yet
        // notification_message still names the newest id.
        assertEquals(0, nothingNew.getJSONArray("messages").length());
        assertEquals(first, nothingNew.getInt("notification_message"));

        int second = write(ben, anna, "Zweite");
        JSONObject next = pollAsTheJobDoes();
        assertEquals(1, next.getJSONArray("messages").length());
        assertEquals("Zweite", next.getJSONArray("messages").getJSONObject(0).getString("message"));
        // A newer message is the only one sent, and notification_message moves on to its id.
        assertEquals(second, next.getInt("notification_message"));
    }

    private long intervalFor(String frequency, long lastActivity) {
        // commit rather than apply, so the value is written before scheduleDefaultJob reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("sync_frequency", frequency).commit();
        new ServerConnection(app).putLong("date_last_activity", lastActivity);
        SyncScheduler.scheduleDefaultJob(app);
        // Scheduling again replaces the pending job, and its minimum latency is the interval that
        // was chosen.
        return jobs.getPendingJob(25874).getMinLatencyMillis();
    }

    @Test
    public void theIntervalComesFromSyncFrequencyOrFromTheTimeSinceTheLastActivity() {
        long now = System.currentTimeMillis();
        // "30" gives 30 × 60000 = 1800000 ms. "-1" gives 15 s one minute after the last activity
        // and an hour when the last activity is 0. "-2" gives 20 minutes three hours after it. A
        // value that is not a number gives 15 minutes.
        assertEquals(30 * 60000L, intervalFor("30", now));
        assertEquals(15000L, intervalFor("-1", now - 60000L));
        assertEquals(60 * 60000L, intervalFor("-1", 0));
        assertEquals(20 * 60000L, intervalFor("-2", now - 3 * 3600000L));
        assertEquals(15 * 60000L, intervalFor("stündlich", now));
    }

    @Test
    public void eachTargetIsShownUnlessItsPreferenceIsOff() {
        // Each target is paired with the preference that switches it off.
        String[][] targets = {{"chat", "notifications_new_messages"}, {"messagelist", "notifications_new_messages"},
                {"gps", "notifications_new_messages"}, {"notify", "notifications_new_event"},
                {"wdmk", "notifications_new_event"}, {"profile", "notifications_new_visitor"}, {"visitors", "notifications_new_visitor"}};
        for (String[] target : targets) {
            NotificationPayload payload = new NotificationPayload();
            // A new String object with the same text makes shouldShow compare targets by content,
            // not by reference.
            payload.target = new String(target[0]); // equal text, another object
            assertTrue(target[0], NotificationUtil.shouldShow(app, payload));
            PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(target[1], false).commit();
            assertFalse(target[0], NotificationUtil.shouldShow(app, payload));
            // The preference is turned back on so that later targets sharing it start out shown.
            PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(target[1], true).commit();
        }
    }

    @Test
    public void theReceiversHandOnWhatTheirIntentsCarry() {
        // An explicit broadcast to the display receiver, whose extras become notification 100 once
        // the service runs.
        app.sendBroadcast(new Intent(app, NotificationDisplayReceiver.class)
                .putExtra("title", "Neu").putExtra("text", "Ben hat dir gewunken").putExtra("target", "notify").putExtra("notifId", 100));
        AppDriver.startService(NotificationDisplayService.class);
        assertNotNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(100));

        // setPackage limits this implicit broadcast to the app's own receivers.
        app.sendBroadcast(new Intent("de.valvodex.app.ACTION_DELETE_NOTIFICATION").setPackage(app.getPackageName()));
        AppDriver.startService(NotificationIntentService.class);
        // The receiver holds a wake lock, so the test waits until it is released.
        waitFor("the receiver's wake lock released", () -> !ShadowPowerManager.getLatestWakeLock().isHeld());
        // Runs the delete intent through onHandleIntent directly, without starting the service.
        new NotificationIntentService().onHandleIntent(NotificationIntentService.createDeleteIntent(app));

        app.sendBroadcast(new Intent(app, NotificationDismissedReceiver.class).putExtra("de.valvodex.app.notificationId", 100));
        shadowOf(Looper.getMainLooper()).idle();
        // The dismissed receiver reports the id it was given in a toast.
        assertEquals("NotificationID: 100", ShadowToast.getTextOfLatestToast());
    }
}
