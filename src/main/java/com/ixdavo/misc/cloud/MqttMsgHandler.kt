/*
 * Carries out cloud MQTT commands on the device. Each override receives a parsed entity or raw
 * JSON and writes the result into the shared `sys` and `SysAccess` settings, the phonebook or the
 * person stores. Many overrides then send a reply through `mqttStrategy`. A change to `sys` or
 * `SysAccess` only persists once the matching save call runs, so each writer here saves after its
 * last assignment. Some paths rebuild the MQTT connection by closing or disconnecting
 * `mqttStrategy` and calling init again: a network change, a region switch and one reported error
 * code. Unlocking runs in two steps: `unlockDevice` validates the request and filters it, and
 * `unlockHandle` performs the unlock, replies and writes the log.
 */
package com.ixdavo.misc.cloud

import android.util.Log

import com.ixdavo.base.utils.GsonUtil
import com.ixdavo.base.utils.LogUtil
import com.ixdavo.cloud.common.CloudManager
import com.ixdavo.cloud.entity.MqttConf
import com.ixdavo.cloud.entity.ack.AckDeviceInfoEntity
import com.ixdavo.cloud.entity.ack.AckDeviceInfoRelayItem
import com.ixdavo.cloud.entity.ack.AckDeviceUnlockResultEntity
import com.ixdavo.cloud.entity.ack.AckDeviceUrgentDoorResponse
import com.ixdavo.cloud.entity.ack.AckIcCardSyncBatchEntity
import com.ixdavo.cloud.entity.mqtt.DeviceUrgentDoorUpdate
import com.ixdavo.cloud.entity.mqtt.MqttDevSwitchRegionEntity
import com.ixdavo.cloud.entity.mqtt.MqttDevSwitchRegionResultEntity
import com.ixdavo.cloud.entity.response.DeviceDetailEntity
import com.ixdavo.cloud.entity.response.DeviceUnlockEntity
import com.ixdavo.cloud.entity.response.FaceRecognitionDeleteEntity
import com.ixdavo.cloud.entity.response.FaceRecognitionEntity
import com.ixdavo.cloud.entity.response.IcCardSyncBatchEntity
import com.ixdavo.cloud.mqtt.CommonMqttManager
import com.ixdavo.cloud.mqtt.callback.AbstractMqttMsgHandler
import com.ixdavo.cloud.mqtt.strategy.MqttStrategy
import com.ixdavo.cloud.network.entity.response.AccessGroup
import com.ixdavo.cloud.network.entity.response.DeviceConfig
import com.ixdavo.cloud.network.entity.response.SyncData
import com.ixdavo.cloud.network.entity.response.UserConfig
import com.ixdavo.cloud.sip.PhonebookItem
import com.ixdavo.misc.BLEManager
import com.ixdavo.misc.SysAccess
import com.ixdavo.misc.SysPhonebook
import com.ixdavo.misc.SysSpecial
import com.ixdavo.misc.SysTalk
import com.ixdavo.misc.SysUnlockLog
import com.ixdavo.misc.contacts.Phonebook
import com.ixdavo.model.UpgradeUtil
import com.ixdavo.model.access.AccessHelper
import com.ixdavo.model.accessGroup.AccessGroupHelper
import com.ixdavo.model.network.NetworkInfoManager
import com.ixdavo.model.person.PersonHelper
import com.ixdavo.model.person.RelayResult
import com.ixdavo.model.person.face.DownloadFacePicHelper
import com.ixdavo.panel.UnlockActivity
import com.ixdavo.port.PortUnlockResultActivity
import com.ixdavo.v700.Constants
import com.ixdavo.v700.DateUtils
import com.ixdavo.v700.LogUtils
import com.ixdavo.v700.Model
import com.ixdavo.v700.ThreadUtil
import com.ixdavo.v700.dmsg
import com.ixdavo.v700.dxml
import com.ixdavo.v700.sys
import com.ixdavo.v700.utils

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Handles cloud commands for the device, publishing every reply and triggering every reconnect
 * through the strategy that the constructor stores in the overriding `mqttStrategy` property.
 */
class MqttMsgHandler : AbstractMqttMsgHandler {
    private val TAG = javaClass.simpleName
    override var mqttStrategy: MqttStrategy

    constructor(mqttStrategy: MqttStrategy) : super(mqttStrategy) {
        this.mqttStrategy = mqttStrategy
    }

    /**
     * The entity is not read. Settings are reset first and the device is then rebooted.
     */
    override fun deleteDevice(entity: DeviceDetailEntity) {
        utils.reset()
        utils.reboot()
    }

