/*
 * Runs the dashboard against a StubServer seeded with three users: anna, whose session is stored,
 * ben, who posts to anna's profile, and carl, signed up with a city and coordinates. Rows and
 * counts fill in from server replies, so every check waits through AppDriver.waitFor. The tests
 * cover the rows, counts and where each tile leads, a second launch that must show the fresh reply
 * instead of adding to cached rows, a dashboard destroyed before its reply, and a match badge
 * computed from a count kept in shared preferences.
 */
package app.fragments;

import static de.valvodex.app.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import de.valvodex.app.AppDriver;
import de.valvodex.app.InitActivity;
import de.valvodex.app.InitActivityTest;
import de.valvodex.app.MainActivity;
import de.valvodex.app.R;
import de.valvodex.app.SearchResultsFragment;
import de.valvodex.stub.StubClient;
import de.valvodex.stub.StubServer;

import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainFragmentTest {

    private StubClient anna;
    private StubClient ben;

    @After
    public void settle() {
        AppDriver.settle();
    }

    @Before
    public void users() throws Exception {
        // Reset before creating users, so ids and server state from an earlier test don't carry
        // over.
        StubServer.reset();
        anna = StubClient.anna();
        ben = StubClient.ben();
        new StubClient().signUp("carl@example.de", "geheim789", "nick", "Carl", "gender", "m",
                "zip", "80331", "city", "M\u00fcnchen", "lat", "48.137", "lon", "11.575");
        // Ben's request for anna's profile is what the visitors row later shows as its one entry.
        ben.post("/android/profile/" + anna.userId());
        InitActivityTest.storeSession(anna);
    }

    /** Anna and Ben voted yes for each other: one match of Anna's. */
    private void match(StubClient other) {
        int a = Integer.parseInt(anna.userId());
        int o = Integer.parseInt(other.userId());
        // votes maps a voter's id to the ids voted on; computeIfAbsent creates the inner map at
        // the first vote, and both directions are set.
        StubServer.state().votes.computeIfAbsent(a, id -> new HashMap<>()).put(o, true);
        StubServer.state().votes.computeIfAbsent(o, id -> new HashMap<>()).put(a, true);
    }

    private static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_main);
    }

    private static LinearLayout filledRow(MainActivity activity, int id) {
        return waitFor("the row", () -> {
            LinearLayout row = activity.findViewById(id);
            // Waits for the row to exist and hold at least one child, not just for it to be
            // inflated.
            return row != null && row.getChildCount() > 0 ? row : null;
        });
    }

    /** Clicks the view of the dashboard, checks the screen it opens and goes back. */
    private static Fragment open(MainActivity activity, View view, Class<?> expected) {
        view.performClick();
        // The supplier returns null until the fragment shown is of the expected class.
        Fragment opened = waitFor(expected.getSimpleName(), () -> expected.isInstance(shown(activity)) ? shown(activity) : null);
        activity.getSupportFragmentManager().popBackStackImmediate();
        // Waits for the dashboard and its register row to be back, so the next click hits a live
        // view.
        waitFor("the dashboard", () -> shown(activity) instanceof MainFragment && activity.findViewById(R.id.layMainRegister) != null);
        return opened;
    }

    @Test
    public void dashboardShowsRowsAndCountsAndItsTilesOpenTheScreens() {
        match(ben);
        AppDriver.launch(InitActivity.class, null);
        MainActivity activity = AppDriver.follow(MainActivity.class);

        // Two entries, one for each user besides anna.
        assertEquals(2, filledRow(activity, R.id.layMainRegister).getChildCount());
        assertEquals(1, filledRow(activity, R.id.layMainVisitors).getChildCount());
        assertEquals(1, filledRow(activity, R.id.layMainRegion).getChildCount());
        TextView search = activity.findViewById(R.id.tvMainSearch);
        waitFor("the counts", () -> search.getVisibility() == View.VISIBLE);
        assertEquals("2", search.getText().toString());
        // A post count is hidden entirely instead of showing a value.
        assertEquals(View.GONE, activity.findViewById(R.id.tvMainPost).getVisibility());
        // One match, from match(ben) at the start.
        assertEquals("1", ((TextView) activity.findViewById(R.id.tvMainMatch)).getText().toString());
        // The own picture counts as loaded once the view has a drawable.
        waitFor("the own picture", () -> ((ImageView) activity.findViewById(R.id.ivMainProfile)).getDrawable());

        ProfileFragment visitor = (ProfileFragment) open(activity,
                ((LinearLayout) activity.findViewById(R.id.layMainVisitors)).getChildAt(0), ProfileFragment.class);
        // The single visitor entry opens ben's profile.
        assertEquals(ben.userId(), visitor.userId);
        assertEquals(anna.userId(), ((ProfileFragment) open(activity, activity.findViewById(R.id.ivMainProfile), ProfileFragment.class)).userId);
        open(activity, activity.findViewById(R.id.layMainSearch), SearchResultsFragment.class);
        open(activity, activity.findViewById(R.id.layMainPost), MessageListFragment.class);
    }

    @Test
    public void withACachedDashboardEachRowShowsTheFreshReplyOnce() throws Exception {
        MainActivity first = AppDriver.launch(MainActivity.class, null);
        // The first launch fills the dashboard, so the second launch starts with cached rows.
        filledRow(first, R.id.layMainRegister);
        // A fourth user makes the fresh reply differ from the cached one.
        new StubClient().signUp("dora@example.de", "geheim000", "nick", "Dora");

        MainActivity second = AppDriver.launch(MainActivity.class, null);
        TextView search = second.findViewById(R.id.tvMainSearch);
        waitFor("the fresh reply with Dora", () -> search.getVisibility() == View.VISIBLE);
        assertEquals("1", search.getText().toString());
        // Three children, the fresh reply alone; cached rows plus the reply would give 2 + 3 = 5.
        assertEquals(3, ((LinearLayout) second.findViewById(R.id.layMainRegister)).getChildCount());
        assertEquals(1, ((LinearLayout) second.findViewById(R.id.layMainVisitors)).getChildCount());
    }

    @Test
    public void aDashboardClosedBeforeItsReplyStaysClosed() {
        AppDriver.launch(MainActivity.class, null);
        // The block builds, runs and destroys a second dashboard while the reply for its path is
        // still pending.
        AppDriver.leaveBeforeReply("/android/main", () -> Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy());
    }

    @Test
    public void badgeCountsTheMatchesSinceTheResultsWereLastSeen() throws Exception {
        StubClient carl = new StubClient();
        carl.login("carl@example.de", "geheim789");
        StubClient dora = new StubClient();
        dora.signUp("dora@example.de", "geheim000", "nick", "Dora", "gender", "m");
        match(ben);
        match(carl);
        // Anna now has three matches: ben, carl and dora.
        match(dora);
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("de.valvodex.app.messenger.nova.shpref", Context.MODE_PRIVATE)
                .edit().putInt("matchesOnLastVisit", 1).commit();

        MainActivity activity = AppDriver.launch(MainActivity.class, null);
        TextView badge = activity.findViewById(R.id.tvMainMatch);
        waitFor("the badge", () -> badge.getVisibility() == View.VISIBLE);
        assertEquals("2", badge.getText().toString());
        // While there are unseen matches the tile opens the search results.
        open(activity, activity.findViewById(R.id.layMainMatch), SearchResultsFragment.class);

        context.getSharedPreferences("de.valvodex.app.messenger.nova.shpref", Context.MODE_PRIVATE)
                .edit().putInt("matchesOnLastVisit", 3).commit();
        MainActivity again = AppDriver.launch(MainActivity.class, null);
        filledRow(again, R.id.layMainRegister);
        assertEquals(View.GONE, again.findViewById(R.id.tvMainMatch).getVisibility());
        // With nothing unseen, the badge stays hidden and the same tile opens the swipe screen.
        open(again, again.findViewById(R.id.layMainMatch), MatchSwipeFragment.class);
    }
}
