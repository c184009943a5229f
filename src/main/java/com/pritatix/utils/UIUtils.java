package com.pritatix.utils;

import android.content.Context;
import android.text.format.DateUtils;

import com.pritatix.R;

import java.util.Calendar;

/**
 * Day headers and dates shown in lists. MediaStore gives times in milliseconds, the provider in
 * seconds.
 */
public class UIUtils {

    /**
     * Local midnight of the day holding ms, so photos of one day share it as header id.
     */
    public static long dateInMillis(long ms) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(ms);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * dateInMillis for a time in seconds, in seconds.
     */
    public static long date(long s) {
        return dateInMillis(s * 1000) / 1000;
    }

    /**
     * "Today", "Yesterday" or the date.
     */
    public static String formatDateInGallery(Context context, long ms) {
        long days = Math.round((dateInMillis(System.currentTimeMillis()) - dateInMillis(ms))
                / (double) DateUtils.DAY_IN_MILLIS);
        if (days == 0) {
            return context.getString(R.string.today);
        } else if (days == 1) {
            return context.getString(R.string.yesterday);
        }
        return DateUtils.formatDateTime(context, ms, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
    }

    /**
     * A header merged from several days reads "Recent".
     */
    public static String formatDate(Context context, long s, boolean merged) {
        return merged ? context.getString(R.string.recent) : formatDateInGallery(context, s * 1000);
    }

    public static String formatDateInGroupDetail(Context context, long s) {
        return DateUtils.formatDateTime(context, s * 1000, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
    }
}
