/*
 * Tests group chats against the stub server with three users, where anna is friends with ben and
 * carla and her session is stored. Group dialogs are found among Robolectric's shown dialogs by a
 * view they contain, and their user lists are waited on until they hold the expected number of
 * rows. Rows are chosen through item clicks, and dialogs are confirmed with their positive button.
 * The tests cover four cases: making a group from a one-to-one chat and opening it from the
 * conversations; editing a group's name, description and picture, adding a member, reporting and
 * leaving; editing a group already left; and ProfileAdapter's icon on a recycled row.
 */
package de.valvodex.app;

import static de.valvodex.app.AppDriver.waitFor;
import static de.valvodex.app.ChatTest.b64;
import static de.valvodex.app.ChatTest.lastAtServer;
import static de.valvodex.app.ChatTest.openChat;
import static de.valvodex.app.ChatTest.pause;
import static de.valvodex.app.ChatTest.row;
import static de.valvodex.app.ChatTest.rows;
import static de.valvodex.app.ChatTest.shown;
import static de.valvodex.app.ChatTest.tap;
import static de.valvodex.app.ChatTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import app.chat2.Profile;
import app.chat2.ProfileAdapter;
import app.fragments.MessageListFragment;
import de.valvodex.stub.ServerState;
import de.valvodex.stub.StubClient;
import de.valvodex.stub.StubServer;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GroupChatTest {

    private StubClient anna;
    private StubClient ben;
    private StubClient carla;

    @Before
    public void threeFriends() throws Exception {
        StubServer.reset();
        anna = StubClient.anna();
        ben = StubClient.ben();
        carla = new StubClient();
        carla.signUp("carla@example.de", "geheim789", "nick", "Carla");
        for (StubClient friend : new StubClient[] {ben, carla}) {
            // Befriending puts ben and carla in anna's friend list, which the new-group and
            // add-users dialogs offer.
            anna.befriend(friend);
        }
        InitActivityTest.storeSession(anna);
        ChatTest.deviceStorage();
    }

    @After
    public void closeChats() throws InterruptedException {
        ChatTest.closeChats();
    }

    /** The showing dialog opened last that has the view (the progress dialogs have none). */
    static Dialog dialogWith(int viewId) {
        // Searches from the newest dialog to the oldest and skips any that is no longer showing,
        // so an older dismissed dialog with the same view is never returned. Returns null when
        // none matches.
        java.util.List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing() && dialogs.get(i).findViewById(viewId) != null) return dialogs.get(i);
        }
        return null;
    }

    /** The dialog with a user list, once the list holds count rows. */
    static Dialog listDialog(int count) {
        // Counts rows through the adapter rather than laid-out children, so rows below the visible
        // area count too.
        return waitFor(count + " rows in the dialog", () -> {
            Dialog dialog = dialogWith(R.id.listView);
            return dialog != null && ((ListView) dialog.findViewById(R.id.listView)).getAdapter().getCount() == count ? dialog : null;
        });
    }

    static void select(Dialog dialog, int position) {
        ListView list = dialog.findViewById(R.id.listView);
        // Builds the row through the adapter and passes it to performItemClick, since the ListView
        // may have no laid-out child at that position. The position also serves as the item id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    static void confirm(Dialog dialog) {
        ((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        pause(10);
    }

    static ServerState.Group group() {
        // Takes the first group the stub server holds, waiting until one exists; each test here
        // makes only one group.
        return waitFor("the group", () -> StubServer.state().groups.values().stream().findFirst().orElse(null));
    }

    @Test
    public void aGroupMadeInAChatOpensFromTheConversationsAsAGroupChat() throws Exception {
        MainActivity activity = openChat(ben.userId()).get();
        pause(500);
        shadowOf(activity).clickMenuItem(R.id.action_makegroup);
        // Both friends are offered and selected, so the new group holds anna plus the two of them:
        // 3 members.
        Dialog friends = listDialog(2);
        select(friends, 0);
        select(friends, 1);
        confirm(friends);
        ServerState.Group group = group();
        assertEquals(3, group.members.size());

        shadowOf(activity).clickMenuItem(R.id.action_message);
        // The group's row is found by a message containing "erstellt" in its message column, and
        // its name lists the members' nicks.
        View conversation = waitFor("the group's row", () -> shown(activity) instanceof MessageListFragment ? row(activity, "erstellt", R.id.tvMessage) : null);
        assertEquals("Anna, Ben, Carla", text(conversation, R.id.tvNick));
        conversation.performClick();
        waitFor("the group chat", () -> shown(activity) instanceof ChatItemFragment && row(activity, "erstellt", R.id.tvChatMessage) != null);
        // Builds the options menu into a RoboMenu so the test can check that a group chat offers
        // group info but not making a group.
        Menu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        assertNotNull(menu.findItem(R.id.action_groupinfo));
        assertNull(menu.findItem(R.id.action_makegroup));

        // ben writes to the group's id, and anna's send from the open group chat must go to that
        // id too.
        ben.post("/android/chatsend", "uid", String.valueOf(group.id), "msg", b64("Hallo zusammen"), "isb64", "1", "enc", "0", "type", "NORMAL");
        ((EditText) activity.findViewById(R.id.edtChatMessage)).setText("Hallo Ben");
        tap(activity.findViewById(R.id.imbAudioMsg));
        assertEquals(group.id, lastAtServer("NORMAL").toId);
        assertTrue(waitFor("Ben's message", () -> row(activity, "Hallo zusammen", R.id.tvChatMessage) != null));
        assertEquals(View.VISIBLE, row(activity, "Hallo zusammen", R.id.tvChatMessage).findViewById(R.id.tvChatTimesend).getVisibility());
    }

    @Test
    public void theGroupInfoEditsNameAndPictureAddsReportsAndLeaves() throws Exception {
        // ben makes a group with anna selected, and the chat is opened through "G_" followed by
        // the group's id.
        int id = ben.post("/android/selectUsers/newgroupchat", "action", "submit", "sum", "1", "selected", anna.userId() + "|").getInt("group");
        ActivityController<MainActivity> controller = openChat("G_" + id);
        MainActivity activity = controller.get();
        pause(500);
        shadowOf(activity).clickMenuItem(R.id.action_groupinfo);
        Dialog info = listDialog(2);
        // Without a name, the group's title is its members' nicks in order, ben first.
        assertEquals("Ben, Anna", text(info.getWindow().getDecorView(), R.id.txt_group_name));

        info.findViewById(R.id.imbGroupchatEdit).performClick();
        Dialog edit = dialogWith(R.id.edt_groupname);
        // Waits until the edit form's details have loaded, shown by the upload button's label.
        waitFor("the details", () -> text(edit.getWindow().getDecorView(), R.id.btn_uploadGroupimage).equals("Gruppenbild hochladen"));
        ((EditText) edit.findViewById(R.id.edt_groupname)).setText("Wandergruppe");
        ((EditText) edit.findViewById(R.id.edt_groupDescription)).setText("Sonntags am See");
        confirm(edit);
        waitFor("the new name", () -> text(listDialog(2).getWindow().getDecorView(), R.id.txt_group_name).equals("Wandergruppe"));
        assertEquals("Sonntags am See", group().description);

        // A title picture from the camera.
        listDialog(2).findViewById(R.id.imbGroupchatEdit).performClick();
        Dialog edit2 = dialogWith(R.id.edt_groupname);
        waitFor("the details", () -> edit2.findViewById(R.id.btn_uploadGroupimage).hasOnClickListeners());
        // Cancelled, the picker and the camera upload nothing.
        for (int choice : new int[] {R.id.layBtn_selectpicture, R.id.layBtn_makepicture}) {
            ShadowToast.reset();
            edit2.findViewById(R.id.btn_uploadGroupimage).performClick();
            dialogWith(choice).findViewById(choice).performClick();
            shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
            assertEquals("Keine Datei ausgewählt", ShadowToast.getTextOfLatestToast());
        }
        edit2.findViewById(R.id.btn_uploadGroupimage).performClick();
        dialogWith(R.id.layBtn_makepicture).findViewById(R.id.layBtn_makepicture).performClick();
        byte[] jpeg = ChatTest.photo();
        ChatTest.takePhoto(activity, jpeg);
        // The server's image name stays empty until the upload arrives; the stored file for that
        // name must equal the photo's bytes.
        String image = waitFor("the title picture", () -> group().image.isEmpty() ? null : group().image);
        assertArrayEquals(jpeg, ChatTest.stored("https://static.example/images/user/groupchat/" + image + ".jpg"));

        // Carla joins.
        listDialog(2).findViewById(R.id.btn_addusers).performClick();
        // Only carla is not yet a member, so the add dialog lists one row.
        Dialog add = listDialog(1);
        select(add, 0);
        confirm(add);
        waitFor("Carla in the group", () -> group().members.contains(Integer.parseInt(carla.userId())));

        pause(500);
        shadowOf(activity).clickMenuItem(R.id.action_groupinfo);
        // After carla joins, the info dialog lists 3 members.
        listDialog(3).findViewById(R.id.btn_reportgroup).performClick();
        Dialog report = dialogWith(R.id.spn_report_dropdown);
        ((Spinner) report.findViewById(R.id.spn_report_dropdown)).setSelection(1);
        confirm(report);
        // The first report at the server must name the group's id as what was reported.
        assertEquals(id, waitFor("the report", () -> StubServer.state().reports.isEmpty() ? null : StubServer.state().reports.get(0)).reportedId);

        pause(500);
        shadowOf(activity).clickMenuItem(R.id.action_groupinfo);
        listDialog(3).findViewById(R.id.btn_leavegroup).performClick();
        // The leave button asks for confirmation in a new dialog; afterwards the app shows the
        // conversations and anna is no longer a member.
        confirm(ShadowDialog.getLatestDialog());
        waitFor("the conversations", () -> shown(activity) instanceof MessageListFragment);
        assertFalse(group().members.contains(Integer.parseInt(anna.userId())));
    }

    @Test
    public void editingAGroupLeftMeanwhileClosesTheEmptyForm() throws Exception {
        int id = ben.post("/android/selectUsers/newgroupchat", "action", "submit", "sum", "1", "selected", anna.userId() + "|").getInt("group");
        MainActivity activity = openChat("G_" + id).get();
        pause(500);
        shadowOf(activity).clickMenuItem(R.id.action_groupinfo);
        Dialog info = listDialog(2);
        // anna leaves through the API while the info dialog is still open. Opening the edit form
        // afterwards must show a connection error toast and close the form.
        anna.post("/android/leavegroupchat", "group", String.valueOf(id));
        info.findViewById(R.id.imbGroupchatEdit).performClick();
        Dialog edit = dialogWith(R.id.edt_groupname);
        waitFor("the error", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Verbindungsfehler"));
        assertFalse(edit.isShowing());
    }

    @Test
    public void aRecycledRowShowsTheIconOfAVisibleProfile() {
        ArrayList<Profile> profiles = new ArrayList<>();
        for (boolean visible : new boolean[] {false, true}) {
            Profile profile = new Profile();
            profile.visible = visible;
            profiles.add(profile);
        }
        ListView list = new ListView(RuntimeEnvironment.getApplication());
        ProfileAdapter adapter = new ProfileAdapter(RuntimeEnvironment.getApplication(), profiles);
        // The first getView makes a row for the invisible profile, and the second call reuses that
        // row for the visible one. The checked icon must then be visible, so nothing from the
        // first binding may stay.
        View row = adapter.getView(1, adapter.getView(0, null, list), list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.ivProfileselectorChecked).getVisibility());
    }
}
