package com.belledor.common.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Unix times are in seconds. Names are in the app's language and the device's time zone.
 */
public class TimeUtil {
    private static final int SECONDS_IN_DAY = 24 * 60 * 60;

    public static int currentUnixTime() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    /**
     * Whole days from then to now: 47 hours give 1.
     */
    public static int diffDays(int now, int then) {
        return (now - then) / SECONDS_IN_DAY;
    }

    public static String currentTime() {
        return format("HH:mm", currentUnixTime());
    }

    public static int getDate() {
        return Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
    }

    public static String getDayOfWeekName(int time) {
        return format("EEEE", time);
    }

    /**
     * The form that follows a day number, e.g. "декабря" for "5 декабря".
     */
    public static String getMonthName(int time) {
        // "d MMMM" keeps the month in its formatting (genitive) form; the day is cut off.
        String dayAndMonth = format("d MMMM", time);
        return dayAndMonth.substring(dayAndMonth.indexOf(' ') + 1);
    }

    private static String format(String pattern, int time) {
        return new SimpleDateFormat(pattern, new Locale(LangUtil.getLang())).format(new Date(time * 1000L));
    }
}
