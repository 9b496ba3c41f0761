/*
 * Holds one temporary QR code record with its room names, visitor, start and end times, repeat
 * settings, PIN and relay list.
 */
package com.ixdavo.cloud.network.entity.response

/**
 * relayList is an IntArray, so the generated equals and hashCode compare it by identity rather
 * than by its contents.
 */
data class TempQRCodeConfig(
    val userId: Long,
    val buildingName: String,
    val unitName: String,
    val roomName: String,
    val fullName: String,
    val visitorId:String,
    val action: String,
    val startTime: Long,
    val endTime: Long,
    val type: String,
    val num: Int,
    val repeatMode: Int,
    val repeatDate: String,
    val pinCode: String,
    val trxId: Long,
    val relayList: IntArray
)
