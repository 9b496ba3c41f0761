/*
 * Bundles action, a nullable door-station list, message id and version with a reassignable
 * mac_address.
 */
package com.ixdavo.cloud.entity.mqtt

data class MqttDeviceAutoSearch(
    val action: String,
    val doorStationList: List<DoorSipItemAS>?,
    var mac_address: String,
    val msg_id: String,
    val version: String
)
