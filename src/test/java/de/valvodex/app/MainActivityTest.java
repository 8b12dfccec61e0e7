/*
 * Checks how MainActivity routes on its "target" and "value" extras, both at start and through
 * onNewIntent, and what it shows without them. Before each test the stub server is reset and
 * Anna's session stored, so the activity starts logged in; shown waits for whatever fragment sits
 * in the main container.
 */
package de.valvodex.app;

import static de.valvodex.app.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import app.fragments.MainFragment;
import app.fragments.MessageListFragment;
import app.fragments.ProfileFragment;
import de.valvodex.stub.StubClient;
import de.valvodex.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private StubClient anna;

    @After
    public void settle() {
        AppDriver.settle();
    }

    @Before
    public void loggedIn() throws Exception {
        StubServer.reset();
        anna = StubClient.anna();
        InitActivityTest.storeSession(anna);
    }

    private static Fragment shown(MainActivity activity) {
        // The container is empty until the first fragment transaction runs, so the lookup is
        // waited for.
        return waitFor("a fragment", () -> activity.getSupportFragmentManager().findFragmentById(R.id.fragment_main));
    }

    @Test
    public void opensWhatTheTargetNames() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("target", "profile").putExtra("value", anna.userId());
        // setup() takes the activity through create, start and resume, so it reads the target
        // extras as on a real start.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertTrue(waitFor("the profile", () -> shown(activity) instanceof ProfileFragment));

        // An intent delivered to the running activity is routed too; its "value" is passed on to
        // FindmichActivity as "uid".
        activity.onNewIntent(new Intent().putExtra("target", "gps").putExtra("value", "42"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(FindmichActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("42", started.getStringExtra("uid"));
    }

    @Test
    public void withoutTargetTheDashboardShowsAndTheMenuOpensTheLists() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertTrue(shown(activity) instanceof MainFragment);

        // The menu click goes through the activity's options-item handling, as a tap in the
        // toolbar would.
        shadowOf(activity).clickMenuItem(R.id.action_message);
        assertTrue(waitFor("the conversations", () -> shown(activity) instanceof MessageListFragment));
    }
}
