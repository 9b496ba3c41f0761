package com.ixdavo.model

import android.content.Intent
import android.text.TextUtils
import android.util.Log
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.ixdavo.api.ApiDevent
import com.ixdavo.api.ApiParamException
import com.ixdavo.api.ApiParamType
import com.ixdavo.api.ApiService
import com.ixdavo.api.checkParamTypes
import com.ixdavo.api.requireAnyKey
import com.ixdavo.api.requireParams
import com.ixdavo.misc.Sound
import com.ixdavo.misc.SysCallLog
import com.ixdavo.misc.SysTalk
import com.ixdavo.misc.SysUnlockLog
import com.ixdavo.misc.contacts.Phonebook
import com.ixdavo.panel.talk.TalkActivity
import com.ixdavo.talkhelper.TalkHelper
import com.ixdavo.v700.LogUtils
import com.ixdavo.v700.Model
import com.ixdavo.v700.dmsg
import com.ixdavo.v700.sys
import com.ixdavo.v700.utils
import java.io.File

// Handlers for wallpaper, RTSP feed, call and unlock logs,
// call start and end, call timeout and network MAC settings.
class ApiServiceImpl : ApiService {

    override fun advancedWallpaperSettings(method: String, paramsStr: String): Any? {

        // 这里把用户指定的文件拷贝一份出来当做壁纸使用

        //{
        //   #必填字段#
        //   "action" : 0,

        //   #可选字段#
        //   "resource_path" : "/mnt/sdcard/aaa.jpg",

        //   #可选字段#
        //   "path" : "/mnt/sdcard/aaa.jpg",

        //   #返回字段#
        //   "resource_uri" : "http://:8080/img/aaa.jpg"
        //}

        Log.e("ApiServiceImpl", "advancedWallpaperSettings: " + paramsStr)

        when (method) {
            ApiDevent.METHOD_GET -> {

                return JSONObject().apply {
                    put(
                        "resource_uri", utils.syncWallpaperHttpLink(
                            sys.background.file_path.takeUnless {
                                TextUtils.isEmpty(it)
                            } ?: sys.HomeBackground.file_path.takeUnless {
                                TextUtils.isEmpty(it)
                            } ?: ""
                        ) // 此处回传的是设置桌面壁纸界面显示的壁纸。
                    )
                }
            }

            ApiDevent.METHOD_POST -> return paramsStr.takeUnless { it.isEmpty() }?.let {

                val jObj = JSON.parseObject(it)
                jObj.requireParams("action" to ApiParamType.INT)

                val action = jObj.getIntValue("action")
                var resourceUri = jObj.getString("resource_path")
                if (TextUtils.isEmpty(resourceUri)) {
                    resourceUri = jObj.getString("path")
                }
                if (action == 0) {
                    if (TextUtils.isEmpty(resourceUri)) {
                        throw ApiParamException("Missing required parameter(s): resource_path")
                    }
                    utils.setFilePermission(resourceUri)
                    utils.remount("/var")
                    // extract extension
                    val ext = resourceUri.substring(resourceUri.lastIndexOf(".") + 1)
                    val newPath = if (Model.is902D()) {
                        "/storage/emulated/legacy/Pictures/bg_${System.currentTimeMillis()}." + ext
                    } else {
                        "/storage/emulated/0/Pictures/bg_${System.currentTimeMillis()}." + ext
                    }
                    // ensure parent exists
                    val parent = File(newPath).parentFile
                    if (parent != null && !parent.exists()) {
                        parent.mkdirs()
                    }
                    // copyFileTo(from, to)
                    val ok = utils.copyFileTo(resourceUri, newPath)
                    Log.e("ApiServiceImpl", "advancedWallpaperSettings copy=$ok from=$resourceUri to=$newPath")
                    if (ok) {
                        utils.deleteSingleFile(sys.background.file_path)
                        utils.deleteSingleFile(resourceUri)
                        sys.background.file_path = newPath
                        // Clear HomeBackground to avoid stale default path shown after delete.
                        utils.deleteSingleFile(sys.HomeBackground.file_path)
                        sys.HomeBackground.file_path = ""
                    }
                    else
                        throw ApiParamException("Failed to copy wallpaper file")

                    utils.syncWallpaperHttpLink(newPath)

                } else {
                    utils.deleteSingleFile(sys.background.file_path)
                    sys.background.file_path = ""
                    // Clear HomeBackground too; otherwise GET falls back to it.
                    utils.deleteSingleFile(sys.HomeBackground.file_path)
                    sys.HomeBackground.file_path = ""
                    utils.syncWallpaperHttpLink("")
                }
                sys.save(false)
                Log.e("ApiServiceImpl", "advancedWallpaperSettings path: " + sys.background.file_path)

                val intent = Intent("action_set_desktop_bg")
                SysTalk.mContext.sendBroadcast(intent)
                ""
            }

            else -> return null
        }
    }

