/*
 * Keeps the device's person roster in two lists: one filled from cloud sync messages and one
 * edited on the device. It sends each lookup, add, edit and delete to one of them, chosen by an
 * isLocal flag or the person's isCloud flag. Cloud batches (card syncs, face records, full or
 * incremental user configs) are checked for repeated card numbers with the shared cardSet/cardList
 * pair and then saved once. load() must run first: it fills both lists and the face-id set and
 * sets loadUsersSuccess, which the config sync, the CSV import and the search all check. CSV rows
 * are checked one by one and stored only if every row passes, and unlock pacing, pass counts and
 * relay lookups are served from here as well.
 */
package com.ixdavo.model.person

import android.content.Intent
import android.text.TextUtils
import androidx.collection.ArrayMap
import com.ixdavo.base.utils.LogUtil
import com.ixdavo.cloud.entity.ack.AckIcCardData
import com.ixdavo.cloud.entity.response.FaceRecognitionDeleteEntity
import com.ixdavo.cloud.entity.response.FaceRecognitionEntity
import com.ixdavo.cloud.entity.response.IcCardSyncBatchEntity
import com.ixdavo.cloud.network.entity.response.SyncData
import com.ixdavo.cloud.network.entity.response.UserConfig
import com.ixdavo.misc.PwdAccess
import com.ixdavo.misc.SysAccess
import com.ixdavo.misc.SysSpecial
import com.ixdavo.misc.SysTalk
import com.ixdavo.model.accessGroup.AccessGroupHelper
import com.ixdavo.model.person.face.DownloadFacePicHelper
import com.ixdavo.v700.CsvResult
import com.ixdavo.v700.DateUtils
import com.ixdavo.v700.LogUtils
import com.ixdavo.v700.Model
import com.ixdavo.v700.ThreadUtil
import com.ixdavo.v700.sys
import com.ixdavo.v700.utils
import java.io.BufferedReader
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStreamReader
import kotlin.math.abs
import kotlin.text.Regex

/**
 * A singleton, so the shared sets, the unlock map and the load flag below are one copy for every
 * caller.
 */
object PersonHelper {

    private val TAG = PersonHelper::class.java.simpleName

    /**
     * Person ceiling. isMax(), processUserConfig and the CSV import compare against the literal
     * 20000, which has the same value.
     */
    const val MAX = 20000

    /**
     * Set to true only at the end of load(). Until then processUserConfig returns -8, the CSV
     * import fails and getPersonWithSearch returns an empty list.
     */
    var loadUsersSuccess = false

    /**
     * A name must consist only of ASCII letters, digits, the listed punctuation, the CJK range
     * given and spaces. It is checked with matches(), so a single character outside the class
     * rejects the whole name.
     */
    private val CSV_IMPORT_NAME_ALLOWED =
        Regex("[A-Za-z0-9!@\$%^&*()_+{}|:\"<>?`\\-=\\[\\]\\\\;'.~\\u4e00-\\u9fff ]+")

    private val mCloudPersonManager: IPersonManager = CloudPersonManager //用于云端
    private val mLocalPersonManager: IPersonManager = LocalPersonManager //用于对讲机本地

    /**
     * Scratch pair for finding repeated card numbers. Each card is added to both, and once the set
     * is smaller than the list, a card repeated. Example: the cards A and B give sizes 2/2, and
     * adding A again gives 2/3. The pair is refilled by initCardSet before each batch.
     */
    var cardSet = HashSet<String>()
    var cardList = ArrayList<String>()

    /**
     * Union of the faceId of every person in both lists, kept in step by addFaceSet/removeFaceSet.
     * processUserConfig takes its maximum to number new faces.
     */
    var mFaceIdSet = HashSet<Int>()

    /**
     * The user id maps to the time of the last unlock, in whole seconds, as written by
     * refreshUnlockTime.
     */
    private val mUnlockTimeMap = HashMap<String, Long>()

    /**
     * Codes returned by the cloud-side process methods and addPerson. Negative values are
     * failures.
     */
    const val PROCESS_CODE_SUCCESS = 0

    /**
     * processUserConfig returns these values as bare literals: -8 when not loaded, -2 when over
     * the limit, -5 for a repeated card in the stored data and -4 for a repeated card in the
     * batch.
     */
    const val PROCESS_CODE_FAIL = -1
    const val PROCESS_CODE_FAIL_MAX = -2
    const val PROCESS_CODE_FAIL_SAVE = -3
    const val PROCESS_CODE_FAIL_CARD = -4
    const val PROCESS_CODE_FAIL_CARD_EXIT_0 = -5
    const val PROCESS_CODE_FAIL_OVERTIME = -6
    const val PROCESS_CODE_FAIL_NO_FOUND = -7
    const val PROCESS_CODE_FAIL_NO_LOADED = -8

    // 导入文件错误码
    const val HANDLE_IMPORT_CSV_CODE_CARD_3 = -11
    /**
     * The CSV import writes these values as bare literals into the result's result field. Together
     * with the line number, they tell the caller which column of which row failed.
     */
    const val HANDLE_IMPORT_CSV_CODE_FAIL = -1
    const val HANDLE_IMPORT_CSV_CODE_MAX = -2
    const val HANDLE_IMPORT_CSV_CODE_OTHER = -30
    const val HANDLE_IMPORT_CSV_CODE_CARD_EXIT = -10
    const val HANDLE_IMPORT_CSV_CODE_NAME_EMPTY = -4
    const val HANDLE_IMPORT_CSV_CODE_NAME_30 = -5
    const val HANDLE_IMPORT_CSV_CODE_NAME_EXIT = -6
    const val HANDLE_IMPORT_CSV_CODE_NAME_ERROR = -7
    const val HANDLE_IMPORT_CSV_CODE_ROOM = -8
    const val HANDLE_IMPORT_CSV_CODE_STATUS = -13
    const val HANDLE_IMPORT_CSV_CODE_PIN_MODE = -14
    const val HANDLE_IMPORT_CSV_CODE_PIN_CODE = -15

    const val HANDLE_IMPORT_CSV_CODE_TYPE = -9
    const val HANDLE_IMPORT_CSV_CODE_SUCCESS = 0
    const val HANDLE_IMPORT_CSV_CODE_RELAY = -12

    /**
     * The order matters. Temporary face folders are cleared, then both lists are loaded, and only
     * then can initFaceSet see their faceIds. The flag is raised last, so the methods it gates
     * never run on half-loaded lists.
     */
    fun load() {
        FaceHelper.removeCompressFolder()
        FaceHelper.removeAddFolder()
        mCloudPersonManager.load()
        mLocalPersonManager.load()
        initFaceSet()
        loadUsersSuccess = true
        LogUtils.d(TAG, "load success")
    }

    // 加载人脸
    private fun initFaceSet() {
        // Rebuilt from scratch, so ids of persons that no longer exist are dropped.
        mFaceIdSet.clear()
        mFaceIdSet.addAll(mCloudPersonManager.getPersons().map { it.faceId })
        mFaceIdSet.addAll(mLocalPersonManager.getPersons().map { it.faceId })
    }

    // 增加人脸
    fun addFaceSet(faceId: Int) {
        mFaceIdSet.add(faceId)

    }

    // 移除人脸
    fun removeFaceSet(faceId: Int) {
        mFaceIdSet.remove(faceId)
    }

    // 检测人脸id
    fun hadFaceId(faceId: Int): Boolean {
        return mFaceIdSet.contains(faceId)
    }

