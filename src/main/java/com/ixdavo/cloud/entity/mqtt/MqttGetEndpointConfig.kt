/*
 * Request value naming a MAC address and project number, exposing a constant topic name.
 */
package com.ixdavo.cloud.entity.mqtt

data class MqttGetEndpointConfig(
    val version:String = "20250430",
    val mac_address:String,
    val project_no:String,
    val msg_id:String=""
){
    val topicName: String
        get() = "ixdavo_get_endpoint_config"
}
