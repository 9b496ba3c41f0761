/*
 * Collects keypad input into a call target and starts a talk session. onKey feeds characters to
 * setAutoCall, which appends them to inputTxt (and, in unit mode, to mBuild, mUnit and mRoom)
 * under length caps that depend on sys.call_mode and sys.panel.mode; appending arms an idle
 * countdown that onTimer checks. call() sends the input to sipCall, contactCall or processCallID.
 * Each of these starts TalkActivity and finishes this screen on success, or plays a prompt and
 * keeps the screen on failure. The companion mContext marks a live instance so that only one is
 * launched, and broadcasts for address or device events reset the input through showCall.
 */
package com.ixdavo.panel.call

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.ixdavo.base.utils.LogUtil
import com.ixdavo.mcu.McuLabel
import com.ixdavo.misc.Sound
import com.ixdavo.misc.SysHttpEvent
import com.ixdavo.misc.SysPhonebook
import com.ixdavo.model.SysConcierge
import com.ixdavo.panel.R
import com.ixdavo.panel.WakeTask
import com.ixdavo.panel.talk.TalkActivity
import com.ixdavo.v700.Constants
import com.ixdavo.v700.FontSizeManager
import com.ixdavo.v700.LogUtils
import com.ixdavo.v700.sys
import com.ixdavo.v700.utils
import com.ixdavo.widget.isFastClick

/**
 * 呼叫界面
 */

class Call2Activity : McuLabel() {
    /**
     * Entry stage in unit mode. Only a manual call() moves it forward, and showCall resets it to
     * 0.
     */
    private var curLan = 0              //0-楼栋，1-单元 2-门号号
    /**
     * Set when the countdown is armed and reset to 0 when it stops. processAutoCallRoomNo measures
     * idle time from this value.
     */
    var mAutoStartTime = 0L              //自动呼叫计时
    var mOpenAutoCall = false
    var mAutoCallDuration = 3000    //ms

    private val TAG = javaClass.simpleName + "_call"

    companion object {
        val NUM_KEY = "num"
        /**
         * Holds the running instance from onCreate until onDestroy, so startCallActivityByKey can
         * tell that the screen is already open.
         */
        var mContext: Context? = null
        /**
         * Does nothing while an instance is alive. The first key travels in NUM_KEY and goes
         * through setAutoCall in onCreate. FLAG_ACTIVITY_NEW_TASK is needed because the context
         * may not be an Activity.
         */
        fun startCallActivityByKey(context: Context, key: String) {
            if (mContext != null) return
            val intent = Intent(context, Call2Activity::class.java)
            intent.putExtra(NUM_KEY, key)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION
            context.startActivity(intent)
        }
    }

    /**
     * The text shown to the user. In unit mode it also holds the "-" separators, so it is not a
     * bare number there.
     */
    private var inputTxt = StringBuffer()
    private var mBuild = ""
    private var mUnit = ""
    private var mRoom = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so the value is already in effect while the base class's
        // onCreate runs.
        openBroadcast = true
        super.onCreate(savedInstanceState)
        Log.d(TAG, "aaa onCreate:${Constants.isTouch}")
        // setTheme must come before setContentView for the theme to apply to the inflated views.
        if (Constants.isTouch){
            when(sys.preference.font){
                1 -> setTheme(R.style.ActivityThemeS617_Large)
                else -> setTheme(R.style.ActivityThemeS617_Normal)
            }
        }

        if (Constants.isLayoutRtl(this))
            setContentView(R.layout.activity_call_rtl)
        else
            setContentView(R.layout.activity_call)

        mContext = this

        findViewById<TextView>(R.id.ok).visibility = View.GONE

