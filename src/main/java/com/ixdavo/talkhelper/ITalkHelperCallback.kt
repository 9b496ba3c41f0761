/*
 * Supplies the settings and lookups the call logic reads: forward and concierge targets by id,
 * talk and ringing times, proxy addresses, SIP enable and success states, and modes.
 */
package com.ixdavo.talkhelper

interface ITalkHelperCallback {
    fun getSysForwardSip(id: String): Int
    fun getSysForwardList(id: String): List<String>
    fun getCloudSipList(id: String): List<String>
    fun getSysConciergeList(): List<ConciergeResult>
    fun getSysConciergeSip(): String
    fun getSysConciergeSipList(): List<String>
    fun getTalkTime(): Long
    fun getRingingTime(): Long
    fun getTalkServer(): String
    fun getForwardMode(): Int
    val sipProxy: String
    val sip2Proxy: String
    fun getConciergeMode(): Int
    fun isSipEnable(): Boolean
    fun isSipSuccess(): Boolean
    fun isSip2Enable(): Boolean
    fun isSip2Success(): Boolean
    val isUpdateDeviceInfo: Boolean
    fun getCloudEnable(): Boolean
    fun getCMSEnable(): Boolean
    fun getDialMode(): Int
    fun to(url: String, body: String?)
    /**
     * Defaults to an empty header, so implementers need not override it.
     */
    fun getRelayInfoHeader() = ""
    /**
     * Does nothing by default; name may be left out and is then empty.
     */
    fun callIn(host: String, ip: String, name: String = "") {}
}
