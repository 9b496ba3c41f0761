/*
 * Keeps one MQTT connection to a cloud service or a CMS server for the device, picking a backend
 * strategy (AWS or Paho) from MqttConf and exposing publish, connect and close calls that silently
 * do nothing until a strategy exists. A coroutine started by startInitMqttCycle wakes every minute
 * and on the main thread either runs init or reconnects an initialized but disconnected link. init
 * wires the chosen backend manager, the message handler and a message callback that routes each
 * incoming JSON payload to a handler method by its command id. setCloudCallback and
 * setMqttMsgHandler must run before the first init, or it throws. The remaining helpers look up
 * locally stored room SIP and temporary code data and publish reports on fixed topics.
 */
package com.ixdavo.cloud.mqtt

import android.content.Context
import android.text.TextUtils
import android.util.ArrayMap
import android.util.Log

import com.ixdavo.base.utils.LogUtil
import com.ixdavo.cloud.common.BaseDeviceInfo
import com.ixdavo.cloud.common.CloudManager
import com.ixdavo.cloud.entity.MqttConf
import com.ixdavo.cloud.entity.ack.AckAlertEntity
import com.ixdavo.cloud.entity.ack.AckDoorStationEntity
import com.ixdavo.cloud.entity.ack.DoorStation
import com.ixdavo.cloud.entity.ack.PublicVasEnableCheckEntity
import com.ixdavo.cloud.entity.ack.PublicVasUseSuccessEntity
import com.ixdavo.cloud.entity.ack.VisitorInfoEntity
import com.ixdavo.cloud.entity.mqtt.MqttGetEndpointConfig
import com.ixdavo.cloud.listener.MessageArrivedCallback
import com.ixdavo.cloud.mqtt.aws.AwsMqttManager
import com.ixdavo.cloud.mqtt.callback.AbstractMqttMsgHandler
import com.ixdavo.cloud.mqtt.callback.ICloudCallback
import com.ixdavo.cloud.mqtt.paho.PahoMqttManager
import com.ixdavo.cloud.mqtt.strategy.AwsMqttStrategy
import com.ixdavo.cloud.mqtt.strategy.MqttStrategy
import com.ixdavo.cloud.mqtt.strategy.PahoMqttStrategy
import com.ixdavo.cloud.password.TempQRCodeItem
import com.ixdavo.cloud.password.TempQRCodeManager
import com.ixdavo.cloud.sip.RoomSipItem
import com.ixdavo.cloud.sip.RoomSipManager
import com.ixdavo.cloud.utils.download.DownloadCallback
import com.ixdavo.cloud.utils.download.DownloadUtil

import java.util.UUID

import kotlin.jvm.JvmStatic

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import me.jessyan.retrofiturlmanager.RetrofitUrlManager

import org.json.JSONObject

object CommonMqttManager {
    private val TAG = CommonMqttManager::class.java.simpleName
    /**
     * Also read without a check by getDeviceType, getDeviceTag and the cycle, which throw
     * UninitializedPropertyAccessException if it was never set.
     */
    private lateinit var mCloudCallback: ICloudCallback

    /**
     * Null until setCloudCallback; initAction and init throw when called before it.
     */
    val cloudCallback: ICloudCallback?
        get() = if (::mCloudCallback.isInitialized) mCloudCallback else null

    /**
     * The backend managers receive this callback only during init, so a replacement set later
     * reaches them at the next init.
     */
    fun setCloudCallback(callback: ICloudCallback) {
        mCloudCallback = callback
    }

    /**
     * init throws while this is null; the report methods just skip.
     */
    private var mMqttMsgHandler: AbstractMqttMsgHandler? = null
    /**
     * Keys are command ids and values are bound methods of the current handler; all reads and
     * writes lock on the map because the message callback reads it while init or setMqttMsgHandler
     * may rebuild it.
     */
    private val mProcessMap = ArrayMap<String, (String) -> Unit>()//保存各种处理器的映射
    fun setMqttMsgHandler(
        handler: AbstractMqttMsgHandler
    ) {
        // The map is rebuilt before the handler field is replaced, so dispatch already targets the
        // new handler.
        refreshProcessMap(handler)
        // A handler set after init (a second start) answers through the live connection, since
        // init, which hands the strategy on, runs only once.
        mqttStrategy?.let { handler.refreshMqttStrategy(it) }
        mMqttMsgHandler = handler
    }

