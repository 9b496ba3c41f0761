package com.ixdavo.cloud.common

/**
 * 基础设备信息
 *
 */
class BaseDeviceInfo(
    var deviceMac: String = "",
    var ip: String? = null,
    var isNetPingUsable: Boolean = false
) {
}
