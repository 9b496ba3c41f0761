package com.ixdavo.port

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.ixdavo.misc.HomePageHelper
import com.ixdavo.misc.OsdData
import com.ixdavo.misc.SysSpecial
import com.ixdavo.misc.SysTalk
import com.ixdavo.misc.contacts.ContactAlphaAdapter
import com.ixdavo.misc.contacts.ContactTreeAdapter
import com.ixdavo.misc.contacts.ContractItem907Adapter
import com.ixdavo.misc.contacts.SideBar
import com.ixdavo.panel.BaseLabel
import com.ixdavo.panel.R
import com.ixdavo.port.adapter.NewRoomItemAdapter
import com.ixdavo.port.adapter.SpeedDialPagerAdapter
import com.ixdavo.v700.Constants
import com.ixdavo.v700.Model
import com.ixdavo.v700.sys
import com.ixdavo.v700.utils
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.jvm.JvmStatic

class PortHomeActivity : BaseLabel(), ContactTreeAdapter.Callback {

    private var contactAlphaAdapter: ContactAlphaAdapter? = null
    private var contactTreeAdapter: ContactTreeAdapter? = null
    private var mContractItemAdapter: ContractItem907Adapter? = null
    private var mNewRoomItemAdapter: NewRoomItemAdapter? = null
    private var speedDialPagerAdapter: SpeedDialPagerAdapter? = null

    companion object {
        var mOk = false
        private var currentPage = -1

        private var showHome = false
        private var showOsdResult = false
        private var showFaceResult = false
        var osdData: OsdData? = null
        var mContext: PortHomeActivity? = null
        var mActivity: PortHomeActivity? = null

        @Volatile
        var suppressHomeFace: Boolean = false

        /**
         * 置 [suppressHomeFace] 并停止人脸识别；不在主线程时切到主线程执行，最多等待 500ms。
         */
        @JvmStatic
        fun stopFaceForCall() {
            // Raised before any thread hop, so readers of this volatile flag see the suppression
            // even if the UI-thread stop is still pending or times out.
            suppressHomeFace = true
            val a = mContext ?: mActivity
            // No live activity to post to, so the stop goes straight through
            // Constants.stopFace(true).
            if (a == null) {
                Constants.stopFace(true)
                return
            }
            // Already on the main thread: stop synchronously, because waiting on a latch here
            // would block the very thread that has to release it.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                a.stopFace()
                return
            }
            val latch = CountDownLatch(1)
            val activity = a
            a.runOnUiThread {
                // countDown sits in finally so the waiting caller is released even if stopFace
                // throws.
                try {
                    activity.stopFace()
                } finally {
                    latch.countDown()
                }
            }
            try {
                // Waits at most 500 ms; on timeout the method returns while stopFace may still be
                // queued, so callers cannot assume the stop has finished.
                latch.await(500, TimeUnit.MILLISECONDS)
            } catch (e: InterruptedException) {
                // Restores the interrupt flag that await cleared, so the caller can still see it.
                Thread.currentThread().interrupt()
            }
        }

        fun start(context: Context) {
            // mOk blocks repeat launches: while it is true, later calls start nothing.
            if (!mOk) {
                mOk = true
                val intent = Intent(context, PortHomeActivity::class.java)
                // NEW_TASK lets start be called with a non-activity context; NO_ANIMATION makes
                // the home screen appear without a transition.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_NO_ANIMATION
                context.startActivity(intent)
            }
        }

        fun backHome(context: Context) {
            val intent = Intent(context, PortHomeActivity::class.java)
            context.startActivity(intent)
        }

        fun showHome() {
            showHome = true
        }

        /**
         * Face results count on page 3 in every case; otherwise only on a 907D model, on page 0,
         * with layout 0 or 4, face boot on and face enabled.
         */
        private fun isFaceResultContext(): Boolean {
            val page = currentPage
            if (page == 3) return true
            val layout = HomePageHelper.mConfig.getLayout()
            return Model.is907D() &&
                currentPage == 0 &&
                (layout == 0 || layout == 4) &&
                SysTalk.mFaceBoot &&
                SysSpecial.face.enable != 0
        }

