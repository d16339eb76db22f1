/*
 * Stateless helpers for turning dates into strings and back, comparing them and counting days.
 * Each call builds a new SimpleDateFormat from the pattern it is given, so it uses the default
 * locale and time zone. Parse failures are rethrown as IllegalArgumentException wrapping the
 * ParseException, so callers never see the checked exception.
 */
package com.galriza.specdoctor.utils;

import android.annotation.SuppressLint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {
    /**
     * Uses hyphens between hour, minute and second; YMDHMS2 is the colon form.
     */
    public static final String YMDHMS = "yyyy-MM-dd HH-mm-ss";
    public static final String YMDHMS2 = "yyyy-MM-dd HH:mm:ss";
    public static final String MDHM = "MM/dd HH:mm";
    public static final String YMD = "yyyy/MM/dd";

    @SuppressLint("SimpleDateFormat")
    public static String convertToDateString(String patter, long date) {
        SimpleDateFormat sdf = new SimpleDateFormat(patter);
        String dateStr = sdf.format(new Date(date));
        return dateStr;
    }

    public static String getCurrentTimeForString(String patter) {
        long time = System.currentTimeMillis();
        return DateUtils.convertToDateString(patter, time);
    }

    /**
     * 字符串时间转long时间
     */
    @SuppressLint("SimpleDateFormat")
    public static long convertToLong(String str, String patter) {
        SimpleDateFormat format = new SimpleDateFormat(patter);
        long lt = 0;
        try {
            lt = format.parse(str).getTime();
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
        return lt;
    }

    /**
     * 输出当前时间以及一个月之前的时间
     */
    @SuppressLint("SimpleDateFormat")
    public static String[] getAMonthDay() {
        String[] str = new String[2];
        final SimpleDateFormat sdf = new SimpleDateFormat(YMD);
        Calendar calendar = Calendar.getInstance();
        str[0] = sdf.format(calendar.getTime());
        // Calendar.add clamps the day, so a 31st goes back to the last day of a shorter previous
        // month rather than spilling into the next one.
        calendar.add(Calendar.MONTH, -1);
        str[1] = sdf.format(calendar.getTime());

        return str;
    }

    /**
     * 比较两个时间，time1较晚返回-1，相等返回0，time1较早返回1
     */
    @SuppressLint("SimpleDateFormat")
    public static int compareDate(String time1, String time2, String patter) {
        int value = 0;
        SimpleDateFormat sdf = new SimpleDateFormat(patter);
        try {
            long lt1 = sdf.parse(time1).getTime();
            long lt2 = sdf.parse(time2).getTime();
            // The sign is the reverse of compareTo: with "yyyy/MM/dd", comparing 2/10 against 2/03
            // gives -1 because time1 is later.
            if (lt1 - lt2 > 0) {
                value = -1;
            } else if (lt1 - lt2 == 0) {
                value = 0;
            } else {
                value = 1;
            }

        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
        return value;
    }

    public static int countDays(long lt) {
        return 0;

    }

    /**
     * 返回给定日期和当前日期的天数差值
     */
    @SuppressLint("SimpleDateFormat")
    public static int countDays(String time, String patter) {
        int value = 0;
        SimpleDateFormat sdf = new SimpleDateFormat(patter);
        SimpleDateFormat sdf2 = new SimpleDateFormat(YMDHMS2);
        Calendar cal = Calendar.getInstance();
        Calendar calDate = Calendar.getInstance();
        try {
            calDate.setTime(sdf.parse(time));
            // 处理现在的时间
            cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
            System.out.println(sdf2.format(cal.getTime()));
            calDate.set(calDate.get(Calendar.YEAR), calDate.get(Calendar.MONTH), calDate.get(Calendar.DAY_OF_MONTH), 0,
                    0, 0);
            System.out.println(sdf2.format(calDate.getTime()));
            // MILLISECOND is not reset by set(), and a daylight-saving change can make a day 23 or
            // 25 hours long. Rounding absorbs both: 23 hours is 0.958, which rounds to 1. The
            // result is negative for past dates.
            long lt = Math.round((calDate.getTimeInMillis() - cal.getTimeInMillis()) / (1000.0 * 60 * 60 * 24));
            value = (int) lt;
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
        return value;
    }
}
