/*
 * Click listener that logs and then opens the owner's face screen through showFaceActivity. It
 * accepts a click only if more than time milliseconds have passed since the view's last accepted
 * click, or if the view is Checkable.
 */
package com.ixdavo.setup.user

import android.view.View
import android.widget.Checkable
import android.widget.LinearLayout
import com.ixdavo.v700.LogUtils
import com.ixdavo.widget.lastClickTime

class PortSetupUserAddLabelLayoutFaceClick(
    private val thisSingleClick: View,
	private val  time: Long,
	private val owner: PortSetupUserAddLabel
) : View.OnClickListener {
    override fun onClick(it: View) {
		val currentTime: Long = System.currentTimeMillis()
		if (currentTime - thisSingleClick.lastClickTime > time || thisSingleClick is Checkable) {
			thisSingleClick.lastClickTime = currentTime
			thisSingleClick?.let{
                // The watched view must be a LinearLayout, or this cast throws ClassCastException
                // before the face screen opens.
                val ll_user_face = thisSingleClick as LinearLayout
				LogUtils.d(owner.TAG, "llUserFace   ")
				owner.showFaceActivity()
            }
		}
    }
}
