/*
 * Describes one face picture to download, with its checksum and target path.
 */
package com.ixdavo.model.person.face

data class DownloadFacePicItem(
    var userId: String = "",
    var faceId: Int = -1,
    var facePath: String = "",
    var faceMd5: String = "",
    var downloadPath: String = ""
)
