package com.ixdavo.cloud.common

/**
 * 设备与云数据交互数据库
 *
 */
class DeviceCloudCfg {
    /**
     * 云端注册状态码
     */
    var cloudRegistrationStatusCode: Int = 0

    /**
     * 云端注册状态提示信息
     */
    var cloudRegistrationStatusMsg: String = ""

    /**
     * 设备注册所属项目ID
     */
    var project_id: String = ""

    /**
     * 设备是否允许更改项目
     */
    var allowedEdit: Boolean = true

    /**
     * 设备名称
     */
    var name: String = ""
}
