package com.ixdavo.model

import android.app.AlarmManager
import android.content.Context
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
import com.ixdavo.api.requireParams
import com.ixdavo.base.language.LangManager
import com.ixdavo.misc.BLEManager
import com.ixdavo.misc.SysTalk
import com.ixdavo.misc.cloud.CloudHelper
import com.ixdavo.utils.ArrayStringsUtil
import com.ixdavo.v700.CsvResult
import com.ixdavo.v700.DateUtils
import com.ixdavo.v700.LogUtils
import com.ixdavo.v700.dmsg
import com.ixdavo.v700.dxml
import com.ixdavo.v700.sys
import com.ixdavo.v700.utils

/**
 * Each handler returns a JSONObject for GET and "" for an accepted POST. It returns null for an
 * unsupported method, an empty POST body or a rejected value. Missing or mistyped fields raise
 * from the param checks.
 */
object ApiServiceImpl : ApiService {
    private const val TAG = "ApiServiceImpl"

    @Volatile
    private var mImportResult = CsvResult(100, "", -1)
    
    /**
     * SIP状态查询
     */
    override fun sipStatus(method: String, paramsStr: String): Any? {
        return when (method) {
            ApiDevent.METHOD_GET -> {
                val result = JSONObject()
                // With CMS enabled only the second SIP account is reported, and it is labelled
                // status_1. Without CMS both accounts are reported in order.
                if (CloudHelper.isCMSEnable()) {
                    result["status_1"] = mapSipProxyStatus(sys.mqResult.sip2.proxy)
                } else {
                    result["status_1"] = mapSipProxyStatus(sys.mqResult.sip.proxy)
                    result["status_2"] = mapSipProxyStatus(sys.mqResult.sip2.proxy)
                }
                LogUtils.d("sipStatus","cms:${CloudHelper.isCMSEnable()} sip1:${sys.mqResult.sip.proxy} sip2:${sys.mqResult.sip2.proxy}")
                result
            }
            else -> null
        }
    }
    
    /**
     * Only 1 and 2 have meanings; 0 and every other value are reported as Disabled.
     */
    private fun mapSipProxyStatus(proxy: Int): String {
        return when (proxy) {
            1 -> "Registered"
            2 -> "Unregistered"
            else -> "Disabled"
        }
    }
    
    /**
     * NTP GET/POST
     */
    override fun ntp(method: String, paramsStr: String): Any? {
        return when (method) {
            ApiDevent.METHOD_GET -> {
                val result = JSONObject()
                result["enabled"] = sys.time.ntp_enable == 1
                result["server"] = sys.time.ntp_server
                result
            }
            ApiDevent.METHOD_POST -> {
                if (!TextUtils.isEmpty(paramsStr)) {
                    val obj = JSON.parseObject(paramsStr)
                    requireParams(obj, "enabled" to ApiParamType.BOOLEAN, "server" to ApiParamType.STRING)
                    val enabled = obj.getBoolean("enabled")!!
                    val server = obj.getString("server")
                    sys.time.ntp_enable = if (enabled) 1 else 0
                    sys.time.ntp_server = server
                    sys.save()
                    ""
                } else null
            }
            else -> null
        }
    }
    
