/*
 * Drives an outgoing call to the center and keeps a temporary call log for it. startTalk posts the
 * caller display state and places the call through mTalkHelper on the IO dispatcher. The helper
 * then calls back into onCallOutStart, onQuerying, onCalling, onRinging and onTalking, which
 * update the display LiveData and stamp phase times on entries in mCallLogTmpList. load must run
 * before startTalk so those callbacks reach this view model, and onQuerying sets mIsCallTogether
 * before later entries are named.
 */
package com.ixdavo.panel.talk

import android.text.TextUtils
import androidx.lifecycle.viewModelScope
import com.ixdavo.MyApplication
import com.ixdavo.misc.SysCallLog.CallLogInfo
import com.ixdavo.misc.SysHttpEvent
import com.ixdavo.panel.R
import com.ixdavo.talkhelper.ForwardItem
import com.ixdavo.v700.DateUtils
import com.ixdavo.v700.LogUtils
import com.ixdavo.v700.sys
import com.ixdavo.v700.utils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class TalkCenterViewModel : TalkViewModel() {
    override var mTalkVMType = 3
    /**
     * Set in onQuerying and read by getCenterName when handleCallLogList names a new non-SIP
     * entry.
     */
    var mIsCallTogether = false//是否同呼

    override fun load(vararg args: Any?) {
        mTalkHelper.setCallback(this)
        LogUtils.d(TAG, "load  ")
    }

    override fun startTalk() {
        // callCenter runs off the main thread, so every LiveData update on this path uses
        // postValue rather than setValue.
        viewModelScope.launch(Dispatchers.IO) {
            onCallStart()
            val callRoomNoResult = mTalkHelper.callCenter()
            showResult(callRoomNoResult)
        }
    }

    private fun onCallStart() {
        showNameValue.postValue(getString(R.string.concierge_s))
        showTimeValue.postValue(getString(R.string.sCaller_call))
        ringingValue.postValue(true)
    }

    override fun onCallOutStart(isCallTogether: Boolean, forwardList: List<ForwardItem>) {
        super.onCallOutStart(isCallTogether, forwardList)
        // The dialled number comes from the first forward item: type 0 uses its id, type 1 strips
        // the scheme ("sip:101@realm" becomes "101@realm"), and type 2 keeps the url. An empty
        // list or any other type leaves the number as "".
        var number = ""
        if (forwardList.isNotEmpty()) {
            when (forwardList[0].type) {
                0 -> {
                    number = forwardList[0].id
                }
                1 -> {  // sip
                    number = forwardList[0].url.replace("sip:", "")
                }
                2 -> {
                    number = forwardList[0].url
                }
            }
        }
        val map = mutableMapOf<String, String>()
        map["number"] = number
        map["event"] = "Make_Call"
        // Reports the outgoing call as a Make_Call event carrying that number to make_call_url.
        SysHttpEvent.fireGetIfConfigured(SysHttpEvent.make_call_url, map)
    }

    override fun onQuerying(id: String, isCallTogether: Boolean, needQueryNum: Int) {
        LogUtils.d(TAG, "onQuerying  isCallTogether $isCallTogether")
        mIsCallTogether = isCallTogether
        // id.toInt() throws NumberFormatException if the center id is not numeric.
        showNameValue.postValue(getCenterName(id.toInt(), isCallTogether))
        val currentTime = DateUtils.getTimeInMillisWithDST()
        // A new query round closes every entry still ringing without an end time. Entries that
        // already have an end time keep it.
        for (item in mCallLogTmpList) {
            if (item.running == CallLogInfo.RUNNING_RINGING) {
                if (item.endRingTime == 0L) { //无应答
                    item.endRingTime = currentTime
                }
            }
        }
    }

    override fun onCalling(host: String, ip: String) {
        super.onCalling(host, ip)
        LogUtils.d(TAG, "onCalling")
        val currentTime = DateUtils.getTimeInMillisWithDST()
        // Each phase time is written only while it is still 0, so repeated callbacks never
        // overwrite it. A calling entry gets its start time on the first callback and its end time
        // on the next one.
        for (item in mCallLogTmpList) {
            if (item.running == CallLogInfo.RUNNING_QUERY) {
                if (item.endQueryTime == 0L) {
                    item.endQueryTime = currentTime
                }
            } else if (item.running == CallLogInfo.RUNNING_CALLING) {
                if (item.startCallTime == 0L) {
                    item.startCallTime = currentTime
                } else {
                    if (item.endCallTime == 0L) {
                        item.endCallTime = currentTime
                    }
                }
            } else if (item.running == CallLogInfo.RUNNING_RINGING) {
                if (item.endRingTime == 0L) {
                    item.endRingTime = currentTime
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
        // Starts the talk timer from the configured talk timeout once the call is answered.
        countDown(sys.talk.timeout)
        handleCallLogList(-1, host, ip, CallLogInfo.RUNNING_TALK)
    }

    // Updates the matching temporary call log entry, or adds a new one when none matches
    private fun handleCallLogList(ringIndex: Int, host: String, ip: String, running: Int) {
        // Under unit tests, Unconfined runs the body at once on the calling thread, so its effects
        // are visible when onRinging or onTalking returns.
        viewModelScope.launch(if (unitTest) Dispatchers.Unconfined else Dispatchers.IO) {
            var find: CallLogInfo? = null
            currentTime = DateUtils.getTimeInMillisWithDST()
            LogUtils.d(TAG, "handleCallLogList  : host  $host ip $ip running $running")
            LogUtils.d(TAG, "handleCallLogList  : mode  0 currentTime $currentTime")
            for (item in mCallLogTmpList) {
                // An entry matches on ip+host, or on the same ip when it was stored with host
                // "error". Only the first match whose ring has not ended is taken.
                if ((item.ip + item.host ==  ip + host || item.ip + item.host == ip + "error") && find == null && item.endRingTime == 0L) {
                    find = item
                } else if (running == CallLogInfo.RUNNING_TALK) {
                    if (item.running == CallLogInfo.RUNNING_RINGING) {
                        if (item.endRingTime == 0L) {
                            item.endRingTime = currentTime
                        }
                    }
                }
            }
            if (find == null) {
                LogUtils.d(TAG, "handleCallLogList  : null")
                var type: Int
                var name = ""
                var number = ""
                var buildUnitRoom = ""
                LogUtils.d(TAG, "handleCallLogList  : contains  ${ip.contains(sys.sip.realm)}   ")
                val sipTalking = isSipTalking(ip)
                if (sipTalking != SIP_NO_TALKING) {
                    var sipAppConcierge = false
                    if (sipTalking == SIP_1_TALKING) {
                        val sipConcierge = sys.conciergeList.findSipConciergeByAccount(host)
                        if (sipConcierge != null) {
                            name = MyApplication.getInstance().getString(R.string.concierge_s) + "0" + sipConcierge.callGroup
                            // For callGroup "3", the name becomes the concierge string plus "03"
                            // and buildUnitRoom becomes "10003".
                            buildUnitRoom = (sipConcierge.callGroup.toInt() + 10000).toString()
                            sipAppConcierge = true
                        }
                    }
                    // SIP entries are logged as sip:host@realm, using the realm of whichever SIP
                    // line is active.
                    number = "sip:" + host + "@" + (if (sipTalking == SIP_1_TALKING) sys.sip.realm else sys.sip2.realm)
                    if (sipAppConcierge) {
                        type = CallLogInfo.LOG_TYPE_SIP_APP_CONCIERGE
                    } else {
                        name = getString(R.string.concierge_s)
                        type = CallLogInfo.LOG_TYPE_SIP_CONCIERGE
                    }
                } else {
                    // Without SIP, a valid IP with host "error" or empty is logged by IP.
                    // Otherwise host must parse as an Int, or toInt throws.
                    if (utils.isCorrectIp(ip) && ("error" == host || TextUtils.isEmpty(host))) {
                        name = getString(R.string.concierge_s)
                        type = CallLogInfo.LOG_TYPE_IP_CONCIERGE
                        number = ip
                    } else {
                        name = getCenterName(host.toInt(), mIsCallTogether)
                        number = host
                        type = CallLogInfo.LOG_TYPE_CONCIERGE
                    }
                }
                LogUtils.d(TAG, "handleCallLogList  : type $type name $name  number $number ")
                // A new entry starts ringing at currentTime even when it is first seen in the talk
                // state.
                val item = CallLogInfo(type, name, number, host, ip, currentTime, CallLogInfo.MODE_OUT, running)
                item.buildUnitRoom = buildUnitRoom
                item.startRingTime = currentTime
                item.ringIndex = ringIndex
                mCallLogTmpList.add(item)
            } else {
                // On ringing, an existing entry closes its call phase and starts its ring. On
                // talking, it closes the ring and starts the talk. Any other running value leaves
                // the entry unchanged.
                if (running == CallLogInfo.RUNNING_RINGING) {
                    find.endCallTime = currentTime
                    find.startRingTime = currentTime
                    find.running = running
                    find.ringIndex = ringIndex
                } else if (running == CallLogInfo.RUNNING_TALK) {
                    find.endRingTime = currentTime
                    find.startTalkTime = currentTime
                    find.running = running
                }
            }
        }
    }


}
