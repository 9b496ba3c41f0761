package com.ixdavo.cloud.entity.response

/**
 * @Description: IC卡列表
 */
data class Card(
    val card_number: String,
    val relay_index: Int
)
