/*
 * Maps the MqttStrategy contract onto the PahoMqttManager singleton, passing its calls straight
 * through so the caller can swap MQTT back ends. Connection and init flags are read from that
 * singleton, so every instance of this class reports the same state. init takes its context from
 * CommonMqttManager.cloudCallback and its client id from CommonMqttManager.clientTd.
 */
package com.ixdavo.cloud.mqtt.strategy

import com.ixdavo.cloud.mqtt.CommonMqttManager
import com.ixdavo.cloud.mqtt.paho.PahoMqttManager

class PahoMqttStrategy : MqttStrategy {

    override fun prePublish2(topic: String, payload: Any) {
        PahoMqttManager.prePublish2(topic, payload)
    }

    override fun publish2(topic: String, payload: Any) {
        PahoMqttManager.publish2(topic, payload)
    }

    /**
     * Unlike publish2, which takes Any, this goes to PahoMqttManager.publish with the String as it
     * is.
     */
    override fun publish(topic: String, payload: String) {
        PahoMqttManager.publish(topic, payload)
    }

    override fun subscribeAll() {
        PahoMqttManager.subscribeAll()
    }

    override fun unSubscribeAll() {
        PahoMqttManager.unSubscribeAll()
    }

    /**
     * Skipped entirely when cloudCallback is null, so this call gives PahoMqttManager no init.
     */
    override fun init() {
        CommonMqttManager.cloudCallback?.let {
            val context = it.getContext()
            PahoMqttManager.init(context, clientId = CommonMqttManager.clientTd)
        }
    }

    override fun disconnect() {
        PahoMqttManager.disconnect()
    }

    override fun close() {
        PahoMqttManager.close(true)
    }

    override fun isConnected(): Boolean {
        return PahoMqttManager.isConnected
    }

    override fun isInitSuccess(): Boolean {
        return PahoMqttManager.isInitSuccess
    }

    override fun connect() {
        PahoMqttManager.connect()
    }

    override fun unSubscribeGlobalTopic() {
        //取消订阅所有项目
    }

    override fun subscribeGlobalTopic() {
        //订阅所有项目
    }

    override fun unSubscribeProjectTopic() {
        //取消订阅本项目
        PahoMqttManager.unSubscribeProjectTopic()
    }

    override fun subscribeProjectTopic() {
        //订阅本项目
        PahoMqttManager.subscribeProjectTopic()
    }

}
