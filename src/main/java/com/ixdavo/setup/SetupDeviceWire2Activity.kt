/*
 * Runs a keypad-driven setup screen with one or two pages of controls. The first page edits panel
 * mode, building, unit, index, language, volume, video size and admin password. A confirmed edit
 * is range-checked where a range applies, written into sys, saved and answered with a prompt
 * sound; a rejected or cancelled edit mostly redraws the stored value. The second page exists only
 * when Model.is2Wire() is true and picks a 2-wire entry, which is committed to MMEUtil only after
 * Wire2PromptDialog reports success. onKey routes every key first to the focused control, then to
 * page and focus navigation, while checkMode keeps the building and unit fields consistent with
 * the mode after each mode change.
 */
package com.ixdavo.setup

import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.ixdavo.misc.Sound
import com.ixdavo.model.MMEUtil
import com.ixdavo.panel.R
import com.ixdavo.setup.dialog.Wire2PromptDialog
import com.ixdavo.utils.ArrayStringsUtil
import com.ixdavo.v700.Constants
import com.ixdavo.v700.LogUtils
import com.ixdavo.v700.Model
import com.ixdavo.v700.sys
import com.ixdavo.widget.TextCombox
import com.ixdavo.widget.TextEdit

/**
 * Builds on SetupBaseLabel's page and focus state (pageMax, pageIndex, mSelect, mMax, mCtrl),
 * which this class reads and changes directly in onKey.
 */
