/*
 * Contract shared by the AWS and Paho strategies: publishing, topic subscription, the init,
 * connect, disconnect and close lifecycle, and status checks.
 */
package com.ixdavo.cloud.mqtt.strategy

interface MqttStrategy {
    fun prePublish2(topic: String, payload: Any)

    fun publish2(topic: String, payload: Any)

    fun publish(topic: String, payload: String)

    fun subscribeAll()

    fun unSubscribeAll()

    fun init()

    fun disconnect()

    fun close()

    fun isConnected(): Boolean

    fun isInitSuccess(): Boolean

    fun connect()

    fun subscribeGlobalTopic()

    fun unSubscribeGlobalTopic()

    fun unSubscribeProjectTopic()

    fun subscribeProjectTopic()
}
