/*
 * Robolectric tests of the stream screen. Several stub users post through the server before anna's
 * app opens the stream. Each tab is checked for its rows: nearby posts in pages of ten, friends'
 * posts and anna's own posts. Further steps cover paging down, pull to refresh, coming back from
 * an author's profile, sharing from the app, and removing a post while its reply is held. Row
 * counting, text and scrolling use helpers from PinwallTest and PostActionsTest.
 */
package profile;

import static de.valvodex.app.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import app.fragments.ProfileFragment;

import de.valvodex.app.AppDriver;
import de.valvodex.app.InitActivityTest;
import de.valvodex.app.MainActivity;
import de.valvodex.app.R;
import de.valvodex.stub.Post;
import de.valvodex.stub.StubClient;
import de.valvodex.stub.StubServer;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StreamTest {

    /**
     * anna is the signed-in user, and ben is made her friend.
     */
    private StubClient anna;
    private StubClient ben;
    /**
     * carl signs up with a city and coordinates, while dora gives only a nick. The counts below
     * expect neither carl's post nor ben's pinwall entry among the nearby rows.
     */
    private StubClient carl;
    private StubClient dora;

    @After
    public void settle() {
        AppDriver.settle();
    }

    @Before
    public void users() throws Exception {
        StubServer.reset();
        anna = StubClient.anna();
        ben = StubClient.ben();
        carl = new StubClient();
        carl.signUp("carl@example.de", "geheim789", "nick", "Carl", "gender", "m",
                "zip", "80331", "city", "M\u00fcnchen", "lat", "48.137", "lon", "11.575");
        dora = new StubClient();
        dora.signUp("dora@example.de", "geheim000", "nick", "Dora");
        // Without the friendship the friends tab would show nothing.
        anna.befriend(ben);
        // The app launched later starts signed in as anna.
        InitActivityTest.storeSession(anna);
    }

    /** A post text of more than one line of Base64 (57 bytes). */
    private static final String LONG_TEXT = "Annas Beitrag: heute Abend Kino am Potsdamer Platz, wer kommt mit?";

    /** Writes a post into the stream as the stream's share dialog does. */
    private static void share(StubClient author, String text) throws Exception {
        // id -1 asks for a new post. The text is sent as standard Base64 of its UTF-8 bytes, which
        // java.util.Base64's basic encoder writes without line breaks.
        author.post("/android/stream/create", "id", "-1", "action", "save", "type", "text", "toTL", "1", "url", "",
                "content", Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)));
    }

    /** Selects the tab and returns the list of its page. */
    private static RecyclerView tab(MainActivity activity, String title, String key) {
        // Waits until the stream screen has built its tabs.
        TabLayout tabs = waitFor("the stream", () -> activity.findViewById(R.id.stream_tabs));
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // There is no break, so a title that occurs twice selects its last tab. A missing
            // title selects nothing, and the wait below then fails.
            if (title.contentEquals(tabs.getTabAt(i).getText())) tabs.getTabAt(i).select();
        }
        return waitFor("the tab " + key, () -> {
            for (Fragment fragment : AppDriver.pages(activity)) {
                // Pages are told apart by the key stored in userId ("nearby", "friends", "my"),
                // not by their tab position.
                if (fragment instanceof StreamListFragment && key.equals(((StreamListFragment) fragment).userId)
                        && fragment.getView() != null) {
                    return (RecyclerView) fragment.getView().findViewById(R.id.lvPinwall);
                }
            }
            return null;
        });
    }

    @Test
    public void streamTabsShowPostsNearbyOfFriendsAndOwnAndPageDown() throws Exception {
        share(anna, LONG_TEXT);
        share(carl, "Carl aus M\u00fcnchen");
        PinwallTest.write(ben, ben.userId(), "Nur auf Bens Pinnwand");
        share(ben, "Bens Beitrag");
        // The newest post is ben's share. It is turned into a picture post with an image hash, to
        // check the photo block.
        Post photo = StubServer.state().posts.get(StubServer.state().posts.size() - 1);
        photo.type = "picture";
        photo.imgHash = "bensfoto";
        for (int i = 1; i <= 10; i++) {
            share(dora, "Dora Nummer " + i);
        }

        MainActivity activity = AppDriver.launch(MainActivity.class, null);
        shadowOf(activity).clickMenuItem(R.id.action_stream);

        RecyclerView nearby = tab(activity, "Umgebung", "nearby");
        // The first page holds ten rows, the newest first.
        PinwallTest.count(nearby, 10);
        assertEquals("Dora Nummer 10", PinwallTest.text(nearby, 0));
        // each draw of a row shows it as loaded: the author's nick, a photo's block
        assertEquals("Dora", ((TextView) PinwallTest.shown(nearby, 0).findViewById(R.id.tvUserNick)).getText().toString());
        // Scrolling to twelve rows must cost exactly one more request: twelve rows come from
        // dora's ten, ben's photo and anna's text.
        PinwallTest.scrollDown(nearby, 12);
        assertEquals(2, Collections.frequency(StubServer.state().requests, "/android/stream/nearby"));
        // Drawing the same row twice checks that a rebind still shows the nick and the photo
        // block, not only the first bind.
        for (int draw = 0; draw < 2; draw++) {
            View row = PinwallTest.shown(nearby, 10);
            assertEquals("Ben", ((TextView) row.findViewById(R.id.tvUserNick)).getText().toString());
            assertEquals("Kurzzeitfoto", ((TextView) row.findViewById(R.id.tvExternalOutTitle)).getText().toString());
        }
        assertEquals(LONG_TEXT, PinwallTest.text(nearby, 11));
        // at the end a further scroll asks for nothing more
        nearby.scrollToPosition(11);
        shadowOf(Looper.getMainLooper()).idle();
        nearby.smoothScrollBy(0, 100000);
        assertEquals(View.GONE, ((View) nearby.getParent().getParent()).findViewById(R.id.pbBottom).getVisibility());
        nearby.stopScroll();

        // A refresh shows the first ten again, and paging must still reach twelve afterwards.
        PinwallTest.pullToRefresh(nearby, 10);
        PinwallTest.scrollDown(nearby, 12);

        // back from an author's profile the tab shows its page again
        nearby.getChildAt(0).findViewById(R.id.tvUserNick).performClick();
        waitFor("the profile", () -> activity.getSupportFragmentManager().findFragmentById(R.id.fragment_main) instanceof ProfileFragment);
        // Coming back from the author's profile must rebuild the tab with its first page, and its
        // rows must be shown.
        activity.onBackPressed();
        RecyclerView again = tab(activity, "Umgebung", "nearby");
        PinwallTest.count(again, 10);
        waitFor("the rows shown", () -> again.isAttachedToWindow() && again.getChildCount() > 0);

        RecyclerView friends = tab(activity, "von Freunden", "friends");
        // Only ben's stream post counts here. His pinwall entry is not part of the stream.
        PinwallTest.count(friends, 1);
        assertEquals("Bens Beitrag", PinwallTest.text(friends, 0));

        RecyclerView mine = tab(activity, "meine Posts", "my");
        PinwallTest.count(mine, 1);
        assertEquals(LONG_TEXT, PinwallTest.text(mine, 0));

        // Posted through the server, not the app, so it appears only after the app's share reloads
        // the list.
        share(anna, "Vom Handy");
        AlertDialog dialog = PinwallTest.openShareDialog(mine);
        ((EditText) dialog.findViewById(R.id.edtShare2Sun)).setText("Neu in der Zeitleiste");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Three rows: the new share, "Vom Handy" and LONG_TEXT, newest first.
        PinwallTest.count(mine, 3);
        assertEquals("Neu in der Zeitleiste", PinwallTest.text(mine, 0));
        assertEquals("Vom Handy", PinwallTest.text(mine, 1));

        // taken out of the stream, and the tab reloaded before the server answered
        StubServer.holdReplies("/android/stream/delete");
        // Remembered so the helper can wait for the confirmation dialog that opens after it.
        android.app.AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        PostActionsTest.choose(PostActionsTest.row(mine, 0), R.id.ivEntryMenu, "Aus der Zeitleiste entfernen");
        PostActionsTest.dialog(android.app.AlertDialog.class, before).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The removed post is the newest one, and the server marks it as out of the stream.
        waitFor("the removal", () -> !StubServer.state().posts.get(StubServer.state().posts.size() - 1).inStream);
        PinwallTest.refresh(mine);
        StubServer.releaseReplies();
        // The refreshed list must drop the removed post even though the delete reply came later.
        PinwallTest.count(mine, 2);
        assertEquals("Vom Handy", PinwallTest.text(mine, 0));
    }
}
