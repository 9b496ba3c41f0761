/*
 * Thin Kotlin front for LogUtils: d(msg) logs under the fixed tag "ixdavo", and the other methods
 * pass the caller's tag through unchanged.
 */
package com.ixdavo.base.utils

import com.ixdavo.v700.LogUtils

object LogUtil {
    private const val TAG = "ixdavo"

    fun d(msg: String?) = LogUtils.d(TAG, msg)

    fun d(tag: String?, msg: String?) = LogUtils.d(tag, msg)

    fun i(tag: String?, msg: String?) = LogUtils.i(tag, msg)

    fun w(tag: String?, msg: String?) = LogUtils.w(tag, msg)

    fun e(tag: String?, msg: String?) = LogUtils.e(tag, msg)
}
