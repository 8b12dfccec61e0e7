/*
 * Checks the visitor list on the main screen against StubServer. Before each test the server is
 * reset, Anna and Ben are registered, and Anna's session is stored so MainActivity opens already
 * logged in. One test has Ben visit Anna's profile, checks the single row the list then shows,
 * taps it, and confirms through Ben's own client that Anna's return visit reached the server. The
 * other test leaves the list while its request is still unanswered.
 */
package de.valvodex.app;

import static de.valvodex.app.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.fragments.ProfileFragment;
import app.fragments.VisitorListFragment;
import de.valvodex.stub.StubClient;
import de.valvodex.stub.StubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VisitorListTest {

    private StubClient anna;
    private StubClient ben;

    @After
    public void settle() {
        AppDriver.settle();
    }

    @Before
    public void loggedIn() throws Exception {
        StubServer.reset();
        anna = StubClient.anna();
        // Ben's date of birth and city are what the row's second line is built from.
        ben = StubClient.ben("dob", "1985-3-1", "city", "Potsdam");
        InitActivityTest.storeSession(anna);
    }

    @Test
    public void profileViewerIsListedAndATapOpensTheProfile() throws Exception {
        // Ben posting to Anna's profile path records him as her visitor before the app asks for
        // the list.
        ben.post("/android/profile/" + anna.userId());
        MainActivity main = AppDriver.launch(MainActivity.class, null);

        shadowOf(main).clickMenuItem(R.id.action_visitors);
        // The lambda returns null while the fragment, its view or the RecyclerView is missing or
        // the list does not hold exactly one row, so waitFor ends with that row.
        View row = waitFor("the visitor", () -> {
            Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.fragment_main);
            RecyclerView list = shown instanceof VisitorListFragment && shown.getView() != null ? shown.getView().findViewById(R.id.list) : null;
            return list != null && list.getChildCount() == 1 ? list.getChildAt(0) : null;
        });
        assertEquals("Ben", ((TextView) row.findViewById(R.id.tvNick)).getText().toString());
        // The expected age is read from the server's own user record, so the check does not depend
        // on the current date.
        assertEquals(StubServer.state().user(Integer.parseInt(ben.userId())).age() + " Jahre, Potsdam",
                ((TextView) row.findViewById(R.id.tvMessage)).getText().toString());
        // A visit not yet seen is drawn with the unread colour.
        assertEquals(ContextCompat.getColor(main, R.color.colorMessagelistUnread), ((ColorDrawable) row.getBackground()).getColor());

        row.performClick();
        waitFor("Ben's profile", () -> {
            Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.fragment_main);
            return shown instanceof ProfileFragment && ben.userId().equals(shown.getArguments().getString("user_id"));
        });
        // Opening Ben's profile as Anna records her visit on the server, which can land after the
        // fragment shows, so the check repeats until Ben's visitor count is 1. Checked exceptions
        // are wrapped because the lambda cannot throw them.
        JSONObject visitorsOfBen = waitFor("Anna's visit at Ben's", () -> {
            try {
                JSONObject visitors = ben.post("/android/visitors", "type", "init").getJSONObject("visitors");
                return visitors.getInt("cnt") == 1 ? visitors : null;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertEquals("Anna", visitorsOfBen.getJSONArray("visits").getJSONObject(0).getString("nick"));
    }

    @Test
    public void theListLeftBeforeItsReplyStaysClosed() {
        MainActivity main = AppDriver.launch(MainActivity.class, null);
        // The list is popped off the back stack as soon as it appears, while the request to
        // /android/visitors has not yet been answered.
        AppDriver.leaveBeforeReply("/android/visitors", () -> {
            shadowOf(main).clickMenuItem(R.id.action_visitors);
            waitFor("the list", () -> main.getSupportFragmentManager().findFragmentById(R.id.fragment_main) instanceof VisitorListFragment);
            main.getSupportFragmentManager().popBackStackImmediate();
        });
    }
}
