/*
 * Holds visitor entries plus metadata; every field is nullable, so callers must handle missing
 * values.
 */
package com.ixdavo.cloud.entity.response

import com.ixdavo.cloud.entity.ack.VisitorInfo

data class VisitorNumResultEntity(
    val version: String?,
    val msg_id: String?,
    val timestamp: String?,
    val visitor: List<VisitorInfo>?
)
