/*
 * Drives the start screen through timeouts, a missing network and an update prompt against
 * StubServer, whose replies can be held and released per path. Each test resets the server before
 * it runs and settles the app afterwards. The main looper's clock only moves when a test calls
 * idleFor, so timers fire exactly when a test advances it. Starting an activity here only records
 * the intent, so the timeout tests capture that intent and build the screen themselves. Dialogs
 * are found by their title, and their buttons are clicked to check which screen the app opens
 * next.
 */
package de.valvodex.app;

import static de.valvodex.app.AppDriver.started;
import static de.valvodex.app.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import de.valvodex.stub.StubClient;
import de.valvodex.stub.StubServer;

import java.net.InetAddress;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The start when the server does not answer in time, is out of reach, or offers a new version. */
@RunWith(RobolectricTestRunner.class)
public class ServerUnreachableTest {

    @After
    public void settle() {
        AppDriver.settle();
    }

    @Before
    public void server() {
        // Every test starts from a fresh server state, because single tests hold replies or set a
        // latest version.
        StubServer.reset();
    }

    private static AlertDialog dialog(String title) {
        // The lambda returns null until the latest alert dialog carries the wanted title, so an
        // older dialog with another title never matches and waitFor keeps asking.
        return waitFor("the dialog " + title, () -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && title.equals(shadowOf(dialog).getTitle().toString()) ? dialog : null;
        });
    }

    @Test
    public void slowServerOpensTheCountdownWhichLeadsBackToTheStart() throws Exception {
        // Holding the check path leaves the first request unanswered, so only the timer can move
        // the start on.
        StubServer.holdReplies("/android/check");
        AppDriver.launch(InitActivity.class, null);

        // ServerConnection's 60 s timer runs on the main looper's clock, here on the test's thread;
        // it pings, when the JVM's resolver (unlike Android's) can't read the hosts file any more,
        // so the ping host's name is looked up before (the JVM keeps it for 30 s).
        InetAddress.getByName("www.google.com");
        // Each pass advances the clock a full 60 seconds and then reads the next recorded start. A
        // null result keeps the loop going until the timeout screen has been requested.
        Intent timeout = waitFor("the timeout screen", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
            return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        });
        assertEquals(TimeoutActivity.class.getName(), timeout.getComponent().getClassName());
        // Along with the timeout screen, the error dialog must show the status that the aborted
        // request reports.
        assertEquals("Keine Internetverbindung! HTTP 0", shadowOf(dialog("Fehler")).getMessage().toString());
        // The timer aborted the request: its own error follows, and no late answer goes on to the login.
        started(TimeoutActivity.class);
        // Releasing the reply now lets the held answer arrive after the abort. The null check
        // below proves that this late answer starts nothing more.
        StubServer.releaseReplies();
        AppDriver.settle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // The screen is built from the captured intent because the recorded start does not create
        // it. After 30 seconds the timer reads 1:30, so the countdown begins at 2:00.
        ActivityController<TimeoutActivity> screen = Robolectric.buildActivity(TimeoutActivity.class, timeout).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals("1:30", ((TextView) screen.get().findViewById(R.id.tvTimeoutTimer)).getText().toString());
        // turned: the countdown starts again, and only the new screen's counts down
        screen.recreate();
        // After recreation the old views are gone, so the button and the timer are read from the
        // new instance.
        TimeoutActivity countdown = screen.get();
        Button next = countdown.findViewById(R.id.btnTimeoutNext);
        TextView timer = countdown.findViewById(R.id.tvTimeoutTimer);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // This is 10 seconds after the restart: 120 s minus 10 s gives 1:50. That proves the count
        // began again rather than going on from 1:30.
        assertEquals("1:50", timer.getText().toString());
        assertFalse(next.isEnabled());
        // Two more minutes go past the remaining 110 seconds. The timer stops at 0:00 instead of
        // going negative, and the button becomes enabled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertEquals("0:00", timer.getText().toString());
        assertTrue(next.isEnabled());
        next.performClick();
        started(InitActivity.class);
    }

    @Test
    public void onlyTheRequestStillRunningTimesOut() throws Exception {
        // A stored session makes the start go on to the session check, whose path is held here.
        InitActivityTest.storeSession(StubClient.anna());
        StubServer.holdReplies("/android/chksession");
        InitActivity init = AppDriver.launch(InitActivity.class, null);
        TextView status = init.findViewById(R.id.txtConnectionstatus);
        // Waiting for the session-check status means the earlier check request has already been
        // answered. Only the held request is still running when the clock jumps.
        waitFor("the server check", () -> init.getString(R.string.status_init_chkses).equals(status.getText().toString()));

        // This is the same name lookup as in the first test, done for the ping that the timer
        // makes.
        InetAddress.getByName("www.google.com");
        waitFor("the timeout screen", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
            return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        });
        // the server check had its answer: its timer does not report a timeout
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Releases the held reply so the pending request can end before the after-test settle.
        StubServer.releaseReplies();
    }

    @Test
    public void withoutNetworkTheOfflineModeOpensTheMainScreenForAStoredSession() throws Exception {
        StubClient anna = new StubClient();
        anna.signUp("anna@example.de", "geheim123");
        InitActivityTest.storeSession(anna);
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see no connection at all.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        AppDriver.launch(InitActivity.class, null);
        AlertDialog offline = dialog("Fehler");
        assertTrue(shadowOf(offline).getMessage().toString().startsWith("Keine Internetverbindung!"));

        // The negative button chooses to go on offline, which for a stored session opens the main
        // screen.
        offline.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        started(MainActivity.class);
    }

    @Test
    public void newVersionIsOfferedAndCancellingGoesOnToTheMainScreen() throws Exception {
        // The server now announces a newer version, which the start offers in a dialog before
        // going on.
        StubServer.setLatestVersion(2, "2.0");
        StubClient anna = new StubClient();
        anna.signUp("anna@example.de", "geheim123");
        InitActivityTest.storeSession(anna);

        AppDriver.launch(InitActivity.class, null);
        AlertDialog update = dialog("Neue Version verf\u00fcgbar");
        assertTrue(shadowOf(update).getMessage().toString().startsWith("Version 2.0 ist nun verf\u00fcgbar"));

        // Declining the update still leads to the main screen with the stored session.
        update.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        started(MainActivity.class);
    }
}
