package com.ixdavo.port

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.ixdavo.misc.HomePageHelper
import com.ixdavo.misc.Sound
import com.ixdavo.misc.SysAccess
import com.ixdavo.misc.SysHttpEvent
import com.ixdavo.misc.SysRFIC
import com.ixdavo.misc.SysSpecial
import com.ixdavo.misc.contacts.ContactTreeAdapter
import com.ixdavo.model.access.AccessHelper
import com.ixdavo.model.password.PasswordHelper
import com.ixdavo.panel.BaseLabel
import com.ixdavo.panel.FaceRoundView
import com.ixdavo.panel.R
import com.ixdavo.panel.talk.TalkActivity
import com.ixdavo.v700.LogUtils
import com.ixdavo.v700.Model
import com.ixdavo.v700.dmsg
import com.ixdavo.v700.dxml
import com.ixdavo.v700.sys
import com.ixdavo.widget.HintDialog
import com.ixdavo.widget.isFastClick

class PortHomeActivity : BaseLabel(), ContactTreeAdapter.Callback {
    private var building = 0
    private var home = 0
    private var unit = 0
    private var wallMode = 0
    private var faceRoundView: FaceRoundView? = null
    private var callTs = 0L
    private var hintDialogShow = false
    private var mHintDialog: HintDialog? = null
    private var waitingHomeFaceLayout = false
    private val TAG = javaClass.simpleName
    private var lastHomeFaceOsd = ""

    private fun isS414HomeFacePreview(): Boolean {
        // Preview applies only on 907D, on page 0, with face enabled and home layout 0 or 4.
        if (!Model.is907D() || currentPage != 0) {
            return false
        }
        if (SysSpecial.face.enable == 0) {
            return false
        }
        val layout = HomePageHelper.mConfig.layout
        return layout == 0 ||
            layout == 4
    }

    private fun applyS414ClBottomPlaceholder(clBottom: View?, bottomEmpty: Boolean) {
        if (!Model.is907D() || clBottom == null) {
            return
        }
        // The bottom bar is hidden only when it has no items and the face preview is shown.
        // Otherwise it stays visible.
        clBottom.visibility =
            if (bottomEmpty && isS414HomeFacePreview()) View.GONE else View.VISIBLE
    }

    /**
     * portrait layout 后再挂接：在 face_canvas 真实矩形上下发一次 OSD，人脸未启动时先启动。
     */
    private fun finishHomeFaceLayoutAndStart() {
        if (!Model.is907D() || currentPage != 0) {
            waitingHomeFaceLayout = false
            return
        }
        // The waiting flag is cleared on every path, so a later layout pass does not re-enter
        // here.
        waitingHomeFaceLayout = false
        val includeHome = findViewById<View>(R.id.include_home)
        val faceCanvas = includeHome.findViewById<View>(R.id.face_canvas)
        // If face is already running, only the OSD and mask are pushed. Otherwise face is started
        // first.
        if (faceStart && faceCanvas != null) {
            applyFaceOsdAndMask(faceCanvas)
        } else {
            processFaceOnHome()
        }
    }

    private fun homeFaceOsdKey(canvas: View): String? {
        val w = canvas.width
        val h = canvas.height
        // Anything under 32 px on either side counts as not laid out yet. Returning null means no
        // OSD is sent for it.
        if (w < 32 || h < 32) {
            return null
        }
        val loc = IntArray(2)
        canvas.getLocationOnScreen(loc)
        return "${loc[0]},${loc[1]},$w,$h"
    }

    private fun rememberHomeFaceOsd(canvas: View) {
        // A null key leaves the previously remembered rectangle in place.
        lastHomeFaceOsd = homeFaceOsdKey(canvas) ?: return
    }

    /**
     * S414：face_canvas 布局后，把它的屏幕矩形 (x,y,w,h) 经 /face/osd 下发，
     * 并把圆形遮罩的上下边设为 y 与 y+h；矩形未变时不重复下发。
     */
    private fun applyFaceOsdAndMask(canvas: View) {
        if (!Model.is907D() || suppressHomeFace || !faceStart) {
            return
        }
        // The key doubles as a change check, so a canvas that has not moved or resized sends
        // nothing. For example, "0,120,480,600" sends x=0, y=120, w=480, h=600, and the mask runs
        // from 120 to 720.
        val key = homeFaceOsdKey(canvas) ?: return
        if (key == lastHomeFaceOsd) {
            return
        }
        // This is stored before the request is sent, so the same rectangle is never sent twice,
        // even if the request itself fails.
        lastHomeFaceOsd = key
        val parts = key.split(",")
        val x = parts[0].toInt()
        val y = parts[1].toInt()
        val w = parts[2].toInt()
        val h = parts[3].toInt()
        faceRoundView?.setDimensions(y, y + h)
        val req = dmsg()
        val p = dxml()
        p.setInt("/params/x", x)
        p.setInt("/params/y", y)
        p.setInt("/params/w", w)
        p.setInt("/params/h", h)
        req.to("/face/osd", p.toString())
        return
    }

