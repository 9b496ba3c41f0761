/*
 * Converts between dp, sp and pixels using the context's display metrics, and reads the screen
 * size and orientation from the default display. getScreenOrientation builds on getScreenWidth,
 * which, like getScreenHeight, returns 0 for a null context.
 */
package com.ixdavo.v700

import android.content.Context
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.Display
import android.view.WindowManager

object DensityUtils {
    fun getDensity(context: Context): Float {
        return context.resources.displayMetrics.density
    }
    fun getDensityXdpi(context: Context): Float {
        return context.resources.displayMetrics.xdpi
    }
    fun  getDensityYdpi(context: Context): Float {
        return context.resources.displayMetrics.ydpi
    }
    /**
     * dp转px
     */
    fun dp2px(context: Context, dpVal: Float): Int {
        // applyDimension multiplies by the density, and toInt truncates the result. At density
        // 1.5, 7dp gives 10.5, which becomes 10 px.
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dpVal, context.resources.displayMetrics
        ).toInt()
    }

    /**
     * dp转px
     */
    fun dp2pxF(context: Context, dpVal: Float): Float {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dpVal, context.resources.displayMetrics
        )
    }

    /**
     * sp转px
     */
    fun sp2px(context: Context, spVal: Float): Int {
        // Uses the scaled density, which includes the user's font scale, so sp results follow that
        // setting, unlike dp2px.
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP,
            spVal, context.resources.displayMetrics
        ).toInt()
    }

    /**
     * px转dp
     */
    fun px2dp(context: Context, pxVal: Float): Float {
        val scale = context.resources.displayMetrics.density
        // This is the inverse of dp2pxF. At density 2.0, 30 px gives 15 dp.
        return pxVal / scale
    }

    /**
     * px转sp
     */
    fun px2sp(context: Context, pxVal: Float): Float {
        return (pxVal / context.resources.displayMetrics.scaledDensity)
    }
    /**
     * 获取屏幕宽度
     */
    fun getScreenWidth(context: Context?): Int {
        if (context == null) {
            return 0
        }
        val outMetrics = DisplayMetrics()
        val display = getDisplay(context)
        // The metrics reflect the current rotation, so width and height swap between portrait and
        // landscape.
        display.getMetrics(outMetrics)
        return outMetrics.widthPixels
    }

    /**
     * 获取屏幕高度
     */
    fun getScreenHeight(context: Context?): Int {
        if (context == null) {
            return 0
        }
        val dm = DisplayMetrics()
        val display = getDisplay(context)
        display.getMetrics(dm)
        return dm.heightPixels
    }
    fun getDisplay(context: Context): Display {
        return (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
    }

    /**
     * 获取设备方向, 0为竖屏, 1为横屏
     */
    fun getScreenOrientation(context: Context): Int {
        val width = getScreenWidth(context)
        LogUtils.d("DensityUtils", "getScreenOrientation width $width")
        // Only the width is compared against a fixed 480 px, never the height. A screen 480 px
        // wide counts as portrait (0), and one 481 px or wider counts as landscape (1).
        return if (width <= 480) 0 else 1
    }
}
