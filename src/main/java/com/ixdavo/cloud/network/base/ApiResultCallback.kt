/*
 * Receives a request's outcome: decoded data, or an AppException on failure.
 */
package com.ixdavo.cloud.network.base

interface ApiResultCallback<T> {
    /**
     * 请求成功回调
     *
     */
    fun onSuccess(data: T)

    /**
     * 请求错误回调
     *
     */
    fun onError(appException: AppException)
}
