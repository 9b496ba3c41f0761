package com.ixdavo.model.person

import android.content.Intent
import android.text.TextUtils
import androidx.collection.ArrayMap
import com.ixdavo.base.utils.LogUtil
import com.ixdavo.misc.SysAccess
import com.ixdavo.misc.SysSpecial
import com.ixdavo.misc.SysTalk
import com.ixdavo.model.person.face.DownloadFacePicHelper
import com.ixdavo.v700.DateUtils
import com.ixdavo.v700.LogUtils
import com.ixdavo.v700.ThreadUtil
import com.ixdavo.v700.utils
import kotlin.math.abs

object PersonHelper {
    private var cardList: ArrayList<String> = arrayListOf()
    private var cardSet: HashSet<String> = hashSetOf()
    private val TAG = this.javaClass.simpleName

    private val mCloudPersonManager: IPersonManager = CloudPersonManager

    private val mLocalPersonManager: IPersonManager = LocalPersonManager

    private val mUnlockTimeMap = HashMap<String, Long>()

    /**
     * 判断管理员卡号是否已经存在库中
     */
    fun adminCardIsCardExist(card: String): Boolean {
        return findUserByCardNo(card) != null
    }

    /**
     * 删除所有用户
     */
    fun deleteAllUsers() :Boolean{
        // Both the local and cloud stores are cleared, then the face picture folder, the face data
        // and the download helper.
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


    fun isMax():Boolean{
        // At 20000 persons or more, handleAddUser returns -2.
        return getPersonsNum() >= 20000
    }

    /**
     * 初始化卡缓存
     *
     * @return
     */
    private fun initCardSet(): Boolean {
        cardSet.clear()
        cardList.clear()

        for (person in mCloudPersonManager.persons) {
            val card0 = person.cards.split(";").dropWhile { it.isEmpty() }
            for (card1 in card0) {
                LogUtils.d(TAG,"initCardSet card   "+card1)
                cardSet.add(card1)
                cardList.add(card1)
                LogUtils.d(TAG,"initCardSet cardSet size   "+cardSet.size)
                LogUtils.d(TAG,"initCardSet cardList size  "+cardList.size)
                // The list keeps every card and the set keeps only distinct ones, so their sizes
                // differ at the first card seen twice across all persons. The method returns false
                // there and leaves both caches partly filled.
                if (cardSet.size != cardList.size) {
                    LogUtils.d(TAG,"initCardSet card0   "+person)
                    return false
                }
            }
        }
        for (person in mLocalPersonManager.persons) {
            val card0 = person.cards.split(";").dropWhile { it.isEmpty() }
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
     * This runs the same duplicate check, but the cloud cards come from the given map instead of
     * the cloud manager's persons.
     */
    private fun initCardSet(oldPersonMap: ArrayMap<Long, PersonItem>): Boolean {
        cardSet.clear()
        cardList.clear()

        for (entry in oldPersonMap.entries) {
            val card0 = entry.value.cards.split(";").dropWhile { it.isEmpty() }
            for (card1 in card0) {
                cardSet.add(card1)
                cardList.add(card1)
                if (cardSet.size != cardList.size) {
                    LogUtils.d(TAG,"initCardSet card0   "+entry)
                    return false
                }
            }
        }
        for (person in mLocalPersonManager.persons) {
            val card0 = person.cards.split(";").dropWhile { it.isEmpty() }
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
        var canOpen = true
        val now = DateUtils.getTimeInMillis() / 1000

        // A user with no recorded unlock time may always open.
        val it = mUnlockTimeMap[userId]
        if (null != it) {
            LogUtils.d(TAG,"checkUnlockTime it:" + it + " " + SysSpecial.lock.interval)
            // Times are in seconds, from milliseconds divided by 1000. abs means a stored time
            // later than now also blocks until the gap reaches the interval. Example: stored 1000,
            // now 1003, interval 5 gives a gap of 3, so unlocking is refused.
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
        val now = DateUtils.getTimeInMillis() / 1000
        // Empty ids are never recorded, so they always pass checkUnlockTime.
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
        val relayResult = if (user.isCloud) {
            mCloudPersonManager.canOpenRelays(user)
        } else {
            mLocalPersonManager.canOpenRelays(user)
        }

        val list: ArrayList<SysAccess.LockItem>? =
            buildElectricLockList(relayResult?.electricLock)

        LogUtils.d(TAG,"canOpenRelays canOpenRelays: $relayResult   ")

        // relays and electricLock are null when the manager returns null.
        return RelayResult(relayResult?.relays,relayResult?.electricLock,list)
    }


    /**
     * 更新通行次数
     *
     * @param user 用户
     */
    fun refreshPassNum(user: PersonItem?) {
        if (user==null){
            return
        }
        // Only local users with passEnable 1 are counted. Cloud users are left untouched.
        if (user.isCloud || user.passEnable != 1)
            return

        user.setPassNum( user.passNum-1)
        // At zero or below the user is disabled and counting is switched off, so later calls
        // return before decrementing again. Example: passNum 1 becomes 0, and status and
        // passEnable become 0.
        if (user.passNum <= 0) {
            user.status=(0)
            user.passEnable=(0)
        }
        // Text bytes are rebuilt after the fields change and before the save below.
        user.generateTxtBytes()
        // The save goes through ThreadUtil.singleSaveUser and sleeps 50 ms before writing.
        ThreadUtil.singleSaveUser{
            utils.SystemSleep(50)
            mLocalPersonManager.save()
        }

        LogUtils.d(TAG,"refreshPassNum ${user.passNum}")
        SysTalk.sendBroadcastWithAction("action_update_all_users_ui")
    }


    /*
     * 构造电锁列表
     *
     * @param lock 存储电锁信息的字符串
     * @return 构造好的电锁列表
     */
    private fun buildElectricLockList(lock: String?): ArrayList<SysAccess.LockItem>? {
        // A null or empty lock string gives null, and so does a missing lock list. Callers get
        // null, not an empty list, in these cases.
        if (lock.isNullOrEmpty()) return null
        // 获取所有电锁信息
        // 遍历所有电锁信息，判断是否可以开锁，如果可以开锁，则缓存到结果中
        val lockList : List<SysAccess.LockItem>? = SysAccess.getLockItemList()
        if (lockList == null) return null
        val list = arrayListOf<SysAccess.LockItem>()
        // The list is non-empty only when lock is exactly "1". In that case every lock item of
        // type 1 is returned; any other value gives an empty list.
        lock.let { list.addAll( lockList.filter { "1" == lock && it.type == 1 })   }
        return list
    }



    fun getWebReadPath(isLocal: Boolean): String {
        return if (isLocal) {
            mLocalPersonManager.webReadPath
        } else {
            mCloudPersonManager.webReadPath
        }
    }
    fun handleDeleteUsers(userIds:List<String>) {
        val ids = userIds.dropWhile { it.isEmpty() }
        for (userId in ids) {
            deletePerson(userId, false)
        }

        SysTalk.mContext.sendBroadcast(Intent("action_remove_all_users_ui"))
        mLocalPersonManager.save()
    }

    fun handleDeleteUsersByGroupId(groupId:Int) {
        LogUtil.d(TAG,"handleDeleteUsersByGroupId "+groupId)
        mLocalPersonManager.deletePersonByGroupId(groupId, true)
        val intent = Intent("action_remove_all_users_ui")
        SysTalk.mContext.sendBroadcast(intent)

        LogUtil.d(TAG,"handleDeleteUsersByGroupId end")
    }


    /**
     * Returns -2 when full, -6 when the time check fails, and 0 after the user is added and saved.
     */
    fun handleAddUser(building: String, unit: String, room:String, name:String, type:Int, status:Int, group:Int, relays:String, cards:String, pic:String, pinMode:Int, pinCode:String, passEnable:Int, passNum:Int,
                      activeEnable: Int, activeDayStart: String, activeDayEnd:String, activeTimeStart:String, activeTimeEnd:String, activeWeek: String, electricLock: String): Int {
        if (PersonHelper.isMax()) {
            return -2
        }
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
                passType = pinMode,
                password = pinCode,
                passEnable = passEnable,
                electricLock = electricLock,
                timeEnable = activeEnable,
                timeDayBegin = activeDayStart,
                timeDayEnd = activeDayEnd,
                timeHourBegin = activeTimeStart,
                timeHourEnd = activeTimeEnd,
                timeQuantum = activeWeek, passNum =  passNum
        )
        if (!PersonUtil.addUserCheckTime(item)) {
            return -6
        }
        FaceHelper.addFace("", pic, item)

        PersonHelper.addPerson(item, isLocal = false)
        SysTalk.mContext.sendBroadcast(Intent("action_update_all_users_ui"))
        mLocalPersonManager.save()
        return 0
    }


    /**
     * Returns -7 for an unknown user, -6 when the time check fails, and 0 on success. uid, id and
     * the face fields are copied from the old user so they survive the edit.
     */
    fun handleEditUser(userId: String, building: String, unit: String, room:String, name:String, type:Int, status:Int, group:Int, relays:String, cards:String, pic:String, pinMode:Int, pinCode:String, passEnable:Int,passNum:Int,
                       activeEnable: Int, activeDayStart: String, activeDayEnd:String, activeTimeStart:String, activeTimeEnd:String, activeWeek: String, electricLock: String): Int {
        LogUtils.e(TAG,"handleEditUser  "+userId)
        val oldUser = findUserByUserId(userId) ?: return -7
        LogUtils.e(TAG,"handleEditUser "+oldUser)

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
            passType = pinMode,
            password = pinCode,
            passEnable = passEnable,
            electricLock = electricLock,
            timeEnable = activeEnable,
            timeDayBegin = activeDayStart,
            timeDayEnd = activeDayEnd,
            timeHourBegin = activeTimeStart,
            timeHourEnd = activeTimeEnd,
            faceId = oldUser.faceId,
            face = oldUser.face,
            faceMd5 = oldUser.faceMd5,
            id = oldUser.id,
            timeQuantum = activeWeek,
            passNum = passNum
        )
        if (!PersonUtil.addUserCheckTime(newUser)) {
            return -6
        }
        FaceHelper.changeFace("", pic, newUser)

        PersonHelper.editPerson(newUser, isLocal = false)
        SysTalk.sendBroadcastWithAction("action_update_all_users_ui")
        mLocalPersonManager.save()
        return 0
    }



    fun handleCMSCard(building:Int, unit:Int, floor:Int, family:Int, card:String, isAdd:Boolean){
        LogUtils.e(TAG,"handleCMSCard  " +building.toString() + " " + unit.toString() +"  " + floor.toString() + " " + family.toString() + " " + card + " "+isAdd)
        // The room is floor*100+family. Example: floor 12 and family 3 give "1203".
        val roomStr = (floor * 100 + family).toString()

        if (!isAdd) {
            var modifyFlag = false

            for (item in mLocalPersonManager.persons) {
                // A person matches on the same building, the same unit or the same room. Only the
                // first match with non-empty cards is changed, and then the loop stops.
                if ((item.building == building.toString() || item.unit == unit.toString())
                    || item.room == roomStr) {
                    if (TextUtils.isEmpty(item.cards)) {
                        continue
                    }
                    // Removing the card and collapsing ";;" keeps one separator between cards.
                    // Example: "11;22;33" without "22" becomes "11;;33", then "11;33".
                    item.cards = item.cards.replace(card, "")
                    item.cards = item.cards.replace(";;", ";")
                    item.generateTxtBytes()
                    modifyFlag = true
                    break
                }
            }

            // The store is saved only when a card was removed.
            if (modifyFlag) {
                mLocalPersonManager.save()
            }
        } else {

            var oldPerson = findUserByCardNo(card)

            if (oldPerson == null) {
                // A user is added only when no one holds the card yet. The new user gets an
                // automatic name, group -1, relays "0" and no picture.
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
        for (item1 in mLocalPersonManager.persons) {
            if (groupId == item1.group) {
                // Members are reset to group -1, the same value handleCMSCard gives new users.
                item1.group = (-1)
                item1.generateTxtBytes()

            }
        }

        mLocalPersonManager.save()
    }
}
