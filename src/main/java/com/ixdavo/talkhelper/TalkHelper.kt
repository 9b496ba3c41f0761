/*
 * Runs intercom call sessions as a single shared state machine, sending commands to a SIP module
 * through the helper callback and turning its replies into results. Outgoing calls enter through
 * callRoomNo, callIP, callSip or callCenter. These build forwardList, then go through the
 * querying, calling, ringing and talking stages. Each stage sets mCallResult to its base code
 * (10100, 10200, 10300 or 10400) and suspends in getRunning until an Int event arrives on
 * mRunningFlow or its timeout passes. SIP callbacks such as onSipRinging, onTalkPlay and
 * onTalkStop launch coroutines on mCoroutineScope that feed those waits. Every call ends in
 * getReturnCallResult, which clears all per-call state, so calls must not overlap.
 */
package com.ixdavo.talkhelper

import android.annotation.SuppressLint
import android.util.Log
import com.ixdavo.base.base.Dxml
import com.ixdavo.base.utils.LogUtil
import com.ixdavo.base.utils.Util
import com.ixdavo.talkLog.TalkLog
import com.ixdavo.talkLog.TalkLogUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first
import kotlin.jvm.JvmStatic
import kotlin.jvm.internal.Ref

/**
 * A single instance holds all session fields, so concurrent calls on different threads read and
 * overwrite the same mCallResult, forwardList and flows.
 */
@SuppressLint("StaticFieldLeak")
object TalkHelper : ITalkHelper, ITalkService {
    /**
     * Every outgoing command and every configuration read goes through this with safe calls. While
     * it is null, commands are silently dropped and the configuration reads fall back to null or
     * to the local defaults.
     */
    private var mTalkHelperCallback: ITalkHelperCallback? = null
    /**
     * Receives UI-side progress events. reset() sets it to null, so it must be set again before
     * each outgoing call if the UI wants events.
     */
    internal var mCallback: ITalkCallback? = null

    internal val TAG: String = TalkHelper::class.java.simpleName                                   //Log的TAG
    //自定义type
    private const val CALL_OUT_TYPE_ROOM = 0
    private const val CALL_OUT_TYPE_IP = 1
    private const val CALL_OUT_TYPE_SIP = 2
    /**
     * Also used as a ForwardItem type for cloud phone entries built in getForward; the literals 1
     * and 2 passed to ForwardItem elsewhere match the IP and SIP constants.
     */
    private const val CALL_OUT_TYPE_CENTER = 3
    //管理机id范围
    private const val CONCIERGE_MIN_ID = 10001
    /**
     * getConcierge uses these as fallback ids when no concierge entry resolves to a URL; i - 10000
     * maps them to the keys 1..5 of the concierge SIP list.
     */
    private const val CONCIERGE_MAX_ID = 10005
    //等待参数
    private const val TIME_QUERY = 1500L                                                            //查询等待时间
    /**
     * Used only for the last send of a calling attempt; earlier retries with repeat > 0 wait 3000
     * ms instead.
     */
    private const val TIME_CALL = 10000L                                                            //呼叫等待时间
    /**
     * Fallback used only when the helper callback is null; otherwise getRingingTime and
     * getTalkTime take the callback's values.
     */
    private const val TIME_RINGING = 30000L                                                         //响铃等待时间
    private const val TIME_TALK = 60000L                                                            //通话等待时间
    //转发
    internal val forwardList = ArrayList<ForwardItem>()                                             //转发集合
    private var forwardIndex = -1                                                                   //当前转发url索引
    //呼叫参数
    internal var sipResult = -1                                                                     //断链的原因（呼叫结果，Sip模块）
    /**
     * Encodes the stage: 10000 idle, 10100 querying, 10200–10210 calling, 10300–10310 ringing,
     * 10400–10410 talking. getRunning reads it to pick its timeout code, and onTalkStart reads it
     * to decide whether to accept an incoming call.
     */
    internal var mCallResult = 10000                                                                //呼叫状态(不代表呼叫结果，仅代表状态，呼叫结果以返回值为准)
    /**
     * Counts callOut attempts rejected with 201 while a session is active. After five rejections
     * the next callOut ignores the busy state and reinitializes.
     */
    private var mTryTimes = 0
    /**
     * Callbacks from the SIP side launch their flow emissions here so that the callback itself
     * returns without suspending.
     */
    private val mCoroutineScope = CoroutineScope(Dispatchers.IO)
    private var mTalkingLog: TalkLog? = null
    private var time = 0

    //刷新用的数据
    internal var mDisplayName = ""
    internal var mHost = ""
    /**
     * Pre-incremented in onSipRinging, so the first ring of a session is reported as 1 until
     * reset() sets it back to 0.
     */
    private var ringIndex = 0                                                                       //振铃的index

    //SharedFlow
    internal var mRunningFlow = MutableSharedFlow<Any>(
        replay = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST, extraBufferCapacity = 0
    ); private set

    /**
     * It has no replay, so a URL emitted while nobody collects is lost; onQuerying starts getUrl
     * before sending any query for that reason.
     */
    var mUrlFlow = MutableSharedFlow<String>()

    /**
     * Filled from onSipRinging, onTalkPlay and onTalkStart and cleared by reset(); exposed through
     * the two static getters above.
     */
    private var mCurrentPeerHost = ""
    private var mCurrentPeerIp = ""

    /**
     * 获取当前通话/响铃的对端 IP
     */
    @JvmStatic
    fun getCurrentPeerIp(): String = mCurrentPeerIp
    
