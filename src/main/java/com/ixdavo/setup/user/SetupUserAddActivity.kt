/*
 * Runs a key-driven, two-page form for adding or editing one person. Page one holds room, face,
 * card, pin mode and pin code fields; page two holds up to three relay checkboxes and a save row.
 * Data flows in a loop: a SetupUserAddViewModel, seeded from the launch intent, publishes LiveData
 * that the observers in initVM write into the views, while field listeners, key presses and
 * results from the card and face screens send changes back through its setters, and register asks
 * it to save. onKey moves mSelect and pageIndex, which come from the base label class, and
 * loadPageByIndex rebuilds a page's controls on every page change. The companion's faceUrl is
 * static state shared across instances: initData and onStop clear it, and onResume applies it.
 */
package com.ixdavo.setup.user

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import com.ixdavo.misc.Sound
import com.ixdavo.misc.SysAccess
import com.ixdavo.misc.SysSpecial
import com.ixdavo.model.person.PersonItem
import com.ixdavo.model.person.PersonUtil
import com.ixdavo.panel.FaceLabel
import com.ixdavo.panel.R
import com.ixdavo.setup.SetupBaseLabel
import com.ixdavo.setup.SetupCardActivity
import com.ixdavo.utils.ArrayStringsUtil
import com.ixdavo.v700.Constants
import com.ixdavo.v700.DensityUtils
import com.ixdavo.v700.LogUtils
import com.ixdavo.v700.ToastUtil
import com.ixdavo.v700.utils
import com.ixdavo.widget.TextCombox
import com.ixdavo.widget.TextEdit
import com.ixdavo.widget.isFastClick
import java.util.Locale
import kotlin.random.Random

class SetupUserAddActivity : SetupBaseLabel() {
    private lateinit var mSetupUserAddViewModel: SetupUserAddViewModel
    private val TAG = javaClass.simpleName
    /**
     * mType and mIndex are read once from the launch intent; only mType 1 lets the broadcasts
     * handled below close the screen.
     */
    private var mType = 0
    /**
     * Stays -1 when the caller passes no index, and is handed unchanged to the card screen.
     */
    private var mIndex = -1
    /**
     * Set to 1, 2 or 3 by chkRelaysByModels from the visible relay count.
     */
    private var relayNum = 0
    /**
     * txtUp and txtDn are looked up again on every initView call.
     */
    private var txtUp: TextView? = null
    private var txtDn: TextView? = null
    private var isLock = false

    companion object {
        val TYPE_KEY = "type"
        val USER_DATA_KEY = "user_data"
        val INDEX_KEY = "index"

        /**
         * Packs the type, person and index as extras that initVM reads back under the same keys;
         * FLAG_ACTIVITY_NEW_TASK lets a context that is not an activity start it.
         */
        fun start(context: Context, type: Int = 0, userData: PersonItem? = null, index: Int = -1) {
            Intent(context, SetupUserAddActivity::class.java).apply {
                putExtra(TYPE_KEY, type)
                putExtra(USER_DATA_KEY, userData)
                putExtra(INDEX_KEY, index)
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION
            }.also {
                context.startActivity(it)
            }

        }

        /**
         * Lives in the companion, so it is shared by all instances and survives until initData or
         * onStop clears it; onResume hands any non-empty value to the view model.
         */
        var faceUrl = ""
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so it is already in place while the base class's onCreate
        // runs; setIntentFilter and handleBroadcastReceiver are the receiving side.
        openBroadcast = true
        super.onCreate(savedInstanceState)
        // Both layouts must carry the same view ids, because every findViewById below is shared.
        if (Constants.isLayoutRtl(this)) {
            setContentView(R.layout.activity_user_add_rtl)
        } else {
            setContentView(R.layout.activity_user_add)
        }

        // Observers are registered before the views are set up, but LiveData delivers only once
        // the activity is started, so the first values arrive after initView(0) has set field
        // modes and lengths.
        initVM()
        initData()
        initView(0)

        // Starts on the first control of page one, with two pages and no wrap-around.
        setFocus(0)
        txtUp?.visibility = View.VISIBLE
        txtDn?.visibility = View.VISIBLE
        setPageMax(2)
        setLoopSelect(false)
        Log.e("kevin", "mSelect: ${mSelect}")

    }

