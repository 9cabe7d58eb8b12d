/*
 * Turns a past Date into a coarse relative phrase by measuring elapsed milliseconds against the
 * current clock and returning the first bucket whose upper bound the difference falls under.
 */
package utils;

import java.util.Date;

public class TimeFormatter {

    private static final int SECOND_MILLIS = 1000;
    private static final int MINUTE_MILLIS = 60 * SECOND_MILLIS;
    private static final int HOUR_MILLIS = 60 * MINUTE_MILLIS;
    private static final int DAY_MILLIS = 24 * HOUR_MILLIS;

    public static String getTimeAgo(Date time) {

        long timems = time.getTime();
        long now = new Date().getTime();

        // A future time gives a negative difference, which lands in the "just now" bucket.
        long diff = now - timems;
        if (diff < 5000) // < 5 seconds
            return "just now";
        if (diff < MINUTE_MILLIS)
            return diff/1000 +" seconds ago";
        if (diff < 120 * 1000) // < 2 minutes
            return "a minute ago";
        if (diff < 50 * MINUTE_MILLIS) // < 50 minutes
            return (diff / MINUTE_MILLIS) + " minutes ago";
        if (diff < 90 * MINUTE_MILLIS) // < 90 minutes
            return "an hour ago";
        if (diff < 24 * HOUR_MILLIS) // < 24 hours
            return (diff / HOUR_MILLIS) + " hours ago";
        if (diff < 48 * HOUR_MILLIS) // < 48 hours
            return "yesterday";
        // Whole days are truncated: 50 hours is 180,000,000 / 86,400,000, giving "2 days ago".
        return (diff / DAY_MILLIS) + " days ago";
    }
}
