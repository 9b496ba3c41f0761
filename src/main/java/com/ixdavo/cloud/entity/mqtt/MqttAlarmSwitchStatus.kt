/*
 * Pairs a MAC address with a status, filling in version and message id when they are omitted.
 */
package com.ixdavo.cloud.entity.mqtt

import java.util.UUID

data class MqttAlarmSwitchStatus(
    val mac_address: String,
    val status: String,
    var version: String = "20250430",
    var msg_id: String? = UUID.randomUUID().toString()
){
    val topic: String
        get() = "ixdavo_alarm_switch_status"
}
