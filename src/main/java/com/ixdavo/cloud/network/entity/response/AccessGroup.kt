/*
 * Immutable response record holding an access group's times, weekday list, user ids and relay
 * settings.
 */
package com.ixdavo.cloud.network.entity.response

data class AccessGroup(
    val id: String,
    val action: String,
    val repeat: Int,
    val weekDetail: List<Int>,
    val beginTime: String,
    val endTime: String,
    val userIdList: List<String>,
    val relaySetting: List<Int>,
    val ruleType: Int
)
