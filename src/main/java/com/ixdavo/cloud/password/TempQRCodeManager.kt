/*
 * Keeps an in-memory list of temporary visitor pass records and mirrors it to a CSV file on the
 * device, with lookups by pin code or visitor id. load reads the file on a background thread, and
 * until that finishes isInitLoading makes save and the single-record update refuse to act, so load
 * has to run first. Updates insert records or overwrite them by pinCode, then optionally rewrite
 * the whole file. subNum and updateVisitorNum adjust each record's remaining num, and subNum also
 * tallies uses per visitor in offlineVisitor until clearOffLineVistor empties it.
 */
package com.ixdavo.cloud.password

import android.annotation.SuppressLint
import android.util.Log
import com.ixdavo.base.utils.FileUtil
import com.ixdavo.base.utils.LogUtil
import com.ixdavo.cloud.entity.ack.VisitorInfo
import com.ixdavo.cloud.entity.response.VisitorNumResultEntity
import com.ixdavo.cloud.network.entity.response.TempQRCodeConfig
import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader

/**
 * 私有通行码
 */
object TempQRCodeManager {
    /**
     * loadCvs, saveCvs and deleteAllTempCodeInfo each create the parent folders and an empty file
     * here when it is missing.
     */
    private const val Temp_Password_URL = "/ixdavo/data/cloud/temp_password.csv"
    /**
     * Set to false when loadCvs starts and to true when it returns, including after a caught read
     * error.
     */
    private var loadSuccess = false
    private var saveSuccess = false
    private val TAG = this.javaClass.simpleName
    /**
     * One record per data row of the file; loadCvs and the list overload of updateTempCode replace
     * its contents, and saveCvs writes it out in list order.
     */
    private val mTempQRCode = ArrayList<TempQRCodeItem>()
    /**
     * Per-visitor count of uses recorded by subNum, kept until clearOffLineVistor.
     */
    val offlineVisitor = ArrayList<VisitorInfo>()
    /**
     * True until the load thread finishes loadCvs; while true, save returns false without writing
     * and the single-record updateTempCode rejects its input.
     */
    private var isInitLoading = true

    /**
     * Starts loadCvs on a new thread and returns at once; isInitLoading is cleared only after
     * reading ends, so any save requested before then is refused.
     */
    fun load() {
        Thread{
            loadCvs()
            isInitLoading = false
        }.start()
    }



