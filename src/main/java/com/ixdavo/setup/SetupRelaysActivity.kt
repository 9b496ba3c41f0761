/*
 * Builds the relay setup screen, where each visible relay gets an unlock-delay picker (0s–9s) and
 * an unlock-time picker (1s–9s). initData reads the visible relay count, and initView wires only
 * those rows, seeds each picker from SysAccess.lock and adds it to the base class focus list, with
 * all delay pickers before all time pickers. A picker that finishes with focus writes its choice
 * back, saves it, reports to the cloud and plays a sound; otherwise it returns to the stored
 * value. processOnKey moves focus between pickers or, while one is editing, sends keys to it.
 */
package com.ixdavo.setup

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import com.ixdavo.cloud.mqtt.CommonMqttManager
import com.ixdavo.misc.Sound
import com.ixdavo.misc.SysAccess
import com.ixdavo.panel.R
import com.ixdavo.v700.Constants
import com.ixdavo.v700.LogUtils
import com.ixdavo.widget.TextCombox

class SetupRelaysActivity : SetupBaseLabel() {
    private val TAG = this.javaClass.simpleName
    /**
     * Replaced by initData before any view is built: below 2 only relay 1 is wired, and 3 or more
     * also wires the third row.
     */
    private var mVisibleRelayCount = 2
    private var mIsRelays3 : Boolean = false
    /**
     * An index equals the delay in seconds, so SysAccess.lock.delays stores the index unchanged.
     */
    private val mDelaysList: Array<String> by lazy { Array(10) { i -> "${i}s" } } //0s~9s

    /**
     * An index is one less than the time, e.g. index 4 shows "5s", so the pickers subtract 1 when
     * loading and add 1 when saving.
     */
    private val mTimesList: Array<String> by lazy { Array(9) { i -> "${i + 1}s" } } //1s~9s

    private var sipState = 0
    private var hasNet = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        openBroadcast = true
        super.onCreate(savedInstanceState)

        if(Constants.isLayoutRtl(this))
            setContentView(R.layout.activity_relays_rtl)
        else
            setContentView(R.layout.activity_relays)

