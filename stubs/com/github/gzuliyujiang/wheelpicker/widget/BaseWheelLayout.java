// Stand-in for the AndroidPicker WheelPicker library's wheel layouts (shared part): only the members this app calls.
package com.github.gzuliyujiang.wheelpicker.widget;

import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** A row of NumberPicker wheels, each followed by a label, whose lower wheels follow the higher ones. */
public abstract class BaseWheelLayout extends LinearLayout {
    private final List<NumberPicker> wheels = new ArrayList<>();
    private boolean resetWhenLinkage = true;

    BaseWheelLayout(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
    }

    /** Adds a wheel that calls linkage() when the user turns it. */
    NumberPicker addWheel() {
        NumberPicker wheel = new NumberPicker(getContext());
        // Turned only, never typed into, so no keyboard comes up.
        wheel.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        wheel.setOnValueChangedListener((picker, oldValue, newValue) -> linkage(picker));
        addView(wheel, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        wheels.add(wheel);
        return wheel;
    }

    TextView addLabel() {
        TextView label = new TextView(getContext());
        addView(label);
        return label;
    }

    /** Fits the wheels below the turned one to its new value. */
    abstract void linkage(NumberPicker turned);

    /** The value a lower wheel takes when a higher one turns: its first value, or its current one. */
    int follow(NumberPicker wheel) {
        return resetWhenLinkage ? Integer.MIN_VALUE : wheel.getValue();
    }

    /** Sets the wheel's range to min..max and its value to the given one, held inside that range. */
    static void bounds(NumberPicker wheel, int min, int max, int value) {
        if (min > wheel.getMaxValue()) {
            wheel.setMaxValue(max);
            wheel.setMinValue(min);
        } else {
            wheel.setMinValue(min);
            wheel.setMaxValue(max);
        }
        wheel.setValue(Math.max(min, Math.min(max, value)));
    }

    /** The wheels' text size in pixels (NumberPicker sizes its text from Android 10 on). */
    public void setTextSize(float size) {
        if (Build.VERSION.SDK_INT >= 29) {
            for (NumberPicker wheel : wheels) {
                wheel.setTextSize(size);
            }
        }
    }

    /** A NumberPicker draws the selected value at the wheel's one text size, so this sets that size. */
    public void setSelectedTextSize(float size) {
        setTextSize(size);
    }

    /** With true, turning a wheel puts the wheels below it back to their first value. */
    public void setResetWhenLinkage(boolean reset) {
        resetWhenLinkage = reset;
    }

    /** With true, the values above and below the selected one fade out. */
    public void setAtmosphericEnabled(boolean enabled) {
        for (NumberPicker wheel : wheels) {
            wheel.setVerticalFadingEdgeEnabled(enabled);
        }
    }
}
