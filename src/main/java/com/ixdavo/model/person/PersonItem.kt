/*
 * Holds one access-control person record with address, credential, face, PIN and validity fields,
 * and passes it between components as an Android Parcelable. The constructor fields can be
 * flattened into one comma-separated text line in cvsBytes, either at construction when
 * initCvsBytes is set or by calling generateTxtBytes. Helpers turn the building, unit and room
 * strings into numbers or display labels, with fallbacks for non-numeric input.
 */
package com.ixdavo.model.person

import android.os.Parcel
import android.os.Parcelable
import com.ixdavo.v700.sys
import com.ixdavo.v700.utils

/**
 * Only primary-constructor properties take part in equals, hashCode, toString and copy. cvsBytes
 * is therefore ignored by them, and a copy gets fresh bytes only when its initCvsBytes is true.
 */
data class PersonItem(
    val userId: String = "",     // 用户ID
    var building: String = "",   // 楼栋号
    var unit: String = "",       // 单元号
    var room: String = "",       // 房号
    var name: String = "",       // 姓名
    var type: Int = 0,           // 用户类型
    var status: Int = 0,         // 用户状态
    var group: Int = -1,         // 用户组ID
    var relays: String = "",
    var cards: String = "",      // 用户卡号
    var faceId: Int = -1,        // 人脸库ID
    var face: String = "",       // 人脸图片
    var faceMd5: String = "",    // 人脸图片Md5
    var id: Long = -1,           // 内部编号
    var uid: Int = -1,           // 用户编号
    var pinMode: Int = 0,        // PIN 密码模式 (0: APT, 1: Random)
    var pinCode: String = "",    // PIN 密码
    var passEnable: Int = 0,     // 用户单次通行使能
    var passNum: Int = 0,        // 用户单次通行次数
    var activeEnable: Int = 0,   // 用户限期使能
    var activeDayStart: String = "",    // 限期开始日期
    var activeDayEnd: String = "",      // 限期结束日期
    var activeTimeStart: String = "",   // 限期开始时间
    var activeTimeEnd: String = "",     // 限期结束时间
    var activeWeek: String = "",        // 限期星期使能
    var download: String = "",
    var isCloud: Boolean = false,
    var initCvsBytes: Boolean = false,
    var nfcCardNum: String = "",
    var nfcEncryptionKey: String = "",
    var electricLock: String = "",
) : Parcelable {
    // Declared before init so the bytes generated there are kept
    var cvsBytes: ByteArray? = null

    /**
     * Bytes built here reflect the constructor arguments. Later changes to the var fields are not
     * reflected until generateTxtBytes is called again.
     */
    init {
        if (initCvsBytes) {
            generateTxtBytes()
        }
    }

    /**
     * Reads values in exactly the order writeToParcel writes them, so the two must change
     * together. Null strings become empty, and any nonzero byte reads as true.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readInt(),
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readLong(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readString() ?: "",
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readByte() != 0.toByte(),
        parcel.readByte() != 0.toByte(),
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
    ) {
        // Replaces any bytes the init block generated with the parceled array, which is null when
        // the sender had none.
        cvsBytes = parcel.createByteArray()
    }

    /**
     * Joins every constructor field except isCloud and initCvsBytes, in constructor order, into
     * one newline-terminated line encoded as UTF-8.
     */
    fun generateTxtBytes() {
        val str =
            "$userId,$building,$unit,$room,$name,$type,$status,$group,$relays," + "$cards,$faceId,$face,$faceMd5,$id,$uid,$pinMode,$pinCode,$passEnable,$passNum,$activeEnable,"+
                    "$activeDayStart,$activeDayEnd,$activeTimeStart,$activeTimeEnd,$activeWeek,$download,$nfcCardNum,$nfcEncryptionKey,$electricLock\n"
        cvsBytes = str.toByteArray()
    }

    /**
     * Parses building as an integer. On failure, such as an empty or non-numeric value,
     * sys.talk.building is used only when reportCloud is requested, the record is not from the
     * cloud and is not staff. Every other failure gives 0.
     */
    fun getBuild(reportCloud: Boolean = false): Int {
        return try {
            building.toInt()
        } catch (e: Exception) {
            if (reportCloud && !isCloud && type != USER_TYPE_STAFF) {
                sys.talk.building
            } else {
                0
            }
        }
    }

    /**
     * Same rule as getBuild, applied to unit with sys.talk.unit as the fallback.
     */
    fun getUnit(reportCloud: Boolean = false): Int {
        return try {
            unit.toInt()
        } catch (e: Exception) {
            if (reportCloud && !isCloud && type != USER_TYPE_STAFF) {
                sys.talk.unit
            } else {
                0
            }
        }
    }

    /**
     * Takes the hundreds and thousands digits of a numeric room: "1203" gives 1203 / 100 = 12,
     * then 12 % 100 = 12. A non-numeric or empty room gives -1.
     */
    fun getFloor(): Int {
        return try {
            room.toInt() / 100 % 100
        } catch (e: Exception) {
            -1
        }
    }

    /**
     * Gives the last two digits, so "1203" gives 3. A non-numeric or empty room gives -1.
     */
    fun getFamily(): Int {
        return try {
            room.toInt() % 100
        } catch (e: Exception) {
            -1
        }
    }

    /**
     * Applies the reportCloud fallbacks for building and unit. An empty or non-numeric room, or
     * any exception from the formatter, yields "".
     */
    fun getBuildUnitRoom(): String {
        try {
            if (room.isNotEmpty()) return utils.getBuildingUnitRoom(getBuild(true), getUnit(true), room.toInt())
        } catch (_: Exception) {}
        return ""
    }

    /**
     * The toIntOrNull round trip strips leading zeros from numeric parts and keeps non-numeric
     * parts as they are: under rule 2, "01", "02", "0301" gives "1-2-301". When a required part is
     * empty, room is returned raw, so "0301" stays "0301" there but becomes "301" under other
     * rules.
     */
    fun getDisplayRoom(): String {
        val apartmentNoRuleType = utils.apartmentNoRuleType()
        return when (apartmentNoRuleType) {
            2 -> {
                if (building.isNotEmpty() && unit.isNotEmpty() && room.isNotEmpty()) {
                    "${building.toIntOrNull() ?: building}-${unit.toIntOrNull() ?: unit}-${room.toIntOrNull() ?: room}"
                } else {
                    room
                }
            }
            3 -> {
                if (building.isNotEmpty() && room.isNotEmpty()) {
                    "${building.toIntOrNull() ?: building}-${room.toIntOrNull() ?: room}"
                } else {
                    room
                }
            }
            else -> {
                "${room.toIntOrNull() ?: room}"
            }
        }
    }



    /**
     * Booleans are written as 1 or 0 bytes, and cvsBytes goes last and may be null.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(userId)
        parcel.writeString(building)
        parcel.writeString(unit)
        parcel.writeString(room)
        parcel.writeString(name)
        parcel.writeInt(type)
        parcel.writeInt(status)
        parcel.writeInt(group)
        parcel.writeString(relays)
        parcel.writeString(cards)
        parcel.writeInt(faceId)
        parcel.writeString(face)
        parcel.writeString(faceMd5)
        parcel.writeLong(id)
        parcel.writeInt(uid)
        parcel.writeInt(pinMode)
        parcel.writeString(pinCode)
        parcel.writeInt(passEnable)
        parcel.writeInt(passNum)
        parcel.writeInt(activeEnable)
        parcel.writeString(activeDayStart)
        parcel.writeString(activeDayEnd)
        parcel.writeString(activeTimeStart)
        parcel.writeString(activeTimeEnd)
        parcel.writeString(activeWeek)
        parcel.writeString(download)
        parcel.writeByte(if (isCloud) 1 else 0)
        parcel.writeByte(if (initCvsBytes) 1 else 0)
        parcel.writeString(nfcCardNum)
        parcel.writeString(nfcEncryptionKey)
        parcel.writeString(electricLock)
        parcel.writeByteArray(cvsBytes)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        const val USER_TYPE_HOUSEHOLD = 1      //住户
        const val USER_TYPE_STAFF = 2          //物业
        const val USER_TYPE_VISITOR = 3        //访客
        const val USER_TYPE_TENANT = 4         //租客
        const val USER_TYPE_DELIVERY = 5       //外卖

        const val PIN_MODE_APT = 0
        const val PIN_MODE_RANDOM = 1

        /**
         * JvmField exposes CREATOR as the static field that Android's Parcelable lookup requires.
         */
        @JvmField
        val CREATOR = object : Parcelable.Creator<PersonItem> {
            override fun createFromParcel(parcel: Parcel): PersonItem {
                return PersonItem(parcel)
            }

            override fun newArray(size: Int): Array<PersonItem?> {
                return arrayOfNulls(size)
            }
        }
    }
}
