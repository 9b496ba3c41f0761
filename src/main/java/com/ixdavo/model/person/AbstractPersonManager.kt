/*
 * Keeps an in-memory list of PersonItem records and mirrors it to a comma-separated UTF-8 file at
 * savePath. load replaces the list with the rows parsed from that file, and save rewrites the
 * whole file from the list. Each mutating method changes only the shared CopyOnWriteArrayList and
 * calls save only when its save flag is true, so a caller can batch several edits and persist once
 * at the end. Lookups scan the list in order and return the first match, so any duplicates after
 * the first are never returned.
 */
package com.ixdavo.model.person

import android.text.TextUtils
import com.ixdavo.base.utils.FileUtil
import com.ixdavo.v700.LogUtils
import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.util.concurrent.CopyOnWriteArrayList

abstract class AbstractPersonManager : IPersonManager {

    /**
     * Taken from the runtime class, so log lines carry the concrete subclass's name.
     */
    protected val TAG = javaClass.simpleName
    /**
     * Passed into every PersonItem built by load; subclasses can override it.
     */
    protected open var isCloud = false
    /**
     * A copy-on-write list lets the for loops below iterate over a snapshot, so removing from or
     * replacing in the list inside those loops does not throw.
     */
    protected val mPersonList = CopyOnWriteArrayList<PersonItem>()

    protected var isInitLoading = true
    protected open var savePath = ""

