package com.ixdavo.model

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.ixdavo.api.ApiDevent
import com.ixdavo.api.ApiParamType
import com.ixdavo.api.ApiService
import com.ixdavo.api.checkParamTypes
import com.ixdavo.api.requireAnyKey
import com.ixdavo.api.requireParams
import com.ixdavo.misc.SysRFIC
import com.ixdavo.misc.SysRecover
import com.ixdavo.misc.SysSpecial
import com.ixdavo.misc.SysTalk
import com.ixdavo.misc.cloud.CloudHelper
import com.ixdavo.v700.Model
import com.ixdavo.v700.TFCardManager
import com.ixdavo.v700.ThreadUtil
import com.ixdavo.v700.dmsg
import com.ixdavo.v700.dxml
import com.ixdavo.v700.sys
import com.ixdavo.v700.utils
import java.io.File
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * API 服务实现类，实现统一的 API 接口
 */
object ApiServiceImpl : ApiService {

    /** HTTP 开门设置 - get/post */
    override fun httpUnlockSetting(method: String,  paramsStr:String): Any? = when(method){
        ApiDevent.METHOD_GET -> {
            JSONObject()
        }
        ApiDevent.METHOD_POST -> {
            var result: String? = null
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
                    if (pwd_type.equals("system")) {
                        if (oldPassword == sys.admin.passwd && newPassword.isNotEmpty() && newPassword.length <= 8) {
                            sys.admin.passwd = newPassword
                            sys.save()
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
        android.util.Log.e("ApiServiceImpl", "backupSettings  method: $method" + "paramsStr: $paramsStr")

        when(method){
            ApiDevent.METHOD_GET -> {
                val results = JSONObject()
                results["resource_uri"] = "/data/${utils.backupName}"
                results["basic"] = SysSpecial.backup.basic
                results["time"] = SysSpecial.backup.time
                results["password"] = SysSpecial.backup.password
                results["device"] = SysSpecial.backup.device
                results["network"] = SysSpecial.backup.network
                results["sip"] = SysSpecial.backup.sip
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
                if (paramsStr.isNotEmpty()) {
                    val params = JSON.parseObject(paramsStr)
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
                    val targetTfCard = params.getIntValue("tfcard") == 1
                    var restorePath = params.getString("resource_path")

                    TFCardManager.setWebBackupTarget(targetTfCard)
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
                    SysSpecial.backup.isCloud = CloudHelper.registerTo
                    when (action) {
                        0 -> { // 备份
                            // 延迟300ms后再制作备份文件
                            val changBackupTask = ScheduledThreadPoolExecutor(1)
                            changBackupTask.schedule(Runnable {
                                SysSpecial.save(false)
                                utils.zipGZFile()
                                if (TFCardManager.isWebBackupToTfCard()) {
                                    TFCardManager.copyBackupToTfCard("/sdcard/http/" + utils.backupName)
                                }
                            }, 300, TimeUnit.MILLISECONDS)
                        }
                        1 -> { // 还原
                            params.requireParams("resource_path" to ApiParamType.STRING)
                            params.checkParamTypes(
                                "cur_slice" to ApiParamType.INT,
                                "all_slice" to ApiParamType.INT
                            )
                            var cur_slice = 1
                            var all_slice = 1
                            if (params.containsKey("cur_slice")) {
                                cur_slice = params.getIntValue("cur_slice")
                            }
                            if (params.containsKey("all_slice")) {
                                all_slice = params.getIntValue("all_slice")
                            }
                            TFCardManager.setWebRestoreTarget(params.getIntValue("tfcard") == 1)
                            if (TFCardManager.isWebRestoreFromTfCard()) {
                                // 分片未全部收到时直接返回
                                if (cur_slice != all_slice) {
                                    return ""
                                }
                                // 从TF卡拷贝备份文件
                                if (!TFCardManager.isTFCardInserted()) {
                                    result = JSONObject().apply { put("result", -2) }
                                    return result
                                }
                                restorePath = TFCardManager.copyBackupFromTfCard("/sdcard/http/backup.dbk")
                                if (restorePath.isNullOrEmpty()) {
                                    result = JSONObject().apply { put("result", -3) }
                                    return result
                                }
                            }
                            if (!restorePath.isNullOrEmpty() && cur_slice == all_slice) {
                                SysRecover.preferExternalBackupFlags = true
                                // 文件位于 /var/ 下时，先拷贝到临时文件再解压
                                ThreadUtil.mFixedThreadPool.execute {
                                    var unzipPath = restorePath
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
                                }
                            }
                        }
                    }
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
                    put("result", UpgradeUtil.chkResult)
                }
            }
            ApiDevent.METHOD_POST -> {
                if (paramsStr.isNotEmpty()) {
                    val params = JSON.parseObject(paramsStr)
                    params.requireAnyKey("resource_path", "file")
                    params.checkParamTypes(
                        "resource_path" to ApiParamType.STRING,
                        "file" to ApiParamType.STRING
                    )
                    var filePath = params.getString("resource_path")
                    if (filePath == null) {
                        filePath = params.getString("file")
                    }
                    if (!filePath.isNullOrEmpty()) {
                        utils.reNameFile(filePath, "/sdcard/http/blob.img")
                        val changBackupTask = ScheduledThreadPoolExecutor(1)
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
                    }
                    result = ""
                } else {
                    result = null
                }
            }
        }
        return result
    }
}
