/*
 * Maps any throwable from a request to an AppException by its type. Network, parse, SSL and
 * timeout errors get their Error entry, an existing AppException passes through, and everything
 * else is UNKNOWN.
 */
package com.ixdavo.cloud.network.base

import android.net.ParseException
import com.google.gson.JsonParseException
import com.google.gson.stream.MalformedJsonException
import java.net.ConnectException
import org.apache.http.conn.ConnectTimeoutException
import org.json.JSONException
import retrofit2.HttpException

object ExceptionHandle {
    fun handleException(e: Throwable?): AppException {
        return when (e) {
            null-> {
                // A null throwable yields UNKNOWN, with a null errorLog and a null throwable.
                AppException(Error.UNKNOWN,e)
            }
            is HttpException -> {
                AppException(Error.NETWORK_ERROR,e )
            }
            is JsonParseException, is JSONException, is ParseException, is MalformedJsonException -> {
                AppException(Error.PARSE_ERROR,e )
            }
            is ConnectException -> {
                AppException(Error.NETWORK_ERROR,e )
            }
            is javax.net.ssl.SSLException -> {//SSL证书不对
                AppException(Error.SSL_ERROR,e )
            }
            is ConnectTimeoutException -> {
                AppException(Error.TIMEOUT_ERROR,e )
            }
            is java.net.SocketTimeoutException -> {
                AppException(Error.TIMEOUT_ERROR,e )
            }
            is java.net.UnknownHostException -> {
                // Unresolved host names are reported with TIMEOUT_ERROR, like the two timeout
                // types above.
                AppException(Error.TIMEOUT_ERROR,e )
            }
            is AppException -> {
                // Returned unchanged, so server errors thrown by executeResponse keep their code
                // and message.
                e
            }
            else -> {
                AppException(Error.UNKNOWN,e )
            }
        }
    }
}
