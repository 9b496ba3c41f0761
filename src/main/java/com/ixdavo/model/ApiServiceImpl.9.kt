package com.ixdavo.model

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
import com.ixdavo.misc.SysTalk
import com.ixdavo.misc.VideoHelper
import com.ixdavo.model.group.GroupHelper
import com.ixdavo.model.group.GroupItem
import com.ixdavo.model.person.PersonHelper
import com.ixdavo.v700.DateUtils
import com.ixdavo.v700.LogUtils
import com.ixdavo.v700.dmsg
import com.ixdavo.v700.dxml
import com.ixdavo.v700.sys
import com.ixdavo.v700.utils
import java.io.File

object ApiServiceImpl : ApiService {
    
    private const val TAG = "ApiServiceImpl"
    
    override fun setNetworkTimezone(method: String, paramsStr: String): Any? {
        return when (method) {
            ApiDevent.METHOD_GET -> {
                val data = JSONObject()
                data["tz"] = sys.time.tz
                data
            }
            ApiDevent.METHOD_POST -> {
                if (!TextUtils.isEmpty(paramsStr)) {
                    val params = JSON.parseObject(paramsStr)
                    params.requireParams("tz" to ApiParamType.STRING)
                    val tz = params.getString("tz")
                    if (!tz.isNullOrEmpty()) {
                        sys.time.tz = tz
                        utils.setTimeZone(tz)
                        DateUtils.setTimeZone(SysTalk.mContext, tz)
                        sys.save()
                    }
                    ""
                } else null
            }
            else -> null
        }
    }

    override fun setUsers(method: String, paramsStr: String): Any? {
        return null
    }
    
    override fun answerCall(method: String, paramsStr: String): Any? {
        return when (method) {
            ApiDevent.METHOD_POST -> {
                dmsg().to("/talk/start", null)
                ""
            }
            else -> null
        }
    }

    override fun getAppLogs(method: String, paramsStr: String): Any? {
        return when (method) {
            ApiDevent.METHOD_GET -> {
                val data = JSONObject()
                data["resource_uri"] = "/data/logcat.log"
                data
            }
            else -> null
        }
    }

    override fun getSnapshot(method: String, paramsStr: String): Any? {
        return when (method) {
            ApiDevent.METHOD_GET -> {
                val vi_tmp_jpg = "/var/vi_tmp.jpg"
                val data_vi_tmp_jpg = "/var/httpd/data/vi_tmp.jpg"
                val req = dmsg()
                req.to("/talk/vi/snapshot", null)
                val data = JSONObject()
                data["resource_uri"] = "/data/vi_tmp.jpg"
                // Give the snapshot time to be written, then copy it where the web server serves it
                Thread {
                    Thread.sleep(2000)
                    val p = dxml()
                    p.setText("/params/cmd", "cp $vi_tmp_jpg $data_vi_tmp_jpg")
                    req.to("/upgrade/root/cmd", p.toString())
                }.start()
                data
            }
            else -> null
        }
    }

    override fun customUnlockVoice(method: String, paramsStr: String): Any? {
        return when (method) {
            ApiDevent.METHOD_POST -> {
                if (!TextUtils.isEmpty(paramsStr)) {
                    val params = JSON.parseObject(paramsStr)
                    params.requireParams("resource_path" to ApiParamType.STRING)
                    LogUtils.d("ApiServiceImpl", "customUnlockVoice   ${params.toJSONString()}  ")
                    val filePath = params.getString("resource_path")
                    if (filePath != null) {
                        val file = File(filePath)
                        val fileName = file.name
                        LogUtils.d("ApiServiceImpl", "customUnlockVoice   fileName  $fileName  ")
                        val newFilePath = "/ixdavo/data/prompt/tone/$fileName"
                        utils.copyFileToPath(filePath, newFilePath)
                        LogUtils.d("ApiServiceImpl", "customUnlockVoice   filePath  $filePath  newFilePath:$newFilePath")
                        utils.setFilePermission(newFilePath)
                        utils.remount("/var")
                        val item = Sound.getCustomVoicePromptItemList()["unlock_success"]
                        if (item != null) {
                            item.setCustomFileName(fileName)
                            item.setCustomFilePath(newFilePath)
                            item.setHasCustom(true)
                        }
                        sys.volume.custom_prompt_unlock_success_path= newFilePath
                        sys.volume.custom_prompt_unlock_success_filename= fileName
                        sys.save()
                    }
                    ""
                } else null
            }
            else -> null
        }
    }
  
