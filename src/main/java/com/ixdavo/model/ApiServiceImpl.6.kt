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
import com.ixdavo.misc.SysPhonebook
import com.ixdavo.misc.SysTalk
import com.ixdavo.misc.cloud.CloudHelper
import com.ixdavo.misc.contacts.ContactsServiceImpl
import com.ixdavo.misc.contacts.Phonebook
import com.ixdavo.setup.ContractsActivity
import com.ixdavo.v700.Constants
import com.ixdavo.v700.ThreadUtil
import com.ixdavo.v700.sys
import java.util.Calendar
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Handlers return "" on success, a JSON object or array for GET, and null for an empty body or an
 * unhandled method. Parameter problems are thrown as ApiParamException.
 */
class ApiServiceImpl : ApiService {
    
    override fun conciergeModeSettings(method: String, paramsStr: String): Any? {
        Log.e("ApiServiceImpl", "conciergeModeSettings: $paramsStr")
        return when (method) {
            ApiDevent.METHOD_GET -> {
                val jsonObject = JSONObject()
                // With cloud or CMS enabled, the mode is not exposed and a message object is
                // returned instead.
                if (CloudHelper.isCloudOrCMSEnable()) {
                    jsonObject.put("message", "isCloudOrCMSEnable")
                } else {
                    jsonObject.put("mode", sys.panel.conciergeForward)
                }
                jsonObject
            }
            ApiDevent.METHOD_POST -> {
                if (TextUtils.isEmpty(paramsStr)) {
                    return null
                }
                // With cloud or CMS enabled, the mode is left unchanged and the message object is
                // returned in place of "".
                if (CloudHelper.isCloudOrCMSEnable()) {
                    val jsonObject = JSONObject()
                    jsonObject.put("message", "isCloudOrCMSEnable")
                    return jsonObject
                }
                val jsonObject = JSON.parseObject(paramsStr)
                requireParams(jsonObject, "mode" to ApiParamType.INT)
                val mode = jsonObject.getIntValue("mode")
                // Only 0 and 1 are stored. Any other value throws, and nothing is saved.
                if (mode == 0 || mode == 1) {
                    sys.panel.conciergeForward = mode
                    // The concierge data is saved first, then the system settings.
                    SysConcierge.save()
                    sys.save(false)
                } else {
                    throw ApiParamException("Invalid mode, expect 0 or 1")
                }
                ""
            }
            else -> null
        }
    }

    override fun conciergeListSettings(method: String, paramsStr: String): Any? {
        Log.e("ApiServiceImpl", "conciergeListSettings: $paramsStr" + "method" + method)
        if (method == ApiDevent.METHOD_GET) {
            val array = JSONArray()
            for (item in SysConcierge.conciergeRingGroupList) {
                val jsonObject = JSONObject()
                jsonObject.put("number", item.number)
                jsonObject.put("sipAccount", item.sip)
                jsonObject.put("type", item.type)
                array.add(jsonObject)
            }
            return array
        } else if (method == ApiDevent.METHOD_POST) {
            if (TextUtils.isEmpty(paramsStr)) {
                return null
            }
            val jsonObject = JSON.parseObject(paramsStr)
            handleConciergeCreate(jsonObject)
            return ""

        } else if (method == ApiDevent.METHOD_PUT) {
            if (TextUtils.isEmpty(paramsStr)) {
                return null
            }
            val jsonObject = JSON.parseObject(paramsStr)
            handleConciergeUpdate(jsonObject)
            return ""

        } else if (method == ApiDevent.METHOD_DELETE) {
            if (TextUtils.isEmpty(paramsStr)) {
                return null
            }
            val jsonObject = JSON.parseObject(paramsStr)
            handleConciergeDelete(jsonObject)
            return ""
        }
        return null
    }

