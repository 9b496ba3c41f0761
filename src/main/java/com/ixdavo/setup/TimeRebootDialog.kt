/*
 * Shows a full-screen countdown overlay and reboots the device when the count reaches zero.
 * Callers chain builder() first, which creates the dialog and finds the image and text views. They
 * may then call the cancel setters, call setMessage(sec) to start a CountDownTimer, and call
 * show() to display and size the window. Each tick picks a frame from imageResIds and a digit for
 * tvCountNum, and the last tick calls utils.reboot(). onFinish sets the shared
 * SysTalk.isRebootFlag and dismisses the dialog, while hide() keeps the Dialog for reuse and
 * stop() drops it.
 */
package com.ixdavo.setup

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.os.CountDownTimer
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView

import com.ixdavo.base.utils.NavigationBarUtil
import com.ixdavo.misc.SysTalk
import com.ixdavo.panel.R
import com.ixdavo.v700.Constants
import com.ixdavo.v700.utils

@SuppressLint("MissingInflatedId")
class TimeRebootDialog(private val context: Context) {

    private var view: View? = null
    /**
     * Null before builder() and after stop(); every method that dereferences it with !! throws in
     * that state.
     */
    private var dialog: Dialog? = null

    lateinit var tvCountNum: TextView
    lateinit var ivNum: ImageView
    private var btnClose: ImageView? = null
    /**
     * Only startCountdown assigns it, so it stays null when setMessage gets a value outside 1..5.
     */
    var countdownTimer: CountDownTimer? = null

    fun builder(): TimeRebootDialog {
        view = LayoutInflater.from(context).inflate(R.layout.activity_time_reboot_dialog, null)
        dialog = Dialog(context, R.style.DialogTransparent)
        dialog!!.setContentView(view!!)
        NavigationBarUtil.focusNotAle(dialog?.window)
        // Cleared on every build and set to true only in onFinish, so it is true only after a
        // countdown started here has run its full time.
        SysTalk.isRebootFlag = false
        this.dialog!!.window?.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT)
        // These lateinit views are read by onTick, so builder() must run before setMessage or the
        // first tick throws.
        ivNum = view!!.findViewById<View>(R.id.iv_num) as ImageView
        tvCountNum = view!!.findViewById<View>(R.id.tv_count_num) as TextView
        return this
    }

    fun setCancelable(cancel: Boolean): TimeRebootDialog {
        dialog!!.setCancelable(cancel)
        return this
    }

    fun setCanceledOnTouchOutside(cancel: Boolean): TimeRebootDialog {
        dialog!!.setCanceledOnTouchOutside(cancel)
        return this
    }

    /**
     * Sets no message text; it only starts the countdown that drives both the image and the digit.
     */
    fun setMessage(sec: Int): TimeRebootDialog {
        startCountdown(sec)
        return this
    }

    // Countdown frames from 5 down to 0; the last one is shown when rebooting
    val imageResIds = if (!Constants.isTouch) {
        listOf(
                R.drawable.ic_cuntdown_5,
                R.drawable.ic_cuntdown_4,
                R.drawable.ic_cuntdown_3,
                R.drawable.ic_cuntdown_2,
                R.drawable.ic_cuntdown_1,
                R.drawable.ic_cuntdown_0
        )
    } else {
        // Same order as the non-touch list, so the index arithmetic in onTick picks the same digit
        // in either layout.
        listOf(
                R.drawable.ic_cuntdown_5_port,
                R.drawable.ic_cuntdown_4_port,
                R.drawable.ic_cuntdown_3_port,
                R.drawable.ic_cuntdown_2_port,
                R.drawable.ic_cuntdown_1_port,
                R.drawable.ic_cuntdown_0_port
        )
    }

    val isShowing: Boolean
        get() = if (this.dialog != null) {
            this.dialog!!.isShowing
        } else false

    private fun startCountdown(sec: Int) {
        // Out-of-range values return with no timer, so nothing counts down and no reboot is
        // requested.
        if (sec < 1 || sec > 5) return

        // Two extra seconds cover the tick showing the first digit and the tick that reboots. For
        // example, sec = 5 gives 7000 ms.
        val millisInFuture = ((sec + 2) * 1000).toLong()
        val isShow904or902VersionName = true
        countdownTimer = object : CountDownTimer(millisInFuture, 1000) {
            @SuppressLint("SetTextI18n")
            override fun onTick(millisUntilFinished: Long) {
                if (isShow904or902VersionName) {
                    // Integer division floors the value, so 5999 ms left becomes 5.
                    val currentSec = (millisUntilFinished / 1000).toInt()
                    Log.e("gqhe", "currentSec: ${currentSec}")
                    if (currentSec in 1..6) {
                        // Index 6 - currentSec maps 6 to frame 0 (digit 5) and 2 to frame 4 (digit
                        // 1). currentSec - 1 is the same digit as text.
                        ivNum.setImageResource(imageResIds[6 - currentSec])
                        tvCountNum.text = "${currentSec - 1}"
                    }
                    // At 1 both checks match: the block above has already set frame 5 and "0", and
                    // this one sets them again before requesting the reboot.
                    if (currentSec == 1) {
                        ivNum.setImageResource(imageResIds.last())
                        tvCountNum.text = "0"
                        // Khởi động reboot
                        utils.reboot()
                    }
                } else {
                    val currentSec = (millisUntilFinished / 1000).toInt()
                    if (currentSec in 0..5) {
                        ivNum.setImageResource(imageResIds[5 - currentSec])
                        tvCountNum.text = "${currentSec - 1}"
                    }
                    if (currentSec == 0) {
                        ivNum.setImageResource(imageResIds.last())
                        tvCountNum.text = "0"
                        // Khởi động reboot
                        utils.reboot()
                    }
                }
            }

            // Runs once the whole sec + 2 seconds have elapsed, which happens only if the process
            // is still running after the reboot request.
            override fun onFinish() {
                SysTalk.isRebootFlag = true
                if (countdownTimer != null) {
                    countdownTimer!!.cancel()
                }
                if (isShowing) {
                    hide()
                }
            }
        }
        countdownTimer!!.start()
    }

    fun show() {
        val dialog: Dialog? = this.dialog
        if (dialog != null) {
            dialog.show()
            // Attributes are changed after show(), once the window is attached, so they override
            // the style's sizing.
            val win = this.dialog!!.window!!
            win.setGravity(Gravity.TOP)
            win.decorView.setPadding(0, 0, 0, 0)
            val attrs = win.attributes
            attrs.width = WindowManager.LayoutParams.MATCH_PARENT
            attrs.height = WindowManager.LayoutParams.MATCH_PARENT
            // Plain assignment replaces every flag already on the window rather than adding these
            // three.
            attrs.flags =
                    (WindowManager.LayoutParams.FLAG_FULLSCREEN
                            or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                            or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
            attrs.dimAmount = 0f
            win.setAttributes(attrs)
            // Runs on every show, so it overrides any earlier setCanceledOnTouchOutside(true).
            setCanceledOnTouchOutside(false)
        }

    }

    /**
     * Keeps the Dialog reference, so show() can display it again without a new builder() call.
     */
    fun hide() {
        val dialog: Dialog? = this.dialog
        if (dialog != null) {
            dialog.dismiss()
        }
    }

    /**
     * Unlike hide(), this drops the Dialog, so isShowing becomes false and builder() is needed
     * before the other setters.
     */
    fun stop() {
        val dialog: Dialog? = this.dialog
        if (dialog != null) {
            dialog.dismiss()
            this.dialog = null
        }
    }
}
