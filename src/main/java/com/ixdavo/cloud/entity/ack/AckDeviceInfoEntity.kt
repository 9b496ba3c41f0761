package com.ixdavo.cloud.entity.ack

import com.ixdavo.base.utils.TimeUtil
import com.ixdavo.cloud.entity.RelaySyncEntity
import com.ixdavo.cloud.utils.CommonUtils
import java.util.UUID

/**
 * <p>
 * msg_id -> msg_id  string 类型，使用uuid生成。
 * code  -> code  string 事件错误码
 * msg -> msg  string 返回的错误信息。
 * version -> version  string 信息格式协议版本号
 * mac_address -> mac_address  string MAC地址
 * ble_address -> ble_address  string
 * firmware_version -> firmware_version  string 固件版本
 * framework_version -> framework_version  string Android框架版本
 * mcu_version -> mcu_version  string 单片机版本
 * ui_version -> ui_version  string UI版本
 * device_model -> device_model  string 设备型号
 * face_version -> face_version string 人脸算法型号
 * face_unlock -> face_unlock  number 人脸开锁
 * password_unlock -> password_unlock  number 密码开锁
 * bluetooth_unlock -> bluetooth_unlock  number 蓝牙开锁
 * sip_enable -> sip_enable  number
 * tuya_enable -> tuya_enable  number 涂鸦是否开启
 * face_time -> face_time  number 人脸数量
 * frp_remote_access -> frp_remote_access  number 是否开启远程访问，0：关闭；1：开启
 * ic_card_enable -> ic_card_enable  number 是否支持IC卡 0-不支持，1-支持
 * relay_num -> relay_num  number 继电器路数
 * ac_group_num -> ac_group_num number 安防组数
 * dry_contact_num -> dry_contact_num number 干节点路数
 * delivery_enable -> delivery_enable  number 是否支持接收快递 0-不支持，1-支持
 * elevator_enable -> elevator_enable  number 是否支持接收呼梯指令 0-不支持，1-支持
 * logo_enable -> logo_enable  number 是否支持logo自定义 0-不支持，1-支持
 * secret -> secret string 签名字符串
 * </p>
 */
data class AckDeviceInfoEntity(
    var version: String = "20250430",
    var msg_id: String? = UUID.randomUUID().toString(),
    var code: String = "",
    var msg: String = "",
    var mac_address: String = CommonUtils.getLocalMac(),
    var ble_address: String = "",
    var firmware_version: String = "",
    var framework_version: String = "",
    var mcu_version: String = "",
    var ui_version: String = "",
    var device_model: String = "",
    var face_version: String = "",
    var face_unlock: Int = 0,
    var password_unlock: Int = 0,
    var bluetooth_unlock: Int = 0,
    var sip_enable: Int = 0,
    var tuya_enable: Int = 0,
    var face_time: Int = 0,
    var frp_remote_access: Int = 0,
    var ic_card_enable: Int = 0,
    var relay_num: Int = 0,
    var ac_group_num: Int = 100,
    var dry_contact_num: Int = 0,
    var delivery_enable: Int = 0,
    var elevator_enable: Int = 0,
    var logo_enable: Int = 0,
    var secret: String?,
    val timestamp: String = TimeUtil.currentTimestamp10(),
    var ip: String = "",
    var relay_list: List<AckDeviceInfoRelayItem> = emptyList(),
    var relay: RelaySyncEntity.RelayData? = null
)
