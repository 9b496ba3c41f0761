/*
 * Backs a device setup screen. loadDeviceCfg reads cloud registration, auto-deploy and project
 * data through CloudHelper, plus panel, volume, video and language settings from sys, and posts
 * them to LiveData fields that the screen observes. The save methods write the user's choices back
 * through CloudHelper or sys. The private mAutoDeployData copy and mCloudAllowedEdit flag are
 * filled only by loadDeviceCfg, so it must run first: before then, saveAutoDeployData stores no
 * auto-deploy data and saveMode treats building and unit as editable. Every update uses postValue,
 * so these methods may be called off the main thread, but observers see the values later.
 */
package com.ixdavo.viewmodel

import android.content.Context
import android.text.TextUtils
import android.util.Log

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.ixdavo.base.language.LangManager
import com.ixdavo.base.language.LangObj
import com.ixdavo.base.utils.LogUtil
import com.ixdavo.cloud.common.AutoDeployCfg
import com.ixdavo.cloud.common.DeviceCloudCfg
import com.ixdavo.cloud.entity.MqttConf
import com.ixdavo.misc.Sound
import com.ixdavo.misc.cloud.CloudHelper
import com.ixdavo.utils.ArrayStringsUtil
import com.ixdavo.v700.sys

class SetupDeviceViewModel : ViewModel() {
    private val TAG = "SetupDeviceViewModel"
    /**
     * Working copy of the auto-deploy settings, built by loadDeviceCfg and then changed in place
     * by saveAutoDeployData; it stays null until loadDeviceCfg runs.
     */
    private var mAutoDeployData: AutoDeployCfg? = null
    private var mDeviceCloudCfg: DeviceCloudCfg? = null
    /**
     * Edit permission settled by the last loadDeviceCfg; saveMode reuses it so that changing the
     * mode does not reopen fields the cloud settings locked.
     */
    private var mCloudAllowedEdit = true

    private val _mAutoDeployCfg: MutableLiveData<AutoDeployCfg> = MutableLiveData()
    val mAutoDeployCfg: MutableLiveData<AutoDeployCfg>
        get() = _mAutoDeployCfg

    private val _mProjectId: MutableLiveData<String> = MutableLiveData()
    val mProjectId: MutableLiveData<String>
        get() = _mProjectId

    private val _mCMSIP: MutableLiveData<String> = MutableLiveData()
    val mCMSIP: MutableLiveData<String>
        get() = _mCMSIP

    private val _mAutoDeployEditable: MutableLiveData<Boolean> = MutableLiveData()
    val mAutoDeployEditable: MutableLiveData<Boolean>
        get() = _mAutoDeployEditable

    private val _mDeviceInfoEditable: MutableLiveData<Boolean> = MutableLiveData()
    val mDeviceInfoEditable: MutableLiveData<Boolean>
        get() = _mDeviceInfoEditable

    private val _mProjectIdEditable: MutableLiveData<Boolean> = MutableLiveData()
    val mProjectIdEditable: MutableLiveData<Boolean>
        get() = _mProjectIdEditable

    private val _mProjectIdVisible: MutableLiveData<Boolean> = MutableLiveData()
    val mProjectIdVisible: MutableLiveData<Boolean>
        get() = _mProjectIdVisible

    private val _mCMSIPVisible: MutableLiveData<Boolean> = MutableLiveData()
    val mCMSIPVisible: MutableLiveData<Boolean>
        get() = _mCMSIPVisible

    /**
     * Registration method code from CloudHelper.getRegisterTo, compared against
     * MqttConf.REGISTER_CLOUD_SERVICE and MqttConf.REGISTER_CMS to decide which cloud fields are
     * shown.
     */
    private val _mCloudRegisterTo: MutableLiveData<Int> = MutableLiveData()
    val mCloudRegisterTo: MutableLiveData<Int>
        get() = _mCloudRegisterTo

    /**********************Device settings**********************/
    //Mode
    private val _mModeValue: MutableLiveData<Int> = MutableLiveData()
    val mModeValue: MutableLiveData<Int>
        get() = _mModeValue

    //Whether the building number can be edited
    private val _mBuildEditable: MutableLiveData<Boolean> = MutableLiveData()
    val mBuildEditable: MutableLiveData<Boolean>
        get() = _mBuildEditable

    //Building number
    private val _mBuildValue: MutableLiveData<String> = MutableLiveData()
    val mBuildValue: MutableLiveData<String>
        get() = _mBuildValue