    /**
     * Applies one cloud card batch and returns one ack per entry. A new person is created with
     * type 1, and an existing cloud person gets its card, name and room fields overwritten.
     * Nothing is saved until every entry has been handled.
     */
    fun processIcCardSyncBatch(entity: IcCardSyncBatchEntity): List<AckIcCardData> {
        val resultList = ArrayList<AckIcCardData>()

        // A card number that already repeats across the stored lists rejects the whole batch with
        // a single ack for the first entry.
        if (!initCardSet()) {

            val result = AckIcCardData(entity.data[0].bind_id)
            result.code = -1
            result.msg = "existing card number has exit "
            resultList.add(result)
            return resultList
        }

        // The outer label lets a repeated card abandon only the current entry. Later entries are
        // still processed.
        outer@ for (dataIC in entity.data) {
            val result = AckIcCardData(dataIC.bind_id)
            val user = findUserByUserId(dataIC.user_id, false)
            var cards = ""
            for (card in dataIC.card) {
                // 本地数据卡号存在，不用再次进行处理
                if (user == null || !PersonUtil.personHasCard(user, card.card_number)) {
                    // Cards the user already holds were counted by initCardSet. Adding them again
                    // would look like a repeat, so only new cards go in. Example: the user holds A
                    // and the batch sends A;B, so only B is added.
                    cardSet.add(card.card_number)
                    cardList.add(card.card_number)
                }

                // When a repeat is found, the last list entry is popped, so that set and list
                // sizes are equal again and later entries can be checked the same way.
                if (cardSet.size != cardList.size) {
                    cardList.removeAt(cardList.size - 1)
                    result.code = -1
                    result.msg = "card number has exit "
                    resultList.add(result)
                    continue@outer
                } else {
                    // Accepted numbers are joined with ';' in batch order, for example "A;B".
                    cards += if (TextUtils.isEmpty(cards)) {
                        card.card_number
                    } else {
                        ";${card.card_number}"
                    }
                }
            }
            // The joined string is also passed through PersonUtil.cardsIsRight. On a false result,
            // the entry fails with the same message as a repeat.
            if (!PersonUtil.cardsIsRight(cards)) {
                result.code = -1
                result.msg = "card number has exit "
                resultList.add(result)
                continue
            }

            // A new person is created only when the cloud list has no entry with this user_id.
            if (user == null) {
                val item = PersonItem(
                    userId = dataIC.user_id,
                    building = dataIC.building_name,
                    unit = dataIC.unit_name,
                    room = dataIC.room_name,
                    name = dataIC.user_name,
                    type = 1,
                    cards = cards,
                    isCloud = true
                )

                // save=false and isLocal=false: the person goes into the cloud list unsaved. Only
                // -3 and -2 produce a failed ack. Any other code counts as success.
                val personCode = addPerson(item, false, false)
                if (personCode == PROCESS_CODE_FAIL_SAVE) {
                    result.code = -1
                    result.msg = "person save fail "
                    resultList.add(result)
                    continue
                }

                if (personCode == PROCESS_CODE_FAIL_MAX) {
                    result.code = -1
                    result.msg = "person count overage $MAX "
                    resultList.add(result)
                    continue
                }
            } else {
                // The existing person is changed in place and its text bytes are regenerated. The
                // single save at the end writes it.
                user.cards = cards
                user.name = dataIC.user_name
                user.room = dataIC.room_name
                user.generateTxtBytes()
            }
            //把空数据直接删除
            if (TextUtils.isEmpty(user?.cards) && user?.faceId == -1) {
                // The check uses the user found before the loop, so a person created in this pass
                // is not checked. An existing cloud person left with no cards and faceId -1 is
                // removed without saving.
                deletePerson(user?.userId ?: "", false, false)
            }

            resultList.add(result)
        }
        // One save for the whole batch. The acks are returned whatever the save outcome is, which
        // is only logged.
        val save = mCloudPersonManager.save()
        LogUtils.i(TAG, "processIcCardSyncBatch : person save $save")
        return resultList
    }


    /**
     * Adds or updates the cloud person for a face record. It returns 0 or a PROCESS_CODE value: -2
     * when the roster is full, a failing addPerson code, or -3 when the edit save fails.
     */
    fun processFaceRecognition(entity: FaceRecognitionEntity): Int {
        LogUtils.e("Thread", "processFaceRecognition ${Thread.currentThread().id}")
        LogUtils.e("Thread", "processFaceRecognition ${Thread.currentThread().name}")

        var result = PROCESS_CODE_SUCCESS

        // The limit is checked before the lookup, so at 20000 persons an update to an existing
        // person is refused too.
        if (isMax()) {
            LogUtils.i(TAG, "processFaceRecognition : person count overage $MAX,return false")
            result = PROCESS_CODE_FAIL_MAX
            return result
        }

        var user = findUserByUserId(entity.user_id, false)
        if (user == null) {
            user = PersonItem(
                userId = entity.user_id,
                building = entity.buildingName,
                unit = entity.unitName,
                room = entity.roomName,
                name = entity.fullName,
                type = 1,
                isCloud = true,
            )
            // The face is attached to the new item before addPerson, so the item is stored with
            // its face fields set.
            FaceHelper.addFace(entity.faceMd5, entity.addFacePath, user)
            result = addPerson(user, isLocal = false)
        } else {
            user.building = entity.buildingName
            user.unit = entity.unitName
            user.room = entity.roomName
            user.name = entity.fullName

            // For an existing person, the name and location are overwritten, the face is replaced,
            // and editPerson saves the cloud list.
            FaceHelper.changeFace(entity.faceMd5, entity.addFacePath, user)
            if (!editPerson(user, isLocal = false)) {
                result = PROCESS_CODE_FAIL_SAVE
            }
        }

        return result
    }

    /**
     * Returns false when the user is not in the cloud list. Otherwise it returns the result of the
     * delete or the edit save.
     */
    fun processFaceRecognitionDelete(entity: FaceRecognitionDeleteEntity): Boolean {
        LogUtils.e("Thread", "processFaceRecognitionDelete ${Thread.currentThread().id}")
        LogUtils.e("Thread", "processFaceRecognitionDelete ${Thread.currentThread().name}")
        var result = false

        val user = findUserByUserId(entity.user_id, false)

        if (user == null) {
            result = false
            return result
        }

        // If falg is "true", or the person has no cards, the whole person is deleted. Otherwise
        // only the face is removed and the person is kept for its cards.
        if (entity.falg == "true" || TextUtils.isEmpty(user.cards)) {
            result = deletePerson(entity.user_id, isLocal = false)
        } else {
            FaceHelper.deleteFace(user)
            result = editPerson(user, isLocal = false)
        }

        return result
    }

