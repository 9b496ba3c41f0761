// Stand-in for the AndroidPicker WheelPicker library's TimeEntity: only the members this app calls.
package com.github.gzuliyujiang.wheelpicker.entity;

/** A time of day for a TimeWheelLayout's range and selection. */
public class TimeEntity {
    private final int hour;
    private final int minute;
    private final int second;

    private TimeEntity(int hour, int minute, int second) {
        this.hour = hour;
        this.minute = minute;
        this.second = second;
    }

    public static TimeEntity target(int hour, int minute, int second) {
        return new TimeEntity(hour, minute, second);
    }

    public int getHour() {
        return hour;
    }

    public int getMinute() {
        return minute;
    }

    public int getSecond() {
        return second;
    }
}
