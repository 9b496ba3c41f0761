/*
 * Mutable door device record with ID, MAC and name, plus a SIP account that defaults to null.
 */
package com.ixdavo.cloud.entity.mqtt

data class DoorSipItemAS(
    /**
     * device_id
     */
    var device_id: String,
    var mac_address: String,
    var name: String,
    /**
     * sip account
     */
    var sip_account: String? = null,
)