    /**
     * network/cloud GET/POST
     */
    override fun networkCloud(method: String, paramsStr: String): Any? {
        return when (method) {
            ApiDevent.METHOD_GET -> {
                val result = JSONObject()
                result["enabled"] = CloudHelper.getRegisterTo()
                result
            }
            ApiDevent.METHOD_POST -> {
                if (!TextUtils.isEmpty(paramsStr)) {
                    val obj = JSON.parseObject(paramsStr)
                    requireParams(obj, "enabled" to ApiParamType.INT)
                    val enabled = obj.getIntValue("enabled")

                    // 根据 enabled 值自适应验证必填参数
                    when (enabled) {
                        0 -> {
                            // enabled=0: cms_ip 和 site_id 非必选，但如果传了必须是字符串类型
                            checkParamTypes(obj, 
                                "cms_ip" to ApiParamType.STRING,
                                "site_id" to ApiParamType.STRING
                            )
                        }
                        1 -> {
                            // enabled=1: cms_ip 和 site_id 非必选，但必须由字符串类型
                            checkParamTypes(obj,
                                "cms_ip" to ApiParamType.STRING,
                                "site_id" to ApiParamType.STRING
                            )
                        }
                        2 -> {
                            // enabled=2: cms_ip 是必选，site_id 非必选但如果传了必须是字符串类型
                            requireParams(obj, "cms_ip" to ApiParamType.STRING)
                            checkParamTypes(obj, "site_id" to ApiParamType.STRING)
                        }
                        else -> {
                            // Only modes 0, 1 and 2 exist; any other value fails before a server
                            // change is started.
                            throw ApiParamException("Invalid parameter(s): enabled")
                        }
                    }

                    // cms_ip is used only for mode 2 and site_id only for modes 1 and 2;
                    // everything else sends "". Mode 0 still type-checks both fields but ignores
                    // them.
                    val cmsIp = if (enabled == 2) {
                        obj.getString("cms_ip") ?: ""
                    } else ""
                    val projectNo = when (enabled) {
                        1, 2 -> obj.getString("site_id") ?: ""
                        else -> ""
                    }
                    
                    // 后台异步执行 setServer
                    Thread {
                        try {
                            Thread.sleep(500)
                            CloudHelper.setServer(enabled, cmsIp, projectNo)
                        } catch (e: Exception) {
                            android.util.Log.e(TAG, "networkCloud background task exception: ${e.message}")
                        }
                    }.start()
                    
                    ""
                } else null
            }
            else -> null
        }
    }
    
    /**
     * network/settings GET/POST
     */
    override fun networkSettings(method: String, paramsStr: String): Any? {
        return when (method) {
            ApiDevent.METHOD_GET -> {
                val req = dmsg()
                val parm = dxml()
                req.to("/settings/lan/query", null)
                parm.parse(req.mBody)
                
                val dhcpEnable = parm.getInt("/params/dhcp", 0)
                var ip = parm.getText("/params/ip", "")
                val mask = parm.getText("/params/mask", "")
                var gateway = parm.getText("/params/gateway", "")
                var dns = parm.getText("/params/dns", "")
                
                // dhcp开启时，返回网口当前实际的ip、gateway和dns
                if (dhcpEnable == 1){
                    ip = utils.getIPAddress()
                    val g = utils.getLocalGATE("eth0")
                    val d = utils.getLocalDNS("eth0")
                    if (!TextUtils.isEmpty(g)) gateway = g
                    if (!TextUtils.isEmpty(d)) dns = d
                }
                
                val result = JSONObject()
                result["dhcp"] = dhcpEnable == 1
                result["ip"] = ip
                result["mask"] = mask
                result["gateway"] = gateway
                result["dns"] = dns

                result
            }
            ApiDevent.METHOD_POST -> {
                if (!TextUtils.isEmpty(paramsStr)) {
                    val obj = JSON.parseObject(paramsStr)
                    requireParams(obj, "dhcp" to ApiParamType.BOOLEAN)

                    val dhcp = obj.getBoolean("dhcp")!!
                    
                    if (!dhcp) {
                        requireParams(obj, 
                            "ip" to ApiParamType.STRING,
                            "mask" to ApiParamType.STRING,
                            "gateway" to ApiParamType.STRING,
                            "dns" to ApiParamType.STRING
                        )
                    }
                    
                    var ip = obj.getString("ip")
                    var mask = obj.getString("mask")
                    var gateway = obj.getString("gateway")
                    var dns = obj.getString("dns")
                    
                    // Static settings must form valid addresses with the gateway inside the
                    // ip/mask subnet. Failing this returns null without an exception, unlike a
                    // missing field.
                    if (!dhcp && (!utils.ipValidateIpAddress(ip)
                            || !utils.isValidMask(mask)
                            || !utils.ipValidateIpAddress(gateway)
                            || !utils.ipValidateIpAddress(dns)
                            || !utils.ipMatch(ip,mask,gateway))){
                        return null
                    }
                    
                    // Under DHCP any static values sent are discarded, so old addresses are not
                    // stored alongside dhcp=1.
                    if (dhcp) {
                        ip = ""
                        mask = ""
                        gateway = ""
                        dns = ""
                    }

                    val req = dmsg()
                    val parm = dxml()
                    parm.setInt("/params/dhcp", if (dhcp) 1 else 0)
                    parm.setText("/params/ip", ip)
                    parm.setText("/params/mask", mask)
                    parm.setText("/params/gateway", gateway)
                    parm.setText("/params/dns", dns)
                    req.to("/settings/lan/setup", parm.toString())
                    
                    ""
                } else null
            }
            else -> null
        }
    }

