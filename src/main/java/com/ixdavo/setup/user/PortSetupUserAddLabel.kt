/*
 * Runs the add-or-edit user screen: it reads a mode and an optional existing person from the
 * launching intent, hands them to SetupUserAddViewModel, and then keeps the form and the view
 * model in step in both directions. Edits made by the user flow through text watchers, switches,
 * spinners and list adapters into the view model's setters. View model changes come back through
 * LiveData observers that rewrite the views, detaching each text watcher during the write so the
 * change is not echoed back. Card numbers can come from a dialog or from a broadcast, and saving
 * is left to the view model, whose finishValue closes the screen.
 */
package com.ixdavo.setup.user

import android.annotation.SuppressLint
import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.InputFilter.LengthFilter
import android.text.TextUtils
import android.text.TextWatcher
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.Group
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ixdavo.misc.Sound
import com.ixdavo.misc.SysAccess
import com.ixdavo.misc.SysSpecial
import com.ixdavo.model.access.CardUtil
import com.ixdavo.model.person.PersonHelper
import com.ixdavo.model.person.PersonItem
import com.ixdavo.panel.BaseLabel
import com.ixdavo.panel.FaceActivity
import com.ixdavo.panel.R
import com.ixdavo.port.adapter.CardItemAdapter
import com.ixdavo.port.adapter.RelayItemAdapter
import com.ixdavo.port.adapter.WeekItemAdapter
import com.ixdavo.port.bean.CardItem
import com.ixdavo.port.bean.WeekItem
import com.ixdavo.setup.SetupCardActivity
import com.ixdavo.utils.ArrayStringsUtil
import com.ixdavo.v700.Constants
import com.ixdavo.v700.KeyboardUtil
import com.ixdavo.v700.LogUtils
import com.ixdavo.v700.Model
import com.ixdavo.v700.ToastUtil
import com.ixdavo.v700.utils
import com.ixdavo.widget.AddCardDialog
import com.ixdavo.widget.ChangeTimePickerDialog
import com.ixdavo.widget.DensityUtil
import com.ixdavo.widget.PopSpinnerView
import com.ixdavo.widget.SimpleTextWatcher
import com.ixdavo.widget.isFastClick
import com.ixdavo.widget.singleClick
import com.github.gzuliyujiang.wheelpicker.DatePicker
import com.github.gzuliyujiang.wheelpicker.TimePicker
import com.github.gzuliyujiang.wheelpicker.contract.OnDatePickedListener
import com.github.gzuliyujiang.wheelpicker.entity.DateEntity
import com.github.gzuliyujiang.wheelpicker.entity.TimeEntity
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.flexbox.JustifyContent
import com.kyleduo.switchbutton.SwitchButton

import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The activity is its own focus and touch listener, used to hide the soft keyboard when the pin
 * mode spinner is reached; it also implements the date-picked callback, although the date picker
 * it builds reports through a lambda instead.
 */
class PortSetupUserAddLabel : BaseLabel(), View.OnFocusChangeListener, View.OnTouchListener, OnDatePickedListener {
    internal val TAG: String = javaClass.simpleName
    private lateinit var mSetupUserAddViewModel: SetupUserAddViewModel
    /**
     * back() only finishes the screen while this is false; onCreate resets it to false before
     * anything else runs.
     */
    private var isRegisterFace=false;
    private var mIndex=-1
    private var mPosition=-1;
    private val mCoroutineScope = CoroutineScope(Dispatchers.Main)
    /**
     * Edit mode (1) is also what lets the remove-all and update-all user broadcasts close this
     * screen; in add mode those broadcasts are ignored.
     */
    private var mType = 0            //0 添加 1 编辑
    private var mOldName = ""       //原用户名
    private var mOldRoom = ""       //原用户房号
    private var mOldPinCode = ""    //原用户密码
    private lateinit var mCardItemAdapter: CardItemAdapter
    private lateinit var mRelayAdapter: RelayItemAdapter
    private lateinit var mWeekAdapter: WeekItemAdapter
    private var mAddCardDialog: AddCardDialog? = null
    private var mTimePickerDialog: com.ixdavo.widget.ChangeTimePickerDialog? = null
    private var mDatePickerDialog: DatePickerDialog? = null
    private var mDatePicker: DatePicker? = null
    private var mTimePicker: TimePicker? = null
    private var hasNet=0
    private var relayNum=0
    /**
     * 密码数据源
     */
    private lateinit var pinModeDatalist: List<String>
    private var isLock = false
    private lateinit var mPinCodeTextWatcher: TextWatcher
    private lateinit var mPassNumTextWatcher: TextWatcher
    private lateinit var mUserTextWatcher: TextWatcher
    private lateinit var mRoomTextWatcher: TextWatcher
    private lateinit var mLyEffectiveTimeSet: View
    private lateinit var mBtSetupOk: Button
    private var mFirstPinMode=false

    private var curSelected=0
    private var isSaving=false
    private lateinit var weekArray: Array<out String>

    companion object {
        val TYPE_KEY = "type"
        val USER_DATA_KEY = "user_data"
        val INDEX_KEY = "index"

        // Puts the mode, the optional person and the index into the intent. FLAG_ACTIVITY_NEW_TASK
        // lets the call work from a non-activity context such as a service or broadcast receiver,
        // and NO_ANIMATION suppresses the transition.
        fun start(context: Context, type: Int = 0, userData: PersonItem? = null,index:Int=-1) {
            val starter = Intent(context, PortSetupUserAddLabel::class.java)
                .putExtra(TYPE_KEY, type)
                .putExtra(USER_DATA_KEY, userData)
                .putExtra(INDEX_KEY, index)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION)
            context.startActivity(starter)
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so the flag is already in place when the base class's own
        // onCreate runs.
        openBroadcast = true;
        isRegisterFace=false;
        super.onCreate(savedInstanceState)
        setTheme(R.style.ActivityThemeS617)
        setContentView(
            if (Constants.isLayoutRtl(this))
                R.layout.port_setup_user_add_rtl_s617
            else
                R.layout.port_setup_user_add_s617
        )
        // The order matters: initVM registers the pin display observer, which uses
        // mPinCodeTextWatcher, a field only created in initView. LiveData delivers values only
        // once the lifecycle is at least STARTED, which is after onCreate returns, so the watcher
        // exists by the time that observer first runs. chkData comes last because its observers
        // use the adapters that initView creates.
        initVM()
        initData()
        initView()
        chkData()

    }