    override fun load(): Boolean {
        val startTime = System.currentTimeMillis()
        LogUtils.d(TAG, "loadCvs start ${System.currentTimeMillis()}")
        var result = false
        try {
            val isr = InputStreamReader(FileInputStream(savePath), "UTF-8")
            BufferedReader(isr).use { bufferedReader ->
                var line: String?
                val tempList = ArrayList<PersonItem>()
                // The list is cleared before parsing. Rows are collected in tempList and added
                // only after the whole file is read, so a row that fails to parse ends the load
                // with an empty list and a false result.
                mPersonList.clear()
                while (bufferedReader.readLine().also { line = it } != null) {
                    // Skip the header line
                    if (!line!!.startsWith("userId,building,")) {
                        val strs = line!!.split(",").toTypedArray()
                        // Rows with fewer than 25 fields are skipped without error. Kotlin's split
                        // keeps trailing empty fields, so a row ending in a comma still counts
                        // that last empty column.
                        if (strs.size >= 25) {
                            val userId = strs[0].trim()
                            val building = strs[1].trim()
                            val unit = strs[2].trim()
                            val room = strs[3].trim()
                            val name = strs[4].trim()
                            // A non-numeric value in any integer or long column throws here, and
                            // the catch below ends the whole load.
                            val type = strs[5].trim().toInt()
                            val status = strs[6].trim().toInt()
                            val group = strs[7].trim().toInt()
                            val relays = strs[8].trim()
                            val cards = strs[9].trim()
                            val faceId = strs[10].trim().toInt()
                            val face = strs[11].trim()
                            val faceMd5 = strs[12].trim()
                            val id = strs[13].trim().toLong()
                            val uid = strs[14].trim().toInt()
                            val pinMode = strs[15].trim().toInt()
                            val pinCode = strs[16].trim()
                            val passEnable = strs[17].trim().toInt()
                            val passNum = strs[18].trim().toInt()
                            val activeEnable = strs[19].trim().toInt()
                            val activeDayStart = strs[20].trim()
                            val activeDayEnd = strs[21].trim()
                            val activeTimeStart = strs[22].trim()
                            val activeTimeEnd = strs[23].trim()
                            val activeWeek = strs[24].trim()
                            // Columns 26 to 29 are optional, so older rows with exactly 25 fields
                            // load with these four values empty.
                            val download = if (strs.size >= 26) strs[25].trim() else ""
                            val nfcCardNum = if (strs.size >= 27) strs[26].trim() else ""
                            val nfcEncryptionKey = if (strs.size >= 28) strs[27].trim() else ""
                            val relayLock = if (strs.size >= 29) strs[28].trim() else ""
                            val item = PersonItem(
                                userId,
                                building,
                                unit,
                                room,
                                name,
                                type,
                                status,
                                group,
                                relays,
                                cards,
                                faceId,
                                face,
                                faceMd5,
                                id,
                                uid,
                                pinMode,
                                pinCode,
                                passEnable,
                                passNum,
                                activeEnable,
                                activeDayStart,
                                activeDayEnd,
                                activeTimeStart,
                                activeTimeEnd,
                                activeWeek,
                                download,
                                isCloud,
                                true,
                                nfcCardNum,
                                nfcEncryptionKey,
                                relayLock
                            )

                            tempList.add(item)
                        }
                    }
                }
                mPersonList.addAll(tempList)
                result = true
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        val endTime = System.currentTimeMillis()
        LogUtils.d(TAG, "loadCvs end $endTime")
        LogUtils.d(TAG, "loadCvs time ${endTime - startTime}")
        LogUtils.d(TAG, "loadCvs  size:" + mPersonList.size)
        return result
    }

    override fun save(): Boolean {
        val startTime = System.currentTimeMillis()
        LogUtils.d(TAG, "saveCvs start ${System.currentTimeMillis()}")
        var result = false
        LogUtils.d(TAG, " data save savePath: $savePath")
        LogUtils.d(TAG, " data save context size : ${mPersonList.size}")
        try {
            FileOutputStream(savePath).use {
                // Uses a 64 KB buffer, so a large list reaches the file in a few large writes.
                BufferedOutputStream(it,  64 * 1024).use { bufferedOutputStream ->
                    bufferedOutputStream.write(
                        "userId,building,unit,room,name,type,status,group,relays,cards,faceId,face,faceMd5,id,uid,pinMode,pinCode,passEnable,passNum,activeEnable,activeDayStart,activeDayEnd,activeTimeStart,activeTimeEnd,activeWeek,download,nfcCardNum,nfcEncryptionKey,relayLock\n"
                            .toByteArray(Charsets.UTF_8)
                    )
                    for (item in mPersonList) {
                        // Each item supplies its own ready-made row bytes, so this method does no
                        // per-field formatting.
                        bufferedOutputStream.write(item.cvsBytes)
                    }
                    LogUtils.d(TAG, "saveTxt end2 ${System.currentTimeMillis()}")
                    result = true
                    // The flush must come before the sync, or bytes still held in the buffer would
                    // not reach the file descriptor and would not be forced to storage.
                    bufferedOutputStream.flush()
                    it.fd.sync()
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        val endTime = System.currentTimeMillis()
        LogUtils.d(TAG, "saveCvs end $endTime result $result")
        LogUtils.d(TAG, "saveCvs time ${endTime - startTime}")
        return result
    }

    override fun addPerson(item: PersonItem, save: Boolean): Boolean {
        // There is no duplicate check, so adding an existing userId leaves two entries, and
        // lookups by userId return the earlier one.
        mPersonList.add(item)
        if (save) {
            return save()
        }
        return true
    }

    override fun addPersons(items: List<PersonItem>, save: Boolean): Boolean {
        mPersonList.addAll(items)
        if (save) {
            return save()
        }
        return true
    }

    override fun editPerson(item: PersonItem, save: Boolean): Boolean {
        var found = false

        // Only the first entry with a matching userId is replaced. When none matches, the method
        // returns false and does not save.
        for ((index, it) in mPersonList.withIndex()) {
            if (it.userId == item.userId) {
                found = true
                mPersonList[index] = item
                break
            }
        }
        if (!found) {
            return false
        }
        if (save) {
            return save()
        }
        return true
    }

    override fun deletePersonByGroupId(groupId: Int, save: Boolean): Boolean {
        val temp: MutableList<PersonItem> = ArrayList(mPersonList)

        // Walking the copy backwards keeps the indices not yet visited valid while removeAt shifts
        // later elements down. The method returns true even when no person is in the group.
        for (i in temp.indices.reversed()) {
            if (temp[i].group == groupId) {
                FaceHelper.deleteFace(temp[i])
                temp.removeAt(i)
            }
        }

        mPersonList.clear()
        mPersonList.addAll(temp)
        if (save) {
            return save()
        }
        return true
    }

    override fun deletePerson(userId: String, save: Boolean): Boolean {
        var flag = false
        // The loop reads a snapshot, so it can remove from the live list and then stop at once at
        // the first match.
        for ((i, it) in mPersonList.withIndex()) {
            if (it.userId == userId) {
                flag = true
                FaceHelper.deleteFace(mPersonList[i])
                mPersonList.removeAt(i)
                break
            }
        }
        if (!flag) {
            return false
        }
        if (save) {
            return save()
        }
        return true
    }

    override fun adminCardDeletePerson(card: String, save: Boolean): Boolean {
        var flag = false
        var index = 0

        for ((i, it) in mPersonList.withIndex()) {
            val cards = it.cards
            // Matches by substring, so the first person whose card string contains the given text
            // is chosen.
            if (cards.contains(card)) {
                flag = true
                index = i
                break
            }
        }
        if (!flag) {
            return false
        }
        val person = mPersonList[index]
        // If the card is the person's only card, the person and their face data are removed.
        // Otherwise only that card is cut out. For example, with cards "A;B;C" and card "B", ";B"
        // is removed to give "A;C". With card "A", ";A" is absent and "A;" is removed to give
        // "B;C".
        if (person.cards == card) {
            FaceHelper.deleteFace(person)
            mPersonList.removeAt(index)
        } else {
            person.cards = person.cards.replace(";$card", "").replace("$card;", "")
            // Called after changing the cards and before any save, which writes each item's
            // cvsBytes.
            person.generateTxtBytes()
        }
        if (save) {
            return save()
        }
        return true
    }

    override fun adminCardIsCardExist(card: String): Boolean {
        // Uses the same substring test as adminCardDeletePerson, so this returns true exactly when
        // that method would find a person.
        for (it in mPersonList) {
            val cards = it.cards
            if (cards.contains(card)) {
                return true
            }
        }
        return false
    }

    override fun deleteAllPerson(): Boolean {
        // The file is deleted directly rather than saved empty, and save is not called afterwards.
        FileUtil.deleteFile(savePath)
        mPersonList.clear()
        return true
    }

    override fun findUserByUserId(userId: String): PersonItem? {
        if (TextUtils.isEmpty(userId)) {
            return null
        }
        for (it in mPersonList) {
            if (it.userId == userId) {
                return it
            }
        }
        return null
    }

    override fun getPersonNum(): Int {
        return mPersonList.size
    }

    override fun findUserByCardNo(cardNo: String): PersonItem? {
        if (cardNo.isEmpty()) {
            return null
        }
        for (item in mPersonList) {
            // Card matching is left to PersonUtil.personHasCard rather than the substring test
            // used by the admin card methods.
            if (PersonUtil.personHasCard(item, cardNo)) {
                return item
            }
        }
        return null
    }

    override fun findUserByPinCode(pinCode: String): PersonItem? {
        if (pinCode.isEmpty()) {
            return null
        }
        for (item in mPersonList) {
            if (item.pinCode == pinCode) {
                return item
            }
        }
        return null
    }

    override fun findUserByName(name: String): PersonItem? {
        // Unlike the other finders, this has no empty-input guard, so an empty name returns the
        // first person whose name is empty.
        for (item in mPersonList) {
            if (item.name == name) {
                return item
            }
        }
        return null
    }

    override fun getPersons(): CopyOnWriteArrayList<PersonItem> {
        // Returns the live list itself, so changes a caller makes to it change this manager's
        // data.
        return mPersonList
    }

}
