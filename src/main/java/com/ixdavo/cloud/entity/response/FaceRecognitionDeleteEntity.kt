package com.ixdavo.cloud.entity.response

/**
 *  desc : 人脸识别——删除
 */
data class FaceRecognitionDeleteEntity(
    val action: String,
    val falg: String,
    val mac_address: String,
    val msg_id: String,
    val roomName: String,
    val user_id: String,
    val version: String
)
