/*
 * Hides the on-screen keyboard through InputMethodManager, either for a given view's window or for
 * an activity.
 */
package com.ixdavo.v700

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

object KeyboardUtil {

    fun hideSoftInput(context: Context, view: View) {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /** Hides the soft keyboard of the activity's focused view, if any. */
    fun closeKeyboard(activity: Activity) {
        // Falls back to the decor view when nothing has focus; with neither, nothing happens.
        val view = activity.currentFocus ?: activity.window?.decorView ?: return
        hideSoftInput(activity, view)
    }
}
