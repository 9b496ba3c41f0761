/*
 * Groups message fields with bind and vhost ports, access credentials, token, domain, server
 * address and connect_time; all properties are mutable vars.
 */
package com.ixdavo.cloud.entity.response

data class FrpEntity(
    var version: String,
    var msg_id: String,
    var action: String,
    var bind_port: String,
    var vhost_http_port: String,
    var access_user: String,
    var access_pwd: String,
    var token: String,
    var domain: String,
    var server_addr: String,
    var connect_time: Int,
    var frp_log_id: String,
    var mac_address: String
)
