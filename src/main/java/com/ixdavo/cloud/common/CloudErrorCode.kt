/*
 * Named numeric cloud error codes, kept as constants in a singleton.
 */
package com.ixdavo.cloud.common

object CloudErrorCode {
    // 设备同步ID错误
    val WRONG_SYNC_ID = 1006008049

    // 设备主，辅数量重复
    val NUM_DUPLICATE_MAIN_AUXILIARY = 1006008009

    // 工程不存在
    val PROJECT_NOT_EXIST = 1006013000
}
