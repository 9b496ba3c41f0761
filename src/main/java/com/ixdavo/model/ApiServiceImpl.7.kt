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
import com.ixdavo.misc.HomePageConfig
import com.ixdavo.misc.HomePageHelper
import com.ixdavo.misc.HomePageItemConfig
import com.ixdavo.misc.SysAd
import com.ixdavo.misc.SysPhonebook
import com.ixdavo.misc.SysSleep
import com.ixdavo.misc.SysSpecial
import com.ixdavo.misc.SysTalk
import com.ixdavo.misc.contacts.Phonebook
import com.ixdavo.v700.Constants
import com.ixdavo.v700.Model
import com.ixdavo.v700.ThreadUtil
import com.ixdavo.v700.sys

/**
 * Each handler answers GET with a JSONObject and a POST with a non-empty body with "". Any other
 * method, or a POST with an empty body, returns null.
 */
object ApiServiceImpl : ApiService {

    // ==================== 通讯录 ====================

    /**
     * 修改联系人
     */
    private fun handlePhonebookUpdate(jo: JSONObject) {
        requireParams(jo,
            "index" to ApiParamType.STRING,
            "name" to ApiParamType.STRING,
            "number" to ApiParamType.STRING,
            "sipAccount" to ApiParamType.INT,
            "type" to ApiParamType.INT,
            "apartment" to ApiParamType.STRING
        )
        val indexStr = jo.getString("index")
        val name = jo.getString("name")
        var number = jo.getString("number")
        val sipAccount = resolvePhonebookSip(jo.getIntValue("type"), jo.getIntValue("sipAccount"))
        val type = jo.getIntValue("type")
        var apartment = jo.getString("apartment")
        // Any apartment value containing "NaN" is stored as blank.
        if (apartment.contains("NaN")) apartment = ""
        // A blank index ends the request silently, after the parameters have already been
        // validated.
        if (indexStr.isNullOrBlank()) return
        if (Constants.isTouch()) {
            // type 1 keeps the number as IP address, type 2 as SIP address
            var localPhone = ""
            var localIp = ""
            // On touch models type 0 always clears the number and moves it into apartment only if
            // apartment was empty. The non-touch branch below clears the number only in that
            // empty-apartment case.
            if (type == 0) {
                if (apartment.isEmpty()) apartment = number
                number = ""
            } else if (type == 1) {
                localIp = number
            } else if (type == 2) {
                localPhone = number
            }
            ThreadUtil.mFixedThreadPool.execute {
                // Only the first ';'-separated token is used, so "4;7;" edits entry 4. Parsing
                // runs on the pool thread, after the request has returned.
                val index = indexStr.split(Regex(";")).dropLastWhile { it.isEmpty() }.toTypedArray()[0].toInt()
                val list = Phonebook.getContactsList()
                // An out-of-range index is only logged, and nothing is written.
                if (index >= 0 && index <= list.size - 1) {
                    val c = list[index]
                    // Group, icon and speed-dial state come from the existing entry, so the
                    // request cannot change them.
                    val g = Phonebook.ItemG(name, sipAccount, type, number, c.groupId, apartment, localPhone, localIp, c.icon, c.speedEnable)
                    Phonebook.editItem(index, g, c.icon) // keep original icon
                    notifyPhonebookChangedForApi()
                } else {
                    Log.e("ApiServiceImpl", "phonebookListSettings update touch bad index=$index")
                }
            }
        } else {
            if (type == 0) {
                if (apartment.isEmpty()) {
                    apartment = number
                    number = ""
                }
            }
            ThreadUtil.mFixedThreadPool.execute {
                val index = indexStr.split(Regex(";")).dropLastWhile { it.isEmpty() }.toTypedArray()[0].toInt()
                SysPhonebook.editItem(index, SysPhonebook.Item(name, sipAccount, type, number, apartment))
                notifyPhonebookChangedForApi()
            }
        }
    }

