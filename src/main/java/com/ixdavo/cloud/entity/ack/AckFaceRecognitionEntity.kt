/*
 * Holds a face recognition acknowledgement whose mac_address defaults to CommonMqttManager.mac,
 * read as each instance is built.
 */
package com.ixdavo.cloud.entity.ack

import com.ixdavo.cloud.mqtt.CommonMqttManager

data class AckFaceRecognitionEntity(
    val id: String,
    val mac_address: String = CommonMqttManager.mac,
    val msg_id: String,
    val roomName: String,
    var status: Int = 0,
    val task_id: String,
    val uid: String = "0",
    val version: String = "20250430"
)
