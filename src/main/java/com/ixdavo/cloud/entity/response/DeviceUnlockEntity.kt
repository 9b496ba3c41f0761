package com.ixdavo.cloud.entity.response

/**
 *  desc : 门禁开锁实体
 */
data class DeviceUnlockEntity(
    val action: String,
    val index: String,//开门序号
    val mac_address: String,//云设备MAC
    val msg_id: String,//设备消息ID
    val timestamp: String,//开锁时间戳
    val unlock_user: String,//开锁人员
    val unlock_user_name: String,//用户名
    val unlock_way: String,//开锁方式
    val user_id: String,//访客或者用户id
    val user_type: String,//用户类型
    val version: String,//版本号
    val unlock_device_mac: String,
    val temp_key_type: String?
)
