/*
 * Immutable value holding action, both MAC fields, message id, status and version strings.
 */
package com.ixdavo.cloud.entity.mqtt

data class MqttAlarmStatus(
    val action: String,
    val mac: String,
    val mac_address: String,
    val msg_id: String,
    val status: String,
    val version: String
)
