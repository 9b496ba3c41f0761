/*
 * Pairs a visitor id with a count, and both fields can be reassigned.
 */
package com.ixdavo.cloud.entity.ack

data class VisitorInfo(
    var id: String,
    var num: Int
)