        // initData must run first because initView reads mVisibleRelayCount and mIsRelays3 to
        // choose which rows to wire.
        initData()
        initView()
    }

    override fun onTimer() {
        super.onTimer()
    }

    private fun initData(){

        mVisibleRelayCount = SysAccess.getVisibleRelayCount()
        mIsRelays3 = mVisibleRelayCount >= 3

    }

    // 继电器延时/时长保存到 SysAccess 后，通知云端
    private fun notifyRelayConfigToCloud() {
        CommonMqttManager.reportDeviceInfoIfRegistered()
    }

    private fun initView(){

        val relay_delay_1_txt = findViewById<TextView>(R.id.setup_relays_unlock_delay_text)
        // Removes any colon from the header text that the layout supplies.
        relay_delay_1_txt.setText(relay_delay_1_txt.text.toString().replace(":",""))

        val relay_time_1_txt = findViewById<TextView>(R.id.setup_relays_unlock_time_text)
        relay_time_1_txt.setText(relay_time_1_txt.text.toString().replace(":",""))

        LogUtils.d(TAG,"isLayoutRtl = ${Constants.isLayoutRtl(this)}")
        // Each relay label is a space, the zero-based relay's display name from SysAccess, then a
        // colon.
        findViewById<TextView>(R.id.setup_relays_unlock_1_text)
            .setText(" ${SysAccess.getRelayDisplayName(this, 0)}:")
        findViewById<TextView>(R.id.setup_relays_unlock_2_text)
            .setText(" ${SysAccess.getRelayDisplayName(this, 1)}:")
        findViewById<TextView>(R.id.setup_relays_unlock_3_text)
            .setText(" ${SysAccess.getRelayDisplayName(this, 2)}:")

        // Makes the up and down keys in processOnKey wrap between the first and last picker.
        setLoopSelect(true) //循环选择

        val group3: Group = findViewById<Group>(R.id.group_relays_unlock_3)

        val delay_c_1 = findViewById<TextCombox>(R.id.setup_relays_unlock_delay_1_tc)
        delay_c_1.setTextArray(mDelaysList)
        delay_c_1.setSelect(SysAccess.lock.delays.get(0)) //默认选择某个选项
        // Every picker callback in initView follows this pattern: true stores mSelect in the
        // relay's slot, saves and notifies the cloud; false discards the edit by reselecting the
        // stored value.
        delay_c_1.setOnFinishListener { isFocus -> //完成选择后
            if (isFocus) {
                SysAccess.lock.delays.set(0, delay_c_1.mSelect)
                SysAccess.save()  
                notifyRelayConfigToCloud()
                Sound.play(Sound.modify_success, false, Sound.VOLUME_TYPE_PROMPT, null)
            }else{
                delay_c_1.setSelect(SysAccess.lock.delays.get(0)) //默认选择某个选项
            }
        }
        add(delay_c_1) //加入聚焦字段

        if (mVisibleRelayCount >= 2) {
            val delay_c_2 = findViewById<TextCombox>(R.id.setup_relays_unlock_delay_2_tc)
            delay_c_2.setTextArray(mDelaysList)
            delay_c_2.setSelect(SysAccess.lock.delays.get(1)) //默认选择某个选项
            delay_c_2.setOnFinishListener { isFocus -> //完成选择后
                if (isFocus) {
                    SysAccess.lock.delays.set(1, delay_c_2.mSelect)
                    SysAccess.save() 
                    notifyRelayConfigToCloud()
                    Sound.play(Sound.modify_success, false, Sound.VOLUME_TYPE_PROMPT, null)
                } else {
                    delay_c_2.setSelect(SysAccess.lock.delays.get(1)) //默认选择某个
                }
            }
            add(delay_c_2)
        }
        if (mIsRelays3) {
            val delay_c_3 = findViewById<TextCombox>(R.id.setup_relays_unlock_delay_3_tc)
            delay_c_3.setTextArray(mDelaysList)
            delay_c_3.setSelect(SysAccess.lock.delays.get(2)) //默认选择某个选项
            delay_c_3.setOnFinishListener { isFocus -> //完成选择后
                if (isFocus) {
                    SysAccess.lock.delays.set(2, delay_c_3.mSelect)
                    SysAccess.save() 
                    notifyRelayConfigToCloud()
                    Sound.play(Sound.modify_success, false, Sound.VOLUME_TYPE_PROMPT, null)
                } else {
                    delay_c_3.setSelect(SysAccess.lock.delays.get(2)) //默认选择某个
                }
            }
            add(delay_c_3)
        }

        val time_c_1 = findViewById<TextCombox>(R.id.setup_relays_unlock_time_1_tc)
        time_c_1.setTextArray(mTimesList)
        // A stored time of 3 selects index 2, which shows "3s".
        time_c_1.setSelect(SysAccess.lock.timeouts.get(0) - 1) //默认选择某个选项
        time_c_1.setOnFinishListener { isFocus -> //完成选择后
            if (isFocus) {
                SysAccess.lock.timeouts.set(0, time_c_1.mSelect + 1)
                SysAccess.save() 
                notifyRelayConfigToCloud()
                Sound.play(Sound.modify_success, false, Sound.VOLUME_TYPE_PROMPT, null)
            }else{
                time_c_1.setSelect(SysAccess.lock.timeouts.get(0) - 1) //默认选择某个选项
            }
        }
        add(time_c_1) //加入聚焦字段

        if (mVisibleRelayCount >= 2) {
            val time_c_2 = findViewById<TextCombox>(R.id.setup_relays_unlock_time_2_tc)
            time_c_2.setTextArray(mTimesList)
            time_c_2.setSelect(SysAccess.lock.timeouts.get(1) - 1) //默认选择某个选项
            time_c_2.setOnFinishListener { isFocus -> //完成选择后
                if (isFocus) {
                    SysAccess.lock.timeouts.set(1, time_c_2.mSelect + 1)
                    SysAccess.save() 
                    notifyRelayConfigToCloud()
                    Sound.play(Sound.modify_success, false, Sound.VOLUME_TYPE_PROMPT, null)
                } else {
                    time_c_2.setSelect(SysAccess.lock.timeouts.get(1) - 1) //默认选择某个
                }
            }
            add(time_c_2)
        }
        if (mIsRelays3) {
            val time_c_3 = findViewById<TextCombox>(R.id.setup_relays_unlock_time_3_tc)
            time_c_3.setTextArray(mTimesList)
            // A stored time of 0 is skipped so that -1 is never selected; the picker keeps its
            // current selection.
            if (SysAccess.lock.timeouts.get(2) > 0) {
                time_c_3.setSelect(SysAccess.lock.timeouts.get(2) - 1) //默认选择某个选项
            }

            time_c_3.setOnFinishListener { isFocus -> //完成选择后
                if (isFocus) {
                    SysAccess.lock.timeouts.set(2, time_c_3.mSelect + 1)
                    SysAccess.save() 
                    notifyRelayConfigToCloud()
                    Sound.play(Sound.modify_success, false, Sound.VOLUME_TYPE_PROMPT, null)
                } else {
                    if (SysAccess.lock.timeouts.get(2) > 0) {
                        time_c_3.setSelect(SysAccess.lock.timeouts.get(2) - 1) //默认选择某个
                    }
                }
            }
            add(time_c_3)
        } else {
            // INVISIBLE hides the third row but keeps its layout space.
            group3.visibility = View.INVISIBLE
        }

        // Focuses the first relay's delay picker, which was added first.
        setFocus(0)
    }

    /**
     * In edit mode, '*', '#', 'B' and 'C' go to the focused control, and a digit selects directly:
     * in the delay half digit n picks "ns", in the time half it picks index n-1, so '0' is ignored
     * there. Outside edit mode the keys move focus, start editing or close the screen.
     */
    override fun processOnKey(key: String) {

        var isEdit = false
        if(mCtrl[mSelect] != null){
            isEdit = mCtrl[mSelect]!!.isEdit()
        }

        if(isEdit){//在编辑模式
            when(key[0]){
                '*','#','B','C' ->{
                    mCtrl[mSelect]!!.doKey(key)
                }
                else ->{

                    // Indexes from mMax/2 up are treated as time pickers, matching initView adding
                    // equal numbers of delay and time pickers, delays first.
                    if(mSelect >= mMax/2){

                        val index = key[0].toString().toInt() - 1
                        if(index >= 0)
                            (mCtrl[mSelect] as TextCombox).setSelect(index)

                    }else{

                        val index = key[0].toString().toInt() //0~9
                        (mCtrl[mSelect] as TextCombox).setSelect(index)

                    }
                }
            }
        }else{
            when(key[0]){

                '*'-> finish()
                '2','B'-> {

                    if (isLoopSelect) { //支持循环选择
                        // With wrapping, moving up from index 0 lands on mMax - 1.
                        var index = if(mSelect > 0) mSelect else mMax
                        index--
                        setFocus(index)
                    } else {
                        if(mSelect > 0){
                            setFocus(mSelect - 1)
                        }
                    }
                }
                '4','6'-> {
                    // Switches between a relay's delay and time pickers; e.g. with mMax 6, index 1
                    // goes to (1 + 3) % 6 = 4, and 4 goes back to 1.
                    val index = (mSelect + mMax / 2) % mMax
                    setFocus(index)
                }
                '8','C'->{

                    if (isLoopSelect) //支持循环选择
                        setFocus((mSelect + 1) % mMax)
                    else {
                        if(mSelect + 1 < mMax)
                            setFocus(mSelect + 1)
                    }
                }
                '#'-> {//激活编辑/聚焦节点
                    if(mCtrl[mSelect] != null)
                        mCtrl[mSelect]!!.setFocus(2)
                }
            }
        }
    }
}
