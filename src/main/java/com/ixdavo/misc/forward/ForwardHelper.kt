/*
 * Keeps the device's forwarding table in memory as forwardList and mirrors it to an XML config
 * file. load reads the XML entries, migrates a legacy "room->number" text file once when the table
 * is empty, and writes the result back. The mutators (add, bulk add, edit, delete, clear) lock on
 * this object and persist through save/saveXml, which rewrite the whole file from the list.
 * onForwardRead and onForwardWrite serve XML request bodies; writes run on an IO coroutine that
 * stores its outcome in the shared resultCode, which each reply reports. get resolves an entry by
 * exact bur first, then by the room derived from bur.
 */
package com.ixdavo.misc.forward

import android.text.TextUtils
import android.util.Log
import com.ixdavo.misc.SysSpecial
import com.ixdavo.misc.SysTalk
import com.ixdavo.misc.cloud.CloudHelper
import com.ixdavo.model.event.EventResult
import com.ixdavo.v700.LogUtils
import com.ixdavo.v700.dxml
import com.ixdavo.v700.sys
import com.ixdavo.v700.utils
import java.io.BufferedReader
import java.io.FileInputStream
import java.io.FileReader
import java.io.IOException
import java.io.InputStreamReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object ForwardHelper : IForwardService {
    private val TAG: String = ForwardHelper::class.java.simpleName

    /**
     * Codes stored in resultCode and returned in /params/result; RESULT_WAIT marks a write whose
     * background job has not yet stored its outcome.
     */
    private const val RESULT_WAIT = 100
    private const val RESULT_FAIL = -1
    private const val RESULT_SUCCESS = 0
    private const val RESULT_LIMIT = -2

    /**
     * OLD_FILE_PATH is read only by migrateForward; FILE_PATH is the live table, which load passes
     * to SysTalk.toSoftLink together with HTTP_FILE_PATH before reading.
     */
    private const val OLD_FILE_PATH = "/ixdavo/cfg/sys_forward.txt"
    private const val HTTP_FILE_PATH = "/ixdavo/cfg/http/forward.xml"
    private const val FILE_PATH = "/ixdavo/cfg/forward.xml"

    /**
     * Values of /params/action; a request without that node is treated as ACTION_DEL.
     */
    private const val ACTION_DEL = 0
    private const val ACTION_ADD = 1
    private const val ACTION_EDIT = 2

    private const val MAX_FORWARD = 1000

    /**
     * Positions in this list are the indexes used by edit and delete and the i in each /sys/d$i
     * node, so order matters.
     */
    val forwardList = ArrayList<Forward>()
    /**
     * Outcome of the latest write request; background coroutines write it and reply builders read
     * it.
     */
    internal var resultCode = RESULT_SUCCESS

    /**
     * Appends /sys/d0 through /sys/d{max-1} to forwardList. A missing room becomes -1, and an
     * empty bur falls back to the room text, so room 1203 without a bur gets bur "1203". It then
     * migrates and saves through a coroutine.
     */
    fun load() {
        SysTalk.toSoftLink(FILE_PATH, HTTP_FILE_PATH)
        val xml = dxml()
        xml.load(FILE_PATH)
        val mMax = xml.getInt("/sys/max", 0)
        // Guard needed because the do-while body would otherwise run once for an empty file.
        if (mMax > 0) {
            var i = 0
            do {
                val room = xml.getInt("/sys/d$i/room", -1)
                val sip =
                    xml.getInt("/sys/d$i/sipAccount", if (CloudHelper.isCloudOrCMSEnable()) 2 else 1)
                var bur = xml.getText("/sys/d$i/bur", "")
                if (bur.isNullOrEmpty()) {
                    bur = room.toString()
                }
                val number = xml.getText("/sys/d$i/number")
                forwardList.add(Forward(room.toLong(), bur, sip, number))
                i++
            } while (i < mMax)
        }
        migrateForward()
        save()
    }

    /**
     * Runs at most once per the SysSpecial flag. A table that already has entries only sets the
     * flag and skips the legacy file.
     */
    private fun migrateForward() {
        if (SysSpecial.migrate.forward == 1) {
            return
        }
        Log.i(TAG, "migrateForward")
        if (forwardList.isNotEmpty()) {
            SysSpecial.migrate.forward = 1
            SysSpecial.save(false)
            return
        }
        var fis: FileInputStream? = null
        try {
            fis = FileInputStream(OLD_FILE_PATH)
            // 格式：房间号->号码
            val br = BufferedReader(InputStreamReader(fis))
            var line: String?
            var index = 0
            while (br.readLine().also { line = it } != null) {
                // Lines of four characters or fewer are skipped; index counts only accepted
                // entries and stops at MAX_FORWARD.
                if (line!!.length > 4) {
                    if (index >= MAX_FORWARD) {
                        break
                    }
                    // "1203->300" splits into ["1203","300"]; trailing empty parts are dropped, so
                    // "1203->" gives one part and is skipped, as is a line with two arrows.
                    val infos = line!!.split("->".toRegex())
                        .dropLastWhile { bur -> bur.isEmpty() }
                        .toTypedArray()
                    if (infos.size == 2) {
                        val bur = infos[0]
                        val number = infos[1]
                        LogUtils.d("SysForward", "migrateForward $bur")
                        LogUtils.d("SysForward", "migrateForward $number")
                        // The bur text doubles as the numeric room and sip is set to 0; a
                        // non-numeric bur throws, which ends migration while keeping the entries
                        // already added.
                        forwardList.add(Forward(bur.toLong(), bur, 0, number))
                        index++
                    }
                }
            }
            save()
            br.close()
            fis.close()
        } catch (ex: Exception) {
            runCatching { fis?.close() }
        }
    }

    /**
     * The lock only covers starting the write. With inCoroutines true the caller returns before
     * the file is written. The mutators pass false so the write happens on their thread while they
     * still hold the reentrant lock that saveXml also takes.
     */
    fun save(inCoroutines: Boolean = true) {
        Log.i(TAG, "save")
        synchronized(this) {
            if (inCoroutines) {
                GlobalScope.launch {
                    saveXml()
                }
            } else {
                saveXml()
            }
        }
    }

    /**
     * Builds a fresh document from the list and overwrites FILE_PATH. For an empty list only
     * /sys/max = 0 is written, because the max guard keeps the loop from reading index 0.
     */
    @Synchronized
    private fun saveXml() {
        val xml = dxml()
        xml.setInt("/sys/max", forwardList.size)
        var i = 0
        val max = forwardList.size - 1
        if (max >= 0) {
            do {
                xml.setInt("/sys/d$i/room", forwardList[i].room.toInt())
                xml.setText("/sys/d$i/bur", forwardList[i].bur)
                xml.setInt("/sys/d$i/sipAccount", forwardList[i].sipAccount)
                xml.setText("/sys/d$i/number", forwardList[i].number)
                i++
            } while (i <= max)
        }
        xml.save(FILE_PATH)
    }

    /**
     * True once the table holds 1000 entries, the same count as MAX_FORWARD.
     */
    @JvmStatic
    fun isMax(): Boolean {
        return forwardList.size >= 1000
    }

    @Synchronized
    fun add(forward: Forward, isSave: Boolean = true): Int {
        Log.i(TAG, "add:$forward isSave:$isSave")
        if (isMax()) {
            return RESULT_LIMIT
        }
        val list = forwardList
        if (hasSame(forwardList, forward.bur)) {
            return RESULT_FAIL
        }
        list.add(forward)
        if (isSave) save(false)
        return RESULT_SUCCESS
    }

    /**
     * Compares bur strings exactly; index names the position being edited so it is not counted
     * against itself, and -1 checks every entry.
     */
    private fun hasSame(list: List<Forward>, roomId: String, index: Int = -1): Boolean {
        Log.i(TAG, "hasSame roomId:$roomId")
        list.forEachIndexed { id, forward ->
            if (forward.bur == roomId && id != index) {
                return true
            }
        }
        return false
    }

    @Synchronized
    fun add(forwards: List<Forward>, isSave: Boolean = true): Boolean {
        Log.i(TAG, "add:${forwards.size} isSave:$isSave")
        if (forwards.size > MAX_FORWARD) {
            return false
        }
        forwardList.clear()
        forwardList.addAll(forwards)
        if (isSave) save(false)
        return true
    }

    @JvmStatic
    fun edit(index: Int, forward: Forward): Boolean {
        Log.i(TAG, "edit index:$index forward:$forward")
        synchronized(this) {
            if (index !in forwardList.indices || hasSame(forwardList, forward.bur, index)) {
                return false
            }
            forwardList[index] = forward
        }
        save(false)
        return true
    }

    @Synchronized
    fun delete(indexes: String): Boolean {
        Log.i(TAG, "delete indexes:$indexes")
        try {
            indexes.split(";")
                .map { it.toInt() }.distinct()
                .sortedDescending()
                .onEach { if (it !in forwardList.indices) throw IndexOutOfBoundsException("index:$it") }
                .forEach {
                    Log.e(TAG, "index:$it")
                    forwardList.removeAt(it)
                }
            save(false)
            return true
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
    }

    @Synchronized
    fun clear(): Boolean {
        Log.i(TAG, "clear")
        forwardList.clear()
        save(false)
        return true
    }

    fun reset() {
        Log.i(TAG, "reset")
        clear()
    }

    @Synchronized
    fun get(roomId: String, contractNumber: String): Forward? {
        Log.i(TAG, "get roomId:$roomId contractNumber:$contractNumber")
        var other: Forward? = null
        forwardList.forEach {
            val room = utils.getBuildingUnitRoom(it.bur)
            if (it.bur == contractNumber) {
                return it
            }

            if (other == null && room == roomId) {
                other = it
            }
        }
        Log.i(TAG, "get other:$other")
        return other
    }

    fun getNumber(roomId: String, contractNumber: String): Forward? {
        return get(roomId, contractNumber)
    }

    /**
     * Falls back to sip account 1 when no entry matches.
     */
    fun getSip(roomId: String, contractNumber: String): Int {
        val forward = get(roomId, contractNumber)
        return forward?.sipAccount ?: 1
    }

    /**
     * Echoes the request body with the cloud flag, numbering rule, file name and forward mode
     * added, always with status 200.
     */
    override fun onForwardRead(body: String, action: (EventResult) -> Unit) {
        Log.i(TAG, "onForwardRead body:$body")
        val xml = dxml(body)
        xml.setInt("/params/cloud_enable", if (CloudHelper.isCloudOrCMSEnable()) 1 else 0)
        xml.setInt("/params/rule_type", utils.apartmentNoRuleType())
        xml.setText("/params/file_name", "/cfg/forward.xml")
        xml.setInt("/params/forward_mode", sys.panel.forward)
        action.invoke(EventResult(200, xml.toString()))
    }

    /**
     * Every parameter is read up front. A forward_mode other than -1 only updates the panel
     * setting and leaves the table untouched. Otherwise a blank path selects an action, and a
     * non-blank path runs a CSV import.
     */
    override fun onForwardWrite(body: String, action: (EventResult) -> Unit) {
        Log.i(TAG, "onForwardWrite body:$body")
        val xml = dxml(body)
        val option = xml.getInt("/params/action", ACTION_DEL)
        val indexes = xml.getText("/params/index", "")
        val room = xml.getInt("/params/room", -1)
        // With cloud or CMS enabled, sip is forced to 2 whatever the request sends.
        val sip =
            if (CloudHelper.isCloudOrCMSEnable()) {
                2
            } else {
                xml.getInt("/params/sip", 1)
            }
        val bur = xml.getText("/params/bur", "")
        val number = xml.getText("/params/number", "")
        val filePath = xml.getText("/params/path")
        val forwardMode = xml.getInt("/params/forward_mode", -1)
        if (forwardMode != -1) {
            sys.panel.forward = forwardMode
            sys.save(false)
            action.invoke(
                EventResult(
                    200,
                    null
                )
            )
            return
        }
        if (filePath.isNullOrBlank()) {
            when (option) {
                ACTION_ADD -> {
                    // A full table is answered with RESULT_LIMIT at once. Otherwise add runs on
                    // the IO dispatcher, and the reply carries resultCode as it stands when the
                    // reply is built.
                    resultCode = RESULT_WAIT

                    if (isMax()) {
                        resultCode = RESULT_LIMIT
                    } else {
                        GlobalScope.launch(Dispatchers.IO) {
                            resultCode = add(Forward(room.toLong(), bur, sip, number))
                        }
                    }
                    val reply = dxml()
                    reply.setInt("/params/result", resultCode)
                    action.invoke(
                        EventResult(
                            200,
                            reply.toString()
                        )
                    )
                }

                ACTION_DEL -> {
                    resultCode = RESULT_WAIT
                    GlobalScope.launch(Dispatchers.IO) {
                        // The index text "-1" clears the whole table; any other text is passed to
                        // delete as a semicolon list.
                        resultCode = if (indexes == "-1") {
                            if (clear()) {
                                RESULT_SUCCESS
                            } else {
                                RESULT_FAIL
                            }
                        } else {
                            if (delete(indexes)) {
                                RESULT_SUCCESS
                            } else {
                                RESULT_FAIL
                            }
                        }
                    }
                    val reply = dxml()
                    reply.setInt("/params/result", resultCode)
                    action.invoke(
                        EventResult(
                            200,
                            reply.toString()
                        )
                    )
                }

                ACTION_EDIT -> {
                    resultCode = RESULT_WAIT
                    // Only the first index is used. Empty or non-numeric text fails at once
                    // without launching a job.
                    val index = indexes.split(";")[0].toIntOrNull()
                    if (index != null) {
                        GlobalScope.launch(Dispatchers.IO) {
                            resultCode =
                                if (edit(index, Forward(room.toLong(), bur, sip, number))) {
                                    RESULT_SUCCESS
                                } else {
                                    RESULT_FAIL
                                }
                        }
                    } else {
                        resultCode = RESULT_FAIL
                    }
                    val reply = dxml()
                    reply.setInt("/params/result", resultCode)
                    action.invoke(
                        EventResult(
                            200,
                            reply.toString()
                        )
                    )
                }

                else -> {
                    // Any other action value launches nothing and just reports the current
                    // resultCode, so a caller can read the outcome stored by an earlier job.
                    Log.i(TAG, "uploadCsvData resultCode:$resultCode")
                    val reply = dxml()
                    reply.setInt("/params/result", resultCode)
                    action.invoke(
                        EventResult(
                            200,
                            reply.toString()
                        )
                    )
                }
            }
        } else {
            // The import runs on the IO dispatcher and stores its return code in resultCode.
            resultCode = RESULT_WAIT
            GlobalScope.launch(Dispatchers.IO) {
                resultCode = uploadCsvData(filePath)
                xml.setInt("uploadCsvData", resultCode)
            }
            val reply = dxml()
            reply.setInt("/params/result", resultCode)
            action.invoke(
                EventResult(
                    200,
                    reply.toString()
                )
            )
        }
    }

    /**
     * Reads rows of the form room,number[,sip] after one header line. The table is replaced only
     * if every row passes; the first bad row stops the import. j starts at RESULT_FAIL, so a file
     * with only a header returns failure.
     */
    fun uploadCsvData(filePath: String): Int {
        Log.i(TAG, "uploadCsvData filePath:$filePath")
        val list = ArrayList<Forward>()
        var f: FileReader? = null
        val b: BufferedReader
        var result: Int
        val nameSet = HashSet<String>()
        try {
            f = FileReader(filePath)
            b = BufferedReader(f)
            var readLine: String?
            var j = -1
            var k = 1
            while ((b.readLine().also { readLine = it }) != null) {
                // Checked before each line is parsed, so any line after 1000 accepted rows returns
                // RESULT_LIMIT; the header is never counted.
                if (list.size == MAX_FORWARD) {
                    j = RESULT_LIMIT
                    break
                }
                // A blank line, even in the header position, splits to [""], is reduced to nothing
                // by dropLastWhile and fails the import.
                val split = readLine!!.split(",").dropLastWhile { it.isEmpty() }
                    .toTypedArray()
                if (split.isEmpty()) {
                    j = RESULT_FAIL
                    break
                }
                Log.i(TAG, "uploadCsvData i:$k")
                // the first line is the header
                if (k > 1) {
                    try {
                        // Surrounding double quotes are stripped only from the first field:
                        // "\"1-2-304\"" becomes "1-2-304".
                        val split1 = if (split[0].startsWith("\"") && split[0]
                                .endsWith("\"")
                        ) {
                            split[0].substring(1, split[0].length - 1).trim { it <= ' ' }
                        } else split[0].trim { it <= ' ' }
                        var strSip =
                            if (split.size > 2) split[2].trim { it <= ' ' } else ""
                        var number = split[1].trim { it <= ' ' }
                        // The number field may hold at most six semicolon-separated values; seven
                        // fail the import.
                        if (number.split(";").size > 6) {
                            j = RESULT_FAIL
                            break
                        }
                        // An empty sip takes the default for the cloud mode; non-integer text
                        // throws and is turned into RESULT_FAIL by the catch.
                        val sip = if (TextUtils.isEmpty(strSip)) {
                            if (CloudHelper.isCloudOrCMSEnable()) {
                                2
                            } else {
                                1
                            }
                        } else {
                            strSip.toInt()
                        }
                        // With cloud or CMS enabled only sip 2 passes; without it, 1 or 2 pass.
                        // Anything else fails the whole import.
                        if (CloudHelper.isCloudOrCMSEnable() && sip == 2 || (!CloudHelper.isCloudOrCMSEnable() && (sip == 2 || sip == 1))) {

                        } else {
                            j = RESULT_FAIL
                            break
                        }
                        if (split1.isNullOrBlank()) {
                            j = RESULT_FAIL
                            break
                        }
                        var room = split1
                        // The value returned here selects how the room text is parsed; a negative
                        // value fails.
                        val rightApartmentNo = utils.isRightApartmentNo(split1, true)
                        var id = -1
                        Log.i(TAG, "uploadCsvData rightApartmentNo:$rightApartmentNo")
                        if (rightApartmentNo < 0) {
                            j = RESULT_FAIL
                            break
                        }
                        when (rightApartmentNo) {
                            // "1-2-304" gives building 1, unit 2 and id 304, and the room string
                            // is rebuilt from those parts.
                            2 -> {
                                val split: List<String> = split1.split("-")
                                id = split[2].toInt()
                                room = utils.getBuildingUnitRoomStrNo0(
                                    split[0].toInt(),
                                    split[1].toInt(),
                                    id
                                )
                            }

                            // Two dash-separated parts: the first is passed as the building and
                            // the second becomes the id.
                            3 -> {
                                val split: List<String> = split1.split("-")
                                id = split[1].toInt()
                                room = utils.getBuildingNoUnitRoomStrNo0(split[0].toInt(), id)
                            }

                            4 -> {
                                // 12034567 gives br = 12, bu = 1203 % 100 = 3 and id = 4567. The
                                // room string is rebuilt only under rule types 2 and 3; otherwise
                                // the raw text stays.
                                val id2 = split1.toInt()
                                val br = id2 / 1000000
                                val bu = id2 / 10000 % 100
                                id = id2 % 10000
                                when (utils.apartmentNoRuleType()) {
                                    2, 3 -> room =
                                        utils.getBuildingUnitRoomStrNo0(br, bu, id)
                                }
                            }
                        }
                        Log.i(TAG, "uploadCsvData roomResult:$room")
                        j = RESULT_SUCCESS
                        // Any other rightApartmentNo value keeps the text as the room and stores
                        // id -1.
                        list.add(Forward(id.toLong(), room, sip, number))
                        nameSet.add(room)
                        // nameSet holds the final room strings, so two rows that resolve to the
                        // same room make the sizes differ and fail the import.
                        if (list.size != nameSet.size) {
                            j = RESULT_FAIL
                            break
                        }
                    } catch (e: Exception) {
                        j = RESULT_FAIL
                        break
                    }
                }
                k++
            }
            result = j
        } catch (e: IOException) {
            e.printStackTrace()
            runCatching { f?.close() }
            return RESULT_FAIL
        }
        try {
            // Only a complete success replaces the table; the row limit above keeps the list
            // within what bulk add accepts.
            if (result == RESULT_SUCCESS) {
                add(list, true)
            }
            b.close()
            f?.close()
            Log.i(TAG, "uploadCsvData isSuccess:$result")
            return result
        } catch (e2: IOException) {
            e2.printStackTrace()
            return RESULT_FAIL
        }
    }
}
