/*
 * Immutable value carrying a message's action, title, content, device type, message id and
 * version.
 */
package com.ixdavo.cloud.entity.mqtt

data class MqttSystemMessage(
    val action: String,
    val content: String,
    val device_type: String,
    val msg_id: String,
    val title: String,
    val version: String
)
