/*
 * Reports talk events (answer, failure, unlock, call, end) by sending an XML request to
 * /talk/center/to, with /msg/talk/logger as the event URL.
 */
package com.ixdavo.misc

import android.text.TextUtils
import com.ixdavo.v700.LogUtils
import com.ixdavo.v700.dmsg
import com.ixdavo.v700.dxml

object CMSLoggerHelper {
    private var TAG: String = this.javaClass.simpleName

    const val LOGGER_ANSWER = 0
    const val LOGGER_FAILED = 1
    const val LOGGER_UNLOCK = 2
    const val LOGGER_CALL = 3
    const val LOGGER_END = 4


    fun logger(mode: Int, host: String?, ip: String?) {
        val ipStr = ip ?: ""
        val hostStr = host ?: ""
        LogUtils.d(TAG, "logger:$mode host $hostStr ip $ipStr")
        val request = dmsg()
        val xml = dxml()
        xml.setText("/params/event_url", "/msg/talk/logger")
        xml.setInt("/params/mode", mode)
        // The target is host when it is non-empty, otherwise ip. An unlock event with no host is
        // dropped, and with neither value nothing is sent. For example, mode 3 with a null host
        // and a non-empty ip is sent to the ip.
        if (!TextUtils.isEmpty(hostStr)) {
            xml.setText("/params/to", hostStr)
        } else if (mode == LOGGER_UNLOCK) {
            return  // host为空时不上报开锁记录
        } else if (ipStr.isNotEmpty()) {
            xml.setText("/params/to", ipStr)
        } else {
            return
        }
        request.to("/talk/center/to", xml.toString())
    }
}
