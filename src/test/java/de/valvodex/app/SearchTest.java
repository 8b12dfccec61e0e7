/*
 * Tests the search screens reached from MainActivity's dashboard tile, with users put straight
 * into the stub server. The tests cover results filtered by the search form, a saved search that
 * survives recreation, paging in the normal and the interest mode, and the interest dialog that
 * finds, creates and removes interests. The static helpers (person, shown, waitForScreen, menu)
 * are package-visible. The menu helper advances the clock before every menu tap so that the
 * screens' tap throttles allow it.
 */
package de.valvodex.app;

import static de.valvodex.app.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.fragments.ProfileFragment;
import app.fragments.SearchFragment;
import de.valvodex.stub.StubClient;
import de.valvodex.stub.StubServer;
import de.valvodex.stub.User;

import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    private StubClient anna;

    @After
    public void settle() {
        AppDriver.settle();
    }

    @Before
    public void loggedIn() throws Exception {
        StubServer.reset();
        anna = StubClient.anna();
        InitActivityTest.storeSession(anna);
    }

    /** A user stored at the server as the site would have them: the town named Berlin, the place by the coordinates. */
    static User person(String nick, String gender, int age, double latitude, double longitude) {
        // Built without a session, so it exists only at the server; the user returned by add
        // carries the id that the tests compare against.
        User user = new User();
        user.email = nick + "@example.de";
        user.nick = nick;
        user.name = nick;
        user.zip = "10115";
        user.city = "Berlin";
        user.latitude = latitude;
        user.longitude = longitude;
        // One day more than the whole years, so the birthday has already passed and the age is
        // exactly age; for example, 30 gives a birth date 30 years and one day before today.
        user.birthday = LocalDate.now().minusYears(age).minusDays(1);
        user.password = "geheim";
        user.gender = gender;
        return StubServer.state().add(user);
    }

    static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_main);
    }

    static <F extends Fragment> F waitForScreen(MainActivity activity, Class<F> screen) {
        // Waits for a fragment of the requested class whose view already exists, so callers can
        // call getView() straight away.
        return screen.cast(waitFor(screen.getSimpleName(), () -> screen.isInstance(shown(activity)) && shown(activity).getView() != null ? shown(activity) : null));
    }

    /** The results screen from the dashboard's search tile, once it shows its rows. */
    private static RecyclerView results(MainActivity activity, int rows) {
        RecyclerView list = waitForScreen(activity, SearchResultsFragment.class).getView().findViewById(R.id.list);
        // Needs the exact item count and at least one laid-out child, since the rows load after
        // the screen appears.
        waitFor(rows + " rows", () -> list.getAdapter().getItemCount() == rows && list.getChildCount() > 0);
        return list;
    }

    private static List<String> nicks(RecyclerView list) {
        List<String> nicks = new ArrayList<>();
        // Reads only the children that are laid out, not every adapter item, which is enough for
        // the short lists asserted here.
        for (int i = 0; i < list.getChildCount(); i++) {
            nicks.add(((TextView) list.getChildAt(i).findViewById(R.id.tvSearchNick)).getText().toString());
        }
        return nicks;
    }

    /** A menu item of the shown screen, tapped after the screens' tap throttles have passed. */
    static void menu(MainActivity activity, int item) {
        // One second on the system clock before the tap, so a throttle started by an earlier tap
        // has run out.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        shadowOf(activity).clickMenuItem(item);
    }

    private static void fillForm(MainActivity activity) {
        menu(activity, R.id.action_filter);
        // The spinners are set by position: the age spinners start at 18, so 25 is position 7 and
        // 35 is position 17. The saved-search test reads these choices back as Frauen, 25, 35, 50
        // and keine Kinder.
        waitForScreen(activity, SearchFragment.class);
        ((Spinner) activity.findViewById(R.id.spn_searchGender)).setSelection(1);
        ((Spinner) activity.findViewById(R.id.spn_searchAgeFrom)).setSelection(25 - 18);
        ((Spinner) activity.findViewById(R.id.spn_searchAgeUntil)).setSelection(35 - 18);
        ((Spinner) activity.findViewById(R.id.spn_searchDistance)).setSelection(3);
        ((Spinner) activity.findViewById(R.id.spn_searchChilds)).setSelection(1);
        ((CheckBox) activity.findViewById(R.id.chk_searchNofake)).setChecked(true);
    }

    @Test
    public void theSearchFormsFiltersReachTheServerAndATapOpensTheProfile() {
        // Each of the other users breaks one filter: Max is male, Dora is 45, Emma's coordinates
        // lie far from the rest, Fiona has kids and Gina's No-Fake value is "N". Only Clara
        // matches.
        User clara = person("Clara", "w", 30, 52.52, 13.40);
        clara.kids = "n";
        person("Max", "m", 30, 52.52, 13.40).kids = "n";
        person("Dora", "w", 45, 52.52, 13.40).kids = "n";
        person("Emma", "w", 30, 48.14, 11.58).kids = "n";
        person("Fiona", "w", 30, 52.52, 13.40).kids = "y";
        person("Gina", "w", 30, 52.52, 13.40).kids = "n";
        for (User user : StubServer.state().users()) {
            user.nofake = user.nick.equals("Gina") ? "N" : "1";
        }
        MainActivity activity = AppDriver.launch(MainActivity.class, null);
        activity.findViewById(R.id.layMainSearch).performClick();
        // Six rows before any filter, one for each user seeded here.
        results(activity, 6);

        fillForm(activity);
        activity.findViewById(R.id.btnSearchDo).performClick();
        RecyclerView list = results(activity, 1);
        assertEquals(List.of("Clara, 30"), nicks(list));

        list.getChildAt(0).performClick();
        // The tapped row opens the ProfileFragment of the same server user.
        assertEquals(String.valueOf(clara.id), waitForScreen(activity, ProfileFragment.class).userId);
        activity.onBackPressed();
        // Back returns to the filtered results, not the unfiltered six.
        assertEquals(List.of("Clara, 30"), nicks(results(activity, 1)));
    }

    @Test
    public void aSavedSearchComesBackAsSaved() {
        // Built through a controller so that recreate() can later imitate a rotation.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        activity.findViewById(R.id.layMainSearch).performClick();
        // With no other users, the results still show two rows, the second offering to change the
        // criteria.
        results(activity, 2);
        fillForm(activity);
        activity.findViewById(R.id.btnSearchDo).performClick();
        results(activity, 2);
        // turned, the form behind the results opens them no second time
        int screens = activity.getSupportFragmentManager().getBackStackEntryCount();
        // After recreation the back stack must keep its size, so the form is not pushed again.
        activity = controller.recreate().get();
        RecyclerView noResults = results(activity, 2);
        assertEquals(screens, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals("Suchkriterien \u00e4ndern", ((TextView) noResults.getChildAt(1).findViewById(R.id.tvSearchCity)).getText().toString());

        // Tapping the change-criteria row opens the form with the saved values restored.
        noResults.getChildAt(1).performClick();
        waitForScreen(activity, SearchFragment.class);
        assertEquals("Frauen", ((Spinner) activity.findViewById(R.id.spn_searchGender)).getSelectedItem().toString());
        assertEquals("25", ((Spinner) activity.findViewById(R.id.spn_searchAgeFrom)).getSelectedItem().toString());
        assertEquals("35", ((Spinner) activity.findViewById(R.id.spn_searchAgeUntil)).getSelectedItem().toString());
        assertEquals("50", ((Spinner) activity.findViewById(R.id.spn_searchDistance)).getSelectedItem().toString());
        assertEquals("keine Kinder", ((Spinner) activity.findViewById(R.id.spn_searchChilds)).getSelectedItem().toString());
        assertEquals(true, ((CheckBox) activity.findViewById(R.id.chk_searchNofake)).isChecked());
    }
    @Test
    public void resultsPageOnInTheNormalAndTheInterestMode() {
        // Eleven men aged 30 to 40 who share interest "102" with Anna, one more than a page of
        // ten.
        for (int i = 0; i < 11; i++) {
            StubServer.state().userInterests.put(person("Nutzer" + i, "m", 30 + i, 52.52, 13.40).id, Set.of("102"));
        }
        StubServer.state().userInterests.put(Integer.parseInt(anna.userId()), Set.of("102"));
        MainActivity activity = AppDriver.launch(MainActivity.class, null);
        activity.findViewById(R.id.layMainSearch).performClick();
        RecyclerView list = results(activity, 10);
        // Scrolling far past the end loads the next page, which has one more row.
        list.scrollBy(0, 10000);
        results(activity, 11);

        menu(activity, R.id.action_search_interest);
        // The interest mode replaces the results screen, so the old list leaves the window.
        waitFor("the interest results", () -> !list.isAttachedToWindow());
        RecyclerView interests = results(activity, 10);
        interests.scrollBy(0, 10000);
        results(activity, 11);

        // Back, the plain results keep their own mode
        activity.onBackPressed();
        waitFor("the plain results", () -> !interests.isAttachedToWindow());
        results(activity, 10);
        // The plain results also get their title back.
        assertEquals("Suchergebnisse", activity.getTitle().toString());
    }
    private static AlertDialog interestDialog() {
        // Only a showing AlertDialog with the interest grid counts; other dialogs, such as the
        // removal confirmation, are skipped.
        return waitFor("the interests", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.lay_interests) != null
                ? (AlertDialog) ShadowDialog.getLatestDialog() : null);
    }

    /** The tile of the interest in the dialog's grid, or null. */
    private static View tile(AlertDialog dialog, String name) {
        // The tiles sit in the first child of lay_interests, and each is tagged with its interest
        // name.
        ViewGroup grid = (ViewGroup) ((ViewGroup) dialog.findViewById(R.id.lay_interests)).getChildAt(0);
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (name.equals(grid.getChildAt(i).getTag())) return grid.getChildAt(i);
        }
        return null;
    }

    /** Types into the dialog's search and taps the result row whose interest name starts with the text given. */
    private static void pick(AlertDialog dialog, String typed, String row) {
        ListView results = dialog.findViewById(R.id.lay_interest_result);
        if (typed != null) ((EditText) dialog.findViewById(R.id.edt_interest_search)).setText(typed);
        int position = waitFor("the row " + row, () -> {
            for (int i = 0; i < results.getAdapter().getCount(); i++) {
                if (((app.chat2.Interest) results.getAdapter().getItem(i)).interestName.startsWith(row)) return i;
            }
            return null;
        });
        // Passes no row view; the adapter position is also used as the id.
        results.performItemClick(null, position, position);
    }

    @Test
    public void interestsAreFoundAddedNewlyMadeAndRemoved() {
        // computeIfAbsent returns the set the server holds for Anna, so later assertions see every
        // change the app makes.
        Set<String> annas = StubServer.state().userInterests.computeIfAbsent(Integer.parseInt(anna.userId()), id -> new HashSet<>());
        // Jana shares interest "102", so she appears once Anna holds it too.
        StubServer.state().userInterests.put(person("Jana", "w", 30, 52.52, 13.40).id, Set.of("102"));
        MainActivity activity = AppDriver.launch(MainActivity.class, null);
        activity.findViewById(R.id.layMainSearch).performClick();
        results(activity, 1);
        menu(activity, R.id.action_search_interest);
        waitForScreen(activity, SearchResultsFragment.class);
        menu(activity, R.id.action_search_interest_edit);

        AlertDialog empty = interestDialog();
        // typed on while the search for the first three letters is pending
        StubServer.holdReplies("/android/findInterest");
        ((EditText) empty.findViewById(R.id.edt_interest_search)).setText("zit");
        ((EditText) empty.findViewById(R.id.edt_interest_search)).setText("jaz");
        StubServer.releaseReplies();
        pick(empty, null, "Jazz");
        AlertDialog withJazz = waitFor("the grid with Jazz", () -> tile(interestDialog(), "Jazz") != null ? interestDialog() : null);
        // Picking Jazz stored interest "102" for Anna at the server.
        assertEquals(Set.of("102"), annas);
        // closed, the results show who shares the interest now, without the empty search's header
        withJazz.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(List.of("Jana, 30"), nicks(results(activity, 1)));

        menu(activity, R.id.action_search_interest_edit);
        AlertDialog again = waitFor("the grid with Jazz", () -> tile(interestDialog(), "Jazz") != null ? interestDialog() : null);
        // An unknown name is offered as a row to add it, and a row starting with Musik is then
        // picked.
        pick(again, "Zither", "\"Zither\" hinzuf\u00fcgen");
        pick(again, null, "Musik");
        AlertDialog withZither = waitFor("the grid with Zither", () -> tile(interestDialog(), "Zither") != null ? interestDialog() : null);
        // Anna now holds two interests at the server.
        assertEquals(2, annas.size());

        // Tapping a tile asks for confirmation, and the positive button removes it.
        tile(withZither, "Jazz").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the grid without Jazz", () -> tile(interestDialog(), "Jazz") == null && tile(interestDialog(), "Zither") != null);
        // The one interest left is the newly made one, whose stored name is at index 1 of its
        // server entry.
        assertEquals("Zither", StubServer.state().interests.get(annas.iterator().next())[1]);
    }
}