    /**
     * 删除联系人
     */
    private fun handlePhonebookDelete(jo: JSONObject) {
        // At least one of "all" and "index" must be present. "index" becomes mandatory only when
        // "all" is false or absent.
        requireAnyKey(jo, "all", "index")
        checkParamTypes(jo, arrayOf("all" to ApiParamType.BOOLEAN, "index" to ApiParamType.STRING))
        val deleteAll = jo.getBooleanValue("all")
        if (!deleteAll) {
            requireParams(jo, "index" to ApiParamType.STRING)
        }
        val indexStr = jo.getString("index")
        ThreadUtil.mFixedThreadPool.execute {
            if (Constants.isTouch()) {
                // An index of "-1" deletes everything, the same as all=true.
                if (deleteAll || indexStr == "-1") {
                    Phonebook.deleteAll()
                } else if (!indexStr.isNullOrBlank()) {
                    Phonebook.deleteItems(indexStr)
                }
            } else {
                if (deleteAll || indexStr == "-1") {
                    SysPhonebook.deleteAll()
                } else if (!indexStr.isNullOrBlank()) {
                    SysPhonebook.deleteItems(indexStr)
                }
            }
            // Listeners are notified even when a blank index deleted nothing.
            notifyPhonebookChangedForApi()
        }
    }

    override fun phonebookFileSettings(method: String, paramsStr: String): Any? {
        Log.e("ApiServiceImpl", "phonebookFileSettings: $paramsStr")
        var jo: JSONObject? = null
        if (method == ApiDevent.METHOD_GET) {
            jo = JSONObject()
            jo.put("resource_uri", ApiCsvExportHelper.exportPhonebook())
        } else if (method == ApiDevent.METHOD_POST) {
            if (!TextUtils.isEmpty(paramsStr)) {
                val jo2 = JSON.parseObject(paramsStr)
                requireParams(jo2, "resource_path" to ApiParamType.STRING)
                val resourceUri = jo2.getString("resource_path")
                // The upload is staged under the fixed name phonebook.csv. A null path covers both
                // a permission failure and a copy failure, and both are reported as a parameter
                // error.
                val path = stageUploadedFileForImport(resourceUri, "phonebook.csv")
                if (path == null) {
                    throw ApiParamException("permission denied or copy failed: " + resourceUri)
                }
                val pt = PhonebookUploadTask(path)
                pt.execute()
                return ""
            }
        }
        return jo
    }

    // ==================== 高级设置 ====================

    override fun advancedAlarmSettings(method: String, paramsStr: String): Any? {
        Log.e("ApiServiceImpl", "advancedAlarmSettings: $paramsStr")
        var jo: JSONObject? = null
        if (method == ApiDevent.METHOD_GET) {
            jo = JSONObject()
            jo.put("enable", sys.other.tamper_alarm)
        } else if (method == ApiDevent.METHOD_POST) {
            if (!TextUtils.isEmpty(paramsStr)) {
                val jo2 = JSON.parseObject(paramsStr)
                requireParams(jo2, "enable" to ApiParamType.BOOLEAN)
                val enable = jo2.getBoolean("enable")
                // The flag is stored as 1 or 0, matching what GET returns.
                sys.other.tamper_alarm = if (enable) 1 else 0
                sys.save()
                return ""
            }
        }
        return jo
    }

    override fun advancedSleepSettings(method: String, paramsStr: String): Any? {
        Log.e("ApiServiceImpl", "advancedSleepSettings: $paramsStr")
        var jo: JSONObject? = null
        if (method == ApiDevent.METHOD_GET) {
            jo = JSONObject()
            jo.put("enable", SysSpecial.sleep.enable)
            jo.put("start_time", SysSpecial.sleep.start)
            jo.put("end_time", SysSpecial.sleep.end)
            jo.put("week", SysSpecial.sleep.week)
        } else if (method == ApiDevent.METHOD_POST) {
            if (!TextUtils.isEmpty(paramsStr)) {
                val jo2 = JSON.parseObject(paramsStr)
                requireParams(jo2, "enable" to ApiParamType.BOOLEAN, "start_time" to ApiParamType.STRING, "end_time" to ApiParamType.STRING, "week" to ApiParamType.STRING)
                val enable = jo2.getBoolean("enable")
                val bt = jo2.getString("start_time")
                val et = jo2.getString("end_time")
                val week = jo2.getString("week")
                SysSpecial.sleep.enable = if (enable) 1 else 0
                SysSpecial.sleep.start = bt
                SysSpecial.sleep.end = et
                SysSpecial.sleep.week = week
                // The new window is assigned and saved before checkSleeping runs, so the check
                // sees the updated start, end and week.
                SysSpecial.save(false)
                SysSleep.checkSleeping()
                return ""
            }
        }
        return jo
    }