    private fun applyS414FaceCanvasHeight(conciergeOn: Boolean) {
        val includeHome = findViewById<View>(R.id.include_home)
        val faceCanvas = includeHome.findViewById<View>(R.id.face_canvas) ?: return
        val layoutParams = faceCanvas.layoutParams as? ConstraintLayout.LayoutParams ?: return
        val bottomEmpty = homeBottomItems().isEmpty()
        val height =
            if (bottomEmpty) {
                // When layout is not ready, fill-to-bottom yields null and the fixed dimen height
                // minus the bottom margin is used instead.
                resolveS414FaceFillToBottomHeight(conciergeOn) ?: (
                    resources.getDimensionPixelSize(R.dimen.face_canvas_height) -
                        resources.getDimensionPixelSize(R.dimen.s414_face_margin_bottom_home)
                    )
            } else if (conciergeOn) {
                resources.getDimensionPixelSize(R.dimen.face_canvas_height_with_concierge)
            } else {
                resources.getDimensionPixelSize(R.dimen.face_canvas_height) -
                    resources.getDimensionPixelSize(R.dimen.s414_face_margin_bottom_home)
            }
        // Reassigning layoutParams requests a new layout, so it is skipped when the height is
        // already right.
        if (layoutParams.height == height) {
            return
        }
        layoutParams.height = height
        faceCanvas.layoutParams = layoutParams
    }

    /**
     * S414：无底栏时，face 顶为 tvTimeLan 下 margin，底边锚到 include_home 底减去预留高度；
     * 布局未就绪或可用高度不足时返回 null。
     */
    private fun resolveS414FaceFillToBottomHeight(reserveConcierge: Boolean = false): Int? {
        val headH = findViewById<View>(R.id.include_home)?.height ?: return null
        // A height of 16 or less means include_home has not been measured yet.
        if (headH <= 16) {
            return null
        }
        val timeLan =
            findViewById<View>(R.id.include_home)
                .findViewById<View>(R.id.tvTimeLan) ?: return null
        val timeBottom = timeLan.bottom
        if (timeBottom <= 0) {
            return null
        }
        val marginBelowTime =
            resources.getDimensionPixelSize(R.dimen.s414_face_margin_below_time)
        val density = resources.displayMetrics.density
        // This is 10 dp rounded to pixels. At density 1.5 that is 15.5, which becomes 15.
        val minClearance = (10 * density + 0.5f).toInt()
        val marginBottom =
            if (reserveConcierge) {
                resources.getDimensionPixelSize(R.dimen.s414_concierge_bar_height) +
                    resources.getDimensionPixelSize(R.dimen.s414_face_margin_bottom_with_concierge) +
                    minClearance
            } else {
                resources.getDimensionPixelSize(R.dimen.s414_face_margin_bottom_home)
            }
        // Worked example: headH 1280, timeBottom 200, marginBelowTime 40, marginBottom 60 gives
        // 980. A result of 32 or less returns null so the caller falls back to the dimen height.
        val fillH = headH - timeBottom - marginBelowTime - marginBottom
        return fillH.takeIf { it > 32 }
    }

    private fun refreshFaceRoundAfterLayout(faceCanvas: View) {
        if (!Model.is907D()) {
            return
        }
        if (faceCanvas.width < 32 || faceCanvas.height < 32 || !faceStart) {
            return
        }
        applyFaceOsdAndMask(faceCanvas)
    }

