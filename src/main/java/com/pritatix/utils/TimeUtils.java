package com.pritatix.utils;

import android.content.Context;

import com.pritatix.R;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Builds relative "time ago" strings from a timestamp in seconds or milliseconds.
 */
public class TimeUtils {

    /**
     * All units are int milliseconds; the largest used, 8 * DAY = 691,200,000, still fits in an
     * int.
     */
    private final static int SECOND = 1000;
    private final static int MINUTE = 60 * SECOND;
    private final static int HOUR = 60 * MINUTE;
    private final static int DAY = 24 * HOUR;

    /**
     * "Taken just now"
     * "Taken a minute ago"
     * "Taken n minutes ago"
     * "Taken an hour ago"
     * "Taken 2 hours ago" [if less than 24 hours]
     * "Taken Yesterday" [if less than 2 days]
     * "Taken 2 days ago" [if less than 8 days]
     * [Date + time] [if 8 days ago or more]
     */
    public static String getTakenTimeAgo(Context context, long timeMs) {
        return getTimeAgo(context, timeMs,
                R.string.taken_just_now,
                R.string.taken_a_minute_ago,
                R.string.taken_minutes_ago,
                R.string.taken_an_hour_ago,
                R.string.taken_hours_ago,
                R.string.taken_yesterday,
                R.string.taken_days_ago,
                R.string.taken_photo_date_format);
    }

    /**
     * "Added just now"
     * "Added a minute ago"
     * "Added n minutes ago"
     * "Added an hour ago"
     * "Added 2 hours ago" [if less than 24 hours]
     * "Added Yesterday" [if less than 2 days]
     * "Added 2 days ago" [if less than 8 days]
     * [Date + time] [if 8 days ago or more]
     */
    public static String getAddedTimeAgo(Context context, long timeMs) {
        return getTimeAgo(context, timeMs,
                R.string.added_just_now,
                R.string.added_a_minute_ago,
                R.string.added_minutes_ago,
                R.string.added_an_hour_ago,
                R.string.added_hours_ago,
                R.string.added_yesterday,
                R.string.added_days_ago,
                R.string.added_photo_date_format);
    }

    /**
     * "Just now"
     * "A minute ago"
     * "n minutes ago"
     * "An hour ago"
     * "2 hours ago" [if less than 24 hours]
     * "Yesterday" [if less than 2 days]
     * "2 days ago" [if less than 8 days]
     * [Date + time] [if 8 days ago or more]
     */
    public static String getTimeAgo(Context context, long timeMs) {
        return getTimeAgo(context, timeMs,
                R.string.just_now,
                R.string.a_minute_ago,
                R.string.minutes_ago,
                R.string.an_hour_ago,
                R.string.hours_ago,
                R.string.yesterday,
                R.string.days_ago,
                R.string.photo_date_format);
    }

    /**
     * Formats the time relative to now using the given string resources.
     * Times in the future or not positive are reported as "just now".
     */
    private static String getTimeAgo(Context context, long timeMs,
            int justNowResId,
            int aMinuteAgoResId,
            int minutesAgoResId,
            int anHourAgoResId,
            int hoursAgoResId,
            int yesterdayResId,
            int daysAgoResId,
            int photoDateFormatResId) {

        // Smaller values are taken as seconds; convert them to milliseconds
        if (timeMs < 1000000000000L) {
            // For example, 1,400,000,000 seconds becomes 1,400,000,000,000 ms; negative inputs
            // stay negative and fall into the "just now" branch.
            timeMs = timeMs * 1000;
        }

        String timeAgoString;
        final long nowMs = System.currentTimeMillis();
        // Zero and negative values are caught here so they never reach the date format branch.
        if (timeMs > nowMs || timeMs <= 0) {
            timeAgoString = context.getString(justNowResId);
        } else {
            final long diff = nowMs - timeMs;
            if (diff < MINUTE) {
                timeAgoString = context.getString(justNowResId);
            } else if (diff < 2 * MINUTE) {
                timeAgoString = context.getString(aMinuteAgoResId);
            } else if (diff < 50 * MINUTE) {
                // Integer division truncates: 2 min 59 s gives 2, so this branch shows 2 to 49
                // minutes.
                timeAgoString = context.getResources().getString(minutesAgoResId, diff / MINUTE);
            } else if (diff < 90 * MINUTE) {
                // Anything from 50 up to 89 minutes reads as "an hour ago".
                timeAgoString = context.getString(anHourAgoResId);
            } else if (diff < 24 * HOUR) {
                // Truncated hours: 1 h 59 min gives 1, and 23 h 59 min gives 23.
                timeAgoString = context.getString(hoursAgoResId, diff / HOUR);
            } else if (diff < 48 * HOUR) {
                // Based on elapsed time, not calendar days: 30 hours ago is "yesterday" even if it
                // was two dates back.
                timeAgoString = context.getString(yesterdayResId);
            } else if (diff < 8 * DAY) {
                // Truncated days, so this shows 2 to 7.
                timeAgoString = context.getResources().getString(daysAgoResId, diff / DAY);
            } else {
                // Full date and time with localized AM/PM markers
                SimpleDateFormat sdf = new SimpleDateFormat(context.getString(photoDateFormatResId), Locale.getDefault());
                // Only the AM/PM strings are replaced with app resources; the other symbols come
                // from the default locale.
                DateFormatSymbols symbols = new DateFormatSymbols();
                symbols.setAmPmStrings(new String[]{context.getString(R.string.am), context.getString(R.string.pm)});
                sdf.setDateFormatSymbols(symbols);
                timeAgoString = sdf.format(new Date(timeMs));
            }
        }
        return timeAgoString;
    }

}
