/*
 * Shows the intercom call screen and drives one call, whose logic lives in a TalkViewModel
 * subclass picked by the integer type in the launch intent. The companion start functions build
 * that intent with a type code, target extras and new-task/no-animation flags. On creation,
 * initData reads the type, initView sets icons and initVM builds the view model, passes it the
 * extras, starts the call and observes its LiveData. Those observers update the name and time
 * text, loop or stop the ringback, throttle the failure prompt and finish the screen. Hang-up
 * requests, the star key and broadcasts all go back to the view model; the static mContext marks a
 * live instance so some starters can skip a duplicate launch.
 */
package com.ixdavo.panel.talk

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.MediaPlayer
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.ViewModelProvider

import com.ixdavo.misc.Sound
import com.ixdavo.misc.cloud.CloudHelper
import com.ixdavo.panel.BaseLabel
import com.ixdavo.panel.R
import com.ixdavo.panel.UnlockActivity
import com.ixdavo.panel.WakeTask
import com.ixdavo.panel.call.Call2Activity
import com.ixdavo.v700.Constants
import com.ixdavo.v700.FontSizeManager
import com.ixdavo.v700.LogUtils
import com.ixdavo.v700.ThreadUtil
import com.ixdavo.v700.sys
import com.ixdavo.v700.utils
import com.ixdavo.widget.TalkingView

@Suppress("DEPRECATION")
class TalkActivity : BaseLabel() {

    private val TAG = javaClass.simpleName
    /**
     * Replaced in initData by the intent's type extra; a missing extra gives 0, not this initial
     * 2.
     */
    private var type = 2

    lateinit var mTalkViewModel: TalkViewModel
    
    private var mPlayer: MediaPlayer? = null
    /**
     * Wall-clock time of the last failure prompt; starting at 0 lets the first prompt always play.
     */
    private var playCallFailedTime = 0L

    private var sipState = 0

    private var hasNet = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        // Assigned ahead of super.onCreate, so any use of the flag inside the base onCreate
        // already sees true.
        openBroadcast = true
        super.onCreate(savedInstanceState)
        LogUtils.d(LOG_TAG,"aaa onCreate")
        // The theme must be set before setContentView, because views read theme attributes only
        // when they are inflated.
        if (Constants.isTouch) {
            if (sys.preference.font == 1) {
                setTheme(R.style.ActivityThemeS617_Large)
            } else {
                setTheme(R.style.ActivityThemeS617_Normal)
            }
        }

        if (Constants.isLayoutRtl(this))
            setContentView(R.layout.activity_talk_rtl_s617)
        else setContentView(R.layout.activity_talk_s617)

        // Published for the companion starters, which check it to skip opening a second call
        // screen; onDestroy clears it.
        mContext = this