    /**
     * Clearing first leaves the 27 entries below pointing only at this handler; a command id not
     * listed here is ignored by the message callback.
     */
    private fun refreshProcessMap(mqttMsgHandler: AbstractMqttMsgHandler) {
        synchronized(mProcessMap) {
        mProcessMap.clear()
        mProcessMap.put("SWITCH_AWS", mqttMsgHandler::switchAws)//1
        mProcessMap.put("DEVICE_UPDATE", mqttMsgHandler::updateDevice)//2
        mProcessMap.put("DEVICE_DELETE", mqttMsgHandler::deleteDevice)//3
        mProcessMap.put("DEVICE_SYNC", mqttMsgHandler::syncDevice)//4
        mProcessMap.put("REBOOT_DEVICE", mqttMsgHandler::rebootDevice)//5
        mProcessMap.put("DEVICE_UNLOCK", mqttMsgHandler::unlockDevice)//6
        mProcessMap.put("ROOM_SIP_INFO", mqttMsgHandler::addRoomSip)//7
        mProcessMap.put("ROOM_SIP_DELETE", mqttMsgHandler::deleteRoomSip)//8
        mProcessMap.put("DEVICE_UPGRADE", mqttMsgHandler::upgradeDevice)//9
        mProcessMap.put("FRP_INFO_SEND", mqttMsgHandler::frpSetup)//10
        mProcessMap.put("IC_CARD_SYNC_BATCH", mqttMsgHandler::icCardSyncBatch)//11
        mProcessMap.put("FACE_RECOGNITION", mqttMsgHandler::faceRecognition)//12
        mProcessMap.put("FACE_RECOGNITION_DELETE", mqttMsgHandler::deleteFaceRecognition)//13
        mProcessMap.put("SET_ENDPOINT_CONFIG", mqttMsgHandler::autoDeployReportDeviceInfo)//14
        mProcessMap.put("DEVICE_CREATE_ERROR", mqttMsgHandler::deviceCreateError)//15
        mProcessMap.put("VAS_ENABLE_RESULT", mqttMsgHandler::vasEnableResult)//16
        mProcessMap.put("DOOR_STATION_SYNC", mqttMsgHandler::doorStationSync)//17
        mProcessMap.put("ALARM_STATUS", mqttMsgHandler::alarmStatus)//18
        mProcessMap.put("ALARM_REMOVE", mqttMsgHandler::alarmRemove)//19
        mProcessMap.put("MASTER_STATION_ALARM", mqttMsgHandler::alarmMasterStation)//20
        mProcessMap.put("REMOVE_MASTER_STATION_ALARM", mqttMsgHandler::alarmMasterRemove)//21
        mProcessMap.put("SYSTEM_MSG", mqttMsgHandler::systemMessage)//22
        mProcessMap.put("DEVICE_AUTO_SEARCH", mqttMsgHandler::deviceAutoSearch)//23
        mProcessMap.put("DEVICE_URGENT_DOOR_UPDATE", mqttMsgHandler::deviceUrgentDoorUpdate)//24
        mProcessMap.put("SYNC_VISITOR_NUM", mqttMsgHandler::syncVisitorNum)//25
        mProcessMap.put("RELAY_SYNC", mqttMsgHandler::relaySync)//26
        mProcessMap.put("DEVICE_IPC_UPDATE", mqttMsgHandler::deviceIpcUpdate)//27
        }
    }

    private var mMessageArrivedCallback: MessageArrivedCallback? = null //MQTT消息接收回调
    /**
     * Null until initMqttStrategy or init; while null, isInitSuccess and isConnected return false
     * and publish, connect and close do nothing.
     */
    private var mqttStrategy: MqttStrategy? = null//mqtt策略

