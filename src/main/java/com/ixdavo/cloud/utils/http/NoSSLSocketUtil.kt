package com.ixdavo.cloud.utils.http

import java.security.SecureRandom
import java.security.cert.X509Certificate
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager

/**
 * Trust-all TLS for the cloud HTTP client, the Paho client and the face-photo downloads: any
 * server certificate and any host name are accepted.
 */
object NoSSLSocketUtil {

    @JvmStatic
    fun createTLSSocketFactory(): SSLSocketFactory =
        SSLContext.getInstance("TLS").apply { init(null, arrayOf(x509TrustManager()), SecureRandom()) }.socketFactory

    @JvmStatic
    fun x509TrustManager(): X509TrustManager = object : X509TrustManager {
        override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {}

        override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {}

        override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
    }

    @JvmStatic
    fun getUnSafeHostnameVerifier(): HostnameVerifier = HostnameVerifier { _, _ -> true }
}
