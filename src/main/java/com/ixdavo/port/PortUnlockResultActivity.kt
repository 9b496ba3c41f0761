/*
 * Shows a success or denied icon and text for an unlock attempt, plays a failure prompt, and
 * closes two seconds after the latest result. Callers use startUnlockResult, which on the main
 * thread updates the live instance held in showing, launches one from PortHomeActivity.mActivity,
 * or stores the result until flushPending. Each instance keeps its result in its own intent
 * extras, so every rebind reads back the newest values.
 */
package com.ixdavo.port

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import android.widget.TextView

import com.ixdavo.misc.Sound
import com.ixdavo.panel.BaseLabel
import com.ixdavo.panel.R
import com.ixdavo.talkhelper.TalkHelper

import kotlin.jvm.JvmStatic

/** Full-screen unlock feedback; a new result updates the shown one in place; auto-finish after 2 s. */
class PortUnlockResultActivity : BaseLabel() {

  private val handler = Handler(Looper.getMainLooper())
  private val finishRunnable =
    Runnable {
      finish()
      overridePendingTransition(0, 0)
    }
  private var mSuccess = true
  private var mIsPasswd = false

  override fun onCreate(savedInstanceState: Bundle?) {
    mAutoFinish = false
    super.onCreate(savedInstanceState)
    // Registers this instance so later results go to applyNewResult instead of launching another
    // activity; the close timer starts in onResume, not here.
    showing = this
    setTheme(R.style.ActivityThemeS617)
    setContentView(R.layout.port_unlock_result_actvity)
    // No enter animation.
    overridePendingTransition(0, 0)
    bindResult(intent, playFailSound = true)
  }

  override fun onNewIntent(intent: Intent?) {
    super.onNewIntent(intent)
    // Replacing the stored intent makes applyNewResult and later rebinds write to and read from
    // this newest one.
    setIntent(intent)
    bindResult(intent, playFailSound = true)
    scheduleFinish()
  }

  private fun applyNewResult(isSuccess: Boolean, isPasswd: Boolean) {
    intent.putExtra(KEY_RESULT, isSuccess)
    intent.putExtra(KEY_IS_PASSWD, isPasswd)
    bindResult(intent, playFailSound = true)
    scheduleFinish()
  }

  override fun onResume() {
    super.onResume()
    overridePendingTransition(0, 0)
    scheduleFinish()
  }

  override fun finish() {
    super.finish()
    // No exit animation.
    overridePendingTransition(0, 0)
  }

  override fun onDestroy() {
    handler.removeCallbacks(finishRunnable)
    // A newer instance may already own showing, so it is cleared only if it still points to this
    // one.
    if (showing === this) showing = null
    super.onDestroy()
  }

  private fun bindResult(data: Intent?, playFailSound: Boolean) {
    // A null intent or missing extra keeps the previous value, so an intent without extras shows
    // success, not a password attempt.
    mSuccess = data?.getBooleanExtra(KEY_RESULT, mSuccess) ?: mSuccess
    mIsPasswd = data?.getBooleanExtra(KEY_IS_PASSWD, mIsPasswd) ?: mIsPasswd
    findViewById<ImageView>(R.id.ivIcon)
      .setImageResource(if (mSuccess) R.drawable.ic_successful else R.drawable.ic_fail)
    findViewById<TextView>(R.id.tvResult).text =
      if (mSuccess) resources.getText(R.string.welcome_) else resources.getText(R.string.denied)
    if (!mSuccess && playFailSound) {
      // During a call the in-talk prompt is used for both card and password failures; success
      // plays nothing.
      when {
        TalkHelper.isTalking() -> Sound.playPromptInTalking(Sound.card_err)
        mIsPasswd -> Sound.play(Sound.OrderPasswdErr, Sound.VOLUME_TYPE_PROMPT, "unlock_failed")
        else -> Sound.play(Sound.OrderCardFailed, Sound.VOLUME_TYPE_PROMPT, "unlock_failed")
      }
    }
  }

  private fun scheduleFinish() {
    // Clearing first keeps at most one pending finish; a new result 1.5 s in moves the close to
    // 3.5 s.
    handler.removeCallbacks(finishRunnable)
    handler.postDelayed(finishRunnable, DISPLAY_DURATION_MS)
  }

  companion object {
    private const val DISPLAY_DURATION_MS = 2000L
    const val KEY_RESULT = "result"
    const val KEY_IS_PASSWD = "isPasswd"

    private var showing: PortUnlockResultActivity? = null
    /**
     * Null means nothing is queued; a newer queued result overwrites an older one.
     */
    private var pendingSuccess: Boolean? = null
    private var pendingPasswd = false
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Updates the shown result, opens a new one on [PortHomeActivity], or queues it while no home
     * activity is present.
     */
    @JvmStatic
    fun startUnlockResult(context: Context, isSuccess: Boolean, isPasswd: Boolean = false) {
      val run = Runnable { startUnlockResultOnMain(isSuccess, isPasswd) }
      // Posting from other threads keeps showing and the pending fields touched on the main thread
      // from this entry.
      if (Looper.myLooper() == Looper.getMainLooper()) run.run() else mainHandler.post(run)
    }

    @JvmStatic
    fun flushPending() {
      val success = pendingSuccess ?: return
      val passwd = pendingPasswd
      // Cleared before the call so a still-absent home activity queues the result again rather
      // than losing it.
      pendingSuccess = null
      pendingPasswd = false
      startUnlockResultOnMain(success, passwd)
    }

    private fun startUnlockResultOnMain(isSuccess: Boolean, isPasswd: Boolean) {
      val existing = showing
      if (existing != null && !existing.isFinishing && !existing.isDestroyed) {
        existing.applyNewResult(isSuccess, isPasswd)
        return
      }
      val home = PortHomeActivity.mActivity
      if (home == null) {
        pendingSuccess = isSuccess
        pendingPasswd = isPasswd
        return
      }
      pendingSuccess = null
      launch(home, isSuccess, isPasswd)
    }

    private fun launch(home: Activity, isSuccess: Boolean, isPasswd: Boolean) {
      val intent =
        Intent(home, PortUnlockResultActivity::class.java).apply {
          putExtra(KEY_RESULT, isSuccess)
          putExtra(KEY_IS_PASSWD, isPasswd)
          addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        }
      home.startActivity(intent)
      home.overridePendingTransition(0, 0)
    }
  }
}
