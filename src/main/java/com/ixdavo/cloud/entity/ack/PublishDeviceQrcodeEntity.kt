package com.ixdavo.cloud.entity.ack

import com.ixdavo.base.utils.TimeUtil
import com.ixdavo.cloud.utils.CommonUtils
import java.util.UUID

/**
 * Unlike the PIN-code message, user_type defaults to empty here, and uuid and user_id stay empty
 * unless passed in.
 */
data class PublishDeviceQrcodeEntity(
    val version: String = "20250430",
    val mac_address: String = CommonUtils.getLocalMac(),
    var msg_id: String = UUID.randomUUID().toString(),
    val timestamp: String = TimeUtil.currentTimestamp10(),
    val uuid: String = "",
    val user_id: String = "",
    var user_type: String = ""
)
