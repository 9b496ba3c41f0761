package com.ixdavo.cloud.entity.mqtt

/**
 * Body of SWITCH_AWS and SET_ENDPOINT_CONFIG: switching_region is the new MqttConf.region.
 */
data class MqttDevSwitchRegionEntity(
    val action: String = "",
    val version: String = "",
    val mac_address: String = "",
    val msg_id: String = "",
    val switching_region: String = ""
)
