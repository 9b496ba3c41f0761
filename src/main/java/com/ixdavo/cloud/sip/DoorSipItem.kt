/*
 * Mutable record of a door device, with an optional SIP account that defaults to null.
 */
package com.ixdavo.cloud.sip

data class DoorSipItem(var deviceId: String,
                       var mac: String,
                       var name: String,
                       var sipAccount: String? = null)
