package com.ixdavo.port

import android.content.Intent
import android.graphics.Rect
import android.util.Log
import android.view.MotionEvent
import android.view.TouchDelegate
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.ixdavo.misc.HomePageHelper
import com.ixdavo.misc.SysUnlockLog
import com.ixdavo.misc.contacts.ContactTreeAdapter
import com.ixdavo.misc.contacts.ContactTreeModel
import com.ixdavo.misc.contacts.Phonebook
import com.ixdavo.misc.delivery.DeliveryHelper
import com.ixdavo.model.person.face.DownloadFacePicHelper
import com.ixdavo.panel.BaseLabel
import com.ixdavo.panel.FaceRoundView
import com.ixdavo.panel.R
import com.ixdavo.setup.delivery.DeliveryActivity
import com.ixdavo.v700.Constants
import com.ixdavo.v700.LogUtils
import com.ixdavo.v700.Model
import com.ixdavo.v700.sys
import com.ixdavo.v700.utils

class PortHomeActivity : BaseLabel(), ContactTreeAdapter.Callback {
    private var faceRoundView: FaceRoundView? = null
    private var unit = 0
    private val TAG = javaClass.simpleName
    private var needShowAddr = true
    private fun showPin() {
        setShowLetter()
        strInput = StringBuffer("")
        findViewById<TextView>(R.id.tvNum).text = strInput
        showAdminLockTip(false)
        when (Constants.style){
            1 ->{
                findViewById<ImageView>(R.id.ivOK).setImageResource(R.drawable.ic_lock_light_s617)
            }
        }
        findViewById<TextView>(R.id.tvSip).visibility = View.GONE
    }

    private fun showDelivery() {
        setShowLetter()
        findViewById<TextView>(R.id.tvTitleText).text = getString(R.string.delivery)
        strInput = StringBuffer("")
        findViewById<TextView>(R.id.tvNum).text = strInput
        showAdminLockTip(false)
        findViewById<ImageView>(R.id.ivOK).setImageResource(R.drawable.ic_lock_light_s617)
        findViewById<TextView>(R.id.tvSip).visibility = View.GONE
    }

