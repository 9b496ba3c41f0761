package com.ixdavo.cloud.network.base

/**
 * Error code and message that AppException(Error, Throwable) takes for failures that carry no
 * server code (see ExceptionHandle).
 */
enum class Error(private val code: Int, private val msg: String) {
    UNKNOWN(1000, "请求失败，请稍后再试"),
    PARSE_ERROR(1001, "解析错误，请稍后再试"),
    NETWORK_ERROR(1002, "网络连接错误，请稍后重试"),
    SSL_ERROR(1004, "证书出错，请稍后再试"),
    TIMEOUT_ERROR(1006, "网络连接超时，请稍后重试");

    fun getKey(): Int = code

    fun getValue(): String = msg
}
