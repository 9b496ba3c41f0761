/*
 * Keeps access groups in an in-memory list and a CSV file, and works out which relays a user, or a
 * free-access rule, may open right now. migrateACCloud parks groups read from a dxml config in a
 * side list. load() adopts them only when the CSV yields none, then saves them. Cloud sync batches
 * go through processAccessGroup, which applies deletes before updates and rewrites the whole file
 * with save(). canOpenRelays, getRelays and getFreeAccessRelays only read the shared list, so
 * their answers follow the last load or sync.
 */
package com.ixdavo.model.accessGroup

import com.ixdavo.base.utils.FileUtil
import com.ixdavo.base.utils.LogUtil
import com.ixdavo.base.utils.TimeUtil
import com.ixdavo.cloud.network.entity.response.AccessGroup
import com.ixdavo.cloud.network.entity.response.SyncData
import com.ixdavo.misc.SysSpecial
import com.ixdavo.misc.cloud.CloudHelper
import com.ixdavo.v700.DateUtils
import com.ixdavo.v700.LogUtils
import com.ixdavo.v700.dxml
import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.util.Calendar

object AccessGroupHelper {
    private val TAG = AccessGroupHelper::class.java.simpleName

    const val CLOUD_ACCESS_GROUP_URL = "/ixdavo/data/cloud/cloud_access_group.csv"
    /**
     * Cap on the group count: processAccessGroup refuses a new id once the list already holds 100
     * or more groups. Updates to existing ids are not limited.
     */
    const val MAX = 100

    const val PROCESS_CODE_SUCCESS = 0
    const val PROCESS_CODE_FAIL = -1
    const val PROCESS_CODE_FAIL_MAX = -2
    const val PROCESS_CODE_FAIL_SAVE = -3

    /**
     * Every load, save and delete uses this path, so changing it redirects all later file access.
     */
    var savePath = CLOUD_ACCESS_GROUP_URL
    /**
     * Filled only by migrateACCloud. The groups wait here until load() finds the CSV empty, and
     * the list is cleared only after they have been copied into mAccessGroupList.
     */
    private val mOldAccessGroupList: ArrayList<AccessGroupItem> = ArrayList()
    /**
     * The working set that every query and sync reads or changes. save() writes exactly this list,
     * in its order.
     */
    private val mAccessGroupList: ArrayList<AccessGroupItem> = ArrayList()

    /**
     * Reads indexed config keys into mOldAccessGroupList and gives every group RULE_TYPE_NORMAL.
     * The SysSpecial flag makes this a one-time step, and it must run before load() for the groups
     * to be adopted.
     */
    fun migrateACCloud(p: dxml) {
        if (SysSpecial.migrate.accessGroupCloud == 1) {
            return
        }

        // Number of groups. Keys for group i end in _i, and keys for the j-th list entry of that
        // group end in _i_j, for example /access/group/week_0_1.
        val itemNumber = p.getInt("/access/group/max", 0)

        if (itemNumber > 0) {
            var index: Int
            for (i in 0 until itemNumber) {
                index = i
                val sId = p.getText("/access/group/id_$index", "")
                // The id is parsed as a number and stored back as its decimal string, so a stored
                // "007" becomes "7".
                val id =sId.toLong()
                val repeat = p.getInt("/access/group/repeat_$index", 0)

                val weekMax = p.getInt("/access/group/weekmax_$index", 0)
                val weekDetail =  ArrayList<Int>(weekMax)
                    for (j in 0 until weekMax) {
                        weekDetail.add(p.getInt("/access/group/week_${index}_$j", 0))
                    }

                val beginTime = p.getText("/access/group/beginTime_$index", "")
                val endTime = p.getText("/access/group/endTime_$index", "")

                val userIdMax = p.getInt("/access/group/useridmax_$index", 0)
                // A set, so a user id listed twice for one group is kept once.
                val userIdList = mutableSetOf<String>()
                if (userIdMax > 0) {
                    for (j in 0 until userIdMax) {
                        val userId = p.getText("/access/group/userId_${index}_$j", "")
                        userIdList.add(userId)
                    }
                }

                val relayMax = p.getInt("/access/group/relaymax_$index", 0)
                val relaySetting = ArrayList<Int>(relayMax)
                    for (j in 0 until relayMax) {
                        relaySetting.add(p.getInt("/access/group/relay_${index}_$j", 0))
                    }

                mOldAccessGroupList.add(
                    AccessGroupItem(
                        id.toString(),
                        repeat,
                        weekDetail,
                        beginTime,
                        endTime,
                        userIdList,
                        relaySetting,
                        AccessGroupItem.RULE_TYPE_NORMAL,
                        true
                    )
                )
            }
        }

        LogUtils.d(TAG, "migrateACCloud mOldAccessGroupList ${mOldAccessGroupList.size}")

        // The flag is set even when no groups were found, so later calls never reread the config.
        SysSpecial.migrate.accessGroupCloud = 1
        SysSpecial.save(false)
    }

