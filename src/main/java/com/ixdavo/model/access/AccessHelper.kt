/*
 * Decides whether a card, face, PIN, QR code, NFC tag or BLE request may open the door, then
 * carries the unlock out. Each credential is matched to a person, public code or temporary key,
 * and its relays and electric locks are narrowed by time validity and by
 * SysAccess.checkRelayStatus. The door is then triggered through SysAccess.unlockSoundOnce, an
 * unlock log is written and the elevator is called. Relay sets travel as ";"-joined index strings
 * and become per-relay "1"/"0" arrays just before triggering. Private fields of this singleton
 * hold an admin-card state machine that enrolls, deletes or wipes card users over repeated swipes.
 */
package com.ixdavo.model.access

import android.content.Intent
import android.text.TextUtils
import android.util.Log
import com.ixdavo.base.utils.DebounceThrottleUtils
import com.ixdavo.base.utils.LogUtil
import com.ixdavo.cloud.entity.MqttConf
import com.ixdavo.cloud.mqtt.CommonMqttManager
import com.ixdavo.cloud.password.TempQRCodeItem
import com.ixdavo.cloud.utils.http.SignUtil
import com.ixdavo.misc.OsdData
import com.ixdavo.misc.PwdAccess
import com.ixdavo.misc.Sound
import com.ixdavo.misc.SysAccess
import com.ixdavo.misc.SysNet
import com.ixdavo.misc.SysRFIC
import com.ixdavo.misc.SysTalk
import com.ixdavo.misc.SysUnlockLog
import com.ixdavo.misc.cloud.CloudHelper
import com.ixdavo.model.accessGroup.AccessGroupHelper
import com.ixdavo.model.accessGroup.AccessGroupItem
import com.ixdavo.model.group.GroupHelper
import com.ixdavo.model.person.FaceHelper
import com.ixdavo.model.person.PersonHelper
import com.ixdavo.model.person.PersonItem
import com.ixdavo.model.person.PersonUtil
import com.ixdavo.model.person.RelayResult
import com.ixdavo.panel.FaceActivity
import com.ixdavo.panel.FaceLabel
import com.ixdavo.panel.HomeActivity
import com.ixdavo.panel.UnlockActivity
import com.ixdavo.panel.WakeTask
import com.ixdavo.port.PortHomeActivity
import com.ixdavo.port.PortUnlockResultActivity
import com.ixdavo.utils.CryptoUtils
import com.ixdavo.v700.Constants
import com.ixdavo.v700.DateUtils
import com.ixdavo.v700.LogUtils
import com.ixdavo.v700.Model
import com.ixdavo.v700.ThreadUtil
import com.ixdavo.v700.sys
import com.ixdavo.v700.utils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import java.util.Calendar
import java.util.Locale

object AccessHelper {
    /**
     * Admin-mode lifetime in milliseconds. Every admin swipe and every sub-card action moves
     * adminModeExpireTime this far ahead; only checkAdminModeTimeout compares the clock against
     * it.
     */
    private var ADMIN_MODE_TIMEOUT = 10 * 1000 // 10 seconds
    val TAG: String = this.javaClass.simpleName

    /**
     * Result codes returned by the PIN and QR paths. Only RESULT_SUCCESS is non-negative.
     * RESULT_ALL_DISABLE means the credential had rights, but checkRelayStatus removed every relay
     * and lock; processQRCode then returns without showing a result screen.
     */
    const val RESULT_SUCCESS = 0
    const val RESULT_FAIL = -1
    const val RESULT_NORMAL_OPEN = -2
    const val RESULT_TEMP_PIN_CODE_OPEN = -3
    const val RESULT_ALL_DISABLE = -4
    const val RELAY_NORMALLY_OPEN = "normally_open"

    // Administrator mode state control
    private var isInAdminMode = false
    /**
     * Wall-clock deadline in milliseconds for admin mode. It is reset to 0 on every explicit exit.
     */
    private var adminModeExpireTime = 0L
    /**
     * Number of admin-card swipes in the current session, counting the swipe that entered, so 1
     * means admin mode was just entered. processAdminCard uses it to choose the relay mode, and
     * handleCardInAdminMode uses it to choose add or delete.
     */
    private var adminCardNum = 0
    /**
     * Relay value given to each card user added in admin mode. processAdminCard sets it to "0",
     * "1" or "2" from the swipe count.
     */
    private var currentRelayMode = "0"
    /**
     * Set by every sub-card action: add, duplicate or delete. Once it is true, the next admin
     * swipe leaves admin mode instead of advancing the count.
     */
    private var hasAddedCardInMode = false

    /**
     * Card Access Handler
     *
     * @param iAuth Authentication type
     * @param card Card number
     * @param readerType Card reader type (0=built-in card reader, 1=Wiegand reader)
     */
    fun processCard(iAuth: Int, card: String, readerType: Int) {
        // Same as the four-argument overload with selectRelayEnable 0, so no relay-selection
        // screen is offered.
        processCard(iAuth, card, readerType, 0)
    }

    fun processCard(iAuth: Int, card: String, readerType: Int, selectRelayEnable: Int) {
        Log.d(TAG, "processCard: $card")
        // The card is not handled inline. A ProcessCardTask is handed to throttleFirst under the
        // key "processCard" with a 1500 ms window on the main dispatcher. processNFC uses the same
        // key.
        DebounceThrottleUtils.throttleFirst(
            "processCard", // Redundant protection with custom key
            1500L, // Adjust time interval
            CoroutineScope(Dispatchers.Main),
            ProcessCardTask(card, iAuth, selectRelayEnable, readerType)
        )
    }

    /**
     * Acts only on the 902D model. When the port home screen is in its face-OK or QR state, face
     * recognition is stopped through Constants.stopFace(true). On other models this does nothing.
     */
    fun stopFaceEarly() {
        if (!Model.is902D()) return
        val inFaceUI = PortHomeActivity.canShowOk()
        LogUtils.d(TAG, "processCard 是否在人脸界面：$inFaceUI")
        if (inFaceUI || PortHomeActivity.inQrCode()) {
            Constants.stopFace(true)
        }
    }

    /**
     * Final step for a matched card: it refreshes the user's unlock time and pass count, triggers
     * the given relays and locks, and writes a card log. The log stores
     * CardUtil.getShowCardNum(card), not the raw number. Elevator, access logger and security
     * calls follow. relays is a ";"-joined index list, which toUnlockRelaysArr converts.
     */
    fun processCardUnlockHandle(
        relays: String,
        user: PersonItem,
        card: String,
        electricLockList: ArrayList<SysAccess.LockItem>? = null
    ) {
        PersonHelper.refreshUnlockTime(user.userId)
        PersonHelper.refreshPassNum(user)
        SysAccess.unlockSoundOnce(
            toUnlockRelaysArr(relays),
            false, true, electricLockList
        )
        SysUnlockLog.addUnlockLog(
            SysUnlockLog.UnlockLog(
                user.name,
                GroupHelper.getGroupNameById(user.group),
                user.type,
                SysUnlockLog.UNLOCK_TYPE_CARD,
                CardUtil.getShowCardNum(card),
                0,
                relays,
                DateUtils.getTimeInMillisWithDST(),
                "",
                user.building,
                user.unit,
                user.room,
                user.userId,
                user.getBuildUnitRoom(),
                SysAccess.getRelayLockStr(electricLockList, true),
                electricLockList
            )
        )
        // Runs after the log, so the elevator and security calls happen even if nothing above
        // checks the outcome of the unlock.
        elevatorCMSSecurityByPerson(user, card)
    }


