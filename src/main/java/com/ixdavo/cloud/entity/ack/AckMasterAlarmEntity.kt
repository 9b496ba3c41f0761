/*
 * Holds a master-station alarm response; action defaults to MASTER_STATION_ALARM_RESP and every
 * other field starts empty.
 */
package com.ixdavo.cloud.entity.ack

data class AckMasterAlarmEntity(
    var version: String = "",
    var msg_id: String = "",
    var action: String = "MASTER_STATION_ALARM_RESP",
    var alarmId: String = "",
    var mac_address: String = "",
    var status: String = "",
    var uuid: String = ""
)
