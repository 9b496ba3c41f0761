package com.ixdavo.model

import android.text.TextUtils
import android.util.Log
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.ixdavo.api.ApiDevent
import com.ixdavo.api.ApiParamException
import com.ixdavo.api.ApiParamType
import com.ixdavo.api.ApiService
import com.ixdavo.api.requireParams
import com.ixdavo.base.language.LangManager
import com.ixdavo.base.language.LangObj
import com.ixdavo.base.utils.FileUtil
import com.ixdavo.misc.SysPhonebook
import com.ixdavo.misc.VideoHelper
import com.ixdavo.misc.cloud.CloudHelper
import com.ixdavo.misc.contacts.Phonebook
import com.ixdavo.v700.Constants
import com.ixdavo.v700.Model
import com.ixdavo.v700.dmsg
import com.ixdavo.v700.dxml
import com.ixdavo.v700.sys
import com.ixdavo.v700.utils

/**
 * [ApiService] 的实现。
 */
object ApiServiceImpl : ApiService {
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
            val type = params.getString("type")?.lowercase()
            val resourcePath = params.getString("resource_path")
            val id = params.getString("id")
            val name = params.getString("name")

            if (!resourcePath.isNullOrEmpty() && !id.isNullOrEmpty() && !name.isNullOrEmpty()) {
                val srcFile = java.io.File(resourcePath)
                val fileName = srcFile.name
                utils.setFilePermission(resourcePath)
                utils.remount("/var")
                FileUtil.copyFileTo(resourcePath, "/ixdavo/data/lang/$fileName")
                val langObj = LangObj().apply {
                    this.id = id
                    this.name = name
                    this.fileName = fileName
                    this.isDefaultLang = false
                }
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
            if (type != "web" && type != "lcd") {
                throw ApiParamException("Invalid type, expect \"web\" or \"lcd\"")
            }
            val list = params.getJSONArray("list") ?: return ""

            val needSwitchToEnglish = type == "lcd" && sys.isCustomLangCode(sys.language_code)

            val count = list.size
            for (i in 0 until count) {
                val item = list.getJSONObject(i)
                requireParams(item, "id" to ApiParamType.STRING, "name" to ApiParamType.STRING)
                val langObj = LangObj().apply {
                    id = item.getString("id")
                    name = item.getString("name")
                }
                if (type == "lcd") {
                    LangManager.getInstance().removeLcdLang(langObj, sys.langLcdListPath)
                } else {
                    LangManager.getInstance().removeWebLang(langObj, sys.langWebListPath)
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
                if (mainAudio != 0 && mainAudio != 8 && mainAudio != 9) {
                    throw ApiParamException("Invalid rtsp_audio_codec, expect 0, 8 or 9")
                }
                if (subAudio != 0 && subAudio != 8) {
                    throw ApiParamException("Invalid rtsp_2nd_audio_codec, expect 0 or 8")
                }
                sys.rtsp.enable = if (mainEnable == 1 || subEnable == 1) 1 else 0
                sys.rtsp.password = params.getString("rtsp_password")
                sys.rtsp.username = params.getString("rtsp_user")
                sys.save()

                Log.e("ApiServiceImpl", "Model.supportDualStream(): ${Model.supportDualStream()}")
                VideoHelper.rtspConfig.mainEnable = mainEnable
                VideoHelper.rtspConfig.mainAudioEnable = mainAudioEnable
                VideoHelper.rtspConfig.mainAudio = mainAudio
                VideoHelper.rtspConfig.subEnable = subEnable
                VideoHelper.rtspConfig.subAudioEnable = mainAudioEnable
                VideoHelper.rtspConfig.subAudio = subAudio
            }else{
                sys.rtsp.enable = enable
                sys.rtsp.password = params.getString("rtsp_password")
                sys.rtsp.username = params.getString("rtsp_user")
                sys.save()

                Log.e("ApiServiceImpl", "Model.supportDualStream(): ${Model.supportDualStream()}")
                VideoHelper.rtspConfig.mainEnable = mainEnable
            }
            Thread {
                try {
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

            if (resolution !in 1..3) {
                throw ApiParamException("Invalid video_resolution, expect 1, 2 or 3")
            }
            if (frameRate != 25) {
                throw ApiParamException("Invalid video_framerate, expect 25")
            }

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
                
                if (videoResolution2 !in 0..2) {
                    throw ApiParamException("Invalid video_2nd_resolution, expect 0, 1 or 2")
                }
                if (videoFramerate2 != 25) {
                    throw ApiParamException("Invalid video_2nd_framerate, expect 25")
                }
                
                VideoHelper.rtspConfig.subFormat = videoResolution2
                VideoHelper.rtspConfig.subFrameRate = videoFramerate2
            }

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
            sys.save()

            return ""
        }
        return null
    }

    override fun specialLogoSetting(method: String, paramsStr: String): Any? {
        Log.e("ApiServiceImpl", "specialLogoSetting: $paramsStr")
        if (method == ApiDevent.METHOD_GET) {
            val obj = JSONObject()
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
        val filePath = if (Constants.isTouch()) Phonebook.file_path else SysPhonebook.file_path
        val httpDirPath = if (Constants.isTouch()) Phonebook.http_path else SysPhonebook.http_path
        val sender = dmsg()
        val params = dxml()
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
        utils.remount("/var")
        val dir = java.io.File("/sdcard/http")
        if (!dir.exists()) {
            dir.mkdirs()
        }
        val dstPath = "/sdcard/http/$stagingName"
        utils.deleteSingleFile(dstPath)
        utils.rootCopyFile(srcPath, dstPath)
        try {
            Thread.sleep(300)
        } catch (e: InterruptedException) {
        }
        if (!java.io.File(dstPath).exists() || java.io.File(dstPath).length() <= 0) {
            utils.setFilePermission(srcPath)
            try {
                Thread.sleep(100)
            } catch (e: InterruptedException) {
            }
            val ok = utils.copyFileTo(srcPath, dstPath)
            if (!ok) return null
        }
        return dstPath
    }
}
