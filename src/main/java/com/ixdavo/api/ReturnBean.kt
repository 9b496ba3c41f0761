/*
 * Generic response envelope of code, message, timestamp and nullable payload; being a data class,
 * it gets equality and copy over all four.
 */
package com.ixdavo.api

data class ReturnBean<T>(
    var code: Int,
    var message: String,
    var timestamp: Long,
    var data: T? = null
)
