package com.ixdavo.base.utils

object Util {
    /**
     * 校验ip是否合法有效
     */
    fun isCorrectIp(ipString: String): Boolean {
        // Regex to check for IP address pattern
        val regex = "\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}"

        // Matching the IP address with the Regex
        val matches = ipString.matches(Regex(regex))

        if (!matches) {
            return false
        }

        // Split and check if IP values are between 0 and 255
        val ipArray = ipString.split(".").toTypedArray()
        for (ip in ipArray) {
            // Each part has 1 to 3 digits, so toInt cannot overflow; the range check rejects parts
            // such as 256.
            val value = ip.toInt()
            if (value < 0 || value > 255) {
                return false
            }
        }

        return true
    }

    fun isValidSipUri(uri: String): Boolean {
        // A port fails: "sip:100@host:5060" is rejected since ':' is outside the host class.
        val sipUriPattern = Regex("^sip:([a-zA-Z0-9._%+-]+)@([a-zA-Z0-9.-]+)$")
        return sipUriPattern.matches(uri)
    }
    // 缺少sip头时补充sip头
    fun appendSip(url: String): String {
        return if (url.startsWith("sip:")) url
        else "sip:$url"
    }
}
