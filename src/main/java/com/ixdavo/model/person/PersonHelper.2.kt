package com.ixdavo.model.person

import androidx.collection.ArrayMap
import com.ixdavo.cloud.network.entity.response.SyncData
import com.ixdavo.cloud.network.entity.response.UserConfig
import com.ixdavo.v700.LogUtils
import com.ixdavo.v700.sys

object PersonHelper {
    private val TAG = PersonHelper::class.java.simpleName

    private val mCloudPersonManager: IPersonManager = CloudPersonManager
    private val mLocalPersonManager: IPersonManager = LocalPersonManager

    private var loadUsersSuccess = false     //加载用户成功标志

    private var cardSet = hashSetOf<String>()       //卡号
    private var cardList = arrayListOf<String>()
    private var mFaceIdSet = hashSetOf<Int>()    //人脸标识符

    /**
     * Return codes: -8 before users are loaded, -2 over the 20000 limit, -5 when initCardSet
     * fails, -4 on a duplicate or rejected card string, 0 once saved. Only this method is
     * synchronized.
     */
    @Synchronized
    fun processUserConfig(
        users: List<UserConfig>,
        isFull: Boolean
    ): Int {
        if (!loadUsersSuccess) return -8
        var ret = 0
        LogUtils.d(TAG, "processUserConfig users：${users.size}")
        val updateList = arrayListOf<UserConfig>()
        val deleteList = arrayListOf<UserConfig>()
        val newAddList = arrayListOf<PersonItem>()
        val updatePersonSet = LinkedHashSet<Any>()
        users.forEach { user ->
            when (user.action) {
                SyncData.ACTION_UPDATE -> {     //更新用户
                    // Role 5 updates are dropped entirely while delivery is disabled, so they are
                    // neither updated nor marked.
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
        val oldPersonMap = ArrayMap<Long, PersonItem>()
        val oldPersonList = ArrayList<Long>()
        mCloudPersonManager.persons.forEach {   //得到用户名单数据
            // Edits below work on copies. The live list is rebuilt only when ret stays 0.
            oldPersonMap[it.userId.toLong()] = it.copy()
            oldPersonList.add(it.userId.toLong())
        }

        LogUtils.d(TAG, "processUserConfig oldPersonMap0：${oldPersonMap.size}")
        if (isFull) {           // 全量需要先判断有没有超出人数限制
            // Full sync counts local users plus incoming updates. For example, 15000 + 6000 =
            // 21000 returns -2 before anything changes.
            if (mLocalPersonManager.personNum + updateList.size > 20000) {
                return -2
            }
        } else {
            //处理删除
            deleteList.forEach {
                // An id both updated and deleted in one incremental batch keeps its record.
                if (!updatePersonSet.contains(it.userId)) { //增量时，不删除更新的名单
                    oldPersonMap[it.id]?.let { it1 ->
                        FaceHelper.deleteFace(it1)  //删除人脸
                    }
                    oldPersonMap.remove(it.id)
                }
            }
        }
        LogUtils.d(TAG, "processUserConfig updatePersonSet 0：${updatePersonSet.size}")
        // Cleared after deletes so that in full mode the set collects only existing users found in
        // this batch.
        updatePersonSet.clear()

        if (!initCardSet(oldPersonMap)) return -5

        LogUtils.d(TAG, "processUserConfig updatePersonSet 1：${updatePersonSet.size}")
        LogUtils.d(TAG, "processUserConfig oldPersonMap：${oldPersonMap.size}")
        LogUtils.d(TAG, "processUserConfig getPersonsNum0：${getPersonsNum()}")

        // Face ids start at 1000000000. An empty set or a max of 500 gives 1000000000, and a max
        // of 1000000005 gives 1000000006. Each added or changed face takes one id.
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
                        getCardSet().add(card.cardNumber)
                        getCardList().add(card.cardNumber)
                    }
                    // Set and list grow together, so a card already in the set leaves the set one
                    // short. For example, a list of 3 with a set of 2 gives -4 and stops the whole
                    // batch.
                    if (getCardSet().size != getCardList().size) {
                        ret = -4
                        return@loop
                    }
                    // Cards are joined with ';', e.g. "A;B".
                    cardNum += if (cardNum.isEmpty()) card.cardNumber else ";${card.cardNumber}"
                }
                if (!PersonUtil.cardsIsRight(cardNum)) {
                    ret = -4
                    return@loop
                }
                if (old == null) {
                    val person = PersonItem(
                        userId = user.userId.toString(),
                        building = user.buildingName,
                        unit = user.unitName,
                        room = user.roomName,
                        name = user.fullName,
                        type = user.role,
                        idType = 1,
                        idNo = if (user.role == 1) "0" else "",
                        cards = cardNum,
                        queryPwd = 1,
                        pinCode = user.pinCode ?: "",
                        isCloud = true,
                        isSync = true,
                        nfcCardNum = user.nfcCardNum ?: "",
                        nfcEncryptionKey = user.nfcEncryptionKey ?: ""
                    )
                    FaceHelper.addFace(user.faceMd5 ?: "", user.face ?: "", person, maxFaceId++, true)
                    newAddList.add(person)
                    // Incremental sync counts local users, kept cloud users and new users so far,
                    // and stops at the first one that goes past 20000.
                    if (!isFull && mLocalPersonManager.personNum + oldPersonMap.size + newAddList.size > 20000) {
                        ret = -2
                        return@loop
                    }
                } else {
                    if (isFull) {   //准备保存的名单
                        // In full mode, existing users not marked here lose their face data at the
                        // rebuild below and are dropped.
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
                    FaceHelper.changeFace(user.faceMd5 ?: "", user.face ?: "", old, maxFaceId++, true)
                }
            }
        }
        LogUtils.d(TAG, "processUserConfig getPersonsNum1：${getPersonsNum()}")
        LogUtils.d(TAG, "processUserConfig updatePersonSet 2：${updatePersonSet.size}")
        LogUtils.d(TAG, "processUserConfig oldPersonMap1：${oldPersonMap.size}")
        LogUtils.d(TAG, "processUserConfig newAddList1：${newAddList.size}")

        if (ret == 0) {
            cardSet.clear()
            cardList.clear()
            mCloudPersonManager.persons.clear()
            val oldPersonList2 = arrayListOf<PersonItem>()
            LogUtils.d(TAG, "processUserConfig oldPersonList2 0：${oldPersonList2.size}")
            // Walking oldPersonList keeps the original order. Ids removed by deletes give null and
            // are skipped.
            oldPersonList.forEach {
                val old = oldPersonMap[it]
                old?.let { item ->
                    if (!isFull || updatePersonSet.contains(it)) { //保留的用户
                        item.generateTxtBytes()
                        oldPersonList2.add(item)
                    } else {
                        FaceHelper.deleteFace(item)  // 全量的话 没有更新的删除人脸数据
                    }
                }

            }
            LogUtils.d(TAG, "processUserConfig oldPersonList2 1：${oldPersonList2.size}")
            mCloudPersonManager.persons.addAll(oldPersonList2)
            oldPersonList2.clear()
            oldPersonMap.clear()

            // New users go after the kept ones, with text bytes generated before save.
            newAddList.forEach {
                it.generateTxtBytes()
            }
            mCloudPersonManager.persons.addAll(newAddList)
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
        mCloudPersonManager.findUserByUserId(userId)?.let { item ->
            item.download = ""
            item.generateTxtBytes()
            mCloudPersonManager.save()
        }
        return false
    }

    /** 根据用户id获取人员  */
    fun findUserByUserId(userId: String, isLocal: Boolean = true): PersonItem? {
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
        LogUtils.i(TAG, "findUserByFace $id $uid")

        // Cloud list wins on faceId alone. In the local list, a faceId match with uid -1 returns
        // at once. Otherwise the first match on faceId+uid or id+uid is returned.
        val ret = mCloudPersonManager.persons.find { it.faceId == id }
        LogUtils.i(TAG, "findUserByFace  $ret")
        ret?.let {
            return it
        }
        var oldItem: PersonItem? = null
        mLocalPersonManager.persons.forEach {
            if (it.faceId == id && it.uid == -1) {
                return it
            }
            if (oldItem == null && it.faceId == id && it.uid == uid) {
                oldItem = it
            }
            // 人员id与人脸id相同且uid相同的话也返回
            if (oldItem == null && it.id == id && it.uid == uid) {
                oldItem = it
            }
        }
        return oldItem
    }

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

        // Returns true if the name is found in the cloud or the local list.
        var person = mCloudPersonManager.findUserByName(name)
        if (person == null) {
            person = mLocalPersonManager.findUserByName(name)
        }
        val person2 = mLocalPersonManager.findUserByName(name)
        LogUtils.d(TAG, "name =$name isNameExist   == $person")
        LogUtils.d(TAG, "name =$name isNameExist2   == $person2")
        return person != null
    }

    fun addPerson(
        item: PersonItem,
        save: Boolean = true,
        isLocal: Boolean = true
    ): Int {
        // Returns -2 when isMax is true, -3 when the manager's add fails, 0 otherwise.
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

}
