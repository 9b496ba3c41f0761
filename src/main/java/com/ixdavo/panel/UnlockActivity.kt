package com.ixdavo.panel

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.ixdavo.misc.Sound
import com.ixdavo.misc.SysAccess
import com.ixdavo.model.access.AccessHelper
import com.ixdavo.model.password.PasswordHelper
import com.ixdavo.setup.SetupActivity
import com.ixdavo.talkhelper.TalkHelper
import com.ixdavo.v700.sys

/**
 * Keypad PIN unlock and unlock result. The PIN screen takes up to 12 digits, shown as "*"; "#" or
 * "D" submits (no digits: free access; the admin password: the setup menu) and "*" closes. The
 * result screen shows success or denied and closes after 2 s.
 */
class UnlockActivity : BaseLabel() {
    private val handler = Handler(Looper.getMainLooper())
    private val pin = StringBuilder()
    private var showingResult = false

    override fun onCreate(savedInstanceState: Bundle?) {
        mAutoFinish = true
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_unlock)
        mContext = this
        findViewById<TextView>(R.id.txtInputTitle).text = getString(R.string.pin)
        bindIntent(intent)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        setIntent(intent)
        bindIntent(intent)
    }

    private fun bindIntent(intent: Intent?) {
        if (intent != null && intent.hasExtra(KEY_RESULT)) {
            showResult(intent.getBooleanExtra(KEY_RESULT, false), intent.getBooleanExtra(KEY_IS_PASSWD, false))
        } else {
            showInput()
        }
    }

    override fun onKey(key: String?) {
        super.onKey(key)
        if (key.isNullOrEmpty() || showingResult) return
        WakeTask.acquire()
        when (key) {
            "*" -> finish()
            "#", "D" -> submit()
            "0", "1", "2", "3", "4", "5", "6", "7", "8", "9" -> {
                if (pin.length < MAX_PIN) pin.append(key)
                showInput()
            }
        }
    }

    private fun submit() {
        val input = pin.toString()
        pin.setLength(0)
        showInput()
        if (input.isNotEmpty() && input == sys.admin.passwd) {
            if (PasswordHelper.isAdminLock) {
                AdminLockActivity.start(this)
            } else {
                PasswordHelper.resetAdminAttempts()
                startActivity(Intent(this, SetupActivity::class.java))
            }
            finish()
            return
        }
        // No digits: free access first, then the PIN check with the empty PIN.
        if (input.isEmpty() && AccessHelper.processFreeAccess()) return
        val result = if (SysAccess.selectRelay.enable == 1) AccessHelper.processPinCode(input, 1)
        else AccessHelper.processPinCode(input)
        // -1 is a refused PIN and 0 an opened door; other codes show nothing. A refused code is
        // also a wrong admin password, counted as on the touch PIN page.
        if (result == -1 && input.isNotEmpty()) PasswordHelper.addAdminAttempts()
        if (result == -1 || result == 0) showResult(result == 0, true)
    }

    private fun showInput() {
        findViewById<TextView>(R.id.txtInputLan).text = "*".repeat(pin.length)
    }

    private fun showResult(success: Boolean, isPasswd: Boolean) {
        showingResult = true
        findViewById<View>(R.id.txtInputTitle).visibility = View.GONE
        findViewById<View>(R.id.txtInputLan).visibility = View.GONE
        findViewById<ImageView>(R.id.ivIcon).apply {
            visibility = View.VISIBLE
            setImageResource(if (success) R.drawable.ic_successful else R.drawable.ic_fail)
        }
        findViewById<TextView>(R.id.tvResult).apply {
            visibility = View.VISIBLE
            text = getString(if (success) R.string.welcome_ else R.string.denied)
        }
        if (!success) {
            when {
                TalkHelper.isTalking() -> Sound.playPromptInTalking(Sound.card_err)
                isPasswd -> Sound.play(Sound.OrderPasswdErr, Sound.VOLUME_TYPE_PROMPT, "unlock_failed")
                else -> Sound.play(Sound.OrderCardFailed, Sound.VOLUME_TYPE_PROMPT, "unlock_failed")
            }
        }
        // Each result restarts the 2 s display.
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed({ finish() }, RESULT_MS)
    }

    /** An incoming call closes the screen. */
    fun close() {
        handler.removeCallbacksAndMessages(null)
        finish()
    }

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        if (mContext === this) mContext = null
        super.onDestroy()
    }

    companion object {
        private const val MAX_PIN = 12
        private const val RESULT_MS = 2000L
        private const val KEY_RESULT = "result"
        private const val KEY_IS_PASSWD = "isPasswd"

        var mContext: Context? = null

        fun startUnlock(context: Context) {
            val it = Intent(context, UnlockActivity::class.java)
            it.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION
            context.startActivity(it)
        }

        fun startUnlockResult(context: Context, success: Boolean) {
            WakeTask.acquire()
            val it = Intent(context, UnlockActivity::class.java)
            it.putExtra(KEY_RESULT, success)
            // A shown PIN or result screen takes the result in place (onNewIntent).
            it.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
            context.startActivity(it)
        }
    }
}
