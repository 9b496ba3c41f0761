package com.ixdavo.port

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.viewpager2.widget.ViewPager2
import com.ixdavo.misc.HomePageHelper
import com.ixdavo.misc.contacts.ContactTreeAdapter
import com.ixdavo.misc.contacts.Phonebook
import com.ixdavo.panel.BaseLabel
import com.ixdavo.panel.R
import com.ixdavo.port.adapter.SpeedDialPagerAdapter
import com.ixdavo.v700.DensityUtils
import com.ixdavo.v700.Model
import com.ixdavo.v700.sys
import com.ixdavo.v700.utils
import kotlin.math.ceil

class PortHomeActivity : BaseLabel(), ContactTreeAdapter.Callback {

    companion object {
        /**
         * This lives in the companion, so it is shared by every instance of the activity. -1 means
         * no page has been set yet. The 907D face layout is refreshed only when it is 0.
         */
        private var currentPage = -1
    }

    private var speedDialPagerAdapter: SpeedDialPagerAdapter? = null
    private var lastSpeedDialDataKey: String? = null
    private var lastSpeedDialAnchorBelowAddress: Boolean? = null
    private var needShowAddr: Boolean = true

    /** 布局为快播且有联系人（或通讯录尚未加载完）时显示快播网格，否则显示欢迎文字 */
    private fun showSpeedDial() {
        // Any layout value other than 6 shows the welcome text and hides the speed-dial area.
        val isPic = HomePageHelper.mConfig.layout == 6

        if (!isPic) {
            needShowAddr = true
            findViewById<TextView>(R.id.txtW).visibility = View.VISIBLE
            setSpeedDialAreaVisibility(View.GONE)
            applyHomeHeaderLayout(isNameplateMode = false)
            applySpeedDialTopAnchor(false)
            setAddressTxt()
            setWelcomeTxt()
            // Clearing the key forces setData the next time contacts appear, even if they match
            // the last shown list.
            lastSpeedDialDataKey = null
            if (Model.is907D() && currentPage == 0) updateS414HomeFaceLayout()
            return
        }

        val contacts = Phonebook.getContactsListBySpeed()
        if (contacts.isEmpty()) {
            // An empty list before loading finishes may only mean the phonebook is not ready yet.
            // The grid stays up with a count of 0, which hides search and dots until contacts
            // arrive.
            if (!Phonebook.loadDone) {
                needShowAddr = false
                findViewById<TextView>(R.id.txtW).visibility = View.GONE
                setSpeedDialAreaVisibility(View.VISIBLE)
                applyHomeHeaderLayout(isNameplateMode = true)
                initSpeedDial()
                scheduleSpeedDialOverlayUpdate(0)
                applySpeedDialTopAnchor(false)
                setAddressTxt()
                lastSpeedDialDataKey = null
                if (Model.is907D()) {
                    if (currentPage == 0) updateS414HomeFaceLayout()
                }
                return
            }
            needShowAddr = true
            findViewById<TextView>(R.id.txtW).visibility = View.VISIBLE
            setSpeedDialAreaVisibility(View.GONE)
            applyHomeHeaderLayout(isNameplateMode = false)
            applySpeedDialTopAnchor(false)
            setAddressTxt()
            setWelcomeTxt()
            lastSpeedDialDataKey = null
            if (Model.is907D() && currentPage == 0) updateS414HomeFaceLayout()
            return
        }

        // The address is shown only on non-907D with exactly one contact. The same flag chooses
        // whether the grid sits under the address barrier or under the time.
        needShowAddr = !Model.is907D() && contacts.size == 1
        // The key is built from each contact's toString, so setData runs only when that text
        // changes. An unchanged list keeps the pager as it is and refreshes only the search button
        // and dots.
        val dataKey = contacts.joinToString("|", transform = { it.toString() })
        val dataChanged = dataKey != lastSpeedDialDataKey

        findViewById<TextView>(R.id.txtW).visibility = View.GONE
        setSpeedDialAreaVisibility(View.VISIBLE)
        applyHomeHeaderLayout(isNameplateMode = true)
        initSpeedDial()
        if (dataChanged) {
            speedDialPagerAdapter?.setData(contacts)
            lastSpeedDialDataKey = dataKey
        } else {
            scheduleSpeedDialOverlayUpdate(contacts.size)
        }
        setAddressTxt()
        applySpeedDialTopAnchor(needShowAddr)
        if (Model.is907D()) {
            if (currentPage == 0) updateS414HomeFaceLayout()
        }
    }

