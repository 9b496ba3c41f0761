/*
 * Runs the landscape home screen of the panel and routes keypad and touch input from it to the
 * call, unlock, face, concierge-talk and contacts screens. On a cold start, when SysTalk.mContext
 * is null, onCreate loads configuration and starts the SysTalk service, then hands off to
 * PortHomeActivity if the screen orientation is portrait. Each key goes through a star-then-sharp
 * check before the per-key dispatch in onKey, and timestamps in fields decide double presses and
 * time windows. onStart and the periodic onTimer keep the face and concierge views in step with
 * SysSpecial and SysConcierge. The companion flags mOk and isTop block duplicate launches and
 * decide whether finish really closes the activity.
 */
package com.ixdavo.panel

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.ixdavo.base.utils.TimeUtil
import com.ixdavo.misc.HomePageHelper
import com.ixdavo.misc.OverseaMigrator
import com.ixdavo.misc.SysHttpEvent
import com.ixdavo.misc.SysSpecial
import com.ixdavo.misc.SysTalk
import com.ixdavo.model.SysConcierge
import com.ixdavo.panel.call.Call2Activity
import com.ixdavo.panel.talk.TalkActivity
import com.ixdavo.port.PortHomeActivity
import com.ixdavo.setup.ContractsActivity
import com.ixdavo.v700.ConfigLoader
import com.ixdavo.v700.Constants
import com.ixdavo.v700.FontSizeManager
import com.ixdavo.v700.LogUtils
import com.ixdavo.v700.Model
import com.ixdavo.v700.dmsg
import com.ixdavo.v700.sys
import com.ixdavo.widget.isFastClick
import kotlin.math.abs

class HomeActivity : BaseLabel() {

    /**
     * Longest gap, in milliseconds, between * and # for the pair to count as one combination.
     */
    private val QR_TRIGGER_INTERVAL = 1500L // *+#组合的有效时间（1500毫秒）

    /**
     * True between onResume and onPause; the non-forced path of showFace needs it.
     */
    private var mShowing        = false
    /**
     * Time of the last key press or face launch; a non-forced showFace waits 5000 ms after it.
     */
    private var mShowFaceTs     = 0L
    private var mKeyTs          = 0L

    /**
     * Time of the first * press; a second * within 600 ms opens the face screen.
     */
    private var mFaceKeyTs      = 0L

    /**
     * Time of the last * press for the *+# check; 0 means no combination is pending.
     */
    private var mStarKeyTs = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        LogUtils.i("HomeActivity", "orientation:${sys.lcd.orientation}")
        LogUtils.i(LOG_TAG,"isTop:${isTop}")
        isTop = true
        openBroadcast = true

        // Configuration is loaded here so that it is in place before the orientation switch below
        // reads sys.lcd.
        val needStartSysTalk = SysTalk.mContext == null
        if (needStartSysTalk) {
            LogUtils.d("initApp", "HomeActivity onCreate pre-load sys before route")
            if (Model.needMigrate()) OverseaMigrator.run()
            ConfigLoader.initialize()
            HomePageHelper.load()
        }

        // 方向为0且重新加载后为1，或方向为1时，转到PortHomeActivity
        when (sys.lcd.orientation) {
            // For orientation 0 the LCD setting is reloaded, and if it now reads 1 the same
            // handoff as case 1 runs. super.onCreate must still be called before finishing, isTop
            // is cleared so the overridden finish really closes, and mOk is set so start() will
            // not launch this screen again.
            0 -> {
                if (sys.loadLcd(false) == 1) {
                    super.onCreate(savedInstanceState)
                    if (needStartSysTalk) startService(Intent(this, SysTalk::class.java))
                    PortHomeActivity.start(this)
                    isTop = false
                    mOk = true
                    mAutoFinish = false
                    finish()
                    return
                }
            }
            1 -> {
                super.onCreate(savedInstanceState)
                if (needStartSysTalk) startService(Intent(this, SysTalk::class.java))
                PortHomeActivity.start(this)
                isTop = false
                mOk = true
                mAutoFinish = false
                finish()
                return
            }
        }

        // Only the landscape case gets this far.
        super.onCreate(savedInstanceState)

        // 根据布局方向加载首页布局
        if (Constants.isLayoutRtl(this)) {
            setContentView(R.layout.activity_home_rtl)
        } else {
            setContentView(R.layout.activity_home)
        }

        // Touch mode comes from the tag on llMain in whichever layout was loaded.
        Constants.isTouch = findViewById<LinearLayout>(R.id.llMain).tag == "touch"
        findViewById<LinearLayout>(R.id.llMain).setOnClickListener() {
            LogUtils.d(LOG_TAG, "llMain onClick")
        }

