/*
 * Wraps the cloud intercom layer behind one singleton: it starts MQTT with a node-specific
 * strategy, switches the device between registration targets and reports deployment, alert,
 * QR-code and PIN events. It also maps room ids to SIP call targets and writes cloud SIP
 * credentials into the system config. Most calls pass straight to CommonMqttManager, CloudManager
 * or MqttConf. The shared state is MqttConf, the stored auto-deploy and device-cloud config, and
 * the global `sys` settings, which several methods change and then persist with sys.save() or a
 * reboot. mqttStart is expected to run before any publishing, since it installs the callback and
 * message handler.
 */
package com.ixdavo.misc.cloud

import android.text.TextUtils
import android.util.Log

import com.ixdavo.base.utils.LogUtil
import com.ixdavo.cloud.common.AutoDeployCfg
import com.ixdavo.cloud.common.CloudErrorCode
import com.ixdavo.cloud.common.CloudManager
import com.ixdavo.cloud.common.DeviceCloudCfg
import com.ixdavo.cloud.configuration.CloudCfg
import com.ixdavo.cloud.entity.MqttConf
import com.ixdavo.cloud.entity.ack.AckAlertEntity
import com.ixdavo.cloud.entity.ack.PublishDevicePinCodeEntity
import com.ixdavo.cloud.entity.ack.PublishDeviceQrcodeEntity
import com.ixdavo.cloud.entity.mqtt.MqttDevSwitchRegionResultEntity
import com.ixdavo.cloud.entity.mqtt.MqttGetEndpointConfig
import com.ixdavo.cloud.mqtt.CommonMqttManager
import com.ixdavo.cloud.mqtt.strategy.AwsMqttStrategy
import com.ixdavo.cloud.mqtt.strategy.PahoMqttStrategy
import com.ixdavo.cloud.utils.CommonUtils
import com.ixdavo.cloud.utils.download.DownloadCallback
import com.ixdavo.cloud.utils.download.DownloadError
import com.ixdavo.cloud.utils.download.DownloadResult
import com.ixdavo.misc.SysTalk
import com.ixdavo.model.accessGroup.AccessGroupHelper
import com.ixdavo.model.network.NetworkInfoManager
import com.ixdavo.v700.Constants
import com.ixdavo.v700.LogUtils
import com.ixdavo.v700.Model
import com.ixdavo.v700.sys
import com.ixdavo.v700.utils