    /**
     * 获取当前通话/响铃的对端主机名
     */
    @JvmStatic
    fun getCurrentPeerHost(): String = mCurrentPeerHost

    /**
     * Must be set before any call or query is sent, because every outgoing command is addressed
     * through it.
     */
    override fun setTalkHelperCallback(callback: ITalkHelperCallback) {
        mTalkHelperCallback = callback
    }

    /**
     * 前往sip模块查询id的url
     * @param id
     */
    internal fun sipQuery(id: String) {
        // Sends the id as /params/id to /talk/sip/query; the answer comes back asynchronously
        // through onSipQuery.
        LogUtil.d(TAG, "sipQuery ")
        Dxml().apply {
            setText("/params/id", id)
            LogUtil.d(TAG, "id:" + id)
        }.also {
            mTalkHelperCallback?.to("/talk/sip/query", it.toString())
        }
    }

    /**
     * 前往sip模块呼叫url
     * @param urlList url
     * @param jpeg 是否发送快照
     */
    private fun sipCallList(urlList: List<String>, jpeg: Boolean = false) {
        // The first URL becomes /params/url and the rest are numbered from eUrl0; for example, [a,
        // b, c] gives url=a, eUrl0=b and eUrl1=c. An empty list sends only d_info and the optional
        // header.
        LogUtil.d(TAG, "aaa sipCallList0 mCallResult $mCallResult jpeg $jpeg")
        // The device-info flag is sent as an empty string when the callback is absent or
        // isUpdateDeviceInfo is false.
        val info = if (mTalkHelperCallback?.isUpdateDeviceInfo == true) "cloud-device,app-called" else ""
        Dxml().apply {
            if(urlList.isNotEmpty() ){
                setText("/params/url", urlList[0])
                if (urlList.size > 1) {
                    //其余url依次作为eUrl0、eUrl1...
                    urlList.forEachIndexed { i, s ->
                        if(i > 0) setText("/params/eUrl" + (i-1), s)
                    }
                }
            }
            setText("/params/d_info", info)
            // The relay header is added only when non-empty, matching what sipAnswer does for
            // /talk/start.
            val sip_id = mTalkHelperCallback?.getRelayInfoHeader() ?: ""
            if(sip_id.isNotEmpty()){
                setText("/params/user_header",sip_id)
            }
        }.also {
            mTalkHelperCallback?.to("/talk/sip/call", it.toString())
        }
        LogUtil.d(TAG, "aaa sipCallList1 mCallResult $mCallResult")
    }

    /**
     * 前往sip模块通话
     */
    private fun sipAnswer() {
        // Sends /talk/start with a user_header body when a relay header exists, otherwise with a
        // null body.
        val sip_id = mTalkHelperCallback?.getRelayInfoHeader() ?: ""
        if(sip_id.isNotEmpty()){
            val p= Dxml()
            p.setText("/params/user_header",sip_id)
            mTalkHelperCallback?.to("/talk/start",p.toString())
        }else{
            mTalkHelperCallback?.to("/talk/start", null)
        }
    }

    /**
     * 前往sip模块释放
     */
    private fun sipStop() {
        LogUtil.d(TAG, "aaa sipStop")
        mTalkHelperCallback?.to("/talk/stop", null)
    }

    /**
     * 快照
     */
    private fun snapshot() {
        LogUtil.d(TAG, "aaa snapshot0")
        // Logs the return value of the /talk/vi/snapshot request without acting on it.
        val to = mTalkHelperCallback?.to("/talk/vi/snapshot", null)
        LogUtil.d(TAG, "aaa snapshot2 " + to)
    }

    /**
     * 初始化
     */
    private fun initDefault() {
        // A lighter reset than reset(): forwardList, mCallback and the peer fields survive, while
        // the replay cache is emptied so that an event from an earlier session is not taken as
        // this one's result.
        mTalkingLog = null
        mCallResult = 10000
        mTryTimes = 0
        mRunningFlow.resetReplayCache()
    }

    /**
     * 重置
     */
    private fun reset() {
        // Clears every per-call field, including the UI callback and the peer host and IP; after
        // this, isIdle() is true again.
        time = 0
        //转发
        forwardList.clear()
        forwardIndex = -1
        sipResult = -1
        mCallResult = 10000
        mTryTimes = 0
        ringIndex = 0
        mCurrentPeerHost = ""
        mCurrentPeerIp = ""
        mTalkingLog = null
        setCallback(null)
        mRunningFlow.resetReplayCache()
    }