    private fun initVM() {
        // Scoped to this activity through ViewModelProvider; userData may be null, for example
        // when a new person is added.
        mSetupUserAddViewModel = ViewModelProvider(this).get(SetupUserAddViewModel::class.java)
        mType = intent.getIntExtra(TYPE_KEY, 0)
        mIndex = intent.getIntExtra(INDEX_KEY, mIndex)
        val userData = intent.getParcelableExtra<PersonItem>(USER_DATA_KEY)
        mSetupUserAddViewModel.init(0, mType, userData)

        // Only true closes the screen; false is ignored.
        mSetupUserAddViewModel.finishValue.observe(this) {
            if (it) {
                finish()
            }
        }
        // Empty messages are dropped, so posting "" clears without showing a toast.
        mSetupUserAddViewModel.showMsg.observe(this) {
            if (it.isNotEmpty()) {
                ToastUtil.show(this, it, 70f)
            }
        }
        // Position i maps to box i+1, so only the first three entries are drawn and the rest are
        // skipped. Each value goes to selectCb as open: 1 checks, 0 unchecks, any other value
        // toggles by tag. change stays false, so echoing the model's state never calls setRelay
        // back.
        mSetupUserAddViewModel.relays.observe(this) {
            LogUtils.d(TAG, "relays: ${it.joinToString()}")
            var i = 0
            it.forEach { open ->
                when (i) {
                    0 -> {
                        findViewById<ImageView>(R.id.iv_one).apply {
                            selectCb(this, open)
                        }
                    }

                    1 -> {
                        findViewById<ImageView>(R.id.iv_two).apply {
                            selectCb(this, open)
                        }
                    }

                    2 -> {
                        findViewById<ImageView>(R.id.iv_three).apply {
                            selectCb(this, open)
                        }
                    }
                }
                i++
            }
        }
        mSetupUserAddViewModel.nameLD.observe(this) {
            findViewById<TextView>(R.id.setup_username_te).text = it
        }
        mSetupUserAddViewModel.displayRoomLD.observe(this) {
            LogUtils.d(TAG, "displayRoomLD $it")
            LogUtils.d(TAG, "displayRoomLD ${findViewById<TextEdit>(R.id.setup_room_te).text}")
            findViewById<TextEdit>(R.id.setup_room_te).setText(it)
        }
        mSetupUserAddViewModel.pinModeLD.observe(this) {
            findViewById<TextCombox>(R.id.setup_pin_mode_te).setSelect(it)
        }
        mSetupUserAddViewModel.pinCodeShowLD.observe(this) {
            LogUtils.d(TAG, "pinCodeShowLD $it")
            // A shown value with a plus joins the room and the code. Example: room "1203" gives
            // 8-4 = 4 code digits, a length of 4+3+4 = 11, and "1203 + 5678" gets mText "1203 + ".
            // A room of ten characters clamps the code part to 0, for a length of 13.
            if (it.contains("+")) {
                val room = mSetupUserAddViewModel.roomLD.value ?: ""
                val pinCodeLength = (8 - room.length).let { length ->
                    if (length < 0) 0 else length
                }
                findViewById<TextEdit>(R.id.setup_pin_code_te).setLength(room.length + 3 + pinCodeLength)
                findViewById<TextEdit>(R.id.setup_pin_code_te).mText = it.substring(0, it.indexOf(" + ") + 3)
            } else {
                // A plain code is limited to eight characters, with no prefix.
                findViewById<TextEdit>(R.id.setup_pin_code_te).setLength(8)
                findViewById<TextEdit>(R.id.setup_pin_code_te).mText = ""
            }
            findViewById<TextEdit>(R.id.setup_pin_code_te).setText(it)
        }
        // The field shows only added or add, never the face itself.
        mSetupUserAddViewModel.hasFaceLD.observe(this) {
            findViewById<TextEdit>(R.id.setup_face_te).setText(if (it) getString(R.string.added) else getString(R.string.add))
        }
        mSetupUserAddViewModel.cardsLD.observe(this) {
            // The card field is likewise reduced to added or add, decided by PersonUtil.isHadCard.
            findViewById<TextEdit>(R.id.setup_card_te).setText(if (PersonUtil.isHadCard(it)) getString(R.string.added) else getString(R.string.add))
        }

    }

    private fun initData() {

        faceUrl = ""

    }