    /**
     * Creates the view model scoped to this activity, seeds it from the intent, and wires the
     * closing, message and pin display observers.
     */
    private fun initVM() {
        // ViewModel
        mSetupUserAddViewModel = ViewModelProvider(this).get(SetupUserAddViewModel::class.java)
        // 获取用户数据
        mType = intent.getIntExtra(SetupUserAddActivity.TYPE_KEY, 0)
        // The person extra is null in add mode, and the view model receives that null together
        // with the mode read just above.
        val user = intent.getParcelableExtra<PersonItem>(SetupUserAddActivity.USER_DATA_KEY)
        mSetupUserAddViewModel.init(1,mType,user)
        // The view model signals completion, typically after a successful save, by posting true;
        // the screen then closes itself.
        mSetupUserAddViewModel.finishValue.observe(this) {
            if (it) {
                finish()
            }
        }
        // Empty messages are ignored, so the view model can clear showMsg without producing a
        // blank toast.
        mSetupUserAddViewModel.showMsg.observe(this) {
            if (it.isNotEmpty()) {
                ToastUtil.show(this, it ,100F)
            }
        }

        //密码显示
        mSetupUserAddViewModel.pinCodeShowLD.observe(this) { pci: String ->
            val room = mSetupUserAddViewModel.roomLD.value ?: ""
            val pmode = mSetupUserAddViewModel.pinModeLD.value
            val pinc = mSetupUserAddViewModel.pinCodeLD.value ?: ""
            // The display string decides the layout: when it contains " + ", the room part and the
            // editable pin part are shown separately; otherwise the whole string is shown as a
            // single label.
            val pinCodeShow = pci.contains(" + ")
            // The watcher is removed while the pin field is rewritten, so setText here does not
            // call setPinCode and start a loop back into this observer.
            findViewById<EditText>(R.id.user_pin_code).removeTextChangedListener(mPinCodeTextWatcher)
            when (pmode) {
                0 -> {
                    findViewById<TextView>(R.id.user_pin_code_text).visibility = View.VISIBLE;
                    findViewById<TextView>(R.id.user_pin_code_text_add).visibility = if (pinCodeShow) View.VISIBLE else View.GONE
                    findViewById<EditText>(R.id.user_pin_code).visibility = if (pinCodeShow) View.VISIBLE else View.GONE
                    // In mode 0 the room number and the pin together may hold at most 8
                    // characters. For example, room "12" leaves a 6-character limit on the pin
                    // field, and a room longer than 8 clamps the limit to 0 instead of going
                    // negative.
                    val pinLen = 8 - room.length
                    findViewById<EditText>(R.id.user_pin_code).filters = arrayOf<InputFilter>(
                        LengthFilter(if (pinLen >= 0) pinLen else 0)
                    )
                    // When the stored pin begins with room-length characters, only the tail after
                    // the room is put into the edit box. For example, room "12" with pin "123456"
                    // shows "12" in the label and "3456" in the field, with the cursor moved to
                    // the end.
                    if (pinc.length >= room.length && pinCodeShow) {
                        findViewById<TextView>(R.id.user_pin_code_text).text = room
                        findViewById<EditText>(R.id.user_pin_code).setText(StringBuilder(pinc).substring(room.length))
                        findViewById<EditText>(R.id.user_pin_code).setSelection(findViewById<EditText>(R.id.user_pin_code).text.length)
                    } else if (pinCodeShow) {
                        findViewById<TextView>(R.id.user_pin_code_text).text = room
                    } else if (pinc.length > room.length) {
                        // In the two collapsed cases the label shows the full display string plus
                        // a trailing space; only the second case also empties the edit field.
                        findViewById<TextView>(R.id.user_pin_code_text).text = "$pci "
                    } else {
                        findViewById<TextView>(R.id.user_pin_code_text).text = "$pci "
                        findViewById<EditText>(R.id.user_pin_code).setText("")
                    }
                }
                // Mode 1 hides both labels and shows the whole stored pin in one field limited to
                // 8 characters, with the cursor placed at the end.
                1 -> {
                    findViewById<TextView>(R.id.user_pin_code_text).visibility = View.GONE;
                    findViewById<TextView>(R.id.user_pin_code_text_add).visibility = View.GONE
                    findViewById<EditText>(R.id.user_pin_code).filters = arrayOf<InputFilter>(LengthFilter(8))
                    findViewById<EditText>(R.id.user_pin_code).setText(pinc)
                    findViewById<EditText>(R.id.user_pin_code).setSelection(pinc.length)
                    findViewById<EditText>(R.id.user_pin_code).visibility = View.VISIBLE
                }
            }
            // Reattached in every branch, including when the mode is neither 0 nor 1, so typing
            // always reaches the view model again.
            findViewById<EditText>(R.id.user_pin_code).addTextChangedListener(mPinCodeTextWatcher)
        }
    }

    /**
     * Adds this screen's four custom actions on top of whatever the base class registers; a null
     * filter is left untouched.
     */
    override fun setIntentFilter(intentFilter: IntentFilter?) {
        super.setIntentFilter(intentFilter)
        intentFilter?.apply {
            addAction("action_ui_touch_event")
            addAction("action_setup_user_card")
            addAction("action_remove_all_users_ui")
            addAction("action_update_all_users_ui")
        }
    }

    /**
     * Handles the registered actions after the base class has seen the intent; an intent without
     * an action is ignored.
     */
    override fun handleBroadcastReceiver(intent: Intent?) {
        super.handleBroadcastReceiver(intent)
        val action = intent?.action
        if (intent == null || action == null) return
        when (action) {
            "action_ui_touch_event" -> {
                LogUtils.d(TAG, "onReceive == ACTION_UI_TOUCH_EVENT")
                onKey("")
            }
            "action_setup_user_card" -> {
                // A card number delivered by broadcast goes through setCard, which can only fill
                // the open card dialog and never writes the card list directly.
                intent.getStringExtra("action_key_card")?.let { card ->
                    setCard(card)
                }
            }
            "action_remove_all_users_ui" -> {
                // Only an edit session is closed, since the person being edited may no longer
                // exist.
                if (mType==1) back();
            }
            "action_update_all_users_ui" -> {
                LogUtils.d(TAG, "onReceive == ACTION_UPDATE_ALL_USERS_UI")
                val fromDevice = intent.getBooleanExtra("action_key_form_device", false)
                // A missing extra counts as false, so an update broadcast without it also closes
                // an edit session.
                if(mType==1&&!fromDevice) back();
            }
        }
    }

