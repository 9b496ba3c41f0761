package com.ixdavo.model

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.util.Log
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.ixdavo.api.ApiDevent
import com.ixdavo.api.ApiDevent.METHOD_GET
import com.ixdavo.api.ApiDevent.METHOD_POST
import com.ixdavo.api.ApiDevent.PANEL_MODE_LIST
import com.ixdavo.api.ApiDevent.RESOLUTION_LIST
import com.ixdavo.api.ApiDevent.SIP_TRANSPORT_LIST
import com.ixdavo.api.ApiParamException
import com.ixdavo.api.ApiParamType
import com.ixdavo.api.ApiService
import com.ixdavo.api.checkParamTypes
import com.ixdavo.api.getBooleanCompat
import com.ixdavo.api.requireAnyKey
import com.ixdavo.api.requireParams
import com.ixdavo.base.language.LangManager
import com.ixdavo.base.language.LangObj
import com.ixdavo.base.utils.FileUtil
import com.ixdavo.cloud.common.AutoDeployCfg
import com.ixdavo.misc.BLEManager
import com.ixdavo.misc.HomePageConfig
import com.ixdavo.misc.HomePageHelper
import com.ixdavo.misc.HomePageItemConfig
import com.ixdavo.misc.Sound
import com.ixdavo.misc.SysAccess
import com.ixdavo.misc.SysAd
import com.ixdavo.misc.SysCallLog
import com.ixdavo.misc.SysPhonebook
import com.ixdavo.misc.SysRFIC
import com.ixdavo.misc.SysRecover
import com.ixdavo.misc.SysSleep
import com.ixdavo.misc.SysSpecial
import com.ixdavo.misc.SysTalk
import com.ixdavo.misc.SysUnlockLog
import com.ixdavo.misc.VideoHelper
import com.ixdavo.misc.cloud.CloudHelper
import com.ixdavo.misc.contacts.ContactsServiceImpl
import com.ixdavo.misc.contacts.Phonebook
import com.ixdavo.misc.forward.Forward
import com.ixdavo.misc.forward.ForwardHelper
import com.ixdavo.model.group.GroupHelper
import com.ixdavo.model.group.GroupItem
import com.ixdavo.model.group.PROCESS_GROUP_SUCCESS
import com.ixdavo.model.person.PersonHelper
import com.ixdavo.model.person.face.DownloadFacePicHelper
import com.ixdavo.panel.WakeTask
import com.ixdavo.panel.talk.TalkActivity
import com.ixdavo.setup.ContractsActivity
import com.ixdavo.talkhelper.TalkHelper
import com.ixdavo.utils.ArrayStringsUtil
import com.ixdavo.utils.CameraSnapshotUtil
import com.ixdavo.v700.Constants
import com.ixdavo.v700.CsvResult
import com.ixdavo.v700.DateUtils
import com.ixdavo.v700.LogUtils
import com.ixdavo.v700.Model
import com.ixdavo.v700.TFCardManager
import com.ixdavo.v700.ThreadUtil
import com.ixdavo.v700.dmsg
import com.ixdavo.v700.dxml
import com.ixdavo.v700.sys
import com.ixdavo.v700.utils
import java.io.File
import java.util.Calendar
import java.util.concurrent.Callable
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import kotlin.text.Regex
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * API 服务实现类，实现统一的 API 接口
 */
/**
 * [ApiService] 的实现。
 */
object ApiServiceImpl : ApiService {
    /**
     * Log tag used by some handlers; many others pass the literal "ApiServiceImpl" instead, so
     * both tags show up in logcat.
     */
    private const val TAG = "ApiServiceImpl"

    @JvmStatic
    @Volatile
    var mImportResult: CsvResult = CsvResult(100, "", -1)
    