    /**
     * Reads `chkFinished` and `chkResult` right after `checkAndUpgrade` returns. The callback gets
     * 0 only when the check finished with result 0, and every other state gets 1. On success the
     * callback runs before the URL is handed to `/upgrade/local`.
     */
    override fun upgradeDevice(url: String, callback: ((result: Int) -> Unit)) {
        UpgradeUtil.checkAndUpgrade(url)
        LogUtils.d(
            "jamie",
            " UpgradeUtil.chkFinished:${UpgradeUtil.chkFinished} result:${UpgradeUtil.chkResult}"
        )
        if (UpgradeUtil.chkFinished == 1 && UpgradeUtil.chkResult == 0) {
            callback(0)
            val req = dmsg()
            val p = dxml()
            p.setText("/params/url", url)
            req.to("/upgrade/local", p.toString())
        } else {
            callback(1)
        }
    }

    /**
     * Runs in a `GlobalScope` coroutine, so the callback fires on a coroutine thread after this
     * method has already returned. The running client is killed even when remote access is
     * disabled. In that case the callback gets 1 and nothing is restarted.
     */
    override fun frpSetup(url: String, callback: ((result: Int) -> Unit)) {
        GlobalScope.launch {
            val req = dmsg()
            val p = dxml()
            p.setText("/params/cmd", "busybox killall xfrpc &")
            req.to("/upgrade/root/cmd", p.toString())
            if(SysSpecial.remote.enable==1) {
                // The 500 ms pause gives the kill command time to act before the new instance
                // starts.
                delay(500)
            }else{
                callback(1)
                return@launch
            }
            // 重启进程
            // 参数按 shell 单引号转义，防止命令注入
            val quotedUrl = "'" + url.replace("'", "'\\''") + "'"
            p.setText("/params/cmd", "/ixdavo/bin/xfrpc -d 0 -f -c $quotedUrl &")
            req.to("/upgrade/root/cmd", p.toString())
            callback(0)
        }
    }

    override fun checkLegalDeviceType(deviceDetailEntity: DeviceDetailEntity): Boolean {
        // Only types "2" and "3" are rejected. Every other value is accepted, including the types
        // "1", "4" and "5" that `updateDevice` decodes.
        return deviceDetailEntity.type != "2" && deviceDetailEntity.type != "3"
    }

