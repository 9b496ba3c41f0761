/*
 * Shows a settings screen for face recognition (on/off, similarity threshold, liveness mode) and
 * the elevator reference floor. Each control is loaded from SysSpecial or SysAccess. Each gets a
 * finish listener that writes the choice back, saves and plays a success prompt. Each is then
 * registered with add(). The order of the add() calls sets the control indices that processOnKey
 * relies on. processOnKey hands keys to a control while it is being edited, and otherwise uses
 * them to move focus or close the screen.
 */
package com.ixdavo.setup

import android.os.Bundle
import com.ixdavo.misc.Sound
import com.ixdavo.misc.SysAccess
import com.ixdavo.misc.SysSpecial
import com.ixdavo.panel.R
import com.ixdavo.utils.ArrayStringsUtil
import com.ixdavo.v700.Constants
import com.ixdavo.v700.LogUtils
import com.ixdavo.v700.Model

class SetupFaceActivity : SetupBaseLabel() {
    override fun onCreate(savedInstanceState: Bundle?) {
        /**
         * 开启广播
         */
        openBroadcast = true
        // openBroadcast is assigned before super.onCreate, so it already holds true while the base
        // class's onCreate runs.
        super.onCreate(savedInstanceState)
        if (Constants.isLayoutRtl(this)) {
            setContentView(R.layout.activity_setup_face_rtl)
        } else {
            setContentView(R.layout.activity_setup_face)
        }
        setLoopSelect(true)
        //使能
        var tempCombox = findViewById<com.ixdavo.widget.TextCombox>(R.id.setup_recog_enable_tc)
        tempCombox.setTextArray(ArrayStringsUtil.getSetupNetworkDhcpArray(tempCombox.resources))
        //使能状态
        //oringin enable
        tempCombox.setSelect(SysSpecial.face.enable)
        tempCombox.setOnFinishListener {
            if (it) {
                // The selected index is stored directly as the enable value, and realEnable is
                // kept equal to it.
                SysSpecial.face.enable = findViewById<com.ixdavo.widget.TextCombox>(R.id.setup_recog_enable_tc).mSelect
                //保存的是当前使能状态
                //keep current enable
                SysSpecial.face.realEnable = SysSpecial.face.enable
                SysSpecial.save()
                Sound.play(Sound.modify_success, false, Sound.VOLUME_TYPE_PROMPT, null)
            }
        }
        add(tempCombox)
        //阈值选择
        tempCombox = findViewById<com.ixdavo.widget.TextCombox>(R.id.setup_recog_simi_tc)
        tempCombox.setTextArray(ArrayStringsUtil.getSetupFaceSimilarityArray(tempCombox.resources))
        //阈值
        if (SysSpecial.face.similarity <= 72) {
            findViewById<com.ixdavo.widget.TextCombox>(R.id.setup_recog_simi_tc).setSelect(0)
        } else if (SysSpecial.face.similarity <= 75) {
            findViewById<com.ixdavo.widget.TextCombox>(R.id.setup_recog_simi_tc).setSelect(1)
        } else {
            findViewById<com.ixdavo.widget.TextCombox>(R.id.setup_recog_simi_tc).setSelect(2)
        }
        //保存的阈值
        tempCombox.setOnFinishListener {
            if (it) {
                when (findViewById<com.ixdavo.widget.TextCombox>(R.id.setup_recog_simi_tc).mSelect) {
                    0 -> {
                        SysSpecial.face.similarity = 72
                    }
                    1 -> {
                        SysSpecial.face.similarity = 75
                    }
                    2 -> {
                        SysSpecial.face.similarity = 78
                    }
                }
                SysSpecial.save()
                Sound.play(Sound.modify_success, false, Sound.VOLUME_TYPE_PROMPT, null)
            }
        }
        add(tempCombox)
        //活体检测
        tempCombox = findViewById<com.ixdavo.widget.TextCombox>(R.id.setup_recog_live_tc)
        // Dual-camera devices get their own list. Door stations and all other devices use the same
        // list.
        val list = if (Model.isDualCamera()) {
            ArrayStringsUtil.getFaceLiveTwoArray(tempCombox.resources)
        } else if (Model.isDoorStation())
            ArrayStringsUtil.getSetupFaceLiveArray(tempCombox.resources)
        else
            ArrayStringsUtil.getSetupFaceLiveArray(tempCombox.resources)
        //活体检测：非门口机只区分关闭和开启
        //源值
        var select = SysSpecial.face.live
        // On devices that are not door stations, any positive stored mode shows as index 1. For
        // example, a stored 2 appears as the second entry.
        if (select > 0&&!Model.isDoorStation()) {
            select = 1
        }
        tempCombox.setTextArray(list)
        tempCombox.setSelect(select)

        //保存核实之后的数值
        tempCombox.setOnFinishListener {
            if (it) {
                select = findViewById<com.ixdavo.widget.TextCombox>(R.id.setup_recog_live_tc).mSelect //如果显示的值为双目，那么保存时要将index改为2
                // On dual-camera devices, any nonzero choice is saved as mode 2, matching the
                // stored value the two-entry list represents.
                if (select > 0 && Model.isDualCamera()) {
                    select = 2
                }
                SysSpecial.face.live = select
                SysSpecial.save()
                Sound.play(Sound.modify_success, false, Sound.VOLUME_TYPE_PROMPT, null)
            }
        }
        add(tempCombox)

        //电梯参考楼层
        var tempEdit = findViewById<com.ixdavo.widget.TextEdit>(R.id.setup_elev_refer_tc)
        tempEdit.text = SysAccess.elev.to.toString()
        tempEdit.setLength(2)
        tempEdit.setOnFinishListener {
            // Empty text, or a number outside -9 to 99, puts the stored floor back into the field.
            // A failed range check also plays the failure prompt.
            if (it && tempEdit.text.toString().isNotEmpty()) {
                val result = Integer.parseInt(tempEdit.text.toString())
                if (result > -10 && result < 100) {
                    SysAccess.elev.to = result
                    SysAccess.save()
                    Sound.play(Sound.modify_success, false, Sound.VOLUME_TYPE_PROMPT, null)
                } else {
                    findViewById<com.ixdavo.widget.TextEdit>(R.id.setup_elev_refer_tc).text = SysAccess.elev.to.toString()
                    Sound.play(Sound.OrderModifyFailed, Sound.VOLUME_TYPE_PROMPT, null)
                }
            } else {
                findViewById<com.ixdavo.widget.TextEdit>(R.id.setup_elev_refer_tc).text = SysAccess.elev.to.toString()
            }
        }
        add(tempEdit)
        setFocus(0)
    }

