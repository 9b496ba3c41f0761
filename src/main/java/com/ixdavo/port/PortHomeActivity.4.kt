package com.ixdavo.port

import android.graphics.Color
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RectShape
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintSet
import com.ixdavo.misc.HomePageHelper
import com.ixdavo.misc.HomePageItemConfig
import com.ixdavo.misc.SysSpecial
import com.ixdavo.misc.contacts.ContactTreeAdapter
import com.ixdavo.panel.BaseLabel
import com.ixdavo.panel.R
import com.ixdavo.v700.Model
import com.ixdavo.v700.sys
import com.ixdavo.v700.utils
import com.ixdavo.widget.blurview.GlideBlurView

class PortHomeActivity : BaseLabel(), ContactTreeAdapter.Callback {

    companion object {
        private const val HOME_PAGE_MENU = 0

        private var currentPage = -1
    }

    /**
     * Rebuilds cl_bottom so configured items come first in config order and hidden slots follow,
     * so the divider and weight rules see visible children in the right order.
     */
    private fun reorderHomeBottomSlots(menuRoot: View, items: List<HomePageItemConfig>) {
        val clBottom = menuRoot.findViewById<android.widget.LinearLayout>(R.id.cl_bottom) ?: return
        val slotIds = listOf(R.id.ll_call, R.id.ll_pin, R.id.ll_contract, R.id.ll_face, R.id.ll_qr)
        val orderedVisible = items.mapNotNull { item ->
            val slot = menuSlotForType(item.type) ?: return@mapNotNull null
            menuRoot.findViewById<View>(slot.containerId)
        }
        val hidden = slotIds.mapNotNull { id ->
            val v = menuRoot.findViewById<View>(id)
            if (v != null && v.visibility == View.GONE) v else null
        }
        // Items whose type has no slot are dropped; any GONE slot goes after the configured ones.
        val desired = orderedVisible + hidden
        if (desired.isEmpty()) return
        val current = (0 until clBottom.childCount).map { clBottom.getChildAt(it) }
        // Leaving an unchanged order alone avoids a remove/add cycle and the relayout it causes.
        if (current == desired) return
        // Each child's own params are reused on re-add, so widths and weights set earlier survive
        // the rebuild.
        val lps = desired.associateWith { it.layoutParams }
        clBottom.removeAllViews()
        desired.forEach { clBottom.addView(it, lps[it]) }
    }

    private fun applyHomeBottomLayout(menuRoot: View, visibleCount: Int) {
        val clBottom = menuRoot.findViewById<android.widget.LinearLayout>(R.id.cl_bottom) ?: return
        // Zero visible items is passed on so the bar can show its empty state.
        applyS414ClBottomPlaceholder(clBottom, visibleCount == 0)
        val dividerPx = resources.getDimensionPixelSize(R.dimen.port_home_bottom_item_gap)
        if (visibleCount <= 1) {
            clBottom.showDividers = android.widget.LinearLayout.SHOW_DIVIDER_NONE
        } else {
            clBottom.showDividers = android.widget.LinearLayout.SHOW_DIVIDER_MIDDLE
            clBottom.dividerDrawable = ShapeDrawable(RectShape()).apply {
                intrinsicWidth = dividerPx
                // A non-zero height keeps the divider from measuring as empty.
                intrinsicHeight = 1
                paint.color = Color.TRANSPARENT
            }
        }
        for (i in 0 until clBottom.childCount) {
            val child = clBottom.getChildAt(i) ?: continue
            if (child.visibility != View.VISIBLE) continue
            // The cast holds because cl_bottom is a LinearLayout.
            val lp = child.layoutParams as android.widget.LinearLayout.LayoutParams
            // A single item fills the bar. Otherwise visible items split the width equally: 3
            // items each get 1/3 of what the gaps leave.
            if (visibleCount == 1) {
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT
                lp.weight = 0f
            } else {
                lp.width = 0
                lp.weight = 1f
            }
            child.layoutParams = lp
        }
    }

