/*
 * Request value holder whose type and version take their defaults when callers leave them out.
 */
package com.ixdavo.cloud.network.entity.request

data class GenerateQrCodeRequest(
    val type: Int = 2,
    val mac: String,
    val sign: String,
    val timestamp: String,
    val version: String = "1.0.0"
)
