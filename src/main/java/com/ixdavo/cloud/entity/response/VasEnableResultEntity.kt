/*
 * Holds building, unit and room numbers with call and enable settings.
 */
package com.ixdavo.cloud.entity.response

/**
 * Only vas_status is a var, so it can be reassigned after construction.
 */
data class VasEnableResultEntity(
    val version: String,
    val msg_id: String,
    val building_name:Int,
    val unit_name: Int,
    val room_name: Int,
    val call_duration: Int,
    val app_enable: Int,
    val vas_enable: Int,
    var vas_status: Int
)
