package com.ixdavo.widget

import android.app.TimePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.widget.TimePicker
import com.ixdavo.v700.LogUtils

class ChangeTimePickerDialog(
    context: Context, listener: TimePickerDialog.OnTimeSetListener, hourOfDay: Int, minute: Int, is24HourView: Boolean,
    var mOnChangeTimeListener: OnChangeTimeListener? = null
) : TimePickerDialog(context, listener, hourOfDay, minute, is24HourView) {

    private val TAG = this.javaClass.simpleName
    /**
     * Last time reported by onTimeChanged. It starts at the initial hourOfDay and minute until
     * the picker changes.
     */
    private var mHourOfDay = hourOfDay
    private var mMinute = minute


    override fun onTimeChanged(view: TimePicker, hourOfDay: Int, minute: Int) {
        super.onTimeChanged(view, hourOfDay, minute)
        mOnChangeTimeListener?.onChange(view, hourOfDay, minute)
        LogUtils.d(TAG, "onTimeChanged hourOfDay = " + hourOfDay + "minute = " + minute)
        mHourOfDay = hourOfDay
        mMinute = minute
    }

    override fun onClick(dialog: DialogInterface?, which: Int) {
        super.onClick(dialog, which)
        if (DialogInterface.BUTTON_POSITIVE == which) {
            // onDone fires only for the positive button, with the initial time or the last
            // values seen in onTimeChanged.
            mOnChangeTimeListener?.onDone(this, mHourOfDay, mMinute)
        }
    }

    override fun onStop() {
        super.onStop()
        LogUtils.d(TAG, "onStop")
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        LogUtils.d(TAG, "onDetachedFromWindow")
        // No callbacks reach the listener after the window is gone, and the dialog stops holding
        // it.
        mOnChangeTimeListener = null
    }

    interface OnChangeTimeListener {
        fun onChange(view: TimePicker?, hourOfDay: Int, minute: Int)
        fun onDone(dialog: DialogInterface?, hourOfDay: Int, minute: Int)
    }
}