    /**
     * 获取转发组
     * @param value ip等
     */
    private fun getForward(value: String): Boolean {
        // Builds forwardList for a room: the first item carries only the room id, an empty url and
        // jpeg=true, so onQuerying must resolve it. Cloud slot 0 is the app link, slots 1–3 are
        // phone links, and slot 4 equal to "0" aborts with false, which callOut turns into 202.
        LogUtil.d(TAG, "getForward ")
        forwardList.clear()
        val forwardItem = ForwardItem("", 0, id = value, jpeg = true)
        val cloud = mTalkHelperCallback?.getCloudSipList(value)
        if (cloud != null) {
            val cloudApp = ArrayList<String>()
            val cloudPhone = ArrayList<String>()
            if (cloud.isNotEmpty()) {
                if (cloud[0].isNotEmpty()) {
                    cloudApp.add(cloud[0])//app的关联
                }
                if (cloud[1].isNotEmpty()) {
                    cloudPhone.add(cloud[1])//phone的关联
                }
                if (cloud[2].isNotEmpty()) {
                    cloudPhone.add(cloud[2])//phone的关联
                }
                if (cloud[3].isNotEmpty()) {
                    cloudPhone.add(cloud[3])//phone的关联
                }
                if (cloud[4] == "0") {
                    return false
                }
            }
            forwardItem.cloudAppUrls = cloudApp
            // Without an app link, the first phone link rides on the room item; the other phones
            // become their own CENTER items. Example: cloud ["", "p1", "p2", "", "1"] gives the
            // room item cloudPhoneUrls [p1] plus one CENTER item for p2.
            if (cloudApp.isEmpty()) {
                if (cloudPhone.isNotEmpty()) {
                    //如果没有app的关联 给个默认值来排序
                    forwardItem.cloudPhoneUrls = arrayListOf<String>(cloudPhone[0])//phone的关联
                    cloudPhone.removeAt(0)
                }
            }
            forwardList.add(forwardItem)
            for (i in cloudPhone) {
                if (i.isNotEmpty()) {
                    forwardList.add(ForwardItem(i, CALL_OUT_TYPE_CENTER))
                }
            }
        } else {
            forwardList.add(forwardItem)
        }
        // System forwards follow the room entries. A valid IP becomes "sip:" + ip of IP type.
        // Otherwise a SIP URL is built only when a SIP registration succeeded, and an entry that
        // gets no URL is skipped.
        val sysForward = mTalkHelperCallback?.getSysForwardList(value)
        sysForward?.forEach {
            var url: String? = null
            var repeat = 0
            var type = 0
            val forwardUrl = it
            when {
                Util.isCorrectIp(forwardUrl) -> {
                    type = CALL_OUT_TYPE_IP
                    url = "sip:" + forwardUrl
                }

                mTalkHelperCallback?.isSipSuccess() == true || mTalkHelperCallback?.isSip2Success() == true -> {
                    //通过主备SIP进行呼叫
                    type = CALL_OUT_TYPE_SIP
                    url = if (mTalkHelperCallback?.getCloudEnable() == true
                        || mTalkHelperCallback?.getCMSEnable() == true
                        || mTalkHelperCallback?.getSysForwardSip(value) == 2
                    ) {
                        if (mTalkHelperCallback?.isSip2Success() == true
                            && mTalkHelperCallback?.isSip2Enable() == true
                        ) {
                            if (forwardUrl.startsWith("sip:")
                                && forwardUrl.contains("@")
                            ) {
                                forwardUrl
                            } else {
                                if (forwardUrl.startsWith("sip:")) {
                                    forwardUrl + "@" + mTalkHelperCallback?.sip2Proxy?.substring(4)
                                } else {
                                    "sip:" + forwardUrl + "@" + mTalkHelperCallback?.sip2Proxy?.substring(4)
                                }
                            }
                        } else if (mTalkHelperCallback?.getSysForwardSip(value) == 1
                            && mTalkHelperCallback?.isSipSuccess() == true
                            && mTalkHelperCallback?.isSipEnable() == true
                        ) {
                            if (forwardUrl.startsWith("sip:")
                                && forwardUrl.contains("@")
                            ) {
                                forwardUrl
                            } else {
                                if (forwardUrl.startsWith("sip:")) {
                                    forwardUrl + "@" + mTalkHelperCallback?.sipProxy?.substring(4)
                                } else {
                                    "sip:" + forwardUrl + "@" + mTalkHelperCallback?.sipProxy?.substring(
                                        4
                                    )
                                }
                            }
                        } else null

                    } else if (mTalkHelperCallback?.getSysForwardSip(value) == 1
                        && mTalkHelperCallback?.isSipSuccess() == true
                        && mTalkHelperCallback?.isSipEnable() == true
                    ) {
                        if (forwardUrl.startsWith("sip:")
                            && forwardUrl.contains("@")
                        ) {
                            forwardUrl
                        } else {
                            if (forwardUrl.startsWith("sip:")) {
                                forwardUrl + "@" + mTalkHelperCallback?.sipProxy?.substring(4)
                            } else {
                                "sip:" + forwardUrl + "@" + mTalkHelperCallback?.sipProxy?.substring(
                                    4
                                )
                            }
                        }
                    } else null
                }

                else -> {
                }
            }
            // onCalling loops while repeat >= 0, so dial mode 0 means one send and any other mode
            // means three sends.
            if(type == CALL_OUT_TYPE_SIP) repeat = if (mTalkHelperCallback?.getDialMode() == 0) {
                0
            } else {
                2
            }
            url?.let {
                forwardList.add(ForwardItem(it, type, repeat))
            }
        }
        return true
    }

