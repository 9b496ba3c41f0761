package com.ixdavo.model.person

import android.text.TextUtils
import com.ixdavo.cloud.entity.ack.AckIcCardData
import com.ixdavo.cloud.entity.response.FaceRecognitionDeleteEntity
import com.ixdavo.cloud.entity.response.FaceRecognitionEntity
import com.ixdavo.cloud.entity.response.IcCardSyncBatchEntity
import com.ixdavo.v700.LogUtils
import kotlin.text.Regex

object PersonHelper {

    private val TAG = PersonHelper::class.java.simpleName

    const val MAX = 20000

    var loadUsersSuccess = false

    private val CSV_IMPORT_NAME_ALLOWED =
        Regex("[A-Za-z0-9!@\$%^&*()_+{}|:\"<>?`\\-=\\[\\]\\\\;'.~\\u4e00-\\u9fff ]+")

    private val mCloudPersonManager: IPersonManager = CloudPersonManager
    private val mLocalPersonManager: IPersonManager = LocalPersonManager

    var cardSet = HashSet<String>()
    var cardList = ArrayList<String>()

    var mFaceIdSet = HashSet<Int>()

    private val mUnlockTimeMap = HashMap<String, Long>()

    const val PROCESS_CODE_SUCCESS = 0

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
     * Leftover compress and add folders are cleared before the managers load. The face set is
     * built after both lists load, and loadUsersSuccess is set last.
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
        mFaceIdSet.clear()
        // Face ids from cloud and local persons share one set, so an id used in both appears once.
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

    fun processIcCardSyncBatch(entity: IcCardSyncBatchEntity): List<AckIcCardData> {
        val resultList = ArrayList<AckIcCardData>()

        // If the existing cards cannot be loaded, the batch is rejected with a single ack carrying
        // only the first entry's bind_id.
        if (!initCardSet()) {

            val result = AckIcCardData(entity.data[0].bind_id)
            result.code = -1
            result.msg = "existing card number has exit "
            resultList.add(result)
            return resultList
        }

        outer@ for (dataIC in entity.data) {
            val result = AckIcCardData(dataIC.bind_id)
            val user = findUserByUserId(dataIC.user_id, false)
            var cards = ""
            for (card in dataIC.card) {
                // 本地数据卡号存在，不用再次进行处理
                if (user == null || !PersonUtil.personHasCard(user, card.card_number)) {
                    cardSet.add(card.card_number)
                    cardList.add(card.card_number)
                }

                // cardSet and cardList grow together, so different sizes mean the card number was
                // already in the set. Cards the user already holds are not re-added, so re-sending
                // an unchanged card is not counted as a duplicate.
                if (cardSet.size != cardList.size) {
                    result.code = -1
                    result.msg = "card number has exit "
                    resultList.add(result)
                    continue@outer
                } else {
                    // Cards are joined with ';', e.g. "A1" and "B2" give "A1;B2".
                    cards += if (TextUtils.isEmpty(cards)) {
                        card.card_number
                    } else {
                        ";${card.card_number}"
                    }
                }
            }
            if (!PersonUtil.cardsIsRight(cards)) {
                result.code = -1
                result.msg = "card number has exit "
                resultList.add(result)
                continue
            }

            if (user == null) {
                val item = PersonItem(
                    userId = dataIC.user_id,
                    building = dataIC.building_name,
                    unit = dataIC.unit_name,
                    room = dataIC.room_name,
                    name = dataIC.user_name,
                    type = 1,
                    relay = 1,
                    allow = 0,
                    pin = "0",
                    cards = cards,
                    txtBytes = null,
                    time = 0L,
                    face = null,
                    state = false,
                    mode = 1,
                    isLocal = true
                )

                // Only the save and max-count failures are reported; any other code is acked as
                // success.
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
                // The synced list replaces the user's cards rather than merging. generateTxtBytes
                // runs after the fields change so the derived bytes follow them.
                user.cards = cards
                user.name = dataIC.user_name
                user.room = dataIC.room_name
                user.generateTxtBytes()
            }
            //把空数据直接删除
            if (TextUtils.isEmpty(user?.cards) && user?.faceId == -1) {
                deletePerson(user?.userId ?: "", false)
            }

            resultList.add(result)
        }
        // Saved once after the whole batch; the save result is only logged and does not change any
        // ack.
        val save = mCloudPersonManager.save()
        LogUtils.i(TAG, "processIcCardSyncBatch : person save $save")
        return resultList
    }


    fun processFaceRecognition(entity: FaceRecognitionEntity): Int {
        LogUtils.e("Thread", "processFaceRecognition ${Thread.currentThread().id}")
        LogUtils.e("Thread", "processFaceRecognition ${Thread.currentThread().name}")

        var result = PROCESS_CODE_SUCCESS

        // The limit is checked before the lookup, so updates to existing users are also refused
        // when at MAX.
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
                relay = 1,
                allow = 0,
                pin = "0",
                cards = null,
                txtBytes = null,
                time = 0L,
                face = null,
                state = false,
                mode = 1,
                isLocal = true,
            )
            // The face is attached to the new item before addPerson stores it.
            FaceHelper.addFace(entity.faceMd5, entity.addFacePath, user)
            result = addPerson(user, isLocal = false)
        } else {
            user.building = entity.buildingName
            user.unit = entity.unitName
            user.room = entity.roomName
            user.name = entity.fullName

            FaceHelper.changeFace(entity.faceMd5, entity.addFacePath, user)
            if (!editPerson(user, isLocal = false)) {
                result = PROCESS_CODE_FAIL_SAVE
            }
        }

        return result
    }

    fun processFaceRecognitionDelete(entity: FaceRecognitionDeleteEntity): Boolean {
        LogUtils.e("Thread", "processFaceRecognitionDelete ${Thread.currentThread().id}")
        LogUtils.e("Thread", "processFaceRecognitionDelete ${Thread.currentThread().name}")
        var result = false

        val user = findUserByUserId(entity.user_id, false)

        if (user == null) {
            result = false
            return result
        }

        // With falg "true" or no cards, the whole person is deleted. Otherwise only the face is
        // removed and the person is kept for their cards.
        if (entity.falg == "true" || TextUtils.isEmpty(user.cards)) {
            result = deletePerson(entity.user_id, isLocal = false)
        } else {
            FaceHelper.deleteFace(user)
            result = editPerson(user, isLocal = false)
        }

        return result
    }

}
