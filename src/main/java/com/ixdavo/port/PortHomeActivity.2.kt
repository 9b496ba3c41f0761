package com.ixdavo.port

import android.graphics.Color
import android.os.Handler
import android.os.Message
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager2.widget.ViewPager2
import com.ixdavo.misc.SysSpecial
import com.ixdavo.misc.SysTalk
import com.ixdavo.misc.contacts.ContactTreeAdapter
import com.ixdavo.misc.contacts.Phonebook
import com.ixdavo.panel.BaseLabel
import com.ixdavo.panel.FaceLabel
import com.ixdavo.panel.R
import com.ixdavo.panel.WakeTask
import com.ixdavo.panel.talk.TalkActivity
import com.ixdavo.port.adapter.SpeedDialPagerAdapter
import com.ixdavo.talkhelper.TalkHelper
import com.ixdavo.v700.Constants
import com.ixdavo.v700.LogUtils
import com.ixdavo.v700.Model
import com.ixdavo.v700.sys
import com.ixdavo.widget.UnlockRelaySelectDialog

class PortHomeActivity : BaseLabel(), ContactTreeAdapter.Callback {
    /**
     * Companion values are static: all instances share them, and they are kept after the activity
     * is destroyed.
     */
    companion object {
        private var faceStart = false
        private var lockFace = 0L
        /**
         * Volatile because preFace2 reads it without a lock.
         */
        @Volatile
        var suppressHomeFace = false
        private var currentPage = -1
    }

    private var backgrounding = false

    private var speedDialPagerAdapter: SpeedDialPagerAdapter? = null
    private var speedDialPageChangeCallback: ViewPager2.OnPageChangeCallback? = null

    private val TAG = this::class.java.simpleName

    /**
     * Face starts only in the foreground, when not suppressed, with face boot and face enabled,
     * talk idle, and face not already started.
     */
    private fun preFace2() {
        if(!backgrounding && !suppressHomeFace){
            if(SysTalk.mFaceBoot && SysSpecial.face.enable != 0 && TalkHelper.isIdle() && !(faceStart)){
                LogUtils.e(TAG, "preFace2")
                Constants.startFace(0)
            }
        }
    }

    /**
     * Returns to home only when another page is shown; lockFace is stamped every time.
     */
    override fun onFinish() {
        LogUtils.debug(TAG, "onFinish")
        UnlockRelaySelectDialog.dismissIfShowing()
        if(currentPage != 0) {
            WakeTask.acquire()
            showpage(0)
        }
        lockFace = System.currentTimeMillis()
    }

    fun searchClick(view: View) {
        showpage(4)
        // Posted so focus and the keyboard request happen after page 4 is shown.
        findViewById<EditText>(R.id.etSearch).post {
            findViewById<EditText>(R.id.etSearch).requestFocus()
            val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(findViewById<EditText>(R.id.etSearch), InputMethodManager.SHOW_IMPLICIT)
        }
    }

    fun oneClick(view: View) {
        showpageWithBottomIndex(0)
    }

    fun homeClick(view: View) {
        showpage(0)
        lockFace = System.currentTimeMillis()
    }

    fun twoClick(view: View) {
        showpageWithBottomIndex(1)
    }

    fun threeClick(view: View) {
        showpageWithBottomIndex(2)
    }

    private fun showpageWithBottomIndex(idx: Int) {
        // An index past the configured bottom items is ignored.
        val cfg = homeBottomItems().getOrNull(idx) ?: return
        showpageWithType(cfg.type)
    }

    /**
     * Unknown types do nothing, and type 3 does nothing while face is disabled.
     */
    private fun showpageWithType(type: Int) {
        when (type) {
            // With call_mode 2 the call item opens page 6 instead of page 1.
            0 -> if (sys.call_mode == 2) showpage(6) else showpage(1)
            1 -> showpage(2)
            2 -> showpage(4)
            3 -> if (SysSpecial.face.enable != 0) showpage(3)
            4 -> showpage(8)
        }
    }

    fun contractClick(view: View) {
        // Only views without a tag open the contacts page.
        if (view.tag == null)
            showpage(4)
    }

    fun fourClick(view: View) {
        showpageWithBottomIndex(3)
    }

    fun fiveClick(view: View) {
        showpageWithBottomIndex(4)
    }

    fun managerClick(view: View) {
        // On 907D a running face is stopped before the talk screen starts.
        if (Model.is907D() && faceStart) {
            stopFaceForCall()
        }
        TalkActivity.startTalkActivityByCenter(this)
        if (view.tag.equals("face"))
            showpage(0)
    }

