/*
 * Holds a QR code string with its type and validSeconds; all three fields are mutable.
 */
package com.ixdavo.cloud.network.entity.response

data class GenerateQrCodeResponse(
    var type: Int,
    var qrCode: String,
    var validSeconds: Int
)
