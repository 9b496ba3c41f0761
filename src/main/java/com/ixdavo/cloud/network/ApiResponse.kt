/*
 * Wraps the server's code, msg and data envelope and exposes it through the BaseResponse
 * properties.
 */
package com.ixdavo.cloud.network

import com.ixdavo.cloud.network.base.BaseResponse

data class ApiResponse<T>(
    val code: Int,
    val msg: String,
    val data: T
) : BaseResponse<T>() {

    /**
     * Only code 0 counts as success; for example, code 0 gives true and code 401 gives false.
     */
    override val isSuccess: Boolean get() {
        return code == 0
    }

    override val responseCode: Int get() {
        return code
    }

    override val responseMsg: String get() {
        return msg
    }

    override val responseData: T get() {
        return data
    }
}