    /**
     * 获取管理机组
     */
    private fun getConcierge(): Boolean {
        // Builds forwardList for the concierge group and returns whether all targets ring
        // together. In concierge mode 1 only the first seven entries (index 0–6) are used.
        LogUtil.d(TAG, "getConcierge")
        forwardList.clear()
        val conciergeList = mTalkHelperCallback?.getSysConciergeList()
        val cloudEnable = mTalkHelperCallback?.getCloudEnable() == true
        val concierge = mTalkHelperCallback?.getConciergeMode() == 1
        var only10001To10005 = false
        conciergeList?.forEachIndexed { index, s ->
            if (concierge && index >= 7) return@forEachIndexed
            var url: String? = null
            var repeat = 0
            var type = 0
            // A full "sip:...@..." URL is used as is, a bare IP becomes an IP entry, and any other
            // value needs a successful SIP registration. In that case the host comes from the
            // secondary proxy, the primary proxy or, failing both, the talk server.
            when {
                (s.url.startsWith("sip:") && s.url.contains("@")) -> {
                    //sip
                    type = CALL_OUT_TYPE_SIP
                    url = s.url
                }

                (Util.isCorrectIp(s.url)) -> {
                    type = CALL_OUT_TYPE_IP
                    url = Util.appendSip(s.url)
                }

                (mTalkHelperCallback?.isSipSuccess() == true
                        || mTalkHelperCallback?.isSip2Success() == true) -> {
                    type = CALL_OUT_TYPE_SIP
                    url = if ((cloudEnable
                                || mTalkHelperCallback?.getCMSEnable() == true || s.sip == 2)
                        && (mTalkHelperCallback?.isSip2Success() == true && mTalkHelperCallback?.isSip2Enable() == true)
                    ) {
                        Util.appendSip(s.url + "@" + (mTalkHelperCallback?.sip2Proxy?.substring(4)))
                    } else if (s.sip == 1
                        && (mTalkHelperCallback?.isSipSuccess() == true && mTalkHelperCallback?.isSipEnable() == true)
                    ) {
                        Util.appendSip(s.url + "@" + (mTalkHelperCallback?.sipProxy?.substring(4)))
                    } else {
                        Util.appendSip(s.url + "@" + (mTalkHelperCallback?.getTalkServer()))
                    }
                }

                else -> {
                }
            }
            if(type == CALL_OUT_TYPE_SIP) repeat = if (mTalkHelperCallback?.getDialMode() == 0) {
                0
            } else {
                2
            }
            Log.e("devlog", "url:$url")
            url?.let {
                forwardList.add(ForwardItem(it, type, repeat))
            }
        }
        // Fallback when nothing resolved: five id-only items 10001..10005, so that onQuerying
        // looks them up. Entries of the concierge SIP list such as "2:sip:a@b" are split once at
        // the first colon, which keeps the URL's own colon and attaches it to 10002.
        if (forwardList.size == 0) {
            val conciergeList = mTalkHelperCallback?.getSysConciergeSipList() ?: emptyList<String>()
            val numSipMap = mutableMapOf<Int, String>()  // 序号到SIP URL的映射
            
            // 首先构建序号到SIP URL的映射
            conciergeList.forEach {
                val parts = it.split(":", limit = 2)
                if (parts.size == 2) {
                    val num = parts[0].toIntOrNull()
                    if (num != null) {
                        numSipMap[num] = parts[1]
                    }
                }
            }
            
            for (i in CONCIERGE_MIN_ID..CONCIERGE_MAX_ID) {
                val forwardItem = ForwardItem("", 0, id = i.toString())
                if (cloudEnable) {
                    val cloudArray = ArrayList<String>()
                    
                    // 从映射中获取对应序号的SIP URL
                    val targetNum = i - 10000
                    numSipMap[targetNum]?.let {
                        cloudArray.add(it)
                    }
                    
                    if (cloudArray.isNotEmpty()) {
                        forwardItem.cloudAppUrls = cloudArray
                    }
                }
                forwardList.add(forwardItem)
            }
            only10001To10005 = true
        }
        LogUtil.d(TAG, "only10001To10005:$only10001To10005")
        // When cloud is enabled and a concierge SIP address exists, it is appended as a SIP item
        // with repeat 0 and the group rings together. Otherwise the group rings together only in
        // concierge mode 1, and never for the fallback list.
        if (cloudEnable && !only10001To10005) {
            if (mTalkHelperCallback?.getSysConciergeSip()?.isNotEmpty() == true) {
                forwardList.add(ForwardItem(mTalkHelperCallback?.getSysConciergeSip()!!, 2, 0))
                return true//一起叫
            }
        }
        return if (concierge && !only10001To10005) {
            true
        } else {
            false
        }
    }

    /**
     * 呼叫（开始呼叫的方法）
     * @param type 0 room  1 ip  2 sip  3 concierge
     * @param to ip等
     */
    private suspend fun callOut(type: Int, to: String = ""): Int {
        // While a session is active the attempt is refused with 201 and counted. Once mTryTimes
        // has reached 5 the guard falls through and initDefault starts a new session over the old
        // state.
        if (mCallResult != 10000) {
            if (mTryTimes < 5) {
                LogUtil.d(TAG, "callOut type==$type mCallResult == $mCallResult mTryTimes ==$mTryTimes")
                mTryTimes++
                return 201
            }
        }
        initDefault()
        var isCallTogether = false
        when (type) {
            CALL_OUT_TYPE_ROOM -> {//to 是 roomNo
                // 202 is returned when the cloud list's slot 4 is "0"; nothing is sent in that
                // case.
                if (!getForward(to)) return 202
                // For rooms, ringing all targets together depends only on forward mode 1.
                isCallTogether = mTalkHelperCallback?.getForwardMode() == 1
                LogUtil.d(TAG, "getForward isCallTogether $isCallTogether")
            }
            CALL_OUT_TYPE_IP -> {//to 是 ip
                forwardList.clear()
                // An IP target gets a non-empty url, so onQuerying finds nothing to resolve for
                // it.
                forwardList.add(ForwardItem(to, 1, jpeg = true))
            }
            CALL_OUT_TYPE_SIP -> {//to 是 sip 地址
                val repeat = if (mTalkHelperCallback?.getDialMode() == 0) {
                    0
                } else {
                    2
                }
                val forwardItem = ForwardItem(to, 2, repeat, jpeg = true)
                forwardList.clear()
                forwardList.add(forwardItem)
            }
            CALL_OUT_TYPE_CENTER -> {//管理机集群
                // Concierge calls ignore the to argument and take their targets from the system
                // concierge configuration.
                isCallTogether = getConcierge()
            }
        }
        LogUtil.d(TAG, "callOut ==isCallTogether == $isCallTogether")
        return callOut(isCallTogether)
    }

