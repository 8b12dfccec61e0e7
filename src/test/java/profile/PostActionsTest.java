/*
 * Exercises what a viewer does with pinwall entries: liking, paging and writing comments, and the
 * server-sent menus of posts and comments for editing, reporting, opening a chat and deleting.
 * PinwallTest's helpers write the posts and open the pinwall, but the taps go to the rows the list
 * actually laid out, found through row, so they reach the adapter's live state. Menus are
 * AppCompat dialogs found by choose; the edit, report and confirm dialogs are platform
 * AlertDialogs found through dialog. Two tests hold the server's delete reply with holdReplies and
 * reload before releasing it, so a late answer meets a list already refreshed.
 */
package profile;

import static de.valvodex.app.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import de.valvodex.app.AppDriver;
import de.valvodex.app.InitActivityTest;
import de.valvodex.app.MainActivity;
import de.valvodex.app.R;
import de.valvodex.stub.Post;
import de.valvodex.stub.StubClient;
import de.valvodex.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Likes, comments and the menus of the entries on a pinwall. */
@RunWith(RobolectricTestRunner.class)
public class PostActionsTest {

    private StubClient anna;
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

    /** The laid-out row of the list at the position. */
    static View row(RecyclerView list, int position) {
        // The layout manager returns null until the position is laid out, so the lambda waits for
        // it; unlike PinwallTest.shown this is the row on screen.
        return waitFor("row " + position, () -> list.getLayoutManager().findViewByPosition(position));
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Waits for a newly shown dialog of the type (the menus are AppCompat dialogs, the others platform ones). */
    static <D extends Dialog> D dialog(Class<D> type, Dialog before) {
        return waitFor("a dialog", () -> {
            // ShadowAlertDialog tracks only platform AlertDialogs, so any other type, AppCompat's
            // included, is looked up through ShadowDialog.
            Dialog shown = type == android.app.AlertDialog.class ? ShadowAlertDialog.getLatestAlertDialog() : ShadowDialog.getLatestDialog();
            // Requires a dialog other than before, of the asked type and showing; type.cast hands
            // it back typed.
            return shown != before && type.isInstance(shown) && shown.isShowing() ? type.cast(shown) : null;
        });
    }

    /** Taps the menu button of the row and the item of the menu the server sends that starts with the label. */
    static void choose(View row, int menuButton, String label) {
        Dialog before = ShadowDialog.getLatestDialog();
        row.findViewById(menuButton).performClick();
        // The menu is the first new AppCompat AlertDialog that has a list view, which tells it
        // apart from dialogs showing only a message.
        AlertDialog menu = waitFor("the menu", () -> {
            Dialog shown = ShadowDialog.getLatestDialog();
            return shown != before && shown instanceof AlertDialog && ((AlertDialog) shown).getListView() != null
                    && shown.isShowing() ? (AlertDialog) shown : null;
        });
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // A prefix match lets the label stand for an item text that goes on past it;
            // performItemClick gets a fresh view for the item, with its position also as id.
            if (items.getAdapter().getItem(i).toString().startsWith(label)) {
                items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
                return;
            }
        }
        // No item matched, so the test fails naming the label.
        throw new AssertionError("no menu item " + label);
    }

