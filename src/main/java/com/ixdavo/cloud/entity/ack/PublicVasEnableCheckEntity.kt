package com.ixdavo.cloud.entity.ack

import com.ixdavo.cloud.utils.CommonUtils

/**
 * @ClassName PublicVasEnableCheckEntity
 * @Description 查询权限检查
 */
data class PublicVasEnableCheckEntity(
    val version: String = "20250430",
    val mac_address: String = CommonUtils.getLocalMac(),
    val msg_id: String = System.currentTimeMillis().toString(),
    val building_name: String = "",
    val room_name: String = "",
    val unit_name: String = ""
)
