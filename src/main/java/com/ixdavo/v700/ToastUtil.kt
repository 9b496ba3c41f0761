/*
 * Shows short toasts through one shared Toast reference. Each show cancels the current toast
 * first, so a new message replaces the old one instead of queuing behind it. The second overload
 * also sets a bottom offset and text size, and cancel clears the reference.
 */
package com.ixdavo.v700

import android.content.Context
import android.view.Gravity
import android.widget.TextView
import android.widget.Toast
import com.ixdavo.MyApplication

/**
 * 使用了单例模式的Toast
 */
object ToastUtil
{
    private var sToast: Toast? = null

    fun show(context: Context, msg: String)
    {
        // 判断是否有实例
        if (sToast != null)
        {
            sToast!!.cancel() // 取消显示
            sToast = null
        }
        // 实例化Toast
        sToast = Toast.makeText(context, msg, Toast.LENGTH_SHORT)
        // 显示
        sToast?.show()
    }

    fun show(context: Context, msg: String, height: Float)
    {
        if (sToast != null)
        {
            sToast!!.cancel() // 取消显示
            sToast = null
        }
        // 实例化Toast
        sToast = Toast.makeText(context, msg, Toast.LENGTH_SHORT)
        if(sToast != null)
        {
            // height is in dp, converted to pixels with the application context, and used as the
            // offset from the bottom edge.
            sToast!!.setGravity(
                Gravity.BOTTOM, 0, DensityUtils.dp2px(
                    MyApplication.getInstance(), height
                )
            )
        }
        if (!Model.is907D()
        )
            // The safe calls skip the resize when the toast has no view to search.
            sToast?.view?.findViewById<TextView?>(android.R.id.message)?.textSize = 20f
        sToast?.show()
    }

    fun cancel()
    {
        if (sToast != null)
        {
            sToast?.cancel() // 取消显示
            sToast = null
        }
    }
}
