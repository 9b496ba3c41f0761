/*
 * Holds a nullable call group and SIP account, each defaulting to an empty string.
 */
package com.ixdavo.cloud.network.entity.response

data class ConciergeListHttp(
    val callGroup: String? = "",
    val sipAccount: String? = ""
)