    /**
     * 处理管理卡业务
     * @param card 卡号
     * @return 是否处理了管理卡业务
     */
    fun processAdminCard(card: String): Boolean {
        // Matches the configured admin card without regard to case, and only while the admin card
        // is enabled (enable == 1). Any other card returns false so the caller goes on with normal
        // access.
        if (card.equals(
                SysAccess.admin.card,
                ignoreCase = true
            ) && SysAccess.admin.enable == 1
        ) {

            // 统计刷卡次数
            adminCardNum++
            val now = System.currentTimeMillis()
            // Trace with no sub-card in between. Swipe 1 enters with count 1 and mode "0". Swipe 2
            // sets mode "1". Swipe 3 sets mode "2". Swipe 4 arms deletion. Swipe 5 deletes all
            // persons and exits. If a sub-card was handled after any swipe, the next admin swipe
            // exits at once instead.
            if (!isInAdminMode) {
                // 第一次刷管理卡，进入管理模式
                isInAdminMode = true
                currentRelayMode = "0" // 默认外部继电器
                adminModeExpireTime = now + ADMIN_MODE_TIMEOUT
                hasAddedCardInMode = false // 重置是否已刷过子卡
                // 播放外部继电器提示音
                Sound.play(Sound.AdminRelay, Sound.VOLUME_TYPE_PROMPT, null)
                Log.e(TAG, "进入管理模式，可刷子卡")
            } else {
                // The count has already been incremented by this swipe; the exit sets it back to
                // 0.
                if (hasAddedCardInMode) {
                    // 已经添加过卡，退出管理模式
                    isInAdminMode = false
                    adminModeExpireTime = 0L
                    hasAddedCardInMode = false
                    adminCardNum = 0
                    currentRelayMode = "0"
                    Sound.play(Sound.defence_cancel, false, Sound.VOLUME_TYPE_PROMPT, null)
                    Log.e(TAG, "已添加卡，退出管理模式")
                    return true
                }

                // 未添加过卡，继续执行切换动作
                Log.e(TAG, "管理卡次数：$adminCardNum")
                // This branch is reached only with a count of 2 or more, because entering sets it
                // to 1. Case 5 resets it to 0, so higher values do not occur through this method.
                when (adminCardNum) {
                    2 -> {
                        currentRelayMode = "1" // 内部继电器
                        Sound.play(Sound.add_relay2, false, Sound.VOLUME_TYPE_PROMPT, null)
                    }

                    3 -> {
                        currentRelayMode = "2" // 全部继电器
                        Sound.play(Sound.add_relay3, false, Sound.VOLUME_TYPE_PROMPT, null)
                    }

                    4 -> {
                        // 删除用户,播放删除提示音,刷子卡删除单个
                        Sound.play(Sound.del, false, Sound.VOLUME_TYPE_PROMPT, null)
                    }

                    // PersonHelper.deleteAllPerson runs before the state is reset. Control then
                    // still reaches the expiry refresh below, leaving adminModeExpireTime non-zero
                    // while isInAdminMode is false. This has no effect, because the timeout check
                    // requires isInAdminMode.
                    5 -> {
                        PersonHelper.deleteAllPerson()
                        // 第五次刷卡，退出管理模式并播放提示音
                        isInAdminMode = false
                        adminModeExpireTime = 0L
                        hasAddedCardInMode = false
                        adminCardNum = 0
                        currentRelayMode = "0"
                        Sound.play(Sound.defence_cancel, false, Sound.VOLUME_TYPE_PROMPT, null)
                        Log.e(TAG, "已注销所有卡，退出管理模式")
                    }
                }

                // 刷新10秒超时
                adminModeExpireTime = now + ADMIN_MODE_TIMEOUT
                Log.e(TAG, "刷新10秒超时")
            }

            // Every swipe of the enabled admin card returns true, so the admin card itself is
            // never treated as an access credential.
            return true
        }
        return false
    }

    /**
     * 检查管理模式是否超时
     * @return 是否因超时退出了管理模式
     */
    fun checkAdminModeTimeout(): Boolean {
        // Nothing in this object schedules this check; a caller must poll it. The comparison is
        // strictly greater-than. hasAddedCardInMode is not cleared here, but entering admin mode
        // again resets it.
        if (isInAdminMode && System.currentTimeMillis() > adminModeExpireTime) {
            isInAdminMode = false
            adminModeExpireTime = 0L
            adminCardNum = 0
            currentRelayMode = "0" // 重置为默认
            Log.e(TAG, "10秒超时，自动退出管理模式")
            return true
        }
        return false
    }

    /**
     * 管理模式下处理子卡操作
     * @param card 卡号
     * @return 是否处理了管理模式下的子卡操作
     */
    fun handleCardInAdminMode(card: String): Boolean {
        // Outside admin mode this returns false and the card is processed as a normal credential.
        // Inside admin mode every non-admin card is consumed (true), even when the count selects
        // no action.
        if (!isInAdminMode) return false
        Log.e(TAG, "🔧 当前继电器：$currentRelayMode，次数：$adminCardNum")

        when (adminCardNum) {
            // Counts 1 to 3 enroll the card as a new user bound to currentRelayMode. Count 5 never
            // reaches here, because processAdminCard leaves admin mode on the fifth swipe.
            1, 2, 3 -> {
                // 添加卡并绑定继电器
                if (PersonHelper.isMax()) {
                    Sound.play(Sound.OrderCallFailed, Sound.VOLUME_TYPE_PROMPT, null)
                    return true
                }

                // A duplicate card still counts as a sub-card action: the flag is set and the
                // timer is renewed, so the next admin swipe exits admin mode.
                if (PersonHelper.adminCardIsCardExist(card)) {
                    // 判断卡是否已存在
                    Log.e(TAG, "子卡添加重复：$card")
                    Sound.play(Sound.OrderCallFailed, Sound.VOLUME_TYPE_PROMPT, null)
                    hasAddedCardInMode = true
                    adminModeExpireTime = System.currentTimeMillis() + ADMIN_MODE_TIMEOUT
                    return true
                }

                // 添加用户
                PersonHelper.handleAddUser(
                    "",
                    "",
                    "",
                    PersonUtil.autoName(),
                    1,
                    1,
                    -1,
                    currentRelayMode,
                    card,
                    "",
                    0,
                    "",
                    0,
                    0,
                    0,
                    "",
                    "",
                    "",
                    "",
                    "",
                    ""
                )
                Sound.play(Sound.OrderPress, Sound.VOLUME_TYPE_PROMPT, null)
                Log.e(TAG, "子卡添加成功：$card")
                hasAddedCardInMode = true
                adminModeExpireTime = System.currentTimeMillis() + ADMIN_MODE_TIMEOUT
            }

            4 -> {
                // Count 4 deletes the person holding this card. Success and failure play different
                // prompts, but both renew the timer and set hasAddedCardInMode.
                val isSulDel =
                    PersonHelper.adminCardDeletePerson(card)
                if (isSulDel) {
                    Sound.play(
                        Sound.modify_success,
                        false,
                        Sound.VOLUME_TYPE_PROMPT,
                        null
                    )
                } else {

                    Sound.play(
                        Sound.modify_failed,
                        false,
                        Sound.VOLUME_TYPE_PROMPT,
                        null
                    )
                }
                adminModeExpireTime = System.currentTimeMillis() + ADMIN_MODE_TIMEOUT
                hasAddedCardInMode = true
                Log.e(TAG, "单张卡注销成功")
            }
        }

        return true
    }

