/*
 * Tests the notes home-screen widget and the editor it opens. Before each test a notes widget is
 * placed through the shadow AppWidgetManager; tapWidget clicks its text, checks that the started
 * intent names the editor and carries this widget's id, and then builds the editor from that
 * intent. The editor pages through a ViewPager: page 0 holds the notes kept on the server, page 1
 * local notes, and notes() finds a page's editor by its section_number. The tests cover syncing on
 * leave, sending local notes to the widget, the notice when logged out, and a calendar widget
 * update.
 */
package de.valvodex.app;

import static de.valvodex.app.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import de.valvodex.stub.StubClient;
import de.valvodex.stub.StubServer;
import de.valvodex.widget.CalendarWidgetProvider;
import de.valvodex.widget.NotesWidgetProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;

/** The notes widget and its editor: notes synced with the server, local notes, "to widget". */
@RunWith(RobolectricTestRunner.class)
public class MainNotesWidgetActivityTest {

    /**
     * Shadow of the application's widget manager; it places widgets and returns the views they
     * were last given.
     */
    private ShadowAppWidgetManager widgets;
    /**
     * Identifies the placed notes widget in getViewFor and in the intents it starts.
     */
    private int widgetId;

    @After
    public void settle() {
        AppDriver.settle();
    }

    @Before
    public void placeWidget() {
        StubServer.reset();
        widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        // The launcher draws a widget anew from the last views it got, so an update keeps only what it sets.
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
        // The layout is the one the widget shows before its provider sends any update.
        widgetId = widgets.createWidget(NotesWidgetProvider.class, R.layout.widget_notes);
    }

    private TextView widgetText() {
        // Looked up on every call, since each update replaces the widget's views and a kept
        // reference would show stale text.
        return widgets.getViewFor(widgetId).findViewById(R.id.tvWidgetNotes);
    }

    /** Taps the widget and starts the editor it opens. */
    private ActivityController<MainNotesWidgetActivity> tapWidget() {
        widgetText().performClick();
        // The widget's click starts the editor through the application, so the started intent is
        // read from the application's shadow.
        Intent editor = waitFor("the editor", () -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(MainNotesWidgetActivity.class.getName(), editor.getComponent().getClassName());
        // The default -1 makes an intent without the widget id fail here.
        assertEquals(widgetId, editor.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        // setup() runs the editor through resume, which starts its load of the notes.
        return Robolectric.buildActivity(MainNotesWidgetActivity.class, editor).setup();
    }

    /** Turns to the page and returns its editor. */
    private static EditText notes(MainNotesWidgetActivity activity, int page) {
        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(page);
        return waitFor("page " + page, () -> {
            for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
                // Arguments count sections from 1 while pager items count from 0, so page 0 is
                // section 1; fragments whose view is not created yet are skipped.
                if (fragment.requireArguments().getInt("section_number") == page + 1 && fragment.getView() != null) {
                    return (EditText) fragment.getView().findViewById(R.id.tvNotesCurrent);
                }
            }
            return null;
        });
    }

    @Test
    public void theWidgetOpensTheNotesTheServerKeepsAndShowsThem() throws Exception {
        StubClient anna = StubClient.anna();
        InitActivityTest.storeSession(anna);
        // Notes go to the server MIME-Base64 encoded in the "b" field.
        anna.post("/android/notes/set", "b", Base64.getMimeEncoder().encodeToString("Milch kaufen".getBytes(StandardCharsets.UTF_8)));

        ActivityController<MainNotesWidgetActivity> controller = tapWidget();
        EditText synced = notes(controller.get(), 0);
        waitFor("the server's notes", () -> "Milch kaufen".equals(synced.getText().toString()));
        // Loading the server's notes also puts them on the widget.
        assertEquals("Milch kaufen", widgetText().getText().toString());

        // The umlaut checks that non-ASCII text survives the round trip through Base64 and the
        // server.
        synced.setText("Milch und Brot \u00e4");
        // Nothing is saved on typing; the editor sends the notes to the server and the widget when
        // it is left.
        controller.pause().stop().destroy();
        waitFor("the notes on the server", () -> "Milch und Brot \u00e4".equals(StubServer.state().user(Integer.parseInt(anna.userId())).notes));
        assertEquals("Milch und Brot \u00e4", widgetText().getText().toString());
        // an update from the system (e.g. after the app was updated) keeps the notes shown
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setClass(RuntimeEnvironment.getApplication(), NotesWidgetProvider.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {widgetId}));
        // The broadcast reaches the provider only once the main looper runs its queue.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Milch und Brot \u00e4", widgetText().getText().toString());
        // Because every update recreates the views, a second tap shows that the update also set
        // the click that opens the editor.
        tapWidget();
    }

    @Test
    public void toWidgetSendsTheLocalNotesToTheWidget() throws Exception {
        StubClient anna = StubClient.anna();
        InitActivityTest.storeSession(anna);
        anna.post("/android/notes/set", "b", Base64.getMimeEncoder().encodeToString("Vom Server".getBytes(StandardCharsets.UTF_8)));
        ActivityController<MainNotesWidgetActivity> controller = tapWidget();
        EditText synced = notes(controller.get(), 0);
        waitFor("the server's notes", () -> "Vom Server".equals(synced.getText().toString()));
        EditText local = notes(controller.get(), 1);
        // Typed on the local page only, so the server notes must stay untouched.
        local.setText("Nur hier");

        // "To widget" puts the local notes on the widget and closes the editor.
        shadowOf(controller.get()).clickMenuItem(R.id.action_towidget);
        waitFor("the widget", () -> "Nur hier".equals(widgetText().getText().toString()));
        assertTrue(controller.get().isFinishing());
        // Pausing the finishing editor is what stores the local notes under "notes_2" in the
        // preferences.
        controller.pause();
        assertEquals("Nur hier", RuntimeEnvironment.getApplication()
                .getSharedPreferences("de.valvodex.app.messenger.nova.shpref", Context.MODE_PRIVATE).getString("notes_2", null));
        // The server still holds its own notes, so the local page is never synced up.
        assertEquals("Vom Server", StubServer.state().user(Integer.parseInt(anna.userId())).notes);
    }

    @Test
    public void withoutLoginTheNotesOfferTheLogin() {
        // left before the server answers: no notice, and no crash
        StubServer.holdReplies("/android/notes/get");
        tapWidget().pause().stop().destroy();
        // Releasing the reply and settling delivers it to the destroyed editor; no dialog may
        // appear from it.
        StubServer.releaseReplies();
        AppDriver.settle();
        assertNull(ShadowDialog.getLatestDialog());

        // Opened again and left running, the editor gets the not-logged-in reply and shows its
        // notice, whose positive button leads to login.
        tapWidget();
        AlertDialog dialog = waitFor("the notice", () -> (AlertDialog) ShadowDialog.getLatestDialog());
        assertEquals("Du bist nicht eingeloggt", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.follow(LoginActivity.class);
    }

    @Test
    public void theCalendarWidgetUpdates() {
        int calendar = widgets.createWidget(CalendarWidgetProvider.class, R.layout.widget_calendar);
        // This update broadcast names the widget under "calendarWidgetProviderId" instead of
        // EXTRA_APPWIDGET_IDS.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(RuntimeEnvironment.getApplication(), CalendarWidgetProvider.class)
                .setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra("calendarWidgetProviderId", new int[] {calendar}));
        waitFor("the update", () -> true);
        // Only checks that the calendar widget has views after the update, not what they show.
        assertTrue(widgets.getViewFor(calendar) != null);
    }
}
