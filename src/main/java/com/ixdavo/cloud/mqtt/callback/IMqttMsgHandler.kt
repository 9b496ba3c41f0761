/*
 * Declares one handler per cloud command kind, each given the message body as a JSON string to
 * parse itself. The exception is refreshMqttStrategy, which receives an already-built
 * MqttStrategy. Implementations decide what each command does on the device.
 */
package com.ixdavo.cloud.mqtt.callback

import com.ixdavo.cloud.mqtt.strategy.MqttStrategy

interface IMqttMsgHandler {
    /**
     * This is the only member that takes a typed object rather than JSON, so the caller must build
     * the MqttStrategy first.
     */
    fun refreshMqttStrategy(strategy: MqttStrategy)
    fun unlockDevice(json: String)
    fun rebootDevice(json: String)
    fun systemMessage(json: String)
    fun upgradeDevice(json: String)
    fun faceRecognition(json: String)
    fun updateDevice(json: String)
    fun alarmStatus(json: String)
    fun alarmRemove(json: String)
    fun icCardSyncBatch(json: String)
    fun syncDevice(json: String)
    fun syncVisitorNum(json: String)
    fun alarmMasterStation(json: String)
    fun alarmMasterRemove(json: String)
    fun frpSetup(json: String)
    fun autoDeployReportDeviceInfo(json: String)
    fun switchAws(json: String)
    fun relaySync(json: String)
    fun deviceUrgentDoorUpdate(json: String)
    fun deleteDevice(json: String)
    fun deleteFaceRecognition(json: String)
    fun deleteRoomSip(json: String)
    fun addRoomSip(json: String)
    fun deviceAutoSearch(json: String)
    fun deviceIpcUpdate(json: String)
    fun deviceCreateError(json: String)
    fun doorStationSync(json: String)
    fun vasEnableResult(json: String)
}