    /**
     * 呼叫
     */
    private suspend fun callOut(isCallTogether : Boolean = false): Int {
        // The holder is handed to callOutLaunch so that it can write the final code back; if it
        // stays untouched, 200 is returned.
        val callResult = Ref.IntRef().apply { element = 200 }
        mCallback?.onCallOutStart(isCallTogether,forwardList)
        withContext(Dispatchers.IO) {
            callOutLaunch(isCallTogether, callResult)
        }
        // getReturnCallResult clears forwardList and mCallback, so neither can be relied on after
        // this returns.
        return getReturnCallResult(callResult.element)
    }

    /**
     * 查询
     */
    internal suspend fun onQuerying(value: List<ForwardItem>, isCallTogether: Boolean): Int {
        LogUtil.d(TAG, "onQuerying")
        // Only items with an empty url need resolving; if none do, 10101 is returned at once
        // without sending a query.
        mCallResult = 10100
        var queryNum = 0
        val queryList = ArrayList<ForwardItem>()
        for (i in value) {
            when {
                i.url.isEmpty() -> {
                    queryList.add(i)
                    queryNum++
                }
            }
        }
        if (queryNum == 0) {
            mCallResult = 10101
            return 10101
        }
        LogUtil.d(TAG, "onQuerying  channel " + 0)
        var receive: Int? = null
        var url: List<String>? = null
        val timeout = TIME_QUERY
        LogUtil.d(TAG, "onQuerying  channel " + 1)
        withContext(Dispatchers.IO) {
            //先开始收集查询到的url，再逐个查询
            val urlJob = async { getUrl(timeout, queryNum) }
            queryList.forEach {
                sipQuery(it.id)
            }
            // Needs queryNum occurrences of 10107 within 1500 ms; any other Int ends the wait
            // early with that value, and a full timeout yields 10108.
            receive = getRunning(timeout, queryNum, 10107)
            url = urlJob.await()
        }
        LogUtil.d(TAG, "onQuerying  channel " + receive)
        LogUtil.d(TAG, "onQuerying  url " + url)
        if (url != null) {
            for (u in url!!) {
                for (v in value) {
                    if (receive == 10107) {//查询成功，配置url
                        if (v.id.isNotEmpty()) {
                            if (u.contains("sip:" + v.id + "@")) {//用户id存在于sipUrl中
                                v.url = u
                            }
                        }
                    }
                }
            }
        }
        // Codes other than 10107, 10108 and 10110 leave mCallResult at 10100, and that value is
        // returned.
        when (receive) {
            10108 -> {
                mCallResult = 10108
            }

            10107 -> {
                mCallResult = 10107
            }

            10110 -> mCallResult = 10110
        }
        LogUtil.d(TAG, "onQuerying  result " + mCallResult)
        return mCallResult
    }

    /**
     * 呼叫
     */
    internal suspend fun onCalling(urlList: List<ForwardItem>): Int {
        LogUtil.d(TAG, "onCalling  " + urlList + " ")
        //呼叫结果
        mCallResult = 10200
        sipResult = -1
        var host = ""
        if (urlList.isEmpty()) {
            mCallResult = 10201
            return mCallResult
        } else {
            val index = urlList[0].url.indexOf('@')
            if (index > 0) {
                host = urlList[0].url.substring(4, index)
            }
        }
        // Each pass sends all non-empty item URLs at once, plus the first item's cloud app and
        // phone links, then waits for ringing (10300).
        while (true) {
            if (urlList[0].repeat >= 0) {
                //添加需要发送的url
                val sendList = arrayListOf<String>()
                //普通url(sip&ip)
                sendList.addAll(urlList.filter {
                    it.url.isNotEmpty()
                }.map {
                    it.url
                })
                // 云端SIP
                urlList[0].cloudAppUrls?.forEach {
                    if (it.isNotEmpty()) {
                        sendList.add(it)
                    }
                }
                //云端phone
                urlList[0].cloudPhoneUrls?.forEach {
                    if (it.isNotEmpty()) {
                        sendList.add(it)
                    }
                }
                if (sendList.size == 0) {
                    mCallResult = 10201
                    return 10201
                }
                //开始通知发送
                sipCallList(sendList, urlList[0].jpeg)
                //通知ui呼叫
                mCallback?.onCalling(host, urlList[0].url)
                //根据响应/等待响应结果
                val callTime = if (urlList[0].repeat > 0) 3000L else TIME_CALL
                val channel = getRunning(callTime, 1, 10300)
                LogUtil.d(TAG, "onCalling    channel $channel")
                // The busy check (209 with sipResult 486) must come before the plain 209 case. A
                // timeout (10208) or any unmatched code leads to another pass until repeat drops
                // below zero, and the last code is returned.
                when {
                    channel == 10208 -> {//呼叫超时，继续重呼
                        mCallResult = 10208
                    }

                    channel == 209 && sipResult == 486 -> {//当前为忙
                        mCallResult = 10202
                        break
                    }

                    channel == 10300 -> {//对端响铃
                        mCallResult = 10207
                        break
                    }

                    channel == 209 -> {
                        mCallResult = 10209
                        break
                    }

                    channel == 210 -> {
                        mCallResult = 10210
                        break
                    }
                }

                // The snapshot flag is cleared so that only the first send of a sequence asks for
                // one.
                urlList[0].jpeg = false//去掉快照
                urlList[0].repeat--//历遍次数--
            } else {
                break//直到退出了
            }
        }
        LogUtil.d(TAG, "onCalling result $mCallResult")
        return mCallResult
    }

