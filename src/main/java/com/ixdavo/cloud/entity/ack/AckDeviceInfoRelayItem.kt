/*
 * Holds one relay's number, name, status, dtmf string and unlock timings.
 */
package com.ixdavo.cloud.entity.ack

data class AckDeviceInfoRelayItem(var status: Int = 0,var relay_no: Int = 0,var relay_name: String = "",var dtmf: String = "",var unlock_delay: Int = 0,var unlock_time: Int = 0)
