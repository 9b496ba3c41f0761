/*
 * Holds one device's settings, including network addressing, SIP accounts, time zone and daylight
 * saving, relays and dry contacts, as a single immutable record apart from one mutable field.
 */
package com.ixdavo.cloud.entity.response

/**
 * As a data class, equality, hashing, copy and toString cover every constructor property;
 * encryption_key is the only var. The defaults of -1 and empty strings apply only when an argument
 * is omitted, while an explicit null is still stored as null.
 */
data class DeviceDetailEntity(
    val action: String,
    val allowed_edit: Boolean,
    val api_domain: String,
    val call_group: String,
    val clear_error: Boolean,
    val command: String,
    val delivery_enable: Int,
    val device_id: String,
    val device_index: String,
    val dns: String,
    val dry_contact_list: List<DryContact>,
    val dst_enable: Int,
    val dst_setting: DstSetting,
    val elevator_floor_configure: Int,
    val file_upload_api_url: String,
    val gateway: String,
    val ip: String,
    val mac_address: String,
    val main_auxiliary: String,
    val msg_id: String,
    var encryption_key: String? ="",
    val name: String,
    val net_type: Int,
    val project_id: String,
    val project_building_structure: Int? =-1,
    val project_sip_account: String? ="",
    val project_sip_account_list: List<ConciergeList?>?,
    val project_topic: String,
    val relay_list: List<Relay>,
    val secret: String,
    val sip_account: String? ="",
    val sip_domain: String,
    val sip_password: String,
    val sip_server_enable: Boolean,
    val sip_transport: String,
    val subnet_mask: String,
    val switching_region: String,
    val sync_code: String,
    val time_zone: String,
    val time_zone_id: String,
    val topic_prefix: String,
    val type: String,
    val version: String,
    val bridge_sip_account: String,
    val bridge_sip_password: String

)
