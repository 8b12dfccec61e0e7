package de.valvodex.app;

import static de.valvodex.app.AppDriver.started;
import static de.valvodex.app.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
        StubServer.reset();
    }

    private static AlertDialog dialog(String title) {
        return waitFor("the dialog " + title, () -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && title.equals(shadowOf(dialog).getTitle().toString()) ? dialog : null;
        });
    }

    @Test
    public void slowServerOpensTheCountdownWhichLeadsBackToTheStart() throws Exception {
        StubServer.holdReplies("/android/check");
        AppDriver.launch(InitActivity.class, null);

        // ServerConnection's 60 s timer runs on the main looper's clock. handleTimeout interrupts
        // the thread it runs on, which is the test's here, so the flag is cleared again; and it
        // pings after that, when the JVM's resolver (unlike Android's) can't read the hosts file
        // any more, so the ping host's name is looked up before (the JVM keeps it for 30 s).
        InetAddress.getByName("www.google.com");
        Intent timeout = waitFor("the timeout screen", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
            Thread.interrupted();
            return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        });
        assertEquals(TimeoutActivity.class.getName(), timeout.getComponent().getClassName());
        assertEquals("Keine Internetverbindung! HTTP 0", shadowOf(dialog("Fehler")).getMessage().toString());
        // The late answer still arrives, and InitActivity goes on to the login.
        StubServer.releaseReplies();
        started(LoginActivity.class);

        TimeoutActivity countdown = AppDriver.launch(TimeoutActivity.class, timeout);
        Button next = countdown.findViewById(R.id.btnTimeoutNext);
        TextView timer = countdown.findViewById(R.id.tvTimeoutTimer);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals("1:30", timer.getText().toString());
        assertFalse(next.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertEquals("0:00", timer.getText().toString());
        assertTrue(next.isEnabled());
        next.performClick();
        started(InitActivity.class);
    }

    @Test
    public void withoutNetworkTheOfflineModeOpensTheMainScreenForAStoredSession() throws Exception {
        StubClient anna = new StubClient();
        anna.signUp("anna@example.de", "geheim123");
        InitActivityTest.storeSession(anna);
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);

        AppDriver.launch(InitActivity.class, null);
        AlertDialog offline = dialog("Fehler");
        assertTrue(shadowOf(offline).getMessage().toString().startsWith("Keine Internetverbindung!"));

        offline.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        started(MainActivity.class);
    }

    @Test
    public void newVersionIsOfferedAndCancellingGoesOnToTheMainScreen() throws Exception {
        StubServer.setLatestVersion(2, "2.0");
        StubClient anna = new StubClient();
        anna.signUp("anna@example.de", "geheim123");
        InitActivityTest.storeSession(anna);

        AppDriver.launch(InitActivity.class, null);
        AlertDialog update = dialog("Neue Version verf\u00fcgbar");
        assertTrue(shadowOf(update).getMessage().toString().startsWith("Version 2.0 ist nun verf\u00fcgbar"));

        update.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        started(MainActivity.class);
    }
}
