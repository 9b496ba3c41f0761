/*
 * Holds matching start and end fields (month, week, which-week, time) plus one offset time, all
 * non-null.
 */
package com.ixdavo.cloud.network.entity.response

data class DstSettingH(
    val dstEndMonth: Int,
    val dstEndTime: String,
    val dstEndWeek: Int,
    val dstEndWhichWeek: Int,
    val dstOffsetTime: Int,
    val dstStartMonth: Int,
    val dstStartTime: String,
    val dstStartWeek: Int,
    val dstStartWhichWeek: Int,
)
