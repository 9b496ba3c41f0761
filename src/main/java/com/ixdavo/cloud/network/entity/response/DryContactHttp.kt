/*
 * Immutable record linking an input number to a relay number with a type code.
 */
package com.ixdavo.cloud.network.entity.response

data class DryContactHttp(
    val inputNo: Int,
    val relayNo: Int,
    val type: Int
)
