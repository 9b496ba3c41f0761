/*
 * Builds the per-device topic on which the server forwards messages, by appending the device MAC
 * taken from the registered cloud callback.
 */
package com.ixdavo.cloud.global

import com.ixdavo.cloud.mqtt.CommonMqttManager
import com.ixdavo.cloud.mqtt.callback.ICloudCallback

/**订阅的Topic*/
object MqttSubscribeTopicGlobal {


    /**
     * 服務器轉發mqtt設備的topic
     */
    val toDeviceMessageMac: String get() {
        // If no callback is registered, the topic is only the bare prefix.
        val callback: ICloudCallback = CommonMqttManager.cloudCallback ?: return "TO_DEVICE_MESSAGE_"
        return "TO_DEVICE_MESSAGE_${callback.getDeviceInfo(false).deviceMac}"
    }


}
