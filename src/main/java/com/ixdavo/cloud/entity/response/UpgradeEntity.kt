/*
 * Carries upgrade details, with lists of descriptions and file URLs.
 */
package com.ixdavo.cloud.entity.response

/**
 * Both lists are declared as ArrayList, so their contents stay mutable after construction.
 */
data class UpgradeEntity(
    val action: String,
    val desc: ArrayList<DescEntity>,
    val device_type: String,
    val mac_address: String,
    val models: String,
    val msg_id: String,
    val upgrade_id: String,
    val upgrade_version: String,
    val version: String,
    val file_url: ArrayList<FileUrlEntity>
)
