/*
 * Tests RegisterActivity, reached as a user reaches it from LoginActivity, against a freshly reset
 * stub server with no stored session. The helpers open the form once its captcha has loaded, type
 * into fields and leave them to trigger the server's field checks, and fill every field with valid
 * data including the town picked in its dialog. The tests cover a full registration stored at the
 * server, a taken nick, a wrong captcha or a failing request that brings the form back, and a
 * missing name that is caught before any request.
 */
package de.valvodex.app;

import static de.valvodex.app.AppDriver.follow;
import static de.valvodex.app.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.valvodex.stub.StubClient;
import de.valvodex.stub.StubServer;
import de.valvodex.stub.User;

import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {

    @After
    public void settle() {
        AppDriver.settle();
    }

    @Before
    public void server() {
        StubServer.reset();
    }

    /** Opens the form as the user does, from the login screen, once its captcha shows. */
    private static RegisterActivity openForm() {
        AppDriver.launch(LoginActivity.class, null).findViewById(R.id.btnRegister).performClick();
        RegisterActivity register = follow(RegisterActivity.class);
        // The captcha image shows only after its download, and the form cannot be submitted
        // validly before then.
        waitFor("the captcha", () -> ((ImageView) register.findViewById(R.id.registerIvCaptcha)).getDrawable());
        return register;
    }

    /**
     * Only sets the text; with no focus change, no server-side field check is triggered.
     */
    private static void type(RegisterActivity register, int field, String text) {
        ((EditText) register.findViewById(field)).setText(text);
    }

    /** Types into the field and leaves it for the next one, as the server-side field checks need. */
    private static void typeAndLeave(RegisterActivity register, int field, String text) {
        // Focus goes into the field, the text is typed, and focus moves to the name field, which
        // counts as leaving. For registerEdtName itself focus would not move, so no check would
        // run.
        register.findViewById(field).requestFocus();
        type(register, field, text);
        register.findViewById(R.id.registerEdtName).requestFocus();
    }

    private static String label(RegisterActivity register, int label, String notBefore) {
        return waitFor("the field check", () -> {
            String text = ((TextView) register.findViewById(label)).getText().toString();
            // Returns the label text once it differs from notBefore; callers pass "", so any text
            // at all ends the wait.
            return text.equals(notBefore) ? null : text;
        });
    }

    /** Fills every field validly (Lena, woman, born 17 May 1990 in Hamburg) with this captcha code. */
    private static void fillForm(RegisterActivity register, String captcha) {
        // The female toggle is what the server stores as gender "w".
        register.findViewById(R.id.registerToggleFemale).performClick();
        type(register, R.id.registerEdtEmail, "lena@example.de");
        type(register, R.id.registerEdtNick, "Lena");
        type(register, R.id.registerEdtName, "Lena");
        type(register, R.id.registerEdtPass, "geheim123");
        ((DatePicker) register.findViewById(R.id.registerDateBday)).updateDate(1990, Calendar.MAY, 17);

        // Focusing the zip field opens a town dialog rather than taking typed text.
        register.findViewById(R.id.registerEdtZip).requestFocus();
        AlertDialog town = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) town.findViewById(R.id.edt_zip)).setText("200");
        // The places list fills asynchronously from the typed "200", and its first entry is
        // picked; in the first test that entry fills the field with "20095 Hamburg".
        ListView places = town.findViewById(R.id.lv_cityzip_list);
        waitFor("the places", () -> places.getAdapter() != null && places.getAdapter().getCount() > 0);
        places.performItemClick(places.getAdapter().getView(0, null, places), 0, 0);

        type(register, R.id.registerEdtCaptcha, captcha);
        ((CheckBox) register.findViewById(R.id.registerChkNubs)).setChecked(true);
        ((CheckBox) register.findViewById(R.id.registerChkPrivacy)).setChecked(true);
    }

    @Test
    public void registrationStoresTheUserWithTownAndBirthday() {
        RegisterActivity register = openForm();
        typeAndLeave(register, R.id.registerEdtEmail, "lena@example.de");
        // The server answers a free address with "OK" in the label under the field.
        assertEquals("OK", label(register, R.id.registerTvEmail, ""));

        // The privacy and terms links each open a dialog whose message must start with the
        // matching heading.
        register.findViewById(R.id.registerTvPrivacy).performClick();
        waitFor("the privacy text", () -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Datenschutz"));
        register.findViewById(R.id.registerTvNubs).performClick();
        waitFor("the terms", () -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Nutzungsbedingungen"));

        // StubServer.captcha() gives the code the server currently accepts.
        fillForm(register, StubServer.captcha());
        assertEquals("20095 Hamburg", ((EditText) register.findViewById(R.id.registerEdtZip)).getText().toString());
        register.findViewById(R.id.registerBtnConfirm).performClick();

        // Success shows a dialog titled "Registrierung vollständig", and only then is the server
        // record checked.
        waitFor("the confirmation", () -> "Registrierung vollständig".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        User lena = StubServer.state().userByLogin("lena@example.de");
        assertEquals("Lena", lena.nick);
        // DatePicker months count from zero, so Calendar.MAY as given in fillForm comes back as
        // month 05.
        assertEquals("1990-05-17", lena.birthday.toString());
        assertEquals("Hamburg", lena.city);
        // The latitude comes from the place picked in the town dialog, compared within 0.0001.
        assertEquals(53.5507, lena.latitude, 0.0001);
        assertEquals("w", lena.gender);
    }

    @Test
    public void takenNickIsShownWhenTheFieldIsLeft() throws Exception {
        // Creates Anna at the server first, so the nick typed below is already taken.
        StubClient.anna();
        RegisterActivity register = openForm();

        typeAndLeave(register, R.id.registerEdtNick, "anna");

        assertEquals("Nick ist bereits vergeben", label(register, R.id.registerTvNick, ""));
        // The same message also appears as the error set on the nick field.
        assertEquals("Nick ist bereits vergeben", ((EditText) register.findViewById(R.id.registerEdtNick)).getError().toString());
    }

    @Test
    public void wrongCaptchaBringsTheFormBackWithTheServersMessage() {
        RegisterActivity register = openForm();
        // A fixed code the test treats as wrong, instead of StubServer.captcha().
        fillForm(register, "1234");

        register.findViewById(R.id.registerBtnConfirm).performClick();

        assertEquals("Sicherheitscode falsch", label(register, R.id.registerTvCaptcha, ""));
        waitFor("the form", () -> register.findViewById(R.id.registerForm).getVisibility() == View.VISIBLE);
        assertNull(StubServer.state().userByLogin("lena@example.de"));

        // a server error brings the form back too
        StubServer.failReplies("/android/register/do");
        register.findViewById(R.id.registerBtnConfirm).performClick();
        // The form is hidden as soon as the request is sent, and it shows again only after the
        // failed reply is handled.
        assertEquals(View.GONE, register.findViewById(R.id.registerForm).getVisibility());
        waitFor("the form again", () -> register.findViewById(R.id.registerForm).getVisibility() == View.VISIBLE);
    }

    @Test
    public void missingNameStopsTheRegistrationBeforeAnyRequest() {
        RegisterActivity register = openForm();
        fillForm(register, StubServer.captcha());
        // Only the name is cleared after a fully valid fill, so the required-field rule is the one
        // thing that fails.
        type(register, R.id.registerEdtName, "");

        register.findViewById(R.id.registerBtnConfirm).performClick();

        assertEquals(register.getString(R.string.error_field_required), ((EditText) register.findViewById(R.id.registerEdtName)).getError().toString());
        assertTrue(register.findViewById(R.id.registerEdtName).hasFocus());
        // The form stays visible because no request was started.
        assertEquals(View.VISIBLE, register.findViewById(R.id.registerForm).getVisibility());
    }
}
