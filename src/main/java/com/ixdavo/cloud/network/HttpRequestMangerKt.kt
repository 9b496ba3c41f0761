@file:JvmName("HttpRequestMangerKt")

package com.ixdavo.cloud.network

import kotlin.LazyThreadSafetyMode

/**
 * @description : 协程请求
 */
val httpRequestCoroutine: HttpRequestManger by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {HttpRequestManger()}
