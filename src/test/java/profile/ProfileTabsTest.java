/*
 * Robolectric tests that view another user's profile while signed in as anna. The first test seeds
 * ben's text, answers and criteria, plus one preference of anna's, through stub clients. It then
 * opens ben's ProfileFragment, reads each tab's list into an ordered question-to-answer map and
 * checks the values and the compare icon. The second test leaves the profile while replies for its
 * picture or its overview are still pending, and passes if nothing fails afterwards.
 */
package profile;

import static de.valvodex.app.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import de.valvodex.app.AppDriver;
import de.valvodex.app.InitActivityTest;
import de.valvodex.app.MainActivity;
import de.valvodex.app.R;
import de.valvodex.stub.StubClient;
import de.valvodex.stub.StubServer;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProfileTabsTest {

    /**
     * Set by each test's launch.
     */
    private MainActivity activity;

    /** Selects the tab and returns its page once the page has loaded its view. */
    private <F extends Fragment> F tab(int index, Class<F> page) {
        ((TabLayout) activity.findViewById(R.id.profile_tabs)).getTabAt(index).select();
        return waitFor(page.getSimpleName(), () -> {
            for (Fragment fragment : AppDriver.pages(activity)) {
                if (page.isInstance(fragment) && fragment.getView() != null) {
                    return page.cast(fragment);
                }
            }
            return null;
        });
    }

    /** The rows of the page's list as question (or title) to answer (or value). */
    private static Map<String, String> rows(Fragment page, int listId) {
        ListView list = page.getView().findViewById(listId);
        // Lists fill asynchronously, so reading them before the adapter has rows would give an
        // empty map.
        waitFor("the list", () -> list.getAdapter() != null && !list.getAdapter().isEmpty());
        Map<String, String> rows = new LinkedHashMap<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Building each row from the adapter with no recycled view reads every row, even those
            // the list has not laid out. A repeated question text overwrites the earlier entry.
            View row = list.getAdapter().getView(i, null, list);
            rows.put(String.valueOf(((TextView) row.findViewById(R.id.tvQuestion)).getText()),
                    String.valueOf(((TextView) row.findViewById(R.id.tvAnswer)).getText()));
        }
        return rows;
    }

    @After
    public void settle() {
        AppDriver.settle();
    }

    @Test
    public void tabsShowOverviewDataQuestionsCompareAndMore() throws Exception {
        StubServer.reset();
        StubClient anna = StubClient.anna();
        // anna accepts only "n" for smokers, and ben is saved as "n", so the compare row expects
        // the match icon.
        anna.post("/android/profileedit/compare", "action", "save", "raucher_p", "[\"n\"]");
        StubClient ben = StubClient.ben();
        ben.post("/android/profileedit/data", "action", "save", "profiltext", "Ich wandere gern.");
        ben.post("/android/profileedit/quest", "action", "save", "q_date", "Picknick im Park", "l_farbe", "gr\u00fcn");
        ben.post("/android/profileedit/compare", "action", "save", "raucher", "n", "beruf", "Koch");
        InitActivityTest.storeSession(anna);
        activity = AppDriver.launch(MainActivity.class, null);
        // Opens ben's profile on top of the dashboard, with a back stack entry.
        activity.replaceFragment(app.fragments.ProfileFragment.newInstance(ben.userId()), "ProfileFragment", true);
        waitFor("Ben's profile", () -> "Ben".contentEquals(activity.getTitle()));

        ProfileMainFragment overview = tab(0, ProfileMainFragment.class);
        TextView nick = overview.getView().findViewById(R.id.tvProfileMainNick);
        int age = StubServer.state().user(Integer.parseInt(ben.userId())).age();
        // The nick line is expected to read nick, age in parentheses and a trailing space. The age
        // is taken from the server's record.
        waitFor("the nick", () -> nick.getText().toString().equals("Ben (" + age + ") "));

        assertEquals("Ich wandere gern.", rows(tab(1, ProfileDataFragment.class), R.id.lvProfileData).get("\u00dcber mich"));

        Map<String, String> questions = rows(tab(2, ProfileQuestionsFragment.class), R.id.lvProfileQuestions);
        assertEquals("Picknick im Park", questions.get("Wie sieht dein perfektes Date aus?"));
        assertEquals("gr\u00fcn", questions.get("Farbe"));

        CompareFragment compare = tab(4, CompareFragment.class);
        assertEquals("Koch", rows(compare, R.id.lvProfileCompare).get("Beruf"));
        ListView compareList = compare.getView().findViewById(R.id.lvProfileCompare);
        // The smoker row is taken by position 2 in the compare list.
        View smoker = compareList.getAdapter().getView(2, null, compareList);
        assertEquals("nein", ((TextView) smoker.findViewById(R.id.tvAnswer)).getText().toString());
        // getCreatedFromResId shows which drawable resource the match indicator was built from.
        assertEquals(R.drawable.compare_round_match,
                shadowOf(((ImageView) smoker.findViewById(R.id.ivCompare1)).getDrawable()).getCreatedFromResId());

        Map<String, String> more = rows(tab(5, ProfileMoreFragment.class), R.id.lvProfileData);
        // One profile visit is expected after anna opened the profile once.
        assertEquals("1", more.get("Profilbesuche"));
        assertEquals("nicht best\u00e4tigt", more.get("No-Fake-Check"));
    }

    @Test
    public void aProfileLeftBeforeItsPictureLoadedStaysClosed() throws Exception {
        StubServer.reset();
        StubClient anna = StubClient.anna();
        StubClient ben = StubClient.ben();
        InitActivityTest.storeSession(anna);
        activity = AppDriver.launch(MainActivity.class, null);
        // The default picture for a profile without a photo is requested and its reply held, so
        // the profile is closed with the picture still loading.
        AppDriver.leaveBeforeReply("/images/user/profile/nopicture/female.png", () -> {
            activity.replaceFragment(app.fragments.ProfileFragment.newInstance(ben.userId()), "ProfileFragment", true);
            waitFor("Ben's profile", () -> "Ben".contentEquals(activity.getTitle()));
            ViewPager pictures = tab(0, ProfileMainFragment.class).getView().findViewById(R.id.profilepicturepager);
            // Ensures the picture's slide exists, so the load has started before the profile is
            // left.
            waitFor("the picture's slide", () -> pictures.getChildCount() > 0);
            activity.getSupportFragmentManager().popBackStackImmediate();
        });

        // The overview's answer reaches the screen's thread only once the screen was left.
        String overview = "/android/profiledata/main/" + ben.userId();
        StubServer.holdReplies(overview);
        activity.replaceFragment(app.fragments.ProfileFragment.newInstance(ben.userId()), "ProfileFragment", true);
        // Waits until the request has reached the server, so the reply is released only for a load
        // that is actually running.
        waitFor("the overview asked for", () -> StubServer.state().requests.contains(overview));
        StubServer.releaseReplies();
        // Gives the released reply real time to arrive. The main looper is not idled in between,
        // so it is handled only later.
        Thread.sleep(500);
        activity.getSupportFragmentManager().popBackStackImmediate();
        // The delivery now runs against a profile that has already been left. The test passes if
        // nothing throws.
        AppDriver.settle();
    }
}
