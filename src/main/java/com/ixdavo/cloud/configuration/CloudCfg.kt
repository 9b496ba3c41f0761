/*
 * Keeps cloud settings in an XML file at a fixed path, split into an auto-deploy section and a
 * device-cloud section addressed by Dxml paths under /cloud. The lazily created INSTANCE is what
 * load and save return, while they read and write the fields of the object they are called on.
 * load() fills both sections, then fills an empty auto-deploy project id or device name from the
 * device-cloud section. When the file cannot be loaded, the current in-memory values are written
 * instead, and each save writes all eight keys.
 */
package com.ixdavo.cloud.configuration

import com.ixdavo.base.base.Dxml
import com.ixdavo.base.utils.FileUtil
import com.ixdavo.base.utils.LogUtil
import com.ixdavo.cloud.common.AutoDeployCfg
import com.ixdavo.cloud.common.BaseConfiguration
import com.ixdavo.cloud.common.DeviceCloudCfg
import com.ixdavo.cloud.entity.MqttConf

class CloudCfg : BaseConfiguration<CloudCfg>() {
    var autoDeployCfg: AutoDeployCfg = AutoDeployCfg()
    var deviceCloudCfg: DeviceCloudCfg = DeviceCloudCfg()
    /**
     * Only saveBySuspend writes this field, as 1 or 0 under DeviceCloudCfg/allowedEdit; load reads
     * that key into deviceCloudCfg.allowedEdit, and saveAll writes from there.
     */
    var allowedEdit: Boolean = true

