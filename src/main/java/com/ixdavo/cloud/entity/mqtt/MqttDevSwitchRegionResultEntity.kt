/*
 * Only msg_id and version are fixed at construction; the network, location and role fields start
 * empty and are filled in one by one before publishing, and getTopicName is static so Java callers
 * can reach it without the companion.
 */
package com.ixdavo.cloud.entity.mqtt

/**
 * Device-switch / auto-deploy report, published on ixdavo_device_switch_post.
 */
data class MqttDevSwitchRegionResultEntity(
    val msg_id: String,
    val version: String = "20250430"
) {
    var type: String = ""
    var project_no: String = ""
    var name: String = ""
    var net_type: String = ""
    var ip: String = ""
    var subnet_mask: String = ""
    var gateway: String = ""
    var dns: String = ""
    var building_name: String = ""
    var unit_name: String = ""
    var room_name: String = ""
    var main_auxiliary: String = ""

    companion object {
        @JvmStatic
        fun getTopicName(): String = "ixdavo_device_switch_post"
    }
}
