/*
 * Runs the face or QR-code screen from companion state shared with the rest of the app: start(),
 * show() or startRegister() set mMode before the activity starts. Once the canvas view has a size,
 * startFace sends its on-screen rectangle to the face engine over dmsg and starts the engine in
 * that mode; onStop stops it again. Results arrive as broadcasts, and onTimer checks mFaceTs each
 * second. onDestroy clears the shared state only when this instance is the one recorded in
 * mContext.
 */
package com.ixdavo.panel

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.ixdavo.misc.PwdAccess
import com.ixdavo.misc.Sound
import com.ixdavo.misc.SysSpecial
import com.ixdavo.misc.SysTalk
import com.ixdavo.misc.SysUnlockLog
import com.ixdavo.v700.Constants
import com.ixdavo.v700.DateUtils
import com.ixdavo.v700.LogUtils
import com.ixdavo.v700.dmsg
import com.ixdavo.v700.dxml
import kotlin.math.abs

/**
 * Keypad face screen. Mode 0 recognises faces, 2 reads QR codes (the result comes from
 * AccessHelper as an unlock result; a match that fails counts from mFaceTs and is reported after
 * 5 s) and 1 captures a face for a user and returns its picture under KEY_URL. "*" closes it.
 */
class FaceLabel : BaseLabel() {
    private val handler = Handler(Looper.getMainLooper())
    private var faceStart = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate, which registers the broadcast receiver only when this flag is
        // already true.
        openBroadcast = true
        super.onCreate(savedInstanceState)
        setContentView(R.layout.face_activity_s617)
        mContext = this
        mCaptureOK = false
        // Clears a failure time left from an earlier screen, so it is not reported here.
        mFaceTs = 0
    }

    override fun onStart() {
        super.onStart()
        // The canvas may have no size yet at this point; startFace then returns, and onTimer
        // retries each second.
        startFace()
    }

    override fun setIntentFilter(intentFilter: IntentFilter?) {
        super.setIntentFilter(intentFilter)
        intentFilter?.addAction(Constants.BROADCAST.ACTION_FACE_RESULT_MESSAGE)
        intentFilter?.addAction(Constants.BROADCAST.ACTION_FACE_RESULT_URL)
    }

    override fun handleBroadcastReceiver(intent: Intent?) {
        super.handleBroadcastReceiver(intent)
        when (intent?.action) {
            Constants.BROADCAST.ACTION_FACE_RESULT_MESSAGE -> {
                val msg = intent.getStringExtra(Constants.ACTION_KEY.ACTION_KEY_MESSAGE) ?: return
                // While no capture has succeeded, every message also plays the failure prompt; the
                // text hides 3 s later.
                if (!mCaptureOK) Sound.play(Sound.OrderCardFailed, Sound.VOLUME_TYPE_PROMPT, "unlock_failed")
                val tv = findViewById<TextView>(R.id.txtMessage)
                tv.text = msg
                tv.visibility = View.VISIBLE
                handler.postDelayed({ tv.visibility = View.GONE }, 3000)
            }
            Constants.BROADCAST.ACTION_FACE_RESULT_URL -> {
                val url = intent.getStringExtra(Constants.ACTION_KEY.ACTION_KEY_URL) ?: return
                // Outside capture mode, or before mCaptureOK is set, the URL is ignored and the
                // screen stays open.
                if (mMode == 1 && mCaptureOK) {
                    Sound.play(Sound.modify_success, false, Sound.VOLUME_TYPE_PROMPT, null)
                    setResult(Activity.RESULT_OK, Intent().putExtra(KEY_URL, url))
                    finish()
                }
            }
        }
    }

    override fun onKey(key: String?) {
        super.onKey(key)
        WakeTask.acquire()
        if (key == "*") finish()
    }

    override fun onTimer() {
        super.onTimer()
        if (!faceStart) startFace()
        // A failed match is reported once, 5 s after it was first seen.
        if (mMode != 1 && mFaceTs != 0L && abs(System.currentTimeMillis() - mFaceTs) > 5000L) {
            // Cleared first so the failure is reported once. With a failure at t = 0 and 1 s
            // ticks, the report comes at the first tick after 5 s. Because of abs, it also fires
            // when the clock was set back by more than 5 s.
            mFaceTs = 0
            UnlockActivity.startUnlockResult(this, false)
            SysUnlockLog.addUnlockLog(
                SysUnlockLog.UnlockLog(
                    "", "", -1,
                    if (mMode == 2) SysUnlockLog.UNLOCK_TYPE_QR else SysUnlockLog.UNLOCK_TYPE_FACE,
                    "", -1, PwdAccess.rebuildRelaysVal("1,0,0"), DateUtils.getTimeInMillisWithDST()
                )
            )
        }
    }

    /** Sends the preview rectangle to the face engine and starts it, once the canvas is laid out. */
    private fun startFace() {
        val canvas = findViewById<ImageView>(R.id.face_canvas)
        val w = canvas.width
        val h = canvas.height
        // A canvas of 16 px or less counts as not laid out: faceStart stays false, so the next
        // tick tries again.
        if (w <= 16 || h <= 16) return
        faceStart = true
        val loc = IntArray(2)
        canvas.getLocationOnScreen(loc)
        val params = dxml()
        params.setInt("/params/x", loc[0])
        params.setInt("/params/y", loc[1])
        params.setInt("/params/w", w)
        params.setInt("/params/h", h)
        dmsg().to("/face/osd", params.toString())
        Constants.startFace(mMode)
    }

    fun backClick(v: View) {
        finish()
    }

    override fun onStop() {
        super.onStop()
        if (faceStart) {
            // The QR mode stops as mode 2 and both face modes as 0. Resetting faceStart lets the
            // next onStart start the engine again.
            Constants.stopFace(true, if (mMode == 2) 2 else 0)
            faceStart = false
        }
    }

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        // Only the instance recorded in mContext resets the shared state, so a newer screen opened
        // before this one is destroyed keeps its mode.
        if (mContext === this) {
            mContext = null
            mMode = 0
            mCaptureOK = false
        }
        super.onDestroy()
    }

    companion object {
        const val REQUEST_CODE = 1005
        const val KEY_URL = "url"

        /** When a face or QR code failed to match (0: none pending). */
        var mFaceTs = 0L
        /** 0 recognition, 1 capture for a user, 2 QR code. */
        var mMode = 0
        var mFaceOK = 0
        var mContext: Context? = null
        var mCaptureOK = false

        fun start(context: Context, mode: Int) {
            mMode = mode
            val it = Intent(context, FaceLabel::class.java)
            it.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION
            context.startActivity(it)
        }

        /** A face was seen while the screen was dark: light it and open recognition. */
        fun show(mode: Int) {
            WakeTask.acquire()
            val context = SysTalk.mContext ?: return
            // WakeTask.acquire runs first, so it runs even when a face screen is open or face
            // access is off and nothing starts.
            if (mContext != null || SysSpecial.face.enable == 0) return
            start(context, mode)
        }

        fun logger(id: Int, uid: Int, data: Int, black: Int, type: Int, url: String) {
            LogUtils.d("FaceLabel", "face id=$id uid=$uid data=$data black=$black type=$type url=$url")
        }

        fun startRegister(activity: Activity, room: String, uid: Int) {
            // Capture mode with the success flag cleared; the picture arrives in the caller's
            // onActivityResult for REQUEST_CODE.
            mMode = 1
            mCaptureOK = false
            val it = Intent(activity, FaceLabel::class.java)
            it.putExtra(KEY_URL, "")
            activity.startActivityForResult(it, REQUEST_CODE)
        }
    }
}
