/*
 * Follows a location fix from the background poll to the server. With Anna's session stored, fine
 * location granted and both providers enabled, running the poll job starts LocationIntentService
 * in the foreground. Two simulated fixes are then delivered on the main looper, and the later GPS
 * fix is stored and read back through ServerConnection. The next job run sends it, and StubServer
 * keeps it per user id. A fix saved directly through ServerTask goes out with the run after that,
 * and the service is finally started for another action and taken through create, start and
 * destroy.
 */
package de.valvodex.services;

import static de.valvodex.app.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import app.chat2.LocationData;
import app.chat2.SyncScheduler;
import app.net.ServerConnection;
import app.net.ServerTask;
import de.valvodex.app.AppDriver;
import de.valvodex.app.InitActivityTest;
import de.valvodex.stub.StubClient;
import de.valvodex.stub.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {

    /**
     * Stamps the fix with the current wall-clock time.
     */
    private static Location fix(String provider, double latitude, double longitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @After
    public void settle() {
        AppDriver.settle();
        // The property is global to the JVM, so it is cleared here to keep it out of later tests.
        System.clearProperty("robolectric.validateReceiverExportFlags");
    }

    @Test
    public void thePollTakesAFixInTheForegroundAndTheNextPollSendsIt() throws Exception {
        // With this set, Robolectric rejects receivers registered without an export flag.
        System.setProperty("robolectric.validateReceiverExportFlags", "true"); // as Android 14 does
        StubServer.reset();
        StubClient anna = StubClient.anna();
        InitActivityTest.storeSession(anna);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager locations = shadowOf(app.getSystemService(LocationManager.class));
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        SyncScheduler.scheduleDefaultJob(app);
        // 25874 is the id under which the poll job is scheduled.
        AppDriver.runJob(25874);
        LocationIntentService service = AppDriver.startService(LocationIntentService.class);
        waitFor("the service in the foreground", () -> shadowOf(service).getLastForegroundNotification());
        // The service must have registered a receiver for the action named after its own class.
        assertTrue("its receiver gets its broadcast", shadowOf(app).hasReceiverForIntent(new Intent(LocationIntentService.class.getName())));

        // Idling the main looper before, between and after the fixes runs the work queued for each
        // step before the next one starts.
        shadowOf(Looper.getMainLooper()).idle();
        locations.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 52.52, 13.40));
        shadowOf(Looper.getMainLooper()).idle();
        locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 52.5208, 13.4094));
        shadowOf(Looper.getMainLooper()).idle();
        // The GPS fix was delivered last, so it is the one stored; 1e-4 degrees is the tolerance.
        assertEquals(52.5208, new ServerConnection(app).getLocation().latitude, 1e-4);
        assertEquals(13.4094, new ServerConnection(app).getLocation().longitude, 1e-4);

        AppDriver.runJob(25874);
        // The position counts only once its latitude is above 52, so a missing or zero entry keeps
        // waitFor going.
        double[] position = waitFor("the position on the server", () -> {
            double[] sent = StubServer.state().positions.get(Integer.parseInt(anna.userId()));
            return sent != null && sent[0] > 52 ? sent : null;
        });
        assertEquals(13.4094, position[1], 1e-4);

        // a later fix, saved as the service's receiver saves it, goes out with the next poll
        LocationData later = new LocationData();
        later.updateFrom(fix(LocationManager.GPS_PROVIDER, 52.5300, 13.4200));
        // One minute is added so this fix is newer than the one already sent.
        later.time += 60000;
        new ServerTask(app).saveLocation(later);
        AppDriver.runJob(25874);
        // 52.525 lies between the first fix's 52.5208 and this fix's 52.53, so passing it shows
        // the later fix arrived.
        waitFor("the later fix on the server", () -> StubServer.state().positions.get(Integer.parseInt(anna.userId()))[0] > 52.525);

        // started for another action it registers no receiver, and stops all the same
        Robolectric.buildService(LocationIntentService.class, new Intent(app, LocationIntentService.class).setAction("ACTION_DELETE"))
                .create().startCommand(0, 1).destroy();
    }
}