    override fun onKey(key: String?) {
        // While the current control is editing, every key, including * and #, goes to that control
        // and no navigation happens.
        if (mCtrl[mSelect] != null) {
            if (mCtrl[mSelect]!!.isEdit) {
                mCtrl[mSelect]?.doKey(key)
                return
            }
        }
        Log.d("kevin", "onKey: $key mSelect: $mSelect")
        when (key) {
            "B" -> {
                // Wrapping variant, which onCreate switches off. Example: with mMax 5, B from 0
                // goes to (5)-1 = 4, and C from 4 goes to (4+1)%5 = 0.
                if (isLoopSelect) {
                    val nextSelect = (if (mSelect > 0) mSelect else mMax) - 1
                    setFocus(nextSelect)
                    return
                }
                // On page one, B moves up one control; the rows of page two are handled below.
                if (mSelect > 0 && pageIndex == 0) {
                    setFocus(mSelect - 1)
                    return
                }
                // From the top of page two, B goes back to page one; 4 is the last of the five
                // fields that initView(0) adds, the pin code.
                if (mSelect == 0 && pageMax > 1 && pageIndex > 0) {
                    mSelect = 4
                    pageIndex--
                    loadPageByIndex(pageIndex)
                } else if (pageIndex == 1) {
                    // On page two the index just moves, and refreshRelay redraws the row marker
                    // and the save row's state.
                    mSelect--
                    refreshRelay()
                }
            }

            "C" -> {
                if (isLoopSelect) {
                    setFocus((mSelect + 1) % mMax)
                    return
                }
                // On page one, C moves down one control until the last field.
                if (mSelect < mMax - 1 && pageIndex == 0) {
                    setFocus(mSelect + 1)
                    return
                }
                // C from the last field of page one opens page two with mSelect 1, and
                // refreshRelay then marks the row for that index.
                if ((mSelect >= mMax - 1 && pageMax > 1 && pageIndex < pageMax - 1)) {
                    mSelect = 1
                    pageIndex++
                    loadPageByIndex(pageIndex)
                    refreshRelay()
                } else if (pageIndex == 1 && mSelect < mMax + 3) {
                    // mMax + 3 is the save row, the bottom of page two, so C stops there.
                    mSelect++
                    refreshRelay()
                }

            }

            "8" -> {
                // 8 and 2 jump a whole page and reset the selection to index 0.
                if (pageMax > 1 && pageIndex < pageMax - 1) {
                    mSelect = 0
                    pageIndex++
                    loadPageByIndex(pageIndex)
                }
            }

            "2" -> {
                if (pageMax > 1 && pageIndex > 0) {
                    mSelect = 0
                    pageIndex--
                    loadPageByIndex(pageIndex)
                }
            }

            "#" -> {

                // On page two, indices mMax to mMax + 3 stand for relay one, relay two, relay
                // three and save; lower indices are plain controls.
                if (pageIndex == 1) {
                    // change = true makes selectCb report the toggled state to the view model as
                    // setRelay(0, state).
                    if (mSelect == mMax) {
                        findViewById<ImageView>(R.id.iv_one).apply {
                            selectCb(this, change = true)
                        }
                    } else if (mSelect == mMax + 1) {
                        // With one relay the second relay row is the save row, as the third is
                        // with fewer than three.
                        if (SysAccess.getVisibleRelayCount() >= 2) {
                            findViewById<ImageView>(R.id.iv_two).apply {
                                selectCb(this, change = true)
                            }
                        } else {
                            // Passes state 2, the same state # gives fields on page one, to the
                            // save row.
                            mCtrl[0]!!.setFocus(2)
                        }
                    } else if (mSelect == mMax + 2) {
                        if (SysAccess.getVisibleRelayCount() >= 3) {
                            findViewById<ImageView>(R.id.iv_three).apply {
                                selectCb(this, change = true)
                            }
                        } else {
                            mCtrl[0]!!.setFocus(2)
                        }

                    } else if (mSelect == mMax + 3) {
                        // The save row itself.
                        mCtrl[0]!!.setFocus(2)
                    } else {
                        // Indices below mMax on page two go straight to that control.
                        mCtrl[mSelect]?.setFocus(2)
                    }
                } else {
                    // On page one, # passes state 2 to the current field, whose edit listener,
                    // such as those of face, card or pin code, then acts.
                    mCtrl[mSelect]?.setFocus(2)
                }

            }

            "*" -> {
                // Closes at once; nothing in the view model is saved on this path.
                finish()
            }

            else -> {}
        }
    }

