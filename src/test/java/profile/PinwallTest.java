/*
 * Drives the profile pinwall of MainActivity against StubServer, with Anna logged in and
 * befriended with Ben before each test. Posts are written straight to the server through
 * StubClient; the screen is then opened and read through its RecyclerView: count waits for the
 * entries and for both progress bars to go, shown binds a fresh row for any position, and
 * scrollDown and refresh trigger paging and reloading. The share dialog is reached through the
 * floating button above the list, and the static main controller lets the camera test pause and
 * resume the screen around the camera activity. PostActionsTest reuses these helpers.
 */
package profile;

import static de.valvodex.app.AppDriver.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;

import app.chat2.PostDialogs;
import de.valvodex.app.AppDriver;
import de.valvodex.app.CameraIntentActivity;
import de.valvodex.app.InitActivityTest;
import de.valvodex.app.MainActivity;
import de.valvodex.app.R;
import de.valvodex.stub.FileStore;
import de.valvodex.stub.Post;
import de.valvodex.stub.StubClient;
import de.valvodex.stub.StubServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Collections;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PinwallTest {

    private StubClient anna;
    private StubClient ben;

    @After
    public void settle() {
        AppDriver.settle();
    }

    @Before
    public void friends() throws Exception {
        // The server is reset first so users, friendships and posts of an earlier test never show
        // up; storing Anna's session makes the screens opened afterwards act as her.
        StubServer.reset();
        anna = StubClient.anna();
        ben = StubClient.ben();
        anna.befriend(ben);
        InitActivityTest.storeSession(anna);
    }

    /** Writes a post on the pinwall of wallId as the app's share dialog does. */
    static void write(StubClient author, String wallId, String text) throws Exception {
        // The text is sent as Base64 of its UTF-8 bytes, so umlauts and other non-ASCII characters
        // arrive intact.
        author.post("/android/pinwall/create", "id", wallId, "action", "save", "type", "text", "toTL", "0", "url", "",
                "content", Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)));
    }

    /** The main screen the pinwall was opened on. */
    private static ActivityController<MainActivity> main;

    /** Opens the profile of the user and its pinwall tab; returns the pinwall's list. */
    static RecyclerView openPinwall(String userId) {
        // The extras target "profile" and value userId make MainActivity open that user's profile.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("target", "profile").putExtra("value", userId);
        // Kept in the static field so the camera test can pause, stop and restart this screen;
        // each call replaces the controller of an earlier screen.
        main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity activity = main.get();
        // The lambda answers null until a tab titled "Pinnwand" exists; contentEquals compares the
        // title with the tab's CharSequence text.
        TabLayout.Tab tab = waitFor("the pinwall tab", () -> {
            TabLayout tabs = activity.findViewById(R.id.profile_tabs);
            for (int i = 0; tabs != null && i < tabs.getTabCount(); i++) {
                if ("Pinnwand".contentEquals(tabs.getTabAt(i).getText())) return tabs.getTabAt(i);
            }
            return null;
        });
        tab.select();
        // The fragment is accepted only once it has a view, since its list exists only then.
        return waitFor("the pinwall", () -> {
            for (Fragment fragment : AppDriver.pages(activity)) {
                if (fragment instanceof ProfilePinwallFragment && fragment.getView() != null) {
                    return (RecyclerView) fragment.getView().findViewById(R.id.lvPinwall);
                }
            }
            return null;
        });
    }

    /** The text the list shows for the entry at the position. */
    static String text(RecyclerView list, int position) {
        // Reads a freshly bound row rather than the laid-out one, so positions scrolled out of
        // sight can be read too.
        return ((TextView) shown(list, position).findViewById(R.id.tvEntryText)).getText().toString();
    }

    /** Waits until the list has loaded (its progress bars are gone) and holds the expected entries. */
    static int count(RecyclerView list, int expected) {
        // The list's parent is the swipe layout, whose own parent holds the top and bottom
        // progress bars; both must be hidden, so a load still running can't pass just because the
        // count happens to match already.
        View screen = (View) list.getParent().getParent();
        return waitFor(expected + " entries", () -> list.getAdapter().getItemCount() == expected
                && !shows(screen, R.id.pbTop) && !shows(screen, R.id.pbBottom) ? expected : null);
    }

    private static boolean shows(View screen, int id) {
        View view = screen.findViewById(id);
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    /**
     * Scrolls to the end of the list, as a finger does, until it holds the expected entries: at the
     * end a fling starts and stops before the reply lands, so the page is wanted twice at once.
     */
    static void scrollDown(RecyclerView list, int expected) {
        // Jumps to the last entry and idles the main looper so the layout stands at the end before
        // the fling.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        // A fling far past the end followed at once by stopScroll gives the start and the stop
        // that each ask for the next page.
        list.smoothScrollBy(0, 100000);
        list.stopScroll();
        waitFor(expected + " entries", () -> list.getAdapter().getItemCount() == expected ? expected : null);
        // The count is checked again after settle, so a duplicate page arriving late would show up
        // as extra entries.
        AppDriver.settle();
        assertEquals(expected, list.getAdapter().getItemCount());
    }

    @Test
    public void profilePinwallShowsTheNewestPostsPagesDownAndRefreshes() throws Exception {
        // Twelve posts against a first page of ten: it holds 12 down to 3, newest first, leaving 2
        // and 1 for the second page.
        for (int i = 1; i <= 12; i++) {
            write(ben, ben.userId(), "Eintrag Nummer " + i);
        }
        RecyclerView list = openPinwall(ben.userId());
        count(list, 10);
        assertEquals("Eintrag Nummer 12", text(list, 0));
        assertEquals("Eintrag Nummer 3", text(list, 9));

        scrollDown(list, 12);
        assertEquals("Eintrag Nummer 1", text(list, 11));
        // Only two entry requests reach the server, the first page and the second, though
        // scrollDown asks for the second page twice.
        assertEquals(2, Collections.frequency(StubServer.state().requests, "/android/pinwallentries"));

        write(anna, ben.userId(), "Hallo Ben, von Anna");
        // A refresh reloads only the first page, so 12 entries become 10, Anna's post plus 12 down
        // to 4; paging then adds 3, 2 and 1 for 13.
        pullToRefresh(list, 10);
        assertEquals("Hallo Ben, von Anna", text(list, 0));
        scrollDown(list, 13);
        assertEquals("Eintrag Nummer 1", text(list, 12));
    }

    /**
     * Others filled Anna's empty pinwall while she looked at it: her own post brings the newest
     * page, and paging down then brings the older ones once each.
     */
    @Test
    public void aPostOnAnEmptyPinwallThatOthersFilledPagesDownWithoutRepeats() throws Exception {
        RecyclerView list = openPinwall(anna.userId());
        // Waiting for the empty first load before Ben writes means his posts are on the server
        // only, not in the list.
        count(list, 0);
        for (int i = 1; i <= 12; i++) {
            write(ben, anna.userId(), "Eintrag Nummer " + i);
        }
        AlertDialog dialog = openShareDialog(list);
        ((EditText) dialog.findViewById(R.id.edtShare2Sun)).setText("Mein eigener Eintrag");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Her post brings the newest page: her own entry and Ben's 12 down to 4; paging must then
        // add only 3, 2 and 1 to reach 13, repeating none of Ben's.
        count(list, 10);
        assertEquals("Mein eigener Eintrag", text(list, 0));

        scrollDown(list, 13);
        assertEquals("Eintrag Nummer 1", text(list, 12));
    }

    /** Ben wrote twice on Anna's pinwall while she looked at it: her post brings all three to the top. */
    @Test
    public void aPostBringsTheNewerPostsOfOthersToTheTopNewestFirst() throws Exception {
        write(anna, anna.userId(), "Mein erster Eintrag");
        RecyclerView list = openPinwall(anna.userId());
        count(list, 1);
        write(ben, anna.userId(), "Von Ben 1");
        write(ben, anna.userId(), "Von Ben 2");
        AlertDialog dialog = openShareDialog(list);
        ((EditText) dialog.findViewById(R.id.edtShare2Sun)).setText("Mein zweiter Eintrag");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The list grows from 1 to 4: Anna's new post, Ben's two newest first, then her first post
        // at the bottom.
        count(list, 4);
        assertEquals("Mein zweiter Eintrag", text(list, 0));
        assertEquals("Von Ben 2", text(list, 1));
        assertEquals("Von Ben 1", text(list, 2));
        assertEquals("Mein erster Eintrag", text(list, 3));
    }

    /**
     * Pulls the list down from its top: the layout hands the pull to the listener the screen set
     * (the gesture's spinner animation doesn't end under the test's host).
     */
    static void pullToRefresh(RecyclerView list, int expected) throws Exception {
        refresh(list);
        count(list, expected);
    }

    static void refresh(RecyclerView list) throws Exception {
        // Reads SwipeRefreshLayout's private field mListener by reflection and calls onRefresh
        // directly; getDeclaredField throws NoSuchFieldException if the library names the field
        // otherwise, and get throws IllegalArgumentException if the list's parent isn't a
        // SwipeRefreshLayout.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(list.getParent())).onRefresh();
    }

    @Test
    public void aLinkPostShowsItsPreviewAndTheNextPostCarriesNoLink() throws Exception {
        // The server serves the image and the page by their URLs; the page's og:image is a path,
        // relative to the page's site.
        StubServer.state().files.put("https://www.datingsite.example/bilder/kaffee.png",
                new FileStore.StoredFile("kaffee.png", "image/png", new byte[] {(byte) 0x89, 'P', 'N', 'G'}));
        StubServer.state().files.put("https://www.datingsite.example/tipps/kaffee", new FileStore.StoredFile("kaffee", "text/html",
                ("<html><head><title>Kaffee</title><meta property=\"og:title\" content=\"Die besten Caf\u00e9s\">"
                        + "<meta name=\"description\" content=\"F\u00fcnf Orte in Berlin\">"
                        + "<meta property=\"og:image\" content=\"/bilder/kaffee.png\"></head></html>").getBytes(StandardCharsets.UTF_8)));
        RecyclerView list = openPinwall(anna.userId());
        count(list, 0);

        AlertDialog dialog = openShareDialog(list);
        ((EditText) dialog.findViewById(R.id.edtShare2Sun)).setText("Lesenswert: https://www.datingsite.example/tipps/kaffee ");
        // The title element says Kaffee, but the preview must show the og:title; posting waits
        // until it does, so the link data is in the dialog when it is sent.
        waitFor("the preview", () -> "Die besten Caf\u00e9s".equals(((TextView) dialog.findViewById(R.id.tvShare2Sun)).getText().toString()));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        count(list, 1);
        View link = shown(list, 0).findViewById(R.id.tvExternalTitle);
        assertEquals("Die besten Caf\u00e9s", ((TextView) link).getText().toString());

        // A second post's row must have no tvExternalTitle, so the first post's link isn't carried
        // into the next one.
        AlertDialog next = openShareDialog(list);
        ((EditText) next.findViewById(R.id.edtShare2Sun)).setText("Nur Text");
        next.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        count(list, 2);
        assertEquals("Nur Text", text(list, 0));
        assertEquals(null, shown(list, 0).findViewById(R.id.tvExternalTitle));
    }

    @Test
    public void aPhotoFromTheCameraIsPostedWithTheTextWrittenBefore() throws Exception {
        // The camera permission is granted up front, so the neutral button can go on to the
        // camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        AppDriver.deviceStorage();
        RecyclerView list = openPinwall(anna.userId());
        count(list, 0);

        AlertDialog dialog = openShareDialog(list);
        ((EditText) dialog.findViewById(R.id.edtShare2Sun)).setText("Kaffee am Morgen");
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Main is paused and stopped as it is under the camera; follow then picks up the
        // CameraIntentActivity it started.
        main.pause().stop();
        CameraIntentActivity camera = AppDriver.follow(CameraIntentActivity.class);
        ShadowActivity.IntentForResult capture = shadowOf(camera).getNextStartedActivityForResult();
        byte[] photo = jpeg();
        // The JPEG is written to the file PostDialogs names before RESULT_OK is delivered for the
        // capture intent, so the photo exists when the result arrives.
        Files.write(PostDialogs.getPhotoFile().toPath(), photo);
        shadowOf(camera).receiveResult(capture.intent, Activity.RESULT_OK, null);
        main.restart().resume();

        // Restarting main shows a share dialog again; it is told apart from the first one by
        // identity.
        AlertDialog again = waitFor("the share dialog again", () -> {
            AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
            return shown != dialog && shown.isShowing() ? shown : null;
        });
        waitFor("the draft", () -> "Kaffee am Morgen".equals(((EditText) again.findViewById(R.id.edtShare2Sun)).getText().toString()));
        // Both the draft text and the photo preview must be back before posting.
        waitFor("the photo", () -> again.findViewById(R.id.ivShare2Sun).getVisibility() == View.VISIBLE);
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        count(list, 1);
        assertEquals("Kaffee am Morgen", text(list, 0));
        Post post = StubServer.state().posts.get(0);
        // The server keeps the upload under the post's imgHash, and those bytes must equal the
        // JPEG byte for byte.
        assertArrayEquals(photo, StubServer.state().files.get("https://media.portal.example/images/user/shorts/" + post.imgHash + ".jpg").data);
        assertEquals("Kurzzeitfoto", ((TextView) shown(list, 0).findViewById(R.id.tvExternalOutTitle)).getText().toString());

        // a photo taken for a chat, then one for the pinwall cancelled: the draft is posted as text
        CameraIntentActivity forChat = AppDriver.launch(CameraIntentActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CameraIntentActivity.class).putExtra("source", "chat"));
        // The chat's photo lands in the same file PostDialogs names for the pinwall, so only the
        // cancelled result decides that none is attached.
        Files.write(PostDialogs.getPhotoFile().toPath(), photo);
        shadowOf(forChat).receiveResult(shadowOf(forChat).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        AlertDialog third = openShareDialog(list);
        ((EditText) third.findViewById(R.id.edtShare2Sun)).setText("Doch ohne Foto");
        third.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        main.pause().stop();
        camera = AppDriver.follow(CameraIntentActivity.class);
        shadowOf(camera).receiveResult(shadowOf(camera).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        main.restart().resume();
        // As above, the restored dialog is any showing dialog other than the one the camera was
        // started from.
        AlertDialog fourth = waitFor("the share dialog again", () -> {
            AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
            return shown != third && shown.isShowing() ? shown : null;
        });
        waitFor("the draft", () -> "Doch ohne Foto".equals(((EditText) fourth.findViewById(R.id.edtShare2Sun)).getText().toString()));
        fourth.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        count(list, 2);
        assertEquals("Doch ohne Foto", text(list, 0));
    }

    @Test
    public void aPinwallOfSomeoneNotAFriendRefusesPosts() throws Exception {
        StubClient carl = new StubClient();
        // Carl signs up but isn't befriended, so the dialog shows the refusal title and no text
        // field.
        carl.signUp("carl@example.de", "geheim789", "nick", "Carl", "gender", "m");
        RecyclerView list = openPinwall(carl.userId());
        count(list, 0);
        AlertDialog refusal = openShareDialog(list);
        assertEquals("Du kannst hier nicht posten!", shadowOf(refusal).getTitle().toString());
        assertEquals(null, refusal.findViewById(R.id.edtShare2Sun));

        // The answer to a tap on a pinwall left meanwhile opens nothing.
        AppDriver.leaveBeforeReply("/android/checkRights/pinwall", () -> {
            ((View) list.getParent().getParent().getParent()).findViewById(R.id.fab).performClick();
            // The tap and the destruction happen in one block, so the rights answer arrives for a
            // screen already gone.
            main.pause().stop().destroy();
        });
    }

    /** A small JPEG photo. */
    public static byte[] jpeg() throws Exception {
        // A 16 by 12 RGB image with one pixel set, encoded as JPEG by ImageIO; the bytes serve
        // both as the camera's file and as the expected upload.
        BufferedImage image = new BufferedImage(16, 12, BufferedImage.TYPE_INT_RGB);
        image.setRGB(3, 3, 0xCC8844);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /** The row the list shows for the entry at the position. */
    static View shown(RecyclerView list, int position) {
        // Always asks for view type 0 and binds into a new holder, separate from the rows the list
        // laid out, so any position can be read, even one not on screen.
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(holder, position);
        return holder.itemView;
    }

    /** Taps the pinwall's button, which checks the rights and opens the share dialog. */
    static AlertDialog openShareDialog(RecyclerView list) {
        // The latest dialog before the tap is remembered, so an earlier dialog still showing isn't
        // taken for the new one; the button is found from the list's great-grandparent.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        ((View) list.getParent().getParent().getParent()).findViewById(R.id.fab).performClick();
        return waitFor("the share dialog", () -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != before && dialog != null && dialog.isShowing() ? dialog : null;
        });
    }
}
