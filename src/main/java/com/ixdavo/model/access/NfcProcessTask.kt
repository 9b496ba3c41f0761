/*
 * Verifies an NFC unlock request and acts on it. NfcProcessTask is a function object whose invoke
 * hands processNfc to a fixed thread pool and returns at once, so the checks, result screens and
 * logging run on a pool thread. processNfc splits the data string into a user id and an encrypted
 * payload, decrypts the payload with that user's key and checks it against the random value. It
 * then works out which relays and electric locks may open, shows a result screen, unlocks and
 * writes an unlock log entry.
 */
package com.ixdavo.model.access

import com.ixdavo.misc.SysAccess
import com.ixdavo.misc.SysTalk
import com.ixdavo.misc.SysUnlockLog
import com.ixdavo.model.group.GroupHelper
import com.ixdavo.model.person.PersonHelper
import com.ixdavo.panel.UnlockActivity
import com.ixdavo.port.PortUnlockResultActivity
import com.ixdavo.v700.AESHelper
import com.ixdavo.v700.Constants
import com.ixdavo.v700.DateUtils
import com.ixdavo.v700.LogUtils
import com.ixdavo.v700.ThreadUtil

internal class NfcProcessTask(
    private val code: Int,
    private val data: String,
    private val random: String,
) : () -> Unit {

    override fun invoke() {
        ThreadUtil.mFixedThreadPool.execute {
            AccessHelper.processNfc(code, data, random)
        }
    }
}

