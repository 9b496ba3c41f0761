/*
 * Drives the screen state and record-keeping of one intercom call. TalkHelper reports the call's
 * progress through the ITalkCallback methods: outgoing start, calling, ringing and talking, plus
 * the ends of ringing and talking. Ringing and talking take camera snapshots, and their paths are
 * kept in a shared map keyed by ring index or "talk". mCallLogTmpList holds CallLogInfo entries
 * whose running phase and timestamps this class reads and stamps. When a call ends, showResult
 * turns a result code into a message and a delay, closes each open phase, and calls end(). end()
 * stops the timer, saves one local call log, reports that log over MQTT (uploading the snapshot
 * first when its file exists) and calls finish(). Unlock broadcasts are matched against the same
 * entries to complete the unlock record, call the elevator for a room number and, if enabled, hang
 * up after a delay.
 */
package com.ixdavo.panel.talk

import android.content.Intent
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.ixdavo.MyApplication
import com.ixdavo.base.BaseViewModel
import com.ixdavo.base.utils.FileUtil
import com.ixdavo.base.utils.LogUtil
import com.ixdavo.cloud.entity.DeviceCallLogEntity
import com.ixdavo.cloud.entity.MqttConf
import com.ixdavo.cloud.mqtt.CommonMqttManager
import com.ixdavo.cloud.network.base.ApiResultCallback
import com.ixdavo.cloud.network.base.AppException
import com.ixdavo.cloud.network.entity.response.ImageUploadResponse
import com.ixdavo.cloud.network.httpRequestCoroutine
import com.ixdavo.control4.SysControl4Util
import com.ixdavo.misc.CMSLoggerHelper
import com.ixdavo.misc.SysAccess
import com.ixdavo.misc.SysCallLog
import com.ixdavo.misc.SysCallLog.CallLogInfo
import com.ixdavo.misc.SysHttpEvent
import com.ixdavo.misc.SysUnlockLog
import com.ixdavo.misc.cloud.CloudHelper
import com.ixdavo.panel.R
import com.ixdavo.talkhelper.ForwardItem
import com.ixdavo.talkhelper.ITalkCallback
import com.ixdavo.talkhelper.ITalkHelper
import com.ixdavo.talkhelper.TalkHelper
import com.ixdavo.utils.CameraSnapshotUtil
import com.ixdavo.v700.Constants
import com.ixdavo.v700.DateUtils
import com.ixdavo.v700.LogUtils
import com.ixdavo.v700.Model
import com.ixdavo.v700.TFCardManager
import com.ixdavo.v700.sys
import com.ixdavo.v700.utils
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Open base class: startTalk, answer and the query and display callbacks are empty here, and
 * mTalkVMType decides which fallback unlock type addUnlockLog uses.
 */
open class TalkViewModel : BaseViewModel(), ITalkCallback {
    /**
     * 当前sip通话状态
     */
    val SIP_NO_TALKING = -1
    /**
     * SIP_NO_TALKING, SIP_1_TALKING and SIP_2_TALKING share the -1, 0 and 1 codes that
     * isSipTalking returns.
     */
    var SIP_1_TALKING = 0
        private set
    val SIP_2_TALKING = 1
    var currentTime = 0L
    /**
     * Handle of the running countDown loop; countDown cancels it before starting another one.
     */
    var mCountDownJob: Job? = null
    /**
     * Loop guard read on every countDown pass; end() clears it, so the timer stops after its
     * current one-second delay.
     */
    var mCountDowning = false
    /**
     * Set from onCallOutStart; here it is only written to the debug log.
     */
    private var mIsCallTogether = false
    var mTalkSnapshotPath: String? = null

    //通话计时
    var mTalkTime = 0
    /**
     * Shared helper; back() calls its handUp to end the call from this side.
     */
    val mTalkHelper: ITalkHelper = TalkHelper

    override fun onLooping() {
        LogUtils.debug(TAG, "onLooping")
    }

    /**
     * Per-callee entries of the current call. The first RUNNING_TALK entry wins wherever a match
     * is needed. Index 0 is read as the group's representative in saveLocalCallLog2 and
     * getShowName, so its order matters.
     */
    var mCallLogTmpList: ArrayList<CallLogInfo> = ArrayList()
    /**
     * Empty here, as is answer; overriding classes start and answer the call.
     */
    open fun startTalk() {
    }

    open fun answer() {
    }

    //显示名称
    var showNameValue: MutableLiveData<String> = MutableLiveData()

    //通话时间/呼叫结果
    var showTimeValue: MutableLiveData<String> = MutableLiveData()

    //振铃
    var ringingValue: MutableLiveData<Boolean> = MutableLiveData()

    //呼叫失败 接听失败处理
    var callFailedValue: MutableLiveData<Boolean> = MutableLiveData()
    /**
     * end() posts true here only when callNoAnswer is requested; callFailedValue is posted instead
     * when the end message equals the call-failed string. Nothing in this class resets either
     * value.
     */
    var callNoAnswerValue: MutableLiveData<Boolean> = MutableLiveData()

