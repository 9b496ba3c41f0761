/*
 * Lists the stored PIN codes (PwdData entries from PwdAccess) in a RecyclerView and lets the user
 * add, edit or delete one, or delete all of them, through dialogs. The screen keeps its own list,
 * mPwdList, and hands it to PwdItemAdapter. initData fills that list from PwdAccess.pwdList, and
 * refreshUI fills it again after every change. Each successful change runs in the same order:
 * update PwdAccess, persist with SysAccess.save, rebuild the list, play the success sound, then
 * dismiss the dialog. Two fields hold the dialogs last shown so that onStop can close them.
 */
package com.ixdavo.port

import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.Checkable
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ixdavo.misc.PwdAccess
import com.ixdavo.misc.PwdData
import com.ixdavo.misc.Sound
import com.ixdavo.misc.SysAccess
import com.ixdavo.model.person.PersonHelper
import com.ixdavo.panel.BaseLabel
import com.ixdavo.panel.R
import com.ixdavo.port.adapter.PwdItemAdapter
import com.ixdavo.v700.KeyboardUtil
import com.ixdavo.v700.LogUtils
import com.ixdavo.widget.AddPwdDialog
import com.ixdavo.widget.MyDialog
import com.ixdavo.widget.isFastClick
import com.ixdavo.widget.lastClickTime

class PwdManagerActivity : BaseLabel() {

    private val TAG = this::class.java.simpleName
    /**
     * Holds whichever MyDialog was shown last, either the single-delete or the delete-all dialog,
     * so that its OK handler and onStop can dismiss it.
     */
    private var clearAllDialog: MyDialog? = null
    /**
     * Holds the last add or edit dialog; the OK handlers dismiss it through this field rather than
     * through their local variable.
     */
    private var mAddPwdDialog: AddPwdDialog? = null
    /**
     * Working copy of PwdAccess.pwdList that backs the adapter; it is cleared and refilled, never
     * replaced.
     */
    private val mPwdList = arrayListOf<PwdData>()
    private lateinit var mPwdItemAdapter: PwdItemAdapter


    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so the value is already in place when the base class's
        // onCreate runs.
        openBroadcast = true
        super.onCreate(savedInstanceState)
        // setTheme comes before setContentView so the layout is inflated with this theme.
        setTheme(R.style.ActivityThemeS617)
        setContentView(R.layout.activity_pwd_manager2_s617)
        findViewById<TextView>(R.id.tvTitle).text = getString(R.string.pin_code)