    /**
     * Applies the full device record from the cloud in a fixed order. The order is: identity and
     * relays, then the SIP account, concierge list, delivery flag and time zone, then an optional
     * network reconfiguration, then `sys.save()` and the broadcast.
     */
    override fun updateDevice(deviceDetailEntity: DeviceDetailEntity) {
        // 更新设备信息
        sys.sip.display_name = deviceDetailEntity.name
        // Throws `NumberFormatException` if `device_id` is not numeric. The digits of the ID are
        // split into location fields according to `type`. Any type other than 1, 4 or 5 leaves the
        // mode, index and location unchanged.
        var deviceId = deviceDetailEntity.device_id.toLong()
        when(deviceDetailEntity.type) {
            "1" -> { // 单元门口机
                sys.panel.mode = 0
                // Example for ID 12030405: building = 12030405 / 1000000 = 12, unit = 1203 % 100 =
                // 3, index = 12030405 % 100 = 5. The two middle digits are not used.
                sys.talk.building = (deviceId / 1000000).toInt()
                sys.talk.unit = (deviceId / 10000 % 100).toInt()
                sys.panel.index = (deviceId % 100).toInt()
            }
            "4" -> { // 围墙机
                sys.panel.mode = 1
                // Keeps the last four digits. For example, ID 1230042 gives index 42.
                sys.panel.index = (deviceId % 10000).toInt()

                Log.e(TAG, "deviceDetailEntity.project_building_structure: "+deviceDetailEntity.project_building_structure)
                // Only structure values 1 and 2 change `nUnit`. Any other value keeps the previous
                // setting.
                if (deviceDetailEntity.project_building_structure == 1) {
                    sys.panel.nUnit = 0
                } else if (deviceDetailEntity.project_building_structure == 2) {
                    sys.panel.nUnit = 1
                }
                Log.e(TAG, "sys.panel.nUnit: "+sys.panel.nUnit)
            }
            "5" -> { // 别墅门口机
                sys.panel.mode = 2
                // Example for ID 10012030405: index = 1, building = 10012 % 1000 = 12, unit =
                // 1001203 % 100 = 3, floor = 405 / 100 = 4, family = 5.
                sys.panel.index = (deviceId / 10000000000).toInt()
                sys.talk.building = (deviceId / 1000000 % 1000).toInt()
                sys.talk.unit = (deviceId / 10000 % 100).toInt()
                sys.talk.floor = (deviceId % 10000 / 100).toInt()
                sys.talk.family = (deviceId % 100).toInt()
            }
        }

        // Entries past `getTotalRelayCount()` are skipped, so the fixed-size lock arrays are never
        // indexed out of range. A null status keeps the stored status, but the name, delay, time
        // and DTMF are always overwritten.
        deviceDetailEntity.relay_list.forEachIndexed { index, relay ->
            if(index < SysAccess.getTotalRelayCount()) {
                relay.status?.let {
                    SysAccess.lock.relayStatus[index] = it
                }
                SysAccess.lock.relayNames[index] = relay.relay_name
                SysAccess.lock.delays[index] = relay.unlock_delay
                SysAccess.lock.timeouts[index] = relay.unlock_time
                SysAccess.lock.dtmfs[index] = relay.dtmf
            }
        }
        // The elevator floor setting is applied only when `sys.isUnit()` is true. Otherwise the
        // stored value stays.
        if (sys.isUnit()) {
            SysAccess.elev.to = deviceDetailEntity.elevator_floor_configure
        }
        // Persists the relay and elevator fields before the SIP and `sys` changes below.
        SysAccess.save()

        // Null SIP fields are passed on as empty strings.
        CloudHelper.setCloudSipAccount(deviceDetailEntity.sip_account ?: "",
                                deviceDetailEntity.sip_password ?: "",
                                deviceDetailEntity.sip_transport ?: "",
                                deviceDetailEntity.sip_domain ?: "", false)

        sys.talk.Concierge = deviceDetailEntity.project_sip_account
        // The concierge list is rebuilt from scratch. A null list leaves it empty, and a null
        // entry still adds an item with empty call group and account.
        sys.conciergeList.items.clear()
        LogUtil.d("")
        deviceDetailEntity.project_sip_account_list?.forEach {
            LogUtil.d(TAG, "project_sip_account_list:$it")
            val item = sys.conciergeList.Item()
            item.callGroup = it?.call_group ?: ""
            item.sipAccount = it?.sip_account ?: ""
            sys.conciergeList.items.add(item)
        }

        sys.delivery.enable = deviceDetailEntity.delivery_enable


        // The time zone changes only for a non-empty value that differs from the current one, so
        // repeated updates do not reset the system zone.
        deviceDetailEntity.time_zone_id?.takeIf { it.isNotEmpty() }?.let {
            if (it != sys.time.tz) {
                sys.time.tz = it
                DateUtils.setTimeZone(SysTalk.mContext, sys.time.tz)
            }
        }


        // Asks for the current LAN settings. A `dhcp` value of 1 maps to net type 1. Anything
        // else, including a missing value read as 0, maps to static type 2.
        val dmsgDhcp = dmsg()
        val dxmDhcp = dxml()
        dmsgDhcp.to("/settings/lan/query", null)
        dxmDhcp.parse(dmsgDhcp.mBody)
        val mDhcp = dxmDhcp.getInt("/params/dhcp", 0)
        val currentNetType= if (mDhcp == 1) 1 else 2

        LogUtils.i("aaa","下发NetType ："+deviceDetailEntity.net_type)
        LogUtils.i("aaa","下发Ip : "+deviceDetailEntity.ip)
        LogUtils.i("aaa","本地IP ："+utils.getIPAddress())
        LogUtils.i("aaa","本地NetType ："+currentNetType)

        // 动静态切换ip需停止mqtt 重启mqtt
        if ((currentNetType != deviceDetailEntity.net_type) ||
            (currentNetType == 2 && deviceDetailEntity.ip != utils.getIPAddress())
        ) {
            LogUtils.i("aaa","网络变化.重新配网")
            // Reconfiguration runs when the types differ, or when both are static but the IP
            // differs. For example, local DHCP (1) against cloud type 2 reconfigures, while static
            // on both sides with the same IP skips this block. An interrupted sleep is rethrown as
            // `RuntimeException`.
            try {
                Thread.sleep(1000)
            } catch (e: InterruptedException) {
                throw RuntimeException(e)
            }

            // The MQTT connection is closed before the LAN address changes and is only closed if
            // it finished initialising.
            if (mqttStrategy.isInitSuccess()) {
                mqttStrategy.close()
            }

            val req = dmsg()
            val p = dxml()
            // Converts the cloud coding back to the LAN flag: net type 1 sends `dhcp` 1, and any
            // other type sends 0 together with the static address fields.
            p.setInt("/params/dhcp", if (deviceDetailEntity.net_type == 1) 1 else 0)
            p.setText("/params/ip", deviceDetailEntity.ip)
            p.setText("/params/mask", deviceDetailEntity.subnet_mask)
            p.setText("/params/gateway", deviceDetailEntity.gateway)
            p.setText("/params/dns", deviceDetailEntity.dns)
            req.to("/settings/lan/setup", p.toString())
               // Stops any running init cycle before starting a new one, so two cycles do not run
               // at once.
               CommonMqttManager.stopInitMqttCycle()
                CommonMqttManager.startInitMqttCycle(false, true)
        }

        // Persists every `sys` field set above. The broadcast is sent only after everything is
        // saved.
        sys.save()

        CloudHelper.sendCloudUpdateDeviceInfoBroadcast()
    }