    /**
     * Cancels any earlier timer, then on the IO dispatcher posts mm:ss once a second until
     * mTalkTime reaches timeout or mCountDowning is cleared. mTalkTime is never reset here, so a
     * restart resumes from the current count. Example: timeout 3 starting from 0 posts 00:00,
     * 00:01 and 00:02, then stops with mTalkTime at 3; timeout 0 posts nothing.
     */
    fun countDown(timeout: Int) {
        mCountDownJob?.cancel()
        mCountDowning = true
        mCountDownJob = viewModelScope.launch(Dispatchers.IO) {
            LogUtils.debug(TAG, "countDown0 $timeout")
            while (mCountDowning) {
                LogUtils.debug(TAG, "countDown $mTalkTime", LogUtils.OPEN_LOG_DEV)
                if (mTalkTime < timeout) {
                    setTime()
                    delay(1000)
                    // The counter moves only after the delay, so the string posted for second n
                    // shows n.
                    mTalkTime++
                } else {
                    LogUtils.debug(TAG, "countDown1")
                    break
                }
            }
        }
    }

    /**
     * Formats whole minutes and seconds, with minutes not wrapped into hours: 125 gives "02:05"
     * and 3700 gives "61:40". Locale.US keeps the digits ASCII, and postValue is used because
     * countDown calls this from an IO coroutine.
     */
    private fun setTime(): String {
        val time = String.format(
            java.util.Locale.US, "%02d:%02d", mTalkTime / 60, (mTalkTime % 60)
        )
        showTimeValue.postValue(time)
        return time
    }

    /**
     * Handles two actions; a null intent or any other action falls through the when and does
     * nothing.
     */
    fun handleBroadcastReceiver(intent: Intent?) {
        when (intent?.action) {
            "action_unlock_event" -> {
                val unlockLog =
                    intent.getSerializableExtra("action_key_unlock_result")
                // Only an UnlockLog whose unlock_type is intercom is recorded; other payloads are
                // dropped without a log entry.
                if (unlockLog is SysUnlockLog.UnlockLog) {
                    //准确，则更新并添加记录，否则不更新
                    if (unlockLog.unlock_type == SysUnlockLog.UNLOCK_TYPE_INTERCOM) {
                        val list = intent.getSerializableExtra(
                            "action_key_unlock_result_lock_item_list"
                        )
                        // When the lock-item extra is absent, the record keeps whatever lockList
                        // it arrived with.
                        list?.let {
                            LogUtil.d(TAG, "list$it")
                            // The extra is cast without a check, so it must hold a list of
                            // LockItem.
                            unlockLog.lockList=it as java.util.ArrayList<SysAccess.LockItem>
                            LogUtil.d(TAG, "lockList${unlockLog.lockList}")
                            LogUtil.d(TAG, "lockList${unlockLog.lockList.size}")
                        }
                        // The record is resolved and saved synchronously from mCallLogTmpList
                        // before processUnlockHangUp schedules any hang-up.
                        addUnlockLog(unlockLog)
                        //开锁一条信息，如果可挂机则挂机
                        processUnlockHangUp()
                    }
                }
            }

            "action_talk_stop_event" -> {//结束
                // Same hang-up path as the post-unlock timer.
                back()
            }
        }
    }

