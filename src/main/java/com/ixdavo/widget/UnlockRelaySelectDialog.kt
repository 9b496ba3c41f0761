/*
 * Shows a floating dialog that lets the user choose which relay or electric lock to open, or
 * unlocks directly when there is no real choice. Callers go through showIfNeeded. It decides from
 * touch support, the selectRelay setting and the count of usable relays plus locks. Then it either
 * invokes the unlock callback at once or reuses or builds the single shared dialog held in
 * currentDialog. Each button click passes a relay flag array or the lock list to that callback and
 * then hides the dialog. A main-thread timer hides it after five seconds without a touch.
 */
package com.ixdavo.widget

import android.app.Dialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import com.ixdavo.base.utils.LogUtil
import com.ixdavo.misc.SysAccess
import com.ixdavo.panel.R
import com.ixdavo.v700.Constants

/**
 * 开锁继电器/电锁选择弹窗
 * - 最多展示三个按钮：继电器1/继电器2/继电器3
 * - 电锁按钮：有电锁时显示
 * - 根据 relayIndices + electricLockList 动态显示按钮，点击按钮回调 onUnlock
 */
class UnlockRelaySelectDialog(private val mContext: Context) {

    /**
     * Null until builder runs, so the ?.-guarded members do nothing on an instance that was never
     * built.
     */
    private var mDialog: Dialog? = null
    /**
     * Assigned in builder; refreshButtons and updateContent read the buttons taken from it, so
     * builder must come first.
     */
    private lateinit var mRootView: View

    // 需要展示的继电器索引
    private val relayIndicesList = mutableListOf<Int>()

    // 电锁列表
    private var electricLockList: ArrayList<SysAccess.LockItem>? = null
    /**
     * No-op by default. builder and updateContent replace it, and click listeners read it at click
     * time, so the latest callback wins.
     */
    private var onUnlockCallback: (Array<String>, ArrayList<SysAccess.LockItem>) -> Unit = { _, _ -> }

    private lateinit var btn1: Button
    private lateinit var btn2: Button
    private lateinit var btn3: Button
    private lateinit var btnElectricLock: Button
    /**
     * Position i in this list drives relay i, so relays with index 3 or more never get a button.
     */
    private lateinit var buttons: List<Button>

    // 自动关闭定时器
    private val mHandler = Handler(Looper.getMainLooper())
    private val AUTO_DISMISS_DELAY = 5_000L  // 5秒自动关闭

    // 自动关闭任务
    private val mAutoDismissRunnable = Runnable {
        // Skips the work when the dialog was already dismissed by outside touch, back press or the
        // close button.
        if (mDialog?.isShowing == true) {
            Log.d(TAG, "auto dismiss dialog after 5 seconds no touch")
            hide()
        }
    }

    /**
     * Must run before show. It stores the inputs, builds a new Dialog and content view, then wires
     * the buttons, window attributes and cancel behaviour, and returns this for chaining.
     */
    fun builder(
        relayIndices: List<Int>,
        electricLock: ArrayList<SysAccess.LockItem>?,
        unlockCallback: (Array<String>, ArrayList<SysAccess.LockItem>) -> Unit
    ): UnlockRelaySelectDialog {
        // 保存继电器索引列表
        relayIndicesList.clear()
        relayIndicesList.addAll(relayIndices)
        this.electricLockList = electricLock
        this.onUnlockCallback = unlockCallback
        // 解析布局
        mRootView = LayoutInflater.from(mContext).inflate(R.layout.dialog_unlock_relay_select, null)
        // The system-alert window type lets the dialog appear from a non-Activity context; the
        // platform requires overlay permission for this type.
        mDialog = Dialog(mContext, R.style.myDialog).also {
            it.setContentView(mRootView)
            it.window?.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT)
        }

        btn1 = mRootView.findViewById(R.id.btnRelay1)
        btn2 = mRootView.findViewById(R.id.btnRelay2)
        btn3 = mRootView.findViewById(R.id.btnRelay3)
        btnElectricLock = mRootView.findViewById(R.id.btnElectricLock)
        buttons = listOf(btn1, btn2, btn3)

