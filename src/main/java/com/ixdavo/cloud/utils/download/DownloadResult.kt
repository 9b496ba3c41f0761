/*
 * Success details passed to DownloadCallback.success; savePath is empty when the task has no
 * filename.
 */
package com.ixdavo.cloud.utils.download

data class DownloadResult(
    var downUrl: String = "",
    var savePath: String = "",
    var userId: String = ""
)