    override fun loadPageByIndex(index: Int) {
        super.loadPageByIndex(index)
        // A fresh 64-slot array drops the other page's controls before initView registers this
        // page's.
        mCtrl = arrayOfNulls(64)
        if (index == 0) {
            loadPageOne()
        } else {
            loadPageTwo()
        }
        // Callers set mSelect before calling, so focus lands on the row they chose.
        setFocus(mSelect)
    }

    private fun loadPageOne() {
        findViewById<ConstraintLayout>(R.id.cl_page_one).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.cl_page_two).visibility = View.GONE
        // Listeners on page one are set again each time the page is shown, replacing the earlier
        // ones on the same views.
        initView(0)

    }

    private fun loadPageTwo() {
        findViewById<ConstraintLayout>(R.id.cl_page_one).visibility = View.GONE
        findViewById<LinearLayout>(R.id.cl_page_two).visibility = View.VISIBLE
        initView(1)
    }

    private fun initView(page: Int) {
        txtUp = findViewById<TextView>(R.id.textView22)
        txtDn = findViewById<TextView>(R.id.textView202)
        when (page) {
            0 -> {
                findViewById<TextEdit>(R.id.setup_room_te).apply {
                    // The room format follows the apartment number rule: type 2 uses mode 2 with
                    // 12 characters, type 3 uses mode 3 with 10, and any other type uses mode 0
                    // with 4.
                    when (utils.apartmentNoRuleType()) {
                        2 -> {
                            setMode(2)
                            setLength(12)
                        }

                        3 -> {
                            setMode(3)
                            setLength(10)
                        }

                        else -> {
                            setMode(0)
                            setLength(4)
                        }
                    }

                    setOnFinishListener {
                        // true means the edit was confirmed.
                        if (it) {
                            // An empty room is refused with a failure sound, and the view model
                            // keeps its previous room.
                            if (findViewById<TextEdit>(R.id.setup_room_te).text.toString() == "") {
                                Sound.play(Sound.OrderModifyFailed, Sound.VOLUME_TYPE_PROMPT, null)
                                return@setOnFinishListener
                            }
                            val roomInput = findViewById<TextEdit>(R.id.setup_room_te).text.toString()
                            LogUtils.d(TAG, "setup_room_te $roomInput")
                            mSetupUserAddViewModel.setRoom(roomInput)
                        } else {
                            // When the edit is not confirmed, the view model is asked to resend
                            // the room instead of storing the input.
                            mSetupUserAddViewModel.sendDisplayRoomAgain()
                        }
                    }
                    add(this)
                }



                findViewById<TextEdit>(R.id.setup_face_te).apply {
                    setOnFinishListener {

                    }
                    setOnEditListener {
                        LogUtils.d(TAG, "edit ==   edit")
                        // Drops a second edit that comes too soon after the last click.
                        if (isFastClick()) return@setOnEditListener
                        // A non-zero face enable starts face registration; both result paths
                        // below, onActivityResult and faceUrl in onResume, pass the picture path
                        // to setAddFacePicPath.
                        if (SysSpecial.face.enable != 0) {
                            FaceLabel.startRegister(this@SetupUserAddActivity, "", -1)
                        } else {
                            val faceError = getString(R.string.setup_addface_fail)
                            ToastUtil.show(
                                this@SetupUserAddActivity,
                                faceError,
                                70f
                            )
                            Sound.play(Sound.OrderModifyFailed, Sound.VOLUME_TYPE_PROMPT, null)
                        }
                        // Inside apply this calls the TextEdit's own setFocus, not the activity's,
                        // and puts the field back in state 1 after the edit.
                        setFocus(1)
                    }
                    add(this)
                }

                findViewById<TextEdit>(R.id.setup_card_te).apply {
                    // Placeholder until the cardsLD observer sets the real label.
                    setText(getResources().getText(R.string.add))
                    setOnFinishListener { finish: Boolean ->
                        LogUtils.d(
                            TAG,
                            "finish ==   $finish"
                        )
                    }
                    setOnEditListener {
                        LogUtils.d(TAG, "edit ==   edit")

                        val cards = mSetupUserAddViewModel.cards
                        // Sends the view model's current cards and mIndex; the edited list returns
                        // in onActivityResult under SetupCardActivity.REQUEST_CODE.
                        SetupCardActivity.start(this@SetupUserAddActivity, cards, mIndex)
                        setFocus(1)
                    }
                    add(this)
                }

                findViewById<TextCombox>(R.id.setup_pin_mode_te).apply {
                    val list = ArrayStringsUtil.getSetupPinModeArray(resources)
                    setTextArray(list)
                    setOnFinishListener {
                        if (it) {
                            // Stores the index of the chosen entry, not its text.
                            mSetupUserAddViewModel.setPinMode(
                                findViewById<TextCombox>(R.id.setup_pin_mode_te).mSelect
                            )
                        } else {
                            // When not confirmed, the view model is asked to resend the pin mode,
                            // as the room field does.
                            mSetupUserAddViewModel.sendPinModeAgain()
                        }
                    }
                    add(this)
                }

                findViewById<TextEdit>(R.id.setup_pin_code_te).apply {
                    setOnFinishListener {
                        if (it) {
                            val text = findViewById<TextEdit>(R.id.setup_pin_code_te).text.toString()
                            // The code is stored before the display form is switched back, so the
                            // switch works on the new code.
                            mSetupUserAddViewModel.setPinCode(text)
                            mSetupUserAddViewModel.changePinCodeShow()
                        }
                    }
                    setOnEditListener {
                        // Starting an edit is the only place that calls changePinCodeShow(true).
                        mSetupUserAddViewModel.changePinCodeShow(true)
                        LogUtils.d(TAG, "edit")
                    }
                    add(this)
                }


            }

            1 -> {

                findViewById<TextEdit>(R.id.setup_r_tc).apply {
                    setOnFinishListener { finish: Boolean ->
                        LogUtils.d(TAG, "finish")
                        if (finish) {
                            // Both a confirmed finish and an edit call register; its isFastClick
                            // check drops a second call that comes close behind the first.
                            register()
                        }
                    }
                    setOnEditListener {
                        LogUtils.d(TAG, "edit")
                        register()
                        setFocus(1)
                    }
                    add(this)
                }

                // Relay rows are set up again each time page two is loaded.
                chkRelaysByModels()
            }

            else -> {}
        }


    }

    private fun chkRelaysByModels() {
        val visibleRelayCount = SysAccess.getVisibleRelayCount()
        findViewById<AppCompatTextView>(R.id.txt_one).apply {
            // All three labels are set even when a row is then hidden.
            text = SysAccess.getRelayDisplayName(this@SetupUserAddActivity, 0)
        }
        findViewById<AppCompatTextView>(R.id.txt_two).apply {
            text = SysAccess.getRelayDisplayName(this@SetupUserAddActivity, 1)
        }
        findViewById<AppCompatTextView>(R.id.txt_three).apply {
            text = SysAccess.getRelayDisplayName(this@SetupUserAddActivity, 2)
        }
        // Three or more visible relays show all rows; otherwise row three is hidden and row two is
        // shown only for two relays.
        if (visibleRelayCount >= 3) {
            findViewById<RelativeLayout>(R.id.layout_relay1).visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.layout_relay2).visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.layout_relay3).visibility = View.VISIBLE
            relayNum = 3
        } else {
            findViewById<RelativeLayout>(R.id.layout_relay1).visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.layout_relay2).visibility =
                if (visibleRelayCount >= 2) View.VISIBLE else View.GONE
            // Padding on the relay-two marker is 25 dp, or 0 for Chinese, and is put on the left
            // for RTL and on the right otherwise, so it always sits on the end side.
            var rightMargin = 25f
            val language = resources.configuration.locale?.language?.lowercase(Locale.ROOT)
            if (language != null) {
                LogUtils.d(TAG, "language3  : $language")
            }
            when (resources.configuration.locale?.language?.lowercase(Locale.ROOT)) {
                "zh" -> rightMargin = 0f
                else -> {}
            }
            if (Constants.isLayoutRtl(this)) {
                findViewById<ImageView>(R.id.ivR2).setPadding(
                    DensityUtils.dp2px(
                        this,
                        rightMargin
                    ), 0, 0, 0
                )
            } else {
                findViewById<ImageView>(R.id.ivR2).setPadding(
                    0, 0, DensityUtils.dp2px(
                        this,
                        rightMargin
                    ), 0
                )
            }

            findViewById<RelativeLayout>(R.id.layout_relay3).visibility = View.GONE
            // Example: one visible relay gives relayNum 1 and leaves only row one shown.
            relayNum = if (visibleRelayCount >= 2) 2 else 1
        }
    }

    /**
     * Shows the arrow of the current relay row and sets the save row's state: 0 while a relay row
     * or a lower index is current, 1 when the save row is current. A hidden relay's row counts as
     * the save row; with two relays, for example, mMax + 2 shows no arrow and passes 1, matching
     * what # does there.
     */
    private fun refreshRelay() {
        if (mSelect == mMax) {
            findViewById<ImageView>(R.id.ivR1).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.ivR2).visibility = View.INVISIBLE
            findViewById<ImageView>(R.id.ivR3).visibility = View.INVISIBLE
            mCtrl[0]!!.setFocus(0)
            return
        }
        if (mSelect == mMax + 1) {
            val shown = SysAccess.getVisibleRelayCount() >= 2
            findViewById<ImageView>(R.id.ivR1).visibility = View.INVISIBLE
            findViewById<ImageView>(R.id.ivR2).visibility = if (shown) View.VISIBLE else View.INVISIBLE
            findViewById<ImageView>(R.id.ivR3).visibility = View.INVISIBLE
            mCtrl[0]!!.setFocus(if (shown) 0 else 1)
            return
        }
        if (mSelect == mMax + 2) {
            if (SysAccess.getVisibleRelayCount() >= 3) {
                findViewById<ImageView>(R.id.ivR1).visibility = View.INVISIBLE
                findViewById<ImageView>(R.id.ivR2).visibility = View.INVISIBLE
                findViewById<ImageView>(R.id.ivR3).visibility = View.VISIBLE
                mCtrl[0]!!.setFocus(0)
            } else {
                findViewById<ImageView>(R.id.ivR1).visibility = View.INVISIBLE
                findViewById<ImageView>(R.id.ivR2).visibility = View.INVISIBLE
                findViewById<ImageView>(R.id.ivR3).visibility = View.INVISIBLE
                mCtrl[0]!!.setFocus(1)
            }
            return
        }
        if (mSelect == mMax + 3) {
            findViewById<ImageView>(R.id.ivR1).visibility = View.INVISIBLE
            findViewById<ImageView>(R.id.ivR2).visibility = View.INVISIBLE
            findViewById<ImageView>(R.id.ivR3).visibility = View.INVISIBLE
            mCtrl[0]!!.setFocus(1)
            return
        }
        // Any index below mMax: no arrow, and the save row is not marked.
        findViewById<ImageView>(R.id.ivR1).visibility = View.INVISIBLE
        findViewById<ImageView>(R.id.ivR2).visibility = View.INVISIBLE
        findViewById<ImageView>(R.id.ivR3).visibility = View.INVISIBLE
        mCtrl[0]!!.setFocus(0)
    }


    /**
     * Handle click event of checkbox.
     *
     * @param iv checkbox view
     */
    private fun selectCb(iv: ImageView, open: Int = -1, change: Boolean = false) {
        // open is copied to a local so a toggle can record the state it chose.
        var open = open
        if (open == 1) {//选中
            iv.tag = "1"
            iv.setImageResource(R.drawable.ic_selected)
        } else if (open == 0) {//未选中
            iv.tag = "0"
            iv.setImageResource(R.drawable.ic_unselected)
        } else {
            // Any tag other than "0", including null on a box never set, toggles to unchecked.
            if ("0" == iv.tag) {//选中
                iv.tag = "1"
                iv.setImageResource(R.drawable.ic_selected)
                open = 1
            } else {//未选中
                iv.tag = "0"
                iv.setImageResource(R.drawable.ic_unselected)
                open = 0
            }
        }
        // Only user toggles (change = true) reach the view model; drawing alone stops here.
        if (!change) return
        var index = -1
        // Matches the view by identity against the three boxes; any other view leaves index at -1.
        when (iv) {
            findViewById<ImageView>(R.id.iv_one) -> {
                index = 0
            }

            findViewById<ImageView>(R.id.iv_two) -> {
                index = 1
            }

            findViewById<ImageView>(R.id.iv_three) -> {
                index = 2
            }
        }
        mSetupUserAddViewModel.setRelay(index, open)
    }

    private fun getNum(size: Int, src: String): String {
        // An empty src gives "0000" whatever the size. Otherwise the number is zero-padded to size
        // digits, so getNum(6, "42") gives "000042"; a src that is not a number makes toInt throw
        // NumberFormatException.
        if (TextUtils.isEmpty(src)) return "0000"
        return String.format(Locale.ENGLISH, "%0" + size + "d", src.toInt())
    }

    private fun getRandomNum(size: Int): String {
        // Builds size random decimal digits, each from 0 to 9, so getRandomNum(4) gives four
        // digits; a size of zero or less gives "".
        val s = StringBuilder()
        if (size > 0) {
            for (i in 0 until size) {
                s.append(Random.nextInt(10))
            }
        }
        return s.toString()
    }

    /**
     * Save settings through the view model.
     */
    private fun register() {
        LogUtils.d(TAG, "register    ")
        // Skipped when the click comes too soon after the last one or when the activity is already
        // finishing.
        if (isFastClick() || isFinishing) return

        // Saving, and any finishValue or showMsg that follows, is left to the view model.
        mSetupUserAddViewModel.save()
    }

    override fun onTimer() {
        super.onTimer()

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        LogUtils.d(TAG, "onActivityResult=$requestCode")
        // -1 is Activity.RESULT_OK, so cancelled results from the card and face screens are
        // ignored.
        if (resultCode == -1) {
            if (requestCode == SetupCardActivity.REQUEST_CODE) {
                // set RFID
                if (data != null) {
                    val cards: String? = data.getStringExtra(SetupCardActivity.KEY_CARDS)
                    if (cards != null) {
                        LogUtils.d(TAG, "cards=$cards")
                        // The card list string is passed on unchanged for the view model to parse.
                        mSetupUserAddViewModel.setCards(cards)
                    }
                }
            } else if (requestCode == FaceLabel.REQUEST_CODE) {
                LogUtils.d(TAG, "face= $data")
                if (data != null) {
                    val face: String? = data.getStringExtra(FaceLabel.KEY_URL)
                    if (face != null) {
                        LogUtils.d(TAG, "face= $face")
                        // The success toast shows only when a face path actually came back.
                        mSetupUserAddViewModel.setAddFacePicPath(face)
                        val succeed = getString(R.string.succeed)
                        ToastUtil.show(
                            this,
                            succeed,
                            70f
                        )
                    }
                }
            }
        }
    }

    override fun setIntentFilter(intentFilter: IntentFilter?) {
        super.setIntentFilter(intentFilter)
        intentFilter?.apply {
            // Both actions are handled in handleBroadcastReceiver below.
            addAction("action_remove_all_users_ui")
            addAction("action_update_all_users_ui")
        }
    }

    override fun handleBroadcastReceiver(intent: Intent?) {
        super.handleBroadcastReceiver(intent)
        when (intent?.action) {
            "action_remove_all_users_ui" -> {
                // Only screens started with type 1 close when all users are removed.
                if (mType == 1) finish()
            }

            "action_update_all_users_ui" -> {
                val bufFromDevice =
                    intent!!.getBooleanExtra("action_key_form_device", false)
                // A type-1 screen stays open only for updates flagged as coming from the device.
                if (mType == 1 && !bufFromDevice) finish()
            }

            else -> {}
        }
    }

    override fun onResume() {
        super.onResume()
        LogUtils.d(TAG, "onResume=$this")
        // Any face path left in the shared faceUrl is handed to the view model each time the
        // screen resumes, until onStop clears it.
        if (!TextUtils.isEmpty(faceUrl)) {
            LogUtils.d(TAG, "onResume face= $faceUrl")
            mSetupUserAddViewModel.setAddFacePicPath(faceUrl)
        }
        LogUtils.d(TAG, "onResume faceUrl= $faceUrl")
    }

    override fun onStart() {
        super.onStart()
        LogUtils.d(TAG, "onStart=$this")
        // The result is discarded; the call matters only for its effect on the fast-click timing
        // that the edit listeners and register check.
        isFastClick()

    }

    override fun onStop() {
        super.onStop()
        // Clearing here keeps a path from being applied again on a later resume.
        faceUrl = ""

    }

}