    /**
     * 保存开锁记录
     */
    fun addUnlockLog(unlockLog: SysUnlockLog.UnlockLog) {
        // Completes the record from the best-matching call entry and then saves it through
        // SysUnlockLog. Matches are tried in this order: a talking entry; an exact number match;
        // an entry with an IP-style number that ends the unlock number; an entry whose host equals
        // the unlock number. Defaults fill any gaps left after that.
        LogUtils.d(
            TAG,
            "handleBroadcastReceiver  : ACTION_UNLOCK_EVENT name  ${unlockLog.name} number ${unlockLog.number}"
        )

        // host and ip start as the unlock number, so elev and the logger still get a value when no
        // entry matches.
        var host: String = unlockLog.number ?: ""
        var ip = unlockLog.number ?: ""
        var buildUnitRoom: String = ""
        // -1 means no call type was found; the type mapping below then falls back on mTalkVMType.
        var callType = -1
        //通话获取地址
        mCallLogTmpList.firstOrNull {
            // A talking entry takes priority and overwrites both the record's name and its number.
            it.running == CallLogInfo.RUNNING_TALK
        }?.run {
            unlockLog.name = name
            unlockLog.number = number
            host = this.host
            ip = this.ip
            buildUnitRoom = this.buildUnitRoom
            callType = this.type
        } ?: run {
            // With no number there is nothing to match, so only the building-unit-room and ringing
            // fallbacks further down can fill the record.
            if (!TextUtils.isEmpty(unlockLog.number)) {
                //存在对方号码，按对方号码匹配
                mCallLogTmpList.firstOrNull {
                    // An exact number match keeps the record's own number and copies the name,
                    // host, ip, room and type.
                    it.number == unlockLog.number
                }?.run {
                    unlockLog.name = name
                    host = this.host
                    ip = this.ip
                    buildUnitRoom = this.buildUnitRoom
                    callType = this.type
                } ?: mCallLogTmpList.firstOrNull {
                    //IP呼叫->根据IP判断
                    (utils.isCorrectIp(it.number) && (unlockLog.number ?: "").endsWith(it.number))
                }?.run {
                    // Reached when an entry's number passes isCorrectIp and the unlock number ends
                    // with it; the entry's number then replaces the record's longer one.
                    unlockLog.name = name
                    unlockLog.number = number
                    host = this.host
                    ip = this.ip
                    buildUnitRoom = this.buildUnitRoom
                    callType = this.type
                } ?: mCallLogTmpList.firstOrNull {
                    //根据Host判断
                    (unlockLog.number) == it.host
                }?.run {
                    // Last match attempt: the unlock number equals the entry's host.
                    unlockLog.name = name
                    unlockLog.number = number
                    host = this.host
                    ip = this.ip
                    buildUnitRoom = this.buildUnitRoom
                    callType = this.type
                }

                // For numbers 10001 to 10005 with no name, the name becomes the concierge string
                // plus "0" and the last digit, and the type becomes concierge. For example, 10003
                // gives concierge_s + "03".
                if (TextUtils.isEmpty(unlockLog.name)) {
                    for (idx in 10001..10005) {
                        if (TextUtils.equals(unlockLog.number, idx.toString())) {
                            unlockLog.name =
                                MyApplication.getInstance()
                                    .getString(R.string.concierge_s) + "0" + idx % 10
                            callType = CallLogInfo.LOG_TYPE_CONCIERGE
                        }
                    }
                }
                // If the record is still unnamed, it takes the default room string. The type
                // becomes concierge on a center-type model, or room when the number passes
                // isBuildingUnitRoom; otherwise it stays as found.
                if (TextUtils.isEmpty(unlockLog.name)) {
                    unlockLog.name = utils.getDefRoomStr(unlockLog.number)
                    if (mTalkVMType == TYPE_CENTER) {
                        callType = CallLogInfo.LOG_TYPE_CONCIERGE
                    } else {
                        if (utils.isBuildingUnitRoom(unlockLog.number)) {
                            callType = CallLogInfo.LOG_TYPE_ROOM
                        }
                    }
                }
            }
        }
        //联动控制
        elev(host)
        // The elevator call above uses the resolved host, so a matched entry's host drives elev
        // rather than the raw unlock number.
        CMSLoggerHelper.logger(2, host, ip)
        // All four concierge call types map to the manager unlock type, and landline and room map
        // directly. Anything else, including -1, falls back on mTalkVMType: room gives indoor,
        // center gives manager, and any other value gives intercom.
        val type = when {
            callType == CallLogInfo.LOG_TYPE_CONCIERGE
                    || callType == CallLogInfo.LOG_TYPE_IP_CONCIERGE
                    || callType == CallLogInfo.LOG_TYPE_SIP_CONCIERGE
                    || callType == CallLogInfo.LOG_TYPE_SIP_APP_CONCIERGE -> SysUnlockLog.UNLOCK_TYPE_MANAGER

            callType == CallLogInfo.LOG_TYPE_SIP_LANDLINE -> SysUnlockLog.UNLOCK_TYPE_LANDING_PHONE
            callType == CallLogInfo.LOG_TYPE_ROOM -> SysUnlockLog.UNLOCK_TYPE_INDOOR
            else -> {
                when (mTalkVMType) {
                    TYPE_ROOM -> SysUnlockLog.UNLOCK_TYPE_INDOOR
                    TYPE_CENTER -> SysUnlockLog.UNLOCK_TYPE_MANAGER
                    else -> SysUnlockLog.UNLOCK_TYPE_INTERCOM
                }
            }
        }
        // Only landline unlocks change user_type, setting it to 1; other types leave it untouched.
        if (type == SysUnlockLog.UNLOCK_TYPE_LANDING_PHONE) {
            unlockLog.user_type = 1
        }
        unlockLog.unlock_type = type
        // When no entry supplied a building-unit-room, the unlock number is tried first and then
        // the host; otherwise unlock_user stays empty.
        if (buildUnitRoom.isEmpty()) {
            buildUnitRoom = if (utils.isBuildingUnitRoom(unlockLog.number)) {
                unlockLog.number
            } else if (utils.isBuildingUnitRoom(host)) {
                host
            } else {
                ""
            }
        }
        unlockLog.unlock_user = buildUnitRoom
        // This runs after the type is fixed, so a ringing entry supplies only the name and number,
        // not the type or room.
        if (TextUtils.isEmpty(unlockLog.name) && TextUtils.isEmpty(unlockLog.number)) {
            //如果没有获取到描述或号码，但是存在振铃中的列表，则使用振铃中。
            mCallLogTmpList.firstOrNull {
                it.running == CallLogInfo.RUNNING_RINGING
            }?.run {
                unlockLog.name = name
                unlockLog.number = number
            }
        }
        LogUtils.d(
            TAG,
            "handleBroadcastReceiver  : ACTION_UNLOCK_EVENT2 name  ${unlockLog.name} number ${unlockLog.number} buildUnitRoom $buildUnitRoom"
        )
        //写入日志
        SysUnlockLog.addUnlockLog(unlockLog)
    }

    /**
     * Does nothing unless hangUpAfterUnlock is enabled. Otherwise it waits interval seconds, or
     * 500 ms when interval is zero or negative, then hangs up; an interval of 3 waits 3000 ms.
     */
    private fun processUnlockHangUp() {
        if (!sys.hangUpAfterUnlock.isEnable) {
            return
        }
        LogUtils.i(TAG, "processUnlockHangUp ${sys.hangUpAfterUnlock.interval}")
        // Launched in viewModelScope, so a pending hang-up is dropped if the view model is cleared
        // first.
        viewModelScope.launch {
            sys.hangUpAfterUnlock.let {
                delay(
                    if (it.interval > 0) {
                        it.interval * 1000L
                    } else {
                        500
                    }
                )
            }
            back()
        }
    }

    //按房号呼梯
    fun elev(host: String?) {
        // Only all-digit hosts shorter than 12 characters and above 1000000 call the elevator. The
        // digits split from the right into room, floor and unit (two digits each), with the rest
        // as building. For example, 12030405 gives building 12, unit 3, floor 4 and room 5.
        var host = host ?: ""
        LogUtils.d(TAG, "elev  : host    $host  ")
        if (host.isNotEmpty() && "[0-9]*".toRegex().matches(host) && host.length < 12) {
            val num = host.toLong()
            if (num > 1000000) {
                val building = (num / 1000000).toInt()
                val unit = (num / 10000 % 100).toInt()
                val floor = (num / 100 % 100).toInt()
                val room = (num % 100).toInt()
                // Panel mode 1 sends all four parts through elevWall; any other mode sends only
                // the floor and room.
                if (sys.panel.mode == 1) {
                    SysAccess.elevWall(building, unit, floor, room)
                } else {
                    SysAccess.elev(floor, room)
                }
                LogUtils.d(TAG, "elev   ")
            }
        }
    }

