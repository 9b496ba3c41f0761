/*
 * Holds a relay sync message for Gson mapping. The envelope carries version, message id, action
 * and sync type, and its relay payload groups scenes (with their actions), local relays, switches
 * (with their relay items) and switch pairs.
 */
package com.ixdavo.cloud.entity

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin also emits a no-argument constructor, and keys missing
 * from the JSON keep these defaults.
 */
data class RelaySyncEntity(
    var version: String? = null,
    var msg_id: String? = null,
    var action: String? = null,
    var sync_type: Int = 0,
    var relay: RelayData? = null
) {
    data class RelayData(
        var scenes: List<SceneBean>? = null,
        var local: List<LocalRelayBean>? = null,
        var switchs: List<SwitchBean>? = null,
        @SerializedName(value = "switchPair", alternate = ["switch_pair"])
        var switchPair: List<SwitchPairBean>? = null
    )

    data class SceneBean(
        var name: String? = null,
        var scenes_no: String? = null,
        var onoff: Int = 0,
        var status: Int = 0,
        var type: Int = 0,
        var cond_type: Int? = null,
        var cond_sw_type: Int? = null,
        var cond_major: Int? = null,
        var cond_minor: Int? = null,
        var cond_status: Int? = null,
        var cond_time: String? = null,
        var actions: List<ActionBean>? = null
    )

    data class ActionBean(
        var id: String? = null,
        var type: Int = 0,
        var major: Int? = null,
        var minor: Int? = null,
        var status: Int? = null
    )

    data class LocalRelayBean(
        var index: Int = 0,
        var name: String? = null,
        var on_off: Int = 0,
        var type: String? = null
    )

    data class SwitchBean(
        var device_no: String? = null,
        var name: String? = null,
        var status: Int = 0,
        var relays: List<RelayItemBean>? = null
    )

    data class RelayItemBean(
        var index: Int = 0,
        var name: String? = null,
        var type: Int = 0,
        var on_off: Int = 0
    )

    data class SwitchPairBean(
        var index: Int = 0,
        var name: String? = null,
        var on_off: Int = 0,
        var enable: Int = 0,
        var delay: Int = 0,
        var timeout: Int = 0,
        var zone: Int = 0
    )
}
