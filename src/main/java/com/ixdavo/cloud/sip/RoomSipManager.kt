/*
 * Keeps the per-room SIP entries in memory, matched by building, unit and room name, and mirrors
 * them to a CSV file. It also collects phonebook changes in a second list. load() starts a
 * background thread that holds the object lock while it parses the CSV. On the first migration it
 * imports the JSON file when the CSV gave no rows, then clears isInitLoading and saves if rows
 * were imported. The update, delete, setEnable and verifyDeliveryPin methods change the list under
 * the same lock and call save(), which rewrites the whole file from each item's cvsBytes. Because
 * of that, changCvsBytes() must run after any field change.
 */
package com.ixdavo.cloud.sip

import android.text.TextUtils
import android.util.Log
import com.ixdavo.base.utils.FileUtil
import com.ixdavo.base.utils.LogUtil
import com.ixdavo.cloud.entity.MqttConf
import com.ixdavo.cloud.entity.response.DeviceRoomSipInfoEntity
import com.ixdavo.cloud.network.entity.response.DeliveryPinEntity
import com.ixdavo.cloud.network.entity.response.RoomConfig
import com.ixdavo.cloud.network.entity.response.SyncData
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.text.SimpleDateFormat
import java.util.Locale

object RoomSipManager {
    private val TAG = RoomSipManager::class.java.simpleName

    /**
     * Holds the live data; it is recreated empty whenever it is missing at load, save or
     * delete-all time.
     */
    private const val ROOM_SIP_URL = "/ixdavo/data/cloud/room_sip.csv"
    /**
     * Read only by loadJson, which runs at most once, while the migration flag is still 0.
     */
    private const val ORIGINAL_URL = "/ixdavo/cfg/sip_room_info.json"
    private var loadSuccess = false
    /**
     * Result of the latest saveCvs run, returned by save().
     */
    private var saveSuccess = false


    /**
     * Rows in file order. updateRoomSip changes the first item whose three names match exactly;
     * rows loaded from the file are not checked for duplicates.
     */
    private val mRoomSipList = ArrayList<RoomSipItem>()

    /**
     * Filled by the RoomConfig overloads of updateRoomSip and deleteRoomSip and emptied only by
     * clearPhonebook().
     */
    private val mPhonebookList = ArrayList<PhonebookItem>()

    /**
     * Returns the live list itself, so callers see later additions and clears.
     */
    val phonebooks: ArrayList<PhonebookItem>
        get() = mPhonebookList

    fun clearPhonebook() {
        mPhonebookList.clear()
    }

    /**
     * Volatile so that callers on other threads see the value the load thread writes. It is true
     * from object creation until the load thread finishes its work.
     */
    @Volatile
    private var isInitLoading: Boolean = true

    fun load() {
        // Loading runs on its own thread and holds the object lock. Until it finishes, updates are
        // refused or wait, and save() writes nothing.
        Thread {
            synchronized(RoomSipManager) {
            loadCvs()
            var updateCvs = false
            // Migration runs once: the flag is set to 1 and saved whether or not JSON was read.
            if (MqttConf.migrate_room_sip == 0) {
                // The JSON is imported only when the CSV yielded no rows. Because the flag is set
                // anyway, a CSV that already has rows means the JSON is never read.
                if (mRoomSipList.size == 0) {
                    updateCvs = loadJson()
                }
                MqttConf.migrate_room_sip = 1
                MqttConf.save()
            }
            // Must be cleared before save(), because save() writes nothing while it is true.
            // save() is synchronized on this same object, and the reentrant lock lets this thread
            // enter it.
            isInitLoading = false
            // The file is rewritten only when the JSON added rows.
            if (updateCvs) {
                save()
            }
            }
        }.start()
    }

