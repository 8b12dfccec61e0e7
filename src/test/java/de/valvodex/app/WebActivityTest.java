/*
 * Opens the forgot-password page from the login screen and the alternative registration page from
 * the registration screen. It checks the URL each WebView was given and what the menu's back item
 * does. The forgot page has no back action, so its back item starts nothing, while the alternative
 * page's back item leads to LoginActivity.
 */
package de.valvodex.app;

import static de.valvodex.app.AppDriver.follow;
import static de.valvodex.app.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.ImageView;

import de.valvodex.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

    @After
    public void settle() {
        AppDriver.settle();
    }

    @Before
    public void server() {
        StubServer.reset();
    }

    /**
     * Robolectric's WebView shadow records the last URL passed to the view, so the check needs no
     * network.
     */
    private static String page(WebActivity web) {
        return shadowOf((WebView) web.findViewById(R.id.webWeb)).getLastLoadedUrl();
    }

    @Test
    public void forgotPasswordAndAlternativeRegistrationPagesOpenAndTheBackActionReturnsToLogin() {
        LoginActivity login = AppDriver.launch(LoginActivity.class, null);

        login.findViewById(R.id.tvRegisterPWForgot).performClick();
        WebActivity forgot = follow(WebActivity.class);
        assertEquals("https://www.valvodex.de/login/forgot?nocontrol=1", page(forgot));
        // Without a back action the menu's back item stays on the page.
        shadowOf(forgot).clickMenuItem(R.id.action_back);
        // An empty queue of started activities shows the back item stayed on the page.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        login.findViewById(R.id.btnRegister).performClick();
        RegisterActivity register = follow(RegisterActivity.class);
        // Waits until the captcha image is shown before the registration screen is left.
        waitFor("the captcha", () -> ((ImageView) register.findViewById(R.id.registerIvCaptcha)).getDrawable());
        register.findViewById(R.id.tvAlternate).performClick();
        WebActivity alternative = follow(WebActivity.class);
        assertEquals("https://www.app-host.example/lp/registerAndroidAlternative?nocontrol=1", page(alternative));
        // The page's title comes from the activity's own title, not from the web page.
        assertEquals("Registrieren", alternative.getTitle().toString());

        shadowOf(alternative).clickMenuItem(R.id.action_back);
        // follow here checks that the back item started LoginActivity.
        follow(LoginActivity.class);
    }
}
