package com.ixdavo.cloud.network.entity.response

import com.ixdavo.cloud.sip.DoorSipItem
import com.ixdavo.cloud.sip.IndoorMonitorSipItem

/**
 * 后台加载设备表资源
 */
data class DeviceConfig(
    val apiDomain: String,
    val bridgeSipAccount: String?,
    val bridgeSipPassword: String?,
    val callGroup: Int,
    val deliveryEnable: Int,
    val deviceId: String,
    val dns: String,
    val doorStationList: List<DoorSipItem>,
    val indoorMonitorList: List<IndoorMonitorSipItem>,
    val dryContactList: List<DryContactHttp>,
    val dstEnable: Int,
    val dstSetting: DstSettingH,
    val elevatorFloorConfigure: Int,
    val fileUploadApiUrl: String,
    val gateway: String,
    val ip: String,
    val mac: String,
    val mainAuxiliary: Int,
    val name: String,
    val netType: Int,
    val projectSipAccount: Any? = null,
    val projectSipAccountList: List<ConciergeListHttp>? = listOf(),
    val projectTopic: String,
    val relayList: List<RelayHttp>,
    val secret: String,
    val sipAccount: String,
    val sipDomain: String,
    val sipPassword: String,
    val sipServerEnable: Boolean,
    val sipTransport: String,
    val subnetMask: String,
    val switchingRegion: String,
    val syncCode: String,
    val timeZone: String,
    val timeZoneId: String,
    val topicPrefix: String,
    val type: Int,
    val allowedEdit: Boolean
)