    fun back() {
        //主动挂机
        mTalkHelper.handUp()
    }

    //delay 延时退出当前界面
    fun end(msg: String = "", delay: Long = 2000, callNoAnswer: Boolean = false) {
        // Runs on the IO dispatcher: it stops the timer, saves the call log, clears ringing, and
        // posts the message and the failure or no-answer flag. The message then stays posted for
        // delay ms before finish() runs and the current state is set to 1.
        viewModelScope.launch(Dispatchers.IO) {
            mCountDowning = false
            saveLocalCallLog2()
            ringingValue.postValue(false)
            if (msg.isNotEmpty()) {
                showTimeValue.postValue(msg)
            }
            // No-answer is signalled when requested; otherwise the failure flag is raised when the
            // message equals the call-failed string.
            if (callNoAnswer) {
                callNoAnswerValue.postValue(true)
            } else if (msg == getString(R.string.call_failed)) {
                callFailedValue.postValue(true)
            }
            kotlinx.coroutines.delay(delay)
            finish()
            SysControl4Util.setCurrentState(1)
        }
    }

    /**
     * Replaced by onCallOutStart. When no call was answered, its url, cloudAppUrls and
     * cloudPhoneUrls are matched against ringing entries.
     */
    private var mForwardList = ArrayList<ForwardItem>()
    /**
     * Saves at most one log per call: the first talking entry or, failing that, the first ringing
     * entry that matches a forward item. Nothing is saved or reported when neither exists. The
     * same entry is then used for the snapshot copy, the snapshot cleanup and the cloud report.
     */
    private fun saveLocalCallLog2() {
        LogUtils.debug(TAG, "mIsCallTogether:${mIsCallTogether}")
        LogUtils.debug(TAG, "mForwardList:${mForwardList}")
        var findTalkLog =
            mCallLogTmpList.firstOrNull { it.running == CallLogInfo.RUNNING_TALK }
        //呼叫组
        val isRingGroup = mForwardList.size > 1 || (mForwardList.size == 1 && (mForwardList[0]).hasCloudAPPorPhone())
        // A ring group means more than one forward item, or one item with a cloud app or phone;
        // callSipAPP is true when any entry was an app call. Both decide the group naming and the
        // room reported to the cloud.
        val callSipAPP = mCallLogTmpList.any { it.type == CallLogInfo.LOG_TYPE_SIP_APP }
        //如果没有通话接通记录，则取响铃时第一条记录
        var findRingFirstLog = if (findTalkLog == null) {
            // firstNotNullOfOrNull walks the forward items in order and returns, for the first
            // item that has one, its first matching ringing entry; forward-list order therefore
            // outranks entry order.
            mForwardList.firstNotNullOfOrNull {
                for (callLogInfo in mCallLogTmpList) {
                    LogUtils.debug(TAG, "find  :${callLogInfo}")
                    LogUtils.debug(TAG, "find  :${it}")
                    LogUtils.debug(TAG, "find  :${it.url}")
                    LogUtils.debug(TAG, "find  :sip:${callLogInfo.host}@${callLogInfo.ip}:5060")
                    val find = if (callLogInfo.running == CallLogInfo.RUNNING_RINGING) {
                        // Room and concierge entries need the exact sip:host@ip:5060 URL, and IP
                        // types need sip:ip. Plain SIP types accept a sip:host@ip prefix. App and
                        // landline types accept sip:host@ip either as the url or contained in the
                        // cloud app or phone URLs.
                        when (callLogInfo.type) {
                            CallLogInfo.LOG_TYPE_ROOM, CallLogInfo.LOG_TYPE_CONCIERGE ->
                                it.url == "sip:${callLogInfo.host}@${callLogInfo.ip}:5060"

                            CallLogInfo.LOG_TYPE_IP, CallLogInfo.LOG_TYPE_IP_CONCIERGE ->
                                it.url == "sip:${callLogInfo.ip}"

                            CallLogInfo.LOG_TYPE_SIP, CallLogInfo.LOG_TYPE_SIP_CONCIERGE ->
                                it.url.startsWith("sip:${callLogInfo.host}@${callLogInfo.ip}")

                            CallLogInfo.LOG_TYPE_SIP_APP, CallLogInfo.LOG_TYPE_SIP_APP_CONCIERGE ->
                                (it.url == "sip:${callLogInfo.host}@${callLogInfo.ip}"
                                        || (it.cloudAppUrls != null && it.cloudAppUrls!!.contains("sip:${callLogInfo.host}@${callLogInfo.ip}")))

                            CallLogInfo.LOG_TYPE_SIP_LANDLINE ->
                                (it.url == "sip:${callLogInfo.host}@${callLogInfo.ip}"
                                        || (it.cloudPhoneUrls != null && it.cloudPhoneUrls!!.contains("sip:${callLogInfo.host}@${callLogInfo.ip}")))

                            else -> false
                        }
                    } else {
                        false
                    }
                    LogUtils.debug(TAG, "find  :${find}")
                    if (find) {
                        return@firstNotNullOfOrNull callLogInfo
                    }
                }
                return@firstNotNullOfOrNull null
            }
        } else {
            null
        }
        LogUtils.debug(TAG, "findTalkLog1:${findTalkLog}")
        LogUtils.debug(TAG, "findRingFirstLog1:${findRingFirstLog}")
        (findTalkLog ?: findRingFirstLog)?.apply {
            // In a ring group whose first entry is a room call, unless the answered entry is a
            // landline, an entry with no phonebook name is renamed to the first entry's host. If
            // that entry is still ringing, it also takes the first entry's number.
            if ((findTalkLog == null || findTalkLog.type != CallLogInfo.LOG_TYPE_SIP_LANDLINE) && isRingGroup && mCallLogTmpList[0].type == CallLogInfo.LOG_TYPE_ROOM) {
                //一呼多 对方姓名显示统一显示呼叫
                if (TextUtils.isEmpty(phonebookName)) {
                    LogUtils.debug(TAG, "mForwardList:${mCallLogTmpList[0]}")
                    name = mCallLogTmpList[0].host
                    if (running == CallLogInfo.RUNNING_RINGING) {
                        number = mCallLogTmpList[0].number
                    }
                }
            }
            //设置开始时间
            startTime = if (this.mode == CallLogInfo.MODE_OUT) {
                // Outgoing entries count from ring start and all others from talk start.
                startRingTime
            } else {
                startTalkTime
            }

            // Only talking entries get du here: the rounded seconds between talk start and end,
            // kept when it is 1 to 2000 and otherwise stored as 0. For example, 1499 ms gives 1,
            // and 400 ms rounds to 0 and is stored as 0.
            if (running == CallLogInfo.RUNNING_TALK) {
                //结束时间 取通话时间
                val du = ((endTalkTime - startTalkTime) / 1000f).roundToInt()
                this.du = if (du in 1..2000) {
                    du
                } else {
                    0
                }
            }
            //1 呼入 2 呼出
            val type = if (mode == CallLogInfo.MODE_IN) 1 else 2
            var snapshotPath = ""
            //抓拍图片的保存地址
            if (Model.supportSaveCallSnapshot()) {
                // The snapshot is chosen by the entry's phase: the talk snapshot for talking, or
                // the ring-index snapshot for ringing.
                val snapshotSrcPath = resolveCallSnapshotPath(this)
                snapshotPath = utils.saveCallSnapshot(snapshotSrcPath)
                // When saveCallSnapshot returns a path, the TF card copy is made in the background
                // from that saved file under /sdcard/http; otherwise the raw snapshot is copied to
                // the card directly.
                if (snapshotPath.isNotEmpty()) {
                    val tfSrcPath = "/sdcard/http${snapshotPath}"
                    GlobalScope.launch (Dispatchers.IO){
                        TFCardManager.saveCallSnapshot(tfSrcPath)
                    }
                } else {
                    //保存到TFCard
                    TFCardManager.saveCallSnapshot(snapshotSrcPath)
                }
            }
            // The local log uses the entry's fields after any group renaming above, and the saved
            // snapshot path, which may be empty.
            SysCallLog.addCallLog(
                SysCallLog.CallLog(
                    type,
                    this.name,
                    this.number,
                    this.du,
                    startTime,
                    snapshotPath
                )
            )
            //删除未使用的快照
            if (running == CallLogInfo.RUNNING_TALK) {
                // A talking entry keeps only the talk snapshot, and a ringing entry also keeps the
                // one for its ring index; every other recorded snapshot file is deleted.
                mSnapshotPathList.forEach {
                    if (it.key != "talk") {
                        CameraSnapshotUtil.deleteSnapshot(it.value)
                    }
                }
            } else if (running == CallLogInfo.RUNNING_RINGING) {
                mSnapshotPathList.forEach {
                    if (it.key != "talk" && it.key != ringIndex.toString()) {
                        CameraSnapshotUtil.deleteSnapshot(it.value)
                    }
                }
            }

            var buildUnitRoom = ""
            // For a ringing group call whose first entry is a room call and which included an app
            // call, the first entry's host is reported as the callee room.
            if (isRingGroup && this.running == CallLogInfo.RUNNING_RINGING) {
                if (mCallLogTmpList[0].type == CallLogInfo.LOG_TYPE_ROOM && callSipAPP) {
                    buildUnitRoom = mCallLogTmpList[0].host
                }
            }
            reportCallLogToCloud(this, buildUnitRoom)
        }
    }