        // Clears all state before the launching key from the intent is applied, so that key
        // becomes the first character.
        showCall()
        findViewById<ImageView>(R.id.iv_call_tip).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.iv_call_tip_e).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tv_call_tip).visibility = View.VISIBLE

        val num = intent.getStringExtra(NUM_KEY)
        setAutoCall(num)

        FontSizeManager.getInstance().setFontSize(this)
        checkCallKeypad()
        changeTitleBarImgSize()
    }

    /**
     * Sets the prompt title for the current mode and clears all input and the countdown. For a
     * panel.mode other than 0 or 1, the title is left unchanged. The broadcast handler also calls
     * this to reset the screen.
     */
    private fun showCall() {
        LogUtil.d(TAG, "showCall==" + sys.call_mode)
        if (sys.call_mode == 1) {
            findViewById<TextView>(R.id.txtInputTitle).text = resources.getText(R.string.call_sip_info)
        } else if (sys.call_mode == 3) {
            findViewById<TextView>(R.id.txtInputTitle).text = resources.getText(R.string.query_panel_info)
        }else {
            when (sys.panel.mode) {
                0->{
                    findViewById<TextView>(R.id.txtInputTitle).text =
                        resources.getText(R.string.query_panel_info)
                }
                1->{
                    findViewById<TextView>(R.id.txtInputTitle).text =
                        resources.getText(R.string.query_unit_info)
                }
            }
        }

        inputTxt = StringBuffer("")
        curLan  = 0
        stopAutoCallCountdown()

        mBuild = ""
        mUnit = ""
        mRoom = ""

        findViewById<TextView>(R.id.txtInputLan).text = inputTxt
    }

    override fun setIntentFilter(intentFilter: IntentFilter?) {
        super.setIntentFilter(intentFilter)
        // With these actions registered, address-book and device updates reach
        // handleBroadcastReceiver and discard any partial entry.
        intentFilter?.addAction("action_ui_address_event")
        intentFilter?.addAction("action_ui_devices_event")
    }

    override fun handleBroadcastReceiver(intent: Intent?) {
        super.handleBroadcastReceiver(intent)
        when(intent?.action) {
            "action_ui_devices_event", "action_ui_address_event" -> {
                showCall()
            }
            "action_set_preference" -> {
                FontSizeManager.getInstance().setFontSize(this);
                checkCallKeypad();
                changeTitleBarImgSize();
            }
        }
    }

    private fun checkCallKeypad() {
        // Keypad preference 1 shows a doorbell icon for the call key; any other value shows the E
        // icon.
        if (sys.preference.keypad == 1) {
            findViewById<ImageView>(R.id.iv_call_tip_e)?.setImageResource(R.drawable.ic_doorbell);
        } else {
            findViewById<ImageView>(R.id.iv_call_tip_e)?.setImageResource(R.drawable.ic_e);
        }
    }

    override fun onTimer() {
        super.onTimer()
        processAutoCallRoomNo()
    }

    /**
     * auto_dial is in seconds, and 0 turns auto-dial off. For example, with auto_dial=3, the first
     * onTimer tick more than 3000 ms after the last armed key calls call(true). Each accepted key
     * re-arms the start time, so the delay runs from the last key pressed.
     */
    private fun processAutoCallRoomNo() {
        if (sys.panel.auto_dial == 0) return
        if (mOpenAutoCall && System.currentTimeMillis() - mAutoStartTime > sys.panel.auto_dial * 1000) {
            call(true)
        }
    }

    private fun openAutoCallCountdown() {
        mOpenAutoCall = true
        mAutoStartTime = System.currentTimeMillis()
    }

    private fun stopAutoCallCountdown() {
        mOpenAutoCall = false
        mAutoStartTime = 0L
    }

    override fun onKey(key: String?) {
        super.onKey(key)
        // Called on every key, including ones this screen ignores.
        WakeTask.acquire();
        when(key){
            "5","0","1","2","3","4","6","7","8","9"->{
                setAutoCall(key)
            }
            "A","B","C" ->{
                if (sys.preference.dial_pad == 1)
                    setAutoCall(key)
            }
            "#" -> {
                call() //呼叫
                // The HTTP event is sent after call() runs. The "#" key reports button id 5, and
                // "D" reports 4.
                SysHttpEvent.fireGetIfConfigured(
                    SysHttpEvent.getPushCallButtonUrl(5),
                    mapOf("event" to "Press_the_call_button")
                )
            }
            "D" -> {
                //非字母键盘时 D 与 # 一样用于呼叫
                if (sys.preference.dial_pad == 1)
                    setAutoCall(key)
                else {
                    call() //呼叫
                    SysHttpEvent.fireGetIfConfigured(
                        SysHttpEvent.getPushCallButtonUrl(4),
                        mapOf("event" to "Press_the_call_button")
                    )
                }
            }
            "*" -> {
                Log.d(TAG, "aaa onKey  : *")
                // "*" cancels; onDestroy then clears mContext.
                finish()
            }
        }
    }

    /******************************* Call res start ******************************************/
    //设置呼叫数字
    private fun setAutoCall(key: String?) {
        // Length caps are 10 for SIP, 30 for contact search, 4 for villa, and 3/2/4 for the
        // building/unit/room stages. Keys past a cap are dropped, but the display refresh and
        // countdown re-arm still happen. For example, a fifth villa digit leaves "1234" unchanged
        // and restarts the idle timer.
        if (sys.call_mode == 1) { //call sip
            if(inputTxt.length < 10){
                inputTxt.append(key)
            }
            findViewById<TextView>(R.id.txtInputLan).text = inputTxt

            if (inputTxt.isNotEmpty()) openAutoCallCountdown()
        } else if (sys.call_mode == 3) { //contact call
            if(inputTxt.length < 30){
                inputTxt.append(key)
            }
            findViewById<TextView>(R.id.txtInputLan).text = inputTxt

            if (inputTxt.isNotEmpty()) openAutoCallCountdown()
        } else if (sys.panel.mode == 0) { //别墅call
            if(inputTxt.length < 4){
                inputTxt.append(key)
            }
            findViewById<TextView>(R.id.txtInputLan).text = inputTxt

            if (inputTxt.isNotEmpty())
                openAutoCallCountdown()
        } else { //单元机
            // Each digit goes into the field for the current stage and is also mirrored into
            // inputTxt. The countdown is armed only during the room stage, so auto-dial never
            // fires while the building or unit is being typed.
            when(curLan){
                0->{
                    //楼栋
                    if(mBuild.length < 3){
                        mBuild+=key
                        inputTxt.append(key)
                    }
                }
                1->{
                    //单元
                    if(mUnit.length < 2){
                        mUnit+=key
                        inputTxt.append(key)
                    }
                }
                2->{
                    //门号
                    if(mRoom.length < 4){
                        mRoom+=key
                        inputTxt.append(key)
                    }
                }
            }
            findViewById<TextView>(R.id.txtInputLan).text = inputTxt

            if (curLan == 2 && mRoom.isNotEmpty())
                openAutoCallCountdown()
        }
    }

    /**
     * 呼叫节点
     * @param [auto] 自动呼叫
     */
    private fun call(auto: Boolean = false) {
        // Calls that isFastClick reports as too close to the previous one (150 ms window) are
        // ignored.
        if (isFastClick(150L))
            return
        // The concierge code is checked before any mode-specific handling. When it matches, the
        // concierge talk starts and the screen closes.
        if (isCallConcierge())
            return

        if (sys.call_mode == 1) { //sip呼叫
            sipCall()
        } else if (sys.call_mode == 3) { //search contact call
            contactCall()
        } else if (sys.panel.mode == 0) { //别墅呼叫
            processCallID(getRoom())
        } else {
            // An automatic call acts only in the room stage of unit mode; in any other stage it
            // does nothing.
            if (auto){
                if (sys.panel.mode == 1 && curLan == 2){
                    val info =  utils.getBuildingUnitRoom(mBuild, mUnit, mRoom)
                    processCallID(info)
                }
            } else {
                // A manual call in the building or unit stage confirms that field and moves on.
                // For example, building "12" then # gives "12-" and curLan 1. If nUnit is 1, it
                // instead gives "12-01-", with mUnit "01" and curLan 2. Typing room "305" and
                // pressing # then calls getBuildingUnitRoom("12","01","305"). An empty current
                // field leaves the stage unchanged.
                when (curLan) {
                    0 -> {
                        //楼栋
                        if(mBuild.isNotEmpty()){
                            curLan++
                            inputTxt.append("-")

                            if (sys.panel.mode == 1 && sys.panel.nUnit == 1){
                                mUnit = "01" //只有一个单元时 单元号默认 01
                                inputTxt.append("01")
                                inputTxt.append("-")
                                curLan++
                            }
                        }
                    }
                    1 -> {
                        //单元
                        if(mUnit.isNotEmpty()){
                            curLan++
                            inputTxt.append("-")
                        }
                    }
                    2 -> {
                        //门号
                        if(mRoom.isNotEmpty()){
                            val info = utils.getBuildingUnitRoom(mBuild, mUnit, mRoom)
                            processCallID(info)
                        }
                    }
                }
                findViewById<TextView>(R.id.txtInputLan).text = inputTxt
            }
        }
    }

    private fun isCallConcierge(): Boolean {
        val enable = SysConcierge.enable
        // Trimmed input is compared with call_code ignoring case. In unit mode the input includes
        // "-" separators, so the code must match that text too.
        val inputCode = inputTxt.toString().trim()
        LogUtil.d("jamie", "enable:$enable inputTxt:$inputCode code:${SysConcierge.call_code}")

        if (SysConcierge.enable == 1 && inputCode.equals(SysConcierge.call_code, true)) {
            TalkActivity.startTalkActivityByCenter(this)
            stopAutoCallCountdown()
            finish()
            return true
        }
        return false
    }

    /**
     * SIP 呼叫
     * 1. 显示用户输入的SIP呼号
     * 2. 拨打用户输入的呼号
     */
    private fun sipCall() {
        LogUtils.d(TAG, "sipCall $inputTxt")

        // Empty input only plays the failure prompt. The screen stays open and nothing is reset.
        if (inputTxt.isEmpty()){
            Sound.play(Sound.OrderCallFailed, Sound.VOLUME_TYPE_PROMPT, "call_no_answer");
            return
        }

        val sipNo = inputTxt.toString()
        TalkActivity.startTalkActivityBySip(this, sipNo, autocomplete = true)
        stopAutoCallCountdown()
        finish()
    }

    /**
     * call contact
     * 1. contact call
     * 2. connect contact
     */
    private fun contactCall() {
        LogUtils.d(TAG, "contactCall $inputTxt")

        if (inputTxt.isEmpty()){
            Sound.play(Sound.OrderCallFailed, Sound.VOLUME_TYPE_PROMPT, "call_no_answer")
            return;
        }

        // Only the first matching phonebook entry is dialled.
        val items = SysPhonebook.getSearchItemsSameName(inputTxt.toString())
        if (items.isNotEmpty()) {
            val room = items[0];
            Log.e("gqhe", "inputTxt room is : $room")
            if (room != null) {
                // Entry type 1 is dialled by IP address and type 2 by SIP URI. Any other type is
                // resolved from its apartment into a room number.
                when (room.type) {
                    1 -> {
                        val address: String = room.number;
                        TalkActivity.startTalkActivityByIP(this, address, room.name)
                    }
                    2 -> {
                        // Builds the SIP URI. "100@host" becomes "sip:100@host". A bare "100" gets
                        // the realm of SIP account 1 or 2 according to sipAccount. Any other
                        // sipAccount value leaves the bare number, and a number already starting
                        // with "sip:" is used unchanged.
                        var uri = room.number
                        if (!room.number.startsWith("sip:")) {
                            if (room.number.contains("@"))
                                uri = "sip:" + room.number;
                        }

                        if (!room.number.startsWith("sip:") && !room.number.contains("@")) {
                            if (room.sipAccount == 1) {
                                uri = "sip:" + room.number + "@" + sys.sip.realm
                            } else if (room.sipAccount == 2) {
                                uri = "sip:" + room.number + "@" + sys.sip2.realm
                            }
                        }
                        TalkActivity.startTalkActivityBySip(
                            this,
                            uri,
                            room.name)
                    }
                    else -> {
                        val address = utils.getBuildingUnitRoom(room.apartment)
                        TalkActivity.startTalkActivityByRoomNo(this, address, room.name)
                    }
                }
            }
            // The screen closes whenever the search found something, even if the first entry was
            // null and no talk started.
            stopAutoCallCountdown()
            finish()
        } else {
            // With no match, an error sound plays and the input and countdown are cleared, but the
            // screen stays open for a new entry.
            Sound.play(Sound.call_err, false, Sound.VOLUME_TYPE_PROMPT, "call_no_answer");
            inputTxt = StringBuffer("");
            findViewById<TextView>(R.id.txtInputLan).text = inputTxt
            stopAutoCallCountdown()
        }
    }

    /**
     * 房间号呼叫
     * @param [id]
     */
    private fun processCallID(id: String) {
        LogUtils.d(TAG, "aaa processCallID : $id")
        // An empty id means the room could not be resolved. The failure prompt plays, and the
        // screen stays open with its input kept.
        if (id.isEmpty()) {
            stopAutoCallCountdown()
            Sound.play(Sound.OrderCallFailed, Sound.VOLUME_TYPE_PROMPT, "call_no_answer")
            return
        }

        TalkActivity.startTalkActivityByRoomNo(this, id)
        stopAutoCallCountdown()
        finish()
    }

    /**
     * 改变标题栏图片大小
     */
    private fun changeTitleBarImgSize() {
        // Each check refreshes its status icon before the icon is resized to the current font
        // setting.
        checkNet()
        FontSizeManager.getInstance().applyIconSize(ivNet)
        checkSip(false)
        FontSizeManager.getInstance().applyIconSize(ivSip)
        checkSip2(false)
        FontSizeManager.getInstance().applyIconSize(ivSip2)
    }

    /**
     * 获取房号
     * @return room string
     */
    private fun getRoom(): String {
        // On the letter dial pad, input containing any letter is returned unchanged as the room.
        // Otherwise the input is parsed as an integer, so "0102" is passed as 102. The villa cap
        // of 4 characters keeps the parsed value within Int range.
        if (inputTxt.isEmpty()) return ""

        if (sys.preference.dial_pad == 1) {
            //判断是否含有字母
            if (inputTxt.matches(".*[a-zA-Z]+.*".toRegex())) {
                return inputTxt.toString();
            }
        }
        return utils.getBuildingUnitRoom(inputTxt.toString().toInt());
    }

    override fun onDestroy() {
        super.onDestroy()
        LogUtils.d(TAG, "aaa onDestroy  ");
        // Clearing the reference lets startCallActivityByKey launch a new instance.
        mContext = null;
    }
}
/******************************* Call res end ****************************************/
