/*
 * Collects device status for an about screen (firmware version, IP, MAC, SIP account text, date
 * and time, LAN link and SIP registration flags) and publishes it through LiveData fields. load
 * fills every field once on the main thread. loop then polls on the IO dispatcher and posts only
 * the clock and the three Boolean flags. sipState and sip2State carry the last raw SIP reading
 * between ticks, and both SIP flags depend on netStatus, so the LAN check runs first.
 */
package com.ixdavo.setup.about

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.ixdavo.MyApplication
import com.ixdavo.base.BaseViewModel
import com.ixdavo.misc.cloud.CloudHelper
import com.ixdavo.v700.Constants
import com.ixdavo.v700.eDhcp
import com.ixdavo.v700.utils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class AboutViewModel: BaseViewModel() {
    var version = MutableLiveData<String>()
    var ip = MutableLiveData<String>()
    var sip = MutableLiveData<String>()
    var sip2 = MutableLiveData<String>()
    var mac = MutableLiveData<String>()
    var day = MutableLiveData<String>()
    var time = MutableLiveData<String>()
    var netStatus = MutableLiveData<Boolean>(false)
    var sipStatus = MutableLiveData<Boolean>()
    var sipState: Int = -1
    var sip2Status = MutableLiveData<Boolean>()
    var sip2State: Int = -1

    override fun load(vararg args: Any?) {
        viewModelScope.launch {
            version.value = utils.getFwVersion()
            ip.value = run {
                val ipTmp = utils.getIPAddress()
                when {
                    eDhcp.getLanCarrier(-1) != 1 -> "0.0.0.0" //网线连接
                    ipTmp.isNullOrEmpty() || ipTmp.length < 4 -> "0.0.0.0"
                    else -> ipTmp
                }
            }
            mac.value = utils.getLocalMac()
            sip.value = if (CloudHelper.getRegisterTo() == 1)
                Constants.getCloudSipState(MyApplication.getInstance())
            else
                Constants.getSipState(MyApplication.getInstance())
            sip2.value =
                Constants.getSip2State(MyApplication.getInstance())
            val uiDay = Constants.getUIDateTime()
            day.value = uiDay[0]
            time.value = uiDay[1]
            // The previous flag is passed in as 1 or 0; netStatus starts false, so the first call
            // passes 0.
            netStatus.value = eDhcp.getLanCarrier(if (netStatus.value == true) 1 else 0) == 1
            sipState = Constants.getSipState()
            sipStatus.value = sipState == 1 && netStatus.value == true
            sip2State = Constants.getSip2State()
            sip2Status.value = sip2State == 1 && netStatus.value == true
        }
    }

    fun loop(duration: Long = 1000) {
        viewModelScope.launch (Dispatchers.IO) {
            delay(duration)
            // Runs until viewModelScope is cancelled when the ViewModel is cleared; postValue is
            // needed because this coroutine is off the main thread.
            while (true) {
                val uiDay = Constants.getUIDateTime()
                day.postValue(uiDay[0])
                time.postValue(uiDay[1])
                //LAN 检测
                val lan = eDhcp.getLanCarrier(when { netStatus.value == true -> 1; else -> 0 }) == 1
                // Posting only on change keeps observers from being notified every tick.
                if (netStatus.value != lan){
                    netStatus.postValue(lan)
                }
                //SIP 检测
                if (sipState == Constants.getSipState()) {
                    val hasSip = sipState == 1 && netStatus.value == true
                    if (sipStatus.value != hasSip) {
                        sipStatus.postValue(hasSip)
                    }
                } else {
                    sipState = Constants.getSipState()
                }
                if (sip2State == Constants.getSip2State()) {
                    val hasSip2 = sip2State == 1 && netStatus.value == true
                    if (sip2Status.value != hasSip2) {
                        sip2Status.postValue(hasSip2)
                    }
                } else {
                    sip2State = Constants.getSip2State()
                }
                delay(duration)
            }
        }
    }
}