    /**
     * 按门牌模式或欢迎模式调整时间的上边距与欢迎语的纵向偏移。
     */
    private fun applyHomeHeaderLayout(isNameplateMode: Boolean) {
        val timeTxt = tvTimeLan ?: findViewById<TextView>(R.id.tvTimeLan) ?: return
        val lpTime = timeTxt.layoutParams as? ConstraintLayout.LayoutParams ?: return
        val timeTop = if (isNameplateMode) {
            resources.getDimensionPixelSize(R.dimen.port_home_time_margin_top)
        } else {
            resources.getDimensionPixelSize(R.dimen.port_home_time_margin_top_welcome)
        }
        // layoutParams are reassigned only on change, to avoid needless relayout requests.
        if (lpTime.topMargin != timeTop) {
            lpTime.topMargin = timeTop
            timeTxt.layoutParams = lpTime
        }
        val lpWelcome = findViewById<TextView>(R.id.txtW).layoutParams as? ConstraintLayout.LayoutParams ?: return
        val welcomeBias = if (isNameplateMode) 0.5f else 0.38f
        // Exact float comparison works because the bias is only ever set to these two constants.
        if (lpWelcome.verticalBias != welcomeBias) {
            lpWelcome.verticalBias = welcomeBias
            findViewById<TextView>(R.id.txtW).layoutParams = lpWelcome
        }
    }

    /** 切换快播网格顶部的约束锚点（地址下方或时间下方） */
    private fun applySpeedDialTopAnchor(belowAddress: Boolean) {
        val home = findViewById<View>(R.id.include_home) as? ConstraintLayout ?: return
        if (home.findViewById<View>(R.id.barrierHomeHeader) == null) return
        val gap = resources.getDimensionPixelSize(R.dimen.port_speed_dial_grid_margin_top)
        // The anchor is cached so the ConstraintSet is not rebuilt when it is unchanged. If the
        // barrier is missing, we return before this line and nothing is cached.
        if (lastSpeedDialAnchorBelowAddress == belowAddress) return
        lastSpeedDialAnchorBelowAddress = belowAddress
        val cs = ConstraintSet()
        cs.clone(home)
        val anchorId = if (belowAddress) R.id.barrierHomeHeader else R.id.tvTimeLan
        cs.clear(R.id.vp_speed_dial, ConstraintSet.TOP)
        cs.connect(R.id.vp_speed_dial, ConstraintSet.TOP, anchorId, ConstraintSet.BOTTOM, gap)
        cs.applyTo(home)
    }

    /** 显示或隐藏快播区域（ViewPager + 搜索按钮 + 指示点） */
    private fun setSpeedDialAreaVisibility(visibility: Int) {
        findViewById<ViewPager2>(R.id.vp_speed_dial).visibility = visibility
        // Making the area visible shows only the pager. Search and dots are left to
        // updateSpeedDialOverlay, which runs later through post.
        if (visibility == View.VISIBLE) return
        findViewById<ImageView>(R.id.btn_speed_dial_search).visibility = visibility
        findViewById<LinearLayout>(R.id.speed_dial_dot_container).visibility = visibility
    }

    private fun getSpeedDialPageCount(contactCount: Int): Int {
        val pageSize = 6
        if (contactCount <= 0) return 0
        // Six contacts per page, for example 7 contacts gives ceil(7/6) = 2 pages, 6 gives 1 and 0
        // gives 0.
        return ceil(contactCount.toDouble() / pageSize.toDouble()).toInt()
    }

    private fun scheduleSpeedDialOverlayUpdate(contactCount: Int? = null) {
        val n = contactCount ?: Phonebook.getContactsListBySpeed().size
        // Posting runs the update after the pager's pending layout. The count is taken now, so the
        // update uses the size at scheduling time.
        findViewById<ViewPager2>(R.id.vp_speed_dial).post { updateSpeedDialOverlay(n) }
    }

    /** ≤1 联系人：搜索/指示点隐藏（保留占位）；≥2 联系人：搜索联系人始终显示；单页不显示指示点 */
    private fun updateSpeedDialOverlay(contactCount: Int) {
        // INVISIBLE rather than GONE keeps the space reserved, so the grid does not shift when the
        // count moves between 1 and 2.
        if (contactCount <= 1) {
            findViewById<ImageView>(R.id.btn_speed_dial_search).visibility = View.INVISIBLE
            findViewById<LinearLayout>(R.id.speed_dial_dot_container).visibility = View.INVISIBLE
            return
        }
        findViewById<ImageView>(R.id.btn_speed_dial_search).visibility = View.VISIBLE
        val pageCount = getSpeedDialPageCount(contactCount)
        if (pageCount <= 1) {
            findViewById<LinearLayout>(R.id.speed_dial_dot_container).visibility = View.INVISIBLE
            return
        }
        findViewById<LinearLayout>(R.id.speed_dial_dot_container).visibility = View.VISIBLE
        updateSpeedDialIndicatorDots(pageCount, findViewById<ViewPager2>(R.id.vp_speed_dial).currentItem)
        findViewById<LinearLayout>(R.id.speed_dial_dot_container).requestLayout()
    }

