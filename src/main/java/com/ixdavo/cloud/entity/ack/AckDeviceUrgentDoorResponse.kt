/*
 * Response data whose only required value is rule; action defaults to DEVICE_IPC_UPDATE.
 */
package com.ixdavo.cloud.entity.ack

import com.ixdavo.cloud.utils.CommonUtils

/**
 * msg_id and mac_address are computed anew for each constructed instance.
 */
data class AckDeviceUrgentDoorResponse(val action: String = "DEVICE_IPC_UPDATE",
                                                val mac_address:String = CommonUtils.getLocalMac(),
                                                val  msg_id: String = java.util.UUID.randomUUID().toString(),
                                                val rule: Int,
                                                val  version: String = "20250430")
