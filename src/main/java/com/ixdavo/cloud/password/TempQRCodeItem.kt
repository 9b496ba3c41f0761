package com.ixdavo.cloud.password

data class TempQRCodeItem(
    var userId: Long,
    var buildingName: String?,
    var unitName: String?,
    var roomName: String?,
    var fullName: String,
    var visitorId: String,
    var action: String?,
    var startTime: Long,
    var endTime: Long,
    var type: String?,
    var num: Int,
    var repeatMode: Int,
    var repeatDate: String?,
    var pinCode: String,
    var trxId: Long,
    var relayList: IntArray,
    var initCvsBytes: Boolean = false,
) {

    // One CSV line: fields separated by commas, relays joined with semicolons.
    val cvsBytes: ByteArray
        get() {
            // Relays [1, 2] give "1;2"; an empty list leaves the last field empty.
            val relayStr = relayList.joinToString(";")
            // Null fields appear as the text "null", and each read rebuilds the line from current
            // values.
            val str = "${userId},${buildingName},${unitName},${roomName},${fullName},${visitorId},${action},${startTime},${endTime},${type},${num},${repeatMode},${repeatDate},${pinCode},${trxId},${relayStr}\n"
            val byteArray = str.toByteArray(Charsets.UTF_8)
            return byteArray
        }
}