    private fun updateSpeedDialIndicatorDots(totalPages: Int, currentPageIndex: Int) {
        // Old dots are removed first, so repeated calls never pile up dots.
        findViewById<LinearLayout>(R.id.speed_dial_dot_container).removeAllViews()
        if (totalPages <= 1) {
            findViewById<LinearLayout>(R.id.speed_dial_dot_container).visibility = View.GONE
            return
        }
        findViewById<LinearLayout>(R.id.speed_dial_dot_container).visibility = View.VISIBLE
        // This clamps a stale pager position, for example item 3 with 2 pages marks dot 1. The
        // range is valid because totalPages is at least 2 here.
        val selectedIndex = currentPageIndex.coerceIn(0, totalPages - 1)
        for (i in 0 until totalPages) {
            val dot = ImageView(this)
            if (Model.is907D()) {
                // S414：6dp 指示点
                val dotPx = DensityUtils.dp2px(this, 6f)
                val initParams = LinearLayout.LayoutParams(dotPx, dotPx).apply {
                    marginStart = DensityUtils.dp2px(this@PortHomeActivity, 3f)
                    marginEnd = DensityUtils.dp2px(this@PortHomeActivity, 3f)
                }
                dot.layoutParams = initParams
                val dotRes = if (i == selectedIndex) {
                    R.drawable.dot_selected_s414
                } else {
                    R.drawable.dot_unselected_s414
                }
                dot.setImageResource(dotRes)
            } else {
                val initParams = LinearLayout.LayoutParams(
                    DensityUtils.dp2px(this, 10f),
                    DensityUtils.dp2px(this, 10f)
                ).apply {
                    marginStart = DensityUtils.dp2px(this@PortHomeActivity, 6f)
                    marginEnd = DensityUtils.dp2px(this@PortHomeActivity, 6f)
                }
                dot.layoutParams = initParams
                val dotRes = if (i == selectedIndex) {
                    R.drawable.dot_selected
                } else {
                    R.drawable.dot_unselected
                }
                dot.setImageResource(dotRes)
            }
            findViewById<LinearLayout>(R.id.speed_dial_dot_container).addView(dot)
        }
    }

    private fun initHomeMenu() {
        refreshHomeMenuIcon()
    }

    private fun menuSlotForType(type: Int): HomeMenuSlot? =
        when (type) {
            0 ->
                HomeMenuSlot(R.id.ll_call, R.id.ivCall, R.id.txtCall)
            1 ->
                HomeMenuSlot(R.id.ll_pin, R.id.ivUnlock, R.id.txtUnlock)
            2 ->
                HomeMenuSlot(R.id.ll_contract, R.id.ivContract, R.id.txtContract)
            3 ->
                HomeMenuSlot(R.id.ll_face, R.id.ivFace, R.id.txtFace)
            4 ->
                HomeMenuSlot(R.id.ll_qr, R.id.ivQr, R.id.txtQr)
            else -> null
        }

    /** 按配置刷新底部图标与顺序 */
    private fun refreshHomeMenuIcon() {
        val clBottom = findViewById<View>(R.id.include_bottomMenu) ?: return

        // 先全部隐藏，再按配置显示并绑定
        val allSlots = listOf(
            HomeMenuSlot(R.id.ll_call, R.id.ivCall, R.id.txtCall),
            HomeMenuSlot(R.id.ll_pin, R.id.ivUnlock, R.id.txtUnlock),
            HomeMenuSlot(R.id.ll_contract, R.id.ivContract, R.id.txtContract),
            HomeMenuSlot(R.id.ll_face, R.id.ivFace, R.id.txtFace),
            HomeMenuSlot(R.id.ll_qr, R.id.ivQr, R.id.txtQr),
        )
        // Every slot is hidden first, so slots missing from the config stay GONE.
        for (slot in allSlots) {
            clBottom.findViewById<View>(slot.containerId)?.visibility = View.GONE
        }

        val items = homeBottomItems()
        for (item in items) {
            // Unknown item types have no slot and are skipped without showing anything.
            val slot = menuSlotForType(item.type) ?: continue
            val container = clBottom.findViewById<View>(slot.containerId) ?: continue
            val icon = clBottom.findViewById<ImageView>(slot.iconId)
            val text = clBottom.findViewById<TextView>(slot.textId)
            container.visibility = View.VISIBLE
            bindHomeMenuItem(item, icon, text)
            // The listener captures this item's type, so each container opens its own page.
            container.setOnClickListener { showpageWithType(item.type) }
        }

        reorderHomeBottomSlots(clBottom, items)
        applyHomeBottomLayout(clBottom, items.size)
        applyHomeMenuFontSizes(clBottom)
        // There are only five selection slots (One to Five), so the count is capped at 5.
        applyBottomSelectLayout(items.size.coerceAtMost(5))
        applyBottomSelectIconStyle()
        refreshHomeBottomBlur()
        refreshManagerDeliveryBlur()
        if (Model.is907D()) {
            if (currentPage == 0) updateS414HomeFaceLayout()
        }
    }

