/*
 * Describes a failed request by code, message and log, built either from server values or from an
 * Error entry and its cause.
 */
package com.ixdavo.cloud.network.base

/**
 * 网络错误异常类
 *
 */
class AppException : Exception {
    var errCode: Int //错误码
    var errorMsg: String  //错误消息
    var errorLog: String? //错误日志
    var throwable: Throwable? = null

    constructor(errCode: Int, error: String?, errorLog: String? = "", throwable: Throwable? = null) : super(error) {
        this.errorMsg = error ?: "请求失败，请稍后再试"
        this.errCode = errCode
        // A null log falls back to errorMsg, while the empty-string default stays empty.
        this.errorLog = errorLog ?: errorMsg
        this.throwable = throwable
    }

    constructor(error: Error, e: Throwable?) {
        errCode = error.getKey()
        errorMsg = error.getValue()
        errorLog = e?.message
        this.throwable = e
    }
}
