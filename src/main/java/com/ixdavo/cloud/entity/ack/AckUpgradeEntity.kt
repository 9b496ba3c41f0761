package com.ixdavo.cloud.entity.ack

/**
 * Every field defaults to an empty string, so it needs no constructor arguments.
 */
data class AckUpgradeEntity(
//版本
    var version: String = "",
    //消息ID
    var msg_id: String = "",
    //升级ID
    var upgrade_id: String = "",
    //mac地址
    var mac_address: String = "",
    //状态
    var status: String = "",
    //备注
    var remark: String = ""

)
