/*
 * Lets the host supply device type, device info and an Android context, and hear when MQTT
 * connects.
 */
package com.ixdavo.cloud.mqtt.callback

import android.content.Context

import com.ixdavo.cloud.common.BaseDeviceInfo

interface ICloudCallback {
    fun getDeviceType(): String
    /**
     * 返回设备信息
     */
    fun getDeviceInfo(checkNetPingUsable : Boolean = true) : BaseDeviceInfo
    fun getContext(): Context

    /**
     * mqtt连接成功
     */
    fun onConnectSuccess()
}
