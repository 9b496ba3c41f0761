/*
 * Converts values received from the cloud into the codes used locally: DST weekday and hour, SIP
 * transport, unlock way, legacy unlock type and user type. Each function is a pure mapping with a
 * fallback for unrecognised input.
 */
package com.ixdavo.misc.cloud

object CloudUtil {
    /**
     * 云端夏令时星期：
     * 星期天=7
     * 云端时的循环模式=0
     * 转成本地的dstWeek
     */
    fun cloudDstWeek2LocalDstWeek(week: Int): Int = if (week == 7) 0 else week

    /**
     * 云端夏令时小时(取第一个":"之前的数字，解析失败时为0)
     */
    fun cloudDstTime2LocalDstTime(time: String): Int =
        try {
            // For "02:30" the split gives "02" and the hour is 2, while an empty or non-numeric
            // first part such as "ab:00" throws and yields 0.
            val timeArr = time.split(":")
            timeArr[0].toInt()
        } catch (e: Exception) {
            0
        }

    /**
     * 云端SIP通话协议转成本地的协议
     * UDP = 1
     * TCP = 0
     * TLS = 2
     */
    fun cloudSipTransport2Local(transport: String): Int =
        when (transport) {
            "udp" -> 1
            "tcp" -> 0
            "tls" -> 2
            else -> 0
        }

    /**
     * 云端的开锁方式转成本地开锁方式
     */
    fun cloudUnlockWay2Local(unlockWay: String): Int = when (unlockWay) {
        "1" -> 7
        "4" -> 5
        "8" -> 8
        else -> -1
    }

    /**
     * 旧版本的开锁类型转成新版本
     */
    fun oldVersionUnlockType2New(unlockWay: Int): Int = when (unlockWay) {
        // Legacy types 0 to 6 are remapped, so 4 becomes 7, and any other value passes through
        // unchanged.
        0 -> 3
        1 -> 6
        2 -> 10
        3 -> 12
        4 -> 7
        5 -> 4
        6 -> 15
        else -> unlockWay
    }

    /**
     * 云端的用户类型转化为本地的类型
     * 云端的1对应本地的0
     */
    fun cloudUserType2Local(userType: Int): Int =
        if (userType == 1) 0 else userType
}
