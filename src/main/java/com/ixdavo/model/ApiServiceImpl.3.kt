package com.ixdavo.model

import android.text.TextUtils
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.ixdavo.api.ApiDevent
import com.ixdavo.api.ApiParamType
import com.ixdavo.api.ApiService
import com.ixdavo.api.checkParamTypes
import com.ixdavo.api.requireParams
import com.ixdavo.misc.SysAccess
import com.ixdavo.misc.SysRFIC
import com.ixdavo.misc.SysSpecial
import com.ixdavo.misc.cloud.CloudHelper
import com.ixdavo.v700.Model
import com.ixdavo.v700.sys
import kotlin.text.Regex

/**
 * Each handler serves one endpoint. GET returns a fresh JSONObject built from current settings.
 * POST returns "" once values are stored, and null on an empty body or a rejected value. Any other
 * method returns null.
 */
class ApiServiceImpl : ApiService {

    override fun getCardReader(method: String, paramsStr: String): Any? {
        var json: JSONObject? = null
        if (method == ApiDevent.METHOD_GET) {
            json = JSONObject()
            json["card"] = sys.card
        }
        return json
    }

    override fun cardMaster(method: String, paramsStr: String): Any? {
        var json: JSONObject? = null
        if (method == ApiDevent.METHOD_GET) {
            json = JSONObject()
            // The stored flag is an int where 1 means enabled, and it is exposed here as a
            // boolean.
            json["enabled"] = SysAccess.admin.enable == 1
            json["card"] = SysAccess.admin.card
        } else if (method == ApiDevent.METHOD_POST) {
            if (TextUtils.isEmpty(paramsStr)) {
                return null
            }

            val params = JSON.parseObject(paramsStr)
            requireParams(params, "enabled" to ApiParamType.BOOLEAN, "card" to ApiParamType.STRING)
            val enabled = params.getBoolean("enabled")
            val card = params.getString("card")

            // Passing the STRING check still allows an empty card, which is refused here so the
            // stored master card is never blanked.
            if (TextUtils.isEmpty(card)) {
                return null
            }

            // Both fields are set before the single save, so they are persisted together.
            SysAccess.admin.card = card
            // The boolean is stored back as 1 or 0.
            SysAccess.admin.enable = if (enabled) 1 else 0
            SysAccess.save()
            return ""
        }
        return json
    }

    override fun getRelaysStatus(method: String, paramsStr: String): Any? {
        var json: JSONObject? = null
        if (method == ApiDevent.METHOD_GET) {
            json = JSONObject()
            val relays = JSONArray()
            // Reports 3 relays or 2, the same count used by relaySetting and getRelayCount.
            val relaysSize = if (Model.isThreeRelays()) 3 else 2
            for (i in 0 until relaysSize) {
                val jsonObj = JSONObject()
                jsonObj["id"] = i

                var status = ApiDevent.RELAYS_STATUS_CLOSED
                // A relay counts as opened while its lock timestamp is non-zero.
                if (SysAccess.lock_ts[i] != 0L) {
                    status = ApiDevent.RELAYS_STATUS_OPENED
                }

                jsonObj["status"] = status
                relays.add(jsonObj)
            }
            json["relays"] = relays
        } else if (method == ApiDevent.METHOD_POST) {
            if (TextUtils.isEmpty(paramsStr)) {
                return null
            }

            // Parsed but not applied; the request always yields null.
            JSON.parseObject(paramsStr)
        }
        return json
    }

