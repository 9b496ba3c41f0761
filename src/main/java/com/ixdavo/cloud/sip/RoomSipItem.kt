/*
 * Holds one room's call settings and can flatten them into one comma-separated text line kept as
 * bytes in cvsBytes. changCvsBytes builds that line, either from init when initCvsBytes is true or
 * on an explicit call. Because every field is a var, later edits leave cvsBytes stale until it
 * runs again. Delivery pins ride inside the line as "pin;end" entries joined by "|", and entries
 * with a blank trimmed pin or end are dropped.
 */
package com.ixdavo.cloud.sip

import com.ixdavo.base.utils.LogUtil
import com.ixdavo.cloud.network.entity.response.DeliveryPinEntity

data class RoomSipItem(
    var id: String,
    var buildingName: String,
    var unitName: String,
    var roomName: String,
    var sipAccount: String,
    var sipDomain: String,
    var callDuration: Int,
    var callMode: Int,
    var vasStatus: Int,
    var vasEnable: Int,
    var appEnable: Int,
    var sipEnable: Int,
    var countryCode: String,//国家码
    var tels: List<String>,
    var apartmentName: String? = "", //楼栋单元门牌
    var syncPhonebook: Int = 1,//是否同步状态
    var deliveryPin: List<DeliveryPinEntity> = emptyList(), // 投递PIN
    var isLocalCall: Int,
    var initCvsBytes: Boolean = false,//初始默认false
) {
    companion object {
        private const val ENTRY_SEP = "|"
        private const val PIN_END_SEP = ";"

        fun encodeDeliveryPinCsv(pins: List<DeliveryPinEntity>): String {
            // Normalizing first keeps blank entries out, and an empty list encodes to "".
            return normalizePins(pins).joinToString(ENTRY_SEP) { "${it.pinCode}$PIN_END_SEP${it.endTime}" }
        }

        fun decodeDeliveryPinCsv(cell: String): ArrayList<DeliveryPinEntity> {
            val trimmed = cell.trim()
            if (trimmed.isEmpty()) return arrayListOf()
            // Without "|" the whole cell is one entry, so a cell like "12" with no ";" yields an
            // empty list.
            if (!trimmed.contains(ENTRY_SEP)) {
                val single = parseOneEntry(trimmed) ?: return arrayListOf()
                return arrayListOf(single)
            }
            // Example: "12;A|;B| 34 ; C " splits into three parts. ";B" has an empty pin and is
            // dropped, leaving (12, A) and (34, C).
            return trimmed
                .split(ENTRY_SEP)
                .mapNotNull { parseOneEntry(it.trim()) }
                .toCollection(ArrayList())
        }

        fun normalizePins(pins: List<DeliveryPinEntity>?): ArrayList<DeliveryPinEntity> {
            if (pins.isNullOrEmpty()) return arrayListOf()
            return pins.mapNotNull { normalizeEntry(it) }.toCollection(ArrayList())
        }

        private fun parseOneEntry(entry: String): DeliveryPinEntity? {
            if (entry.isEmpty()) return null
            // Only the first ";" splits, so "1;2;3" gives pin "1" and end "2;3".
            val idx = entry.indexOf(PIN_END_SEP)
            if (idx < 0) return null
            val pin = entry.substring(0, idx)
            val end = entry.substring(idx + PIN_END_SEP.length)
            return normalizeEntry(DeliveryPinEntity(pin, end))
        }

        private fun normalizeEntry(entity: DeliveryPinEntity): DeliveryPinEntity? {
            // A null pinCode or endTime counts as blank, and a kept entry is a new object with
            // trimmed values.
            val pin = entity.pinCode?.trim() ?: ""
            val end = entity.endTime?.trim() ?: ""
            if (pin.isEmpty() || end.isEmpty()) return null
            return DeliveryPinEntity(pin, end)
        }

        const val CALL_MODE_APP = 1
        const val CALL_MODE_PHONE = 2
        const val CALL_MODE_APP_PHONE = 3
    }

    /**
     * Must stay above the init block: Kotlin runs initializers in declaration order, so placing it
     * after would reset the bytes built there back to null.
     */
    var cvsBytes: ByteArray? = null
        get() {
            return field
        }

    init {
        LogUtil.d("RoomSipItem", "init" + initCvsBytes)
        if (initCvsBytes) changCvsBytes()
        LogUtil.d("RoomSipItem", cvsBytes?.let { String(it) })
    }

    fun changCvsBytes() {
        // Field order here sets the column order, and the line ends with a newline.
        val str = buildString {
            val _tels = tels.joinToString(";")
            append(
                "$id," +
                        "$buildingName," +
                        "$unitName," +
                        "$roomName," +
                        "$sipAccount," +
                        "$sipDomain," +
                        "$callDuration," +
                        "$callMode," +
                        "$vasStatus," +
                        "$vasEnable," +
                        "$appEnable," +
                        "$sipEnable," +
                        "$countryCode," +
                        "$_tels," +
                        "${encodeDeliveryPinCsv(deliveryPin)},"+
                        "${isLocalCall}" +
                        "\n"
            )
        }
        cvsBytes = str.toByteArray()
    }


    /**
     * Only the value 1 counts as enabled; 0 or any other number gives false.
     */
    fun sipEnable(): Boolean {
        return sipEnable == 1
    }

    fun appEnable(): Boolean {
        return appEnable == 1
    }

    fun vasEnable(): Boolean {
        return vasEnable == 1
    }

    fun vasStatus(): Boolean {
        return vasStatus == 1
    }

    /**
     * Any callMode other than CALL_MODE_PHONE, unknown values included, means calling the app.
     * needCallPhone mirrors this against CALL_MODE_APP, so mode 3 returns true from both.
     */
    fun needCallApp(): Boolean {
        return CALL_MODE_PHONE != callMode
    }

    fun needCallPhone(): Boolean {
        return CALL_MODE_APP != callMode
    }

    fun isLocalCall(): Boolean {
        return isLocalCall == 1
    }


}