        // 关闭按钮
        mRootView.findViewById<ImageView>(R.id.btnClose)?.setOnClickListener { hide() }

        // 添加触摸监听器，用于重置自动关闭计时器
        mRootView.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                Log.d(TAG, "touch dialog, reset auto dismiss timer")
                resetAutoDismissTimer()
            }
            // Only ACTION_DOWN restarts the timer; returning false leaves clicks on the buttons
            // working.
            false // 返回false让事件继续传递给子View
        }

        // 设置Dialog属性
        setWindowAttributes()

        // 初始化按钮（动态显示/隐藏/文案/回调）
        refreshButtons()

        // Cancelling through back or outside touch dismisses the Dialog directly without hide, so
        // the pending auto-dismiss runnable just finds it not showing.
        mDialog?.setCancelable(true)
        mDialog?.setCanceledOnTouchOutside(true)

        return this
    }

    /**
     * 启动自动关闭计时器
     */
    private fun resetAutoDismissTimer() {
        // 先取消之前的计时器
        mHandler.removeCallbacks(mAutoDismissRunnable)
        // 重新启动计时器
        mHandler.postDelayed(mAutoDismissRunnable, AUTO_DISMISS_DELAY)
    }

    /**
     * 取消自动关闭计时器
     */
    private fun cancelAutoDismissTimer() {
        // Removes only this instance's runnable; other posts on the main looper are untouched.
        mHandler.removeCallbacks(mAutoDismissRunnable)
    }

    /**
     * 更新弹窗内容（动态展示/隐藏按钮）
     */
    fun updateContent(
        newRelayIndices: List<Int>,
        newElectricLockList: ArrayList<SysAccess.LockItem>? = null,
        newOnUnlock: (Array<String>, ArrayList<SysAccess.LockItem>) -> Unit
    ) {
        // Reuses the existing window and view and only rebinds state and buttons; the auto-dismiss
        // timer is not restarted here.
        Log.d(TAG, "updateContent relayIndices=$newRelayIndices, electricLockList=${newElectricLockList?.size}")
        // 更新继电器索引列表
        relayIndicesList.clear()
        relayIndicesList.addAll(newRelayIndices)
        this.electricLockList = newElectricLockList
        this.onUnlockCallback = newOnUnlock
        
        // 刷新按钮显示
        refreshButtons()
    }

    /**
     * 刷新按钮显示（根据relayIndicesList控制显示/隐藏）
     */
    private fun refreshButtons() {
        // 1) 使用 SysAccess 统一的按钮文案映射，避免本地硬编码
        // 2) 每个按钮：根据当前要展示的 index 决定显示或隐藏
        buttons.forEachIndexed { i, btn ->
            val relayIndex = i  // 按钮 index i 对应继电器 index i
            // A relay needs both to be requested and to exist. With indices [0,2] and a total of
            // 2, relay 0 is shown, relay 1 is gone (not requested), and relay 2 is gone (beyond
            // total).
            if (relayIndicesList.contains(relayIndex) && relayIndex < SysAccess.getTotalRelayCount()) {
                btn.text = SysAccess.getRelayDisplayName(mContext, relayIndex)
                btn.visibility = View.VISIBLE
                // The listener is replaced on every refresh and captures this relayIndex, so
                // updateContent rebinds clicks to the new callback.
                btn.setOnClickListener {
                    onUnlockCallback(
                        UnlockRelaySelectDialog.createRelayIndexes(relayIndex),
                        ArrayList()
                    )
                    // Hiding after the callback also cancels the timer and clears currentDialog.
                    hide()
                }
            } else {
                btn.visibility = View.GONE
            }
        }

        // 3) 电锁按钮：如果有电锁，显示电锁按钮
        if (electricLockList?.isNotEmpty() == true) {
            btnElectricLock.text = SysAccess.getElectricLockDisplayName(mContext)
            btnElectricLock.visibility = View.VISIBLE
            // The callback gets an empty relay array with the current lock list; the button is
            // visible only when that list is non-empty.
            btnElectricLock.setOnClickListener {
                // 空继电器数组 + 电锁列表回调给上层
                onUnlockCallback(arrayOf(), electricLockList!!)
                hide()
            }

        } else {
            // A null or empty lock list hides the button, and its stale listener becomes
            // unreachable.
            btnElectricLock.visibility = View.GONE
        }

    }

    // 4) Dialog 基础属性
    private fun setWindowAttributes() {
        mDialog?.window?.apply {
            // 锁屏时显示、点亮并保持屏幕常亮
            addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        or WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        or WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
            )
            val lp = attributes

            // The dialog is anchored top-centre and then shifted down by y pixels; "910" and every
            // unmatched VERSION_TYPE both get 259, so only "907" differs.
            lp.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
            // 纵向位置：9.07设备为100，其他设备为259
            lp.y = if (com.ixdavo.v700.BuildConfig.VERSION_TYPE == "910") {
                259
            } else if (com.ixdavo.v700.BuildConfig.VERSION_TYPE == "907") {
                100
            } else {
                259  // 其他设备使用默认值
            }
            Log.e("aaaaaaaaaaaaaa", "BuildConfig.VERSION_TYPE = ${com.ixdavo.v700.BuildConfig.VERSION_TYPE} params.y = ${lp.y}")
            lp.width = ViewGroup.LayoutParams.WRAP_CONTENT
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
            // The attributes object is written back so the window applies the edited gravity,
            // offset and size.
            attributes = lp
            // A transparent window background lets only the inflated layout's own shape show.
            setBackgroundDrawableResource(android.R.color.transparent)
        }
    }

    /**
     * Without a prior builder call mDialog is null, so nothing appears, yet the timer is still
     * posted.
     */
    fun show() {
        mDialog?.show()
        // 显示弹窗后启动自动关闭计时器
        resetAutoDismissTimer()
    }

    /**
     * Cancels the timer before dismissing so a pending runnable cannot fire on an already-closed
     * dialog.
     */
    fun hide() {
        Log.d(TAG, "dismiss: ${Log.getStackTraceString(Throwable())}")
        // 取消自动关闭计时器
        cancelAutoDismissTimer()

        // Clears the shared reference even when this instance is not the current one, so the next
        // showIfNeeded builds a fresh dialog.
        currentDialog = null
        mDialog?.dismiss()
    }

    fun isShowing(): Boolean = mDialog?.isShowing == true

    fun setCancelable(cancel: Boolean): UnlockRelaySelectDialog {
        mDialog?.setCancelable(cancel)
        return this
    }

    fun setCanceledOnTouchOutside(cancel: Boolean): UnlockRelaySelectDialog {
        mDialog?.setCanceledOnTouchOutside(cancel)
        return this
    }

    // --- 外部使用入口（统一进入） ---
    companion object {
        /**
         * The single dialog reused across showIfNeeded calls; hide resets it to null.
         */
        private var currentDialog: UnlockRelaySelectDialog? = null
        private const val TAG = "UnlockRelaySelectDialog"

        /**
         * 关闭当前已显示的开锁选择弹窗（若存在）。
         */
        fun dismissIfShowing() {
            currentDialog?.let {
                if (it.isShowing()) {
                    it.hide()
                }
            }
        }

        /**
         * 判断开锁选择Dialog
         * 条件：触摸设备、selectRelay 已启用，且继电器个数 + 电锁个数 > 1 显示选择窗口，否则直接开锁
         */
        private fun needRelaySelectDialog(
            indexes: Array<String>,
            electricLockList: ArrayList<SysAccess.LockItem>?
        ): Boolean {
            // Non-touch devices never get the dialog and always take the direct unlock path.
            if (!Constants.isTouch) {
                Log.d(TAG, "needRelaySelectDialog=false: not touch")
                return false
            }
            val enable = SysAccess.selectRelay.enable
            if (enable != 1) {
                Log.d(TAG, "needRelaySelectDialog=false: selectRelay.enable=$enable")
                return false
            }
            val relayIndices = SysAccess.getUnlockRelayIndices(indexes)
            // Only relays below the total count are counted, matching the filter refreshButtons
            // applies.
            val relayCount = relayIndices.count { it < SysAccess.getTotalRelayCount() }
            val electricLockCount = electricLockList?.size ?: 0
            val totalCount = relayCount + electricLockCount
            // For example, one usable relay plus one electric lock gives 2 > 1, so the dialog
            // shows; one relay and no locks unlocks directly.
            val result = totalCount > 1
            Log.d(
                TAG,
                "needRelaySelectDialog=$result: relayCount=$relayCount indexes=${indexes.contentToString()} electricLockList = $electricLockList"
            )
            return result
        }

        /**
         * 统一入口：需要选择时显示弹窗（已显示则更新内容），否则直接开锁
         */
        fun showIfNeeded(
            context: Context?,
            indexes: Array<String>,
            electricLockList: ArrayList<SysAccess.LockItem>? = null,
            onUnlock: (Array<String>, ArrayList<SysAccess.LockItem>) -> Unit
        ) {
            LogUtil.d(TAG, "showIfNeeded: update existing dialog indexes=${indexes.contentToString()} electricLockList=${electricLockList?.size}   ${Log.getStackTraceString(Throwable())}")
            val shouldShowDialog = needRelaySelectDialog(indexes, electricLockList)
            if (!shouldShowDialog) {
                Log.i(TAG, "showIfNeeded: direct unlock, no dialog")
                // The caller's original indexes pass through unchanged, and a null lock list
                // becomes an empty one.
                onUnlock(indexes, electricLockList?: ArrayList<SysAccess.LockItem>())
                return
            }

            // This is the same bound check as in needRelaySelectDialog, so the dialog's buttons
            // match the counted choices.
            val relayIndices = SysAccess.getUnlockRelayIndices(indexes).filter {
                it < SysAccess.getTotalRelayCount()
            }
            // Without a context no dialog can be built, so the caller unlocks with the original
            // indexes and no locks.
            if (context == null) {
                Log.w(TAG, "showIfNeeded: context null, direct unlock")
                onUnlock(indexes, ArrayList<SysAccess.LockItem>())
                return
            }

            val current = currentDialog
            // A visible dialog is updated in place instead of stacking a second window.
            if (current != null && current.isShowing()) {
                Log.d(TAG, "showIfNeeded: update existing dialog relayIndices=$relayIndices, electricLockList=${electricLockList?.size}")
                current.updateContent(relayIndices, electricLockList, onUnlock)
                return
            }

            Log.d(TAG, "showIfNeeded: show new dialog relayIndices=$relayIndices, electricLockList=${electricLockList?.size}")
            // A dialog that exists but is no longer showing is hidden once more before being
            // replaced.
            current?.hide()
            currentDialog = UnlockRelaySelectDialog(context)
                .builder(
                    relayIndices = relayIndices,
                    electricLock = electricLockList,
                    unlockCallback = onUnlock
                )
            // The new instance was just assigned, so the non-null assertion holds.
            currentDialog!!.show()
        }

        /**
         * 给继电器 index 创建 new Array<String>
         * 当 relayIndex 为 -1 时，全为 "0"
         */
        fun createRelayIndexes(relayIndex: Int): Array<String> {
            // The array always has three entries. For example, relayIndex 1 with a total of 3
            // gives ["0","1","0"], while -1 or any index not below the total leaves all "0".
            val arr = arrayOf("0", "0", "0")
            val total = SysAccess.getTotalRelayCount()
            if (relayIndex in 0 until total) {
                arr[relayIndex] = "1"
            }
            return arr
        }
    }

}
