/*
 * Shows short toasts through one shared reference; each show overwrites sToast, so cancel reaches
 * only the latest toast, then clears it.
 */
package com.ixdavo.base.utils

import android.content.Context
import android.view.Gravity
import android.widget.Toast

object ToastUtil {
    private var sToast: Toast? = null

    fun show(context: Context, msg: String) {
        sToast = Toast.makeText(context, msg, Toast.LENGTH_SHORT)
        sToast?.run {
            show()
        }
    }

    /**
     * height goes through DensityUtils.dp2px and becomes the y offset from the bottom edge.
     */
    fun show(context: Context, msg: String, height:Float) {
        sToast = Toast.makeText(context, msg, Toast.LENGTH_SHORT)
        sToast?.run {
            setGravity(Gravity.BOTTOM, 0, DensityUtils.dp2px(context, height))
        }
        sToast?.run {
            show()
        }
    }

    fun cancel() {
        sToast?.run {
            cancel()
        }
        sToast = null
    }
}
