package com.ixdavo.cloud.utils.http

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Signature of cloud requests and of cloud QR codes: lower-case hex HMAC-SHA256 of
 * data + timestamp, keyed with the secret.
 */
object SignUtil {

    @JvmStatic
    fun getSign(secret: String, data: String, timestamp: String): String {
        val mac = Mac.getInstance("HmacSHA256")
        // HMAC pads its key with zeros, so one zero byte signs as the empty key (not yet registered) does;
        // SecretKeySpec refuses an empty key.
        val key = secret.toByteArray(Charsets.UTF_8).takeIf { it.isNotEmpty() } ?: ByteArray(1)
        mac.init(SecretKeySpec(key, "HmacSHA256"))
        return mac.doFinal((data + timestamp).toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
    }
}
