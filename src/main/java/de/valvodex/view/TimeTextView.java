/*
 * Shows how long ago a stored time was, as German relative text or a date, and rewrites that text
 * every minute. refreshTask reposts itself on the view's Handler every 60000 ms.
 * onAttachedToWindow restarts that chain and onDetachedFromWindow stops it. setTime and
 * setTimestring replace the stored Calendar and refresh the text at once.
 */
package de.valvodex.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimeTextView extends AppCompatTextView {
    private SimpleDateFormat shortFormat;
    private SimpleDateFormat longFormat;
    private Handler handler = new Handler();

    private Calendar time = null;

    /**
     * Each run schedules the next one, so removing the callback before posting keeps a single
     * chain.
     */
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            setText(getTime());
            handler.postDelayed(this, 60000);
        }
    };

    public TimeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Checks the age from oldest to newest. Over seven days prints a date, with the year only when
     * it differs from now. Over two days and over one day give fixed words; otherwise the text
     * gives hours or minutes. For 9,000,000 ms, minutes is 150 and hours 2; exactly 3600000 ms is
     * not over an hour and reads as 60 min.
     */
    private String getTime() {
        if (time == null) return "...";
        Calendar now = Calendar.getInstance();

        long diff = now.getTimeInMillis()-time.getTimeInMillis();

        if (diff > 86400000L * 7)
            if (time.get(Calendar.YEAR) != now.get(Calendar.YEAR))
                return longFormat.format(time.getTime());
            else
                return shortFormat.format(time.getTime());
        else if (diff > 86400000L * 2)
            return "diese Woche";
        else if (diff > 86400000L)
            return "gestern";
        int minutes = (int) (diff / 1000 / 60);
        if (diff > 3600000L) {
            int hours = minutes / 60;
            return "vor " + hours + " Stunde"+(hours != 1 ? "n" : "");
        } else
            return "vor " + minutes + " min";
    }

    private void init(Context context) {
        handler.removeCallbacks(refreshTask);

        // time is still null here, so the first text is "..." and the date formats below are not
        // needed yet.
        setText(getTime());
        handler.postDelayed(refreshTask, 60000);
        longFormat = new SimpleDateFormat("d.M.yy HH:mm");
        shortFormat = new SimpleDateFormat("d.M HH:mm");
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        handler.removeCallbacks(refreshTask);
        handler.postDelayed(refreshTask, 60000);
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(refreshTask);
        super.onDetachedFromWindow();
    }

    public void setTime(Date t) {
        time = Calendar.getInstance();
        time.setTime(t);
        setText(getTime());
    }

    public void setTimestring(String str) {
        try {
            // time is replaced before parsing, so after a failure it holds the moment of this
            // call, and the next refresh overwrites the error text.
            time = Calendar.getInstance();

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMANY);
            Date date = dateFormat.parse(str);

            time.setTime(date);
            setText(getTime());
        } catch (ParseException e) {
            setText("Parse Error: "+ e.getMessage());
        }
    }
}