    private fun pinHandlerr(view: View) {
        val tag = view.tag
        if (tag == "0" || tag == "1" || tag == "2" || tag == "3" || tag == "4" || tag == "5" ||
                tag == "6" || tag == "7" || tag == "8" || tag == "9") {
            // A PIN holds at most 12 digits. Each accepted digit is also echoed out over Wiegand.
            if (strInput.length < 12) {
                strInput.append(view.tag)
                SysRFIC.wiegandOutput(view.tag.toString())
            }
        } else if (tag == "a") {
            strInput = StringBuffer("")
            SysRFIC.wiegandOutput("*")
        } else if (tag == "b") {
            if (strInput.length > 0) {
                strInput.deleteCharAt(strInput.length - 1)
            }
        } else if (tag == "c") {
            // Key presses within 150 ms of the last one are ignored, so one press does not submit
            // twice.
            if (isFastClick(150)) {
                return
            }
            SysRFIC.wiegandOutput("#")
            // The lock is checked before the password, so even the correct admin password is
            // refused while locked.
            if (PasswordHelper.isAdminLock()) {
                Sound.play(
                        Sound.OrderCardFailed,
                        Sound.VOLUME_TYPE_PROMPT,
                        "unlock_failed"
                )
                showAdminLockTip()
                showAdminLockDialog()
                return
            }
            // The raw, untrimmed input is compared. A match clears the failed-attempt count.
            if (strInput.toString() == sys.admin.passwd) {
                val intent = Intent(this, PortSetupLabel::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(intent)
                PasswordHelper.resetAdminAttempts()
            } else {
                Sound.play(
                        Sound.OrderPasswdErr,
                        Sound.VOLUME_TYPE_PROMPT,
                        "unlock_failed"
                )
                PasswordHelper.addAdminAttempts()

                showAdminLockTip()
                if (PasswordHelper.isAdminLock()) {
                    showAdminLockDialog()
                }
            }
            strInput = StringBuffer("")
            val tvNum = findViewById<TextView>(R.id.tvNum)
            tvNum!!.text = strInput
        } else if (tag == "d") {
            if (isFastClick(150)) {
                return
            }
            handlePassword()
        }
        // The display always shows one asterisk per entered character. Empty input shows nothing,
        // because 0..-1 is an empty range.
        val showNum = StringBuffer()
        for (i in 0..strInput.length - 1) {
            showNum.append("*")
        }
        val tvNum = findViewById<TextView>(R.id.tvNum)
        tvNum!!.text = showNum
    }

    private fun showAdminLockDialog() {
        // While the dialog is showing, further calls do nothing. Its dismiss listener clears the
        // flag again.
        if (hintDialogShow) {
            return
        }
        val curHintDialog = mHintDialog
        if (curHintDialog == null) {
            val dialog = HintDialog(this)
            dialog.setContent(PasswordHelper.adminCountTip(resources))
            mHintDialog = dialog
            dialog.setOnDismissListener { hintDialogShow = false }
        } else {
            // The dialog object is reused, and only its text is refreshed with the current count.
            curHintDialog?.setContent(PasswordHelper.adminCountTip(resources))
        }
        mHintDialog?.show()
        hintDialogShow = true
        // The pending message is removed first, so repeated shows restart the 3 s delay instead of
        // queuing several.
        handler.removeMessages(2)
        handler.sendEmptyMessageDelayed(2, 3000)
    }

    private fun hideAdminLockDialog() {
        mHintDialog?.dismiss()
    }

    private fun showAdminLockTip(show: Boolean = true) {
        if (show && !PasswordHelper.isAdminNoLimit()) {
            findViewById<TextView>(R.id.tvAdminLockTip)!!.visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvAdminLockTip)!!.text =
                    PasswordHelper.adminCountTip(resources)
        } else {
            findViewById<TextView>(R.id.tvAdminLockTip)!!.visibility = View.GONE
        }
    }

    private fun handlePassword() {
        val inputPwd = strInput.toString().trim()
        LogUtils.d(TAG, "handlePassword = $inputPwd")
        // An empty PIN tries free access first. If that returns false, it continues to the PIN
        // check with the empty string.
        if (inputPwd.isEmpty()) {
            // Empty input: try free access first
            if (AccessHelper.processFreeAccess()) {
                return
            }
        }
        // In multi-relay mode, only a result of -1 opens the result screen, and then as a failure.
        if (SysAccess.selectRelay.enable == 1) { // 多继电器
            val result = AccessHelper.processPinCode(inputPwd, 1)
            if (result == -1) {
                PortUnlockResultActivity.startUnlockResult(
                        this,
                        result == 0,
                        showTip = true
                )
            }
        } else {
            val result = AccessHelper.processPinCode(inputPwd)
            // Only -1 and 0 show a result screen. Any other code shows no feedback.
            when (result) {
                -1, // Unlock failed
                0 -> { // Unlock success
                    PortUnlockResultActivity.startUnlockResult(
                            this,
                            result == 0,
                            showTip = true
                    )
                }
                else -> {
                    /** 其他状态，不显示提示 */
                }
            }
        }
        strInput = StringBuffer("")
        findViewById<TextView>(R.id.tvNum)!!.text = strInput
    }

