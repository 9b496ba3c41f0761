/*
 * Carries one user's access settings from a network response: identity, location names, face data,
 * PIN code, role, IC entries and NFC card details.
 */
package com.ixdavo.cloud.network.entity.response

/**
 * Callers may omit the two NFC fields because they have defaults.
 */
data class UserConfig(
    val action: String,
    val buildingName: String,
    val face: String,
    val faceMd5: String,
    val fullName: String,
    val ic: List<Ic>,
    val id: Long,
    val pinCode: String,
    val role: Int,
    val roomName: String,
    val unitName: String,
    val userId: Long,
    val nfcCardNum: String = "",
    val nfcEncryptionKey: String = ""
)
