/*
 * Failure details passed to DownloadCallback.error, with the exception or warning text in message.
 */
package com.ixdavo.cloud.utils.download

data class DownloadError(
    var downUrl: String = "",
    var savePath: String = "",
    var userId: String = "",
    var message: String = ""
)
