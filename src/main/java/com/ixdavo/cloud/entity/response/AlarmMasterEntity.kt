/*
 * Holds one alarm message; action, message id, MAC address and version are required, while the
 * alarm details stay nullable and reassignable.
 */
package com.ixdavo.cloud.entity.response

data class AlarmMasterEntity(
    val action: String,
    val msg_id: String,
    val mac_address: String,
    val version: String,
    var alarmId:String?,
    var alarm_time: String?,
    var device_name: String?,
    var alarm_device: String?,
    var device_id: String?,
    var alarm_scheme: Int?,
    var alarm_zone: Int?,
    var alarm_sensor: Int?,
    val uuid: String?,
)
