/*
 * Provides click throttling for views plus a global fast-click check. `singleClick` stores each
 * view's last accepted click time in a view tag and drops clicks that arrive within the window.
 * `Checkable` views always pass, so every toggle is delivered. `isFastClick` instead shares one
 * timestamp across all callers.
 */
package com.ixdavo.widget

import android.view.View
import android.widget.Checkable
import com.ixdavo.base.utils.TimeUtil
import kotlin.math.abs

/**
 * 防止重复点击的拓展
 */

fun <T : View> T.singleClick(time: Long = 1000L, block: (T) -> Unit) {
    this.setOnClickListener(object : View.OnClickListener {
        override fun onClick(v: View) {
            val currentTime = System.currentTimeMillis()
            // With the 1000 ms default, a second click 600 ms after the first is ignored, while
            // one 1200 ms after it goes through.
            if ((currentTime - this@singleClick.lastClickTime > time || this@singleClick is Checkable)) {
                this@singleClick.lastClickTime = currentTime
                block(this@singleClick)
            }
        }

    })
}

fun <T: View>T.singleClick(onClickListener: View.OnClickListener, time: Long = 800L) {
    this.setOnClickListener {
        val currentTime = System.currentTimeMillis()
        if ((currentTime - lastClickTime > time || this is Checkable)) {
            lastClickTime = currentTime
            onClickListener.onClick(this)
        }
    }
}

/**
 * Kept per view in a tag; an unset tag reads as 0, so the first click always passes.
 */
var <T : View> T.lastClickTime: Long
    set(value) = setTag(1766613352, value)
    get() = getTag(1766613352) as? Long ?: 0L

var clickTime: Long = 0

fun isFastClick(interval: Long = 1000L): Boolean {
    val time = TimeUtil.getCurrentTimeMillis()
    // `abs` also rejects a clock that moved backwards within the interval.
    if (abs(time - clickTime) < interval) {
        return true
    }
    // Updated only on accepted calls, so repeated fast calls do not extend the window.
    clickTime = time
    return false
}
