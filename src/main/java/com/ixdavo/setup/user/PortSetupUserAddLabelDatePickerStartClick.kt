/*
 * Click listener that calls the owner's showDatePickerDialog2 with true, after a time-based
 * throttle on the watched view.
 */
package com.ixdavo.setup.user

import android.view.View
import android.widget.Checkable
import android.widget.TextView
import com.ixdavo.widget.lastClickTime

class PortSetupUserAddLabelDatePickerStartClick(
    private val thisSingleClick: View,
	private val  time: Long,
   private val  owner: PortSetupUserAddLabel
) : View.OnClickListener {
    override fun onClick(it: View) {
        val currentTime: Long = System.currentTimeMillis()
        // With time 500, a click at 1000 is accepted and one at 1300 is dropped (300 is not over
        // 500). A click at 1600 passes because the gap is still measured from 1000.
        if (currentTime - thisSingleClick.lastClickTime > time || thisSingleClick is Checkable) {
            thisSingleClick.lastClickTime = currentTime
            thisSingleClick.let {
                it as TextView
				owner.showDatePickerDialog2(true)
            }
        }
    }
}