    private fun deliveryHandler(view: View) {
        val tag = view.tag
        if (tag == "0" || tag == "1" || tag == "2" || tag == "3" || tag == "4" || tag == "5" || tag == "6" || tag == "7" || tag == "8" || tag == "9") {
            // Input is capped at 12 digits, and extra key presses are ignored.
            if (strInput.length < 12) {
                strInput.append(view.tag)
            }
        } else if (tag == "a") {
            strInput = StringBuffer("")
        } else if (tag == "b") {
            if (strInput.length > 0) {
                strInput.deleteCharAt(strInput.length - 1)
            }
        } else if (tag == "c" || tag == "d") {
            val pinCode = strInput.toString().trim()
            var unlocked = false

            // 1. Check the delivery person list first
            val p = DeliveryHelper.findDeliveryPerson(pinCode)
            if (p != null) {
                unlocked = true
                val intent = Intent(this, DeliveryActivity::class.java).apply {
                    putExtra("intent_delivery_name", p.name)
                    putExtra("intent_delivery_relay", p.relays)
                    putExtra("intent_delivery_code", pinCode)
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
                startActivity(intent)
            }
            // 2. Then check the temporary room delivery PINs
            else if (DeliveryHelper.verifyRoomDeliveryPin(pinCode)) {
                unlocked = true
                val success = DeliveryHelper.unlockTemporaryDelivery(pinCode)

                // Only show unlock result if unlock was successful
                if (success) {
                    PortUnlockResultActivity.startUnlockResult(this, true, false)
                }
            }

            if (!unlocked) {
                // Invalid PIN - record failed attempt
                SysUnlockLog.addUnlockLog(SysUnlockLog.UnlockLog("", "", 5, SysUnlockLog.UNLOCK_TYPE_PASSWORD, pinCode, -1, "", System.currentTimeMillis()))
                PortUnlockResultActivity.startUnlockResult(this, false, false)
            }
            // Input is cleared after every submit, whether it matched or not.
            strInput = StringBuffer("")
        }
        var show = StringBuffer()
        // The field shows one asterisk per digit, so "123" shows "***". The range is empty when
        // the input is empty.
        for (i in 0..strInput.length - 1) {
            show.append("*")
        }
        findViewById<TextView>(R.id.tvNum).text = show
    }

    private fun setAddressTxt() {
        if (!needShowAddr) {
            findViewById<TextView>(R.id.txtAddress).text = ""
            findViewById<ImageView>(R.id.ivLocation).visibility = View.GONE
            findViewById<TextView>(R.id.txtAddress).visibility = View.GONE
            return
        }
        if (sys.preference.address.isNullOrEmpty()) {
            findViewById<TextView>(R.id.txtAddress).text = ""
            findViewById<TextView>(R.id.txtAddress).visibility = View.GONE
        } else {
            if (Model.is907D()) {
                findViewById<TextView>(R.id.txtAddress).text = sys.preference.address
                findViewById<TextView>(R.id.txtAddress).visibility = View.VISIBLE
            } else {
                // Except on 907D, addresses over 50 characters are cut. A 60-character address
                // shows its first 50 characters plus "...".
                if (sys.preference.address.length <= 50) {
                    findViewById<TextView>(R.id.txtAddress).text = sys.preference.address
                    findViewById<TextView>(R.id.txtAddress).visibility = View.VISIBLE
                } else {
                    findViewById<TextView>(R.id.txtAddress).text =
                        sys.preference.address.substring(0, 50) + "..."
                    findViewById<TextView>(R.id.txtAddress).visibility = View.VISIBLE
                }
            }
        }
        // On 907D, pages 3 and 8 hide the address and icon, and return before the icon is made
        // visible below.
        if (Model.is907D()) {
            if (currentPage == 3 || currentPage == 8) {
                findViewById<ImageView>(R.id.ivLocation).visibility = View.GONE
                findViewById<TextView>(R.id.txtAddress).visibility = View.GONE
                return
            }
        }
        // The location icon is shown even when the address text is empty and hidden.
        findViewById<ImageView>(R.id.ivLocation).visibility = View.VISIBLE
    }

    private fun setWelcomeTxt() {
        // For layout 6, txtW is left untouched until the phonebook has loaded, and also whenever
        // speed-dial contacts exist.
        if(HomePageHelper.mConfig.layout == 6){
            if(!Phonebook.loadDone) return
            if(Phonebook.getContactsListBySpeed().size != 0) return
        }
        // "__UNSET__" is treated the same as no introduction.
        if (sys.preference.introduction.isNullOrEmpty() || sys.preference.introduction.equals("__UNSET__")) {
            findViewById<TextView>(R.id.txtW).visibility = View.VISIBLE
            findViewById<TextView>(R.id.txtW).text = getString(R.string.welcome)
        } else {
            if (sys.preference.introduction.length > 50) {
                findViewById<TextView>(R.id.txtW).visibility = View.VISIBLE
                findViewById<TextView>(R.id.txtW).text =
                    sys.preference.introduction.substring(0, 50) + "..."
            } else {
                findViewById<TextView>(R.id.txtW).visibility = View.VISIBLE
                findViewById<TextView>(R.id.txtW).text = sys.preference.introduction
            }
        }
    }

    private fun setShowLetter() {
        var isVisible = false
        // Letters are shown only when dial_pad is 1 and the current page is 1. The safe calls
        // allow layouts that lack these views.
        if (sys.preference.dial_pad == 1) {
            when (currentPage) {
                1 -> {
                    isVisible = true
                }
            }
        }
        findViewById<TextView>(R.id.tvNumA)?.visibility = if(isVisible) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.tvNumB)?.visibility = if(isVisible) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.tvNumC)?.visibility = if(isVisible) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.tvNumD)?.visibility = if(isVisible) View.VISIBLE else View.GONE
    }

    override fun finish() {
        LogUtils.e(TAG, "finish")
        // While isTop is set, calls to finish() are dropped and this activity stays open.
        if (!isTop) {
            super.finish()
        }
    }


    override fun onDestroy() {
        super.onDestroy()
        LogUtils.e(TAG, "onDestroy")
        // Pending messages 0 and 1 are dropped so the handler does not touch this activity after
        // it is destroyed.
        handler.removeMessages(0)
        handler.removeMessages(1)
        // faceRoundView is added through windowManager, not the layout, so it must be removed
        // here; removeView on a view that is not attached throws, hence the check.
        if (faceRoundView?.isAttachedToWindow == true) {
            windowManager.removeView(faceRoundView)
        }
        faceRoundView = null
        if(isTop){
            setTopApp(this)
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        LogUtils.debug(TAG, "dispatchTouchEvent")
        // Every touch reports to DownloadFacePicHelper before normal dispatch.
        DownloadFacePicHelper.working()
        return super.dispatchTouchEvent(ev)
    }

    override fun onClickSelect(view: View?, index: Int, model: ContactTreeModel?) {
        Log.e(TAG, "model:" + model)
        // A null model is ignored. The keyboard is hidden before the call starts.
        if (model == null) return
        hideSoftInput(this, findViewById<EditText>(R.id.etSearch))
        callByContact(
            Phonebook.ItemG(
                model.name,
                model.sip,
                model.type,
                model.number,
                0,
                model.apartment,
                model.sipAddr,
                model.ipAddr,
                "",
                0
            )
        )
        return
    }

    private fun changeTheme() {
        // Font 1 selects the large theme and any other value selects normal. setTheme only affects
        // views inflated after it.
        when (sys.preference.font) {
            1 -> {
                setTheme(R.style.ActivityThemeS617_Large)
            }

            else -> {
                setTheme(R.style.ActivityThemeS617_Normal)
            }
        }
    }

    /** Shows the manager entry as one themed icon while the bottom bar is visible, otherwise as icon with label. */
    private fun applyManagerBarIcons(menuRoot: View?) {
        if (menuRoot == null) return
        val managerDrawable = R.drawable.ic_home_concierge
        val responsiveManager = utils.getResIdFromTheme(this, R.attr.desktop_concierge_icon)
        val clMenu = menuRoot.findViewById<View>(R.id.clBottom)
        val managerIconStatic = menuRoot.findViewById<ImageView>(R.id.ivManager)
        val managerIconWide = menuRoot.findViewById<ImageView>(R.id.ivManagerWide)
        val vManagerMenu = menuRoot.findViewById<View>(R.id.vManagerMenu)
        if (clMenu != null && clMenu.visibility == View.VISIBLE) {
            vManagerMenu?.visibility = View.GONE
            if(Model.is907D()){
                menuRoot.findViewById<View>(R.id.bvManagerWide)?.visibility = View.VISIBLE
                managerIconStatic?.let { icon ->
                    icon.setImageResource(responsiveManager)
                    val lp = icon.layoutParams
                    if (lp is ConstraintLayout.LayoutParams) {
                        // 0 lets the constraints size the icon
                        lp.width = 0
                        lp.height = 0
                        icon.layoutParams = lp
                    }
                    icon.scaleType = ImageView.ScaleType.FIT_XY
                }
            } else{
                menuRoot.findViewById<View>(R.id.bvManagerWide)?.visibility = View.VISIBLE
                managerIconWide?.let { icon ->
                    icon.setImageResource(responsiveManager)
                    val lp = icon.layoutParams
                    if (lp is ConstraintLayout.LayoutParams) {
                        lp.width = 0
                        lp.height = 0
                        icon.layoutParams = lp
                    }
                    // The wide icon is stretched only with the large font setting.
                    icon.scaleType = if (sys.preference.font == 1) ImageView.ScaleType.FIT_XY else ImageView.ScaleType.FIT_CENTER
                }
            }
            menuRoot.findViewById<TextView>(R.id.txtManager)?.visibility = View.GONE
            menuRoot.findViewById<TextView>(R.id.txtManagerWide)?.visibility = View.GONE
        } else {
            vManagerMenu?.visibility = View.GONE
            managerIconStatic?.setImageResource(managerDrawable)
            menuRoot.findViewById<TextView>(R.id.txtManager)?.visibility = View.VISIBLE
        }
    }

    private fun applyHomeStatusIconSizes() {
        val sizePx = utils.getDimensionFromTheme(this, R.attr.home_status_icon_size)
        listOf<ImageView?>(
            findViewById(R.id.ivNetStatus),
            findViewById(R.id.ivSipStatus),
            findViewById(R.id.ivSip2Status)
        ).forEach { imageView ->
            imageView ?: return@forEach
            utils.setViewSize(imageView, sizePx, sizePx)
        }
    }

    /** Sizes the speed dial search button from the theme and widens its touch area. */
    private fun applySpeedDialSearchIconSize() {
        val ivSearch = findViewById<ImageView>(R.id.iv_contact_speed_dial_search) ?: return
        val densityPx = resources.getDimensionPixelSize(R.dimen.normal_port_speed_dial_search_icon_size)
        val innerPx = utils.getDimensionPixelSizeFromTheme(this, R.attr.port_speed_dial_search_icon_size)
        if (densityPx <= 0 || innerPx <= 0) return
        val lp = ivSearch.layoutParams ?: return
        lp.width = densityPx
        lp.height = densityPx
        ivSearch.layoutParams = lp
        val padHx = (5 * resources.displayMetrics.density + 0.5f).toInt()
        val padVy = (2 * resources.displayMetrics.density + 0.5f).toInt()
        // The slack is split over both sides so the drawn icon shrinks toward innerPx. With
        // densityPx 48 and innerPx 32, slack 16 adds 8 px per side. At density 2.0, padHx is 5 * 2
        // + 0.5 = 10.5, truncated to 10 px.
        val slack = densityPx - innerPx
        ivSearch.setPadding(
            padHx + slack / 2,
            padVy + slack / 2,
            padHx + slack / 2,
            padVy + slack / 2
        )
        ivSearch.scaleType = ImageView.ScaleType.FIT_CENTER

        val touchPx = resources.getDimensionPixelSize(R.dimen.port_speed_dial_search_touch_size)
        // No delegate is set when the touch size is not larger than the icon.
        if (touchPx <= densityPx) return

        val delta = (touchPx - densityPx) / 2
        // The hit rect is only valid after layout, so the delegate is set in a posted block. A
        // negative inset grows the rect; with touchPx 64 and densityPx 48, delta is 8 px on each
        // side. A parent holds one TouchDelegate, so this replaces any earlier one.
        ivSearch.post {
            val parent = ivSearch.parent as? View ?: return@post
            val r = Rect()
            ivSearch.getHitRect(r)
            r.inset(-delta, -delta)
            parent.touchDelegate = TouchDelegate(r, ivSearch)
        }
    }

    /** Applies the themed size, padding and icon to the subpage home buttons. */
    private fun applySubpageHomeButtons() {
        val iconRes = utils.getResIdFromTheme(this, R.attr.subpage_home_icon)
        val w = utils.getDimensionPixelSizeFromTheme(this, R.attr.subpage_home_btn_width)
        val h = utils.getDimensionPixelSizeFromTheme(this, R.attr.subpage_home_btn_height)
        val padH = utils.getDimensionPixelSizeFromTheme(this, R.attr.subpage_home_btn_padding_h)
        val padV = utils.getDimensionPixelSizeFromTheme(this, R.attr.subpage_home_btn_padding_v)
        val targets = listOfNotNull(
            findViewById<ImageView?>(R.id.ivHome),
            findViewById<ImageView?>(R.id.ivHomeMedical),
            findViewById<ImageView?>(R.id.ivDialHome),
            findViewById<ImageView?>(R.id.ivHomeAlarm)
        )
        for (iv in targets) {
            // Views without layout params are skipped entirely. Only positive themed sizes
            // override the current width and height.
            iv.layoutParams = (iv.layoutParams ?: continue).apply {
                if (w > 0) width = w
                if (h > 0) height = h
            }
            iv.setPadding(padH, padV, padH, padV)
            iv.scaleType = ImageView.ScaleType.FIT_CENTER
            // A resource id of 0 means no themed icon, so the existing image is kept.
            if (iconRes != 0) iv.setImageResource(iconRes)
        }
    }

    /** Themed icon for the subpage home button. */
    private fun subpageHomeIconRes(): Int = utils.getResIdFromTheme(this, R.attr.subpage_home_icon)

    /** Themed icon for the back-to-home button. */
    private fun subpageBackHomeIconRes(): Int = utils.getResIdFromTheme(this, R.attr.subpage_back_home_icon)

    companion object {
        // Stored in the companion, so it is shared by all instances and outlives any one activity.
        // It is -1 before any page is set.
        var currentPage: Int = -1
        private var isTop = true
    }
}