    // 上报设备信息
    override fun reportDeviceInfo(msgId: String, code: Int,cloudDeviceInfo:DeviceDetailEntity?) {
        // With a cloud entity, the report is built and published on the caller's thread. Without
        // one, it is queued on the fixed thread pool and this call returns before publishing.
        if(cloudDeviceInfo!=null){
            reportDeviceInfoSync(msgId,code,cloudDeviceInfo)
        }else {
            ThreadUtil.mFixedThreadPool.execute {
                reportDeviceInfoSync(msgId,code,null)
            }
        }
    }

    /**
     * Builds and publishes the device info reply. The framework version comes from `/talk/version`
     * only when that request returns 200, and is an empty string otherwise. The capability flags
     * are fixed values except delivery, relay count and dry contacts.
     */
    private fun reportDeviceInfoSync(msgId: String, code: Int, cloudDeviceInfo: DeviceDetailEntity? = null) {

        var fw = ""
        val req = dmsg()
        val p = dxml()
        if (200 == req.to("/talk/version", null)) {
            p.parse(req.mBody)
            fw = p.getText("/params/version")
        }
        LogUtils.e(CloudHelper.TAG, "reportDeviceInfo fw :$fw")

        val deviceInfo = AckDeviceInfoEntity(
            msg_id = msgId,
            ble_address = BLEManager.getBtMacUppercase(),
            firmware_version = utils.getFwVersion(),
            framework_version = fw,
            mcu_version =  utils.getMcuVersion(),
            ui_version = utils.getUiVersion(),
            device_model = Model.getReportModel(),
            secret = if(MqttConf.secret.isNullOrEmpty()){
                null
            }else{
                MqttConf.secret
            },//上报当前系统的secret
            sip_enable = 1,
            logo_enable = sys.special_advanced.logo
        )
        deviceInfo.sip_enable = 1
        deviceInfo.tuya_enable = 0
        deviceInfo.face_time = 1
        deviceInfo.ic_card_enable = 1
        deviceInfo.delivery_enable = if (Model.supportDelivery()) 1 else 0
        deviceInfo.face_unlock = 1
        deviceInfo.password_unlock = 1
        // `relay_num` counts only visible relays, while `relay_list` below holds an entry for
        // every relay up to the total count.
        deviceInfo.relay_num = SysAccess.getVisibleRelayCount()
        deviceInfo.dry_contact_num = if (Model.showInput()) 4 else 0
        deviceInfo.ac_group_num = 100
        deviceInfo.code = code.toString()
        deviceInfo.elevator_enable =
            if (cloudDeviceInfo?.type != "1" && (cloudDeviceInfo != null || !sys.isUnit())) 0 else 1


        deviceInfo.ip = utils.getIPAddress()
        deviceInfo.relay_list =
            List(SysAccess.getTotalRelayCount()) {
                AckDeviceInfoRelayItem(
                    status = SysAccess.lock.relayStatus[it],
                    relay_no = it,
                    relay_name = SysAccess.lock.relayNames[it],
                    dtmf = SysAccess.lock.dtmfs[it],
                    unlock_delay = SysAccess.lock.delays[it],
                    unlock_time = SysAccess.lock.timeouts[it],
                )
            }
        mqttStrategy.prePublish2("ixdavo_device_info_post", deviceInfo)
        // For this code, the reply is published first. The cloud config is then reset and the
        // connection is closed and re-initialised on the same thread.
        if(code == 2004000003){
            //收到后台返回的错误码后，重置云配置数据，重连mqtt
            CloudHelper.resetCloudCfg()
            mqttStrategy.close()
            mqttStrategy.init()
        }
    }

    /**
     * Empty: the request has no effect and sends no reply.
     */
    override fun reportDeviceIpcToServer(msgId: String) {
    }

