/*
 * Request holder that carries base64Str alongside mac, sign and timestamp, with version defaulting
 * when omitted.
 */
package com.ixdavo.cloud.network.entity.request

data class ImageUploadRequest(
    val base64Str: String,
    val mac: String,
    val sign: String,
    val timestamp: String,
    val version: String = "1.0.0"
)