    //Whether the unit number can be edited
    private val _mUnitEditable: MutableLiveData<Boolean> = MutableLiveData()
    val mUnitEditable: MutableLiveData<Boolean>
        get() = _mUnitEditable

    //Unit number
    private val _mUnitValue: MutableLiveData<String> = MutableLiveData()
    val mUnitValue: MutableLiveData<String>
        get() = _mUnitValue

    private val _mDeviceIndexValue: MutableLiveData<String> = MutableLiveData()
    val mDeviceIndexValue: MutableLiveData<String>
        get() = _mDeviceIndexValue

    //The currently selected language
    private val _mDeviceLangValue: MutableLiveData<Int> = MutableLiveData()
    val mDeviceLangValue: MutableLiveData<Int>
        get() = _mDeviceLangValue

    //Speaker volume
    private val _mIntercomVolumeValue: MutableLiveData<Int> = MutableLiveData()
    /**
     * Holds 5 minus the stored talk volume, so a stored 1 is shown as 4; a stored -1 is passed
     * through unchanged.
     */
    val mIntercomVolumeValue: MutableLiveData<Int>
        get() = _mIntercomVolumeValue

    //Touch volume
    private val _mKeypadVolumeValue: MutableLiveData<Int> = MutableLiveData()
    val mKeypadVolumeValue: MutableLiveData<Int>
        get() = _mKeypadVolumeValue

    //Menu function prompt tone volume
    private val _mPromptVolumeValue: MutableLiveData<Int> = MutableLiveData()
    val mPromptVolumeValue: MutableLiveData<Int>
        get() = _mPromptVolumeValue

    //Defense prompt tone volume
    private val _mAlarmVolumeValue: MutableLiveData<Int> = MutableLiveData()
    val mAlarmVolumeValue: MutableLiveData<Int>
        get() = _mAlarmVolumeValue

    //Device video resolution
    private val _mDeviceResolutionValue: MutableLiveData<Int> = MutableLiveData()
    val mDeviceResolutionValue: MutableLiveData<Int>
        get() = _mDeviceResolutionValue

    //Device password
    private val _mDevicePasswordValue: MutableLiveData<String> = MutableLiveData()
    val mDevicePasswordValue: MutableLiveData<String>
        get() = _mDevicePasswordValue

    //Device language list
    private val _mLangDataList: MutableLiveData<List<String>> = MutableLiveData()
    val mLangDataList: MutableLiveData<List<String>>
        get() = _mLangDataList

    /**
     * Save projectId information
     * @param option        Registration method
     * @param projectId    projectId selected by user
     * @param save          Whether to save option
     */
    fun saveAutoDeployData(
        option: Int, server: String,
        projectId: String, save: Boolean
    ) {
        LogUtil.d(
            TAG, "saveAutoDeployData: option:" + option +
                    " server:" + server +
                    "   projectId:" + projectId + " " +
                    "save:" + save + " "
        )
        // Any other option returns without touching the auto-deploy data or the server.
        if (option == MqttConf.REGISTER_CLOUD_SERVICE ||
            option == MqttConf.REGISTER_CMS) {
            mAutoDeployData?.let {
                // Both flags are reset first, so each branch below only has to set what it turns
                // on.
                it.isDifferProjectId = false
                it.enable = 0
                // An id containing "*" keeps the stored id and enables auto-deploy; when nothing
                // is stored yet it takes CloudHelper.getProjectId, or "" if that is null.
                if (projectId.contains("*")) {
                    if (it.projectId.isEmpty()) {
                        val localProjectId = CloudHelper.getProjectId() ?: ""
                        it.projectId = localProjectId
                        it.isDifferProjectId = false
                    }
                    it.enable = 1
                } else if (CloudHelper.isProjectIdLegal(projectId)) {
                    LogUtil.d(
                        TAG, "saveAutoDeployData: projectId != it.projectId:  "
                                + (projectId != it.projectId)
                                + "   it.projectId:" + it.projectId
                    )
                    if (projectId != it.projectId) {
                        //User input projectId has been changed
                        it.isDifferProjectId = true
                    }
                    it.projectId = projectId
                    it.enable = 1
                } else if (TextUtils.isEmpty(projectId)) {
                    it.projectId = ""
                    it.enable = 0
                }
                LogUtil.d(
                    TAG, "saveAutoDeployData: mAutoDeployData!!.projectId:"
                            + mAutoDeployData!!.projectId
                            + "   isDifferProjectId:" + it.isDifferProjectId
                )
                // The device name is refreshed on every path through this block, whatever happened
                // to the project id.
                it.deviceName = CloudHelper.getDeviceName() ?: ""
            }
            // With save false, only the in-memory copy changes, and a later call with save true is
            // needed to persist it.
            if (save) {
                // A legal id is persisted, and the device info is reported only when auto-deploy
                // ended up enabled.
                if (CloudHelper.isProjectIdLegal(mAutoDeployData?.projectId)) {
                    mAutoDeployData?.let {
                        CloudHelper.saveAutoDeployData(it)
                        if (it.enable == 1){
                            CloudHelper.reportDeploymentDeviceInfo(mAutoDeployData!!)
                        }
                    }
                } else if (mAutoDeployData?.projectId == null ||
                    mAutoDeployData?.projectId!!.isEmpty()
                ) {
                    mAutoDeployData?.projectId = ""
                    mAutoDeployData?.let {
                        CloudHelper.saveAutoDeployData(it)
                    }
                }
                // Only CMS registration sets the server here; the cloud service option leaves it
                // unchanged.
                if (option == MqttConf.REGISTER_CMS) {
                    CloudHelper.setServer(option, server)
                }
            }
        }
    }

