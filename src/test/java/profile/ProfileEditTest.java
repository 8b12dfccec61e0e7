/*
 * Robolectric tests that sign in as the stub user anna and drive the own profile's editing screens
 * against a stub server that is reset before each test. They cover photos from the gallery and the
 * camera, the profile text, the questionnaire and the compare criteria. Helpers select a tab and
 * wait for its page, wait for the latest dialog, press its positive button and then idle the main
 * looper, so each step's posted work runs before the next one starts. Assertions read the server's
 * user record in `me` rather than the screen, so they check what the app actually sent.
 */
package profile;

import static de.valvodex.app.AppDriver.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import app.chat2.EditItem;
import app.chat2.EditItemHelper;

import de.valvodex.app.AppDriver;
import de.valvodex.app.InitActivityTest;
import de.valvodex.app.MainActivity;
import de.valvodex.app.R;
import de.valvodex.stub.StubClient;
import de.valvodex.stub.StubServer;
import de.valvodex.stub.User;
import de.valvodex.view.MultiSelectSpinner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONObject;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProfileEditTest {

    private StubClient anna;
    /**
     * The server's record of anna. Assertions read it, and one test seeds it before the app loads
     * anything.
     */
    private User me;
    /**
     * Set by openOwnProfile, or by the recreation test, which builds its own controller.
     */
    private MainActivity activity;

    @After
    public void settle() {
        // Lets any pending work finish after each test.
        AppDriver.settle();
    }

    @Before
    public void anna() throws Exception {
        // Every test starts from fresh server state, so photos, answers and criteria from an
        // earlier test cannot leak in.
        StubServer.reset();
        anna = StubClient.anna();
        // The client reports the id as a string, while the server looks users up by int.
        me = StubServer.state().user(Integer.parseInt(anna.userId()));
    }

    /** Opens the own profile from the dashboard's avatar. */
    private void openOwnProfile() {
        InitActivityTest.storeSession(anna);
        activity = AppDriver.launch(MainActivity.class, null);
        activity.findViewById(R.id.ivMainProfile).performClick();
        // Seeing anna's nick as the title is the sign that the profile has replaced the dashboard.
        waitFor("the own profile", () -> "Anna".contentEquals(activity.getTitle()));
    }

    /**
     * Retries until a page of the requested class has a view that is attached to the window. Pages
     * that the pager keeps alive but does not show are skipped. waitFor keeps polling while the
     * lambda returns null.
     */
    private <F extends Fragment> F tab(int index, Class<F> page) {
        ((TabLayout) activity.findViewById(R.id.profile_tabs)).getTabAt(index).select();
        return waitFor(page.getSimpleName(), () -> {
            for (Fragment fragment : AppDriver.pages(activity)) {
                if (page.isInstance(fragment) && fragment.getView() != null && fragment.getView().isAttachedToWindow()) {
                    return page.cast(fragment);
                }
            }
            return null;
        });
    }

    private static Dialog dialog() {
        // Polls until a dialog exists. Since it returns the latest dialog shown, call it right
        // after the click that opens the wanted dialog.
        return waitFor("a dialog", ShadowDialog::getLatestDialog);
    }

    /** Taps Yes (or Save) in the dialog, an AppCompat one or a platform one. */
    private static void positive(Dialog dialog) {
        // Screens may build either the AppCompat or the platform AlertDialog, and the two share no
        // class that exposes getButton.
        if (dialog instanceof AlertDialog) {
            ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        // Runs the work the click posted, such as sending the save, before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the view, then Yes in the dialog it opens. */
    private static void confirm(View view) {
        view.performClick();
        positive(dialog());
    }

    /** The edit dialog of the page, once its load has filled it. */
    private static Dialog editDialog(Fragment page) {
        page.getView().findViewById(R.id.ivProfileEdit).performClick();
        Dialog dialog = dialog();
        // The form becomes visible only once its load has filled it. Saving earlier is a separate
        // case, covered by the test of unloaded forms.
        waitFor("the loaded form", () -> dialog.findViewById(R.id.layDialog).getVisibility() == View.VISIBLE);
        return dialog;
    }

    private static byte[] jpeg(int width, int height) throws IOException {
        // The sizes are not square, so a rotation shows up as swapped width and height in the
        // stored image.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        image.getGraphics().fillRect(0, 0, width / 2, height);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /** The slide of the picture pager whose status reads so. */
    private static View slide(ViewPager pager, String status) {
        return waitFor("the slide " + status, () -> {
            // Slides are matched by their status text rather than their position, because the
            // pager's children follow its own order.
            for (int i = 0; i < pager.getChildCount(); i++) {
                TextView text = pager.getChildAt(i).findViewById(R.id.tvPictureStatus);
                if (text != null && status.contentEquals(text.getText())) {
                    return pager.getChildAt(i);
                }
            }
            return null;
        });
    }

    /** Waits for the notice the app shows once the server has stored the upload, and closes it. */
    private static void closeUploadNotice() {
        // Matches on the alert title, since the latest dialog may still be a different one.
        // Returns null until the notice appears.
        Dialog notice = waitFor("the upload notice", () -> {
            Dialog latest = ShadowDialog.getLatestDialog();
            TextView title = latest == null ? null : latest.findViewById(androidx.appcompat.R.id.alertTitle);
            return title != null && "Foto wurde hochgeladen".contentEquals(title.getText()) ? latest : null;
        });
        // Closed so the next dialog the test waits for is a new one.
        notice.dismiss();
    }

    /** Taps "add photo" and the dialog's button, and returns the activity the app then starts. */
    private Intent addPhoto(int button) {
        ProfileMainFragment overview = tab(0, ProfileMainFragment.class);
        overview.getView().findViewById(R.id.ivPictureAdd).performClick();
        dialog().findViewById(button).performClick();
        // getNextStartedActivityForResult consumes the started intent. The caller later hands that
        // same intent to receiveResult.
        return waitFor("the picker", () -> shadowOf(activity).getNextStartedActivityForResult()).intent;
    }

    /** Decodes the image as a device does; Robolectric's getBitmap makes an empty 100x100 one. */
    @Implements(MediaStore.Images.Media.class)
    public static class DecodingMedia {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
            try (InputStream in = resolver.openInputStream(uri)) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    @Test
    @Config(shadows = DecodingMedia.class)
    public void photoFromGalleryAndCameraBecomesProfilePictureOrIsDeleted() throws Exception {
        AppDriver.deviceStorage();
        openOwnProfile();

        Intent gallery = addPhoto(R.id.btnImageFromGalery);
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg");
        Files.write(picked.toPath(), jpeg(30, 20));
        // Answers the picker the way a gallery app does, with the chosen file's Uri as the result
        // data.
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        closeUploadNotice();
        assertEquals(1, me.photos.size());
        // The first photo uploaded becomes the main photo without any further step.
        assertEquals(me.photos.get(0).id, me.mainPhoto);

        Intent camera = addPhoto(R.id.btnImageFromCamera);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        File shot = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shot.jpg");
        Files.write(shot.toPath(), jpeg(40, 20));
        ExifInterface exif = new ExifInterface(shot.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        // Writes the bytes to the Uri the app passed in EXTRA_OUTPUT, just as a camera app would.
        try (OutputStream out = activity.getContentResolver().openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(Files.readAllBytes(shot.toPath()));
        }
        // Camera results carry no data, because the image is already at the output Uri.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        closeUploadNotice();
        assertEquals(2, me.photos.size());
        User.Photo turned = me.photos.get(1);
        // The server keeps uploads in files, keyed by the photo's url.
        BufferedImage stored = ImageIO.read(new ByteArrayInputStream(StubServer.state().files.get(turned.url).data));
        assertEquals(20, stored.getWidth());
        assertEquals(40, stored.getHeight());

        ViewPager pager = tab(0, ProfileMainFragment.class).getView().findViewById(R.id.profilepicturepager);
        // At this point the only slide that offers "zum Profilbild machen?" is the camera photo,
        // since the gallery photo is still the main one. Confirming on its status makes the camera
        // photo main.
        confirm(slide(pager, "zum Profilbild machen?").findViewById(R.id.tvPictureStatus));
        waitFor("the app's notice", () -> "Neues Profilbild gesetzt".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(turned.id, me.mainPhoto);
        // The main image the server serves must be byte for byte the turned photo.
        assertArrayEquals(StubServer.state().files.get(turned.url).data, StubServer.state().files.get(me.imgsrc()).data);

        // The pager is looked up again after the change. The slide with that status is now the
        // gallery photo, so its delete button removes the gallery photo and leaves the turned one.
        pager = tab(0, ProfileMainFragment.class).getView().findViewById(R.id.profilepicturepager);
        confirm(slide(pager, "zum Profilbild machen?").findViewById(R.id.ivPictureDelete));
        waitFor("the gallery photo deleted", () -> me.photos.size() == 1);
        assertEquals(turned, me.photos.get(0));
    }

    @Test
    @Config(shadows = DecodingMedia.class)
    public void aCameraShotIsUploadedAfterTheAppWasRecreated() throws Exception {
        AppDriver.deviceStorage();
        InitActivityTest.storeSession(anna);
        // Built directly instead of through AppDriver.launch, so the activity can be destroyed and
        // a new one created from its saved state.
        ActivityController<MainActivity> before = Robolectric.buildActivity(MainActivity.class).setup();
        activity = before.get();
        activity.findViewById(R.id.ivMainProfile).performClick();
        waitFor("the own profile", () -> "Anna".contentEquals(activity.getTitle()));
        tab(0, ProfileMainFragment.class).getView().findViewById(R.id.ivPictureAdd).performClick();
        dialog().findViewById(R.id.btnImageFromCamera).performClick();
        ShadowActivity.IntentForResult camera = waitFor("the camera", () -> shadowOf(activity).getNextStartedActivityForResult());
        // The camera output is written while the first activity still exists, as happens when the
        // system kills the app during a camera capture.
        try (OutputStream out = activity.getContentResolver().openOutputStream(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(jpeg(40, 20));
        }

        Bundle state = new Bundle();
        // Only the saved Bundle carries state across. Anything the app kept in fields of the old
        // activity is lost.
        before.pause().saveInstanceState(state).stop().destroy();
        ActivityController<MainActivity> after = Robolectric.buildActivity(MainActivity.class).create(state).start().restoreInstanceState(state).postCreate(state);
        // The result is delivered after postCreate and before resume, as the platform does for a
        // recreated activity. The upload therefore has to rely on state restored from the Bundle.
        shadowOf(after.get()).callOnActivityResult(camera.requestCode, Activity.RESULT_OK, null);
        after.resume().visible();
        waitFor("the uploaded shot", () -> me.photos.size() == 1);
    }

    @Test
    public void profileTextAndQuestionnaireAreSaved() {
        openOwnProfile();

        Dialog text = editDialog(tab(1, ProfileDataFragment.class));
        ((EditText) text.findViewById(R.id.edt_dialog_profile_description)).setText("Ich lese viel.");
        positive(text);
        waitFor("the profile text", () -> me.profileText.equals("Ich lese viel."));

        Dialog questions = editDialog(tab(2, ProfileQuestionsFragment.class));
        ((EditText) questions.findViewById(R.id.edt_dialog_profile_question_date)).setText("Kino");
        ((EditText) questions.findViewById(R.id.edt_dialog_profile_lieblings_farbe)).setText("blau");
        positive(questions);
        // The field edt_dialog_profile_question_date is stored under q_date, and lieblings_farbe
        // under l_farbe.
        waitFor("the answers", () -> "Kino".equals(me.answers.get("q_date")));
        assertEquals("blau", me.answers.get("l_farbe"));
    }

    @Test
    public void compareFormSendsTheValueOfEachFieldType() throws Exception {
        // Seeded through the server first, so the form opens with values it must send back
        // unchanged: the range bounds, the distance, one plain choice and one multi-choice.
        anna.post("/android/profileedit/compare", "action", "save", "alter_from", "25", "alter_until", "40",
                "entfernung", "100", "raucher", "g", "raucher_p", "[\"n\",\"g\"]");
        openOwnProfile();

        Dialog form = editDialog(tab(4, CompareFragment.class));
        LinearLayout fields = form.findViewById(R.id.layDialog);
        Spinner smoker = null;
        // Fills every text field in the form. The one with five minimum lines gets the search
        // text, stored as suche, and the others get the job, stored as beruf. If several plain
        // spinners exist, the last one found is kept.
        for (int i = 0; i < fields.getChildCount(); i++) {
            View field = fields.getChildAt(i);
            if (field instanceof EditText) {
                ((EditText) field).setText(((EditText) field).getMinLines() == 5 ? "jemanden zum Reden" : "Lehrerin");
            } else if (field instanceof Spinner && !(field instanceof de.valvodex.view.MultiSelectSpinner)) {
                smoker = (Spinner) field;
            }
        }
        // The assertion below expects index 3 to be saved as "j".
        smoker.setSelection(3);
        // Lets the selection listener run before the save reads the field.
        shadowOf(Looper.getMainLooper()).idle();
        positive(form);

        // beruf was not seeded, so its presence shows the save has arrived.
        waitFor("the saved form", () -> me.criteria.containsKey("beruf"));
        assertEquals("25", me.criteria.get("alter_from"));
        assertEquals("40", me.criteria.get("alter_until"));
        assertEquals("100", me.criteria.get("entfernung"));
        assertEquals("j", me.criteria.get("raucher"));
        // The multi-choice loaded as ["n","g"] is sent back as "n,g".
        assertEquals("n,g", me.criteria.get("raucher_p"));
        assertEquals("Lehrerin", me.criteria.get("beruf"));
        assertEquals("jemanden zum Reden", me.criteria.get("suche"));
    }

    @Test
    public void formsSaveNothingTheyHaveNotLoadedAndALateLoadIsDropped() throws Exception {
        me.profileText = "Ich lese viel.";
        me.answers.put("q_date", "Kino");
        me.criteria.put("beruf", "Lehrerin");
        openOwnProfile();

        // Holds the data load so the dialog is saved before its form was ever filled.
        StubServer.holdReplies("/android/profileedit/data");
        tab(1, ProfileDataFragment.class).getView().findViewById(R.id.ivProfileEdit).performClick();
        positive(dialog());
        StubServer.releaseReplies();
        StubServer.holdReplies("/android/profileedit/compare");
        tab(4, CompareFragment.class).getView().findViewById(R.id.ivProfileEdit).performClick();
        positive(dialog());
        StubServer.releaseReplies();

        // Keeps the real handler so the questionnaire route can be restored afterwards.
        StubServer.Endpoint questionnaire = StubServer.route("/android/profileedit/quest");
        // Saves still reach the real handler. Every other action, including the load, fails, so
        // this dialog is saved after a failed load.
        StubServer.route("/android/profileedit/quest", request -> "save".equals(request.param("action")) ? questionnaire.handle(request) : StubServer.failure("Wartung"));
        try {
            tab(2, ProfileQuestionsFragment.class).getView().findViewById(R.id.ivProfileEdit).performClick();
            Dialog failed = dialog();
            // A hidden progress bar means the load has ended, here with the failure.
            waitFor("the failed load", () -> failed.findViewById(R.id.pbDialog).getVisibility() == View.GONE);
            positive(failed);
        } finally {
            // Restored even when a wait times out, so the later steps use the real handler again.
            StubServer.route("/android/profileedit/quest", questionnaire);
        }
        // Any save the three dialogs sent would reach the server here. The values seeded above
        // must still stand.
        AppDriver.settle();
        assertEquals("Ich lese viel.", me.profileText);
        assertEquals("Kino", me.answers.get("q_date"));
        assertEquals("Lehrerin", me.criteria.get("beruf"));

        // Opens the questionnaire dialog and leaves the profile before the load replies. The test
        // name expects that late reply to be dropped.
        AppDriver.leaveBeforeReply("/android/profileedit/quest", () -> {
            tab(2, ProfileQuestionsFragment.class).getView().findViewById(R.id.ivProfileEdit).performClick();
            activity.getSupportFragmentManager().popBackStackImmediate();
        });
    }

    @Test
    public void compareFieldsKeepOpenBoundsAndTheStoredChoices() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        EditItemHelper helper = new EditItemHelper(context, null);
        JSONObject age = new JSONObject().put("type", "range").put("key", "alter").put("title", "Alter")
                .put("params", new JSONObject().put("min", "18").put("max", "99"));
        // Each field is built from a fresh copy parsed from age.toString(), so put("value", ...)
        // never changes age itself.
        EditItem untilOnly = helper.createField(new JSONObject(age.toString()).put("value", new JSONObject().put("until", "40")));
        assertNull(untilOnly.minValue);
        // With only until given, the lower bound stays open (null) and the upper one is 40.
        assertEquals(40f, untilOnly.maxValue, 0f);
        EditItem edges = helper.createField(new JSONObject(age.toString()).put("value", new JSONObject().put("from", "17").put("until", "100")));
        // The assertions expect values outside 18-99, here 17 and 100, to become open bounds.
        assertNull(edges.minValue);
        assertNull(edges.maxValue);

        // org.json accepts the unquoted names and values. The stored value "x" is not among the
        // keys and is dropped, so only "g" is selected.
        EditItem smoking = helper.createField(new JSONObject("{type: set, key: raucher_p, title: Raucher, keys: [n, g, j],"
                + " txts: [nein, gelegentlich, ja], value: [x, g]}"));
        assertArrayEquals(new String[] {"g"}, smoking.selectedValues);

        MultiSelectSpinner spinner = new MultiSelectSpinner(context);
        // Index 0 is the "no choice" placeholder.
        spinner.setItems(new String[] {"--- keine Auswahl --", "nein", "gelegentlich", "ja"});
        spinner.setSelection(List.of("ja"));
        // "ja" is the fourth string but reports index 2, so the expected indices are counted
        // differently from the array position.
        assertEquals(List.of(2), spinner.getSelectedIndicies());
        assertEquals(List.of("ja"), spinner.getSelectedStrings());
        assertEquals("ja", spinner.getSelectedItemsAsString());
    }
}