    /**
     * 从room_sip.csv加载房间sip信息
     */
    private fun loadCvs() {
        val time = System.currentTimeMillis()
        LogUtil.d(TAG, "loadCvs start ${System.currentTimeMillis()}")
        val file = File(ROOM_SIP_URL)
        // Creating an empty file means a first start reads zero rows instead of failing to open
        // the file.
        if (!file.exists()) {
            file.parentFile?.mkdirs()
            file.createNewFile()
        }
        var fis: FileInputStream? = null
        var isr: InputStreamReader? = null
        var br: BufferedReader? = null
        loadSuccess = false
        try {
            fis = FileInputStream(ROOM_SIP_URL)
            isr = InputStreamReader(fis, Charsets.UTF_8)
            br = BufferedReader(isr)

            var line: String?
            mRoomSipList.clear()

            // Each line is read in turn; the header line is recognised by its prefix, which
            // matches the header saveCvs writes.
            while (br.readLine().also { line = it } != null) {
                line?.let {
                    // 跳过表头行
                    if (!it.startsWith("id,buildingName,")) {
                        // Splits on every comma with no quoting. Rows with fewer than 16 fields
                        // are dropped without a log, and fields after the 16th are ignored.
                        val roomSipFormats = it.split(",")
                        if (roomSipFormats.size >= 16) {
                            try {
                            val id = roomSipFormats[0].trim()
                            val buildingName = roomSipFormats[1].trim()
                            val unitName = roomSipFormats[2].trim()
                            val roomName = roomSipFormats[3].trim()
                            val sipAccount = roomSipFormats[4].trim()
                            val sipDomain = roomSipFormats[5].trim()
                            // A non-numeric value here throws. Only this row is skipped and the
                            // read goes on.
                            val callDuration = roomSipFormats[6].trim().toInt()
                            val callMode = roomSipFormats[7].trim().toInt()
                            val vasStatus = roomSipFormats[8].trim().toInt()
                            val vasEnable = roomSipFormats[9].trim().toInt()
                            val appEnable = roomSipFormats[10].trim().toInt()
                            val sipEnable = roomSipFormats[11].trim().toInt()
                            val countryCode = roomSipFormats[12].trim()
                            // An empty column gives a list holding one empty string, not an empty
                            // list.
                            val tels = roomSipFormats[13].trim().split(";")
                            val deliveryPin = RoomSipItem.decodeDeliveryPinCsv(roomSipFormats[14].trim())
                            val isLocalCallStr = roomSipFormats[15].trim()
                            // An empty last column defaults to 1, so a row that ends in "," loads
                            // with isLocalCall 1. A non-numeric value throws, and the row is
                            // dropped.
                            val isLocalCall: Int =
                                if (!TextUtils.isEmpty(isLocalCallStr)) isLocalCallStr.toInt() else 1 //兼容非local call房产侧

                            // The CSV has no apartment-name or phonebook-sync columns, so every
                            // loaded row gets an empty name and 1.
                            val roomSip = RoomSipItem(
                                id, buildingName, unitName, roomName, sipAccount, sipDomain, callDuration, callMode, vasStatus,
                                vasEnable, appEnable, sipEnable, countryCode, tels, "", 1, deliveryPin, isLocalCall, true
                            )
                            mRoomSipList.add(roomSip)
                            } catch (e: NumberFormatException) {
                                e.printStackTrace()
                            }
                        }
                    }
                }
            }
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            try {
                br?.close()
                isr?.close()
                fis?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        val time2 = System.currentTimeMillis()
        LogUtil.d(TAG, "loadCvs end $time2")
        LogUtil.d(TAG, "loadCvs time ${time2 - time}")
        LogUtil.d(TAG, "loadCvs  size:${mRoomSipList.size}")
        // Set even after a caught exception, so it only records that the load ran to its end.
        loadSuccess = true
    }

    /**
     * Parses the file as a JSON array of DeviceRoomSipInfoEntity and appends one RoomSipItem per
     * element. It returns true when the list is non-empty afterwards; since it runs only on an
     * empty list, that means at least one row was imported.
     */
    private fun loadJson(): Boolean {
        LogUtil.d(TAG, "loadJson time ")
        val strLocalSipList = FileUtil.getFileContent(ORIGINAL_URL)
        val orgList = ArrayList<DeviceRoomSipInfoEntity>()
        if (!strLocalSipList.isNullOrBlank()) {
            val gson = Gson()
            val dataListType = object : TypeToken<ArrayList<DeviceRoomSipInfoEntity>>() {}.type
            val dataList = gson.fromJson<ArrayList<DeviceRoomSipInfoEntity>>(strLocalSipList, dataListType)
            orgList.addAll(dataList)
        }
        for (sipRoom in orgList) {
            // Imported rows get callDuration 0, no delivery pins and isLocalCall 1. The string
            // flags go through toInt().
            val roomSip = RoomSipItem(
                sipRoom.bind_id,
                sipRoom.building_name,
                sipRoom.unit_name,
                sipRoom.room_name,
                sipRoom.sip_account,
                sipRoom.sip_domain,
                0,
                sipRoom.call_mode.toInt(),
                sipRoom.vas_status.toInt(),
                sipRoom.vas_enable.toInt(),
                sipRoom.app_enable.toInt(),
                sipRoom.sip_enable.toInt(),
                sipRoom.country_code,
                sipRoom.tels,
                sipRoom.apartmentName,
                sipRoom.syncPhonebook,
                ArrayList<DeliveryPinEntity>(),
                1, //兼容非local call房产侧
                true
            )
            mRoomSipList.add(roomSip)
        }
        return mRoomSipList.size > 0
    }

    private fun processSipRoomListTemp(): Boolean {
        var updateCtx = false
        return updateCtx
    }

    /**
     * Converts each RoomConfig and merges it with saving turned off. When isUsePhonebook is true,
     * a single save follows the loop.
     */
    @Synchronized
    fun updateRoomSip(roomSipList: List<RoomConfig>, isUsePhonebook: Boolean = true): Boolean {
        for (roomSip in roomSipList) {
            // The Long id becomes the string key, and a null deliveryPin becomes an empty list.
            val sipRoomInfo = RoomSipItem(
                roomSip.id.toString(),
                roomSip.buildingName,
                roomSip.unitName,
                roomSip.roomName,
                roomSip.sipAccount,
                roomSip.sipDomain,
                0,
                roomSip.callMode,
                roomSip.vasStatus,
                roomSip.vasEnable,
                roomSip.appEnable,
                roomSip.sipEnable,
                roomSip.countryCode,
                roomSip.tels,
                roomSip.apartmentName,
                deliveryPin = roomSip.deliveryPin ?: listOf(),
                isLocalCall = roomSip.isLocalCall
            )
            // The result is ignored. A room that is rejected, because a name is empty or the
            // startup load is still running, is skipped, yet its phonebook entry below is still
            // queued.
            updateRoomSip(sipRoomInfo, false)

            // A phonebook update is queued only for rooms that have an apartment name.
            if (!roomSip.apartmentName.isNullOrEmpty()) {
                val phonebook = PhonebookItem(
                    roomSip.buildingName, roomSip.unitName, roomSip.roomName,
                    roomSip.apartmentName, roomSip.id.toString(), SyncData.ACTION_UPDATE,
                    sync = roomSip.syncPhonebook
                )
                mPhonebookList.add(phonebook)
                Log.e("morgan", "updateRoomSip:$phonebook")
            }
        }
        // With isUsePhonebook false nothing is written and true is returned, even if some rooms
        // were rejected.
        return if (isUsePhonebook) save() else true
    }

    /**
     * Requires all three names to be non-empty, otherwise it returns false. Non-numeric flag
     * strings make toInt() throw to the caller. It forwards isUsePhonebook unchanged.
     */
    @Synchronized
    fun updateRoomSip(sipRoomInfo: DeviceRoomSipInfoEntity, isUsePhonebook: Boolean = true): Boolean {
        if (!sipRoomInfo.building_name.isNullOrEmpty() && !sipRoomInfo.unit_name.isNullOrEmpty() && !sipRoomInfo.room_name.isNullOrEmpty()) {
            val roomSipInfo = RoomSipItem(
                sipRoomInfo.bind_id,
                sipRoomInfo.building_name,
                sipRoomInfo.unit_name,
                sipRoomInfo.room_name,
                sipRoomInfo.sip_account,
                sipRoomInfo.sip_domain,
                0,
                sipRoomInfo.call_mode.toInt(),
                sipRoomInfo.vas_status.toInt(),
                sipRoomInfo.vas_enable.toInt(),
                sipRoomInfo.app_enable.toInt(),
                sipRoomInfo.sip_enable.toInt(),
                sipRoomInfo.country_code,
                sipRoomInfo.tels,
                sipRoomInfo.apartmentName,
                sipRoomInfo.syncPhonebook,
                ArrayList<DeliveryPinEntity>(),
                1  //兼容非local call房产侧
            )
            return updateRoomSip(roomSipInfo, isUsePhonebook)
        }
        return false
    }

    /**
     * Merges one entry into the list and saves when isUsePhonebook is true. It returns false for
     * empty names or while the startup load runs.
     */
    @Synchronized
    fun updateRoomSip(sipRoomInfo: RoomSipItem, isUsePhonebook: Boolean = true): Boolean {
        if (sipRoomInfo.buildingName.isNullOrEmpty() || sipRoomInfo.unitName.isNullOrEmpty() || sipRoomInfo.roomName.isNullOrEmpty()) {
            return false // 防止空字符串
        }
        sipRoomInfo.deliveryPin = RoomSipItem.normalizePins(sipRoomInfo.deliveryPin)
        // An update that comes before the startup load takes the lock is dropped and false is
        // returned; callers that ignore the result lose the change. Later ones wait for the load.
        if (!isInitLoading) { // 当前已加载房号信息完成
            // Matching uses exact string equality, so rooms "01" and "1" are different here.
            // findRoomSipInfo and deleteSipRoomInfo compare integer values and would treat them as
            // the same room.
            for (item in mRoomSipList) {
                if (sipRoomInfo.buildingName == item.buildingName &&
                    sipRoomInfo.unitName == item.unitName &&
                    sipRoomInfo.roomName == item.roomName
                ) {

                    // Every field except id, the three names and callDuration is copied, so an
                    // existing row keeps its id and call duration.
                    item.callMode = sipRoomInfo.callMode
                    item.sipAccount = sipRoomInfo.sipAccount
                    item.sipDomain = sipRoomInfo.sipDomain
                    item.countryCode = sipRoomInfo.countryCode
                    item.tels = sipRoomInfo.tels
                    item.appEnable = sipRoomInfo.appEnable
                    item.vasEnable = sipRoomInfo.vasEnable
                    item.vasStatus = sipRoomInfo.vasStatus
                    item.sipEnable = sipRoomInfo.sipEnable
                    item.apartmentName = sipRoomInfo.apartmentName
                    item.syncPhonebook = sipRoomInfo.syncPhonebook
                    item.deliveryPin = sipRoomInfo.deliveryPin
                    item.isLocalCall = sipRoomInfo.isLocalCall
                    // Rebuilds the cached CSV row; without it, save() would write the old values.
                    item.changCvsBytes()
                    LogUtil.d(TAG, "updata new Sip Room  size ${mRoomSipList.size}")
                    return if (isUsePhonebook) save() else true
                }
            }
            // No match found, so the entry is appended with its cached row built first.
            sipRoomInfo.changCvsBytes()
            mRoomSipList.add(sipRoomInfo) // 没有找到相应的房间，直接添加
            return if (isUsePhonebook) save() else true
        }

        return false
    }

    /**
     * Removes rooms with saving turned off and queues a phonebook delete for each, then saves once
     * if isUsePhonebook is true.
     */
    @Synchronized
    fun deleteRoomSip(roomSipList: List<RoomConfig>, isUsePhonebook: Boolean = true): Boolean {
        for (roomSip in roomSipList) {
            // Rooms whose names are not numeric are not looked up, since deleteSipRoomInfo matches
            // by integer value.
            val build = roomSip.buildingName.toIntOrNull()
            val unit = roomSip.unitName.toIntOrNull()
            val room = roomSip.roomName.toIntOrNull()
            if (build != null && unit != null && room != null) {
                deleteSipRoomInfo(build, unit, room, false)
            }

            // The delete entry is queued for any non-zero id, even when no matching room was found
            // or the names were not numeric.
            if (roomSip.id != 0L) {
                val phonebook = PhonebookItem(
                    roomSip.buildingName, roomSip.unitName, roomSip.roomName,
                    roomSip.apartmentName, roomSip.id.toString(), SyncData.ACTION_DELETE,
                    roomSip.syncPhonebook
                )
                mPhonebookList.add(phonebook)
            }
        }
        return if (isUsePhonebook) save() else true
    }

    /**
     * Returns true without any lookup when a name is not numeric; for example, a building named
     * "A" returns true.
     */
    fun deleteSipRoomInfo(sipRoomInfo: DeviceRoomSipInfoEntity, isUsePhonebook: Boolean = true): Boolean {
        return deleteSipRoomInfo(
            sipRoomInfo.building_name.toIntOrNull() ?: return true,
            sipRoomInfo.unit_name.toIntOrNull() ?: return true,
            sipRoomInfo.room_name.toIntOrNull() ?: return true, isUsePhonebook
        )
    }

    /**
     * Compares the names as integers, so a stored "001" matches 1 and non-numeric stored names
     * never match.
     */
    @Synchronized
    fun deleteSipRoomInfo(build: Int, unit: Int, room: Int, isUsePhonebook: Boolean = true): Boolean {
        Log.d(TAG, "deleteSipRoomInfo  build : $build  unit : $unit  room : $room")
        val result = mRoomSipList.firstOrNull { it.buildingName.toIntOrNull() == build && it.unitName.toIntOrNull() == unit && it.roomName.toIntOrNull() == room }
        if (result != null) {
            Log.d(TAG, "deleteSipRoomInfo  success")
            // Only the first match is removed; any duplicate rows stay in the list.
            mRoomSipList.remove(result)
            return if (isUsePhonebook) save() else true
        }
        // True also when nothing matched, so true does not mean a row was removed.
        return true
    }

    /**
     *  sip账号激活状态
     */
    @Synchronized
    fun setEnable(build: Int, unit: Int, room: Int, appEnable: Int, vasEnable: Int, vasStatus: Int) {
        val roomSipInfo = findRoomSipInfo(build, unit, room)
        roomSipInfo?.let {
            it.appEnable = appEnable
            it.vasEnable = vasEnable
            it.vasStatus = vasStatus
            it.changCvsBytes()
            save()
        }
    }

    /**
     * 保存room_sip.csv
     */
    @Synchronized
    fun save(): Boolean {
        LogUtil.d(TAG, "isInitLoading:$isInitLoading")
        // While the startup load runs, nothing is written and false is returned. Once it is done,
        // the file is written on the caller's thread and true is returned only if the write succeeded.
        if (!isInitLoading) {
            saveCvs()
            LogUtil.d(TAG, "save : $saveSuccess")
            return saveSuccess
        }
        LogUtil.d(TAG, "save : false")
        return false
    }

    /**
     * 保存房间sip信息到room_sip.csv
     */
    private fun saveCvs() {
        LogUtil.d(TAG, "saveCvs Thread: ${Thread.currentThread().name}")
        LogUtil.d(TAG, "saveCvs Thread: ${Thread.currentThread().id}")
        val timeExec = System.currentTimeMillis()
        LogUtil.d(TAG, "saveCvs start ${System.currentTimeMillis()}")
        LogUtil.d(TAG, " data save context size : ${mRoomSipList.size}")

        val file = File(ROOM_SIP_URL)
        if (!file.exists()) {
            file.parentFile?.mkdirs()
            file.createNewFile()
        }

        var fos: FileOutputStream? = null
        var bw: BufferedOutputStream? = null

        saveSuccess = false

        try {
            fos = FileOutputStream(ROOM_SIP_URL)
            // A 64 KiB buffer batches the many small row writes into fewer file writes.
            bw = BufferedOutputStream(fos, 64 * 1024)

            bw.write("id,buildingName,unitName,roomName,sipAccount,sipDomain,callDuration,callMode,vasStatus,vasEnable,appEnable,sipEnable,countryCode,tels,deliveryPin,isLocalCall\n".toByteArray())

            for (result in mRoomSipList) {
                // cvsBytes is the row cached by changCvsBytes(); it is not rebuilt here.
                bw.write(result.cvsBytes)
            }

            // Set after all rows reach the buffer; the flush in finally can still turn it back to
            // false.
            saveSuccess = true
            LogUtil.d(TAG, "saveTxt end2 ${System.currentTimeMillis()}")
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            try {
                // Flushes the buffer, then syncs the descriptor so the data reaches storage before
                // close. An IOException here marks the save as failed.
                bw?.flush()
                fos?.fd?.sync()
            } catch (e: IOException) {
                saveSuccess = false
                e.printStackTrace()
            }
            try {
                // Closing the buffered stream also closes the underlying FileOutputStream.
                bw?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        val time2 = System.currentTimeMillis()
        LogUtil.d(TAG, "saveCvs end $time2 result $saveSuccess")
        LogUtil.d(TAG, "saveCvs time ${time2 - timeExec}")
    }

    /**
     * Clears memory and the file without checking isInitLoading and without touching the phonebook
     * list.
     */
    @Synchronized
    fun deleteAllSipRoomInfo() {
        FileUtil.deleteFile(ROOM_SIP_URL)
        mRoomSipList.clear()
        // The file is reset to empty and mRoomSipList is cleared.
        val file = File(ROOM_SIP_URL)
        // The recreated file has no header; loadCvs reads it as zero rows.
        if (!file.exists()) {
            file.parentFile?.mkdirs()
            file.createNewFile()
        }
    }

    /**
     * True when at least one room entry is held in memory, whatever the file holds.
     */
    fun isHasSipRoom(): Boolean {
        return mRoomSipList.size > 0
    }

    @Synchronized
    fun findRoomSipInfo(build: Int, unit: Int, room: Int): RoomSipItem? {
        LogUtil.d(TAG, "findSipRoomInfo  URL : $build   $unit  $room  size : ${mRoomSipList.size}")
        for (info in mRoomSipList) {
            if (info.buildingName.toIntOrNull() != build) continue
            if (info.unitName.toIntOrNull() != unit) continue
            if (info.roomName.toIntOrNull() != room) continue
            return info
        }
        return null
    }


    /**
     * 根据SIP账号查找房间sip信息
     * @param account SIP账号
     * @return 房间sip信息
     */
    @Synchronized
    fun findSipRoomNumByAccount(account: String): RoomSipItem? {
        LogUtil.d(TAG, "findSipRoomNumByAccount  account : ${account} size : ${mRoomSipList.size}")

        return mRoomSipList.firstOrNull { item ->
            item.sipAccount == account
        }
    }

    @Synchronized
    fun verifyDeliveryPin(pinCode: String): Boolean {
        // 遍历所有房间查找pinCode，匹配后即移除（一次性使用）
        if (pinCode.isEmpty()) return false
        var isVerify = false
        // 创建SimpleDateFormat对象并指定日期时间格式
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        val curTimeStamp = System.currentTimeMillis()
        for (roomSip in mRoomSipList) {
            if (roomSip.deliveryPin.isEmpty()) continue
            // Works on a mutable copy and assigns it back, because deliveryPin may not be mutable
            // itself.
            val tempPinLists = roomSip.deliveryPin.toMutableList()
            val iterator = tempPinLists.iterator()
            while (iterator.hasNext()) {
                val deliveryPin = iterator.next()
                if (deliveryPin.pinCode == pinCode) {
                    // A matching pin with no end time is left in place, and the search goes on to
                    // the next pin.
                    val endTime = deliveryPin.endTime ?: continue
                    LogUtil.i(TAG, "verifyDeliveryPin cur=$curTimeStamp end=$endTime")
                    // The pin is removed and saved before its expiry is checked, so an expired or
                    // unparsable pin is used up too.
                    iterator.remove()  // 移除当前元素
                    roomSip.deliveryPin = tempPinLists
                    roomSip.changCvsBytes()
                    save()
                    try {
                        // 将时间字符串解析为Date对象
                        val date = sdf.parse(endTime)
                        // 转换为时间戳（毫秒）
                        val endTimestamp = date!!.time

                        // Valid while the current time is not past the end time; an end time one
                        // second ago gives false.
                        isVerify = if (curTimeStamp > endTimestamp) {
                            // 密码过期
                            false
                        } else {
                            // 密码有效
                            true
                        }
                    } catch (e: Exception) {
                        // A parse failure leaves isVerify false, and the pin has already been
                        // removed.
                        LogUtil.e(TAG, "verifyDeliveryPin: $e")
                    }
                    // Returns at the first pin that matches and has an end time; later rooms are
                    // not searched.
                    return isVerify
                }
            }
        }
        return isVerify
    }
}