    companion object {
        private val TAG = "CloudCfg"

        /**
         * SYNCHRONIZED mode makes concurrent first accesses share one created object.
         */
        val INSTANCE: CloudCfg by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            CloudCfg()
        }
    }

    override fun getCfgPAth(): String {
        return "/ixdavo/cfg/cloud_cfg.xml"
    }

    /**
     * Reads the auto-deploy keys and only the allowedEdit flag of the device-cloud section. It
     * does not fill empty values the way load() does.
     */
    override suspend fun loadBySuspend(): CloudCfg {
        val start_time = System.currentTimeMillis()
        LogUtil.d(MqttConf.TAG, "load start $start_time")
        val p = Dxml()
        val result = p.load(getCfgPAth())
        if (result) {
            autoDeployCfg.enable = p.getInt("/cloud/auto_deploy/enable", autoDeployCfg.enable)
            autoDeployCfg.projectId = p.getText("/cloud/auto_deploy/projectId", autoDeployCfg.projectId)
            autoDeployCfg.deviceName = p.getText("/cloud/auto_deploy/deviceName", autoDeployCfg.deviceName)
            // Default 1 makes a missing key read as true; any other stored number, e.g. 0 or 2,
            // gives false.
            deviceCloudCfg.allowedEdit = p.getInt("/cloud/DeviceCloudCfg/allowedEdit", 1) == 1
        } else {
            saveBySuspend()
        }
        val end_time = System.currentTimeMillis()
        LogUtil.d(MqttConf.TAG, "load end $end_time")
        LogUtil.d(MqttConf.TAG, "load time ${end_time - start_time}")
        return INSTANCE
    }


    override suspend fun saveBySuspend(): CloudCfg {
        val start_time = System.currentTimeMillis()
        LogUtil.d(TAG, "save start $start_time")

        val p = Dxml()
        p.setInt("/cloud/auto_deploy/enable", autoDeployCfg.enable)
        p.setText("/cloud/auto_deploy/projectId", autoDeployCfg.projectId)
        p.setText("/cloud/auto_deploy/deviceName", autoDeployCfg.deviceName)
        p.setInt("/cloud/DeviceCloudCfg/allowedEdit", if (allowedEdit) 1 else 0)
        p.setText("/cloud/DeviceCloudCfg/project_id", deviceCloudCfg.project_id)
        p.setText("/cloud/DeviceCloudCfg/name", deviceCloudCfg.name)
        p.setInt("/cloud/DeviceCloudCfg/cloudRegistrationStatusCode", deviceCloudCfg.cloudRegistrationStatusCode)
        p.setText("/cloud/DeviceCloudCfg/cloudRegistrationStatusMsg", deviceCloudCfg.cloudRegistrationStatusMsg)
        p.save(getCfgPAth())

        val end_time = System.currentTimeMillis()
        LogUtil.d(TAG, "save end $end_time")
        LogUtil.d(TAG, "save time ${end_time - start_time}")
        return INSTANCE
    }

    override suspend fun clearBySuspend(): CloudCfg {
        return INSTANCE
    }

    override fun load(): CloudCfg {
        val start_time = System.currentTimeMillis()
        LogUtil.d(MqttConf.TAG, "load start $start_time")
        val p = Dxml()
        val result = p.load(getCfgPAth())
        if (result) {
            autoDeployCfg.enable = p.getInt("/cloud/auto_deploy/enable", autoDeployCfg.enable)
            autoDeployCfg.projectId = p.getText("/cloud/auto_deploy/projectId", autoDeployCfg.projectId)
            autoDeployCfg.deviceName = p.getText("/cloud/auto_deploy/deviceName", autoDeployCfg.deviceName)

            // Must run before the fallbacks below, since they read deviceCloudCfg.
            loadDeviceCloudCfg(p)

            // Example: stored projectId "" and project_id "p1" leave autoDeployCfg.projectId as
            // "p1".
            if (autoDeployCfg.projectId.isNullOrEmpty()) {
                autoDeployCfg.projectId = deviceCloudCfg.project_id
            }
            if (autoDeployCfg.deviceName.isNullOrEmpty()) {
                autoDeployCfg.deviceName = deviceCloudCfg.name
            }
        } else {
            // A missing or unreadable file is recreated from the current values, which are the
            // defaults on first run.
            save()
        }
        val end_time = System.currentTimeMillis()
        LogUtil.d(MqttConf.TAG, "load end $end_time")
        LogUtil.d(MqttConf.TAG, "load time ${end_time - start_time}")
        return INSTANCE
    }


    override fun save(): CloudCfg {
        val start_time = System.currentTimeMillis()
        LogUtil.d(TAG, "save start $start_time")

        saveAll()

        val end_time = System.currentTimeMillis()
        LogUtil.d(TAG, "save end $end_time")
        LogUtil.d(TAG, "save time ${end_time - start_time}")
        return INSTANCE
    }

    /**
     * Each getter falls back to the current field value, so absent keys keep what is in memory;
     * allowedEdit instead falls back to true.
     */
    fun loadDeviceCloudCfg(p: Dxml) {
        deviceCloudCfg.allowedEdit = p.getInt("/cloud/DeviceCloudCfg/allowedEdit", 1) == 1
        deviceCloudCfg.project_id = p.getText("/cloud/DeviceCloudCfg/project_id", deviceCloudCfg.project_id)
        deviceCloudCfg.name = p.getText("/cloud/DeviceCloudCfg/name", deviceCloudCfg.name)
        deviceCloudCfg.cloudRegistrationStatusMsg =
            p.getText("/cloud/DeviceCloudCfg/cloudRegistrationStatusMsg", deviceCloudCfg.cloudRegistrationStatusMsg)
        deviceCloudCfg.cloudRegistrationStatusCode =
            p.getInt("/cloud/DeviceCloudCfg/cloudRegistrationStatusCode", deviceCloudCfg.cloudRegistrationStatusCode)
    }

    /**
     * Stores the caller's object itself, not a copy of its fields, so later changes the caller
     * makes to it show up here until the next load or clear.
     */
    fun saveDeviceCloudCfg(deviceCloudCfg: DeviceCloudCfg) {
        val start_time = System.currentTimeMillis()
        LogUtil.d(TAG, "saveDeviceCloudCfg start $start_time")
        this.deviceCloudCfg = deviceCloudCfg
        saveAll()
        val end_time = System.currentTimeMillis()
        LogUtil.d(TAG, "saveDeviceCloudCfg end $end_time")
        LogUtil.d(TAG, "saveDeviceCloudCfg time ${end_time - start_time}")
    }

    /**
     * Resets both sections in memory and deletes the file; the top-level allowedEdit field is left
     * as is, and this object is returned rather than INSTANCE.
     */
    override fun clear(): CloudCfg {
        autoDeployCfg = AutoDeployCfg()
        deviceCloudCfg = DeviceCloudCfg()
        FileUtil.deleteFile(getCfgPAth())
        return this
    }

    /**
     * Copies fields into the existing autoDeployCfg and also mirrors projectId into
     * deviceCloudCfg.project_id, so both sections hold the same project id in the file.
     */
    fun saveAutoDeploy(autoDeploy: AutoDeployCfg) {
        val start_time = System.currentTimeMillis()
        LogUtil.d(TAG, "saveAutoDeploy start $start_time")
        autoDeployCfg.enable = autoDeploy.enable
        autoDeployCfg.projectId = autoDeploy.projectId
        autoDeployCfg.deviceName = autoDeploy.deviceName
        autoDeployCfg.isDifferProjectId = autoDeploy.isDifferProjectId
        deviceCloudCfg.project_id = autoDeploy.projectId
        saveAll()
        val end_time = System.currentTimeMillis()
        LogUtil.d(TAG, "saveAutoDeploy end $end_time")
        LogUtil.d(TAG, "saveAutoDeploy time ${end_time - start_time}")
    }

    /**
     * Builds a new Dxml from memory each time rather than editing a loaded document, so the file
     * receives only the eight keys set here.
     */
    private fun saveAll() {
        val p = Dxml()
        p.setInt("/cloud/auto_deploy/enable", autoDeployCfg.enable)
        p.setText("/cloud/auto_deploy/projectId", autoDeployCfg.projectId)
        p.setText("/cloud/auto_deploy/deviceName", autoDeployCfg.deviceName)
        p.setInt("/cloud/DeviceCloudCfg/allowedEdit", if (deviceCloudCfg.allowedEdit) 1 else 0)
        p.setText("/cloud/DeviceCloudCfg/project_id", deviceCloudCfg.project_id)
        p.setText("/cloud/DeviceCloudCfg/name", deviceCloudCfg.name)
        p.setInt("/cloud/DeviceCloudCfg/cloudRegistrationStatusCode", deviceCloudCfg.cloudRegistrationStatusCode)
        p.setText("/cloud/DeviceCloudCfg/cloudRegistrationStatusMsg", deviceCloudCfg.cloudRegistrationStatusMsg)
        p.save(getCfgPAth())
    }

    /**
     * Auto-deploy name wins when non-empty, then the device-cloud name, else "". E.g. "" and
     * "dev1" gives "dev1".
     */
    fun getDeviceName(): String {
        var deviceName = ""
        if (autoDeployCfg.deviceName.length > 0) {
            deviceName = autoDeployCfg.deviceName
        } else if (deviceCloudCfg.name.length > 0) {
            deviceName = deviceCloudCfg.name
        }
        return deviceName
    }

    /**
     * Same order as getDeviceName: auto-deploy projectId if non-empty, else project_id, else "".
     */
    fun getProjectId(): String {
        var projectId = ""
        if (autoDeployCfg.projectId.length > 0) {
            projectId = autoDeployCfg.projectId
        } else if (deviceCloudCfg.project_id.length > 0) {
            projectId = deviceCloudCfg.project_id
        }
        return projectId
    }
}
