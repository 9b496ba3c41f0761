/*
 * Holds an integer type plus the host and ip that TalkLogUtil joins into a SIP address.
 */
package com.ixdavo.talkLog

data class TalkLog(
    var type: Int = 0,
    var host: String = "",
    var ip: String = "",
)
