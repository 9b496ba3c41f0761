package com.ixdavo.cloud.mqtt.callback

import android.text.TextUtils
import android.util.Log

import com.ixdavo.base.utils.GsonUtil
import com.ixdavo.base.utils.LogUtil
import com.ixdavo.cloud.common.AutoDeployCfg
import com.ixdavo.cloud.common.CloudManager
import com.ixdavo.cloud.common.DeviceCloudCfg
import com.ixdavo.cloud.entity.MqttConf
import com.ixdavo.cloud.entity.ack.AckDeviceRoomSipEntity
import com.ixdavo.cloud.entity.ack.AckFaceRecognitionEntity
import com.ixdavo.cloud.entity.ack.AckFrpEntity
import com.ixdavo.cloud.entity.ack.AckMasterAlarmEntity
import com.ixdavo.cloud.entity.ack.AckSyncDeviceEntity
import com.ixdavo.cloud.entity.ack.AckUpgradeEntity
import com.ixdavo.cloud.entity.mqtt.DeviceCreateError
import com.ixdavo.cloud.entity.mqtt.MqttDevSwitchRegionEntity
import com.ixdavo.cloud.entity.mqtt.MqttDevSwitchRegionResultEntity
import com.ixdavo.cloud.entity.response.AlarmMasterEntity
import com.ixdavo.cloud.entity.response.DeviceDetailEntity
import com.ixdavo.cloud.entity.response.DeviceRoomSipInfoEntity
import com.ixdavo.cloud.entity.response.DeviceSyncEntity
import com.ixdavo.cloud.entity.response.FaceRecognitionEntity
import com.ixdavo.cloud.entity.response.FrpEntity
import com.ixdavo.cloud.entity.response.UpgradeEntity
import com.ixdavo.cloud.entity.response.VasEnableResultEntity
import com.ixdavo.cloud.entity.response.VisitorNumResultEntity
import com.ixdavo.cloud.mqtt.CommonMqttManager
import com.ixdavo.cloud.mqtt.strategy.MqttStrategy
import com.ixdavo.cloud.network.httpRequestCoroutine
import com.ixdavo.cloud.network.base.ApiResultCallback
import com.ixdavo.cloud.network.base.AppException
import com.ixdavo.cloud.network.entity.request.SyncDataRequest
import com.ixdavo.cloud.network.entity.response.AccessGroup
import com.ixdavo.cloud.network.entity.response.DeviceConfig
import com.ixdavo.cloud.network.entity.response.RoomConfig
import com.ixdavo.cloud.network.entity.response.SyncData
import com.ixdavo.cloud.network.entity.response.TempQRCodeConfig
import com.ixdavo.cloud.network.entity.response.UserConfig
import com.ixdavo.cloud.password.TempQRCodeManager
import com.ixdavo.cloud.sip.PhonebookItem
import com.ixdavo.cloud.sip.RoomSipManager
import com.ixdavo.cloud.utils.CommonUtils
import com.ixdavo.cloud.utils.download.DownloadCallback
import com.ixdavo.cloud.utils.download.DownloadError
import com.ixdavo.cloud.utils.download.DownloadResult
import com.ixdavo.cloud.utils.download.DownloadUtil
import com.ixdavo.cloud.utils.http.HttpUtil
import com.ixdavo.cloud.utils.http.SignUtil
import com.google.gson.Gson

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import me.jessyan.retrofiturlmanager.RetrofitUrlManager