        // The order matters: initVM chooses the view model from the type that initData reads.
        initData()
        initView()
        initVM()
        if (Constants.isTouch) {
            setResIdFromTheme()
        } else {
            FontSizeManager.getInstance().setFontSize(this)
            changeTitleBarImgSize()
        }
    }

    /**
     * These actions reach handleBroadcastReceiver, which closes the call on some of them and
     * passes every intent on to the view model.
     */
    override fun setIntentFilter(instance: IntentFilter?) {
        super.setIntentFilter(instance)
        instance?.addAction("action_tamper_alarm_event")
        instance?.addAction("action_unlock_event")
        instance?.addAction("action_change_language_event")
        instance?.addAction("action_talk_web_stop_event")
    }

    private fun initData() {
        // The default of 0 matches no case in initVM, so the base TalkViewModel is used.
        type = intent.getIntExtra(TYPE_KEY, 0)
    }

    private fun initView() {
        if (Constants.isTouch) {
            if (Constants.style == 0) {
                (findViewById<ImageView>(R.id.ivManagerPro)).setImageResource(
                    R.drawable.ic_manager_pro)
                (findViewById<ImageView>(R.id.ivHand)).setImageResource(
                    R.drawable.hangup_selector)
            } else {
                (findViewById<ImageView>(R.id.ivManagerPro)).setImageResource(
                    R.drawable.ic_manager_pro_s617)
                (findViewById<ImageView>(R.id.ivHand)).setImageResource(
                    R.drawable.hangup_selector_s617)
            }
        } else {
            findViewById<ImageView>(R.id.ivCallPerson)?.setImageResource(R.drawable.ic_call_person)
            findViewById<TextView>(R.id.ok)?.visibility = View.GONE
        }
    }

    private fun initVM() {
        // Maps the launch type to a view model class, e.g. type 7 from startTalkActivityBySip
        // gives TalkSipViewModel; ViewModelProvider keeps the instance scoped to this activity.
        mTalkViewModel =
            ViewModelProvider(this).get(
                when (type) {
                    2 ->
                        TalkRoomViewModel::class.java

                    4 ->
                        TalkCallInViewModel::class.java

                    3 ->
                        TalkCenterViewModel::class.java

                    6 ->
                        TalkIpViewModel::class.java

                    7 ->
                        TalkSipViewModel::class.java

                    else ->
                        TalkViewModel::class.java
                }
            )

        // 通过intent为viewModel赋值
        val roomNo = intent?.getStringExtra(ROOM_NO_KEY) ?: ""
        val sip = intent?.getStringExtra(SIP_KEY) ?: ""
        val ip = intent?.getStringExtra(IP_KEY) ?: ""
        val name = intent?.getStringExtra(NAME_KEY) ?: ""
        val callNo = intent?.getStringExtra(HOST_KEY) ?: ""
        // Missing extras arrive as empty strings, so init never receives null.
        mTalkViewModel?.init(
            roomNo, sip,
            ip, name,
            callNo
        )
        // Starts the call only after init, so the view model already holds its targets.
        mTalkViewModel?.startTalk() // 开始呼叫流程

        mTalkViewModel.showNameValue.observe(this) {
            findViewById<ImageView>(R.id.ivCallPerson)?.visibility = View.VISIBLE
            Log.e("uiuiui", "text = $it")
            findViewById<TextView>(R.id.txtTalkInfo).text = it
        }

        mTalkViewModel.showTimeValue.observe(this) {
            findViewById<TextView>(R.id.txtTime).text = it
        }

        // Closing is left to the view model: back() only asks it to end the call, and the screen
        // finishes once this value turns true.
        mTalkViewModel.finishValue.observe(this) {
            if (it) finish()
        }

        mTalkViewModel.ringingValue.observe(this) {
            if (it) playRingSound() else stopRingSound()
        }

        // Both the failure and the no-answer signals share the 2-second throttle in
        // playCallFailedSound, so they cannot stack two prompts.
        mTalkViewModel.callFailedValue.observe(this) {
            if (it) playCallFailedSound()
        }
        mTalkViewModel.callNoAnswerValue.observe(this) {
            if (it) playCallFailedSound()
        }
    }

    override fun onStart() {
        super.onStart()
        LogUtils.d(LOG_TAG,"aaa onStart")
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        LogUtils.d(LOG_TAG,"aaa onNewIntent")
    }

    /**
     * Runs on each tick from the base class; it keeps the device awake and refreshes the time text
     * while a call is shown.
     */
    override fun onTimer() {
        WakeTask.acquire()
        showTimeText()
    }

    override fun onKey(key: String?) {
        super.onKey(key)
        WakeTask.acquire()
        // The star key hangs up the same way as the on-screen button.
        if (key == "*") {
        	LogUtils.d(LOG_TAG,"aaa onKey  : *")
            back()
        }
    }

    fun hangupClick(view: View?) {
        LogUtils.d(LOG_TAG,"aaa hangupClick back")        
        back()
    }

    fun back() {
        mTalkViewModel.back()
    }

    private fun playRingSound() {
    	LogUtils.d(LOG_TAG,"aaa playRingSound  ")
        // The null check makes repeated true values from ringingValue start only one looping
        // ringback and one animation.
        if (mPlayer == null) {
            findViewById<TalkingView>(R.id.tvTalking)?.start()
            mPlayer = Sound.play(Sound.ringback, true, Sound.VOLUME_TYPE_PROMPT, "calling")
        }
    }

    private fun stopRingSound() {
    	LogUtils.d(LOG_TAG,"aaa stopRingSound0  ")
        // Sound.stop runs on the pool thread, not the caller's. mPlayer is cleared here before
        // the task runs, so a later playRingSound can start a new player at once.
        mPlayer?.let { player ->
            findViewById<TalkingView>(R.id.tvTalking)?.stop()
            mPlayer = null
            ThreadUtil.mFixedThreadPool.execute {
                LogUtils.d(LOG_TAG,"aaa stopRingSound2")
                Sound.stop(player)
                LogUtils.d(LOG_TAG,"aaa stopRingSound3")
            }
        }
        LogUtils.d(LOG_TAG,"aaa stopRingSound1  ")
    }

    private fun playCallFailedSound() {
    	LogUtils.d(LOG_TAG,"aaa playCallFailedSound  ")
        // Plays at most once per 2000 ms: a failure at t=10000 plays and sets the stamp, a
        // no-answer at t=11500 gives 1500, is not above 2000 and is skipped.
        if ((System.currentTimeMillis() - playCallFailedTime) > 2000) {
            Sound.play(
                Sound.OrderCallFailed, Sound.VOLUME_TYPE_PROMPT,
                "call_no_answer"
            )
            playCallFailedTime = System.currentTimeMillis()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        LogUtils.d(LOG_TAG,"aaa onDestroy  ")
        // Stops any looping ringback so it does not outlive the screen.
        stopRingSound()
        // Clearing it lets the IP, center and call-in starters open a new call screen.
        mContext = null
    }

    override fun handleBroadcastReceiver(intent: Intent?) {
        super.handleBroadcastReceiver(intent)
        when (intent?.action) {
            "action_tamper_alarm_event" -> {
                back()
            }
            "action_change_language_event" -> {
                back()
            }
            "action_talk_web_stop_event" -> {
                back()
            }
            "action_set_preference" -> {
                if(Constants.isTouch) {
                    changeTheme()
                    setResIdFromTheme()
                }else{
                    FontSizeManager.getInstance().setFontSize(this)
                    changeTitleBarImgSize()
                }
            }
        }
        // Runs for every action, after the local handling above.
        mTalkViewModel.handleBroadcastReceiver(intent)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        LogUtils.d(LOG_TAG, "onKeyDown:$keyCode")
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Returning false without calling super skips the framework's back handling, so the
            // back key does not close the call screen; hanging up goes through back().
            return false
        }
        return super.onKeyDown(keyCode, event)
    }

    private fun changeTheme() {
        if (sys.preference.font == 1) {
            // setTheme on a running activity changes only later attribute lookups, which is why
            // setResIdFromTheme is called right after this.
            setTheme(R.style.ActivityThemeS617_Large)
        } else {
            setTheme(R.style.ActivityThemeS617_Normal)
        }
    }

    private fun setResIdFromTheme() {
        // Text sizes come from the current theme's attributes, so they follow the large or normal
        // font preference.
        findViewById<TextView>(R.id.txtTalkInfo).textSize =
            utils.getDimensionFromTheme(
                this,
                R.attr.call_name_size
            )
        findViewById<TextView>(R.id.txtTime).textSize =
            utils.getDimensionFromTheme(
                this,
                R.attr.call_info_size
            )
    }

    private fun changeTitleBarImgSize() {
        // Each check call comes before the size call for the same title-bar icon.
        checkNet()
        FontSizeManager.getInstance().applyIconSize(ivNet)
        checkSip(false)
        FontSizeManager.getInstance().applyIconSize(ivSip)
        checkSip2(false)
        FontSizeManager.getInstance().applyIconSize(ivSip2)
    }

    companion object{

        var mContext : Context? = null
        val TYPE_KEY = "type"
        val NAME_KEY = "name_key"
        val ROOM_NO_KEY = "room_no_key"
        val SIP_KEY = "sip_key"
        /**
         * Holds the same key string as SIP_KEY.
         */
        val IP_KEY = "sip_key"
        val HOST_KEY = "host_key"
        
        fun startTalkActivityByRoomNo(
            context: Context,
            roomNo: String,
            name: String = ""
        ) {
            val intent =
                Intent(context, TalkActivity::class.java)
            // Type 2 selects TalkRoomViewModel; this starter and startTalkActivityBySip do not
            // check mContext for a running call screen.
            intent.putExtra(TYPE_KEY, 2)
            intent.putExtra(ROOM_NO_KEY, roomNo)
            intent.putExtra(NAME_KEY, name)
            intent.flags = 
            			Intent.FLAG_ACTIVITY_NEW_TASK or
            			Intent.FLAG_ACTIVITY_NO_ANIMATION
            context.startActivity(intent)
        }

        fun startTalkActivityBySip(
            context: Context,
            sip: String,
            name: String = "",
            autocomplete: Boolean = false
        ) {
            // Builds the SIP target only when autocomplete is set. With cloud or CMS enabled and
            // SIP2 state 1, it uses the SIP2 proxy without its first four characters, so
            // "sip:host" becomes "sip:1001@host" for sip "1001". With cloud and CMS disabled and
            // SIP state 1, it uses the SIP proxy the same way if SIP is enabled, else the talk
            // server. Otherwise the argument is passed on unchanged.
            val str =
                when {
                    autocomplete && CloudHelper.isCloudOrCMSEnable() && Constants.getSip2State() == 1 -> {
                        "sip:" + sip + "@" + sys.sip2.proxy!!.substring(4)
                    }
                    autocomplete && !CloudHelper.isCloudOrCMSEnable() && Constants.getSipState() == 1 -> {
                        if (sys.sip.enable != 0) "sip:" + sip + "@" + sys.sip.proxy!!.substring(
                            4
                        )
                        else "sip:" + sip + "@" + sys.talk.server
                    }
                    else -> {
                        sip
                    }
                }
            val intent =
                Intent(context, TalkActivity::class.java)
            intent.putExtra(TYPE_KEY, 7)
            intent.putExtra(SIP_KEY, str)
            intent.putExtra(NAME_KEY, name)
            intent.flags = 
            			Intent.FLAG_ACTIVITY_NEW_TASK or
            			Intent.FLAG_ACTIVITY_NO_ANIMATION
            
            context.startActivity(intent)
        }

        fun startTalkActivityByIP(
            context: Context,
            ip: String,
            name: String = ""
        ) {
            LogUtils.d("TalkActivity","aaa startTalkActivityByIP1")
            // Returns when a call screen is already alive, so the running call is not replaced.
            if (mContext is TalkActivity) return
            LogUtils.d("TalkActivity","aaa startTalkActivityByIP2")
            val intent =
                Intent(context, TalkActivity::class.java)
            intent.putExtra(TYPE_KEY, 6)
            intent.putExtra(IP_KEY, ip)
            intent.putExtra(NAME_KEY, name)
            intent.flags = 
            			Intent.FLAG_ACTIVITY_NEW_TASK or
            			Intent.FLAG_ACTIVITY_NO_ANIMATION
            
            context.startActivity(intent)
        }

        fun startTalkActivityByCenter(
            context: Context
        ) {
        	LogUtils.d("TalkActivity","aaa startTalkActivityByCenter1")
            if (mContext is TalkActivity) return
            LogUtils.d("TalkActivity","aaa startTalkActivityByCenter2")
            val intent =
                Intent(context, TalkActivity::class.java)
            intent.putExtra(TYPE_KEY, 3)
            intent.flags = 
            			Intent.FLAG_ACTIVITY_NEW_TASK or
            			Intent.FLAG_ACTIVITY_NO_ANIMATION
            
            context.startActivity(intent)
        }

        fun startTalkActivityByCallIn(
            context: Context,
            host: String,
            ip: String,
            name: String = ""
        ){
            LogUtils.d("TalkActivity","aaa startTalkActivityByCallIn1")
        	// Runs before the guard, so the unlock and Call2 screens close even when a call screen
        	// already exists and no new one starts.
        	closeUnlockAndCall()
            if (mContext is TalkActivity) return
            LogUtils.d("TalkActivity","aaa startTalkActivityByCallIn2")
            val mIntent =
                Intent(context, TalkActivity::class.java)
            mIntent.putExtra(TYPE_KEY, 4)
            mIntent.putExtra(HOST_KEY, host)
            mIntent.putExtra(IP_KEY, ip)
            mIntent.putExtra(NAME_KEY, name)
            mIntent.flags = 
            			Intent.FLAG_ACTIVITY_NEW_TASK or
            			Intent.FLAG_ACTIVITY_NO_ANIMATION
            context.startActivity(mIntent)
            // Reset only when a new call screen was launched; the early return above leaves it
            // unchanged.
            Constants.inAding = false
        }
        
        private fun closeUnlockAndCall(){
        	// Uses each screen's static mContext, and the type checks skip a null or stale
        	// context.
        	UnlockActivity.mContext.let {
        		if(it is UnlockActivity){
        			it.close();
        		}
        	}
        	Call2Activity.mContext.let {
        		if(it is Call2Activity){
        			if(!it.isFinishing){
        				it.finish();
        			}
        		}
        	}
        }
    }

}
