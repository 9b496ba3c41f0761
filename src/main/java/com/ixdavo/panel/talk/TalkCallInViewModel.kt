/*
 * Tracks one incoming talk call: it picks up the caller's IP, display name and host, then answers,
 * records the call and shows the outcome. load must run first, because it fills mHost, mIp and
 * mName and registers this object as the talk helper's callback. startTalk, on an IO coroutine,
 * adds a running call-log entry, calls callIn and passes the result to showResult.
 * buildCallLogInfo works out the name, number and log type. Both the answer path and
 * onRebootDialogShowingCallLog use it.
 */
package com.ixdavo.panel.talk

import androidx.lifecycle.viewModelScope
import com.ixdavo.MyApplication
import com.ixdavo.misc.SysCallLog
import com.ixdavo.misc.SysCallLog.CallLog
import com.ixdavo.misc.SysCallLog.CallLogInfo
import com.ixdavo.misc.SysPhonebook
import com.ixdavo.misc.cloud.CloudHelper
import com.ixdavo.panel.R
import com.ixdavo.v700.Constants
import com.ixdavo.v700.DateUtils
import com.ixdavo.v700.LogUtils
import com.ixdavo.v700.sys
import com.ixdavo.v700.utils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class TalkCallInViewModel : TalkViewModel() {
    private var isConcierge = false
    private var isSipTalking = SIP_NO_TALKING
    override var mTalkVMType = 4
    var mHost = ""
    var mIp = ""
    var mName = ""

    override fun load(vararg args: Any?) {
        // Arguments are read only when there are exactly five and indexes 2 to 4 are strings.
        // Otherwise the fields keep their earlier values, which start empty.
        if (args.size == 5 && args[2] is String && args[3] is String && args[4] is String) {
            mIp = args[2] as String
            mName = args[3] as String
            mHost = args[4] as String
        }
        LogUtils.d(
            TAG,
            "load TYPE_MONITOR ==mHost==$mHost==mIp==$mIp==displayName==$mName"
        )
        mTalkHelper.setCallback(this)
    }

    override fun startTalk() {
        LogUtils.d(TAG, "startTalk")
        // The log entry is queued before callIn blocks, so the name and monitoring label are
        // already shown while the call connects.
        viewModelScope.launch(Dispatchers.IO) {
            onAnswerStart()
            val result = mTalkHelper.callIn(true)
            showResult(result, true)
        }
    }

    /**
     * The parameters shadow the fields. This writes a finished incoming entry straight to
     * SysCallLog instead of the temporary list.
     */
    fun onRebootDialogShowingCallLog(mHost: String, mIp: String, mName: String) {
        val info = buildCallLogInfo(mHost, mIp, mName)
        SysCallLog.addCallLog(
            CallLog(
                CallLogInfo.MODE_IN,
                info.name,
                info.number,
                0,
                info.currentTime
            )
        )
    }

    private fun onAnswerStart() {
        val info = buildCallLogInfo(mHost, mIp, mName)
        LogUtils.d(
            TAG,
            "handleCallLogTmp  : type " + info.type + "   name  " + info.name + "  number " + info.number + "  "
        )
        val logsingle = CallLogInfo(
            info.type,
            info.name,
            info.number,
            mHost,
            mIp,
            info.currentTime,
            CallLogInfo.MODE_IN,
            CallLogInfo.RUNNING_TALK
        )
        logsingle.startTalkTime = info.currentTime
        logsingle.phonebookName = info.phonebookName
        logsingle.displayName = mName
        logsingle.defaultName = info.defaultName
        logsingle.buildUnitRoom = info.buildUnitRoom
        mCallLogTmpList.add(logsingle)
        // Only the first queued entry sets the shown name, so later entries never replace it.
        // postValue is used because this runs on the IO thread.
        if (mCallLogTmpList.size == 1) {
            showNameValue.postValue(getShowName(mCallLogTmpList[0]))
        }
        showTimeValue.postValue(MyApplication.getInstance().getString(R.string.monitoring))
    }

    private fun buildCallLogInfo(mHost: String, mIp: String, displayName: String): CallLogInfoResult {
        val isSipTalking = isSipTalking(mIp)
        // These locals shadow the fields of the same names, which this method leaves unchanged. A
        // concierge host counts only when no SIP line is busy.
        val isConcierge = Constants.isConcierge(mHost) && isSipTalking == SIP_NO_TALKING
        val currentTime = DateUtils.getTimeInMillisWithDST()
        var name: String
        var number: String
        var phonebookName = ""
        var defaultName = ""
        var type: Int = -1
        var buildUnitRoom = ""
        if (isConcierge) {
            // toInt needs mHost to be numeric here, or it throws.
            name = getCenterName(mHost.toInt())
            number = mHost
            type = CallLogInfo.LOG_TYPE_CONCIERGE
        } else {
            // Cloud SIP is tested before plain SIP, so a call that matches both is logged as
            // LOG_TYPE_SIP_APP.
            if (isCloudSipTalking(mIp)) { //SIP
                type = CallLogInfo.LOG_TYPE_SIP_APP
                name = if (displayName.isEmpty()) mHost
                else displayName
                number = "sip:$mHost@${sys.sip.realm}"
                val roomNum = CloudHelper.findSipRoomNumByAccount(mHost)
                if (roomNum != null) {
                    name = if (displayName.isEmpty()) roomNum else displayName
                    buildUnitRoom = roomNum
                } else {
                    // With no room match, a SIP concierge is tried. For callGroup "3" the default
                    // name is the concierge_s string plus "03", and buildUnitRoom is "10003".
                    val conciergeItem = sys.conciergeList.findSipConciergeByAccount(mHost)
                    conciergeItem?.let {
                        name = if (displayName.isEmpty()) {
                            MyApplication.getInstance().getString(R.string.concierge_s) + "0" + it.callGroup
                        } else displayName
                        buildUnitRoom = (it.callGroup.toInt() + 10000).toString()
                        type = CallLogInfo.LOG_TYPE_SIP_APP_CONCIERGE
                    }
                }
            } else if (isSipTalking != SIP_NO_TALKING) {
                type = CallLogInfo.LOG_TYPE_SIP
                name = if (displayName.isEmpty()) mHost
                else displayName

                val realm = if (isSipTalking == SIP_1_TALKING) sys.sip.realm else sys.sip2.realm
                number = "sip:$mHost@$realm"
                // A phonebook match by SIP URI replaces both the name and the number.
                val pbitem = SysPhonebook.getPhonebookItemByType(number, 2)
                pbitem?.let {
                    phonebookName = it.name
                    name = it.name
                    number = it.number
                }
            } else {
                // If the host is not a building-unit-room, type stays -1 unless the IP lookup
                // below succeeds.
                defaultName = utils.getDefRoomStr(mHost)
                val isRoom = utils.isBuildingUnitRoom(mHost)
                if (isRoom) type = CallLogInfo.LOG_TYPE_ROOM
                name = displayName
                if (name.isEmpty()) name = defaultName
                // 查找到名称，则用电话簿里的名称和号码
                number = mHost
                val pbitem = SysPhonebook.getPhonebookItemByType(
                    number, 0,
                    name
                )
                pbitem?.let {
                    phonebookName = it.name
                    name = it.name
                    number = it.apartment
                } ?: run {
                    LogUtils.d(TAG, "callLogName  : getPhonebookItemByType null")
                    // 再找找IP
                    val ipItem = SysPhonebook.getPhonebookItemByType(
                        mIp, 1,
                        name
                    )
                    ipItem?.let {
                        phonebookName = it.name
                        name = it.name
                        number = it.number
                        type = CallLogInfo.LOG_TYPE_IP
                    }
                }
            }
        }
        return CallLogInfoResult(name, number, phonebookName, defaultName, type, buildUnitRoom, currentTime)
    }

    /**
     * Carries the resolved fields. currentTime is read once, so the start and log times match.
     */
    data class CallLogInfoResult(
        val name: String,
        val number: String,
        val phonebookName: String,
        val defaultName: String,
        val type: Int,
        val buildUnitRoom: String,
        val currentTime: Long,
    )

    /**
     * Hands off to the talk helper. No log entry is made here.
     */
    override fun answer() {
        mTalkHelper.answer()
    }
}
