/*
 * Holds the string action names that tag MQTT business commands and replies, covering endpoint
 * configuration, room SIP binding, device add/delete/update/sync, reboot, upgrade, alarms,
 * Bluetooth unlock, face data, card and relay sync, visitor counts and system messages. Some
 * values differ from their constant names: several drop the _ACTION suffix, and two alarm actions
 * reorder their words, so ALARM_MASTER_STATION is "MASTER_STATION_ALARM". Code that matches
 * incoming actions must therefore compare against the value, not the name. The nested COMMAND
 * interface adds two lowercase command verbs.
 */
package com.ixdavo.cloud.global

/**业务指令*/
interface MqttActionGlobal {

    /**
     * The interface declares no members of its own, so these constants are read as
     * MqttActionGlobal.X without an instance. Because they are const val, their values are inlined
     * into callers at compile time, so changing a value means recompiling every module that uses
     * it.
     */
    companion object {

        /**iot endpoint配置*/
        const val SET_ENDPOINT_CONFIG = "SET_ENDPOINT_CONFIG"

        /**领取绑定设备*/
        const val ROOM_SIP_INFO_ACTION = "ROOM_SIP_INFO"

        /**删除绑定设备*/
        const val ROOM_SIP_DELETE_ACTION = "ROOM_SIP_DELETE"

        /**释放绑定设备*/
        const val ROOM_SIP_RELEASE = "ROOM_SIP_RELEASE"

        /**自动搜索注册设备*/
        const val DEVICE_AUTO_SEARCH = "DEVICE_AUTO_SEARCH"

        /**小区门口机 同步小区门口机信息*/
        const val DOOR_STATION_SYNC = "DOOR_STATION_SYNC"

        /**添加设备*/
        const val BIND_DEVICE_ACTION = "BIND_DEVICE"

        /**删除设备*/
        const val DEVICE_DELETE_ACTION = "DEVICE_DELETE"

        /**修改设备*/
        const val DEVICE_UPDATE_ACTION = "DEVICE_UPDATE"

        /**紧急呼梯改变*/
        const val DEVICE_URGENT_DOOR_UPDATE = "DEVICE_URGENT_DOOR_UPDATE"

        /**设备同步*/
        const val DEVICE_SYNC_ACTION = "DEVICE_SYNC"

        /**设备监视*/
        const val DEVICE_WATCH_ACTION = "DEVICE_WATCH"

        /**重启设备*/
        const val REBOOT_DEVICE_ACTION = "REBOOT_DEVICE"

        /**设备升级*/
        const val DEVICE_UPGRADE_ACTION = "DEVICE_UPGRADE"

        /**设备绑定TUYA UUID*/
        const val DEVICE_DEVICE_TUYAUUID_ACTION = "DEVICE_TUYAUUID"

        /**设备绑定SIP账号结果回复*/
        const val DEVICE_SIP_ACCOUNT_ACTION = "DEVICE_SIP_ACCOUNT"

        /**解绑 TUYA UUID*/
        const val RELEASE_TUYA_BIND_ACTION = "RELEASE_TUYA_BIND"

        /**切换配置env*/
        const val SWITCH_AWS_ACTION = "SWITCH_AWS"

        /**唤醒cloud wss*/
        const val WAKE_UUID_THREAD_ACTION = "WAKE_UUID_THREAD"

        /**告警状态*/
        const val ALARM_STATUS = "ALARM_STATUS"

        /**移除告警*/
        const val ALARM_REMOVE = "ALARM_REMOVE"

        /**手持按钮告警信息-Master*/
        const val ALARM_MASTER_STATION = "MASTER_STATION_ALARM"

        /**移除Master告警*/
        const val ALARM_REMOVE_MASTER_STATION = "REMOVE_MASTER_STATION_ALARM"

        /**蓝牙通道解锁*/
        const val DEVICE_UNLOCK_ACTION = "DEVICE_UNLOCK"

        /**蓝牙通道解锁结果*/
        const val UNLOCK_RESULT_ACTION = "UNLOCK_RESULT"

        /**FRP信息发送*/
        const val FRP_INFO_SEND_ACTION = "FRP_INFO_SEND"

        /**发起呼叫*/
        const val CALL_OUT_ACTION = "CALL_OUT"

        /**设备开关设置结果*/
        const val DEVICE_SWITCH_RESULT_ACTION = "DEVICE_SWITCH_RESULT"

        /**创建设备失败*/
        const val DEVICE_CREATE_ERROR = "DEVICE_CREATE_ERROR"

        /**设备更新摄像头参数*/
        const val DEVICE_IPC_UPDATE = "DEVICE_IPC_UPDATE"

        /**Vas增值功能激活打开关闭*/
        const val VAS_ENABLE_RESULT = "VAS_ENABLE_RESULT"

        /**添加人脸信息*/
        const val FACE_RECOGNITION_ACTION = "FACE_RECOGNITION"

        /**删除人脸信息*/
        const val FACE_RECOGNITION_DELETE_ACTION = "FACE_RECOGNITION_DELETE"

        /**门卡批量同步信息*/
        const val IC_CARD_SYNC_BATCH_ACTION = "IC_CARD_SYNC_BATCH"

        /**继电器同步*/
        const val RELAY_SYNC_ACTION = "RELAY_SYNC"

        /**同步访客数量*/
        const val SYNC_VISITOR_NUM = "SYNC_VISITOR_NUM"

        /**系统消息推送*/
        const val SYSTEM_MSG_ACTION = "SYSTEM_MSG"
    }


    /**命令*/
    interface COMMAND {
        /**
         * Both verbs are lowercase, unlike the uppercase action names above. UPDATE_COMMAND is
         * used for adding as well as updating, so there is no separate add verb.
         */
        companion object {
            /**
             * 更新 and 添加
             */
            const val UPDATE_COMMAND = "update"

            /**
             * 删除
             */
            const val DELETE_COMMAND = "delete"
        }
    }
}
