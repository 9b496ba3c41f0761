package com.ixdavo.base.utils

import android.view.View
import android.view.Window
import android.view.WindowManager

object NavigationBarUtil {

    /**
     * Shows the window without taking focus first, so the navigation bar does not come up, then
     * hides the bars and gives the focus back.
     */
    fun focusNotAle(window: Window?) {
        window ?: return
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_FULLSCREEN)
        window.decorView.post { window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) }
    }
}
