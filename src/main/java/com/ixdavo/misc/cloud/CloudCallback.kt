/*
 * Supplies the cloud MQTT layer with this device's context, type code and network identity, and
 * reacts when the connection comes up. The singleton borrows SysTalk's context, maps the panel
 * mode to a cloud type string, builds a BaseDeviceInfo from the local MAC and IP, and syncs
 * offline unlock logs after each successful connect.
 */
package com.ixdavo.misc.cloud

import android.content.Context
import com.ixdavo.base.utils.LogUtil
import com.ixdavo.base.utils.NetWorkUtils
import com.ixdavo.cloud.common.BaseDeviceInfo
import com.ixdavo.cloud.mqtt.callback.ICloudCallback
import com.ixdavo.misc.SysTalk
import com.ixdavo.misc.SysUnlockLog
import com.ixdavo.v700.sys
import com.ixdavo.v700.utils

object CloudCallback : ICloudCallback {
    private val TAG = javaClass.simpleName

    override fun getContext(): Context = SysTalk.mContext

    override fun getDeviceType(): String {
        // Panel modes 0, 1 and 2 map to "1", "4" and "5"; any other mode returns an empty string.
        var type = ""
        when (sys.panel.mode) {
            0 -> {
                type = "1"
            }

            1 -> {
                type = "4"
            }

            2 -> {
                type = "5"
            }
        }
        return type
    }

    override fun getDeviceInfo(checkNetPingUsable: Boolean): BaseDeviceInfo {
        val baseDeviceInfo = BaseDeviceInfo()
        val macTmp = utils.getLocalMac()
        val ipTmp = utils.getIPAddress()
        baseDeviceInfo.ip = ipTmp
        baseDeviceInfo.deviceMac = macTmp
        // The network ping runs only when the caller asks for it; otherwise isNetPingUsable is not
        // set here.
        if (checkNetPingUsable) baseDeviceInfo.isNetPingUsable = NetWorkUtils.isNetPingUsable()
        return baseDeviceInfo
    }

    override fun onConnectSuccess() {
        LogUtil.i(TAG, "onConnectSuccess")
        SysUnlockLog.syncOfflineUnlockLogs()
    }

}