    @Synchronized
    fun processUserConfig(
        users: List<UserConfig>,
        isFull: Boolean
    ): Int {
        // -8 matches PROCESS_CODE_FAIL_NO_LOADED.
        if (!loadUsersSuccess) return -8
        var ret = 0
        LogUtils.d(TAG, "processUserConfig users：${users.size}")
        val updateList = arrayListOf<UserConfig>()
        val deleteList = arrayListOf<UserConfig>()
        val newAddList = arrayListOf<PersonItem>()
        val deleteFaceList = arrayListOf<PersonItem>()
        val updatePersonSet = LinkedHashSet<Any>()
        // Entries split into updates and deletes. Any other action value is ignored. Role 5
        // updates are dropped while the delivery feature is off.
        users.forEach { user ->
            when (user.action) {
                SyncData.ACTION_UPDATE -> {     //更新用户
                    if (user.role == 5) {       //物业、快递员
                        if (sys.delivery.enable == 0) {
                            return@forEach      //不开启物业\快递员功能 直接return
                        }
                    }
                    updateList.add(user)
                    if (!isFull) {                  //全量的话，更新名单一开始是空的
                        updatePersonSet.add(user.userId)
                    }
                }
                SyncData.ACTION_DELETE -> {     //删除用户
                    deleteList.add(user)
                }
            }
        }
        LogUtils.d(TAG, "processUserConfig deleteList：${deleteList.size}")
        LogUtils.d(TAG, "processUserConfig updateList：${updateList.size}")
        // Every current cloud person is keyed by its numeric userId. oldPersonList keeps the
        // original order, so the rebuild below preserves it.
        val oldPersonMap = ArrayMap<Long, PersonItem>()
        val oldPersonList = ArrayList<Long>()
        mCloudPersonManager.getPersons().forEach {   //得到用户名单数据
            oldPersonMap[it.userId.toLong()] = it.copy()
            oldPersonList.add(it.userId.toLong())
        }

        LogUtils.d(TAG, "processUserConfig oldPersonMap0：${oldPersonMap.size}")
        if (isFull) {           // 全量需要先判断有没有超出人数限制
            // A full sync replaces the cloud list, so only the local count plus the incoming
            // updates can go over the limit. The check runs before anything changes.
            if (mLocalPersonManager.getPersonNum() + updateList.size > 20000) {
                return -2
            }
        } else {
            //处理删除
            deleteList.forEach {
                if (!updatePersonSet.contains(it.userId)) { //增量时，不删除更新的名单
                    oldPersonMap[it.id]?.let { it1 ->
                        deleteFaceList.add(it1)  //删除人脸
                    }
                    // Removing the entry from oldPersonMap is what drops the person at the
                    // rebuild, because oldPersonList entries with no map value are skipped.
                    oldPersonMap.remove(it.id)
                }
            }
        }
        LogUtils.d(TAG, "processUserConfig updatePersonSet 0：${updatePersonSet.size}")
        // In incremental mode the set has done its job of shielding updated users from deletion.
        // It is reused below, in full mode, to hold the users to keep.
        updatePersonSet.clear()

        // The card set starts from the people who will survive (the remaining cloud entries) plus
        // the local list. -5 means the stored data already repeats a card.
        if (!initCardSet(oldPersonMap)) return -5

        LogUtils.d(TAG, "processUserConfig updatePersonSet 1：${updatePersonSet.size}")
        LogUtils.d(TAG, "processUserConfig oldPersonMap：${oldPersonMap.size}")
        LogUtils.d(TAG, "processUserConfig getPersonsNum0：${getPersonsNum()}")

        // New face numbers continue above the current maximum, but never below 1000000000.
        // Example: face ids {3, 1000000007} give 1000000008, and {3, 7} give 1000000000.
        val maxOrNull = mFaceIdSet.maxOrNull()
        var maxFaceId =
            if (maxOrNull == null || maxOrNull < 1000000000)
                1000000000
            else
                (maxOrNull + 1)

        LogUtils.d(TAG, "processUserConfig maxOrNull：$maxOrNull")
        //处理更新
        run loop@{
            updateList.forEachIndexed { _, user ->
                //生成Person对象
                val old = oldPersonMap[user.userId]
                var cardNum = ""
                for (card in user.ic) {
                    //将新加的卡数据 加到卡集合里
                    if (old == null || !PersonUtil.personHasCard(old, card.cardNumber)) {
                        // As in the card batch, cards the old entry already holds were counted by
                        // initCardSet and are not added again.
                        cardSet.add(card.cardNumber)
                        cardList.add(card.cardNumber)
                    }
                    // A repeat makes the whole sync fail with -4. The collections are discarded
                    // because ret is not 0.
                    if (cardSet.size != cardList.size) {
                        ret = -4
                        return@loop
                    }
                    cardNum += if (cardNum.isEmpty()) card.cardNumber else ";${card.cardNumber}"
                }
                if (!PersonUtil.cardsIsRight(cardNum)) {
                    ret = -4
                    return@loop
                }
                // A user not in the cloud list becomes a new PersonItem. Null pin and NFC fields
                // become empty strings.
                if (old == null) {
                    val person = PersonItem(
                        userId = user.userId.toString(),
                        building = user.buildingName,
                        unit = user.unitName,
                        room = user.roomName,
                        name = user.fullName,
                        type = user.role,
                        cards = cardNum,
                        pinCode = user.pinCode ?: "",
                        isCloud = true,
                        nfcCardNum = user.nfcCardNum ?: "",
                        nfcEncryptionKey = user.nfcEncryptionKey ?: ""
                    )
                    // Each new or changed face takes the next number, and maxFaceId++ advances it.
                    // Example: two new users get 1000000000 and 1000000001.
                    FaceHelper.addFace(user.faceMd5 ?: "", user.face ?: "", person, maxFaceId++, true)
                    newAddList.add(person)
                    // The incremental limit counts the local list, the cloud entries kept after
                    // deletes, and the new users so far.
                    if (!isFull && mLocalPersonManager.getPersonNum() + oldPersonMap.size + newAddList.size > 20000) {
                        ret = -2
                        return@loop
                    }
                } else {
                    // In full mode, only existing users named in this sync are marked to keep.
                    // Unmarked cloud users are dropped at the rebuild.
                    if (isFull) {   //准备保存的名单
                        updatePersonSet.add(user.userId)
                    }
                    old.building = user.buildingName
                    old.unit = user.unitName
                    old.room = user.roomName
                    old.type = user.role
                    old.name = user.fullName
                    old.cards = cardNum
                    old.pinCode = user.pinCode ?: ""
                    old.nfcCardNum = user.nfcCardNum ?: ""
                    old.nfcEncryptionKey = user.nfcEncryptionKey ?: ""
                    // The fields are written onto the entry in oldPersonMap, which is what the
                    // rebuild adds back to the list.
                    FaceHelper.changeFace(user.faceMd5 ?: "", user.face ?: "", old, maxFaceId++, true)
                }
            }
        }
        LogUtils.d(TAG, "processUserConfig getPersonsNum1：${getPersonsNum()}")
        LogUtils.d(TAG, "processUserConfig updatePersonSet 2：${updatePersonSet.size}")
        LogUtils.d(TAG, "processUserConfig oldPersonMap1：${oldPersonMap.size}")
        LogUtils.d(TAG, "processUserConfig newAddList1：${newAddList.size}")

        // Commit happens only when every update passed. On failure the cloud list is not cleared
        // or rebuilt.
        if (ret == 0) {
            deleteFaceList.forEach { FaceHelper.deleteFace(it) }
            deleteFaceList.clear()
            cardSet.clear()
            cardList.clear()
            // The live cloud list is emptied and refilled in place. The kept entries go in first,
            // in their old order, and the new users are appended after them.
            mCloudPersonManager.getPersons().clear()
            val oldPersonList2 = arrayListOf<PersonItem>()
            LogUtils.d(TAG, "processUserConfig oldPersonList2 0：${oldPersonList2.size}")
            oldPersonList.forEach {
                val old = oldPersonMap[it]
                old?.let { item ->
                    if (!isFull || updatePersonSet.contains(it)) { //保留的用户
                        // Text bytes are regenerated for each kept entry before it goes back into
                        // the list.
                        item.generateTxtBytes()
                        oldPersonList2.add(item)
                    } else {
                        FaceHelper.deleteFace(item)  // 全量的话 没有更新的删除人脸数据
                    }
                }

            }
            LogUtils.d(TAG, "processUserConfig oldPersonList2 1：${oldPersonList2.size}")
            mCloudPersonManager.getPersons().addAll(oldPersonList2)
            oldPersonList2.clear()
            oldPersonMap.clear()

            newAddList.forEach {
                it.generateTxtBytes()
            }
            // New users go at the end. The single save below writes the rebuilt list.
            mCloudPersonManager.getPersons().addAll(newAddList)
            newAddList.clear()
            LogUtils.d(TAG, "processUserConfig getPersonsNum2：${getPersonsNum()}")
            val save = mCloudPersonManager.save()
            LogUtils.d(TAG, "processUserConfig save：$save")
        }
        LogUtils.d(TAG, "processUserConfig result：$ret")
        return ret
    }

    /**
     * 处理用户人脸数据
     * 找到用户时清空下载标记并保存，始终返回 false
     */
    fun processUserByFace(
        userId: String,   //用户id
        faceId: Int,      //人脸标识符
        faceMd5: String,  //文件md5
        facePath: String  //文件local路径
    ): Boolean {
        // Only the cloud list is searched. A found person has download cleared and its bytes
        // regenerated, and the cloud list is saved.
        mCloudPersonManager.findUserByUserId(userId)?.let { item ->
            item.download = ""
            item.generateTxtBytes()
            mCloudPersonManager.save()
        }
        return false
    }

