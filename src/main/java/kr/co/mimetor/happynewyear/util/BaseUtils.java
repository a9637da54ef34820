/*
 * Date helpers that work on yyyy-MM-dd strings in Locale.US.
 */
package kr.co.mimetor.happynewyear.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class BaseUtils {

    private static final String DATE_FORMAT = "yyyy-MM-dd";

    public static String getCurrentDate() {
        // Formats today's date in the device's default time zone.
        return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(new Date());
    }

    /** Whole days from one yyyy-MM-dd date to another. */
    public static long betweenDate(String from, String to) {
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        // Parsing both dates in UTC keeps every day exactly 24 hours long, so a daylight-saving
        // change cannot make the division come out one day short. A "to" earlier than "from" gives
        // a negative count.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return (format.parse(to).getTime() - format.parse(from).getTime()) / (24 * 60 * 60 * 1000L);
        } catch (ParseException e) {
            // A date that cannot be parsed surfaces as an unchecked IllegalArgumentException.
            throw new IllegalArgumentException(e);
        }
    }
}
