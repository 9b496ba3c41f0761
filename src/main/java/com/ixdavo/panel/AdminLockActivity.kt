/*
 * Shows a short-lived screen with the admin lock tip, built on McuLabel. onCreate hides the
 * confirm button, fills the tip from PasswordHelper, plays the unlock-failed prompt and schedules
 * a close after three seconds. Pressing * closes it at once through the same delayFinish path,
 * which keeps at most one pending close in mHandler. onDestroy drops any close still queued.
 */
package com.ixdavo.panel

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.Log
import android.view.View
import android.widget.TextView
import com.ixdavo.mcu.McuLabel
import com.ixdavo.misc.Sound
import com.ixdavo.misc.SysTalk
import com.ixdavo.model.password.PasswordHelper

class AdminLockActivity : McuLabel() {
    private val TAG = this::class.java.simpleName

    private var mTvOk: TextView? = null
    private var hasNet = 0
    private var sipState = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so the flag is already in place while the base onCreate runs.
        openBroadcast = true
        super.onCreate(savedInstanceState)
        Log.d(TAG, "aaa onCreate")
        setContentView(R.layout.activity_admin_lock)
        mTvOk = findViewById(R.id.sureBtn)
        mTvOk?.visibility = View.GONE
        checkNet()
        checkSip(true)
        findViewById<TextView>(R.id.tvAdminLockTip).text = PasswordHelper.adminCountTip(resources)
        Sound.play(Sound.OrderCardFailed, Sound.VOLUME_TYPE_PROMPT, "unlock_failed")
        // With 3000 ms, the screen closes about three seconds after opening unless * is pressed
        // first.
        delayFinish(delay = 3000.toLong())
    }

    companion object {
        @JvmStatic
        fun start(context: Context) {
            val intent = Intent(SysTalk.mContext, AdminLockActivity::class.java)
            // NEW_TASK lets this start from a context that is not an activity.
            intent.flags =
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION
            context.startActivity(intent)
        }
    }

    override fun onKey(key: String) {
        super.onKey(key)
        WakeTask.acquire()
        if (key == "*") {
            Log.d(TAG, "aaa onKey  : *")
            delayFinish(delay = 0, forceExit = true)
        }
    }

    private var mHandler: Handler? = null

    // Closes the screen immediately when forced, otherwise after the given delay (once).
    private fun delayFinish(msg: String = "", delay: Long = 2000, forceExit: Boolean = false) {
        Log.d(TAG, "aaa delayFinish  : ")
        if (forceExit) {
            mHandler?.removeCallbacksAndMessages(null)
            mHandler = null
            finish()
            return
        }
        apply {
            // The first scheduled close wins, so a later call keeps the earlier delay.
            if (mHandler != null) return
            mHandler = object : Handler() {
                override fun handleMessage(msg: Message) {
                    Log.d(TAG, "aaa finish  : " + delay)
                    finish()
                    mHandler = null
                }
            }
            mHandler?.sendEmptyMessageDelayed(0, delay)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops a pending close from being delivered after the activity is destroyed.
        mHandler?.removeCallbacksAndMessages(null)
    }
}
