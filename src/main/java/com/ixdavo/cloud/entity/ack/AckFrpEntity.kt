/*
 * Holds an FRP response payload, with every field defaulting to an empty string except version and
 * action.
 */
package com.ixdavo.cloud.entity.ack

data class AckFrpEntity(
    var version: String = "1.0.0",
    var msg_id: String = "",
    var action: String = "FRP_INFO_SEND_RESP",
    var mac_address: String = "",
    var frp_log_id: String = "",
    var status: String = "",
    var reason: String = "",
)