    /**
     * Writes the registration option and server straight through CloudHelper, without touching the
     * auto-deploy data.
     */
    fun saveCloudEnable(option: Int, server: String) {
        LogUtil.d(TAG, "saveCloudEnable  enable:" + option + "    server:" + server)
        CloudHelper.setServer(option, server)
    }

    /**
     * Check if the registration method has been switched
     * @param cloudCode     Registration method to compare with the current one
     * @return              Return true if the choices have been inconsistent
     */
    fun checkModelSwitch(cloudCode: Int): Boolean {
        // For example, a stored REGISTER_CMS compared with REGISTER_CLOUD_SERVICE gives true.
        val registerTo = CloudHelper.getRegisterTo()
        return registerTo != cloudCode
    }

    /**
     * Initialize the data of all controls
     */
    fun loadDeviceCfg(context: Context) {
        val cloudEnable = CloudHelper.isCloudOrCMSEnable()
        val registerTo = CloudHelper.getRegisterTo()
        var allowedEdit = true
        val autoDeployData = CloudHelper.getAutoDeployData()
        // Copied into a new object, so in-place edits by saveAutoDeployData leave the object
        // returned by CloudHelper unchanged until it is saved.
        mAutoDeployData = AutoDeployCfg(autoDeployData.enable, autoDeployData.projectId,
            autoDeployData.deviceName)
        mDeviceCloudCfg = CloudHelper.getDeviceCloudCfg()
        _mCloudRegisterTo.postValue(registerTo)
        if (cloudEnable) {
            //Registered on the platform
            _mAutoDeployCfg.postValue(mAutoDeployData)
            _mProjectIdVisible.postValue(registerTo == MqttConf.REGISTER_CLOUD_SERVICE)
            _mProjectId.postValue(
                getShowProjectIdText(mAutoDeployData!!, mDeviceCloudCfg!!)
            )
            _mCMSIPVisible.postValue(registerTo == MqttConf.REGISTER_CMS)
            if (registerTo == MqttConf.REGISTER_CMS) {
                _mCMSIP.postValue(CloudHelper.getCMSIp())
            } else {
                _mCMSIP.postValue("")
            }
            // When device info is being updated, auto-deploy is locked, and device info and the
            // project id follow CloudHelper.allowedEdit. Otherwise everything is editable and
            // allowedEdit is forced back to true.
            val updateDeviceInfo = CloudHelper.isUpdateDeviceInfo()
            allowedEdit = CloudHelper.allowedEdit()
            Log.d(
                TAG, "getAutoDeployStatus: updateDeviceInfo："
                        + updateDeviceInfo + "   allowedEdit:" + allowedEdit + " "
            )
            if (updateDeviceInfo) {
                if (allowedEdit) {
                    _mDeviceInfoEditable.postValue(true)
                    _mProjectIdEditable.postValue(true)
                } else {
                    _mDeviceInfoEditable.postValue(false)
                    _mProjectIdEditable.postValue(false)
                }
                _mAutoDeployEditable.postValue(false)
            } else {
                _mAutoDeployEditable.postValue(true)
                _mDeviceInfoEditable.postValue(true)
                _mProjectIdEditable.postValue(true)
                allowedEdit = true
            }
        } else {
            //Unregistered in cloud service
            _mProjectId.postValue(
                getShowProjectIdText(mAutoDeployData!!, mDeviceCloudCfg!!)
            )
            // In this branch the auto-deploy and project id editability are not posted, so they
            // keep any earlier value, and allowedEdit stays true.
            _mDeviceInfoEditable.postValue(true)
            _mProjectIdVisible.postValue(false)
            _mCMSIP.postValue("")
            _mCMSIPVisible.postValue(false)
        }
        _mModeValue.postValue(sys.panel.mode)
        _mDeviceIndexValue.postValue(sys.panel.index.toString())

        // -1 is passed through as is, and any other value is inverted as 5 - talk.
        if (sys.volume.talk == -1) {
            _mIntercomVolumeValue.postValue(-1)
        } else {
            _mIntercomVolumeValue.postValue(5 - sys.volume.talk)
        }
        _mKeypadVolumeValue.postValue(sys.volume.keypad)
        _mPromptVolumeValue.postValue(sys.volume.prompt)
        _mAlarmVolumeValue.postValue(sys.volume.alarm)
        _mDeviceResolutionValue.postValue(sys.video.format)

        // Cached before posting so that saveMode applies the same permission later.
        mCloudAllowedEdit = allowedEdit
        postValueWithMode(allowedEdit)

        // The list is the built-in language names from ArrayStringsUtil followed by the names
        // loaded from sys.langLcdListPath (limited by sys.langLcdMax), in that order; the
        // selection is posted separately from sys.language_code.
        val mLangDatalist = ArrayStringsUtil.getLangArray()
        val langLcdList: List<LangObj> =
            LangManager.getInstance().loadLangList(sys.langLcdListPath, sys.langLcdMax)
        val tempLangList = ArrayList<String>()
        tempLangList.addAll(mLangDatalist)
        for (langObj in langLcdList) {
            tempLangList.add(langObj.name)
        }
        LogUtil.d(TAG, "tempLangList  size:" + tempLangList.size)
        _mLangDataList.postValue(tempLangList)
        _mDeviceLangValue.postValue(sys.language_code)
    }