    override fun devSipEnable(method: String, paramsStr: String): Any? {
        var json: JSONObject? = null
        if (method == ApiDevent.METHOD_GET) {
            json = JSONObject()
            json["sip_enable_1"] = sys.sip.enable == 1
            json["sip_enable_2"] = sys.sip2.enable == 1
        } else if (method == ApiDevent.METHOD_POST) {
            if (TextUtils.isEmpty(paramsStr)) {
                return null
            }

            val params = JSON.parseObject(paramsStr)
            // sip_enable_2 is checked first, so a body without it is refused before any line field
            // is touched.
            requireParams(params, "sip_enable_2" to ApiParamType.BOOLEAN)

            // sip_enable_1 is required and written only while neither cloud nor CMS is enabled.
            // Otherwise it is ignored even if sent, and only sip_enable_2 changes.
            if (!CloudHelper.isCloudOrCMSEnable()) {
                requireParams(params, "sip_enable_1" to ApiParamType.BOOLEAN)
                val enable1 = params.getBoolean("sip_enable_1")
                sys.sip.enable = if (enable1) 1 else 0
            }

            val enable2 = params.getBoolean("sip_enable_2")
            sys.sip2.enable = if (enable2) 1 else 0
            sys.save()
            return ""
        }
        return json
    }

    override fun getRelayCount(method: String, paramsStr: String): Any? {
        var json: JSONObject? = null
        if (method == ApiDevent.METHOD_GET) {
            json = JSONObject()
            val relaysSize = if (Model.isThreeRelays()) 3 else 2
            json["count"] = relaysSize
        } else if (method == ApiDevent.METHOD_POST) {

        }
        return json
    }

    override fun relaySetting(method: String, paramsStr: String): Any? {
        var json: JSONObject? = null
        if (method == ApiDevent.METHOD_GET) {
            json = JSONObject()

            val relays = JSONArray()
            val relaysSize = if (Model.isThreeRelays()) 3 else 2

            for (i in 0 until relaysSize) {
                val jsonObj = JSONObject()
                jsonObj["delay"] = SysAccess.lock.delays[i]
                jsonObj["dtmf"]= SysAccess.lock.dtmfs[i]
                jsonObj["timeout"] = SysAccess.lock.timeouts[i]
                relays.add(jsonObj)
            }
            json["relays"] = relays
        } else if (method == ApiDevent.METHOD_POST) {
            if (TextUtils.isEmpty(paramsStr)) {
                return null
            }

            val params = JSON.parseObject(paramsStr)
            requireParams(params,
                "index" to ApiParamType.INT,
                "dtmf" to ApiParamType.STRING,
                "delay" to ApiParamType.INT,
                "timeout" to ApiParamType.INT
            )

            val index = params.getIntValue("index")
            val relaysSize = if (Model.isThreeRelays()) 3 else 2
            // The valid index depends on the model: 0..1, or 0..2 on three-relay models.
            if (index < 0 || index >= relaysSize) {
                return null
            }

            val dtmf = params.getString("dtmf")
            val delay = params.getIntValue("delay")
            val timeout = params.getIntValue("timeout")
            // The whole request is rejected before anything is written. dtmf must be 1 to 4
            // characters from 0-9, # and * (for example "12#" passes and "12345" fails). delay
            // must be 0..9 and timeout 1..9.
            if (!dtmf.matches(Regex("^[0-9#*]{1,4}\$")) ||
                delay !in 0..9 ||
                timeout !in 1..9) {
                return null
            }

            SysAccess.lock.dtmfs[index] = dtmf
            SysAccess.lock.delays[index] = delay
            SysAccess.lock.timeouts[index] = timeout
            SysAccess.save()

            return ""
        }
        return json
    }

    override fun getInputCount(method: String, paramsStr: String): Any? {
        var json: JSONObject? = null
        if (method == ApiDevent.METHOD_GET) {
            json = JSONObject()
            // The count is 4 when inputs are shown, else 0. It must match the count used by
            // inputSetting.
            val inputSize = if (Model.showInput()) 4 else 0
            json["count"] = inputSize
        } else if (method == ApiDevent.METHOD_POST) {
            if (TextUtils.isEmpty(paramsStr)) {
                return null
            }
            // Any non-empty body is accepted and nothing is changed.
            return ""
        }
        return json
    }