    private fun wallReset() {
        strInput = StringBuffer("")
        building = 0
        unit = 0
        home = 0
        wallMode = 0
    }

    private fun callHandlerr(view: View) {
        // The timestamp is refreshed on every key, not only on call.
        callTs = System.currentTimeMillis()
        val tag = view.tag
        if (tag == "0" || tag == "1" || tag == "2" || tag == "3" || tag == "4" || tag == "5" ||
                tag == "6" || tag == "7" || tag == "8" || tag == "9" || tag == "A" || tag == "B" ||
                tag == "C" || tag == "D") {
            // Call numbers are capped at 30 characters in call_mode 3 and 4 otherwise.
            if (strInput.length < if (sys.call_mode == 3) 30 else 4) {
                strInput.append(view.tag)
            }
        } else if (tag == "a") {
            strInput = StringBuffer("")
        } else if (tag == "b") {
            if (strInput.length > 0) {
                strInput.deleteCharAt(strInput.length - 1)
            }
        } else if (tag == "c" || tag == "d") {
            // The call keys are ignored while nothing has been entered.
            if (strInput.length > 0) {
                call()
            }
        }
        val tvNum = findViewById<TextView>(R.id.tvNum)
        tvNum!!.text = strInput
    }

    private fun sipCall() {
        LogUtils.d(TAG, "sipCall $strInput")
        if (isFastClick(150)) {
            return
        }
        if (strInput.length == 0) {
            return
        }
        // When the concierge path handles the call, the entered number is kept.
        if (isCallConcierge()) {
            return
        }
        val inputString = strInput.toString()
        TalkActivity.startTalkActivityBySip(this, inputString, isOutgoing = true)
        // Input is cleared only after the talk screen has been started.
        strInput = StringBuffer("")
    }

    fun deliveryClick(view: View) {
        showpage(9)
    }

    fun keyClick(view: View) {
        LogUtils.d("test_test", "keyClick = ${view.tag} call_mode = ${sys.call_mode}")
        when (currentPage) {
            2 -> {
                pinHandlerr(view)
            }
            9 -> {
                deliveryHandler(view)
            }
            1 -> {
                if (view.tag == "c" || view.tag == "d") {
                    // The call-button event fires for key "d" always, and for key "c" except in
                    // panel mode 2.
                    if (sys.panel.mode != 2 || view.tag == "d") {
                        SysHttpEvent.fireGetIfConfigured(
                                SysHttpEvent.getPushCallButtonUrl(9),
                                mapOf("event" to "Press_the_call_button")
                        )
                    }
                }
                // call_mode takes priority. panel.mode is consulted only when call_mode is neither
                // 1 nor 3.
                if (sys.call_mode == 1) {
                    sipCallHandler(view)
                } else if (sys.call_mode == 3) {
                    callHandlerr(view)
                } else {
                    when (sys.panel.mode) {
                        0, 2 -> {
                            callHandlerr(view)
                        }
                        1 -> {
                            callHandlerr2(view)
                        }
                        else -> {
                            LogUtils.d(TAG, "keyClick other mode (${sys.panel.mode})")
                        }
                    }
                }
            }
        }
    }

    private fun sipCallHandler(view: View) {
        callTs = System.currentTimeMillis()
        val tag = view.tag
        if (tag == "0" || tag == "1" || tag == "2" || tag == "3" || tag == "4" || tag == "5" ||
                tag == "6" || tag == "7" || tag == "8" || tag == "9" || tag == "A" || tag == "B" ||
                tag == "C" || tag == "D") {
            // SIP input is capped at 10 characters.
            if (strInput.length < 10) {
                strInput.append(view.tag)
            }
        } else if (tag == "a") {
            strInput = StringBuffer("")
        } else if (tag == "b") {
            if (strInput.length > 0) {
                strInput.deleteCharAt(strInput.length - 1)
            }
        } else if (tag == "c" || tag == "d") {
            sipCall()
        }
        val tvNum = findViewById<TextView>(R.id.tvNum)
        tvNum!!.text = strInput
    }

    companion object {
        /**
         * These are companion fields, so they are shared by every instance of this activity.
         */
        private var faceStart = false

        /**
         * Volatile, so a write from another thread is seen by the next OSD check.
         */
        @Volatile
        private var suppressHomeFace = false

        private var currentPage = -1
    }
}
