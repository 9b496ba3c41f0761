/*
 * Holds a batch of IC card records together with message metadata fields.
 */
package com.ixdavo.cloud.entity.response

data class IcCardSyncBatchEntity (
    val action: String,
    val data: List<DataIC>,
    val mac_address:String,
    val msg_id:String,
    val version:String
)
