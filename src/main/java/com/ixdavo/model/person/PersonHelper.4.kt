package com.ixdavo.model.person

import android.text.TextUtils
import com.ixdavo.misc.PwdAccess
import com.ixdavo.misc.SysAccess
import com.ixdavo.v700.CsvResult
import com.ixdavo.v700.LogUtils
import com.ixdavo.v700.Model
import com.ixdavo.v700.utils
import java.io.BufferedReader
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStreamReader

object PersonHelper {

    private val TAG = PersonHelper::class.java.simpleName
    private val CSV_IMPORT_NAME_ALLOWED =
        Regex("[A-Za-z0-9!@\$%^&*()_+{}|:\"<>?`\\-=\\[\\]\\\\;'.~\\u4e00-\\u9fff ]+")
    private val mCloudPersonManager: IPersonManager = CloudPersonManager

    private val mLocalPersonManager: IPersonManager = LocalPersonManager
    private var loadUsersSuccess = false
    private var cardSet = HashSet<String>()
    private var cardList = ArrayList<String>()

    fun handleImportCSVData(groupId: Int, filePath: String, encode: String): CsvResult {
        if (!loadUsersSuccess) {
            return CsvResult(-1, "", -1)
        }
        val start = System.currentTimeMillis()
        LogUtils.d(TAG, "importPersonsCSVData start " + System.currentTimeMillis())
        var result = CsvResult(0, "", -1)
        var random6 = 100000
        var nameRoom = ""
        var fis: FileInputStream? = null
        var isr: InputStreamReader? = null
        var b: BufferedReader? = null

        // This closes the reader, the stream reader and the file stream in that order, logs any
        // close failure, and returns the current result.
        fun finishImport(): CsvResult {
            try {
                b?.close()
                isr?.close()
                fis?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            return result
        }
        try {
            fis = FileInputStream(filePath)
            isr = InputStreamReader(fis, encode)
            b = BufferedReader(isr)
            val usersList: ArrayList<PersonItem> = ArrayList()

            // These locals shadow the object-level cardSet and cardList, which this method leaves
            // untouched.
            val cardSet = LinkedHashSet<String>()
            val cardList = ArrayList<String>()
            val passwordSet = LinkedHashSet<String>()
            val passwordList = ArrayList<String>()
            var result2: Boolean
            val nameAndRoomSet = LinkedHashSet<String>()
            var total = mLocalPersonManager.getPersons()
            total.forEach { personItem ->
                val cards0 = personItem.cards.split(";".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                cards0.forEach { card ->
                    cardSet.add(card)
                    cardList.add(card)
                    // A duplicate is found when the set stops growing while the list still does,
                    // so their sizes differ.
                    if (cardSet.size != cardList.size) {
                        LogUtils.d(TAG, "importPersonsCSVData card0   " + personItem)
                        result.result = -1
                        return finishImport()
                    }

                }
                if (!TextUtils.isEmpty(personItem.pinCode)) {
                    passwordSet.add(personItem.pinCode)
                    passwordList.add(personItem.pinCode)
                }
                if (passwordSet.size != passwordList.size) {
                    LogUtils.d(TAG, "importPersonsCSVData password0 " + personItem)
                    result.result = -1
                    return finishImport()
                }
                val type = when (utils.apartmentNoRuleType()) {
                    2 -> {
                        personItem.name + "&" + personItem.building + "&" + personItem.unit + "&" + personItem.room
                    }

                    3 -> {
                        personItem.name + "&" + personItem.unit + "&" + personItem.room
                    }

                    else -> {
                        personItem.name + "&" + personItem.room
                    }
                }
                nameAndRoomSet.add(type)
            }
            // A mismatch here means two existing local persons already share a name-and-room key,
            // and the import is refused.
            result2 = nameAndRoomSet.size != mLocalPersonManager.getPersonNum()
            if (result2) {
                LogUtils.d(TAG, "importPersonsCSVData name0 size " + mLocalPersonManager.getPersonNum())
                LogUtils.d(TAG, "importPersonsCSVData name0 size   " + nameAndRoomSet.size)
                result.result = -1
                return finishImport()
            }
            // Passwords from PwdAccess join the PIN uniqueness check alongside person PINs.
            PwdAccess.getPwdList().forEach {
                passwordSet.add(it.pwd)
                passwordList.add(it.pwd)
            }
            if (passwordSet.size != passwordList.size) {
                LogUtils.d(TAG, "importPersonsCSVData password0 2")
                result.result = -1
                return finishImport()
            }

            val nameAndRoomSetCloud = LinkedHashSet<String>()
            total = mCloudPersonManager.getPersons()
            total.forEach {
                val cards1: Array<String> = it.cards.split(";".toRegex()).dropLastWhile { card -> card.isEmpty() }.toTypedArray()
                cards1.forEach { card1 ->
                    cardSet.add(card1)
                    cardList.add(card1)
                    if (cardSet.size != cardList.size) {
                        LogUtils.d(TAG, "importPersonsCSVData card1   $it")
                        result.result = -1
                        return finishImport()
                    }

                }
                if (!TextUtils.isEmpty(it.pinCode)) {
                    passwordSet.add(it.pinCode)
                    passwordList.add(it.pinCode)
                }
                if (passwordSet.size != passwordList.size) {
                    LogUtils.d(
                        TAG,
                        "importPersonsCSVData password1 $it"
                    )
                    result.result = -1
                    return finishImport()
                }
                val type1 = when (utils.apartmentNoRuleType()) {
                    2 -> {
                        it.name + "&" + it.building + "&" + it.unit + "&" + it.room
                    }

                    3 -> {
                        it.name + "&" + it.unit + "&" + it.room
                    }

                    else -> {
                        it.name + "&" + it.room
                    }
                }
                nameAndRoomSetCloud.add(type1)
            }
            val nameAndRoomSetCloud0 = nameAndRoomSetCloud.size
            LogUtils.d(TAG, "importPersonsCSVData name1 size   $nameAndRoomSetCloud0")
            var isOldTypeTemplate = false
            // Relays are stored zero-based, so this is the highest index allowed; with 4 visible
            // relays, CSV values 1..4 become 0..3.
            val visibleRelayCount = SysAccess.getVisibleRelayCount() - 1

            var i = 1
            var readLine: String? = null
            importLoop@ while (b.readLine().also { readLine = it } != null) {
                // The line number and data are reset before each read, so the limit and header
                // cases report line -1 and empty data.
                result.line = -1
                result.data = nameRoom
                // The 20000-person cap counts local, cloud and rows parsed so far, and is checked
                // before each line, including the header.
                if (usersList.size + mLocalPersonManager.getPersonNum() + mCloudPersonManager.getPersonNum() >= 20000) {
                    result.result = -2
                    break
                } else if (i == 1) {
                    val readLine1 = readLine?.split(",")
                    val typeHeader = readLine1?.getOrNull(2) ?: nameRoom
                    // If the third header column contains "0", the file uses the new type-code
                    // template; otherwise it uses the old one.
                    isOldTypeTemplate = !typeHeader.contains("0")
                    i++
                    continue
                }

                result.line = i
                val parts = readLine?.split(",") ?: continue
                if (parts.isEmpty()) {
                    result.result = -1
                    break
                }

                // Trimming with it <= ' ' strips spaces and control characters at both ends.
                val tmp0 = parts[0].trim { it <= ' ' }
                var tmp1 = parts[1]
                // A room value wrapped in double quotes is unwrapped before trimming.
                if (tmp1.startsWith("\"") && tmp1.endsWith("\"")) {
                    tmp1 = tmp1.substring(1, tmp1.length - 1).trim { it <= ' ' }
                } else {
                    tmp1 = tmp1.trim { it <= ' ' }
                }
                if (TextUtils.isEmpty(tmp0)) {
                    result.result = -4
                    break
                }
                val name = tmp0
                // Names longer than 30 characters are rejected, and the name is returned as data.
                if (name.length > 30) {
                    result.result = -5
                    result.data = name
                    break
                }
                if (!CSV_IMPORT_NAME_ALLOWED.matches(name)) {
                    result.result = -7
                    break
                }

                val tmp2 = parts[2].trim { it <= ' ' }
                var type2 = tmp2.toIntOrNull()
                if (TextUtils.isEmpty(tmp2) || type2 == null) {
                    result.result = -9
                    break
                }
                if (isOldTypeTemplate) {
                    // old template: type codes are used as they are
                    type2 = when (type2) {
                        1 -> 1
                        2 -> 2
                        3 -> 3
                        else -> 0
                    }
                } else {
                    // new template: type codes 0, 1, 2 map to 1, 3, 2
                    type2 = when (type2) {
                        0 -> 1
                        1 -> 3
                        2 -> 2
                        else -> 0
                    }
                }
                // Codes outside each template's table map to 0 and are rejected as an invalid
                // type.
                if (type2 == 0) {
                    result.result = -9
                    break
                }
                val type2_0 = type2
                var room = -1
                var building = nameRoom
                var unit = nameRoom
                var roomAll = nameRoom
                // Only type 2 may leave the room column empty.
                if (TextUtils.isEmpty(tmp1) && type2_0 != 2) {
                    result.result = -8
                    break
                }
                if (type2_0 != 2) {
                    // kept as the result if the room number cannot be parsed
                    result.result = -8
                    result.data = tmp1
                    when (utils.apartmentNoRuleType()) {
                        2 -> {
                            // Rule 2 expects "building-unit-room"; e.g. "2-01-0301" gives building
                            // "2", unit "1" and room 301, with leading zeros dropped by the Int
                            // round trip.
                            val strO = tmp1.split("-")
                            building = strO[0].toInt().toString()
                            unit = strO[1].toInt().toString()
                            room = strO[2].toInt()
                            roomAll = building + "&" + unit + "&" + room
                        }

                        3 -> {
                            // Rule 3 expects "building-room" with unit fixed to "1"; more than two
                            // parts aborts the whole import rather than breaking.
                            val strT = tmp1.split("-")
                            if (strT.size > 2) {
                                result.result = -1
                                return finishImport()
                            }
                            building = strT[0].toInt().toString()
                            unit = "1"
                            room = strT[1].toInt()
                            roomAll = building + "&" + unit + "&" + room
                        }

                        else -> {
                            // For other rules the raw text, not the parsed number, forms the
                            // name-and-room key.
                            room = tmp1.toInt()
                            roomAll = tmp1
                        }
                    }
                    result.result = 0
                    result.data = nameRoom
                } else {
                    tmp1 = nameRoom
                    roomAll = nameRoom
                }
                // Room numbers must lie within 0..9899 unless the type is 2.
                if (type2_0 != 2 && (room < 0 || room > 9899)) {
                    result.result = -8
                    result.data = tmp1
                    break
                }
                val name2 = "$name&$roomAll"
                nameAndRoomSet.add(name2)
                nameAndRoomSetCloud.add(name2)
                // Each accepted row must grow both name-and-room sets by exactly one, measured
                // against existing local persons plus rows read so far and against the cloud set's
                // starting size; otherwise the key is a duplicate.
                result2 = nameAndRoomSet.size < usersList.size + mLocalPersonManager.getPersonNum() + 1 ||
                        nameAndRoomSetCloud.size < usersList.size + nameAndRoomSetCloud0 + 1
                if (result2) {
                    LogUtils.d(TAG, "importPersonsCSVData name false readLine $readLine")
                    LogUtils.d(TAG, "importPersonsCSVData name false readLine ${nameAndRoomSet.size}")
                    LogUtils.d(TAG, "importPersonsCSVData name false readLine ${usersList.size}")
                    LogUtils.d(TAG, "importPersonsCSVData name false readLine ${mLocalPersonManager.getPersonNum()}")
                    LogUtils.d(TAG, "importPersonsCSVData name false readLine $nameAndRoomSetCloud0")
                    result.result = -6
                    result.data = name
                    break
                }
                var cards = parts[3].trim { it <= ' ' }
                // "None" in the card column means no cards.
                if (cards == "None") {
                    cards = nameRoom
                }
                val cards0 = cards.split(";").toTypedArray()
                for (card in cards0) {
                    if (card.isEmpty()) {
                        continue
                    }
                    cardSet.add(card)
                    cardList.add(card)
                    if (cardSet.size != cardList.size) {
                        LogUtils.d(
                            TAG,
                            "importPersonsCSVData card1 false readLine $readLine"
                        )
                        result.result = -10
                        result.data = card
                        return finishImport()
                    }

                }
                if (!TextUtils.isEmpty(cards)) {

                    // The number of card entries may not exceed the model's limit, which is
                    // returned as data.
                    if (cards0.size > Model.getPersonMaxCards()) {
                        result.result = -11
                        result.data = Model.getPersonMaxCards().toString()
                        break
                    }
                }
                val relays0 = parts[4].trim { it <= ' ' }.split(";".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                var relays = nameRoom
                val length = relays0.size - 1
                if (length >= 0) {
                    for (tmp in relays0) {
                        if (TextUtils.isEmpty(tmp)) {
                            LogUtils.d(
                                TAG,
                                "importPersonsCSVData relay1 false readLine $readLine"
                            )
                            result.result = -12
                            break@importLoop
                        }
                        // The code is set before parsing, so a NumberFormatException leaves -12 in
                        // place for the catch block to report; the same pattern is used for the
                        // status, PIN mode and PIN fields.
                        result.result = -12
                        val relay = Integer.parseInt(tmp) - 1
                        result.result = 0
                        // Each index is checked against the relay text built so far to catch a
                        // repeat.
                        result2 = relay < 0 || relay > visibleRelayCount || relays.contains(
                            relay.toString()
                        )
                        if (result2) {
                            LogUtils.d(
                                TAG,
                                "importPersonsCSVData relay false readLine $readLine"
                            )
                            result.result = -12
                            break@importLoop
                        }
                        // Each relay index is added with a trailing ";", e.g. CSV "1;3" builds
                        // "0;2;"; the last ";" is removed below.
                        relays = "$relays$relay;"
                    }
                }
                if (!TextUtils.isEmpty(relays)) {
                    // A row may name at most three relays.
                    if (relays0.size > 3) {
                        result.result = -12
                        break
                    }
                    relays = relays.substring(0, relays.length - 1)
                }
                var tmp3 = parts[5].trim { it <= ' ' }
                if (TextUtils.isEmpty(tmp3)) {
                    result.result = -13
                    break
                }
                result.result = -13
                val tmpStatus = Integer.parseInt(tmp3)
                result.result = 0
                if (tmpStatus != 0 && tmpStatus != 1) {
                    result.result = -13
                    break
                }
                tmp3 = parts[6].trim { it <= ' ' }
                // The PIN column is optional; rows with fewer than eight fields get an empty PIN.
                val pinCode = if (parts.size >= 8) {
                    parts[7].trim { it <= ' ' }
                } else {
                    nameRoom
                }

                var pinMode = 0
                // A PIN without a PIN mode is rejected with -14.
                if (TextUtils.isEmpty(tmp3) && !TextUtils.isEmpty(pinCode)) {
                    LogUtils.d(TAG, "importPersonsCSVData pinCode false readLine $readLine")
                    result.result = -14
                    break
                } else if (!TextUtils.isEmpty(tmp3)) {
                    result.result = -14
                    pinMode = Integer.parseInt(tmp3)
                    result.result = 0
                }
                if (pinMode != 0 && pinMode != 1) {
                    result.result = -14
                    break
                }
                // Type 2 persons always get PIN mode 1.
                if (type2_0 == 2 && pinMode != 1) {
                    pinMode = 1
                }
                if (pinCode.isNotEmpty()) {
                    result.result = -15
                    // This parse only checks that the PIN reads as an Int; the value itself is
                    // discarded.
                    Integer.parseInt(pinCode)
                    result.result = 0
                }
                if (pinMode == 0 && pinCode.isNotEmpty()) {
                    // In mode 0, a PIN must be 4..8 characters long and start with the room
                    // number; for room 301, "3011234" passes.
                    if (pinCode.length < 4 || (pinCode.length > 8 || !pinCode.startsWith(room.toString()))) {
                        LogUtils.d(
                            TAG,
                            "importPersonsCSVData  pinMode == 0  false readLine $readLine"
                        )
                        LogUtils.d(
                            TAG,
                            "importPersonsCSVData  pinMode == 0  false pinCode.length   ${pinCode.length}"
                        )
                        result.result = -15
                        break
                    }
                }
                if (pinMode == 1 && pinCode.isEmpty()) {
                    // an empty PIN needs no length check
                } else if (pinMode == 1) {
                    if (pinCode.length < 4 || pinCode.length > 8) {
                        LogUtils.d(
                            TAG,
                            "importPersonsCSVData  pinMode == 1  false readLine $readLine"
                        )
                        result.result = -15
                        break
                    }
                }
                if (!TextUtils.isEmpty(pinCode)) {
                    passwordSet.add(pinCode)
                    passwordList.add(pinCode)
                }
                if (passwordSet.size != passwordList.size) {
                    LogUtils.d(
                        TAG,
                        "importPersonsCSVData password1 false readLine $readLine"
                    )
                    result.result = -15
                    result.data = pinCode
                    break
                }

                var liftLockCode = nameRoom
                val supportLiftLock = Model.supportElectricLock()
                if (supportLiftLock) {
                    // The lift-lock column is read only when the model supports it and the row has
                    // a ninth field.
                    liftLockCode = if (parts.size >= 9) {
                        parts[8].trim { it <= ' ' }
                    } else {
                        nameRoom
                    }
                }
                // A person needs at least one relay or a lift-lock code.
                if (TextUtils.isEmpty(relays) && TextUtils.isEmpty(liftLockCode)) {
                    result.result = -12
                    break
                }
                // Ids are generated from a counter starting at 100001 for the first row.
                random6++
                val userId = PersonUtil.generateUserId(random6.toString())
                val item = PersonItem(
                    userId,
                    building,
                    unit,
                    room.toString(),
                    name,
                    type2_0,
                    tmpStatus,
                    groupId,
                    relays,
                    cards,
                    -1, "", "", -1, -1, pinMode, pinCode,
                    0, 0, 0, "", "", "", "", "",
                    isLocal = true,
                    liftLockCode = liftLockCode
                )

                usersList.add(item)
                ++i
            }
            // Persons are added only if every row passed; any break leaves a nonzero code, so a
            // file with one bad row adds nobody.
            if (result.result == 0) {
                val addPersons = mLocalPersonManager.addPersons(usersList, true)
                LogUtils.e(TAG, "importPersonsCSVData: addPersons $addPersons")
                if (!addPersons) {
                    result.result = -1
                } else {
                    LogUtils.e(TAG, "importPersonsCSVData: success")
                }
            }
            val end = System.currentTimeMillis()
            LogUtils.d(TAG, "importPersonsCSVData end $end")
            LogUtils.d(TAG, "importPersonsCSVData time ${end - start}")
            return finishImport()
        } catch (e: Exception) {
            // A specific code set just before a failed parse is kept; only an exception that hits
            // while the result is still 0 becomes a generic -1.
            if (result.result == 0) {
                result = CsvResult(-1, nameRoom, -1)
            }
            e.printStackTrace()
            return finishImport()
        } catch (e: Throwable) {
            finishImport()
            throw e
        }
    }
}