    fun saveFile(view: View) {
    }

    fun getFile(view: View) {
    }

    /**
     * Locks on this activity instance. currentPage lives in the companion, so it is shared by
     * every instance and survives recreation.
     */
    @Synchronized
    private fun showpage(pageIndex: Int, forceRefresh: Boolean = false, isHomeBottomDial: Boolean = false) {
        LogUtils.d(TAG, "showpage = $pageIndex currentPage = $currentPage  showRelaySelect = $isHomeBottomDial")
        // Asking for the page already shown does nothing unless forceRefresh is set.
        if (forceRefresh || currentPage != pageIndex) {
            if(isHomeBottomDial){
            UnlockRelaySelectDialog.dismissIfShowing()
            }
            // Kept before currentPage is overwritten. The face stop, the stopFace argument and the
            // 30 s timers all depend on the page being left.
            val prePage = currentPage
            // On 907D, going straight from home to page 8 stops the home face and hides its
            // background first.
            if (Model.is907D() && pageIndex == 8 && prePage != 8 && prePage == 0) {
                Constants.stopFace(true)
                faceStart = false
                showFaceBg(false)
            }
            // Leaving the search page hides the keyboard and clears the query, so it is empty on
            // the next visit.
            if (currentPage == 4) {
                val et = findViewById<EditText>(R.id.etSearch)
                hideSoftInput(this, et)
                findViewById<EditText>(R.id.etSearch).setText("")
            }
            if (currentPage == 1)
                wallReset()
            currentPage = pageIndex
            // Page 3 keeps pending messages 0 and 1; every other page cancels them.
            if (pageIndex != 3) {
                handler.removeMessages(0)
                handler.removeMessages(1)
            }
            hideAdminLockDialog()
            stopFace(prePage == 8)
            when (pageIndex) {
                0 -> {
                    findViewById<View>(R.id.include_home).visibility = View.VISIBLE
                    findViewById<View>(R.id.include_call).visibility = View.GONE
                    findViewById<View>(R.id.include_face).visibility = View.GONE
                    findViewById<View>(R.id.include_dial).visibility = View.GONE
                    findViewById<View>(R.id.include_contract).visibility = View.GONE
                    setBackground(false)
                    if (!Model.is907D()) {
                        findViewById<View>(R.id.include_home).findViewById<View>(R.id.menu_layout)?.visibility = View.GONE
                    }

                    findViewById<ConstraintLayout>(R.id.clBottomSelect).visibility = View.GONE

                    when (Constants.style) {
                        1 -> {
                            findViewById<TextView>(R.id.txtW).setTextColor(Color.WHITE)
                            findViewById<ImageView>(R.id.ivLocation)
                                .setImageResource(R.drawable.ic_location_s617)
                            findViewById<TextView>(R.id.txtAddress).setTextColor(Color.rgb(204, 204, 204))
                        }
                    }

                    showSpeedDial()
                    updateHomeBottomBar()
                    refreshHomeMenuIcon()
                    if (Model.is907D()) {
                        updateS414HomeFaceLayout()
                    }
                }

                1 -> {
                    showSelectBtn(pageIndex)
                    findViewById<View>(R.id.include_home).visibility = View.GONE
                    findViewById<View>(R.id.include_call).visibility = View.VISIBLE
                    findViewById<View>(R.id.include_face).visibility = View.GONE
                    findViewById<View>(R.id.include_dial).visibility = View.GONE
                    findViewById<View>(R.id.include_contract).visibility = View.GONE
                    showCall()
                }

                2 -> {
                    showSelectBtn(pageIndex)
                    findViewById<View>(R.id.include_home).visibility = View.GONE
                    findViewById<View>(R.id.include_call).visibility = View.VISIBLE
                    findViewById<View>(R.id.include_face).visibility = View.GONE
                    findViewById<View>(R.id.include_dial).visibility = View.GONE
                    findViewById<View>(R.id.include_contract).visibility = View.GONE
                    showPin()
                }
                3 -> {
                    showSelectBtn(pageIndex)
                    findViewById<View>(R.id.include_home).visibility = View.GONE
                    findViewById<View>(R.id.include_call).visibility = View.GONE
                    findViewById<View>(R.id.include_face).visibility = View.VISIBLE

                    findViewById<View>(R.id.include_dial).visibility = View.GONE
                        findViewById<View>(R.id.include_contract).visibility = View.GONE
                        findViewById<TextView>(R.id.tvFaceInfo).text = getString(R.string.face_info)
                        when (Constants.style) {
                            0 -> {
                                findViewById<ImageView>(R.id.ivFaceHome).setImageResource(subpageBackHomeIconRes())
                                findViewById<TextView>(R.id.tvFaceInfo).setTextColor(Color.WHITE)
                            }

                            1 -> {
                                findViewById<ImageView>(R.id.ivFaceHome).setImageResource(subpageHomeIconRes())
                                findViewById<TextView>(R.id.tvFaceInfo).setTextColor(Color.WHITE)
                            }
                        }
                        FaceLabel.mFaceTs = 0
                        // The 30 s message is armed only on entry, so a forced refresh of page 3
                        // leaves the running timer untouched.
                        if (prePage != 3) {
                            handler.removeMessages(0)
                            handler.sendEmptyMessageDelayed(0, 1000 * 30)
                        }
                }

                4 -> {
                    showSelectBtn(pageIndex)
                    showContract()
                }

                6 -> {
                    showSelectBtn(pageIndex)
                    findViewById<View>(R.id.include_home).visibility = View.GONE
                    findViewById<View>(R.id.include_call).visibility = View.GONE
                    findViewById<View>(R.id.include_face).visibility = View.GONE
                    findViewById<View>(R.id.include_dial).visibility = View.VISIBLE
                    findViewById<View>(R.id.include_contract).visibility = View.GONE
                    showRoom()
                }

                7 -> {
                    findViewById<View>(R.id.include_home).visibility = View.GONE
                    findViewById<View>(R.id.include_call).visibility = View.GONE
                    findViewById<View>(R.id.include_face).visibility = View.GONE
                    findViewById<View>(R.id.include_dial).visibility = View.GONE
                    findViewById<View>(R.id.include_contract).visibility = View.GONE
                    // Page 7 is shown for 3 s, then this handler calls showpage(0). It is a
                    // separate handler, so the removeMessages calls above do not cancel it.
                    val h = object : Handler() {
                        override fun handleMessage(msg: Message) {
                            showpage(0)
                        }
                    }
                    h.sendEmptyMessageDelayed(0, 3000)
                }
                8 -> {
                    showSelectBtn(pageIndex)
                    findViewById<View>(R.id.include_home).visibility = View.GONE
                    findViewById<View>(R.id.include_call).visibility = View.GONE
                    findViewById<View>(R.id.include_face).visibility = View.VISIBLE
                    findViewById<View>(R.id.include_dial).visibility = View.GONE
                    findViewById<View>(R.id.include_contract).visibility = View.GONE
                    findViewById<TextView>(R.id.tvFaceInfo).text = getString(R.string.qr_info)
                    when (Constants.style) {
                        0 -> {
                            findViewById<ImageView>(R.id.ivFaceHome).setImageResource(subpageBackHomeIconRes())
                            findViewById<TextView>(R.id.tvFaceInfo).setTextColor(Color.WHITE)
                        }

                        1 -> {
                            findViewById<ImageView>(R.id.ivFaceHome).setImageResource(subpageHomeIconRes())
                            findViewById<TextView>(R.id.tvFaceInfo).setTextColor(Color.WHITE)
                        }
                    }
                    FaceLabel.mFaceTs = 0
                    if (prePage != 8) {
                        handler.removeMessages(0)
                        handler.sendEmptyMessageDelayed(0, 1000 * 30)
                    }
                }

                9 -> {
                    showSelectBtn(pageIndex)
                    // INVISIBLE rather than GONE keeps the bottom bar's space in the layout.
                    findViewById<ConstraintLayout>(R.id.clBottomSelect).visibility = View.INVISIBLE
                    findViewById<View>(R.id.include_home).visibility = View.GONE
                    findViewById<View>(R.id.include_call).visibility = View.VISIBLE
                    findViewById<View>(R.id.include_face).visibility = View.GONE
                    findViewById<View>(R.id.include_dial).visibility = View.GONE
                    findViewById<View>(R.id.include_contract).visibility = View.GONE
                    showDelivery()
                }
            }

            showHomePage()
        }
    }

