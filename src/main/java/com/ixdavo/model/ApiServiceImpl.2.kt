package com.ixdavo.model

import android.text.TextUtils
import android.util.Log
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.ixdavo.api.ApiDevent.METHOD_GET
import com.ixdavo.api.ApiDevent.METHOD_POST
import com.ixdavo.api.ApiDevent.PANEL_MODE_LIST
import com.ixdavo.api.ApiDevent.RESOLUTION_LIST
import com.ixdavo.api.ApiDevent.SIP_TRANSPORT_LIST
import com.ixdavo.api.ApiParamException
import com.ixdavo.api.ApiParamType
import com.ixdavo.api.ApiService
import com.ixdavo.api.checkParamTypes
import com.ixdavo.api.requireAnyKey
import com.ixdavo.api.requireParams
import com.ixdavo.cloud.common.AutoDeployCfg
import com.ixdavo.misc.Sound
import com.ixdavo.misc.SysTalk
import com.ixdavo.misc.cloud.CloudHelper
import com.ixdavo.v700.Model
import com.ixdavo.v700.sys
import com.ixdavo.v700.utils

class ApiServiceImpl : ApiService {
	companion object {
		private const val TAG = "ApiServiceImpl"

	}

	override fun devSettings(method: String, paramsStr: String): Any? {
		var result: JSONObject? = null
		if (method == METHOD_GET) {
			result = JSONObject()
			val deviceName = CloudHelper.getAutoDeployData().deviceName
			var tempName = CloudHelper.getDeviceCloudCfg().name
			if (tempName.isEmpty()) {
				tempName = deviceName
			}
			result.put("deviceName", tempName)
			result.put("current_panel_mode", PANEL_MODE_LIST[sys.panel.mode])
			result.put("building", sys.talk.building)
			result.put("unit", sys.talk.unit)
			result.put("floor", sys.talk.floor)
			result.put("apartment", sys.talk.family)
			result.put("device_number", sys.panel.index)
			result.put("no_unit", sys.panel.nUnit == 1)
			result.put("room", sys.talk.floor * 100 + sys.talk.family)
		} else if (method == METHOD_POST) {
			if (!TextUtils.isEmpty(paramsStr)) {
				//检查参数有效性
				val jsonObject = JSON.parseObject(paramsStr)
				val isCloud = CloudHelper.isCloudOrCMSEnable()
				val isEdit = if (CloudHelper.isUpdateDeviceInfo()) {
					CloudHelper.allowedEdit()
				} else {
					true
				}
				if (!isEdit) {
					throw ApiParamException("device settings not editable")
				}
				var deviceName = ""
				if (isCloud) {
					deviceName = jsonObject.getString("deviceName") ?: ""
				}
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
				for ((index, s) in PANEL_MODE_LIST.withIndex()) {
					if (s == panelMode) {
						sys.panel.mode = index
						break
					}
				}
				sys.talk.building = jsonObject.getIntValue("building")
				sys.talk.unit = jsonObject.getIntValue("unit")
				val room = jsonObject.getIntValue("room")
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
					val autoDeployCfg = AutoDeployCfg(
						CloudHelper.getAutoDeployData().enable,
						"", deviceName
					)
					CloudHelper.saveAutoDeployData(autoDeployCfg)
					CloudHelper.reportDeploymentDeviceInfo(autoDeployCfg)
				}
				SysTalk.sendBroadcastWithAction("action_ui_devices_event")
				sys.save()
				return ""
			}
		}
		return result
	}

	override fun sipSettings(method: String, paramsStr: String): Any? {
		var result: JSONObject? = null
		if (method == METHOD_GET) {
			result = JSONObject()
			val sip1Object = JSONObject()
			if (CloudHelper.isCloudOrCMSEnable()) {
				sip1Object.put("message", "isCloudOrCMSEnable")
			} else {
				sip1Object.put("proxy", sys.sip.proxy)
				sip1Object.put("outbound", sys.sip.outbound)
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
				jsonObject.requireAnyKey("sip1", "sip2")

				if (jsonObject.containsKey("sip1") && !CloudHelper.isCloudOrCMSEnable()) {
					jsonObject.requireParams("sip1" to ApiParamType.OBJECT)
					val sip1 = jsonObject.getJSONObject("sip1")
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
					SIP_TRANSPORT_LIST.forEachIndexed { index, s ->
						if (s == transport) {
							sys.sip.ex_transport = index
						}
					}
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
			val lists = if (Model.is907D) {
				RESOLUTION_LIST.filter {
					it != "320x240"
				}
			} else {
				RESOLUTION_LIST.toList()
			}
			result.put("available_resolution", lists)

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
				if (Model.is907D && videoResolution == "320x240"){
					throw ApiParamException("320x240 is not supported on 907")
				}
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
			if (sys.volume.talk == -1) {
				result.put("talk_volume", -1)
			} else {
				result.put("talk_volume", 5 - sys.volume.talk)
			}
			result.put("keypad_volume", sys.volume.keypad)
			result.put("prompt_volume", sys.volume.prompt)
			result.put("alarm_volume", sys.volume.alarm)
			result.put(
				"info",
				"alarm_volume Possible values: >= 1 and <= 6 ,other Possible values: >= 1 and <= 6")
		} else if (method == METHOD_POST) {
			if (!TextUtils.isEmpty(paramsStr)) {
				//检查参数有效性
				val jsonObject = JSON.parseObject(paramsStr)


				jsonObject.checkParamTypes(
					arrayOf(
						"talk_volume" to ApiParamType.INT,
						"keypad_volume" to ApiParamType.INT,
						"prompt_volume" to ApiParamType.INT,
						"alarm_volume" to ApiParamType.INT
					),
					true
				)

				if (jsonObject.containsKey("talk_volume")) {
					val talkVolume = jsonObject.getIntValue("talk_volume")
					if (talkVolume == -1) {
						sys.volume.talk = -1
					} else {
						sys.volume.talk = 5 - talkVolume
					}
					utils.setTalkVolume(sys.volume.talk)
				}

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

				sys.save()
				return ""
			}
		}
		return result
	}

}