    fun clearOffLineVistor(){
        offlineVisitor.clear()
    }
    @SuppressLint("LongLogTag")
    private fun loadCvs() {
        val t1 = System.currentTimeMillis()
        LogUtil.d(TAG, "loadCvs start ${System.currentTimeMillis()}")
        val file = File(Temp_Password_URL)
        // Creating an empty file first lets the FileInputStream below open without failing; an
        // empty file simply yields an empty list.
        if (!file.exists()) {
            file.parentFile?.mkdirs()
            file.createNewFile()
        }
        var fileInputStream: FileInputStream? = null
        var bufferedReader: BufferedReader? = null
        var reader: InputStreamReader? = null
        loadSuccess = false
        try {
            fileInputStream = FileInputStream(Temp_Password_URL)
            reader = InputStreamReader(fileInputStream, "UTF-8")
            bufferedReader = BufferedReader(reader)
            var lineTxt: String?
            mTempQRCode.clear()
            // Each pass assigns the next line to lineTxt and stops at end of file.
            while (bufferedReader.readLine().also { lineTxt = it } != null) {
                // skip the header line
                if (lineTxt?.startsWith("userId,buildingName,") == true) {
                    continue
                }
                // Fields are split on every comma with no quoting, which is why repeatDate commas
                // are stored as semicolons; extra fields past the sixteenth are ignored.
                val items = lineTxt?.split(",")
                LogUtil.d(TAG, "loadCvs readLine length ${items?.size}")
                try {
                // The elvis binds before the comparison, so a null line counts as zero fields and
                // any row with fewer than 16 fields is dropped silently.
                if (items?.size ?: 0 >= 16) {
                    // A row with a non-numeric value in a numeric column is skipped and reading
                    // continues with the next row.
                    val userId = items?.get(0)?.trim()?.toLong() ?: 0
                    val buildingName = items?.get(1)?.trim() ?: ""
                    val unitName = items?.get(2)?.trim() ?: ""
                    val roomName = items?.get(3)?.trim() ?: ""
                    val fullName = items?.get(4)?.trim() ?: ""
                    val visitorId = items?.get(5)?.trim() ?: ""
                    val action = items?.get(6)?.trim() ?: ""
                    val startTime = items?.get(7)?.trim()?.toLong() ?: 0
                    val endTime = items?.get(8)?.trim()?.toLong() ?: 0
                    val type = items?.get(9)?.trim() ?: ""
                    val num = items?.get(10)?.trim()?.toInt() ?: 0
                    val repeatMode = items?.get(11)?.trim()?.toInt() ?: 0
                    val repeatDate = items?.get(12)?.trim() ?: ""
                    val pinCode = items?.get(13)?.trim() ?: ""
                    val trxId = items?.get(14)?.trim()?.toLong() ?: 0
                    val relayListStr = items?.get(15)?.trim() ?: ""
                    var relayList:IntArray = intArrayOf()
                    // The relayList column holds relay numbers joined by semicolons: "1;3;x;"
                    // gives [1, 3], because blank and non-numeric entries are dropped instead of
                    // failing the row.
                    if(relayListStr.isNotBlank()){
                        relayList = relayListStr.split(";")
                            .filter { i -> i.isNotBlank() }
                            .mapNotNull { i -> i.toIntOrNull() }
                            .toIntArray()
                    }
                    mTempQRCode.add(
                        TempQRCodeItem(
                            userId,
                            buildingName,
                            unitName,
                            roomName,
                            fullName,
                            visitorId,
                            action,
                            startTime,
                            endTime,
                            type,
                            num,
                            repeatMode,
                            repeatDate,
                            pinCode,
                            trxId,
                            relayList
                        )
                    )
                }
                } catch (e: NumberFormatException) {
                    e.printStackTrace()
                }
            }
        } catch (e: IOException) {
            // Any other read error ends reading early; rows parsed before it stay in the list.
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // BufferedReader.close also closes the reader and stream beneath it, so the two
            // following close calls act on streams that are already closed.
            try {
                bufferedReader?.close()
                reader?.close()
                fileInputStream?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }

        val t2 = System.currentTimeMillis()
        LogUtil.d(TAG, "loadCvs end $t2")
        LogUtil.d(TAG, "loadCvs time ${t2 - t1}")
        LogUtil.d(TAG, "loadCvs  size:${mTempQRCode.size}")
        loadSuccess = true
    }

    /**
     * Writes on the calling thread, and only once the initial load has finished; the result tells
     * whether a write was attempted, while saveSuccess tells whether it completed.
     */
    fun save():Boolean{
        LogUtil.d(TAG,"isInitLoading:$isInitLoading")
        if(!isInitLoading){
            saveCvs()
            LogUtil.d(TAG,"save : true")
            return true
        } else {
            LogUtil.d(TAG,"save : false")
            return false
        }
    }

    @SuppressLint("LongLogTag")
    private fun saveCvs() {
        LogUtil.d(TAG,"saveCvs Thread: ${Thread.currentThread().name}")
        LogUtil.d(TAG,"saveCvs Thread: ${Thread.currentThread().id}")
        val t1 = System.currentTimeMillis()
        LogUtil.d(TAG, "saveCvs start ${System.currentTimeMillis()}")
        LogUtil.d(TAG, " data save context size : ${mTempQRCode.size}")
        val file = File(Temp_Password_URL)
        if (!file.exists()) {
            file.parentFile?.mkdirs()
            file.createNewFile()
        }
        var fileOutputStream:FileOutputStream? = null
        var bufferedWriter: BufferedOutputStream? = null
        saveSuccess = false
        try {
            // Opening without append truncates the file, so every save replaces all stored rows.
            fileOutputStream = FileOutputStream(Temp_Password_URL)
            bufferedWriter = BufferedOutputStream(fileOutputStream, 65536)
            // loadCvs reads columns by position, so each record's cvsBytes needs this same column
            // order, one row per line.
            bufferedWriter.write("userId,buildingName,unitName,roomName,fullName,visitorId,action,startTime,endTime,type,num,repeatMode,repeatDate,pinCode,trxId,relayList\n".toByteArray(Charsets.UTF_8))
            mTempQRCode.forEach { item ->
                bufferedWriter.write(item.cvsBytes)
            }
            saveSuccess = true
            LogUtil.d(TAG, "saveTxt end2 ${System.currentTimeMillis()}")
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            // flush, sync to disk, then close
            try {
                bufferedWriter?.flush()
                // Syncing the descriptor pushes the flushed bytes to storage before close, so a
                // power loss right after a save keeps the new contents.
                fileOutputStream?.fd?.sync()
                bufferedWriter?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        val t2 = System.currentTimeMillis()
        LogUtil.d(TAG, "saveCvs end $t2 result $saveSuccess")
        LogUtil.d(TAG, "saveCvs time ${t2 - t1}")
    }

    @Synchronized
    @SuppressLint("LongLogTag")
    fun updateTempCode(tempQRCodeItem:List<TempQRCodeConfig>,save:Boolean = true):Boolean{
        Log.e(TAG,"2222222222tempQRCodeItem: "+tempQRCodeItem.size)
        var r:Boolean = true
        mTempQRCode.clear()
        tempQRCodeItem.forEach {
            var re = ""
            try {
                // Commas become semicolons so the CSV row keeps exactly 16 fields; if reading
                // repeatDate throws, an empty string is stored.
                re = it.repeatDate.replace(",",";")
            }catch (e:Exception){
            }
            updateTempCode(TempQRCodeItem(
                it.userId,
                it.buildingName,
                it.unitName,
                it.roomName,
                it.fullName,
                it.visitorId,
                it.action,
                it.startTime,
                it.endTime,
                it.type,
                it.num,
                it.repeatMode,
                re,
                it.pinCode,
                it.trxId,
                it.relayList), save = false)
        }
        if(save){
            r = save()
        }
        return r

    }

    @Synchronized
    @SuppressLint("LongLogTag")
    fun updateTempCode(tempQRCodeItem: TempQRCodeItem,save:Boolean = true):Boolean {
        if (tempQRCodeItem.buildingName.isNullOrEmpty()) {
            return false
        }

        if (tempQRCodeItem.unitName.isNullOrEmpty()) {
            return false
        }

        if (tempQRCodeItem.roomName.isNullOrEmpty()) {
            return false
        }

        if (isInitLoading){
            return false
        }

        var returnValue = true
        // The labelled run lets return@breaker leave the loop after updating a match and skip the
        // add below.
        run breaker@{
            mTempQRCode.forEach { item ->
                if (tempQRCodeItem.pinCode == item.pinCode) {
                    item.userId = tempQRCodeItem.userId
                    item.buildingName = tempQRCodeItem.buildingName
                    item.unitName = tempQRCodeItem.unitName
                    item.roomName = tempQRCodeItem.roomName
                    item.fullName = tempQRCodeItem.fullName
                    item.visitorId = tempQRCodeItem.visitorId
                    item.action = tempQRCodeItem.action
                    item.startTime = tempQRCodeItem.startTime
                    item.endTime = tempQRCodeItem.endTime
                    item.type = tempQRCodeItem.type
                    item.num = tempQRCodeItem.num
                    item.repeatMode = tempQRCodeItem.repeatMode
                    item.repeatDate = tempQRCodeItem.repeatDate
                    item.pinCode = tempQRCodeItem.pinCode
                    item.trxId = tempQRCodeItem.trxId
                    item.relayList = tempQRCodeItem.relayList
                    LogUtil.d(TAG, "updata TempCode  size ${mTempQRCode.size}")
                    return@breaker
                }
            }
            mTempQRCode.add(tempQRCodeItem)
        }
        if(save){
            returnValue = save()
        }
        return returnValue
    }


    /**
     * Recreating an empty file leaves a valid path for later loadCvs and saveCvs; isInitLoading is
     * left as it was.
     */
    fun deleteAllTempCodeInfo(){
        mTempQRCode.clear()
        FileUtil.deleteFile(Temp_Password_URL)
        val file = File(Temp_Password_URL)
        if (!file.exists()) {
            file.parentFile?.mkdirs()
            file.createNewFile()
        }
    }

    /**
     * Returns the first record with this visitorId, the whole record rather than only its userId,
     * or null.
     */
    fun findUserIdByVisitorId(visitorId:String):TempQRCodeItem?{
        mTempQRCode.forEach {
            if (it.visitorId == visitorId){
                return it
            }
        }
        return null
    }

    /**
     * Only the first record with the visitor's id is changed: its num drops by one, the file is
     * saved, and the use is counted in offlineVisitor by incrementing an existing entry or adding
     * one that starts at 1. Two calls for visitor "v" lower num by 2 and leave one entry with
     * count 2; with no matching record nothing changes.
     */
    fun subNum(temp: TempQRCodeItem){
        mTempQRCode.forEach { item ->
            if (item.visitorId == temp.visitorId){
                item.num =  item.num - 1
                save()
                offlineVisitor.forEach {
                    if(it.id == temp.visitorId){
                        it.num ++
                        return
                    }
                }
                LogUtil.e("devlog","visitorId:${temp.visitorId}")
                offlineVisitor.add(VisitorInfo(temp.visitorId,1))
                return
            }
        }
    }

    /**
     * Returns the first record whose pin matches exactly, or null.
     */
    fun findPinCodeInfo(pinCode:String):TempQRCodeItem?{
        LogUtil.d(TAG,"111111111findPinCodeInfo : $pinCode")
        mTempQRCode.forEach {
            if (it.pinCode == pinCode){
                return it
            }
        }
        return null
    }

    /**
     * Copies the server's num onto every record whose visitorId matches an entry in
     * entity.visitor; if several entries share an id, the last one wins.
     */
    fun updateVisitorNum(entity: VisitorNumResultEntity){
        LogUtil.d(TAG,"updateVisitorNum : $entity")
        entity.visitor?.let {
            mTempQRCode.forEach{ i->
                it.forEach {j->
                    if(i.visitorId == j.id){
                        i.num = j.num
                    }
                }
            }
        }
        // Saving runs even when entity.visitor is null and nothing was changed.
        save()
    }

}
