/*
 * Date helpers built on Calendar and SimpleDateFormat: getSystemDateTime copies a date into a
 * Calendar, moves one field back by a count and formats the result, while the other methods build
 * calendars for now or for a given date, or format today.
 */
package com.allafen.donation.util;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Utility class for all util action.
 */

public class Utils {

    public static SimpleDateFormat getDateFormat(String format) {
        return new SimpleDateFormat(format);
    }

    public static String getSystemDateTime(String format, Date date, int field, int subVal) {
        // Stays empty when any step throws, so callers receive an empty string rather than an
        // exception.
        String strDate = "";
        try {
            SimpleDateFormat simpleDateFormat = getDateFormat(format);
            Calendar instance = Utils.getCurrentDateInstance(date);
            // Subtracts: with field Calendar.DAY_OF_MONTH and subVal 7, the 10th becomes the 3rd;
            // a negative subVal moves forward instead.
            instance.add(field, -(subVal));
            strDate = simpleDateFormat.format(instance.getTime());
        } catch (Exception e) {
            Log.d("Utils", e.getMessage());
        }
        return strDate;
    }

    public static Calendar getCurrentDateInstance() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        return calendar;
    }

    public static Calendar getCurrentDateInstance(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }

    public static String getDateToday(String dateFormat) {
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat(dateFormat);
        return df.format(c.getTime());
    }
}
