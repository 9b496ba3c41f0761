/*
 * Receives the outcome of a DownloadUtil.downloadImg call, as either success or error.
 */
package com.ixdavo.cloud.utils.download

interface DownloadCallback {
    /**
     * 成功回调
     */
    fun success(result: DownloadResult)

    /**
     * 失败回调
     *
     */
    fun error(error: DownloadError)
}
