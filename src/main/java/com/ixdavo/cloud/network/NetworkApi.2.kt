package com.ixdavo.cloud.network

import com.ixdavo.cloud.entity.MqttConf
import kotlin.LazyThreadSafetyMode

/**
 * 网络请求实例
 */
internal val apiService: ApiService by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
    // Built on first access, so MqttConf.apiDomain must already be set by then.
    NetworkApi.INSTANCE.getApi(ApiService::class.java,MqttConf.apiDomain)
}
