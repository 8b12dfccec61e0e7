/*
 * Launches the share screen with a send intent and checks where a shared link, photo or text ends
 * up on StubServer. Before each test the server is reset, two users are made friends and the first
 * user's session is stored. A test builds the intent with share, chooses a section (and for the
 * chat a friend) with select, then presses the button with shareButton, which waits until the
 * screen finishes. Results are read from the server's posts, messages and file store, and settle
 * runs after each test.
 */
package de.valvodex.app;

import static de.valvodex.app.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import de.valvodex.stub.FileStore;
import de.valvodex.stub.Post;
import de.valvodex.stub.ServerState;
import de.valvodex.stub.StubClient;
import de.valvodex.stub.StubServer;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Sharing from another app: to the own pinwall (and stream) or a friend's chat. */
@RunWith(RobolectricTestRunner.class)
public class Share2SunActivityTest {

    /**
     * This is the sharing user, whose session is stored.
     */
    private StubClient anna;
    /**
     * This user is made a friend in setUp. The chat test sends to this user, and the last test
     * ends the friendship.
     */
    private StubClient ben;

    @After
    public void settle() {
        AppDriver.settle();
    }

    @Before
    public void friends() throws Exception {
        StubServer.reset();
        anna = StubClient.anna();
        ben = StubClient.ben();
        anna.befriend(ben);
        InitActivityTest.storeSession(anna);
    }

    private static Share2SunActivity share(String type, String text, Uri stream) {
        // The text and stream extras are added only when given, so one intent carries either a
        // text or a file.
        Intent intent = new Intent(Intent.ACTION_SEND).setType(type);
        if (text != null) intent.putExtra(Intent.EXTRA_TEXT, text);
        if (stream != null) intent.putExtra(Intent.EXTRA_STREAM, stream);
        return AppDriver.launch(Share2SunActivity.class, intent);
    }

    /** Chooses the entry, again if a list that arrives meanwhile replaces the spinner's entries. */
    private static void select(Share2SunActivity activity, int spinner, int position) {
        Spinner view = activity.findViewById(spinner);
        // A list that arrives after this call can reset the spinner. The loop sets the position
        // again until it sticks, returning false so that waitFor keeps asking.
        view.setSelection(position);
        waitFor("the choice", () -> {
            if (view.getSelectedItemPosition() == position) return true;
            view.setSelection(position);
            return false;
        });
    }

    private static void shareButton(Share2SunActivity activity) {
        // Returns null while the button is hidden, so the wait ends once the screen makes it
        // visible.
        View button = waitFor("the share button", () -> {
            View view = activity.findViewById(R.id.btnShare2Sun);
            return view.getVisibility() == View.VISIBLE ? view : null;
        });
        button.performClick();
        // The screen finishing marks the end of sharing. The server's record is awaited separately
        // afterwards.
        waitFor("the end of sharing", activity::isFinishing);
    }

    @Test
    public void aSharedLinkGoesToTheOwnPinwallAndTheStream() throws Exception {
        // The linked page is served from the file store with an og:title meta tag, whose content
        // the screen must show as the title.
        StubServer.state().files.put("https://www.datingsite.example/tipps/kaffee", new FileStore.StoredFile("kaffee", "text/html",
                "<html><head><meta property=\"og:title\" content=\"Die besten Caf\u00e9s\"></head></html>".getBytes(StandardCharsets.UTF_8)));
        Share2SunActivity activity = share("text/plain", "https://www.datingsite.example/tipps/kaffee", null);
        waitFor("the page's title", () -> "Die besten Caf\u00e9s".equals(((TextView) activity.findViewById(R.id.tvShare2Sun)).getText().toString()));

        // Section 2 is the user's own pinwall, and the checkbox also puts the post into the
        // stream.
        select(activity, R.id.spnShare2SunSection, 2);
        ((EditText) activity.findViewById(R.id.edtShare2Sun)).setText("Lesenswert");
        ((CheckBox) activity.findViewById(R.id.chk_tostream)).setChecked(true);
        shareButton(activity);

        Post post = waitFor("the post", () -> StubServer.state().posts.isEmpty() ? null : StubServer.state().posts.get(0));
        assertEquals(Integer.parseInt(anna.userId()), post.wallId);
        assertEquals("Lesenswert", post.text);
        assertEquals("Die besten Caf\u00e9s", post.extData.getString("title"));
        assertTrue(post.inStream);
    }

