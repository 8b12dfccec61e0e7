/*
 * Checks the notification list that MainActivity shows, against events recorded at the stub
 * server. The rows come from server events such as a find-me request, No-Fake decisions or entries
 * put into ServerState directly. They must appear newest first and change from the unread to the
 * read colour once the list has been opened again. A tap on each notification type must open its
 * matching screen. The list must also stay closed when it is left before its reply arrives. Each
 * test launches MainActivity into the main field before using openList or shown, which both read
 * it.
 */
package de.valvodex.app;

import static de.valvodex.app.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import app.fragments.MatchSwipeFragment;
import app.fragments.NotificationListFragment;
import app.fragments.ProfileFragment;
import de.valvodex.stub.NofakeEndpoints;
import de.valvodex.stub.ServerState;
import de.valvodex.stub.StubClient;
import de.valvodex.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationListTest {

    private StubClient anna;
    private StubClient ben;
    /**
     * Set by each test after its server setup; openList and shown() throw NullPointerException if
     * they are called before it is set.
     */
    private MainActivity main;

    @After
    public void settle() {
        AppDriver.settle();
    }

    @Before
    public void loggedIn() throws Exception {
        StubServer.reset();
        anna = StubClient.anna();
        ben = StubClient.ben();
        InitActivityTest.storeSession(anna);
    }

    /** Opens the list from the menu and waits until it shows the rows. */
    private RecyclerView openList(int rows) {
        shadowOf(main).clickMenuItem(R.id.action_notification);
        // Clicking the menu item each time asks for the list again. The wait ends only when the
        // adapter holds exactly the given number of rows and at least one child has been laid out.
        return waitFor(rows + " notifications", () -> {
            Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.fragment_main);
            RecyclerView list = shown instanceof NotificationListFragment && shown.getView() != null ? shown.getView().findViewById(R.id.list) : null;
            return list != null && list.getAdapter().getItemCount() == rows && list.getChildCount() > 0 ? list : null;
        });
    }

    private static View row(RecyclerView list, int position) {
        // RecyclerView binds only rows near the screen, so it scrolls first;
        // findViewHolderForAdapterPosition stays null until that row is laid out.
        list.scrollToPosition(position);
        return waitFor("row " + position, () -> {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
            return holder == null ? null : holder.itemView;
        });
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int background(View row) {
        // Assumes the row background is a plain ColorDrawable; any other drawable throws
        // ClassCastException.
        return ((ColorDrawable) row.getBackground()).getColor();
    }

    @Test
    public void listShowsWhatTheEventsMadeNewOnesMarked() throws Exception {
        // Ben's find-me request and Anna's own decision each give Anna a notification; Ben's
        // decision goes to Ben, so Anna's list has two rows, the later No-Fake row first.
        ben.post("/android/findme/request", "uid", anna.userId());
        NofakeEndpoints.decide(Integer.parseInt(anna.userId()), true);
        NofakeEndpoints.decide(Integer.parseInt(ben.userId()), false);
        main = AppDriver.launch(MainActivity.class, null);

        RecyclerView list = openList(2);
        View newest = row(list, 0);
        assertEquals("No-Fake-Check", text(newest, R.id.tvNick));
        assertEquals("Dein Profil ist jetzt bestätigt.", text(newest, R.id.tvMessage));
        View request = row(list, 1);
        assertEquals("Find'mich-Anfrage", text(request, R.id.tvNick));
        assertEquals("Ben möchte wissen, wo du gerade bist.", text(request, R.id.tvMessage));
        int unread = ContextCompat.getColor(main, R.color.colorMessagelistUnread);
        // On the first opening the request row still has the unread colour.
        assertEquals(unread, background(request));

        // Opening the list again shows the same row as read, so opening the list is what marks
        // rows read.
        list = openList(2);
        assertEquals(ContextCompat.getColor(main, R.color.colorMessagelistRead), background(row(list, 1)));

        // a line break in the text stays one
        StubServer.state().notify(Integer.parseInt(anna.userId()), "nbuddy", Integer.parseInt(ben.userId()), "Freundschaftsanfrage",
                "Ben m\u00f6chte<br>dein Freund sein", null, null);
        // Added as the newest notification, it lands at row 0 and the list grows to three rows.
        assertEquals("Ben m\u00f6chte\ndein Freund sein", text(row(openList(3), 0), R.id.tvMessage));
    }

    @Test
    public void aTapOpensWhatTheTypeNames() throws Exception {
        int annaId = Integer.parseInt(anna.userId());
        int benId = Integer.parseInt(ben.userId());
        ServerState state = StubServer.state();
        String[] types = {"gps", "gpsresponse", "wdmk_n", "wdmk", "nbuddy", "nfadm", "pinentrylike", "visitor"};
        // Added in reverse because the list shows the newest first, so row i ends up showing
        // types[i]. Only pinentrylike gets a payload, naming Anna, which is why its tap opens
        // Anna's profile.
        for (int i = types.length - 1; i >= 0; i--) {
            state.notify(annaId, types[i], benId, types[i], "text", types[i].equals("pinentrylike") ? "{\"u\":\"" + annaId + "\"}" : null, "7");
        }
        main = AppDriver.launch(MainActivity.class, null);

        for (int i = 0; i < types.length; i++) {
            // Every tap leaves the list, so the list is reopened from the menu before each row.
            row(openList(types.length), i).performClick();
            String type = types[i];
            // Both gps and gpsresponse open FindmichActivity for Ben.
            if (type.startsWith("gps")) {
                Intent started = started();
                assertEquals(FindmichActivity.class.getName(), started.getComponent().getClassName());
                assertEquals(ben.userId(), started.getStringExtra("uid"));
            } else if (type.equals("wdmk_n")) {
                // wdmk_n changes the fragment in the main field instead of starting an activity.
                waitFor("matching", () -> shown() instanceof MatchSwipeFragment);
            } else if (type.equals("nfadm")) {
                assertEquals(NofakeActivity.class.getName(), started().getComponent().getClassName());
            } else if (type.equals("visitor")) {
                Intent started = started();
                assertEquals(BrowserActivity.class.getName(), started.getComponent().getClassName());
                // The visitor notification was added first in the reverse loop, so it is the first
                // entry the server holds and its id goes into the redirect address.
                String id = String.valueOf(state.notifications.get(0).id);
                assertEquals("https://www.app-host.example/android/redirect/notify/" + id + "?nocontrol=1&u=" + anna.userId() + "&h=" + anna.session(),
                        started.getStringExtra("uri"));
            } else {
                // The remaining types (wdmk, nbuddy, pinentrylike) open a ProfileFragment; the
                // wait also needs the profile tabs, so the profile has finished loading.
                String profile = type.equals("pinentrylike") ? anna.userId() : ben.userId();
                assertTrue(waitFor("the profile", () -> shown() instanceof ProfileFragment
                        && profile.equals(shown().getArguments().getString("user_id"))
                        && main.findViewById(R.id.profile_tabs) != null && ((TabLayout) main.findViewById(R.id.profile_tabs)).getTabCount() > 0));
            }
        }
    }

    @Test
    public void theListLeftBeforeItsReplyStaysClosed() {
        main = AppDriver.launch(MainActivity.class, null);
        // The list is opened and popped off the back stack while the request to
        // /android/notifications is still unanswered.
        AppDriver.leaveBeforeReply("/android/notifications", () -> {
            shadowOf(main).clickMenuItem(R.id.action_notification);
            waitFor("the list", () -> shown() instanceof NotificationListFragment);
            main.getSupportFragmentManager().popBackStackImmediate();
        });
    }

    private Fragment shown() {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_main);
    }

    private static Intent started() {
        // getNextStartedActivity gives null until some activity has been started, which keeps the
        // wait going.
        return waitFor("an activity", () -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