    /**
     * devinfo GET - 获取设备信息
     */
    override fun getDevInfo(method: String, paramsStr: String): Any? {
        return when (method) {
            ApiDevent.METHOD_GET -> {
                val result = JSONObject()
                // 获取framework版本
                val req = dmsg()
                val parm = dxml()
                var version = ""
                // A non-200 reply leaves framework_version as "".
                var rsp = req.to("/talk/version", null)
                if (rsp == 200) {
                    parm.parse(req.mBody)
                    version = parm.getText("/params/version")
                }

                result["api_version"] = ApiDevent.API_VERSION
                result["framework_version"] = version
                result["firmware_version"] = utils.getFwVersion()
                result["device_model"] = sys.special_advanced.model
                result["device_logo"] = sys.special_advanced.logo == 1
                result["mac_address"] = utils.getLocalMac() // 本机mac地址
                result["app_version"] = utils.getUiVersion()
                result["mcu_version"] = utils.getMcuVersion()
                val btVersionCode = BLEManager.getBtVersionCode()
                // bt_version is omitted entirely when no code is available, rather than sent
                // empty.
                if (btVersionCode.isNotEmpty()) {
                    result["bt_version"] = btVersionCode.trim()
                }
                
                result
            }
            else -> null
        }
    }

    /**
     * devtime GET/POST - 获取/设置设备时间
     */
    override fun devTime(method: String, paramsStr: String): Any? {
        return when (method) {
            ApiDevent.METHOD_GET -> {
                val result = JSONObject()
                result["timezone"] = sys.time.tz
                // Reported in whole seconds, while time_unix on POST accepts either seconds or
                // milliseconds.
                result["time_unix"] = DateUtils.getTimeInMillis() / 1000
                result
            }
            ApiDevent.METHOD_POST -> {
                if (!TextUtils.isEmpty(paramsStr)) {
                    val obj = JSON.parseObject(paramsStr)
                    requireParams(obj, "timezone" to ApiParamType.STRING)
                    checkParamTypes(obj, 
                        "time_unix" to ApiParamType.LONG,
                        "time" to ApiParamType.STRING
                    )
                    val tz = obj.getString("timezone")
                    
                    // The timezone is applied and kept even when neither time field is present.
                    sys.time.tz = tz
                    DateUtils.setTimeZone(SysTalk.mContext, sys.time.tz)

                    var bNotify = false
                    // time_unix takes precedence; time is read only when time_unix is absent.
                    if (obj.containsKey("time_unix")) {
                        val unixTimeSeconds = obj.getLongValue("time_unix")
                        var unixTimeMillis = unixTimeSeconds
                        // 1 ≤ 值 < 10000000000 时按秒处理，否则按毫秒处理
                        if (unixTimeSeconds >= 1 && unixTimeSeconds < 10000000000L) {
                            unixTimeMillis = unixTimeSeconds * 1000  // 转换为毫秒
                        }

                        if (unixTimeMillis > 0) {
                            val amService = SysTalk.mContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                            amService.setTime(unixTimeMillis)
                            bNotify = true
                        }
                    } else if (obj.containsKey("time")) {
                        val timeStr = obj.getString("time")
                        if (!timeStr.isNullOrBlank()) {
                            // 尝试解析 "yyyy-M-d H:m:s" 格式
                            val timeParts = timeStr.trim().split(" ")
                            if (timeParts.size >= 2) {
                                val datePart = timeParts[0]
                                val timePart = timeParts[1]

                                val dateSections = datePart.split("-")
                                val timeSections = timePart.split(":")

                                if (dateSections.size >= 3 && timeSections.size >= 3) {
                                    val year = Integer.parseInt(dateSections[0])
                                    // The month is shifted to a zero-based value, so month 3 is
                                    // passed as 2.
                                    val month = Integer.parseInt(dateSections[1]) - 1 // 月份从0开始
                                    val day = Integer.parseInt(dateSections[2])
                                    val hour = Integer.parseInt(timeSections[0])
                                    val minute = Integer.parseInt(timeSections[1])
                                    val second = Integer.parseInt(timeSections[2])

                                    DateUtils.setTime(SysTalk.mContext, year, month, day, hour, minute, second, true)
                                    bNotify = true
                                } else {
                                    throw ApiParamException("Invalid time format, expected yyyy-M-d H:m:s")
                                }
                            } else {
                                throw ApiParamException("Invalid time format, expected yyyy-M-d H:m:s")
                            }
                        }
                    }

                    // A manual clock change turns NTP off both in the stored config and in the
                    // system auto-time setting; otherwise NTP could overwrite the time just set.
                    if (bNotify) {
                        // 关闭自动时钟
                        sys.time.ntp_enable = 0
                        DateUtils.setAutoTime(SysTalk.mContext, false)
                    }
                    // Saves the timezone even when no time was applied.
                    sys.save()

                    ""
                } else null
            }
            else -> null
        }
    }

