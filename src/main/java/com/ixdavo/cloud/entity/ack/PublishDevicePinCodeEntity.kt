/*
 * Carries a PIN-code message for this device; each construction fills in fresh defaults: the local
 * MAC, a random UUID message id and a current timestamp.
 */
package com.ixdavo.cloud.entity.ack

import com.ixdavo.base.utils.TimeUtil
import com.ixdavo.cloud.utils.CommonUtils
import java.util.UUID

data class PublishDevicePinCodeEntity(
    val version: String = "20250430",
    val mac_address: String = CommonUtils.getLocalMac(),
    var msg_id: String = UUID.randomUUID().toString(),
    val timestamp: String = TimeUtil.currentTimestamp10(),
    val user_id: String = "",
    var user_type: String = "1",
    var pin_code: String = ""
)
