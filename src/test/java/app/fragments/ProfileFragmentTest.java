/*
 * Opens ben's profile as anna by clicking the first entry of the dashboard's newest row, then
 * drives its tabs, action bar menu and dialogs. Each menu step lets a second of main-looper time
 * pass, picks an item, confirms the dialog it opens and waits for the effect in the stub server's
 * state: a visit, a buddy request, a user action, an ignore entry or a report. Replies that arrive
 * after the profile has been left go through AppDriver.leaveBeforeReply.
 */
package app.fragments;

import static de.valvodex.app.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import de.valvodex.app.AppDriver;
import de.valvodex.app.ChatItemFragment;
import de.valvodex.app.InitActivityTest;
import de.valvodex.app.MainActivity;
import de.valvodex.app.R;
import de.valvodex.stub.ServerState;
import de.valvodex.stub.StubClient;
import de.valvodex.stub.StubServer;

import java.time.Duration;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProfileFragmentTest {

    private StubClient anna;
    private StubClient ben;
    private MainActivity activity;

    @After
    public void settle() {
        AppDriver.settle();
    }

    @Before
    public void bensProfileFromTheDashboard() throws Exception {
        // Reset, then create the users and store anna's session, before any activity starts.
        StubServer.reset();
        anna = StubClient.anna();
        ben = StubClient.ben();
        InitActivityTest.storeSession(anna);
        activity = AppDriver.launch(MainActivity.class, null);
        LinearLayout newest = waitFor("the newest row", () -> {
            LinearLayout row = activity.findViewById(R.id.layMainRegister);
            return row != null && row.getChildCount() > 0 ? row : null;
        });
        // With only ben besides anna, the first entry of the newest row is ben.
        newest.getChildAt(0).performClick();
        // The activity title turns to the profile's name once it has loaded.
        waitFor("Ben's profile", () -> "Ben".contentEquals(activity.getTitle()));
    }

    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_main);
    }

    private ServerState state() {
        return StubServer.state();
    }

    private int id(StubClient user) {
        return Integer.parseInt(user.userId());
    }

    /** The profile's menu as the action bar shows it. */
    private Menu options() {
        // The menu is read from the appcompat action bar, where the profile's items appear.
        return ((Toolbar) activity.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
    }

    /** Picks the menu item after the rate limit's pause and returns the dialog it opens. */
    private AlertDialog menu(int item) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // performIdentifierAction returns true only when the item was handled.
        assertTrue(options().performIdentifierAction(item, 0));
        return (AlertDialog) waitFor("the dialog", ShadowDialog::getLatestDialog);
    }

    private void confirm(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the positive button posted, including any request it starts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void profileShowsItsTabsIsRecordedAsVisitAndItsMenuActs() throws Exception {
        TabLayout tabs = activity.findViewById(R.id.profile_tabs);
        // Six tabs, with the first and last titles checked in the app's German texts.
        assertEquals(6, tabs.getTabCount());
        assertEquals("\u00dcbersicht", tabs.getTabAt(0).getText().toString());
        assertEquals("Mehr", tabs.getTabAt(5).getText().toString());
        // Opening the profile recorded one visit, anna's of ben.
        assertEquals(id(anna), state().visits.get(0).visitorId);
        assertEquals(id(ben), state().visits.get(0).visitedId);

        options().performIdentifierAction(R.id.action_chat, 0);
        assertTrue(waitFor("the chat", () -> shown() instanceof ChatItemFragment));
        activity.getSupportFragmentManager().popBackStackImmediate();
        // Waits for the rebuilt profile with six tabs and pages in its pager, so the menu steps
        // below act on a complete screen.
        waitFor("the profile again with its pages", () -> shown() instanceof ProfileFragment && ((TabLayout) activity.findViewById(R.id.profile_tabs)).getTabCount() == 6
                && ((ViewGroup) activity.findViewById(R.id.profile_viewpager)).getChildCount() > 0);

        confirm(menu(R.id.action_buddy));
        // buddyRequests maps the requester's id to requested ids; the empty default keeps the
        // check false until the first request.
        waitFor("the request", () -> state().buddyRequests.getOrDefault(id(anna), Set.of()).contains(id(ben)));
        Menu options = options();
        // After the request the buddy item's title turns to the cancel wording.
        waitFor("the new menu title", () -> "Freundschaftsanfrage abbrechen".contentEquals(options.findItem(R.id.action_buddy).getTitle()));

        AlertDialog actions = menu(R.id.action_actions);
        ((Spinner) actions.findViewById(R.id.spn_report_dropdown)).setSelection(2);
        // The spinner was set to position 2 above, which the server should store as action 2.
        confirm(actions);
        // Integer.valueOf(2).equals stays false while no action is stored, instead of failing on a
        // null.
        waitFor("the smile", () -> Integer.valueOf(2).equals(state().userActions.getOrDefault(id(anna), Map.of()).get(id(ben))));
        // After one action the item is disabled, so a second cannot be sent.
        waitFor("the actions item disabled", () -> !options.findItem(R.id.action_actions).isEnabled());

        confirm(menu(R.id.action_ignore));
        waitFor("the ignore list", () -> state().ignored.getOrDefault(id(anna), Set.of()).contains(id(ben)));
        // Once ben is ignored the chat item is disabled.
        waitFor("the chat item disabled", () -> !options.findItem(R.id.action_chat).isEnabled());
    }

    @Test
    public void backFromTheOwnProfileKeepsTheMenuAndLateRepliesAreDropped() {
        // Opens anna's own profile on top of ben's, pushed to the back stack.
        activity.replaceFragment(ProfileFragment.newInstance(anna.userId()), "ProfileFragment", true);
        waitFor("the own profile", () -> "Anna".contentEquals(activity.getTitle()));
        activity.getSupportFragmentManager().popBackStackImmediate();
        // After going back, ben's title and buddy item must both be back.
        waitFor("Ben's menu", () -> "Ben".contentEquals(activity.getTitle()) && options().findItem(R.id.action_buddy) != null);

        AppDriver.leaveBeforeReply("/android/action/buddy", () -> {
            // The buddy request is confirmed and the profile left before the server's answer
            // arrives.
            confirm(menu(R.id.action_buddy));
            activity.getSupportFragmentManager().popBackStackImmediate();
        });
        AppDriver.leaveBeforeReply("/android/profile/" + ben.userId(), () -> {
            // Ben's profile is opened anew and left before its own profile reply arrives.
            activity.replaceFragment(ProfileFragment.newInstance(ben.userId()), "ProfileFragment", true);
            waitFor("the profile", () -> shown() instanceof ProfileFragment);
            activity.getSupportFragmentManager().popBackStackImmediate();
        });
    }

    @Test
    public void reportOfTypeThreeNeedsDetails() {
        // Type 3 is chosen with the details field left empty.
        AlertDialog report = menu(R.id.action_report);
        ((Spinner) report.findViewById(R.id.spn_report_dropdown)).setSelection(3);
        confirm(report);
        // The first attempt is rejected with this toast.
        assertEquals("Fehler! Gew\u00e4hlter Typ erfordert Details!", ShadowToast.getTextOfLatestToast());

        report = menu(R.id.action_report);
        ((Spinner) report.findViewById(R.id.spn_report_dropdown)).setSelection(3);
        ((EditText) report.findViewById(R.id.edt_report_details)).setText("schreibt Werbung");
        confirm(report);
        // Waits until the server holds a report, then takes the first.
        ServerState.Report stored = waitFor("the report", () -> state().reports.isEmpty() ? null : state().reports.get(0));
        assertEquals(3, stored.type);
        assertEquals("schreibt Werbung", stored.detail);
        assertEquals(id(ben), stored.reportedId);
        // One report only, so the rejected attempt sent nothing.
        assertEquals(1, state().reports.size());
    }
}