    override fun rtspFeed(method: String, paramsStr: String): Any? {
        when (method) {
            ApiDevent.METHOD_GET -> return JSONObject().apply {

                val rtspArray = JSONArray()
                val feedCnt = sys.feed.max

                (0 until feedCnt).forEach {
                    rtspArray.add(
                        sys.feed.url[it]
                    )
                }
                put("rtsp_feed_url_list", rtspArray)
            }

            ApiDevent.METHOD_POST -> return paramsStr.takeUnless { it.isEmpty() }?.let {

                val jObj = JSON.parseObject(it)
                jObj.requireParams("rtsp_feed_url_list" to ApiParamType.ARRAY)

                val feedArray = jObj.getJSONArray("rtsp_feed_url_list")
                if(feedArray.size > 4)
                    return null

                for (item in feedArray) {
                    if(TextUtils.isEmpty(item.toString()))
                        return null
                }

                sys.feed.max = feedArray.size
                (0 until sys.feed.max).forEach {
                    sys.feed.url[it] = feedArray.get(it).toString()
                }
                sys.save()
                ""
            }

            else -> return null
        }
    }

    override fun getCallLogs(method: String, paramsStr: String): Any? {
        when (method) {
            ApiDevent.METHOD_GET -> return JSONArray().apply {
                for (talkLog in SysCallLog.callLogsList) {
                    val item = JSONObject().apply {
                        put("name", talkLog.name ?: "")
                        put("number", talkLog.number ?: "")
                        put("timeout", talkLog.timeout)
                        put("ts", talkLog.ts)
                        put("type", talkLog.type)
                        put("snapshot", talkLog.snapshot ?: "")
                    }
                    add(item)
                }
            }

            ApiDevent.METHOD_POST -> return paramsStr.takeUnless { it.isEmpty() }?.let {
                val jObj = JSON.parseObject(paramsStr)
                jObj.requireParams("index" to ApiParamType.STRING)
                val deleteCalllog = jObj.getString("index")
                if(deleteCalllog == "-1")
                    SysCallLog.deleteAllLogs()
                else
                    SysCallLog.deleteCallLogs(deleteCalllog)
                ""
            }

            else -> return null
        }
    }

    override fun getUnlockLogs(method: String, paramsStr: String): Any? {
        when (method) {
            ApiDevent.METHOD_GET -> return JSONArray().apply {
                for (unlockLogs in SysUnlockLog.unlockLogsList) {
                    val item = JSONObject().apply {
                        put("group", unlockLogs.group ?: "")
                        put("relay", unlockLogs.relay ?: "")
                        put("status", unlockLogs.status)
                        put("ts", unlockLogs.ts)
                        put("unlock_type", unlockLogs.unlock_type)
                        put("user_type", unlockLogs.user_type )
                        put("name", unlockLogs.name ?: "")
                        put("number", unlockLogs.number ?: "")
                    }
                    add(item)
                }
            }

            ApiDevent.METHOD_POST -> return paramsStr.takeUnless { it.isEmpty() }?.let {
                val jObj = JSON.parseObject(paramsStr)
                jObj.requireParams("index" to ApiParamType.STRING)
                val deleteUnlocklog = jObj.getString("index")
                if(deleteUnlocklog == "-1")
                    SysUnlockLog.deleteAllLogs()
                else
                    SysUnlockLog.deleteUnlockLogs(deleteUnlocklog)
            }

            else -> return null
        }
    }

    override fun getCallLogsFile(method: String, paramsStr: String): Any? {
        when (method) {
            ApiDevent.METHOD_GET -> return JSONObject().apply {
                put("resource_uri", "/cfg/talk.xml")
            }
            else -> return null
        }
    }

    override fun geCallStatus(method: String, paramsStr: String): Any? {
        when (method) {
            ApiDevent.METHOD_GET -> {
                return JSONObject().apply {
                    // Coarse status:
                    // - "Calling"  : querying or calling
                    // - "Ringing"  : ringing
                    // - "Talking"  : talking
                    // - "Idle"     : none
                    val statusStr = when {
                        TalkHelper.isQuerying || TalkHelper.isCalling -> "Calling"
                        TalkHelper.isRinging -> "Ringing"
                        TalkHelper.isTalking -> "Talking"
                        else -> "Idle"
                    }
                    put("status", statusStr)
                }
            }

            else -> return null
        }
    }