    /**
     * 响铃
     */
    internal suspend fun onRinging(index: Int = 0, isCallTogether: Boolean = false, forwardList: List<ForwardItem>? = null): Int {
        LogUtil.d(TAG, "     onRinging " + index + "  mCallResult " + mCallResult + " mCallResult " + mCallResult)
        //呼叫结果
        mCallResult = 10300
        // hostAndIp is cut the same way as in onCalling; onRinging reads forwardList[0] whenever
        // the list is non-null.
        var hostAndIp = ""
        if (forwardList != null) {
            val item = forwardList[0].url
            val index = item.indexOf('@')
            if (index > 0) {
                hostAndIp = item.substring(4, index)
            }
        }
        // When targets ring one after another, every target except the last is capped at 25 s.
        // Example: three items with a 30000 ms setting give 25000 for index 0 and 30000 for index
        // 2. With a null list i is -1, so the full time applies.
        val ringTime = if (!isCallTogether) {
            val i = forwardList?.size ?: -1
            if (index < i - 1 && getRingingTime() > 25000L) 25000L else getRingingTime()
        } else {
            getRingingTime()
        }
        // Waits for 10400 (answered); a timeout yields 10308.
        val channel = getRunning(ringTime, 1, 10400)
        // The UI is told that ringing ended only on a timeout, or on 209 when a target list
        // exists.
        if (channel == 10308 || (channel == 209 && !forwardList.isNullOrEmpty())) {
            mCallback?.onRingingEnd(hostAndIp, forwardList?.get(0)?.url ?: "")
        }
        // An answered call (10400) is recorded as 10307; unlisted codes leave mCallResult at
        // 10300.
        when (channel) {
            209 -> {
                mCallResult = 10309
            }

            210 -> {
                mCallResult = 10310
            }

            10308 -> {
                mCallResult = 10308
            }

            10400 -> {
                mCallResult = 10307
            }
        }
        LogUtil.d(TAG, "onRinging result $mCallResult")
        return mCallResult
    }

    /**
     * 通话
     */
    internal suspend fun onTalking(forwardList: List<ForwardItem>? = null): Int {
        mCallResult = 10400
        // A landline peer, as judged by TalkLogUtil from the first item and the TalkLog made in
        // onTalkPlay, is capped at 60 s of talk.
        var talkTime = getTalkTime()
        if (forwardList!=null&&forwardList!!.isNotEmpty()) {
            var number=forwardList[0]
            if(TalkLogUtil.isLandline(number, mTalkingLog) && talkTime > 60000L){
                talkTime=60000L
            }
        }
        LogUtil.d(TAG, "onTalking talkTime " + talkTime)
        val channel = getRunning(talkTime, 1, 209)
        LogUtil.d(TAG, " onTalking receive " + channel)
        // Codes other than 209, 210 and 10408 stay in mCallResult exactly as received and are
        // returned as they are.
        mCallResult = channel
        when {
            channel == 209 -> {
                mCallResult = 10409
            }

            channel == 210 -> {
                mCallResult = 10410
            }

            channel == 10408 -> {
                mCallResult = 10408
            }
        }
        // onTalkingEnd fires only for outgoing calls that have a target list, whatever the outcome
        // of the talk.
        if (forwardList != null && forwardList.isNotEmpty()){
            var hostAndIp = ""
            val item = forwardList[0].url
            val index = item.indexOf('@')
            if (index > 0) {
                hostAndIp = item.substring(4, index)
            }
            mCallback?.onTalkingEnd(hostAndIp, forwardList[0].url)
        }
        LogUtil.d(TAG, " onTalking result $mCallResult")
        return mCallResult
    }

    /**
     * 获得响铃时间
     */
    private fun getRingingTime(): Long = mTalkHelperCallback?.getRingingTime() ?: TIME_RINGING

    /**
     * 获得通话时间
     */
    private fun getTalkTime(): Long = mTalkHelperCallback?.getTalkTime() ?: TIME_TALK


