/*
 * Tests FindmichActivity, where anna asks ben to share his position, against the stub server's
 * findme request, answer and status endpoints. Robolectric stands in for the device: location
 * permission is granted, a fake accelerometer and magnetometer are registered, GPS fixes are
 * simulated through the shadow LocationManager, and the main looper's clock is advanced in 30 s
 * steps to run the screen's status poll. ben's side is played by stub client posts, whose JSON
 * replies also show what the server holds for anna. The tests cover a shared position with
 * distance and compass until it is finished, sharing ended or run out while paused, a request
 * answered from the notifications, and a refusal.
 */
package de.valvodex.app;

import static de.valvodex.app.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.valvodex.stub.StubClient;
import de.valvodex.stub.StubServer;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class FindmichActivityTest {

    private StubClient anna;
    private StubClient ben;
    /**
     * The sensors are fields so that the events sent later name the same instances that setup
     * registers with the SensorManager shadow.
     */
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    private final Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);

    @After
    public void settle() {
        // Runs after each test so work the activities left on the looper is dealt with before the
        // next test.
        AppDriver.settle();
    }

    @Before
    public void twoUsers() throws Exception {
        StubServer.reset();
        anna = StubClient.anna();
        ben = StubClient.ben();
        InitActivityTest.storeSession(anna);
        Context app = RuntimeEnvironment.getApplication();
        // Permission is granted before any activity starts, so the screen can request GPS updates
        // from the start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(sensors).addSensor(magnetometer);
    }

    private FindmichActivity openFromChat() {
        // The screen needs ben's uid to know whom to ask, and his nick for display.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FindmichActivity.class)
                .putExtra("uid", ben.userId()).putExtra("nick", "Ben");
        return AppDriver.launch(FindmichActivity.class, intent);
    }

    private static boolean visible(FindmichActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String text(FindmichActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Runs the next 30 s status poll. */
    private static void poll() {
        // idleFor moves the looper's clock forward 30 s and runs every task due within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
    }

    /**
     * Builds a GPS fix accurate to 5 m, with the given wall-clock time and the current elapsed
     * realtime, hands it to the shadow LocationManager, and idles the looper so the listener runs
     * before returning.
     */
    private static void fix(FindmichActivity activity, double latitude, double longitude, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setTime(time);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void confirm() {
        // Assumes the question is the newest AlertDialog and waits until it is showing before
        // pressing its positive button.
        waitFor("the question", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void askedUserSharesThenBothSeeDistanceAndCompassUntilFinished() throws Exception {
        FindmichActivity activity = openFromChat();
        ask(activity);

        // ben stores his location while anna's request is still open. The status read before
        // answering reports -2, and answering with free 30 reports 2.
        ben.post("/android/findme/status", "uid", anna.userId(), "location",
                new JSONObject().put("latitude", 52.52).put("longitude", 13.41).toString());
        assertEquals(-2, ben.post("/android/findme/status", "uid", anna.userId()).getInt("status"));
        assertEquals(2, ben.post("/android/findme/answer", "uid", anna.userId(), "free", "30").getInt("status"));

        long now = System.currentTimeMillis();
        // anna's fix is 0.01° of longitude west of ben at the same latitude, which the screen
        // shows rounded as the distance text below.
        fix(activity, 52.52, 13.40, now);
        poll();
        waitFor("the distance", () -> text(activity, R.id.tvStatus).equals("Distanz: ~676 m"));
        assertTrue(visible(activity, R.id.btn_findme_finish));
        assertTrue(visible(activity, R.id.img_findme_compass_arrow));
        // 30 minutes were granted, and after one poll the remaining time must read between 20 and
        // 29 minutes.
        assertTrue(text(activity, R.id.tvValidity).matches("Übrige Zeit: 2\\d min"));
        // The status reply to ben carries anna's latitude, so her fix reached the server with the
        // poll.
        assertEquals(52.52, ben.post("/android/findme/status", "uid", anna.userId()).getDouble("lat"), 0.0001);

        // Held flat with the top to the south: the arrow to Ben (due east) turns 90° to the left.
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // Sends the same pair of readings 30 times. Gravity straight along z means the phone lies
        // flat, and a field pointing to negative y puts north at the bottom edge, so the azimuth
        // is 180° and ben, due east at 90°, needs a 90° turn.
        for (int i = 0; i < 30; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0, 0, 9.81f}).build());
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetometer, new float[] {0, -20, -40}).build());
        }
        assertEquals("Azimuth: 180°, new: 90°, deg: 90°", text(activity, R.id.txt_findme_gpsstatus1));

        // A new fix goes with the next poll.
        fix(activity, 52.53, 13.40, now + 30000);
        poll();
        waitFor("the new position at Ben's", () -> {
            // The post can throw checked exceptions, which the condition lambda cannot, so they
            // are rethrown as AssertionError and fail the test.
            try {
                return Math.abs(ben.post("/android/findme/status", "uid", anna.userId()).getDouble("lat") - 52.53) < 0.0001;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });

        // Finishing needs a confirmation. The server status then goes back to 0, and the compass
        // and distance are hidden with the ask button shown again.
        activity.findViewById(R.id.btn_findme_finish).performClick();
        confirm();
        waitFor("the ask button again", () -> visible(activity, R.id.btn_findme_askallow));
        assertEquals(0, ben.post("/android/findme/status", "uid", anna.userId()).getInt("status"));
        // Ben's position went with the sharing
        assertFalse(visible(activity, R.id.img_findme_compass_arrow));
        assertFalse(visible(activity, R.id.tvStatus));
    }

    /** Anna asks Ben for his position on the screen; the request is pending. */
    private static void ask(FindmichActivity activity) {
        waitFor("the ask button", () -> visible(activity, R.id.btn_findme_askallow));
        activity.findViewById(R.id.btn_findme_askallow).performClick();
        confirm();
        // A successful ask shows the pending text instead of a remaining time.
        waitFor("the pending request", () -> text(activity, R.id.tvValidity).equals("Anfrage ausstehend"));
    }

    /** Anna asks on the screen, Ben shares his position for a minute, and the next poll shows it. */
    private void shareForAMinute(FindmichActivity activity) throws Exception {
        ask(activity);
        // A free value of 1 grants one minute, so the sharing runs out within the 65 s idles
        // below.
        ben.post("/android/findme/answer", "uid", anna.userId(), "free", "1");
        poll();
        waitFor("the sharing", () -> visible(activity, R.id.btn_findme_finish));
    }

    @Test
    public void anEndedSharingLeavesTheScreenOpenOneThatRunsOutClosesItOnceAndEachResumeShowsOneBanner() throws Exception {
        ActivityController<FindmichActivity> controller = Robolectric.buildActivity(FindmichActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FindmichActivity.class).putExtra("uid", ben.userId()).putExtra("nick", "Ben")).setup();
        FindmichActivity activity = controller.get();
        shareForAMinute(activity);
        activity.findViewById(R.id.btn_findme_finish).performClick();
        confirm();
        waitFor("the ask button again", () -> visible(activity, R.id.btn_findme_askallow));
        // Settling before the pause makes sure no poll is still queued when the clock is advanced.
        AppDriver.settle();
        controller.pause(); // the polls stop
        // With sharing already ended, 65 s while paused must not close the screen, and the resume
        // must add exactly one banner, not one for each earlier resume.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(65));
        assertFalse(activity.isFinishing());
        controller.resume();
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.banner_container)).getChildCount());

        shareForAMinute(activity);
        AppDriver.settle();
        controller.pause(); // the polls stop, the countdown goes on
        // With sharing running, the countdown keeps going while paused, so after 65 s the
        // one-minute sharing has run out and the activity is finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(65));
        assertTrue(activity.isFinishing());
        controller.stop().destroy();
        String shown = text(activity, R.id.tvValidity);
        // After destroy, five more seconds must leave the validity text unchanged, proving the
        // countdown stopped with the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("no countdown after the screen closed", shown, text(activity, R.id.tvValidity));
    }

    @Test
    public void requestFromTheNotificationsIsAnsweredForTwoHours() throws Exception {
        // The request is made on ben's side first, so anna's notification list holds exactly one
        // row, which opens FindmichActivity.
        ben.post("/android/findme/request", "uid", anna.userId());
        MainActivity main = AppDriver.launch(MainActivity.class, null);
        shadowOf(main).clickMenuItem(R.id.action_notification);
        RecyclerView list = waitFor("the notification", () -> {
            RecyclerView view = main.findViewById(R.id.list);
            return view != null && view.getChildCount() == 1 ? view : null;
        });
        list.getChildAt(0).performClick();
        FindmichActivity activity = AppDriver.follow(FindmichActivity.class);

        // The answer dialog is told apart from other alert dialogs by its two-hour button.
        AlertDialog dialog = waitFor("the answer dialog", () -> {
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            return latest != null && latest.findViewById(R.id.btnFindmeDialog2h) != null ? latest : null;
        });
        assertEquals("finde Ben", activity.getTitle().toString());
        dialog.findViewById(R.id.btnFindmeDialog2h).performClick();

        waitFor("the sharing", () -> visible(activity, R.id.btn_findme_finish));
        // Two hours is 120 minutes, so it reads 119 once time has passed. The server's time_left
        // must still be above 7100 of 7200 seconds.
        assertEquals("Übrige Zeit: 119 min", text(activity, R.id.tvValidity));
        JSONObject atBen = ben.post("/android/findme/status", "uid", anna.userId());
        assertEquals(2, atBen.getInt("status"));
        assertTrue(atBen.getInt("time_left") > 7100);
    }

    @Test
    public void refusedRequestShowsSoAndCanBeAskedAgain() throws Exception {
        FindmichActivity activity = openFromChat();
        ask(activity);

        // Answering with free 0 refuses. The screen must say so, offer the ask button again, and
        // the server must report status 0.
        ben.post("/android/findme/answer", "uid", anna.userId(), "free", "0");
        poll();
        waitFor("the refusal", () -> text(activity, R.id.tvValidity).equals("Anfrage abgelehnt!"));
        assertTrue(visible(activity, R.id.btn_findme_askallow));
        assertEquals(0, ben.post("/android/findme/status", "uid", anna.userId()).getInt("status"));
    }
}
