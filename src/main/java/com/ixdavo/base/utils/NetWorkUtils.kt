/*
 * Provides IPv4 helpers: same-subnet matching, dotted-quad validation, a contiguous-mask check and
 * a connectivity probe that runs the system ping command.
 */
package com.ixdavo.base.utils

import java.net.InetAddress
import java.net.UnknownHostException

object NetWorkUtils {
    private const val TAG = "NetWorkUtils"
    fun ipMatch(ip: String, mask: String, gateway: String): Boolean {
        try {
            // A hostname here triggers a DNS lookup. If any name cannot be resolved, the result
            // is false.
            val _ip = InetAddress.getByName(ip).address
            val _mask = InetAddress.getByName(mask).address
            val _gateway = InetAddress.getByName(gateway).address
            // Only the first four bytes are compared.
            for (i in 0..3) {
                _ip[i] = (_ip[i].toInt() and _mask[i].toInt()).toByte()
                _gateway[i] = (_gateway[i].toInt() and _mask[i].toInt()).toByte()
                if (_ip[i] != _gateway[i]) {
                    LogUtil.d(TAG, "ipMatch ip=$ip mask=$mask gateway=$gateway false")
                    return false
                }
            }
        } catch (ignored: UnknownHostException) {
            LogUtil.d(TAG, "ipMatch ip=$ip mask=$mask gateway=$gateway false")
            return false
        }
        LogUtil.d(TAG, "ipMatch ip=$ip mask=$mask gateway=$gateway true")
        return true
    }

    fun ipValidateIpAddress (addr: String): Boolean {
        val REGX_IP =
            "((25[0-5]|2[0-4]\\d|1\\d{2}|[1-9]\\d|\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d{2}|[1-9]\\d|\\d)"
       return  if (!Regex(REGX_IP).matches(addr)) {
            LogUtil.d("NetWorkUtils", "ip=$addr false")
            false
        }else{
            true
       }
    }

    fun isValidMask(mask: String): Boolean {
        if (!ipValidateIpAddress(mask)) {
            return false
        }
        // Validation above guarantees exactly four numeric parts in the range 0 to 255.
        val maskParts = mask.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }
            .toTypedArray()
        val binaryMask = StringBuilder()
        for (part in maskParts) {
            val decimal = part.toInt()
            // Pads to 8 bits, e.g. 240 becomes "11110000", so the concatenated mask is 32
            // characters long.
            var binary = Integer.toBinaryString(decimal)
            while (binary.length < 8) {
                binary = "0$binary"
            }
            binaryMask.append(binary)
        }
        val binaryMaskString = binaryMask.toString()
        var isValidMask = true
        var isFirstZeroFound = true

        // A valid mask has all its 1 bits before any 0 bit
        for (c in binaryMaskString) {
            if (c == '1') {
                if (!isFirstZeroFound) {
                    isValidMask = false
                    break
                }
            } else {
                isFirstZeroFound = false
            }
        }
        if (isValidMask) {
            LogUtil.d("NetWorkUtils", "$mask" + "是正确的子网掩码")
        } else {
            LogUtil.d("NetWorkUtils", "$mask" + "不是正确的子网掩码")
        }
        return isValidMask
    }

    fun isNetPingUsable(): Boolean{
        val runtime = Runtime.getRuntime()
        try {
            val proc = runtime.exec("ping -c 3 www.baidu.com")
            // Blocks the calling thread until ping exits; destroy runs even if waiting is
            // interrupted.
            val ret = try { proc.waitFor() } finally { proc.destroy() }
            // Exit status 0 means ping received at least one reply; any exception also yields
            // false.
            return if (ret == 0) {
                true
            } else {
                false
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }
}
