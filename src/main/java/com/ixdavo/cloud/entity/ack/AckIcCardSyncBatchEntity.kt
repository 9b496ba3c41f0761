/*
 * Wraps the per-card results for IC_CARD_SYNC_BATCH_RESP, and callers must supply data and msg_id
 * because neither has a default.
 */
package com.ixdavo.cloud.entity.ack

import com.ixdavo.cloud.utils.CommonUtils

data class AckIcCardSyncBatchEntity(
    val action: String = "IC_CARD_SYNC_BATCH_RESP",
    val data: List<AckIcCardData>,
    val mac_address: String = CommonUtils.getLocalMac(),
    val msg_id: String,
    val version: String = "20250430"
)
