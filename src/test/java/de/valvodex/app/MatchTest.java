/*
 * Tests the swipe matching screen reached from the dashboard's match tile: the card on top, votes
 * sent to the stub server, the match dialog and matches list, the order of candidates, the
 * no-singles and no-connection alerts, late replies to screens already left, and the filter.
 * People and screen waits come from SearchTest's helpers. topCard picks the visible card with the
 * highest Z whose name view carries a tag, and that tag is the user id shown; annasVotes waits
 * until the server holds exactly the expected number of Anna's votes, so each swipe is confirmed
 * before the next.
 */
package de.valvodex.app;

import static de.valvodex.app.AppDriver.waitFor;
import static de.valvodex.app.SearchTest.menu;
import static de.valvodex.app.SearchTest.person;
import static de.valvodex.app.SearchTest.shown;
import static de.valvodex.app.SearchTest.waitForScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.fragments.MatchSwipeFragment;
import app.fragments.WdmkFilterFragment;
import de.valvodex.stub.StubClient;
import de.valvodex.stub.StubServer;
import de.valvodex.stub.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MatchTest {

    private StubClient anna;
    /**
     * Parsed once, as the server state is keyed by int ids.
     */
    private int annaId;

    @After
    public void settle() {
        AppDriver.settle();
    }

    @Before
    public void loggedIn() throws Exception {
        StubServer.reset();
        anna = StubClient.anna();
        annaId = Integer.parseInt(anna.userId());
        InitActivityTest.storeSession(anna);
    }

    /** The swipe screen from the dashboard's match tile. */
    private static MainActivity openMatching() {
        return openMatching(AppDriver.launch(MainActivity.class, null));
    }

    private static MainActivity openMatching(MainActivity activity) {
        activity.findViewById(R.id.layMainMatch).performClick();
        // Returns only once MatchSwipeFragment is the shown screen.
        waitForScreen(activity, MatchSwipeFragment.class);
        return activity;
    }

    /** The card on top of the stack, once it shows a profile. */
    private static View topCard(MainActivity activity) {
        return waitFor("a card on top", () -> {
            ViewGroup holder = activity.findViewById(R.id.laySwipeholder);
            View top = null;
            // The highest visible Z is on top; with equal Z the earlier child stays chosen, since
            // only a strictly greater Z replaces it.
            for (int i = 0; i < holder.getChildCount(); i++) {
                View card = holder.getChildAt(i);
                if (card.getVisibility() == View.VISIBLE && (top == null || card.getZ() > top.getZ())) top = card;
            }
            // The tag is set once a card is bound to a profile, so cards still loading are not
            // taken as the top one.
            return top != null && top.findViewById(R.id.tvSwipeNameAge).getTag() != null ? top : null;
        });
    }

    private static String shownId(View card) {
        return card.findViewById(R.id.tvSwipeNameAge).getTag().toString();
    }

    private Map<Integer, Boolean> annasVotes(int count) {
        return waitFor(count + " votes", () -> {
            // A missing entry counts as zero votes without a null check, and only an exact count
            // ends the wait, so a vote too many keeps waiting.
            Map<Integer, Boolean> votes = StubServer.state().votes.getOrDefault(annaId, new HashMap<>());
            return votes.size() == count ? votes : null;
        });
    }

    /** Waits for the alert with this title (a list fragment of an earlier test may still show its own). */
    private static String alertTitle(String title) {
        return waitFor("the alert " + title, () -> {
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            // Comparing the title keeps a stale alert from an earlier screen from ending the wait.
            return alert != null && title.equals(shadowOf(alert).getTitle().toString()) ? title : null;
        });
    }

    @Test
    public void aYesForSomeoneWhoSaidYesShowsTheMatchWhichTheMatchesListHolds() throws Exception {
        StubClient ben = StubClient.ben();
        User benUser = StubServer.state().user(Integer.parseInt(ben.userId()));
        benUser.photos.add(new User.Photo(1, "https://static.datingapp.example/images/user/photos/1.jpg"));
        benUser.photos.add(new User.Photo(2, "https://static.datingapp.example/images/user/photos/2.jpg"));
        // Ben has already said yes ("J") to Anna, so her yes must make a match.
        ben.post("/android/wdmkvote", "usr", anna.userId(), "sel", "J", "pos", "0");
        MainActivity activity = openMatching();

        View card = topCard(activity);
        assertEquals(ben.userId(), shownId(card));
        assertEquals("Ben, " + benUser.age(), ((TextView) card.findViewById(R.id.tvSwipeNameAge)).getText().toString());
        LinearLayout dots = card.findViewById(R.id.imagesListLayout);
        // With the two photos added, the card shows three dots.
        waitFor("three dots", () -> dots.getChildCount() == 3);
        // Tapping the right side of the card turns to the next image, which makes the second dot
        // active.
        card.findViewById(R.id.viewClickRight).performClick();
        waitFor("the second dot active", () -> shadowOf(((ImageView) dots.getChildAt(1)).getDrawable()).getCreatedFromResId() == R.drawable.imagelist_active);

        activity.findViewById(R.id.btnAccept).performClick();
        // The server records Anna's accept as true against Ben's id.
        assertEquals(true, annasVotes(1).get(benUser.id));
        TextView message = waitFor("the match dialog", () -> ShadowAlertDialog.getLatestAlertDialog() == null ? null
                : (TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tvMatchMessage));
        assertTrue(message.getText().toString().contains("Ben"));

        menu(activity, R.id.action_wdmk_matches);
        RecyclerView matches = waitForScreen(activity, SearchResultsFragment.class).getView().findViewById(R.id.list);
        // The list holds Ben plus a "Weiter spielen" entry; waiting for two laid-out children as
        // well makes getChildAt below safe.
        waitFor("Ben and the header", () -> matches.getAdapter().getItemCount() == 2 && matches.getChildCount() == 2);
        assertEquals("Ben, " + benUser.age(), ((TextView) matches.getChildAt(0).findViewById(R.id.tvSearchNick)).getText().toString());
        assertEquals("Weiter spielen", ((TextView) matches.getChildAt(1).findViewById(R.id.tvSearchNick)).getText().toString());
        // The extra entry leads back to the swipe screen.
        matches.getChildAt(1).performClick();
        waitForScreen(activity, MatchSwipeFragment.class);
    }

    @Test
    public void everyVoteOfMoreThanFiveSwipesGoesToTheProfileShown() {
        List<String> candidates = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            candidates.add(String.valueOf(person("Single" + i, "m", 30, 52.532, 13.384).id));
        }
        MainActivity activity = openMatching();

        List<String> shown = new ArrayList<>();
        for (int swipe = 1; swipe <= 11; swipe++) {
            String id = shownId(topCard(activity));
            shown.add(id);
            // Odd swipes reject and even swipes accept; swipe 2, for example, must be stored as
            // true.
            activity.findViewById(swipe % 2 == 0 ? R.id.btnAccept : R.id.btnReject).performClick();
            // Looking the vote up by the shown card's id proves that each vote goes to the profile
            // on top, not to another card of the stack.
            assertEquals(swipe % 2 == 0, annasVotes(swipe).get(Integer.parseInt(id)));
        }
        // The twelfth candidate is never swiped, so the first eleven must appear in the order they
        // were created.
        assertEquals(candidates.subList(0, 11), shown);
    }

    @Test
    public void threeSinglesAreShownInTurnAndThenNoMore() {
        List<String> candidates = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            candidates.add(String.valueOf(person("Single" + i, "m", 30, 52.532, 13.384).id));
        }
        MainActivity activity = openMatching();

        List<String> shown = new ArrayList<>();
        for (int swipe = 1; swipe <= 3; swipe++) {
            shown.add(shownId(topCard(activity)));
            activity.findViewById(R.id.btnReject).performClick();
            annasVotes(swipe);
        }
        assertEquals(candidates, shown);
        alertTitle("Keine weiteren Singles");
        // Once the singles run out, the accept button is hidden as well as the alert shown.
        assertEquals(View.GONE, activity.findViewById(R.id.btnAccept).getVisibility());
    }

    @Test
    public void noSinglesAndNoConnectionShowTheirAlerts() {
        MainActivity activity = openMatching();
        alertTitle("Keine weiteren Singles");
        assertEquals(View.GONE, activity.findViewById(R.id.btnAccept).getVisibility());

        // Clearing the dialogs keeps the first alert from answering the next wait.
        ShadowAlertDialog.reset();
        // With no active network the reopened swipe screen must show its connection alert.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity.replaceFragment(MatchSwipeFragment.newInstance("", ""), "WdmkFragment", true);
        alertTitle("Keine Internetverbindung");
    }

    /** Leaves the screen shown while the reply to this path is held, then lets the reply land. */
    private static void leaveBeforeTheReply(MainActivity activity, String path, Runnable open) {
        // Back is pressed while the path's reply is held, and the wait ends only when the fragment
        // has lost its activity, so the reply lands on a detached screen.
        AppDriver.leaveBeforeReply(path, () -> {
            open.run();
            Fragment left = shown(activity);
            activity.onBackPressed();
            waitFor("the screen left", () -> left.getActivity() == null);
        });
    }

    @Test
    public void repliesToScreensLeftMeanwhileAreDropped() {
        MainActivity activity = AppDriver.launch(MainActivity.class, null);
        // Each screen is left before its reply arrives; at the end the swipe screen must still be
        // the one shown.
        leaveBeforeTheReply(activity, "/android/wdmkinit", () -> openMatching(activity));
        // Leaving went back from the swipe screen, so it is opened again for the menus below.
        openMatching(activity);
        leaveBeforeTheReply(activity, "/android/search", () -> {
            menu(activity, R.id.action_wdmk_matches);
            waitForScreen(activity, SearchResultsFragment.class);
        });
        leaveBeforeTheReply(activity, "/android/wdmkloadparam", () -> {
            menu(activity, R.id.action_filter);
            waitForScreen(activity, WdmkFilterFragment.class);
        });
        menu(activity, R.id.action_filter);
        WdmkFilterFragment filter = waitForScreen(activity, WdmkFilterFragment.class);
        leaveBeforeTheReply(activity, "/android/wdmksaveparam", () -> filter.getView().findViewById(R.id.btnWdmkFilterSave).performClick());
        assertTrue(shown(activity) instanceof MatchSwipeFragment);
    }

    @Test
    public void theFilterShowsWhatIsSavedAndSavesWhatIsChosen() {
        // Both have no kids; only the gender filter "m" keeps Clara off the cards.
        person("Ben", "m", 30, 52.532, 13.384).kids = "n";
        person("Clara", "w", 30, 52.532, 13.384).kids = "n";
        // Copied into a HashMap because Map.of is immutable and the saved filter is replaced on
        // save.
        Map<String, String> saved = new HashMap<>(Map.of("age1", "25", "age2", "40", "gender", "m", "kids", "n", "stature", "7"));
        StubServer.state().matchFilters.put(annaId, saved);
        MainActivity activity = openMatching();

        menu(activity, R.id.action_filter);
        WdmkFilterFragment filter = waitForScreen(activity, WdmkFilterFragment.class);
        Spinner ageTo = filter.getView().findViewById(R.id.spnWdmkFilterAge2);
        waitFor("the saved filter", () -> "40".equals(ageTo.getSelectedItem().toString()));
        assertEquals("25", ((Spinner) filter.getView().findViewById(R.id.spnWdmkFilterAge1)).getSelectedItem().toString());
        // Position 2 of the gender spinner stands for the saved "m".
        assertEquals(2, ((Spinner) filter.getView().findViewById(R.id.spnWdmkFilterGender)).getSelectedItemPosition());
        assertEquals("keine Kinder", ((Spinner) filter.getView().findViewById(R.id.spnWdmkFilterChildren)).getSelectedItem().toString());
        // The saved stature "7" shows as "egal", and saving writes "e" back in its place.
        assertEquals("egal", ((Spinner) filter.getView().findViewById(R.id.spnWdmkFilterStature)).getSelectedItem().toString());

        // Positions count up from age 18, so position 17 selects 35.
        ageTo.setSelection(35 - 18);
        filter.getView().findViewById(R.id.btnWdmkFilterSave).performClick();
        waitForScreen(activity, MatchSwipeFragment.class);
        assertEquals(Map.of("age1", "25", "age2", "35", "gender", "m", "kids", "n", "stature", "e"), StubServer.state().matchFilters.get(annaId));
        // With the filter saved, Ben, 30, is the card on top.
        assertEquals("Ben, 30", ((TextView) topCard(activity).findViewById(R.id.tvSwipeNameAge)).getText().toString());
    }
}