    private fun initSpeedDial() {
        // Runs once; later calls return early, so the adapter and listeners are not created twice.
        if (speedDialPagerAdapter != null) {
            return
        }
        val adapter = SpeedDialPagerAdapter(this)
        adapter.setOnContactClickListener { item -> callByContact(item) }
        adapter.setOnDataChangedListener { scheduleSpeedDialOverlayUpdate() }
        speedDialPagerAdapter = adapter
        // searchClick does not use its view argument.
        findViewById<ImageView>(R.id.btn_speed_dial_search).setOnClickListener {
            searchClick(findViewById<android.view.View>(R.id.menu_layout))
        }
        findViewById<ViewPager2>(R.id.vp_speed_dial).adapter = speedDialPagerAdapter
        registerSpeedDialPageChangeCallback()
    }

    private fun isSw480Port(): Boolean {
        val cfg = resources.configuration
        return cfg.smallestScreenWidthDp >= 480
    }

    private fun registerSpeedDialPageChangeCallback() {
        // Registers at most one callback, so repeated calls do not stack listeners.
        if (speedDialPageChangeCallback != null) {
            return
        }
        // These are captured by the callback object below and kept between calls. onPageScrolled
        // keeps lastOffset current for the settling check.
        var lastOffset = 0f
        var forceFlipped = false//是否已切页

        speedDialPageChangeCallback = object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                val total = getSpeedDialPageCount(Phonebook.getContactsListBySpeed().size)
                // With one page or none, no dots are drawn.
                if (total > 1) {
                    updateSpeedDialIndicatorDots(total, position)
                }
            }
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                lastOffset = positionOffset
            }
            override fun onPageScrollStateChanged(state: Int) {
                if (state == ViewPager2.SCROLL_STATE_IDLE) {
                    val total = getSpeedDialPageCount(Phonebook.getContactsListBySpeed().size)
                    // At idle the dots are rebuilt only when the container is empty; otherwise
                    // onPageSelected keeps them in step.
                    if (total > 1 && findViewById<LinearLayout>(R.id.speed_dial_dot_container).childCount == 0) {
                        val pager = findViewById<ViewPager2>(R.id.vp_speed_dial)
                        updateSpeedDialIndicatorDots(total, pager.currentItem)
                    }
                }

                // The forced flip applies only on 910D models whose smallest width is at least 480
                // dp.
                if (isSw480Port() && Model.is910D()) {
                    when (state) {
                        ViewPager2.SCROLL_STATE_IDLE, ViewPager2.SCROLL_STATE_DRAGGING -> {
                            // 新的拖动/空闲，重置本次标记
                            forceFlipped = false
                        }
                    }

                    // The setCurrentItem call below starts another settle. forceFlipped stops that
                    // second settle from flipping again until the next drag or idle resets it.
                    if (state == ViewPager2.SCROLL_STATE_SETTLING && !forceFlipped) {
                        val total = speedDialPagerAdapter?.itemCount ?: 0
                        // This return leaves the whole callback, so nothing after it runs for this
                        // state change.
                        if (total <= 1) {
                            return
                        }
                        // 规则：0.1~0.5 左滑→下一页；0.5~0.9 右滑→上一页
                        val targetIndex = when {
                            // Picks a page from the last scroll offset. From 0.1 to 0.5 goes
                            // forward, and above 0.5 up to 0.9 goes back. 0.5 itself falls in the
                            // first range, and offsets below 0.1 or above 0.9 leave the pager
                            // alone. The result is clamped: with 3 pages, currentItem 2 and offset
                            // 0.3, the target 3 becomes 2 and no jump is made.
                            lastOffset in 0.1f..0.5f -> findViewById<ViewPager2>(R.id.vp_speed_dial).currentItem + 1
                            lastOffset in 0.5f..0.9f -> findViewById<ViewPager2>(R.id.vp_speed_dial).currentItem - 1
                            else -> null
                        }?.coerceIn(0, total - 1)
                        // 仅在目标页存在且不等于当前页时，强制跳转一次
                        if (targetIndex != null && targetIndex != findViewById<ViewPager2>(R.id.vp_speed_dial).currentItem) {
                            forceFlipped = true
                            // Posted so the page change runs after this callback returns, not
                            // inside the pager's own scroll dispatch.
                            findViewById<ViewPager2>(R.id.vp_speed_dial).post {
                                findViewById<ViewPager2>(R.id.vp_speed_dial).setCurrentItem(targetIndex, true)
                            }
                        }
                    }
                }
            }


        }
        findViewById<ViewPager2>(R.id.vp_speed_dial).registerOnPageChangeCallback(speedDialPageChangeCallback!!)
    }

}
