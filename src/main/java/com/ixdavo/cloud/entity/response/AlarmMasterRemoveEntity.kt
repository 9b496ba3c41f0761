/*
 * Carries an alarm removal message: message id and action are required, while the alarm and
 * location fields are nullable.
 */
package com.ixdavo.cloud.entity.response

data class AlarmMasterRemoveEntity(
    val msg_id: String,
    val action: String,
    val uuid: String?,
    val alarmId:String?,
    val buildingName:String?,
    val unitName:String?,
    val roomName:String?,

    )
