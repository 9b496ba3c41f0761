// Stand-in for the AndroidPicker WheelPicker library's TimeWheelLayout: only the members this app calls.
package com.github.gzuliyujiang.wheelpicker.widget;

import android.content.Context;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.github.gzuliyujiang.wheelpicker.entity.TimeEntity;

/** Hour, minute and second wheels (24-hour), kept inside the range given to setRange. */
public class TimeWheelLayout extends BaseWheelLayout {
    private final NumberPicker hourWheel;
    private final TextView hourLabel;
    private final NumberPicker minuteWheel;
    private final TextView minuteLabel;
    private final NumberPicker secondWheel;
    private final TextView secondLabel;
    private TimeEntity start = TimeEntity.target(0, 0, 0);
    private TimeEntity end = TimeEntity.target(23, 59, 59);

    public TimeWheelLayout(Context context) {
        super(context);
        hourWheel = addWheel();
        hourLabel = addLabel();
        minuteWheel = addWheel();
        minuteLabel = addLabel();
        secondWheel = addWheel();
        secondLabel = addLabel();
        NumberPicker.Formatter twoDigits = value -> value < 10 ? "0" + value : String.valueOf(value);
        hourWheel.setFormatter(twoDigits);
        minuteWheel.setFormatter(twoDigits);
        secondWheel.setFormatter(twoDigits);
        setRange(start, end, start);
    }

    public void setRange(TimeEntity startValue, TimeEntity endValue, TimeEntity selected) {
        start = startValue;
        end = endValue;
        bounds(hourWheel, start.getHour(), end.getHour(), selected.getHour());
        fit(selected.getMinute(), selected.getSecond());
    }

    /** Fits the minute and second wheels to the hour (and minute) at the ends of the range. */
    private void fit(int minute, int second) {
        int hour = hourWheel.getValue();
        bounds(minuteWheel, hour == start.getHour() ? start.getMinute() : 0,
                hour == end.getHour() ? end.getMinute() : 59, minute);
        minute = minuteWheel.getValue();
        bounds(secondWheel, hour == start.getHour() && minute == start.getMinute() ? start.getSecond() : 0,
                hour == end.getHour() && minute == end.getMinute() ? end.getSecond() : 59, second);
    }

    @Override
    void linkage(NumberPicker turned) {
        if (turned == hourWheel) {
            fit(follow(minuteWheel), follow(secondWheel));
        } else if (turned == minuteWheel) {
            fit(minuteWheel.getValue(), follow(secondWheel));
        }
    }

    /** 0 shows hours and minutes only; any other mode shows the seconds too. */
    public void setTimeMode(int timeMode) {
        int seconds = timeMode == 0 ? View.GONE : View.VISIBLE;
        secondWheel.setVisibility(seconds);
        secondLabel.setVisibility(seconds);
    }

    /** The texts shown after the hour, minute and second wheels. */
    public void setTimeLabel(CharSequence hour, CharSequence minute, CharSequence second) {
        hourLabel.setText(hour);
        minuteLabel.setText(minute);
        secondLabel.setText(second);
    }

    public TextView getHourLabelView() {
        return hourLabel;
    }

    public int getSelectedHour() {
        return hourWheel.getValue();
    }

    public int getSelectedMinute() {
        return minuteWheel.getValue();
    }

    /** With the seconds hidden, this is the second of the selection given to setRange. */
    public int getSelectedSecond() {
        return secondWheel.getValue();
    }
}
