/*
 * Places an outgoing IP intercom call and tracks it as a call-log record. load takes the address
 * and optional name from its arguments, so it must run before startTalk. startTalk, on the IO
 * dispatcher, fires a configured HTTP event, turns the address into a sip: URL, records an
 * outgoing call and dials it. The ringing and talking callbacks then find the matching unanswered
 * record in mCallLogTmpList and stamp its phase times.
 */
package com.ixdavo.panel.talk

import android.text.TextUtils
import androidx.lifecycle.viewModelScope
import com.ixdavo.misc.SysCallLog.CallLogInfo
import com.ixdavo.misc.SysHttpEvent
import com.ixdavo.misc.SysPhonebook
import com.ixdavo.panel.R
import com.ixdavo.v700.DateUtils
import com.ixdavo.v700.LogUtils
import com.ixdavo.v700.sys
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 对讲界面ViewModel
 */
class TalkIpViewModel : TalkViewModel() {
    override var mTalkVMType = 6

    var mIp = ""
    var mName = ""
    var mIpUrl = ""

    override fun load(vararg args: Any?) {
        // Only a five-argument call with strings at positions 2 and 3 sets the address and name;
        // otherwise the earlier values stay.
        if (args.size == 5 && args[2] is String && args[3] is String) {
            mIp = args[2] as String
            mName = args[3] as String
        }
        mTalkHelper.setCallback(this)
        LogUtils.d(TAG, "load  ==mIp==$mIp  mName=$mName")
    }

    override fun startTalk() {
        viewModelScope.launch(Dispatchers.IO) {
            val params = mapOf(
                "number" to mIp,
                "event" to "Make_Call"
            )
            SysHttpEvent.fireGetIfConfigured(SysHttpEvent.make_call_url, params)

            // This must run before callIP, because it fills mIpUrl, which callIP dials.
            onCallStart()
            showResult(mTalkHelper.callIP(mIpUrl))
        }
    }

    private fun onCallStart() {
        // Example: "abc" gives mIpUrl "sip:abc", while "sip:abc" keeps that URL and leaves mIp as
        // "abc".
        if (mIp.startsWith("sip:")) {
            mIpUrl = mIp
            mIp = mIp.replace("sip:", "")
        } else {
            mIpUrl = "sip:$mIp"
        }

        currentTime = DateUtils.getTimeInMillisWithDST()
        var tmpName = mName
        var tmpNum = mIp
        var pbName = ""
        // The phonebook is searched only when no name was passed, and a match supplies the name,
        // the number and phonebookName.
        if (TextUtils.isEmpty(mName)) {
            SysPhonebook.getPhonebookItemByType(mIp, 1)
                ?.apply {
                    pbName = name
                    tmpName = pbName
                    tmpNum = number
                }
        }

        // With no name from either source, the bare address serves as both name and number.
        if (TextUtils.isEmpty(tmpName)) {
            tmpName = mIp
            tmpNum = tmpName
        }

        var callLogInfo = CallLogInfo(
            CallLogInfo.LOG_TYPE_IP,
            tmpName,
            tmpNum,
            "",
            mIp,
            currentTime,
            CallLogInfo.MODE_OUT,
            CallLogInfo.RUNNING_CALLING
        )
        callLogInfo.startCallTime = currentTime
        callLogInfo.phonebookName = pbName
        callLogInfo.ip = mIp

        mCallLogTmpList.add(callLogInfo)
        // This shows the first entry's name, which is this call's only when the list was empty
        // before.
        showNameValue.postValue(mCallLogTmpList[0].name)
        showTimeValue.postValue(getString(R.string.sCaller_call))
        ringingValue.postValue(true)
    }

    private fun handleCallLogList(ringIndex: Int, host: String, ip: String, running: Int) {
        viewModelScope.launch(if (unitTest) Dispatchers.Unconfined else Dispatchers.IO) {
            currentTime = DateUtils.getTimeInMillisWithDST()
            LogUtils.d(TAG, "handleCallLogList  : host  $host ip $ip running $running")
            LogUtils.d(TAG, "handleCallLogList  : mode  0 currentTime $currentTime")

            var calllog: CallLogInfo? = null
            for (item in mCallLogTmpList) {
                if (calllog != null) continue

                // A record matches on the same ip and host, on a stored host of "error", or on an
                // empty host with the same ip. Only records whose ringing has not ended qualify,
                // and the first one wins.
                if (item.ip + item.host == ip + host ||
                    item.ip + item.host == ip + "error" ||
                    (item.host.isEmpty() && item.ip == ip)
                ) {
                    if (item.endRingTime == 0L)
                        calllog = item
                }
            }
            LogUtils.d(TAG, "handleCallLogList  :   find $calllog")
            calllog?.apply {
                // Ringing ends the calling phase, and talking ends the ringing phase; any other
                // running value leaves the record unchanged.
                if (running == CallLogInfo.RUNNING_RINGING
                ) {
                    endCallTime = currentTime
                    startRingTime = currentTime
                    this.running = running
                    this.ringIndex = ringIndex
                } else if (running == CallLogInfo.RUNNING_TALK
                ) {
                    endRingTime = currentTime
                    startTalkTime = currentTime
                    this.running = running
                }
            }
        }
    }

    override fun onRinging(ringIndex: Int, host: String, ip: String) {
        super.onRinging(ringIndex, host, ip)
        handleCallLogList(ringIndex, host, ip, CallLogInfo.RUNNING_RINGING)

    }

    override fun onTalking(host: String, ip: String) {
        super.onTalking(host, ip)
        ringingValue.postValue(false)
        // The talk timeout countdown starts only once the call is answered.
        countDown(sys.talk.timeout)
        handleCallLogList(-1, host, ip, CallLogInfo.RUNNING_TALK)
    }

}
