package com.ixdavo.cloud.entity.response

/**
 *  desc : 夏令时设置实体类
 */
data class DstSetting(
    val dst_end_month: Int,
    val dst_end_time: String,
    val dst_end_week: Int,
    val dst_end_which_week: Int,
    val dst_offset_time: Int,
    val dst_start_month: Int,
    val dst_start_time: String,
    val dst_start_week: Int,
    val dst_start_which_week: Int
)