    /**
     * Keeps only the relays and electric locks that the given card reader is allowed to open
     * @param result Relays and locks the user may open
     * @param readerType Card reader type (0=built-in card reader, 1=Wiegand reader)
     */
    fun checkCardReaderRelays(result: RelayResult, readerType: Int): RelayResult {
        // On 902D the relays pass through unchanged. On other models an index is kept only if it
        // is below the visible relay count and appears in the reader's configured relay string.
        // Example: relays "0;1;2", visible count 2, reader string "0;2" gives "0". An unknown
        // readerType uses "", which drops every relay. Empty or null input yields "".
        var filteredRelays: String? = ""
        var filteredElectricLockList = result.electricLockList
        var allowElectricLock = false
        if (!result.relays.isNullOrEmpty()) {
            if (Model.is902D()) {
                filteredRelays = result.relays
            } else {
                val resultList = ArrayList<String>()
                val relays = result.relays.split(";")
                Log.e(TAG, "relays: $relays")
                val cardRelays = when (readerType) {
                    0 -> SysRFIC.card.cardRelays
                    1 -> SysRFIC.Wiegand.wiegandRelays
                    else -> ""
                }
                Log.e(TAG, "cardRelays :$cardRelays")
                val visibleRelayCount = SysAccess.getVisibleRelayCount()
                Log.e(TAG, "visibleRelayCount :$visibleRelayCount")
                relays.forEach {
                    // contains is a substring test on the reader's configured string, not a lookup
                    // in a split list. Empty segments from a trailing ";" are skipped before
                    // toInt.
                    if (it.isNotEmpty() && it.toInt() < visibleRelayCount && cardRelays.contains(it)) {
                        resultList.add(it)
                    }
                }
                filteredRelays = resultList.joinToString(";")
            }
        }
        // Locks survive only when the matching reader has electricLock == 1. Any other readerType
        // always clears a non-null lock list. result.electricLock is copied through untouched.
        if (filteredElectricLockList != null) {
            when (readerType) {
                0 -> if (SysRFIC.card.electricLock == 1) {
                    allowElectricLock = true
                }

                1 -> if (SysRFIC.Wiegand.electricLock == 1) {
                    allowElectricLock = true
                }
            }
            if (!allowElectricLock) {
                filteredElectricLockList = null
            }
        }
        return RelayResult(filteredRelays, result.electricLock, filteredElectricLockList)
    }

    /**
     * Process face logic
     *
     * @param id Face id
     * @param uid Face user id
     * @param black Whether the face is blacklisted (1 = blacklisted)
     * @param url Face image path
     * @param data Face recognition data
     */
    fun processFace(id: Int, uid: Int, black: Int, url: String, data: Int) {
        // Delegates with selectRelayEnable 0, so no relay-selection screen is shown.
        processFace(id, uid, black, url, data, 0)
    }

    /**
     * Process face logic
     *
     * @param id Face id
     * @param uid Face user id
     * @param black Whether the face is blacklisted (1 = blacklisted)
     * @param url Face image path
     * @param data Face recognition data
     * @param selectRelayEnable Whether to select a relay to activate
     */
    fun processFace(
        id: Int, uid: Int, black: Int, url: String, data: Int,
        selectRelayEnable: Int
    ) {
        // Steps in order: enrollment capture, face-UI gate, blacklist drop, person lookup, then
        // rights and relay status. Touch models show the OSD and may offer relay selection; other
        // models start UnlockActivity. Unlike the PIN and QR paths, no checkUnlockTime is applied
        // to a matched person.
        var pic = url
        LogUtils.d(TAG, "processFace selectRelayEnable:$selectRelayEnable")
        // In enrollment mode on either screen, the first uncaptured frame is copied to a
        // timestamped file and its path is broadcast. Both capture flags are then set, so later
        // frames return early until another part of the program clears them.
        if (FaceLabel.mMode == 1 || FaceActivity.model == 1) { //人脸录入
            // Returns when every screen that is in enrollment mode has already captured its frame.
            if ((FaceLabel.mMode != 1 || FaceLabel.mCaptureOK) && (FaceActivity.model != 1 || FaceActivity.mCaptureOK)) {
                return
            }
            val image1 =
                "/sdcard/http/addFacePic/" + System.currentTimeMillis() + ".jpg"
            utils.copyFileTo(url, image1)
            FaceLabel.mCaptureOK = true
            FaceActivity.mCaptureOK = true
            val intent = Intent("action_face_result_url")
            intent.putExtra("action_key_url", image1)
            SysTalk.mContext.sendBroadcast(intent) //通知FaceActivity拍照成功
            return
        }
        // Recognition results are ignored unless FaceLabel has a context or the port home screen
        // can show OK.
        val inFaceUI = FaceLabel.mContext != null || PortHomeActivity.canShowOk()
        LogUtils.d(TAG, "/ui/v170/face/ident 人脸识别$inFaceUI")
        if (!inFaceUI) {
            return
        }
        // This runs before the blacklist check, so on a non-touch device with the screen off even
        // a blacklisted face calls FaceLabel.show(0).
        if (!Constants.isTouch && !WakeTask.isScreenOn()) {
            FaceLabel.show(0)
        }
        if (black == 1) {
            return
        }

        // An unknown face goes to faceIdentTemp, which handles the room-code id range and deletes
        // other unknown faces.
        val person = PersonHelper.findUserByFace(id, uid)
        if (person == null) {
            LogUtils.d(TAG, "person null")
            faceIdentTemp(data, id, url, uid, black, PersonHelper.hasPersons())
            return
        } else {

            //判断继电器和电控锁
            val canOpenRelaysResult = PersonHelper.canOpenRelays(person)
            LogUtils.d(TAG, "canOpenRelaysResult $canOpenRelaysResult")
            // The person has rights when they have non-empty relays or a non-empty lock list.
            // Otherwise only the first failure time is recorded.
            if (canOpenRelaysResult?.relays?.isNotEmpty() == true || canOpenRelaysResult?.electricLockList?.isEmpty() == false) {
                val checkRelays = SysAccess.checkRelayStatus(canOpenRelaysResult)
                LogUtils.d(TAG, "processFace checkRelays   $checkRelays")
                // When every relay and lock is disabled, the method returns silently: no log, no
                // screen, no sound.
                if (checkRelays?.relays.isNullOrEmpty() && checkRelays?.electricLockList.isNullOrEmpty()) {
                    return
                }
                if (Constants.isTouch) {
                    val name = if (TextUtils.isEmpty(person.name)) {
                        "None"
                    } else {
                        person.name
                    }
                    if (!TextUtils.isEmpty(person.face)) {
                        // The person's stored face image, under /sdcard/http, replaces the
                        // recognized frame as the displayed picture when one exists.
                        pic = "/sdcard/http" + person.face
                    }
                    val osdData = OsdData(url, id, data, uid, name, pic)
                    //需要选择通道的触发界面
                    if (selectRelayEnable == 1) {
                        SysTalk.showUnlockRelaySelectIfNeeded(
                            toUnlockRelaysArr(checkRelays.relays ?: ""),
                            checkRelays?.electricLockList
                        ) { relaysArr, lockList ->
                            PortHomeActivity.osdData = osdData
                            PortHomeActivity.showFaceOk()
                            processFaceUnlockHandle(fromUnlockRelaysArr(relaysArr), person, lockList)
                        }
                    } else {
                        PortHomeActivity.osdData = osdData
                        PortHomeActivity.showFaceOk()
                        processFaceUnlockHandle(checkRelays.relays ?: "", person, checkRelays?.electricLockList)
                    }
                } else {
                    // Non-touch path: FaceLabel.logger records a result of 1, the unlock result
                    // screen starts, and HomeActivity.faceTime is stamped before unlocking.
                    FaceLabel.logger(id, uid, data, black, 1, url)
                    UnlockActivity.startUnlockResult(SysTalk.mContext, true)
                    HomeActivity.faceTime = System.currentTimeMillis()
                    processFaceUnlockHandle(checkRelays.relays ?: "", person, checkRelays?.electricLockList)
                }
            } else {
                LogUtils.d(TAG, "verifyUser false")
                // mFaceTs is set only while it is 0, so it keeps the time of the first failed
                // recognition.
                if (FaceLabel.mFaceTs == 0L) {
                    FaceLabel.mFaceTs = System.currentTimeMillis()
                }
            }
        }
    }