    override fun devVideoSettings(method: String, paramsStr: String): Any? {
        val r = arrayListOf("320x240", "640x480", "1280x720", "1920x1080")
        return when (method) {
            ApiDevent.METHOD_GET -> {
                val data = JSONObject()
                data["video_resolution"] = r[sys.video.format]
                data["available_resolution"] = r
                data
            }
            ApiDevent.METHOD_POST -> {
                if (!TextUtils.isEmpty(paramsStr)) {
                    val data = JSON.parseObject(paramsStr)
                    data.requireParams("video_resolution" to ApiParamType.STRING)
                    val format = data.getString("video_resolution")
                    for (i in r.indices) {
                        if (r[i] == format) {
                            sys.video.format = i
                            sys.save()
                            return ""
                        }
                    }
                    ""
                } else null
            }
            else -> null
        }
    }

    override fun rtspSettings(method: String, paramsStr: String): Any? {
        return when (method) {
            ApiDevent.METHOD_GET -> {
                val data = JSONObject()
                data["account"] = sys.rtsp.username
                data["password"] = sys.rtsp.password
                data["enable"] = sys.rtsp.enable == 1
                data
            }
            ApiDevent.METHOD_POST -> {
                if (!TextUtils.isEmpty(paramsStr)) {
                    val data = JSON.parseObject(paramsStr)
                    data.requireParams(
                        "account" to ApiParamType.STRING,
                        "password" to ApiParamType.STRING,
                        "enable" to ApiParamType.BOOLEAN
                    )
                    sys.rtsp.username = data.getString("account")
                    sys.rtsp.password = data.getString("password")
                    val enable = data.getBoolean("enable")
                    if (enable) {
                        sys.rtsp.enable = 1
                    } else {
                        sys.rtsp.enable = 0
                    }
                    sys.save()
                    ""
                } else null
            }
            else -> null
        }
    }

    override fun rtspOsdSettings(method: String, paramsStr: String): Any? {
        VideoHelper.osdConfig.fontColor
        return when (method) {
            ApiDevent.METHOD_GET -> {
                val data = JSONObject()
                data["color"] = VideoHelper.osdConfig.fontColor
                data["timeEnable"] = VideoHelper.osdConfig.timestampEnable
                data["timePosition"] = VideoHelper.osdConfig.timestampPosition
                data["titleEnable"] = VideoHelper.osdConfig.titleEnable
                data["titlePosition"] = VideoHelper.osdConfig.titlePosition
                data["titleContent"] = VideoHelper.osdConfig.titleContent
                data
            }
            ApiDevent.METHOD_POST -> {
                if (!TextUtils.isEmpty(paramsStr)) {
                    val data = JSON.parseObject(paramsStr)
                    data.requireParams(
                        "color" to ApiParamType.INT,
                        "timeEnable" to ApiParamType.INT,
                        "timePosition" to ApiParamType.INT,
                        "titleEnable" to ApiParamType.INT,
                        "titlePosition" to ApiParamType.INT,
                        "titleContent" to ApiParamType.STRING
                    )
                    VideoHelper.osdConfig.fontColor = data.getInteger("color")
                    VideoHelper.osdConfig.timestampEnable =
                        if (data.getIntValue("timeEnable") != 0) 1 else 0
                    VideoHelper.osdConfig.timestampPosition =
                        data.getInteger("timePosition")
                    VideoHelper.osdConfig.titleEnable =
                        if (data.getIntValue("titleEnable") != 0) 1 else 0
                    VideoHelper.osdConfig.titlePosition =
                        data.getInteger("titlePosition")
                    val content = data.getString("titleContent") ?: ""
                    if (content.length > 30) {
                        throw ApiParamException("titleContent max length is 30")
                    }
                    VideoHelper.osdConfig.titleContent = content
                    Thread {
                        try {
                            Thread.sleep(300)
                            VideoHelper.save()
                        } catch (e: Exception) {
                            Log.e(TAG, "rtspOsdSettings background task exception: ${e.message}")
                        }
                    }.start()
                    ""
                } else null
            }
            else -> null
        }
    }