import java.util.UUID

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object CloudHelper {
    const val VERSION_TAG1 = "SIPV"
    const val VERSION_TAG2 = ".SIP.V"

    val TAG: String = javaClass.simpleName

    /**
     * The configuration is loaded and CloudManager is initialised before MqttConf.cloudNode is
     * read. The node then picks the MQTT strategy: the USA node gets AWS and the Russia node gets
     * Paho. For any other node no handler is set here before the init cycle starts.
     */
    fun mqttStart() {
        CommonMqttManager.loadConf()
        CommonMqttManager.setCloudCallback(CloudCallback)
        LogUtils.d(TAG, "mqttStart MAC : " + CommonUtils.getLocalMac())
        CloudManager.getInstance().initCfg()
        if (MqttConf.cloudNode == MqttConf.CLOUD_NODE_USA) {
            CommonMqttManager.setMqttMsgHandler(MqttMsgHandler(AwsMqttStrategy()))
        } else if (MqttConf.cloudNode == MqttConf.CLOUD_NODE_RUSSIA) {
            CommonMqttManager.setMqttMsgHandler(MqttMsgHandler(PahoMqttStrategy()))
        }
        CommonMqttManager.startInitMqttCycle(false)
    }

    fun isCloudEnable(): Boolean {
        return CommonMqttManager.isEnable()
    }

    fun isCMSEnable(): Boolean {
        return CommonMqttManager.isCMS()
    }

    fun isCloudOrCMSEnable(): Boolean {
        return CommonMqttManager.isCloudOrCMS()
    }

    fun getCMSIp(): String {
        return CommonMqttManager.getCMSIp()
    }

    fun getRegisterTo(): Int {
        return MqttConf.enable
    }

    /**
     * Changing the registration target is destructive. The new target is stored, local data is
     * reset, and cloud config and access groups are cleared. A non-empty siteId is then saved as
     * an enabled auto-deploy project, and the device reboots. Saving happens before the reboot so
     * the new values survive it. If the option is unchanged, only CMS re-applies the server, so
     * its address can still be updated without a reboot.
     */
    fun setServer(option: Int, server: String, siteId: String = "") {
        val cloudEnable = getRegisterTo()
        if (cloudEnable != option) {
            setRegisterTo(option, server)
            utils.reset(false)
            resetCloudCfg()
            if (!TextUtils.isEmpty(siteId)) {
                saveAutoDeployData(AutoDeployCfg(1, siteId, ""))
            }
            utils.reboot()
        } else {
            if (option == MqttConf.REGISTER_CMS) {
                setRegisterTo(option, server)
            }
        }
    }


    /**
     * 重置云对讲的配置数据
     */
    fun resetCloudCfg() {
        // Device cloud data is cleared together with every access group, so no group from the
        // previous registration target survives the switch.
        CloudManager.getInstance().restDeviceDataBySwitchModel()
        AccessGroupHelper.deleteAllAccessGroup()
    }

    fun setRegister() {
        CommonMqttManager.setRegisterTo(MqttConf.REGISTER_CLOUD_SERVICE, "")
    }

    private fun setRegisterTo(registerTo: Int, server: String) {
        CommonMqttManager.setRegisterTo(registerTo, server)
    }


    /**
     * Writes the CMS flag as 1 or 0 together with the server and password, then persists all of
     * `sys` in one save.
     */
    private fun openCMS(enable: Boolean, server: String, passwd: String) {
        sys.talk.cms_enable = if (enable) 1 else 0
        sys.talk.server = server
        sys.talk.passwd = passwd
        sys.save()
    }

    fun getRegion(): Int {
        return MqttConf.region
    }

    /**
     * Mqtt是否已经连接
     */
    fun mqttIsConnected(): Boolean {
        // Both checks must pass: MQTT has to be initialised and currently connected.
        return CommonMqttManager.isInitSuccess() && CommonMqttManager.isConnected()
    }

    /**
     * 获取云对讲的注册状态，true：注册成功， false：注册失败
     * @return 注册状态
     */
    fun getCloudRegisterStatus(): Boolean {
        return CloudManager.getInstance().isUpdateDeviceInfo
    }

    /**
     * 当状态失败时，获取失败信息的 code
     * @return 注册状态失败的 code
     */
    fun getCloudRegisterErrorCode(): String {
        // The numeric registration status code from the device cloud config is returned as text
        // for display or comparison.
        return CloudManager.getInstance().deviceCloudCfg
            .cloudRegistrationStatusCode.toString()
    }

    fun setDefaultNode(envType: Int, cloudNode: Int, needDisconnect: Boolean) {
        CommonMqttManager.setDefaultNode(envType, cloudNode, needDisconnect)
    }
    fun envType():Int{
        return MqttConf.envType
    }
    fun cloudNode():Int{
        return MqttConf.cloudNode
    }

    /**
     *
     * @param userId 用户id
     * @param userType 用户类型
     * @param uuid  二维码的uuid
     */
    fun publishQrcode(userId: String,userType : String,uuid: String) {
        LogUtils.i(TAG, "publishQrcode user_id:$userId uuid:$uuid user_type:$userType")
        // The QR-code event goes out on the fixed device QR-code topic, carrying the user id, the
        // user type and the code uuid.
        CommonMqttManager.publish2("ixdavo_device_qrcode_post", PublishDeviceQrcodeEntity(user_id = userId, uuid = uuid, user_type = userType))
    }

    /**
     * alert上报
     * @param sensor 告警类型
     * @param alarmName 告警类型的名称
     */
    fun alertReport(sensor: Int, alarmName : String, uuid : String) {
        // msg_id is Unix time in seconds; for example, 1700000000123 ms becomes "1700000000". The
        // sensor value fills both alarm_type and alarm_sensor, and sys.id() fills both device_id
        // and alarm_device_num.
        val ack = AckAlertEntity(
            uuid = uuid,
            msg_id = (System.currentTimeMillis() / 1000).toString(),
            device_id = sys.id().toString(),
            alarm_type = sensor.toString(),
            alarm_device = alarmName,
            alarm_device_num = sys.id().toString(),
            alarm_sensor = sensor.toString()
        )
        LogUtil.d(TAG, "alertReport:$ack")
        CommonMqttManager.alertReport(ack)
    }

    /**
     * 将 id 切割为 楼栋、单元、房间
     * @param id
     * @return
     */
    fun findRoomSip(id: String): List<String>? {
        try {
            // The id packs building, unit and room as decimal digits. For example, 1020304 gives
            // building 1020304/1000000 = 1, unit (1020304 % 1000000)/10000 = 2 and room 1020304 %
            // 10000 = 304. A non-numeric id, or one beyond Int range, throws here and ends in the
            // catch, which returns null.
            val ids = id.toInt()
            val l_building = ids / 1000000
            val l_unit = ids % 1000000 / 10000
            val l_room = ids % 10000
            LogUtils.i(
                TAG,
                "findRoomSip id:$id build:$l_building unit:$l_unit room:$l_room  "
            )
            val roomSip = CommonMqttManager.findRoomSip(l_building, l_unit, l_room)
            LogUtils.i(SysTalk.TAG, "roomSip:$roomSip")
            if (roomSip != null) {
                // The result is a five-slot list. Slot 0 is the app SIP URI, the following slots
                // take phone URIs, and the last slot starts as "1" when cloud SIP is active for
                // this room. SIP state must be 1 and the room must have SIP enabled for this
                // branch to run.
                if (Constants.getSipState() == 1 && roomSip.sipEnable()) {
                    //["", "", "", "", "1"]
                    val sipNum = arrayListOf<String>("", "", "", "", "1")
                    //首先判断 app 是否开启？
                    if (roomSip.appEnable() && roomSip.needCallApp()) {
                        //把域名需要的域名名字补齐
                        var domain=roomSip.sipDomain
                        // An empty room domain falls back to the host part of sys.sip.realm.
                        // setCloudSipAccount stores that realm as "domain:5060", so the part
                        // before ':' is the domain.
                        if(domain.isEmpty()){
                            val split = sys.sip.realm.split(":")
                            domain= if(split.isEmpty()){
                                ""
                            }else{
                                split[0]
                            }
                        }
                        sipNum[0] = "sip:${roomSip.sipAccount}@${domain}"
                    }
                    if (roomSip.vasEnable() && roomSip.vasStatus() && roomSip.needCallPhone()) { //增值服务开启，并且可用
                        // The phone at index i goes into slot i+1, and empty numbers leave their
                        // slot as "". Each URI uses the same domain fallback as the app URI.
                        roomSip.tels.forEachIndexed { index, tel ->
                            if(tel.isNotEmpty()){
                                var domain=roomSip.sipDomain
                                if(domain.isEmpty()){
                                    val split = sys.sip.realm.split(":")
                                    domain= if(split.isEmpty()){
                                        ""
                                    }else{
                                        split[0]
                                    }
                                }
                                sipNum[index+1] = "sip:${tel}@${domain}"
                            }
                        }
                    }
                    LogUtils.i(TAG, "findRoomSip id:$sipNum")

                    return sipNum
                } else if (!roomSip.isLocalCall()) {
                    val sipNum = arrayListOf<String>("", "", "", "", "0")
                    return sipNum
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return null
    }

    /**
     * 获取自动部署数据
     */
    fun getAutoDeployData(): AutoDeployCfg {
        return CloudManager.getInstance().autoDeployData
    }

    fun getDeviceCloudCfg(): DeviceCloudCfg? {
        return CloudManager.getInstance().deviceCloudCfg
    }

    fun saveAutoDeployData(data: AutoDeployCfg) {
        CloudManager.getInstance().saveAutoDeployData(data)
    }

    /**
     * 上传节点请求
     * 1、是否开启自动部署功能？需要判断工程ID是否合法；
     * 2、申请节点信息
     * 3、request_id:每次都是随机生成
     */
    fun reportDeploymentDeviceInfo(autoDeployCfg: AutoDeployCfg) {
        // This does nothing unless cloud or CMS registration is enabled.
        if(!isCloudOrCMSEnable()){
            return
        }
        // On a registered device, an empty project id is taken from the stored auto-deploy data.
        // The project is then enabled when that id passes isProjectIdLegal.
        if (isUpdateDeviceInfo()) {//已经注册
            if(autoDeployCfg.projectId.isEmpty()) {
                autoDeployCfg.projectId =  getAutoDeployData().projectId
            }
            if(autoDeployCfg.enable!= 1 && isProjectIdLegal(autoDeployCfg.projectId)){//已经注册成功，并且工程号ID合法
                autoDeployCfg.enable = 1
            }
        }
        // The config is saved before branching, so getAutoDeployData below reads back this merged
        // project id. Any enable value other than 1 stops after this save.
        saveAutoDeployData(autoDeployCfg)
        when (autoDeployCfg.enable) {
            1 -> {
                if (autoDeployCfg.isValidProject()) {
                    // Region 0 means no node has been assigned yet. The device asks for an
                    // endpoint using its MAC, the stored project id and a fresh random msg_id.
                    if (MqttConf.region == 0) {//在Mqtt还经没有进行节点连接的时候进行 工程注册
                        val sn = utils.getLocalMac()
                        val projectId: String = getAutoDeployData().projectId
                        val request_id = UUID.randomUUID().toString()
                        val connectData = MqttGetEndpointConfig(
                            mac_address = sn,
                            project_no = projectId,
                            msg_id = request_id
                        )
                        CommonMqttManager.prePublish2(connectData.topicName, connectData)
                    } else {//已经与服务器连接，判断一下该工程ID是否需要连接对应的节点服务器
                        Log.d(
                            TAG,
                            "reportDeploymentDeviceInfo: autoDeployCfg.isDifferProjectId:${autoDeployCfg.isDifferProjectId}"
                        )
                        // The project id differs from the connected one, so MQTT is torn down in
                        // order. The init cycle is stopped, the message callback is cleared, the
                        // connection is closed and MqttConf is reset. A new cycle is started
                        // before the endpoint request is queued with prePublish2.
                        if (autoDeployCfg.isDifferProjectId) {//原来的工程ID不符，需要重新启动
                            CommonMqttManager.stopInitMqttCycle()
                            CommonMqttManager.setMessageArrivedCallbackNull()
                            CommonMqttManager.mqttClose()
                            MqttConf.reset()
                            val sn = utils.getLocalMac()
                            CommonMqttManager.startInitMqttCycle(
                                true, true
                            )
                            val projectId: String = getAutoDeployData().projectId
                            val request_id = UUID.randomUUID().toString()
                            val connectData = MqttGetEndpointConfig(
                                mac_address = sn,
                                project_no = projectId,
                                msg_id = request_id
                            )
                            CommonMqttManager.prePublish2(connectData.topicName, connectData)
                        } else {//上报设备信息
                            // Same project on an already assigned node: the device info report is
                            // built off the caller's thread, on the Default dispatcher, and queued
                            // on the device switch topic.
                            CoroutineScope(Dispatchers.Default).launch {
                                val result = MqttDevSwitchRegionResultEntity(UUID.randomUUID().toString())
                                result.type = CommonMqttManager.getDeviceType()
                                LogUtil.i(
                                    TAG,
                                    "autoDeployReportDeviceInfo AutoDeployData: projectId:${autoDeployCfg.projectId}  deviceName:${autoDeployCfg.deviceName}    enable:${autoDeployCfg.enable}    mqttDevSwitchRegionResultEntity.type:${result.type}"
                                )
                                result.project_no = CloudCfg.INSTANCE.autoDeployCfg.projectId
                                // An empty deployment device name falls back to the model name.
                                var deviceName = CloudCfg.INSTANCE.autoDeployCfg.deviceName
                                if (deviceName.isNullOrEmpty()) {
                                    deviceName = sys.special_advanced.model
                                }
                                result.name = deviceName
                                val netInfo = NetworkInfoManager.getNetworkInfo()
                                // net_type is 1 when the network uses DHCP (mDhcp == 1) and 2 for
                                // any other value, meaning a manual configuration.
                                var netType = 1
                                if (netInfo.mDhcp != 1) {
                                    netType = 2
                                }
                                val mIp = netInfo.mIp
                                val mMask = netInfo.mMask
                                val mGateway = netInfo.mGateway
                                val mDns = netInfo.mDns   // net_type: 1 自动获取  2 手动配置
                                result.net_type = "$netType"
                                result.ip = mIp
                                result.subnet_mask = mMask
                                result.gateway = mGateway
                                result.dns = mDns
                                // Location fields depend on the device type string. Type "1" sends
                                // building, unit and panel index. Type "5" also sends room =
                                // floor*100 + family, so floor 3 with family 2 gives "302". Type
                                // "4" sends only the panel index, and other types send no
                                // location.
                                when (result.type) {
                                    "1" -> {
                                        result.building_name = sys.talk.building.toString()
                                        result.unit_name = sys.talk.unit.toString()
                                        result.main_auxiliary = sys.panel.index.toString()
                                    }

                                    "5" -> {
                                        result.building_name = sys.talk.building.toString()
                                        result.unit_name = sys.talk.unit.toString()
                                        result.room_name = (sys.talk.floor * 100 + sys.talk.family).toString()
                                        result.main_auxiliary = sys.panel.index.toString()
                                    }

                                    "4" -> {
                                        result.main_auxiliary = sys.panel.index.toString()
                                    }

                                    else -> {

                                    }
                                }
                                CommonMqttManager.prePublish2("ixdavo_device_switch_post", result)
                            }
                        }
                    }
                } else {//无效工程
                    // For an invalid project, the status code becomes 0 when no project id is set,
                    // otherwise PROJECT_NOT_EXIST. The message is the same in both cases. The
                    // status is saved, and then MQTT is reset and restarted the same way as for a
                    // project change.
                    val deviceCloudCfg = CloudManager.getInstance().deviceCloudCfg
                    val projectId = CloudCfg.INSTANCE.autoDeployCfg.projectId
                    if (projectId.isNullOrEmpty()) {
                        deviceCloudCfg.cloudRegistrationStatusCode = 0
                    } else {
                        deviceCloudCfg.cloudRegistrationStatusCode = CloudErrorCode.PROJECT_NOT_EXIST
                    }
                    deviceCloudCfg.cloudRegistrationStatusMsg = "Project does not exist"
                    CloudManager.getInstance().saveDeviceCloudCfg(deviceCloudCfg)
                    CommonMqttManager.stopInitMqttCycle()
                    CommonMqttManager.mqttClose()
                    MqttConf.reset()
                    CommonMqttManager.startInitMqttCycle(true, true)
                }
            }

            else -> {}
        }
    }

    /**
     * 下载人脸图片
     */
    fun downloadFaceImg(userId: String, downUrl: String, callback: DownloadCallback) {
        CommonMqttManager.downloadFaceImg(userId, downUrl, callback)
    }

    /**
     * 异步下载人像
     */
    suspend fun downloadFaceImgInCoroutine(userId: String, downUrl: String): DownloadResult {
        // The coroutine suspends until the download callback fires. A success resumes with the
        // result. An error is thrown at the caller as an Exception carrying the error message. If
        // neither callback runs, the caller stays suspended.
        return suspendCoroutine { continuation ->
            downloadFaceImg(userId, downUrl, object : DownloadCallback {
                override fun success(result: DownloadResult) {
                    continuation.resume(result)
                }

                override fun error(error: DownloadError) {
                    continuation.resumeWithException(Exception(error.message))
                }
            })
        }
    }


    /**
     * 云对讲注册状态是否成功？
     */
    fun isUpdateDeviceInfo(): Boolean {
        return CloudManager.getInstance().isUpdateDeviceInfo
    }

    //是否允许编辑？
    fun allowedEdit(): Boolean {
        return CloudManager.getInstance().allowedEdit()
    }

    //用户是否关联过房间信息？
    fun hasRoomInfo(): Boolean {
        return CloudManager.getInstance().hasRoomInfo()
    }

    //获取云对讲注册状态描述
    fun getCloudRegistrationStatusText(): String {
        return ""
    }

    fun getCloudRegistrationStatusCode(): String {
        return "0"
    }

    fun sendVasUseSuccess(id: String) {
        try {
            // The id is split with the same digit layout as findRoomSip. Non-numeric ids are
            // dropped silently, and nothing is sent for them.
            val ids = id.toInt()
            val l_building = ids / 1000000
            val l_unit = ids % 1000000 / 10000
            val l_room = ids % 10000
            LogUtils.i(
                TAG,
                "findRoomSip id:$id build:$l_building unit:$l_unit room:$l_room  "
            )
            CommonMqttManager.sendVasUseSuccess(l_building, l_unit, l_room)
        } catch (ignored: Exception) {

        }
    }


    fun findSipRoomNumByAccount(account: String): String? {
        CommonMqttManager.findSipRoomNumByAccount(account).let {
            // The lookup result holds building, unit and room strings in its first three
            // positions. A formatted room number comes back only when all three are non-empty,
            // otherwise null.
            if (it[0].isNotEmpty() && it[1].isNotEmpty() && it[2].isNotEmpty()) {
                return utils.getBuildingUnitRoom(it[0].toInt(), it[1].toInt(), it[2].toInt())
            }
        }
        return null
    }

    //获取设备名字
    fun getDeviceName(): String? {
        return CloudCfg.INSTANCE.autoDeployCfg.deviceName
    }

    //获取工程ID
    fun getProjectId(): String? {
        return CloudCfg.INSTANCE.autoDeployCfg.projectId
    }

    //判断project ID是否合法？
    fun isProjectIdLegal(projectId: String?): Boolean {
        // A legal id is exactly 10 characters and numeric according to utils.isNumeric. For
        // example, "1234567890" passes, while "12345" or a null id fails.
        if (projectId.isNullOrEmpty()) return false
        if (projectId.length == 10) {
            return utils.isNumeric(projectId)
        }
        return false
    }

    /**
     * 获取显示的工程 ID
     * 已注册时，纯数字并且长度为10位的工程 ID
     * 第4位至第7位替换成“****”展示
     */
    fun getProjectShowId(projectId: String?): String {
        // When registered, a legal id has characters 4 through 7 (indices 3 to 6) masked, so
        // "1234567890" shows as "123****890". An illegal id shows as "" when registered. When not
        // registered, the id is shown unmasked, or "" if it is null.
        return if (isUpdateDeviceInfo()) {
            if (isProjectIdLegal(projectId)) {
                StringBuilder(projectId!!).replace(3, 7, "****").toString()
            } else ""
        } else projectId ?: ""
    }

    /**
     * 旧包升级是否是云对讲包
     */
    fun oldUpgradeIsCloud(): Boolean {
        return CloudManager.getInstance().isOldUpdateCloud
    }

    fun oldUpdateIs20(): Boolean {
        return CloudManager.getInstance().isOldUpdate20
    }

    /**
     * 旧包升级是云对讲包并且是 902D 机型
     */
    fun oldUpgradeIsCloud902D(): Boolean {
        // True only when the old package was a cloud package and the model check reports 902D.
        return oldUpgradeIsCloud() && Model.is902D()
    }

    /**
     * 设置旧包升级是否是云对讲包的标志
     */
    fun setOldUpgradeIsCloud(isCloud: Boolean) {
        CloudManager.getInstance().setOldUpgradeIsCloud(isCloud)
    }

    fun setCmsFromOldUpgrade(cmsEnable: Boolean, cmsServer: String) {
        CloudManager.getInstance().setCmsFromOldUpgrade(cmsEnable, cmsServer)
    }

    fun setUpgradeFrom30() {
        CloudManager.getInstance().setUpgradeFrom30()
    }

    //发送设备信息的广播
    fun sendCloudUpdateDeviceInfoBroadcast() {
        // Other components learn about device info updates through a broadcast with a fixed action
        // string.
        SysTalk.sendBroadcastWithAction("action_cloud_update_device_info")
    }

    var baseFilePath: String = "/sdcard/Download/upgrade/"
    private var beforeTime: Long = 0

    fun setCloudSipAccount(
        account: String,
        passwd: String,
        transport: String,
        domain: String,
        save: Boolean
    ) {
        // SIP is enabled with a fixed port of 5060. With domain "example.com", realm becomes
        // "example.com:5060" and proxy becomes "sip:example.com:5060". The outbound proxy and
        // user_id are cleared.
        sys.sip.enable = 1
        sys.sip.realm_port = "5060"
        sys.sip.realm = "$domain:${sys.sip.realm_port}"
        sys.sip.proxy = "sip:${sys.sip.realm}"
        sys.sip.outbound = ""
        sys.sip.outbound_port = sys.sip.realm_port
        sys.sip.user_id = ""
        sys.sip.user = account
        sys.sip.passwd = passwd
        // An empty transport becomes 0; any other value is converted through
        // CloudUtil.cloudSipTransport2Local.
        if (transport.isNotEmpty()) {
            sys.sip.ex_transport = CloudUtil.cloudSipTransport2Local(transport)
        } else {
            sys.sip.ex_transport = 0
        }
        // When save is false, the new SIP fields change only the in-memory `sys` settings, and
        // nothing is persisted here.
        if (save) {
            sys.save()
        }
    }

    //提交送货码到云端进行校验
    fun verifyRoomDeliveryPin(pinCode:String):Boolean{
        return CommonMqttManager.verifyDeliveryPin(pinCode)
    }

    //通过输入的 密码，找到对应的临时密码
    fun findTempPinCode(inPutPinCode:String):String{
        LogUtils.i(TAG,"findTempPinCode inPutPinCode: ****")
        // Returns the visitorId of the temporary PIN matching the input, or "" when none matches.
        // The input PIN is masked in the log.
        CommonMqttManager.findTempPinCode(inPutPinCode)?.let {
            return it.visitorId
        }
        return ""
    }
    fun publishPinCode(pinCode: String){
        // The PIN is masked in logs. When no temporary PIN matches, user_id is sent as "".
        LogUtils.i(TAG,"publishPinCode pinCode:****")
        val tempCode = findTempPinCode(pinCode)
        CommonMqttManager.publish2("ixdavo_device_pincode_unlock_post", PublishDevicePinCodeEntity(
            user_id = tempCode,
            pin_code = pinCode
        ))
    }



}
