package com.ixdavo.cloud.entity.response

/**
 * 人脸识别图片相关参数
 */
data class FaceRecognitionEntity (
    val action: String,
    val buildingName: String,
    val faceMd5: String,
    val facePhoto: String,
    val fullName: String,
    val id: String,
    val mac_address: String,
    val msg_id: String,
    val roomName: String,
    val task_id: String,
    val unitName: String,
    val user_id: String,
    val version: String,
    var addFacePath: String= "" //新增添加到的路径
)
