package com.ixdavo.cloud.entity.response

/**
 * @Description: IC卡数据
 */
data class DataIC(
    val bind_id: String,
    val building_name: String,
    val card: List<Card>,
    val room_name: String,
    val unit_name: String,
    val user_id: String,
    val user_name: String
)
