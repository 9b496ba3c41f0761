/*
 * Data class for a relay sync response message. It defaults action to "RELAY_SYNC_RESP" and reads
 * the local MAC address when each instance is built. The relay payload reuses the bean types
 * nested in RelaySyncEntity.
 */
package com.ixdavo.cloud.entity

import com.ixdavo.cloud.utils.CommonUtils

data class RelaySyncResponseEntity(
    var version: String? = null,
    var code: String? = null,
    var msg: String? = null,
    var action: String = "RELAY_SYNC_RESP",
    var msg_id: String? = null,
    var mac_address: String = CommonUtils.getLocalMac(),
    var relay: RelayResponseData? = null,
) {
    /**
     * Every list is nullable and defaults to null, so a category that is absent stays distinct
     * from one sent as empty.
     */
    data class RelayResponseData(
        var local: MutableList<RelaySyncEntity.LocalRelayBean>? = null,
        var switchs: MutableList<RelaySyncEntity.SwitchBean>? = null,
        var scenes: MutableList<RelaySyncEntity.SceneBean>? = null,
        var switchPair: MutableList<RelaySyncEntity.SwitchPairBean>? = null,
    )
}