    override fun devAccessGroupSettings(method: String, paramsStr: String): Any? {
        return when (method) {
            ApiDevent.METHOD_GET -> {
                val data = JSONArray()
                data.addAll(GroupHelper.getAllGroup())
                data
            }
            ApiDevent.METHOD_POST -> {
                if (!TextUtils.isEmpty(paramsStr)) {
                    val data = JSON.parseObject(paramsStr)
                    data.requireParams("id" to ApiParamType.INT, "name" to ApiParamType.STRING)
                    GroupHelper.addGroup(GroupItem(data.getInteger("id"), data.getString("name")))
                    ""
                } else null
            }
            ApiDevent.METHOD_PUT -> {
                if (!TextUtils.isEmpty(paramsStr)) {
                    val data = JSON.parseObject(paramsStr)
                    data.requireParams("id" to ApiParamType.INT, "name" to ApiParamType.STRING)
                    GroupHelper.editGroupById(data.getInteger("id"), data.getString("name"))
                    ""
                } else null
            }
            ApiDevent.METHOD_DELETE -> {
                if (!TextUtils.isEmpty(paramsStr)) {
                    val data = JSON.parseObject(paramsStr)
                    data.requireAnyKey("all", "id")
                    data.checkParamTypes(arrayOf("all" to ApiParamType.BOOLEAN, "id" to ApiParamType.INT))
                    val all = data.getBooleanValue("all")
                    if (!all) {
                        data.requireParams("id" to ApiParamType.INT)
                    }
                    val id = data.getInteger("id")
                    when {
                        all -> GroupHelper.deleteAllGroups()
                        id != null && id != -1 -> GroupHelper.deleteGroupById(id)
                    }
                    ""
                } else null
            }
            else -> null
        }
    }

    override fun devUserList(method: String, paramsStr: String): Any? {
        return when (method) {
            ApiDevent.METHOD_GET -> {
                val data = JSONArray()
                data.addAll(PersonHelper.getPersons())
                data
            }
            ApiDevent.METHOD_POST -> {
                if (!TextUtils.isEmpty(paramsStr)) {
                    val data = JSON.parseObject(paramsStr)
                    handleDevUserCreate(data)
                    ""
                } else null
            }
            ApiDevent.METHOD_PUT -> {
                if (!TextUtils.isEmpty(paramsStr)) {
                    val data = JSON.parseObject(paramsStr)
                    handleDevUserUpdate(data)
                    ""
                } else null
            }
            ApiDevent.METHOD_DELETE -> {
                if (!TextUtils.isEmpty(paramsStr)) {
                    val data = JSON.parseObject(paramsStr)
                    handleDevUserDelete(data)
                    ""
                } else null
            }
            else -> null
        }
    }

    override fun devUserListFile(method: String, paramsStr: String): Any? {
        return when (method) {
            ApiDevent.METHOD_GET -> {
                val data = JSONObject()
                data["resource_uri"] = ApiCsvExportHelper.exportPersonLocal()
                data
            }
            else -> null
        }
    }

    private fun parseBuildingUnit(room: String): Pair<String, String> {
        var building = sys.talk.building.toString()
        var unit = if (utils.apartmentNoRuleType() == 3) "1" else sys.talk.unit.toString()
        val roomList = room.split("-")
        if (roomList.size == 2) {
            building = roomList[0]
        } else if (roomList.size == 3) {
            building = roomList[0]
            unit = roomList[1]
        }       
        return Pair(building, unit)
    }
}
