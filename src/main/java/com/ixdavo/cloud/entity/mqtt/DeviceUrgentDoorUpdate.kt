package com.ixdavo.cloud.entity.mqtt

/**
 *
 * 设备管理-urgent open door
 */
data class DeviceUrgentDoorUpdate(
    val action: String,
    val msg_id: String,
    val relay_list: List<Int>,
    /**
     *
     * 0 开关
     * 1 关 点动
     */
    val rule: Int,
    val version: String,
)
