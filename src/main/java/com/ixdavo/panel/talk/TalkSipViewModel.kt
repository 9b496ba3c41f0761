package com.ixdavo.panel.talk

import android.text.TextUtils
import androidx.lifecycle.viewModelScope
import com.ixdavo.misc.SysCallLog.CallLogInfo
import com.ixdavo.misc.SysHttpEvent
import com.ixdavo.misc.SysPhonebook
import com.ixdavo.misc.cloud.CloudHelper
import com.ixdavo.panel.R
import com.ixdavo.v700.Constants
import com.ixdavo.v700.DateUtils
import com.ixdavo.v700.LogUtils
import com.ixdavo.v700.sys
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class TalkSipViewModel : TalkViewModel() {

    override var mTalkVMType = 7

    var mSip = ""
    var mName = ""
    var mSipUrl = ""

    override fun load(vararg args: Any?) {
        // Expects five arguments, with the SIP number at index 1 and the name at index 3.
        // Otherwise the previous values are kept.
        if (args.size == 5 && args[1] is String && args[3] is String) {
            mSip = args[1] as String
            mName = args[3] as String
        }

        mTalkHelper.setCallback(this)
        LogUtils.d(TAG, "load  ==mSip==$mSip  mName=$mName")

    }

    override fun startTalk() {
        viewModelScope.launch(Dispatchers.IO) {
            // The reported number always carries the "sip:" prefix.
            val vMapHttp = mapOf("number" to (if (!mSip.startsWith("sip:")) "sip:" + mSip else mSip), "event" to "Make_Call")
            SysHttpEvent.fireGetIfConfigured(SysHttpEvent.make_call_url, vMapHttp)
            // && binds tighter than ||. The call fails when cloud/CMS is on and sip2State is not
            // 1, or when it is off and neither sipState nor sip2State is 1, or when the address
            // has no "@".
            if (CloudHelper.isCloudOrCMSEnable() && Constants.sip2State != 1 || !CloudHelper.isCloudOrCMSEnable() && (Constants.sipState != 1 && Constants.sip2State != 1) || !mSip.contains("@")) {
                showNameValue.postValue(mName.ifEmpty { mSip })
                showTimeValue.postValue(getString(R.string.sCaller_call))
                end(getString(R.string.call_failed))
                LogUtils.d(TAG, "aaa  TYPE_CONTACT  playCallFailedSound")
            } else {
                onCallStart()

                val callResult = mTalkHelper.callSip(mSipUrl)
                showResult(callResult)
            }
        }
    }

    private fun onCallStart() {

        var host = ""
        var ip = ""

        mSipUrl = if (!mSip.startsWith("sip:")) "sip:" + mSip else mSip
        LogUtils.d(TAG, "onCallStart  :mSipUrl $mSipUrl")
        // strip the "sip:" prefix
        val s1 = mSipUrl.substring(4)
        LogUtils.d(TAG, "onCallStart  :   $s1  ")
        try {
            host = s1.split("@")[0]
            ip = s1.split("@")[1].split(":")[0]
        } catch (_: Exception) {

        }


        currentTime = DateUtils.getTimeInMillisWithDST()
        var name = mName
        var number = mSip
        var phonebookName = ""
        if (TextUtils.isEmpty(mName)) {
            SysPhonebook.getPhonebookItemByType(mSip, 2)?.let {
                name = it.name
                number = it.number
                phonebookName = name
            }
        }

        // With no given or phonebook name, the user part becomes the name and the full SIP URL the
        // number.
        if (TextUtils.isEmpty(name)) {
            name = host
            number = mSipUrl
        }

        val logItem = CallLogInfo(CallLogInfo.LOG_TYPE_SIP, name, number, host, ip, currentTime, CallLogInfo.MODE_OUT, CallLogInfo.RUNNING_CALLING)
        logItem.startCallTime = currentTime
        logItem.phonebookName = phonebookName
        mCallLogTmpList.add(logItem)

        showNameValue.postValue(mCallLogTmpList[0].name)
        showTimeValue.postValue(getString(R.string.sCaller_call))

        ringingValue.postValue(true)
    }


    private fun handleCallLogList(ringIndex: Int, host: String, ip: String, running: Int) {
        // Unconfined runs the block at once on the calling thread, so tests see the log update
        // before this returns.
        viewModelScope.launch(if (unitTest) Dispatchers.Unconfined else Dispatchers.IO) {
            currentTime = DateUtils.getTimeInMillisWithDST()

            LogUtils.d(TAG, "handleCallLogList  : host  $host ip $ip running $running")
            LogUtils.d(TAG, "handleCallLogList  : mode  0 currentTime $currentTime")


            var find: CallLogInfo? = null
            mCallLogTmpList.forEach {
                // Only the first entry whose ringing has not ended (endRingTime == 0) is updated,
                // matched on ip and host together.
                if (find == null && "${it.ip}${it.host}" == "${ip}${host}" && it.endRingTime == 0L) {
                    find = it
                }
            }
            LogUtils.d(TAG, "handleCallLogList  :   find $find")


            // Events with no matching log entry are ignored.
            if (find == null) return@launch

            find?.apply {
                when (running) {
                    CallLogInfo.RUNNING_RINGING -> {
                        startRingTime = this@TalkSipViewModel.currentTime
                        endCallTime = this@TalkSipViewModel.currentTime
                        this.ringIndex = ringIndex
                        this.running = running
                    }

                    CallLogInfo.RUNNING_TALK -> {
                        startTalkTime = this@TalkSipViewModel.currentTime
                        endRingTime = this@TalkSipViewModel.currentTime
                        this.running = running
                    }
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
        countDown(sys.talk.timeout)

        handleCallLogList(-1, host, ip, CallLogInfo.RUNNING_TALK)
    }


}
