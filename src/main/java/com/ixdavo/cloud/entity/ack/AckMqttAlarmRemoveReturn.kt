/*
 * Reply to an alarm-removal request, with reason holding why removal failed; timestamp comes from
 * TimeUtil.currentTimestamp10() and msg_id is a fresh random UUID on each construction.
 */
package com.ixdavo.cloud.entity.ack

import com.ixdavo.base.utils.TimeUtil
import java.util.UUID

/**
 *  解除报警返回
 */
data class AckMqttAlarmRemoveReturn(
    val alarmId: String?,//报警Id
    val alarm_device: String, //报警设备
    val mac_address: String, //设备mac地址
    val operation: String?, //解除操作
    val reason: String?, //未成功原因
    val status: String, //解除状态
    val timestamp: String = TimeUtil.currentTimestamp10(),
    var version: String = "20250430",
    var msg_id: String? = UUID.randomUUID().toString()
) {
    /**
     * Declared in the body, so equals, copy and toString leave the topic out.
     */
    val topic: String
        get() = "ixdavo_alarm_remove_return"
}
