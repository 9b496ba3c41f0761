/*
 * Runs an outgoing call to a room number and keeps the temporary call log `mCallLogTmpList` in
 * step with each phase of that call. `load` stores the target number and an optional contact name,
 * then registers this object as the callback of `mTalkHelper`. `startTalk` adds a query-phase
 * entry and then places the call. The helper's callbacks (`onQueryResult`, `onDisplayName`,
 * `onCalling`, `onRinging`, `onTalking`) update or append `CallLogInfo` entries and stamp their
 * phase times. Name and ringing state go to the UI through `postValue`, because most of this work
 * runs on `Dispatchers.IO`. `load` must run before `startTalk` so that `mRoomNo` and
 * `mContactName` are already set when the first entry is built.
 */
package com.ixdavo.panel.talk

import android.text.TextUtils
import android.util.Log
import androidx.lifecycle.viewModelScope
import com.ixdavo.misc.SysCallLog.CallLogInfo
import com.ixdavo.misc.SysHttpEvent
import com.ixdavo.misc.SysPhonebook
import com.ixdavo.misc.cloud.CloudHelper
import com.ixdavo.panel.R
import com.ixdavo.v700.DateUtils
import com.ixdavo.v700.LogUtils
import com.ixdavo.v700.sys
import com.ixdavo.v700.utils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class TalkRoomViewModel : TalkViewModel() {

    override var mTalkVMType = 2
    var mRoomNo = ""//呼叫的号码

    var mContactName = ""//呼叫的名字

    /**
     * Reads the dialled number from `args[0]` and the contact name from `args[3]`; indices 1 and 2
     * are not used here. An argument that is missing or is not a String leaves the current value
     * in place.
     */
    override fun load(vararg args: Any?) {
        LogUtils.d(TAG, "load  ==mRoomNo==${args[0] as String}")
        if (args.isNotEmpty() && args[0] is String) {
            mRoomNo = args[0] as String
        }
        // The size check is needed because `args[3]` exists only when at least four arguments are
        // passed.
        if (args.size > 3 && args[3] is String) {
            mContactName = args[3] as String
        }
        mTalkHelper.setCallback(this)
        LogUtils.d(TAG, "load  ==mRoomNo==${mRoomNo} ==mContactName==${mContactName}")
    }

    /**
     * The steps run in order on the IO dispatcher. First the configured HTTP "Make_Call" event is
     * fired, then the query entry is logged and the UI is primed, and only then is the room
     * called. The value returned by `callRoomNo` goes to `showResult`.
     */
    override fun startTalk() {
        viewModelScope.launch(Dispatchers.IO) {
            SysHttpEvent.fireGetIfConfigured(
                SysHttpEvent.make_call_url,
                mapOf("number" to mRoomNo, "event" to "Make_Call")
            )
            onCallStart(mRoomNo)
            mTalkHelper.callRoomNo(mRoomNo).let {
                showResult(it)
            }
        }
    }

    /**
     * `currentTime` must be set first, because `handleCallLogListFirst` uses it as both the entry
     * time and `startQueryTime`. The shown name is taken from entry 0 of the list.
     */
    private fun onCallStart(roomNo: String) {
        currentTime = DateUtils.getTimeInMillisWithDST()
        handleCallLogListFirst(roomNo, CallLogInfo.RUNNING_QUERY)
        showNameValue.postValue(getShowName(mCallLogTmpList[0]))
        showTimeValue.postValue(getString(R.string.sCaller_call))
        ringingValue.postValue(true)
    }

    override fun onQueryResult(url: String, name: String) {
        LogUtils.d(TAG, "handleCallLogListFirst onQueryResult  ==url==${url}  ==name ==${name}  ")
        if (TextUtils.isEmpty(url)) return
        val urlSub = url.split(":")
        if (urlSub.size != 3) return
        val url2 = urlSub[1]
        Log.d("handleCallLogListFirst", "  url2 : $url2")
        if (!url2.contains("@")) return
        val roomNo = url2.substring(0, url2.indexOf("@"))
        val ip = url2.substring(url2.indexOf("@") + 1)
        Log.d("handleCallLogListFirst", "  roomNo : $roomNo ip : $ip")
        // Only an entry for this room that is still in the query phase is moved to calling. It
        // also gets its query end time and the resolved ip.
        val item =
            mCallLogTmpList.firstOrNull { it.host == roomNo && it.running == CallLogInfo.RUNNING_QUERY }
        if (item != null) {
            item.running = CallLogInfo.RUNNING_CALLING
            item.endQueryTime = DateUtils.getTimeInMillisWithDST()
            item.ip = ip
            // A phonebook name set earlier takes priority. The ip lookup (type 1) runs only when
            // no phonebook name exists yet.
            if (item.phonebookName.isNullOrEmpty()) {
                val book = SysPhonebook.getPhonebookItemByType(
                    ip, 1
                )
                book?.let {
                    item.phonebookName = book.name
                    item.name = book.name
                    item.number = book.number
                    showNameValue.postValue(mCallLogTmpList[0].name)
                }
            }
        }
    }

    /**
     * Applies a display name reported by the far end. It goes only to the first entry for this
     * host that is in the calling phase and has no phonebook name, so phonebook names are never
     * overwritten. An empty name changes nothing.
     */
    override fun onDisplayName(host: String, name: String) {
        LogUtils.d(TAG, "handleCallLogListFirst onDisplayName  ==host==${host}  ==name ==${name}  ")
        if (TextUtils.isEmpty(name)) return
        mCallLogTmpList.firstOrNull {
            LogUtils.debug(
                TAG, "handleCallLogListFirst  ==host==${it.host}  ==running ==${it.running}  "
            )
            if (it.host == host) {
                if (it.phonebookName.isNullOrEmpty() && it.running == CallLogInfo.RUNNING_CALLING) {
                    return@firstOrNull true
                }
            }
            return@firstOrNull false
        }?.apply {
            LogUtils.d(
                TAG, "handleCallLogListFirst  ==host==${this.host}  ==name ==${running}   "
            )
            displayName = name
            this.name = name
            // The posted name is entry 0's name, which is not necessarily the entry just updated.
            showNameValue.postValue(mCallLogTmpList[0].name)
        }
    }

    /**
     * Name priority is: the contact name from `load`, then the room's phonebook entry (type 0),
     * then the default room string. A phonebook hit also replaces the number with the apartment
     * value. The ip stays empty until `onQueryResult` fills it in.
     */
    private fun handleCallLogListFirst(mRoomNum: String, running: Int) {
        val item: CallLogInfo
        val defRoomStr = utils.getDefRoomStr(mRoomNum)
        var name: String = defRoomStr
        var number: String = mRoomNum
        var phonebookName = ""

        if (mContactName.length > 0) {
            name = mContactName
            phonebookName = mContactName
        } else {
            val book = SysPhonebook.getPhonebookItemByType(
                mRoomNum, 0
            )
            book?.let {
                name = book.name
                number = book.apartment
                phonebookName = book.name
            }
        }

        item = CallLogInfo(
            CallLogInfo.LOG_TYPE_ROOM,
            name,
            number,
            mRoomNum,
            "",
            currentTime,
            CallLogInfo.MODE_OUT,
            running
        )

        item.startQueryTime = currentTime
        item.defaultName = defRoomStr
        item.phonebookName = phonebookName

        mCallLogTmpList.add(
            item
        )
    }

    /**
     * Stamps the current time into phase fields that are still 0, so a later call never overwrites
     * a time already recorded. For a calling entry, the first call sets `startCallTime` and the
     * second sets `endCallTime`; any later calls leave it unchanged.
     */
    override fun onCalling(host: String, url: String) {
        super.onCalling(host, url)
        LogUtils.d(TAG, "onCalling")
        val time = DateUtils.getTimeInMillisWithDST()
        for (callLogInfo in mCallLogTmpList) {
            when (callLogInfo.running) {
                CallLogInfo.RUNNING_QUERY -> {
                    if (callLogInfo.endQueryTime == 0L) {
                        callLogInfo.endQueryTime = time
                    }
                }
                CallLogInfo.RUNNING_CALLING -> {
                    if (callLogInfo.startCallTime == 0L) {
                        callLogInfo.startCallTime = time
                    } else if (callLogInfo.endCallTime == 0L) {
                        callLogInfo.endCallTime = time
                    }
                }
                CallLogInfo.RUNNING_RINGING -> {
                    if (callLogInfo.endRingTime == 0L) {
                        callLogInfo.endRingTime = time
                    }
                }
                else -> {}
            }
        }
    }

    override fun onRinging(ringIndex: Int, host: String, ip: String) {
        super.onRinging(ringIndex, host, ip)
        handleCallLogList(ringIndex, host, ip, CallLogInfo.RUNNING_RINGING)
    }

    /**
     * Talking stops the ringing indicator and starts a countdown of `sys.talk.timeout`. The entry
     * is logged with `ringIndex` -1 because no ring slot applies to it.
     */
    override fun onTalking(host: String, ip: String) {
        super.onTalking(host, ip)
        ringingValue.postValue(false)
        countDown(sys.talk.timeout)
        handleCallLogList(-1, host, ip, CallLogInfo.RUNNING_TALK)
    }

    /**
     * Runs in a coroutine. Unit tests use `Dispatchers.Unconfined` so the list is updated at once,
     * before the caller continues.
     */
    private fun handleCallLogList(ringIndex: Int, host: String, ip: String, running: Int) {
        val context = this
        viewModelScope.launch(if (unitTest) Dispatchers.Unconfined else Dispatchers.IO) {
            currentTime = DateUtils.getTimeInMillisWithDST()
            LogUtils.d(TAG, "handleCallLogList  : host  ${host} ip ${ip} running ${running}")
            LogUtils.d(TAG, "handleCallLogList  : mode  0 currentTime ${currentTime}")
            var find: CallLogInfo? = null
            for (it in mCallLogTmpList) {
                if (find == null && ((it.ip + it.host == ip + host) || it.ip + it.host == ip + "error")
                    && it.endRingTime == 0L
                ) {
                    find = it;
                } else if(running == CallLogInfo.RUNNING_TALK && it.running == CallLogInfo.RUNNING_RINGING && it.endRingTime == 0L) {
                    it.endRingTime = currentTime
                }
            }

            // When no entry matches, the peer is classified from its ip. The order is cloud SIP,
            // then local SIP account 1 or 2, then a bare IP (host "error" or empty), and otherwise
            // a room.
            if (find == null) {
                LogUtils.d(TAG, "handleCallLogList  : null")
                var name = ""
                var number = ""
                var buildUnitRoom = ""
                var type = CallLogInfo.LOG_TYPE_SIP
                LogUtils.d(
                    TAG,
                    "handleCallLogList  : contains  " + ip
                        .contains(sys.sip.realm) + "   "
                )
                if (context.isCloudSipTalking(ip)) {
                    name = mRoomNo
                    number = "sip:$host@$ip"
                    buildUnitRoom = mRoomNo
                    // A cloud account that maps to a room number is logged as an app call. Any
                    // other cloud account is logged as a landline, with the host used as its name.
                    type = if (CloudHelper.findSipRoomNumByAccount(host) != null) {
                        CallLogInfo.LOG_TYPE_SIP_APP
                    } else {
                        name = host
                        CallLogInfo.LOG_TYPE_SIP_LANDLINE
                    }
                } else if (context.isSipTalking(ip) != SIP_NO_TALKING) {
                    name = host
                    number = ("sip:" + host + "@"
                            + if (context.isSipTalking(ip) == SIP_1_TALKING) sys.sip.realm else sys.sip2.realm)
                } else if (utils.isCorrectIp(ip) && ("error" == host || TextUtils.isEmpty(host))) {
                    type = CallLogInfo.LOG_TYPE_IP
                    buildUnitRoom = mRoomNo
                    number = ip
                    name = number
                } else {
                    type = CallLogInfo.LOG_TYPE_ROOM
                }
                LogUtils.d(TAG, "handleCallLogList  : type ${type} name ${name}  number ${number} ")
                // Only the IP and SIP types look up the phonebook, using the type itself as the
                // lookup kind. A hit replaces both the name and the number.
                if (type == CallLogInfo.LOG_TYPE_IP || type == CallLogInfo.LOG_TYPE_SIP) {
                    //通讯录
                    val book = SysPhonebook.getPhonebookItemByType(
                        number, type
                    )
                    if (book != null) {
                        name = book.name
                        number = book.number
                    }
                }
                LogUtils.d(
                    TAG,
                    "handleCallLogList: after book type $type name $name number $number"
                )
                // Room peers are passed to `handleCallLogListSub`, which does its own
                // room-specific name lookup. All other types are appended here, with ring start
                // time, `buildUnitRoom` and `ringIndex` set.
                if (type == CallLogInfo.LOG_TYPE_ROOM) {
                    handleCallLogListSub(ringIndex, host, ip, running)
                } else {
                    val item = CallLogInfo(
                        type,
                        name,
                        number,
                        host,
                        ip,
                        currentTime,
                        CallLogInfo.MODE_OUT,
                        running
                    )
                    item.startRingTime = currentTime
                    item.buildUnitRoom = buildUnitRoom
                    item.ringIndex = ringIndex
                    mCallLogTmpList.add(
                        item
                    )
                }
            } else {
                //修改时间
                if (running == CallLogInfo.RUNNING_RINGING) {
                    find.endCallTime = currentTime
                    find.startRingTime = currentTime
                    find.running = running
                    find.ringIndex = ringIndex
                } else if (running == CallLogInfo.RUNNING_TALK) {
                    find.endRingTime = currentTime
                    find.startTalkTime = currentTime
                    find.running = running
                    // A landline call that reaches talking sends a usage notice to the cloud,
                    // using the entry's `buildUnitRoom`.
                    if (find.type == CallLogInfo.LOG_TYPE_SIP_LANDLINE) {
                        CloudHelper.sendVasUseSuccess(find.buildUnitRoom)
                    }
                }
            }
        }
    }

    /**
     * Builds a room entry for a ringing or talking peer. It looks up the phonebook by host first,
     * then by ip, and otherwise falls back to the default room string. It runs inside
     * `handleCallLogList`'s coroutine, so `currentTime` is the value that function just set.
     */
    private fun handleCallLogListSub(
        ringIndex: Int, host: String, ip: String, running: Int
    ) {
        LogUtils.d(TAG, "handleCallLogListSub: host  ${host} ip ${ip}  running ${running}")
        val defRoomStr = utils.getDefRoomStr(host)
        var name: String = defRoomStr
        var number: String = host
        var phonebookName = ""
        val book = SysPhonebook.getPhonebookItemByType(
            host, 0
        )
        if (book != null) {
            name = book.name
            number = book.apartment
            phonebookName = book.name
        } else {
            LogUtils.d(TAG, "handleCallLogListSub  : getPhonebookItemByType null")
            val book1 = SysPhonebook.getPhonebookItemByType(
                ip, 0
            )
            book1?.let {
                name = book1.name
                number = book1.apartment
                phonebookName = book1.name
            }
        }

        val item = CallLogInfo(
            CallLogInfo.LOG_TYPE_ROOM,
            name,
            number,
            host,
            ip,
            currentTime,
            CallLogInfo.MODE_OUT,
            running
        )

        item.defaultName = defRoomStr
        item.phonebookName = phonebookName

        item.startRingTime = currentTime
        item.ringIndex = ringIndex
        mCallLogTmpList.add(
            item
        )
    }

}
