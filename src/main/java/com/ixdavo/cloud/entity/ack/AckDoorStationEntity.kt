/*
 * Builds the door station sync response, where each new instance gets a fresh random msg_id and
 * the MAC from CommonUtils.getLocalMac() by default.
 */
package com.ixdavo.cloud.entity.ack

import com.ixdavo.cloud.utils.CommonUtils
import java.util.UUID

data class AckDoorStationEntity(
    val version: String = "20250430",
    val mac_address: String = CommonUtils.getLocalMac(),
    val action: String = "DOOR_STATION_SYNC_RESP",
    var msg_id: String = UUID.randomUUID().toString(),
    var door_station_list: List<DoorStation>
)
