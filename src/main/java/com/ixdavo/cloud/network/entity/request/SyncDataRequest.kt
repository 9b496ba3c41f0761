/*
 * Request holder that adds a condition string to the mac, sign and timestamp fields.
 */
package com.ixdavo.cloud.network.entity.request

data class SyncDataRequest(
    val condition: String,
    val mac: String,
    val sign: String,
    val timestamp: String
)
