/*
 * Describes one relay; only status is optional and defaults to null.
 */
package com.ixdavo.cloud.entity.response

data class Relay(
    val status: Int? = null,
    val dtmf: String,
    val relay_name: String,
    val relay_no: Int,
    val unlock_delay: Int,
    val unlock_time: Int)