    @Test
    public void likesAPostPagesItsCommentsWritesOneAndLikesAComment() throws Exception {
        PinwallTest.write(ben, ben.userId(), "Bens Eintrag");
        // The server's record of the post, read again after the taps to check likes and comments.
        Post post = StubServer.state().posts.get(0);
        for (int i = 1; i <= 7; i++) {
            ben.post("/android/comments/pinwall", "id", String.valueOf(post.id), "action", "send", "comment", "Kommentar " + i);
        }
        RecyclerView list = PinwallTest.openPinwall(ben.userId());
        PinwallTest.count(list, 1);
        View entry = row(list, 0);

        entry.findViewById(R.id.tvDoLike).performClick();
        // The like turns the count text into one like and the button into its undo label.
        waitFor("the like", () -> text(entry, R.id.tvNumLikes).equals("1 m\u00f6gen das"));
        assertEquals("mag ich nicht mehr", text(entry, R.id.tvDoLike));
        // The server keeps likes as numeric user ids, so Anna's id is parsed before the lookup.
        assertTrue(post.likes.contains(Integer.parseInt(anna.userId())));

        entry.findViewById(R.id.tvDoComment).performClick();
        RecyclerView comments = entry.findViewById(R.id.commentsView);
        // The first page holds five of the seven comments with the more link showing; the link
        // brings the other two, then hides, and the list runs oldest first.
        PinwallTest.count(comments, 5);
        assertEquals(View.VISIBLE, entry.findViewById(R.id.tvCommentsMore).getVisibility());
        entry.findViewById(R.id.tvCommentsMore).performClick();
        PinwallTest.count(comments, 7);
        waitFor("no more comments", () -> entry.findViewById(R.id.tvCommentsMore).getVisibility() == View.GONE);
        waitFor("the oldest comment first", () -> text(row(comments, 0), R.id.tvEntryText).endsWith("Kommentar 1"));

        // neither the key Next, a deletion before a line break nor Shift+Enter sends; Done does
        EditText input = entry.findViewById(R.id.edtComment);
        input.setText("Sch\u00f6ner Eintrag!\n");
        input.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        // In "Schöner Eintrag!" the ! stands at index 15, so delete(15, 16) removes just it and
        // keeps the line break after it.
        input.getText().delete(15, 16);
        input.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER, 0, KeyEvent.META_SHIFT_ON));
        input.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER, 0, KeyEvent.META_SHIFT_ON));
        // Neither Next nor Shift+Enter sent anything: the field still holds the text, now with a
        // second line break at the front.
        assertEquals("\nSch\u00f6ner Eintrag\n", input.getText().toString());
        // Done sends it; the server stores "Schöner Eintrag" without the line breaks, and the row
        // shows it after the author's name.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        PinwallTest.count(comments, 8);
        AppDriver.settle();
        assertEquals(8, post.comments.size());
        assertEquals("Anna: Sch\u00f6ner Eintrag", text(row(comments, 7), R.id.tvEntryText));
        assertEquals("Sch\u00f6ner Eintrag", post.comments.get(7).text);

        View first = row(comments, 0);
        // The first comment is Ben's Kommentar 1; liking it flips its label and its status counts
        // the like.
        first.findViewById(R.id.tvEntryLike).performClick();
        waitFor("the comment's like", () -> text(first, R.id.tvEntryLike).equals("mag ich nicht mehr"));
        assertTrue(text(first, R.id.tvEntryStatus).contains("1 \uD83D\uDC4D"));
    }

    @Test
    public void entryMenusEditReportOpenTheChatAndDelete() throws Exception {
        // Written in this order, the list shows Ben's post at row 0 and Anna's at row 1, while the
        // server's posts list keeps writing order, so posts.get(1) below is Ben's.
        PinwallTest.write(anna, anna.userId(), "Erster Text");
        PinwallTest.write(ben, anna.userId(), "Von Ben");
        RecyclerView list = PinwallTest.openPinwall(anna.userId());
        PinwallTest.count(list, 2);

        // Remembered before the menu so the editor, found by its edtContent field, is a new
        // dialog.
        android.app.AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        choose(row(list, 1), R.id.ivEntryMenu, "Bearbeiten");
        android.app.AlertDialog editor = waitFor("the editor", () -> {
            android.app.AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
            return shown != before && shown.isShowing() && shown.findViewById(R.id.edtContent) != null ? shown : null;
        });
        EditText content = editor.findViewById(R.id.edtContent);
        assertEquals("Erster Text", content.getText().toString());
        content.setText("Ge\u00e4nderter Text");
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the changed text", () -> PinwallTest.text(list, 1).equals("Ge\u00e4nderter Text"));

        choose(row(list, 0), R.id.ivEntryMenu, "Melden");
        // Any new platform AlertDialog after the editor is the report form; the spinner's third
        // reason is picked and the details filled in.
        android.app.AlertDialog report = dialog(android.app.AlertDialog.class, editor);
        ((Spinner) report.findViewById(R.id.spn_report_dropdown)).setSelection(2);
        ((EditText) report.findViewById(R.id.edt_report_details)).setText("Werbung");
        report.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the report", () -> "Meldung erfolgreich verschickt. Vielen Dank!".equals(ShadowToast.getTextOfLatestToast()));
        Post fromBen = StubServer.state().posts.get(1);
        assertEquals("Werbung", fromBen.reports.get(0).detail);

        choose(row(list, 0), R.id.ivEntryMenu, "Nachricht an Ben");
        // The chat menu starts MainActivity with target "chat" and Ben's id, the same extras
        // openPinwall uses for a profile.
        Intent chat = waitFor("the chat", () -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(MainActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("chat", chat.getStringExtra("target"));
        assertEquals(ben.userId(), chat.getStringExtra("value"));

        choose(row(list, 0), R.id.ivEntryMenu, "L\u00f6schen");
        android.app.AlertDialog confirm = dialog(android.app.AlertDialog.class, report);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deleting Ben's post leaves Anna's edited one, on screen and on the server.
        PinwallTest.count(list, 1);
        assertEquals("Ge\u00e4nderter Text", PinwallTest.text(list, 0));
        assertEquals(1, StubServer.state().posts.size());

        // deleted, and the pinwall reloaded before the server answered
        StubServer.holdReplies("/android/pinwall/delete");
        choose(row(list, 0), R.id.ivEntryMenu, "L\u00f6schen");
        dialog(android.app.AlertDialog.class, confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the deletion", () -> StubServer.state().posts.isEmpty());
        PinwallTest.refresh(list);
        StubServer.releaseReplies();
        PinwallTest.count(list, 0);
    }

    @Test
    public void commentMenusEditTheOwnCommentAndDeleteAnother() throws Exception {
        PinwallTest.write(anna, anna.userId(), "Annas Eintrag");
        Post post = StubServer.state().posts.get(0);
        anna.post("/android/comments/pinwall", "id", String.valueOf(post.id), "action", "send", "comment", "Mein Kommentar");
        ben.post("/android/comments/pinwall", "id", String.valueOf(post.id), "action", "send", "comment", "Bens Kommentar");
        RecyclerView list = PinwallTest.openPinwall(anna.userId());
        PinwallTest.count(list, 1);
        View entry = row(list, 0);
        // On her own pinwall Anna edits her comment at row 0, the oldest, and deletes Ben's at row
        // 1.
        entry.findViewById(R.id.tvDoComment).performClick();
        RecyclerView comments = entry.findViewById(R.id.commentsView);
        PinwallTest.count(comments, 2);

        android.app.AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        choose(row(comments, 0), R.id.ivEntryMenu, "Bearbeiten");
        android.app.AlertDialog editor = waitFor("the editor", () -> {
            android.app.AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
            return shown != before && shown.isShowing() && shown.findViewById(R.id.edtContent) != null ? shown : null;
        });
        ((EditText) editor.findViewById(R.id.edtContent)).setText("Korrigiert");
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The row prefixes the author's name, so the edited comment reads "Anna: Korrigiert".
        waitFor("the changed comment", () -> text(row(comments, 0), R.id.tvEntryText).equals("Anna: Korrigiert"));

        choose(row(comments, 1), R.id.ivEntryMenu, "L\u00f6schen");
        android.app.AlertDialog confirm = dialog(android.app.AlertDialog.class, editor);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        PinwallTest.count(comments, 1);
        assertEquals(1, post.comments.size());
        assertEquals("Korrigiert", post.comments.get(0).text);

        // deleted, and the comments opened again before the server answered
        StubServer.holdReplies("/android/comment/delete");
        choose(row(comments, 0), R.id.ivEntryMenu, "L\u00f6schen");
        dialog(android.app.AlertDialog.class, confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the deletion", () -> post.comments.isEmpty());
        entry.findViewById(R.id.tvDoComment).performClick();
        StubServer.releaseReplies();
        PinwallTest.count(comments, 0);
    }

    /** A row bound to another post, as the list does with the rows it recycles, pages that post's comments. */
    @Test
    public void aRowBoundToAnotherPostPagesItsOwnComments() throws Exception {
        PinwallTest.write(ben, ben.userId(), "Erster");
        PinwallTest.write(ben, ben.userId(), "Zweiter");
        for (Post post : StubServer.state().posts) {
            for (int i = 1; i <= 7; i++) {
                ben.post("/android/comments/pinwall", "id", String.valueOf(post.id), "action", "send", "comment", "Kommentar " + i);
            }
        }
        RecyclerView list = PinwallTest.openPinwall(ben.userId());
        PinwallTest.count(list, 2);
        // A holder made by hand plays a recycled row: bound first to position 1, the older post,
        // whose first five comments it opens.
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(holder, 1);
        View entry = holder.itemView;
        RecyclerView comments = entry.findViewById(R.id.commentsView);
        entry.findViewById(R.id.tvDoComment).performClick();
        waitFor("the first post's comments", () -> comments.getAdapter().getItemCount() == 5);

        // Rebinding to position 0 must close the input left open for the other post; opening
        // comments and the more link then page post 0's own comments up to seven.
        list.getAdapter().bindViewHolder(holder, 0);
        assertEquals(View.GONE, entry.findViewById(R.id.edtComment).getVisibility());
        entry.findViewById(R.id.tvDoComment).performClick();
        waitFor("the second post's comments", () -> comments.getAdapter().getItemCount() == 5);
        entry.findViewById(R.id.tvCommentsMore).performClick();
        waitFor("all its comments", () -> comments.getAdapter().getItemCount() == 7);
    }

    @Test
    public void theMenuOfAPostDeletedMeanwhileSaysSo() throws Exception {
        PinwallTest.write(ben, ben.userId(), "Gleich weg");
        RecyclerView list = PinwallTest.openPinwall(ben.userId());
        PinwallTest.count(list, 1);
        // Ben deletes the post on the server after the list loaded, so the row still shows it.
        ben.post("/android/pinwall/delete", "id", String.valueOf(StubServer.state().posts.get(0).id));

        Dialog before = ShadowDialog.getLatestDialog();
        // The menu tap asks the server, whose answer for a missing post comes as a dialog message
        // instead of a menu.
        row(list, 0).findViewById(R.id.ivEntryMenu).performClick();
        waitFor("the server's answer", () -> {
            Dialog shown = ShadowDialog.getLatestDialog();
            TextView message = shown != before && shown.isShowing() ? shown.findViewById(android.R.id.message) : null;
            return message != null && "Beitrag nicht gefunden".equals(message.getText().toString());
        });
    }
}
