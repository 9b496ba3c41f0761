/*
 * Describes one relay; only status is nullable, and it defaults to null.
 */
package com.ixdavo.cloud.network.entity.response

data class RelayHttp(
    val status: Int? = null,
    val dtmf: String,
    val relayName: String,
    val relayNo: Int,
    val unlockDelay: Int,
    val unlockTime: Int
)
