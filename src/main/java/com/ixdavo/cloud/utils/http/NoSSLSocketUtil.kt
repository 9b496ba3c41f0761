package com.ixdavo.cloud.utils.http

import java.security.KeyStore
import java.security.SecureRandom
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.internal.tls.OkHostnameVerifier

/**
 * TLS for the cloud HTTP client, the Paho client and the face-photo downloads: server
 * certificates are checked with the platform's trusted CAs and host names as OkHttp checks them.
 */
object NoSSLSocketUtil {

    @JvmStatic
    fun createTLSSocketFactory(): SSLSocketFactory =
        SSLContext.getInstance("TLS").apply { init(null, arrayOf(x509TrustManager()), SecureRandom()) }.socketFactory

    @JvmStatic
    fun x509TrustManager(): X509TrustManager =
        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            .apply { init(null as KeyStore?) }
            .trustManagers.filterIsInstance<X509TrustManager>().first()

    @JvmStatic
    fun getHostnameVerifier(): HostnameVerifier = OkHostnameVerifier
}
