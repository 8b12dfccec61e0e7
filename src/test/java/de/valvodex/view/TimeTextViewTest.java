/*
 * Checks the text a TimeTextView shows: a German phrase chosen by the timestamp's age, a
 * parse-error text for an unreadable string, and a minute refresh that runs only while the view is
 * attached to a window.
 */
package de.valvodex.view;

import static org.junit.Assert.assertEquals;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.FrameLayout;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class TimeTextViewTest {

    /**
     * Builds a detached view whose time lies ageMillis before now, so the returned text is the
     * phrase for that age.
     */
    private String shown(long ageMillis) {
        TimeTextView view = new TimeTextView(RuntimeEnvironment.getApplication(), null);
        view.setTime(new Date(System.currentTimeMillis() - ageMillis));
        return view.getText().toString();
    }

    @Test
    public void relativeTimeFollowsTheAgeOfTheTimestamp() {
        // 5 * 60000 + 1000 is 301000 ms, one second past five minutes, so the age sits clear of
        // the boundary.
        assertEquals("vor 5 min", shown(5 * 60000L + 1000));
        // 5400000 ms is an hour and a half and still reads as one hour; below, 86400000 + 60000 is
        // a day and a minute, and 3 * 86400000 is three days.
        assertEquals("vor 1 Stunde", shown(5400000L));
        assertEquals("vor 3 Stunden", shown(3 * 3600000L + 1000));
        assertEquals("gestern", shown(86400000L + 60000));
        assertEquals("diese Woche", shown(3 * 86400000L));
    }

    @Test
    public void unparsableTimestringShowsTheParseError() {
        TimeTextView view = new TimeTextView(RuntimeEnvironment.getApplication(), null);
        view.setTimestring("gestern abend");
        assertEquals(true, view.getText().toString().startsWith("Parse Error: "));
    }

    @Test
    public void theMinuteRefreshStopsOffTheWindowAndStartsAgainOnIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout screen = new FrameLayout(activity);
        activity.setContentView(screen);
        TimeTextView view = new TimeTextView(activity, null);
        view.setTime(new Date(System.currentTimeMillis() - 5 * 60000L - 1000));
        screen.addView(view);
        screen.removeView(view);
        // Clearing the text after detaching makes any refresh visible, since a refresh would write
        // the phrase back.
        view.setText("");
        // Two minutes of main-looper time span a minute tick, so the empty text shows the refresh
        // stopped on detach.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertEquals("", view.getText().toString());

        screen.addView(view);
        // Attached again, one minute is enough for a tick to restore the phrase.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals("vor 5 min", view.getText().toString());
    }
}
