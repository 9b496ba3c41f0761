/*
 * Holds one per-card result inside an IC card batch response.
 */
package com.ixdavo.cloud.entity.ack

data class AckIcCardData(
    val bind_id: String = "",
    var code: Int = 0,
    var msg: String = ""
)
