/*
 * Immutable holder of five strings: building, unit, room, NFCCard and Random.
 */
package com.ixdavo.model.access

data class NFCResult(
    val building: String,
    val unit: String,
    val room: String,
    val NFCCard: String,
    val Random: String,
)