    /**
     * All work runs on ThreadUtil.mFixedThreadPool, so the caller returns at once. Unlike the card
     * and PIN handlers, this does not call refreshUnlockTime.
     */
    fun processFaceUnlockHandle(
        canOpenRelays: String,
        person: PersonItem,
        electricLockList: ArrayList<SysAccess.LockItem>? = null
    ) {
        ThreadUtil.mFixedThreadPool.execute {
            PersonHelper.refreshPassNum(person)
            SysAccess.unlockSoundOnce(
                toUnlockRelaysArr(canOpenRelays),
                false, true, electricLockList
            )
            // The relative picture path is stored in the log either way. The face image is copied
            // there only when special_advanced.unlock_logs is 1.
            val unlockPic = "/unlockPic/unlock_" + System.currentTimeMillis() + ".jpg"
            if (sys.special_advanced.unlock_logs == 1) {
                utils.copyFileToPath("/sdcard/http" + person.face, "/sdcard/http$unlockPic")
            }

            SysUnlockLog.addUnlockLog(
                SysUnlockLog.UnlockLog(
                    person.name,
                    GroupHelper.getGroupNameById(person.group),
                    person.type,
                    SysUnlockLog.UNLOCK_TYPE_FACE,
                    unlockPic,
                    0,
                    canOpenRelays,
                    DateUtils.getTimeInMillisWithDST(),
                    "",
                    person.building,
                    person.unit,
                    person.room,
                    person.userId,
                    person.getBuildUnitRoom(),
                    SysAccess.getRelayLockStr(electricLockList, true),
                    electricLockList
                )
            )
            elevatorByPerson(person)
        }
    }

    /**
     * Called for a face with no matching person. An id strictly between 1000000 and 1000000000 is
     * treated as a room code: relay 0 opens, a log is written with the id in the picture field,
     * and the elevator is called for the decoded room. Any other id only records the failure time
     * and may delete the face.
     */
    private fun faceIdentTemp(
        data: Int,
        id: Int,
        url: String,
        uid: Int,
        black: Int,
        hasPerson: Boolean
    ) {
        LogUtils.d(TAG, "person null faceIdentTemp  $hasPerson")
        if (id > 1000000 && id < 1000000000) {

            // Opens relay 0 directly, without checkUnlockTime or checkRelayStatus.
            SysAccess.unlockSoundOnce(toUnlockRelaysArr("0"), false, true, null)


            SysUnlockLog.addUnlockLog(
                SysUnlockLog.UnlockLog(
                    "",
                    "",
                    -1,
                    SysUnlockLog.UNLOCK_TYPE_FACE,
                    "$id",
                    0,
                    PwdAccess.rebuildRelaysVal("1,0,0"),
                    DateUtils.getTimeInMillisWithDST()
                )
            )

            LogUtils.i(TAG, "faceIdentTemp__________id__________$id")
            // Example: id 3020512 decodes to building 3, unit 2, floor 5, room 12 in
            // elevatorByPerson(Int).
            elevatorByPerson(id)
            if (Constants.isTouch) {
                val osdData = OsdData(url, id, data, uid, "", url)
                PortHomeActivity.osdData = osdData
                PortHomeActivity.showFaceOk()
            } else {
                FaceLabel.logger(id, uid, data, black, 1, url)
                UnlockActivity.startUnlockResult(SysTalk.mContext, true)
                HomeActivity.faceTime = System.currentTimeMillis()
            }
        } else {
            if (FaceLabel.mFaceTs == 0L) {
                FaceLabel.mFaceTs = System.currentTimeMillis()
            }
            if (hasPerson) {
                // The face is removed from the library only when at least one person exists, using
                // the id as a string together with uid.
                FaceHelper.deleteFace("$id", uid)
            }
        }
    }

    /**
     * Open by pin code
     */
    fun processPinCode(pinCode: String): Int {
        // Delegates with selectRelayEnable 0, so no relay-selection screen is shown.
        return processPinCode(pinCode, 0)
    }

    /**
     * Open by pin code
     */
    fun processPinCode(pinCode: String, selectRelayEnable: Int): Int {
        // Lookup order: cloud user (findUserByPinCode false), then public code (PwdAccess), then
        // local user (findUserByPinCode true), then temporary pin via CloudHelper. Only the final
        // fall-through writes a failure log. An empty pin fails at once.
        if (pinCode.isEmpty()) {
            return RESULT_FAIL
        }
        Log.e(TAG, "pinCode received, length: ${pinCode.length}")
        val item = PersonHelper.findUserByPinCode(pinCode, false)
        Log.e(TAG, "item: $item")
        // Users of type 5 are skipped on the cloud lookup. The later local lookup makes no type
        // check.
        if (item != null && item.type != 5) {
            val canOpenRelays = PersonHelper.canOpenRelays(item)
            if (canOpenRelays?.relays?.isNotEmpty() == true || canOpenRelays?.electricLockList?.isEmpty() == false) {
                // An expired or out-of-schedule user fails with no log entry.
                if (!PersonHelper.checkUnlockTime(item.userId)) {
                    return RESULT_FAIL
                }

                val checkRelays = SysAccess.checkRelayStatus(canOpenRelays)
                LogUtils.d(TAG, "processPinCode 云 checkRelays   $checkRelays")
                if (checkRelays?.relays.isNullOrEmpty() && checkRelays?.electricLockList.isNullOrEmpty()) {
                    return RESULT_ALL_DISABLE
                }
                if (Constants.isTouch) {
                    // With selection enabled, this returns RESULT_SUCCESS before anything opens.
                    // The real unlock happens in the callback, and its return value is discarded.
                    if(selectRelayEnable == 1) {
                        SysTalk.showUnlockRelaySelectIfNeeded(
                            toUnlockRelaysArr(checkRelays?.relays ?: ""),
                            checkRelays?.electricLockList
                        ) { relaysArr, lockList ->
                            openRelayByPinCode(pinCode, fromUnlockRelaysArr(relaysArr), item, false, lockList)
                        }
                        return RESULT_SUCCESS
                    }
                    else {
                        return openRelayByPinCode(
                            pinCode,
                            checkRelays?.relays ?: "",
                            item,
                            false,
                            checkRelays?.electricLockList
                        )
                    }
                } else {
                    return openRelayByPinCode(
                        pinCode,
                        checkRelays?.relays ?: "",
                        item,
                        false,
                        checkRelays?.electricLockList
                    )
                }
            }
        }

        // Reached when there is no cloud match, the user is type 5, or the cloud user has no
        // relays or locks.
        LogUtils.d(TAG, "processPinCode cloud null")
        val relayResult = PwdAccess.getRelays(pinCode)
        val relaysPwd = relayResult.relays ?: ""
        val electricLockList = relayResult.electricLockList
        // A pin counts as public only when PwdAccess returns relays or locks. Otherwise the local
        // lookup follows.
        if (relaysPwd.isEmpty() && electricLockList.isNullOrEmpty()) { // 公共密码为空
            LogUtils.d(TAG, "processPinCode public null")

            // 判断本地密码权限
            val item = PersonHelper.findUserByPinCode(pinCode, true)
            if (item != null) {
                // 判断继电器和电控锁
                val canOpenRelays = PersonHelper.canOpenRelays(item)
                if (canOpenRelays?.relays?.isNotEmpty() == true ||
                    canOpenRelays?.electricLockList?.isEmpty() == false
                ) {
                    // 判断用户通行时效
                    val checkUnlockTime = PersonHelper.checkUnlockTime(item.userId)
                    if (!checkUnlockTime) {
                        return RESULT_FAIL
                    }
                    // 判断禁用
                    val checkRelays = SysAccess.checkRelayStatus(canOpenRelays)
                    LogUtils.d(TAG, "processPinCode 本地 checkRelays   $checkRelays")

                    if (checkRelays?.relays.isNullOrEmpty() && checkRelays?.electricLockList.isNullOrEmpty()) {
                        return RESULT_ALL_DISABLE
                    }
                    if (Constants.isTouch) {
                        if(selectRelayEnable == 1) {
                            SysTalk.showUnlockRelaySelectIfNeeded(
                                toUnlockRelaysArr(checkRelays?.relays ?: ""),
                                checkRelays?.electricLockList
                            ) { relaysArr, lockList ->
                                openRelayByPinCode(pinCode, fromUnlockRelaysArr(relaysArr), item, false, lockList)
                            }
                            return RESULT_SUCCESS
                        }
                        else {
                            return openRelayByPinCode(
                                pinCode,
                                checkRelays?.relays ?: "",
                                item,
                                false,
                                checkRelays?.electricLockList
                            )
                        }
                    } else {
                        return openRelayByPinCode(
                            pinCode,
                            checkRelays?.relays ?: "",
                            item,
                            false,
                            checkRelays?.electricLockList
                        )
                    }
                }
            }
            LogUtils.d(TAG, "processPinCode local null")
            // A match on a temporary pin only publishes the pin to the cloud and returns
            // RESULT_TEMP_PIN_CODE_OPEN. No relay is triggered here.
            val visitorId = CloudHelper.findTempPinCode(pinCode)
            if (visitorId.isNotEmpty()) { //临时密码处理
                CloudHelper.publishPinCode(pinCode)
                return RESULT_TEMP_PIN_CODE_OPEN
            }
            LogUtils.d(TAG, "processPinCode tempPinCode null")
            // An unknown pin is logged with result -1 and relay "0", then falls through to
            // RESULT_FAIL.
            SysUnlockLog.addUnlockLog(
                SysUnlockLog.UnlockLog(
                    "",
                    "",
                    -1,
                    SysUnlockLog.UNLOCK_TYPE_PASSWORD,
                    pinCode,
                    -1,
                    "0",
                    DateUtils.getTimeInMillisWithDST()
                )
            )

        } else {
            LogUtils.d(TAG, "processPinCode 公共密码   $relaysPwd $electricLockList")
            // Public-code relays are normalized with PwdAccess.rebuildRelaysVal before the status
            // check. The lock list passes through as is.
            val checkRelays = SysAccess.checkRelayStatus(
                RelayResult(
                    PwdAccess.rebuildRelaysVal(relaysPwd),
                    null,
                    electricLockList
                )
            )
            LogUtils.d(TAG, "processPinCode 公共密码 checkRelays   $checkRelays")
            if (checkRelays?.relays.isNullOrEmpty() && checkRelays?.electricLockList.isNullOrEmpty()) {
                return RESULT_ALL_DISABLE
            }

            // Public codes pass isPublic = true, so openRelayByPinCode calls elevatorByPublic
            // instead of using a person's floor.
            if (Constants.isTouch) {
                if(
                    selectRelayEnable == 1
                ) {
                    SysTalk.showUnlockRelaySelectIfNeeded(
                        toUnlockRelaysArr(checkRelays?.relays ?: ""),
                        checkRelays?.electricLockList
                    ) { relaysArr, lockList ->
                        openRelayByPinCode(
                            pinCode,
                            fromUnlockRelaysArr(relaysArr),
                            isPublic = true,
                            electricLockList = lockList
                        )
                    }
                    return RESULT_SUCCESS
                } else {
                    return openRelayByPinCode(
                        pinCode,
                        checkRelays?.relays ?: "",
                        isPublic = true,
                        electricLockList = checkRelays?.electricLockList
                    )
                }
            } else {

                return openRelayByPinCode(
                    pinCode,
                    checkRelays?.relays ?: "",
                    isPublic = true,
                    electricLockList = checkRelays?.electricLockList
                )
            }
        }
        return RESULT_FAIL
    }

