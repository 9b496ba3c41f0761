/*
 * Pairs an integer sip value with a url string.
 */
package com.ixdavo.talkhelper

data class ConciergeResult(
    var sip: Int,
    var url: String,
)
