/*
 * Runs a two-page device setup screen driven by keypad keys. Each row is a SettingItem shown
 * through SettingItemAdapter and edited through a TextEdit or TextCombox bound to it. Observed
 * SetupDeviceViewModel values are copied into the items, and only rows on the visible page are
 * refreshed. Each widget's finish listener checks the input and writes it back through the
 * ViewModel, or through sys followed by sys.save(). The cloud registration mode decides which
 * items appear on each page, and changing it enters a confirmation state that the "#" key commits
 * and "*" cancels. Items are built once in onCreate before the views and observers, and the config
 * is reloaded on every onResume and on the cloud update broadcast.
 */
package com.ixdavo.setup

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixdavo.base.utils.LogUtil
import com.ixdavo.cloud.common.AutoDeployCfg
import com.ixdavo.cloud.entity.MqttConf
import com.ixdavo.misc.Sound
import com.ixdavo.misc.cloud.CloudHelper
import com.ixdavo.panel.R
import com.ixdavo.utils.ArrayStringsUtil
import com.ixdavo.v700.Constants
import com.ixdavo.v700.LogUtils
import com.ixdavo.v700.sys
import com.ixdavo.viewmodel.SetupDeviceViewModel
import com.ixdavo.widget.TextBase
import com.ixdavo.widget.TextCombox
import com.ixdavo.widget.TextEdit
import com.ixdavo.widget.keylayout.SettingItem
import com.ixdavo.widget.keylayout.SettingItemAdapter
import java.util.Locale

class SetupDeviceActivity : SetupBaseLabel() {


    /**
     * These SettingItem objects are created once in createItemList and then moved between pages:
     * loadPageOne and loadPageTwo add these same instances to mItemList, so a value written into
     * an item while it is off screen shows up when its page is loaded.
     */
    private var mSettingItemBuild: SettingItem? = null
    private var mSettingItemUnit: SettingItem? = null
    private var mSettingItemDeviceIndex: SettingItem? = null
    private var mSettingItemDeviceLang: SettingItem? = null
    private var mSettingItemIntercomVolume: SettingItem? = null
    private var mSettingItemAlarmVolume: SettingItem? = null
    private var mSettingItemDeviceSize: SettingItem? = null
    private var mSettingItemDevicePwd: SettingItem? = null
    private var mSettingItemCloud: SettingItem? = null
    private var mSettingItemCMSIP: SettingItem? = null
    private var mSettingItemProjectId: SettingItem? = null
    private var mSettingItemMode: SettingItem? = null

    private var mSettingItemPromptVolume: SettingItem? = null
    private var mSettingItemKeypadVolume: SettingItem? = null


    /**
     * Assigned in onCreate before the items, listeners and observers that use it are created.
     */
    private lateinit var setupDeviceViewModel: SetupDeviceViewModel


    /**
     * Latest auto-deploy config from the ViewModel. It stays null until its observer fires; while
     * it is null, edits to mode, building, unit and index are saved without re-saving auto-deploy
     * data.
     */
    private var mAutoDeployCfg: AutoDeployCfg? = null
    /**
     * Committed register mode. It is assigned only by the mCloudRegisterTo observer. While a
     * switch awaits confirmation, the pending choice lives in mSettingItemCloud.selectedIndex
     * instead, and "*" reverts to this value.
     */
    private var mRegisterTo=0

    private var mRecyclerView: RecyclerView?=null
    private var mItemAdapter: SettingItemAdapter?=null
    private var mAutoDeployEnable = 1
    /**
     * Shown on creation and hidden while the confirmation tip is visible, together with the list.
     */
    private var txtUp: TextView?=null
    private var txtDn: TextView?=null
    private var tvConfirmTip: TextView?=null

    private val TAG = "SetupDeviceActivity"

    /**
     * Backing list given to the adapter. It is only cleared and refilled, never reassigned, so
     * notifying the adapter is enough to show a new page.
     */
    private var mItemList = ArrayList<SettingItem>()
    /**
     * Server address as last reported by the ViewModel or last accepted from the server editor;
     * every save of cloud or auto-deploy data passes it along.
     */
    private var mCMSIPServer = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so the value is already in place when the base class's
        // onCreate runs.
        openBroadcast=true
        super.onCreate(savedInstanceState)
        // viewModel初始化
        setupDeviceViewModel= ViewModelProvider(this)[SetupDeviceViewModel::class.java]

       // Listens for the cloud device-info update broadcast; onDestroy unregisters this receiver.
       val filter= IntentFilter()
        filter.addAction("action_cloud_update_device_info")
        registerReceiver(receiver,filter)

        // The RTL layout is chosen here, and findView also reverses the grid for RTL.
        if (Constants.isLayoutRtl(this)) {
            setContentView(R.layout.activity_device_rtl);
        } else {
            setContentView(R.layout.activity_device);
        }

