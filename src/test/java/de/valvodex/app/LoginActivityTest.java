/*
 * Drives the login screen against the stub server: email and password login, the server's error
 * message, local field checks, and Facebook login both registering a new account and linking an
 * existing account with the same email. Facebook is never reached: the class shadows
 * ShadowGraphConnection, facebookAccount stores a profile under a token in the stub server's
 * state, and signInAtFacebook hands the login result back to the activity as if the SDK's own
 * activity had finished. storedUser resolves the stored session through the server, so the
 * assertions check which account the app really logged into. The access token is cleared after
 * each test, because the SDK keeps it for the whole run.
 */
package de.valvodex.app;

import static de.valvodex.app.AppDriver.follow;
import static de.valvodex.app.AppDriver.started;
import static de.valvodex.app.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.facebook.login.LoginClient;
import com.facebook.login.LoginFragment;

import de.valvodex.stub.StubClient;
import de.valvodex.stub.StubServer;
import de.valvodex.stub.User;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGraphConnection.class)
public class LoginActivityTest {

    @Before
    public void server() {
        StubServer.reset();
    }

    /** The SDK keeps the signed-in Facebook user for the whole run, as on a device. */
    @After
    public void signOutOfFacebook() {
        // Within one test the token is deliberately kept; the last test relies on it to show the
        // Facebook button on a second login screen.
        AccessToken.setCurrentAccessToken(null);
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("de.valvodex.app.messenger.nova.shpref", Context.MODE_PRIVATE);
    }

    /** The user the stored login belongs to, as the server sees it. */
    private static User storedUser() {
        // The server resolves the session and user id pair to a User, so fields such as email and
        // facebookId come from the account the app actually holds, not from the login form.
        return StubServer.state().sessionUser(prefs().getString("session", null), prefs().getString("user_id", null));
    }

