/*
 * Immutable value carrying an action, alarm id, message id and password together.
 */
package com.ixdavo.cloud.entity.mqtt

data class MqttAlarmRemove(
    val action: String,
    val alarmId: String,
    val msg_id: String,
    val password: String
)