    override fun startCall(method: String, paramsStr: String): Any? {
        when (method) {
            ApiDevent.METHOD_POST -> return paramsStr.takeUnless { it.isEmpty() }?.let {
                val jObj = JSON.parseObject(it)
                jObj.requireParams("dial_mode" to ApiParamType.STRING, "dial_id" to ApiParamType.STRING)
                val dial_mode = jObj.getString("dial_mode")
                val dial_id = jObj.getString("dial_id")

                if(TextUtils.isEmpty(dial_mode) || TextUtils.isEmpty(dial_id))
                    return null

                when(dial_mode) {
                    "contact" -> {
                        val inputTxt = dial_id
                        contactCall(inputTxt)
                    }
                    "ip" -> TalkActivity.startTalkActivityByIP(SysTalk.mContext, dial_id)
                    "roomNo" -> {
                        LogUtils.d("startCall", "id_item:" + dial_id)
                        val room_no = utils.getBuildingUnitRoom(dial_id)
                        LogUtils.d("startCall", "id_item:" + room_no)
                        TalkActivity.startTalkActivityByRoomNo(SysTalk.mContext, room_no)
                    }

                    "sip" -> TalkActivity.startTalkActivityBySip(SysTalk.mContext, dial_id)
                    else -> ""
                }
                ""
            }

            else -> return null
        }
    }

    private fun contactCall(inputTxt : String) {
        // 如果输入为空
        if (inputTxt.isEmpty()) {
            Sound.play(Sound.OrderCallFailed, Sound.VOLUME_TYPE_PROMPT, "call_no_answer")
            return
        }

        val items = Phonebook.getSearchItemsSameName(inputTxt)
        if (items.isNotEmpty()) {
            val room = items[0]
            Log.e("ApiServiceImpl", "inputTxt room is : $room")
            room?.let { item ->
                when (item.type) {
                    0 -> {
                        // 通过房间号呼叫
                        LogUtils.d("startCall", "id_item:" + item.number)
                        val room_no = utils.getBuildingUnitRoom(item.number)
                        LogUtils.d("startCall", "id_item:" + room_no)
                        TalkActivity.startTalkActivityByRoomNo(SysTalk.mContext, room_no)
                    }

                    1 -> {
                        TalkActivity.startTalkActivityByIP(SysTalk.mContext, item.number)
                    }

                    2 -> {
                        TalkActivity.startTalkActivityBySip(SysTalk.mContext, item.number)
                    }

                    else -> {}
                }
            }
        } else {
            Sound.play(Sound.OrderCallFailed, Sound.VOLUME_TYPE_PROMPT, "call_no_answer")
        }
    }

    override fun endCall(method: String, paramsStr: String): Any? {
        when (method) {
            ApiDevent.METHOD_POST -> {
                dmsg().to("/talk/stop", null)
                return ""
            }

            else -> return null
        }
    }

    override fun callTimeout(method: String, paramsStr: String): Any? {
        when (method) {
            ApiDevent.METHOD_GET -> return JSONObject().apply {

                val talkTimeout = sys.talk.timeout
                put("talk_timeout", talkTimeout)
            }

            ApiDevent.METHOD_POST -> return paramsStr.takeUnless { it.isEmpty() }?.let {

                val jObj = JSON.parseObject(it)
                jObj.requireParams("talk_timeout" to ApiParamType.INT)

                val talkTimeout = jObj.getIntValue("talk_timeout")
                sys.talk.timeout = talkTimeout
                sys.save()
                ""
            }

            else -> return null
        }
    }

    override fun setNetworkMac(method: String, paramsStr: String): Any? {
        when (method) {
            ApiDevent.METHOD_GET -> return JSONObject().apply {
                put("mac", utils.getLocalMac())
            }

            ApiDevent.METHOD_POST -> return paramsStr.takeUnless { it.isNullOrEmpty() }?.let {
                val jObj = JSON.parseObject(it)
                jObj.requireAnyKey("mac", "dns")
                jObj.checkParamTypes("mac" to ApiParamType.STRING, "dns" to ApiParamType.STRING)
                var mac = jObj.getString("mac")
                if (mac.isNullOrEmpty()) {
                    // 兼容 dns 字段名
                    mac = jObj.getString("dns")
                }
                // 仅当 mac 字段非空 且 与当前本机 mac 不同 时，才触发变更
                if (!mac.isNullOrEmpty() && mac != utils.getLocalMac()) {
                    utils.resetMac(mac)
                }
                ""
            }

            else -> return null
        }
    }

}
