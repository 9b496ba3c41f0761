/*
 * Holds one door station's identifiers, name, relay number and supported unlock ways as a plain
 * data record.
 */
package com.ixdavo.cloud.entity.ack

/**
 * Only kit_status has a default ("1"), so every other field must be passed in.
 */
data class DoorStation(
    var mac: String,
    /**
     * 设备ID
     */
    var device_id: String,
    var type: String,
    /**
     * 门口机的名称
     */
    var name: String,
    /**
     * 继电器编号
     */
    var relay_num: String,
    /**
     * 支持的开门方式
     */
    var support_unlock_way: List<String>,
    var kit_status: String = "1"
)