    /** 根据用户id获取人员  */
    fun findUserByUserId(userId: String, isLocal: Boolean = true): PersonItem? {
        // The default searches the local list. Cloud callers pass false.
        return if (isLocal)
            mLocalPersonManager.findUserByUserId(userId)
        else
            mCloudPersonManager.findUserByUserId(userId)
    }

    /** 根据卡号获取人员，先查云端名单再查本地名单  */
    fun findUserByCardNo(cardNo: String) =
        mCloudPersonManager.findUserByCardNo(cardNo) ?: mLocalPersonManager.findUserByCardNo(cardNo)

    /** 本地刷脸时根据人脸数据绑定的id, 在本地获取人员名单  */
    fun findUserByFace(id: Int, uid: Int): PersonItem? {
        // Matches a face id to a person in a fixed order: any cloud person with that faceId, then
        // a local one.
        LogUtils.i(TAG, "findUserByFace $id $uid")

        // A cloud hit wins outright, and uid is not compared.
        val ret = mCloudPersonManager.getPersons().find { it.faceId == id }
        LogUtils.i(TAG, "findUserByFace  $ret")
        ret?.let {
            return it
        }
        var oldItem: PersonItem? = null
        mLocalPersonManager.getPersons().forEach {
            // A local person with this faceId and uid -1 is returned at once.
            if (it.faceId == id && it.uid == -1) {
                return it
            }
            // Otherwise the first local match on (faceId, uid) is remembered, or else the first
            // where the person's id equals the face id with the same uid. Null is returned if
            // neither is found.
            if (oldItem == null && it.faceId == id && it.uid == uid) {
                oldItem = it
            }
            // 人员id与人脸id相同且uid相同的话也返回
            if (oldItem == null && it.id == id.toLong() && it.uid == uid) {
                oldItem = it
            }
        }
        return oldItem
    }

    /**
     * The local list by default, or the cloud list when isLocal is false.
     */
    fun findUserByPinCode(pinCode: String, isLocal: Boolean = true): PersonItem? {
        return if (isLocal)
            mLocalPersonManager.findUserByPinCode(pinCode)
        else
            mCloudPersonManager.findUserByPinCode(pinCode)
    }

    /**
     * 查询此名称是否已经存在
     * @param name 待查询的名称
     * @return 是否存在true,false
     */
    fun isNameExist(name: String): Boolean {
        LogUtils.d(TAG, "isNameExist name =$name  ")

        // Cloud first, then local. A match in either counts.
        var person = mCloudPersonManager.findUserByName(name)
        if (person == null) {
            person = mLocalPersonManager.findUserByName(name)
        }
        // person2 only feeds the log line below. The return value depends on person alone.
        val person2 = mLocalPersonManager.findUserByName(name)
        LogUtils.d(TAG, "name =$name isNameExist   == $person")
        LogUtils.d(TAG, "name =$name isNameExist2   == $person2")
        return person != null
    }

    /**
     * Returns 0 when the item is added, -2 at the 20000 limit, and -3 when the chosen manager's
     * addPerson reports false. Text bytes are regenerated before the item is stored.
     */
    fun addPerson(
        item: PersonItem,
        save: Boolean = true,
        isLocal: Boolean = true
    ): Int {
        // The limit is checked across both lists together (getPersonsNum), whichever list is the
        // target.
        if (isMax()) {
            LogUtils.i(TAG, "addUser : person count overage 20000,return false")
            return -2
        }
        item.generateTxtBytes()
        if (isLocal) {
            if (!mLocalPersonManager.addPerson(item, save)) {
                //保存失败
                return -3
            }
        } else {
            if (!mCloudPersonManager.addPerson(item, save)) {
                //保存失败
                return -3
            }
        }
        return 0
    }

    /**
     * Bytes are regenerated first, and the manager's boolean is returned. save=false leaves saving
     * to the caller.
     */
    fun editPerson(
        item: PersonItem,
        save: Boolean = true,
        isLocal: Boolean = true
    ): Boolean {
        item.generateTxtBytes()
        return if (isLocal) {
            mLocalPersonManager.editPerson(item, save)
        } else {
            mCloudPersonManager.editPerson(item, save)
        }
    }

    /**
     * Removal goes by userId in the chosen list. With save=false, the caller must save later, as
     * handleDeleteUsers does.
     */
    fun deletePerson(
        userId: String,
        save: Boolean = true,
        isLocal: Boolean = true
    ): Boolean {
        return if (isLocal) {
            mLocalPersonManager.deletePerson(userId, save)
        } else {
            mCloudPersonManager.deletePerson(userId, save)
        }
    }

    /**
     * Forwards the card and the save flag to the chosen manager's adminCardDeletePerson.
     */
    fun adminCardDeletePerson(
        card: String,
        save: Boolean = true,
        isLocal: Boolean = true
    ): Boolean {
        return if (isLocal) {
            mLocalPersonManager.adminCardDeletePerson(card, save)
        } else {
            mCloudPersonManager.adminCardDeletePerson(card, save)
        }
    }

    /**
     * 判断管理员卡号是否已经存在库中
     */
    fun adminCardIsCardExist(card: String): Boolean {
        // The card counts as present if findUserByCardNo finds it in either list.
        return findUserByCardNo(card) != null
    }

    /**
     * 删除所有用户
     */
    fun deleteAllUsers() :Boolean{
        // Both lists are emptied, then the face picture folder, stored faces and pending face
        // downloads are removed. The manager results are not checked, and true is returned.
        deleteAllPerson(true)
        deleteAllPerson(false)
        utils.removeFolder("/sdcard/http/facePic/")
        FaceHelper.deleteAllFace()
        DownloadFacePicHelper.removeAll()
        return true
    }


    /**
     * 删除所有用户
     */
    fun deleteAllPerson(isLocal: Boolean = true) : Boolean{
        return if (isLocal)  mLocalPersonManager.deleteAllPerson() else mCloudPersonManager.deleteAllPerson()
    }


    /**
     * Counts both lists. At exactly 20000 the roster is already full.
     */
    fun isMax():Boolean{
        return getPersonsNum() >= 20000
    }

    /**
     * 初始化卡缓存
     *
     * @return
     */
    private fun initCardSet(): Boolean {
        // Refills the shared pair from every card of every cloud and local person, and returns
        // false at the first repeat. Splitting on ';' and dropping empty pieces means "A;;B"
        // yields A and B.
        cardSet.clear()
        cardList.clear()

        for (person in mCloudPersonManager.getPersons()) {
            val card0 = person.cards.split(";").filter { it.isNotEmpty() }
            for (card1 in card0) {
                LogUtils.d(TAG,"initCardSet card   "+card1)
                cardSet.add(card1)
                cardList.add(card1)
                LogUtils.d(TAG,"initCardSet cardSet size   "+cardSet.size)
                LogUtils.d(TAG,"initCardSet cardList size  "+cardList.size)
                if (cardSet.size != cardList.size) {
                    LogUtils.d(TAG,"initCardSet card0   "+person)
                    return false
                }
            }
        }
        // Local cards share the same set, so a card on both a cloud and a local person also counts
        // as a repeat.
        for (person in mLocalPersonManager.getPersons()) {
            val card0 = person.cards.split(";").filter { it.isNotEmpty() }
                    for (card1 in card0) {
                        cardSet.add(card1)
                        cardList.add(card1)
                        if (cardSet.size != cardList.size) {
                            LogUtils.d(TAG,"initCardSet card1   "+person)
                            return false
                        }
                    }
        }
        LogUtils.d(TAG,"initCardSet    true")
        return true
    }