    /**
     * 底部常用页面条目名称字号与图标尺寸。
     */
    private fun applyHomeMenuFontSizes(clBottom: View) {
        val textSize = utils.getDimensionFromTheme(this, R.attr.desktop_call_text_size)
        val iconSize = utils.getDimensionPixelSizeFromTheme(this, R.attr.desktop_icon_size)
        val textIds = intArrayOf(
            R.id.txtCall,
            R.id.txtUnlock,
            R.id.txtContract,
            R.id.txtFace,
            R.id.txtQr,
            R.id.txtManager,
            R.id.txtDelivery,
            R.id.txtManagerWide,
        )
        val iconIds = intArrayOf(
            R.id.ivCall,
            R.id.ivUnlock,
            R.id.ivContract,
            R.id.ivFace,
            R.id.ivQr,
            R.id.ivManager,
            R.id.ivDelivery,
        )
        // This reads the current visibility, so the result depends on the bottom layout applied
        // before this call.
        val singleManagerWide = clBottom.findViewById<View>(R.id.clBottom)?.visibility == View.VISIBLE
        for (id in textIds) {
            clBottom.findViewById<TextView>(id)?.textSize = textSize
        }
        for (id in iconIds) {
            clBottom.findViewById<ImageView>(id)?.let { iv ->
                // 907D 宽条管理模式下不改 ivManager 的缩放与尺寸
                if (singleManagerWide && Model.is907D() && id == R.id.ivManager) {
                    return@let
                }
                iv.scaleType = ImageView.ScaleType.FIT_CENTER
                val lp = iv.layoutParams ?: return@let
                lp.width = iconSize
                lp.height = iconSize
                iv.layoutParams = lp
            }
        }
        if (singleManagerWide) {
            // On 907D, ivManager serves as the wide icon, which is why the loop above leaves its
            // size alone.
            val managerWideIvId = if (!Model.is907D()) {
                R.id.ivManagerWide
            } else {
                R.id.ivManager
            }
            clBottom.findViewById<ImageView>(managerWideIvId)?.let { iv ->
                val lp = iv.layoutParams ?: return@let
                // MATCH_CONSTRAINT fills only between constraints inside a ConstraintLayout, so
                // other parents get MATCH_PARENT instead.
                if (lp is ConstraintLayout.LayoutParams) {
                    lp.width = ConstraintLayout.LayoutParams.MATCH_CONSTRAINT
                    lp.height = ConstraintLayout.LayoutParams.MATCH_CONSTRAINT
                } else {
                    lp.width = ViewGroup.LayoutParams.MATCH_PARENT
                    lp.height = ViewGroup.LayoutParams.MATCH_PARENT
                }
                iv.layoutParams = lp
                // 907D 或字体设置为 1 时用 FIT_XY 拉伸，否则等比居中
                if (Model.is907D() || sys.preference.font == 1) {
                    iv.scaleType = ImageView.ScaleType.FIT_XY
                } else {
                    iv.scaleType = ImageView.ScaleType.FIT_CENTER
                }
            }
        }
    }

    /** 907D：底部选中图标（一~五）的内边距与缩放方式 */
    private fun applyBottomSelectIconStyle() {
        if (!Model.is907D()) return
        // The theme dimension is truncated to whole pixels for setPadding.
        val pad = utils.getDimensionFromTheme(this, R.attr.home_pic_select_padding).toInt()
        val selectIds = intArrayOf(
            R.id.ivOneSelect,
            R.id.ivTwoSelect,
            R.id.ivThreeSelect,
            R.id.ivFourSelect,
            R.id.ivFiveSelect,
        )
        for (id in selectIds) {
            findViewById<ImageView>(id)?.setPadding(pad, pad, pad, pad)
            findViewById<ImageView>(id)?.scaleType = ImageView.ScaleType.FIT_CENTER
        }
    }

}
