// Stand-in for the AndroidPicker WheelPicker library's OnTimePickedListener: only the members this app calls.
package com.github.gzuliyujiang.wheelpicker.contract;

/** Gets the time that the user confirmed in a TimePicker. */
public interface OnTimePickedListener {
    void onTimePicked(int hour, int minute, int second);
}