    /**
     * The same check, but with the cloud side taken from the working map of processUserConfig, so
     * deleted cloud users no longer hold their cards.
     */
    private fun initCardSet(oldPersonMap: ArrayMap<Long, PersonItem>): Boolean {
        cardSet.clear()
        cardList.clear()

        for (entry in oldPersonMap.entries) {
            val card0 = entry.value.cards.split(";").filter { it.isNotEmpty() }
            for (card1 in card0) {
                cardSet.add(card1)
                cardList.add(card1)
                if (cardSet.size != cardList.size) {
                    LogUtils.d(TAG,"initCardSet card0   "+entry)
                    return false
                }
            }
        }
        // The local list is added unchanged, so cloud config cards must not clash with local cards
        // either.
        for (person in mLocalPersonManager.getPersons()) {
            val card0 = person.cards.split(";").filter { it.isNotEmpty() }
            for (card1 in card0) {
                cardSet.add(card1)
                cardList.add(card1)
                if (cardSet.size != cardList.size) {
                    LogUtils.d(TAG,"initCardSet card1   "+person)
                    return false
                }
            }
        }
        LogUtils.d(TAG,"initCardSet    true")
        return true
    }

    // 判断是否可以开锁
    fun checkUnlockTime(userId: String): Boolean {
        // An unknown user may always open. For a known user, the gap since the last unlock must
        // reach SysSpecial.lock.interval.
        var canOpen = true
        // Milliseconds are divided down to whole seconds, the same unit that refreshUnlockTime
        // stores.
        val now = DateUtils.getTimeInMillis() / 1000

        val it = mUnlockTimeMap[userId]
        if (null != it) {
            LogUtils.d(TAG,"checkUnlockTime it:" + it + " " + SysSpecial.lock.interval)
            // abs() also lets a clock moved backwards count as elapsed time. Example: last 1000,
            // now 1003, interval 5 gives 3 < 5, so the user may not open.
            canOpen = abs(it - now) >= SysSpecial.lock.interval
        }

        LogUtils.d(TAG,"checkUnlockTime:" + canOpen + " " + now)
        return canOpen
    }

    /********
     * 更新开锁时间
     *
     * @param userId
     */
    fun refreshUnlockTime(userId: String) {
        // The stamp is in seconds, as checkUnlockTime expects.
        val now = DateUtils.getTimeInMillis() / 1000
        // An empty id is never stored, so an empty userId always passes checkUnlockTime.
        if (userId.isNotEmpty()) {
            mUnlockTimeMap[userId] = now
        }

        LogUtils.d(TAG,"refreshUnlockTime:" + userId + " " + now)
    }

    /**
     * 判断卡是否可以开哪些继电器
     *
     * @param user 用户
     * @return 可以开的继电器
     */
    fun canOpenRelays(user: PersonItem): RelayResult {
        // The person's isCloud flag picks the manager that holds it. The manager's result may be
        // null, hence the safe calls below.
        val relayResult = if (user.isCloud) {
            mCloudPersonManager.canOpenRelays(user)
        } else {
            mLocalPersonManager.canOpenRelays(user)
        }

        // The lock list comes from the electricLock string of the manager's result.
        val list: ArrayList<SysAccess.LockItem>? =
            buildElectricLockList(relayResult?.electricLock)

        LogUtils.d(TAG,"canOpenRelays canOpenRelays: $relayResult   ")

        // A fresh RelayResult: the manager's relays and lock string plus the built lock list. All
        // three may be null.
        return RelayResult(relayResult?.relays,relayResult?.electricLock,list)
    }


    /**
     * 更新通行次数
     *
     * @param user 用户
     */
    fun refreshPassNum(user: PersonItem?) {
        // A null user is ignored.
        if (user==null){
            return
        }
        // Only local users with passEnable 1 are counted down. Cloud users and users without the
        // counter are left alone.
        if (user.isCloud || user.passEnable != 1)
            return

        // Example: passNum 1 becomes 0, so status and passEnable drop to 0 and the user is
        // disabled.
        user.passNum = user.passNum-1
        if (user.passNum <= 0) {
            user.status=(0)
            user.passEnable=(0)
        }
        user.generateTxtBytes()
        // The save runs through ThreadUtil.singleSaveUser after a 50 ms pause, and the broadcast
        // below is sent without waiting for it.
        ThreadUtil.singleSaveUser{
            utils.SystemSleep(50)
            mLocalPersonManager.save()
        }

        LogUtils.d(TAG,"refreshPassNum ${user.passNum}")
        // This action string is also sent after adds and edits, for screens that show the user
        // list.
        SysTalk.sendBroadcastWithAction("action_update_all_users_ui")
    }


    /*
     * 构造电锁列表
     *
     * @param lock 存储电锁信息的字符串
     * @return 构造好的电锁列表
     */
    private fun buildElectricLockList(lock: String?): ArrayList<SysAccess.LockItem>? {
        // Returns null when the lock string is null or empty, or when SysAccess has no lock list.
        if (lock.isNullOrEmpty()) return null
        // 获取所有电锁信息
        // 遍历所有电锁信息，判断是否可以开锁，如果可以开锁，则缓存到结果中
        val lockList : List<SysAccess.LockItem>? = SysAccess.getLockItemList()
        if (lockList == null) return null
        val list = arrayListOf<SysAccess.LockItem>()
        // Only the exact string "1" selects locks, and it then selects every lock of type 1. Any
        // other value, such as "1;2", gives an empty list.
        lock.let { list.addAll( lockList.filter { "1" == lock && it.type == 1 })   }
        return list
    }



    /**
     * Returns the chosen manager's getWebReadPath().
     */
    fun getWebReadPath(isLocal: Boolean): String {
        return if (isLocal) {
            mLocalPersonManager.getWebReadPath()
        } else {
            mCloudPersonManager.getWebReadPath()
        }
    }
    /**
     * Deletes each id from the local list without saving, sends the removal broadcast, then saves
     * the local list once.
     */
    fun handleDeleteUsers(userIds:List<String>) {
        // dropWhile skips only empty ids at the front of the list. Example: ["", "a", "", "b"]
        // becomes ["a", "", "b"].
        val ids = userIds.dropWhile { it.isEmpty() }
        for (userId in ids) {
            deletePerson(userId, false)
        }

        // The broadcast goes out before the save call.
        SysTalk.mContext.sendBroadcast(Intent("action_remove_all_users_ui"))
        mLocalPersonManager.save()
    }

    /**
     * Removes every local person of a group, with the manager saving (save=true), then notifies
     * the UI.
     */
    fun handleDeleteUsersByGroupId(groupId:Int) {
        LogUtil.d(TAG,"handleDeleteUsersByGroupId "+groupId)
        mLocalPersonManager.deletePersonByGroupId(groupId, true)
        val intent = Intent("action_remove_all_users_ui")
        SysTalk.mContext.sendBroadcast(intent)

        LogUtil.d(TAG,"handleDeleteUsersByGroupId end")
    }


    /**
     * Returns -2 when full, -6 when the time check fails, the add code when the add fails, and 0
     * after the user is added and saved.
     */
    fun handleAddUser(building: String, unit: String, room:String, name:String, type:Int, status:Int, group:Int, relays:String, cards:String, pic:String, pinMode:Int, pinCode:String, passEnable:Int, passNum:Int,
                      activeEnable: Int, activeDayStart: String, activeDayEnd:String, activeTimeStart:String, activeTimeEnd:String, activeWeek: String, electricLock: String): Int {
        // Refused at the 20000 limit before an id is generated.
        if (PersonHelper.isMax()) {
            return -2
        }
        // A new id is generated here. The item is stored in the local list, because addPerson
        // defaults to isLocal=true.
        val userId = PersonUtil.generateUserId()
        val item = PersonItem(
                userId = userId,
                building = building,
                unit = unit,
                room = room,
                name = name,
                type = type,
                status = status,
                cards = cards,
                group = group,
                relays = relays,
                pinMode = pinMode,
                pinCode = pinCode,
                passEnable = passEnable,
                electricLock = electricLock,
                activeEnable = activeEnable,
                activeDayStart = activeDayStart,
                activeDayEnd = activeDayEnd,
                activeTimeStart = activeTimeStart,
                activeTimeEnd = activeTimeEnd,
                activeWeek = activeWeek, passNum =  passNum
        )
        // -6 when PersonUtil.addUserCheckTime rejects the item's active time settings. The face is
        // not added in that case.
        if (!PersonUtil.addUserCheckTime(item)) {
            return -6
        }
        // Attaching the face with an empty md5 and the given picture path happens before the add,
        // so the item is stored with its face fields set.
        FaceHelper.addFace("", pic, item)

        val addCode = PersonHelper.addPerson(item)
        if (addCode != 0) {
            return addCode
        }
        // The UI broadcast and another local save follow the add that has already saved.
        SysTalk.mContext.sendBroadcast(Intent("action_update_all_users_ui"))
        mLocalPersonManager.save()
        return 0
    }


