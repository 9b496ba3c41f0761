/*
 * Holds a face event's result (default -1) and rid; the constructor string is only logged.
 */
package com.ixdavo.ysy.bean

import android.util.Log

class FaceEvent(str: String) {
    var result = -1
    var rid = ""

    init {
        Log.e("ddddddddd", str)
    }
}
