/*
 * Runs the start screen under Robolectric and checks where it routes: a stored session leads to
 * the dashboard, a failed session check leads to an offline dialog that still reaches the
 * dashboard, and no session leads to the login screen. Every test starts from a freshly reset stub
 * server and ends with AppDriver.settle. storeSession writes the preferences file and keys that
 * the app reads, and the other test classes call it to start already logged in.
 */
package de.valvodex.app;

import static de.valvodex.app.AppDriver.follow;
import static de.valvodex.app.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.valvodex.stub.StubClient;
import de.valvodex.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class InitActivityTest {

    @After
    public void settle() {
        AppDriver.settle();
    }

    @Before
    public void server() {
        // Resetting before each test keeps users, sessions and reply failures from one test out of
        // the next.
        StubServer.reset();
    }

    /** Stores a session as LoginActivity does. */
    public static void storeSession(StubClient user) {
        // commit() writes synchronously, unlike apply(), so the session is on disk before the
        // activity launched next reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("de.valvodex.app.messenger.nova.shpref", Context.MODE_PRIVATE)
                .edit().putString("user_id", user.userId()).putString("session", user.session()).commit();
    }

    @Test
    public void storedSessionReachesTheDashboardOfTheUser() throws Exception {
        StubClient anna = StubClient.anna();
        // Ben is only registered on the server and never logged in; with both users present, the
        // newest row is expected to hold exactly one child.
        StubClient.ben();
        storeSession(anna);

        AppDriver.launch(InitActivity.class, null);
        MainActivity main = follow(MainActivity.class);

        // The lambda yields the row only once it has children, so the wait ends when the
        // dashboard's data has arrived, not when the empty layout is inflated.
        LinearLayout newest = waitFor("the newest row", () -> {
            LinearLayout row = main.findViewById(R.id.layMainRegister);
            return row != null && row.getChildCount() > 0 ? row : null;
        });
        assertEquals(1, newest.getChildCount());
        // The nick is not written by storeSession, so finding it in the preferences shows that the
        // app fetched and stored the user's data after the session check.
        assertEquals("Anna", RuntimeEnvironment.getApplication()
                .getSharedPreferences("de.valvodex.app.messenger.nova.shpref", Context.MODE_PRIVATE).getString("nick", null));
    }

    @Test
    public void aFailedSessionCheckKeepsTheSessionAndOffersTheOfflineMode() throws Exception {
        StubClient anna = StubClient.anna();
        storeSession(anna);
        // Only the session-check path fails; the test then checks that the app neither drops the
        // stored session nor stops, but offers to go on offline.
        StubServer.failReplies("/android/chksession");

        AppDriver.launch(InitActivity.class, null);
        AlertDialog offline = waitFor("the offline dialog", ShadowAlertDialog::getLatestAlertDialog);
        assertEquals("Fehler", shadowOf(offline).getTitle().toString());
        assertEquals(anna.session(), RuntimeEnvironment.getApplication()
                .getSharedPreferences("de.valvodex.app.messenger.nova.shpref", Context.MODE_PRIVATE).getString("session", null));
        // The negative button is the way into the offline mode and must still open MainActivity.
        offline.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        follow(MainActivity.class);
    }

    @Test
    public void withoutSessionTheLoginScreenOpens() {
        InitActivity init = AppDriver.launch(InitActivity.class, null);
        follow(LoginActivity.class);
        // After handing over to the login screen, the status line still shows the session-check
        // text, so that was the last step this screen reached.
        assertEquals(init.getString(R.string.status_init_chkses), ((TextView) init.findViewById(R.id.txtConnectionstatus)).getText().toString());
    }
}
