/*
 * Data class for an alert acknowledgement record. Each instance gets two independent 32-character
 * hex ids, taken from random UUIDs with their dashes removed. Callers must supply the four device
 * and sensor fields, which have no defaults.
 */
package com.ixdavo.cloud.entity.ack

import com.ixdavo.base.utils.TimeUtil
import com.ixdavo.cloud.utils.CommonUtils
import java.util.UUID

/**
 * The timestamp and alarm_time defaults come from two separate clock reads, so they can differ if
 * time moves on between them.
 */
data class AckAlertEntity(
    val version: String = "20250430",
    val mac_address: String = CommonUtils.getLocalMac(),
    var msg_id: String = UUID.randomUUID().toString().replace("-", ""),
    var uuid: String = UUID.randomUUID().toString().replace("-", ""),
    val timestamp: String = TimeUtil.currentTimestamp10(),
    val alarm_time: String = TimeUtil.currentTimestamp10(),
    val alarm_type: String = "0",
    val device_id: String,
    val alarm_device: String,
    val alarm_device_num: String,
    val alarm_sensor: String,
    val alarmEnable: Int = 1,
)
