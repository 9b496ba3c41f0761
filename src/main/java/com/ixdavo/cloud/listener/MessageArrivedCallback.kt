/*
 * A single-method listener that receives an MQTT topic name and its JSON payload.
 */
package com.ixdavo.cloud.listener

fun interface MessageArrivedCallback {

    fun onMessageArrived(topicName: String, json: String)
}