    /**
     * Shared last step for PIN unlocks. It always returns RESULT_SUCCESS, so every check must
     * happen before the call. For public codes item is null: refreshUnlockTime gets "",
     * refreshPassNum gets null, and the log's person fields become "" or -1.
     */
    fun openRelayByPinCode(
        pinCode: String,
        relays: String,
        item: PersonItem? = null,
        isPublic: Boolean = false,
        electricLockList: ArrayList<SysAccess.LockItem>? = null
    ): Int {
        PersonHelper.refreshUnlockTime(item?.userId ?: "")
        PersonHelper.refreshPassNum(item)
        SysAccess.unlockSoundOnce(
            toUnlockRelaysArr(relays), false, true, electricLockList
        )
        SysUnlockLog.addUnlockLog(
            SysUnlockLog.UnlockLog(
                item?.name ?: "",
                item?.let { GroupHelper.getGroupNameById(it.group) } ?: "",
                item?.type ?: -1,
                SysUnlockLog.UNLOCK_TYPE_PASSWORD,
                pinCode,
                0,
                relays,
                DateUtils.getTimeInMillisWithDST(),
                "",
                item?.building,
                item?.unit,
                item?.room,
                item?.userId,
                item?.getBuildUnitRoom() ?: "",
                SysAccess.getRelayLockStr(electricLockList, true),
                electricLockList
            )
        )
        // When isPublic is false and item is null, no elevator call is made.
        if (isPublic) {
            elevatorByPublic()
        } else {
            item?.let { elevatorByPerson(it) }
        }
        return RESULT_SUCCESS
    }