    @Test
    public void aSharedPhotoGoesToTheOwnPinwall() throws Exception {
        Uri photo = Uri.parse("content://media/external/images/media/5");
        // The content URI yields JPEG bytes when the screen opens it.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(photo, new ByteArrayInputStream(profile.PinwallTest.jpeg()));
        Share2SunActivity activity = share("image/jpeg", null, photo);

        select(activity, R.id.spnShare2SunSection, 2);
        ((EditText) activity.findViewById(R.id.edtShare2Sun)).setText("Sch\u00f6nes Foto?");
        shareButton(activity);

        Post post = waitFor("the post", () -> StubServer.state().posts.isEmpty() ? null : StubServer.state().posts.get(0));
        assertEquals("picture", post.type);
        assertEquals("Sch\u00f6nes Foto?", post.text);
        // The uploaded image is stored under the post's image hash, and that path is what links
        // the post to the file.
        FileStore.StoredFile stored = StubServer.state().files.get("https://media.portal.example/images/user/shorts/" + post.imgHash + ".jpg");
        assertTrue(stored.data.length > 0);
    }

    /** Choosing the chat twice lists the friends once, and the text reaches the chat readable. */
    @Test
    public void aSharedTextGoesToAFriendsChat() throws Exception {
        Share2SunActivity activity = share("text/plain", "Hallo Ben!", null);
        select(activity, R.id.spnShare2SunSection, 1);
        Spinner users = activity.findViewById(R.id.spnShare2SunUsers);
        // The first adapter is kept so that a reload can be told apart from it.
        Object firstLoad = waitFor("the friends", () -> users.getVisibility() == View.VISIBLE ? users.getAdapter() : null);
        select(activity, R.id.spnShare2SunSection, 2);
        select(activity, R.id.spnShare2SunSection, 1);
        // After leaving the chat and choosing it again, a new adapter must arrive that holds two
        // entries, with the friend at position 1. That shows the friends were listed once, not
        // appended a second time.
        waitFor("the friends again", () -> users.getAdapter() != firstLoad && users.getAdapter().getCount() == 2);
        assertEquals("Ben", users.getAdapter().getItem(1).toString());

        select(activity, R.id.spnShare2SunUsers, 1);
        shareButton(activity);

        ServerState.Message message = waitFor("the message", () -> StubServer.state().messages.isEmpty() ? null : StubServer.state().messages.get(0));
        assertEquals(Integer.parseInt(ben.userId()), message.toId);
        // The text is sent Base64-coded and flagged as such. Decoding it with the MIME decoder
        // restores the UTF-8 text.
        assertTrue(message.base64);
        assertEquals("Hallo Ben!", new String(Base64.getMimeDecoder().decode(message.text), StandardCharsets.UTF_8));
    }

    @Test
    public void withoutFriendsTheChatChoiceSaysSo() throws Exception {
        // The friend's buddy action on the sharing user's id ends the friendship, leaving no
        // friend to list.
        ben.post("/android/action/buddy", "uid", anna.userId());
        Share2SunActivity activity = share("text/plain", "Hallo", null);
        select(activity, R.id.spnShare2SunSection, 1);
        // The error is an androidx AlertDialog, so its message is read from the message view.
        AlertDialog error = waitFor("the error", () -> {
            Dialog shown = ShadowDialog.getLatestDialog();
            return shown instanceof AlertDialog && shown.isShowing() ? (AlertDialog) shown : null;
        });
        assertEquals("Du hast noch keine Freundschaften auf ValvoDex geschlossen.",
                ((TextView) error.findViewById(android.R.id.message)).getText().toString());
    }
}
