/*
 * Converts between Date values and the app's fixed text patterns and computes ages in whole years.
 * Parsing expects "yyyy-MM-dd HH:mm:ss", while output uses the shorter day-month-year patterns.
 * The three formatters are static and shared by every caller.
 */
package app.chat2;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateFormatter {

    /**
     * Used only by parseDateTime; the two patterns below are used only for output, with MMM giving
     * the month name in the default locale.
     */
    private static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private static SimpleDateFormat shortDateTimeFormat = new SimpleDateFormat("dd.MMMyyyy HH:mm");
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MMMyyyy");

    /**
     * Encodes both dates as yyyyMMdd integers and integer-divides their difference by 10000, so a
     * birthday not yet reached this year lowers the result by one. For example, years 30 apart
     * with month-day 0301 today against 0415 at birth give 299886, which yields 29.
     */
    public static String ageInYears(Date birthDate) {
        // first: get birth date
        DateFormat formatter = new SimpleDateFormat("yyyyMMdd");
        String birthString = formatter.format(birthDate);
        int birthDateInt = Integer.parseInt(birthString);

        // second: get actual date
        String todayString = formatter.format(new Date());
        int todayInt = Integer.parseInt(todayString);

        // compute difference
        int ageInYears = (todayInt - birthDateInt) / 10000;

        // return as string
        return "" + ageInYears;
    }

    /**
     * Returns null when the text does not match the pattern; the error is only printed.
     */
    public static Date parseDateTime(String string) {
        Date date = null;
        try {
            date = dateTimeFormat.parse(string);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    public static String formatDateTime(Date date) {
        return shortDateTimeFormat.format(date);
    }

    public static String formatDate(Date date) {
        return dateFormat.format(date);
    }

}
