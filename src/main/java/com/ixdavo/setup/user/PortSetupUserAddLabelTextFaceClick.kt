/*
 * Click listener that logs and then calls the owner's showFaceActivity. Clicks on the watched view
 * are throttled by time milliseconds unless it is Checkable.
 */
package com.ixdavo.setup.user

import android.view.View
import android.widget.Checkable
import android.widget.TextView
import com.ixdavo.v700.LogUtils
import com.ixdavo.widget.lastClickTime

class PortSetupUserAddLabelTextFaceClick(
    private val thisSingleClick: View,
	private val  time: Long,
	private val owner:PortSetupUserAddLabel
) : View.OnClickListener {
    override fun onClick(it: View) {
		val currentTime: Long = System.currentTimeMillis()
		if (currentTime - thisSingleClick.lastClickTime > time || thisSingleClick is Checkable) {
			thisSingleClick.lastClickTime = currentTime
			thisSingleClick?.let{
                // The watched view must be a TextView, otherwise the cast throws
                // ClassCastException and showFaceActivity is not reached.
                val tv_user_face = thisSingleClick as TextView
				LogUtils.d(owner.TAG, "user_face   ")
				owner.showFaceActivity()
            }
		}
    }
}
