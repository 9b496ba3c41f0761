/*
 * Holds the auto-deploy settings: an enable flag, a project ID and a device name. It also decides
 * whether the project ID is usable, with a different rule when the MQTT manager reports CMS mode.
 */
package com.ixdavo.cloud.common

import com.ixdavo.cloud.mqtt.CommonMqttManager

class AutoDeployCfg(var enable: Int = 1, var projectId: String = "", var deviceName: String = "") {

    var isDifferProjectId: Boolean = false

    /**
     * 校验工程ID是否有效（CMS模式下非空即有效，否则以"00-05"开头的为有效ID）
     */
    fun isValidProject(): Boolean {
        if (projectId.isEmpty()) {
            return false
        }
        if (CommonMqttManager.isCMS()) {
            return true
        }
        // Outside CMS mode, only IDs that start with 00 through 05 pass. For example, "03A1" is
        // valid, while "07A1" and "0" are not.
        return projectId.startsWith("00") ||
                projectId.startsWith("01") ||
                projectId.startsWith("02") ||
                projectId.startsWith("03") ||
                projectId.startsWith("04") ||
                projectId.startsWith("05")
    }
}
