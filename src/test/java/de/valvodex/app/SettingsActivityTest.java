/*
 * Opens the settings screen from the main screen's menu with a stored session, then checks each
 * header's fragment: the summaries it shows, the dialogs its preferences open and what reaches the
 * server after a save. The helpers form a path: header taps a header and returns the fragment
 * shown, tap taps a preference and returns the latest dialog, and pick or save then acts on that
 * dialog. Assertions read both the preference summaries and the server's own user record, so they
 * check that a change was sent and that it is shown. Held replies let one test cancel a save while
 * its request is still running.
 */
package de.valvodex.app;

import static de.valvodex.app.AppDriver.follow;
import static de.valvodex.app.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import java.io.File;
import java.io.FileOutputStream;
import java.time.LocalDate;

import app.chat2.NotificationUtil;

import de.valvodex.stub.StubClient;
import de.valvodex.stub.StubServer;
import de.valvodex.stub.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings screen, opened from the main screen's menu, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * This is the stored user's client, created fresh in setUp. Its id selects the server-side
     * record.
     */
    private StubClient anna;
    /**
     * This is the screen opened in setUp, which every helper taps through.
     */
    private SettingsActivity settings;

    @After
    public void settle() {
        AppDriver.settle();
    }

    @Before
    public void openSettings() throws Exception {
        // The server is reset before the user is created, so each test starts with one known user
        // and no held replies.
        StubServer.reset();
        anna = StubClient.anna();
        InitActivityTest.storeSession(anna);
        MainActivity main = AppDriver.launch(MainActivity.class, null);
        shadowOf(main).clickMenuItem(R.id.action_settings);
        // Picks up the screen that the menu click requested.
        settings = follow(SettingsActivity.class);
    }

    private User anna() {
        // The client keeps the id as a string. Parsing it finds the record the server holds, so
        // tests read what was actually saved rather than what the screen shows.
        return StubServer.state().user(Integer.parseInt(anna.userId()));
    }

    /** Taps the header with this title and returns the fragment it shows. */
    private PreferenceFragment header(String title) {
        ListView headers = settings.getListView();
        // There is no break, so every header whose title matches is clicked. With unique titles
        // exactly one header is clicked.
        for (int i = 0; i < headers.getCount(); i++) {
            if (title.equals(((PreferenceActivity.Header) headers.getItemAtPosition(i)).title.toString())) {
                headers.performItemClick(null, i, i);
            }
        }
        // The first attached fragment is taken as the header's content. Waiting covers the time
        // the fragment needs to attach.
        return waitFor(title, () -> (PreferenceFragment) settings.getFragmentManager().getFragments().get(0));
    }

    /** Taps the preference in the fragment's list and returns the dialog showing then. */
    private static Dialog tap(PreferenceFragment fragment, String key) {
        ListView list = fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Items are compared by identity with the preference found by its key. The click
            // position is therefore the preference's real row in the adapter, whatever the order
            // of the keys.
            if (adapter.getItem(i) == fragment.findPreference(key)) {
                // The click passes a row view built by the adapter, the position and the item id,
                // as a touch on that row would.
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
            }
        }
        // The condition is always true, so the call is made only for the work waitFor does before
        // it checks. The dialog read next is then the one the tap opened; if the tap opened none,
        // it is an older dialog or null.
        waitFor("the tap", () -> true);
        return ShadowDialog.getLatestDialog();
    }

    /** Picks an entry of a list preference's dialog. */
    private static void pick(Dialog dialog, int position) {
        ((AlertDialog) dialog).getListView().performItemClick(null, position, position);
    }

    private static String summary(PreferenceFragment fragment, String key) {
        CharSequence summary = fragment.findPreference(key).getSummary();
        // Returns null for a missing summary, so a waitFor on a summary keeps waiting until loaded
        // data fills it in.
        return summary == null ? null : summary.toString();
    }

    /** Clicks the dialog's save button and waits until the dialog closes or a toast shows. */
    private static void save(Dialog dialog, int button) {
        // Counting toasts before the click tells a new error toast apart from older ones. The wait
        // ends when the dialog closes, as after a save the server accepted, or when a toast shows,
        // as after a refusal that leaves the dialog open.
        int toasts = ShadowToast.shownToastCount();
        dialog.findViewById(button).performClick();
        waitFor("the reply", () -> !dialog.isShowing() || ShadowToast.shownToastCount() > toasts);
    }

    @Test
    public void syncFrequencySchedulesThePollWithTheNewInterval() {
        // Masking isolates the up flag, so other display options do not affect the check.
        assertEquals(ActionBar.DISPLAY_HOME_AS_UP, settings.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        PreferenceFragment sync = header("Synchronisierung und Berechtigungen");
        assertEquals("Dynamisch", summary(sync, "sync_frequency"));
        // The chat-heads switch must be absent from this fragment.
        assertNull(sync.findPreference("privileges_chatheads"));

        // The fourth entry is 30 minutes. The summary changes from the default, and the scheduled
        // poll uses the new interval.
        pick(tap(sync, "sync_frequency"), 3);
        waitFor("the change", () -> true);
        assertEquals("30 Minuten", summary(sync, "sync_frequency"));
        JobScheduler jobs = (JobScheduler) settings.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // 30 minutes is 30 × 60000 = 1,800,000 ms, which must be the pending job's minimum
        // latency.
        assertEquals(30 * 60000, jobs.getAllPendingJobs().get(0).getMinLatencyMillis());

        // Up in the action bar leads back to the main screen.
        shadowOf(settings).clickMenuItem(android.R.id.home);
        AppDriver.started(MainActivity.class);
    }

    @Test
    public void aGrantedPermissionTurnsItsSwitchOn() {
        PreferenceFragment sync = header("Synchronisierung und Berechtigungen");
        SwitchPreference gps = (SwitchPreference) sync.findPreference("privileges_gps");
        SwitchPreference microphone = (SwitchPreference) sync.findPreference("privileges_microphone");

        tap(sync, "privileges_gps");
        // Each switch asks for permission with its own request code, read from the last request.
        // The test passes that same code back to the result callback.
        assertEquals(0x3989, shadowOf(settings).getLastRequestedPermission().requestCode);
        assertFalse(gps.isChecked());
        // The grant is recorded in the application before the callback, so the permission state
        // agrees with the result array passed in.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        settings.onRequestPermissionsResult(0x3989, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // A granted result turns the switch on, while the denied result below leaves the
        // microphone switch off.
        assertTrue(gps.isChecked());

        tap(sync, "privileges_microphone");
        assertEquals(0x3986, shadowOf(settings).getLastRequestedPermission().requestCode);
        settings.onRequestPermissionsResult(0x3986, new String[] {Manifest.permission.RECORD_AUDIO},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertFalse(microphone.isChecked());
    }

    @Test
    public void basicsShowTheUsersDataAndGenderChangesOnce() {
        PreferenceFragment basics = header("Grunddaten");
        // The summaries arrive with the server's reply, so waiting for the city summary waits for
        // the loaded data.
        waitFor("the data", () -> summary(basics, "preferences_cityzip"));
        assertEquals("weiblich", summary(basics, "preferences_gender"));
        assertEquals("17.5.1990", summary(basics, "preferences_dob"));
        assertEquals("anna@example.de", summary(basics, "preferences_email"));
        assertEquals("10115 Berlin", summary(basics, "preferences_cityzip"));
        // The password summary is a fixed six-star mask, which does not follow the nine characters
        // of the stored password.
        assertEquals("******", summary(basics, "preferences_password"));

        Dialog dialog = tap(basics, "preferences_gender");
        Spinner gender = dialog.findViewById(R.id.spn_gender);
        assertEquals(View.VISIBLE, gender.getVisibility());
        // Position 0 is male. The server stores "m", and the summary shows the full word.
        gender.setSelection(0);
        save(dialog, R.id.btn_dialog_save);
        assertEquals("m", anna().gender);
        assertEquals("m\u00e4nnlich", summary(basics, "preferences_gender"));

        // When the dialog opens again after the change, the gender spinner is hidden, so gender
        // can be set only once.
        dialog = tap(basics, "preferences_gender");
        assertEquals(View.GONE, dialog.findViewById(R.id.spn_gender).getVisibility());
    }

    @Test
    public void dateOfBirthAndEmailDialogsSave() {
        PreferenceFragment basics = header("Grunddaten");
        waitFor("the data", () -> summary(basics, "preferences_dob"));

        Dialog dialog = tap(basics, "preferences_dob");
        DatePicker date = dialog.findViewById(R.id.dp_dob);
        assertEquals(View.VISIBLE, date.getVisibility());
        // DatePicker months start at 0, so month 0 is January. The server gets 1991-01-02, and the
        // summary reads day.month.year without leading zeros: 2.1.1991.
        date.updateDate(1991, 0, 2);
        save(dialog, R.id.btn_dialog_save);
        assertEquals(LocalDate.of(1991, 1, 2), anna().birthday);
        assertEquals("2.1.1991", summary(basics, "preferences_dob"));

        dialog = tap(basics, "preferences_email");
        ((EditText) dialog.findViewById(R.id.edt_email)).setText("anna.neu@example.de");
        save(dialog, R.id.btn_email_save);
        // A changed address is kept as pending: the server stores it as newEmail, and the summary
        // adds the pending note.
        assertEquals("anna.neu@example.de", anna().newEmail);
        assertEquals("anna.neu@example.de (Pr\u00fcfung ausstehend)", summary(basics, "preferences_email"));
    }

    @Test
    public void passwordDialogShowsTheServersMessageAndSaves() {
        PreferenceFragment basics = header("Grunddaten");
        waitFor("the data", () -> summary(basics, "preferences_password"));
        Dialog dialog = tap(basics, "preferences_password");
        ((EditText) dialog.findViewById(R.id.edt_dialog_pass_old)).setText("falsch");
        ((EditText) dialog.findViewById(R.id.edt_dialog_pass_new1)).setText("neu12345");
        ((EditText) dialog.findViewById(R.id.edt_dialog_pass_new2)).setText("neu12345");
        // With a wrong old password, the server's message shows as a toast and the dialog stays
        // open for another try.
        save(dialog, R.id.btn_dialog_save);
        assertEquals("Das alte Passwort ist falsch", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        ((EditText) dialog.findViewById(R.id.edt_dialog_pass_old)).setText("geheim123");
        // Only the old password is corrected and the new fields keep their text. This time the
        // dialog closes and the server holds the new password.
        save(dialog, R.id.btn_dialog_save);
        assertFalse(dialog.isShowing());
        assertEquals("neu12345", anna().password);
    }

    @Test
    public void cityDialogSavesATypedOrAPickedTown() {
        PreferenceFragment basics = header("Grunddaten");
        waitFor("the data", () -> summary(basics, "preferences_cityzip"));
        Dialog dialog = tap(basics, "preferences_cityzip");
        EditText zip = dialog.findViewById(R.id.edt_zip);
        ListView towns = dialog.findViewById(R.id.lv_cityzip_list);

        // Typing is imitated by setting the text and then sending a key-up. A zip code that
        // matches no town yields a toast instead of a list.
        zip.setText("999");
        zip.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_9));
        waitFor("the message", () -> "Kein Ort zu dieser Postleitzahl gefunden".equals(ShadowToast.getTextOfLatestToast()));

        zip.setText("041");
        zip.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_1));
        // A known prefix fills the town list. The wait checks both the adapter and its count,
        // since a reply fills the list.
        waitFor("the towns", () -> towns.getAdapter() != null && towns.getCount() > 0);
        // Picking a town saves at once, with its coordinates, and closes the dialog. The latitude
        // must be within 0.001 of 51.3397.
        towns.performItemClick(towns.getAdapter().getView(0, null, towns), 0, 0);
        waitFor("the save", () -> !dialog.isShowing());
        assertEquals("04109 Leipzig", anna().zip + " " + anna().city);
        assertEquals(51.3397, anna().latitude, 0.001);
        assertEquals("04109 Leipzig", summary(basics, "preferences_cityzip"));

        Dialog again = tap(basics, "preferences_cityzip");
        ((EditText) again.findViewById(R.id.edt_zip)).setText("12345");
        ((EditText) again.findViewById(R.id.edt_city)).setText("Neustadt");
        save(again, R.id.btn_cityzip_save);
        assertEquals("12345 Neustadt", anna().zip + " " + anna().city);
        // A typed town has no coordinates, so its latitude is stored as NaN. NaN never equals
        // itself, which is why isNaN is used instead of assertEquals.
        assertTrue(Double.isNaN(anna().latitude));

        // cancelled before the server answers: the answer still shows the saved town
        StubServer.holdReplies("/android/preferences/basics");
        Dialog cancelled = tap(basics, "preferences_cityzip");
        ((EditText) cancelled.findViewById(R.id.edt_zip)).setText("20095");
        ((EditText) cancelled.findViewById(R.id.edt_city)).setText("Hamburg");
        cancelled.findViewById(R.id.btn_cityzip_save).performClick();
        // Cancel comes after save while the request is still held, so the request has already been
        // sent.
        cancelled.findViewById(R.id.btn_cityzip_cancel).performClick();
        StubServer.releaseReplies();
        // After release the summary still changes to the saved town, even though the dialog was
        // cancelled.
        waitFor("the saved town", () -> "20095 Hamburg".equals(summary(basics, "preferences_cityzip")));
    }

    @Test
    public void privacyShowsAndSavesEachSetting() {
        // The value is set on the server before the fragment opens, so "2" is loaded and shown as
        // niemand. The profile setting keeps its default, shown as alle.
        anna().privacy.put("friends", "2");
        PreferenceFragment privacy = header("Privatsph\u00e4re");
        waitFor("the settings", () -> summary(privacy, "privacy_friends"));
        assertEquals("alle", summary(privacy, "privacy_profile"));
        assertEquals("niemand", summary(privacy, "privacy_friends"));

        // Entry 1 stores "1", shown as nur Freunde. The wait covers the round trip to the server.
        pick(tap(privacy, "privacy_friends"), 1);
        waitFor("the save", () -> "nur Freunde".equals(summary(privacy, "privacy_friends")));
        assertEquals("1", anna().privacy.get("friends"));
    }

    @Test
    public void notificationsShowASilentRingtoneAndOpenTheChannelSettings() {
        // An empty ringtone value must show the silent label rather than a ringtone name.
        PreferenceManager.getDefaultSharedPreferences(settings).edit().putString("notifications_new_message_ringtone", "").commit();
        PreferenceFragment notifications = header("Benachrichtigungen");
        assertEquals(settings.getString(R.string.pref_ringtone_silent), summary(notifications, "notifications_new_message_ringtone"));

        // The channel entry opens the system's notification settings for the app's channel id.
        tap(notifications, "pref_goto_notification");
        Intent channel = shadowOf(settings).getNextStartedActivity();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, channel.getAction());
        assertEquals(NotificationUtil.getChannelId(), channel.getStringExtra(Settings.EXTRA_CHANNEL_ID));
    }

    @Test
    public void cacheShowsItsSizeAndClearsFilesAndTheUsersPrefs() throws Exception {
        // A 3000-byte file in the external cache is expected to show as 2 KB in the size summary.
        try (FileOutputStream out = new FileOutputStream(new File(settings.getExternalCacheDir(), "bild.jpg"))) {
            out.write(new byte[3000]);
        }
        SharedPreferences prefs = settings.getSharedPreferences("de.valvodex.app.messenger.nova.shpref", Context.MODE_PRIVATE);
        // This per-user key in the app's shared preferences is prefixed with the user id, and
        // clearing must remove it.
        prefs.edit().putString(anna.userId() + "_messages", "[]").commit();

        PreferenceFragment cache = header("Cache");
        assertEquals("2 KB", summary(cache, "pref_memory_key"));
        Dialog dialog = tap(cache, "pref_clear_key");
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the clearing", () -> true);
        // After clearing, the size reads 0 Byte. The user's message key is gone, while the session
        // key stays.
        assertEquals("0 Byte", summary(cache, "pref_memory_key"));
        assertFalse(prefs.contains(anna.userId() + "_messages"));
        assertTrue(prefs.contains("session"));
    }

    @Test
    public void versionShowsTheAppsVersion() {
        PreferenceFragment version = header("Version");
        // These are the version name and build number of the app under test.
        assertEquals("1.0", summary(version, "pref_version_key"));
        assertEquals("1", summary(version, "pref_build_key"));
    }
}
