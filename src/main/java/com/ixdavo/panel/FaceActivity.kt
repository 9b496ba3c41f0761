/*
 * Runs a face capture screen in one of two modes, chosen by the shared model field. In mode 0 it
 * sends the on-screen canvas rectangle and the record's id and uid as XML messages. In mode 1 it
 * starts capture and returns a received URL to the caller as the activity result. onCreate builds
 * faceData and starts capture; broadcasts then feed the mEvent handler, and onTimer retries
 * capture, stores finished registrations and closes the screen after 30 idle seconds. Companion
 * state outlives each instance and is reset in onStop, and on 907D models a translucent overlay
 * window tracks the canvas.
 */
package com.ixdavo.panel

import android.annotation.SuppressLint
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.PixelFormat
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.ixdavo.misc.FaceData
import com.ixdavo.misc.Sound
import com.ixdavo.misc.SysFace
import com.ixdavo.misc.SysSpecial
import com.ixdavo.misc.SysTalk
import com.ixdavo.port.PortHomeActivity
import com.ixdavo.v700.Constants
import com.ixdavo.v700.LogUtils
import com.ixdavo.v700.Model
import com.ixdavo.v700.dmsg
import com.ixdavo.v700.dxml
import com.ixdavo.v700.sys
import com.ixdavo.widget.isFastClick
import kotlin.math.abs