    // ==================== 主页设置 ====================

    override fun homeFileSettings(method: String, paramsStr: String): Any? {
        Log.e("ApiServiceImpl", "homeFileSettings: $paramsStr")
        var jo: JSONObject? = null
        if (method == ApiDevent.METHOD_GET) {
            jo = JSONObject()
            val config = HomePageHelper.mConfig
            jo.put("layout", config.layout)
            jo.put("length", config.length)
            jo.put("hasFace", SysSpecial.face.enable)
            jo.put("is907", if (Model.is907D()) 1 else 0)
            val homeList = JSONArray()
            for (item in config.list) {
                val itemJo = JSONObject()
                itemJo.put("type", item.type)
                itemJo.put("name", item.name)
                homeList.add(itemJo)
            }
            jo.put("home_icon", homeList)
        } else if (method == ApiDevent.METHOD_POST) {
            if (!TextUtils.isEmpty(paramsStr)) {
                val jo2 = JSON.parseObject(paramsStr)
                requireParams(jo2, "layout" to ApiParamType.INT, "length" to ApiParamType.INT, "items" to ApiParamType.ARRAY)
                // A fresh config replaces the old one wholesale. Items are not merged, and an
                // empty "items" array leaves the home page with no icons.
                val config = HomePageConfig()
                val layout = jo2.getIntValue("layout")
                val length = jo2.getIntValue("length")
                config.layout = layout
                config.length = length
                val homeItems = jo2.getJSONArray("items")
                val size = homeItems.size
                for (i in 0 until size) {
                    val itemJo = homeItems.getJSONObject(i)
                    // A malformed item throws here, before mConfig is reassigned, so a bad request
                    // leaves the previous layout untouched.
                    requireParams(itemJo, "type" to ApiParamType.INT, "name" to ApiParamType.STRING)
                    val type = itemJo.getIntValue("type")
                    val itemName = itemJo.getString("name") ?: ""
                    val item = HomePageItemConfig()
                    item.type = type
                    item.name = itemName
                    config.list.add(item)
                }
                // The config is assigned first, then saved, then the change is broadcast. This way
                // receivers of the broadcast read the new layout.
                HomePageHelper.mConfig = config
                HomePageHelper.save()
                SysTalk.sendBroadcastWithAction("action_home_change_event")
                return ""
            }
        }
        return jo
    }

    // ==================== 高级广告设置 ====================

    override fun advancedAdFileSettings(method: String, paramsStr: String): Any? {
        Log.e("ApiServiceImpl", "advancedAdFileSettings: $paramsStr")
        var jo: JSONObject? = null
        if (method == ApiDevent.METHOD_GET) {
            jo = JSONObject()
        } else if (method == ApiDevent.METHOD_POST) {
            if (!TextUtils.isEmpty(paramsStr)) {
                Log.e("ApiServiceImpl", "advancedAdSettings: 暂无此功能")
                return ""
            }
        }
        return jo
    }

    override fun advancedAdSettings(method: String, paramsStr: String): Any? {
        Log.e("ApiServiceImpl", "advancedAdSettings: $paramsStr")
        var jo: JSONObject? = null
        if (method == ApiDevent.METHOD_GET) {
            jo = JSONObject()
            jo.put("enable", SysAd.enable)
            jo.put("time", SysAd.timeout)
            jo.put("url", SysAd.url)
        } else if (method == ApiDevent.METHOD_POST) {
            if (!TextUtils.isEmpty(paramsStr)) {
                val jo2 = JSON.parseObject(paramsStr)
                requireParams(jo2, "enable" to ApiParamType.BOOLEAN, "time" to ApiParamType.INT, "url" to ApiParamType.STRING)
                val enable = jo2.getBoolean("enable")
                val time = jo2.getIntValue("time")
                val url = jo2.getString("url")
                SysAd.enable = if (enable) 1 else 0
                SysAd.timeout = time
                SysAd.url = url
                SysAd.save()
                return ""
            }
        }
        return jo
    }
}
