/*
 * Drives the app from launch to the dashboard in one Robolectric run with native graphics, so the
 * saved screens hold real pixels. StubServer.reset clears the server before the two StubClient
 * calls register Anna and Ben. Each follow call takes the next activity the previous screen
 * started, and after each screen the test prints what screenshot returns. The dashboard shot comes
 * only after both waits, so it shows filled rows and loaded pictures rather than an empty layout.
 */
package de.valvodex.app;

import static de.valvodex.app.AppDriver.follow;
import static de.valvodex.app.AppDriver.screenshot;
import static de.valvodex.app.AppDriver.waitFor;

import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;


import de.valvodex.stub.StubClient;
import de.valvodex.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): with the stand-in server up and a user registered through its own
 * registration path, launches InitActivity as the launcher does, follows the activities it starts
 * and saves a PNG of each screen. Not part of the test run (surefire excludes it).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // Resetting before registering gives every run the same server data to log in against.
        StubServer.reset();
        StubClient.anna();
        StubClient.ben();

        InitActivity init = AppDriver.launch(InitActivity.class, null);
        System.out.println("screen: " + screenshot(init, "1-init"));

        // follow takes the activity the previous one started, so these calls must come in the
        // order the app itself navigates.
        LoginActivity login = follow(LoginActivity.class);
        System.out.println("screen: " + screenshot(login, "2-login"));
        ((EditText) login.findViewById(R.id.email)).setText("anna@example.de");
        ((EditText) login.findViewById(R.id.password)).setText("geheim123");
        // The click sends the sign-in; the next follow expects it to lead back to InitActivity.
        login.findViewById(R.id.email_sign_in_button).performClick();

        InitActivity again = follow(InitActivity.class);
        System.out.println("screen: " + screenshot(again, "3-init"));
        MainActivity main = follow(MainActivity.class);
        // The rows arrive with a server reply after the activity is shown, so the test waits until
        // the layout has at least one child.
        waitFor("the dashboard rows", () -> {
            LinearLayout newest = main.findViewById(R.id.layMainRegister);
            return newest != null && newest.getChildCount() > 0;
        });
        // Both the own profile picture and the first row's first picture must have a drawable; the
        // casts expect each row to be a ViewGroup whose first child is an ImageView.
        waitFor("the pictures", () -> ((ImageView) main.findViewById(R.id.ivMainProfile)).getDrawable() != null
                && ((ImageView) ((ViewGroup) ((LinearLayout) main.findViewById(R.id.layMainRegister)).getChildAt(0)).getChildAt(0)).getDrawable() != null);
        System.out.println("screen: " + screenshot(main, "4-main"));
    }
}
