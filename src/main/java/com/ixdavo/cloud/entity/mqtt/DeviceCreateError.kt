/*
 * Holds one error reply with an action, a numeric code, the device MAC, message text, IDs and a
 * version.
 */
package com.ixdavo.cloud.entity.mqtt

data class DeviceCreateError(
    val action: String,
    val code: Int,
    val mac_address: String,
    val msg: String,
    val msg_id: String,
    /**
     *
     * 物业通项目编码
     */
    val project_no: String,
    val version: String,
)