    /**
     * While the focused control is in edit mode, every key goes to it and focus navigation is
     * skipped.
     */
    override fun processOnKey(key: String) {
        /**
         * 当前选项处于编辑状态时，按键交给该选项处理
         */
        LogUtils.e("processOnKey", "mSelect:" + mSelect)
        if (null != mCtrl[mSelect]) {
            val isEdit = mCtrl[mSelect].isEdit()
            if (isEdit) {
                //重写电梯高度设置事件点击方法
                if (mSelect == 3) {
                    if (!(key[0] == 'B' || key[0] == 'C')) {
                        mCtrl[mSelect].doKey(key)
                    } else {
                        var template = mCtrl[mSelect] as com.ixdavo.widget.TextEdit
                        // Text that does not parse as an integer ends key handling with no change.
                        var temResult = template.text.toString().toIntOrNull() ?: return
                        var flag = false
                        if (key[0] == 'C') {
                            temResult++
                            flag = temResult <= 99
                        } else if (key[0] == 'B') {
                            temResult--
                            flag = temResult >= -9
                        }
                        // The value only changes inside -9 to 99. For example, 99 plus C gives
                        // 100, the flag is false, and the field keeps 99.
                        if (flag) {
                            template.setText(temResult.toString())
                        }
                    }
                }
                else {
                    mCtrl[mSelect].doKey(key)
                }
                return
            }
        }
        if (key[0] == '*') {// 退出选项
            finish()
        } else if (key[0] == '2' || key[0] == 'B') {
            // 2向上
            if (isLoopSelect) {
                // With looping on, moving up from index 0 wraps to the last control, for example
                // to 3 when mMax is 4.
                setFocus(if (mSelect > 0) mSelect - 1 else mMax - 1)
            } else {
                if (mSelect > 0) {
                    setFocus(mSelect - 1)
                }
            }
        } else if (key[0] == '4' || key[0] == '6') {
            // 4 6向左 向右
            val display = (mSelect + mMax / 2) % mMax
            setFocus(display)
        } else if (key[0] == '8' || key[0] == 'C') {
            // 8向下
            if (isLoopSelect) {
                // Moving down wraps from the last index to 0 when looping is on. Without looping
                // it stops at the last control.
                setFocus((mSelect + 1) % mMax)
            } else {
                if (mSelect + 1 < mMax) {
                    setFocus(mSelect + 1)
                }
            }
        } else if (key[0] == '#') {//选择
            if (mCtrl[mSelect] != null) {
                mCtrl[mSelect].setFocus(2)
            }
        }
    }

    /**
     * The timer tick only defers to the base class.
     */
    override fun onTimer() {
        super.onTimer()
    }
}
