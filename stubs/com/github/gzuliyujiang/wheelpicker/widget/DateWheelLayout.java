// Stand-in for the AndroidPicker WheelPicker library's DateWheelLayout: only the members this app calls.
package com.github.gzuliyujiang.wheelpicker.widget;

import android.content.Context;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.github.gzuliyujiang.wheelpicker.entity.DateEntity;

import java.util.Calendar;

/** Year, month and day wheels, kept inside the range given to setRange and to the days of the month. */
public class DateWheelLayout extends BaseWheelLayout {
    private final NumberPicker yearWheel;
    private final TextView yearLabel;
    private final NumberPicker monthWheel;
    private final TextView monthLabel;
    private final NumberPicker dayWheel;
    private final TextView dayLabel;
    private DateEntity start;
    private DateEntity end;

    public DateWheelLayout(Context context) {
        super(context);
        yearWheel = addWheel();
        yearLabel = addLabel();
        monthWheel = addWheel();
        monthLabel = addLabel();
        dayWheel = addWheel();
        dayLabel = addLabel();
        DateEntity today = DateEntity.today();
        setRange(today, today, today);
    }

    public void setRange(DateEntity startValue, DateEntity endValue, DateEntity selected) {
        start = startValue;
        end = endValue;
        bounds(yearWheel, start.getYear(), end.getYear(), selected.getYear());
        fit(selected.getMonth(), selected.getDay());
    }

    /** Fits the month and day wheels to the year and month, e.g. 29 days for February 2024. */
    private void fit(int month, int day) {
        int year = yearWheel.getValue();
        bounds(monthWheel, year == start.getYear() ? start.getMonth() : 1,
                year == end.getYear() ? end.getMonth() : 12, month);
        month = monthWheel.getValue();
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, 1);
        bounds(dayWheel, year == start.getYear() && month == start.getMonth() ? start.getDay() : 1,
                year == end.getYear() && month == end.getMonth() ? end.getDay()
                        : calendar.getActualMaximum(Calendar.DAY_OF_MONTH), day);
    }

    @Override
    void linkage(NumberPicker turned) {
        if (turned == yearWheel) {
            fit(follow(monthWheel), follow(dayWheel));
        } else if (turned == monthWheel) {
            fit(monthWheel.getValue(), follow(dayWheel));
        }
    }

    /** The texts shown after the year, month and day wheels. */
    public void setDateLabel(CharSequence year, CharSequence month, CharSequence day) {
        yearLabel.setText(year);
        monthLabel.setText(month);
        dayLabel.setText(day);
    }

    public TextView getYearLabelView() {
        return yearLabel;
    }

    public TextView getMonthLabelView() {
        return monthLabel;
    }

    public int getSelectedYear() {
        return yearWheel.getValue();
    }

    public int getSelectedMonth() {
        return monthWheel.getValue();
    }

    public int getSelectedDay() {
        return dayWheel.getValue();
    }
}