abstract class AbstractMqttMsgHandler constructor(
    var mqttStrategy: MqttStrategy
) : IMqttMsgHandler {
    abstract fun checkLegalDeviceType(deviceDetailEntity: DeviceDetailEntity): Boolean
    abstract fun alarmMasterStation(json: String, callback: ((Int) -> Unit)?)
    abstract fun alarmMasterRemove(json: String, callback: ((Int) -> Unit)?)
    abstract fun upgradeDevice(url: String, callback: ((Int) -> Unit)?)
    abstract fun frpSetup(url: String, callback: ((Int) -> Unit)?)
    abstract fun updateDevice(entity: DeviceDetailEntity)
    abstract fun addUserFace(entity: FaceRecognitionEntity): SyncDeviceResult
    abstract fun deleteDevice(entity: DeviceDetailEntity)
    abstract fun doorStationAck()
    abstract fun searchPanel()
    abstract fun relaySyncMsg(json: String)
    abstract fun reportDeviceInfo(msgId: String, code: Int, cloudDeviceInfo: DeviceDetailEntity? = null)

    private val TAG = javaClass.simpleName
    var isUpdrading = false

    override fun switchAws(json: String) {
        LogUtil.d(TAG, "mqtt __________SWITCH_AWS____________$json")
        val devMsgEntity = Gson().fromJson(json, MqttDevSwitchRegionEntity::class.java)
        if (TextUtils.isEmpty(devMsgEntity.getSwitching_region()) ||
            devMsgEntity.getSwitching_region() == MqttConf.region.toString() ||
            devMsgEntity.getSwitching_region() == "4"
        ) {
            LogUtil.e(TAG, "设备类型切换")
            mqttStrategy.prePublish2(
                MqttDevSwitchRegionResultEntity.getTopicName(),
                MqttDevSwitchRegionResultEntity(devMsgEntity.getMsg_id())
            )
            return
        }
        val switching_region = devMsgEntity.getSwitching_region()
        MqttConf.region = switching_region.toInt()
        MqttConf.save()
        Thread {
            mqttStrategy.disconnect()
            try {
                Thread.sleep(200)
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
            LogUtil.e(TAG, "调用了mqtt初始化2")
            mqttStrategy.init()
            mqttStrategy.prePublish2(
                "ixdavo_device_switch_post",
                MqttDevSwitchRegionResultEntity(devMsgEntity.getMsg_id())
            )
        }.start()
    }

    override fun deleteDevice(json: String) {
        val deviceDetailEntity = Gson().fromJson(json, DeviceDetailEntity::class.java)
        LogUtil.i(TAG, "mqtt________DEVICE_UPDATE_ACTION_________delete")
        MqttConf.topic_prefix = deviceDetailEntity.getTopic_prefix()
        MqttConf.reset()
        Thread {
            mqttStrategy.disconnect()
            try {
                Thread.sleep(200)
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
            LogUtil.e(TAG, "调用了mqtt初始化 调用了mqtt初始化3")
            mqttStrategy.init()
            mqttStrategy.prePublish2(
                MqttDevSwitchRegionResultEntity.getTopicName(),
                MqttDevSwitchRegionResultEntity(deviceDetailEntity.getMsg_id())
            )
        }.start()
        deleteDevice(deviceDetailEntity)
    }

    override fun alarmMasterStation(json: String) {
        val alarmEntity = Gson().fromJson(json, AlarmMasterEntity::class.java)
        val ackEntity = AckMasterAlarmEntity().apply {
            msg_id = alarmEntity.getMsg_id()
            alarmId = alarmEntity.getAlarmId() ?: ""
            version = alarmEntity.getVersion()
            this.mac_address = alarmEntity.getMac_address()
        }
        alarmMasterStation(json) {
            ackEntity.setStatus(it)
        }
    }

    override fun alarmMasterRemove(json: String) {
        // the removal result is not acknowledged
        alarmMasterRemove(json) {
        }
    }

    override fun upgradeDevice(json: String) {
        Log.i(TAG, "upgradeDevice:$json")
        val upgradeEntity = Gson().fromJson(json, UpgradeEntity::class.java)
        val ackEntity = AckUpgradeEntity().apply {
            msg_id = upgradeEntity.getMsg_id()
            upgrade_id = upgradeEntity.getUpgrade_id()
            version = upgradeEntity.getVersion()
            this.mac_address = upgradeEntity.getMac_address()
        }
        if (isUpdrading) {
            ackEntity.setStatus("1")
            mqttStrategy.publish2("device_upgrade_result", ackEntity)
            return
        }
        isUpdrading = true
        GlobalScope.launch(Dispatchers.IO) {
            Log.e(TAG, "upgradeEntity.device_type" + upgradeEntity.getDevice_type())
            try {
                val names = HttpUtil.downloadFiles(upgradeEntity.getFile_url())
                Log.e(TAG, "下载完所有：$names")
                if (names == null) {
                    ackEntity.setStatus("1")
                } else {
                    HttpUtil.mergeFiles(names,"sdcard/Download/upgrade.img")
                    Log.e(TAG,"合并结束！")
                    upgradeDevice("sdcard/Download/upgrade.img") {
                        ackEntity.setStatus(it.toString())
                    }
                }
            } catch (e: Exception) {
                ackEntity.setStatus("1")
                e.printStackTrace()
            }
            isUpdrading = false
            mqttStrategy.publish2("device_upgrade_result", ackEntity)
        }
    }

    override fun frpSetup(json: String) {
        Log.i(TAG, "frpSetup:$json")
        val frpEntity = Gson().fromJson(json, FrpEntity::class.java)
        val string = String.format(
            """[common]
server_addr = ${frpEntity.getServer_addr()}
server_port = ${frpEntity.getBind_port()}
token = ${frpEntity.getToken()}
[web-${frpEntity.getMac_address()}-${System.currentTimeMillis() / 1000}]
type = http
local_ip = 127.0.0.1
local_port = 80
custom_domains = ${frpEntity.getDomain()}
http_user = ${frpEntity.getAccess_user()}
http_pwd = ${frpEntity.getAccess_pwd()}
"""
        )
        val ackFrpEntity = AckFrpEntity().apply {
            version = frpEntity.getVersion()
            msg_id = frpEntity.getMsg_id()
            frp_log_id = frpEntity.getFrp_log_id()
            mac_address = frpEntity.getMac_address()
        }
        MqttConf.connect_timeout = System.currentTimeMillis() + frpEntity.getConnect_time() * 60 * 1000L
        if (!File("/ixdavo/bin/xfrpc").exists()) {
            ackFrpEntity.status = "0"
            ackFrpEntity.reason = "1"
            mqttStrategy.publish2("ixdavo_senior_qos_post", ackFrpEntity)
            return
        }
        HttpUtil.writeSetup(string, "/ixdavo/cfg/frpc.ini")

        frpSetup("/ixdavo/cfg/frpc.ini") {
            ackFrpEntity.setStatus(it.toString())
            mqttStrategy.publish2("ixdavo_senior_qos_post", ackFrpEntity)
        }
    }

    override fun updateDevice(json: String) {
        LogUtil.i(TAG, "mqtt_____DEVICE_UPDATE_ACTION_______update")
        val deviceDetailEntity = Gson().fromJson(json, DeviceDetailEntity::class.java)
        Thread {
            if (!checkLegalDeviceType(deviceDetailEntity)) {
                reportDeviceInfo(deviceDetailEntity.getMsg_id(), 2004000003)
                return@Thread
            }
            reportDeviceInfo(deviceDetailEntity.getMsg_id(), 0, deviceDetailEntity)
            reportDeviceIpcToServer(deviceDetailEntity.getMsg_id())
            MqttConf.isDeviceMqttUpdate = 1
            MqttConf.is_deleted = 0
            MqttConf.apiDomain = deviceDetailEntity.getApi_domain()       // http 域名
            MqttConf.fileUploadApiUrl = deviceDetailEntity.getFile_upload_api_url()
            MqttConf.secret = deviceDetailEntity.getSecret()
            MqttConf.encryption_key = deviceDetailEntity.getEncryption_key()

            //t_prefix有变化
            if (deviceDetailEntity.getTopic_prefix() == MqttConf.topic_prefix) {
            } else {
                LogUtil.d(TAG, "重新绑定全球主题")
                MqttConf.topic_prefix = deviceDetailEntity.getTopic_prefix()
            }
            //t_project有变化
            if (deviceDetailEntity.getProject_topic() == MqttConf.project_topic_name) {
            } else {
                LogUtil.d(TAG, "重新绑定项目主题")
                mqttStrategy.unSubscribeProjectTopic()
                //t_project有变化
                MqttConf.project_topic_name = deviceDetailEntity.getProject_topic()
                mqttStrategy.subscribeProjectTopic()
            }
            MqttConf.save()
            //设备激活信息 保存
            val deviceCloudCfg: DeviceCloudCfg = CloudManager.getInstance().getDeviceCloudCfg()
            deviceCloudCfg.setAllowedEdit(deviceDetailEntity.getAllowed_edit())
            deviceCloudCfg.setProject_id(deviceDetailEntity.getProject_id())
            deviceCloudCfg.setName(deviceDetailEntity.getName())
            deviceCloudCfg.setCloudRegistrationStatusCode(0)
            deviceCloudCfg.setCloudRegistrationStatusMsg("")
            val autoDeployData: AutoDeployCfg = CloudManager.getInstance().getAutoDeployData()
            autoDeployData.setDeviceName(deviceDetailEntity.getName())
            autoDeployData.setProjectId(deviceDetailEntity.getProject_id())
            //保存到本地
            CloudManager.getInstance().saveAutoDeployData(autoDeployData)
            CloudManager.getInstance().saveDeviceCloudCfg(deviceCloudCfg)

            RetrofitUrlManager.getInstance().putDomain("cloudUrl", MqttConf.apiDomain)
            LogUtil.d(
                TAG,
                "updateDevice   MqttConf.topic_prefix:" + MqttConf.topic_prefix + "     MqttConf.project_topic_name:" + MqttConf.project_topic_name
            )
            updateDevice(deviceDetailEntity)
        }.start()
    }

    open fun reportDeviceIpcToServer(msgId: String) {}

    override fun syncDevice(json: String) {
        Log.d(TAG, "syncDevice: $json")

        LogUtil.i(TAG, "syncDevice：$json")
        val deviceDetailEntity = Gson().fromJson(json, DeviceSyncEntity::class.java)
        httpSyncDevice(deviceDetailEntity.getMsg_id(), deviceDetailEntity.getCondition())
        searchPanel()
    }

    data class SyncDeviceResult(var code: Int = 0, var reason: String = "")

    abstract fun changeDeviceConfig(deviceConfig: DeviceConfig?): SyncDeviceResult
    abstract fun changeUserConfig(users: List<UserConfig>?, isFull: Boolean): SyncDeviceResult
    abstract fun changeAccessGroupConfig(accessGroup: List<AccessGroup>?): SyncDeviceResult
    abstract fun changeUserRelayByAccessGroup(): SyncDeviceResult
    abstract fun changePhonebook(phonebook: ArrayList<PhonebookItem>): Boolean

    private fun httpSyncDevice(msgId: String, condition: String?) {
        LogUtil.d(TAG, "httpSyncDevice: msgId:$msgId    condition:$condition")
        val ackEntity = AckSyncDeviceEntity()
        ackEntity.setMsg_id(msgId)
        val time: Long = System.currentTimeMillis()
        val mac: String = CommonUtils.getLocalMac()
        val timeStr = time.toString()
        val secret: String = MqttConf.secret
        val sign = SignUtil.getSign(secret, mac, timeStr)
        val requert = SyncDataRequest(condition, mac, sign, timeStr)
        httpRequestCoroutine.dataSync(requert, object : ApiResultCallback<List<SyncData>> {
            override fun onSuccess(data: List<SyncData>) {
                val dataSyncStart = System.currentTimeMillis()
                LogUtil.d(TAG, "dataSync onSuccess: $data")
                var changeAccessGroup = false
                // a failing entry stops the sync and skips the relay update
                run loop_sync_device_data@{
                    data.forEach {
                        when (it.getType()) {
                            SyncData.TYPE_DEVICE_CONFIG -> {
                                val syncDeviceResult = changeDeviceConfig(it.getDeviceConfig())
                                if (syncDeviceResult.code != 0) {
                                    ackEntity.setStatus(-1)
                                    ackEntity.setCode(syncDeviceResult.code)
                                    ackEntity.setReason(syncDeviceResult.reason)
                                    return@loop_sync_device_data
                                }
                            }
                            SyncData.TYPE_ROOM_CONFIG_EDIT,
                            SyncData.TYPE_ROOM_CONFIG_FULL,
                            -> {
                                val updateList = arrayListOf<RoomConfig>()
                                val deleteList = arrayListOf<RoomConfig>()
                                it.getRoomConfig().forEach { config ->
                                    when (config.getAction()) {
                                        SyncData.ACTION_UPDATE -> {
                                            updateList.add(config)
                                        }
                                        SyncData.ACTION_DELETE -> {
                                            deleteList.add(config)
                                        }
                                    }
                                }
                                if (!RoomSipManager.updateRoomSip(updateList, false)) {
                                    ackEntity.setStatus(-1)
                                    ackEntity.setCode(-1)
                                    ackEntity.setReason("room update fail")
                                    return@loop_sync_device_data
                                }
                                if (!RoomSipManager.deleteRoomSip(deleteList, false)) {
                                    ackEntity.setStatus(-1)
                                    ackEntity.setCode(-1)
                                    ackEntity.setReason("room delete fail")
                                    return@loop_sync_device_data
                                }
                                if (!RoomSipManager.save()) {
                                    ackEntity.setStatus(-1)
                                    ackEntity.setCode(-1)
                                    ackEntity.setReason("room  save fail")
                                    return@loop_sync_device_data
                                }
                                if (!TextUtils.isEmpty(it.getNextId())) {
                                    httpSyncDevice(msgId, it.getNextId())
                                }
                            }
                            SyncData.TYPE_PROJECT_CONFIG_EDIT,
                            SyncData.TYPE_PROJECT_CONFIG_FULL,
                            -> {
                                val syncDeviceResult = changeAccessGroupConfig(it.getProjectConfig().getAccessGroup())
                                if (syncDeviceResult.code != 0) {
                                    ackEntity.setStatus(-1)
                                    ackEntity.setCode(syncDeviceResult.code)
                                    ackEntity.setReason(syncDeviceResult.reason)
                                    return@loop_sync_device_data
                                }
                                changeAccessGroup = true
                            }
                            SyncData.TYPE_USER_CONFIG_EDIT,
                            SyncData.TYPE_USER_CONFIG_FULL,
                            -> {
                                val isFull = it.getType() == SyncData.TYPE_USER_CONFIG_FULL
                                val syncDeviceResult = changeUserConfig(it.getUserConfig(), isFull)
                                if (syncDeviceResult.code != 0) {
                                    ackEntity.setStatus(-1)
                                    ackEntity.setCode(syncDeviceResult.code)
                                    ackEntity.setReason(syncDeviceResult.reason)
                                    return@loop_sync_device_data
                                }
                            }
                            SyncData.TEMP_QRCODE_CONFIG -> {
                                if (it.getTempQRCodeConfig() == null) return@forEach
                               val updateList = arrayListOf<TempQRCodeConfig>()
                                it.getTempQRCodeConfig().forEach { codeConfig ->
                                    when (codeConfig.getAction()) {
                                        SyncData.ACTION_UPDATE -> {
                                            updateList.add(codeConfig)
                                        }
                                    }
                                }
                                LogUtil.e(TAG, "it.tempQRCodeConfig: " + it.getTempQRCodeConfig())
                                LogUtil.d(
                                    TAG,
                                    "temp_qrcode_config updateList size : " + updateList.size
                                )
                                if (updateList.size == 0) {
                                    TempQRCodeManager.deleteAllTempCodeInfo()
                                } else {
                                    TempQRCodeManager.updateTempCode(updateList)
                                }
                            }
                        }
                    }
                    LogUtil.d(TAG, "dataSync changeAccessGroup $changeAccessGroup ")
                    if (changeAccessGroup) {
                        changeUserRelayByAccessGroup()
                    }
                }
                val dataSyncEnd = System.currentTimeMillis()
                LogUtil.d(
                    TAG,
                    "dataSync Success end  " + (dataSyncEnd - dataSyncStart) + " "
                )
                val changePhonebookStart = System.currentTimeMillis()
                if (RoomSipManager.getPhonebooks().isNotEmpty()) {
                    if (CommonMqttManager.getDeviceType() == "1") {
                        if (!changePhonebook(RoomSipManager.getPhonebooks())) {
                            ackEntity.setStatus(-1)
                            ackEntity.setCode(200103001)
                            ackEntity.setReason("contact count overage 400")
                        }
                    }
                    RoomSipManager.clearPhonebook()
                }
                val changePhonebookEnd = System.currentTimeMillis()
                LogUtil.d(
                    TAG,
                    "changePhonebook Success end  " + (changePhonebookEnd - changePhonebookStart) + " "
                )
                mqttStrategy.publish2(
                    "ixdavo_senior_qos_post",
                    ackEntity
                )
            }

            override fun onError(appException: AppException) {
                Log.d(TAG, "dataSync onError: $appException")
                if (appException.getThrowable() != null) {
                    ackEntity.setStatus(-1)
                    ackEntity.setCode(-1)
                    ackEntity.setReason("http request fail")
                } else {
                    ackEntity.setStatus(-1)
                    ackEntity.setCode(-1)
                    ackEntity.setReason("http request fail 2")
                }
                mqttStrategy.publish2(
                    "ixdavo_senior_qos_post",
                    ackEntity
                )
            }
        })
    }

    override fun addRoomSip(json: String) {
        val entity = GsonUtil.fromJson(json, DeviceRoomSipInfoEntity::class.java)
        val result = if (RoomSipManager.updateRoomSip(entity)) 0 else -1
        val msgId = entity.getMsg_id()
        val bindId = entity.getBind_id()
        mqttStrategy.publish2(
            "ixdavo_device_room_sip_response",
            AckDeviceRoomSipEntity(result = result, msg_id = msgId, bind_id = bindId)
        )
    }

    override fun deleteRoomSip(json: String) {
        val entity = GsonUtil.fromJson(json, DeviceRoomSipInfoEntity::class.java)
        val result = if (RoomSipManager.deleteSipRoomInfo(entity)) 0 else -1
        val msgId = entity.getMsg_id()
        val bindId = entity.getBind_id()
        mqttStrategy.publish2(
            "ixdavo_device_room_sip_delete_response",
            AckDeviceRoomSipEntity(result = result, msg_id = msgId, bind_id = bindId)
        )
    }

    override fun faceRecognition(json: String) {
        val entity = GsonUtil.fromJson(json, FaceRecognitionEntity::class.java)
        val ackFaceRecognitionEntity = AckFaceRecognitionEntity(
            entity.getId(),
            msg_id = entity.getMsg_id(),
            device_name = entity.getRoomName(),
            task_id = entity.getTask_id()
        )
        DownloadUtil.downloadImg(entity.getUser_id(), entity.getFacePhoto(), object : DownloadCallback {
            override fun success(result: DownloadResult) {
                LogUtil.e(TAG, "success savePath " + result.getSavePath())
                LogUtil.e(TAG, "Thread success savePath " + Thread.currentThread().getId())
                LogUtil.e(TAG, "Thread success savePath " + Thread.currentThread().getName())
                entity.setAddFacePath(result.getSavePath())
                val syncDeviceResult = addUserFace(entity)
                if (syncDeviceResult.code != 0) {
                    ackFaceRecognitionEntity.setStatus(-1)
                }
                mqttStrategy.publish2("face_recognition_return", ackFaceRecognitionEntity)
            }

            override fun error(error: DownloadError) {
                LogUtil.e(TAG, "error ${error.getMessage()}")
                ackFaceRecognitionEntity.setStatus(-1)
                mqttStrategy.publish2("face_recognition_return", ackFaceRecognitionEntity)
            }
        })
    }

    override fun refreshMqttStrategy(strategy: MqttStrategy) {
        mqttStrategy = strategy
    }

    override fun deviceCreateError(json: String) {
        val entity = GsonUtil.fromJson(json, DeviceCreateError::class.java)
        val deviceCloudCfg: DeviceCloudCfg = CloudManager.getInstance().getDeviceCloudCfg()
        deviceCloudCfg.setCloudRegistrationStatusCode(entity.getCode())
        deviceCloudCfg.setCloudRegistrationStatusMsg(entity.getMsg())
        CloudManager.getInstance().saveDeviceCloudCfg(deviceCloudCfg)
    }

    override fun vasEnableResult(json: String) {
        LogUtil.d(TAG, "vasEnableResult: json:$json")
        LogUtil.d(
            TAG,
            "vasEnableResult Thread: " + Thread.currentThread().getName()
        )
        LogUtil.d(
            TAG,
            "vasEnableResult Thread: " + Thread.currentThread().getId()
        )
        val entity = GsonUtil.fromJson(json, VasEnableResultEntity::class.java)
        RoomSipManager.setEnable(
            entity.getBuilding_name(),
            entity.getUnit_name(),
            entity.getRoom_name(),
            entity.getApp_enable(),
            entity.getVas_enable(),
            entity.getVas_status()
        )
    }

    override fun doorStationSync(json: String) {
        doorStationAck()
    }

    override fun syncVisitorNum(json: String) {
        val entity = GsonUtil.fromJson<VisitorNumResultEntity>(json, VisitorNumResultEntity::class.java)
        TempQRCodeManager.updateVisitorNum(entity)
    }

    override fun relaySync(json: String) {
        relaySyncMsg(json)
    }

    override fun deviceIpcUpdate(json: String) {
        processDeviceIpcUpdate(json)
    }
    open fun processDeviceIpcUpdate(json: String) {
    }

}
