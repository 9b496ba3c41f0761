/*
 * Converts between dp, sp and px using the context's DisplayMetrics. It also reads the screen size
 * from the WindowManager's default display, returning 0 when no context is given.
 */
package com.ixdavo.base.utils

import android.content.Context
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.Display
import android.view.WindowManager

object DensityUtils {

    /**
     * 屏幕密度
     */
    fun getDensity(context: Context): Float {
        return context.resources.displayMetrics.density
    }

    /**
     * 屏幕横向dpi
     */
    fun getDensityXdpi(context: Context): Float {
        return context.resources.displayMetrics.xdpi
    }

    /**
     * 屏幕纵向dpi
     */
    fun getDensityYdpi(context: Context): Float {
        return context.resources.displayMetrics.ydpi
    }

    /**
     * dp转px
     */
    fun dp2px(context: Context, dpVal: Float): Int {
        // Truncates toward zero: at density 1.5, 10.5dp is 15.75px and returns 15.
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, dpVal, context.resources.displayMetrics
        ).toInt()
    }

    /**
     * dp2px float
     */
    fun dp2pxF(context: Context, dpVal: Float): Float {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dpVal,
            context.resources.displayMetrics
        )
    }

    /**
     * sp转px
     */
    fun sp2px(context: Context, spVal: Float): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP, spVal, context.resources.displayMetrics
        ).toInt()
    }

    /**
     * px转dp
     */
    fun px2dp(context: Context, pxVal: Float): Float {
        val scale = context.resources.displayMetrics.density
        return pxVal / scale
    }

    /**
     * px2sp
     */
    fun px2sp(context: Context, pxVal: Float): Float {
        // scaledDensity includes the user's font scale, so the result differs from px2dp when that
        // scale is not 1.
        return pxVal / context.resources.displayMetrics.scaledDensity
    }

    /**
     * 屏幕宽
     */
    fun getScreenWidth(context: Context?): Int {
        if (context == null) {
            return 0
        }
        val outMetrics = DisplayMetrics()
        // getMetrics fills the freshly created DisplayMetrics in place.
        getDisplay(context).getMetrics(outMetrics)
        return outMetrics.widthPixels
    }

    /**
     * 屏幕高
     */
    fun getScreenHeight(context: Context?): Int {
        if (context == null) {
            return 0
        }
        val outMetrics = DisplayMetrics()
        getDisplay(context).getMetrics(outMetrics)
        return outMetrics.heightPixels
    }

    /**
     * 屏幕的显示器
     */
    fun getDisplay(context: Context): Display {
        val manager: WindowManager =
            context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        return manager.defaultDisplay
    }

    // 0 when the screen width is at most 480px, otherwise 1
    fun getScreenOrientation(context: Context): Int {
        // Example: a 480px-wide screen gives 0, and a 1080px-wide screen gives 1.
        var width= getScreenWidth(context)
        LogUtil.d("DensityUtils", "getScreenOrientation width $width")
        if (width<=480){
            return 0
        }
        return 1
    }
}