    /**
     * Deletes the snapshot chosen for the entry's phase; a null or empty path is skipped.
     */
    private fun deleteUsedCallSnapshot(callLogInfo: CallLogInfo) {
        var path = resolveCallSnapshotPath(callLogInfo)
        if (!path.isNullOrEmpty()){
            CameraSnapshotUtil.deleteSnapshot(path)
        }
    }

    /**
     * Group calls get the bare concierge string, while single calls append "0" and the last digit
     * of id; for example, 10002 gives concierge_s + "02".
     */
    fun getCenterName(id: Int, isCallTogether: Boolean = false): String {
        return if (isCallTogether) {
            "${MyApplication.getInstance().getString(R.string.concierge_s)}"
        } else {
            (MyApplication.getInstance().getString(R.string.concierge_s) + "0" + id % 10)
        }
    }

    /**
     * True only when cloud is enabled, the first SIP state is 1, and either the ip contains the
     * account realm or the realm contains the ip.
     */
    fun isCloudSipTalking(ip: String): Boolean {
        //云平台SIP是否通话中
        return if (CloudHelper.isCloudEnable()
            && Constants.getSipState() == 1
        ) {
            if (ip.contains(sys.sip.realm)) {
                return true
            }

            if (sys.sip.realm.contains(ip)) {
                return true
            }
            false
        } else false
    }