    /**
     * Does nothing unless cloud or CMS is enabled. In that case the list stays as it was and
     * migrated groups are not adopted.
     */
    fun load(){
        if(!CloudHelper.isCloudOrCMSEnable()){
            return
        }
        val  s = System.currentTimeMillis()
        LogUtils.d(TAG,"loadCvs start ${System.currentTimeMillis()}")
        loadCsv()
        val  e = System.currentTimeMillis()
        LogUtils.d(TAG,"loadCvs end $e")
        LogUtils.d(TAG,"loadCvs time ${e -s}")
        LogUtils.d(TAG,"loadCvs  size:${mAccessGroupList.size}")
        // Migrated groups are used only when the file gave nothing. A file that already holds
        // groups wins, and the migrated ones stay in the side list.
        if(mAccessGroupList.size==0){
            if(mOldAccessGroupList.size>0){
                mAccessGroupList.addAll(mOldAccessGroupList)
                // Writing them out at once means the next load reads them from the file instead of
                // relying on the side list.
                save()
                mOldAccessGroupList.clear()
            }
        }
    }

    /**
     * Returns true once the file was opened and read to the end, even if some lines were skipped.
     * Returns false if opening or reading throws.
     */
    fun loadCsv(): Boolean {
        var loadSuccess = false
        var csvSource: FileInputStream? = null
        var iReader: InputStreamReader? = null
        var bufferedReader: BufferedReader? = null
        try {
            csvSource = FileInputStream(savePath)
            iReader = InputStreamReader(csvSource, "UTF-8")
            bufferedReader = BufferedReader(iReader)
            // Cleared only after the file has opened. A missing file throws before this point and
            // leaves the previous list in place.
            mAccessGroupList.clear()
            var line :String?
            while (bufferedReader.readLine().also { line =it } !=null ) {
                // Skips the header row that save() writes, recognised by its prefix.
                if (line!!.startsWith("id,repeat,")) {
                    continue
                }
                // Fields are comma-separated and list fields use ';'. For example
                // "5,2,1;3,08:00:00,18:00:00,u1;u2,1;2,0" gives id "5", repeat 2, weeks [1,3],
                // users {u1,u2}, relays [1,2] and ruleType 0.
                val record = line!!.split(",").toTypedArray()
                // Lines with fewer than seven fields are skipped. A bad number drops only that
                // line, through the catch below, and the loop continues.
                if (record.size >= 7) try {
                    val id = record[0].trim()
                    val repeat = record[1].trim().toInt()
                    // dropWhile removes only leading empty entries, so an empty field gives an
                    // empty week list; the same goes for an empty relay field.
                    val weekDetail = record[2].trim().split(";").dropWhile { it.isEmpty() }.map { it.toInt() }
                    val beginTime = record[3].trim()
                    val endTime = record[4].trim()
                    val userIdList = record[5].trim().split(";").toMutableSet()
                    val relaySetting = record[6].trim().split(";").dropWhile { it.isEmpty() }.map { it.toInt() }
                    val ruleType :Int
                    // The eighth field is optional. When it is absent or blank, the group is
                    // treated as RULE_TYPE_NORMAL.
                    if(record.size >= 8) {
                        if(record[7].trim().isEmpty()) {
                            ruleType = AccessGroupItem.RULE_TYPE_NORMAL
                        }else{
                            ruleType = record[7].trim().toInt()
                        }
                    }else{
                        //为了兼容  不带有ruleType类型的 闸机云组
                        ruleType = AccessGroupItem.RULE_TYPE_NORMAL
                    }
                    mAccessGroupList.add(
                        AccessGroupItem(
                            id, repeat, weekDetail, beginTime, endTime, userIdList, relaySetting, ruleType, true
                        )
                    )
                    LogUtil.d(TAG,"loadCvs readLine userIdList ${userIdList.size}")
                } catch (e: NumberFormatException) {
                    e.printStackTrace()
                }

            }
            loadSuccess = true
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // Closing starts from the outermost wrapper. A failure while closing is only printed
            // and does not change the result.
            try {
                bufferedReader?.close()
                iReader?.close()
                csvSource?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        return loadSuccess
    }

    /**
     * Rewrites the whole file from mAccessGroupList: first a header with the eight column names,
     * then each item's cvsBytes in list order. Opening the FileOutputStream truncates the file, so
     * the previous contents are gone as soon as writing starts.
     */
    fun save(): Boolean {
        val s = System.currentTimeMillis()
        var saveSuccess = false
        LogUtils.d(TAG, "saveCvs start ${System.currentTimeMillis()}")
        LogUtils.d(TAG, " data save savePath: $savePath")
        LogUtils.d(TAG, " data save context size : ${mAccessGroupList.size}")
        var fos: FileOutputStream? = null
        var bw: BufferedOutputStream? = null
        try {
            fos = FileOutputStream(savePath)
            bw = BufferedOutputStream(fos, 64 * 1024)

            // The header begins with "id,repeat,", which is the prefix loadCsv skips when reading.
            bw.write("id,repeat,weekDetail,beginTime,endTime,userIdList,relaySetting,ruleType\n".toByteArray())
            for (item in mAccessGroupList) {
                bw.write(item.cvsBytes)
                LogUtil.d(TAG, "saveCvs userIdList ${item.userIdList.size}")
            }

            // True only if the header and every item were written without an IOException.
            saveSuccess = true
            LogUtils.d(TAG, "saveCvs end2 ${System.currentTimeMillis()}")
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            try {
                // flush and fd.sync push buffered bytes to storage before the stream closes. The
                // inner finally makes close run even if flushing or syncing throws.
                try {
                    bw?.flush()
                    fos?.fd?.sync()
                } finally {
                    bw?.close()
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        val e = System.currentTimeMillis()
        LogUtils.d(TAG, "saveCvs end $e result $saveSuccess")
        LogUtils.d(TAG, "saveCvs time ${e - s}")
        return saveSuccess
    }

    /**
     * Applies a sync batch and returns PROCESS_CODE_SUCCESS, PROCESS_CODE_FAIL_MAX or
     * PROCESS_CODE_FAIL_SAVE. Entries whose action is neither update nor delete are ignored.
     * Groups are matched by id.
     */
    fun processAccessGroup(accessGroup: List<AccessGroup>):Int{
        var result = 0
        val updateList = ArrayList<AccessGroup>()
        val deleteList = ArrayList<AccessGroup>()
        for (item in accessGroup) {
            val action  =item.action
            if(action ==SyncData.ACTION_UPDATE){
                updateList.add(item)
            }else if(action ==SyncData.ACTION_DELETE){
                deleteList.add(item)
            }
        }

        // All deletes run before any update. A batch that deletes and updates id 5 therefore
        // removes the group and then adds it again as a new group at the end of the list.
        for (item in deleteList) {
            val group = mAccessGroupList.find { it.id == item.id }
            group?.let {
                mAccessGroupList.remove(it)
            }
        }

        for (item in updateList) {
            val group = mAccessGroupList.find { it.id == item.id }
            // An unknown id is a new group and counts against MAX. A known id is changed in place
            // and keeps its position in the list.
            if(group == null ){
                // Deletes and updates already applied to the list in this call are saved before
                // the return.
                if(mAccessGroupList.size>=MAX){
                    save()
                    // Updates later in the batch are not applied. Earlier ones have just been
                    // saved.
                    return PROCESS_CODE_FAIL_MAX
                }else{
                    // Copies userIdList into a new mutable set, so later changes to the incoming
                    // object do not reach the stored group. generateTxtBytes runs on each new or
                    // changed item before save() writes cvsBytes.
                    val acItem = AccessGroupItem(item.id,item.repeat,item.weekDetail,item.beginTime,item.endTime,item.userIdList.toMutableSet(),item.relaySetting,item.ruleType)
                    acItem.generateTxtBytes()
                    mAccessGroupList.add(acItem)
                }
            }else{
                group.repeat = item.repeat
                group.weekDetail = item.weekDetail
                group.beginTime = item.beginTime
                group.endTime = item.endTime
                group.userIdList = item.userIdList.toMutableSet()
                group.relaySetting = item.relaySetting
                group.ruleType= item.ruleType
                group.generateTxtBytes()
            }

        }

        // A failed save leaves the in-memory changes in place while reporting
        // PROCESS_CODE_FAIL_SAVE.
        if(!save()){
            result = PROCESS_CODE_FAIL_SAVE
        }

        return  result
    }

    /**
     * 获取userId可以开的锁组
     * @return
     * userId不在任何门禁组中时返回null
     */
    fun canOpenRelays(userId:String): Set<Int>? {
        // An empty id returns an empty set, not null, without scanning any group.
        if (userId.isEmpty()) {
            return LinkedHashSet()
        }
        // One calendar is taken for the whole loop, so every group is checked against the same
        // instant.
        val calendarWithDST = DateUtils.getCalendarWithDST()
        val relaysSet = LinkedHashSet<Int>()
        var inACGroup = false
        for (item in mAccessGroupList) {
            if(item.userIdList.contains(userId)){
                inACGroup = true
                // Relays from all matching groups are merged. LinkedHashSet drops duplicates and
                // keeps the order in which relays were first added. A repeat value outside the
                // three cases still marks the user as in a group but adds no relays.
                when (item.repeat) {
                    AccessGroupItem.REPEAT_NEVER -> {
                        // REPEAT_NEVER compares full date-time values in milliseconds, and both
                        // ends of the range are inclusive.
                        val beginTime = TimeUtil.getTimeMillisByTimeString(item.beginTime, "yyyy-MM-dd HH:mm:ss")
                        val endTime = TimeUtil.getTimeMillisByTimeString(item.endTime, "yyyy-MM-dd HH:mm:ss")
                        val curTime: Long = calendarWithDST.timeInMillis
                        LogUtils.d(TAG, "canOpenRelays curTime:$curTime ")
                        LogUtils.d(TAG, "canOpenRelays beginTime:$beginTime ")
                        LogUtils.d(TAG, "canOpenRelays endTime:$endTime ")
                        if (beginTime <= curTime && curTime <= endTime) {
                            relaysSet.addAll(item.relaySetting)
                        }
                    }
                    AccessGroupItem.REPEAT_DAILY -> {
                        // Times become seconds since midnight. For example, "08:30:00" is 8*3600 +
                        // 30*60 + 0 = 30600. The check uses one day only, so a begin later than
                        // the end never matches.
                        val timeStart = item.beginTime.split(":")
                        val timeEnd = item.endTime.split(":")
                        if (timeStart.size == 3 || timeEnd.size == 3) {
                            val beginTime =
                                timeStart[0].toInt() * 60 * 60 + timeStart[1].toInt() * 60 + timeStart[2].toInt()
                            val endTime = timeEnd[0].toInt() * 60 * 60 + timeEnd[1].toInt() * 60 + timeEnd[2].toInt()
                            val curTime: Int =
                                calendarWithDST[Calendar.HOUR_OF_DAY] * 60 * 60 + calendarWithDST[Calendar.MINUTE] * 60 + calendarWithDST[Calendar.SECOND]
                            LogUtils.d(TAG, "canOpenRelays curTime:$curTime ")
                            LogUtils.d(TAG, "canOpenRelays beginTime:$beginTime ")
                            LogUtils.d(TAG, "canOpenRelays endTime:$endTime ")
                            if (beginTime <= curTime && curTime <= endTime) {
                                relaysSet.addAll(item.relaySetting)
                            }
                        }
                    }
                    AccessGroupItem.REPEAT_WEEKLY -> {
                        // Calendar.DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, and a stored
                        // day d matches when d % 7 + 1 equals it. So 1 matches Monday (2), and
                        // both 7 and 0 match Sunday (1).
                        val curWeek: Int = calendarWithDST[Calendar.DAY_OF_WEEK]
                        LogUtils.d(TAG, "canOpenRelays curWeek:$curWeek ")
                        val week = item.weekDetail.find {
                            it % 7 + 1 == curWeek
                        }
                        if (week == null) {
                            continue
                        }
                        val timeStart = item.beginTime.split(":")
                        val timeEnd = item.endTime.split(":")
                        if (timeStart.size != 3 && timeEnd.size != 3) {
                            continue
                        }
                        val beginTime: Int =
                            timeStart[0].toInt() * 60 * 60 + timeStart[1].toInt() * 60 + timeStart[2].toInt()
                        val endTime = timeEnd[0].toInt() * 60 * 60 + timeEnd[1].toInt() * 60 + timeEnd[2].toInt()
                        val curTime: Int =
                            calendarWithDST[Calendar.HOUR_OF_DAY] * 60 * 60 + calendarWithDST[Calendar.MINUTE] * 60 + calendarWithDST[Calendar.SECOND]
                        LogUtils.d(TAG, "canOpenRelays curTime:$curTime ")
                        LogUtils.d(TAG, "canOpenRelays beginTime:$beginTime ")
                        LogUtils.d(TAG, "canOpenRelays endTime:$endTime ")
                        if (beginTime <= curTime && curTime <= endTime) {
                            relaysSet.addAll(item.relaySetting)
                        }
                    }
                }

            }
        }
        LogUtils.d(TAG, "canOpenRelays $relaysSet")
        // Null means the user is in no group at all. An empty set means the user is in a group,
        // but no time window matched.
        return if (inACGroup) relaysSet else null
    }
    /**
     * Merges the relays of every group that lists the user, ignoring repeat, time windows and rule
     * type.
     */
    fun getRelays(userId:String): MutableSet<Int> {
        if (userId.isEmpty()) {
            return LinkedHashSet()
        }
        val relaysSet = LinkedHashSet<Int>()
        for (item in mAccessGroupList) {
            if(item.userIdList.contains(userId)){
                relaysSet.addAll(item.relaySetting)
            }
        }
        return relaysSet
    }

    /**
     * Looks only at RULE_TYPE_FREE groups, whatever users they hold, and applies the same time
     * checks as canOpenRelays. It returns "" when cloud and CMS are both off.
     */
    fun getFreeAccessRelays():String{
        if(!CloudHelper.isCloudOrCMSEnable()){
            return  ""
        }

        val calendarWithDST = DateUtils.getCalendarWithDST()
        val relaysSet = LinkedHashSet<Int>()
        var inACGroup = false
        for (item in mAccessGroupList) {
            if(item.ruleType == AccessGroupItem.RULE_TYPE_FREE){
                inACGroup = true
                LogUtils.d(TAG, "FreeAccessRelays item:$item ")
                when (item.repeat) {
                    AccessGroupItem.REPEAT_NEVER -> {
                        val beginTime = TimeUtil.getTimeMillisByTimeString(item.beginTime, "yyyy-MM-dd HH:mm:ss")
                        val endTime = TimeUtil.getTimeMillisByTimeString(item.endTime, "yyyy-MM-dd HH:mm:ss")
                        val curTime: Long = calendarWithDST.timeInMillis
                        LogUtils.d(TAG, "FreeAccessRelays curTime:$curTime ")
                        LogUtils.d(TAG, "FreeAccessRelays beginTime:$beginTime ")
                        LogUtils.d(TAG, "FreeAccessRelays endTime:$endTime ")
                        if (beginTime <= curTime && curTime <= endTime) {
                            relaysSet.addAll(item.relaySetting)
                        }
                    }
                    AccessGroupItem.REPEAT_DAILY -> {
                        val timeStart = item.beginTime.split(":")
                        val timeEnd = item.endTime.split(":")
                        if (timeStart.size == 3 || timeEnd.size == 3) {
                            val beginTime =
                                timeStart[0].toInt() * 60 * 60 + timeStart[1].toInt() * 60 + timeStart[2].toInt()
                            val endTime = timeEnd[0].toInt() * 60 * 60 + timeEnd[1].toInt() * 60 + timeEnd[2].toInt()
                            val curTime: Int =
                                calendarWithDST[Calendar.HOUR_OF_DAY] * 60 * 60 + calendarWithDST[Calendar.MINUTE] * 60 + calendarWithDST[Calendar.SECOND]
                            LogUtils.d(TAG, "FreeAccessRelays curTime:$curTime ")
                            LogUtils.d(TAG, "FreeAccessRelays beginTime:$beginTime ")
                            LogUtils.d(TAG, "FreeAccessRelays endTime:$endTime ")
                            if (beginTime <= curTime && curTime <= endTime) {
                                relaysSet.addAll(item.relaySetting)
                            }
                        }
                    }
                    AccessGroupItem.REPEAT_WEEKLY -> {
                        val curWeek: Int = calendarWithDST[Calendar.DAY_OF_WEEK]
                        LogUtils.d(TAG, "FreeAccessRelays curWeek:$curWeek ")
                        val week = item.weekDetail.find {
                            it % 7 + 1 == curWeek
                        }
                        if (week == null) {
                            continue
                        }
                        val timeStart = item.beginTime.split(":")
                        val timeEnd = item.endTime.split(":")
                        if (timeStart.size != 3 && timeEnd.size != 3) {
                            continue
                        }
                        val beginTime: Int =
                            timeStart[0].toInt() * 60 * 60 + timeStart[1].toInt() * 60 + timeStart[2].toInt()
                        val endTime = timeEnd[0].toInt() * 60 * 60 + timeEnd[1].toInt() * 60 + timeEnd[2].toInt()
                        val curTime: Int =
                            calendarWithDST[Calendar.HOUR_OF_DAY] * 60 * 60 + calendarWithDST[Calendar.MINUTE] * 60 + calendarWithDST[Calendar.SECOND]
                        LogUtils.d(TAG, "FreeAccessRelays curTime:$curTime ")
                        LogUtils.d(TAG, "FreeAccessRelays beginTime:$beginTime ")
                        LogUtils.d(TAG, "FreeAccessRelays endTime:$endTime ")
                        if (beginTime <= curTime && curTime <= endTime) {
                            relaysSet.addAll(item.relaySetting)
                        }
                    }
                }

            }
        }
        LogUtils.d(TAG, "FreeAccessRelays $relaysSet")
        // Sorted and ';'-joined, so the set {3, 1} becomes "1;3". If no free group exists, or none
        // is open now, the result is "".
        return if (inACGroup) relaysSet.sorted().joinToString(";") else ""
    }

    /**
     * The file is deleted and mAccessGroupList is cleared.
     */
    fun deleteAllAccessGroup(){
        // mOldAccessGroupList is left as it is.
        FileUtil.deleteFile(savePath)
        mAccessGroupList.clear()
    }
}