    /**
     * Rebuilds a local user from the given fields. It returns -7 when the userId is not in the
     * local list, -6 when the time check fails, and 0 otherwise.
     */
    fun handleEditUser(userId: String, building: String, unit: String, room:String, name:String, type:Int, status:Int, group:Int, relays:String, cards:String, pic:String, pinMode:Int, pinCode:String, passEnable:Int,passNum:Int,
                       activeEnable: Int, activeDayStart: String, activeDayEnd:String, activeTimeStart:String, activeTimeEnd:String, activeWeek: String, electricLock: String): Int {
        LogUtils.e(TAG,"handleEditUser  "+userId)
        // Only the local list is searched, so cloud users cannot be edited here.
        val oldUser = findUserByUserId(userId) ?: return -7
        LogUtils.e(TAG,"handleEditUser "+oldUser)

        // uid, id and the face fields are carried over from the stored user. Everything else comes
        // from the arguments.
        val newUser = PersonItem(
            userId = userId,
            building = building,
            unit = unit,
            room = room,
            name = name,
            type = type,
            status = status,
            cards = cards,
            group = group,
            uid = oldUser.uid,
            relays = relays,
            pinMode = pinMode,
            pinCode = pinCode,
            passEnable = passEnable,
            electricLock = electricLock,
            activeEnable = activeEnable,
            activeDayStart = activeDayStart,
            activeDayEnd = activeDayEnd,
            activeTimeStart = activeTimeStart,
            activeTimeEnd = activeTimeEnd,
            faceId = oldUser.faceId,
            face = oldUser.face,
            faceMd5 = oldUser.faceMd5,
            id = oldUser.id,
            activeWeek = activeWeek,
            passNum = passNum
        )
        if (!PersonUtil.addUserCheckTime(newUser)) {
            return -6
        }
        // The face is updated from the picture path before the edit is stored.
        FaceHelper.changeFace("", pic, newUser)

        // editPerson regenerates bytes and saves, and the local list is saved once more after the
        // broadcast.
        PersonHelper.editPerson(newUser)
        SysTalk.sendBroadcastWithAction("action_update_all_users_ui")
        mLocalPersonManager.save()
        return 0
    }



    /**
     * Adds or removes a card on a local person addressed by building, unit, floor and family
     * numbers.
     */
    fun handleCMSCard(building:Int, unit:Int, floor:Int, family:Int, card:String, isAdd:Boolean){
        LogUtils.e(TAG,"handleCMSCard  " +building.toString() + " " + unit.toString() +"  " + floor.toString() + " " + family.toString() + " " + card + " "+isAdd)
        // The room is built as floor*100+family. Example: floor 12, family 3 gives "1203", and
        // floor 1, family 15 gives "115".
        val roomStr = (floor * 100 + family).toString()

        if (!isAdd) {
            var modifyFlag = false

            for (item in mLocalPersonManager.getPersons()) {
                // A person matches on the same building, unit and room and must hold the card.
                // Only the first match with non-empty cards is changed, and then the loop stops.
                if ((item.building == building.toString() && item.unit == unit.toString())
                    && item.room == roomStr && PersonUtil.personHasCard(item, card)) {
                    if (TextUtils.isEmpty(item.cards)) {
                        continue
                    }
                    // Only the whole card entry is removed, keeping one separator between cards.
                    // Example: "11;22;33" without "22" becomes "11;33".
                    item.cards = item.cards.split(";").filter { it != card }.joinToString(";")
                    item.cards = item.cards.replace(";;", ";")
                    item.generateTxtBytes()
                    modifyFlag = true
                    break
                }
            }

            if (modifyFlag) {
                mLocalPersonManager.save()
            }
        } else {

            // A card already held by anyone, cloud or local, is left alone. Only an unknown card
            // creates a user.
            var oldPerson = findUserByCardNo(card)

            if (oldPerson == null) {
                // The new user is type 1 with status 1, group -1 and relay "0", has an automatic
                // name and this single card, and leaves every other field at zero or empty.
                handleAddUser(building.toString(),unit.toString(),roomStr,PersonUtil.autoName(),1,1,-1,"0",card,"",0,"",0,0,0,"","","","","","")
            }
        }

    }


    /**
     * 解散群组
     *
     * @param groupId 群组id
     */
    fun dissolveGroupUser(groupId: Int) {
        // Members of the group are moved to group -1, and the local list is saved once after the
        // loop.
        for (item1 in mLocalPersonManager.getPersons()) {
            if (groupId == item1.group) {
                item1.group = (-1)
                item1.generateTxtBytes()

            }
        }

        mLocalPersonManager.save()
    }

