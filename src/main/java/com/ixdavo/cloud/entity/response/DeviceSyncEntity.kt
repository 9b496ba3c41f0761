/*
 * Carries a device sync message's fields, all required non-null strings without defaults.
 */
package com.ixdavo.cloud.entity.response

data class DeviceSyncEntity(
    val action: String,
    val condition: String,
    val mac_address: String,
    val msg_id: String,
    val version: String
) {
}