    private fun handleConciergeCreate(jsonObject: JSONObject) {
        requireParams(jsonObject,
            "type" to ApiParamType.INT,
            "number" to ApiParamType.STRING,
            "sip_account" to ApiParamType.INT)
        val type = jsonObject.getIntValue("type")
        // Type is checked before queuing, so a bad type throws to the caller and nothing is added.
        if (type !in 1..3) {
            throw ApiParamException("Invalid type, expect 1, 2 or 3")
        }
        val number = jsonObject.getString("number")
        val sip_account = jsonObject.getIntValue("sip_account")
        // When the list is full the add is skipped without an error, and the request still answers
        // "".
        if (SysConcierge.isMax()) {
            return
        }
        // The item is added on a pool thread after the reply is built, so the caller gets ""
        // before it is stored, and errors from addItem never reach the caller.
        ThreadUtil.mFixedThreadPool.execute {
            SysConcierge.addItem(
                SysConcierge.ConciergeRingGroup(
                    type, sip_account, number
                )
            )
        }
    }

    private fun handleConciergeUpdate(jsonObject: JSONObject) {
        requireParams(jsonObject,
            "type" to ApiParamType.INT,
            "number" to ApiParamType.STRING,
            "sip_account" to ApiParamType.INT,
            "index" to ApiParamType.STRING)
        val type = jsonObject.getIntValue("type")
        val number = jsonObject.getString("number")
        val sip_account = jsonObject.getIntValue("sip_account")
        val indexes = jsonObject.getString("index")
        // A blank index leaves the list unchanged and still answers "".
        if (indexes.isNullOrBlank()) return
        // Only the first entry of a semicolon list is used, e.g. "3;5;" edits index 3 only. A
        // non-numeric first entry throws NumberFormatException here, before anything is queued.
        val index = indexes.split(Regex(";")).dropLastWhile { it.isEmpty() }.toTypedArray()[0].toInt()
        ThreadUtil.mFixedThreadPool.execute {
            SysConcierge.editItem(
                index, SysConcierge.ConciergeRingGroup(
                    type, sip_account, number
                )
            )
        }
    }

    private fun handleConciergeDelete(jsonObject: JSONObject) {
        // At least one of all or index must be present. Index becomes mandatory when all is
        // missing or false.
        requireAnyKey(jsonObject, "all", "index")
        jsonObject.checkParamTypes(arrayOf("all" to ApiParamType.BOOLEAN, "index" to ApiParamType.STRING))
        val all = jsonObject.getBooleanValue("all")
        if (!all) {
            requireParams(jsonObject, "index" to ApiParamType.STRING)
        }
        val indexes = jsonObject.getString("index")
        ThreadUtil.mFixedThreadPool.execute {
            // Either all=true or an index of exactly "-1" clears the whole list. When all is true,
            // any index sent is ignored.
            if (all || indexes == "-1") {
                SysConcierge.deleteAll()
            } else if (!indexes.isNullOrBlank()) {
                SysConcierge.deleteItems(indexes)
            }
        }
    }

    override fun conciergeRinggroupSetting(method: String, paramsStr: String): Any? {
        // This is an alias that shares every method and rule with conciergeListSettings.
        return conciergeListSettings(method, paramsStr)
    }

    /**
     * GET 导出礼宾列表 CSV，POST 导入上传的 CSV 文件。
     */
    override fun conciergeFileSettings(method: String, paramsStr: String): Any? {
        Log.e("ApiServiceImpl", "conciergeFileSettings: $paramsStr")
        if (method == ApiDevent.METHOD_GET) {
            val jsonObject = JSONObject()
            jsonObject.put("resource_uri", ApiCsvExportHelper.exportConcierge())
            return jsonObject
        } else if (method == ApiDevent.METHOD_POST) {
            if (TextUtils.isEmpty(paramsStr)) {
                return null
            }
            val jsonObject = JSON.parseObject(paramsStr)
            requireParams(jsonObject, "resource_path" to ApiParamType.STRING)
            val resource_uri = jsonObject.getString("resource_path")
            // The upload is copied to a staging file named concierge.csv before import. A null
            // result means the copy failed, and that is reported as a parameter error.
            val stagingPath = stageUploadedFileForImport(resource_uri, "concierge.csv")
                ?: throw ApiParamException("permission denied or copy failed: $resource_uri")
            val result = SysConcierge.uploadCSVData(stagingPath)
            Log.e("ApiServiceImpl", "conciergeFileSettings upload result=$result path=$stagingPath")
            // Any nonzero code from uploadCSVData counts as a failed import.
            if (result != 0) {
                throw ApiParamException("concierge import failed, code=$result")
            }
            return ""
        }
        return null
    }

