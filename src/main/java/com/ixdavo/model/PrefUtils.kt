/*
 * Reads a string from the private preferences file "ixdavo", giving def when the key is missing or
 * holds null.
 */
package com.ixdavo.model

import android.content.Context
import com.ixdavo.MyApplication

/** The app's shared preferences. */
object PrefUtils {
    private const val NAME = "ixdavo"

    @JvmStatic
    fun getString(key: String, def: String): String =
        MyApplication.getInstance().getSharedPreferences(NAME, Context.MODE_PRIVATE).getString(key, def) ?: def
}
