/*
 * Tracks failed admin logins against the limits in SysSpecialXml. addAdminAttempts counts failures
 * and stamps the lock start, isAdminLock decides whether logins are blocked and may clear an
 * expired lock, and resetAdminAttempts clears both counters. An adminCount of -1 means no limit.
 * adminCountTip turns the remaining tries or the lock duration into a message.
 */
package com.ixdavo.model.password

import android.content.res.Resources
import com.ixdavo.base.utils.TimeUtil
import com.ixdavo.model.SysSpecialXml
import com.ixdavo.panel.R
import com.ixdavo.v700.LogUtils


object PasswordHelper {
    private val TAG = PasswordHelper::class.java.simpleName

    /**
     * Reading this has side effects: it may clamp attempts to adminCount, start the lock clock, or
     * reset an expired lock.
     */
    val isAdminLock: Boolean
        get() = TAG.run {
            LogUtils.debug(
                    this,
                    "SysSpecialXml.adminCount ${SysSpecialXml.adminCount}"
            )
            LogUtils.debug(
                    this,
                    "SysSpecialXml.attempts ${SysSpecialXml.attempts}"
            )
            LogUtils.debug(
                    this,
                    "SysSpecialXml.lockTime${SysSpecialXml.lockTime}"
            )
            LogUtils.debug(
                    this,
                    "SysSpecialXml. Time" + (SysSpecialXml.lockTime.toLong()-(TimeUtil.getCurrentTimeMillis()))
            )
            if (SysSpecialXml.adminCount == -1) return false
            if (SysSpecialXml.attempts < SysSpecialXml.adminCount) return false
            SysSpecialXml.attempts = SysSpecialXml.adminCount
            if (SysSpecialXml.lockTime == 0L) {
                SysSpecialXml.lockTime = TimeUtil.getCurrentTimeMillis()
                return true
            }

            // The lock ends when lockTime lies in the future or adminDuration minutes have passed
            // since it. With adminDuration 5, the window is 5*60*1000 = 300000 ms.
            if (SysSpecialXml.lockTime > TimeUtil.getCurrentTimeMillis() || TimeUtil.timeout(
                            SysSpecialXml.lockTime.toLong(),
                            SysSpecialXml.adminDuration * 60 * 1000.toLong()
                    )
            ) {
                resetAdminAttempts()
                return false
            }
            return true
        }

    fun addAdminAttempts() {
        SysSpecialXml.attempts = SysSpecialXml.attempts + 1
        // The lock start is stamped only once, so later failures do not extend the lock.
        if (SysSpecialXml.attempts >= SysSpecialXml.adminCount) {
            if (SysSpecialXml.lockTime == 0L) {
                SysSpecialXml.lockTime = TimeUtil.getCurrentTimeMillis()

            }
        }
    }

    fun resetAdminAttempts() {
        SysSpecialXml.attempts = 0
        SysSpecialXml.lockTime = 0L
    }


    private val adminCountLeft
        get() = SysSpecialXml.adminCount - SysSpecialXml.attempts  //login remaining times

    fun adminCountTip(resources: Resources): String {
        if (isAdminNoLimit) return ""
        // For example, adminCount 5 and attempts 3 leave 2, giving admin_count_tip_2. Four or more
        // left use tip_4, and zero or less picks a lock message by adminDuration.
        val strRes: Int = if (adminCountLeft <= 0) when (SysSpecialXml.adminDuration) {
            5 -> R.string.admin_lock_tip_port_2
            10 -> R.string.admin_lock_tip_port_3
            30 -> R.string.admin_lock_tip_port_4
            else -> R.string.admin_lock_tip_port_1
        }
        else
            when (adminCountLeft) {
                1 -> R.string.admin_count_tip_1
                2 -> R.string.admin_count_tip_2
                3 -> R.string.admin_count_tip_3
                else -> R.string.admin_count_tip_4
            }
        return resources.getString(strRes)
    }
    val isAdminNoLimit
        get() = SysSpecialXml.adminCount == -1
}
