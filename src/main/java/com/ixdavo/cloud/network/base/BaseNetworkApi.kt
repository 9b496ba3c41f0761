package com.ixdavo.cloud.network.base

import okhttp3.OkHttpClient
import retrofit2.Retrofit

/**
 * Builds one OkHttpClient from the subclass's setHttpClientBuilder and a Retrofit per getApi call
 * from its setRetrofitBuilder.
 */
abstract class BaseNetworkApi {

    private val okHttpClient: OkHttpClient by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        setHttpClientBuilder(OkHttpClient.Builder()).build()
    }

    abstract fun setHttpClientBuilder(builder: OkHttpClient.Builder): OkHttpClient.Builder

    abstract fun setRetrofitBuilder(builder: Retrofit.Builder): Retrofit.Builder

    /**
     * Retrofit refuses an empty base URL, and the cloud API domain stays empty until the cloud
     * sends it; requests tagged with a Domain-Name header get their host from RetrofitUrlManager.
     */
    fun <T> getApi(cls: Class<T>, baseUrl: String): T {
        val builder = Retrofit.Builder()
            .baseUrl(baseUrl.ifEmpty { "http://localhost/" })
            .client(okHttpClient)
        return setRetrofitBuilder(builder).build().create(cls)
    }
}
