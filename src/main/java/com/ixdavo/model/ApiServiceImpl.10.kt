package com.ixdavo.model

import android.text.TextUtils
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.ixdavo.api.ApiDevent
import com.ixdavo.api.ApiParamException
import com.ixdavo.api.ApiParamType
import com.ixdavo.api.ApiService
import com.ixdavo.api.checkParamTypes
import com.ixdavo.api.getBooleanCompat
import com.ixdavo.api.requireAnyKey
import com.ixdavo.api.requireParams
import com.ixdavo.base.utils.FileUtil
import com.ixdavo.misc.SysSpecial
import com.ixdavo.misc.SysTalk
import com.ixdavo.model.person.PersonHelper
import com.ixdavo.model.person.face.DownloadFacePicHelper
import com.ixdavo.v700.CsvResult
import com.ixdavo.v700.dmsg
import com.ixdavo.v700.utils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class ApiServiceImpl : ApiService {

    companion object {
        @JvmStatic
        @Volatile
        var mImportResult: CsvResult = CsvResult(100, "", -1)
    }

    internal fun copyFacePicIfNeeded(jsonObject: JSONObject, keepIfEmpty: String): String {
        val facePath = sequenceOf(
            jsonObject.getString("resource_path"),
            jsonObject.getString("file")
        ).firstOrNull { !it.isNullOrEmpty() }
        return if (facePath.isNullOrEmpty()) {
            keepIfEmpty
        } else {
            val targetPath = "/sdcard/http/addFacePic/face.jpg"
            utils.setFilePermission(facePath)
            utils.remount("/var")
            FileUtil.copyFileTo(facePath, targetPath)
            targetPath
        }
    }

    private fun handleDevUserCreate(jsonObject: JSONObject) {
        requireParams(
            jsonObject,
            "group" to ApiParamType.INT,
            "passEnable" to ApiParamType.INT,
            "passNum" to ApiParamType.INT,
            "name" to ApiParamType.STRING,
            "pinMode" to ApiParamType.INT,
            "pinCode" to ApiParamType.STRING,
            "cards" to ApiParamType.STRING,
            "relays" to ApiParamType.STRING,
            "room" to ApiParamType.STRING,
            "activeEnable" to ApiParamType.INT,
            "activeWeek" to ApiParamType.STRING,
            "start_date" to ApiParamType.STRING,
            "end_date" to ApiParamType.STRING,
            "start_time" to ApiParamType.STRING,
            "end_time" to ApiParamType.STRING,
            "status" to ApiParamType.INT,
            "type" to ApiParamType.INT
        )
        val group = jsonObject.getInteger("group")
        val passEnable = jsonObject.getInteger("passEnable")
        val passNum = jsonObject.getInteger("passNum")
        val name = jsonObject.getString("name")
        val pinMode = jsonObject.getInteger("pinMode")
        val pinCode = jsonObject.getString("pinCode")
        val cards = jsonObject.getString("cards")
        val relays = jsonObject.getString("relays")
        val room = jsonObject.getString("room")
        val activeEnable = jsonObject.getInteger("activeEnable")
        val activeWeek = jsonObject.getString("activeWeek")
        val startDate = jsonObject.getString("start_date")
        val endDate = jsonObject.getString("end_date")
        val startTime = jsonObject.getString("start_time")
        val endTime = jsonObject.getString("end_time")
        val status = jsonObject.getInteger("status")
        val type = jsonObject.getInteger("type")
        if (type !in 1..3) {
            throw ApiParamException("Invalid type, expect 1, 2 or 3")
        }
        if (pinMode != 0 && pinMode != 1) {
            throw ApiParamException("Invalid pinMode, expect 0 or 1")
        }

        val (building, unit) = parseBuildingUnit(room)
        GlobalScope.launch(Dispatchers.IO) {
            createDevUser(
                jsonObject,
                building,
                unit,
                room,
                name,
                type,
                status,
                group,
                relays,
                cards,
                pinMode,
                pinCode,
                passEnable,
                passNum,
                activeEnable,
                startDate,
                endDate,
                startTime,
                endTime,
                activeWeek
            )
        }
    }

    private fun handleDevUserUpdate(jsonObject: JSONObject) {
        requireParams(
            jsonObject,
            "index" to ApiParamType.INT,
            "group" to ApiParamType.INT,
            "passEnable" to ApiParamType.INT,
            "passNum" to ApiParamType.INT,
            "name" to ApiParamType.STRING,
            "pinMode" to ApiParamType.INT,
            "pinCode" to ApiParamType.STRING,
            "cards" to ApiParamType.STRING,
            "relays" to ApiParamType.STRING,
            "room" to ApiParamType.STRING,
            "activeEnable" to ApiParamType.INT,
            "activeWeek" to ApiParamType.STRING,
            "start_date" to ApiParamType.STRING,
            "end_date" to ApiParamType.STRING,
            "start_time" to ApiParamType.STRING,
            "end_time" to ApiParamType.STRING,
            "status" to ApiParamType.INT,
            "type" to ApiParamType.INT
        )
        val index = jsonObject.getIntValue("index")
        val allPersons = PersonHelper.getPersons()
        if (index < 0 || index >= allPersons.size) {
            throw ApiParamException("Invalid index: $index")
        }
        val userId = allPersons[index].userId
        val group = jsonObject.getInteger("group")
        val passEnable = jsonObject.getInteger("passEnable")
        val passNum = jsonObject.getInteger("passNum")
        val name = jsonObject.getString("name")
        val pinMode = jsonObject.getInteger("pinMode")
        val pinCode = jsonObject.getString("pinCode")
        val cards = jsonObject.getString("cards")
        val relays = jsonObject.getString("relays")
        val room = jsonObject.getString("room")
        val activeEnable = jsonObject.getInteger("activeEnable")
        val activeWeek = jsonObject.getString("activeWeek")
        val startDate = jsonObject.getString("start_date")
        val endDate = jsonObject.getString("end_date")
        val startTime = jsonObject.getString("start_time")
        val endTime = jsonObject.getString("end_time")
        val status = jsonObject.getInteger("status")
        val type = jsonObject.getInteger("type")

        val (building, unit) = parseBuildingUnit(room)
        GlobalScope.launch(Dispatchers.IO) {
            updateDevUser(
                userId,
                jsonObject,
                building,
                unit,
                room,
                name,
                type,
                status,
                group,
                relays,
                cards,
                pinMode,
                pinCode,
                passEnable,
                passNum,
                activeEnable,
                startDate,
                endDate,
                startTime,
                endTime,
                activeWeek
            )
        }
    }

    private fun handleDevUserDelete(jsonObject: JSONObject) {
        requireParams(jsonObject, "group" to ApiParamType.INT)
        requireAnyKey(jsonObject, "all", "userIds")
        checkParamTypes(
            jsonObject,
            arrayOf(
                "all" to ApiParamType.BOOLEAN,
                "userIds" to ApiParamType.STRING
            )
        )
        val isAll = if (jsonObject.containsKey("all")) {
            jsonObject.getBooleanCompat("all")
        } else {
            false
        }
        if (!isAll) {
            requireParams(jsonObject, "userIds" to ApiParamType.STRING)
        }
        val groupId = jsonObject.getInteger("group")
        val userIdsText = jsonObject.getString("userIds")
        val list = ArrayList<String>()
        if (!userIdsText.isNullOrEmpty()) {
            val ids = userIdsText.split(";").dropLastWhile { it.isEmpty() }
            for (id in ids) {
                if (id.isNotEmpty()) {
                    list.add(id)
                }
            }
        }

        if (isAll) {
            PersonHelper.handleDeleteUsersByGroupId(groupId)
        } else {
            if (list.isEmpty()) {
                throw ApiParamException("Missing required parameter(s): userIds")
            }
            // 删除指定的人员
            PersonHelper.handleDeleteUsers(list)
        }
    }

    override fun devAccessUserFileSettings(method: String, paramsStr: String): Any? {
        when {
            method == ApiDevent.METHOD_GET -> {
                val jsonObject = JSONObject()
                jsonObject.put("resource_uri", ApiCsvExportHelper.exportPersonLocal())
                return jsonObject
            }
            method == ApiDevent.METHOD_POST -> {
                return if (TextUtils.isEmpty(paramsStr)) {
                    null
                } else {
                    val jsonObject = JSON.parseObject(paramsStr)
                    requireParams(jsonObject, "is_clear" to ApiParamType.BOOLEAN)
                    checkParamTypes(
                        jsonObject,
                        arrayOf(
                            "group" to ApiParamType.INT,
                            "encode" to ApiParamType.STRING,
                            "resource_path" to ApiParamType.STRING,
                            "file" to ApiParamType.STRING
                        )
                    )
                    val isClear = jsonObject.getBooleanCompat("is_clear")
                    val groupId = if (jsonObject.containsKey("group")) {
                        jsonObject.getIntValue("group")
                    } else {
                        -1
                    }
                    val encode = if (jsonObject.containsKey("encode")) {
                        jsonObject.getString("encode")
                    } else {
                        null
                    }
                    val filePath = sequenceOf(
                        jsonObject.getString("resource_path"),
                        jsonObject.getString("file")
                    ).firstOrNull { !it.isNullOrEmpty() }
                    // A file is only required when the existing users are not being cleared
                    if (!isClear && filePath.isNullOrEmpty()) {
                        throw ApiParamException("Missing required parameter(s): resource_path")
                    }
                    mImportResult = CsvResult(100, "", -1)
                    GlobalScope.launch(Dispatchers.IO) {
                        importUserFile(isClear, groupId, filePath, encode)
                    }
                    ""
                }
            }
            else -> return null
        }
    }

    override fun devAccessUserImportResult(method: String, paramsStr: String): Any? {
        if (method == ApiDevent.METHOD_GET) {
            val jsonObject = JSONObject()
            jsonObject.put("msg", mImportResult.data)
            jsonObject.put("result", mImportResult.result)
            return jsonObject
        }
        return null
    }

    override fun daylightSetting(method: String, paramsStr: String): Any? {
        return when {
            method == ApiDevent.METHOD_GET -> {
                JSONObject()
            }
            method == ApiDevent.METHOD_POST -> {
                if (!TextUtils.isEmpty(paramsStr)) "" else null
            }
            else -> null
        }
    }

    override fun keyDebug(method: String, paramsStr: String): Any? {
        return if (method == ApiDevent.METHOD_POST && !TextUtils.isEmpty(paramsStr)) {
            val jsonObject = JSON.parseObject(paramsStr)
            requireParams(jsonObject, "key" to ApiParamType.INT)
            val key = jsonObject.getIntValue("key")
            if (key !in 48..127) {
                throw ApiParamException("Invalid key, expect value in 48..127")
            }
            val keyStr = key.toString()
            SysTalk.Keys.offer(keyStr)
            SysTalk.touch(keyStr)
            SysSpecial.hardware(0)
            DownloadFacePicHelper.working()
            ""
        } else {
            null
        }
    }

    override fun faceRegister(method: String, paramsStr: String): Any? {
        if (method == ApiDevent.METHOD_POST) {
            dmsg().to("/ui/v170/face/register", null)
            val result = (System.currentTimeMillis() / 1000).toInt()
            val jsonObject = JSONObject()
            jsonObject.put("msg", "")
            jsonObject.put("result", result)
            return jsonObject
        }
        return null
    }

    override fun faceCheck(method: String, paramsStr: String): Any? {
        return if (method == ApiDevent.METHOD_POST && !TextUtils.isEmpty(paramsStr)) {
            val jsonObject = JSON.parseObject(paramsStr)
            requireParams(jsonObject, "user_id" to ApiParamType.STRING)
            val userId = jsonObject.getString("user_id")
            val person = PersonHelper.findUserByUserId(userId, false)

            val result = JSONObject()
            result.put("msg", "")
            result.put("result", if (person == null || person.faceId == -1) 0 else 1)
            result
        } else {
            null
        }
    }

    override fun faceRegisterFile(method: String, paramsStr: String): Any? {
        return if (method == ApiDevent.METHOD_POST && !TextUtils.isEmpty(paramsStr)) {
            val jsonObject = JSON.parseObject(paramsStr)
            requireParams(jsonObject, "resource_path" to ApiParamType.STRING)
            val resourcePath = jsonObject.getString("resource_path")
            if (!resourcePath.isNullOrEmpty()) {
                utils.setFilePermission(resourcePath)
                utils.remount("/var")
                FileUtil.copyFileTo(resourcePath, "/sdcard/http/addFacePic/face.jpg")
            }
            ""
        } else {
            null
        }
    }

    override fun getUnlockLogsFile(method: String, paramsStr: String): Any? {
        return if (method == ApiDevent.METHOD_GET) {
            val jsonObject = JSONObject()
            jsonObject.put("resource_uri", "/cfg/unlock.xml")
            jsonObject
        } else {
            null
        }
    }
}
