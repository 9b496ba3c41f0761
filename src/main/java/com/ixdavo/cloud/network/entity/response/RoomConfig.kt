/*
 * Immutable per-room settings with building, unit and room names, call and SIP settings, phone
 * numbers and delivery pins.
 */
package com.ixdavo.cloud.network.entity.response

/**
 * deliveryPin defaults to an empty list, and syncPhonebook and isLocalCall default to 1;
 * apartmentName is the only nullable field.
 */
data class RoomConfig(
    val action: String,
    val appEnable: Int,
    val buildingName: String,
    val callDuration: Int,
    val callMode: Int,
    val countryCode: String,
    val deliveryPin: List<DeliveryPinEntity> = emptyList(),
    val id: Long,
    val roomName: String,
    val sipAccount: String,
    val sipDomain: String,
    val sipEnable: Int,
    val tels: List<String>,
    val apartmentName: String? = "",
    val syncPhonebook: Int = 1,
    val unitName: String,
    val vasEnable: Int,
    val vasStatus: Int,
    val isLocalCall: Int = 1
)
