/*
 * Declares the operations an AWS MQTT client offers: connecting with a state callback, subscribing
 * with a message handler and optional status callback, unsubscribing, disconnecting and publishing
 * string messages.
 */
package com.ixdavo.cloud.mqtt.aws

import com.amazonaws.mobileconnectors.iot.AWSIotMqttSubscriptionStatusCallback
import com.ixdavo.cloud.listener.MessageArrivedCallback
import com.ixdavo.cloud.mqtt.callback.StateCallback

interface IAwsMqtt {

    fun connect(callback: StateCallback?)

    fun subscribe(
        topicName: String,
        callback: MessageArrivedCallback,
        subscriptionStatusCallback: AWSIotMqttSubscriptionStatusCallback?
    )

    fun unSubscribe(topicName: String)

    fun disconnect()

    fun publish(topicName: String, msg: String)

}
