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
            // values. Commas in the text fields become ';', as repeatDate's do, so each stays in one column.
            val csv = { text: String? -> text?.replace(",", ";") }
            val str = "${userId},${csv(buildingName)},${csv(unitName)},${csv(roomName)},${csv(fullName)},${csv(visitorId)},${csv(action)},${startTime},${endTime},${csv(type)},${num},${repeatMode},${csv(repeatDate)},${csv(pinCode)},${trxId},${relayStr}\n"
            val byteArray = str.toByteArray(Charsets.UTF_8)
            return byteArray
        }
}
