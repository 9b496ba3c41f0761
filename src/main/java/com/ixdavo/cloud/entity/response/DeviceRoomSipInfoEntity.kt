/*
 * Holds a room's call-routing and SIP settings as string-coded flags, read through helpers that
 * compare against "1", "2" or "3". Every field has a default and is an empty string except
 * sip_enable, which is "1", and syncPhonebook, which is 1, so sipEnable() is true unless a value
 * overrides it.
 */
package com.ixdavo.cloud.entity.response

data class DeviceRoomSipInfoEntity(
    val version: String = "",
    val action: String = "",
    val bind_id: String = "",
    var call_mode: String = "", // 行为类型 3:app+电话
    val msg_id: String = "",
    val building_name: String = "",
    val room_name: String = "",
    val unit_name: String = "",
    var app_enable: String = "", // app开关
    var vas_enable: String = "", // 功能开关
    var vas_status: String = "", // 功能状态
    var sip_enable: String = "1", // sip开关
    var sip_account: String = "", //sip账号
    var sip_domain: String = "",
    var country_code: String = "",
    var tels: List<String> = ArrayList(),
    var apartmentName: String? = "",
    var syncPhonebook: Int = 1, // 1同步电话本 0.不在同步电话本
) {
    fun sipEnable(): Boolean {
        return sip_enable == "1"
    }

    fun appEnable(): Boolean {
        return app_enable == "1"
    }

    fun vasEnable(): Boolean {
        return vas_enable == "1"
    }

    /**
     * The three call-mode checks match "1", "2" and "3" respectively; any other value, including
     * the empty default, makes all three false.
     */
    fun isOnlyApp(): Boolean {
        if (call_mode == "1") {
            return true
        }
        return false
    }

    fun isOnlyTels(): Boolean {
        if (call_mode == "2") {
            return true
        }
        return false
    }

    fun isAppAndTels(): Boolean {
        if (call_mode == "3") {
            return true
        }
        return false
    }

}