    /**
     * 返回ip所属的sip: 0-sip1, 1-sip2, -1-无
     */
    fun isSipTalking(ip: String): Int {
        // The first account is checked before the second, so an ip that matches both realms
        // reports 0.
        var flag = -1
        if (Constants.getSipState() == 1 &&
            ip.contains(sys.sip.realm)
        ) {
            flag = 0
        } else if (Constants.getSipState() == 1 && sys.sip.realm.contains(ip)) {
            flag = 0
        } else if (Constants.getSip2State() == 1 &&
            ip.contains(sys.sip2.realm)
        ) {
            flag = 1
        } else if (Constants.getSip2State() == 1 && sys.sip2.realm.contains(ip)) {
            flag = 1
        }
        LogUtils.d(TAG, "isSipTalking  ==flag==$flag")
        return flag
    }

    //显示结果&结束
    fun showResult(callResult: Int, callIn: Boolean = false) {
        // 200, 10110, 10210, 10310 and 10410 end at once with no message. 10308 and 10309 wait
        // 3000 ms with call-failed, and 10308 also raises no-answer. 10408 and 10409 show time-out
        // and finish. 10202 shows busy, and the other listed codes show call-failed, over 2000 ms.
        // Unlisted codes end after 2000 ms with no message.
        LogUtils.d(TAG, "startTalk  ==callResult==$callResult")
        // The hang-up notification fires first and is debounced across all instances, so results
        // arriving within 300 ms send it once.
        tryFireHangUpNotification()
        var msg = ""
        var delay = 2000L
        var callNoAnswer = false
        when (callResult) {
            200 -> {
                delay = 0L
            }
            201 -> {
                msg = getString(R.string.call_failed)
            }
            202 -> {
                msg = getString(R.string.call_failed)
            }
            10108 -> {
                msg = getString(R.string.call_failed)
                // 10108, 10201 and 10208 pass end reason 3, and 10202 passes 4, to notifyCallEnded
                // together with the current callId.
                SysControl4Util.notifyCallEnded(
                    SysControl4Util.callId, 3
                )
            }
            10110 -> {
                delay = 0L
            }
            10201 -> {
                msg = getString(R.string.call_failed)
                SysControl4Util.notifyCallEnded(
                    SysControl4Util.callId, 3
                )
            }
            10202 -> {
                msg = getString(R.string.busy)
                SysControl4Util.notifyCallEnded(
                    SysControl4Util.callId, 4
                )
            }
            10208 -> {
                msg = getString(R.string.call_failed)
                SysControl4Util.notifyCallEnded(
                    SysControl4Util.callId, 3
                )
            }
            10209 -> {
                msg = getString(R.string.call_failed)
            }
            10210 -> {
                delay = 0L
            }
            10308 -> {
                delay = 3000L
                callNoAnswer = true
                msg = getString(R.string.call_failed)
            }
            10309 -> {
                delay = 3000L
                msg = getString(R.string.call_failed)
            }
            10310 -> {
                delay = 0L
            }
            10408 -> {
                msg = getString(R.string.time_out)
            }
            10409 -> {
                msg = getString(R.string.finish)
            }
            10410 -> {
                delay = 0L
            }
        }
        // Incoming calls drop the message and delay and end at once, though any notifyCallEnded
        // above has already run.
        if (callIn) {
            msg = ""
            delay = 0L
        }
        LogUtils.debug(TAG, mCallLogTmpList.toString(), LogUtils.OPEN_LOG_DEV)
        //处理时长
        handleCallLogListEnd()
        LogUtils.debug(TAG, mCallLogTmpList.toString(), LogUtils.OPEN_LOG_DEV)
        // handleCallLogListEnd must run before end(), because saveLocalCallLog2 reads endTalkTime
        // to compute du.
        end(msg = msg, delay = delay, callNoAnswer= callNoAnswer)
    }

    //主动结束呼叫||代码结束通话
    private fun handleCallLogListEnd() {
        // Stamps the current DST-adjusted time as the end of each entry's current phase, but only
        // where that end is still 0. Phases already closed keep their times, and entries in other
        // phases are left alone.
        LogUtils.d(TAG, "handleCallLogListEnd  ")
        var curTime = DateUtils.getTimeInMillisWithDST()
        mCallLogTmpList.forEach {
            if (it.running == CallLogInfo.RUNNING_QUERY) {
                if (it.endQueryTime == 0L) {
                    it.endQueryTime = curTime
                }
            } else if (it.running == CallLogInfo.RUNNING_CALLING) {
                if (it.endCallTime == 0L) {
                    it.endCallTime = curTime
                }
            } else if (it.running == CallLogInfo.RUNNING_RINGING) {
                if (it.endRingTime == 0L) {
                    it.endRingTime = curTime
                }
            } else if (it.running == CallLogInfo.RUNNING_TALK) {
                if (it.endTalkTime == 0L) {
                    it.endTalkTime = curTime
                }
            }
        }

    }

    /**
     * No-op here, as are onQueryResult and onDisplayName.
     */
    override fun onQuerying(id: String, isCallTogether: Boolean, needQueryNum: Int) {
    }

    override fun onQueryResult(url: String, name: String) {
    }

    override fun onDisplayName(host: String, name: String) {
    }