    //初始化数据
    private fun initData() {
    }
    @SuppressLint("ClickableViewAccessibility", "NotifyDataSetChanged")
    private fun initView() {
        // Cached once, because the effective time visibility helper and the save listener use
        // these views repeatedly.
        mBtSetupOk = findViewById(R.id.btSetupOk)
        mLyEffectiveTimeSet = findViewById(R.id.ly_effective_time_set)
        when (mType) {
            0 -> findViewById<TextView>(R.id.tvTitle).text = getString(R.string.new_user)
            1 -> findViewById<TextView>(R.id.tvTitle).text = getString(R.string.user_edit)

        }

        //状态
        findViewById<SwitchButton>(R.id.user_status).setOnCheckedChangeListener { _, isChecked ->
            LogUtils.d(TAG, "setOnCheckedChangeListener ==  user_status +isChecked" + isChecked)
            mSetupUserAddViewModel.setStatus(isChecked)
        }
        //---------------- 名称 --------------------
        findViewById<EditText>(R.id.user_user).onFocusChangeListener = this
        findViewById<EditText>(R.id.user_room).onFocusChangeListener = this
        findViewById<EditText>(R.id.user_pin_code).onFocusChangeListener = this
        // ---------------- 添加 名称 --------------------
        mUserTextWatcher = object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int,
            ) {
                LogUtils.d(TAG, "beforeTextChanged user_user  == s$s")
            }

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int,
            ) {
                LogUtils.d(TAG, "onTextChanged  user_user == s$s")
                val strName = findViewById<EditText>(R.id.user_user).text.toString()
                mSetupUserAddViewModel.setName(strName)
            }

            override fun afterTextChanged(s: Editable?) {
                LogUtils.d(TAG, "afterTextChanged  user_user == i$s")
            }
        }
        findViewById<EditText>(R.id.user_user).addTextChangedListener(mUserTextWatcher)
        // The room field's keyboard type and maximum length depend on the apartment number rule
        // type. The room watcher re-reads the same rule type on every change, so any change to
        // these limits must match the checks made there.
        when (utils.apartmentNoRuleType()) {
            2 -> {
                findViewById<EditText>(R.id.user_room).inputType =  524289
                findViewById<EditText>(R.id.user_room).filters = arrayOf<InputFilter>(
                    LengthFilter(12)
                )
            }
            3 -> {
                findViewById<EditText>(R.id.user_room).inputType =  524289
                findViewById<EditText>(R.id.user_room).filters = arrayOf<InputFilter>(
                    LengthFilter(10)
                )
            }
            else -> {
                findViewById<EditText>(R.id.user_room).inputType = 0x00002//纯数字
                findViewById<EditText>(R.id.user_room).filters = arrayOf<InputFilter>(
                    LengthFilter(4)
                )
            }
        }


        // Validates each room edit against the current rule type. A rejected edit is undone by
        // putting back the text captured before the change and returning early, so the view model
        // only ever receives text that passed the checks.
        mRoomTextWatcher = object : TextWatcher {
            var old = ""
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int,
            ) {
                LogUtils.d(TAG, "beforeTextChanged   room == s$s")
                // Snapshot of the field before the change, used as the value to restore when the
                // new text fails validation.
                old = s.toString()
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                LogUtils.d(TAG, "onTextChanged  room ==  $s")
                val str = s.toString()
                when (utils.apartmentNoRuleType()) {
                    2 -> {
                        if (str.isNotEmpty()) {
                            // Kotlin's matches requires the whole string to match: digits followed
                            // by up to two dash groups that may be empty. "12-3-45" and "12-"
                            // pass, while "-5" and "1-2-3-4" are rejected.
                            val pattern2 = "^[0-9]+(-[0-9]*){0,2}".toRegex()
                            val match2 = pattern2.matches(str)
                            if (!match2) {
                                findViewById<EditText>(R.id.user_room).setText(old)
                                return
                            }
                        }

                        // Each dash-separated part is range-checked only when it parses as an Int.
                        // Empty parts are allowed so that a dash can be typed before the next
                        // digits.
                        if (str.contains("-")) {
                            val split = str.split("-")
                            val left = split[0]
                            if (left.length > 1 && left.startsWith("0")) {
                                findViewById<EditText>(R.id.user_room).setText(old)
                                return
                            }
                            // The first part must be between 1 and 999 and must not have a leading
                            // zero. "0-1" fails the range check, "05-1" fails the leading zero
                            // check, and "1000" fails the range check.
                            if (left.toIntOrNull() != null){
                                if (left.toInt()>999 || left.toInt()<1 ){
                                    findViewById<EditText>(R.id.user_room).setText(old)
                                    return
                                }
                            }

                            if (split.size > 1) {
                                val mid = split[1]
                                if (mid.isNotEmpty())
                                    if (mid.toIntOrNull()!=null)
                                        // The middle part is limited to 0..99, so "12-100" is
                                        // rolled back to the previous text.
                                        if (mid.toInt()>99 || mid.toInt()<0 ){
                                            findViewById<EditText>(R.id.user_room).setText(old)
                                            return
                                        }
                            }

                            if (split.size > 2) {
                                val right = split[2]
                                if (right.isNotEmpty())
                                    if (right.toIntOrNull()!=null)
                                        // The last part is limited to 0..9899; "1-2-9900" is
                                        // rejected.
                                        if (right.toInt()>9899 || right.toInt()<0 ){
                                            findViewById<EditText>(R.id.user_room).setText(old)
                                            return
                                        }
                            }
                        } else {
                            // Without a dash, the same rules as the first part apply: no leading
                            // zero and a value between 1 and 999.
                            if (str.length > 1 && str.startsWith("0")) {
                                findViewById<EditText>(R.id.user_room).setText(old)
                                return
                            }
                            if (str.toIntOrNull() != null){
                                if (str.toInt()>999 || str.toInt()<1 ) {
                                    findViewById<EditText>(R.id.user_room).setText(old)
                                    return
                                }
                            }
                        }
                    }
                    3->{
                        if (str.isNotEmpty()) {
                            // Rule type 3 allows only one optional dash group, so "12-34" passes
                            // and "12-3-4" is rejected; the part after the dash shares the 0..9899
                            // limit.
                            val pattern2 = "^[0-9]+(-[0-9]*)?".toRegex()
                            val match2 = pattern2.matches(str)
                            if (!match2) {
                                findViewById<EditText>(R.id.user_room).setText(old)
                                return
                            }
                        }
                        if (str.contains("-")) {
                            val split = str.split("-")
                            val left = split[0]
                            if (left.length > 1 && left.startsWith("0")) {
                                findViewById<EditText>(R.id.user_room).setText(old)
                                return
                            }
                            if (left.toIntOrNull()!=null){
                                if (left.toInt()>999 || left.toInt()<1 ) {
                                    findViewById<EditText>(R.id.user_room).setText(old)
                                    return
                                }
                            }
                            if (split.size > 1) {
                                val right = split[1]
                                if (right.isNotEmpty())
                                    if (right.toIntOrNull()!=null)
                                        if (right.toInt()>9899 || right.toInt()<0 ){
                                            findViewById<EditText>(R.id.user_room).setText(old)
                                            return
                                        }
                            }
                        } else {
                            if (str.length > 1 && str.startsWith("0")) {
                                findViewById<EditText>(R.id.user_room).setText(old)
                                return
                            }
                            if (str.toIntOrNull()!=null){
                                if (str.toInt()>999 || str.toInt()<1 ) {
                                    findViewById<EditText>(R.id.user_room).setText(old)
                                    return
                                }
                            }
                        }
                    }
                    else->{
                        // The default rule is purely numeric: no leading zero, and a value between
                        // 0 and 9899. With the 4-character limit, this rejects 9900 through 9999
                        // while still allowing "0".
                        if (str.startsWith("0") && str.length > 1) {
                            findViewById<EditText>(R.id.user_room).setText(old)
                            return
                        }
                        if (str.toIntOrNull()!=null){
                            if (str.toInt()>9899 || str.toInt()<0 ) {
                                findViewById<EditText>(R.id.user_room).setText(old)
                                return
                            }
                        }
                    }
                }
                // Reached only when every check passed. The text is read back from the view rather
                // than taken from the callback argument.
                val strRoom = findViewById<EditText>(R.id.user_room).text.toString()
                mSetupUserAddViewModel.setRoom(strRoom)
            }

            // Only logs; all validation and forwarding happen in onTextChanged.
            override fun afterTextChanged(s: Editable) {
                LogUtils.d(TAG, "afterTextChanged  room == i$s")
                val strRoom = findViewById<EditText>(R.id.user_room).text.toString()
                LogUtils.d(TAG, "afterTextChanged  room == i$strRoom")
            }
        }
        findViewById<EditText>(R.id.user_room).addTextChangedListener(mRoomTextWatcher)


        //添加人脸
        findViewById<TextView>(R.id.user_face).singleClick {
            showFaceActivity()
        }

        // findViewById returns null when the layout has no such view, and the ?. call then skips
        // wiring this second face entry point.
        findViewById<LinearLayout>(R.id.llUserFace)?.singleClick {
            showFaceActivity()
        }
        val cardRv = findViewById<RecyclerView>(R.id.user_card_rv)
        cardRv.layoutManager = LinearLayoutManager(this)
        // The card list always has a first row whose right-hand icon adds rows, while the icons on
        // the other rows remove them. The row layout follows the layout direction.
        mCardItemAdapter =
            CardItemAdapter(if (Constants.isLayoutRtl(this)) R.layout.item_rv_card_rtl_s617 else R.layout.item_rv_card_s617)
        mCardItemAdapter.setOnItemClickListener { _, _, position ->
            LogUtils.d(TAG, "setOnItemClickListener ==  user_card_rv + position $position")
            // Debounced so that a double tap cannot open two card dialogs on top of each other.
            if (isFastClick(500)) return@setOnItemClickListener
            //添加卡
            mCardItemAdapter.getItem(position)?.let { cardItem ->
                showAddCardDialog(position, cardItem)
            }
        }

        mCardItemAdapter.setOnItemChildClickListener { _, view, position ->
            LogUtils.d(TAG, "setOnItemChildClickListener ==  user_card_rv + position $position")
            if (isFastClick(300)) return@setOnItemChildClickListener
            when (view.id) {
                R.id.iv_right -> {
                    // Row 0 appends a blank card until Model.getPersonMaxCards() rows exist. For
                    // example, with a maximum of 3 and 3 rows present, the tap does nothing. Any
                    // other row is removed.
                    if (position == 0) {
                        val maxPersonCards = Model.getPersonMaxCards()
                        if (mCardItemAdapter.data.size < maxPersonCards) {
                            mCardItemAdapter.addData(CardItem(false, "", mCardItemAdapter.data.size))
                        }
                    } else {
                        mCardItemAdapter.remove(position)
                        // Only removal pushes the card list to the view model. A newly added row
                        // is blank and reaches the view model once its dialog is confirmed.
                        mSetupUserAddViewModel.setCards(mCardItemAdapter.getCards())
                    }
                    mCardItemAdapter.notifyDataSetChanged()
                }
            }
        }
        cardRv.adapter = mCardItemAdapter

        //------------密码模式----------------------
        pinModeDatalist = ArrayStringsUtil.getSetupPinModeArray(resources).toList()
        // The popup width depends on the device model and is given in dp, then converted to
        // pixels. The label callback maps each index to pinModeDatalist, so that list must have an
        // entry for every index the view model can report.
        val popWidth = if (Model.isAndroid10()) 232f else 300f
        findViewById<PopSpinnerView>(R.id.user_pin_mode_s617).init(
            pinModeDatalist.size,
            DensityUtil.dip2px(this, popWidth)
        ) { index ->
            pinModeDatalist[index]
        }
        findViewById<PopSpinnerView>(R.id.user_pin_mode_s617).setOnDoClickListener {
            LogUtils.d(TAG, "onItemSelectedListener   == i$it")
            LogUtils.d(TAG, "onItemSelectedListener   == mFirstPinMode$mFirstPinMode")
            // The chosen index goes only to the view model; the spinner text is updated by the
            // pinModeLD observer in chkData.
            mSetupUserAddViewModel.setPinMode(it)
        }
        findViewById<PopSpinnerView>(R.id.user_pin_mode_s617).onFocusChangeListener = this
        // The touch listener returns false, so the spinner still handles the touch after the
        // keyboard has been hidden.
        findViewById<PopSpinnerView>(R.id.user_pin_mode_s617).setOnTouchListener(this)

        //------------------- 密码 -------------------
        mPinCodeTextWatcher = object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int,
            ) {
                LogUtils.d(TAG, "beforeTextChanged  user_pin_code  == s$s")
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                LogUtils.d(TAG, "onTextChanged  user_pin_code == s$s")
            }

            // The whole field text is sent after every change. The pin display observer detaches
            // this watcher while it writes, which keeps these updates from feeding back into it.
            override fun afterTextChanged(s: Editable?) {
                LogUtils.d(TAG, "afterTextChanged  user_pin_code == i$s")
                val str = findViewById<EditText>(R.id.user_pin_code).text.toString()
                LogUtils.d(TAG, "afterTextChanged  user_pin_code == str ==$str")
                mSetupUserAddViewModel.setPinCode(str, true)
            }
        }
        findViewById<EditText>(R.id.user_pin_code).addTextChangedListener(mPinCodeTextWatcher)
        // Tapping the collapsed pin label asks the view model to show the split room-plus-pin
        // form, which then comes back through pinCodeShowLD.
        findViewById<TextView>(R.id.user_pin_code_text).setOnClickListener {
            LogUtils.d(    TAG    , "setOnClickListener == user_pin_code_text ")
            mSetupUserAddViewModel.changePinCodeShow(true)
        }

        //------------------- 密码 end------------------
        //==========通行次数===========
        findViewById<SwitchButton>(R.id.user_pass_num_enable).setOnCheckedChangeListener { _, isChecked ->
            LogUtils.d(TAG,  "setOnCheckedChangeListener ==  user_pass_num_enable +isChecked" + isChecked)
            mSetupUserAddViewModel.setPassNumEnable(isChecked)
        }

        //通行次数
        mPassNumTextWatcher = object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable?) {
                LogUtils.d(TAG,  "setOnCheckedChangeListener ==  user_pass_num_ +s$s")
                val strNum = findViewById<EditText>(R.id.user_number_of_passes).text.toString()
                // An empty field is sent as 0. The observer in chkData shows any value of 0 or
                // below as an empty field, so clearing the field and typing 0 look the same.
                mSetupUserAddViewModel.setPassNum((strNum.ifEmpty { "0" }).toInt())
            }
        }
        findViewById<EditText>(R.id.user_number_of_passes).addTextChangedListener(mPassNumTextWatcher)


        //-------------有效时间---------------
        findViewById<SwitchButton>(R.id.user_effective_time_enable).setOnCheckedChangeListener { _, isChecked ->
            LogUtils.d(TAG,  "setOnCheckedChangeListener ==  user_effective_time_enable +isChecked" + isChecked)
            // The flag goes to the view model, and the time section is also shown or hidden
            // immediately instead of waiting for the activeEnableLD observer.
            mSetupUserAddViewModel.setActiveEnable(isChecked)
            updateEffectiveTimeSectionVisible(isChecked)
        }
        findViewById<TextView>(R.id.user_effective_day_start).singleClick {
            showDatePickerDialog2(true)
        }
        findViewById<TextView>(R.id.user_effective_day_end).singleClick {
            showDatePickerDialog2(false)
        }
        findViewById<TextView>(R.id.user_effective_hm_start).singleClick {
            showTimePickerDialog2(true)
        }
        findViewById<TextView>(R.id.user_effective_hm_end).singleClick {
            showTimePickerDialog2(false)
        }
        //-------------有效时间》》》》》----------------
        //-------------星期》》》》》----------------
        findViewById<RecyclerView>(R.id.user_week_rv).layoutManager =
            GridLayoutManager(this, 3)
        mWeekAdapter =
            WeekItemAdapter(if (Constants.isLayoutRtl(this)) R.layout.item_rv_week_rtl_s617 else R.layout.item_rv_week_s617)
        // The week grid holds seven day items followed by an "all" item at position 7. Tapping any
        // item toggles its state through the view model, and the grid is rebuilt by the
        // activeWeekLD observer.
        mWeekAdapter.setOnItemClickListener { _, _, position ->
            LogUtils.d(
                TAG,
               
                "setOnItemClickListener ==  user_week_rv + position $position"
            )
            //点击全部
            if (position == 7) {
                mWeekAdapter.getItem(position)?.let {
                    if (it.checked) {
                        // If "all" is already checked, every day is cleared; otherwise every day
                        // is set, regardless of which days were on before.
                        mSetupUserAddViewModel.setActiveWeek(arrayOf(0, 0, 0, 0, 0, 0, 0))
                    } else {
                        mSetupUserAddViewModel.setActiveWeek(arrayOf(1, 1, 1, 1, 1, 1, 1))
                    }
                }
            } else {
                mWeekAdapter.getItem(position)?.let {
                    // List positions are shifted relative to the view model's day indices:
                    // position 0 maps to day 1, position 5 to day 6, and position 6 to day 0. The
                    // week observer uses the same formula.
                    val day = (position + 1) % 7
                    mSetupUserAddViewModel.setActiveWeek(day, if (it.checked) 0 else 1)
                }
            }
        }
        findViewById<RecyclerView>(R.id.user_week_rv).adapter = mWeekAdapter
        //-------------星期《《《《《----------------
        //-------------使能口》》》》》----------------
        val layoutManager = FlexboxLayoutManager(this)
        // Relay chips flow left to right, or right to left under an RTL layout, and wrap onto new
        // lines when they run out of width.
        if (Constants.isLayoutRtl(this)) {
            layoutManager.flexDirection = FlexDirection.ROW_REVERSE
        } else {
            layoutManager.flexDirection = FlexDirection.ROW
        }
        layoutManager.flexWrap = FlexWrap.WRAP
        layoutManager.justifyContent = JustifyContent.FLEX_START
        findViewById<RecyclerView>(R.id.user_relays_rv).layoutManager = layoutManager
        mRelayAdapter =
            RelayItemAdapter(if (Constants.isLayoutRtl(this)) R.layout.item_rv_relay_rtl_s617 else R.layout.item_rv_relay_s617)
        // The electric lock item toggles its own flag. Every other item toggles the relay whose
        // index equals the item's position in the list.
        mRelayAdapter.setOnItemClickListener { _, _, position ->
            LogUtils.d(TAG, "setOnItemClickListener ==  user_relays_rv + position $position")
            mRelayAdapter.getItem(position)?.let {
                if (it.isElectricLock) {
                    mSetupUserAddViewModel.setElectricLock(!it.checked)
                } else {
                    mSetupUserAddViewModel.setRelay(position, if (it.checked) 0 else 1)
                }
            }
        }
        findViewById<RecyclerView>(R.id.user_relays_rv).adapter = mRelayAdapter
        //-------------使能口《《《《《----------------
        mBtSetupOk.setOnClickListener {
            LogUtils.d(TAG, "setOnClickListener  setup_ok")
            // Debounced so that a rapid double tap cannot trigger two saves.
            if (isFastClick()) return@setOnClickListener
            save()
        }
    }

    //人脸-add-登记
    internal fun showFaceActivity() {
        // Registration starts only when the face feature's enable value is nonzero; otherwise the
        // user gets a failure toast and a failure sound. The result comes back in
        // onActivityResult.
        if (SysSpecial.face.enable != 0) {
            FaceActivity.startRegister(this, "", -1)
        } else {
            ToastUtil.show(this, getString(R.string.setup_addface_fail) ,100F)
            Sound.play(Sound.OrderModifyFailed, Sound.VOLUME_TYPE_PROMPT, null)
        }
    }

    //添加卡
    private fun showAddCardDialog(position: Int, cardItem: CardItem) {
        // The keyboard is closed before the dialog opens. An existing card is prefilled in its
        // display form.
        KeyboardUtil.closeKeyboard(this)
        mAddCardDialog = AddCardDialog(this, AddCardDialog.Type.normal).apply {
            setTitle(getString(R.string.add_card))
            if (!TextUtils.isEmpty(cardItem.card)) {
                setEtName(CardUtil.getShowCardNum(cardItem.card))
            }
            setContent(getString(R.string.add_card_description))
            setOkBtnName(getString(R.string.confirm))
            setCancelBtnName(getString(R.string.cancel))
            setTvName(getString(R.string.setup_misc_card))
            setOkClick {
                LogUtils.d( TAG,   "showAddCardDialog ==  okClick + $name")
                // The typed value is converted to the stored card format before any comparison, so
                // duplicates are detected on stored values rather than displayed ones.
                val card = CardUtil.toSaveCardNum(name)
                val contains = mCardItemAdapter.data.firstOrNull { it.card == card }
                LogUtils.d(TAG,  "showAddCardDialog ==  contains + $contains")
                val user = PersonHelper.findUserByCardNo(card)
                // The card is rejected with the failure sound when it already appears in this
                // list, or when another person holds it and the view model's checkUserId refuses
                // that person's id. A card equal to this row's current value is always accepted,
                // which lets an unchanged card be confirmed.
                if (user != null || contains != null) {
                    if (cardItem.card != card) {
                        if (!mSetupUserAddViewModel.checkUserId(user?.userId) || contains != null) {
                            Sound.play(Sound.OrderCardFailed, Sound.VOLUME_TYPE_PROMPT, null)
                            return@setOkClick
                        }
                    }

                }
                LogUtils.d( TAG, "showAddCardDialog ==  okClick + $name")
                // The row is updated in place, and the full card list is then pushed to the view
                // model.
                cardItem.card = card
                mCardItemAdapter.setData(position, cardItem)
                mSetupUserAddViewModel.setCards(mCardItemAdapter.getCards())
                Sound.play(Sound.OrderCardSuccess, Sound.VOLUME_TYPE_PROMPT, null)
                mAddCardDialog?.dismiss()


            }
            // Cancelling also resets the shared SetupCardActivity state flag.
            setOnCancelListener {
                LogUtils.d( TAG,  "showAddCardDialog ==  setOnCancelListener ")
                SetupCardActivity.currentState = 0
            }
        }
        mAddCardDialog?.setOnDismissListener {
            LogUtils.d( TAG, "showAddCardDialog ==  setOnDismissListener ")
            SetupCardActivity.currentState = 0
            // Closing the keyboard is launched on the main dispatcher, so it runs after the
            // current dismiss callback returns rather than inside it.
            mCoroutineScope.launch {
                KeyboardUtil.closeKeyboard(this@PortSetupUserAddLabel)
            }
        }
        // The shared state is set to 1 only while the dialog is open; it goes back to 0 on cancel,
        // on dismiss and in onStop.
        SetupCardActivity.currentState = 1
        mAddCardDialog?.show()
    }

    /**
     * Handles a card number that arrives by broadcast. It applies the same duplicate and ownership
     * checks as the dialog's OK button, comparing against the dialog's current text, and only
     * fills that text in. The user must still confirm with OK.
     */
    private fun setCard(card: String) {
        LogUtils.d(TAG, "setCard=$card")
        LogUtils.d(TAG, "setCard=$card")
        val contains = mCardItemAdapter.data.firstOrNull { it.card == card }
        val name = mAddCardDialog?.name
        val user = PersonHelper.findUserByCardNo(card)
        if (user!=null||contains != null) {
            if (card != name){
                if(!mSetupUserAddViewModel.checkUserId(user?.userId)||contains != null){
                    Sound.play(Sound.OrderCardFailed, Sound.VOLUME_TYPE_PROMPT, null)
                    return
                }
            }

        }
        // When no dialog is open the card is dropped, but the press sound below still plays as
        // long as the checks passed.
        if (mAddCardDialog!=null){
            if (mAddCardDialog?.isShowing == true) {
                mAddCardDialog?.setEtName(CardUtil.getShowCardNum(card))
            }
        }

        Sound.play(Sound.OrderPress, Sound.VOLUME_TYPE_PROMPT, null)
    }
    /**
     * Binds every form field observer except the pin display, which is bound in initVM. Observers
     * for text fields detach their watcher while writing, so view model updates do not echo back
     * as user edits.
     */
    @SuppressLint("NotifyDataSetChanged")
    private fun chkData() {
        mSetupUserAddViewModel.statusLD.observe(this) {
            // The switch is set without animation and without firing its listener, so loading a
            // value does not call setStatus again.
            findViewById<SwitchButton>(R.id.user_status).setCheckedImmediatelyNoEvent(it)
        }
        mSetupUserAddViewModel.nameLD.observe(this) {
            findViewById<EditText>(R.id.user_user).removeTextChangedListener(mUserTextWatcher)
            findViewById<EditText>(R.id.user_user).setText(it)
            findViewById<EditText>(R.id.user_user).setSelection(it.length)
            findViewById<EditText>(R.id.user_user).addTextChangedListener(mUserTextWatcher)
        }
        // The room field follows displayRoomLD rather than roomLD. The room watcher is detached
        // for the write, so the validation in the watcher does not run against values that come
        // from the view model.
        mSetupUserAddViewModel.displayRoomLD.observe(this) {
            LogUtils.d(TAG, "roomLD $it")
            findViewById<EditText>(R.id.user_room).removeTextChangedListener(mRoomTextWatcher)
            findViewById<EditText>(R.id.user_room).setText(it)
            findViewById<EditText>(R.id.user_room).setSelection(it.length)
            findViewById<EditText>(R.id.user_room).addTextChangedListener(mRoomTextWatcher)
        }
        // A true value switches the label to the added text and hides the add icon. Nothing here
        // shows the icon again, so it stays hidden after the first true value.
        mSetupUserAddViewModel.hasFaceLD.observe(this) {
            findViewById<TextView>(R.id.user_face).text =  if (it) {
                findViewById<ImageView>(R.id.ivAddFace)?.visibility = View.GONE
                getString(R.string.added)
            }
            else {
                getString(R.string.add)
            }
            LogUtils.i(TAG, "人员信息图片 pic:$it")
        }
        //卡号数据源
        val cardItemDatalist = ArrayList<CardItem>()
        // The card string is split on ";" and blank entries are skipped, but each item keeps its
        // split index. For example, "A;;B" gives items with indices 0 and 2.
        mSetupUserAddViewModel.cards.split(";").forEachIndexed { index, s ->
            if (!TextUtils.isEmpty(s)) {
                val cardItem = CardItem(false, s, index)
                cardItemDatalist.add(cardItem)
            }
        }
        // A person with no cards still gets one blank row, because row 0 carries the add action.
        if (cardItemDatalist.isEmpty()) {
            cardItemDatalist.add(CardItem(false, "", 0))
        }
        mCardItemAdapter.setNewData(cardItemDatalist)
        //---------------------密码模式--------------------------
        mSetupUserAddViewModel.pinModeLD.observe(this) {
            findViewById<PopSpinnerView>(R.id.user_pin_mode_s617).apply {
                setSelectIndex(it)
                // The index from the view model is used directly to index pinModeDatalist, so it
                // must lie within the list's bounds.
                setContent(pinModeDatalist[it])
            }

        }
        //---------------------密码模式end--------------------------
        //通行次数 启用
        mSetupUserAddViewModel.passNumEnableLD.observe(this) { passNumEnable: Boolean ->
            findViewById<SwitchButton>(R.id.user_pass_num_enable).setCheckedNoEvent(passNumEnable)
            // The count field is shown only while pass counting is enabled; the stored count is
            // kept either way.
            findViewById<EditText>(R.id.user_number_of_passes).visibility =
                if (passNumEnable) View.VISIBLE else View.GONE

        }
        //通行次数 数量
        mSetupUserAddViewModel.passNumLD.observe(this) { passNum ->
            findViewById<EditText>(R.id.user_number_of_passes).removeTextChangedListener(
                mPassNumTextWatcher
            )
            // Counts of 0 or less are shown as an empty field.
            findViewById<EditText>(R.id.user_number_of_passes)
                .setText(if (passNum <= 0) "" else "$passNum")
            findViewById<EditText>(R.id.user_number_of_passes).setSelection(
                findViewById<EditText>(R.id.user_number_of_passes).length()
            )
            findViewById<EditText>(R.id.user_number_of_passes).addTextChangedListener(
                mPassNumTextWatcher
            )
        }
        //有效时间 启用
        mSetupUserAddViewModel.activeEnableLD.observe(this) { activeEnable ->
            findViewById<SwitchButton>(R.id.user_effective_time_enable).post {
                findViewById<com.kyleduo.switchbutton.SwitchButton>(R.id.user_effective_time_enable)
                    .setCheckedNoEvent(activeEnable)
            }

            // The switch update is posted to the view's message queue, while the section
            // visibility is applied at once.
            updateEffectiveTimeSectionVisible(activeEnable)
        }
        //有效时间 dayStart
        mSetupUserAddViewModel.activeDayStartLD.observe(this) { activeDayStart: String? ->
            findViewById<TextView>(R.id.user_effective_day_start).text = activeDayStart
        }
        //有效时间 dayEnd
        mSetupUserAddViewModel.activeDayEndLD.observe(this) { activeDayEnd: String? ->
            findViewById<TextView>(R.id.user_effective_day_end).text = activeDayEnd
        }
        //有效时间 timeStart
        mSetupUserAddViewModel.activeTimeStartLD.observe(this) { activeTimeStart ->
            findViewById<TextView>(R.id.user_effective_hm_start).text = activeTimeStart
        }
        //有效时间 timeEnd
        mSetupUserAddViewModel.activeTimeEndLD.observe(this) { activeTimeEnd: String? ->
            findViewById<TextView>(R.id.user_effective_hm_end).text = activeTimeEnd
        }
        //星期数量
        weekArray = ArrayStringsUtil.getWeekArray(resources)
        // Rebuilds all eight week items from the view model's seven-entry array. If the array is
        // null or not exactly 7 long, every day shows as unchecked.
        mSetupUserAddViewModel.activeWeekLD.observe(this) { activeWeek: Array<Int>? ->
            var allWeek = true
            val weekItemDatalist = ArrayList<WeekItem>()
            weekArray.forEachIndexed { index, s ->
                val day = (index + 1) % 7
                val week: WeekItem =
                    WeekItem(
                        activeWeek != null && activeWeek.size == 7 && activeWeek[day] == 1,
                        day,
                        s,
                        index
                    )
                weekItemDatalist.add(week)
                if (!week.checked) {
                    allWeek = false
                }
            }
            // The "all" item is checked only when all seven day items are checked, and it carries
            // day value 7 and position 7, which the click handler looks for.
            val week: WeekItem = WeekItem(allWeek, 7, resources.getString(R.string.all), 7)
            weekItemDatalist.add(week)
            mWeekAdapter.setNewData(weekItemDatalist)
        }
        // Relay observers are registered last because they rebuild mRelayAdapter, which initView
        // creates.
        chkRelaysByModels()
        LogUtils.d(TAG, "chkData  mChkData  ")
    }

    /**
     * The date and time group, the week grid and the extra settings row are always shown or hidden
     * together.
     */
    private fun updateEffectiveTimeSectionVisible(visible: Boolean) {
        val visibility = if (visible) View.VISIBLE else View.GONE
        findViewById<Group>(R.id.groupTime).visibility = visibility
        findViewById<RecyclerView>(R.id.user_week_rv).visibility = visibility
        mLyEffectiveTimeSet.visibility = visibility
    }

    /**
     * Two observers rebuild the same relay list. Each one reads the other LiveData's current
     * value, so a change to either relay states or the lock flag gives a list that reflects both.
     */
    private fun chkRelaysByModels() {
        mSetupUserAddViewModel.relays.observe(this@PortSetupUserAddLabel) { states ->
            val checkedStates = intArrayOf(1, 0, 0)
            // An unset lock value counts as off. Relay states default to [1,0,0], and only the
            // first three entries are used, so states [0,1] become [0,1,0] and a fourth entry is
            // ignored.
            val electricLockState = mSetupUserAddViewModel.electricLock.value ?: false
            LogUtils.d(TAG, "relays: ${states.joinToString()}")
            states.forEachIndexed { index, state ->
                if (index in 0..2) {
                    checkedStates[index] = if (state == 1) 1 else 0
                }
            }
            mRelayAdapter.setNewData(
                SysAccess.buildCurrentRelayItems(this@PortSetupUserAddLabel, checkedStates, electricLockState)
            )
        }
        mSetupUserAddViewModel.electricLock.observe(this@PortSetupUserAddLabel) { state ->
            val checkedStates = intArrayOf(1, 0, 0)
            // A null relays value keeps the default [1,0,0].
            mSetupUserAddViewModel.relays.value?.forEachIndexed { index, relayState ->
                if (index in 0..2) {
                    checkedStates[index] = if (relayState == 1) 1 else 0
                }
            }
            mRelayAdapter.setNewData(
                SysAccess.buildCurrentRelayItems(this@PortSetupUserAddLabel, checkedStates, state)
            )
        }
    }

    /**
     * Hides the soft keyboard for the tapped view; nothing else happens on this path.
     */
    fun rootClick(v: View) {
        LogUtils.d(TAG, "onClick   == rootClick")
        KeyboardUtil.hideSoftInput(this, v)
    }
    /**
     * Click dispatcher for views wired to it: the content area hides the keyboard, the OK button
     * saves behind the same debounce, and the pin label only logs.
     */
    fun onClick(v: View) {
        LogUtils.d(TAG, "onClick   == onClick")
        when (v.id) {
            R.id.cl_conent -> {
                LogUtils.d(TAG, "onClick   == cl_conent")
                KeyboardUtil.hideSoftInput(this, v)
            }
            R.id.btSetupOk -> {
                LogUtils.d(TAG, "onClick  == btSetupOk")
                if (isFastClick()) return
                save()
            }
            R.id.user_pin_code_text -> {
                LogUtils.d(TAG, "onClick   == user_pin_code_text")
            }
        }
    }

    fun backClick(v: View) {
        back(v)
    }

    /**
     * With no view, as when called from a broadcast, the keyboard is closed for the whole window;
     * otherwise it is hidden relative to the given view. The screen closes only while no face
     * registration is marked.
     */
    fun back(v: View? = null) {
        LogUtils.d(TAG, "onReceive == back " + v)
        ToastUtil.cancel()
        if (v == null) {
            KeyboardUtil.closeKeyboard(this)
        } else {
            KeyboardUtil.hideSoftInput(this, v)
        }
        if(!isRegisterFace)finish()
    }
    /**
     * Skipped once the activity is finishing, so a save cannot start during teardown. Closing
     * after a successful save happens through finishValue.
     */
    private fun save() {
        if (isFinishing) return
        mSetupUserAddViewModel.save()
        LogUtils.d(TAG, "onSave   == onSave end")
    }
    /**
     * The pin field asks to show the split form on focus and calls changePinCodeShow with its
     * default argument when focus is lost. The spinner ids only hide the keyboard when they gain
     * focus.
     */
    override fun onFocusChange(v: View, hasFocus: Boolean) {
        LogUtils.d(TAG, "hasFocus   " + v.id + " == " + hasFocus)
        when (v.id) {
            R.id.user_pin_code -> {
                if (hasFocus) mSetupUserAddViewModel.changePinCodeShow(true) else mSetupUserAddViewModel.changePinCodeShow()
            }
            R.id.user_pin_mode -> {
                LogUtils.d(TAG, "hasFocus   == R.id.user_pin_mode")
                if (hasFocus) KeyboardUtil.hideSoftInput(this, v)
            }
            R.id.user_pin_mode_s617 -> {
                LogUtils.d(TAG, "hasFocus   == R.id.user_pin_mode")
                if (hasFocus) KeyboardUtil.hideSoftInput(this, v)
            }
        }
    }
    /**
     * Hides the keyboard on the first touch of a gesture and returns false, so the view's own
     * touch handling still runs.
     */
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        LogUtils.d(TAG, "onTouch   " + event.action + " == action")
        if (event.action == MotionEvent.ACTION_DOWN) KeyboardUtil.hideSoftInput(this, v)
        return false
    }
    /**
     * Zero-pads a decimal string to the given width: size 2 with "5" gives "05", while "12" stays
     * "12". An empty input returns "0000" whatever the size, and a non-numeric input makes toInt
     * throw.
     */
    private fun getNum(size: Int, src: String): String {
        if (TextUtils.isEmpty(src)) return "0000"
        return String.format(Locale.ENGLISH, "%0${size}d", src.toInt())
    }
    /**
     * 设置日期弹框
     */
    internal fun showDatePickerDialog2(start: Boolean) {
        // Builds and shows a date wheel for either the start or the end day. The selection is
        // written back to the view model as year-month-day with zero-padded month and day.
        val picker = DatePicker(this)
        mDatePicker = picker
        val year = DateEntity.today().year
        val month = DateEntity.today().month
        val dayOfMonth = DateEntity.today().day
        val activeDayStart: String = mSetupUserAddViewModel.activeDayStartLD.value ?: ""
        val activeDayEnd: String = mSetupUserAddViewModel.activeDayEndLD.value ?: ""
        var yearStart=year
        var monthStart=month
        var dayStart=dayOfMonth
        var yearEnd=year
        var dayEnd=dayOfMonth
        var monthEnd=month
        // A stored value is split on "-" and used only when it has exactly three parts; otherwise
        // the picker opens on today. Each part must be numeric, or toInt throws.
        if(start){
            if (activeDayStart.isNotEmpty()){
                val startTime: List<String> = activeDayStart.split("-")
                if (startTime.size==3){
                    yearStart=startTime[0].toInt()
                    monthStart=startTime[1].toInt()
                    dayStart=startTime[2].toInt()
                }
            }
        }else{
            if (activeDayEnd.isNotEmpty()){
                val endTime: List<String> = activeDayEnd.split("-")
                if (endTime.size ==3){
                    yearEnd =endTime[0].toInt()
                    monthEnd=endTime[1].toInt()
                    dayEnd=endTime[2].toInt()
                }
            }
        }
        val selectedStart: DateEntity = DateEntity.target(yearStart, monthStart, dayStart)
        val selectedEnd: DateEntity = DateEntity.target(yearEnd, monthEnd, dayEnd)
        // Selectable dates run from 2000-01-01 to 2100-12-31, and the initial selection is
        // whichever of the start or end values this call is for.
        val startDate = DateEntity.target(2000, 1, 1)
        val endDate = DateEntity.target(2100, 12, 31)
        // Text sizes and wheel width depend on the device model, and the dp text size is converted
        // to pixels for the wheels.
        val fontSize = if (Model.isAndroid10()) 14f else 24f
        picker.setBodyWidth(if (Model.isAndroid10()) 180 else 230)
        picker.cancelView.textSize = fontSize
        picker.okView.textSize = fontSize
        picker.wheelLayout.apply {
            val size = DensityUtil.dip2px(this@PortSetupUserAddLabel, fontSize).toFloat()
            setTextSize(size)
            setSelectedTextSize(size)
            setRange(startDate, endDate, if (start) selectedStart else selectedEnd)
            setDateLabel("-", "-", "")

            yearLabelView.textSize = fontSize
            yearLabelView.setPadding(0, 0, 0, DensityUtil.dip2px(this@PortSetupUserAddLabel, 10f))

            monthLabelView.textSize = fontSize
            monthLabelView.setPadding(0, 0, 0, DensityUtil.dip2px(this@PortSetupUserAddLabel, 10f))

            setResetWhenLinkage(false)
        }
        picker.setOnDatePickedListener { year2, month2, day2 ->
            LogUtils.d( TAG,
                "onDatePicked year = $year2" +
                "month = $month2" +
                "day = $day2"
            )
            if (start) {
                // The month and day are zero-padded to two digits, so month 3 and day 7 give the
                // parts "03" and "07" after the year.
                val startDay = "$year2-${getNum(2, "$month2")}-${getNum(2, "$day2")}"
                mSetupUserAddViewModel.setActiveDayStart(startDay)
            } else {
                val endDay = "$year2-${getNum(2, "$month2")}-${getNum(2, "$day2")}"
                mSetupUserAddViewModel.setActiveDayEnd(endDay)
            }
        }
        picker.show()
    }
    /**
     * 设置时间弹框
     */
    internal fun showTimePickerDialog2(start: Boolean) {
        // The wheel opens on 00:00 unless the stored value splits on ":" into exactly two numeric
        // parts.
        var hourOfDay = 0
        var minute = 0
        val activeTimeStart: String = mSetupUserAddViewModel.activeTimeStartLD.value ?: ""
        val activeTimeEnd: String = mSetupUserAddViewModel.activeTimeEndLD.value ?: ""
        if (start) {
            if (activeTimeStart.isNotEmpty()){
                val startTime: List<String> = activeTimeStart.split(":")
                if (startTime.size ==2){
                    hourOfDay = startTime[0].toInt()
                    minute = startTime[1].toInt()
                }
            }
        } else {
            if (activeTimeEnd.isNotEmpty()){
                val endTime: List<String> = activeTimeEnd.split(":")
                if (endTime.size ==2){
                    hourOfDay = endTime[0].toInt()
                    minute = endTime[1].toInt()
                }
            }
        }
        val picker = TimePicker(this)
        mTimePicker = picker
        picker.setOnTimePickedListener { hour, pickedMinute, second ->
            LogUtils.d(TAG,
                "onTimePicked hour = $hour"+
                "minute = $pickedMinute"+
                "second = $second"
            )
            if (start) {
                // Hour and minute are zero-padded, so 9 and 5 become "09:05". The seconds reported
                // by the picker are dropped.
                val str1 = "${getNum(2, "$hour")}:${getNum(2, "$pickedMinute")}"
                mSetupUserAddViewModel.setActiveTimeStart(str1)
            } else {
                val str1 = "${getNum(2, "$hour")}:${getNum(2, "$pickedMinute")}"
                mSetupUserAddViewModel.setActiveTimeEnd(str1)
            }
        }
        val selectedTime =
            TimeEntity.target(hourOfDay,minute,0)
        // The selectable range covers the whole day, from 00:00:00 to 23:59:59.
        val startDate =
            TimeEntity.target(0, 0, 0)
        val endDate =
            TimeEntity.target(23, 59, 59)
        val fontSize = if (Model.isAndroid10()) 14f else 24f
        picker.setBodyWidth(if (Model.isAndroid10()) 100 else 140)
        picker.cancelView.textSize = fontSize
        picker.okView.textSize = fontSize
        picker.wheelLayout.apply {
            val size = DensityUtil.dip2px(this@PortSetupUserAddLabel, fontSize).toFloat()
            setTextSize(size)
            setSelectedTextSize(size)
            setRange(startDate, endDate, selectedTime)
            setTimeMode(0)
            setTimeLabel(":", " ", "")

            hourLabelView.textSize = fontSize
            hourLabelView.setPadding(0, 0, 0, DensityUtil.dip2px(this@PortSetupUserAddLabel, 14f))

            setResetWhenLinkage(false)
            setAtmosphericEnabled(true)
        }
        picker.show()
    }
    /**
     * Only logs. The date wheel in showDatePickerDialog2 reports through its own lambda, so this
     * interface callback carries no form logic.
     */
    override fun onDatePicked(year: Int, month: Int, day: Int) {
        LogUtils.d(TAG,               "onDatePicked year = $year"+           "minute = $month"+            "day = $day" )
    }
    /**
     * Every touch event still goes to the default dispatch; the touchscreen ACTION_DOWN check only
     * adds a log line.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        LogUtils.d(TAG, "dispatchTouchEvent")
        if (ev.source == InputDevice.SOURCE_TOUCHSCREEN && ev.action == MotionEvent.ACTION_DOWN) {
            LogUtils.d(TAG, "dispatchTouchEvent2")
        }
        return super.dispatchTouchEvent(ev)
    }
    //返回值回调
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        LogUtils.d(TAG, "onActivityResult=$requestCode")
        // Only a successful face registration result that has data and a non-null URL updates the
        // view model and shows the success toast. Any other result leaves the face state
        // unchanged.
        if (resultCode == RESULT_OK && requestCode == FaceActivity.REQUEST_CODE && data != null) {
            val url = data.getStringExtra(FaceActivity.KEY_URL)
            if (null == url) {
                return
            }else{
                LogUtils.d(TAG, "addFacePic= $url")
                mSetupUserAddViewModel.setAddFacePicPath(url)
                //提示人脸注册成功
                ToastUtil.show(this, getString(R.string.succeed) ,100F)
            }
        }
    }
    /**
     * Dialogs are closed whenever the screen stops, and the shared card state is reset because the
     * dismiss listener may not reset it for a dialog that was never shown.
     */
    override fun onStop() {
        super.onStop()
        mDatePickerDialog?.dismiss()
        mTimePickerDialog?.dismiss()
        mAddCardDialog?.dismiss()
        SetupCardActivity.currentState = 0
    }

    override fun onDestroy() {
        // The wheel pickers are dismissed before the activity is destroyed.
        mDatePicker?.dismiss()
        mTimePicker?.dismiss()
        super.onDestroy()
    }
}