    /**
     * QR code implementation
     * @param data Text of QR code
     */
    fun processQRCode(data: String?) {
        // Accepts two layouts, "user_id=...&..." and "pincode=...". Any other text, or null, plays
        // the failure prompt.
        if (data == null) {
            Sound.play(Sound.OrderCardFailed, Sound.VOLUME_TYPE_PROMPT, "unlock_failed")
            return
        }

        LogUtil.i(TAG, "processQRCode: $data")
        var result: Int
        var userId: String
        var uuid = ""
        var userType: String
        var t = "0"
        var s = "0"
        if (data.startsWith("user_id")) {
            // Parts are split on "&". Whether "uuid" is present is judged by a search of the whole
            // string, not of a key name.
            val split = data.split("&").toTypedArray()
            // Below, each part read loses its prefix (user_id=, uuid=, user_type=, t=, s=): a code with
            // fewer parts, or a part shorter than its prefix, is refused.
            val prefixLengths = if (data.indexOf("uuid") < 0) intArrayOf(8, 10) else if (split.size < 5) intArrayOf(8, 5, 10) else intArrayOf(8, 5, 10, 2, 2)
            if (split.size < prefixLengths.size || prefixLengths.indices.any { split[it].length < prefixLengths[it] }) {
                Sound.play(Sound.OrderCardFailed, Sound.VOLUME_TYPE_PROMPT, "unlock_failed")
                return
            }
            // With fewer than five parts, the identity is published to the cloud for checking.
            // Nothing opens locally and no result screen is shown here.
            if (split.size < 5) {
                if (data.indexOf("uuid") < 0) {
                    userId = split[0].substring(8)
                    userType = split[1].substring(10)
                } else {
                    userId = split[0].substring(8)
                    uuid = split[1].substring(5)
                    userType = split[2].substring(10)
                }
                LogUtil.i(TAG, "userId: $userId")
                LogUtil.i(TAG, "uuid: $uuid")
                LogUtil.i(TAG, "userType: $userType")
                CloudHelper.publishQrcode(userId, userType, uuid)
            } else {
                // Five or more parts without "uuid" read only the user id and type. t and s stay
                // "0", so the code is published to the cloud.
                if (data.indexOf("uuid") < 0) {
                    userId = split[0].substring(8)
                    userType = split[1].substring(10)
                } else {
                    userId = split[0].substring(8)
                    uuid = split[1].substring(5)
                    userType = split[2].substring(10)
                    t = split[3].substring(2)
                    s = split[4].substring(2)
                }
                LogUtil.i(TAG, "userId: $userId")
                LogUtil.i(TAG, "uuid: $uuid")
                LogUtil.i(TAG, "userType: $userType")
                LogUtil.i(TAG, "t: $t")
                LogUtil.i(TAG, "s: $s")
                LogUtil.i(TAG, "hasNet:" + SysNet.hasNet())
                // Local verification runs only when s is "1" and either the network or MQTT is
                // down. Otherwise the code is published to the cloud.
                if (s == "1" && (!SysNet.hasNet() || !CloudHelper.mqttIsConnected())) {
                    // sign is the id recovered from userId with MqttConf.encryption_key. The
                    // expected uuid is the first 16 characters of SignUtil.getSign(key, sign, t).
                    // On a mismatch only an error is logged: no sound and no screen.
                    var sign = CryptoUtils.xorDecryptWithFlag(userId.toLong(), MqttConf.encryption_key).toString()
                    var calcuSign = SignUtil.getSign(MqttConf.encryption_key, sign, t).subSequence(0, 16)
                    LogUtil.i(TAG, "sha256 computed")
                    if (calcuSign.equals(uuid)) { //验签成功
                        // A visitor needs userType "1" and a temporary QR record for the recovered
                        // id. Every other verified code is treated as a user id.
                        val tempUser = CommonMqttManager.findTempUserIdByVisitorId(sign)
                        LogUtil.i(TAG, "userType$userType user2:$tempUser")
                        if (userType.equals("1") && tempUser != null) { //访客
                            result = processTempQRCode(tempUser)
                        } else {
                            result = processUserQRCode(sign)
                        }
                        // RESULT_ALL_DISABLE shows nothing. Other results show the touch or
                        // non-touch result screen, with success only for RESULT_SUCCESS.
                        if (result == RESULT_ALL_DISABLE) {
                            return
                        }
                        if (Constants.isTouch) {
                            PortUnlockResultActivity.startUnlockResult(
                                SysTalk.mContext,
                                result == RESULT_SUCCESS
                            )
                        } else {
                            UnlockActivity.startUnlockResult(
                                SysTalk.mContext,
                                result == RESULT_SUCCESS
                            )
                        }
                    } else {
                        LogUtil.e(TAG, "验签失败！")
                    }
                } else {
                    CloudHelper.publishQrcode(userId, userType, uuid)
                }
            }
        } else if (data.startsWith("pincode=")) { //密码效验
            // The pin is read and checked by processQRPinCode. Only the cloud user list is
            // consulted, not public or local codes.
            result = processQRPinCode(data)
            if (result == RESULT_ALL_DISABLE) {
                return
            }
            if (Constants.isTouch) {
                PortUnlockResultActivity.startUnlockResult(
                    SysTalk.mContext,
                    result == RESULT_SUCCESS
                )
            } else {
                UnlockActivity.startUnlockResult(SysTalk.mContext, result == RESULT_SUCCESS)
            }
        } else { //其他二维码格式
            Sound.play(Sound.OrderCardFailed, Sound.VOLUME_TYPE_PROMPT, "unlock_failed")
        }
    }

    /**
     * Checks a visitor QR in this order: non-zero user id, time window by repeat mode, non-empty
     * relay list, checkUnlockTime, then relay status. A time failure writes both an online and an
     * offline failure log. Electric locks are never used on this path.
     */
    private fun processTempQRCode(it: TempQRCodeItem): Int {
        Log.e(TAG, "processTempQRCode:$it")
        if (it.userId == 0L) {
            return RESULT_FAIL
        }

        val current = DateUtils.getCalendarWithDST()
        val curTimeMillis = current.timeInMillis
        val isTimeValid: Boolean = when (it.repeatMode) {
            AccessGroupItem.REPEAT_NEVER -> {
                LogUtils.d(
                    TAG,
                    "processTempQRCode ${it.num} curTime:$curTimeMillis startTime:${it.startTime} endTime:${it.endTime}"
                )
                // One-off codes need uses left (num > 0) and the current time within [startTime,
                // endTime], both ends included.
                it.num > 0 && curTimeMillis in it.startTime..it.endTime
            }
            AccessGroupItem.REPEAT_DAILY -> {
                LogUtils.d(
                    TAG,
                    "processTempQRCode curTimeOfDay:$curTimeMillis timeStart:$ it.startTime timeEnd:$it.endTime"
                )
                // Daily codes compare the full current time against startTime and endTime, like
                // one-off codes but without a use count.
                curTimeMillis in it.startTime..it.endTime
            }
            AccessGroupItem.REPEAT_WEEKLY -> {
                val curWeek = current.get(Calendar.DAY_OF_WEEK)
                // repeatDate is a ";" list of integers, mapped with x % 7 + 1 onto
                // Calendar.DAY_OF_WEEK (1 is Sunday). Example: 3 maps to 4, Wednesday; 0 and 7
                // both map to Sunday. A non-numeric entry makes toInt throw.
                val matchWeek = it.repeatDate?.split(";")
                    ?.map { x -> x.trim().toInt() }
                    ?.find { x -> (x % 7 + 1) == curWeek }
                LogUtils.d(
                    TAG, "processTempQRCode curWeek:$curWeek" +
                            " repeatDate:${it.repeatDate}" +
                            " matchWeek:$matchWeek"
                )

                matchWeek != null && curTimeMillis in it.startTime..it.endTime
            }
            else -> false
        }

        // An empty relay list fails before the time check, with no log entry.
        val relays = it.relayList.joinToString(";") // 获取触发继电器
        if (relays.isEmpty()) {
            return RESULT_FAIL
        }

        // buildUnitRoom is formatted "%02d%02d%04d". Example: building "3", unit "2", room "512"
        // gives "03020512".
        if (!isTimeValid) {
            LogUtils.d(
                TAG, "processTempQRCode: time not allowed, repeatMode=${it.repeatMode}"
            )

            //记录离线日志
            val unlockLog = SysUnlockLog.UnlockLog(
                it.fullName,
                "",//用户组，二维码这里没有，先置空
                3,
                SysUnlockLog.UNLOCK_TYPE_TEMPORARY_KEY,
                "",
                -1,
                relays,
                DateUtils.getTimeInMillisWithDST(),
                "",
                it.buildingName,
                it.unitName,
                it.roomName,
                "${it.userId}",
                String.format(
                    Locale.US,
                    "%02d%02d%04d",
                    it.buildingName?.toIntOrNull(),
                    it.unitName?.toIntOrNull(),
                    it.roomName?.toIntOrNull()
                )
            )
            // Failures and successes alike go both to the regular log (with false) and to the
            // offline lock log.
            SysUnlockLog.addUnlockLog(unlockLog, false)
            SysUnlockLog.addOfflineLockLog(unlockLog)
            return RESULT_FAIL
        }
        if (!PersonHelper.checkUnlockTime("${it.userId}")) {
            return RESULT_FAIL
        }
        //判断禁用
        val checkRelays = SysAccess.checkRelayStatus(
            RelayResult(
                relays,
                null,
                null
            )
        )
        LogUtils.d(TAG, "processTempQRCode   checkRelays   $checkRelays")
        if (checkRelays?.relays.isNullOrEmpty() && checkRelays?.electricLockList.isNullOrEmpty()) {
            return RESULT_ALL_DISABLE
        }
        // A use is subtracted only for one-off codes, and only after every check has passed.
        if (it.repeatMode == AccessGroupItem.REPEAT_NEVER) {
            CommonMqttManager.subNumByTempQrCode(it)
        }
        PersonHelper.refreshUnlockTime("${it.userId}")
        SysAccess.unlockSoundOnce(toUnlockRelaysArr(checkRelays?.relays ?: ""), false)

        //记录离线日志
        val unlockLog = SysUnlockLog.UnlockLog(
            it.fullName,
            "",//用户组，二维码这里没有，先置空
            3,
            SysUnlockLog.UNLOCK_TYPE_TEMPORARY_KEY,
            "",
            0,
            checkRelays?.relays ?: "",
            DateUtils.getTimeInMillisWithDST(),
            "",
            it.buildingName,
            it.unitName,
            it.roomName,
            "${it.userId}",
            String.format(
                Locale.US,
                "%02d%02d%04d",
                it.buildingName?.toIntOrNull(),
                it.unitName?.toIntOrNull(),
                it.roomName?.toIntOrNull()
            )

        )
        SysUnlockLog.addUnlockLog(unlockLog, false)
        SysUnlockLog.addOfflineLockLog(unlockLog)
        return RESULT_SUCCESS
    }


