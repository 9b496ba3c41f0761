/*
 * Reply data keyed by the required bind_id, with a default for every other field.
 */
package com.ixdavo.cloud.entity.ack

import com.ixdavo.cloud.utils.CommonUtils

/**
 * Defaults run on each construction, so each instance gets a new random msg_id and a fresh
 * getLocalMac() call.
 */
data class AckDeviceRoomSipEntity(var version: String = "20250430",
                                           val status:Int =0,
                                           val mac_address: String = CommonUtils.getLocalMac(),
                                           val reason:String="",
                                           val bind_id:String,
                                           val  msg_id: String = java.util.UUID.randomUUID().toString())