    // 修改、删除、更新本地通讯录
    override fun changePhonebook(phonebook: ArrayList<PhonebookItem>): Boolean {
        val upgradeList = ArrayList<PhonebookItem>()
        val deleteList = ArrayList<PhonebookItem>()

        var isSave = false
        phonebook.forEach {
            when(it.action) {
                SyncData.ACTION_UPDATE -> {
                    if(it.sync == 1) {
                        upgradeList.add(it)
                    } else {
                        deleteList.add(it)
                    }
                }
                SyncData.ACTION_DELETE -> deleteList.add(it)
            }
        }

        if(deleteList.isNotEmpty()) {
            if (Constants.isTouch) {
                Phonebook.deleteWithCloud(deleteList)
            } else {
                SysPhonebook.deleteWithCloud(deleteList)
            }
            isSave = true
        }
        if(upgradeList.isNotEmpty()) {
            val result = if (Constants.isTouch) {
               Phonebook.updateWithCloud(upgradeList)
            } else {
                SysPhonebook.updateWithCloud(upgradeList)
            }
            // A -2 from the update returns false before saving, so deletes made just above are not
            // saved by this call.
            if (result == -2) {
                return false
            }
            isSave = true
        }
        // The store is saved once, and only if something changed. Empty input returns true without
        // saving.
        if(isSave) {
            if (Constants.isTouch) {
                Phonebook.save()
            } else {
                SysPhonebook.save()
            }
        }
        return true
    }

    override fun searchPanel() {
    }

    /**
     * The JSON is not read.
     */
    override fun rebootDevice(json: String) {
        utils.reboot()
    }

    /**
     * Applies a partial config and always returns the default `SyncDeviceResult`. It does not
     * touch the panel identity, time zone or network, unlike `updateDevice`.
     */
    override fun changeDeviceConfig(deviceConfig: DeviceConfig): SyncDeviceResult {
        LogUtils.d(TAG, deviceConfig.toString())
        val result = SyncDeviceResult()
        // Applies the same relay rules as `updateDevice`: indices past the total count are
        // skipped, and a null status keeps the stored value.
        deviceConfig.relayList.forEachIndexed { index, relay ->
            if(index < SysAccess.getTotalRelayCount()) {
                relay.status?.let {
                    SysAccess.lock.relayStatus[index] = it
                }
                SysAccess.lock.relayNames[index] = relay.relayName
                SysAccess.lock.delays[index] = relay.unlockDelay
                SysAccess.lock.timeouts[index] = relay.unlockTime
                SysAccess.lock.dtmfs[index] = relay.dtmf
            }
        }
        if (sys.isUnit()) {
            SysAccess.elev.to = deviceConfig.elevatorFloorConfigure
        }
        SysAccess.save()

        // Updates the shared cloud config object in place and then saves it.
        CloudManager.getInstance().deviceCloudCfg.apply {
            allowedEdit = deviceConfig.allowedEdit
            name = deviceConfig.name
        }.also { deviceCloudCfg ->
            CloudManager.getInstance().saveDeviceCloudCfg(deviceCloudCfg)
        }

        // Each entry's position in the list is the input index it configures.
        deviceConfig.dryContactList.forEachIndexed { index, dryContact ->
            sys.inputType[index] = dryContact.type
            sys.inputRelay[index] = dryContact.relayNo
        }

        CloudHelper.setCloudSipAccount(deviceConfig.sipAccount ?: "", deviceConfig.sipPassword ?: "", deviceConfig.sipTransport ?: "", deviceConfig.sipDomain ?: "", false)

        // Unlike `updateDevice`, a null project account leaves the current concierge unchanged.
        deviceConfig.projectSipAccount?.let {
            sys.talk.Concierge = it.toString()
        }

        sys.conciergeList.items.clear()
        deviceConfig.projectSipAccountList?.forEach {
            LogUtil.d(TAG, "project_sip_account_list:$it")
            val item = sys.conciergeList.Item()
            item.callGroup = it.callGroup ?: ""
            item.sipAccount = it.sipAccount ?: ""
            sys.conciergeList.items.add(item)
        }

        sys.delivery.enable = deviceConfig.deliveryEnable
        sys.save(false)

        LogUtils.d(TAG, result.toString())
        return result
    }

