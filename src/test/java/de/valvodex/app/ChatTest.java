/*
 * Exercises the chat screen end to end against StubServer. One stub client's session is stored so
 * that the app runs as that user, while a second client plays the partner by posting to the server
 * directly. Each test opens MainActivity on a chat through start or openChat and drives it with
 * taps, menu clicks and delivered activity results. It then waits through waitFor until the app's
 * rows, or the server's stored messages, files and reports, show the effect. Opened controllers
 * collect in the static OPENED list, which closeChats pauses, stops and destroys after every test
 * so that no chat keeps polling into the next one.
 */
package de.valvodex.app;

import static de.valvodex.app.AppDriver.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaRecorder;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.chat2.AudioPlayer;
import app.net.ImageFileCache;

import de.valvodex.stub.ServerState;
import de.valvodex.stub.StubClient;
import de.valvodex.stub.StubServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.time.Duration;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /**
     * The signed-in user of the app. Its session is stored before each test, and its posts count
     * as messages the app itself sent.
     */
    private StubClient anna;
    /**
     * The chat partner, whose posts to the server reach the app only through the app's polling.
     */
    private StubClient ben;

    /**
     * Runs before each test. The server state is reset first so that earlier messages do not show,
     * and then the session and the storage are prepared. The unqualified deviceStorage() here is
     * this class's own, which empties the folder, not the one in AppDriver.
     */
    @Before
    public void twoUsers() throws Exception {
        StubServer.reset();
        anna = StubClient.anna();
        ben = StubClient.ben();
        InitActivityTest.storeSession(anna);
        deviceStorage();
    }

    /**
     * Closes every chat the test opened, so no polling thread survives into the next test.
     */
    @After
    public void stopPolling() throws InterruptedException {
        closeChats();
    }

    /**
     * As on a device, the public folders (DCIM) lie in the external storage, and as the app's
     * file provider keeps its roots once read, at the same place in every test; emptied first.
     */
    static void deviceStorage() throws IOException {
        java.nio.file.Path storage = java.nio.file.Paths.get("target", "external-storage").toAbsolutePath();
        if (Files.exists(storage)) {
            try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(storage)) {
                // Reverse order deletes files and inner folders before the folders that hold them,
                // since File.delete fails on a non-empty directory. Failed deletes are ignored.
                files.sorted(java.util.Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
            }
        }
        // The folder is created again after the deletion, so it also exists on a first run.
        Files.createDirectories(storage);
        ShadowEnvironment.setExternalStorageDirectory(storage);
        ShadowEnvironment.setExternalStoragePublicDirectory(storage);
    }

    /**
     * Messages go out with isb64 set, and the tests compare the stored text against this encoding.
     * For example, "Gern" becomes "R2Vybg==".
     */
    static String b64(String text) {
        return java.util.Base64.getEncoder().encodeToString(text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    /**
     * Returns null until a fragment sits in the main container.
     */
    static androidx.fragment.app.Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_main);
    }

    /** The list of the shown fragment, once it has laid out at least count rows. */
    static RecyclerView rows(MainActivity activity, int count) {
        return waitFor(count + " rows", () -> {
            androidx.fragment.app.Fragment fragment = shown(activity);
            // Stays null while there is no fragment or its view is not created yet, so the wait
            // just keeps idling.
            RecyclerView list = fragment == null || fragment.getView() == null ? null : fragment.getView().findViewById(R.id.list);
            // getChildCount counts the rows laid out on screen, not the adapter's items, so a long
            // list may hold more items than this.
            return list != null && list.getChildCount() >= count ? list : null;
        });
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Static, so it outlives a single test instance. closeChats empties it after each test.
     */
    private static final java.util.List<ActivityController<MainActivity>> OPENED = new java.util.ArrayList<>();

    /** Starts MainActivity with the intent; closeChats pauses it, which ends a chat's polling. */
    static ActivityController<MainActivity> start(Intent intent) {
        // setup() takes the activity to resumed, which starts the chat polling once the chat is
        // shown.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        OPENED.add(controller);
        return controller;
    }

    /**
     * Lets the answers still on their way arrive while the screens are there, then ends the
     * activities; what they send while closing is left to the looper's reset after the test.
     */
    static void closeChats() throws InterruptedException {
        // About 300 ms of sleeping and idling, in ten rounds, lets replies already in flight be
        // delivered before the screens go away.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idle();
        }
        for (ActivityController<MainActivity> controller : OPENED) {
            // Pausing comes first because it ends the chat's polling. Stop and destroy then finish
            // the activity.
            controller.pause().stop().destroy();
        }
        OPENED.clear();
        // A short real-time wait after closing lets worker threads finish before the next test
        // resets the server.
        Thread.sleep(100);
    }

    /** Opens the chat with the user as a notification does (MainActivity's target chat). */
    static ActivityController<MainActivity> openChat(String userId) {
        // The extras target=chat and value=<user id> make MainActivity open the chat with that
        // user.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("target", "chat").putExtra("value", userId);
        ActivityController<MainActivity> controller = start(intent);
        // Returns only once ChatItemFragment is the shown fragment.
        waitFor("the chat", () -> shown(controller.get()) instanceof ChatItemFragment);
        return controller;
    }

    static View lastRow(MainActivity activity) {
        RecyclerView list = rows(activity, 1);
        // Takes the last laid-out child, which is the bottom row on screen. That row is the newest
        // message while the list is scrolled to its end.
        return list.getChildAt(list.getChildCount() - 1);
    }

    /** The row of the shown list whose view textId shows the text, or null. */
    static View row(MainActivity activity, String text, int textId) {
        RecyclerView list = rows(activity, 1);
        // Scans only the laid-out children and matches by substring, so the first row containing
        // the text wins.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i), textId).contains(text)) return list.getChildAt(i);
        }
        return null;
    }

    static int count(MainActivity activity) {
        // Counts the adapter's items, including rows not laid out, but still waits for at least
        // one laid-out row first.
        return rows(activity, 1).getAdapter().getItemCount();
    }

    /** Lets time pass on the app's clock, e.g. between two taps the menu's debounce would refuse. */
    static void pause(int millis) {
        // Advances the main looper's clock and runs the tasks that fall due, without sleeping in
        // real time. This is not the same as a controller's pause().
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The chat polling threads still alive. */
    static long pollers() {
        // Counts live threads whose stack has a run frame in any nested or anonymous class of
        // app.chat.AbstractChatManager.
        return Thread.getAllStackTraces().values().stream().filter(stack -> java.util.Arrays.stream(stack)
                .anyMatch(f -> f.getClassName().startsWith("app.chat.AbstractChatManager$") && f.getMethodName().equals("run"))).count();
    }

    static void tap(View view) {
        // Down and up share one timestamp at point (5, 5) in the view, so the gesture is a plain
        // click and never a long press.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    @Test
    public void historyPagesOlderMessagesAndShowsThePartner() throws Exception {
        for (int i = 1; i <= 25; i++) {
            // the newest page is written a second after the older messages: the stored page is
            // the newest by time
            if (i == 6) Thread.sleep(1100);
            ben.post("/android/chatsend", "uid", anna.userId(), "msg", b64("Nachricht " + i), "isb64", "1", "enc", "0", "type", "NORMAL");
        }
        ActivityController<MainActivity> first = openChat(ben.userId());
        // The first opening fetches and stores the newest page of 20. Pausing it ends its polling
        // before the chat is opened a second time.
        waitFor("the newest page", () -> count(first.get()) >= 20);
        first.pause();

        // Opened again, the chat shows its newest page, stored and fetched, and the partner.
        MainActivity activity = openChat(ben.userId()).get();
        // Exactly 20 items with message 25 at the bottom shows that the newest page loaded, not
        // the five older messages.
        waitFor("the newest page", () -> count(activity) == 20 && text(lastRow(activity), R.id.tvChatMessage).trim().equals("Nachricht 25"));
        // The expected age is computed from the partner's birth date at test time, so the header
        // check holds in any year.
        int age = java.time.Period.between(java.time.LocalDate.of(1990, 5, 17), java.time.LocalDate.now()).getYears();
        assertTrue(waitFor("the header", () -> text(shown(activity).getView(), R.id.txChatTopNick).equals("Ben (" + age + ")")));
        assertTrue(waitFor("the status", () -> text(shown(activity).getView(), R.id.txChatTopStatus).equals("jetzt Online")));

        // At the top of the list the older page follows.
        rows(activity, 1).smoothScrollToPosition(0);
        // Three seconds of looper time let the smooth scroll reach the top and the older page's
        // request be answered. The expected 25 is the 20 already shown plus the remaining five.
        pause(3000);
        assertTrue(waitFor("the older page", () -> count(activity) == 25));
    }

    @Test
    public void sendsTextShowsTicksNewMessagesAndThePartnerTyping() throws Exception {
        // This message is sent by the signed-in user before the chat opens, so the history ends
        // with it and its sent tick.
        anna.post("/android/chatsend", "uid", ben.userId(), "msg", b64("Schon gelesen?"), "isb64", "1", "enc", "0", "type", "NORMAL");
        ActivityController<MainActivity> controller = openChat(ben.userId());
        MainActivity activity = controller.get();
        View first = waitFor("the history", () -> text(lastRow(activity), R.id.tvChatMessage).trim().equals("Schon gelesen?") ? lastRow(activity) : null);
        assertEquals(View.VISIBLE, first.findViewById(R.id.ivChatMsgSent).getVisibility());

        // Ben reads it and starts typing; the next poll (on return to the app) shows both.
        ben.post("/android/chatinit", "uid", anna.userId());
        ben.post("/android/chatstatus/setwrite/" + anna.userId());
        // Pausing and resuming the activity makes the chat poll again, which picks up both the
        // read state and the typing status.
        controller.pause().resume();
        assertTrue(waitFor("the read tick", () -> lastRow(activity).findViewById(R.id.ivChatMsgread).getVisibility() == View.VISIBLE));
        assertTrue(waitFor("the typing", () -> text(activity.getWindow().getDecorView(), R.id.txChatTopStatus).equals("schreibt...")));

        // Anna answers.
        ((android.widget.EditText) activity.findViewById(R.id.edtChatMessage)).setText("Ja, danke");
        // With text in the field, this tap on imbAudioMsg is what sends the text.
        tap(activity.findViewById(R.id.imbAudioMsg));
        ServerState.Message sent = waitFor("the message at the server", () -> {
            // Reads the newest message at the server. Its text is stored base64-encoded, and trim
            // allows for surrounding whitespace.
            ServerState.Message last = StubServer.state().messages.get(StubServer.state().messages.size() - 1);
            return last.text.trim().equals(b64("Ja, danke")) ? last : null;
        });
        assertEquals(Integer.parseInt(ben.userId()), sent.toId);
        assertTrue(waitFor("the delivery tick", () -> lastRow(activity).findViewById(R.id.ivChatMsgSent).getVisibility() == View.VISIBLE));

        ben.post("/android/chatsend", "uid", anna.userId(), "msg", b64("Gern"), "isb64", "1", "enc", "0", "type", "NORMAL");
        controller.pause().resume();
        assertTrue(waitFor("the new message", () -> text(lastRow(activity), R.id.tvChatMessage).trim().equals("Gern")));
        // After two pause and resume cycles exactly one polling thread must be alive, so pausing
        // ended the earlier pollers.
        assertTrue(waitFor("only the resumed chat polling", () -> pollers() == 1));
    }

    /** A small JPEG, as a camera writes one. */
    static byte[] photo() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A black 40 by 30 image, encoded as JPEG by ImageIO.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    static ServerState.Message lastAtServer(String type) {
        return waitFor("a message of type " + type + " at the server", () -> {
            java.util.List<ServerState.Message> messages = StubServer.state().messages;
            ServerState.Message last = messages.isEmpty() ? null : messages.get(messages.size() - 1);
            // Only the newest message at the server counts, so an older message of the same type
            // does not end the wait.
            return last != null && last.type.equals(type) ? last : null;
        });
    }

    /** The stored file a message names by its id, at the URL the app builds. */
    static byte[] stored(String url) {
        // Looks up the server's stored files by the full URL.
        return StubServer.state().files.get(url).data;
    }

    /** Acts as the camera app: writes the photo where the capture intent says and returns OK. */
    static void takePhoto(Activity activity, byte[] jpeg) throws IOException {
        // The capture intent that the camera screen started. Its EXTRA_OUTPUT names where the
        // photo must be written.
        Intent capture = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        try (OutputStream out = activity.getContentResolver().openOutputStream((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(jpeg);
        }
        // RESULT_OK goes back to the activity that started the capture, once the file holds the
        // photo.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, new Intent());
    }

    @Test
    public void sendsAPhotoThatOpensFullScreenAndAFile() throws Exception {
        MainActivity activity = openChat(ben.userId()).get();
        byte[] jpeg = photo();
        // Half a second of looper time lets the menu's debounce accept the click.
        pause(500);
        shadowOf(activity).clickMenuItem(R.id.action_sendimage);
        Intent camera = shadowOf(activity).getNextStartedActivity();
        // Camera permission is granted before CameraIntentActivity is launched from the intent the
        // chat started.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        CameraIntentActivity cameraActivity = AppDriver.launch(CameraIntentActivity.class, camera);
        takePhoto(cameraActivity, jpeg);
        // CameraIntentActivity's own result is forwarded to the chat, as the system would do when
        // it finishes.
        shadowOf(activity).receiveResult(camera, shadowOf(cameraActivity).getResultCode(), shadowOf(cameraActivity).getResultIntent());
        ServerState.Message image = lastAtServer("IMAGE");
        // Every non-digit character is removed from the message text, so the id is all of its
        // digits joined together.
        String id = image.text.replaceAll("\\D", "");
        assertArrayEquals(jpeg, stored("https://www.datingapp.example/chat/getfile/" + id));

        // A tap on the picture opens it full screen.
        TextView picture = waitFor("the picture", () -> {
            TextView view = lastRow(activity).findViewById(R.id.tvChatMessage);
            // The wait requires a URLSpan on the first character and a laid-out text, so the tap
            // lands on a link.
            return view.getText() instanceof Spanned && ((Spanned) view.getText()).getSpans(0, 1, URLSpan.class).length > 0 && view.getLayout() != null ? view : null;
        });
        tap(picture);
        // The tap must start BrowserFullscreenActivity with the file URL as its uri extra.
        assertEquals("https://www.datingapp.example/chat/getfile/" + id, AppDriver.started(BrowserFullscreenActivity.class).getStringExtra("uri"));

        // A plain file in the app's external files folder, sent by its file URI.
        File plan = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "plan.txt");
        Files.write(plan.toPath(), "Treffpunkt: Bahnhof".getBytes());
        pause(500);
        shadowOf(activity).clickMenuItem(R.id.action_sendfile);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(plan)));
        ServerState.Message file = lastAtServer("FILE");
        // The regex keeps the digits that lie between a ']' and a closing [/file]. For example,
        // "a]57[/file]" gives "57".
        assertArrayEquals(Files.readAllBytes(plan.toPath()), stored("https://www.datingapp.example/chat/getfile/" + file.text.replaceAll(".*\\]([0-9]+)\\[/file\\]", "$1")));
        assertTrue(waitFor("the file's link", () -> row(activity, "plan.txt", R.id.tvChatMessage) != null));

        // A document whose provider names no file for it (no row) leaves the chat open.
        Robolectric.buildContentProvider(app.chat2.FilePathUtilsTest.GalleryProvider.class).create("test.gallery");
        // The provider was just registered under the test.gallery authority, so the URI below
        // resolves to it.
        pause(500);
        shadowOf(activity).clickMenuItem(R.id.action_sendfile);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.parse("content://test.gallery/notes")));
        // This is checked right after the result, without waiting: the chat fragment must still be
        // the one shown.
        assertTrue(shown(activity) instanceof ChatItemFragment);
    }

    @Test
    public void reportsThePartner() {
        MainActivity activity = openChat(ben.userId()).get();
        pause(500);
        shadowOf(activity).clickMenuItem(R.id.action_report);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.spn_report_dropdown)).setSelection(3);
        ((EditText) dialog.findViewById(R.id.edt_report_details)).setText("Beleidigt mich");
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Takes the first report at the server. Spinner position 3 is expected to arrive as report
        // type 3.
        ServerState.Report report = waitFor("the report", () -> StubServer.state().reports.isEmpty() ? null : StubServer.state().reports.get(0));
        assertEquals(Integer.parseInt(ben.userId()), report.reportedId);
        assertEquals(3, report.type);
        assertEquals("Beleidigt mich", report.detail);
        // Polls for the confirmation toast by its exact text instead of checking once.
        waitFor("the confirmation", () -> "Meldung erfolgreich verschickt. Vielen Dank!".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aChatLeftBeforeTheReportIsAnsweredIgnoresTheAnswer() throws Exception {
        MainActivity activity = openChat(ben.userId()).get();
        pause(500);
        // The report's reply is held while the dialog is confirmed and the chat is left by back
        // press. leaveBeforeReply then releases the reply and fails if handling it threw on a
        // worker thread.
        AppDriver.leaveBeforeReply("/android/action/reportuser", () -> {
            shadowOf(activity).clickMenuItem(R.id.action_report);
            Dialog dialog = ShadowDialog.getLatestDialog();
            ((Spinner) dialog.findViewById(R.id.spn_report_dropdown)).setSelection(1);
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
            // Ten milliseconds of looper time let the click's posted work, and with it the
            // request, start before the chat is left.
            pause(10);
            activity.onBackPressed();
            // The chat counts as left once another fragment, or none, is shown.
            waitFor("the chat closed", () -> !(shown(activity) instanceof ChatItemFragment));
        });
    }

    /** The recorder of the device: records the bytes of SOUND into its output file. */
    @Implements(MediaRecorder.class)
    public static class RecorderWritingAFile extends ShadowMediaRecorder {
        /**
         * Fixed bytes that the tests compare with the uploaded file.
         */
        static final byte[] SOUND = "ftypmp42 Hallo Ben".getBytes();

        @Implementation
        @Override
        protected void start() {
            // super.start() keeps the shadow's state. The bytes are written afterwards to the path
            // the app set as output, so the upload finds a file there.
            super.start();
            try {
                Files.write(new File(getOutputPath()).toPath(), SOUND);
            } catch (IOException e) {
                // start() cannot throw a checked exception, so the IOException is wrapped.
                throw new UncheckedIOException(e);
            }
        }
    }

    @Test
    @Config(shadows = RecorderWritingAFile.class)
    public void recordsAndSendsAVoiceMessageAndPlaysOneReceived() throws Exception {
        byte[] voice = "ftypmp42 Hallo Anna".getBytes();
        // The partner uploads a voice message before the chat opens, so the chat shows it with a
        // play button.
        ben.upload("/android/chatsendaudio", "msg.mp4", voice, "uid", anna.userId(), "type", "AUDIO", "tmp", "7");
        // Every media source reports a duration of 2000 ms, so after three seconds of looper time
        // playback has finished.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        MainActivity activity = openChat(ben.userId()).get();

        View play = waitFor("the voice message", () -> lastRow(activity).findViewById(R.id.imbChatPlay));
        play.performClick();
        assertTrue(waitFor("the playing", () -> AudioPlayer.playing));
        String url = "https://www.chatservice.example/internal/audio/" + lastAtServer("AUDIO").text + "/msg.mp4";
        // The played file must be in ImageFileCache under the URL built from the AUDIO message's
        // text.
        assertArrayEquals(voice, Files.readAllBytes(new ImageFileCache(activity).getFile(url).toPath()));
        // A tap stops it, the next plays it again, and so does a tap after its end.
        play.performClick();
        pause(10);
        assertFalse(AudioPlayer.playing);
        play.performClick();
        assertTrue(AudioPlayer.playing);
        pause(3000);
        assertFalse(AudioPlayer.playing);
        play.performClick();
        assertTrue(AudioPlayer.playing);

        // The first hold asks for the microphone and records nothing yet.
        View mic = activity.findViewById(R.id.imbAudioMsg);
        long now = SystemClock.uptimeMillis();
        // Without RECORD_AUDIO, the down event only requests the permission, and the record status
        // stays hidden.
        mic.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(View.GONE, activity.findViewById(R.id.layChatRecordStatus).getVisibility());
        mic.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
        // The permission is granted only after the first hold has ended, so the next hold records.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);

        // Granted, holding the microphone records; letting go after a second sends.
        holdMicrophone(activity);
        ServerState.Message sent = waitFor("the voice message at the server", () -> {
            // The partner's earlier upload is also of type AUDIO. Requiring the signed-in user as
            // sender skips it.
            ServerState.Message last = lastAtServer("AUDIO");
            return last.fromId == Integer.parseInt(anna.userId()) ? last : null;
        });
        // The upload must hold exactly the bytes RecorderWritingAFile wrote at start.
        assertArrayEquals(RecorderWritingAFile.SOUND, stored("https://www.chatservice.example/internal/audio/" + sent.text + "/msg.mp4"));
        // A text written once it was delivered goes out too.
        AppDriver.settle();
        ((EditText) activity.findViewById(R.id.edtChatMessage)).setText("Gehört?");
        // After settle, a tap with text in the field sends that text, and the server stores it
        // base64-encoded.
        tap(mic);
        assertEquals(b64("Gehört?"), lastAtServer("NORMAL").text.trim());
    }

    static void holdMicrophone(Activity activity) throws InterruptedException {
        View mic = activity.findViewById(R.id.imbAudioMsg);
        long now = SystemClock.uptimeMillis();
        mic.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // The 900 ms wait is real time through Thread.sleep, not looper time, and both events
        // carry the same timestamps.
        Thread.sleep(900);
        mic.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    /** The recorder of the device when a recording is too short to keep: stop throws. */
    @Implements(MediaRecorder.class)
    public static class RecorderFailingToStop extends ShadowMediaRecorder {
        /**
         * Set by release() and read by the test after the hold. It is static, so it is not reset
         * by this class.
         */
        static boolean released;

        @Implementation
        @Override
        protected void stop() {
            // Every stop fails, as a recorder's stop does when the recording is too short to keep.
            throw new IllegalStateException("stop failed");
        }

        @Implementation
        @Override
        protected void release() {
            released = true;
            // The shadow's own release still runs after the call is noted.
            super.release();
        }
    }

    @Test
    @Config(shadows = RecorderFailingToStop.class)
    public void aRecordingThatFailsToStopStillFreesTheMicrophone() throws Exception {
        // Granted before the chat opens, so the very first hold records instead of asking for the
        // permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity activity = openChat(ben.userId()).get();
        holdMicrophone(activity);
        // Release must have run even though stop threw.
        assertTrue(RecorderFailingToStop.released);
    }

    @Test
    public void whileThePhoneReportsNoNetworkAMessageSentShowsAndGoesOut() throws Exception {
        // With no active network info, the phone reports no network. The message is still expected
        // to show in the chat and to reach the server.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
        MainActivity activity = openChat(ben.userId()).get();
        ((EditText) activity.findViewById(R.id.edtChatMessage)).setText("Bist du da?");
        tap(activity.findViewById(R.id.imbAudioMsg));
        assertTrue(waitFor("the message", () -> row(activity, "Bist du da?", R.id.tvChatMessage) != null));
        assertEquals(b64("Bist du da?"), lastAtServer("NORMAL").text.trim());
    }
}
