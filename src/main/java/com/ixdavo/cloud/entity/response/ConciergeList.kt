/*
 * Pairs a call group with a SIP account; both are nullable and default to an empty string when
 * omitted.
 */
package com.ixdavo.cloud.entity.response

data class ConciergeList(
    val call_group : String?="",
    val sip_account : String?=""
)