    /**
     * SIP状态查询
     */
    override fun sipStatus(method: String, paramsStr: String): Any? {
        // Only GET answers. With CMS enabled a single status_1 is returned, taken from the second
        // account's proxy state (sip2). Otherwise status_1 and status_2 come from sip and sip2
        // respectively.
        return when (method) {
            ApiDevent.METHOD_GET -> {
                val result = JSONObject()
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
     * Turns a numeric proxy state into the text the API reports: 1 gives "Registered", 2 gives
     * "Unregistered", and any other value, including 0 or a negative code, gives "Disabled".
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
        // GET reports the stored NTP flag as a boolean together with the server string. POST needs
        // both fields and overwrites them together, so a server cannot be changed without also
        // restating the flag.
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
                    // If enabled is missing after validation, the !! raises a NullPointerException
                    // rather than an ApiParamException. The boolean is stored as 1 or 0 in
                    // sys.time.ntp_enable.
                    val enabled = obj.getBoolean("enabled")!!
                    val server = obj.getString("server")
                    sys.time.ntp_enable = if (enabled) 1 else 0
                    sys.time.ntp_server = server
                    // Only the stored settings are written here; nothing in this handler restarts
                    // or triggers a time sync.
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
        // GET reports CloudHelper.getRegisterTo() as "enabled", and POST accepts the same code: 0,
        // 1 or 2. Any other value raises ApiParamException before anything is changed.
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
                    // The value of enabled decides which optional fields are checked: modes 0 and
                    // 1 only type-check cms_ip and site_id, while mode 2 requires cms_ip.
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
                            throw ApiParamException("Invalid parameter(s): enabled")
                        }
                    }

                    // Fields that do not apply to the chosen mode are dropped. Example:
                    // {"enabled":1,"cms_ip":"x","site_id":"A"} leads to setServer(1, "", "A"),
                    // because cms_ip is read only in mode 2; mode 0 always sends two empty
                    // strings.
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
                            // The 500 ms sleep runs on a new thread, so the handler has already
                            // returned "" when setServer starts. An exception from setServer is
                            // only logged, and the caller is never told whether the switch worked.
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
                // GET asks for the stored LAN configuration with a "/settings/lan/query" message
                // and parses the reply body as XML. The code does not check the reply, so absent
                // nodes fall back to the defaults given below (0 or "").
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
                    // With DHCP on, the stored ip is replaced by the live address. The live
                    // gateway and DNS of eth0 are used only when they are non-empty, otherwise the
                    // stored values remain. The mask is always the stored value.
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
                    // dhcp is always required. The four address fields become mandatory only when
                    // dhcp is false, and are ignored when it is true.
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
                    
                    // A static address that fails any check returns null instead of raising
                    // ApiParamException, so the caller sees a generic failure with no field name.
                    // Each of ip, gateway and dns must pass ipValidateIpAddress, mask must pass
                    // isValidMask, and ipMatch must accept the ip, mask and gateway combination.
                    if (!dhcp && (!utils.ipValidateIpAddress(ip)
                            || !utils.isValidMask(mask)
                            || !utils.ipValidateIpAddress(gateway)
                            || !utils.ipValidateIpAddress(dns)
                            || !utils.ipMatch(ip,mask,gateway))){
                        return null
                    }
                    
                    // In DHCP mode any addresses the client sent are replaced by empty strings, so
                    // the setup message carries only the dhcp flag as meaningful data.
                    if (dhcp) {
                        ip = ""
                        mask = ""
                        gateway = ""
                        dns = ""
                    }

                    val req = dmsg()
                    val parm = dxml()
                    // The request is built as an XML params document with the same node paths the
                    // GET side reads. It is sent to "/settings/lan/setup", and the handler returns
                    // "" without looking at the reply code.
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
                // framework_version is filled only when the "/talk/version" message returns 200.
                // For any other code it stays "".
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
                // bt_version is added only when the BLE module reports a non-empty version, so
                // clients must treat the key as optional.
                val btVersionCode = BLEManager.getBtVersionCode()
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
                // GET reports time_unix in seconds by dividing the millisecond clock by 1000.
                result["time_unix"] = DateUtils.getTimeInMillis() / 1000
                result
            }
            ApiDevent.METHOD_POST -> {
                if (!TextUtils.isEmpty(paramsStr)) {
                    val obj = JSON.parseObject(paramsStr)
                    // timezone is required on every POST and is applied before any time change. A
                    // request carrying only a timezone is valid, and time_unix and time are both
                    // optional.
                    requireParams(obj, "timezone" to ApiParamType.STRING)
                    checkParamTypes(obj, 
                        "time_unix" to ApiParamType.LONG,
                        "time" to ApiParamType.STRING
                    )
                    val tz = obj.getString("timezone")
                    
                    sys.time.tz = tz
                    DateUtils.setTimeZone(SysTalk.mContext, sys.time.tz)

                    var bNotify = false
                    // time_unix wins when both time_unix and time are present; the "time" string
                    // is then ignored.
                    if (obj.containsKey("time_unix")) {
                        val unixTimeSeconds = obj.getLongValue("time_unix")
                        var unixTimeMillis = unixTimeSeconds
                        // 1 ≤ 值 < 10000000000 时按秒处理，否则按毫秒处理
                        if (unixTimeSeconds >= 1 && unixTimeSeconds < 10000000000L) {
                            unixTimeMillis = unixTimeSeconds * 1000  // 转换为毫秒
                        }

                        if (unixTimeMillis > 0) {
                            val amService = SysTalk.mContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                            // AlarmManager.setTime takes wall-clock milliseconds. bNotify records
                            // that a clock change was actually made.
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
                                    // A non-numeric piece makes Integer.parseInt throw
                                    // NumberFormatException, not ApiParamException.
                                    val year = Integer.parseInt(dateSections[0])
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

                    // NTP is turned off only when a time was actually applied, both in the stored
                    // setting and in the system auto-time flag. A timezone-only request leaves
                    // ntp_enable as it was.
                    if (bNotify) {
                        // 关闭自动时钟
                        sys.time.ntp_enable = 0
                        DateUtils.setAutoTime(SysTalk.mContext, false)
                    }
                    // This save also runs on the timezone-only path, so the new sys.time.tz is
                    // always persisted.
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
            // GET returns the built-in language names, the custom LCD languages read from
            // sys.langLcdListPath (limited to sys.langLcdMax entries), and the current language by
            // name.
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

                // A code inside the built-in range is reported by its built-in name. A code that
                // sys.isCustomLangCode accepts is mapped back to a custom entry by subtracting 19,
                // the same offset the POST side adds.
                if (currentLang in 0 until languageValArr.size) {
                    result["current_language"] = languageValArr[currentLang]
                } else if (sys.isCustomLangCode(currentLang)) {
                    // 如果是自定义语言，使用该语言的name
                    val customLangIndex = currentLang - 19
                    // Example: code 21 maps to custom position 2. If fewer than three custom
                    // languages exist, the reply falls back to built-in entry 1 and
                    // current_language_id is left out.
                    if (customLangIndex in 0..(customLanguages.size - 1)) {
                        result["current_language"] = customLanguages[customLangIndex].name
                        result["current_language_id"] = customLanguages[customLangIndex].id
                    } else {
                        result["current_language"] = languageValArr[1]
                    }
                } else {
                    // Any code that is neither built-in nor custom is reported as built-in entry
                    // 1.
                    result["current_language"] = languageValArr[1]
                }

                result
            }
            ApiDevent.METHOD_POST -> {
                if (!TextUtils.isEmpty(paramsStr)) {
                    // 获取支持的语言列表
                    val languageValArr = ArrayStringsUtil.getLangArray()
                    // POST reloads both lists on every call, so a custom language uploaded through
                    // customLanguage can be selected without a restart.
                    val customLanguages = LangManager.getInstance().loadLangList(sys.langLcdListPath, sys.langLcdMax)

                    val obj = JSON.parseObject(paramsStr)
                    requireParams(obj, "language" to ApiParamType.STRING)
                    val language = obj.getString("language")
                    
                    // 查找语言索引
                    var languageIndex = -1
                    
                    // 首先检查内置语言
                    for (i in languageValArr.indices) {
                        // Built-in names are searched first, by exact and case-sensitive match, so
                        // a custom language with the same name as a built-in one can never be
                        // selected here.
                        if (languageValArr[i] == language) {
                            languageIndex = i
                            break
                        }
                    }

                    // 如果没有在内置语言中找到，检查自定义语言
                    if (languageIndex < 0) {
                        for ((index, customLang) in customLanguages.withIndex()) {
                            if (customLang.name == language) {
                                // A custom match is stored as its position plus 19. Example: the
                                // second custom language becomes code 20.
                                languageIndex = index + 19
                                break
                            }
                        }
                    }

                    // An unknown name returns null and changes nothing.
                    if (languageIndex >= 0) {
                        // 后台异步执行语言切换
                        Thread {
                            try {
                                // The switch runs 500 ms later on its own thread, so the handler
                                // has returned "" before sys.setLanguageCheckTalking runs.
                                // Failures are only logged.
                                Thread.sleep(500)
                                sys.setLanguageCheckTalking(languageIndex)
                                sys.save()
                            } catch (e: Exception) {
                                android.util.Log.e(TAG, "devLanguage background task exception: ${e.message}")
                            }
                        }.start()
                        
                        ""
                    } else {
                        null
                    }
                } else null
            }
            else -> null
        }
    }

	override fun devSettings(method: String, paramsStr: String): Any? {
		var result: JSONObject? = null
		if (method == METHOD_GET) {
			result = JSONObject()
			// The cloud configuration name is preferred. The auto-deploy deviceName is used when
			// that name is missing or empty.
			val deviceName = CloudHelper.getAutoDeployData().deviceName
			var tempName = CloudHelper.getDeviceCloudCfg()?.name ?: ""
			if (tempName.isEmpty()) {
				tempName = deviceName
			}
			result.put("deviceName", tempName)
			// sys.panel.mode is used directly as an index into PANEL_MODE_LIST, so the stored mode
			// has to stay within that list.
			result.put("current_panel_mode", PANEL_MODE_LIST[sys.panel.mode])
			result.put("building", sys.talk.building)
			result.put("unit", sys.talk.unit)
			result.put("floor", sys.talk.floor)
			result.put("apartment", sys.talk.family)
			result.put("device_number", sys.panel.index)
			result.put("no_unit", sys.panel.nUnit == 1)
			// room is derived rather than stored: floor 3 and family 2 give 302. POST mode 2
			// reverses this split.
			result.put("room", sys.talk.floor * 100 + sys.talk.family)
		} else if (method == METHOD_POST) {
			if (!TextUtils.isEmpty(paramsStr)) {
				//检查参数有效性
				val jsonObject = JSON.parseObject(paramsStr)
				val isCloud = CloudHelper.isCloudOrCMSEnable()
				// When CloudHelper.isUpdateDeviceInfo() is true, CloudHelper.allowedEdit() decides
				// whether edits are allowed; otherwise editing is always allowed. A refusal raises
				// ApiParamException before any field changes.
				val isEdit = if (CloudHelper.isUpdateDeviceInfo()) {
					CloudHelper.allowedEdit()
				} else {
					true
				}
				if (!isEdit) {
					throw ApiParamException("device settings not editable")
				}
				// deviceName is read only under cloud or CMS. It is optional and becomes "" when
				// absent, and it is never validated by requireParams.
				var deviceName = ""
				if (isCloud) {
					deviceName = jsonObject.getString("deviceName") ?: ""
				}
				// All eight fields are required in every panel mode, although each mode uses only
				// one of room and floor/apartment.
				jsonObject.requireParams(
					"panel_mode" to ApiParamType.STRING,
					"building" to ApiParamType.INT,
					"unit" to ApiParamType.INT,
					"room" to ApiParamType.INT,
					"floor" to ApiParamType.INT,
					"apartment" to ApiParamType.INT,
					"device_number" to ApiParamType.INT,
					"no_unit" to ApiParamType.BOOLEAN
				)
				val panelMode = jsonObject.getString("panel_mode")
				// A panel_mode string that is not in PANEL_MODE_LIST leaves sys.panel.mode
				// unchanged, with no error.
				for ((index, s) in PANEL_MODE_LIST.withIndex()) {
					if (s == panelMode) {
						sys.panel.mode = index
						break
					}
				}
				sys.talk.building = jsonObject.getIntValue("building")
				sys.talk.unit = jsonObject.getIntValue("unit")
				val room = jsonObject.getIntValue("room")
				// The mode tested here is the value just assigned above. In mode 2, room 1205
				// gives floor 12 and family 5 (1205 / 100 and 1205 % 100), and floor and apartment
				// are ignored. Other modes ignore room.
				if (sys.panel.mode == 2) {
					sys.talk.floor = room / 100
					sys.talk.family = room % 100
				} else {
					sys.talk.floor = jsonObject.getIntValue("floor")
					sys.talk.family = jsonObject.getIntValue("apartment")
				}
				sys.panel.index = jsonObject.getIntValue("device_number")
				val noUnit = jsonObject.getBoolean("no_unit")
				sys.panel.nUnit = if (noUnit) 1 else 0
				if (isCloud) {
					// The new device name is stored together with the current auto-deploy enable
					// flag and projectId, then reported to the cloud. This step runs only when
					// cloud or CMS is enabled.
					val autoDeployCfg = AutoDeployCfg(
						CloudHelper.getAutoDeployData().enable,
						CloudHelper.getAutoDeployData().projectId, deviceName
					)
					CloudHelper.saveAutoDeployData(autoDeployCfg)
					CloudHelper.reportDeploymentDeviceInfo(autoDeployCfg)
				}
				// Listeners are told about the change by broadcast before sys.save() persists it.
				SysTalk.sendBroadcastWithAction("action_ui_devices_event")
				sys.save()
				return ""
			}
		}
		return result
	}

	override fun sipSettings(method: String, paramsStr: String): Any? {
		var result: JSONObject? = null
		// GET hides sip1 behind a "message" entry when cloud or CMS is enabled, while sip2 is
		// always reported in full.
		if (method == METHOD_GET) {
			result = JSONObject()
			val sip1Object = JSONObject()
			if (CloudHelper.isCloudOrCMSEnable()) {
				sip1Object.put("message", "isCloudOrCMSEnable")
			} else {
				sip1Object.put("proxy", sys.sip.proxy)
				sip1Object.put("outbound", sys.sip.outbound)
				// The two accounts keep their transport index in different fields: ex_transport
				// for sip1 and transport for sip2. Both index into SIP_TRANSPORT_LIST.
				sip1Object.put("transport", SIP_TRANSPORT_LIST[sys.sip.ex_transport])
				sip1Object.put("display_name", sys.sip.display_name)
				sip1Object.put("username", sys.sip.user)
				sip1Object.put("register_name", sys.sip.user_id)
				sip1Object.put("password", sys.sip.passwd)
				sip1Object.put("enable", sys.sip.enable == 1)
				sip1Object.put("expires", sys.sip.expires)
				sip1Object.put("dns_srv", sys.sip.dns_srv)
			}
			result.put("sip1", sip1Object)

			val sip2Object = JSONObject()
			sip2Object.put("proxy", sys.sip2.proxy)
			sip2Object.put("outbound", sys.sip2.outbound)
			sip2Object.put("transport", SIP_TRANSPORT_LIST[sys.sip2.transport])
			sip2Object.put("display_name", sys.sip2.display_name)
			sip2Object.put("username", sys.sip2.user)
			sip2Object.put("register_name", sys.sip2.user_id)
			sip2Object.put("password", sys.sip2.passwd)
			sip2Object.put("enable", sys.sip2.enable == 1)
			sip2Object.put("expires", sys.sip2.expires)
			sip2Object.put("dns_srv", sys.sip2.dns_srv)
			result.put("sip2", sip2Object)
		} else if (method == METHOD_POST) {
			if (!TextUtils.isEmpty(paramsStr)) {
				//检查参数有效性
				val jsonObject = JSON.parseObject(paramsStr)
				// At least one of sip1 and sip2 must be present. Each object given is checked and
				// applied separately, and sys.save() runs once after both.
				jsonObject.requireAnyKey("sip1", "sip2")

				// Under cloud or CMS a sip1 object is skipped silently, without an error, while
				// sip2 is still applied.
				if (jsonObject.containsKey("sip1") && !CloudHelper.isCloudOrCMSEnable()) {
					jsonObject.requireParams("sip1" to ApiParamType.OBJECT)
					val sip1 = jsonObject.getJSONObject("sip1")
					// All ten fields are required inside the object, so a partial update of one
					// account is not possible.
					sip1.requireParams(
						"proxy" to ApiParamType.STRING,
						"outbound" to ApiParamType.STRING,
						"transport" to ApiParamType.STRING,
						"display_name" to ApiParamType.STRING,
						"register_name" to ApiParamType.STRING,
						"username" to ApiParamType.STRING,
						"password" to ApiParamType.STRING,
						"enable" to ApiParamType.BOOLEAN,
						"expires" to ApiParamType.INT,
						"dns_srv" to ApiParamType.INT
					)

					sys.sip.proxy = sip1.getString("proxy") ?: ""
					if (sys.sip.proxy.isEmpty()) {
						sys.sip.realm = ""
						sys.sip.realm_port = ""
					}else{
						val split = sys.sip.proxy.split(":")
						if (split.size > 2) {
							sys.sip.realm = "${split[1]}:${split[2]}"
							sys.sip.realm_port = split[2]
						}
					}

					sys.sip.outbound = sip1.getString("outbound") ?: ""
					if (sys.sip.outbound.isEmpty()) {
						sys.sip.outbound_port = ""
					}else{
						val split = sys.sip.outbound.split(":")
						if (split.size > 2) {
							sys.sip.outbound_port = split[2]
						}
					}


					val transport = sip1.getString("transport")
					// An unknown transport string leaves the index unchanged. forEachIndexed does
					// not stop early, so if a name appeared twice the last index would win.
					SIP_TRANSPORT_LIST.forEachIndexed { index, s ->
						if (s == transport) {
							sys.sip.ex_transport = index
						}
					}
					// These string reads are not defaulted with ?: "" like proxy and outbound are;
					// they rely on the earlier requireParams check.
					sys.sip.display_name = sip1.getString("display_name")
					sys.sip.user_id = sip1.getString("register_name")
					sys.sip.user = sip1.getString("username")
					sys.sip.passwd = sip1.getString("password")
					sys.sip.enable = if (sip1.getBoolean("enable")) 1 else 0
					sys.sip.expires = sip1.getIntValue("expires")
					sys.sip.dns_srv = sip1.getIntValue("dns_srv")
				}

				if (jsonObject.containsKey("sip2")) {
					jsonObject.requireParams("sip2" to ApiParamType.OBJECT)
					val sip2 = jsonObject.getJSONObject("sip2")
					sip2.requireParams(
						"proxy" to ApiParamType.STRING,
						"outbound" to ApiParamType.STRING,
						"transport" to ApiParamType.STRING,
						"display_name" to ApiParamType.STRING,
						"register_name" to ApiParamType.STRING,
						"username" to ApiParamType.STRING,
						"password" to ApiParamType.STRING,
						"enable" to ApiParamType.BOOLEAN,
						"expires" to ApiParamType.INT,
						"dns_srv" to ApiParamType.INT
					)
					// sip2 follows the same realm and outbound parsing as sip1 but writes the sip2
					// fields.
					sys.sip2.proxy = sip2.getString("proxy") ?: ""
					if (sys.sip2.proxy.isEmpty()) {
						sys.sip2.realm = ""
						sys.sip2.realm_port = ""
					}else{
						val split = sys.sip2.proxy.split(":")
						if (split.size > 2) {
							sys.sip2.realm = "${split[1]}:${split[2]}"
							sys.sip2.realm_port = split[2]
						}
					}
					sys.sip2.outbound = sip2.getString("outbound") ?: ""
					if (sys.sip2.outbound.isEmpty()) {
						sys.sip2.outbound_port = ""
					}else{
						val split = sys.sip2.outbound.split(":")
						if (split.size > 2) {
							sys.sip2.outbound_port = split[2]
						}
					}

					val transport = sip2.getString("transport")
					SIP_TRANSPORT_LIST.forEachIndexed { index, s ->
						if (s == transport) {
							sys.sip2.transport = index
						}
					}
					sys.sip2.display_name = sip2.getString("display_name")
					sys.sip2.user_id = sip2.getString("register_name")
					sys.sip2.user = sip2.getString("username")
					sys.sip2.passwd = sip2.getString("password")
					sys.sip2.enable = if (sip2.getBoolean("enable")) 1 else 0
					Log.e(TAG, "sys.sip2.enable: ${sys.sip2.enable}")
					sys.sip2.expires = sip2.getIntValue("expires")
					sys.sip2.dns_srv = sip2.getIntValue("dns_srv")
				}
				// Both accounts are persisted together. If the sip2 check throws, the sip1 changes
				// already made in memory are not saved.
				sys.save()
				return ""
			}
		}

		return result
	}

	override fun videoSettings(method: String, paramsStr: String): Any? {
		var result: JSONObject? = null
		if (method == METHOD_GET) {
			result = JSONObject()
			// On 907D models the "320x240" entry is removed from the list reported as available.
			val lists = if (Model.is907D()) {
				RESOLUTION_LIST.filter {
					it != "320x240"
				}
			} else {
				RESOLUTION_LIST.toList()
			}
			result.put("available_resolution", lists)

			// The stored format is clamped before it is used as an index: with an n-entry list, a
			// value above n-1 reports the last entry and a negative value reports the first.
			val format = sys.video.format.coerceIn(0, RESOLUTION_LIST.lastIndex)
			result.put("video_resolution", RESOLUTION_LIST[format])
		} else if (method == METHOD_POST) {
			if (!TextUtils.isEmpty(paramsStr)) {
				//检查参数有效性
				val jsonObject = JSON.parseObject(paramsStr)
				jsonObject.requireParams(
					"video_resolution" to ApiParamType.STRING
				)
				val videoResolution = jsonObject.getString("video_resolution")
				// 907D models reject 320x240 with an ApiParamException instead of the null used
				// for unknown names.
				if (Model.is907D() && videoResolution == "320x240"){
					throw ApiParamException("320x240 is not supported on 907")
				}
				// forEachIndexed is inline, so the return inside the lambda returns from
				// videoSettings itself. An unmatched name falls through to the final return, which
				// gives null for POST.
				RESOLUTION_LIST.forEachIndexed { index, s ->
					if (s == videoResolution) {
						sys.video.format = index
						sys.save()
						return ""
					}
				}
			}
		}

		return result
	}

	override fun payloadSettings(method: String, paramsStr: String): Any? {
		var result: JSONObject? = null
		if (method == METHOD_GET) {
			result = JSONObject()
			result.put("video_payload", sys.payload.H264)
		} else if (method == METHOD_POST) {
			if (!TextUtils.isEmpty(paramsStr)) {
				//检查参数有效性
				val jsonObject = JSON.parseObject(paramsStr)
				jsonObject.requireParams(
					"video_payload" to ApiParamType.INT
				)

				val videoPayload = jsonObject.getIntValue("video_payload")
				// Only values from 96 to 127 inclusive are stored. Anything else returns null
				// without saving.
				if (videoPayload in 96..127) {
					sys.payload.H264 = videoPayload
					sys.save()
					return ""
				}
			}
		}
		return result
	}

	override fun volSettings(method: String, paramsStr: String): Any? {
		var result: JSONObject? = null
		if (method == METHOD_GET) {
			result = JSONObject()
			// Talk volume is stored inverted as 5 minus the API value, and -1 is passed through
			// unchanged in both directions. Example: stored 3 is reported as 2.
			if (sys.volume.talk == -1) {
				result.put("talk_volume", -1)
			} else {
				result.put("talk_volume", 5 - sys.volume.talk)
			}
			result.put("keypad_volume", sys.volume.keypad)
			result.put("prompt_volume", sys.volume.prompt)
			result.put("alarm_volume", sys.volume.alarm)
			// The "info" text is only returned to the client; the POST path below does not enforce
			// those ranges itself.
			result.put(
				"info",
				"alarm_volume Possible values: >= 1 and <= 6 ,other Possible values: >= 1 and <= 6")
		} else if (method == METHOD_POST) {
			if (!TextUtils.isEmpty(paramsStr)) {
				//检查参数有效性
				val jsonObject = JSON.parseObject(paramsStr)


				// Every key is optional, but at least one of the four must be present
				// (requireAtLeastOne). Keys that are absent leave their volume untouched.
				jsonObject.checkParamTypes(
					*arrayOf(
						"talk_volume" to ApiParamType.INT,
						"keypad_volume" to ApiParamType.INT,
						"prompt_volume" to ApiParamType.INT,
						"alarm_volume" to ApiParamType.INT
					),
					requireAtLeastOne = true
				)

				if (jsonObject.containsKey("talk_volume")) {
					val talkVolume = jsonObject.getIntValue("talk_volume")
					if (talkVolume == -1) {
						sys.volume.talk = -1
					} else {
						// Example: API value 2 is stored as 3, and GET then reports 5 - 3 = 2
						// again.
						sys.volume.talk = 5 - talkVolume
					}
					utils.setTalkVolume(sys.volume.talk)
				}

				// The keypad, prompt and alarm levels are handed to Sound.setVolume directly, with
				// no range check in this method.
				if (jsonObject.containsKey("keypad_volume")){
					val keypadVolume = jsonObject.getIntValue("keypad_volume")
					Sound.setVolume(Sound.VOLUME_TYPE_KEYPAD, keypadVolume)
				}

				if (jsonObject.containsKey("prompt_volume")){
					val promptVolume = jsonObject.getIntValue("prompt_volume")
					Sound.setVolume(Sound.VOLUME_TYPE_PROMPT, promptVolume)
				}

				if (jsonObject.containsKey("alarm_volume")){
					val alarmVolume = jsonObject.getIntValue("alarm_volume")
					Sound.setVolume(Sound.VOLUME_TYPE_ALARM, alarmVolume)
				}

				// sys.save() runs once after all the levels given have been applied.
				sys.save()
				return ""
			}
		}
		return result
	}

    /**
     * Only GET answers; any other method returns null because json stays null.
     */
    override fun getCardReader(method: String, paramsStr: String): Any? {
        var json: JSONObject? = null
        if (method == ApiDevent.METHOD_GET) {
            json = JSONObject()
            json["card"] = sys.card
        }
        return json
    }

    /**
     * GET reports the admin card and its enabled flag from SysAccess.admin.
     */
    override fun cardMaster(method: String, paramsStr: String): Any? {
        var json: JSONObject? = null
        if (method == ApiDevent.METHOD_GET) {
            json = JSONObject()
            json["enabled"] = SysAccess.admin.enable == 1
            json["card"] = SysAccess.admin.card
        } else if (method == ApiDevent.METHOD_POST) {
            if (TextUtils.isEmpty(paramsStr)) {
                return null
            }

            val params = JSON.parseObject(paramsStr)
            // Both fields are required together; enabled is stored as 1 or 0.
            requireParams(params, "enabled" to ApiParamType.BOOLEAN, "card" to ApiParamType.STRING)
            val enabled = params.getBoolean("enabled")
            val card = params.getString("card")

            // An empty card string returns null before anything is written, so this endpoint
            // cannot set an empty admin card.
            if (TextUtils.isEmpty(card)) {
                return null
            }

            SysAccess.admin.card = card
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
            // Models reported by Model.isThreeRelays() have three relays; all others have two. The
            // same rule sizes relaySetting and getRelayCount.
            val relaysSize = if (Model.isThreeRelays()) 3 else 2
            for (i in 0 until relaysSize) {
                val jsonObj = JSONObject()
                jsonObj["id"] = i

                var status = ApiDevent.RELAYS_STATUS_CLOSED
                // A relay counts as opened while its lock_ts entry is non-zero, and as closed when
                // it is 0L.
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
            // sip_enable_2 is required on every POST.
            requireParams(params, "sip_enable_2" to ApiParamType.BOOLEAN)

            // sip_enable_1 is required and applied only when neither cloud nor CMS is enabled;
            // otherwise it is ignored even if sent.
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

    /**
     * GET returns the relay count, 3 or 2 by model. POST leaves json null and so returns null.
     */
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

            // One entry per relay in index order, taken from the parallel delays, dtmfs and
            // timeouts arrays in SysAccess.lock.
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
            // A POST updates one relay, chosen by index, and needs all four fields.
            requireParams(params,
                "index" to ApiParamType.INT,
                "dtmf" to ApiParamType.STRING,
                "delay" to ApiParamType.INT,
                "timeout" to ApiParamType.INT
            )

            val index = params.getIntValue("index")
            val relaysSize = if (Model.isThreeRelays()) 3 else 2
            // The index must fall within the relay count for this model. Example: index 2 on a
            // two-relay model returns null.
            if (index < 0 || index >= relaysSize) {
                return null
            }

            val dtmf = params.getString("dtmf")
            val delay = params.getIntValue("delay")
            val timeout = params.getIntValue("timeout")
            // dtmf must be 1 to 4 characters from 0-9, # and *; delay must be 0 to 9 and timeout 1
            // to 9. Example: "12#" with delay 0 and timeout 5 is stored, while "12345" is refused.
            // Every refusal returns null with nothing changed.
            if (!dtmf.matches(Regex("^[0-9#*]{1,4}\$")) ||
                delay !in 0..9 ||
                timeout !in 1..9) {
                return null
            }

            // The three arrays are written at the same index, then persisted with
            // SysAccess.save().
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
            // Models for which Model.showInput() is true have four inputs; the rest have none.
            val inputSize = if (Model.showInput()) 4 else 0
            json["count"] = inputSize
        } else if (method == ApiDevent.METHOD_POST) {
            if (TextUtils.isEmpty(paramsStr)) {
                return null
            }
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
                // The stored relay is reported only when SysAccess.normalizeRelayIndex accepts it
                // (returns 0 or more); otherwise 0 is reported.
                val checkedRelay = SysAccess.normalizeRelayIndex(sys.inputRelay[i])
                jsonObj["relay"] = if (checkedRelay >= 0) sys.inputRelay[i] else 0
                jsonObj["call_type"] = sys.inputCallType[i]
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
            // index, type, relay, call_type and call_num are required. electric_lock is optional
            // but must be an INT when present.
            requireParams(params,
                "index" to ApiParamType.INT,
                "type" to ApiParamType.INT,
                "relay" to ApiParamType.INT,
                "call_type" to ApiParamType.INT,
                "call_num" to ApiParamType.STRING
            )
            params.checkParamTypes("electric_lock" to ApiParamType.INT)

            // Without inputs the count is 0, so every index is refused with null.
            val inputCnt = if (Model.showInput()) 4 else 0
            val index = params.getIntValue("index")
            if (index < 0 || index >= inputCnt) {
                return null
            }

            val type = params.getIntValue("type")
            val relay = params.getIntValue("relay")
            val callType = params.getIntValue("call_type")
            val callNum = params.getString("call_num") ?: ""

            val relayCount = SysAccess.getVisibleRelayCount()
            // A relay outside 0 until getVisibleRelayCount() is stored as 0 instead of being
            // refused. Example: relay 3 with two visible relays is stored as 0.
            val finalRelay = if (relay < 0 || relay >= relayCount) 0 else relay

            sys.inputType[index] = type
            sys.inputRelay[index] = finalRelay
            sys.inputCallType[index] = callType
            sys.inputCallNum[index] = callNum
            if (params.containsKey("electric_lock")) {
                sys.inputElectricLock[index] = params.getIntValue("electric_lock")
            }
            // electric_lock is written only when the key was sent, so omitting it keeps the
            // previous value.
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
            // Output bits, output order and the relay string exist only on models where
            // Model.is902D() is false; 902D models report just the input side.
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

            // The input values are written before the model-specific check, so an
            // ApiParamException from that check leaves them changed in memory without
            // SysRFIC.save().
            SysRFIC.Wiegand.inputBits = params.getIntValue("wiegandInputBits")
            SysRFIC.Wiegand.inputOrder = params.getIntValue("wiegandInputOrder")
            // Models other than 902D also need the output fields and the relay string. An absent
            // relay string is stored as "".
            if (!Model.is902D()) {
                requireParams(params,
                    "wiegandOutputBits" to ApiParamType.INT,
                    "wiegandOutputOrder" to ApiParamType.INT,
                    "wiegandRelays" to ApiParamType.STRING
                )
                SysRFIC.Wiegand.outputBits = params.getIntValue("wiegandOutputBits")
                SysRFIC.Wiegand.outputOrder = params.getIntValue("wiegandOutputOrder")
                SysRFIC.Wiegand.wiegandRelays = params.getString("wiegandRelays") ?: ""
            }
            SysRFIC.save()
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
            // The boolean is stored as 1 or 0 and persisted with SysAccess.save().
            val enable = params.getBoolean("enable")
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

            // Both switches are stored as 1 or 0. live and similarity are stored as given, with no
            // range check here.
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

            // Unlike most switches in this API, enable is an INT in both directions and is stored
            // unchanged.
            sys.hangUpAfterUnlock.enable = params.getIntValue("enable")
            sys.hangUpAfterUnlock.interval = params.getIntValue("interval")
            sys.save()
            return ""
        }
        return json
    }

    /** HTTP 开门设置 - get/post */
    override fun httpUnlockSetting(method: String,  paramsStr:String): Any? = when(method){
        // GET reports the flag as a boolean; the stored value is 1 for on.
        ApiDevent.METHOD_GET -> {
            JSONObject().apply { put("enable", sys.httpUnlock.enable == 1) }
        }
        ApiDevent.METHOD_POST -> {
            var result: String? = null
            // An empty body leaves result null, so the POST fails without changing anything.
            if (paramsStr.isNotEmpty()) {
                val params = JSON.parseObject(paramsStr)
                params.requireParams("enable" to ApiParamType.BOOLEAN)
                sys.httpUnlock.enable = if (params.getBoolean("enable")) 1 else 0
                sys.save(false)
                result = ""
            }
            result
        }
        else -> null
    }

    /** 卡设置 - get/post */
    override fun cardSettings(method: String,  paramsStr:String):  Any? =
        when (method) {
            ApiDevent.METHOD_GET -> {
                val result = JSONObject()
                result["card_mode"] = SysRFIC.card.cardMode
                // card_order and card_display are reported only where Model.supportCardModeAll()
                // is true. Relay and Mifare fields are left out on 902D models.
                if (Model.supportCardModeAll()) {
                    result["card_order"] = SysRFIC.card.cardOrder
                    result["card_display"] = SysRFIC.card.cardDisplay
                }
                if(!Model.is902D()) {
                    result["card_relays"] = SysRFIC.card.cardRelays
                    result["mifare_enable"] = SysRFIC.card.mifareEnable
                    result["mifare_sector"] = SysRFIC.card.mifareSector
                    result["mifare_block"] = SysRFIC.card.mifareBlock
                    result["mifare_key"] = SysRFIC.card.mifareKey
                }
                result
            }

            ApiDevent.METHOD_POST -> {
                var result: String? = null
                if (paramsStr.isNotEmpty()) {
                    val params = JSON.parseObject(paramsStr)
                    // card_mode is written only on models with supportCardModeAll(); on others the
                    // POST never changes it.
                    if (Model.supportCardModeAll()) {
                        params.requireParams(
                            "card_mode" to ApiParamType.INT,
                            "card_order" to ApiParamType.INT,
                            "card_display" to ApiParamType.INT
                        )
                        val carModel = params.getIntValue("card_mode")
                        val carOrder = params.getIntValue("card_order")
                        val carDisplay = params.getIntValue("card_display")
                        SysRFIC.card.let {
                            it.cardMode = carModel
                            it.cardOrder = carOrder
                            it.cardDisplay = carDisplay
                        }
                    }
                    // On models other than 902D all five Mifare and relay fields are required and
                    // replace the stored ones together.
                    if(!Model.is902D()) {
                        params.requireParams(
                            "mifare_enable" to ApiParamType.INT,
                            "mifare_sector" to ApiParamType.INT,
                            "mifare_block" to ApiParamType.INT,
                            "mifare_key" to ApiParamType.STRING,
                            "card_relays" to ApiParamType.STRING
                        )
                        val mifareEnable = params.getIntValue("mifare_enable")
                        val mifareSector = params.getIntValue("mifare_sector")
                        val mifareBlock = params.getIntValue("mifare_block")
                        val mifareKey: String = params.getString("mifare_key")
                        val cardRelays = params.getString("card_relays") ?: ""
                        SysRFIC.card.let {
                            it.mifareEnable = mifareEnable
                            it.mifareSector = mifareSector
                            it.mifareBlock = mifareBlock
                            it.mifareKey = mifareKey
                            it.cardRelays = cardRelays
                        }
                    }
                    // SysRFIC.save() runs even when neither model branch applied, so a POST always
                    // persists the current card settings.
                    SysRFIC.save()
                    result = ""
                }
                result
            }
            else -> null
        }

    /** 用户密码设置 - get/post */
    override fun passwordSettings(method: String,  paramsStr:String): Any? =
        when (method) {
            // GET returns an empty object; stored passwords are never reported.
            ApiDevent.METHOD_GET -> JSONObject()

            ApiDevent.METHOD_POST -> {
                var result: Any? = null
                if (paramsStr.isNotEmpty()) {
                    val params = JSON.parseObject(paramsStr)
                    params.requireParams(
                        "old_password" to ApiParamType.STRING,
                        "new_password" to ApiParamType.STRING,
                        "type" to ApiParamType.STRING
                    )
                    val oldPassword = params.getString("old_password")
                    val newPassword = params.getString("new_password")
                    val pwd_type = params.getString("type")
                    // type "system" selects the admin password. Any other type string, not only a
                    // specific one, selects web_passwd.
                    if (pwd_type.equals("system")) {
                        // The old password must match exactly, and the new one must be 1 to 8
                        // characters for system or 1 to 20 for web. Example: a 9-character system
                        // password is refused.
                        if (oldPassword == sys.admin.passwd && newPassword.isNotEmpty() && newPassword.length <= 8) {
                            sys.admin.passwd = newPassword
                            sys.save()
                            // The result goes into SysTalk.ipErr.result (0 when changed, -1 when
                            // refused). The handler returns "" in both cases, so a refusal is not
                            // visible in this reply.
                            SysTalk.ipErr.result = 0
                        } else {
                            SysTalk.ipErr.result = -1
                        }
                    } else {
                        if (oldPassword == sys.admin.web_passwd && newPassword.isNotEmpty() && newPassword.length <= 20) {
                            sys.admin.web_passwd = newPassword
                            sys.save()
                            SysTalk.ipErr.result = 0
                        } else {
                            SysTalk.ipErr.result = -1
                        }
                    }
                    result = ""
                }
                result
            }

            else -> null
        }

    /** 备份参数设置 - get/post */
    override fun backupSettings(method: String,  paramsStr:String): Any? {
        var result: Any? = null
        // The whole request body is logged before it is handled.
        android.util.Log.e("ApiServiceImpl", "backupSettings  method: $method" + "paramsStr: $paramsStr")

        when(method){
            ApiDevent.METHOD_GET -> {
                val results = JSONObject()
                // resource_uri points the client at the backup archive under /data, named by
                // utils.backupName.
                results["resource_uri"] = "/data/${utils.backupName}"
                results["basic"] = SysSpecial.backup.basic
                results["time"] = SysSpecial.backup.time
                results["password"] = SysSpecial.backup.password
                results["device"] = SysSpecial.backup.device
                results["network"] = SysSpecial.backup.network
                results["sip"] = SysSpecial.backup.sip
                // Three API keys differ from the stored field names: call maps to ring_group,
                // relay to access_control and web_relay to web_relay_action. POST uses the same
                // mapping.
                results["call"] = SysSpecial.backup.ring_group
                results["phonebook"] = SysSpecial.backup.phonebook
                results["call_logs"] = SysSpecial.backup.call_logs
                results["relay"] = SysSpecial.backup.access_control
                results["web_relay"] = SysSpecial.backup.web_relay_action
                results["person"] = SysSpecial.backup.person
                results["unlock_logs"] = SysSpecial.backup.unlock_logs
                results["preference"] = SysSpecial.backup.preference
                results["video"] = SysSpecial.backup.video
                results["http_event"] = SysSpecial.backup.http_event
                results["more"] = SysSpecial.backup.more
                result = results
            }
            ApiDevent.METHOD_POST -> {
                // An empty POST body returns "" here (see the else branch below), where most
                // handlers return null.
                if (paramsStr.isNotEmpty()) {
                    val params = JSON.parseObject(paramsStr)
                    // All nineteen integer fields are required for both backup and restore, and
                    // the section flags are stored in either case.
                    params.requireParams(
                        "action" to ApiParamType.INT,
                        "tfcard" to ApiParamType.INT,
                        "basic" to ApiParamType.INT,
                        "time" to ApiParamType.INT,
                        "password" to ApiParamType.INT,
                        "device" to ApiParamType.INT,
                        "network" to ApiParamType.INT,
                        "sip" to ApiParamType.INT,
                        "call" to ApiParamType.INT,
                        "phonebook" to ApiParamType.INT,
                        "call_logs" to ApiParamType.INT,
                        "relay" to ApiParamType.INT,
                        "web_relay" to ApiParamType.INT,
                        "person" to ApiParamType.INT,
                        "unlock_logs" to ApiParamType.INT,
                        "preference" to ApiParamType.INT,
                        "video" to ApiParamType.INT,
                        "http_event" to ApiParamType.INT,
                        "more" to ApiParamType.INT
                    )
                    val action = params.getIntValue("action") // action = 0表示备份操作, action = 1表示还原操作
                    // tfcard 1 sends the backup to the TF card, and TFCardManager keeps that
                    // target for later steps.
                    val targetTfCard = params.getIntValue("tfcard") == 1
                    var restorePath = params.getString("resource_path")

                    TFCardManager.setWebBackupTarget(targetTfCard)
                    // {"result": -2} means the TF card was requested but is not inserted. It is
                    // returned before any backup flag changes.
                    if (targetTfCard && !TFCardManager.isTFCardInserted()) {
                        result = JSONObject().apply { put("result", -2) }
                        return result
                    }
                    SysSpecial.backup.basic = params.getIntValue("basic")
                    SysSpecial.backup.time = params.getIntValue("time")
                    SysSpecial.backup.password = params.getIntValue("password")
                    SysSpecial.backup.device = params.getIntValue("device")
                    SysSpecial.backup.network = params.getIntValue("network")
                    SysSpecial.backup.sip = params.getIntValue("sip")
                    SysSpecial.backup.ring_group = params.getIntValue("call")
                    SysSpecial.backup.phonebook = params.getIntValue("phonebook")
                    SysSpecial.backup.call_logs = params.getIntValue("call_logs")
                    SysSpecial.backup.access_control = params.getIntValue("relay")
                    SysSpecial.backup.web_relay_action = params.getIntValue("web_relay")
                    SysSpecial.backup.person = params.getIntValue("person")
                    SysSpecial.backup.unlock_logs = params.getIntValue("unlock_logs")
                    SysSpecial.backup.preference = params.getIntValue("preference")
                    SysSpecial.backup.video = params.getIntValue("video")
                    SysSpecial.backup.http_event = params.getIntValue("http_event")
                    SysSpecial.backup.more = params.getIntValue("more")
                    // The current cloud registration code is stored with the section flags.
                    SysSpecial.backup.isCloud = CloudHelper.getRegisterTo()
                    when (action) {
                        0 -> { // 备份
                            // 延迟300ms后再制作备份文件
                            val changBackupTask = ScheduledThreadPoolExecutor(1)
                            // Backup runs on a one-thread scheduler after 300 ms: save the flags,
                            // build the archive, then copy it to the TF card when that target is
                            // set. Calling shutdown() right after schedule() still lets the
                            // delayed task run, because ScheduledThreadPoolExecutor runs delayed
                            // tasks after shutdown by default.
                            changBackupTask.schedule(Runnable {
                                SysSpecial.save(false)
                                utils.zipGZFile()
                                if (TFCardManager.isWebBackupToTfCard()) {
                                    TFCardManager.copyBackupToTfCard("/sdcard/http/" + utils.backupName)
                                }
                            }, 300, TimeUnit.MILLISECONDS)
                            changBackupTask.shutdown()
                        }
                        1 -> { // 还原
                            // Restore also needs resource_path. cur_slice and all_slice are
                            // optional integers for uploads sent in pieces.
                            params.requireParams("resource_path" to ApiParamType.STRING)
                            params.checkParamTypes(
                                "cur_slice" to ApiParamType.INT,
                                "all_slice" to ApiParamType.INT
                            )
                            // Both slice counters default to 1, so a request without them is
                            // treated as the final slice.
                            var cur_slice = 1
                            var all_slice = 1
                            if (params.containsKey("cur_slice")) {
                                cur_slice = params.getIntValue("cur_slice")
                            }
                            if (params.containsKey("all_slice")) {
                                all_slice = params.getIntValue("all_slice")
                            }
                            // Restore keeps its own TF target, set from the same tfcard value as
                            // the backup target.
                            TFCardManager.setWebRestoreTarget(params.getIntValue("tfcard") == 1)
                            // For a TF restore the uploaded resource_path is replaced by the file
                            // copied from the card, and only the final slice does that. Earlier
                            // slices answer "" at once.
                            if (TFCardManager.isWebRestoreFromTfCard()) {
                                // 分片未全部收到时直接返回
                                if (cur_slice != all_slice) {
                                    return ""
                                }
                                // 从TF卡拷贝备份文件
                                if (!TFCardManager.isTFCardInserted()) {
                                    // -2 means no TF card is present, as for backup.
                                    result = JSONObject().apply { put("result", -2) }
                                    return result
                                }
                                restorePath = TFCardManager.copyBackupFromTfCard("/sdcard/http/backup.dbk")
                                // {"result": -3} means copying the backup file from the TF card
                                // gave no usable path.
                                if (restorePath.isNullOrEmpty()) {
                                    result = JSONObject().apply { put("result", -3) }
                                    return result
                                }
                            }
                            // Only the final slice restores. Example: cur_slice 2 of 3 skips this
                            // block and answers "".
                            if (!restorePath.isNullOrEmpty() && cur_slice == all_slice) {
                                SysRecover.preferExternalBackupFlags = true
                                // 文件位于 /var/ 下时，先拷贝到临时文件再解压
                                val restored = ThreadUtil.mFixedThreadPool.submit(Callable {
                                    var unzipPath = restorePath
                                    // A file under /var is first copied with root rights to
                                    // /sdcard/http/restore_api.dbk and given 300 ms to appear. The
                                    // copy is used only if it exists and is non-empty; otherwise
                                    // the original path is unzipped.
                                    if (restorePath.startsWith("/var/")) {
                                        utils.remount("/var")
                                        val tmpPath = "/sdcard/http/restore_api.dbk"
                                        utils.deleteSingleFile(tmpPath)
                                        utils.rootCopyFile(restorePath, tmpPath)
                                        try {
                                            Thread.sleep(300)
                                        } catch (ignored: InterruptedException) {
                                        }
                                        if (File(tmpPath).exists() && File(tmpPath).length() > 0) {
                                            unzipPath = tmpPath
                                        }
                                    }
                                    android.util.Log.e("ApiServiceImpl", "backupSettings restore unzip path=$unzipPath")
                                    utils.unzipGZFile(unzipPath)
                                }).get()
                                if (!restored) return null // not a backup: answered as an error
                                // The reboot is queued 500 ms later on the pool, so the "" reply
                                // below is returned first.
                                ThreadUtil.mFixedThreadPool.execute { Thread.sleep(500); utils.reboot() } // restarts as after a reset
                            }
                        }
                    }
                    // Backup, restore and non-final slices all end here with "". Only the early
                    // exits above report -2, -3 or null.
                    result = ""
                } else {
                    result = ""
                }
            }
        }
        return result
    }

    /** 重启设备 - post */
    override fun rebootSettings(method: String,  paramsStr:String): Any? =
        when (method) {
            ApiDevent.METHOD_POST -> {
                // The restart runs on a new thread 500 ms later, so the handler returns "" before
                // utils.reboot() is called.
                Thread {
                    try {
                        Thread.sleep(500) // 延迟500ms后重启
                        utils.reboot()
                    } catch (e: Exception) {
                        android.util.Log.e("ApiServiceImpl", "rebootSettings background task exception: ${e.message}")
                    }
                }.start()
                ""
            }

            else -> null
        }

    /** 恢复出厂设置 - post */
    override fun resetSettings(method: String,  paramsStr:String): Any? =
        when (method) {
            ApiDevent.METHOD_POST -> {
                // Reset and reboot run in that order on one thread. If utils.reset() throws, the
                // reboot is skipped and the exception is only logged.
                Thread {
                    try {
                        Thread.sleep(500) // 延迟500ms后恢复出厂并重启
                        utils.reset()
                        utils.reboot()
                    } catch (e: Exception) {
                        android.util.Log.e("ApiServiceImpl", "resetSettings background task exception: ${e.message}")
                    }
                }.start()
                ""
            }

            else -> null
        }

    /** 本地升级 - get/post */
    override fun upgradeSettings(method: String,  paramsStr:String): Any? {
        android.util.Log.e("ApiServiceImpl", "upgradeSettings: $paramsStr")
        var result: Any? = null
        when (method) {
            ApiDevent.METHOD_GET -> {
                result = JSONObject().apply {
                    put("msg", "")
                    // GET reports UpgradeUtil.chkResult with an empty message; POST has no other
                    // way to return the check result.
                    put("result", UpgradeUtil.chkResult)
                }
            }
            ApiDevent.METHOD_POST -> {
                if (paramsStr.isNotEmpty()) {
                    val params = JSON.parseObject(paramsStr)
                    // At least one of resource_path and file must be sent, and each must be a
                    // string when present.
                    params.requireAnyKey("resource_path", "file")
                    params.checkParamTypes(
                        "resource_path" to ApiParamType.STRING,
                        "file" to ApiParamType.STRING
                    )
                    // file is used only when resource_path is absent. An empty resource_path is
                    // still taken, and it makes the request a no-op that answers "".
                    var filePath = params.getString("resource_path")
                    if (filePath == null) {
                        filePath = params.getString("file")
                    }
                    if (!filePath.isNullOrEmpty()) {
                        // The upload is renamed to the fixed /sdcard/http/blob.img, so a later
                        // upload replaces an earlier one.
                        utils.reNameFile(filePath, "/sdcard/http/blob.img")
                        val changBackupTask = ScheduledThreadPoolExecutor(1)
                        // After 300 ms the image is checked with UpgradeUtil.checkAndUpgrade. Only
                        // a result of 0 sends "/upgrade/local" with the image path, and any other
                        // result is only logged.
                        changBackupTask.schedule(Runnable {
                            val check = UpgradeUtil.checkAndUpgrade("/sdcard/http/blob.img")
                            android.util.Log.d("ApiServiceImpl", "upgradeSettings check result: $check")
                            if (check == 0) { // 校验成功，使用本地升级流程
                                val message = dmsg()
                                val xmlParams = dxml()
                                xmlParams.setText("/params/url", "/sdcard/http/blob.img")
                                message.to("/upgrade/local", xmlParams.toString())
                            }
                        }, 300, TimeUnit.MILLISECONDS)
                        // shutdown() does not cancel the delayed check, because delayed tasks
                        // still run after shutdown by default.
                        changBackupTask.shutdown()
                    }
                    result = ""
                } else {
                    result = null
                }
            }
        }
        return result
    }

    override fun captureSettings(method: String, paramsStr: String): Any? {
        Log.e("ApiServiceImpl", "captureSettings: $paramsStr")
        if (method == ApiDevent.METHOD_GET) {
            //GET response
            val data = JSONObject()
            // GET gives the download path of the capture; the file is written by the tcpdump
            // command started with action 1.
            data["resource_uri"] = "/data/packet.pcap"
            return data
        } else if (method == ApiDevent.METHOD_POST) {
            if (TextUtils.isEmpty(paramsStr)) {
                return null
            }
            val obj = JSON.parseObject(paramsStr)
            requireParams(obj, "action" to ApiParamType.INT)

            //POST method
            val action = obj.getInteger("action")

            val req = dmsg()
            val xml = dxml()

            // action 1 starts tcpdump on eth0 in the background, writing full packets (-s 0) to
            // /sdcard/http/packet.pcap. action 0 stops every tcpdump process with killall.
            if (action != null && action == 1) {
                xml.setText("/params/cmd", "tcpdump -i eth0 -s 0 -w /sdcard/http/packet.pcap &")
            } else if (action != null && action == 0) {
                xml.setText("/params/cmd", "killall tcpdump &")
            }

            // The shell command is sent through the root command channel, and the reply is not
            // checked.
            req.to("/upgrade/root/cmd", xml.toString())

            // Only the stop action goes on to the 300 ms wait below; every other value returns ""
            // at once.
            if (action == null || action != 0) {
                return ""
            }


            //stop
            try {
                Thread.sleep(300)
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
            val xml2 = dxml()
            xml2.setText("/params/file_name", "/data/packet.pcap")
            return ""
        }
        return null
    }


    override fun syslogSettings(method: String, paramsStr: String): Any? {
        Log.e("ApiServiceImpl", "syslogSettings: $paramsStr")

        if (method == ApiDevent.METHOD_GET) {
            //GET response
            val data = JSONObject()
            data["resource_uri"] = "/data/logcat.log"
            return data
        } else if (method == ApiDevent.METHOD_POST) {

            if (TextUtils.isEmpty(paramsStr)) {
                return null
            }
            val obj = JSON.parseObject(paramsStr)
            requireParams(obj, "action" to ApiParamType.INT)

            //POST method
            val action = obj.getInteger("action")
            // Unlike captureSettings, action must be exactly 0 or 1, and anything else raises
            // ApiParamException before any command is sent.
            if (action == null || (action != 0 && action != 1)) {
                throw ApiParamException("Invalid action, expect 0 or 1")
            }
            val req = dmsg()
            val xml = dxml()
            // action 1 starts logcat in the background with timestamps, writing to
            // /sdcard/http/logcat.log. action 0 kills every logcat process.
            if (action == 1) {
                xml.setText("/params/cmd", "logcat -v time -f /sdcard/http/logcat.log &")
            } else {
                xml.setText("/params/cmd", "killall logcat &")
            }
            req.to("/upgrade/root/cmd", xml.toString())
            return ""
        }
        return null
    }


    override fun snapshotSettings(method: String, paramsStr: String): Any? {
        Log.e("ApiServiceImpl", "snapshotSettings: $paramsStr")

        if (method == ApiDevent.METHOD_GET) {
            //GET response
            val data = JSONObject()
            data["resource_uri"] = "/data/snapshot.png"
            return data
        } else if (method == ApiDevent.METHOD_POST) {
            //POST method
            WakeTask.acquire()
            // A POST needs no body. WakeTask.acquire() runs first, and then a background screencap
            // writes a PNG to /sdcard/http/snapshot.png.
            val req = dmsg()
            val xml = dxml()
            xml.setText("/params/cmd", "screencap -p /sdcard/http/snapshot.png &")
            // This POST returns the result of req.to (the message reply) rather than the "" most
            // handlers return.
            return req.to("/upgrade/root/cmd", xml.toString())
        }
        return null
    }



    // 画面截屏 - Video Snapshot
    override fun videoSnapshotSettings(method: String, paramsStr: String): Any? {
        Log.e("ApiServiceImpl", "videoSnapshotSettings: $paramsStr")


        if (method == ApiDevent.METHOD_GET) {
            val jsonObj = JSONObject()
            val path = "/var/httpd/data/vi_tmp.jpg"
            val path2 = "/var/vi_tmp.jpg"

            //判断上面的文件是否存在，且大小大于0
            val file = File(path)
            val file2 = File(path2)
            // A usable image exists if either copy is present and non-empty. Either way the client
            // is given the /data path, or "" when no image exists yet.
            if ((file.exists() && file.length() > 0) || (file2.exists() && file2.length() > 0)) {
                jsonObj["resource_uri"] = "/data/vi_tmp.jpg"
            } else {
                jsonObj["resource_uri"] = ""
            }
            return jsonObj
        } else if (method == ApiDevent.METHOD_POST) {
            WakeTask.acquire()
            val snapshotUrl = "/var/vi_tmp.jpg"
            val desUrl = "/var/httpd/data/vi_tmp.jpg"

            // The capture timestamp is passed to CameraSnapshotUtil together with the target path.
            val snapShotTime = System.currentTimeMillis()
            //优先用 talk安卓截屏
            if (CameraSnapshotUtil.isAllowSnapshot()) {
                // CameraSnapshotUtil is used when it allows a snapshot; otherwise the capture is
                // requested with a "/talk/vi/snapshot" message.
                CameraSnapshotUtil.startSnapshot(snapshotUrl, snapShotTime)
            } else {
                val message = dmsg()
                message.to("/talk/vi/snapshot", null)
            }

            // After 2 s the image is copied with root rights into /var/httpd/data and made
            // world-readable. The handler returns "" first, so a GET made sooner may still see ""
            // or an earlier image.
            Thread(Runnable {
                try {
                    Thread.sleep(2000)
                } catch (e: InterruptedException) {
                }

                val req = dmsg()
                val xml = dxml()
                xml.setText("/params/cmd", "mkdir -p /var/httpd/data && cp -f ${snapshotUrl} ${desUrl} && chmod 0777 ${desUrl}")
                req.to("/upgrade/root/cmd", xml.toString())
            }).start()

            return ""
        }
        return null
    }

    // sip1 和 sip2 的注册状态
    override fun sipStatusSettings(method: String, paramsStr: String): Any? {
        Log.e("ApiServiceImpl", "sipStatusSettings: $paramsStr")
        if (method == ApiDevent.METHOD_GET) {
            val obj = JSONObject()
            //判断cmsEna 使用不同的值
            if (CloudHelper.isCMSEnable()) {
                // With CMS enabled only sip1_status is reported, and it carries the second
                // account's state, matching sipStatus.
                obj["sip1_status"] = Constants.getSip2State()
            } else {
                obj["sip1_status"] = Constants.getSipState()
                obj["sip2_status"] = Constants.getSip2State()
            }
            return obj
        } //end of if
        return null
    } //end sipStatusSettings()


    
    // 群转列表中转方式
    override fun ringgroupModeSettings(method: String, paramsStr: String): Any? {
        Log.e("ApiServiceImpl", "ringgroupModeSettings: $paramsStr")
        
        if (method == ApiDevent.METHOD_GET) {
            val obj = JSONObject()
            // Under cloud or CMS both GET and POST answer with a "message" object instead of an
            // error, and nothing is changed.
            if (CloudHelper.isCloudOrCMSEnable()) {
                obj.put("message", "isCloudOrCMSEnable")
                return obj
            }
            obj["mode"] = sys.panel.forward
            return obj
        } else if (method == ApiDevent.METHOD_POST) {
            if (TextUtils.isEmpty(paramsStr)) {
                return null
            }
            if (CloudHelper.isCloudOrCMSEnable()) {
                val obj = JSONObject()
                obj.put("message", "isCloudOrCMSEnable")
                return obj
            }
            val obj = JSON.parseObject(paramsStr)
            requireParams(obj, "mode" to ApiParamType.INT)
            // The mode is stored with no range check.
            val mode = obj.getIntValue("mode")
            //保存方案
            sys.panel.forward = mode
            sys.save(false)
            return ""
        }
        return null
    } //end ringgroupModeSettings()



    // 群转列表
    override fun ringgroupListSettings(method: String, paramsStr: String): Any? {
        Log.e("ApiServiceImpl", "ringgroupListSettings: $paramsStr${"method: "}$method")
        
        if (method == ApiDevent.METHOD_GET) {
            val obj = JSONObject()
            // cloud_enable and rule_type are returned with the list so the client knows how the
            // numbers and SIP accounts should be read.
            obj.put("cloud_enable", if (CloudHelper.isCloudOrCMSEnable()) 1 else 0)
            obj.put("rule_type", utils.apartmentNoRuleType())
            obj.put("file_name", "/cfg/forward.xml")
            obj.put("forward_mode", sys.panel.forward)

            val listArr = JSONArray()
            // The list is copied while holding the ForwardHelper lock and built into JSON outside
            // it, so a concurrent change cannot alter the snapshot midway.
            val list = synchronized(ForwardHelper) { ForwardHelper.forwardList.toList() }
            for (i in list.indices) {
                val f = list[i]
                val item = JSONObject()
                // index is the entry's position in this snapshot; PUT and DELETE address entries
                // by that position.
                item["index"] = i
                item["number"] = f.number
                item["bur"] = f.bur
                item["sipAccount"] = f.sipAccount
                listArr.add(item)
            }
            obj["list"] = listArr
            return obj
        } else if (method == ApiDevent.METHOD_POST) {
            if (TextUtils.isEmpty(paramsStr)) return null
            val obj = JSON.parseObject(paramsStr)
            // POST, PUT and DELETE each hand the parsed body to a helper. ApiParamException from
            // the helper propagates to the caller, and "" is returned only when the helper
            // completes.
            handleRinggroupCreate(obj)
            return ""

        } else if (method == ApiDevent.METHOD_PUT) {
            if (TextUtils.isEmpty(paramsStr)) {
                return null
            }
            val obj = JSON.parseObject(paramsStr)
            handleRinggroupUpdate(obj)
            return ""

        } else if (method == ApiDevent.METHOD_DELETE) {
            if (TextUtils.isEmpty(paramsStr)) {
                return null
            }
            val obj = JSON.parseObject(paramsStr)
            handleRinggroupDelete(obj)
            return ""
        }
        return null
    } //end ringgroupListSettings()

    private fun handleRinggroupCreate(obj: JSONObject) {
        requireParams(obj,
                "number" to ApiParamType.STRING,
                "bur" to ApiParamType.STRING)
        // The SIP account may come as sip_account or sipAccount, and each must be an INT when
        // present.
        obj.checkParamTypes(
                "sip_account" to ApiParamType.INT,
                "sipAccount" to ApiParamType.INT)

        val number: String = obj.getString("number") ?: ""
        val bur: String? = obj.getString("bur")
        // An empty bur is refused even though it passed the STRING type check.
        if (bur.isNullOrEmpty()) throw ApiParamException("Missing required parameter(s): bur")

        var sipAccount: Int
        // Under cloud or CMS the account is forced to 2. Otherwise sip_account wins over
        // sipAccount, and 1 is used when neither is sent. Example:
        // {"number":"101","bur":"x","sipAccount":2} without cloud gives 2.
        if (CloudHelper.isCloudOrCMSEnable()) {
            sipAccount = 2
        } else {
            if (obj.containsKey("sip_account")) {
                sipAccount = obj.getIntValue("sip_account")
            } else if (obj.containsKey("sipAccount")) {
                sipAccount = obj.getIntValue("sipAccount") //兼容驼峰字段名
            } else {
                sipAccount = 1 //缺省sip1
            }
        }
        // A full list raises ApiParamException before the add is attempted.
        if (ForwardHelper.isMax()) {
            throw ApiParamException("ringgroup list limit reached")
        }
        val ret: Int = ForwardHelper.add(Forward(-1, bur, sipAccount, number))
        // Any non-zero code from ForwardHelper.add is returned to the client inside the exception
        // message.
        if (ret != 0) throw ApiParamException("ringgroup add failed, code=$ret")
    } //end handleRinggroupCreate()

    private fun handleRinggroupUpdate(obj: JSONObject) {
        requireParams(obj,
                "number" to ApiParamType.STRING,
                "index" to ApiParamType.STRING,
                "bur" to ApiParamType.STRING)
        obj.checkParamTypes(
                "sip_account" to ApiParamType.INT,
                "sipAccount" to ApiParamType.INT)

        val number: String = obj.getString("number") ?: ""
        val bur: String? = obj.getString("bur")
        if (bur.isNullOrEmpty()) throw ApiParamException("Missing required parameter(s): bur")
        // index is a string that may hold several values separated by ';', but only the first is
        // used here.
        val indexes: String? = obj.getString("index") //多个值使用;分隔
        if (indexes.isNullOrBlank()) throw ApiParamException("Missing required parameter(s): index")

        var sipAccount: Int
        if (CloudHelper.isCloudOrCMSEnable()) {
            sipAccount = 2
        } else {
            if (obj.containsKey("sip_account")) {
                sipAccount = obj.getIntValue("sip_account")
            } else if (obj.containsKey("sipAccount")) {
                sipAccount = obj.getIntValue("sipAccount") //兼容驼峰字段名
            } else {
                sipAccount = 1 //缺省sip1
            }
        }
        // Example: "3;5" updates entry 3 only. "abc" makes toInt() throw NumberFormatException
        // rather than ApiParamException.
        val index: Int = indexes.split(";")[0].toInt() //暂只支持一个

        // The index must point into the current list, using the same positions GET reports.
        if (index < 0 || index >= ForwardHelper.forwardList.size) {
            throw ApiParamException("Invalid index: $index")
        }

        // The edited entry is built the same way as on create, with the SIP account rule above.
        val ok: Boolean = ForwardHelper.edit(index, Forward(-1, bur, sipAccount, number))
        if (!ok) throw ApiParamException("ringgroup edit failed")
    } //end handleRinggroupUpdate()

    private fun handleRinggroupDelete(obj: JSONObject) {
        requireAnyKey(obj, "all", "index")
        val checkList = arrayOf("all" to ApiParamType.BOOLEAN,
                "index" to ApiParamType.STRING)
        val ok: Boolean
        obj.checkParamTypes(*checkList)
        // all is read through getBooleanCompat and defaults to false when absent. index then
        // becomes mandatory.
        val all: Boolean = if (obj.containsKey("all")) getBooleanCompat(obj, "all") else false
        if (!all) requireParams(obj, "index" to ApiParamType.STRING)
        val indexes: String? = obj.getString("index") //多个值使用;分隔

        // all=true or index "-1" clears the whole list. Otherwise the index string is passed to
        // ForwardHelper.delete unchanged.
        if (all || indexes == "-1") {
            ok = ForwardHelper.clear()
        } else {
            // Either a false result from ForwardHelper or a blank index is reported as
            // ApiParamException.
            ok = if (!indexes.isNullOrBlank()) ForwardHelper.delete(indexes) else false
        }
        if (!ok) throw ApiParamException("ringgroup delete failed")
    }

    /**
     * Same handler as ringgroupListSettings, under a second endpoint name.
     */
    override fun ringgroupSetting(method: String, paramsStr: String): Any? {
        return ringgroupListSettings(method, paramsStr)
    }


    // 群转列表（群转csv格式文件）
    override fun ringgroupFileSettings(method: String, paramsStr: String): Any? {
        Log.e("ApiServiceImpl", "ringgroupFileSettings: $paramsStr")
        
        if (method == ApiDevent.METHOD_GET) {
            val obj = JSONObject()
            // GET writes a CSV export and returns its path, as returned by ApiCsvExportHelper.
            obj["resource_uri"] = ApiCsvExportHelper.exportRingGroup()
            return obj
        } else if (method == ApiDevent.METHOD_POST) {
            if (TextUtils.isEmpty(paramsStr)) {
                return null
            }

            val obj = JSON.parseObject(paramsStr)
            requireParams(obj, "resource_path" to ApiParamType.STRING)
            val srcPath = obj.getString("resource_path")
            // The upload is first copied to /sdcard/http/ring_group.csv; a failed copy raises
            // ApiParamException naming the source path.
            val localPath = stageUploadedFileForImport(srcPath, "ring_group.csv")
            if (localPath == null) {
                throw ApiParamException("permission denied or copy failed: $srcPath")
            }
            //群转列表
            val forward = ForwardHelper.uploadCsvData(localPath)
            Log.e("ApiServiceImpl", "ringgroupFileSettings upload result=$forward path=$localPath")
            // A non-zero import code is returned to the client inside the exception message.
            if (forward != 0) {
                throw ApiParamException("ringgroup import failed, code=$forward")
            }
            return ""
        }
        return null
    }

    override fun conciergeModeSettings(method: String, paramsStr: String): Any? {
        Log.e("ApiServiceImpl", "conciergeModeSettings: $paramsStr")
        return when (method) {
            ApiDevent.METHOD_GET -> {
                val jsonObject = JSONObject()
                // Under cloud or CMS, GET and POST both answer with a "message" object, and POST
                // changes nothing.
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
                if (CloudHelper.isCloudOrCMSEnable()) {
                    val jsonObject = JSONObject()
                    jsonObject.put("message", "isCloudOrCMSEnable")
                    return jsonObject
                }
                val jsonObject = JSON.parseObject(paramsStr)
                requireParams(jsonObject, "mode" to ApiParamType.INT)
                val mode = jsonObject.getIntValue("mode")
                // Only modes 0 and 1 are accepted. Both SysConcierge and sys are saved, in that
                // order.
                if (mode == 0 || mode == 1) {
                    sys.panel.conciergeForward = mode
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
            // Each entry reports number, sip (as sipAccount) and type. Unlike the ring group list,
            // entries carry no index field.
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
            // Each write helper queues its change on ThreadUtil.mFixedThreadPool, so "" is
            // returned before the concierge list changes.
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
        // Only types 1, 2 and 3 are accepted.
        if (type !in 1..3) {
            throw ApiParamException("Invalid type, expect 1, 2 or 3")
        }
        val number = jsonObject.getString("number")
        val sip_account = jsonObject.getIntValue("sip_account")
        // When SysConcierge.isMax() is true nothing is added, and the caller still receives "".
        if (SysConcierge.isMax()) {
            return
        }
        // The add is queued on the shared pool; errors raised there never reach this request.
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
        // A blank index returns without any change, and the handler still answers "".
        if (indexes.isNullOrBlank()) return
        // Only the first ';'-separated value is used, and it is parsed on the request thread, so
        // "x" throws NumberFormatException here. Example: "2;4" edits entry 2.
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
        requireAnyKey(jsonObject, "all", "index")
        jsonObject.checkParamTypes(arrayOf("all" to ApiParamType.BOOLEAN, "index" to ApiParamType.STRING))
        // getBooleanValue gives false when all is absent, and index then becomes required.
        val all = jsonObject.getBooleanValue("all")
        if (!all) {
            requireParams(jsonObject, "index" to ApiParamType.STRING)
        }
        val indexes = jsonObject.getString("index")
        // On the pool, all=true or index "-1" clears every entry; otherwise the raw index string
        // goes to SysConcierge.deleteItems.
        ThreadUtil.mFixedThreadPool.execute {
            if (all || indexes == "-1") {
                SysConcierge.deleteAll()
            } else if (!indexes.isNullOrBlank()) {
                SysConcierge.deleteItems(indexes)
            }
        }
    }

    override fun conciergeRinggroupSetting(method: String, paramsStr: String): Any? {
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
            // The upload is copied to /sdcard/http/concierge.csv before it is imported; a failed
            // copy and a non-zero import code both raise ApiParamException.
            val stagingPath = stageUploadedFileForImport(resource_uri, "concierge.csv")
                ?: throw ApiParamException("permission denied or copy failed: $resource_uri")
            val result = SysConcierge.uploadCSVData(stagingPath)
            Log.e("ApiServiceImpl", "conciergeFileSettings upload result=$result path=$stagingPath")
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
            // video_active is the inverse of sys.special.no_video: 1 when no_video is anything but
            // 1.
            jsonObject1.put("video_active", if (sys.special.no_video == 1) 0 else 1)
            jsonObject1
        } else if (method == ApiDevent.METHOD_POST) {
            if (TextUtils.isEmpty(paramsStr)) {
                return null
            }
            val jsonObject = JSON.parseObject(paramsStr)
            // All five fields are required and are stored without range checks.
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
            // Only video_active 1 turns video on; 0 or any other value, such as 2, sets no_video
            // to 1.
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
            // Constants.isTouch selects the Phonebook store; otherwise SysPhonebook is used. Every
            // write helper below makes the same choice.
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
                // SysPhonebook is reloaded on each GET before being listed.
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
        // Example: type 2 with sipAccount 1 and no cloud gives 1. Under cloud or CMS the same
        // request gives 2, and types 0 and 1 always give -1.
        return when (type) {
            2 -> if (CloudHelper.isCloudOrCMSEnable()) 2 else sipAccount
            else -> -1
        }
    }

    /** Refreshes the phonebook link and contacts UI after a phonebook change. */
    fun notifyPhonebookChangedForApi() {
        // The HTTP link is rebuilt first, then the contacts screen is updated, and the broadcast
        // goes last.
        refreshPhonebookHttpLinkForApi()
        ContractsActivity.updateContractsUI()
        SysTalk.mContext.sendBroadcast(Intent("action_change_contract_data"))
    }

    private fun handlePhonebookCreate(jsonObject: JSONObject) {
        // All five fields are required on create, including sipAccount and apartment for contacts
        // that do not use them.
        requireParams(jsonObject,
            "name" to ApiParamType.STRING,
            "number" to ApiParamType.STRING,
            "sipAccount" to ApiParamType.INT,
            "type" to ApiParamType.INT,
            "apartment" to ApiParamType.STRING)
        val name = jsonObject.getString("name")
        // The values that are rewritten below are held in Ref.ObjectRef holders, so the coroutine
        // launched later reads their final contents.
        val number = Ref.ObjectRef<String>()
        number.element = jsonObject.getString("number")
        val sipAccount = resolvePhonebookSip(
            jsonObject.getIntValue("type"),
            jsonObject.getIntValue("sipAccount")
        )
        val type = jsonObject.getIntValue("type")
        val apartment = Ref.ObjectRef<String>()
        apartment.element = jsonObject.getString("apartment")
        // An apartment string containing "NaN" is cleared.
        if (apartment.element!!.contains("NaN")) {
            apartment.element = ""
        }

        if (Constants.isTouch) {
            // A full Phonebook raises ApiParamException before the coroutine is launched.
            if (Phonebook.isMax()) {
                throw ApiParamException("phonebook is full")
            }
            val sipAddr = Ref.ObjectRef<String>()
            sipAddr.element = ""
            val ipAddr = Ref.ObjectRef<String>()
            ipAddr.element = ""
            when (type) {
                // Type 0 keeps its number as the apartment when no apartment was given, and always
                // clears number. Example: number "302" with apartment "" gives apartment "302" and
                // number "".
                0 -> {
                    if (apartment.element!!.isEmpty()) {
                        apartment.element = number.element
                    }
                    number.element = ""
                }
                // Type 1 copies the number into the IP address and type 2 into the SIP address.
                // The number field itself is also kept.
                1 -> ipAddr.element = number.element
                2 -> sipAddr.element = number.element
                else -> {}
            }
            // The entry is added on an IO coroutine, so the handler returns "" before the contact
            // exists, and errors there are not reported to the caller.
            ContactsServiceImpl.mCoroutineScope.launch(Dispatchers.IO) {
                // Adds the entry, then notifies, so refreshed views read the new entry.
                handlePhonebookCreate(name, sipAccount, type, number.element!!, apartment.element!!, sipAddr.element!!, ipAddr.element!!)
            }
        } else {
            // apartment 为空时改用 number
            if (type == 0 && apartment.element!!.isEmpty()) {
                // In the SysPhonebook path, type 0 clears number only when it was moved into an
                // empty apartment. A type-0 contact with an apartment keeps its number.
                apartment.element = number.element
                number.element = ""
            }
            // A full SysPhonebook raises ApiParamException before the coroutine is launched.
            if (SysPhonebook.isMax()) {
                throw ApiParamException("phonebook is full")
            }
            // As on the touch path, the add runs after the handler returns.
            ContactsServiceImpl.mCoroutineScope.launch(Dispatchers.IO) {
                // Notifies after addItem, so refreshed views include the new entry.
                handleSysPhonebookCreate(name, sipAccount, type, number.element!!, apartment.element!!)
            }
        }
    }

    // ==================== 通讯录 ====================

    /**
     * 修改联系人
     */
    private fun handlePhonebookUpdate(jo: JSONObject) {
        // index is a string, and only its first ';'-separated value is used.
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
        if (apartment.contains("NaN")) apartment = ""
        // A blank index returns without any change, and the handler still answers "".
        if (indexStr.isNullOrBlank()) return
        if (Constants.isTouch) {
            // type 1 keeps the number as IP address, type 2 as SIP address
            var localPhone = ""
            var localIp = ""
            // In the Phonebook path, type 0 always clears number and uses it as the apartment when
            // none was given.
            if (type == 0) {
                if (apartment.isEmpty()) apartment = number
                number = ""
            } else if (type == 1) {
                localIp = number
            } else if (type == 2) {
                localPhone = number
            }
            // The index is parsed and bounds-checked on the pool thread. A non-numeric or
            // out-of-range value is only logged, and the caller has already received "".
            ThreadUtil.mFixedThreadPool.execute {
                val index = indexStr.split(Regex(";")).dropLastWhile { it.isEmpty() }.firstOrNull()?.toIntOrNull() ?: -1
                val list = Phonebook.getContactsList()
                // An out-of-range or non-numeric index is only logged, and nothing is written.
                if (index >= 0 && index <= list.size - 1) {
                    val c = list[index]
                    // groupId, icon and speedEnable are carried over from the existing contact;
                    // only the fields from the request are replaced.
                    val g = Phonebook.ItemG(name, sipAccount, type, number, c.groupId, apartment, localPhone, localIp, c.icon, c.speedEnable)
                    Phonebook.editItem(index, g, c.icon) // keep original icon
                    notifyPhonebookChangedForApi()
                } else {
                    Log.e("ApiServiceImpl", "phonebookListSettings update touch bad index=$index")
                }
            }
        } else {
            // In the SysPhonebook path, type 0 moves the number only when the apartment is empty,
            // as on create.
            if (type == 0) {
                if (apartment.isEmpty()) {
                    apartment = number
                    number = ""
                }
            }
            ThreadUtil.mFixedThreadPool.execute {
                try {
                    // Any parse or edit error is caught and logged on the pool thread, and nothing
                    // is reported to the client.
                    val index = indexStr.split(Regex(";")).dropLastWhile { it.isEmpty() }.toTypedArray()[0].toInt()
                    SysPhonebook.editItem(index, SysPhonebook.Item(name, sipAccount, type, number, apartment))
                    notifyPhonebookChangedForApi()
                } catch (e: Exception) {
                    Log.e("ApiServiceImpl", "phonebookListSettings update bad index=$indexStr", e)
                }
            }
        }
    }

    /**
     * 删除联系人
     */
    private fun handlePhonebookDelete(jo: JSONObject) {
        requireAnyKey(jo, "all", "index")
        checkParamTypes(jo, arrayOf("all" to ApiParamType.BOOLEAN, "index" to ApiParamType.STRING))
        // A missing all counts as false, and index then becomes mandatory.
        val deleteAll = jo.getBooleanValue("all")
        if (!deleteAll) {
            requireParams(jo, "index" to ApiParamType.STRING)
        }
        val indexStr = jo.getString("index")
        // The delete runs on the pool. all=true or index "-1" clears the whole store, and
        // otherwise the index string is passed through unchanged.
        ThreadUtil.mFixedThreadPool.execute {
            if (Constants.isTouch) {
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
            // The change notification runs after every delete, even when nothing matched.
            notifyPhonebookChangedForApi()
        }
    }

    override fun phonebookFileSettings(method: String, paramsStr: String): Any? {
        Log.e("ApiServiceImpl", "phonebookFileSettings: $paramsStr")
        var jo: JSONObject? = null
        if (method == ApiDevent.METHOD_GET) {
            jo = JSONObject()
            // GET writes a CSV export of the phonebook and returns its path.
            jo.put("resource_uri", ApiCsvExportHelper.exportPhonebook())
        } else if (method == ApiDevent.METHOD_POST) {
            if (!TextUtils.isEmpty(paramsStr)) {
                val jo2 = JSON.parseObject(paramsStr)
                requireParams(jo2, "resource_path" to ApiParamType.STRING)
                val resourceUri = jo2.getString("resource_path")
                // The upload is copied to /sdcard/http/phonebook.csv and then handed to
                // PhonebookUploadTask; a failed copy raises ApiParamException.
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
            // GET returns tamper_alarm as the stored integer while POST takes a boolean, so
            // clients see 1 or 0 on read.
            jo.put("enable", sys.other.tamper_alarm)
        } else if (method == ApiDevent.METHOD_POST) {
            if (!TextUtils.isEmpty(paramsStr)) {
                val jo2 = JSON.parseObject(paramsStr)
                requireParams(jo2, "enable" to ApiParamType.BOOLEAN)
                val enable = jo2.getBoolean("enable")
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
                // All four fields are required. The times and the week string are stored exactly
                // as sent, with no format check.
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
                SysSpecial.save(false)
                // The sleep state is re-evaluated right away with the new schedule.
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
            // The home page layout is read from the live HomePageHelper.mConfig.
            val config = HomePageHelper.mConfig
            jo.put("layout", config.layout)
            jo.put("length", config.length)
            jo.put("hasFace", SysSpecial.face.enable)
            // hasFace and is907 are returned with the layout so the client can tell which items
            // fit this device.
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
                // A fresh HomePageConfig is built, so the posted items replace the whole list
                // rather than merging with it.
                val config = HomePageConfig()
                val layout = jo2.getIntValue("layout")
                val length = jo2.getIntValue("length")
                config.layout = layout
                config.length = length
                val homeItems = jo2.getJSONArray("items")
                val size = homeItems.size
                for (i in 0 until size) {
                    val itemJo = homeItems.getJSONObject(i)
                    // Each item needs type and name. A bad item throws before mConfig is replaced,
                    // so the previous layout stays in place.
                    requireParams(itemJo, "type" to ApiParamType.INT, "name" to ApiParamType.STRING)
                    val type = itemJo.getIntValue("type")
                    val itemName = itemJo.getString("name") ?: ""
                    val item = HomePageItemConfig()
                    item.type = type
                    item.name = itemName
                    config.list.add(item)
                }
                // The new config goes live first, is then saved, and the broadcast tells the home
                // screen to redraw.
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
                // All three fields are required; time goes to SysAd.timeout as given.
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

// Handlers for wallpaper, RTSP feed, call and unlock logs,
// call start and end, call timeout and network MAC settings.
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

        // GET reports the wallpaper shown on the desktop settings screen, and POST either installs
        // a new image (action 0) or clears the wallpaper (any other action).
        when (method) {
            ApiDevent.METHOD_GET -> {

                // GET prefers the background path, then the HomeBackground path, then "".
                // utils.syncWallpaperHttpLink turns that into the returned URI.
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
                // Only action is required. The file path is looked up in resource_path first and
                // then in path.
                jObj.requireParams("action" to ApiParamType.INT)

                val action = jObj.getIntValue("action")
                var resourceUri = jObj.getString("resource_path")
                if (TextUtils.isEmpty(resourceUri)) {
                    resourceUri = jObj.getString("path")
                }
                // action 0 needs a path; any other action value clears the wallpaper instead.
                if (action == 0) {
                    if (TextUtils.isEmpty(resourceUri)) {
                        throw ApiParamException("Missing required parameter(s): resource_path")
                    }
                    // Permissions are set and /var is remounted before the copy, as in the other
                    // file upload handlers.
                    utils.setFilePermission(resourceUri)
                    utils.remount("/var")
                    // extract extension
                    val ext = resourceUri.substringAfterLast('/').substringAfterLast('.', "")
                    // The copy gets a timestamped name in the Pictures folder, and the folder
                    // depends on Model.is902D(). The extension is the text after the last '.' of
                    // the file name: "/mnt/sdcard/aaa.jpg" gives "jpg", and a name with no dot
                    // gives "", so the new name ends in ".".
                    val newPath = if (Model.is902D()) {
                        "/storage/emulated/legacy/Pictures/bg_${System.currentTimeMillis()}." + ext
                    } else {
                        "/storage/emulated/0/Pictures/bg_${System.currentTimeMillis()}." + ext
                    }
                    // ensure parent exists
                    val parent = File(newPath).parentFile
                    // mkdirs runs only when the Pictures folder is missing.
                    if (parent != null && !parent.exists()) {
                        parent.mkdirs()
                    }
                    // copyFileTo(from, to)
                    val ok = utils.copyFileTo(resourceUri, newPath)
                    // The copy result and both paths are logged before the result is acted on.
                    Log.e("ApiServiceImpl", "advancedWallpaperSettings copy=$ok from=$resourceUri to=$newPath")
                    // Only after a successful copy are the old wallpaper and the uploaded source
                    // deleted. The new path is then stored and the home background cleared, and a
                    // failed copy leaves everything as it was.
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

                    // The HTTP link is pointed at the new file so a following GET serves it.
                    utils.syncWallpaperHttpLink(newPath)

                } else {
                    // Clearing deletes both wallpaper files and blanks both paths, so GET falls
                    // through to "".
                    utils.deleteSingleFile(sys.background.file_path)
                    sys.background.file_path = ""
                    // Clear HomeBackground too; otherwise GET falls back to it.
                    utils.deleteSingleFile(sys.HomeBackground.file_path)
                    sys.HomeBackground.file_path = ""
                    utils.syncWallpaperHttpLink("")
                }
                // The paths are saved before the broadcast that makes the desktop reload its
                // background.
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
                // The list holds sys.feed.max entries taken from the start of sys.feed.url.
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
                // More than four URLs returns null with nothing changed.
                if(feedArray.size > 4)
                    return null

                // Every entry must have a non-empty string form, or the whole list is refused with
                // null.
                for (item in feedArray) {
                    if(TextUtils.isEmpty(item.toString()))
                        return null
                }

                // An empty array is accepted and sets the feed count to 0. Otherwise the first max
                // URL slots are overwritten in order.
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
                // The log list is copied while holding the SysCallLog class lock, and JSON is
                // built from that copy.
                for (talkLog in synchronized(SysCallLog::class.java) { SysCallLog.callLogsList.toList() }) {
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
                // index "-1" deletes every call log. Any other string goes to deleteCallLogs
                // unchanged.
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
                // Null text fields are reported as "", and numeric fields are reported as stored.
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
                // index "-1" deletes every unlock log; any other string is passed to
                // deleteUnlockLogs.
                if(deleteUnlocklog == "-1")
                    SysUnlockLog.deleteAllLogs()
                else
                    SysUnlockLog.deleteUnlockLogs(deleteUnlocklog)
                ""
            }

            else -> return null
        }
    }

    override fun getCallLogsFile(method: String, paramsStr: String): Any? {
        when (method) {
            // GET only gives the path of the call log XML file served by the web server.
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
                        // The checks run in this order, so a device that is both querying and
                        // ringing reports "Calling".
                        TalkHelper.isQuerying() || TalkHelper.isCalling() -> "Calling"
                        TalkHelper.isRinging() -> "Ringing"
                        TalkHelper.isTalking() -> "Talking"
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
                // Both fields are required, and an empty string in either returns null.
                jObj.requireParams("dial_mode" to ApiParamType.STRING, "dial_id" to ApiParamType.STRING)
                val dial_mode = jObj.getString("dial_mode")
                val dial_id = jObj.getString("dial_id")

                if(TextUtils.isEmpty(dial_mode) || TextUtils.isEmpty(dial_id))
                    return null

                // dial_mode picks the route: contact looks the name up in the phonebook, ip and
                // sip dial directly, and roomNo converts the id with utils.getBuildingUnitRoom
                // first. An unknown mode starts nothing but still answers "".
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

        // Only the first contact with the same name is called. An empty name or no match plays the
        // call-failed prompt instead.
        val items = Phonebook.getSearchItemsSameName(inputTxt)
        if (items.isNotEmpty()) {
            val room = items[0]
            Log.e("ApiServiceImpl", "inputTxt room is : $room")
            // The contact's type chooses the route: 0 by room number, 1 by IP and 2 by SIP. Other
            // types do nothing.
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
                // The stop message is sent and "" is returned without checking the reply.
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
                // This is the same sys.talk.timeout that talkSettings writes.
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
                // The new address may come under mac or under dns; mac wins when it is non-empty.
                jObj.requireAnyKey("mac", "dns")
                jObj.checkParamTypes("mac" to ApiParamType.STRING, "dns" to ApiParamType.STRING)
                var mac = jObj.getString("mac")
                if (mac.isNullOrEmpty()) {
                    // 兼容 dns 字段名
                    mac = jObj.getString("dns")
                }
                // 仅当 mac 字段非空 且 与当前本机 mac 不同 时，才触发变更
                if (!mac.isNullOrEmpty() && mac != utils.getLocalMac()) {
                    // Only a non-empty address that differs from the current MAC calls
                    // utils.resetMac. Sending the current MAC changes nothing and still answers
                    // "".
                    utils.resetMac(mac)
                }
                ""
            }

            else -> return null
        }
    }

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
                    // An empty tz is ignored. Otherwise the zone goes to both utils.setTimeZone
                    // and DateUtils.setTimeZone before it is saved.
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
        // Every method returns null, so this endpoint always fails.
        return null
    }
    
    override fun answerCall(method: String, paramsStr: String): Any? {
        return when (method) {
            ApiDevent.METHOD_POST -> {
                // The start message is sent and "" is returned without checking the reply.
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
                // The same log path that syslogSettings writes when logging is started.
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
                // A GET here also triggers a new capture, and the URI is returned before the image
                // is copied.
                req.to("/talk/vi/snapshot", null)
                val data = JSONObject()
                data["resource_uri"] = "/data/vi_tmp.jpg"
                // Give the snapshot time to be written, then copy it where the web server serves it
                Thread {
                    Thread.sleep(2000)
                    val p = dxml()
                    p.setText("/params/cmd", "cp $vi_tmp_jpg $data_vi_tmp_jpg")
                    // After 2 s the image is copied into the web server's data folder; the same
                    // req object is reused on the background thread for this second message.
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
                    // A null path skips the copy, and the request still answers "".
                    val filePath = params.getString("resource_path")
                    if (filePath != null) {
                        val file = File(filePath)
                        val fileName = file.name
                        LogUtils.d("ApiServiceImpl", "customUnlockVoice   fileName  $fileName  ")
                        // The tone keeps its original file name in the prompt tone folder, so an
                        // upload with the same name replaces the earlier file.
                        val newFilePath = "/ixdavo/data/prompt/tone/$fileName"
                        utils.copyFileToPath(filePath, newFilePath)
                        LogUtils.d("ApiServiceImpl", "customUnlockVoice   filePath  $filePath  newFilePath:$newFilePath")
                        utils.setFilePermission(newFilePath)
                        utils.remount("/var")
                        // The in-memory prompt entry is updated only if an "unlock_success" item
                        // exists. The path and name are always stored in sys.volume and persisted.
                        val item = Sound.getCustomVoicePromptItemList()["unlock_success"]
                        if (item != null) {
                            item.customFileName = fileName
                            item.customFilePath = newFilePath
                            item.hasCustom = true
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
        // This endpoint has its own fixed list of four resolutions, and sys.video.format is an
        // index into it.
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
                    // The first exact match is stored and saved. An unknown resolution answers ""
                    // with nothing changed, unlike videoSettings, which answers null.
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
                    // All three fields are required and replace the stored RTSP account and switch
                    // together.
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
                    // color and both positions are stored as sent. The two enable flags are
                    // reduced to 1 or 0: any non-zero value, for example 5, becomes 1.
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
                    // A title over 30 characters raises ApiParamException after the fields above
                    // were already set in memory, and it skips the save below.
                    if (content.length > 30) {
                        throw ApiParamException("titleContent max length is 30")
                    }
                    VideoHelper.osdConfig.titleContent = content
                    // VideoHelper.save() runs 300 ms later on its own thread, after the handler
                    // has returned; failures are only logged.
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
                // GET lists every group as returned by GroupHelper.getAllGroup().
                data.addAll(GroupHelper.getAllGroup())
                data
            }
            ApiDevent.METHOD_POST -> {
                if (!TextUtils.isEmpty(paramsStr)) {
                    val data = JSON.parseObject(paramsStr)
                    data.requireParams("id" to ApiParamType.INT, "name" to ApiParamType.STRING)
                    // POST succeeds only when addGroup returns PROCESS_GROUP_SUCCESS; any other
                    // code answers null.
                    if (GroupHelper.addGroup(GroupItem(data.getInteger("id"), data.getString("name"))) == PROCESS_GROUP_SUCCESS) "" else null
                } else null
            }
            ApiDevent.METHOD_PUT -> {
                if (!TextUtils.isEmpty(paramsStr)) {
                    val data = JSON.parseObject(paramsStr)
                    data.requireParams("id" to ApiParamType.INT, "name" to ApiParamType.STRING)
                    // PUT does not check the result of editGroupById and always answers "".
                    GroupHelper.editGroupById(data.getInteger("id"), data.getString("name"))
                    ""
                } else null
            }
            ApiDevent.METHOD_DELETE -> {
                if (!TextUtils.isEmpty(paramsStr)) {
                    val data = JSON.parseObject(paramsStr)
                    // DELETE needs all or id. When all is false or absent, id becomes mandatory.
                    data.requireAnyKey("all", "id")
                    data.checkParamTypes(arrayOf("all" to ApiParamType.BOOLEAN, "id" to ApiParamType.INT))
                    val all = data.getBooleanValue("all")
                    if (!all) {
                        data.requireParams("id" to ApiParamType.INT)
                    }
                    val id = data.getInteger("id")
                    when {
                        all -> GroupHelper.deleteAllGroups()
                        // An id of -1 deletes nothing; the request still answers "".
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
                // Each write method hands the parsed body to a helper that validates it and then
                // stores the change on an IO coroutine.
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
                // GET exports the locally stored persons to CSV and returns its path; the same
                // export serves devAccessUserFileSettings.
                data["resource_uri"] = ApiCsvExportHelper.exportPersonLocal()
                data
            }
            else -> null
        }
    }

    private fun parseBuildingUnit(room: String): Pair<String, String> {
        var building = sys.talk.building.toString()
        // Building and unit default to the device's own values. The unit default is "1" when
        // utils.apartmentNoRuleType() is 3.
        var unit = if (utils.apartmentNoRuleType() == 3) "1" else sys.talk.unit.toString()
        // Example: "2-301" gives building "2" with the default unit, "2-3-301" gives building "2"
        // and unit "3", and "301" or a four-part string keeps both defaults.
        val roomList = room.split("-")
        if (roomList.size == 2) {
            building = roomList[0]
        } else if (roomList.size == 3) {
            building = roomList[0]
            unit = roomList[1]
        }       
        return Pair(building, unit)
    }

    internal fun copyFacePicIfNeeded(jsonObject: JSONObject, keepIfEmpty: String): String {
        // The first non-empty value of resource_path or file is used.
        val facePath = sequenceOf(
            jsonObject.getString("resource_path"),
            jsonObject.getString("file")
        ).firstOrNull { !it.isNullOrEmpty() }
        // Without a path the caller's keepIfEmpty value is returned unchanged and nothing is
        // copied.
        return if (facePath.isNullOrEmpty()) {
            keepIfEmpty
        } else {
            // Every call copies to the same face.jpg path, so a later call overwrites the image
            // from an earlier one.
            val targetPath = "/sdcard/http/addFacePic/face.jpg"
            utils.setFilePermission(facePath)
            utils.remount("/var")
            FileUtil.copyFileTo(facePath, targetPath)
            targetPath
        }
    }

    private fun handleDevUserCreate(jsonObject: JSONObject) {
        // All seventeen fields are required on create.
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
        // type must be 1, 2 or 3 and pinMode 0 or 1. Both are checked here, before the coroutine
        // starts, so a bad value is reported to the caller.
        if (type !in 1..3) {
            throw ApiParamException("Invalid type, expect 1, 2 or 3")
        }
        if (pinMode != 0 && pinMode != 1) {
            throw ApiParamException("Invalid pinMode, expect 0 or 1")
        }

        // Building and unit come from the room string by the rules of parseBuildingUnit.
        val (building, unit) = parseBuildingUnit(room)
        // The person is stored on a GlobalScope IO coroutine, so "" is returned before the record
        // exists, and storage errors are not reported.
        GlobalScope.launch(Dispatchers.IO) {
            handleDevUserCreate(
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
        // index is a 0-based position in the current PersonHelper.getPersons() list and must fall
        // inside it.
        val index = jsonObject.getIntValue("index")
        val allPersons = PersonHelper.getPersons()
        if (index < 0 || index >= allPersons.size) {
            throw ApiParamException("Invalid index: $index")
        }
        // The position is turned into a userId before the coroutine starts, so a list reorder
        // during the update does not change which person is edited.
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
        // Unlike create, type and pinMode are passed on without a range check here.
        GlobalScope.launch(Dispatchers.IO) {
            handleDevUserUpdate(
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
        // group is required even when specific userIds are deleted, but it is used only by the
        // delete-all path.
        requireParams(jsonObject, "group" to ApiParamType.INT)
        requireAnyKey(jsonObject, "all", "userIds")
        checkParamTypes(
            jsonObject,
            arrayOf(
                "all" to ApiParamType.BOOLEAN,
                "userIds" to ApiParamType.STRING
            )
        )
        // all is read through getBooleanCompat and defaults to false; userIds is then required.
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
            // The ids are split on ';' and empty pieces dropped: "a;;b;" gives ["a", "b"].
            val ids = userIdsText.split(";").dropLastWhile { it.isEmpty() }
            for (id in ids) {
                if (id.isNotEmpty()) {
                    list.add(id)
                }
            }
        }

        // all=true deletes every user of the given group. Otherwise at least one id must remain
        // after the split, or ApiParamException is raised.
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
                    // is_clear is required. group, encode and the file path are optional, and each
                    // is type-checked when present.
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
                    // Without group the import gets -1, and without encode it gets null.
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
                    // The file path is the first non-empty value of resource_path or file, as in
                    // copyFacePicIfNeeded.
                    val filePath = sequenceOf(
                        jsonObject.getString("resource_path"),
                        jsonObject.getString("file")
                    ).firstOrNull { !it.isNullOrEmpty() }
                    // A file is only required when the existing users are not being cleared
                    if (!isClear && filePath.isNullOrEmpty()) {
                        throw ApiParamException("Missing required parameter(s): resource_path")
                    }
                    // The progress is reset before the import is launched, so a client polling the
                    // result endpoint never reads a previous import's final state.
                    mImportResult = CsvResult(100, "", -1)
                    // The import runs on a GlobalScope IO coroutine, and this request answers ""
                    // at once. Clients poll devAccessUserImportResult for the outcome.
                    GlobalScope.launch(Dispatchers.IO) {
                        devAccessUserFileSettings(isClear, groupId, filePath, encode)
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
            // msg and result come straight from mImportResult, starting at "" and 100 after a
            // reset.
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
            // Only key codes 48 to 127 are accepted.
            if (key !in 48..127) {
                throw ApiParamException("Invalid key, expect value in 48..127")
            }
            // The key goes in as its decimal string, for example 49 becomes "49", both to the
            // SysTalk.Keys queue and to SysTalk.touch.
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
            // The registration request is sent without checking the reply. result holds the
            // current Unix time in seconds, truncated to an Int.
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
            // result is 1 only when a person with this user_id exists and has a faceId other than
            // -1; otherwise it is 0.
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
            // An empty path skips the copy and still answers "". Otherwise the file is copied to
            // the same face.jpg path used by copyFacePicIfNeeded.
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
            // GET only gives the path of the unlock log XML file.
            val jsonObject = JSONObject()
            jsonObject.put("resource_uri", "/cfg/unlock.xml")
            jsonObject
        } else {
            null
        }
    }

    // ---------- 自定义语言文件 ----------
    override fun customLanguage(method: String, paramsStr: String): Any? {
        if (method == ApiDevent.METHOD_POST) {
            if (TextUtils.isEmpty(paramsStr)) {
                return null
            }
            val params = JSON.parseObject(paramsStr)
            requireParams(
                params,
                "type" to ApiParamType.STRING,
                "resource_path" to ApiParamType.STRING,
                "id" to ApiParamType.STRING,
                "name" to ApiParamType.STRING
            )
            // type is lowercased, so "WEB" and "Lcd" are accepted. Any other value raises
            // ApiParamException.
            val type = params.getString("type")?.lowercase()
            val resourcePath = params.getString("resource_path")
            val id = params.getString("id")
            val name = params.getString("name")

            // If any of path, id or name is empty, nothing is copied and the handler falls through
            // to return null.
            if (!resourcePath.isNullOrEmpty() && !id.isNullOrEmpty() && !name.isNullOrEmpty()) {
                val srcFile = java.io.File(resourcePath)
                val fileName = srcFile.name
                utils.setFilePermission(resourcePath)
                utils.remount("/var")
                // The file keeps its original name in the language folder, so uploading a file
                // with the same name replaces the earlier one.
                FileUtil.copyFileTo(resourcePath, "/ixdavo/data/lang/$fileName")
                val langObj = LangObj().apply {
                    this.id = id
                    this.name = name
                    this.fileName = fileName
                    this.isDefaultLang = false
                }
                // Web and LCD languages go to separate lists, each with its own size limit and
                // list file.
                when (type) {
                    "web" -> LangManager.getInstance()
                        .saveWebLang(langObj, sys.langWebMax, sys.langWebListPath)

                    "lcd" -> LangManager.getInstance()
                        .saveLcdLang(langObj, sys.langLcdMax, sys.langLcdListPath)

                    else -> throw ApiParamException("Invalid type, expect \"web\" or \"lcd\"")
                }
                return ""
            }
        } else if (method == ApiDevent.METHOD_DELETE) {
            if (TextUtils.isEmpty(paramsStr)) return null
            val params = JSON.parseObject(paramsStr)
            requireParams(params, "type" to ApiParamType.STRING, "list" to ApiParamType.ARRAY)
            val type = params.getString("type")?.lowercase()
            // DELETE checks the type before touching any entry.
            if (type != "web" && type != "lcd") {
                throw ApiParamException("Invalid type, expect \"web\" or \"lcd\"")
            }
            // When list is absent after validation, the request answers "" with nothing removed.
            val list = params.getJSONArray("list") ?: return ""

            // This is worked out before anything is removed and depends only on whether the
            // current language is custom. Any LCD delete made while a custom language is active
            // therefore switches the device to built-in index 1.
            val needSwitchToEnglish = type == "lcd" && sys.isCustomLangCode(sys.language_code)

            val count = list.size
            for (i in 0 until count) {
                val item = list.getJSONObject(i)
                // Every item needs id and name, and a bad item throws after the earlier items were
                // already removed.
                requireParams(item, "id" to ApiParamType.STRING, "name" to ApiParamType.STRING)
                val langObj = LangObj().apply {
                    id = item.getString("id")
                    name = item.getString("name")
                }
                if (type == "lcd") {
                    LangManager.getInstance().removeLcdLang(langObj, sys.langLcdMax, sys.langLcdListPath)
                } else {
                    LangManager.getInstance().removeWebLang(langObj, sys.langWebMax, sys.langWebListPath)
                }
            }

            if (needSwitchToEnglish) {
                sys.setLanguageCheckTalking(1)
                sys.save()
            }
            return ""
        }
        return null
    }

    override fun videoStreamSetting(method: String, paramsStr: String): Any? {
        if (method == ApiDevent.METHOD_GET) {
            val obj = JSONObject()
            obj.put("rtsp_enable", sys.rtsp.enable)
            obj.put("rtsp_password", sys.rtsp.password)
            obj.put("rtsp_user", sys.rtsp.username)
            // show_2nd_video tells the client whether the second-stream fields apply to this
            // model.
            obj.put("show_2nd_video",if (Model.supportDualStream()) 1 else 0)
            obj.put("rtsp_audio", VideoHelper.rtspConfig.mainAudioEnable)
            obj.put("rtsp_main_stream", VideoHelper.rtspConfig.mainEnable)
            obj.put("rtsp_2nd_stream", VideoHelper.rtspConfig.subEnable)
            obj.put("rtsp_audio_codec", VideoHelper.rtspConfig.mainAudio)
            obj.put("rtsp_2nd_audio_codec", VideoHelper.rtspConfig.subAudio)
            return obj
        } else if (method == ApiDevent.METHOD_POST) {
            if (TextUtils.isEmpty(paramsStr)) {
                return null
            }
            val params = JSON.parseObject(paramsStr)
            // The five base fields are always required. The three audio fields are added only on
            // models where Model.supportDualStream() is true.
            requireParams(
                params,
                "rtsp_enable" to ApiParamType.INT,
                "rtsp_main_stream" to ApiParamType.INT,
                "rtsp_2nd_stream" to ApiParamType.INT,
                "rtsp_password" to ApiParamType.STRING,
                "rtsp_user" to ApiParamType.STRING

                )
            if (Model.supportDualStream()){
                requireParams(
                    params,
                    "rtsp_audio" to ApiParamType.INT,
                    "rtsp_audio_codec" to ApiParamType.INT,
                    "rtsp_2nd_audio_codec" to ApiParamType.INT
                )
            }
            val enable = params.getIntValue("rtsp_enable")
            val mainEnable = params.getIntValue("rtsp_main_stream")
            val subEnable = params.getIntValue("rtsp_2nd_stream")
            // Each stream flag must be 0 or 1. These checks run before any setting is changed.
            if (enable !in 0..1) {
                throw ApiParamException("Invalid rtsp_enable, expect 0 or 1")
            }
            if (mainEnable !in 0..1) {
                throw ApiParamException("Invalid rtsp_main_stream, expect 0 or 1")
            }
            if (subEnable !in 0..1) {
                throw ApiParamException("Invalid rtsp_2nd_stream, expect 0 or 1")
            }
            if (Model.supportDualStream()){
                val mainAudioEnable = params.getIntValue("rtsp_audio")
                val mainAudio = params.getIntValue("rtsp_audio_codec")
                val subAudio = params.getIntValue("rtsp_2nd_audio_codec")
                if (mainAudioEnable !in 0..1) {
                    throw ApiParamException("Invalid rtsp_audio, expect 0 or 1")
                }
                // Main audio accepts codec values 0, 8 or 9, and the second stream only 0 or 8.
                if (mainAudio != 0 && mainAudio != 8 && mainAudio != 9) {
                    throw ApiParamException("Invalid rtsp_audio_codec, expect 0, 8 or 9")
                }
                if (subAudio != 0 && subAudio != 8) {
                    throw ApiParamException("Invalid rtsp_2nd_audio_codec, expect 0 or 8")
                }
                // On dual-stream models the RTSP switch is derived from the two stream flags: on
                // if either stream is on. The rtsp_enable value sent is checked but not used.
                sys.rtsp.enable = if (mainEnable == 1 || subEnable == 1) 1 else 0
                sys.rtsp.password = params.getString("rtsp_password")
                sys.rtsp.username = params.getString("rtsp_user")
                sys.save()

                Log.e("ApiServiceImpl", "Model.supportDualStream(): ${Model.supportDualStream()}")
                VideoHelper.rtspConfig.mainEnable = mainEnable
                VideoHelper.rtspConfig.mainAudioEnable = mainAudioEnable
                VideoHelper.rtspConfig.mainAudio = mainAudio
                VideoHelper.rtspConfig.subEnable = subEnable
                // The second stream's audio switch follows the main one; there is no separate
                // field for it.
                VideoHelper.rtspConfig.subAudioEnable = mainAudioEnable
                VideoHelper.rtspConfig.subAudio = subAudio
            }else{
                // Single-stream models take rtsp_enable directly and update only the main stream
                // flag.
                sys.rtsp.enable = enable
                sys.rtsp.password = params.getString("rtsp_password")
                sys.rtsp.username = params.getString("rtsp_user")
                sys.save()

                Log.e("ApiServiceImpl", "Model.supportDualStream(): ${Model.supportDualStream()}")
                VideoHelper.rtspConfig.mainEnable = mainEnable
            }
            Thread {
                try {
                    // After 500 ms VideoHelper is saved and ONVIF is reset with the final RTSP
                    // switch. The handler has already returned "", and failures are only logged.
                    Thread.sleep(500)
                    VideoHelper.save()
                    utils.resetOnvif(if (sys.rtsp.enable == 1)true else false)
                    Log.e("ApiServiceImpl", "videoStreamSetting: 五百毫秒后再执行")
                } catch (e: Exception) {
                    Log.e("ApiServiceImpl", "videoStreamSetting background task exception: ${e.message}")
                }
            }.start()
            return ""
        }
        return null
    }

    override fun videoParamSettings(method: String, paramsStr: String): Any? {
        if (method == ApiDevent.METHOD_GET) {
            val obj = JSONObject()
            obj.put("show_video_param", if (Model.supportDualStream()) 1 else 0)
            // GET reports the formats and frame rates as stored integers. The second-stream values
            // are included only on dual-stream models.
            obj.put("video_resolution", VideoHelper.rtspConfig.mainFormat)
            obj.put("video_framerate", VideoHelper.rtspConfig.mainFrameRate)
            if (Model.supportDualStream()) {
                obj.put("video_2nd_resolution", VideoHelper.rtspConfig.subFormat)
                obj.put("video_2nd_framerate", VideoHelper.rtspConfig.subFrameRate)
            }
            return obj
        } else if (method == ApiDevent.METHOD_POST) {
            if (TextUtils.isEmpty(paramsStr)) {
                return null
            }
            val params = JSON.parseObject(paramsStr)
            requireParams(
                params,
                "video_resolution" to ApiParamType.INT,
                "video_framerate" to ApiParamType.INT
            )

            val resolution = params.getIntValue("video_resolution")
            val frameRate = params.getIntValue("video_framerate")

            // The main stream accepts resolution 1 to 3 and only frame rate 25.
            if (resolution !in 1..3) {
                throw ApiParamException("Invalid video_resolution, expect 1, 2 or 3")
            }
            if (frameRate != 25) {
                throw ApiParamException("Invalid video_framerate, expect 25")
            }

            // The main stream values are set before the second stream is checked, so an
            // ApiParamException there leaves them changed in memory and unsaved.
            VideoHelper.rtspConfig.mainFormat = resolution
            VideoHelper.rtspConfig.mainFrameRate = frameRate

            if (Model.supportDualStream()) {
                requireParams(
                    params,
                    "video_2nd_resolution" to ApiParamType.INT,
                    "video_2nd_framerate" to ApiParamType.INT
                )
                
                val videoResolution2 = params.getIntValue("video_2nd_resolution")
                val videoFramerate2 = params.getIntValue("video_2nd_framerate")
                
                // The second stream accepts resolution 0 to 2 and only frame rate 25.
                if (videoResolution2 !in 0..2) {
                    throw ApiParamException("Invalid video_2nd_resolution, expect 0, 1 or 2")
                }
                if (videoFramerate2 != 25) {
                    throw ApiParamException("Invalid video_2nd_framerate, expect 25")
                }
                
                VideoHelper.rtspConfig.subFormat = videoResolution2
                VideoHelper.rtspConfig.subFrameRate = videoFramerate2
            }

            // VideoHelper.save() runs 500 ms later on its own thread, after the handler has
            // returned.
            Thread {
                try {
                    Thread.sleep(500)
                    VideoHelper.save()
                } catch (e: Exception) {
                    Log.e("ApiServiceImpl", "videoParamSettings background task exception: ${e.message}")
                }
            }.start()
            return ""
        }
        return null
    }

    override fun voipAdvancedSettings(method: String, paramsStr: String): Any? {
        val isLocal = !CloudHelper.isCloudOrCMSEnable()
        if (method == ApiDevent.METHOD_GET) {
            val obj = JSONObject()
            // Under cloud or CMS, video_resolution_1 is left out of GET and account "1" cannot be
            // changed.
            if (isLocal)
                obj.put("video_resolution_1", sys.sip.resolution)
            obj.put("video_resolution_2", sys.sip2.resolution)
            return obj
        } else if (method == ApiDevent.METHOD_POST) {
            if (TextUtils.isEmpty(paramsStr)) {
                return null
            }
            val params = JSON.parseObject(paramsStr)
            requireParams(
                params,
                "selected_account" to ApiParamType.STRING,
                "video_resolution" to ApiParamType.INT
            )

            // selected_account is a string: "1" selects sip1 and "2" selects sip2, and any other
            // value returns null.
            val selectedAccount = params.getString("selected_account")
            val resolution = params.getIntValue("video_resolution")
            if (selectedAccount == "1") {
                if (!isLocal) {
                    return null
                }
                sys.sip.resolution = resolution
            } else if (selectedAccount == "2") {
                sys.sip2.resolution = resolution
            } else {
                return null
            }
            // The resolution is stored with no range check.
            sys.save()

            return ""
        }
        return null
    }

    override fun specialLogoSetting(method: String, paramsStr: String): Any? {
        Log.e("ApiServiceImpl", "specialLogoSetting: $paramsStr")
        if (method == ApiDevent.METHOD_GET) {
            val obj = JSONObject()
            // GET also lists every model name from Model.getAllModel(), so the client can offer a
            // choice.
            obj.put("all_model", Model.getAllModel())
            obj.put("model", sys.special_advanced.model)
            obj.put("logo", sys.special_advanced.logo)
            return obj
        } else if (method == ApiDevent.METHOD_POST) {
            if (TextUtils.isEmpty(paramsStr)) {
                return null
            }
            val params = JSON.parseObject(paramsStr)
            requireParams(
                params,
                "model" to ApiParamType.STRING,
                "logo" to ApiParamType.INT,
            )
            // model and logo are stored as sent; getDevInfo reports the same two fields.
            sys.special_advanced.model = params.getString("model")
            sys.special_advanced.logo = params.getIntValue("logo")
            sys.save()
            return ""
        }
        return null
    }

    /**
     * 重新创建通讯录 HTTP 访问路径的符号链接（指向通讯录文件）。
     */
    internal fun refreshPhonebookHttpLinkForApi() {
        // Constants.isTouch selects the Phonebook paths; otherwise the SysPhonebook paths are
        // used, matching the store the handlers above write.
        val filePath = if (Constants.isTouch) Phonebook.file_path else SysPhonebook.file_path
        val httpDirPath = if (Constants.isTouch) Phonebook.http_path else SysPhonebook.http_path
        val sender = dmsg()
        val params = dxml()
        // The old link is removed before the new one is made; rm -f also succeeds when no link
        // exists, so ln -s runs on the first call too.
        params.setText("/params/cmd", "rm -f $httpDirPath && ln -s $filePath $httpDirPath")
        sender.to("/upgrade/root/cmd", params.toString())
    }

    /**
     * 将上传的文件复制到 /sdcard/http 下；先以 root 方式复制，失败时改用普通复制。
     * @param srcPath 源文件路径
     * @param stagingName 在 /sdcard/http 下的目标文件名
     * @return 成功返回目标绝对路径，失败返回 null
     */
    private fun stageUploadedFileForImport(srcPath: String, stagingName: String): String? {
        // /var is remounted and /sdcard/http is created when missing before the copy.
        utils.remount("/var")
        val dir = java.io.File("/sdcard/http")
        if (!dir.exists()) {
            dir.mkdirs()
        }
        val dstPath = "/sdcard/http/$stagingName"
        // Any earlier staged file is deleted first, so the size check below cannot mistake a stale
        // copy for a fresh one.
        utils.deleteSingleFile(dstPath)
        // The root copy is given 300 ms before the result is checked.
        utils.rootCopyFile(srcPath, dstPath)
        try {
            Thread.sleep(300)
        } catch (e: InterruptedException) {
        }
        // A missing or zero-length target starts the fallback: set the source's permissions, wait
        // 100 ms, then do an ordinary copy.
        if (!java.io.File(dstPath).exists() || java.io.File(dstPath).length() <= 0) {
            utils.setFilePermission(srcPath)
            try {
                Thread.sleep(100)
            } catch (e: InterruptedException) {
            }
            // null is returned only when the fallback copy also reports failure.
            val ok = utils.copyFileTo(srcPath, dstPath)
            if (!ok) return null
        }
        return dstPath
    }
}
