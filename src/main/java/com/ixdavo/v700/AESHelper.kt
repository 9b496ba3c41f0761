/*
 * Decrypts hex-encoded AES-CBC ciphertext using key and IV bytes taken straight from the given
 * strings, and converts hex text into bytes or characters. decrypt pads odd-length hex, converts
 * it with hexToBytes, runs the cipher, and turns any failure into an empty string.
 */
package com.ixdavo.v700

import com.ixdavo.base.utils.LogUtil
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object AESHelper {
    private const val TRANSFORMATION = "AES/CBC/PKCS5Padding"
    private const val ALGORITHM = "AES"

    fun decrypt(encryptedText: String, key: String,iv: String): String {
        LogUtil.d("AESHelper", "AES解密encryptedText: $encryptedText")
        try {
            // Odd-length hex gets a leading zero so every chunk has two digits, e.g. "abc" becomes
            // "0abc", giving bytes 0x0a and 0xbc.
            val original = if (encryptedText.length % 2 != 0) {
                "0$encryptedText"
            } else {
                encryptedText
            }
            val encryptedData = hexToBytes(original)
            // 创建密钥
            val secretKeySpec = SecretKeySpec(key.toByteArray(), ALGORITHM)
            // 创建IV参数
            val ivParameterSpec = IvParameterSpec(iv.toByteArray())
            val cipher = Cipher.getInstance(TRANSFORMATION)
            // The key must be 16, 24 or 32 bytes and the IV 16 bytes, otherwise init throws and
            // the catch below returns "".
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec)
            val decryptedBytes = cipher.doFinal(encryptedData)

            return String(decryptedBytes)
        } catch (e: Exception) {
            LogUtil.d("AESHelper", "AES解密失败: ${e.message}")
            return ""
        }
    }
    /**
     * 将十六进制字符串转换为字节数组
     */
    fun hexToBytes(hex: String): ByteArray {
        // Callers must pass even-length hex, because an odd string leaves a final one-digit chunk.
        return hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
    }

    /**
     * 将十六进制字符串转换为字符串
     */
    fun hexToString(hex: String): String {
        val original = if (hex.length % 2 != 0) {
            "0$hex"
        } else {
            hex
        }

        val sb = StringBuilder()
        for (i in original.indices step 2) {
            val hexByte = original.substring(i, i + 2)
            // Each byte value becomes the char with that code, not UTF-8 decoding, so "4142" gives
            // "AB".
            sb.append(hexByte.toInt(16).toChar())
        }
        return sb.toString()
    }
}
