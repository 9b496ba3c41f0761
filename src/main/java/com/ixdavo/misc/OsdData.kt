/*
 * Bundles the data for one on-screen display entry.
 */
package com.ixdavo.misc

data class OsdData(
    var url: String,
    var faceId: Int,
    var sim: Int,
    var uid: Int,
    var name: String,
    var pic: String
) {
    /**
     * Both face lookups run once, at construction, and are null when faceId has no match.
     */
    val faceData = if (SysFace.getDataByFaceId(faceId) !=
        null
    ) SysFace.getDataByFaceId(faceId) else null
    val faceeData =
        if (SysFacee.getDataById(faceId) != null) SysFacee.getDataById(faceId) else null
}
