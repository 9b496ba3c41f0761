/*
 * Holds an optional PIN code and its end time, both null by default.
 */
package com.ixdavo.cloud.network.entity.response

data class DeliveryPinEntity(
    val pinCode: String? = null,
    val endTime: String? = null
)