private fun AccessHelper.processNfc(code: Int, data: String, random: String) {
    // A usable request needs a code other than -1, a non-empty random and data of at least 38
    // characters; with exactly 38 the encrypted part taken below is the empty string.
    if (code != -1 && data.isNotEmpty() && data.length >= 38 && random.isNotEmpty()) {
        // The first 38 characters hold the hex-encoded user id, the rest is the encrypted payload
        val userId1 = data.substring(0, 38)
        val userId = AESHelper.hexToString(userId1)
        LogUtils.d(TAG, "userId: $userId")
        val user = PersonHelper.findUserByUserId(userId, false)
        if (user != null) {
            LogUtils.d(TAG, "找到用户: $user")
            val encryptedTmp = data.substring(38)
            val key = user.nfcEncryptionKey
            // The user's NFC key is passed as both the second and the third argument of decrypt.
            val decryptedData = AESHelper.decrypt(encryptedTmp, key, key)
            LogUtils.d(TAG, "AES解密: $decryptedData")
            // checkNFCResult compares the decrypted payload with the random value and the user; a
            // false result goes to the failure log in the else branch.
            if (checkNFCResult(decryptedData, random, user)) {
                val checkResult = PersonHelper.canOpenRelays(user)
                // A channel counts as openable when its relays string or electric lock list is
                // non-null and non-empty. If neither is, the interval and relay-status checks are
                // skipped and the result screen shows failure.
                var canOpenRelay = if (checkResult?.relays.isNullOrEmpty()) false else true
                val canOpenElectricLock = if (checkResult?.electricLockList.isNullOrEmpty()) false else true
                var canOpenNewChannel = canOpenRelay || canOpenElectricLock
                var checkResultFinal = checkResult
                if (canOpenNewChannel) {
                    // 是否处于开锁间隔内 不可开锁
                    if (!PersonHelper.checkUnlockTime(user.userId)) {
                        LogUtils.d(TAG, "processNFC 间隔内 不可开锁")
                        if (!Constants.isTouch) {
                            UnlockActivity.startUnlockResult(SysTalk.mContext, false)
                        } else {
                            stopFaceEarly()
                            PortUnlockResultActivity.startUnlockResult(SysTalk.mContext, false)
                        }
                        return
                    }

                    // 验证现场继电器状态是否允许开锁
                    checkResultFinal = SysAccess.checkRelayStatus(checkResult)
                    LogUtils.d(TAG, "processNFC   checkRelays   $checkResultFinal")
                    canOpenRelay = !checkResultFinal?.relays.isNullOrEmpty()
                    val newCanOpenElectricLock = !checkResultFinal?.electricLockList.isNullOrEmpty()
                    canOpenNewChannel = canOpenRelay || newCanOpenElectricLock
                    if (!canOpenNewChannel) {
                        return
                    }
                }
                // On touch builds face handling is stopped before the port result screen opens;
                // otherwise UnlockActivity shows the result.
                if (Constants.isTouch) {
                    stopFaceEarly()
                    PortUnlockResultActivity.startUnlockResult(SysTalk.mContext, canOpenNewChannel)
                } else {
                    UnlockActivity.startUnlockResult(SysTalk.mContext, canOpenNewChannel)
                }
                if (canOpenNewChannel) {
                    // Only a successful unlock refreshes the user's unlock time, so denied
                    // attempts leave it unchanged.
                    PersonHelper.refreshUnlockTime(user.userId) // 刷新开锁时间
                    SysAccess.unlockSoundOnce(
                        toUnlockRelaysArr(checkResultFinal?.relays ?: ""),
                        false, true, checkResultFinal?.electricLockList
                    )
                    elevatorByPerson(user) // 梯控呼梯
                }
                val username: String = user.name
                val groupName = GroupHelper.getGroupNameById(user.group)
                val personType = user.type
                val channelType: Int = SysUnlockLog.UNLOCK_TYPE_NFC
                val unlockMedia: String = user.nfcCardNum
                // Result code 0 marks success and -1 failure; on failure the relays column is
                // written as "0" instead of the permitted relays.
                val resultFinal = if (canOpenNewChannel) 0 else -1
                val relaysFinal = if (canOpenNewChannel) (checkResultFinal?.relays ?: "") else "0"
                val unlockTime: Long = DateUtils.getTimeInMillisWithDST()
                val building: String = user.building
                val unit: String = user.unit
                val room: String = user.room
                val userId1: String = user.userId
                val location: String = user.getBuildUnitRoom()
                val electricLockNames = SysAccess.getRelayLockStr(checkResultFinal?.electricLockList, true)
                val electricLockList = checkResultFinal?.electricLockList
                SysUnlockLog.addUnlockLog(SysUnlockLog.UnlockLog(
                    username, groupName, personType, channelType, unlockMedia, resultFinal,
                    relaysFinal, unlockTime, "", building, unit, room, userId1, location,
                    electricLockNames, electricLockList))
                return
            } else {
                // NFC data did not pass verification, log a failed unlock for this user
                val username: String = user.name
                val groupName = GroupHelper.getGroupNameById(user.group)
                val personType = user.type
                val channelType: Int = SysUnlockLog.UNLOCK_TYPE_NFC
                val unlockTime: Long = DateUtils.getTimeInMillisWithDST()
                val building: String = user.building
                val unit: String = user.unit
                val room: String = user.room
                val userId1: String = user.userId
                val location: String = user.getBuildUnitRoom()
                // Failed verification still records the user's name and location, but leaves the
                // media field empty, with result -1 and relays "0".
                SysUnlockLog.addUnlockLog(SysUnlockLog.UnlockLog(
                    username, groupName, personType, channelType, "", -1,
                    "0", unlockTime, "", building, unit, room, userId1, location))
                return
            }
        } else {
            LogUtils.d(TAG, "未找到用户: $userId")
            val channelType: Int = SysUnlockLog.UNLOCK_TYPE_NFC
            val unlockTime: Long = DateUtils.getTimeInMillisWithDST()
            // With no matching user only the channel type and time are known, so the name fields
            // are empty and personType is -1.
            SysUnlockLog.addUnlockLog(SysUnlockLog.UnlockLog("", "", -1, channelType, "", -1, "0", unlockTime))
            return
        }
    } else {
        LogUtils.e(TAG, "NFC数据不完整")
        val channelType: Int = SysUnlockLog.UNLOCK_TYPE_NFC
        val unlockTime: Long = DateUtils.getTimeInMillisWithDST()
        SysUnlockLog.addUnlockLog(SysUnlockLog.UnlockLog("", "", -1, channelType, "", -1, "0", unlockTime))
        return
    }
}