class SetupDeviceWire2Activity : SetupBaseLabel() {
    /**
     * Stays true until page two is first built, so the 2-wire selection is seeded from MMEUtil
     * only once; later visits keep whatever the combo box last held.
     */
    private var isPageTwoFirstShow = true
    /**
     * A single dialog instance is reused; popupPromptDialog and onKey both check isVisible on it
     * to avoid a second show and to swallow keys while it is up.
     */
    var promptDialog = Wire2PromptDialog.newInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Constants.isLayoutRtl(this)) {
            setContentView(R.layout.activity_device_wire2_rtl)
        } else {
            setContentView(R.layout.activity_device_wire2)
        }
        setLoopSelect(false)

        // Page two is reachable only on 2-wire models; with pageMax 1 the page-change branches in
        // onKey never advance.
        if (Model.is2Wire()) setPageMax(2) else setPageMax(1)
        // Runs before page one is loaded, so loadPageOne sets the building and unit texts and
        // enabled states again from the same mode rule.
        checkMode()

        val up: TextView? = findViewById(R.id.txtUp)
        up?.visibility = View.VISIBLE

        val dn: TextView? = findViewById(R.id.txtDn)
        dn?.visibility = View.VISIBLE

        // Must run before any page load, because loadPageTwo and the dialog callback read
        // MMEUtil.wire2_pwd.
        MMEUtil.load()
        loadPageByIndex(0)
    }

    override fun loadPageByIndex(index: Int) {
        super.loadPageByIndex(index)

        val pageNum: TextView = findViewById(R.id.tvPageNum)
        // Shows the one-based page over the total, e.g. index 1 with pageMax 2 gives "（2/2）".
        pageNum.text = String.format("（%s/%s）", index + 1, pageMax)

        when (index) {
            0 -> loadPageOne()
            1 -> loadPageTwo()
        }
    }

    private fun loadPageOne() {
        loadPageData(0)

        val modeCombox: TextCombox = findViewById(R.id.setup_device_mode_tc)
        modeCombox.setTextArray(getModeItems())
        // toDisplayMode maps a stored mode outside the item list to entry 0, so a bad stored value
        // never selects a missing row.
        modeCombox.setSelect(toDisplayMode(sys.panel.mode))
        modeCombox.setOnDoClickListener {
            // A key starting with '#' on this control unlocks every identity field through
            // setConfigEnabled; the same hook is repeated on the building, unit, index and 2-wire
            // controls.
            if (it[0] == '#') {
                setConfigEnabled(true)
            }
        }
        modeCombox.setOnFinishListener {
            if (it) {
                // The combo's selection index is stored directly as the mode, and checkMode then
                // re-applies the mode-1 rule to the building and unit fields.
                sys.panel.mode = modeCombox.mSelect
                sys.save()
                Sound.play(Sound.modify_success, false, Sound.VOLUME_TYPE_PROMPT, null)
                checkMode()
            } else {
                // A cancelled choice redraws the stored mode instead of leaving the unconfirmed
                // row shown.
                modeCombox.setSelect(toDisplayMode(sys.panel.mode))
            }
        }
        add(modeCombox)

        val buildEdit: TextEdit = findViewById(R.id.setup_device_build_tc)
        // In mode 1 the field shows "0" and is disabled, but sys.talk.building itself is left as
        // stored.
        buildEdit.setText(if (sys.panel.mode != 1) sys.talk.building.toString() else "0")
        buildEdit.setLength(3)
        buildEdit.setEnabled(sys.panel.mode != 1)
        buildEdit.setOnDoClickListener {
            if (it[0] == '#') {
                setConfigEnabled(true)
            }
        }
        buildEdit.setOnFinishListener {
            if (it) {
                val text = findViewById<TextEdit>(R.id.setup_device_build_tc).mText
                if (text.isNotEmpty()) {
                    val result = text.toInt()
                    // Building must be 1..999, which fits the three-digit limit set above; for
                    // example "0" is refused and the stored value is redrawn, while "125" is
                    // saved.
                    if (result in 1..999) {
                        sys.talk.building = result
                        sys.save()
                        Sound.play(Sound.modify_success, false, Sound.VOLUME_TYPE_PROMPT, null)
                    } else {
                        Sound.play(Sound.modify_failed, false, Sound.VOLUME_TYPE_PROMPT, null)
                        findViewById<TextEdit>(R.id.setup_device_build_tc).setText(sys.talk.building.toString())
                    }
                } else {
                    findViewById<TextEdit>(R.id.setup_device_build_tc).setText(sys.talk.building.toString())
                }
            } else {
                findViewById<TextEdit>(R.id.setup_device_build_tc).setText(sys.talk.building.toString())
            }
        }
        add(buildEdit)

        val unitEdit: TextEdit = findViewById(R.id.setup_device_unit_tc)
        unitEdit.setText(if (sys.panel.mode != 1) sys.talk.unit.toString() else "0")
        unitEdit.setLength(2)
        unitEdit.setEnabled(sys.panel.mode != 1)
        unitEdit.setOnDoClickListener {
            if (it[0] == '#') {
                setConfigEnabled(true)
            }
        }
        // Unlike the other edits, this listener has one shared fallback: both cancel and an empty
        // confirmed entry fall through to the redraw at the end, and the two explicit returns keep
        // a saved or refused value from reaching it.
        unitEdit.setOnFinishListener {
            if (it) {
                val text = findViewById<TextEdit>(R.id.setup_device_unit_tc).mText
                if (text.isNotEmpty()) {
                    val result = text.toInt()
                    // Unit accepts 0..99, so zero is valid here, whereas building and index start
                    // at 1.
                    if (result in 0..99) {
                        sys.talk.unit = result
                        sys.save()
                        Sound.play(Sound.modify_success, false, Sound.VOLUME_TYPE_PROMPT, null)
                        return@setOnFinishListener
                    } else {
                        Sound.play(Sound.modify_failed, false, Sound.VOLUME_TYPE_PROMPT, null)
                        findViewById<TextEdit>(R.id.setup_device_unit_tc).setText(sys.talk.unit.toString())
                        return@setOnFinishListener
                    }
                }
            }
            findViewById<TextEdit>(R.id.setup_device_unit_tc).setText(sys.talk.unit.toString())
        }
        add(unitEdit)

        val indexEdit: TextEdit = findViewById(R.id.setup_device_index_tc)
        indexEdit.setText(sys.panel.index.toString())
        indexEdit.setLength(2)
        indexEdit.setOnDoClickListener {
            if (it[0] == '#') {
                setConfigEnabled(true)
            }
        }
        indexEdit.setOnFinishListener {
            if (it) {
                val text = findViewById<TextEdit>(R.id.setup_device_index_tc).mText
                if (text.isNotEmpty()) {
                    val result = text.toInt()
                    // Index must be 1..99; "00" parses to 0 and is refused with the failure sound.
                    if (result in 1..99) {
                        sys.panel.index = result
                        sys.save()
                        Sound.play(Sound.modify_success, false, Sound.VOLUME_TYPE_PROMPT, null)
                    } else {
                        Sound.play(Sound.modify_failed, false, Sound.VOLUME_TYPE_PROMPT, null)
                        findViewById<TextEdit>(R.id.setup_device_index_tc).setText(sys.panel.index.toString())
                    }
                } else {
                    findViewById<TextEdit>(R.id.setup_device_index_tc).setText(sys.panel.index.toString())
                }
            } else {
                findViewById<TextEdit>(R.id.setup_device_index_tc).setText(sys.panel.index.toString())
            }
        }
        add(indexEdit)

        val langCombox: TextCombox = findViewById(R.id.setup_device_lang_tc)
        langCombox.setTextArray(ArrayStringsUtil.getLangArray())
        langCombox.setSelect(sys.language())
        // Only a confirmed choice is applied; on cancel nothing is written back to the control.
        langCombox.setOnFinishListener {
            if (it) {
                sys.language(findViewById<TextCombox>(R.id.setup_device_lang_tc).mSelect)
                Sound.play(Sound.modify_success, false, Sound.VOLUME_TYPE_PROMPT, null)
                sys.save()
            }
        }
        add(langCombox)

        val volumeCombox: TextCombox = findViewById(R.id.setup_device_volume_tc)
        // Builds the labels "1" to "6"; the selected position 0..5, not the label text, is what
        // gets stored in sys.volume.sys.
        volumeCombox.setTextArray(Array(6) { (it + 1).toString() })
        volumeCombox.setSelect(Sound.volume())
        volumeCombox.setOnFinishListener {
            if (it) {
                sys.volume.sys = findViewById<TextCombox>(R.id.setup_device_volume_tc).mSelect
                sys.save()
                Sound.play(Sound.modify_success, false, Sound.VOLUME_TYPE_PROMPT, null)
            } else {
                findViewById<TextCombox>(R.id.setup_device_volume_tc).setSelect((Sound.volume()))
            }
        }
        add(volumeCombox)

        val sizeCombox: TextCombox = findViewById(R.id.setup_device_size_tc)
        // The video format is stored as a position into this four-entry list, so reordering the
        // entries changes the meaning of values already saved in sys.video.format.
        val formatArray = Array(4) { "" }
        formatArray[0] = "320x240"; formatArray[1] = "640x480"
        formatArray[2] = "1280x720"; formatArray[3] = "1920x1080"
        sizeCombox.setTextArray(formatArray)
        sizeCombox.setSelect(sys.video.format)
        sizeCombox.setOnFinishListener {
            if (it) {
                sys.video.format = findViewById<TextCombox>(R.id.setup_device_size_tc).mSelect
                sys.save()
                Sound.play(Sound.modify_success, false, Sound.VOLUME_TYPE_PROMPT, null)
            } else {
                findViewById<TextCombox>(R.id.setup_device_size_tc).setSelect(sys.video.format)
            }
        }
        add(sizeCombox)

        val pwdEdit: TextEdit = findViewById(R.id.setup_device_pwd_tc)
        pwdEdit.setText(sys.admin.passwd)
        pwdEdit.setLength(8)
        pwdEdit.setOnFinishListener {
            if (it) {
                val text = findViewById<TextEdit>(R.id.setup_device_pwd_tc).mText
                if (text.isNotEmpty()) {
                    // setLength(8) already caps input, so in practice this branch only guards
                    // texts longer than eight characters; an empty entry is never stored and the
                    // old password is redrawn.
                    if (findViewById<TextEdit>(R.id.setup_device_pwd_tc).mText.length <= 8) {
                        sys.admin.passwd = findViewById<TextEdit>(R.id.setup_device_pwd_tc).mText
                        sys.save()
                        Sound.play(Sound.modify_success, false, Sound.VOLUME_TYPE_PROMPT, null)
                    } else {
                        Sound.play(Sound.modify_failed, false, Sound.VOLUME_TYPE_PROMPT, null)
                        findViewById<TextEdit>(R.id.setup_device_pwd_tc).setText(sys.admin.passwd)
                    }
                } else {
                    findViewById<TextEdit>(R.id.setup_device_pwd_tc).setText(sys.admin.passwd)
                }
            } else {
                findViewById<TextEdit>(R.id.setup_device_pwd_tc).setText(sys.admin.passwd)
            }
        }
        add(pwdEdit)

        // Restores focus to the control index held in mSelect, which onKey sets before each page
        // change.
        setFocus(mSelect)
    }

    private fun loadPageTwo() {
        // The seeding happens before loadPageData and setTextArray, and the setSelect below then
        // re-applies the combo's own mSelect, so the stored value shows on the first visit and the
        // last choice shows afterwards.
        if (isPageTwoFirstShow) {
            isPageTwoFirstShow = false
            val wire2Combox: TextCombox = findViewById(R.id.setup_2wire_tc)
            wire2Combox.mSelect = MMEUtil.wire2_pwd
        }
        loadPageData(1)

        val wire2Combox: TextCombox = findViewById(R.id.setup_2wire_tc)
        wire2Combox.setTextArray(ArrayStringsUtil.getSetup2wireArray())
        wire2Combox.setSelect(wire2Combox.mSelect)
        wire2Combox.setOnDoClickListener {
            if (it[0] == '#') {
                setConfigEnabled(true)
            }
        }
        wire2Combox.setOnFinishListener {
            if (it) {
                // The dialog is shown only on a 2-wire model and only when the choice differs from
                // the stored value; choosing the same entry persists nothing.
                if (Model.is2Wire() && MMEUtil.wire2_pwd != wire2Combox.mSelect) {
                    popupPromptDialog(0)
                }
                // Called after every confirmed 2-wire choice, whether or not the dialog was shown.
                checkMode()
            }
        }
        add(wire2Combox)
        setFocus(mSelect)
    }

    /**
     * Shows the dialog once at a time, passing the requested type and the pending selection as
     * tmpData. The dismiss callback reads the static Wire2PromptDialog.isSuccess flag: a value of
     * 1 commits the pending selection to MMEUtil.wire2_pwd and saves it, while any other value
     * redraws the stored selection.
     */
    private fun popupPromptDialog(type: Int) {
        if (!promptDialog.isVisible) {
            promptDialog.mType = type
            promptDialog.tmpData = findViewById<TextCombox>(R.id.setup_2wire_tc).mSelect
            promptDialog.show(supportFragmentManager, "PromptDialog")
            promptDialog.setOnDismissListener {
                LogUtils.d("PromptDialog", "Result: " + Wire2PromptDialog.isSuccess)
                when (Wire2PromptDialog.isSuccess) {
                    1 -> {
                        MMEUtil.wire2_pwd = findViewById<TextCombox>(R.id.setup_2wire_tc).mSelect
                        MMEUtil.save()
                    }
                    else -> {
                        findViewById<TextCombox>(R.id.setup_2wire_tc).setSelect(MMEUtil.wire2_pwd)
                    }
                }
            }
        }
    }

    /**
     * Toggles the two page containers; indexes other than 0 and 1 change nothing.
     */
    private fun loadPageData(index: Int) {
        when (index) {
            0 -> {
                findViewById<RelativeLayout>(R.id.layout_page1)?.visibility = View.VISIBLE
                findViewById<RelativeLayout>(R.id.layout_page2)?.visibility = View.GONE
            }
            1 -> {
                findViewById<RelativeLayout>(R.id.layout_page1)?.visibility = View.GONE
                findViewById<RelativeLayout>(R.id.layout_page2)?.visibility = View.VISIBLE
            }
        }
    }

    /**
     * With true, it enables the mode, building, unit, index and 2-wire controls regardless of the
     * current mode, so a later checkMode is what disables building and unit again in mode 1.
     */
    private fun setConfigEnabled(isEnable: Boolean) {
        if (isEnable) {
            findViewById<TextCombox>(R.id.setup_device_mode_tc).setEnabled(true)
            findViewById<TextEdit>(R.id.setup_device_build_tc).setEnabled(true)
            findViewById<TextEdit>(R.id.setup_device_unit_tc).setEnabled(true)
            findViewById<TextEdit>(R.id.setup_device_index_tc).setEnabled(true)
            findViewById<TextCombox>(R.id.setup_2wire_tc).setEnabled(true)
        } else {
            findViewById<TextCombox>(R.id.setup_device_mode_tc).setFocus(0)
            findViewById<TextCombox>(R.id.setup_device_mode_tc).setEnabled(false)

            findViewById<TextEdit>(R.id.setup_device_build_tc).setFocus(0)
            findViewById<TextEdit>(R.id.setup_device_build_tc).setEnabled(false)

            findViewById<TextEdit>(R.id.setup_device_unit_tc).setFocus(0)
            findViewById<TextEdit>(R.id.setup_device_unit_tc).setEnabled(false)

            findViewById<TextEdit>(R.id.setup_device_index_tc).setFocus(0)
            findViewById<TextEdit>(R.id.setup_device_index_tc).setEnabled(false)

            findViewById<TextCombox>(R.id.setup_2wire_tc).setFocus(0)
            findViewById<TextCombox>(R.id.setup_2wire_tc).setEnabled(false)
        }
    }

    override fun onTimer() {
        super.onTimer()
    }

    /**
     * Mode 1 forces building and unit to display "0" and locks them; any other mode shows the
     * stored sys.talk values and unlocks them.
     */
    private fun checkMode() {
        if (sys.panel.mode == 1) {
            findViewById<TextEdit>(R.id.setup_device_build_tc).setText("0")
            findViewById<TextEdit>(R.id.setup_device_unit_tc).setText("0")
            findViewById<TextEdit>(R.id.setup_device_build_tc).setEnabled(false)
            findViewById<TextEdit>(R.id.setup_device_unit_tc).setEnabled(false)
        } else {
            findViewById<TextEdit>(R.id.setup_device_build_tc).setText(sys.talk.building.toString())
            findViewById<TextEdit>(R.id.setup_device_unit_tc).setText(sys.talk.unit.toString())
            findViewById<TextEdit>(R.id.setup_device_build_tc).setEnabled(true)
            findViewById<TextEdit>(R.id.setup_device_unit_tc).setEnabled(true)
        }
    }

    override fun onKey(key: String) {
        // Every key press, even one swallowed by the dialog, restarts the auto-return countdown.
        updateAutoToMainStart()
        if (promptDialog.isVisible) {
            return
        }
        // The focused control sees every key through doClick before the editing check, which is
        // how a '#' key reaches the unlock listeners.
        if (mCtrl[mSelect] != null) {
            mCtrl[mSelect].doClick(key)
        }
        if (mCtrl[mSelect] != null) {
            // While a control is in edit mode it owns all keys, so '*', 'B', 'C', '2', '8' and '#'
            // do not navigate.
            if (mCtrl[mSelect].isEdit()) {
                mCtrl[mSelect].doKey(key)
                return
            }
        }
        when (key[0]) {
            '*' -> finish()
            'B' -> {
                if (isLoopSelect) {
                    // With looping on, moving back from 0 wraps to the last slot, e.g. mMax 8
                    // gives 7.
                    setFocus(((if (mSelect > 0) mSelect else mMax) - 1))
                } else if (mSelect > 0) {
                    setFocus((mSelect - 1))
                } else if (mSelect == 0 && pageMax > 1 && pageIndex > 0) {
                    // At the first slot of a later page, focus index is set to 7 and the previous
                    // page is loaded; loadPageByIndex then calls setFocus with it.
                    mSelect = 7
                    pageIndex -= 1
                    loadPageByIndex(pageIndex)
                }
            }
            'C' -> {
                if (isLoopSelect) {
                    // With looping on, moving forward wraps with modulo, e.g. mMax 8 and mSelect 7
                    // give 0.
                    setFocus((mSelect + 1) % mMax)
                } else if (mSelect < (mMax - 1)) {
                    setFocus((mSelect + 1))
                } else if (mSelect >= (mMax - 1)) {
                    // At the last slot, focus moves to slot 0 of the next page only when a next
                    // page exists; otherwise the key does nothing.
                    if (pageMax > 1 && pageIndex < (pageMax - 1)) {
                        mSelect = 0
                        pageIndex += 1
                        loadPageByIndex(pageIndex)
                    }
                }
            }
            '2' -> {
                // '2' and '8' switch pages directly and always land on the first slot.
                if (pageMax > 1 && pageIndex > 0) {
                    mSelect = 0
                    pageIndex -= 1
                    loadPageByIndex(pageIndex)
                }
            }
            '8' -> {
                if (pageMax > 1 && pageIndex < (pageMax - 1)) {
                    mSelect = 0
                    pageIndex += 1
                    loadPageByIndex(pageIndex)
                }
            }
            '#' -> {
                if (mCtrl[mSelect] != null) {
                    // Hands focus mode 2 to the focused control; what that mode means is defined
                    // by the control, not here.
                    mCtrl[mSelect].setFocus(2)
                }
            }
        }
    }

    private fun getModeItems(): Array<String> {
        return ArrayStringsUtil.getSetupDeviceModeArray(resources)
    }

    private fun toDisplayMode(mode: Int): Int {
        val items = getModeItems()
        // Returns 0 when the stored mode is outside the item list, for example mode 5 with three
        // items; mode 2 with three items is kept as 2.
        return if (mode >= items.size) 0 else mode
    }
}
