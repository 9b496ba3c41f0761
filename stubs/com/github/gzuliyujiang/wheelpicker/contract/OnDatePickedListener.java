// Stand-in for the AndroidPicker WheelPicker library's OnDatePickedListener: only the members this app calls.
package com.github.gzuliyujiang.wheelpicker.contract;

/** Gets the date that the user confirmed in a DatePicker; month is 1 to 12. */
public interface OnDatePickedListener {
    void onDatePicked(int year, int month, int day);
}
