package com.ixdavo.cloud.network

import com.ixdavo.cloud.network.base.BaseResponse

data class ApiResponse<T>(
    val code: Int,
    val msg: String,
    val data: T
) : BaseResponse<T>() {

    /**
     * Success means code is exactly 0. Any other value, positive or negative, counts as failure.
     */
    override fun isSuccess(): Boolean {
        return code == 0
    }

    override fun getResponseCode(): Int {
        return code
    }

    override fun getResponseMsg(): String {
        return msg
    }

    override fun getResponseData(): T {
        return data
    }
}
