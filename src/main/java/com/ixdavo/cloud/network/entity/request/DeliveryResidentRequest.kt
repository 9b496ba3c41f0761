/*
 * Immutable value holder for a request made of mac, sign and timestamp strings.
 */
package com.ixdavo.cloud.network.entity.request

data class DeliveryResidentRequest(
    val mac: String,
    val sign: String,
    val timestamp: String
)