    /**
     * Imports users from a CSV file into the local list, all or nothing. The returned CsvResult
     * carries the error code, the line number i of the failing row and, for some errors, the
     * offending value.
     */
    fun handleImportCSVData(groupId: Int, filePath: String, encode: String): CsvResult {
        // Without a loaded roster the import is refused before the file is opened.
        if (!loadUsersSuccess) {
            return CsvResult(-1, "", -1)
        }
        val start = System.currentTimeMillis()
        LogUtils.d(TAG, "importPersonsCSVData start " + System.currentTimeMillis())
        var result = CsvResult(0, "", -1)
        // A counter for the user ids. Each accepted row increments it first, so the first row uses
        // 100001.
        var random6 = 100000
        var nameRoom = ""
        var fis: FileInputStream? = null
        var isr: InputStreamReader? = null
        var b: BufferedReader? = null

        // A local closer used on every exit. It returns the captured result variable, so the
        // replacement made in the catch block is what the caller gets.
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
        // Closing is done only by finishImport, on every path.
        try {
            fis = FileInputStream(filePath)
            isr = InputStreamReader(fis, encode)
            b = BufferedReader(isr)
            val usersList: ArrayList<PersonItem> = ArrayList()

            // These local sets shadow the object's cardSet/cardList, so the import never disturbs
            // a cloud sync's scratch data. Passwords use the same set-and-list trick for repeats.
            val cardSet = LinkedHashSet<String>()
            val cardList = ArrayList<String>()
            val passwordSet = LinkedHashSet<String>()
            val passwordList = ArrayList<String>()
            var result2: Boolean
            val nameAndRoomSet = LinkedHashSet<String>()
            // First the stored local persons are checked. A card or PIN repeated there fails the
            // import with -1 before any row is read.
            var total = mLocalPersonManager.getPersons()
            total.forEach { personItem ->
                val cards0 = personItem.cards.split(";".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                cards0.forEach { card ->
                    cardSet.add(card)
                    cardList.add(card)
                    if (cardSet.size != cardList.size) {
                        LogUtils.d(TAG, "importPersonsCSVData card0   " + personItem)
                        result.result = -1
                        return finishImport()
                    }

                }
                // PIN codes are counted only when they are not empty.
                if (!TextUtils.isEmpty(personItem.pinCode)) {
                    passwordSet.add(personItem.pinCode)
                    passwordList.add(personItem.pinCode)
                }
                if (passwordSet.size != passwordList.size) {
                    LogUtils.d(TAG, "importPersonsCSVData password0 " + personItem)
                    result.result = -1
                    return finishImport()
                }
                // The name key follows the apartment number rule. Rule 2 uses building, unit and
                // room, rule 3 uses unit and room, and any other rule uses the room alone.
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
            // A set smaller than the local count means two stored local persons already share a
            // name key, and the import fails with -1.
            result2 = nameAndRoomSet.size != mLocalPersonManager.getPersonNum()
            if (result2) {
                LogUtils.d(TAG, "importPersonsCSVData name0 size " + mLocalPersonManager.getPersonNum())
                LogUtils.d(TAG, "importPersonsCSVData name0 size   " + nameAndRoomSet.size)
                result.result = -1
                return finishImport()
            }
            // The passwords in PwdAccess.pwdList join the same set, so imported PINs may not match
            // them either.
            PwdAccess.pwdList.forEach {
                passwordSet.add(it.pwd)
                passwordList.add(it.pwd)
            }
            if (passwordSet.size != passwordList.size) {
                LogUtils.d(TAG, "importPersonsCSVData password0 2")
                result.result = -1
                return finishImport()
            }

            // The cloud persons' cards and PINs join the same sets. Their name keys go into a
            // separate set that is not checked for repeats; only its size is kept as a baseline.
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
            // The highest allowed zero-based relay index. Imported relay numbers are one-based.
            val visibleRelayCount = SysAccess.getVisibleRelayCount() - 1

            var i = 1
            var readLine: String? = null
            // Each pass reads one line. i counts lines, with 1 for the header, and grows only when
            // a row is accepted, so it names the row that failed.
            importLoop@ while (b.readLine().also { readLine = it } != null) {
                result.line = -1
                result.data = nameRoom
                // The file, the local list and the cloud list together may not reach 20000.
                // Reaching it stops with -2, and nothing is saved.
                if (usersList.size + mLocalPersonManager.getPersonNum() + mCloudPersonManager.getPersonNum() >= 20000) {
                    result.result = -2
                    break
                } else if (i == 1) {
                    val readLine1 = readLine?.split(",")
                    val typeHeader = readLine1?.getOrNull(2) ?: nameRoom
                    isOldTypeTemplate = !typeHeader.contains("0")
                    i++
                    continue
                }

                // From here on, a failure reports this line number.
                result.line = i
                val parts = readLine?.split(",") ?: continue
                if (parts.isEmpty()) {
                    result.result = -1
                    break
                }

                // Column 0 is the name and column 1 is the room. A room wrapped in double quotes
                // has the quotes stripped before trimming. Missing columns throw, and the catch
                // block turns that into -1.
                val tmp0 = parts[0].trim { it <= ' ' }
                var tmp1 = parts[1]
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
                // Names over 30 characters fail with -5, and the name is returned as the data.
                if (name.length > 30) {
                    result.result = -5
                    result.data = name
                    break
                }
                // Any character outside CSV_IMPORT_NAME_ALLOWED fails with -7.
                if (!CSV_IMPORT_NAME_ALLOWED.matches(name)) {
                    result.result = -7
                    break
                }

                // A type that is not a number fails with -9, and so does a code the mapping below
                // turns into 0.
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
                if (type2 == 0) {
                    result.result = -9
                    break
                }
                val type2_0 = type2
                var room = -1
                var building = nameRoom
                var unit = nameRoom
                var roomAll = nameRoom
                // Type 2 needs no room. Every other type must have one, or the row fails with -8.
                if (TextUtils.isEmpty(tmp1) && type2_0 != 2) {
                    result.result = -8
                    break
                }
                // The -8 code and the room text are set before parsing, so a NumberFormatException
                // from toInt() reaches the catch block with them intact. They are reset once
                // parsing succeeds.
                if (type2_0 != 2) {
                    // kept as the result if the room number cannot be parsed
                    result.result = -8
                    result.data = tmp1
                    when (utils.apartmentNoRuleType()) {
                        2 -> {
                            // Rule 2 expects building-unit-room. Each part goes through toInt(),
                            // so "01-02-0305" gives building "1", unit "2" and room 305.
                            val strO = tmp1.split("-")
                            building = strO[0].toInt().toString()
                            unit = strO[1].toInt().toString()
                            room = strO[2].toInt()
                            roomAll = building + "&" + unit + "&" + room
                        }

                        // Rule 3 expects building-room. More than two parts ends the import with
                        // -1, and the unit is fixed to "1".
                        3 -> {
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
                            // Any other rule takes the whole cell as the room number.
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
                // The room must be in 0..9899, or the row fails with -8.
                if (type2_0 != 2 && (room < 0 || room > 9899)) {
                    result.result = -8
                    result.data = tmp1
                    break
                }
                // The key is added to both name sets, and each set must grow by exactly one for
                // this row.
                val name2 = "$name&$roomAll"
                nameAndRoomSet.add(name2)
                nameAndRoomSetCloud.add(name2)
                // Expected sizes are the baseline plus the rows accepted so far plus this one.
                // Example: 3 local keys and 2 accepted rows need a local set of 6. A repeat leaves
                // it at 5, and the row fails with -6.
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
                // Column 3 is the cards, ';'-separated. A literal None is treated like an empty
                // cell, and empty pieces are skipped.
                var cards = parts[3].trim { it <= ' ' }
                if (cards == "None") {
                    cards = nameRoom
                }
                // Every card must be new across local persons, cloud persons and earlier rows. A
                // repeat ends the import with -10 and the card as data.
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

                    // More pieces than Model.getPersonMaxCards() fail with -11, with that limit as
                    // data.
                    if (cards0.size > Model.getPersonMaxCards()) {
                        result.result = -11
                        result.data = Model.getPersonMaxCards().toString()
                        break
                    }
                }
                // Column 4 is the relays. Each one-based number becomes zero-based and is appended
                // with a trailing ';'. Example: "1;3" becomes "0;2".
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
                        // -12 is set before parseInt, so a non-numeric relay reaches the catch
                        // block as -12.
                        result.result = -12
                        val relay = Integer.parseInt(tmp) - 1
                        result.result = 0
                        // A relay fails if it is below 0, above visibleRelayCount, or if its
                        // digits already appear in the string built so far.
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
                        relays = "$relays$relay;"
                    }
                }
                // More than three relays fail with -12. Otherwise the trailing ';' is cut.
                if (!TextUtils.isEmpty(relays)) {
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
                // Column 5 is the status. It must parse and be 0 or 1, else -13. The pre-set code
                // covers a parse exception.
                result.result = -13
                val tmpStatus = Integer.parseInt(tmp3)
                result.result = 0
                if (tmpStatus != 0 && tmpStatus != 1) {
                    result.result = -13
                    break
                }
                tmp3 = parts[6].trim { it <= ' ' }
                // Column 6 is the pin mode, and column 7 the PIN if the row has that many columns.
                val pinCode = if (parts.size >= 8) {
                    parts[7].trim { it <= ' ' }
                } else {
                    nameRoom
                }

                var pinMode = 0
                // A PIN without a pin mode fails with -14. An empty mode leaves pinMode at 0.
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
                // Type 2 persons are forced to pin mode 1.
                if (type2_0 == 2 && pinMode != 1) {
                    pinMode = 1
                }
                // The PIN must be numeric. parseInt is called only to throw, with -15 already set.
                if (pinCode.isNotEmpty()) {
                    result.result = -15
                    Integer.parseInt(pinCode)
                    result.result = 0
                }
                // In mode 0 the PIN must be 4 to 8 digits and start with the room number. Example:
                // room 305 accepts 3051234 and rejects 1234. For type 2 the room is -1, but the
                // mode is already 1.
                if (pinMode == 0 && pinCode.isNotEmpty()) {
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
                    // The PIN must not match any stored PIN, admin password or earlier row, or the
                    // row fails with -15 and the PIN as data.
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
                // Column 8, the lift lock, is read only when the model supports electric locks.
                val supportLiftLock = Model.supportElectricLock()
                if (supportLiftLock) {
                    liftLockCode = if (parts.size >= 9) {
                        parts[8].trim { it <= ' ' }
                    } else {
                        nameRoom
                    }
                }
                // A row must grant at least one relay or a lift lock, or it fails with -12.
                if (TextUtils.isEmpty(relays) && TextUtils.isEmpty(liftLockCode)) {
                    result.result = -12
                    break
                }
                // The counter is passed to generateUserId, so each row in this import gets a
                // distinct argument.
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
                    initCvsBytes = true,
                    electricLock = liftLockCode
                )

                // Accepted rows are only collected here. Nothing reaches the roster until the loop
                // ends cleanly.
                usersList.add(item)
                ++i
            }
            // Only a clean run stores the rows, in one addPersons call with saving on. If that
            // call fails the result becomes -1.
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
            // A parse error keeps the code set before it. Other errors, such as a missing column,
            // leave 0 and are reported as -1.
            if (result.result == 0) {
                result = CsvResult(-1, nameRoom, -1)
            }
            e.printStackTrace()
            return finishImport()
        } catch (e: Throwable) {
            // Errors that are not Exceptions still close the streams and are then rethrown.
            finishImport()
            throw e
        }
    }

    /**
     * Returns the manager's own list. Callers that change it change the roster directly.
     */
    fun getPersons(isLocal: Boolean = true): MutableList<PersonItem> {
        return if (isLocal) {
            mLocalPersonManager.getPersons()
        } else {
            mCloudPersonManager.getPersons()
        }
    }


    /**
     * True when another local person (a different userId, so an edit does not match itself) has
     * the same name and location. The fields compared depend on the apartment number rule.
     */
    fun isNameRoomExist(item: PersonItem): Boolean {
        LogUtils.d(TAG, "isNameRoomExist   name ==  " + item.name)
        LogUtils.d(TAG, "isNameRoomExist   room ==  " + item.room)
        LogUtils.d(TAG, "isNameRoomExist   building ==  " + item.building)
        LogUtils.d(TAG, "isNameRoomExist   unit ==  " + item.unit)

        // The fields compared depend on the apartment number rule
        val apartmentNoRuleType = utils.apartmentNoRuleType()
        when (apartmentNoRuleType) {
            2 -> {
                mLocalPersonManager.getPersons().forEach {
                    if (it.name == item.name
                        && it.building == item.building
                        && it.unit == item.unit
                        && it.room == item.room
                        && it.userId != item.userId
                    ) {
                        LogUtils.d(TAG, "isNameRoomExist   temp.name==  " + it.name)
                        LogUtils.d(TAG, "isNameRoomExist   temp.building==  " + it.building)
                        LogUtils.d(TAG, "isNameRoomExist   temp.unit==  " + it.unit)
                        LogUtils.d(TAG, "isNameRoomExist   temp.room==  " + it.room)
                        return true
                    }
                }
            }
            3 -> {
                mLocalPersonManager.getPersons().forEach {
                    // Rule 3 compares name, building and room, not unit.
                    if (it.name == item.name
                        && it.building == item.building
                        && it.room == item.room
                        && it.userId != item.userId
                    ) {
                        LogUtils.d(TAG, "isNameRoomExist   temp.name==  " + it.name)
                        LogUtils.d(TAG, "isNameRoomExist   temp.building==  " + it.building)
                        LogUtils.d(TAG, "isNameRoomExist   temp.room==  " + it.room)
                        return true
                    }
                }
            }
            else -> {
                mLocalPersonManager.getPersons().forEach {
                    if (it.name == item.name && it.room == item.room && it.userId != item.userId) {
                        LogUtils.d(TAG, "isNameRoomExist   temp.name==  " + it.name)
                        LogUtils.d(TAG, "isNameRoomExist   temp.room==  " + it.room)
                        return true
                    }
                }
            }
        }

        LogUtils.d(TAG, "isNameRoomExist   == false")
        return false
    }

    /**
     * An empty number is never reported as present.
     */
    fun isHadExitCardNo(cardNo: String): Boolean {
        if (TextUtils.isEmpty(cardNo)) {
            return false
        }

        mLocalPersonManager.getPersons().forEach {
            // Matches whole entries in the ';'-separated list: the entire string, the first entry,
            // a middle entry or the last entry. Example: "11;22;33" matches "22" but not "2".
            if (!TextUtils.isEmpty(it.cards) && it.cards == cardNo || it.cards.startsWith("$cardNo;") || it.cards.contains(
                    ";$cardNo;"
                ) || it.cards.endsWith(";$cardNo")
            ) {
                return true
            }
        }

        // The cloud list is checked the same way after the local one.
        mCloudPersonManager.getPersons().forEach {
            if (!TextUtils.isEmpty(it.cards) && it.cards == cardNo || it.cards.startsWith("$cardNo;") || it.cards.contains(
                    ";$cardNo;"
                ) || it.cards.endsWith(";$cardNo")
            ) {
                return true
            }
        }
        LogUtils.d("isHadExitCardNo", "false")
        return false
    }


    /**
     * Case-insensitive substring search on name or room, local list only.
     */
    fun getPersonWithSearch(key: String): MutableList<PersonItem> {
        val tempList = mutableListOf<PersonItem>()

        // Returns an empty list until load() has finished.
        if (loadUsersSuccess) {
            mLocalPersonManager.getPersons().forEach {
                if (it.name.contains(key, true)
                    || it.room.contains(key, true)
                ) {
                    tempList.add(it)
                }
            }
        }

        return tempList
    }


    /**
     * Recomputes every cloud person's relays from the access groups on a pool thread, then saves
     * the cloud list once. The caller does not wait for it.
     */
    fun changeUserRelayByAccessGroup() {
        DownloadFacePicHelper.continueWorking()
        // The continueWorking() and stopContinueWorking() calls on DownloadFacePicHelper bracket
        // the whole job.
        ThreadUtil.mFixedThreadPool.execute {
            val start = System.currentTimeMillis()
            LogUtils.d(TAG, "changeUserRelayByAccessGroup0")
            mCloudPersonManager.getPersons().forEach {
                val relays = AccessGroupHelper.getRelays(it.userId)
                // A type 1 person with no group relays still gets relay 0.
                if(relays.isEmpty() && it.type == 1){
                    relays.add(0)
                }
                // Relays are stored sorted and ';'-joined. Example: {2, 0} is stored as "0;2".
                it.relays = relays.toList().sorted().joinToString(";")
                it.generateTxtBytes()
            }
            val end = System.currentTimeMillis()
            LogUtils.d(TAG, "changeUserRelayByAccessGroup1 ${end - start}")
            mCloudPersonManager.save()
            DownloadFacePicHelper.stopContinueWorking()
        }
    }

    

    /**
     * True when either list has at least one person.
     */
    fun hasPersons(): Boolean {
       return getPersonsNum() > 0
    }


    /**
     * The sum of both lists, which is what the 20000 limit is checked against.
     */
    private fun getPersonsNum(): Int {
        return mLocalPersonManager.getPersonNum() + mCloudPersonManager.getPersonNum()
    }

    fun hasCloudPersons(): Boolean {
        return mCloudPersonManager.getPersonNum() > 0
    }

    /**
     * True when either the local or the cloud list has a person with this PIN.
     */
    fun isPasswordExist(password:String):Boolean{
        return findUserByPinCode(password) != null || findUserByPinCode(password,false) != null
    }

    /**
     * Returns at most num cloud persons whose download field is set and is not the text "null", in
     * list order.
     */
    fun needDownload(num: Int = 5): List<PersonItem> {
        val list = mutableListOf<PersonItem>()
        LogUtils.d(TAG, "needDownload size  ${getPersons(false).size}")
        getPersons(false).forEach {
            if (!it.download.isNullOrEmpty() && it.download != "null") {
                list.add(it)
            }
            // Stops as soon as num entries are collected. Example: with the default 5, the sixth
            // pending person waits for a later call.
            if (list.size >= num) {
                return list
            }
        }
        return list
    }
    /**
     * Only the cloud list is searched.
     */
    fun verifyFace(userId:String, faceId:Int, faceMd5:String):Boolean{
        val person = findUserByUserId(userId, false);
        person?: return  false;
        // True only when both the face id and the md5 stored on the person match the arguments.
        return person.faceId ==faceId && person.faceMd5 == faceMd5;
    }
}