    /**
     * 通话参数 mode、ring_timeout、talk_timeout、auto_dial、video_active
     */
    override fun talkSettings(method: String, paramsStr: String): Any? {
        Log.e("ApiServiceImpl", "talkSettings: $paramsStr")
        return if (method == ApiDevent.METHOD_GET) {
            val jsonObject1 = JSONObject()
            jsonObject1.put("mode", sys.panel.dial_mode)
            jsonObject1.put("ring_timeout", sys.panel.ringing)
            jsonObject1.put("talk_timeout", sys.talk.timeout)
            jsonObject1.put("auto_dial", sys.panel.auto_dial)
            // video_active is the inverse of no_video: no_video 1 reads as 0, anything else as 1.
            jsonObject1.put("video_active", if (sys.special.no_video == 1) 0 else 1)
            jsonObject1
        } else if (method == ApiDevent.METHOD_POST) {
            if (TextUtils.isEmpty(paramsStr)) {
                return null
            }
            val jsonObject = JSON.parseObject(paramsStr)
            requireParams(jsonObject,
                "mode" to ApiParamType.INT,
                "ring_timeout" to ApiParamType.INT,
                "talk_timeout" to ApiParamType.INT,
                "auto_dial" to ApiParamType.INT,
                "video_active" to ApiParamType.INT)
            val mode = jsonObject.getIntValue("mode")
            val ring_timeout = jsonObject.getIntValue("ring_timeout")
            val talk_timeout = jsonObject.getIntValue("talk_timeout")
            val auto_dial = jsonObject.getIntValue("auto_dial")
            val video_active = jsonObject.getIntValue("video_active")
            sys.talk.timeout = talk_timeout
            sys.panel.ringing = ring_timeout
            sys.panel.dial_mode = mode
            sys.panel.auto_dial = auto_dial
            // Stored inverted: video_active 1 writes no_video 0, any other value writes 1.
            sys.special.no_video = if (video_active == 1) 0 else 1
            sys.save()
            ""
        } else {
            null
        }
    }

    override fun phonebookListSettings(method: String, paramsStr: String): Any? {
        Log.e("ApiServiceImpl", "phonebookListSettings: $paramsStr")
        if (method == ApiDevent.METHOD_GET) {
            val array = JSONArray()
            // Touch models read Phonebook. Others reload SysPhonebook from storage on every GET
            // before listing it.
            if (Constants.isTouch) {
                for (item in Phonebook.getContactsList()) {
                    val jsonObject = JSONObject()
                    jsonObject.put("name", item.name)
                    jsonObject.put("number", item.number)
                    jsonObject.put("sipAccount", item.sipAccount)
                    jsonObject.put("apartment", item.apartment)
                    jsonObject.put("type", item.type)
                    array.add(jsonObject)
                }
            } else {
                SysPhonebook.load()
                for (item in SysPhonebook.contactsList) {
                    val jsonObject = JSONObject()
                    jsonObject.put("name", item.name)
                    jsonObject.put("number", item.number)
                    jsonObject.put("sipAccount", item.sipAccount)
                    jsonObject.put("apartment", item.apartment)
                    jsonObject.put("type", item.type)
                    array.add(jsonObject)
                }
            }
            return array
        } else if (method == ApiDevent.METHOD_POST) {
            if (TextUtils.isEmpty(paramsStr)) {
                return null
            }
            val jsonObject = JSON.parseObject(paramsStr)
            handlePhonebookCreate(jsonObject)
            return ""
        } else if (method == ApiDevent.METHOD_PUT) {
            if (TextUtils.isEmpty(paramsStr)) {
                return null
            }
            val jsonObject = JSON.parseObject(paramsStr)
            handlePhonebookUpdate(jsonObject)
            return ""
        } else if (method == ApiDevent.METHOD_DELETE) {
            if (TextUtils.isEmpty(paramsStr)) {
                return null
            }
            val jsonObject = JSON.parseObject(paramsStr)
            handlePhonebookDelete(jsonObject)
            return ""
        }
        return null
    }