    override fun inputSetting(method: String, paramsStr: String): Any? {
        var json: JSONObject? = null
        if (method == ApiDevent.METHOD_GET) {
            json = JSONObject()

            val inputs = JSONArray()
            val inputsCnt = if (Model.showInput()) 4 else 0

            for (i in 0 until inputsCnt) {
                val jsonObj = JSONObject()
                jsonObj["index"] = i
                jsonObj["type"] = sys.inputType[i]
                // The stored relay is reported as it is only when normalizeRelayIndex gives a
                // non-negative result. Otherwise 0 is reported, and the stored value itself is
                // left unchanged.
                val checkedRelay = SysAccess.normalizeRelayIndex(sys.inputRelay[i])
                jsonObj["relay"] = if (checkedRelay >= 0) sys.inputRelay[i] else 0
                jsonObj["call_type"] = sys.inputCallType[i]
                // A null call number is reported as an empty string.
                jsonObj["call_num"] = sys.inputCallNum[i] ?: ""
                jsonObj["electric_lock"] = sys.inputElectricLock[i]
                inputs.add(jsonObj)
            }
            json["inputs"] = inputs
        } else if (method == ApiDevent.METHOD_POST) {
            if (TextUtils.isEmpty(paramsStr)) {
                return null
            }
            val params = JSON.parseObject(paramsStr)
            requireParams(params,
                "index" to ApiParamType.INT,
                "type" to ApiParamType.INT,
                "relay" to ApiParamType.INT,
                "call_type" to ApiParamType.INT,
                "call_num" to ApiParamType.STRING
            )
            // electric_lock is optional. Its type is checked only when present, and when it is
            // absent the previous value is kept.
            params.checkParamTypes("electric_lock" to ApiParamType.INT)

            val inputCnt = if (Model.showInput()) 4 else 0
            val index = params.getIntValue("index")
            // When the model shows no inputs the count is 0, so every index is rejected here.
            if (index < 0 || index >= inputCnt) {
                return null
            }

            val type = params.getIntValue("type")
            val relay = params.getIntValue("relay")
            val callType = params.getIntValue("call_type")
            // A missing call number is stored as an empty string rather than null.
            val callNum = params.getString("call_num") ?: ""

            val relayCount = SysAccess.getVisibleRelayCount()
            // An out-of-range relay is replaced with 0 rather than rejecting the request. For
            // example, with 2 visible relays a relay of 5 is stored as 0.
            val finalRelay = if (relay < 0 || relay >= relayCount) 0 else relay

            sys.inputType[index] = type
            sys.inputRelay[index] = finalRelay
            sys.inputCallType[index] = callType
            sys.inputCallNum[index] = callNum
            if (params.containsKey("electric_lock")) {
                sys.inputElectricLock[index] = params.getIntValue("electric_lock")
            }
            sys.save(false)

            return ""
        }
        return json
    }

    override fun wiegandSetting(method: String, paramsStr: String): Any? {
        var json: JSONObject? = null
        if (method == ApiDevent.METHOD_GET) {
            json = JSONObject()
            json["wiegandInputBits"] = SysRFIC.Wiegand.inputBits
            json["wiegandInputOrder"] = SysRFIC.Wiegand.inputOrder
            // This model neither reports nor accepts the output bits, output order or relay list.
            if (!Model.is902D()) {
                json["wiegandRelays"] = SysRFIC.Wiegand.wiegandRelays
                json["wiegandOutputBits"] = SysRFIC.Wiegand.outputBits
                json["wiegandOutputOrder"] = SysRFIC.Wiegand.outputOrder
            }
        } else if (method == ApiDevent.METHOD_POST) {
            if (TextUtils.isEmpty(paramsStr)) {
                return null
            }
            val params = JSON.parseObject(paramsStr)
            requireParams(params,
                "wiegandInputBits" to ApiParamType.INT,
                "wiegandInputOrder" to ApiParamType.INT
            )

            // The input fields are assigned before the output fields are checked.
            SysRFIC.Wiegand.inputBits = params.getIntValue("wiegandInputBits")
            SysRFIC.Wiegand.inputOrder = params.getIntValue("wiegandInputOrder")
            if (!Model.is902D()) {
                requireParams(params,
                    "wiegandOutputBits" to ApiParamType.INT,
                    "wiegandOutputOrder" to ApiParamType.INT,
                    "wiegandRelays" to ApiParamType.STRING
                )
                SysRFIC.Wiegand.outputBits = params.getIntValue("wiegandOutputBits")
                SysRFIC.Wiegand.outputOrder = params.getIntValue("wiegandOutputOrder")
                // A null relay list is stored as an empty string.
                SysRFIC.Wiegand.wiegandRelays = params.getString("wiegandRelays") ?: ""
            }
            return ""
        }
        return json
    }