    /**
     * 等待
     * @param timeout 需要等待的时间
     * @param successTimes 匹配的结果的次数，e.g:为1的时候代表，满足匹配后会才退出
     * @param targetRunning 匹配的结果
     */
    internal suspend fun getRunning(timeout: Long, successTimes: Int = 1, targetRunning: Int): Int {
        // mRunningFlow keeps one replayed value and drops the oldest one on overflow. Its cache is
        // emptied before collecting, so only events emitted during this wait count. Non-Int values
        // are ignored, the target is counted up to successTimes, and any other Int ends the wait
        // at once.
        LogUtil.d(TAG, "getRunning  successTimes  " + successTimes + " targetRunning " + targetRunning)
        //超时时的默认结果
        var result = when (mCallResult) {
            10200 -> 10208
            10300 -> 10308
            10400 -> 10408
            else -> 10108
        }
        var targetTimes = 0
        try {
            withTimeout(timeout) {
                mRunningFlow.resetReplayCache()
                mRunningFlow.first {
                    LogUtil.d(TAG, "getRunning new  $result after $it")
                    // result is overwritten on each event, so a timeout after a partial match
                    // returns the target. Example: target 10107 with successTimes 2 and only one
                    // 10107 received returns 10107 and not 10108.
                    result = it as? Int ?: return@first false
                    if (result == targetRunning) {//满足条件
                        targetTimes++
                        targetTimes >= successTimes//满足次数
                    } else {
                        true
                    }
                }
            }
        } catch (e: TimeoutCancellationException) {
            LogUtil.d(TAG, "getRunning timeout $result")
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // A hang-up (210) gets an extra 200 ms pause before the result is returned.
        if (result == 210) {
            delay(200L)
            LogUtil.d(TAG, "getRunning CALL_RESULT_RUNNING_HAND_UP")
        }
        LogUtil.d(TAG, "getRunning  result $result")
        return result
    }

    /**
     * Collects URLs until successTimes have arrived or the timeout passes; on timeout the partial
     * list is returned instead of null.
     */
    internal suspend fun getUrl(timeout: Long, successTimes: Int = 1): List<String> {
        val tempList = ArrayList<String>()
        var times = 0
        withTimeoutOrNull(timeout) {
            mUrlFlow.first {
                tempList.add(it)
                times++
                times >= successTimes//满足次数
            }
        }

        LogUtil.d(TAG, "getUrl  result $tempList")
        return tempList
    }

    /**
     * 挂断时，在通话中触发会用到的线程
     */
    internal suspend fun autoSipStop(job: Job?, index: Int, value: List<ForwardItem>, isCallTogether: Boolean, callResult: Int) {
        // A hang-up code (10210 or 10310) cancels the given job. Otherwise a stage timeout is
        // stopped only when a later target remains: with a 2 s pause for concierge or cloud
        // targets, or 300 ms when targets ring one after another. The replay cache is then cleared
        // for the next stage.
        LogUtil.d(TAG, "autoSipStop  mCallResult " + mCallResult)
        when (callResult) {
            10210 -> job?.cancel()
            10310 -> job?.cancel()
            else -> {
                if ((value[0].type == CALL_OUT_TYPE_CENTER || (value[0].type == 0 && value[0].hasCloudPhone()) || (value[0].type == 0 && value[0].hasCloudApp()))
                    && index < forwardList.size - 1
                ) {//中途云端挂断需要等待2s
                    autoSipStop(callResult)
                    delay(2000L)//2s
                } else if (!isCallTogether && index < forwardList.size - 1) {
                    autoSipStop(callResult)
                    delay(300L)
                }
            }
        }
        mRunningFlow.resetReplayCache()
    }

    /**
     * 挂断（主要是在还没接通）
     */
    private fun autoSipStop(callResult: Int): Boolean {
        // Stops the SIP session only for the three stage timeout codes and reports whether it did.
        return when (callResult) {
            10208 -> {
                sipStop()
                true
            }

            10308 -> {
                sipStop()
                true
            }

            10408 -> {
                sipStop()
                true
            }

            else -> {
                false
            }
        }
    }

    /**
     * 返回结果
     */
    private fun getReturnCallResult(callResult: Int): Int {
        // reset() runs before the stop, so state is already idle when /talk/stop is sent for a
        // timeout code.
        LogUtil.d(TAG, "getReturnCallResult ==callResult == $callResult")
        reset()
        autoSipStop(callResult)
        LogUtil.d(TAG, "getReturnCallResult ==returnCallResult == $callResult")
        return callResult//返回结果
    }

    override fun setCallback(callback: ITalkCallback?) {
        mCallback = callback
    }

    /**
     * Each of these entry points suspends until the whole session ends and returns its final code.
     */
    override suspend fun callRoomNo(id: String): Int {
        return callOut(CALL_OUT_TYPE_ROOM, id)
    }

    override suspend fun callIP(ip: String): Int {
        return callOut(CALL_OUT_TYPE_IP, ip)
    }

    override suspend fun callSip(sip: String): Int {
        return callOut(CALL_OUT_TYPE_SIP, sip)
    }

    override suspend fun callCenter(): Int {
        return callOut(CALL_OUT_TYPE_CENTER)
    }

    override suspend fun callIn(autoAnswer: Boolean): Int {
        // initDefault keeps mCallback, so UI events still arrive for the incoming session.
        initDefault()
        if (autoAnswer) {
            sipAnswer()
        } else {
            val result = onRinging()
            LogUtil.d(TAG, "callIn   onRinging $result")
            if (result == 10308 || result == 10309) {
                return getReturnCallResult(result)
            }
        }
        // With autoAnswer the ringing stage is skipped, and no answer is emitted: the talking stage
        // would take it as its end. Otherwise a ring timeout (10308) or 10309
        // ends the call; every other ringing result goes on to the talking stage.
        val result = onTalking()
        return getReturnCallResult(result)
    }

    /**
     * The SIP start is sent synchronously, while the answer event is emitted later on the IO
     * scope.
     */
    override fun answer() {
        LogUtil.d(TAG, "answer")
        sipAnswer()
        mCoroutineScope.launch {
            emitAnswer()
        }
    }

    /**
     * The package-qualified call reaches the top-level handUp; written unqualified, it would call
     * this member again.
     */
    override fun handUp() {
        LogUtil.d(TAG, "handUp == mCallResult $mCallResult")
        if (isQuerying()) {//查询中的挂断
            mCoroutineScope.launch {
                com.ixdavo.talkhelper.handUp()
            }
        } else {//待机中(被叫模式和这里一样)   （其他模式）
            mCoroutineScope.launch {
                // The emission is launched asynchronously, so sipStop may be sent before the
                // waiting stage receives the hang-up.
                emitHangUpResult()
            }
            sipStop()
        }
    }

    override fun onSipQuery(body: String) {
        // The UI is told the raw result first; the URL then goes to sipUrlEmit on the scope.
        val param = Dxml(body)
        val url = param.getText("/params/url") ?: ""//查询结果
        val name = param.getText("params/name", "") ?: ""//匹配结果
        LogUtil.d(TAG, "onSipQuery == $url  ==  $name")
        mCallback?.onQueryResult(url, name)
        mCoroutineScope.launch {
            sipUrlEmit(url)
        }
    }

    /**
     * 目前主要用于获取显示名称
     */
    override fun onTalkHost2Id(body: String) {
        // Missing name or host values become empty strings before they are passed to the UI and to
        // hostToIdReset.
        val param = Dxml(body)
        val name = param.getText("/params/name", "") ?: ""//匹配结果
        val host = param.getText("/params/host", "") ?: ""//host
        LogUtil.d(TAG, "onTalkHost2Id  displayName == $name  host == $host")
        mCallback?.onDisplayName(host, name)
        mCoroutineScope.launch {
            hostToIdReset(name, host)
        }
    }

    override fun onSipResult(body: String) {
        // A missing result element reads as 0.
        sipResult = Dxml(body).getInt("/params/result", 0)
        LogUtil.d(TAG, "onSipResult  result == $sipResult")
    }

    /**
     * sip中在响铃时该调
     */
    override fun onSipRinging(body: String) {
        // The peer is recorded before notifying, so getCurrentPeerHost already returns the
        // normalized host inside onRinging.
        val param = Dxml(body)
        val host = param.getText("/params/host") ?: ""
        val ip = param.getText("/params/ip") ?: ""
        mCurrentPeerHost = normalizePeerHost(host, ip)
        mCurrentPeerIp = ip
        LogUtil.d(TAG, "onSipRinging  host == $host   ip == $ip")
        val index = ++ringIndex
        mCallback?.onRinging(index, host, ip)
        mCoroutineScope.launch {
            sipRingingEmit()
        }
    }

    /**
     * sip中在接听时被调
     */
    override fun onTalkPlay(body: String) {
        // The TalkLog created here is what onTalking's landline check reads.
        val param = Dxml(body)
        val host = param.getText("/params/host") ?: ""
        val ip = param.getText("/params/ip") ?: ""
        mCurrentPeerHost = normalizePeerHost(host, ip)
        mCurrentPeerIp = ip
        mTalkingLog = TalkLog(host = host, ip = ip)
        LogUtil.d(TAG, "onTalkPlay  host == $host   v == $ip")
        mCallback?.onTalking(host, ip)
        mCoroutineScope.launch {
            talkPlayEmit()
        }
    }

    /**
     * Only emits the stop event; the waiting stage decides what it means.
     */
    override fun onTalkStop(body: String) {
        LogUtil.d(TAG, "onTalkStop  running0 == $mCallResult  sipResult == $sipResult  mCallResult == $mCallResult")
        mCoroutineScope.launch {
            talkStopEmit()
        }
        LogUtil.d(TAG, "onTalkStop  running1 == $mCallResult")
    }
    /**
     * sip中在收到对端握手后调用
     */
    override fun onTalkStart(body: String) {
        // Empty host or ip values do not overwrite the peer fields set earlier in the session.
        LogUtil.d(TAG, "onTalkStart  running0 == $mCallResult")
        val param = Dxml(body)
        val host = param.getText("/params/host") ?: ""
        val ip = param.getText("/params/ip") ?: ""
        if(host.isNotEmpty()) mCurrentPeerHost = normalizePeerHost(host, ip)
        if(ip.isNotEmpty()) mCurrentPeerIp = ip
        LogUtil.d(TAG, "onTalkStart  _______________________mCurrentPeerHost:${mCurrentPeerHost}_______________mCurrentPeerIp:$mCurrentPeerIp")
        // Only an idle helper accepts an incoming handshake; in any other stage it is rejected
        // with sipStop.
        if(mCallResult == 10000) {
            //呼入相关
            mTalkHelperCallback?.callIn(host, ip,if(host == mHost) mDisplayName else "")
        } else {//非待机状态，挂断
            sipStop()
        }
    }

    /**
     * These checks rely on the code ranges set by the stage methods; after a ringing-stage answer
     * the code 10307 still counts as ringing.
     */
    override fun isIdle() = mCallResult == 10000

    override fun isQuerying() = mCallResult == 10100

    override fun isCalling() = mCallResult in 10200..10210

    override fun isRinging() = mCallResult in 10300..10310

    override fun isTalking() =
        mCallResult in 10400..10410

    private fun normalizePeerHost(host: String, ip: String): String {
        if (host.isEmpty()) {
            return host
        }
        return when {
            host.contains("@") -> if (host.startsWith("sip:", ignoreCase = true)) {
                host.substring(4)
            } else {
                host
            }
            Util.isCorrectIp(ip) -> "$host@$ip"
            else -> host
        }
    }
}
