/*
 * Holds one parcel notice; version, action, msg_id and mac_address take defaults when omitted, and
 * the last two are computed anew for each construction.
 */
package com.ixdavo.misc.delivery

import com.ixdavo.cloud.utils.CommonUtils
import java.util.UUID

data class DeliveryNoticeEntity(
    val version: String = "20250430",
    val action: String = "EXPRESS_NOTICE_RESP",
    val delivery_time: String,
    val user_id: String,
    val parcel_quantity: String,
    val password: String,
    val url: String,
    val msg_id: String = UUID.randomUUID().toString(),
    val mac_address: String = CommonUtils.getLocalMac()
)