    /** SIP 类型联系人使用传入的账号（云/CMS 启用时固定为 2），其他类型为 -1。 */
    private fun resolvePhonebookSip(type: Int, sipAccount: Int): Int {
        // Type 2 uses the given account, except with cloud or CMS enabled, where it is forced to
        // 2. For example, type 2 with sipAccount 1 gives 1 when cloud is off and 2 when it is on.
        // Every other type gets -1.
        return when (type) {
            2 -> if (CloudHelper.isCloudOrCMSEnable()) 2 else sipAccount
            else -> -1
        }
    }

    /** Refreshes the phonebook link and contacts UI after a phonebook change. */
    fun notifyPhonebookChangedForApi() {
        // Refreshes the link, the contacts screen, and then other listeners through the broadcast.
        refreshPhonebookHttpLinkForApi()
        ContractsActivity.updateContractsUI()
        SysTalk.mContext.sendBroadcast(Intent("action_change_contract_data"))
    }

    private fun handlePhonebookCreate(jsonObject: JSONObject) {
        requireParams(jsonObject,
            "name" to ApiParamType.STRING,
            "number" to ApiParamType.STRING,
            "sipAccount" to ApiParamType.INT,
            "type" to ApiParamType.INT,
            "apartment" to ApiParamType.STRING)
        val name = jsonObject.getString("name")
        // Boxed holders let the values adjusted below be read inside the IO coroutine.
        val number = Ref.ObjectRef<String>()
        number.element = jsonObject.getString("number")
        val sipAccount = resolvePhonebookSip(
            jsonObject.getIntValue("type"),
            jsonObject.getIntValue("sipAccount")
        )
        val type = jsonObject.getIntValue("type")
        val apartment = Ref.ObjectRef<String>()
        apartment.element = jsonObject.getString("apartment")
        // Any apartment containing "NaN" counts as empty, which then lets type 0 fall back to
        // number.
        if (apartment.element!!.contains("NaN")) {
            apartment.element = ""
        }

        if (Constants.isTouch) {
            // The fullness check runs before launching, so a full phonebook fails the request
            // rather than failing inside the coroutine.
            if (Phonebook.isMax()) {
                throw ApiParamException("phonebook is full")
            }
            val sipAddr = Ref.ObjectRef<String>()
            sipAddr.element = ""
            val ipAddr = Ref.ObjectRef<String>()
            ipAddr.element = ""
            // Type 0 always clears number here, after moving it into an empty apartment. The
            // non-touch branch clears it only when apartment was empty.
            when (type) {
                0 -> {
                    if (apartment.element!!.isEmpty()) {
                        apartment.element = number.element
                    }
                    number.element = ""
                }
                1 -> ipAddr.element = number.element
                2 -> sipAddr.element = number.element
                else -> {}
            }
            ContactsServiceImpl.mCoroutineScope.launch(Dispatchers.IO) {
                // The current time in milliseconds, as a string, serves as the entry's uuid.
                val uuid = Calendar.getInstance().timeInMillis.toString()
                val phonebook = Phonebook.PhonebookBean(
                    uuid,
                    sipAccount,
                    -1,
                    Constants.ROOM_NUM,
                    ipAddr.element!!,
                    1,
                    name,
                    PrefUtils.getString("work_num", ""),
                    apartment.element!!,
                    name,
                    number.element!!,
                    type,
                    "1234",
                    true,
                    sipAddr.element!!
                )
                Phonebook.insert(phonebook)
                // Notify only after the insert, so refreshed views read the new entry.
                notifyPhonebookChangedForApi()
            }
        } else {
            // apartment 为空时改用 number
            if (type == 0 && apartment.element!!.isEmpty()) {
                apartment.element = number.element
                number.element = ""
            }
            // The fullness check comes before launching, so a full phonebook throws to the caller.
            if (SysPhonebook.isMax()) {
                throw ApiParamException("phonebook is full")
            }
            ContactsServiceImpl.mCoroutineScope.launch(Dispatchers.IO) {
                SysPhonebook.addItem(SysPhonebook.PhonebookBean(name, number.element!!, sipAccount, type, apartment.element!!))
                // Notify after addItem, so refreshed views include the new entry.
                notifyPhonebookChangedForApi()
            }
        }
    }

}
