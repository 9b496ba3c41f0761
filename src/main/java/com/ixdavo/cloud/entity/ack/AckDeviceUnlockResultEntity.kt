package com.ixdavo.cloud.entity.ack

import com.ixdavo.base.utils.TimeUtil
import com.ixdavo.cloud.utils.CommonUtils

/** 解锁结果  */
data class AckDeviceUnlockResultEntity(var version: String = "20250430",
                                                var status:Int =0,
                                                val mac_address: String = CommonUtils.getLocalMac(),
                                                val  unlock_way:String,//解锁动作
                                                val  timestamp: String = TimeUtil.currentTimestamp10(),//时间

                                                val  msg_id: String = java.util.UUID.randomUUID().toString())
