/*
 * Process-wide mutable counters and limits; ADMIN_COUNT_NO_LIMIT marks the no-limit value of -1.
 */
package com.ixdavo.model

object SysSpecialXml {
    const val ADMIN_COUNT_NO_LIMIT = -1
    var attempts = 0
    var adminCount = 3
    var adminDuration = 3
    var lockTime = 0L
}
