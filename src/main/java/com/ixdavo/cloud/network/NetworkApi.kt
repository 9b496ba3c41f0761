/*
 * Configures the OkHttp client and Retrofit builder that BaseNetworkApi uses to create API
 * interfaces. The shared INSTANCE creates apiService once, through getApi with MqttConf.apiDomain.
 * The client logs full bodies, uses 30-second timeouts, and takes its socket factory, trust
 * manager and hostname verifier from NoSSLSocketUtil. RetrofitUrlManager wraps the builder so that
 * base URLs can be switched per request.
 */
package com.ixdavo.cloud.network

import com.ixdavo.cloud.entity.MqttConf
import com.ixdavo.cloud.network.base.BaseNetworkApi
import com.ixdavo.cloud.utils.http.NoSSLSocketUtil
import com.google.gson.GsonBuilder
import java.util.concurrent.TimeUnit
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager
import kotlin.LazyThreadSafetyMode
import me.jessyan.retrofiturlmanager.RetrofitUrlManager
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * @description: 配置OkHttp及Retrofit
 */

class NetworkApi : BaseNetworkApi() {

    override fun setHttpClientBuilder(builder: OkHttpClient.Builder): OkHttpClient.Builder {
        val loggingInterceptor = HttpLoggingInterceptor().apply {
            // BODY logs headers and full request and response bodies, including the base64 image
            // and sign parts sent by imageUpload.
            this.level = HttpLoggingInterceptor.Level.BODY
        }
        builder.addInterceptor(loggingInterceptor)
        // The constants are in milliseconds: 30000 ms gives 30 seconds each for connect, read and
        // write.
        builder.connectTimeout(connTimeout.toLong(), TimeUnit.MILLISECONDS)
        builder.readTimeout(readTimeout.toLong(), TimeUnit.MILLISECONDS)
        builder.writeTimeout(writeTime.toLong(), TimeUnit.MILLISECONDS)
        // OkHttp takes the factory and its matching trust manager as a pair, so both come from
        // NoSSLSocketUtil.
        builder.sslSocketFactory(sslSocketFactory, x509TrustManager)
        builder.hostnameVerifier(hostnameVerifier)
        // ApiService requests carry "Domain-Name: cloudUrl"; the manager puts MqttConf.apiDomain there.
        return RetrofitUrlManager.getInstance().with(builder)
    }


    override fun setRetrofitBuilder(builder: Retrofit.Builder): Retrofit.Builder {
        // The only converter is Gson with default settings, so responses are parsed from JSON into
        // the ApiResponse types.
        builder.addConverterFactory(GsonConverterFactory.create(GsonBuilder().create()))
        return builder


    }

    companion object {

        val INSTANCE: NetworkApi by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { NetworkApi() }

        /**
         * Created once when the companion is initialised, and shared by every client this class
         * configures.
         */
        private val sslSocketFactory = NoSSLSocketUtil.createTLSSocketFactory()

        private val x509TrustManager = NoSSLSocketUtil.x509TrustManager()

        private val hostnameVerifier = NoSSLSocketUtil.getHostnameVerifier()

        private const val connTimeout: Int = 30000

        private const val readTimeout: Int = 30000

        private const val writeTime: Int = 30000


    }
}

/**
 * 网络请求实例
 */
internal val apiService: ApiService by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
    // Built on first access, so MqttConf.apiDomain must already be set by then.
    NetworkApi.INSTANCE.getApi(ApiService::class.java,MqttConf.apiDomain)
}
