package com.ixdavo.model.person

import android.text.TextUtils
import com.ixdavo.model.accessGroup.AccessGroupHelper
import com.ixdavo.model.person.face.DownloadFacePicHelper
import com.ixdavo.v700.LogUtils
import com.ixdavo.v700.ThreadUtil
import com.ixdavo.v700.utils

object PersonHelper {
    private val TAG = PersonHelper.javaClass.simpleName

    private var loadUsersSuccess = false


    private val mCloudPersonManager: IPersonManager = CloudPersonManager //用于云端

    private val mLocalPersonManager: IPersonManager = LocalPersonManager //用于对讲机本地


    fun getPersons(isLocal: Boolean = true): MutableList<PersonItem> {
        return if (isLocal) {
            mLocalPersonManager.getPersons()
        } else {
            mCloudPersonManager.getPersons()
        }
    }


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
                    // A person with the same userId is skipped, so re-saving a person never
                    // clashes with itself.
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

    fun isHadExitCardNo(cardNo: String): Boolean {
        // An empty card number never counts as existing.
        if (TextUtils.isEmpty(cardNo)) {
            return false
        }

        mLocalPersonManager.getPersons().forEach {
            // cards holds ";"-separated numbers, so only a whole entry matches: for "12;345;6",
            // "345" matches but "34" does not.
            if (!TextUtils.isEmpty(it.cards) && it.cards == cardNo || it.cards.startsWith("$cardNo;") || it.cards.contains(
                    ";$cardNo;"
                ) || it.cards.endsWith(";$cardNo")
            ) {
                return true
            }
        }

        // Cloud persons are checked too, so a number is taken if either list holds it.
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


    fun getPersonWithSearch(key: String): MutableList<PersonItem> {
        val tempList = mutableListOf<PersonItem>()

        // Returns an empty list until loadUsersSuccess is true; name or room matches ignore case.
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


    fun changeUserRelayByAccessGroup() {
        // Runs before the pool task and is undone only when that task finishes; this call returns
        // at once.
        DownloadFacePicHelper.continueWorking()
        ThreadUtil.mFixedThreadPool.execute {
            val start = System.currentTimeMillis()
            LogUtils.d(TAG, "changeUserRelayByAccessGroup0")
            mCloudPersonManager.getPersons().forEach {
                val relays = AccessGroupHelper.getRelays(it.userId)
                // A type 1 person with no relays from any access group still gets relay 0.
                if(relays.isEmpty() && it.type == 1){
                    relays.add(0)
                }
                // Relays are stored sorted and ";"-joined, e.g. {2, 0, 1} gives "0;1;2".
                it.relays = relays.toList().sorted().joinToString(";")
                // Regenerated after relays change so the text bytes match the new value.
                it.generateTxtBytes()
            }
            val end = System.currentTimeMillis()
            LogUtils.d(TAG, "changeUserRelayByAccessGroup1 ${end - start}")
            // Saved once, after every cloud person has been updated.
            mCloudPersonManager.save()
            DownloadFacePicHelper.stopContinueWorking()
        }
    }

    

    fun hasPersons(): Boolean {
       return getPersonsNum() > 0
    }


    private fun getPersonsNum(): Int {
        // Local and cloud counts are added, so either list alone makes hasPersons true.
        return mLocalPersonManager.getPersonNum() + mCloudPersonManager.getPersonNum()
    }

    fun hasCloudPersons(): Boolean {
        return mCloudPersonManager.getPersonNum() > 0
    }

    fun isPasswordExist(password:String):Boolean{
        // True if either lookup finds a user with this PIN.
        return findUserByPinCode(password) != null || findUserByPinCode(password,false) != null
    }

    fun needDownload(num: Int = 5): List<PersonItem> {
        val list = mutableListOf<PersonItem>()
        LogUtils.d(TAG, "needDownload size  ${getPersons(false).size}")
        getPersons(false).forEach {
            // The literal string "null" counts as no download.
            if (!it.download.isNullOrEmpty() && it.download != "null") {
                list.add(it)
            }
            // Stops at num, so at most num cloud persons are returned.
            if (list.size >= num) {
                return list
            }
        }
        return list
    }
    fun verifyFace(userId:String, faceId:Int, faceMd5:String):Boolean{
        val person = findUserByUserId(userId, false);
        // False when no person is found; both faceId and faceMd5 must match.
        person?: return  false;
        return person.faceId ==faceId && person.faceMd5 == faceMd5;
    }

}