    override fun unlockDevice(json: String) {
        LogUtils.i(TAG, "mqtt unlockDevice $json")
        val entity = GsonUtil.fromJson(json, DeviceUnlockEntity::class.java)

        // Collects supported relays as "1;3;", and `trimEnd` below makes that "1;3". An index that
        // matches the electric lock goes into `lockItemList` instead.
        var relays = ""
        val electricLock = SysAccess.getElectricLock()

        LogUtils.i(TAG, "mqtt unlockDevice electricLock runtime_index=${electricLock?.runtime_index}")

        //lockItemList 只有一种可能性，只开启电锁list中的一种
        val lockItemList = arrayListOf<SysAccess.LockItem>()
        // index is a ';'-separated list, e.g. "1;2". A non-numeric part throws. Any index that is
        // neither a supported relay nor the electric lock's runtime_index publishes status -1 and
        // drops the whole request, so nothing is unlocked.
        entity.index.split(";").map { it.toInt() }.forEach {
            if (SysAccess.isRelayIndexSupported(it)) {
                relays += "$it;"
            } else if (electricLock != null && electricLock.runtime_index == it){
                lockItemList.add(electricLock)
            } else {
                mqttStrategy.publish2(
                    "ixdavo_device_unlock_result",
                    AckDeviceUnlockResultEntity(
                        status = -1,
                        unlock_way = entity.unlock_way,
                        msg_id = entity.msg_id
                    )
                )
                return
            }
        }

        relays = relays.trimEnd(';')

        // For unlock way "8" with a user ID that matches a temporary visitor, the user ID is
        // replaced by the temporary user's ID. The PIN is recorded only when `temp_key_type` is
        // "1". Otherwise `number` stays empty.
        var number: String? = ""
        var userId = entity.user_id
        if ("8" == entity.unlock_way) {
            // pin code
            if (userId.isNullOrEmpty().not()) {
                CommonMqttManager.findTempUserIdByVisitorId(userId)?.let {
                    userId = it.userId.toString()
                    if (entity.temp_key_type == "1") {
                        number = it.pinCode
                    }
                }
            }
        }

        // If the time check fails, a failure screen is shown and the method returns without
        // unlocking or publishing a reply.
        if (!PersonHelper.checkUnlockTime(userId)) {
            if (!Constants.isTouch) {
                UnlockActivity.startUnlockResult(SysTalk.mContext, false)
            } else {
                PortUnlockResultActivity.startUnlockResult(SysTalk.mContext, false)
            }
            return
        }

        // A null result or an empty filtered set ends the request silently, with no unlock and no
        // reply.
        SysAccess.checkRelayStatus(RelayResult(relays, null, lockItemList))?.let { checkRelays ->
            LogUtils.d(AccessHelper.TAG, "unlockDevice checkRelays   $checkRelays")
            if (checkRelays.relays.isNullOrEmpty() && checkRelays.electricLockList.isNullOrEmpty()) return
            // Only on touch devices with relay selection enabled and a temporary PIN key does the
            // picker appear. The unlock, reply and log then happen later, in the picker's
            // callback, with the relays the user chose.
            if (Constants.isTouch && (SysAccess.selectRelay.enable == 1) && ("8" == entity.unlock_way) && ("1" == entity.temp_key_type)) {
                AccessHelper.apply {
                    SysTalk.showUnlockRelaySelectIfNeeded(toUnlockRelaysArr(
                        checkRelays.relays ?: ""
                    ),  checkRelays.electricLockList){selectRelays,electricLockList ->
                        PortUnlockResultActivity.startUnlockResult(SysTalk.mContext, true)
                        fromUnlockRelaysArr(selectRelays).also {
                            unlockHandle(entity,it,electricLockList,userId,number)
                        }
                    }
                }
            } else {
                // On the other path, the success screen is shown before the unlock is carried out.
                if (Constants.isTouch) {
                    PortUnlockResultActivity.startUnlockResult(SysTalk.mContext, true)
                }else{
                    UnlockActivity.startUnlockResult(SysTalk.mContext, true)
                }
                unlockHandle(entity,checkRelays.relays ?: "",checkRelays.electricLockList ?: arrayListOf(),userId,number)
                if (Constants.isTouch && SysAccess.selectRelay.enable != 1) {
                    Log.e(TAG, "unlockDevice123123123: ")
                }
            }
        }
    }

    /**
     * Runs the unlock steps in a fixed order: refresh the user's unlock time, drive the relays and
     * locks, call the elevator, publish the success reply, then write the log. `unlock_way` must
     * be numeric because the log entry parses it.
     */
    private fun unlockHandle(
        entity: DeviceUnlockEntity,
        relaysStr: String,
        lockItemList: ArrayList<SysAccess.LockItem>,
        userId: String,
        number: String?
    ) {
        PersonHelper.refreshUnlockTime(userId)
        SysAccess.unlockSoundOnce(AccessHelper.toUnlockRelaysArr(relaysStr), false, true, lockItemList)
        // 开锁后直接触发电梯呼梯功能
        if (utils.isNumeric(entity.unlock_user)){
            AccessHelper.elevatorByPerson(entity.unlock_user.toInt())
        }else{
            Log.i(TAG, "unlockDevice: unlock_user !isNumeric")
        }

        mqttStrategy.publish2(
            "ixdavo_device_unlock_result",
            AckDeviceUnlockResultEntity(
                unlock_way = entity.unlock_way,
                msg_id = entity.msg_id
            )
        )
        // Maps the cloud user type to the log type: "0" to 1, "1" to 3, and "2" or any other value
        // to 0.
        val userType = when (entity.user_type) {
            "0" -> 1
            "1" -> 3
            "2" -> 0
            else -> 0
        }
        var relayLock = SysAccess.getRelayLockStr(lockItemList,true)
        SysAccess.getRelayLockRuntimeIndexStr(lockItemList)
        Log.e(TAG, "unlockDevice123123123: 开始日志添加")
        SysUnlockLog.addUnlockLog(
            SysUnlockLog.UnlockLog(
                entity.unlock_user_name,
                "",
                userType,
                entity.unlock_way.toInt(),
                number,
                0,
                relaysStr,
                DateUtils.getTimeInMillisWithDST(),
                null,
                null,
                null,
                null,
                null,
                entity.unlock_user,
                relayLock,
                lockItemList
            )
        )
    }