    /**
     * Save the mode
     * @param mSelect Current selection value
     */
    fun saveMode(mSelect: Int) {
        // Saved before reposting so observers read the persisted mode. In modes other than 1,
        // building and unit follow the cloud edit permission settled in loadDeviceCfg.
        sys.panel.mode = mSelect
        // The mode is written to sys and persisted before the success sound plays and the value is
        // posted again.
        sys.save()
        //Mode modification successful, prompt
        Sound.play(Sound.modify_success, false, Sound.VOLUME_TYPE_PROMPT, null)
        _mModeValue.postValue(sys.panel.mode)
        postValueWithMode(mCloudAllowedEdit)
    }

    /**
     * Get the correct projectId to display
     */
    private fun getShowProjectIdText(
        mAutoDeployData: AutoDeployCfg,
        mDeviceCloudCfg: DeviceCloudCfg
    ): String {
        // Uses the auto-deploy id when it is legal, otherwise the cloud config's project_id, and
        // converts the chosen id with getProjectShowId; when neither is legal it returns "".
        var projectId = ""
        if (CloudHelper.isProjectIdLegal(mAutoDeployData.projectId)) {
            projectId = mAutoDeployData.projectId
        }else if (CloudHelper.isProjectIdLegal(mDeviceCloudCfg.project_id)) {
            projectId = mDeviceCloudCfg.project_id
        }
        if (CloudHelper.isProjectIdLegal(projectId)){
            projectId = CloudHelper.getProjectShowId(projectId)
        }else{
            projectId = ""
        }
        return projectId
    }

    /**
     * Update the building and unit fields and their editability according to the mode
     */
    private fun postValueWithMode(cloudAllowedEdit: Boolean) {
        // Reads sys.panel.mode itself, so callers must set the mode before calling, as saveMode
        // does. Mode 1 only posts "0" and never writes sys.talk.
        if (sys.panel.mode == 1) {
            //Mode 1: building and unit fixed to 0 and not editable
            _mBuildEditable.postValue(false)
            _mUnitEditable.postValue(false)
            _mBuildValue.postValue("0")
            _mUnitValue.postValue("0")
        } else {
            //Other modes: editable when the cloud settings allow it
            _mBuildEditable.postValue(cloudAllowedEdit)
            _mUnitEditable.postValue(cloudAllowedEdit)
            _mBuildValue.postValue(sys.talk.building.toString())
            _mUnitValue.postValue(sys.talk.unit.toString())
        }
    }

    /**
     * Delegates to Sound.setVolume right away; the volume LiveData fields are not updated here.
     */
    fun setVolume(volumeType: Int, volume: Int) {
        Sound.setVolume(volumeType, volume)
    }
}
