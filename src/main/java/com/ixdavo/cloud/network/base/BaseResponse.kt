/*
 * Abstracts a server reply so executeResponse can test isSuccess and unwrap responseData
 * generically.
 */
package com.ixdavo.cloud.network.base

abstract class BaseResponse<T> {
    abstract val isSuccess: Boolean
    abstract val responseCode: Int
    abstract val responseData: T
    abstract val responseMsg: String?
    override fun toString(): String {
        return super.toString()
    }
}