    /**
     * The argument is the user id recovered from a verified QR code. It follows the same rights,
     * time and status checks as the PIN path. Successes and failures are both added to the offline
     * lock log as well.
     */
    private fun processUserQRCode(user: String): Int {
        Log.e("tester", "processUserQRCode: $user")
        if (user.isEmpty()) {
            return RESULT_FAIL
        }
        val item = PersonHelper.findUserByUserId(user, false)
        if (item != null) {
            val canOpenRelays = PersonHelper.canOpenRelays(item)
            // A user with no relays or locks is treated like an unknown user: a failure log and
            // RESULT_FAIL.
            if (canOpenRelays?.relays?.isNotEmpty() == true || canOpenRelays?.electricLockList?.isEmpty() == false) {
                if (!PersonHelper.checkUnlockTime(item.userId)) {
                    return RESULT_FAIL
                }

                val checkRelays = SysAccess.checkRelayStatus(canOpenRelays)
                LogUtils.d(TAG, "processUserQRCode   checkRelays   $checkRelays")
                if (checkRelays?.relays.isNullOrEmpty() && checkRelays?.electricLockList.isNullOrEmpty()) {
                    return RESULT_ALL_DISABLE
                }
                PersonHelper.refreshUnlockTime(item.userId)
                SysAccess.unlockSoundOnce(
                    toUnlockRelaysArr(checkRelays?.relays ?: ""),
                    false, true, checkRelays?.electricLockList
                )
                val unlockLog = SysUnlockLog.UnlockLog(
                    item.name,
                    GroupHelper.getGroupNameById(item.group),
                    item.type,
                    SysUnlockLog.UNLOCK_TYPE_QR,
                    "",
                    0,
                    checkRelays?.relays ?: "",
                    DateUtils.getTimeInMillisWithDST(),
                    "",
                    item.building,
                    item.unit,
                    item.room,
                    item.userId,
                    item.getBuildUnitRoom(),
                    SysAccess.getRelayLockStr(checkRelays?.electricLockList, true),
                    checkRelays?.electricLockList
                )
                SysUnlockLog.addUnlockLog(unlockLog, false)
                SysUnlockLog.addOfflineLockLog(unlockLog)
                elevatorByPerson(item)
                return RESULT_SUCCESS
            }
        }

        LogUtils.d(TAG, "processPinCode cloud null")
        //记录离线开锁
        val unlockLog = SysUnlockLog.UnlockLog(
            "",
            "",
            -1,
            SysUnlockLog.UNLOCK_TYPE_QR,
            "",
            -1,
            "0",
            DateUtils.getTimeInMillisWithDST()
        )
        SysUnlockLog.addUnlockLog(unlockLog, false)
        SysUnlockLog.addOfflineLockLog(unlockLog)
        return RESULT_FAIL
    }

    /**
     * The text is split on "=" and exactly two parts are required. Example: "pincode=123123" gives
     * "123123"; a pin containing another "=" yields "" and fails.
     */
    private fun processQRPinCode(data: String): Int {
        // pincode=123123
        // pincode=SXG673D
        val pinCode = data.split("=").takeIf { it.size == 2 }?.get(1) ?: ""

        if (pinCode.isEmpty()) {
            return RESULT_FAIL
        }
        val item = PersonHelper.findUserByPinCode(pinCode, false)
        if (item != null) {
            val canOpenRelays = PersonHelper.canOpenRelays(item)
            if (canOpenRelays?.relays?.isNotEmpty() == true || canOpenRelays?.electricLockList?.isEmpty() == false) {
                if (!PersonHelper.checkUnlockTime(item.userId)) {
                    return RESULT_FAIL
                }
                val checkRelays = SysAccess.checkRelayStatus(canOpenRelays)
                LogUtils.d(TAG, "processQRPinCode 云 checkRelays   $checkRelays")
                if (checkRelays?.relays.isNullOrEmpty() && checkRelays?.electricLockList.isNullOrEmpty()) {
                    return RESULT_ALL_DISABLE
                }
                PersonHelper.refreshUnlockTime(item.userId)
                SysAccess.unlockSoundOnce(
                    toUnlockRelaysArr(checkRelays?.relays ?: ""),
                    false, true, checkRelays?.electricLockList
                )
                val pinCodeUnlockLog = SysUnlockLog.UnlockLog(
                    item.name,
                    GroupHelper.getGroupNameById(item.group),
                    item.type,
                    SysUnlockLog.UNLOCK_TYPE_QR,
                    "",
                    0,
                    checkRelays?.relays ?: "",
                    DateUtils.getTimeInMillisWithDST(),
                    "",
                    item.building,
                    item.unit,
                    item.room,
                    item.userId,
                    item.getBuildUnitRoom(),
                    SysAccess.getRelayLockStr(checkRelays?.electricLockList, true),
                    checkRelays?.electricLockList
                )
                SysUnlockLog.addUnlockLog(pinCodeUnlockLog)
                // The offline log is added only when there is no network or MQTT is disconnected.
                // The user-QR path, by contrast, always adds it.
                if (!SysNet.hasNet() || !CloudHelper.mqttIsConnected()) {
                    LogUtil.d(TAG, "pincode addOfflineLockLog")
                    SysUnlockLog.addOfflineLockLog(pinCodeUnlockLog)
                }
                elevatorByPerson(item)
                return RESULT_SUCCESS
            }
        }

        LogUtils.d(TAG, "processPinCode cloud null")
        val qrUnlockLog = SysUnlockLog.UnlockLog(
            "",
            "",
            -1,
            SysUnlockLog.UNLOCK_TYPE_QR,
            "",
            -1,
            "0",
            DateUtils.getTimeInMillisWithDST()
        )
        // The failure is logged online only, with no offline entry.
        SysUnlockLog.addUnlockLog(qrUnlockLog)
        return RESULT_FAIL
    }

    /**
     * Converts a ";"-separated relay list into a per-relay "1"/"0" flag array
     */
    fun toUnlockRelaysArr(relaysStr: String): Array<String> {
        // The three slots start as "0". Each visible relay index i becomes "1" when the normalized
        // list contains it. Example: "0;2" with three visible relays gives ["1","0","1"]. Slots at
        // or beyond the visible count stay "0".
        val arrays = arrayOf("0", "0", "0")
        val relaySet = SysAccess.normalizeRelayList(relaysStr).split(";").toSet()
        val max = SysAccess.getVisibleRelayCount()
        for (i in 0 until max) {
            arrays[i] = if (relaySet.contains(i.toString())) "1" else "0"
        }
        return arrays
    }

    /**
     * Converts a per-relay "1"/"0" flag array back into a ";"-separated relay list
     */
    fun fromUnlockRelaysArr(relaysArr: Array<String>): String {
        // Inverse of toUnlockRelaysArr: the indexes holding "1" are joined with ";". Example:
        // ["1","0","1"] gives "0;2", and an array with no "1" gives "".
        val result = mutableListOf<String>()
        for (i in relaysArr.indices) {
            if (relaysArr[i] == "1") {
                result.add(i.toString())
            }
        }
        return result.joinToString(";")
    }

    /**
     * Public codes pass -1 for floor and room. In wall mode (panel.mode 1), building and unit are
     * passed as 0.
     */
    private fun elevatorByPublic() {
        if (sys.panel.mode == 1) {
            SysAccess.elevWall(0, 0, -1, -1)
        } else {
            SysAccess.elev(-1, -1)
        }
    }

