package com.ixdavo.cloud.network.entity.response

/**
 * One IC card of a cloud user (UserConfig.ic).
 */
data class Ic(
    val cardNumber: String
)