    /**
     * devlanguage GET/POST - 获取/设置设备语言
     */
    override fun devLanguage(method: String, paramsStr: String): Any? {
        return when (method) {
            ApiDevent.METHOD_GET -> {
                val result = JSONObject()
                // 获取系统支持的语言列表
                val languageValArr = ArrayStringsUtil.getLangArray()
                // 获取自定义语言列表
                val customLanguages = LangManager.getInstance().loadLangList(sys.langLcdListPath, sys.langLcdMax)

                val supportedLanguages = JSONArray()
                for (lang in languageValArr) {
                    supportedLanguages.add(lang)
                }
                result["supported_languages"] = supportedLanguages

                val customLangArray = JSONArray()
                for (lang in customLanguages) {
                    val langObj = JSONObject()
                    langObj["id"] = lang.id
                    langObj["name"] = lang.name
                    customLangArray.add(langObj)
                }
                result["custom_languages"] = customLangArray

                // 获取当前语言
                val currentLang = sys.language_code
                Log.e(TAG,"devLanguage GET current language index: ${currentLang}")

                // Indices within the built-in list map straight to its names. Any other code that
                // is not a known custom language falls back to built-in entry 1.
                if (currentLang in 0 until languageValArr.size) {
                    result["current_language"] = languageValArr[currentLang]
                } else if (sys.isCustomLangCode(currentLang)) {
                    // 如果是自定义语言，使用该语言的name
                    val customLangIndex = currentLang - 19
                    if (customLangIndex in 0..(customLanguages.size - 1)) {
                        result["current_language"] = customLanguages[customLangIndex].name
                        result["current_language_id"] = customLanguages[customLangIndex].id
                    } else {
                        result["current_language"] = languageValArr[1]
                    }
                } else {
                    result["current_language"] = languageValArr[1]
                }

                result
            }
            ApiDevent.METHOD_POST -> {
                if (!TextUtils.isEmpty(paramsStr)) {
                    // 获取支持的语言列表
                    val languageValArr = ArrayStringsUtil.getLangArray()
                    val customLanguages = LangManager.getInstance().loadLangList(sys.langLcdListPath, sys.langLcdMax)

                    val obj = JSON.parseObject(paramsStr)
                    requireParams(obj, "language" to ApiParamType.STRING)
                    val language = obj.getString("language")
                    
                    // 查找语言索引
                    var languageIndex = -1
                    
                    // 首先检查内置语言
                    for (i in languageValArr.indices) {
                        // Matching is exact and case-sensitive. A built-in name wins over a custom
                        // language with the same name.
                        if (languageValArr[i] == language) {
                            languageIndex = i
                            break
                        }
                    }

                    // 如果没有在内置语言中找到，检查自定义语言
                    if (languageIndex < 0) {
                        for ((index, customLang) in customLanguages.withIndex()) {
                            if (customLang.name == language) {
                                // Stores custom languages as list position plus 19, matching the
                                // offset used by GET; changing one without the other makes GET
                                // report the wrong custom language.
                                languageIndex = index + 19
                                break
                            }
                        }
                    }

                    if (languageIndex >= 0) {
                        // 后台异步执行语言切换
                        Thread {
                            try {
                                Thread.sleep(500)
                                sys.setLanguageCheckTalking(languageIndex)
                                sys.save()
                            } catch (e: Exception) {
                                android.util.Log.e(TAG, "devLanguage background task exception: ${e.message}")
                            }
                        }.start()
                        
                        ""
                    } else {
                        // An unknown language name is rejected with null and no exception.
                        null
                    }
                } else null
            }
            else -> null
        }
    }

}