class FaceActivity : BaseLabel() {
    private var mReceiver: BroadcastReceiver? = null
    private var mUrl: String? = null
    private var mCaptureSuccess = false // face capture success, waiting for result
    private var mStoppedModel = 0 // mode in use when the screen was stopped
    /**
     * Both values are -1, which is MATCH_PARENT, so the overlay window covers the whole screen.
     */
    private val faceRoundParams = WindowManager.LayoutParams(-1, -1)
    private var faceRoundView: FaceRoundView? = null
    /**
     * Holds the wallpaper path last given to the overlay, so refreshFaceRoundWallpaper can skip a
     * reload when the path is unchanged.
     */
    private var faceRoundWallpaperLoaded: String? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        openBroadcast = true
        // faceStart is companion state, so a value left over from an earlier instance is cleared
        // here and is not mistaken for a capture that is already running.
        faceStart = false
        super.onCreate(savedInstanceState)
        setTheme(R.style.ActivityThemeS617)
        setContentView(R.layout.face_activity_s617)
        if (Model.is907D()) {
            initFaceRoundView()
        }
        adjustFaceCanvasLayout()
        // In mode 0 the id packs building, unit and apartment: apartment 101, unit 2, building 3
        // give 101 + 20000 + 3000000 = 3020101. Mode 1 uses the apartment alone, and any other
        // mode keeps the previous value, which onStop resets to 0.
        mRegisterId = if (sys.panel.mode == 0) apartment + (sys.talk.unit * 10000) + (sys.talk.building * 1000000) else if (sys.panel.mode == 1) apartment else mRegisterId
        faceData = FaceData(mRegisterId, name, SysFace.getIndex(mRegisterId))
        // This runs before layout, so the canvas may still measure 0 and fail the size check;
        // onTimer then retries while faceStart is false.
        starFace()
        initData()
        initBroadcastReceiver()
    }


    private fun adjustFaceCanvasLayout() {
        if (SysSpecial.face.fullscreen == 1) {
            val imageView = findViewById<ImageView>(R.id.face_canvas)
            val layoutParams = imageView.layoutParams as ConstraintLayout.LayoutParams
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
            layoutParams.topMargin = dpToPx(125)
            imageView.layoutParams = layoutParams
            val tvInfo = findViewById<TextView>(R.id.tvInfo)
            tvInfo.visibility = View.GONE
        }
    }

    /**
     * Rounds to the nearest pixel: 125 dp at density 1.5 gives 187.5 + 0.5 = 188.
     */
    private fun dpToPx(dp: Int): Int {
        val scale = resources.displayMetrics.density
        return (dp * scale + 0.5f).toInt()
    }

    override fun setIntentFilter(intentFilter: IntentFilter?) {
        super.setIntentFilter(intentFilter)
        intentFilter?.addAction("action_ui_home_event")
    }

    override fun handleBroadcastReceiver(intent: Intent?) {
        super.handleBroadcastReceiver(intent)
        if (intent?.action == "action_ui_home_event") {
            PortHomeActivity.backHome(this)
        }
    }

    private fun initData() {
        mCaptureOK = false
    }

    /**
     * This receiver is separate from the base class filter, listens only for face results, and is
     * unregistered in onDestroy.
     */
    private fun initBroadcastReceiver() {
        mReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val action = intent.action
                if (action == "action_face_result_message") {
                    val msg = intent.getStringExtra("action_key_message")
                    if (msg != null) showMessage(msg)
                } else if (action == "action_face_result_url") {
                    val str = intent.getStringExtra("action_key_url")
                    if(str != null) showUrl(str)
                }
            }
        }
        val filter = IntentFilter()
        filter.addAction("action_face_result_message")
        filter.addAction("action_face_result_url")
        registerReceiver(mReceiver, filter)
    }

    private fun showUrl(url: String) {
        LogUtils.d(LOG_TAG, "mCaptureOK1 =" + mCaptureOK + "mUrl = " + mUrl)
        // A URL is kept only while mCaptureOK is true and no error text is showing. Otherwise
        // mCaptureOK is cleared and the URL is dropped. The 500 ms delay lets message 4 check the
        // error view again, so an error that arrives in that window still cancels the result.
        if (mCaptureOK && findViewById<TextView>(R.id.txtMessage).visibility != View.VISIBLE) {
            mUrl = url
            mEvent.sendEmptyMessageDelayed(4, 500)
        }else{
            mCaptureOK = false;
        }
        LogUtils.d(LOG_TAG, "mCaptureOK2 =" + mCaptureOK + "mUrl = " + mUrl)
    }


    private fun showMessage(msg: String) {
        // The failure sound plays only when capture has not been flagged OK; the text always shows
        // and is hidden 3 seconds later by message 3.
        if (!mCaptureOK) Sound.play(Sound.OrderCardFailed, Sound.VOLUME_TYPE_PROMPT, "unlock_failed")
        findViewById<TextView>(R.id.txtMessage).text = msg
        findViewById<TextView>(R.id.txtMessage).visibility = View.VISIBLE
        mEvent.sendEmptyMessageDelayed(3, 3000)
    }

    private val mEvent = @SuppressLint("HandlerLeak") object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when (msg.what) {
                // Messages 1 and 2 are accepted but do nothing.
                1, 2 -> {}
                3 -> {
                    findViewById<TextView>(R.id.txtMessage).visibility = View.GONE
                }
                4 -> {
                    LogUtils.d(LOG_TAG, "what = 4 mCaptureOK= $mCaptureOK" + "mUrl = $mUrl")
                    // The result is returned only in mode 1 with no error showing. stopFace(true)
                    // leaves faceStart and mCaptureSuccess true, so onTimer does not restart
                    // capture and later stopFace calls skip Constants.stopFace.
                    if(model == 1 && findViewById<TextView>(R.id.txtMessage).visibility != View.VISIBLE) {
                        LogUtils.d(LOG_TAG, "what = 4 mCaptureOK2= $mCaptureOK" + "mUrl = $mUrl")
                        Sound.play(Sound.modify_success, false, Sound.VOLUME_TYPE_PROMPT, null)
                        stopFace(true)
                        val handler = Handler()
                        // After 100 ms the mode is checked again, because onStop may have reset
                        // model to 0 in between; in that case the pending result is abandoned.
                        handler.postDelayed({
                            LogUtils.d(LOG_TAG, "what = 5 mCaptureOK= $mCaptureOK" + "mUrl = $mUrl")
                            if(model == 1) {
                                val intent = Intent()
                                // KEY_URL carries the captured URL back to the activity that
                                // called startRegister.
                                intent!!.putExtra(KEY_URL, mUrl)
                                setResult(Activity.RESULT_OK,intent)
                                isFastClick()
                                finish()
                            }else {
                                mCaptureOK = false
                            }
                        }, 100)
                    }else{
                        mCaptureOK = false
                    }
                }
                else -> {}
            }
        }
    }

    override fun onTimer() {
        // The base timer runs only in mode 0, and the whole tick does nothing while the screen is
        // off.
        if(model == 0) super.onTimer()
        if (!WakeTask.isScreenOn()) return
        if(!faceStart){
            starFace()
        }
        // mFaceOk and mRegisterOK are public companion flags. When one is set, this tick finishes
        // the screen or stores faceData with a success sound, then clears the flag.
        if (mFaceOk) {
            finish()
            mFaceOk = false
        }
        if (mRegisterOK != 0) {
            SysFace.insert(faceData)
            mRegisterOK = 0
            Sound.play(Sound.modify_success, false, Sound.VOLUME_TYPE_PROMPT, null)
            // The return skips the idle check for this tick, so the registration sound is not cut
            // short by finish.
            return
        }
        if (!WakeTask.isScreenOn()) return
        // starFace stamps mIrTs, so the screen closes 30000 ms after the last start attempt. abs
        // keeps a clock moved backwards from producing a negative gap.
        if (abs(System.currentTimeMillis() - mIrTs) > 30000) {
            finish()
        }else{
            WakeTask.acquire()
        }
    }

    /**
     * The overlay is always hidden. The capture is stopped only once: with the default argument
     * faceStart becomes false so onTimer can start again, and with true both flags stay set.
     */
    private fun stopFace(finish:Boolean=false) {
        showFaceBg(false)
        if (faceStart && !mCaptureSuccess) {
            Constants.stopFace()
            faceStart = finish
            mCaptureSuccess = finish
        }
    }

    private fun starFace() {
        // The idle clock is refreshed on every attempt, even when the canvas is too small to
        // start.
        irFresh()
        val w: Int = findViewById<ImageView>(R.id.face_canvas).right-findViewById<ImageView>(R.id.face_canvas).left
        val h: Int = findViewById<ImageView>(R.id.face_canvas).bottom-findViewById<ImageView>(R.id.face_canvas).top
        Log.e("face__", "starFace , left = "+findViewById<ImageView>(R.id.face_canvas).left+
                " right = "+findViewById<ImageView>(R.id.face_canvas).right+" top = "+findViewById<ImageView>(R.id.face_canvas).top+" bottom = "+findViewById<ImageView>(R.id.face_canvas).bottom+
                " w = "+w+" h = "+h)
        // Sizes of 16 pixels or less mean the canvas is not laid out yet; faceStart stays false
        // and no message is sent.
        if (w > 16 && h > 16) {
            faceStart = true
            val loc = IntArray(2)
            findViewById<ImageView>(R.id.face_canvas).getLocationOnScreen(loc)
            val xml = dmsg()
            val params = dxml()
            // The canvas position is taken in screen coordinates, because the receiver of
            // /face/osd places its drawing relative to the screen.
            params.setInt("/params/x", loc[0])
            params.setInt("/params/y", loc[1])
            params.setInt("/params/w", w)
            params.setInt("/params/h", h)
            xml.to("/face/osd", params.toString())
            showFaceBg(true)
            when (model) {
                0 -> {
                    // The same params object is reused, so the register message carries x, y, w
                    // and h as well as id and uid.
                    params.setInt("/params/id", faceData!!.id)
                    params.setInt("/params/uid", faceData!!.uid)
                    xml.to("/face/register", params.toString())
                }
                1 -> {
                    Constants.startFace(1)
                }
                else -> {}
            }
        }
    }

    fun backClick(v: View) {
        finish()
    }

    override fun onStop() {
        super.onStop()
        stopFace()
        mFaceOk = false
        mRegisterId = 0
        mStoppedModel = model
        model = 0
        mCaptureOK = false
    }

    override fun onRestart() {
        super.onRestart()
        model = mStoppedModel
    }

    /**
     * This state is shared by every instance and by static callers, so it must be reset between
     * uses; onStop does this.
     */
    companion object {
        val REQUEST_CODE = 1004
        private lateinit var faceData: FaceData
        private var faceStart : Boolean = false
        var model = 0
        private var mRegisterId = 0
        var mRegisterOK = 0
        var mFaceOk = false
        var KEY_URL = "url"
        var name: String = ""
        var apartment: Int = 0
        /**
         * Sets mode 1 before launch; the caller gets RESULT_OK in onActivityResult under
         * REQUEST_CODE, with the URL in KEY_URL.
         */
        fun startRegister(activity: Activity, room: String, uid: Int) {
            model = 1;
            mRoom = room
            mUid = uid
            var intent = Intent(activity, FaceActivity::class.java)
            intent!!.putExtra(KEY_URL, "")
            activity.startActivityForResult(intent, REQUEST_CODE)
        }

        var mRoom: String = ""
        var mUid: Int = -1
        private const val mIrTimeout = 15
        private var mIrKeyTs = 0L
        private var mIrTs = 0L
        private var mShowTs = 0L
        var mCaptureOK = false
        fun irFresh() {
            mIrTs = System.currentTimeMillis()
        }

        fun show(mode: Int) {
            // mShowTs is stamped before the other checks, so a rejected call still blocks further
            // calls for one second.
            if (abs(System.currentTimeMillis() - mShowTs) > 1000) {
                mShowTs = System.currentTimeMillis()
                if (SysTalk.mContext == null || SysSpecial.face.enable == 0) return
                // A launch also needs 15 s since the last irTimeout(1) stamp, which is set just
                // below, so two launches are always at least 15 s apart.
                if (!irTimeout()) return
                irTimeout(1)
                WakeTask.acquire()
                model = mode
                SysTalk.mContext!!.startActivity(
                    Intent(SysTalk.mContext, FaceActivity::class.java).setFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION
                    )
                )
            }
        }

        /**
         * True once 15000 ms have passed since mIrKeyTs. The Int overload stamps the current time.
         */
        fun irTimeout() = abs(System.currentTimeMillis() - mIrKeyTs) >= 15000
        fun irTimeout(v: Int) {
            mIrKeyTs = System.currentTimeMillis()
        }
    }

    private fun wallpaperPath(): String {
        val path = sys.background.file_path
        // Returns an empty string when no wallpaper is set, which refreshFaceRoundWallpaper treats
        // as "use the built-in drawable".
        return if (!TextUtils.isEmpty(path)) path else ""
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun initFaceRoundView() {
        if (!Model.is907D()) return

        // From Android O on, overlay windows must use TYPE_APPLICATION_OVERLAY; older releases use
        // TYPE_PHONE.
        val windowType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY // Android 8.0 and above
        } else {
            WindowManager.LayoutParams.TYPE_PHONE // Android 7.1 and below
        }

        faceRoundParams.apply {
            type  = windowType
            // FLAG_NOT_TOUCHABLE lets touches pass through the overlay to the activity underneath.
            flags = (WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            format = PixelFormat.TRANSLUCENT
        }

        if (null == faceRoundView) {
            faceRoundView = FaceRoundView(this, null)
            // The current path is recorded as loaded when the view is created, so the first
            // refresh does nothing unless the wallpaper has changed since then.
            faceRoundWallpaperLoaded = wallpaperPath()
        }
        // The view is added only when it has no parent, so repeated calls from showFaceBgInternal
        // never attach it twice.
        if (faceRoundView?.parent == null) {
            faceRoundView?.let { windowManager.addView(it, faceRoundParams) }
        }
        faceRoundView?.visibility = View.GONE
    }

    /** Bật/tắt hole bán trong suốt ở vùng face_canvas. */
    private fun showFaceBg(isShow: Boolean) {
        if (!Model.is907D()) return
        if (isShow) {
            val fc = findViewById<ImageView>(R.id.face_canvas)
            // Đảm bảo face_canvas đã render xong để tính toán tọa độ chính xác
            if (fc.height == 0) {
                // post delays the call until after layout, when the height and screen position are
                // known.
                fc.post { showFaceBgInternal(true) }
            } else {
                showFaceBgInternal(true)
            }
        } else {
            showFaceBgInternal(false)
        }
    }

    private fun showFaceBgInternal(isShow: Boolean) {
        if (!Model.is907D()) return
        try {
            if (isShow) {
                initFaceRoundView()
                val loc = IntArray(2)
                findViewById<ImageView>(R.id.face_canvas).getLocationOnScreen(loc)
                // The overlay hole spans the canvas vertically on screen: a canvas at y 200 with
                // height 600 gives top 200 and bottom 800.
                val top = loc[1].toFloat()
                val bottom = top + findViewById<ImageView>(R.id.face_canvas).height
                faceRoundView?.setDimensions(top, bottom)
                refreshFaceRoundWallpaper()
                faceRoundView?.visibility = View.VISIBLE
            } else {
                faceRoundView?.visibility = View.GONE
            }
        } catch (e: Exception) {
            // Errors while showing or hiding the overlay are logged and not rethrown, so capture
            // goes on without it.
            Log.i(LOG_TAG, "showFaceBgInternal error : $e")
        }
    }

    /** Đọc lại background mới mỗi lần mở FaceActivity. */
    private fun refreshFaceRoundWallpaper() {
        val view = faceRoundView ?: return
        val path = wallpaperPath()
        if (path == faceRoundWallpaperLoaded) return
        faceRoundWallpaperLoaded = path
        // An empty path falls back to the built-in background drawable; otherwise the file path is
        // loaded.
        if (TextUtils.isEmpty(path)) view.setBackground(R.drawable.bg_light_new_home3)
        else view.setBackground(path)
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(mReceiver)
        if (faceRoundView != null) {
            // removeView throws for a view that is not attached, so it is called only when
            // attached, and the reference is cleared so a later instance builds a new overlay.
            if (faceRoundView!!.isAttachedToWindow) windowManager.removeView(faceRoundView)
            faceRoundView = null
        }
    }
}