        fun showFaceOk() {
            // Outside a face-result context the request is dropped and showFaceResult is left
            // unchanged.
            if (!isFaceResultContext()) return
            showFaceResult = true
        }

        /**
         * Needs a live mContext and no OSD result on screen, in addition to the face-result page
         * rules.
         */
        fun canShowOk(): Boolean =
            mContext != null && isFaceResultContext() && !showOsdResult

        /**
         * Page 8 reads as the QR page only while mContext is set.
         */
        fun inQrCode(): Boolean = mContext != null && currentPage == 8

        fun hideSoftInput(context: Context, view: View) {
            val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }

        fun refreshSpeedDial() {
            // The refresh helpers copy mActivity once and post to the UI thread; they do nothing
            // when no activity is registered, and a later change to mActivity does not redirect an
            // already-posted call.
            val activity = mActivity
            activity?.runOnUiThread {
                activity.refreshSpeedDial()
            }
        }

        fun refreshContracts() {
            val activity = mActivity
            activity?.runOnUiThread {
                activity.refreshContracts()
            }
        }

        fun refreshHomeBottomBar() {
            val activity = mActivity
            activity?.runOnUiThread {
                activity.updateHomeBottomBar()
            }
        }

        fun refreshHomeMenuBar() {
            val activity = mActivity
            activity?.runOnUiThread {
                activity.refreshHomeMenuIcon()
            }
        }
    }

    /**
     * Views reached with ?. may be absent from the inflated layout; the ones called without it
     * must exist, or the call throws.
     */
    private fun setResIdFromTheme() {
        val menuRoot = findViewById<View>(com.ixdavo.port.R.id.llMenu)
        applyManagerBarIcons(menuRoot)

        applyHomeStatusIconSizes()
        applySpeedDialSearchIconSize()

        applySubpageHomeButtons()
        // Runs after the bar icons and status sizes above, so the bottom bar is rebuilt with the
        // theme values already applied.
        updateHomeBottomBar()

        findViewById<View>(com.ixdavo.port.R.id.llMenu)?.let { applyHomeMenuFontSizes(it) }
        findViewById<TextView>(R.id.txtW).setTextSize(
            utils.getDimensionFromTheme(this, R.attr.desktop_welcome_size)
        )
        findViewById<TextView>(R.id.txtAddress).setTextSize(
            utils.getDimensionFromTheme(this, R.attr.desktop_address_size)
        )
        // Font preference 1 limits the welcome text to 5 lines; any other value allows 6.
        findViewById<TextView>(R.id.txtW).maxLines = if (sys.preference.font == 1) 5 else 6
        // The time, PM and date views are looked up only once and then reused on later theme
        // passes.
        if (tvTimeLan == null) tvTimeLan = findViewById(R.id.tvTimeLan)
        if (tvPM == null) tvPM = findViewById(R.id.tvPM)
        if (tvDate == null) tvDate = findViewById(R.id.tvDate)
        tvTimeLan?.let {
            it.setTextSize(utils.getDimensionFromTheme(this, R.attr.home_time_text_size))
        }
        tvPM?.let {
            it.setTextSize(utils.getDimensionFromTheme(this, R.attr.home_pm_text_size))
        }
        tvDate?.let {
            it.setTextSize(utils.getDimensionFromTheme(this, R.attr.home_date_text_size))
        }
        findViewById<TextView>(R.id.tvTitleText).setTextSize(
            utils.getDimensionFromTheme(this, R.attr.dial_title_text_size)
        )
        findViewById<TextView>(R.id.tvNum).setTextSize(
            utils.getDimensionFromTheme(this, R.attr.dial_num_text_size)
        )
        findViewById<TextView>(R.id.tvAdminLockTip)?.setTextSize(
            utils.getDimensionFromTheme(this, R.attr.dial_tip_text_size)
        )
        findViewById<TextView>(R.id.tv_call_tip)?.setTextSize(
            utils.getDimensionFromTheme(this, R.attr.call_tip_text_size)
        )
        findViewById<TextView>(R.id.tvNum0).setTextSize(
            utils.getDimensionFromTheme(this, R.attr.dial_key_text_size)
        )
        findViewById<TextView>(R.id.tvNum1).setTextSize(
            utils.getDimensionFromTheme(this, R.attr.dial_key_text_size)
        )
        findViewById<TextView>(R.id.tvNum2).setTextSize(
            utils.getDimensionFromTheme(this, R.attr.dial_key_text_size)
        )
        findViewById<TextView>(R.id.tvNum3).setTextSize(
            utils.getDimensionFromTheme(this, R.attr.dial_key_text_size)
        )
        findViewById<TextView>(R.id.tvNum4).setTextSize(
            utils.getDimensionFromTheme(this, R.attr.dial_key_text_size)
        )
        findViewById<TextView>(R.id.tvNum5).setTextSize(
            utils.getDimensionFromTheme(this, R.attr.dial_key_text_size)
        )
        findViewById<TextView>(R.id.tvNum6).setTextSize(
            utils.getDimensionFromTheme(this, R.attr.dial_key_text_size)
        )
        findViewById<TextView>(R.id.tvNum7).setTextSize(
            utils.getDimensionFromTheme(this, R.attr.dial_key_text_size)
        )
        findViewById<TextView>(R.id.tvNum8).setTextSize(
            utils.getDimensionFromTheme(this, R.attr.dial_key_text_size)
        )
        findViewById<TextView>(R.id.tvNum9).setTextSize(
            utils.getDimensionFromTheme(this, R.attr.dial_key_text_size)
        )
        findViewById<TextView>(R.id.tvNumA).setTextSize(
            utils.getDimensionFromTheme(this, R.attr.dial_key_text_size)
        )
        findViewById<TextView>(R.id.tvNumB).setTextSize(
            utils.getDimensionFromTheme(this, R.attr.dial_key_text_size)
        )
        findViewById<TextView>(R.id.tvNumC).setTextSize(
            utils.getDimensionFromTheme(this, R.attr.dial_key_text_size)
        )
        findViewById<TextView>(R.id.tvNumD).setTextSize(
            utils.getDimensionFromTheme(this, R.attr.dial_key_text_size)
        )

        findViewById<ImageView>(R.id.ivNumA)?.setImageResource(
            utils.getResIdFromTheme(this, R.attr.keymap_star)
        )
        findViewById<ImageView>(R.id.ivNumC)?.setImageResource(
            utils.getResIdFromTheme(this, R.attr.keymap_key)
        )

        val padding = utils.getDimensionPixelSizeFromTheme(this, R.attr.keymap_padding)
        findViewById<ImageView>(R.id.ivNumC)?.setPaddingRelative(padding, padding, padding, padding)
        findViewById<ImageView>(R.id.ivNumA)?.setPaddingRelative(padding, padding, padding, padding)

        // This theme value is multiplied by display density and truncated to int; for example 4 ×
        // 1.5 = 6 px on each side. The keymap padding above is applied as read, with no density
        // scaling.
        val selectPadding = utils.getDimensionFromTheme(this, R.attr.home_pic_select_padding)
        findViewById<ImageView>(R.id.ivOneSelect)?.setPaddingRelative(
            (selectPadding * resources.displayMetrics.density).toInt(),
            (selectPadding * resources.displayMetrics.density).toInt(),
            (selectPadding * resources.displayMetrics.density).toInt(),
            (selectPadding * resources.displayMetrics.density).toInt()
        )
        findViewById<ImageView>(R.id.ivTwoSelect)?.setPaddingRelative(
            (selectPadding * resources.displayMetrics.density).toInt(),
            (selectPadding * resources.displayMetrics.density).toInt(),
            (selectPadding * resources.displayMetrics.density).toInt(),
            (selectPadding * resources.displayMetrics.density).toInt()
        )
        findViewById<ImageView>(R.id.ivThreeSelect)?.setPaddingRelative(
            (selectPadding * resources.displayMetrics.density).toInt(),
            (selectPadding * resources.displayMetrics.density).toInt(),
            (selectPadding * resources.displayMetrics.density).toInt(),
            (selectPadding * resources.displayMetrics.density).toInt()
        )
        findViewById<ImageView>(R.id.ivFourSelect)?.setPaddingRelative(
            (selectPadding * resources.displayMetrics.density).toInt(),
            (selectPadding * resources.displayMetrics.density).toInt(),
            (selectPadding * resources.displayMetrics.density).toInt(),
            (selectPadding * resources.displayMetrics.density).toInt()
        )
        findViewById<ImageView>(R.id.ivFiveSelect)?.setPaddingRelative(
            (selectPadding * resources.displayMetrics.density).toInt(),
            (selectPadding * resources.displayMetrics.density).toInt(),
            (selectPadding * resources.displayMetrics.density).toInt(),
            (selectPadding * resources.displayMetrics.density).toInt()
        )
        findViewById<TextView>(R.id.tvFaceTitleText).setTextSize(
            utils.getDimensionFromTheme(this, R.attr.face_title_text_size)
        )
        findViewById<TextView>(R.id.tvFaceInfo).setTextSize(
            utils.getDimensionFromTheme(this, R.attr.face_Info_text_size)
        )
        findViewById<TextView>(R.id.tvTitleDialText).setTextSize(
            utils.getDimensionFromTheme(this, R.attr.face_title_text_size)
        )
        // The adapters stay null until their lists are built; before that, their sizing is skipped
        // here.
        mNewRoomItemAdapter?.takeIf { mNewRoomItemAdapter != null }?.setNameTextSize(
            utils.getDimensionFromTheme(this, R.attr.room_name_text_size)
        )

        findViewById<TextView>(R.id.ivContractTitle)?.setTextSize(
            utils.getDimensionFromTheme(this, R.attr.contract_title_text_size)
        )
        findViewById<EditText>(R.id.etSearch).setTextSize(
            utils.getDimensionFromTheme(this, R.attr.contract_search_text_size)
        )
        findViewById<TextView>(R.id.txtContractName).setTextSize(
            utils.getDimensionFromTheme(this, R.attr.contract_name_text_size)
        )
        findViewById<TextView>(R.id.txtContractRoom).setTextSize(
            utils.getDimensionFromTheme(this, R.attr.contract_name_text_size)
        )
        findViewById<TextView>(R.id.tvContractRoom).setTextSize(
            utils.getDimensionFromTheme(this, R.attr.contract_room_text_size)
        )
        findViewById<TextView>(R.id.tvIndexContract).setTextSize(
            utils.getDimensionFromTheme(this, R.attr.contract_index_text_size)
        )
        mContractItemAdapter?.takeIf { mContractItemAdapter != null }?.setNameTextSize(
            utils.getDimensionFromTheme(this, R.attr.contract_adapter1_text_size),
            utils.getDimensionFromTheme(this, R.attr.contract_adapter1_text_height_size),
            true,
            utils.getDimensionFromTheme(this, R.attr.contract_adapter1_picture_width)
        )
        contactTreeAdapter?.takeIf { contactTreeAdapter != null }?.setParentTextSize(
            utils.getDimensionFromTheme(this, R.attr.contract_adapter2_parent_text_size),
            utils.getDimensionFromTheme(this, R.attr.contract_adapter2_child_text_size),
            true,
            utils.getDimensionFromTheme(this, R.attr.contract_adapter1_picture_width),
            utils.getDimensionFromTheme(this, R.attr.contract_adapter2_child_height_size)
        )
        contactAlphaAdapter?.takeIf { contactAlphaAdapter != null }?.setAlphaTextSize(
            utils.getDimensionFromTheme(this, R.attr.contract_adapter3_alpha_text_size),
            utils.getDimensionFromTheme(this, R.attr.contract_adapter1_text_height_size),
            true,
            utils.getDimensionFromTheme(this, R.attr.contract_adapter1_picture_width)
        )
        utils.setViewSize(
            findViewById<SideBar>(R.id.sideBar),
            utils.getDimensionFromTheme(this, R.attr.contract_adapter3_sideBar_width_size),
            -1F
        )
        // Called last, so speed-dial pages are redrawn after all theme sizes are set.
        speedDialPagerAdapter?.notifyDataSetChanged()
    }

    private fun setCallTipText() {
        // Panel mode 1 shows the unit-info tip; every other mode shows the panel-info tip.
        if (sys.panel.mode == 1) {
            findViewById<TextView>(R.id.tv_call_tip).text = resources.getText(R.string.query_unit_info)
        } else {
            findViewById<TextView>(R.id.tv_call_tip).text = resources.getText(R.string.query_panel_info)
        }
    }

}