    /**
     * Chooses only by cloudNode and ignores CMS mode, which init checks first; any other node
     * value keeps the previous strategy.
     */
    fun initMqttStrategy() {
        if (MqttConf.cloudNode == MqttConf.CLOUD_NODE_USA) {
            mqttStrategy = AwsMqttStrategy()
        } else if (MqttConf.cloudNode == MqttConf.CLOUD_NODE_RUSSIA) {
            mqttStrategy = PahoMqttStrategy()
        }
    }

    /**
     * Suffixes chosen by getDeviceTag and built into the MQTT client id.
     */
    private const val DEVICE_TAG_DS = "DS"
    private const val DEVICE_TAG_IM = "IM"
    private const val DEVICE_TAG_MS = "MS"
    private const val DEVICE_TAG_GS = "GS"
    private const val DEVICE_TAG_VS = "VS"

    /**
     * The single running cycle; a new start or stopInitMqttCycle cancels it.
     */
    private var job: Job? = null

    /**
     * The API domain is registered with RetrofitUrlManager under "cloudUrl" after MqttConf is
     * loaded, since it reads MqttConf.apiDomain; a failure there is only printed.
     */
    fun loadConf() {
        MqttConf.loadConf()
        RoomSipManager.load()
        TempQRCodeManager.load()
        try {
            RetrofitUrlManager.getInstance()
                .putDomain("cloudUrl", MqttConf.apiDomain)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    //固定时间间隔，自动重连云MQTT
    fun startInitMqttCycle(init: Boolean, isForceInit: Boolean = false) {
        // One cycle at a time: a new start replaces the one running.
        job?.cancel()
        // GlobalScope ties the loop to no lifecycle, so only a cancel ends it.
        job = GlobalScope.launch {
            var force = isForceInit
            while (true) {
                // The first attempt comes one minute after the start, not at once.
                delay(60 * 1000L)
                // The field is read each round and handed to initAction and init, which refuse to
                // initialize when that job is no longer active.
                val currentCoroutine = job
                // init and reconnects run on the main thread; the loop waits for them before the
                // next round.
                withContext(Dispatchers.Main) {
                    // Forced only until one init has run; later rounds only reconnect.
                    if (initAction(force, currentCoroutine)) force = false
                }
                // With init true the loop runs one round only; otherwise it repeats each minute
                // until the job in the field is cancelled.
                if (init || !job!!.isActive) break
            }
        }
    }

    private fun initAction(isForceInit: Boolean = false, currentCoroutine: Job?): Boolean {
        val deviceInfo: BaseDeviceInfo = mCloudCallback.getDeviceInfo()
        Log.d(
            TAG,
            "mqttStart: macTmp:" + deviceInfo.deviceMac + "    ipTmp:" + deviceInfo.ip + "   isCloudEnable:" + isEnable() + " isCMSEnable:" + isCMS() + "  CommonMqttManager.isInitSuccess():" + isInitSuccess() + "  forceInit：" + isForceInit + "  currentCoroutine:" + (currentCoroutine?.hashCode() ?: 0) + "  isActive:" + currentCoroutine?.isActive
        )
        if (isCloudOrCMS() && deviceInfo.ip != null && deviceInfo.ip!!.length > 4 && !TextUtils.isEmpty(
                deviceInfo.deviceMac
            ) && deviceInfo.deviceMac != "00:1F:DE:AA:BB:CC" && currentCoroutine != null && currentCoroutine.isActive && (!isInitSuccess() || isForceInit)
        ) {
            LogUtil.d(TAG, "startInitMqttCycle  进入初始化   currentCoroutine:" + currentCoroutine?.hashCode() + "  isActive:" + currentCoroutine?.isActive)
            init(deviceInfo, isForceInit, currentCoroutine)
            return true
        } else {
            // Once initialized, the cloud mode reconnects only when the device reports a usable
            // ping, while CMS mode reconnects without that check.
            if (isEnable() && isInitSuccess()) {
                if (!isConnected()) {
                    val isNetPingUsable = deviceInfo.isNetPingUsable
                    LogUtil.d(
                        TAG,
                        "startInitMqttCycle.isNetPingUsable   :  $isNetPingUsable"
                    )
                    if (isNetPingUsable) {
                        mqttConnect()
                    }
                }
            } else if (isCMS() && isInitSuccess() && !isConnected()) {
                mqttConnect()
            }
        }
        return false
    }

    /**
     * Only stops the periodic attempts; the current connection is left open.
     */
    fun stopInitMqttCycle() {
        LogUtil.d(TAG, "stopInitMqttCycle")
        job?.cancel()
    }

    //更改端点中如果需要暂时切换端点处理中不做数据回调
    fun setMessageArrivedCallbackNull() {
        if (MqttConf.cloudNode == MqttConf.CLOUD_NODE_USA) {
            mMessageArrivedCallback = null
            AwsMqttManager.setMessageArrivedCallback(null)
        } else if (MqttConf.cloudNode == MqttConf.CLOUD_NODE_RUSSIA) {
            mMessageArrivedCallback = null
            PahoMqttManager.setMessageArrivedCallback(null)
        }
    }

    //之前开启了MQTT通信才上报，否则不上报
    @JvmStatic
    fun reportDeviceInfoIfRegistered() {
        // Sends the current time in milliseconds as text and then the IPC report; nothing is sent
        // while the handler is null.
        if (CloudManager.getInstance().isUpdateDeviceInfo) {
            mMqttMsgHandler?.reportDeviceInfo(System.currentTimeMillis().toString(), 0)
            reportDeviceIpcIfRegistered()
        }
    }

    @JvmStatic
    fun reportDeviceIpcIfRegistered() {
        if (CloudManager.getInstance().isUpdateDeviceInfo) {
            mMqttMsgHandler?.reportDeviceIpcToServer(System.currentTimeMillis().toString())
        }
    }

    /**
     * Synchronized so two callers cannot set up backends at the same time. Nothing happens when
     * the job is null or cancelled, or when init already succeeded and this call is not forced.
     */
    @Synchronized
    fun init(
        deviceInfo: BaseDeviceInfo, isForceInit: Boolean = false, currentCoroutine: Job?
    ) {
        Log.d(
            TAG,
            "init: MqttConf.cloudNode isInitSuccess()：" + isInitSuccess() + " forceInit:" + isForceInit + "   currentCoroutine:" + (currentCoroutine?.hashCode()
                ?: 0) + "  isActive:" + currentCoroutine?.isActive
        )
        //初始化
        if (currentCoroutine != null && currentCoroutine.isActive) {
            if (!isInitSuccess() || isForceInit) //只初始化一次
            {
                // Must be stored before clientTd is read below, since clientTd reads this field.
                mDeviceInfo = deviceInfo

                if (mMqttMsgHandler == null) {
                    throw Exception("mCloudCallback or mMqttMsgHandler is null")
                }
                mCloudCallback.getContext()
                //读取配置信息
                MqttConf.setMqttConf()
                // Reads MqttConf after setMqttConf, so the node and env used below are the freshly
                // set ones.
                Log.d(TAG, "init: MqttConf.cloudNode：" + MqttConf.cloudNode + "   env:" + MqttConf.envType)

                // E.g. MAC "X" with device type "2" gives "X_AIM" followed by the current
                // milliseconds, so each init uses a new id; an empty MAC gives "".
                val clientId = clientTd
                // CMS mode is tested before the node, so it uses Paho whatever cloudNode holds.
                if (isCMS()) {
                    mqttStrategy = PahoMqttStrategy()

                    // The handler gets the new strategy and the map is rebuilt before the manager
                    // starts, so replies and dispatch use this backend.
                    mMqttMsgHandler?.refreshMqttStrategy(mqttStrategy!!)

                    mMqttMsgHandler?.let { refreshProcessMap(it) }

                    PahoMqttManager.setCloudCallback(mCloudCallback)
                    // The callback is attached to the manager before its init call.
                    createMessageArrivedCallback()
                    PahoMqttManager.setMessageArrivedCallback(mMessageArrivedCallback)

                    PahoMqttManager.init(mCloudCallback.getContext(), clientId)
                } else if (MqttConf.cloudNode == MqttConf.CLOUD_NODE_USA) {  //美国aws-endpoint数据
                    AwsMqttManager.setCloudCallback(mCloudCallback)
                    mqttStrategy = AwsMqttStrategy()

                    mMqttMsgHandler?.refreshMqttStrategy(mqttStrategy!!)

                    mMqttMsgHandler?.let { refreshProcessMap(it) }

                    createMessageArrivedCallback()
                    AwsMqttManager.setMessageArrivedCallback(mMessageArrivedCallback)

                    AwsMqttManager.init(mCloudCallback.getContext(), clientId)
                } else if (MqttConf.cloudNode == MqttConf.CLOUD_NODE_RUSSIA) {  //俄罗斯aws-endpoint数据
                    mqttStrategy = PahoMqttStrategy()

                    mMqttMsgHandler?.refreshMqttStrategy(mqttStrategy!!)

                    mMqttMsgHandler?.let { refreshProcessMap(it) }

                    PahoMqttManager.setCloudCallback(mCloudCallback)
                    createMessageArrivedCallback()
                    PahoMqttManager.setMessageArrivedCallback(mMessageArrivedCallback)

                    PahoMqttManager.init(mCloudCallback.getContext(), clientId)
                }

                // When device info updates are not on, an enabled auto deploy with a MAC and a
                // non-empty project id instead sends an endpoint config request carrying a random
                // UUID as message id.
                if (CloudManager.getInstance().isUpdateDeviceInfo) {
                    reportDeviceInfoIfRegistered()
                } else {
                    //自动部署上报项目ID
                    val autoDeployData = CloudManager.getInstance().autoDeployData
                    if (autoDeployData.enable == 1) {
                        mDeviceInfo.deviceMac?.let {
                            val projectId = autoDeployData.projectId
                            if (projectId.isNotEmpty()) {
                                val getEndpointEnity =  MqttGetEndpointConfig(
                                    project_no = projectId,
                                    mac_address = it,
                                    msg_id = UUID.randomUUID().toString()
                                )
                                prePublish2(getEndpointEnity.topicName, getEndpointEnity)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * A fresh callback object is built at each init.
     */
    private fun createMessageArrivedCallback() {
        mMessageArrivedCallback = null
        mMessageArrivedCallback = object : MessageArrivedCallback {
            //按命令分发给对应的处理器
            override fun onMessageArrived(topicName: String, jsonStr: String) {
                // Malformed JSON and exceptions thrown by a handler method are caught and printed,
                // so one bad message does not reach the backend's receive path.
                try {
                    val jsonObj = JSONObject(jsonStr)
                    // optString yields "" for a missing field, which matches no key and so
                    // dispatches nothing.
                    jsonObj.optString(CloudMqttCst.COMMAND_ID)?.let {
                        // Only the lookup holds the lock; the handler runs outside it with the raw
                        // JSON text, e.g. a command id "REBOOT_DEVICE" sends the whole payload to
                        // rebootDevice.
                        synchronized(mProcessMap) { mProcessMap[it] }?.invoke(jsonStr)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    @Deprecated("")
    fun setEnable(enable: Boolean) {
        // Writes 1 or 0 and saves it; only disabling closes the connection.
        if (enable) {
            MqttConf.enable = 1
        } else {
            MqttConf.enable = 0
        }
        MqttConf.save()
        if (!enable) {
            mqttStrategy?.close()
        }
    }

    // 0 表示关闭
    fun setRegisterTo(enable: Int, server: String = "") {
        // True only when staying in CMS mode with a different server address; it is computed
        // before MqttConf is overwritten, since it compares against the old values.
        val justChangeCmsIP = enable == MqttConf.REGISTER_CMS && MqttConf.enable == enable && MqttConf.cmsIp != server
        MqttConf.enable = enable
        MqttConf.cmsIp = server
        MqttConf.save()
        if (justChangeCmsIP) {
            // Keeps env and node but forces a disconnect, a cycle restart and a forced init
            // against the new address.
            setDefaultNode(MqttConf.envType, MqttConf.cloudNode, true)
        }

        // Zero closes the connection but leaves the cycle running.
        if (enable == 0) {
            mqttStrategy?.close()
        }
    }

    fun isInitSuccess(): Boolean {
        return mqttStrategy?.isInitSuccess() == true
    }

    fun getDeviceType(): String { //获取设备类型
        return mCloudCallback.getDeviceType()
    }

    /**
     * Types "1" to "5" map to DS, IM, MS, GS and VS; e.g. "4" gives "GS", and any other value
     * falls back to "DS".
     */
    fun getDeviceTag(): String {
        return when (getDeviceType()) {
            "2" -> {
                DEVICE_TAG_IM
            }
            "1" -> {
                DEVICE_TAG_DS
            }
            "3" -> {
                DEVICE_TAG_MS
            }
            "4" -> {
                DEVICE_TAG_GS//gate side
            }
            "5" -> {
                DEVICE_TAG_VS//villa Stations side
            }
            else -> {
                DEVICE_TAG_DS
            }
        }
    }

    /**
     * Set only by init; clientTd and mac throw before the first init.
     */
    private lateinit var mDeviceInfo: BaseDeviceInfo

    fun setDefaultNode(
        envType: Int,//环境
        cloudNode: Int,//云节点
        needDisconnect: Boolean,
    ) {
        Log.d(
            TAG, "setDefaultNode: envType:" + envType + "   cloudNode:" + cloudNode + "  needDisconnect:" + needDisconnect
        )
        // Acts when forced or when env or node differs from MqttConf; otherwise nothing changes.
        if (needDisconnect || MqttConf.envType != envType || MqttConf.cloudNode != cloudNode) {
            stopInitMqttCycle()
            // Runs before cloudNode is overwritten, so the old backend's callback is the one
            // cleared.
            setMessageArrivedCallbackNull()
            mqttStrategy?.close()
            MqttConf.envType = envType
            MqttConf.cloudNode = cloudNode
            MqttConf.reset()
            try {
                RetrofitUrlManager.getInstance()
                    .putDomain("cloudUrl", MqttConf.apiDomain)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Restarts a repeating cycle whose first round, a minute later, forces a new init.
            startInitMqttCycle(false, true)
        }
    }

    //发布MQTT消息
    public fun publish2(topicName: String, message: Any) {
        // Dropped silently while no strategy exists.
        mqttStrategy?.publish2(topicName, message)
    }

    public fun prePublish2(topicName: String, message: Any) {
        // Used by init for the auto deploy request; also dropped silently while no strategy
        // exists.
        mqttStrategy?.prePublish2(topicName, message)
    }

    //发布MQTT消息
    public fun publish(topicName: String, payload: String) {
        mqttStrategy?.publish(topicName, payload)
    }

    //是否已经连接上了
    fun isConnected(): Boolean {
        // False when no strategy has been chosen yet.
        var isConnected: Boolean = false
        mqttStrategy?.let {
            isConnected = it.isConnected()
        }
        return isConnected
    }

    //连接MQTT
    fun mqttConnect() {
        mqttStrategy?.connect()
    }

    val clientTd: String get() {
        var clientTd = ""
        val deviceMac = mDeviceInfo.deviceMac
        if (deviceMac?.isNotEmpty() == true) {
            clientTd = mDeviceInfo.deviceMac + "_A" +  getDeviceTag() + System.currentTimeMillis()
        }
        return clientTd
    }

    /**
     * Returns "" when the stored MAC is null; throws before the first init.
     */
    val mac: String get() {
        val deviceMac = mDeviceInfo.deviceMac
        return deviceMac ?: ""
    }

    /**
     * Unlike getDeviceType, returns null instead of throwing when no callback was set.
     */
    val context: Context?
        get() = cloudCallback?.getContext()

    /**
     * Publishes a check request, then returns the locally stored entry without waiting for a
     * reply; null outside cloud and CMS modes.
     */
    fun findRoomSip(building: Int, unit: Int, room: Int): RoomSipItem? {
        //通知服务器去校验
        if (!isCloudOrCMS()) {
            return null
        }
        sendVasEnableCheck(building, unit, room)
        return RoomSipManager.findRoomSipInfo(building, unit, room)
    }

    /**
     * Only answers in cloud mode; CMS mode returns null.
     */
    fun findTempPinCode(inPutPinCode: String): TempQRCodeItem? {
        if (!isEnable()) {
            return null
        }
        return TempQRCodeManager.findPinCodeInfo(inPutPinCode)
    }

    /**
     * Only answers in cloud mode; CMS mode returns false.
     */
    fun verifyDeliveryPin(pinCode: String): Boolean {
        if (!isEnable()) {
            return false
        }
        return RoomSipManager.verifyDeliveryPin(pinCode)
    }

    /**
     * No mode check, unlike the lookups above.
     */
    fun findTempUserIdByVisitorId(visitorId: String): TempQRCodeItem? {
        return TempQRCodeManager.findUserIdByVisitorId(visitorId)
    }

    fun subNumByTempQrCode(temp: TempQRCodeItem) {
        TempQRCodeManager.subNum(temp)
    }

    fun downloadFaceImg(userId: String, downUrl: String, callback: DownloadCallback) {
        DownloadUtil.downloadImg(userId, downUrl, callback)
    }

    /**
     * Numbers are sent as text, e.g. building 3, unit 1, room 502 become "3", "1" and "502".
     */
    private fun sendVasEnableCheck(building: Int, unit: Int, room: Int) {
        val entity = PublicVasEnableCheckEntity(
            building_name = building.toString(),
            room_name = room.toString(),
            unit_name = unit.toString()
        )
        CommonMqttManager.publish2(
            "ixdavo_vas_enable_check", entity
        )
    }

    /**
     * Sent through publish2, so it is dropped while no strategy exists.
     */
    fun sendVasUseSuccess(building: Int, unit: Int, room: Int) {
        val entity = PublicVasUseSuccessEntity(
            building_name = building.toString(),
            room_name = room.toString(),
            unit_name = unit.toString()
        )
        CommonMqttManager.publish2(
            "ixdavo_vas_use_success", entity
        )
    }

    /**
     * The list is wrapped as is in the entity and published on the door station topic.
     */
    fun doorStationReport(doorList: MutableList<DoorStation>) {
        val doorStationEntity = AckDoorStationEntity(door_station_list = doorList)
        CommonMqttManager.publish2(
            "ixdavo_senior_qos_post", doorStationEntity
        )
    }

    fun alertReport(ackAlertEntity: AckAlertEntity) {
        CommonMqttManager.publish2(
            "ixdavo_alarm_push", ackAlertEntity
        )
    }

    /**
     * Logs the whole entity at error level before publishing.
     */
    fun reportVisitorInfo(visitorInfoEntity: VisitorInfoEntity) {
        Log.e(TAG, "reportVisitorInfo:$visitorInfoEntity")
        CommonMqttManager.publish2(
            "ixdavo_device_visitor_info_post", visitorInfoEntity
        )
    }

    /**
     * Returns building, unit and room in that order; all three stay "" when the account has no
     * match, so the result is never null.
     */
    fun findSipRoomNumByAccount(account: String): Array<String> {
        val result = arrayOf("", "", "")
        val sipNum = RoomSipManager.findSipRoomNumByAccount(account)
        sipNum?.let {
            LogUtil.d(
                TAG,
                "findSipRoomNumByAccount  account : $account  ",
            )
            result[0] = it.buildingName
            result[1] = it.unitName
            result[2] = it.roomName
        }
        LogUtil.d(
            TAG,
            "findSipRoomNumByAccount  result : ${result.joinToString(";")}  ",
        )
        return result
    }

    /**
     * Leaves the cycle running, so its later rounds may connect or initialize again.
     */
    fun mqttClose() {
        mqttStrategy?.close()
    }

    /**
     * The three mode checks read the single enable value, so cloud and CMS modes cannot both be
     * true.
     */
    fun isEnable(): Boolean {
        return MqttConf.enable == MqttConf.REGISTER_CLOUD_SERVICE
    }

    fun isCMS(): Boolean {
        return MqttConf.enable == MqttConf.REGISTER_CMS
    }

    fun isCloudOrCMS(): Boolean {
        return isEnable() || isCMS()
    }

    fun getCMSIp(): String {
        return MqttConf.cmsIp
    }

    /**
     * Same as reportDeviceInfoIfRegistered but without the IPC report.
     */
    @JvmStatic
    fun reportHomeControlToCloud() {
        if (CloudManager.getInstance().isUpdateDeviceInfo) {
            mMqttMsgHandler?.reportDeviceInfo(System.currentTimeMillis().toString(), 0)
        }
    }
}