    /**
     * The list is replaced on every outgoing call, so saveLocalCallLog2 matches only the latest
     * targets.
     */
    override fun onCallOutStart(isCallTogether: Boolean, forwardList: List<ForwardItem>) {
        mIsCallTogether = isCallTogether
        mForwardList.clear()
        mForwardList.addAll(forwardList)
    }

    override fun onCalling(host: String, url: String) {
        // callId is incremented before notifying, so each outgoing call reports a new id, which
        // showResult later reuses in notifyCallEnded.
        SysControl4Util.callId++
        SysControl4Util.notifyOutgoingCall(url, SysControl4Util.callId, 0, 0, 0)
        CMSLoggerHelper.logger(3, host, url)
    }

    override fun onRinging(ringIndex: Int, host: String, ip: String) {
        Log.d(TAG, "onRinging: ringIndex:$ringIndex  host:$host ip:$ip  isSnapshoting:${CameraSnapshotUtil.isSnapshoting}")
        // When a snapshot is not allowed now, the ring index is mapped to the current snapshot
        // path, so several ring indexes can point to the same file.
        if (!CameraSnapshotUtil.isAllowSnapshot()) {
            mSnapshotPathList[ringIndex.toString()] = CameraSnapshotUtil.currentSnapshotPath
            return
        }

        //抓拍操作
        var snapShotTime = System.currentTimeMillis()
        // The file name embeds the capture time in milliseconds, and startSnapshot receives the
        // same timestamp.
        val path = "/var/call_sp_${snapShotTime}.jpg"
        mSnapshotPathList[ringIndex.toString()] = path
        CameraSnapshotUtil.startSnapshot(path,snapShotTime)
    }

    override fun onRingingEnd(host: String, ip: String) {
        CMSLoggerHelper.logger(1, host, ip)
        SysControl4Util.setCurrentState(5)
    }

    override fun onTalking(host: String, ip: String) {
        Log.d(TAG, "onTalking: host:$host   ip:$ip    isSnapshoting:${CameraSnapshotUtil.isSnapshoting}")
        CMSLoggerHelper.logger(0, host, ip)
        // Same rule as onRinging, but the path is stored under the fixed "talk" key that
        // resolveCallSnapshotPath, the cleanup and the cloud report look up.
        if (!CameraSnapshotUtil.isAllowSnapshot()) {
            mSnapshotPathList["talk"] = CameraSnapshotUtil.currentSnapshotPath
        } else {
            var snapShotTime = System.currentTimeMillis()
            val path = "/var/call_sp_${snapShotTime}.jpg"
            mSnapshotPathList["talk"] = path
            CameraSnapshotUtil.startSnapshot(path,snapShotTime)
        }
        SysControl4Util.setCurrentState(2)
    }

    override fun onTalkingEnd(host: String, ip: String) {
        CMSLoggerHelper.logger(4, host, ip)
    }

    //根据运行状态匹配快照
    private fun resolveCallSnapshotPath(callLogInfo: CallLogInfo): String? {
        // Returns null when no snapshot was recorded for the key, and an empty string for phases
        // other than talk and ringing.
        return when (callLogInfo.running) {
            CallLogInfo.RUNNING_TALK -> {//通话中和通话结束-选择通话快照
                mSnapshotPathList["talk"]
            }
            CallLogInfo.RUNNING_RINGING -> {//响铃中和响铃结束-选择响铃快照
                mSnapshotPathList[callLogInfo.ringIndex.toString()]
            }
            else -> {//其他状态返回空
                ""
            }
        }
    }

    //上报对讲记录到云端
    private fun reportCallLogToCloud(callLogInfo: CallLogInfo, buildUnitRoom: String) {
        Log.d(
            TAG,
            "reportCallLogToCloud222: isCloudEnable():${CloudHelper.isCloudOrCMSEnable()}   callLogInfo.mode:${callLogInfo.mode}  callLogInfo.running:${callLogInfo.running} mTalkSnapshotPath:$mTalkSnapshotPath buildUnitRoom:$buildUnitRoom"
        )
        // The cloud report is sent only for mode 0 entries while isCloudOrCMSEnable is true;
        // otherwise the entry's snapshot is deleted and nothing is sent.
        if (!CloudHelper.isCloudOrCMSEnable() || callLogInfo.mode != 0) {
            deleteUsedCallSnapshot(callLogInfo)
            return
        }

        var calleeName = callLogInfo.name
        var calleeId = callLogInfo.number
        // A group room replaces the callee: the name is blanked and the id becomes the
        // building-unit-room.
        if (buildUnitRoom.isNotEmpty()) {
            calleeName = ""
            calleeId = buildUnitRoom
        }

        var talkSnapshotPath = ""
        // isAnswer is "1" only for a talking entry; ringing and other phases report "0".
        var isAnswer = "0"
        //获取快照
        if (callLogInfo.running == CallLogInfo.RUNNING_TALK) {
            isAnswer = "1"
            mSnapshotPathList["talk"]?.let {
                talkSnapshotPath = it
            }
        } else if (callLogInfo.running == CallLogInfo.RUNNING_RINGING) {
            mSnapshotPathList[callLogInfo.ringIndex.toString()]?.let {
                talkSnapshotPath = it
            }
        }

        Log.d(TAG, "reportCallLogToCloud: talkSnapshotPath:  $talkSnapshotPath")
        // startTime is sent as whole seconds through integer division, so 5250 ms becomes "5".
        val deviceCallLogEntity = DeviceCallLogEntity(
            (callLogInfo.startTime / 1000).toString(),
            sys.sip.display_name,
            sys.id(),
            "1",
            calleeName,
            calleeId,
            "2",
            callLogInfo.du.toString(),
            isAnswer,
            "2",
            ""
        )

        // An existing snapshot file is uploaded now. Otherwise the report waits on the snapshot
        // listener registered as "callLog": success uploads from the same path, and timeout
        // deletes the path and publishes without images. Either way the listener removes itself
        // first.
        if (FileUtil.isExists(talkSnapshotPath)) {
            postCallLogToCloud(deviceCallLogEntity, talkSnapshotPath)
        } else { // 延迟事件
            CameraSnapshotUtil.addOnSnapshotListener("callLog", object : CameraSnapshotUtil.OnSnapshotListener {
                override fun onSuccess() {
                    CameraSnapshotUtil.removeOnSnapshotListener ("callLog")
                    postCallLogToCloud(deviceCallLogEntity,talkSnapshotPath)
                }

                override fun onTimeOut() {
                    CameraSnapshotUtil.removeOnSnapshotListener ("callLog")
                    CameraSnapshotUtil.deleteSnapshot(talkSnapshotPath)
                    CommonMqttManager.publish2(DeviceCallLogEntity.getTopicName(), deviceCallLogEntity)
                }

            })
        }
    }

