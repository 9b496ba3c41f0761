package com.ixdavo.v700;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;

import com.ixdavo.misc.SysSpecial;

import java.util.Calendar;
import java.util.Date;

/**
 * Device time. The system time zone (set with setTimeZone) carries the daylight-saving rules, so
 * the "WithDST" values are the local wall-clock time.
 */
public class DateUtils {
    private static final String TAG = "DateUtils";

    public static Calendar getCalendarWithDST() {
        return Calendar.getInstance();
    }

    public static long getTimeInMillisWithDST() {
        return getCalendarWithDST().getTimeInMillis();
    }

    public static long getTimeInMillis() {
        return System.currentTimeMillis();
    }

    public static Date getDate() {
        return getCalendarWithDST().getTime();
    }

    public static void setTimeZone(Context context, String tz) {
        try {
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).setTimeZone(tz);
        } catch (Exception e) {
            LogUtils.INSTANCE.e(TAG, "setTimeZone " + tz + ": " + e);
        }
    }

    /** Network time on or off (Settings.Global.AUTO_TIME). */
    public static void setAutoTime(Context context, boolean auto) {
        try {
            Settings.Global.putInt(context.getContentResolver(), Settings.Global.AUTO_TIME, auto ? 1 : 0);
        } catch (Exception e) {
            LogUtils.INSTANCE.e(TAG, "setAutoTime: " + e);
        }
    }

    /** Sets the clock to the local time y-(month+1)-d h:min:s; month counts from 0. */
    public static void setTime(Context context, int year, int month, int day, int hour, int minute, int second, boolean notify) {
        Calendar c = Calendar.getInstance();
        c.set(year, month, day, hour, minute, second);
        c.set(Calendar.MILLISECOND, 0);
        if (!SystemClock.setCurrentTimeMillis(c.getTimeInMillis())) {
            LogUtils.INSTANCE.e(TAG, "setTime refused: " + c.getTime());
        } else if (notify) {
            context.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        }
    }

    /**
     * True inside the sleep schedule (SysSpecial.sleep): enabled, today's flag set in week
     * ("f0;f1;...;f6", 0 = Sunday) and now within start..end ("HH:mm"; end before start runs over
     * midnight).
     */
    public static boolean isSleeping() {
        if (SysSpecial.sleep.enable != 1) return false;
        String week = SysSpecial.sleep.week == null ? "" : SysSpecial.sleep.week;
        Calendar now = getCalendarWithDST();
        int day = now.get(Calendar.DAY_OF_WEEK) - 1;
        if (week.length() != 13 || week.charAt(day * 2) != '1') return false;
        int start = minutes(SysSpecial.sleep.start);
        int end = minutes(SysSpecial.sleep.end);
        if (start < 0 || end < 0) return false;
        int m = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        return start <= end ? (m >= start && m < end) : (m >= start || m < end);
    }

    private static int minutes(String hhmm) {
        try {
            String[] p = hhmm.trim().split(":");
            return Integer.parseInt(p[0]) * 60 + Integer.parseInt(p[1]);
        } catch (Exception e) {
            return -1;
        }
    }
}