        setLoopSelect(true)
        createItemList()
        findView()
        setLoopSelect(false)
        // Two pages, matching loadPageOne and loadPageTwo. mItemList is still empty at this point;
        // the first page is filled when an observer in initObserve calls loadPageByIndex(0).
        setPageMax(2)
        txtUp?.visibility = View.VISIBLE
        txtDn?.visibility = View.VISIBLE
        // Observers are registered last because their callbacks write to the items and the adapter
        // created above.
        initObserve()

    }

    /**
     * True between choosing a different register mode in the cloud item and pressing "#" or "*".
     * While it is set, observers do not rebuild page one, and displayRegisterTo returns the
     * pending selection.
     */
    private var isConfirmSwitchCloudMode=false

    /**
     * Refills mItemList for page one, with the cloud item always first. Cloud-service mode adds
     * the project id and ends with intercom volume (8 rows). CMS mode adds the server address and
     * stops at language (7 rows). Any other value adds intercom and keypad volume (8 rows).
     * Callers must notify the adapter afterwards, and the !! operators require createItemList to
     * have run.
     */
    private fun loadPageOne(registerTo:Int) {
        mItemList.clear()
        mItemList.add(mSettingItemCloud!!)
        if ((registerTo == MqttConf.REGISTER_CLOUD_SERVICE) || (registerTo == MqttConf.REGISTER_CMS)) {
            if (registerTo == MqttConf.REGISTER_CLOUD_SERVICE) {
                mItemList.add(mSettingItemProjectId!!)
                mItemList.add(mSettingItemMode!!)
                mItemList.add(mSettingItemBuild!!)
                mItemList.add(mSettingItemUnit!!)
                mItemList.add(mSettingItemDeviceIndex!!)
                mItemList.add(mSettingItemDeviceLang!!)
                mItemList.add(mSettingItemIntercomVolume!!)
            } else {
                mItemList.add(mSettingItemCMSIP!!)
                mItemList.add(mSettingItemMode!!)
                mItemList.add(mSettingItemBuild!!)
                mItemList.add(mSettingItemUnit!!)
                mItemList.add(mSettingItemDeviceIndex!!)
                mItemList.add(mSettingItemDeviceLang!!)
            }
        } else {
            mItemList.add(mSettingItemMode!!)
            mItemList.add(mSettingItemBuild!!)
            mItemList.add(mSettingItemUnit!!)
            mItemList.add(mSettingItemDeviceIndex!!)
            mItemList.add(mSettingItemDeviceLang!!)
            mItemList.add(mSettingItemIntercomVolume!!)
            mItemList.add(mSettingItemKeypadVolume!!)
        }

    }

    /**
     * Page two takes the remaining items, so for a given mode each item appears on exactly one
     * page. The project id appears only in cloud-service mode and the server address only in CMS
     * mode. Intercom volume moves here in CMS mode, and keypad volume moves here in cloud-service
     * mode.
     */
    private fun loadPageTwo(registerTo:Int) {
        mItemList.clear()
        if ((registerTo == MqttConf.REGISTER_CLOUD_SERVICE) || (registerTo == MqttConf.REGISTER_CMS)) {
            if (registerTo == MqttConf.REGISTER_CLOUD_SERVICE) {
                mItemList.add(mSettingItemKeypadVolume!!)
                mItemList.add(mSettingItemPromptVolume!!)
                mItemList.add(mSettingItemAlarmVolume!!)
                mItemList.add(mSettingItemDeviceSize!!)
                mItemList.add(mSettingItemDevicePwd!!)
            } else {
                mItemList.add(mSettingItemIntercomVolume!!)
                mItemList.add(mSettingItemKeypadVolume!!)
                mItemList.add(mSettingItemPromptVolume!!)
                mItemList.add(mSettingItemAlarmVolume!!)
                mItemList.add(mSettingItemDeviceSize!!)
                mItemList.add(mSettingItemDevicePwd!!)
            }
        } else {
            mItemList.add(mSettingItemPromptVolume!!)
            mItemList.add(mSettingItemAlarmVolume!!)
            mItemList.add(mSettingItemDeviceSize!!)
            mItemList.add(mSettingItemDevicePwd!!)
        }

    }

    /**
     * Returns a fresh SettingItem; the password item is the only caller.
     */
    private fun settingItem(): SettingItem {
        val settingItemDevicePwd = SettingItem()
        return settingItemDevicePwd
    }

    /**
     * Creates every SettingItem with its title, its initial value and a bind listener. Each
     * listener runs when the adapter binds that row: it registers the widget through
     * addViewForOption and installs a finish listener. On true, the finish listener checks the
     * input where needed and saves it; on false, it resets the widget to the stored value.
     */
    private fun createItemList() {
        mSettingItemCloud = SettingItem().apply {
            title = getString(R.string.reg_to_cloud)
            type = 4
            mTextArray = ArrayStringsUtil.getCloudServiceArray(resources)
            addOnBindLayoutListener(object : SettingItem.OnBindLayoutListener {
                override fun onViewBind(textBase: TextBase) {
                    Log.d(TAG, "onBind: mSettingItemCloud")
                    addViewForOption(textBase)

                    // Confirming a different mode does not save it yet. The item records the
                    // pending choice, the list is swapped for the confirmation tip, and page one
                    // is rebuilt for the chosen mode; the save happens only when "#" is pressed in
                    // onKey.
                    val tcSetupAutoDeploy = textBase as TextCombox?
                    tcSetupAutoDeploy!!.setOnFinishListener{
                        LogUtils.d("setup", "mTcSetupAutoDeploy" + tcSetupAutoDeploy.text)
                        LogUtils.d("setup", "mTcSetupAutoDeploy ok $it")
                        if (it) {

                            // Confirming the mode already committed, for example selection 1 with
                            // mRegisterTo 1, changes nothing.
                            if(mRegisterTo!=(tcSetupAutoDeploy.mSelect)){
                                showTipView(true)
                                mSettingItemCloud?.selectedIndex = tcSetupAutoDeploy.mSelect
                                isConfirmSwitchCloudMode=true
                                loadPageOne(tcSetupAutoDeploy.mSelect)
                                mItemAdapter?.notifyDataSetChanged()
                            }

                        } else {
                            // Not confirmed: the combo snaps back to the committed mode.
                            tcSetupAutoDeploy.setSelect(mRegisterTo)
                        }
                    }
                }
            })

        }

        mSettingItemCMSIP = SettingItem().apply {
            title = getString(R.string.setup_network_server)
            type = 5
            addOnBindLayoutListener(object : SettingItem.OnBindLayoutListener {
                override fun onViewBind(textBase: TextBase) {
                    Log.d(TAG, "onBind: mSettingItemCMSIP")
                    addViewForOption(textBase);
                    // The editor holds four octet strings in mIp. Finishing is accepted only while
                    // mIpIdx is 3, the last octet; any other finish resets the text to
                    // mCMSIPServer.
                    val rpEditCMSIP = textBase as TextEdit
                    rpEditCMSIP.setOnFinishListener {
                        if ((it) && (rpEditCMSIP.mIpIdx == 3)) {
                            val param = IntArray(4)
                            var ipValid = false
                            // Empty octets stay 0, and the address counts as valid if any octet is
                            // nonzero. For example, "192", "168", "" and "5" give 192.168.0.5.
                            // Four zeros or four empty octets are rejected with the failure sound.
                            for (i in 0..3) {
                                if (rpEditCMSIP.mIp[i].isNotEmpty()) {
                                    param[i] = Integer.parseInt(rpEditCMSIP.mIp[i])
                                    if (param[i] != 0) {
                                        ipValid = true
                                    }
                                }
                            }
                            if (ipValid) {
                                // Locale.ENGLISH keeps the digits ASCII whatever the device
                                // language.
                                mCMSIPServer = String.format(
                                    Locale.ENGLISH,
                                    "%d.%d.%d.%d",
                                    param[0],
                                    param[1],
                                    param[2],
                                    param[3]
                                )
                                // Saves the address together with the cloud item's selected index
                                // as the register mode.
                                mSettingItemCloud?.selectedIndex?.let { it1 ->
                                    setupDeviceViewModel.saveCloudEnable(
                                        it1, mCMSIPServer
                                    )
                                }
                                Sound.play(Sound.modify_success, false, Sound.VOLUME_TYPE_PROMPT, null)
                            } else {
                                Sound.play(Sound.OrderModifyFailed, Sound.VOLUME_TYPE_PROMPT, null)
                            }
                        } else {
                            rpEditCMSIP.text = mCMSIPServer
                        }
                    }
                }
            })
        }

        mSettingItemProjectId = SettingItem().apply {
            title = getString(R.string.setup_device_project_id)
            type = 1
            // Up to 10 characters; CloudHelper.isProjectIdLegal decides whether the text is
            // accepted.
            mTextLength = 10
            addOnBindLayoutListener(object : SettingItem.OnBindLayoutListener {
                override fun onViewBind(textBase: TextBase) {
                    LogUtil.d(TAG, "onBind: mSettingItemProjectId")
                    addViewForOption(textBase)
                    val rpEditProjectId = textBase as TextEdit
                    rpEditProjectId.setOnFinishListener {
                        if (it) {
                            val projectId = rpEditProjectId.mText
                            if (CloudHelper.isProjectIdLegal(projectId)) {
                                Sound.play(Sound.modify_success, false, Sound.VOLUME_TYPE_PROMPT, null)
                                // Saved with the committed mode mRegisterTo and the current server
                                // address.
                                setupDeviceViewModel.saveAutoDeployData(
                                    mRegisterTo,
                                    mCMSIPServer,
                                    projectId,
                                    true
                                )
                            } else {
                                if (!TextUtils.isEmpty(projectId) && projectId.length >= 9) {
                                    Sound.play(Sound.modify_failed, false, Sound.VOLUME_TYPE_PROMPT, null)
                                } else {
                                    Sound.play(Sound.modify_failed, false, Sound.VOLUME_TYPE_PROMPT, null)
                                }

                            }
                        } else {
                            // Not confirmed: restores the text kept in the item, which the
                            // mProjectId observer keeps current.
                            rpEditProjectId.text = mSettingItemProjectId?.mText
                            LogUtil.d(TAG, "onBind: mSettingItemProjectId  text:${rpEditProjectId.text}")
                        }
                    }
                }
            })
        }

        mSettingItemMode = SettingItem().apply {
            title = getString(R.string.setup_device_mode)
            type = 4
            // The stored mode goes through toDisplayMode, so a mode past the end of the list shows
            // as entry 0.
            mTextArray = getModeItems()
            selectedIndex = toDisplayMode(sys.panel.mode)
            addOnBindLayoutListener(object : SettingItem.OnBindLayoutListener {
                override fun onViewBind(textBase: TextBase) {
                    Log.d(TAG, "onBind: mSettingItemMode")
                    addViewForOption(textBase)
                    val tcDeviceMode = textBase as TextCombox?
                    tcDeviceMode!!.setTextArray(getModeItems())
                    tcDeviceMode.setSelect(toDisplayMode(sys.panel.mode))
                    // A '#' as the first character handed to the click listener enables mode,
                    // building, unit and index through setConfigEnabled. The building, unit and
                    // index editors have the same hook.
                    tcDeviceMode.setOnDoClickListener{
                        if (it[0] == '#') {
                            setConfigEnabled(true)
                        }
                    }
                    // After saveMode, auto-deploy data is saved again with the received config's
                    // project id, but only once a config has arrived.
                    tcDeviceMode.setOnFinishListener {
                        if (it) {
                            setupDeviceViewModel.saveMode(tcDeviceMode.mSelect)
                            mAutoDeployCfg?.let { it1 ->
                                setupDeviceViewModel.saveAutoDeployData(
                                    mRegisterTo,
                                    mCMSIPServer,
                                    it1.projectId,
                                    true
                                )
                            }
                        } else {
                            tcDeviceMode.setSelect(tcDeviceMode.mSelect)
                        }
                    }
                }
            })
        }

        mSettingItemBuild = SettingItem().apply {
            title = getString(R.string.setup_device_build)
            type = 1
            // When sys.panel.mode is 1, building and unit show "0" and start disabled. The
            // mBuildEditable, mUnitEditable and mDeviceInfoEditable observers, or
            // setConfigEnabled, can change that later.
            mText = if (sys.panel.mode == 1) "0" else sys.talk.building.toString()
            // Three digits, matching the accepted range 1..999.
            mTextLength = 3
            isEnabled = sys.panel.mode != 1
            addOnBindLayoutListener(object : SettingItem.OnBindLayoutListener {
                override fun onViewBind(textBase: TextBase) {
                   Log.d(TAG, "onBind: mSettingItemBuild")
                    addViewForOption(textBase)
                    val rpEditBuild = textBase as TextEdit?
                    rpEditBuild!!.setOnDoClickListener{
                        if (it[0] == '#') {
                            setConfigEnabled(true)
                        }
                    }
                    rpEditBuild.setOnFinishListener{
                        // Empty text on confirm is treated like a cancel and restores the stored
                        // building number.
                        if ((it) && (rpEditBuild.mText.isNotEmpty())) {
                            val build = rpEditBuild.mText.toInt()
                            // Out-of-range input such as 0 is refused with the failure sound, and
                            // the editor reverts to sys.talk.building.
                            if ((build in 1..999)) {
                                sys.talk.building = build
                                sys.save()
                                Sound.play(Sound.modify_success, false, Sound.VOLUME_TYPE_PROMPT, null)

                                // The item text is updated too, because a later rebind fills the
                                // widget from the item.
                                mSettingItemBuild?.let { mSettingItemBuild?.mText=(rpEditBuild.mText) }

                                // Runs only once an auto-deploy config has arrived. The data is
                                // saved again with the committed mode, the server address and that
                                // config's project id.
                                mAutoDeployCfg?.let {
                                    setupDeviceViewModel.saveAutoDeployData(
                                        mRegisterTo,
                                        mCMSIPServer,
                                        it.projectId,
                                        true
                                    )
                                }
                            } else {
                                Sound.play(Sound.OrderModifyFailed, Sound.VOLUME_TYPE_PROMPT, null)
                                rpEditBuild.text = sys.talk.building.toString()
                            }
                        } else {
                            rpEditBuild.text = sys.talk.building.toString()
                        }
                    }
                }
            })
        }

        mSettingItemUnit = SettingItem().apply {
            title = getString(R.string.setup_device_unit)
            type = 1
            // Same flow as building, but the accepted range is 0..99, so unlike building a unit of
            // 0 is valid.
            mText = if (sys.panel.mode != 1) sys.talk.unit.toString() else "0"
            mTextLength = 2
            isEnabled = sys.panel.mode != 1
            addOnBindLayoutListener(object : SettingItem.OnBindLayoutListener {
                override fun onViewBind(textBase: TextBase) {
                    Log.d(TAG, "onBind: mSettingItemUnit")
                    addViewForOption(textBase)
                    val rpEditUnit = textBase as TextEdit?
                    rpEditUnit!!.setOnDoClickListener{
                        if (it[0] == '#') {
                            setConfigEnabled(true)
                        }
                    }
                    rpEditUnit.setOnFinishListener{
                        if ((it) && (rpEditUnit.mText.isNotEmpty())) {
                            val unit = rpEditUnit.mText.toInt()
                            // For example, "05" parses to 5 and is accepted, while "100" cannot be
                            // typed because of the two-character limit.
                            if ((unit in 0..99)) {
                                sys.talk.unit = unit
                                sys.save()
                                Sound.play(Sound.modify_success, false, Sound.VOLUME_TYPE_PROMPT, null)
                                mSettingItemUnit?.let {
                                    mSettingItemUnit?.mText=rpEditUnit.mText
                                }
                                mAutoDeployCfg?.let {
                                    setupDeviceViewModel.saveAutoDeployData(
                                        mRegisterTo,
                                        mCMSIPServer,
                                        it.projectId,
                                        true
                                    )
                                }
                            } else {
                                Sound.play(Sound.OrderModifyFailed, Sound.VOLUME_TYPE_PROMPT, null)
                                rpEditUnit.text = sys.talk.unit.toString()
                            }
                        } else {
                            rpEditUnit.text = sys.talk.unit.toString()
                        }
                    }
                }
            })
        }

        mSettingItemDeviceIndex = SettingItem().apply {
            title = getString(R.string.setup_device_index)
            type = 1
            // The device index accepts 1..99, so "0" or "00" fails and the editor shows
            // sys.panel.index again.
            mText = sys.panel.index.toString()
            mTextLength = 2
            addOnBindLayoutListener(object : SettingItem.OnBindLayoutListener {
                override fun onViewBind(textBase: TextBase) {
                    Log.d(TAG, "onBind: mSettingItemDeviceIndex")
                    addViewForOption(textBase)
                    val rpEditIndex = textBase as TextEdit?
                    rpEditIndex!!.setOnDoClickListener{
                        if (it[0] == '#') {
                            setConfigEnabled(true)
                        }
                    }
                    rpEditIndex.setOnFinishListener{
                        if ((it) && (rpEditIndex.mText.isNotEmpty())) {
                            val index = rpEditIndex.mText.toInt()
                            if ((index in 1..99)) {
                                sys.panel.index = index
                                sys.save()
                                Sound.play(Sound.modify_success, false, Sound.VOLUME_TYPE_PROMPT, null)
                                mSettingItemDeviceIndex?.mText=rpEditIndex.mText
                                mAutoDeployCfg?.let {
                                    setupDeviceViewModel.saveAutoDeployData(
                                        mRegisterTo,
                                        mCMSIPServer,
                                        it.projectId,
                                        true
                                    )
                                }
                            } else {
                                Sound.play(Sound.OrderModifyFailed, Sound.VOLUME_TYPE_PROMPT, null)
                                rpEditIndex.text = sys.panel.index.toString()
                            }
                        } else {
                            rpEditIndex.text = sys.panel.index.toString()
                        }
                    }
                }
            })
        }

        mSettingItemDeviceLang = SettingItem().apply {
            title = getString(R.string.setup_device_lang)
            type = 4
            mTextArray = ArrayStringsUtil.getLangArray()
            // The value of sys.language() is used as the index into the language array; the
            // mLangDataList observer later replaces both the array and the index.
            selectedIndex = sys.language()
            addOnBindLayoutListener(object : SettingItem.OnBindLayoutListener {
                override fun onViewBind(textBase: TextBase) {
                    Log.d(TAG, "onBind: mSettingItemDeviceLang")
                    addViewForOption(textBase)
                    val tcSetupDeviceLang = textBase as TextCombox?
                    tcSetupDeviceLang!!.setOnFinishListener{
                        if (it) {
                            // The language is set through sys.language(index) and then saved. The
                            // item keeps the index so that a rebind shows it.
                            sys.language(tcSetupDeviceLang.mSelect)
                            Sound.play(Sound.modify_success, false, Sound.VOLUME_TYPE_PROMPT, null)
                            sys.save()
                            mSettingItemDeviceLang?.selectedIndex = tcSetupDeviceLang.mSelect
                        } else {
                            tcSetupDeviceLang.setSelect(sys.language())
                        }
                    }
                }
            })
        }

        // The volume items are stored in their fields first; their setup below goes through those fields.
        SettingItem().apply {
            mSettingItemIntercomVolume = this
            title = getString(R.string.setup_device_intercom_vol)
            type = 4
            mSettingItemIntercomVolume?.mTextArray = ArrayStringsUtil.getSetupSetupVolumeArray()
            // The list index is 6 minus the stored talk level, and -1 shows as index 0; for
            // example, talk level 2 shows index 4.
            selectedIndex =
                if (sys.volume.talk == -1) 0 else 5 - sys.volume.talk + 1
            mSettingItemIntercomVolume?.addOnBindLayoutListener(object : SettingItem.OnBindLayoutListener {
                override fun onViewBind(textBase: TextBase) {
                    Log.d(TAG, "onBind: mSettingItemDeviceVolume")
                    addViewForOption(textBase)
                    val tcSetupSystemVolume = textBase as TextCombox?
                    tcSetupSystemVolume!!.setOnFinishListener{
                        if (it) {
                            // Passes the selected index minus one, so index 0 passes -1 and index
                            // 4 passes 3.
                            setupDeviceViewModel.setVolume(
                                Sound.VOLUME_TYPE_INTERCOM,
                                tcSetupSystemVolume.mSelect - 1
                            )
                            sys.save(true)
                            Sound.play(Sound.modify_success, false, Sound.VOLUME_TYPE_PROMPT, null)
                            mSettingItemIntercomVolume?.selectedIndex = tcSetupSystemVolume.mSelect
                        } else {
                            // Cancel recomputes the index from sys.volume.talk with the same
                            // formula used at creation.
                            tcSetupSystemVolume.setSelect(if (sys.volume.talk == -1) 0 else 5 - sys.volume.talk + 1)
                        }
                    }
                }
            })
        }

        SettingItem().apply {
            mSettingItemKeypadVolume = this
            title = getString(R.string.setup_device_volume_keypad)
            type = 4
            mSettingItemKeypadVolume?.mTextArray = ArrayStringsUtil.getSetupSetupVolumeArray()
            // Keypad volume, like prompt volume below, uses the list index directly as the stored
            // level, with no offset.
            selectedIndex = sys.volume.keypad
            mSettingItemKeypadVolume?.addOnBindLayoutListener(object : SettingItem.OnBindLayoutListener {
                override fun onViewBind(textBase: TextBase) {
                    Log.d(TAG, "onBind: mSettingItemKeypadVolume")
                    addViewForOption(textBase)
                    val tcSetupSystemVolume = textBase as TextCombox?
                    tcSetupSystemVolume!!.setOnFinishListener{
                        if (it) {
                            setupDeviceViewModel.setVolume(
                                Sound.VOLUME_TYPE_KEYPAD,
                                tcSetupSystemVolume.mSelect
                            )
                            sys.save(false)
                            Sound.play(Sound.modify_success, false, Sound.VOLUME_TYPE_PROMPT, null)
                            mSettingItemKeypadVolume?.selectedIndex = tcSetupSystemVolume.mSelect
                        } else {
                            // Not confirmed: the selection returns to the stored keypad level.
                            tcSetupSystemVolume.setSelect(sys.volume.keypad)
                        }
                    }
                }
            })
        }

        SettingItem().apply {
            mSettingItemPromptVolume = this
            title = getString(R.string.setup_device_volume_prompt)
            type = 4
            mSettingItemPromptVolume?.mTextArray = ArrayStringsUtil.getSetupSetupVolumeArray()
            selectedIndex = sys.volume.prompt
            mSettingItemPromptVolume?.addOnBindLayoutListener(object : SettingItem.OnBindLayoutListener {
                override fun onViewBind(textBase: TextBase) {
                    Log.d(TAG, "onBind: mSettingItemPromptVolume")
                    addViewForOption(textBase)
                    val tcSetupSystemVolume = textBase as TextCombox?
                    tcSetupSystemVolume!!.setOnFinishListener{
                        if (it) {
                            setupDeviceViewModel.setVolume(
                                Sound.VOLUME_TYPE_PROMPT,
                                tcSetupSystemVolume.mSelect
                            )
                            sys.save(false)
                            Sound.play(Sound.modify_success, false, Sound.VOLUME_TYPE_PROMPT, null)
                            mSettingItemPromptVolume?.selectedIndex = tcSetupSystemVolume.mSelect
                        } else {
                            tcSetupSystemVolume.setSelect(sys.volume.prompt)
                        }
                    }
                }
            })
        }

        SettingItem().apply {
            mSettingItemAlarmVolume = this
            title = getString(R.string.setup_device_volume_alarm)
            type = 4
            mSettingItemAlarmVolume?.mTextArray = ArrayStringsUtil.getAlarmVolumeArray()
            // Alarm volume is shifted by one: stored level 3 shows index 2, and choosing index 2
            // saves level 3 through setVolume.
            selectedIndex = sys.volume.alarm - 1
            mSettingItemAlarmVolume?.addOnBindLayoutListener(object : SettingItem.OnBindLayoutListener {
                override fun onViewBind(textBase: TextBase) {
                    Log.d(TAG, "onBind: mSettingItemAlarmVolume   textBase:${textBase.text}")
                    addViewForOption(textBase)
                    val tcSetupSystemVolume = textBase as TextCombox
                    tcSetupSystemVolume.setOnFinishListener{
                        if (it) {
                            setupDeviceViewModel.setVolume(
                                Sound.VOLUME_TYPE_ALARM,
                                tcSetupSystemVolume.mSelect + 1
                            )
                            sys.save(false)
                            Sound.play(Sound.modify_success, false, Sound.VOLUME_TYPE_PROMPT, null)
                            // The item keeps the list index, not the saved level, matching the
                            // minus-one mapping used at creation.
                            mSettingItemAlarmVolume?.selectedIndex = tcSetupSystemVolume.mSelect
                        } else {
                            tcSetupSystemVolume.setSelect(sys.volume.alarm - 1)
                        }
                    }
                }
            })
        }

        mSettingItemDeviceSize = SettingItem().apply {
            title = getString(R.string.setup_device_format)
            type = 4
            mTextArray = ArrayStringsUtil.getSetupSetupFormatArray()
            // sys.video.format is used directly as the list index.
            selectedIndex = sys.video.format
            addOnBindLayoutListener(object : SettingItem.OnBindLayoutListener {
                override fun onViewBind(textBase: TextBase) {
                    Log.d(TAG, "onBind: mSettingItemDeviceSize")
                    addViewForOption(textBase)
                    val tcSetupDeviceVideoFormat = textBase as TextCombox?
                    tcSetupDeviceVideoFormat!!.setSelect(sys.video.format)
                    tcSetupDeviceVideoFormat.setOnFinishListener{
                        if (it) {
                            sys.video.format = tcSetupDeviceVideoFormat.mSelect
                            sys.save()
                            Sound.play(Sound.modify_success, false, Sound.VOLUME_TYPE_PROMPT, null)
                            mSettingItemDeviceSize?.selectedIndex = tcSetupDeviceVideoFormat.mSelect
                        } else {
                            tcSetupDeviceVideoFormat.setSelect(sys.video.format)
                        }
                    }
                }
            })
        }

        mSettingItemDevicePwd = settingItem().apply {
            title = getString(R.string.setup_network_passwd)
            type = 0
            // The row always displays six asterisks rather than the stored password.
            mText = "******"
            mTextLength = 8
            addOnBindLayoutListener(object : SettingItem.OnBindLayoutListener {
                override fun onViewBind(textBase: TextBase) {
                    Log.d(TAG, "onBind: mSettingItemDevicePwd")
                    addViewForOption(textBase)
                    val rpEditDevicePwd = textBase as TextEdit?
                    rpEditDevicePwd!!.setOnEditListener{
                        rpEditDevicePwd.setText(sys.admin.passwd)
                    }
                    rpEditDevicePwd.setOnFinishListener{
                        // Up to 8 characters are accepted; longer text fails and puts the stored
                        // password back. Empty or unconfirmed input restores the mask.
                        if ((it) && (rpEditDevicePwd.mText.isNotEmpty())) {
                            if (rpEditDevicePwd.mText.length <= 8) {
                                sys.admin.passwd = rpEditDevicePwd.mText
                                sys.save()
                                Sound.play(Sound.modify_success, false, Sound.VOLUME_TYPE_PROMPT, null)
                                mSettingItemDevicePwd?.mText="******"
                            } else {
                                Sound.play(Sound.OrderModifyFailed, Sound.VOLUME_TYPE_PROMPT, null)
                                rpEditDevicePwd.setText(sys.admin.passwd)
                            }
                        } else {
                            rpEditDevicePwd.setText("******")
                        }
                    }
                }
            })
        }
    }

    private fun findView() {
        mRecyclerView =findViewById(R.id.recyclerView)
        val layoutManager = GridLayoutManager(this, COLUMN_COUNT, GridLayoutManager.HORIZONTAL, false)
        val gridLayoutManager: GridLayoutManager
        // With HORIZONTAL orientation the span count COLUMN_COUNT is the number of rows, so items
        // fill four rows per column. In RTL the layout is reversed so that columns run from the
        // right.
        gridLayoutManager = if (Constants.isLayoutRtl(this)) {
            GridLayoutManager(this, COLUMN_COUNT, GridLayoutManager.HORIZONTAL, true)
        } else {
            GridLayoutManager(this, COLUMN_COUNT, GridLayoutManager.HORIZONTAL, false)
        }
        mRecyclerView?.layoutManager = gridLayoutManager
        // The adapter is built over mItemList, which loadPageOne and loadPageTwo refill before the
        // adapter is notified.
        mItemAdapter = SettingItemAdapter(this, mItemList)
        mRecyclerView?.adapter = mItemAdapter
        txtUp=findViewById(R.id.txt_up)
        txtDn =findViewById(R.id.txt_down)
        tvConfirmTip =findViewById(R.id.tvConfirmTip)
        // The tip text is set once here; showTipView only toggles its visibility.
        tvConfirmTip?.text=getString(R.string.switch_model_tips)
    }

    /**
     * Every bind listener calls this. It registers the widget with add and then reapplies focus to
     * mSelect, so focus is restored as the rows of a new page are bound.
     */
    private fun addViewForOption(textBase: TextBase?) {
        add(textBase)
        setFocus(mSelect)
    }

    private fun initObserve(){
        // Updates the committed mode. Unless a switch awaits confirmation, it also resets the
        // cloud item and reloads page index 0, even if page two is showing.
        setupDeviceViewModel.mCloudRegisterTo.observe(this){
            mRegisterTo=it
            if(!isConfirmSwitchCloudMode){
                mSettingItemCloud?.selectedIndex=it
                loadPageByIndex(0)
            }
        }

        // Keeps the saved server address and the CMS item's text in step.
        setupDeviceViewModel.mCMSIP.observe(this){
            mCMSIPServer=it
            mSettingItemCMSIP?.mText=it
        }

        // The value itself is unused; it only triggers a rebuild of page one while that page is
        // showing and no switch is pending. The mCMSIPVisible observer below works the same way.
        setupDeviceViewModel.mProjectIdVisible.observe(this){
           if((pageIndex==0)&&!isConfirmSwitchCloudMode){
               loadPageByIndex(0)
            }

        }

        setupDeviceViewModel.mCMSIPVisible.observe(this){
            if((pageIndex==0)&&!isConfirmSwitchCloudMode){
                loadPageByIndex(0)
            }
        }

        // Most observers below follow one pattern: update the item, then refresh its row only if
        // the item is on the current page. indexOf returns -1 otherwise, and an off-page item
        // shows the new value when its page is loaded.
        setupDeviceViewModel.mProjectId.observe(this){
            mSettingItemProjectId?.mText=it
            val index=mItemList.indexOf(mSettingItemProjectId)
            if(index!=-1){
                mItemAdapter?.notifyItemChanged(index)
            }
        }

        // No row to refresh; the config is only read by the auto-deploy saves in the edit
        // listeners.
        setupDeviceViewModel.mAutoDeployCfg.observe(this){
            mAutoDeployCfg=it
        }

        // Applies to mode, building, unit and index together.
        setupDeviceViewModel.mDeviceInfoEditable.observe(this){
            Log.d(TAG, "mDeviceInfoEditable  initObserve: $it")
            setConfigEnabled(it)
        }
        // Affects only the project id row; the mProjectId observer above sets its text.
        setupDeviceViewModel.mProjectIdEditable.observe(this){
            val index=mItemList.indexOf(mSettingItemProjectId)
            mSettingItemProjectId?.isEnabled=it
            if(index!=-1){
                mItemAdapter?.notifyItemChanged(index)
            }
        }
        setupDeviceViewModel.mModeValue.observe(this){
            // Uses the same range guard as at creation, so an unknown mode shows as entry 0.
            mSettingItemMode?.selectedIndex=toDisplayMode(it)
            val index = mItemList.indexOf(mSettingItemMode)
            if (index != -1) {
                mItemAdapter?.notifyItemChanged(index)
            }
        }


        setupDeviceViewModel.mBuildValue.observe(this){
            mSettingItemBuild?.mText=it.toString()
            val index = mItemList.indexOf(mSettingItemBuild)
            if (index != -1) {
                mItemAdapter?.notifyItemChanged(index)
            }
        }

        setupDeviceViewModel.mUnitValue.observe(this){
            mSettingItemUnit?.mText=it.toString()
            val index = mItemList.indexOf(mSettingItemUnit)
            if (index != -1) {
                mItemAdapter?.notifyItemChanged(index)
            }
        }

        setupDeviceViewModel.mDeviceIndexValue.observe(this){
            mSettingItemDeviceIndex?.mText=it.toString()
            val index = mItemList.indexOf(mSettingItemDeviceIndex)
            if (index != -1) {
                mItemAdapter?.notifyItemChanged(index)
            }
        }

        setupDeviceViewModel.mDeviceLangValue.observe(this){
            mSettingItemDeviceLang?.selectedIndex=it
            val index = mItemList.indexOf(mSettingItemDeviceLang)
            if (index != -1) {
                mItemAdapter?.notifyItemChanged(index)
            }
        }

        setupDeviceViewModel.mIntercomVolumeValue.observe(this){
            // The ViewModel's intercom value is shown at index value plus one, so -1 lands on
            // index 0.
            mSettingItemIntercomVolume?.selectedIndex=it+1
            val index = mItemList.indexOf(mSettingItemIntercomVolume)
            if (index != -1) {
                mItemAdapter?.notifyItemChanged(index)
            }
        }

        setupDeviceViewModel.mKeypadVolumeValue.observe(this){
            mSettingItemKeypadVolume?.selectedIndex=it
            val index = mItemList.indexOf(mSettingItemKeypadVolume)
            if (index != -1) {
                mItemAdapter?.notifyItemChanged(index)
            }
        }

        setupDeviceViewModel.mPromptVolumeValue.observe(this){
            mSettingItemPromptVolume?.selectedIndex=it
            val index = mItemList.indexOf(mSettingItemPromptVolume)
            if (index != -1) {
                mItemAdapter?.notifyItemChanged(index)
            }
        }

        setupDeviceViewModel.mAlarmVolumeValue.observe(this){
            LogUtil.d(TAG, "mAlarmVolumeValue: $it")
            // Alarm value minus one, matching the offset used when the item is created.
            mSettingItemAlarmVolume?.selectedIndex=it-1
            val index = mItemList.indexOf(mSettingItemAlarmVolume)
            if (index != -1) {
                mItemAdapter?.notifyItemChanged(index)
            }
        }

        setupDeviceViewModel.mDeviceResolutionValue.observe(this){
            mSettingItemDeviceSize?.selectedIndex=it
            val index = mItemList.indexOf(mSettingItemDeviceSize)
            if (index != -1) {
                mItemAdapter?.notifyItemChanged(index)
            }
        }

        setupDeviceViewModel.mDevicePasswordValue.observe(this){
            mSettingItemDevicePwd?.mText=it
            val index = mItemList.indexOf(mSettingItemDevicePwd)
            if (index != -1) {
                mItemAdapter?.notifyItemChanged(index)
            }
        }

        setupDeviceViewModel.mBuildEditable.observe(this){
            mSettingItemBuild?.isEnabled=it
            val index = mItemList.indexOf(mSettingItemBuild)
            if (index != -1) {
                mItemAdapter?.notifyItemChanged(index)
            }
        }
        setupDeviceViewModel.mUnitEditable.observe(this){
            mSettingItemUnit?.isEnabled=it
            val index = mItemList.indexOf(mSettingItemUnit)
            if (index != -1) {
                mItemAdapter?.notifyItemChanged(index)
            }
        }

        setupDeviceViewModel.mLangDataList.observe(this){
            mSettingItemDeviceLang?.mTextArray=it.toTypedArray()
            // The selection comes from sys.language_code here, not from sys.language() as at
            // creation.
            mSettingItemDeviceLang?.selectedIndex=sys.language_code
            val index = mItemList.indexOf(mSettingItemDeviceLang)
            if (index != -1) {
                mItemAdapter?.notifyItemChanged(index)
            }


        }


    }
    override fun onResume() {
        super.onResume()
        // Reloads the config on every resume; the observers then push the values into the items.
        setupDeviceViewModel.loadDeviceCfg(this)
    }



    /**
     * Enables or disables the mode, building, unit and index items together, then refreshes
     * whichever of them are on the current page. Each call logs a full stack trace. Callers are
     * the '#' click hooks and the mDeviceInfoEditable observer.
     */
    fun setConfigEnabled(isEnable:Boolean){
        Log.d(TAG, "setConfigEnabled: isEnable:"+isEnable+"  "+Log.getStackTraceString(Throwable()))
        if(isEnable){
            mSettingItemMode?.isEnabled=true
            mSettingItemBuild?.isEnabled=true
            mSettingItemUnit?.isEnabled=true
            mSettingItemDeviceIndex?.isEnabled=true
        }else{
            mSettingItemMode?.isEnabled=false
            mSettingItemBuild?.isEnabled=false
            mSettingItemUnit?.isEnabled=false
            mSettingItemDeviceIndex?.isEnabled=false
        }
        val build = mItemList.indexOf(mSettingItemBuild)
        val unit = mItemList.indexOf(mSettingItemUnit)
        if (build != -1) {
            mItemAdapter?.notifyItemChanged(build)
        }
        if (unit != -1) {
            mItemAdapter?.notifyItemChanged(unit)
        }
        val mode = mItemList.indexOf(mSettingItemMode)
        val index = mItemList.indexOf(mSettingItemDeviceIndex)
        if (mode != -1) {
            mItemAdapter?.notifyItemChanged(mode)
        }
        if (index != -1) {
            mItemAdapter?.notifyItemChanged(index)
        }
    }

    override fun onTimer() {
        super.onTimer()

    }



    /**
     * While the focused widget is editing, keys go to it. Otherwise, "8" and "2" switch pages and
     * move focus to the first row. "C" and "B" move focus and, without loop selection, spill into
     * the next or previous page at the ends. "#" confirms a pending mode switch or calls
     * setFocus(2) on the focused widget. "*" cancels a pending switch or closes the screen.
     */
    override fun onKey(key: String?) {
        if (mCtrl[mSelect]!=null && mCtrl[mSelect]!!.isEdit) {
            mCtrl[mSelect]!!.doKey(key)
        } else {
            Log.d(TAG, "onKey: $key")
            when (key) {
                "8" -> if (pageMax > 1 && pageIndex < pageMax - 1) {
                    mSelect = 0
                    pageIndex++
                    loadPageByIndex(pageIndex)
                }
                "2" -> if (pageMax > 1 && pageIndex > 0) {
                    mSelect = 0
                    pageIndex--
                    loadPageByIndex(pageIndex)
                }
                "C" -> if (isLoopSelect) {
                    // With loop selection, focus wraps; for example, mMax 8 and mSelect 7 go to 0.
                    setFocus((mSelect + 1) % mMax)
                } else if (mSelect < mMax - 1) {
                    setFocus(mSelect + 1)
                } else if (mSelect >= mMax - 1 && pageMax > 1 && pageIndex < pageMax - 1) {
                    mSelect = 0
                    pageIndex++
                    loadPageByIndex(pageIndex)
                }
                "B" -> if (isLoopSelect) {
                    // Wraps backwards, so from row 0 focus goes to row mMax - 1.
                    setFocus((if (mSelect > 0) mSelect else mMax) - 1)
                } else if (mSelect > 0) {
                    setFocus(mSelect - 1)
                } else if (mSelect == 0 && pageMax > 1 && pageIndex > 0) {
                    // Going back from page two lands on the last slot of page one, which holds
                    // seven items in CMS mode and eight otherwise.
                    mSelect = if (displayRegisterTo() == MqttConf.REGISTER_CMS) 6 else 7
                    pageIndex--
                    loadPageByIndex(pageIndex)
                }
                "#" -> {
                    Log.d(TAG, "onKey: ")
                    // Confirm: hide the tip, save the pending mode from the cloud item with the
                    // current server address, and clear the pending flag. mRegisterTo is not
                    // changed here; only its observer updates it.
                    if(isConfirmSwitchCloudMode){
                        showTipView(false)
                        mSettingItemCloud?.selectedIndex?.let {
                            setupDeviceViewModel.saveCloudEnable(it,mCMSIPServer)
                        }
                        Sound.play(Sound.modify_success, false, Sound.VOLUME_TYPE_PROMPT, null)
                        isConfirmSwitchCloudMode=false
                    }else{
                        mCtrl[mSelect]?.setFocus(2)
                    }

                }
                "*" -> if (isConfirmSwitchCloudMode) {
                    // Cancel: put the committed mode back into the cloud item and rebuild page one
                    // for it.
                    mSettingItemCloud?.selectedIndex=mRegisterTo
                    showTipView(false)
                    isConfirmSwitchCloudMode=false
                    loadPageByIndex(0)
                } else {
                    finish()
                }
            }
        }
    }


    /**
     * Returns the mode that decides page contents. During a pending switch it is the cloud item's
     * selection, falling back to mRegisterTo if the item is null; otherwise it is the committed
     * mode.
     */
    private fun displayRegisterTo():Int{
        return if(isConfirmSwitchCloudMode){
            mSettingItemCloud?.selectedIndex?:mRegisterTo
        }else{
            mRegisterTo
        }
    }


    /**
     * For page 0 or 1, refills mItemList for the displayed mode; other indexes leave the list
     * unchanged. mCtrl is reset to 64 empty slots before the adapter is notified, so the old
     * page's widgets are dropped before the bind listeners call add again. Focus is reapplied at
     * once and again by each bind.
     */
    override fun loadPageByIndex(pageIndex: Int) {
        super.loadPageByIndex(pageIndex)
        val registerTo=displayRegisterTo()
        when (pageIndex) {
            0 -> loadPageOne(registerTo)
            1 -> loadPageTwo(registerTo)
        }
        mCtrl = arrayOfNulls(64)
        mItemAdapter?.notifyDataSetChanged()
        setFocus(mSelect)
    }

    /**
     * Swaps the setting list and the up and down views for the confirmation tip, or back again.
     */
    fun showTipView(show:Boolean){
        if(show){
            txtUp?.visibility = View.GONE
            txtDn?.visibility = View.GONE
            tvConfirmTip?.visibility = View.VISIBLE
            mRecyclerView?.visibility = View.GONE

        }else{
            txtUp?.visibility = View.VISIBLE
            txtDn?.visibility = View.VISIBLE
            tvConfirmTip?.visibility = View.GONE
            mRecyclerView?.visibility = View.VISIBLE
        }
    }

    /**
     * Created with the activity, so it exists before onCreate registers it. On the cloud update
     * action it reloads the device config, as onResume does.
     */
    var receiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            Log.d(TAG, "Received: $action")
            if (action != null) {
                if ("action_cloud_update_device_info" == action) {
                    setupDeviceViewModel.loadDeviceCfg(this@SetupDeviceActivity)
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(receiver)
    }

    companion object {
        /**
         * Span count for the grid in findView; with horizontal orientation it sets the number of
         * rows.
         */
        private const val COLUMN_COUNT = 4
    }

    private fun getModeItems(): Array<String> = ArrayStringsUtil.getSetupDeviceModeArray(resources)

    /**
     * Maps a stored mode onto the mode list; with three entries, for example, mode 5 shows as 0
     * while 0 to 2 pass through unchanged.
     */
    private fun toDisplayMode(mode: Int): Int = if (mode >= getModeItems().size) 0 else mode


}
