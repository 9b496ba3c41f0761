/*
 * Acknowledges a device sync; each construction reads mac_address from CommonUtils.getLocalMac()
 * and draws a new random UUID for msg_id.
 */
package com.ixdavo.cloud.entity.ack

import com.ixdavo.cloud.utils.CommonUtils
import java.util.UUID

data class AckSyncDeviceEntity(
    val version: String = "20250430",
    var status: Int = 0,
    val mac_address: String = CommonUtils.getLocalMac(),
    val action: String = "DEVICE_SYNC_ACK_RESP",
    var msg_id: String = UUID.randomUUID().toString(),
    var code: Int = 0,
    var reason: String = ""
)