    /**
     * @param id Room code: building * 1000000 + unit * 10000 + floor * 100 + room
     */
    fun elevatorByPerson(id: Int) {
        // Integer division and modulo split the code. Example: 3020512 gives building 3, unit 2,
        // floor 5, room 12. Outside mode 1 only floor and room reach SysAccess.elev.
        val b = id / 1000000
        val u = id / 10000 % 100
        val f = id / 100 % 100
        val r = id % 100
        if (sys.panel.mode == 1) {
            SysAccess.elevWall(b, u, f, r)
        } else {
            SysAccess.elev(f, r)
        }
    }

    /**
     * Modes 0 and 2 take building and unit from the device's talk settings, and floor and room
     * from the user. Mode 1 takes all four from the user. Other modes keep zeros, and only floor
     * and room are used outside mode 1.
     */
    fun elevatorByPerson(user: PersonItem) {
        var b = 0
        var u = 0
        var f = 0
        var r = 0
        if (sys.panel.mode == 0 || sys.panel.mode == 2) {
            b = sys.talk.building
            u = sys.talk.unit
            f = user.getFloor()
            r = user.getFamily()
        } else if (sys.panel.mode == 1) {
            b = user.getBuild()
            u = user.getUnit()
            f = user.getFloor()
            r = user.getFamily()
        }
        if (sys.panel.mode == 1) {
            SysAccess.elevWall(b, u, f, r)
        } else {
            SysAccess.elev(f, r)
        }
    }

    /**
     * Coordinates are chosen as in elevatorByPerson(PersonItem), but here building and unit are
     * also used outside mode 1: they go to SysAccess.logger with the card and to the security call
     * when security is enabled.
     */
    private fun elevatorCMSSecurityByPerson(user: PersonItem, card: String) {
        var b = 0
        var u = 0
        var f = 0
        var r = 0
        if (sys.panel.mode == 0 || sys.panel.mode == 2) {
            b = sys.talk.building
            u = sys.talk.unit
            f = user.getFloor()
            r = user.getFamily()
        } else if (sys.panel.mode == 1) {
            b = user.getBuild()
            u = user.getUnit()
            f = user.getFloor()
            r = user.getFamily()
        }
        if (sys.panel.mode == 1) {
            SysAccess.elevWall(b, u, f, r)
        } else {
            SysAccess.elev(f, r)
        }
        SysAccess.logger(b, u, f, r, card, 1)
        if (SysAccess.security.enable != 0) {
            SysAccess.security(b, u, f, r, card)
        }
    }

    /**
     * When free-access relays are configured, it shows success and triggers them, returning true.
     * There is no relay-status check, no log and no elevator call. Returns false when no relays
     * are configured.
     */
    fun processFreeAccess(): Boolean {
        LogUtils.d(TAG, "processFreeAccess: ")
        val relays = AccessGroupHelper.getFreeAccessRelays()
        if (!TextUtils.isEmpty(relays)) {
            if (Constants.isTouch) {
                PortUnlockResultActivity.startUnlockResult(SysTalk.mContext, true)
            } else {
                UnlockActivity.startUnlockResult(SysTalk.mContext, true)
            }
            SysAccess.unlockSoundOnce(toUnlockRelaysArr(relays), false, false, null)
            return true
        }
        return false
    }

    /**
     * Hands the read to NfcProcessTask under the "processCard" throttle key and 1500 ms window,
     * the same key card reads use.
     */
    fun processNFC(code: Int, data: String, random: String) {
        LogUtils.d(TAG, "processNFC: $code, $data, $random")
        DebounceThrottleUtils.throttleFirst(
            "processCard", // Redundant protection with custom key
            1500L, // Adjust time interval
            CoroutineScope(Dispatchers.Main),
            NfcProcessTask(code, data, random)
        )
    }


    /**
     * Fields are separated by "#". Part 1 holds fixed-width digits: 3 for building, 2 for unit, 4
     * for room. Each is parsed to an int to drop leading zeros, so "003020512" gives "3", "2",
     * "512". A parse failure keeps the fields already set and leaves the rest "". Parts 2 and 3
     * are optional.
     */
    private fun parseNFCResult(decryptedData: String): NFCResult {
        val parts = decryptedData.split("#")
        var building = ""
        var unit = ""
        var room = ""
        try {
            val it = parts[1]
            building = it.substring(0, 3).toInt().toString()
            unit = it.substring(3, 5).toInt().toString()
            room = it.substring(5, 9).toInt().toString()
        } catch (e: Exception) {
        }
        return NFCResult(
            building,
            unit,
            room,
            if (parts.size > 2) parts[2] else "",
            if (parts.size > 3) parts[3] else ""
        )
    }

    /**
     * Checks in order: the first three characters of the random value, then building, unit and
     * room as exact strings, then the NFC card number without regard to case. Because parsing
     * drops leading zeros, the user's stored fields match only when written the same way.
     */
    fun checkNFCResult(
        decryptedData: String, random: String, user: PersonItem
    ): Boolean {
        if (decryptedData.isEmpty()) return false
        val nfcResult = parseNFCResult(decryptedData)

        // 验证随机数
        if (nfcResult.Random.take(3) != random.take(3)) {
            LogUtils.d(TAG, "随机数验证失败")
            return false
        }

        // 验证楼栋单元房号
        if (user.building != nfcResult.building || user.unit != nfcResult.unit || user.room != nfcResult.room) {
            LogUtils.d(TAG, "楼栋单元房号不匹配")
            return false
        }

        // 验证NFC卡号
        if (!user.nfcCardNum.equals(nfcResult.NFCCard, true)) {
            LogUtils.d(TAG, "NFC卡号不匹配")
            return false
        }

        return true
    }


    /**
     * A failed time check shows the failure screen and returns false. Then relay 0 alone is
     * checked, the result screen is shown, relay 0 is triggered and a BLE log is written with user
     * type 1. Finally the elevator is called.
     */
    fun processBle(building: Int, unit: Int, room: Int, userid: String): Boolean {
        if (!PersonHelper.checkUnlockTime(userid)) {
            if (!Constants.isTouch) {
                UnlockActivity.startUnlockResult(SysTalk.mContext, false)
            } else {
                PortUnlockResultActivity.startUnlockResult(SysTalk.mContext, false)
            }

            return false
        }

        //判断禁用
        val checkRelays = SysAccess.checkRelayStatus(
            RelayResult(
                "0",
                null,
                null
            )
        )
        LogUtils.d(TAG, "processBle   checkRelays   $checkRelays")
        // When relay 0 is disabled, this returns false without showing any result screen, unlike
        // the time-check failure.
        if (checkRelays?.relays.isNullOrEmpty() && checkRelays?.electricLockList.isNullOrEmpty()) {
            return false
        }
        PersonHelper.refreshUnlockTime(userid)
        if (!Constants.isTouch) {
            UnlockActivity.startUnlockResult(SysTalk.mContext, true)

        } else {
            PortUnlockResultActivity.startUnlockResult(SysTalk.mContext, true)
        }
        SysAccess.unlockSoundOnce(toUnlockRelaysArr("0"), false, true, null)
        val buildingUnitRoom = utils.getBuildingUnitRoom(
            building, unit, room
        )
        val bleLocklog = SysUnlockLog.UnlockLog(
            "",
            "",
            1,
            SysUnlockLog.UNLOCK_TYPE_BLE,
            "",
            0,
            "0",
            DateUtils.getTimeInMillisWithDST(),
            "",
            building.toString(),
            unit.toString(),
            room.toString(),
            null,
            buildingUnitRoom
        )
        SysUnlockLog.addUnlockLog(bleLocklog)
        // The string from utils.getBuildingUnitRoom is parsed as an Int and decoded with the
        // building * 1000000 room-code layout, so it must contain only digits.
        elevatorByPerson(buildingUnitRoom.toInt())
        return true
    }


}