    /**
     * Setting the text fields and then clicking runs the same validation and request path as a
     * user's tap.
     */
    private static void logIn(LoginActivity login, String email, String password) {
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.email_sign_in_button).performClick();
    }

    @Test
    public void loginWithEmailAndPasswordOpensTheUsersDashboard() throws Exception {
        // Only registers Anna on the server; the password used below is the one her fixture signs
        // up with.
        StubClient.anna();

        AppDriver.launch(InitActivity.class, null);
        // The test starts at InitActivity because, with no stored session, it forwards to the
        // login screen; after a successful login the app goes back through InitActivity on its way
        // to MainActivity.
        logIn(follow(LoginActivity.class), "anna@example.de", "geheim123");

        follow(InitActivity.class);
        follow(MainActivity.class);
        assertEquals("anna@example.de", storedUser().email);
        // The nick arrives after the dashboard opens, so it is waited for rather than read at
        // once.
        assertEquals("Anna", waitFor("the user's nick", () -> prefs().getString("nick", null)));
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        // The account exists on the server, but no session is stored, so the preferences start
        // empty.
        new StubClient().signUp("anna@example.de", "geheim123");
        LoginActivity login = AppDriver.launch(LoginActivity.class, null);

        logIn(login, "anna@example.de", "falsch123");

        // The toast text is the server's reply, so the wait checks that the reply's message is
        // passed through unchanged.
        waitFor("the message", () -> "E-Mail-Adresse oder Passwort falsch".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_form).getVisibility());
        // A failed login must leave the form shown and store no session.
        assertNull(prefs().getString("session", null));
    }

    @Test
    public void missingEmailAndShortPasswordAreRefusedBeforeAnyRequest() {
        // Neither check needs the server: an empty email and the three-character password are both
        // flagged on their fields, and the progress view stays GONE, showing that no request was
        // started.
        LoginActivity login = AppDriver.launch(LoginActivity.class, null);

        logIn(login, "", "abc");

        assertEquals(login.getString(R.string.error_field_required), ((EditText) login.findViewById(R.id.email)).getError().toString());
        assertEquals(login.getString(R.string.error_incorrect_password), ((EditText) login.findViewById(R.id.password)).getError().toString());
        assertEquals(View.GONE, login.findViewById(R.id.login_progress).getVisibility());
    }

    /** A Facebook account as the Graph API answers `me` for its access token. */
    private static void facebookAccount(String token, String id, String email) throws Exception {
        // The profile uses the Graph API's formats: birthday as month/day/year, gender as a word,
        // and the city nested in location.location; the assertions in
        // facebookLoginRegistersANewAccount check how the app converts them.
        StubServer.state().facebookProfiles.put(token, new JSONObject()
                .put("id", id).put("name", "Lena Beispiel").put("first_name", "Lena").put("email", email)
                .put("birthday", "05/17/1990").put("gender", "female")
                .put("location", new JSONObject().put("id", "1").put("location", new JSONObject()
                        .put("city", "Hamburg").put("zip", "20095").put("latitude", 53.5507).put("longitude", 10.0009))));
    }

    /**
     * Taps the Facebook button and answers the SDK's login request as Facebook's login page does:
     * with an access token that has every permission of the requested scope (the permissions
     * joined by commas).
     */
    private static void signInAtFacebook(LoginActivity login, String token, String facebookId) {
        login.findViewById(R.id.login_button).performClick();
        // The click makes the SDK start its FacebookActivity; started returns that intent, which
        // carries the SDK's login request.
        Intent facebook = started(FacebookActivity.class);
        // The request supplies the application id and the requested permissions that the token
        // below must match.
        LoginClient.Request loginRequest = facebook.getBundleExtra(LoginFragment.REQUEST_KEY).getParcelable(LoginFragment.EXTRA_REQUEST);
        // Joining and then splitting turns one entry holding several comma-separated permissions
        // into single permissions; for example ["email,public_profile", "user_birthday"] becomes
        // "email,public_profile,user_birthday" and then three entries.
        List<String> scope = Arrays.asList(String.join(",", loginRequest.getPermissions()).split(","));
        // The remaining optional token fields are left null, and the source marks it as a web-view
        // login.
        AccessToken accessToken = new AccessToken(token, loginRequest.getApplicationId(), facebookId, scope,
                null, null, AccessTokenSource.WEB_VIEW, null, null, null);
        // The result goes back to LoginActivity under the key from which the SDK's login fragment
        // reads it, so the SDK takes the token as a successful sign-in.
        shadowOf(login).receiveResult(facebook, Activity.RESULT_OK,
                new Intent().putExtra(LoginFragment.RESULT_KEY, LoginClient.Result.createTokenResult(loginRequest, accessToken)));
    }

    @Test
    public void facebookLoginRegistersANewAccount() throws Exception {
        // The token is the key under which the stub answers the profile request.
        facebookAccount("fb-token-lena", "4711", "lena@example.de");
        AppDriver.launch(InitActivity.class, null);

        signInAtFacebook(follow(LoginActivity.class), "fb-token-lena", "4711");

        // started only checks that InitActivity was launched, which shows that the login finished
        // and a session was stored.
        started(InitActivity.class);
        User lena = storedUser();
        assertEquals("lena@example.de", lena.email);
        assertEquals("4711", lena.facebookId);
        // The US birthday 05/17/1990 is stored as 1990-05-17, "female" as "w", and the city is
        // taken from the nested location.
        assertEquals("1990-05-17", lena.birthday.toString());
        assertEquals("w", lena.gender);
        assertEquals("Hamburg", lena.city);
        assertEquals("fb-token-lena", prefs().getString("fb_token", null));
    }

    @Test
    public void facebookLoginConnectsTheAccountOfTheEmailAndLaterLogsInWithTheStoredToken() throws Exception {
        // An account with the Facebook profile's email exists beforehand, so the sign-in must
        // attach the Facebook id to it instead of registering a second account.
        new StubClient().signUp("lena@example.de", "geheim123", "nick", "Lena");
        facebookAccount("fb-token-lena", "4711", "lena@example.de");

        signInAtFacebook(AppDriver.launch(LoginActivity.class, null), "fb-token-lena", "4711");

        started(InitActivity.class);
        assertEquals("4711", storedUser().facebookId);
        // Kept to show that the later login with the stored token creates a new session instead of
        // reusing this one.
        String firstSession = prefs().getString("session", null);

        // The next time the login screen opens, Facebook still has the user signed in: its own
        // button logs in with the token kept from the first sign-in.
        LoginActivity again = AppDriver.launch(LoginActivity.class, null);
        // The button shows only while the SDK still holds a current access token, which here
        // survives from the first sign-in.
        assertEquals(View.VISIBLE, again.findViewById(R.id.btnLogin).getVisibility());
        again.findViewById(R.id.btnLogin).performClick();

        started(InitActivity.class);
        assertEquals("lena@example.de", storedUser().email);
        // A different session shows that the token login went to the server again and logged into
        // the same account by email.
        assertEquals(false, firstSession.equals(prefs().getString("session", null)));
    }
}