    private fun bindHomeMenuItem(item: HomePageItemConfig, ivIc: ImageView?, tvTxt: TextView?) {
        // Types 0 to 4 map to call, pin, contacts, face and QR. Any other type leaves the icon and
        // text as they are.
        when (item.type) {
            0 -> {
                // With call_mode 2 the call slot shows the room icon and the dial label.
                if (sys.call_mode == 2) {
                    ivIc?.setImageResource(utils.getResIdFromTheme(this, R.attr.desktop_room_icon))
                    // A non-empty configured name wins over the default label.
                    tvTxt?.text = item.name.ifEmpty { getString(R.string.dial) }
                } else {
                    ivIc?.setImageResource(utils.getResIdFromTheme(this, R.attr.desktop_call_icon))
                    tvTxt?.text = item.name.ifEmpty { getString(R.string.call) }
                }
            }
            1 -> {
                ivIc?.setImageResource(utils.getResIdFromTheme(this, R.attr.desktop_pin_icon))
                tvTxt?.text = item.name.ifEmpty { getString(R.string.pin) }
            }
            2 -> {
                ivIc?.setImageResource(utils.getResIdFromTheme(this, R.attr.desktop_contacts_icon))
                tvTxt?.text = item.name.ifEmpty { getString(R.string.contacts) }
            }
            3 -> {
                ivIc?.setImageResource(utils.getResIdFromTheme(this, R.attr.desktop_face_icon))
                tvTxt?.text = item.name.ifEmpty { getString(R.string.face) }
            }
            4 -> {
                ivIc?.setImageResource(utils.getResIdFromTheme(this, R.attr.desktop_qr_icon))
                tvTxt?.text = item.name.ifEmpty { getString(R.string.qr_code) }
            }
        }
    }

    private fun showHomePage() {
        updateHomeBottomBar()
        refreshHomeMenuIcon()
    }

    private fun homeBottomItems(): List<HomePageItemConfig> {
        // total is the smallest of mConfig.length, the list size and the max: length 7, list 5,
        // max 4 gives 4.
        val maxVisible = resources.getInteger(R.integer.port_home_bottom_icon_max)
        var total = HomePageHelper.mConfig.length
        if (total > HomePageHelper.mConfig.list.size) total = HomePageHelper.mConfig.list.size
        if (total > maxVisible) total = maxVisible
        // The filter runs after the cap, so a dropped item does not let a later one in. With 4
        // taken and a type 0 item dropped in panel mode 2, 3 remain.
        return HomePageHelper.mConfig.list.take(total).filter { item ->
            !((sys.panel.mode == 2 && item.type == 0) ||
                (item.type == 3 && SysSpecial.face.enable == 0))
        }
    }

