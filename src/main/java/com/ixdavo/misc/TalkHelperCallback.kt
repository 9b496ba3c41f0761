package com.ixdavo.misc

import android.os.Handler
import android.os.Looper
import com.ixdavo.misc.cloud.CloudHelper
import com.ixdavo.misc.forward.ForwardHelper
import com.ixdavo.model.SysConcierge
import com.ixdavo.panel.talk.TalkActivity
import com.ixdavo.talkhelper.ConciergeResult
import com.ixdavo.talkhelper.ITalkHelperCallback
import com.ixdavo.utils.asyncTask.AsyncDmsg
import com.ixdavo.v700.Constants
import com.ixdavo.v700.sys

/**
 * The app's side of TalkHelper: forward lists, cloud slots, concierge lists, SIP state and talk
 * settings, and the way to the talk daemon.
 */
object TalkHelperCallback : ITalkHelperCallback {

    override fun getSysForwardSip(id: String): Int = ForwardHelper.getSip(id, id)

    // The forward numbers of a room are kept as one ";"-separated text.
    override fun getSysForwardList(id: String): List<String> =
        ForwardHelper.get(id, id)?.number?.split(";")?.map { it.trim() }?.filter { it.isNotEmpty() } ?: emptyList()

    // [app, tel1, tel2, tel3, flag]; an empty list when the cloud knows no such room.
    override fun getCloudSipList(id: String): List<String> = CloudHelper.findRoomSip(id) ?: emptyList()

    override fun getSysConciergeList(): List<ConciergeResult> =
        SysConcierge.getCenterRingGroup().map { ConciergeResult(it.sip, it.number) }

    override fun getSysConciergeSip(): String = cloudSip(sys.talk.Concierge)

    // "callGroup:sip:account@domain", one per concierge account of the project.
    override fun getSysConciergeSipList(): List<String> =
        ArrayList(sys.conciergeList.items).map { it.callGroup + ":" + cloudSip(it.sipAccount) }

    override fun getTalkTime(): Long = sys.talk.timeout * 1000L

    override fun getRingingTime(): Long = sys.panel.ringing * 1000L

    override fun getTalkServer(): String = sys.talk.server

    override fun getForwardMode(): Int = sys.panel.forward

    override val sipProxy: String
        get() = sys.sip.proxy ?: ""

    override val sip2Proxy: String
        get() = sys.sip2.proxy ?: ""

    override fun getConciergeMode(): Int = sys.panel.conciergeForward

    override fun isSipEnable(): Boolean = sys.sip.enable == 1

    override fun isSipSuccess(): Boolean = Constants.getSipState() == 1

    override fun isSip2Enable(): Boolean = sys.sip2.enable == 1

    override fun isSip2Success(): Boolean = Constants.getSip2State() == 1

    override val isUpdateDeviceInfo: Boolean
        get() = CloudHelper.isUpdateDeviceInfo()

    override fun getCloudEnable(): Boolean = CloudHelper.isCloudEnable()

    override fun getCMSEnable(): Boolean = CloudHelper.isCMSEnable()

    override fun getDialMode(): Int = sys.panel.dial_mode

    // In order and off the caller's thread: hang-up comes from the screen.
    override fun to(url: String, body: String?) {
        AsyncDmsg().to(url, body)
    }

    override fun callIn(host: String, ip: String, name: String) {
        Handler(Looper.getMainLooper()).post {
            TalkActivity.startTalkActivityByCallIn(SysTalk.mContext, host, ip, name)
        }
    }

    // A cloud SIP account on the cloud's SIP domain (SIP account 1, see CloudHelper.setCloudSipAccount).
    private fun cloudSip(account: String?): String = when {
        account.isNullOrEmpty() || account.startsWith("sip:") -> account ?: ""
        else -> "sip:" + account + "@" + (sys.sip.realm ?: "").split(":")[0]
    }
}
