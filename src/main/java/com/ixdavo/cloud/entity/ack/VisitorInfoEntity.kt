/*
 * Wraps the caller-supplied visitor list with a version, the local MAC and a message id, which is
 * a random UUID with its hyphens removed, leaving 32 hex characters.
 */
package com.ixdavo.cloud.entity.ack

import com.ixdavo.cloud.utils.CommonUtils
import java.util.UUID

data class VisitorInfoEntity(
    val version: String = "20250430",
    val mac_address: String = CommonUtils.getLocalMac(),
    var msg_id: String = UUID.randomUUID().toString().replace("-", ""),
    var visitor: List<VisitorInfo>
)
