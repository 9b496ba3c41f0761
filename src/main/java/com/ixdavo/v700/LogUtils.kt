/*
 * Thin static wrappers over android.util.Log, callable from Java, that log a null message as the
 * text "null".
 */
package com.ixdavo.v700

import android.util.Log

object LogUtils {
    const val OPEN_LOG_DEV = false

    @JvmStatic
    fun d(tag: String?, msg: String?) {
        Log.d(tag, msg ?: "null")
    }

    @JvmStatic
    fun i(tag: String?, msg: String?) {
        Log.i(tag, msg ?: "null")
    }

    @JvmStatic
    fun w(tag: String?, msg: String?) {
        Log.w(tag, msg ?: "null")
    }

    @JvmStatic
    fun e(tag: String?, msg: String?) {
        Log.e(tag, msg ?: "null")
    }

    /** Development logging: printed only when [flag] is set. */
    @JvmStatic
    @JvmOverloads
    fun debug(tag: String?, msg: String?, flag: Boolean = true) {
        // flag defaults to true, so the two-argument call always logs.
        if (flag) d(tag, msg)
    }
}
