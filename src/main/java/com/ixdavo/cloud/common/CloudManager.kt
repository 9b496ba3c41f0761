/*
 * Acts as a process-wide entry point to the cloud configuration in CloudCfg.INSTANCE and the MQTT
 * settings in MqttConf. It also reaches the SIP room, temporary QR code and AWS IoT key stores.
 * Configuration is loaded by initCfg or initCfgBySuspend, and the save methods write back through
 * CloudCfg. Upgrade helpers record in MqttConf.openFrom which older platform the device came from.
 */
package com.ixdavo.cloud.common

import com.ixdavo.cloud.configuration.CloudCfg
import com.ixdavo.cloud.entity.MqttConf
import com.ixdavo.cloud.mqtt.aws.AwsMqttManager
import com.ixdavo.cloud.password.TempQRCodeManager
import com.ixdavo.cloud.sip.RoomSipManager

/**
 * CloudManager
 *
 */
class CloudManager private constructor() {
    /**
     * Filled only by setCmsFromOldUpgrade and kept in memory on this singleton. Nothing shown
     * writes these values to CloudCfg.
     */
    var oldCmsEnable = false
    var oldCmsServer = ""

    companion object {
        /**
         * SYNCHRONIZED lazy mode means concurrent first calls to getInstance create exactly one
         * CloudManager.
         */
        private val INSTANCE by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            CloudManager()
        }

        @JvmStatic
        fun getInstance(): CloudManager = INSTANCE
    }

    suspend fun initCfgBySuspend() {
        CloudCfg.INSTANCE.loadBySuspend()
    }

    /**
     * 初始化Cfg
     */
    fun initCfg() {
        CloudCfg.INSTANCE.load()
    }


    /**
     * 加载云端数据库数据
     */
    private fun loadDataFromCfg(): CloudCfg {
        val cfg = CloudCfg.INSTANCE.load()
        return cfg
    }

    /**
     * Reads the current CloudCfg field directly; no load happens here.
     */
    val autoDeployData: AutoDeployCfg
        get() = CloudCfg.INSTANCE.autoDeployCfg

    fun saveAutoDeployData(data: AutoDeployCfg) {
        CloudCfg.INSTANCE.saveAutoDeploy(data)
    }

    val deviceCloudCfg: DeviceCloudCfg
        get() = CloudCfg.INSTANCE.deviceCloudCfg

    fun saveDeviceCloudCfg(deviceCloudCfg: DeviceCloudCfg) {
        CloudCfg.INSTANCE.saveDeviceCloudCfg(deviceCloudCfg)
    }


    /**
     * 是否升级使用新mqtt
     */
    val isUpdateDeviceInfo: Boolean
        get() = MqttConf.isDeviceMqttUpdate == 1

    //设备是否允许编辑
    fun allowedEdit(): Boolean {
        // DeviceCloudCfg defaults allowedEdit to true, so this returns true until the value is
        // changed.
        return CloudCfg.INSTANCE.deviceCloudCfg.allowedEdit
    }

    //是否含有房间信息
    fun hasRoomInfo(): Boolean {
        return RoomSipManager.isHasSipRoom()
    }

    //重置所有切换机型后的云端数据(MQTT数据，云对讲数据)
    fun restDeviceDataBySwitchModel() {
        // This reset leaves oldCmsEnable and oldCmsServer on this object untouched.
        MqttConf.reset()
        CloudCfg.INSTANCE.clear()
        RoomSipManager.deleteAllSipRoomInfo()
        TempQRCodeManager.deleteAllTempCodeInfo()
        AwsMqttManager.clearAllIotKeystore()
    }

    /**
     * 旧升级缓存
     * @param isCloud 是否是云端机型 false为2.0机型
     */
    fun setOldUpgradeIsCloud(isCloud: Boolean) {
        // isOldUpdateCloud and isOldUpdate20 both test this value, and a later setUpgradeFrom30
        // call overwrites it.
        MqttConf.openFrom = if (isCloud) MqttConf.OPEN_FROM_CLOUD else MqttConf.OPEN_FROM_2_0
    }

    fun setUpgradeFrom30() {
        MqttConf.openFrom = MqttConf.OPEN_FROM_3_0
    }


    /**
     * 判断旧升级数据是否来自云端机型
     */
    val isOldUpdateCloud: Boolean
        get() = MqttConf.openFrom == MqttConf.OPEN_FROM_CLOUD

    /**
     * 旧升级设备是否2.0机型
     */
    val isOldUpdate20: Boolean
        get() = MqttConf.openFrom == MqttConf.OPEN_FROM_2_0


    fun setCmsFromOldUpgrade(cmsEnable: Boolean, cmsServer: String) {
        oldCmsEnable = cmsEnable
        oldCmsServer = cmsServer
    }
}
