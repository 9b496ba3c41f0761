/*
 * Describes one forward target: a direct url, an integer type matching the TYPE_ constants, and
 * optional cloud app and phone URL lists.
 */
package com.ixdavo.talkhelper

data class ForwardItem(
    var url: String,
    var type: Int,
    var repeat: Int = 0,
    var id: String = "",
    var jpeg: Boolean = false,
    var cloudAppUrls: List<String>? = null,
    var cloudPhoneUrls: List<String>? = null,
) {
    companion object {
        const val TYPE_ROOM = 0
        const val TYPE_IP = 1
        const val TYPE_SIP = 2
        const val TYPE_LANDLINE = 3
    }

    /**
     * The item is callable when url is non-empty or either cloud list has entries; a null list
     * counts as empty.
     */
    fun hasCallUrl() = hasUrl() || hasCloudAPPorPhone()

    fun hasUrl() = url.isNotEmpty()

    fun hasCloudAPPorPhone() = hasCloudApp() || hasCloudPhone()

    fun hasCloudApp() = !cloudAppUrls.isNullOrEmpty()

    fun hasCloudPhone() = !cloudPhoneUrls.isNullOrEmpty()
}
