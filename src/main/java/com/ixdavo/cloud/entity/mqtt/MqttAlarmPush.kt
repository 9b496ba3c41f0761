/*
 * Carries one alarm event for MQTT publishing; the device name, alarm time, alarm type, device ID
 * and MAC are required, while content, location, sensor and media links are optional.
 */
package com.ixdavo.cloud.entity.mqtt

import com.ixdavo.base.utils.TimeUtil
import java.util.UUID

/**
 * The system fields are filled when an instance is built: a 10-digit timestamp from TimeUtil, a
 * fixed version, and a new random UUID as msg_id, so each instance gets its own unless one is
 * passed in.
 */
data class MqttAlarmPush(
    /**
     * 警情内容
     */
    val alarm_content: String? = null,
    /**
     * 警情设备名称
     */
    val alarm_device: String,
    /**
     * 警情设备编号
     */
    val alarm_device_num: String? = null,
    /**
     * 警情位置
     */
    val alarm_location: String? = null,
    /**
     * 预案等级
     */
    val alarm_scheme: Int? = null,
    /**
     * 警情类型
     */
    val alarm_sensor: String? = null,
    /**
     * 警情时间戳
     */
    val alarm_time: String,
    /**
     * 警情类型
     */
    val alarm_type: String,
    val alarm_zone: String? = null,
    /**
     * 设备编号
     */
    val device_id: String,
    /**
     * 联动设备名称，多个设备以分号(;)隔开
     */
    val kit_alarm_device: String? = null,
    /**
     * mac
     */
    val mac_address: String,
    /**
     * 截图地址
     */
    val screenshot: String? = null,
    /**
     * 缩略图地址
     */
    val thumbnail: String? = null,
    // == system //
    /**
     * 时间戳精确到10位
     */
    val timestamp: String = TimeUtil.currentTimestamp10(),
    var version: String = "20250430",
    var msg_id: String? = UUID.randomUUID().toString(),
) {
    /**
     * Returns the same fixed topic name for every instance, whatever its fields hold.
     */
    fun getTopic(): String = "ixdavo_alarm_push"
}
