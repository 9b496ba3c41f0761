/*
 * Turns JSON payloads from MQTT messages into device actions and publishes acknowledgements back
 * through the current MqttStrategy. Each override parses its payload with Gson or GsonUtil and
 * updates shared state in MqttConf, CloudManager, RoomSipManager or TempQRCodeManager. It then
 * hands the device-specific part to an abstract hook that a subclass supplies, and many overrides
 * copy the hook's result into an ack entity before publishing it. Region switches and device
 * deletion disconnect and re-init the MQTT connection on a new thread, and upgrades run in a
 * coroutine guarded by isUpdrading. Data sync pulls records over HTTP and applies them in server
 * order. mqttStrategy can be replaced at runtime, and every publish uses the strategy stored in
 * the field at the moment it runs.
 */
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

/**
 * Base for device-specific handlers: it parses payloads and manages shared state, and the abstract
 * hooks below carry out the work on the device. mqttStrategy is an open var so that
 * refreshMqttStrategy can replace it.
 */
abstract class AbstractMqttMsgHandler constructor(
    open var mqttStrategy: MqttStrategy
) : IMqttMsgHandler {
    /**
     * A false result rejects the update: updateDevice then reports code 2004000003 with no entity
     * and returns before any stored config changes.
     */
    abstract fun checkLegalDeviceType(deviceDetailEntity: DeviceDetailEntity): Boolean
    /**
     * The Int passed to the callback becomes the ack status as a string, and the ack is published
     * once for each callback call, so the hook may answer asynchronously.
     */
    abstract fun alarmMasterStation(json: String, callback: (Int) -> Unit)
    /**
     * The callback value is discarded by alarmMasterRemove(json), so nothing is published for a
     * removal.
     */
    abstract fun alarmMasterRemove(json: String, callback: (Int) -> Unit)
    /**
     * Called inside the upgrade coroutine with the merged image path. The ack is published after
     * this returns, so only a callback made before the return reaches the published status.
     */
    abstract fun upgradeDevice(url: String, callback: (Int) -> Unit)
    /**
     * Called with the path of the written ini file. The ack is published inside the callback, so
     * the hook may call back later or from another thread.
     */
    abstract fun frpSetup(url: String, callback: (Int) -> Unit)
    abstract fun updateDevice(entity: DeviceDetailEntity)
    /**
     * Any non-zero code in the result marks the face-recognition ack with status -1.
     */
    abstract fun addUserFace(entity: FaceRecognitionEntity): SyncDeviceResult
    /**
     * Run on the caller's thread right after the reconnect thread starts, so it may overlap with
     * disconnect and init.
     */
    abstract fun deleteDevice(entity: DeviceDetailEntity)
    abstract fun doorStationAck()
    abstract fun searchPanel()
    abstract fun relaySyncMsg(json: String)
    /**
     * updateDevice calls this with code 0 and the entity on success, and with only an error code
     * when the device type is rejected.
     */
    abstract fun reportDeviceInfo(msgId: String, code: Int, cloudDeviceInfo: DeviceDetailEntity? = null)

    /**
     * Uses the runtime class name, so log lines from a subclass carry that subclass's name.
     */
    private val TAG = javaClass.simpleName
    /**
     * True from the moment an upgrade is accepted until its result is published. While it is set,
     * a second upgrade request gets an immediate ack with status "1".
     */
    var isUpdrading = false

    /**
     * Reconnects to another region only when the requested region is non-empty, differs from
     * MqttConf.region and is not "4". In every other case it only sends an ack. Example: stored
     * region 2 and switching_region "3" give MqttConf.region = 3, a save, then a reconnect.
     */
    override fun switchAws(json: String) {
        LogUtil.d(TAG, "mqtt __________SWITCH_AWS____________$json")
        val devMsgEntity = Gson().fromJson(json, MqttDevSwitchRegionEntity::class.java)
        if (TextUtils.isEmpty(devMsgEntity.switching_region) ||
            devMsgEntity.switching_region == MqttConf.region.toString() ||
            devMsgEntity.switching_region == "4"
        ) {
            LogUtil.e(TAG, "设备类型切换")
            // Ack on the result entity's own topic; the connection is left as it is.
            mqttStrategy.prePublish2(
                MqttDevSwitchRegionResultEntity.getTopicName(),
                MqttDevSwitchRegionResultEntity(devMsgEntity.msg_id)
            )
            return
        }
        val switching_region = devMsgEntity.switching_region
        // toInt throws on a non-numeric value, and this happens before save, so the stored config
        // stays unchanged in that case.
        MqttConf.region = switching_region.toInt()
        // Saved before the thread starts, so the new region is already persisted when init runs.
        MqttConf.save()
        // Runs off the calling thread in a fixed order: disconnect, a 200 ms pause, init, and only
        // then the ack, so the ack goes out after the connection is rebuilt.
        Thread {
            mqttStrategy.disconnect()
            try {
                Thread.sleep(200)
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
            LogUtil.e(TAG, "调用了mqtt初始化2")
            mqttStrategy.init()
            // This path acks on a literal topic, while the early return above uses getTopicName().
            mqttStrategy.prePublish2(
                "ixdavo_device_switch_post",
                MqttDevSwitchRegionResultEntity(devMsgEntity.msg_id)
            )
        }.start()
    }

    /**
     * Stores the payload's topic prefix and resets MqttConf. It then reconnects on a new thread
     * and acks with the switch-region result entity, while the abstract deleteDevice hook runs at
     * once on the calling thread.
     */
    override fun deleteDevice(json: String) {
        val deviceDetailEntity = Gson().fromJson(json, DeviceDetailEntity::class.java)
        LogUtil.i(TAG, "mqtt________DEVICE_UPDATE_ACTION_________delete")
        MqttConf.topic_prefix = deviceDetailEntity.topic_prefix
        MqttConf.reset()
        // Same disconnect, 200 ms pause, init and ack order as in switchAws; the ack is published
        // only after init.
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
                MqttDevSwitchRegionResultEntity(deviceDetailEntity.msg_id)
            )
        }.start()
        deleteDevice(deviceDetailEntity)
    }

    /**
     * The ack copies the request's ids, and a null alarmId becomes "". Each callback value is
     * written as the status, so a callback of 0 publishes status "0" on ixdavo_senior_qos_post.
     */
    override fun alarmMasterStation(json: String) {
        val alarmEntity = Gson().fromJson(json, AlarmMasterEntity::class.java)
        val ackEntity = AckMasterAlarmEntity().apply {
            msg_id = alarmEntity.msg_id
            alarmId = alarmEntity.alarmId ?: ""
            version = alarmEntity.version
            this.mac_address = alarmEntity.mac_address
        }
        alarmMasterStation(json) {
            ackEntity.status = it.toString()
            mqttStrategy.publish2("ixdavo_senior_qos_post", ackEntity)
        }
    }

    override fun alarmMasterRemove(json: String) {
        // the removal result is not acknowledged
        alarmMasterRemove(json) {
        }
    }

    /**
     * The ack gets status "1" when an upgrade is already running, when downloadFiles returns null,
     * or when any exception is thrown. Otherwise the status comes from the upgradeDevice hook's
     * callback.
     */
    override fun upgradeDevice(json: String) {
        Log.i(TAG, "upgradeDevice:$json")
        val upgradeEntity = Gson().fromJson(json, UpgradeEntity::class.java)
        val ackEntity = AckUpgradeEntity().apply {
            msg_id = upgradeEntity.msg_id
            upgrade_id = upgradeEntity.upgrade_id
            version = upgradeEntity.version
            this.mac_address = upgradeEntity.mac_address
        }
        if (isUpdrading) {
            ackEntity.status = "1"
            mqttStrategy.publish2("device_upgrade_result", ackEntity)
            return
        }
        // Set on the calling thread before the coroutine is launched, so a request that arrives
        // before the coroutine starts still finds it busy.
        isUpdrading = true
        // Dispatchers.IO suits the blocking download and merge. A GlobalScope coroutine has no
        // owner that would cancel it.
        GlobalScope.launch(Dispatchers.IO) {
            Log.e(TAG, "upgradeEntity.device_type" + upgradeEntity.device_type)
            try {
                // A null result counts as a failed download; a non-null result lists the parts to
                // merge.
                val names = HttpUtil.downloadFiles(upgradeEntity.file_url)
                Log.e(TAG, "下载完所有：$names")
                if (names == null) {
                    ackEntity.status = "1"
                } else {
                    // The parts are joined in the order returned into a single image at the
                    // relative path sdcard/Download/upgrade.img, and that path is given to the
                    // hook.
                    HttpUtil.mergeFiles(names,"sdcard/Download/upgrade.img")
                    Log.e(TAG,"合并结束！")
                    upgradeDevice("sdcard/Download/upgrade.img") {
                        ackEntity.status = it.toString()
                    }
                }
            } catch (e: Exception) {
                ackEntity.status = "1"
                e.printStackTrace()
            }
            // Cleared before publishing on every path, including failures, so the next upgrade
            // request is accepted.
            isUpdrading = false
            mqttStrategy.publish2("device_upgrade_result", ackEntity)
        }
    }

    /**
     * Writes an xfrpc ini from the payload and runs the frpSetup hook on it. If the xfrpc binary
     * is missing, it sends an ack with status "0" and reason "1" instead.
     */
    override fun frpSetup(json: String) {
        Log.i(TAG, "frpSetup:$json")
        val frpEntity = Gson().fromJson(json, FrpEntity::class.java)
        // The proxy section name joins the MAC with the current time in whole seconds. For
        // example, MAC "AA" at 5000 ms gives [web-AA-5], so each setup gets a new section name.
        val string = (
            """[common]
server_addr = ${frpEntity.server_addr}
server_port = ${frpEntity.bind_port}
token = ${frpEntity.token}
[web-${frpEntity.mac_address}-${System.currentTimeMillis() / 1000}]
type = http
local_ip = 127.0.0.1
local_port = 80
custom_domains = ${frpEntity.domain}
http_user = ${frpEntity.access_user}
http_pwd = ${frpEntity.access_pwd}
"""
        )
        val ackFrpEntity = AckFrpEntity().apply {
            version = frpEntity.version
            msg_id = frpEntity.msg_id
            frp_log_id = frpEntity.frp_log_id
            mac_address = frpEntity.mac_address
        }
        // connect_time is in minutes, so the deadline is now + connect_time × 60000 ms; for
        // example, 30 gives now + 1,800,000 ms. The deadline is stored even when setup stops at
        // the binary check.
        MqttConf.connect_timeout = System.currentTimeMillis() + frpEntity.connect_time * 60 * 1000L
        if (!File("/ixdavo/bin/xfrpc").exists()) {
            ackFrpEntity.status = "0"
            ackFrpEntity.reason = "1"
            mqttStrategy.publish2("ixdavo_senior_qos_post", ackFrpEntity)
            return
        }
        // The config is written before the hook runs, and the hook receives only this path.
        HttpUtil.writeSetup(string, "/ixdavo/cfg/frpc.ini")

        frpSetup("/ixdavo/cfg/frpc.ini") {
            ackFrpEntity.status = it.toString()
            mqttStrategy.publish2("ixdavo_senior_qos_post", ackFrpEntity)
        }
    }

    /**
     * Everything runs on a new thread in a fixed order: type check, reports, MqttConf update and
     * save, CloudManager update and save, Retrofit domain, and finally the updateDevice hook.
     */
    override fun updateDevice(json: String) {
        LogUtil.i(TAG, "mqtt_____DEVICE_UPDATE_ACTION_______update")
        val deviceDetailEntity = Gson().fromJson(json, DeviceDetailEntity::class.java)
        Thread {
            if (!checkLegalDeviceType(deviceDetailEntity)) {
                reportDeviceInfo(deviceDetailEntity.msg_id, 2004000003)
                return@Thread
            }
            // Both reports run before the MqttConf fields below are overwritten.
            reportDeviceInfo(deviceDetailEntity.msg_id, 0, deviceDetailEntity)
            reportDeviceIpcToServer(deviceDetailEntity.msg_id)
            // Marks the device as updated and no longer deleted, then copies the HTTP domain,
            // upload URL, secret and key from the payload.
            MqttConf.isDeviceMqttUpdate = 1
            MqttConf.is_deleted = 0
            MqttConf.apiDomain = deviceDetailEntity.api_domain       // http 域名
            MqttConf.fileUploadApiUrl = deviceDetailEntity.file_upload_api_url
            MqttConf.secret = deviceDetailEntity.secret
            MqttConf.encryption_key = deviceDetailEntity.encryption_key

            //t_prefix有变化
            if (deviceDetailEntity.topic_prefix == MqttConf.topic_prefix) {
            } else {
                LogUtil.d(TAG, "重新绑定全球主题")
                MqttConf.topic_prefix = deviceDetailEntity.topic_prefix
            }
            //t_project有变化
            if (deviceDetailEntity.project_topic == MqttConf.project_topic_name) {
            } else {
                LogUtil.d(TAG, "重新绑定项目主题")
                mqttStrategy.unSubscribeProjectTopic()
                //t_project有变化
                MqttConf.project_topic_name = deviceDetailEntity.project_topic
                mqttStrategy.subscribeProjectTopic()
            }
            // Saved once, after both topic checks, so one save covers every field set above.
            MqttConf.save()
            //设备激活信息 保存
            val deviceCloudCfg: DeviceCloudCfg = CloudManager.getInstance().deviceCloudCfg
            deviceCloudCfg.allowedEdit = deviceDetailEntity.allowed_edit
            deviceCloudCfg.project_id = deviceDetailEntity.project_id
            deviceCloudCfg.name = deviceDetailEntity.name
            // A successful update clears any registration error that deviceCreateError stored.
            deviceCloudCfg.cloudRegistrationStatusCode = 0
            deviceCloudCfg.cloudRegistrationStatusMsg = ""
            val autoDeployData: AutoDeployCfg = CloudManager.getInstance().autoDeployData
            autoDeployData.deviceName = deviceDetailEntity.name
            autoDeployData.projectId = deviceDetailEntity.project_id
            //保存到本地
            CloudManager.getInstance().saveAutoDeployData(autoDeployData)
            CloudManager.getInstance().saveDeviceCloudCfg(deviceCloudCfg)

            // Later Retrofit requests tagged with the "cloudUrl" domain are sent to the new api
            // domain.
            RetrofitUrlManager.getInstance().putDomain("cloudUrl", MqttConf.apiDomain)
            LogUtil.d(
                TAG,
                "updateDevice   MqttConf.topic_prefix:" + MqttConf.topic_prefix + "     MqttConf.project_topic_name:" + MqttConf.project_topic_name
            )
            // Called last, so the hook sees every stored config already updated.
            updateDevice(deviceDetailEntity)
        }.start()
    }

    /**
     * No-op by default; updateDevice calls it after the success report.
     */
    open fun reportDeviceIpcToServer(msgId: String) {}

    /**
     * Starts the HTTP sync and calls searchPanel at once, without waiting for the sync to finish.
     */
    override fun syncDevice(json: String) {
        Log.d(TAG, "syncDevice: $json")

        LogUtil.i(TAG, "syncDevice：$json")
        val deviceDetailEntity = Gson().fromJson(json, DeviceSyncEntity::class.java)
        httpSyncDevice(deviceDetailEntity.msg_id, deviceDetailEntity.condition)
        searchPanel()
    }

    /**
     * A code of 0 means success. Any other code stops the data sync, and the code and reason are
     * copied into the ack.
     */
    data class SyncDeviceResult(var code: Int = 0, var reason: String = "")

    abstract fun changeDeviceConfig(deviceConfig: DeviceConfig): SyncDeviceResult
    abstract fun changeUserConfig(users: List<UserConfig>, isFull: Boolean): SyncDeviceResult
    abstract fun changeAccessGroupConfig(accessGroup: List<AccessGroup>): SyncDeviceResult
    abstract fun changeUserRelayByAccessGroup(): SyncDeviceResult
    abstract fun changePhonebook(phonebook: ArrayList<PhonebookItem>): Boolean

    /**
     * Signs the request with the stored secret, the local MAC and a millisecond timestamp; a null
     * condition is sent as "". On success the entries are applied in order and one ack is
     * published.
     */
    private fun httpSyncDevice(msgId: String, condition: String?) {
        LogUtil.d(TAG, "httpSyncDevice: msgId:$msgId    condition:$condition")
        val ackEntity = AckSyncDeviceEntity()
        ackEntity.msg_id = msgId
        val time: Long = System.currentTimeMillis()
        val mac: String = CommonUtils.getLocalMac()
        val timeStr = time.toString()
        val secret: String = MqttConf.secret
        // The sign uses the same timeStr that is sent in the request body.
        val sign = SignUtil.getSign(secret, mac, timeStr)
        val requert = SyncDataRequest(condition ?: "", mac, sign, timeStr)
        httpRequestCoroutine.dataSync(requert, object : ApiResultCallback<List<SyncData>> {
            override fun onSuccess(data: List<SyncData>) {
                val dataSyncStart = System.currentTimeMillis()
                LogUtil.d(TAG, "dataSync onSuccess: $data")
                // Set when a project config is applied. The relay recompute then runs once after
                // the loop instead of once per entry.
                var changeAccessGroup = false
                // a failing entry stops the sync and skips the relay update
                run loop_sync_device_data@{
                    data.forEach {
                        when (it.type) {
                            // A failed device config stops the remaining entries and the relay
                            // recompute, but the phonebook step and the ack still follow.
                            SyncData.TYPE_DEVICE_CONFIG -> {
                                val syncDeviceResult = changeDeviceConfig(it.deviceConfig)
                                if (syncDeviceResult.code != 0) {
                                    ackEntity.status = -1
                                    ackEntity.code = syncDeviceResult.code
                                    ackEntity.reason = syncDeviceResult.reason
                                    return@loop_sync_device_data
                                }
                            }
                            // Room entries are split by action, and actions other than update and
                            // delete are ignored. Updates are applied first, then deletes, then a
                            // save, and each failed step sets its own reason and stops the loop.
                            SyncData.TYPE_ROOM_CONFIG_EDIT,
                            SyncData.TYPE_ROOM_CONFIG_FULL,
                            -> {
                                val updateList = arrayListOf<RoomConfig>()
                                val deleteList = arrayListOf<RoomConfig>()
                                it.roomConfig.forEach { config ->
                                    when (config.action) {
                                        SyncData.ACTION_UPDATE -> {
                                            updateList.add(config)
                                        }
                                        SyncData.ACTION_DELETE -> {
                                            deleteList.add(config)
                                        }
                                    }
                                }
                                if (!RoomSipManager.updateRoomSip(updateList, false)) {
                                    ackEntity.status = -1
                                    ackEntity.code = -1
                                    ackEntity.reason = "room update fail"
                                    return@loop_sync_device_data
                                }
                                if (!RoomSipManager.deleteRoomSip(deleteList, false)) {
                                    ackEntity.status = -1
                                    ackEntity.code = -1
                                    ackEntity.reason = "room delete fail"
                                    return@loop_sync_device_data
                                }
                                if (!RoomSipManager.save()) {
                                    ackEntity.status = -1
                                    ackEntity.code = -1
                                    ackEntity.reason = "room  save fail"
                                    return@loop_sync_device_data
                                }
                                // A non-empty nextId starts another sync with nextId as the
                                // condition. That call makes its own request and publishes its own
                                // ack with the same msgId.
                                if (!TextUtils.isEmpty(it.nextId)) {
                                    httpSyncDevice(msgId, it.nextId)
                                }
                            }
                            SyncData.TYPE_PROJECT_CONFIG_EDIT,
                            SyncData.TYPE_PROJECT_CONFIG_FULL,
                            -> {
                                // A successful access-group change sets the flag that triggers
                                // changeUserRelayByAccessGroup after the loop.
                                val syncDeviceResult = changeAccessGroupConfig(it.projectConfig.accessGroup)
                                if (syncDeviceResult.code != 0) {
                                    ackEntity.status = -1
                                    ackEntity.code = syncDeviceResult.code
                                    ackEntity.reason = syncDeviceResult.reason
                                    return@loop_sync_device_data
                                }
                                changeAccessGroup = true
                            }
                            SyncData.TYPE_USER_CONFIG_EDIT,
                            SyncData.TYPE_USER_CONFIG_FULL,
                            -> {
                                // isFull is true only for TYPE_USER_CONFIG_FULL, so edit payloads
                                // are applied as partial changes.
                                val isFull = it.type == SyncData.TYPE_USER_CONFIG_FULL
                                val syncDeviceResult = changeUserConfig(it.userConfig, isFull)
                                if (syncDeviceResult.code != 0) {
                                    ackEntity.status = -1
                                    ackEntity.code = syncDeviceResult.code
                                    ackEntity.reason = syncDeviceResult.reason
                                    return@loop_sync_device_data
                                }
                            }
                            SyncData.TEMP_QRCODE_CONFIG -> {
                                // return@forEach skips only this entry, and the loop continues
                                // with the next one.
                                if (it.tempQRCodeConfig == null) return@forEach
                               val updateList = arrayListOf<TempQRCodeConfig>()
                                it.tempQRCodeConfig.forEach { codeConfig ->
                                    when (codeConfig.action) {
                                        SyncData.ACTION_UPDATE -> {
                                            updateList.add(codeConfig)
                                        }
                                    }
                                }
                                LogUtil.e(TAG, "it.tempQRCodeConfig: " + it.tempQRCodeConfig)
                                LogUtil.d(
                                    TAG,
                                    "temp_qrcode_config updateList size : " + updateList.size
                                )
                                // When no entry has ACTION_UPDATE, including an empty list, all
                                // temp codes are deleted. Otherwise only the update entries are
                                // passed on, and delete actions are not applied one by one.
                                if (updateList.size == 0) {
                                    TempQRCodeManager.deleteAllTempCodeInfo()
                                } else {
                                    TempQRCodeManager.updateTempCode(updateList)
                                }
                            }
                        }
                    }
                    LogUtil.d(TAG, "dataSync changeAccessGroup $changeAccessGroup ")
                    // Runs only when the loop finished without a failure, because a failure leaves
                    // the labelled run block before this line.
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
                // Runs even after a failed loop. Only device type "1" applies the phonebook, and
                // it is cleared for every type. A failure here overwrites any earlier status, code
                // and reason in the ack.
                if (RoomSipManager.phonebooks.isNotEmpty()) {
                    if (CommonMqttManager.getDeviceType() == "1") {
                        if (!changePhonebook(RoomSipManager.phonebooks)) {
                            ackEntity.status = -1
                            ackEntity.code = 200103001
                            ackEntity.reason = "contact count overage 400"
                        }
                    }
                    RoomSipManager.clearPhonebook()
                }
                val changePhonebookEnd = System.currentTimeMillis()
                LogUtil.d(
                    TAG,
                    "changePhonebook Success end  " + (changePhonebookEnd - changePhonebookStart) + " "
                )
                // One ack per response. When nothing failed, the ack's status keeps its default
                // value.
                mqttStrategy.publish2(
                    "ixdavo_senior_qos_post",
                    ackEntity
                )
            }

            // Both branches set status and code to -1; only the reason text shows whether the
            // exception carried a throwable.
            override fun onError(appException: AppException) {
                Log.d(TAG, "dataSync onError: $appException")
                if (appException.throwable != null) {
                    ackEntity.status = -1
                    ackEntity.code = -1
                    ackEntity.reason = "http request fail"
                } else {
                    ackEntity.status = -1
                    ackEntity.code = -1
                    ackEntity.reason = "http request fail 2"
                }
                mqttStrategy.publish2(
                    "ixdavo_senior_qos_post",
                    ackEntity
                )
            }
        })
    }

    /**
     * Status 0 when RoomSipManager accepts the entry and -1 otherwise; msg_id and bind_id are
     * echoed back.
     */
    override fun addRoomSip(json: String) {
        val entity = GsonUtil.fromJson(json, DeviceRoomSipInfoEntity::class.java)
        val result = if (RoomSipManager.updateRoomSip(entity)) 0 else -1
        val msgId = entity.msg_id
        val bindId = entity.bind_id
        mqttStrategy.publish2(
            "ixdavo_device_room_sip_response",
            AckDeviceRoomSipEntity(status = result, msg_id = msgId, bind_id = bindId)
        )
    }

    /**
     * Same shape as addRoomSip, sent on the delete response topic.
     */
    override fun deleteRoomSip(json: String) {
        val entity = GsonUtil.fromJson(json, DeviceRoomSipInfoEntity::class.java)
        val result = if (RoomSipManager.deleteSipRoomInfo(entity)) 0 else -1
        val msgId = entity.msg_id
        val bindId = entity.bind_id
        mqttStrategy.publish2(
            "ixdavo_device_room_sip_delete_response",
            AckDeviceRoomSipEntity(status = result, msg_id = msgId, bind_id = bindId)
        )
    }

    /**
     * Downloads the face photo, then runs the addUserFace hook. The ack gets status -1 on a
     * download error or a non-zero hook code and keeps its default otherwise.
     */
    override fun faceRecognition(json: String) {
        val entity = GsonUtil.fromJson(json, FaceRecognitionEntity::class.java)
        val ackFaceRecognitionEntity = AckFaceRecognitionEntity(
            entity.id,
            msg_id = entity.msg_id,
            roomName = entity.roomName,
            task_id = entity.task_id
        )
        DownloadUtil.downloadImg(entity.user_id, entity.facePhoto, object : DownloadCallback {
            override fun success(result: DownloadResult) {
                LogUtil.e(TAG, "success savePath " + result.savePath)
                LogUtil.e(TAG, "Thread success savePath " + Thread.currentThread().id)
                LogUtil.e(TAG, "Thread success savePath " + Thread.currentThread().name)
                // The saved path is set on the entity before the hook runs, because the hook
                // receives only the entity.
                entity.addFacePath = result.savePath
                val syncDeviceResult = addUserFace(entity)
                if (syncDeviceResult.code != 0) {
                    ackFaceRecognitionEntity.status = -1
                }
                mqttStrategy.publish2("face_recognition_return", ackFaceRecognitionEntity)
            }

            override fun error(error: DownloadError) {
                LogUtil.e(TAG, "error ${error.message}")
                ackFaceRecognitionEntity.status = -1
                mqttStrategy.publish2("face_recognition_return", ackFaceRecognitionEntity)
            }
        })
    }

    /**
     * Later publishes, including callbacks that are still pending, read the field when they run
     * and so use the new strategy.
     */
    override fun refreshMqttStrategy(strategy: MqttStrategy) {
        mqttStrategy = strategy
    }

    /**
     * Stores the server's registration error locally; the next successful updateDevice resets it
     * to 0 and "".
     */
    override fun deviceCreateError(json: String) {
        val entity = GsonUtil.fromJson(json, DeviceCreateError::class.java)
        val deviceCloudCfg: DeviceCloudCfg = CloudManager.getInstance().deviceCloudCfg
        deviceCloudCfg.cloudRegistrationStatusCode = entity.code
        deviceCloudCfg.cloudRegistrationStatusMsg = entity.msg
        CloudManager.getInstance().saveDeviceCloudCfg(deviceCloudCfg)
    }

    /**
     * Passes the room's enable flags and status to RoomSipManager; no ack is published.
     */
    override fun vasEnableResult(json: String) {
        LogUtil.d(TAG, "vasEnableResult: json:$json")
        LogUtil.d(
            TAG,
            "vasEnableResult Thread: " + Thread.currentThread().name
        )
        LogUtil.d(
            TAG,
            "vasEnableResult Thread: " + Thread.currentThread().id
        )
        val entity = GsonUtil.fromJson(json, VasEnableResultEntity::class.java)
        RoomSipManager.setEnable(
            entity.building_name,
            entity.unit_name,
            entity.room_name,
            entity.app_enable,
            entity.vas_enable,
            entity.vas_status
        )
    }

    /**
     * The payload is not read; the hook runs on every message.
     */
    override fun doorStationSync(json: String) {
        doorStationAck()
    }

    /**
     * Hands the parsed visitor count to TempQRCodeManager; no ack is published.
     */
    override fun syncVisitorNum(json: String) {
        val entity = GsonUtil.fromJson<VisitorNumResultEntity>(json, VisitorNumResultEntity::class.java)
        TempQRCodeManager.updateVisitorNum(entity)
    }

    /**
     * Passes the raw JSON on; parsing is left to the subclass.
     */
    override fun relaySync(json: String) {
        relaySyncMsg(json)
    }

    /**
     * Goes through an open hook that does nothing unless a subclass overrides it.
     */
    override fun deviceIpcUpdate(json: String) {
        processDeviceIpcUpdate(json)
    }
    open fun processDeviceIpcUpdate(json: String) {
    }

}
