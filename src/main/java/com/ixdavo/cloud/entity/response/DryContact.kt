package com.ixdavo.cloud.entity.response

/**
 *  desc : 干节点配置
 */
data class DryContact(
    val inputNo: Int,
    val relayNo: Int,
    val type: Int,
)