    override fun securitySetting(method: String, paramsStr: String): Any? {
        var json: JSONObject? = null
        if (method == ApiDevent.METHOD_GET) {
            json = JSONObject()
            json["enable"] = SysAccess.security.enable == 1
        } else if (method == ApiDevent.METHOD_POST) {
            if (TextUtils.isEmpty(paramsStr)) {
                return null
            }
            val params = JSON.parseObject(paramsStr)
            requireParams(params, "enable" to ApiParamType.BOOLEAN)
            val enable = params.getBoolean("enable")
            // The boolean is stored as 1 or 0 in the same form that GET reads back.
            SysAccess.security.enable = if (enable) 1 else 0
            SysAccess.save()
            return ""
        }
        return json
    }

    override fun faceSetting(method: String, paramsStr: String): Any? {
        var json: JSONObject? = null
        if (method == ApiDevent.METHOD_GET) {
            json = JSONObject()
            // Body induction is stored under SysSpecial.ir while the three face fields live under
            // SysSpecial.face. All four are saved with one call.
            json["body_induction"] = SysSpecial.ir.enable == 1
            json["face_recognition"] = SysSpecial.face.enable == 1
            json["live"] = SysSpecial.face.live
            json["similarity"] = SysSpecial.face.similarity
        } else if (method == ApiDevent.METHOD_POST) {
            if (TextUtils.isEmpty(paramsStr)) {
                return null
            }
            val params = JSON.parseObject(paramsStr)
            requireParams(params,
                "body_induction" to ApiParamType.BOOLEAN,
                "face_recognition" to ApiParamType.BOOLEAN,
                "live" to ApiParamType.INT,
                "similarity" to ApiParamType.INT
            )

            val enableBodyInduction = params.getBoolean("body_induction")
            val enableFaceRecognition = params.getBoolean("face_recognition")
            SysSpecial.ir.enable = if (enableBodyInduction) 1 else 0
            SysSpecial.face.enable = if (enableFaceRecognition) 1 else 0
            SysSpecial.face.live = params.getIntValue("live")
            SysSpecial.face.similarity = params.getIntValue("similarity")
            SysSpecial.save(false)
            return ""
        }
        return json
    }

    override fun unlockHangupSettings(method: String, paramsStr: String): Any? {
        var json: JSONObject? = null
        if (method == ApiDevent.METHOD_GET) {
            json = JSONObject()
            // Unlike the other switches, enable is exchanged as an int rather than a boolean, and
            // POST expects an INT.
            json["enable"] = sys.hangUpAfterUnlock.enable
            json["interval"] = sys.hangUpAfterUnlock.interval
        } else if (method == ApiDevent.METHOD_POST) {
            if (TextUtils.isEmpty(paramsStr)) {
                return null
            }
            val params = JSON.parseObject(paramsStr)
            requireParams(params,
                "enable" to ApiParamType.INT,
                "interval" to ApiParamType.INT
            )

            sys.hangUpAfterUnlock.enable = params.getIntValue("enable")
            sys.hangUpAfterUnlock.interval = params.getIntValue("interval")
            sys.save()
            return ""
        }
        return json
    }

}
