/*
 * Maps the MqttStrategy contract onto the AwsMqttManager singleton, passing its calls straight
 * through so the caller can swap MQTT back ends. State such as isConnected and isInitSuccess lives
 * in that singleton, so every instance of this class reports the same values. init takes its
 * context from CommonMqttManager.cloudCallback and its client id from CommonMqttManager.clientTd.
 */
package com.ixdavo.cloud.mqtt.strategy

import com.ixdavo.cloud.mqtt.CommonMqttManager
import com.ixdavo.cloud.mqtt.aws.AwsMqttManager

class AwsMqttStrategy : MqttStrategy {
    override fun prePublish2(topic: String, payload: Any) {
        AwsMqttManager.prePublish2(topic, payload)
    }

    override fun publish2(topic: String, payload: Any) {
        AwsMqttManager.publish2(topic, payload)
    }

    /**
     * The String payload goes through AwsMqttManager.publish2, the same entry point that publish2
     * uses.
     */
    override fun publish(topic: String, payload: String) {
        AwsMqttManager.publish2(topic, payload)
    }

    override fun subscribeAll() {
        AwsMqttManager.subscribeAll()
    }

    override fun unSubscribeAll() {
        AwsMqttManager.unSubscribeAll()
    }

    /**
     * With no cloudCallback set, init does nothing, and this call leaves AwsMqttManager
     * uninitialised.
     */
    override fun init() {
        CommonMqttManager.cloudCallback?.let {
            val context = it.getContext()
            AwsMqttManager.init(context, clientId = CommonMqttManager.clientTd)
        }
    }

    override fun disconnect() {
        AwsMqttManager.disconnect()
    }

    override fun close() {
        AwsMqttManager.close(true)
    }

    override fun isConnected(): Boolean {
        return AwsMqttManager.isConnected
    }

    override fun isInitSuccess(): Boolean {
        return AwsMqttManager.isInitSuccess
    }

    override fun connect() {
        AwsMqttManager.connect()
    }

    override fun unSubscribeGlobalTopic() {
        //取消订阅所有项目
    }

    override fun subscribeGlobalTopic() {
        //订阅所有项目
    }

    override fun unSubscribeProjectTopic() {
        //取消订阅本项目
        AwsMqttManager.unSubscribeProjectTopic()
    }

    override fun subscribeProjectTopic() {
        //订阅本项目
        AwsMqttManager.subscribeProjectTopic()
    }


}