    /**
     * Runs the batch and publishes its result, tagged with the request's `msg_id`, as the reply.
     */
    override fun icCardSyncBatch(json: String) {
        LogUtils.i(TAG, "mqtt icCardSyncBatch $json")
        val entity = GsonUtil.fromJson(json, IcCardSyncBatchEntity::class.java)
        PersonHelper.processIcCardSyncBatch(entity).also {
            mqttStrategy.publish2(
                "ixdavo_senior_qos_post",
                AckIcCardSyncBatchEntity(
                    data = it,
                    msg_id = entity.msg_id
                )
            )
        }
    }

    override fun addUserFace(entity: FaceRecognitionEntity): SyncDeviceResult {
        LogUtils.i(TAG, "mqtt addUserFace $entity")
        val result = SyncDeviceResult()
        // Return codes -3 and -2 become code -1 with a reason. Any other code leaves the default
        // result.
        when(PersonHelper.processFaceRecognition(entity)) {
            -3 -> { // 人员保存失败
                result.code = -1
                result.reason = "person save fail "
            }
            -2 -> { // 人员数量超过20000
                result.code = -1
                result.reason = "person count overage 20000 "
            }
        }
        return result
    }

    /**
     * Empty: no action is taken.
     */
    override fun doorStationAck() {

    }

    override fun relaySyncMsg(json: String) {
    }

    override fun processDeviceIpcUpdate(json: String) {
    }

    /**
     * The delete result is only logged and no reply is published.
     */
    override fun deleteFaceRecognition(json: String) {
        val entity = GsonUtil.fromJson(json, FaceRecognitionDeleteEntity::class.java)
        PersonHelper.processFaceRecognitionDelete(entity).also {
            LogUtils.i(TAG, "mqtt deleteFaceRecognition $it")
        }
    }