    /**
     * Base64-encodes the snapshot and uploads it. On success, snapshot and thumbnail are taken
     * from the response. In both outcomes the local file is deleted and the entity is published to
     * its MQTT topic, so the log is sent even when the upload fails.
     */
    fun postCallLogToCloud(deviceCallLogEntity: DeviceCallLogEntity,talkSnapshotPath: String?){
        //上传快照（图床））
        kotlinx.coroutines.GlobalScope.launch {
            val image = FileUtil.convertImgToBase64MIME(talkSnapshotPath)
            httpRequestCoroutine.imageUpload(
                image,
                MqttConf.fileUploadApiUrl,
                object : ApiResultCallback<ImageUploadResponse> {
                    override fun onSuccess(data: ImageUploadResponse) {
                        Log.d(TAG, "imageUpload onSuccess: $data")
                        deviceCallLogEntity.snapshot = data.screenshot
                        deviceCallLogEntity.thumbnail = data.thumbnail
                        talkSnapshotPath?.let { CameraSnapshotUtil.deleteSnapshot(it) }
                        CommonMqttManager.publish2(DeviceCallLogEntity.getTopicName(), deviceCallLogEntity)
                    }

                    override fun onError(appException: AppException) {
                        Log.d(TAG, "imageUpload onError: $appException")
                        talkSnapshotPath?.let { CameraSnapshotUtil.deleteSnapshot(it) }
                        CommonMqttManager.publish2(DeviceCallLogEntity.getTopicName(), deviceCallLogEntity)
                    }
                })
        }
    }

    companion object {
        /**
         * TYPE_ROOM 户户通话类型
         * TYPE_CENTER 呼叫中心
         * TYPE_IP IP/Sip呼入通话
         */
        const val TYPE_ROOM = 2
        const val TYPE_CENTER = 3//呼叫中心
        const val TYPE_MONITOR = 4//监视
        const val TYPE_IP = 6//IP/SIP
        const val TYPE_SIP = 7//SIP

        /**
         * Hang-up notifications closer together than this many milliseconds are dropped.
         */
        private const val HANG_UP_DEBOUNCE_MS = 300L
        /**
         * The lock and timestamp are companion fields, so the debounce is shared by every
         * instance.
         */
        private val hangUpDebounceLock = Any()

        @Volatile
        private var lastHangUpUptimeMs: Long = 0L

        /**
         * Uses uptimeMillis, which ignores wall-clock changes, and checks and updates under the
         * lock so near-simultaneous calls fire once. Example: calls at 1000 and 1200 ms of uptime
         * fire once; a third at 1350 fires again, being 350 ms after the last fired one.
         */
        private fun tryFireHangUpNotification() {
            val now = SystemClock.uptimeMillis()
            synchronized(hangUpDebounceLock) {
                if (now - lastHangUpUptimeMs < HANG_UP_DEBOUNCE_MS) {
                    return
                }
                lastHangUpUptimeMs = now
            }
            SysHttpEvent.fireGetIfConfigured(
                SysHttpEvent.hang_up_url,
                mapOf("event" to "Hang_Up")
            )
        }
    }

    /**
     * Defaults to -1, so addUnlockLog falls back on the intercom type for unmatched calls unless
     * an overriding class sets TYPE_ROOM or TYPE_CENTER.
     */
    protected open var mTalkVMType = -1
    /**
     * Keys are ring indexes as strings, plus "talk". It is a concurrent map because
     * saveLocalCallLog2 iterates it on an IO coroutine while the callbacks write to it.
     */
    private val mSnapshotPathList = ConcurrentHashMap<String, String>()
    protected fun getShowName(callLogInfo: CallLogInfo): String {
        // An unnamed room call on a unit model whose host passes isBuildingUnitRoom shows the host
        // modulo 10000, so 12030405 gives "405". Otherwise, or if the host does not fit an Int,
        // the first entry's name is shown, which needs mCallLogTmpList to be non-empty.
        var showName = if (TextUtils.isEmpty(callLogInfo.phonebookName) && sys.isUnit() && callLogInfo.type == CallLogInfo.LOG_TYPE_ROOM
            && utils.isBuildingUnitRoom(callLogInfo.host)
        ) {
            try {
                (callLogInfo.host.toInt() % 10000).toString()
            } catch (e: Exception) {
                mCallLogTmpList[0].name
            }
        } else
            mCallLogTmpList[0].name
        LogUtil.d(TAG, "showName:$showName")
        return showName
    }

}
