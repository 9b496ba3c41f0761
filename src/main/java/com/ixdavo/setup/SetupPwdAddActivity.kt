/*
 * Runs a keypad-driven setup screen that stores a new password together with the relays it may
 * operate. The caller passes the current relay choice as a semicolon-separated index string, which
 * preselects check marks, and chkRelays then shows one to three relay rows depending on SysAccess
 * and adjusts spacing for some locales. processOnKey either forwards keys to the TextEdit being
 * edited or moves a selection index across the text controls and then the relay rows, with '#'
 * toggling a relay. register runs from the first TextEdit's listeners, saves through PwdAccess
 * and, on success, returns the chosen relays to the caller after a short delay.
 */
package com.ixdavo.setup

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.ixdavo.misc.PwdAccess
import com.ixdavo.misc.PwdData
import com.ixdavo.misc.Sound
import com.ixdavo.misc.SysAccess
import com.ixdavo.panel.R
import com.ixdavo.v700.Constants
import com.ixdavo.v700.DensityUtils
import com.ixdavo.v700.LogUtils
import com.ixdavo.widget.TextEdit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SetupPwdAddActivity : SetupBaseLabel() {
    private var TAG = this.javaClass.simpleName
    private var curSelected = 0
    private val selectIv = ArrayList<View>()
    /**
     * Number of relay rows reachable by key navigation, set by chkRelays to 1, 2 or 3; those rows
     * take selection indexes mMax to mMax + relayNum - 1.
     */
    private var relayNum = 0
    /**
     * Main-thread scope used only for the delayed finish after a successful save; cancelled in
     * onDestroy.
     */
    private val mCoroutineScope = CoroutineScope(Dispatchers.Main)

    companion object {
        // Intent extra key used both for the incoming relay string and for the result handed back
        // to the caller.
        val INDEX_RELAYS = "relays"

        fun start(
            context: Activity,
            relays: String,
            requestCode: Int,
        ) {
            val intent = Intent(context, SetupPwdAddActivity::class.java)
            intent.putExtra(INDEX_RELAYS, relays)
            intent.flags = Intent.FLAG_ACTIVITY_NO_ANIMATION
            // Started for a result, so the caller receives RESULT_OK and the updated relay string
            // under INDEX_RELAYS once a password has been added.
            context.startActivityForResult(intent, requestCode)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Assigned ahead of super.onCreate, so it is already true while the base class's onCreate
        // runs.
        openBroadcast = true
        super.onCreate(savedInstanceState)
        // Both layouts must define the same view IDs, because all later lookups are shared between
        // them.
        if (Constants.isLayoutRtl(this)) {
            setContentView(R.layout.activity_setup_pwd_add_rtl)
        } else {
            setContentView(R.layout.activity_setup_pwd_add)
        }
        // Without the extra, mRelays stays empty, and chkRelays then preselects only the first
        // relay.
        mRelays = intent.getStringExtra(INDEX_RELAYS) ?: mRelays
        initView()
    }

    private var mRelays = ""
    private var mPassword = ""
    private fun initView() {
        this.isLoopSelect = true
        var etId = findViewById<TextEdit>(R.id.setup_r_tc)
        etId.setOnFinishListener { result ->
            LogUtils.d(TAG, "finish")
            if (result) {
                register()
            }
        }
        etId.setOnEditListener {
            LogUtils.d(TAG, "edit")
            register()
            etId.setFocus(1)
        }
        add(etId)

        var editText = findViewById<TextEdit>(R.id.setup_pwd_a_tc)
        // Password input is capped at 8 characters.
        editText.setLength(8)
        editText.setOnFinishListener { result ->
            if (result) {
                mPassword = editText.text.toString()
            } else {
                // A failed or cancelled edit restores the last accepted password, which is empty
                // until one has been accepted.
                editText.setText(mPassword)
            }
        }
        add(editText)

        // Index 1 is the password field, the second control added above.
        setFocus(1)

        chkRelays()
    }

    private fun chkRelays() {
        // Only the tokens "0", "1" and "2" are recognised; for example "0;2" ticks the first and
        // third relays and any other token is ignored. Each match toggles the check mark rather
        // than forcing it on.
        if (mRelays.isNotBlank()) {
            val relayArr = mRelays.split(";")
            relayArr.forEach {
                when (it) {
                    "0" -> {
                        selectCb(findViewById<ImageView>(R.id.iv_one))
                    }
                    "1" -> {
                        selectCb(findViewById<ImageView>(R.id.iv_two))
                    }
                    "2" -> {
                        selectCb(findViewById<ImageView>(R.id.iv_three))
                    }
                }
            }
        } else {
            selectCb(findViewById<ImageView>(R.id.iv_one))
        }

        val locale = resources.configuration.locale
        val visibleRelayCount = SysAccess.getVisibleRelayCount()
        findViewById<TextView>(R.id.txt_one).text = SysAccess.getRelayDisplayName(this, 0)
        findViewById<TextView>(R.id.txt_two).text = SysAccess.getRelayDisplayName(this, 1)
        findViewById<TextView>(R.id.txt_three).text = SysAccess.getRelayDisplayName(this, 2)
        // With three or more relays all rows are shown, and Polish and Vietnamese get wider side
        // margins (50 and 70 dp) on the row container.
        if (visibleRelayCount >= 3) {
            findViewById<RelativeLayout>(R.id.layout_relay1).visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.layout_relay2).visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.layout_relay3).visibility = View.VISIBLE
            relayNum = 3
            if (locale != null) {
                if (locale.language == "pl") {
                    LogUtils.d(TAG, "pl")
                    val lp = findViewById<LinearLayout>(R.id.ll_relay).layoutParams as ConstraintLayout.LayoutParams
                    lp.marginStart = DensityUtils.dp2px(this, 50f)
                    lp.marginEnd = DensityUtils.dp2px(this, 50f)
                    findViewById<LinearLayout>(R.id.ll_relay).layoutParams = lp
                } else if (locale.language == "vi") {
                    LogUtils.d(TAG, "vi")
                    val lp = findViewById<LinearLayout>(R.id.ll_relay).layoutParams as ConstraintLayout.LayoutParams
                    lp.marginStart = DensityUtils.dp2px(this, 70f)
                    lp.marginEnd = DensityUtils.dp2px(this, 70f)
                    findViewById<LinearLayout>(R.id.ll_relay).layoutParams = lp
                }
            }
        } else {
            findViewById<RelativeLayout>(R.id.layout_relay1).visibility = View.VISIBLE
            // The second row is hidden when fewer than two relays are visible; the third row is
            // always removed in this branch.
            findViewById<RelativeLayout>(R.id.layout_relay2).visibility = if (visibleRelayCount >= 2) View.VISIBLE else View.GONE
            (findViewById<RelativeLayout>(R.id.layout_relay2).layoutParams as LinearLayout.LayoutParams).weight = 2F
            // In right-to-left layouts other than Arabic the second row is pushed away from the
            // first with end padding and margin; left-to-right layouts do the mirror image except
            // for Polish, Chinese and Vietnamese.
            if (Constants.isLayoutRtl(this) && (locale == null || locale.language != "ar")) {
                findViewById<RelativeLayout>(R.id.layout_relay2).setPadding(0, 0, DensityUtils.dp2px(this, 25F), 0)
                val lp = findViewById<RelativeLayout>(R.id.layout_relay2).layoutParams as LinearLayout.LayoutParams
                lp.marginEnd = DensityUtils.dp2px(this, 20f)
                findViewById<RelativeLayout>(R.id.layout_relay2).layoutParams = lp
            } else if (!Constants.isLayoutRtl(this)) {
                if (locale == null || (locale.language != "pl" && locale.language != "zh" && locale.language != "vi")) {
                    findViewById<RelativeLayout>(R.id.layout_relay2).setPadding(DensityUtils.dp2px(this, 25F), 0, 0, 0)
                    val lp = findViewById<RelativeLayout>(R.id.layout_relay2).layoutParams as LinearLayout.LayoutParams
                    lp.marginStart = DensityUtils.dp2px(this, 20f)
                    findViewById<RelativeLayout>(R.id.layout_relay2).layoutParams = lp
                }
            }
            findViewById<RelativeLayout>(R.id.layout_relay3).visibility = View.GONE
            relayNum = if (visibleRelayCount >= 2) 2 else 1
            if (locale != null) {
                // Arabic keeps the third row INVISIBLE, so it still takes space, and drops the
                // second row's weight back to 1; Polish and Vietnamese also use weight 1.
                if (locale.language == "ar") {
                    LogUtils.d(TAG, "ar")
                    findViewById<RelativeLayout>(R.id.layout_relay3).visibility = View.INVISIBLE
                    (findViewById<RelativeLayout>(R.id.layout_relay2).layoutParams as LinearLayout.LayoutParams).weight = 1F
                } else if (locale.language == "pl" || locale.language == "vi") {
                    LogUtils.d(TAG, "pl vi")
                    (findViewById<RelativeLayout>(R.id.layout_relay2).layoutParams as LinearLayout.LayoutParams).weight = 1F
                }
            }
        }
    }

    /**
     * Reads each check mark's tag ("1" means ticked) and builds two encodings: a semicolon list of
     * ticked indexes for the caller and a comma list of three flags for PwdData.
     */
    private fun register() {
        var relay0 = "0"
        var relay1 = "0"
        var relay2 = "0"
        // 获取选择的继电器组
        if (findViewById<ImageView>(R.id.iv_one).tag == "1") {
            relay0 = "1"
        }
        if (findViewById<ImageView>(R.id.iv_two).tag == "1") {
            relay1 = "1"
        }
        if (findViewById<ImageView>(R.id.iv_three).tag == "1") {
            relay2 = "1"
        }
        if (relay0 == "1" || relay1 == "1" || relay2 == "1") {
            // Example: first and third ticked gives "0;" + "" + "2;" = "0;2;", and the next line
            // trims the trailing separator to "0;2". With nothing ticked, mRelays keeps its
            // previous value.
            var relays = "${if (relay0 == "1") "0;" else ""}${if (relay1 == "1") "1;" else ""}${if (relay2 == "1") "2;" else ""}"
            if (!TextUtils.isEmpty(relays)) relays = relays.substring(0, relays.length - 1)
            mRelays = relays
        }

        // The flags keep a fixed position per relay, so the same example stores "1,0,1"; only a
        // return value of 1 is treated as success.
        var add = PwdAccess.addPwd(PwdData(mPassword, "${relay0},${relay1},${relay2}"))
        if (add == 1) {
            SysAccess.save()
            Sound.play(Sound.modify_success, false, Sound.VOLUME_TYPE_PROMPT, null)
            // The 500 ms delay lets the success sound start before the screen closes; cancelling
            // the scope in onDestroy drops this step if the activity is destroyed first.
            mCoroutineScope.launch {
                delay(500)
                setResult(Activity.RESULT_OK, intent.putExtra(INDEX_RELAYS, mRelays))
                finish()
            }

        } else {
            Sound.play(Sound.OrderCardFailed, Sound.VOLUME_TYPE_PROMPT, null)
        }
    }

    override fun processOnKey(key: String) {
        LogUtils.d(TAG, "key:$key mSelect:$mSelect")
        LogUtils.d(TAG, "key:$key mMax:$mMax")
        LogUtils.d(TAG, "key:$key relayNum:$relayNum")
        // While a control is in edit mode it consumes every key, so '*' and navigation keys only
        // act outside editing.
        if (mSelect < mMax && mCtrl[mSelect] != null && mCtrl[mSelect].isEdit) {
            mCtrl[mSelect].doKey(key)
        } else if (key[0] == '*') {
            finish()
        } else if (key[0] == '2' || key[0] == 'B') {
            // Example with mMax = 2 and relayNum = 3: indexes 0 to 4 are valid, and moving up from
            // 0 with looping enabled wraps to 4.
            if (mSelect > mMax && mSelect < mMax + relayNum) {
                --mSelect
            } else if (this.isLoopSelect) {
                if (mSelect == 0) {
                    mSelect = mMax + relayNum - 1
                } else {
                    --mSelect
                }
            } else if (mSelect > 0) {
                --mSelect
            }

            refreshSelect()

        } else if (key[0] == '8' || key[0] == 'C') {
            // Moving down from the last relay row (index 4 in the same example) wraps to 0 when
            // looping is enabled; initView always enables it.
            if (mSelect >= mMax && mSelect < mMax + relayNum - 1) {
                ++mSelect
            } else if (this.isLoopSelect) {
                if (mSelect == mMax + relayNum - 1) {
                    mSelect = 0
                } else {
                    ++mSelect
                }
            } else {
                if (mSelect + 1 < mMax) {
                    ++mSelect
                }
            }

            refreshSelect()

        } else if (key[0] == '#') {
            // '#' toggles the relay at the selected row, or otherwise calls setFocus(2) on the
            // selected text control.
            if (mSelect == mMax) {
                selectCb(findViewById<ImageView>(R.id.iv_one))
            } else if (mSelect == mMax + 1) {
                selectCb(findViewById<ImageView>(R.id.iv_two))
            } else if (mSelect == mMax + 2) {
                selectCb(findViewById<ImageView>(R.id.iv_three))
            } else if (mCtrl[mSelect] != null) {
                mCtrl[mSelect].setFocus(2)
            }
        }
    }

    /**
     * Shows the pointer icon only beside the selected relay row and hides all three while a text
     * control is selected.
     */
    private fun refreshSelect() {
        LogUtils.d(TAG, "refreshSelect mSelect:$mSelect")
        if (mSelect == mMax) {
            findViewById<ImageView>(R.id.ivR1).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.ivR2).visibility = View.INVISIBLE
            findViewById<ImageView>(R.id.ivR3).visibility = View.INVISIBLE
        } else if (mSelect == mMax + 1) {
            findViewById<ImageView>(R.id.ivR1).visibility = View.INVISIBLE
            findViewById<ImageView>(R.id.ivR2).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.ivR3).visibility = View.INVISIBLE
        } else if (mSelect == mMax + 2) {
            findViewById<ImageView>(R.id.ivR1).visibility = View.INVISIBLE
            findViewById<ImageView>(R.id.ivR2).visibility = View.INVISIBLE
            findViewById<ImageView>(R.id.ivR3).visibility = View.VISIBLE
        } else {
            findViewById<ImageView>(R.id.ivR1).visibility = View.INVISIBLE
            findViewById<ImageView>(R.id.ivR2).visibility = View.INVISIBLE
            findViewById<ImageView>(R.id.ivR3).visibility = View.INVISIBLE
        }
        setFocus(mSelect)
    }

    /**
     * Toggles between the ticked and unticked states, keeping the tag in step with the icon
     * because register reads only the tag. Any tag other than "0", including none, is treated as
     * ticked and flips to unticked.
     */
    private fun selectCb(iv: ImageView) {
        if ("0" == iv.tag) {
            iv.tag = "1"
            iv.setImageResource(R.drawable.ic_selected)
        } else {
            iv.tag = "0"
            iv.setImageResource(R.drawable.ic_unselected)
        }
    }

    override fun onTimer() = super.onTimer()

    override fun onDestroy() {
        // Stops a pending delayed finish from calling setResult or finish after the activity is
        // destroyed.
        mCoroutineScope.cancel()
        super.onDestroy()
    }
}