        // The order matters: initData fills mPwdList, initView creates the lateinit
        // mPwdItemAdapter, and chkData needs both.
        initData()
        initView()
        chkData()
        mIvBg = findViewById<ImageView>(R.id.iv_bg)
    }

    /**
     * Adds the touch-event action to the filter the base class uses; handleBroadcastReceiver
     * reacts to that action.
     */
    override fun setIntentFilter(intentFilter: IntentFilter?) {
        super.setIntentFilter(intentFilter)
        intentFilter?.apply {
            addAction("action_ui_touch_event")
        }

    }

    override fun handleBroadcastReceiver(intent: Intent?) {
        super.handleBroadcastReceiver(intent)
        val action: String? = intent?.action
        if (action == "action_ui_touch_event") {
            LogUtils.d(TAG, "onReceive == ACTION_UI_TOUCH_EVENT")
            onKey("")
        }
    }

    private fun initData() {
        mPwdList.clear()
        mPwdList.addAll(PwdAccess.pwdList)
    }


    private fun initView() {
        mPwdItemAdapter = PwdItemAdapter(R.layout.item_rv_pwd_s617)
        findViewById<RecyclerView>(R.id.rvPwd).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.rvPwd).adapter = mPwdItemAdapter
        // A click on a row's delete or edit icon passes the row position and the adapter item; if
        // the item is null, both handlers return.
        mPwdItemAdapter.setOnItemChildClickListener { _, view, position ->
            LogUtils.d(TAG, "OnItemChildClickListener  ")
            when (view.id) {
                R.id.iv_delete -> {
                    LogUtils.d(TAG, "OnItemChildClickListener == iv_delete")
                    showDeleteDialog(position, mPwdItemAdapter.getItem(position))
                }
                R.id.iv_edit -> {
                    LogUtils.d(TAG, "OnItemChildClickListener == iv_edit")
                    showEdit(position, mPwdItemAdapter.getItem(position))
                    KeyboardUtil.closeKeyboard(this)
                }
            }
        }

        // A tap on the row itself only hides the soft keyboard.
        mPwdItemAdapter.setOnItemClickListener { _, view, position ->
            LogUtils.d(TAG, "setOnItemClickListener == position $position")
            KeyboardUtil.hideSoftInput(this, view)
        }

        // Debounced click on the list; only records the click time
        findViewById<RecyclerView>(R.id.rvPwd).setOnClickListener {
            val currentTime = System.currentTimeMillis()
            if (currentTime - it.lastClickTime > 1000 || it is Checkable) {
                it.lastClickTime = currentTime
            }

        }

    }

    private fun chkData() {
        mPwdItemAdapter.setNewData(mPwdList)

    }


    /**
     * Reloads from PwdAccess after each change so the list shows the stored entries, including
     * items edited in place.
     */
    private fun refreshUI() {
        mPwdList.clear()
        mPwdList.addAll(PwdAccess.pwdList)
        mPwdItemAdapter.replaceData(mPwdList)
    }

    /**
     * 编辑
     */
    private fun showEdit(position: Int, item: PwdData?) {
        // The tap is ignored whenever isFastClick(1000L) reports true, so no second dialog opens.
        if (isFastClick(1000L)) return
        item ?: return
        val pwdData = item
        val dialog = AddPwdDialog(this, AddPwdDialog.Type.normal).apply {
            setOkBtnName(getString(R.string.confirm))
            setEtName(pwdData.pwd)
            setPwdData(pwdData)
        }
        dialog.setOkClick {
            val name = dialog.getName()
            val relays = dialog.getRelays()
            val electricLock = dialog.getElectricLock()
            // Rejects the entry when the PIN is empty or shorter than 4 characters, or when
            // electricLock is not 1 and no relay is chosen. For example, name "123" fails on
            // length, and relays "0,0,0" with electricLock 0 fails, while "0,0,0" with
            // electricLock 1 passes this check.
            if (TextUtils.isEmpty(name) || name.length < 4 || (electricLock != 1 && (TextUtils.isEmpty(
                    relays
                ) || relays == "0,0,0" || relays == ",,"))
            ) {
                LogUtils.d("PwdAccess", "fail pwd:$pwdData")
                Sound.play(Sound.OrderModifyFailed, Sound.VOLUME_TYPE_PROMPT,null)
                return@setOkClick
            }

            // The PwdAccess duplicate check runs only when the PIN has changed, so saving an
            // unchanged PIN is not rejected as a copy of its own entry.
            if (name != pwdData.pwd) {
                if (PwdAccess.hasRepeatPwd(name)) {
                    LogUtils.d("PwdAccess", "fail pwd:$pwdData")
                    Sound.play(Sound.OrderModifyFailed, Sound.VOLUME_TYPE_PROMPT,null)
                    return@setOkClick
                }
            }

            // The PIN is also rejected if PersonHelper.isPasswordExist reports it, and this check
            // runs whether or not the PIN changed.
            if (PersonHelper.isPasswordExist(name)
            ) {
                LogUtils.d("PwdAccess", "fail pwd:$pwdData")
                Sound.play(Sound.OrderModifyFailed, Sound.VOLUME_TYPE_PROMPT,null)
                return@setOkClick
            }

            // The item is changed in place only after every check passes, so a rejected attempt
            // leaves it untouched.
            pwdData.pwd = name
            pwdData.relays = relays
            pwdData.electricLock = electricLock
            // The position is the adapter position; it follows the order of PwdAccess.pwdList as
            // last copied into mPwdList.
            PwdAccess.editPwd(position, pwdData)
            SysAccess.save()

            // refreshUI runs after the save so the adapter reflects the stored state.
            refreshUI()

            Sound.play(Sound.modify_success, false, Sound.VOLUME_TYPE_PROMPT,null)
            mAddPwdDialog?.dismiss()
        }
        mAddPwdDialog = dialog
        dialog.show()
    }

    /**
     * 删除对话框
     */
    private fun showDeleteDialog(position: Int, item: PwdData?) {
        if (isFastClick(1000L)) return
        item ?: return
        val pwdData = item
        val dialog = MyDialog(this, MyDialog.Type.normal).apply {
            setTitle(getString(R.string.card_delete))
            setContent(getString(R.string.confirm_del_this))
            setOkBtnName(getString(R.string.confirm))
        }
        // This deletes by PIN string, not by list position.
        dialog.okClick = {
            PwdAccess.deletePwd(pwdData.pwd)
            SysAccess.save()

            refreshUI()
            Sound.play(Sound.modify_success, false, Sound.VOLUME_TYPE_PROMPT,null)
            clearAllDialog?.dismiss()
        }
        clearAllDialog = dialog
        dialog.show()
    }

    /**
     * 全部删除对话框
     */
    private fun showDeleteAllDialog() {
        val dialog = MyDialog(this, MyDialog.Type.normal).apply {
            setTitle(getString(R.string.delete_al))
            setContent(getString(R.string.confirm_del_all))
            setOkBtnName(getString(R.string.confirm))
        }
        // Confirming calls PwdAccess.reset, saves, and then reloads the list from whatever
        // PwdAccess holds afterwards.
        dialog.okClick = {
            PwdAccess.reset()
            SysAccess.save()

            refreshUI()

            Sound.play(Sound.modify_success, false, Sound.VOLUME_TYPE_PROMPT,null)
            clearAllDialog?.dismiss()
        }
        clearAllDialog = dialog
        dialog.show()
    }


    /**
     * 添加按钮点击事件
     */
    fun addClick(view: View) {
        if (isFastClick(1000L)) return
        // The new dialog is stored in mAddPwdDialog before it is shown, so its OK handler and
        // onStop can dismiss it.
        mAddPwdDialog = AddPwdDialog(this, AddPwdDialog.Type.normal).apply {
            setOkBtnName(getString(R.string.confirm))
            setCancelBtnName(getString(R.string.cancel))
            setTitle(getString(R.string.add))
            setOkClick {
                val electricLock = getElectricLock()
                val ret = PwdData(getName(), getRelays(), electricLock)
                // A return value of 1 from addPwd counts as success; any other value plays the
                // failure sound and leaves the dialog open for correction.
                if (PwdAccess.addPwd(ret) == 1) {
                    SysAccess.save()
                    refreshUI()
                    Sound.play(Sound.modify_success, false, Sound.VOLUME_TYPE_PROMPT,null)
                    mAddPwdDialog?.dismiss()
                } else {
                    Sound.play(Sound.OrderModifyFailed, Sound.VOLUME_TYPE_PROMPT,null)
                }
            }
        }.also { it.show() }
    }

    /**
     * 删除按钮点击事件
     */
    fun deleteClick(view: View) {
        // Uses the same fast-click guard as the other buttons, then asks for confirmation before
        // anything is removed.
        if (isFastClick(1000L)) return

        showDeleteAllDialog()
    }

    /**
     * 返回按钮点击事件
     */
    fun backClick(view: View) {
        // Hides the keyboard for this view before closing the screen.
        rootClick(view)
        finish()
    }

    /**
     * 根布局点击事件
     */
    fun rootClick(v: View?) {
        KeyboardUtil.hideSoftInput(this, v!!)
    }

    fun onClick(view: View) {

    }

    override fun onStop() {
        super.onStop()

        // Dismisses any dialog still open when the screen stops, so none stays up after leaving
        // the screen.
        mAddPwdDialog?.dismiss()
        clearAllDialog?.dismiss()

    }
}