    /**
     * The new region is stored and saved on the calling thread. A non-numeric `switching_region`
     * throws here, before anything reconnects.
     */
    override fun autoDeployReportDeviceInfo(json: String) {
        val devMsgEntity = GsonUtil.fromJson(json, MqttDevSwitchRegionEntity::class.java)
        MqttConf.region = devMsgEntity.switching_region.toInt()
        MqttConf.save()

        // The disconnect, 200 ms wait, init and reply all run on a new thread, so this method
        // returns right away.
        Thread {
            mqttStrategy.disconnect()
            try {
                Thread.sleep(200)
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
            LogUtil.e(TAG, "autoDeployReportDeviceInfo 调用了mqtt初始化2")
            mqttStrategy.init()

            val mqttDevSwitchRegionResultEntity = MqttDevSwitchRegionResultEntity(devMsgEntity.msg_id)
            mqttDevSwitchRegionResultEntity.type = CommonMqttManager.getDeviceType()
            // The auto-deploy data is read only for the log line.
            val autoDeployData = CloudHelper.getAutoDeployData()
            LogUtil.i(TAG, "autoDeployReportDeviceInfo AutoDeployData: projectId:${autoDeployData.projectId}  deviceName:${autoDeployData.deviceName}    enable:${autoDeployData.enable}")
            val projectNo = CloudHelper.getProjectId()
            mqttDevSwitchRegionResultEntity.apply {
                project_no = projectNo ?: ""
                var deviceName = CloudHelper.getDeviceName()
                // An empty or null stored device name falls back to the model name.
                if (deviceName.isNullOrEmpty()) {
                    deviceName = sys.special_advanced.model
                }
                this.name = deviceName

                val networkInfo = NetworkInfoManager.getNetworkInfo()
                // Uses the same coding as `updateDevice`: DHCP flag 1 gives net type 1, and
                // anything else gives 2.
                var currentNetType = if (networkInfo.mDhcp == 1) 1 else 2
                val ip = networkInfo.mIp
                val mask = networkInfo.mMask
                val gateway = networkInfo.mGateway
                val dns = networkInfo.mDns

                this.net_type = currentNetType.toString()
                this.ip = ip
                this.subnet_mask = mask
                this.gateway = gateway
                this.dns = dns

                // Re-encodes the location by device type. For example, floor 4 and family 5 give
                // room "405". Other types leave the location fields unset.
                when(this.type){
                    "1"->{//单元
                        building_name = sys.talk.building.toString()
                        unit_name = sys.talk.unit.toString()
                        main_auxiliary = sys.panel.index.toString()
                    }
                    "4"->{//围墙
                        main_auxiliary = sys.panel.index.toString()
                    }
                    "5"->{
                        building_name = sys.talk.building.toString()
                        unit_name = sys.talk.unit.toString()
                        room_name = (sys.talk.floor*100 + sys.talk.family).toString()
                        main_auxiliary = sys.panel.index.toString()
                    }
                    else -> {

                }

                }
            }
            mqttStrategy.prePublish2("ixdavo_device_switch_post", mqttDevSwitchRegionResultEntity)
        }.start()
    }

    override fun alarmStatus(json: String) {
    }

    override fun alarmRemove(json: String) {
    }

    override fun systemMessage(json: String) {
    }

    override fun alarmMasterStation(json: String, callback: (result: Int) -> Unit) {
    }

    override fun alarmMasterRemove(json: String, callback: (result: Int) -> Unit) {
    }

    override fun deviceAutoSearch(json: String) {
    }

    override fun deviceUrgentDoorUpdate(json: String) {
        LogUtil.i(TAG, "mqtt deviceUrgentDoorUpdate $json")
        val entity = GsonUtil.fromJson(json, DeviceUrgentDoorUpdate::class.java)
        // The reply echoes the request's `msg_id` and rule, and is published only after
        // `urgentDoorSoundOnce` returns.
        SysAccess.urgentDoorSoundOnce(entity.relay_list, entity.rule)
        LogUtil.i(TAG, "mqtt deviceUrgentDoorUpdate publish2 start")
        mqttStrategy.publish2(
            "ixdavo_device_urgent_door_response",
            AckDeviceUrgentDoorResponse(
                msg_id = entity.msg_id,
                rule = entity.rule
            )
        )
        LogUtil.i(TAG, "mqtt deviceUrgentDoorUpdate publish2 end")
    }

    override fun changeAccessGroupConfig(accessGroup: List<AccessGroup>): SyncDeviceResult {
        LogUtil.i(TAG, "mqtt changeAccessGroupConfig ${accessGroup.size}")
        val result = SyncDeviceResult()
        // Return codes -3 and -2 become code -1 with a reason. Any other code leaves the default
        // result.
        when(AccessGroupHelper.processAccessGroup(accessGroup)) {
            -3 -> { // accessGroup  save fail
                result.code = -1
                result.reason = "accessGroup  save fail"
            }
            -2 -> { // accessGroup count overage 100
                result.code = -1
                result.reason = "accessGroup count overage 100"
            }
        }
        LogUtil.i(TAG, "mqtt changeAccessGroupConfig end")
        return result
    }

    override fun changeUserConfig(users: List<UserConfig>, isFull:Boolean): SyncDeviceResult {
        // Face picture downloading is switched on before the user update and switched off after it
        // returns, bracketing the processing.
        DownloadFacePicHelper.continueWorking()
        val startTime = System.currentTimeMillis()
        LogUtils.i(TAG, "mqtt changeUserConfig ${users.size} $isFull")
        val result = SyncDeviceResult()
        // Codes -8, -5, -4 and -3 report -1 with a reason. Code -2 alone reports the distinct code
        // 200101003. Any other code leaves the default result.
        when (PersonHelper.processUserConfig(users,isFull)) {
            -8 -> { // 人员未载入
                result.code = -1
                result.reason = "person no loaded  "
            }
            -5 -> { // 存在的卡号存在
                result.code = -1
                result.reason = "existing card number has exit "
            }
            -4 -> { // 卡号存在
                result.code = -1
                result.reason = "card number has exit "
            }
            -3 -> { // 人员保存失败
                result.code = -1
                result.reason = "person save fail "
            }
            -2 -> { // 人员数量超过20000
                result.code = 200101003
                result.reason = "person count overage 20000 "
            }
        }
        val endTime = System.currentTimeMillis()
        LogUtils.i(TAG, "mqtt changeUserConfig ${users.size} ${endTime - startTime}")

        DownloadFacePicHelper.stopContinueWorking()
        return result
    }

    /**
     * Always returns the default result, whatever the access group update does.
     */
    override fun changeUserRelayByAccessGroup(): SyncDeviceResult {
        val result = SyncDeviceResult()
        PersonHelper.changeUserRelayByAccessGroup()
        return result
    }


}
