package de.valvodex.view;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class TimeTextViewTest {

    private String shown(long ageMillis) {
        TimeTextView view = new TimeTextView(RuntimeEnvironment.getApplication(), null);
        view.setTime(new Date(System.currentTimeMillis() - ageMillis));
        return view.getText().toString();
    }

    @Test
    public void relativeTimeFollowsTheAgeOfTheTimestamp() {
        assertEquals("vor 5 min", shown(5 * 60000L + 1000));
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
}
