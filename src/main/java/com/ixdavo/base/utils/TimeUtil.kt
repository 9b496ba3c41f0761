package com.ixdavo.base.utils

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.absoluteValue

object TimeUtil {

    private val TAG = TimeUtil::class.java.simpleName
    // 获取当前时间 毫秒 ms, 1s = 1000ms
    fun getCurrentTimeMillis(): Long {
        return System.currentTimeMillis()
    }

    // 获取当前时间 秒 s (十位时间戳)
    fun currentTimestamp10(): String {
        // Integer division drops the milliseconds, e.g. 1999 ms gives "1".
        return (System.currentTimeMillis() / 1000).toString()
    }

    // 获取当前时间 毫秒 ms (十三位时间戳)
    fun currentTimestamp13(): String {
        return System.currentTimeMillis().toString()
    }

    // 判断当前时间与 time 的间隔是否超过 duration 毫秒
    fun timeout(time: Long = 0, duration: Long = 1000): Boolean {
        // The gap is absolute, so a time 1500 ms in the future also times out against the default
        // 1000.
        return (getCurrentTimeMillis() - time).absoluteValue > duration
    }

    // 按 pattern 解析时间字符串, 解析结果为空时返回 -1
    fun getTimeMillisByTimeString(timeStr: String, pattern: String): Long {
        // Locale.US keeps text fields independent of the device locale.
        val fmt = SimpleDateFormat(pattern, Locale.US)
        val date: Date? = try { fmt.parse(timeStr) } catch (e: ParseException) { null }
        val timeMillis = date?.time ?: -1
        LogUtil.d(TAG, "getCurrentTimeMillis2: $timeMillis")
        return timeMillis
    }
}
