package com.ixdavo.model

import java.io.File

/**
 * Checks a firmware image before the callers hand it to the flasher (/upgrade/local).
 * chkFinished is 1 once a check ran; chkResult is 0 for a usable image, -1 otherwise.
 */
object UpgradeUtil {
    @JvmField var chkResult = -1
    @JvmField var chkFinished = 0

    @JvmStatic
    fun checkAndUpgrade(imgPath: String): Int {
        chkFinished = 0
        val f = File(imgPath)
        chkResult = if (f.isFile && f.canRead() && f.length() > 0) 0 else -1
        chkFinished = 1
        return chkResult
    }
}