        LogUtils.d("initApp", "HomeActivity onCreate")
        if (needStartSysTalk) {
            LogUtils.d("initApp", "HomeActivity onCreate SysTalk is null")
            startService(Intent(this, SysTalk::class.java))
        }

        // Marks the home screen as launched, so the companion start() becomes a no-op.
        mOk = true
        mAutoFinish = false

        // The same three steps are repeated when the action_set_preference broadcast arrives.
        checkDesktopKeypad()

        FontSizeManager.getInstance().setFontSize(this)
        changeTitleBarImgSize()
    }

    override fun setIntentFilter(intentFilter: IntentFilter?) {
        super.setIntentFilter(intentFilter)
        // Adds the IR detect action to the filter the base class registers.
        intentFilter?.addAction("action_ir_detect_event")
    }

    override fun handleBroadcastReceiver(intent: Intent?) {
        super.handleBroadcastReceiver(intent)
        when (intent?.action) {
            "action_ir_detect_event" -> {
                LogUtils.d(LOG_TAG, "ACTION_IR_DETECT_EVENT")
            }
            "action_set_preference" -> {
                // Reapplies keypad icons and sizes after a preference change, in the same order as
                // onCreate.
                checkDesktopKeypad()
                FontSizeManager.getInstance().setFontSize(this)
                changeTitleBarImgSize()
            }
        }
    }

    /**
     * With force true the face screen opens at once; otherwise it opens only while showing and at
     * least 5000 ms after mShowFaceTs. Every call in this file passes force = true.
     */
    private fun showFace(force:Boolean = true, mode: Int) {
        if (force || (mShowing && TimeUtil.timeout(mShowFaceTs, 5000))) {
            mShowFaceTs = TimeUtil.getCurrentTimeMillis()
            FaceLabel.start(this, mode)
        }
    }

    override fun onKey(key: String?) {
        super.onKey(key)
        LogUtils.d(LOG_TAG, "key:$key")
        // Each key press resets the face timer.
        mShowFaceTs = TimeUtil.getCurrentTimeMillis()

        // A # that completes *+# is consumed here and never reaches the unlock branch.
        if (checkStarAndSharpCombination(key)) return

        when (key) {
            "*" -> {
                // Face disabled, or API level below 19, leaves * with no effect beyond the
                // combination timer.
                if (SysSpecial.face.enable == 0 || Build.VERSION.SDK_INT < 19) {
                    return
                }
                // Example: * at t=1000 stores mFaceKeyTs; * at t=1400 gives 400 < 600 and opens
                // the face screen in mode 0. mFaceKeyTs is not updated on a trigger, so a third *
                // within 600 ms of the first also triggers. abs also accepts a clock that stepped
                // backwards.
                if(abs(System.currentTimeMillis() - mFaceKeyTs) < 600) {
                    showFace(force = true, mode = 0)
                }else{
                    mFaceKeyTs = System.currentTimeMillis()
                }
            }
            "#" -> {
                // # is debounced to one unlock per 1000 ms.
                if (isFastClick(1000L)) return
                UnlockActivity.startUnlock(this)
            }
            "0","1","2","3","4","5",
            "6","7","8","9"->{
                // Digits open the call screen and pass along the pressed key.
                Call2Activity.startCallActivityByKey(this, key)
            }

            "D" -> {
                // With dial_pad 1, D dials like a digit. The HTTP event with URL index 3 is sent
                // whatever dial_pad is.
                if (sys.preference.dial_pad == 1) {
                    Call2Activity.startCallActivityByKey(this, key)
                }
                SysHttpEvent.fireGetIfConfigured(
                    SysHttpEvent.getPushCallButtonUrl(3),
                    mapOf("event" to "Press_the_call_button"))
            }
            "A" ->{
                // isFastClick is checked first, so a debounced press never reaches the concierge
                // check.
                if (sys.preference.dial_pad == 1) {
                    Call2Activity.startCallActivityByKey(this, key)
                } else {
                    LogUtils.d("dialtrace","enable:${SysConcierge.enable}")
                    if (!isFastClick(1000L) && SysConcierge.enable != 0) {
                        TalkActivity.startTalkActivityByCenter(this)
                    }
                }
            }
            "B","C" -> {
                // Without dial pad mode, B and C open the contacts screen.
                if (sys.preference.dial_pad == 1) {
                    Call2Activity.startCallActivityByKey(this, key)
                } else {
                    startActivity(Intent(this, ContractsActivity::class.java))
                }
            }
        }
    }

    // 检测*+#组合
    private fun checkStarAndSharpCombination(key: String?): Boolean {
        // * only records its time and returns false, so onKey still runs its double-press logic.
        // Example: * at t=0 and # at t=900 gives 900 < 1500, so the face screen opens in mode 2
        // and true is returned. # at t=1600 clears the state and returns false, and unlock
        // proceeds. Any other key clears a pending *.
        when (key) {
            "*" -> {
                mStarKeyTs = System.currentTimeMillis()
                LogUtils.d("keytrace", "已点击*，等待#键（有效时间${QR_TRIGGER_INTERVAL}ms）")
                return false
            }
            "#" -> {
                val currentTime = System.currentTimeMillis()
                if (mStarKeyTs != 0L && currentTime - mStarKeyTs < QR_TRIGGER_INTERVAL) {
                    showFace(true, 2)
                    mStarKeyTs = 0L // 重置状态（完成一次触发）
                    LogUtils.d("keytrace", "触发*+#组合，调用showQrCode")
                    return true // 拦截事件，不再处理后续逻辑
                }
                mStarKeyTs = 0L
                return false
            }
            else -> {
                // 收到其他按键，重置状态（避免误触发）
                mStarKeyTs = 0L
                return false
            }
        }
    }

    override fun onStart() {
        super.onStart()
        LogUtils.e("HomeActivity","onStart")
        // mContext is non-null only between onStart and onStop.
        mContext = this

        // 根据人脸功能开关显示或隐藏人脸入口
        if (SysSpecial.face.enable != 0) {
            findViewById<LinearLayout>(R.id.layout_facial_recognition)?.visibility = View.VISIBLE
        } else {
            findViewById<LinearLayout>(R.id.layout_facial_recognition)?.visibility = View.GONE
        }
        // Shows the concierge entry only when enabled, with the code row hidden when call_code is
        // null or empty.
        if (SysConcierge.enable != 0) {
            findViewById<LinearLayout>(R.id.llConcierge)?.visibility = View.VISIBLE
            // 添加null检查，防止call_code为null时的NPE
            if (SysConcierge.call_code.isNullOrEmpty()) {
                findViewById<TextView>(R.id.txtCode)?.visibility = View.GONE
            } else {
                // Shows the call code followed by the localized "or" string.
                findViewById<TextView>(R.id.txtCode)?.text = "${SysConcierge.call_code} ${this.resources.getString(R.string.or)}"
                findViewById<TextView>(R.id.txtCode)?.visibility = View.VISIBLE
            }
        } else {
            findViewById<LinearLayout>(R.id.llConcierge)?.visibility = View.GONE
        }

        mKeyTs = System.currentTimeMillis()

        LogUtils.i("HomeActivity", "requestedOrientation=${this.requestedOrientation}")
    }

    override fun onStop() {
        super.onStop()
        LogUtils.i("HomeActivity","onStop")
        // Clears the static reference so nothing keeps this instance after it stops.
        mContext = null
    }

    override fun onTimer() {
        super.onTimer()
        sys.ts(mKeyTs)

        // While FaceLabel is not open, mFaceOK is reset to 0 at most once per 5000 ms, and
        // faceTime restarts at each reset.
        if (SysTalk.mFaceBoot && SysSpecial.face.enable != 0 && SysSpecial.face.enable != 0) {
            if (FaceLabel.mContext == null) {
                if (sys.ts(faceTime) > 5_000) {  // 5 sec
                    faceTime = System.currentTimeMillis()
                    FaceLabel.mFaceOK = 0
                }
            }
        }

        // Keeps face entry visibility in step with the flag on each tick and writes it only when
        // it differs.
        if (SysSpecial.face.enable != 0) {
            if (findViewById<LinearLayout>(R.id.layout_facial_recognition)?.visibility != View.VISIBLE) {
                findViewById<LinearLayout>(R.id.layout_facial_recognition)?.visibility = View.VISIBLE
            }
        } else if(SysSpecial.face.enable == 0){
            if (findViewById<LinearLayout>(R.id.layout_facial_recognition)?.visibility == View.VISIBLE) {
                findViewById<LinearLayout>(R.id.layout_facial_recognition)?.visibility = View.GONE
            }
        }


        // One-shot request to redraw the concierge views; it is cleared before the redraw, and
        // nothing in this class sets it true.
        if (fresh) {
            fresh = false
            if (SysConcierge.enable != 0) {
                findViewById<LinearLayout>(R.id.llConcierge)?.visibility = View.VISIBLE
                // 添加null检查，防止call_code为null时的NPE
                if (SysConcierge.call_code.isNullOrEmpty()) {
                    findViewById<TextView>(R.id.txtCode)?.visibility = View.GONE
                } else {
                    findViewById<TextView>(R.id.txtCode)?.text = "${SysConcierge.call_code} ${this.resources.getString(R.string.or)}"
                    findViewById<TextView>(R.id.txtCode)?.visibility = View.VISIBLE
                }
            } else {
                findViewById<LinearLayout>(R.id.llConcierge)?.visibility = View.GONE
            }
        }
    }

    override fun onResume() {
        super.onResume()
        LogUtils.e("HomeActivity",   "ir onResume 20261008-191634")

        // Clears Constants.inAding, restarts the face timer and marks the screen as showing.
        Constants.inAding = false
        mShowFaceTs = TimeUtil.getCurrentTimeMillis()
        mShowing = true
    }

    override fun onPause() {
        super.onPause()
        LogUtils.e("HomeActivity", "ir onPause")
        mShowing = false
    }

    private fun checkDesktopKeypad() {
        // keypad 1 uses the doorbell and close icons; any other value uses the e and r icons. Safe
        // calls allow for ids missing from the loaded layout.
        if (sys.preference.keypad == 1) {
            findViewById<ImageView>(R.id.ivIce1)?.setImageResource(R.drawable.ic_doorbell)
            findViewById<ImageView>(R.id.ivIce2)?.setImageResource(R.drawable.ic_doorbell)
            findViewById<ImageView>(R.id.ivIce1_qr)?.setImageResource(R.drawable.ic_doorbell)
            findViewById<ImageView>(R.id.ivIcr)?.setImageResource(R.drawable.ic_close)
            findViewById<ImageView>(R.id.ivIcr_qr)?.setImageResource(R.drawable.ic_close)
        } else {
            findViewById<ImageView>(R.id.ivIce1)?.setImageResource(R.drawable.ic_e)
            findViewById<ImageView>(R.id.ivIce2)?.setImageResource(R.drawable.ic_e)
            findViewById<ImageView>(R.id.ivIce1_qr)?.setImageResource(R.drawable.ic_e)
            findViewById<ImageView>(R.id.ivIcr)?.setImageResource(R.drawable.ic_r)
            findViewById<ImageView>(R.id.ivIcr_qr)?.setImageResource(R.drawable.ic_r)
        }
    }
    
    /**
     * 改变标题栏图标大小
     */
    private fun changeTitleBarImgSize() {
        // Each status icon is refreshed before applyIconSize scales it.
        checkNet()
        FontSizeManager.getInstance().applyIconSize(ivNet)
        checkSip(false)
        FontSizeManager.getInstance().applyIconSize(ivSip)
        checkSip2(false)
        FontSizeManager.getInstance().applyIconSize(ivSip2)
    }

    override fun finish() {
        LogUtils.e(LOG_TAG, "finish")
        // finish is ignored while isTop is true; only the portrait handoff paths clear it first.
        if (!isTop) super.finish()
    }

    override fun onFinish() {
        // 有意留空
    }

    override fun onDestroy() {
        super.onDestroy()
        LogUtils.e(LOG_TAG,"onDestroy")
        // If the screen is destroyed while still the top screen, it is registered again through
        // setTopApp.
        if (isTop) {
            setTopApp(this)
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        LogUtils.d(LOG_TAG,"dispatchTouchEvent")
        // A touchscreen drag in orientation 0 saves orientation 1, sends the orientation control
        // message, opens PortHomeActivity and finishes; the event is still dispatched below.
        if (ev.source == InputDevice.SOURCE_TOUCHSCREEN && ev.action == MotionEvent.ACTION_MOVE) {
            LogUtils.d(LOG_TAG,"dispatchTouchEvent2")
            if(sys.lcd.orientation == 0){
                sys.lcd.orientation = 1
                sys.save()
                dmsg().to("/control/sys/orientation",null)
                PortHomeActivity.start(this)
                isTop = false
                finish()
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun setBackground(blur: Boolean) {
        // A custom home background path is used without blur; an empty path falls back to the base
        // background.
        if (TextUtils.isEmpty(sys.HomeBackground.file_path)) {
            super.setBackground(blur)
        } else {
            setBackground(false, sys.HomeBackground.file_path)
        }
    }

    companion object {
        var mContext: Context? = null

        var fresh: Boolean = false

        /**
         * Launch guard set by start() and onCreate; nothing in this class sets it back to false.
         */
        var mOk: Boolean = false

        /**
         * Time of the last mFaceOK reset in onTimer.
         */
        var faceTime = 0L
        private var faceStart = false
        /**
         * While true, finish() is ignored and onDestroy calls setTopApp.
         */
        private var isTop = true


        /**
         * Launches only once while mOk is false. FLAG_ACTIVITY_NEW_TASK lets a non-Activity
         * context start it.
         */
        fun start(context: Context) {
            if (!mOk) {
                mOk = true
                val it = Intent(context, HomeActivity::class.java)
                it.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION
                context.startActivity(it)
            }
        }

        fun backHome(context: Context) {
            // Starts the screen every time, without the mOk guard or extra flags.
            val it = Intent(context, HomeActivity::class.java)
            context.startActivity(it)
        }
    }
}
