/*
 * Receives call progress events, keyed by host and ip or by url: display name, query, call-out
 * start, calling, ringing with its index, and talk start and end.
 */
package com.ixdavo.talkhelper

interface ITalkCallback {

    fun onDisplayName(host: String, name: String)

    fun onQuerying(id: String, isCallTogether: Boolean, needQueryNum: Int)

    fun onQueryResult(url: String, name: String)

    fun onCallOutStart(isCallTogether: Boolean, forwardList: List<ForwardItem>)

    fun onCalling(host: String, url: String)

    fun onRinging(ringIndex: Int, host: String, ip: String)

    fun onRingingEnd(host: String, ip: String)

    fun onTalking(host: String, ip: String)

    fun onTalkingEnd(host: String, ip: String)
}