    /**
     * Select views are matched to slots by position: the first visibleCount ids are shown,
     * whatever the item types.
     */
    private fun applyBottomSelectLayout(visibleCount: Int) {
        val itemHeightPx = resources.getDimensionPixelSize(R.dimen.port_home_bottom_blur_height)
        val itemGapPx = resources.getDimensionPixelSize(R.dimen.port_home_bottom_item_gap)
        val smallPadding = Model.is907D()
        // On 907D each select view is a fixed square, icon size plus padding on both sides.
        // Otherwise it fills its chain share at the blur height.
        val smallIconSizePx = if (smallPadding) {
            resources.getDimensionPixelSize(R.dimen.port_home_bottom_icon_size) + 2 * utils.getDimensionFromTheme(this, R.attr.home_pic_select_padding).toInt()
        } else {
            0
        }
        // Select views inside clBottomSelect, one per bottom slot
        val baseIds = intArrayOf(2131231104, 2131231121, 2131231119, 2131231081, 2131231080)
        val cs = androidx.constraintlayout.widget.ConstraintSet()
        val cl = findViewById<androidx.constraintlayout.widget.ConstraintLayout>(R.id.clBottomSelect)
        // Minimum height is set before clone, so the cloned set starts from it.
        cl.minimumHeight = itemHeightPx
        cs.clone(cl)
        if (visibleCount == 0) {
            baseIds.forEach { cs.setVisibility(it, View.GONE) }
            cs.applyTo(cl)
            return
        }
        val visibleBaseIds = baseIds.take(visibleCount).toIntArray()
        for (i in baseIds.indices) {
            val id = baseIds[i]
            if (i < visibleCount) {
                cs.setVisibility(id, View.VISIBLE)
                if (smallPadding) {
                    cs.constrainWidth(id, smallIconSizePx)
                    cs.constrainHeight(id, smallIconSizePx)
                } else {
                    cs.constrainWidth(id, ConstraintSet.MATCH_CONSTRAINT)
                    cs.constrainHeight(id, itemHeightPx)
                }
                // Old edges and margins are cleared so they cannot clash with the chain or
                // centering added below.
                cs.clear(id, ConstraintSet.START)
                cs.clear(id, ConstraintSet.END)
                cs.clear(id, ConstraintSet.TOP)
                cs.clear(id, ConstraintSet.BOTTOM)
                cs.setMargin(id, ConstraintSet.START, 0)
                cs.setMargin(id, ConstraintSet.END, 0)
            } else {
                cs.setVisibility(id, View.GONE)
            }
        }
        if (visibleCount == 1) {
            cs.connect(baseIds[0], ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
            cs.connect(baseIds[0], ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
            cs.connect(baseIds[0], ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
            cs.connect(baseIds[0], ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
        } else {
            cs.createHorizontalChain(
                ConstraintSet.PARENT_ID, ConstraintSet.LEFT,
                ConstraintSet.PARENT_ID, ConstraintSet.RIGHT,
                visibleBaseIds, null,
                ConstraintSet.CHAIN_SPREAD
            )
            // Only the END margin of each item but the last is set, so the gap falls between
            // neighbours and never at the bar's edge.
            for (i in 0 until visibleCount - 1) {
                cs.setMargin(visibleBaseIds[i], ConstraintSet.END, itemGapPx)
            }
            visibleBaseIds.forEach { id ->
                cs.connect(id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
                cs.connect(id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
            }
        }
        cs.applyTo(cl)
    }

    private fun applyManagerDeliveryLayout(menuRoot: View) {
        val clContainer = menuRoot.findViewById<androidx.constraintlayout.widget.ConstraintLayout>(R.id.clBottomDelivery) ?: return
        // Nothing is laid out while the delivery bar is hidden or if either child is absent.
        if (clContainer.visibility != View.VISIBLE) return
        val mgId = R.id.cl_Manager
        val dlId = R.id.cl_delivery
        if (menuRoot.findViewById<View>(mgId) == null) return
        if (menuRoot.findViewById<View>(dlId) == null) return

        val itemGapPx = resources.getDimensionPixelSize(R.dimen.port_home_bottom_item_gap)
        val slotIds = intArrayOf(mgId, dlId)
        val visibleIds = slotIds.filter { id ->
            menuRoot.findViewById<View>(id)?.visibility == View.VISIBLE
        }
        if (visibleIds.isEmpty()) return

        val cs = androidx.constraintlayout.widget.ConstraintSet()
        cs.clone(clContainer)
        for (id in slotIds) {
            cs.clear(id, ConstraintSet.START)
            cs.clear(id, ConstraintSet.END)
            cs.clear(id, ConstraintSet.TOP)
            cs.clear(id, ConstraintSet.BOTTOM)
            cs.setMargin(id, ConstraintSet.START, 0)
            cs.setMargin(id, ConstraintSet.END, 0)
            // Only visible children take MATCH_CONSTRAINT. Hidden ones are left with cleared
            // constraints.
            if (visibleIds.contains(id)) {
                cs.constrainWidth(id, androidx.constraintlayout.widget.ConstraintSet.MATCH_CONSTRAINT)
            }
        }
        if (visibleIds.size == 1) {
            val only = visibleIds[0]
            cs.connect(only, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
            cs.connect(only, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
            cs.connect(only, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
            cs.connect(only, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
        } else {
            cs.createHorizontalChain(
                ConstraintSet.PARENT_ID, ConstraintSet.LEFT,
                ConstraintSet.PARENT_ID, ConstraintSet.RIGHT,
                visibleIds.toIntArray(), null,
                ConstraintSet.CHAIN_SPREAD
            )
            for (i in 0 until visibleIds.size - 1) {
                cs.setMargin(visibleIds[i], ConstraintSet.END, itemGapPx)
            }
            visibleIds.forEach { id ->
                cs.connect(id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
                cs.connect(id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
            }
        }
        cs.applyTo(clContainer)
    }

    private fun refreshAllHomeBlur() {
        if (currentPage != 0) return
        // Posting defers the blur until the pending layout pass has sized the views.
        findViewById<View>(R.id.vfContent)?.post { showBlur(0) }
    }

    private fun showBlur(page: Int) {
        when (page) {
            HOME_PAGE_MENU -> {
                refreshHomeBottomBlur()
                refreshManagerDeliveryBlur()
            }
        }
    }

    private fun bottomMenuBlurRadius(): Int = if (Model.isAndroid10()) 10 else 19

    private fun homeBarBlurRadius(): Int = if (Model.isAndroid10()) 6 else 8

    private fun refreshHomeBottomBlur() {
        // Blur is drawn only while page 0, the menu page, is current.
        if (currentPage != 0) return
        val menuRoot = findViewById<View>(R.id.vfContent) ?: return
        val roundingRadius = bottomMenuBlurRadius()
        val blurIds = intArrayOf(R.id.gbvCall, R.id.gbvUnlock, R.id.gbvContract, R.id.gbvFace, R.id.gbvQr)
        // containerIds is index-aligned with blurIds. A blur is drawn only when its slot container
        // is visible.
        val containerIds = intArrayOf(R.id.ll_call, R.id.ll_pin, R.id.ll_contract, R.id.ll_face, R.id.ll_qr)
        for (i in blurIds.indices) {
            val container = menuRoot.findViewById<View>(containerIds[i])
            if (container != null && container.visibility == View.VISIBLE) {
                showBlurAfterLayout(menuRoot.findViewById<GlideBlurView>(blurIds[i]), roundingRadius)
            }
        }
    }

}
