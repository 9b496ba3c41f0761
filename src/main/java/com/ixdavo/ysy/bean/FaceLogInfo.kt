/*
 * Plain holder for one face log entry; every field is a string that starts empty.
 */
package com.ixdavo.ysy.bean

class FaceLogInfo {
    var id = ""// 序号
    var createBy = ""//创建人
    var createTime = ""//创建时间
    var updateBy = ""//更新人
    var updateTime = ""//更新时间
    var isValid = ""//是否有效
    var operateType = ""// 日志操作类型
    var userId = ""//用户ID
    var userType = ""//用户类型
    var deviceInfoId = ""//设备ID
}
