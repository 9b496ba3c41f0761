/*
 * Wraps a TLS socket factory built from the given trust managers and limits every socket it hands
 * out to TLSv1.2. The init block builds the delegate once. Cipher-suite queries pass straight
 * through to it. Each createSocket overload calls the matching delegate method and runs the result
 * through enableTLSOnSocket before returning it.
 */
package com.ixdavo.cloud.utils.http

import java.io.IOException
import java.net.InetAddress
import java.net.Socket
import java.security.SecureRandom
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager

class TLSSocketFactory(tm: Array<TrustManager?>?) : SSLSocketFactory() {    // TLS 1.2 only

    private val delegate: SSLSocketFactory

    init {
        val context = SSLContext.getInstance("TLS")
        // The null key-manager argument means no client certificate is offered. The supplied trust
        // managers decide which server certificates are accepted, and a null tm makes the context
        // use the installed default ones.
        context.init(null, tm, SecureRandom())
        delegate = context.socketFactory
    }

    override fun getDefaultCipherSuites(): Array<String> {
        return delegate.defaultCipherSuites
    }

    override fun getSupportedCipherSuites(): Array<String> {
        return delegate.supportedCipherSuites
    }

    @Throws(IOException::class)
    override fun createSocket(): Socket {
        return enableTLSOnSocket(delegate.createSocket())
    }

    @Throws(IOException::class)
    override fun createSocket(s: Socket, host: String, port: Int, autoClose: Boolean): Socket {
        return enableTLSOnSocket(delegate.createSocket(s, host, port, autoClose))
    }

    @Throws(IOException::class)
    override fun createSocket(host: String, port: Int): Socket {
        return enableTLSOnSocket(delegate.createSocket(host, port))
    }

    @Throws(IOException::class)
    override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int): Socket {
        return enableTLSOnSocket(delegate.createSocket(host, port, localHost, localPort))
    }

    @Throws(IOException::class)
    override fun createSocket(host: InetAddress, port: Int): Socket {
        return enableTLSOnSocket(delegate.createSocket(host, port))
    }

    @Throws(IOException::class)
    override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int): Socket {
        return enableTLSOnSocket(delegate.createSocket(address, port, localAddress, localPort))
    }

    /**
     * Only SSLSocket instances are changed; any other Socket is returned as is. Setting
     * enabledProtocols replaces the whole list, so every other protocol version is off even where
     * the platform supports it.
     */
    private fun enableTLSOnSocket(socket: Socket): Socket {
        if (socket is SSLSocket) {
            socket.enabledProtocols = arrayOf("TLSv1.2")
        }
        return socket
    }
}
