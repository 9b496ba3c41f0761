package com.ixdavo.cloud.global

/**发布的Topic*/
object MqttPublishTopicGlobal {

    /**设备上传信息到服务器*/
    const val DEVICE_INFO_POST = "ixdavo_device_info_post"

    /**设备解锁结果通知*/
    const val DEVICE_UNLOCK_RESULT = "ixdavo_device_unlock_result"

    /**密码解锁上报*/
    const val DEVICE_PINCODE_UNLOCK_POST = "ixdavo_device_pincode_unlock_post"

    /**房间Sip账号信息回复*/
    const val DEVICE_ROOM_SIP_RESPONSE = "ixdavo_device_room_sip_response"

    /**房间Sip账号删除回复*/
    const val DEVICE_ROOM_SIP_DELETE_RESPONSE = "ixdavo_device_room_sip_delete_response"

    /**设备QoS信息上报*/
    const val DEVICE_SENIOR_QOS_POST = "ixdavo_senior_qos_post"

    /**设备开关设置上报*/
    const val DEVICE_SWITCH_POST = "ixdavo_device_switch_post"

    /**设备告警信息推送*/
    const val DEVICE_ALARM_PUSH = "ixdavo_alarm_push"

    /**主机告警结果*/
    const val MASTER_ALARM_RESULT = "ixdavo_senior_qos_post"

    /**设备FRP结果*/
    const val DEVICE_FRP_RESULT = "ixdavo_senior_qos_post"

    /**设备升级结果*/
    const val DEVICE_UPGRADE_RESULT = "device_upgrade_result"

    /**设备生成二维码*/
    const val DEVICE_QRCODE_POST = "ixdavo_device_qrcode_post"

    /**设备摄像头信息*/
    const val DEVICE_IPC_POST = "ixdavo_device_ipc"

    /**人脸识别回调*/
    const val FACE_RECOGNITION_RETURN = "face_recognition_return"

    /**VAS是否开启*/
    const val VAS_ENABLE_CHECK = "ixdavo_vas_enable_check"

    /**VAS使用成功*/
    const val VAS_USE_SUCCESS = "ixdavo_vas_use_success"

    /**设备紧急呼梯*/
    const val DEVICE_URGENT_DOOR_RESPONSE = "ixdavo_device_urgent_door_response"

    /**访客信息上报*/
    const val DEVICE_VISITOR_INFO_POST = "ixdavo_device_visitor_info_post"
}
