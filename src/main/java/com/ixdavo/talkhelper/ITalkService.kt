/*
 * Handlers for talk and SIP events, each given its payload as a raw string body.
 */
package com.ixdavo.talkhelper

interface ITalkService {
    fun onTalkStart(body: String)
    fun onTalkStop(body: String)
    fun onTalkHost2Id(body: String)
    fun onTalkPlay(body: String)
    fun onSipRinging(body: String)
    fun onSipQuery(body: String)
    fun onSipResult(body: String)
}
