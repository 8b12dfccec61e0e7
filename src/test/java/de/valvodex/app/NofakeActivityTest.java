/*
 * Drives the No-Fake check end to end against the stub server under Robolectric. The main menu
 * opens the status screen, its upload button opens the upload screen, and a photo arrives either
 * through the gallery chooser or through CameraIntentActivity. Each test then decides the check at
 * the server with NofakeEndpoints and reads the outcome back, once through the notification list
 * and once by reopening the status screen. Setup resets the stub server and stores Anna's session,
 * so every launch starts logged in.
 */
package de.valvodex.app;

import static de.valvodex.app.AppDriver.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.chat2.PostDialogs;
import app.fragments.NotificationListFragment;
import de.valvodex.stub.NofakeEndpoints;
import de.valvodex.stub.StubClient;
import de.valvodex.stub.StubServer;
import de.valvodex.stub.User;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class NofakeActivityTest {

    /**
     * Arbitrary bytes written as the chosen photo; the tests compare the server's stored upload
     * with this array byte for byte, so changing it needs no other edit.
     */
    private static final byte[] PHOTO = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 1, 2, 3, 4, (byte) 0xFF, (byte) 0xD9};

    private StubClient anna;
    /**
     * Anna's record at the stub server; the tests read its fields after the app's requests to see
     * what the server recorded.
     */
    private User annaAtServer;

    @After
    public void settle() {
        AppDriver.settle();
    }

    @Before
    public void loggedIn() throws Exception {
        StubServer.reset();
        anna = StubClient.anna();
        InitActivityTest.storeSession(anna);
        // The client holds the user id as a string while the server keys users by int, hence the
        // parse.
        annaAtServer = StubServer.state().user(Integer.parseInt(anna.userId()));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean visible(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** NofakeActivity from the main menu, then its upload screen with the code. */
    private NofakeUploadActivity uploadScreen() {
        shadowOf(AppDriver.launch(MainActivity.class, null)).clickMenuItem(R.id.action_nofake);
        NofakeActivity status = AppDriver.follow(NofakeActivity.class);
        // The status screen fills in after its request returns, so clicking before the button is
        // visible would hit a hidden view.
        waitFor("the upload button", () -> visible(status, R.id.btn_nofake_upload));
        status.findViewById(R.id.btn_nofake_upload).performClick();
        NofakeUploadActivity upload = AppDriver.follow(NofakeUploadActivity.class);
        // The upload screen counts as ready only once it shows exactly the code the server holds
        // for Anna, which also proves the code request has finished.
        waitFor("the code", () -> text(upload, R.id.tv_nofake_description2).equals(StubServer.state().nofakeCodes.get(annaAtServer.id)));
        return upload;
    }

    private static void waitForUpload(NofakeUploadActivity upload) {
        // This subline is the only visible sign that the upload request completed; checking server
        // state before it would race the request.
        waitFor("the upload", () -> text(upload, R.id.tv_nofake_subline).equals("Dein Foto wurde hochgeladen und wird geprüft."));
    }

    @Test
    public void galleryPhotoIsSentAndTheConfirmationArrivesAsNotification() throws Exception {
        NofakeUploadActivity upload = uploadScreen();

        upload.findViewById(R.id.btn_nofake_upload).performClick();
        // The request code is asserted so that the reply passed to receiveResult below goes back
        // to this same request.
        ShadowActivity.IntentForResult chooser = shadowOf(upload).getNextStartedActivityForResult();
        assertEquals(12345, chooser.requestCode);
        // The file sits in the app's cache directory and is handed over as a file Uri, so the
        // upload screen has to read the bytes from disk.
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "me.jpg");
        Files.write(photo.toPath(), PHOTO);
        shadowOf(upload).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        waitForUpload(upload);
        // After the upload and before any decision, the server records Anna's check as "0".
        assertEquals("0", annaAtServer.nofake);
        assertArrayEquals(PHOTO, StubServer.state().nofakePhotos.get(annaAtServer.id).data);

        NofakeEndpoints.decide(annaAtServer.id, true);
        // A fresh MainActivity is launched so that its notification list is loaded after the
        // decision exists.
        MainActivity main = AppDriver.launch(MainActivity.class, null);
        shadowOf(main).clickMenuItem(R.id.action_notification);
        RecyclerView list = waitFor("the notification", () -> {
            Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.fragment_main);
            RecyclerView view = shown instanceof NotificationListFragment && shown.getView() != null ? shown.getView().findViewById(R.id.list) : null;
            // Yields the list only once exactly one row is laid out; otherwise null, so the wait
            // goes on.
            return view != null && view.getChildCount() == 1 ? view : null;
        });
        list.getChildAt(0).performClick();
        NofakeActivity status = AppDriver.follow(NofakeActivity.class);
        waitFor("the confirmation", () -> text(status, R.id.tv_nofake_description2).equals("Dein Profil ist bestätigt."));
        assertEquals(View.GONE, status.findViewById(R.id.btn_nofake_upload).getVisibility());
    }

    @Test
    public void cameraPhotoIsSentAndADeclineOffersTheUploadAgain() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        AppDriver.deviceStorage();
        NofakeUploadActivity upload = uploadScreen();

        upload.findViewById(R.id.btn_nofake_makepic).performClick();
        ShadowActivity.IntentForResult toCamera = shadowOf(upload).getNextStartedActivityForResult();
        assertEquals(12346, toCamera.requestCode);
        // The intent sent to the camera screen carries source "nofake", and the test launches
        // CameraIntentActivity with that same intent.
        assertEquals("nofake", toCamera.intent.getStringExtra("source"));
        CameraIntentActivity camera = AppDriver.launch(CameraIntentActivity.class, toCamera.intent);
        ShadowActivity.IntentForResult capture = shadowOf(camera).getNextStartedActivityForResult();
        // The capture itself is never run, so the test writes the photo to the file the camera
        // path reads, then answers the capture with RESULT_OK and no data.
        Files.write(PostDialogs.getPhotoFile().toPath(), PHOTO);
        shadowOf(camera).receiveResult(capture.intent, Activity.RESULT_OK, null);
        // Robolectric does not link the two activities, so the camera screen's result code and
        // intent are handed back to the upload screen by hand.
        shadowOf(upload).receiveResult(toCamera.intent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        waitForUpload(upload);
        assertArrayEquals(PHOTO, StubServer.state().nofakePhotos.get(annaAtServer.id).data);

        NofakeEndpoints.decide(annaAtServer.id, false);
        // Launched directly rather than through a notification; after a decline it must offer the
        // upload button again.
        NofakeActivity status = AppDriver.launch(NofakeActivity.class, null);
        waitFor("the upload button again", () -> visible(status, R.id.btn_nofake_upload));
        assertEquals(true, text(status, R.id.tv_nofake_description2).startsWith("Dein Foto wurde abgelehnt."));
    }
}
