package com.ixdavo.port

import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextWatcher
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.ixdavo.misc.HomePageConfig
import com.ixdavo.misc.HomePageHelper
import com.ixdavo.misc.OsdData
import com.ixdavo.misc.OverseaMigrator
import com.ixdavo.misc.SysTalk
import com.ixdavo.misc.cloud.CloudHelper
import com.ixdavo.misc.contacts.ContactAlphaAdapter
import com.ixdavo.misc.contacts.ContactTreeAdapter
import com.ixdavo.misc.contacts.ContractItem907Adapter
import com.ixdavo.misc.contacts.Phonebook
import com.ixdavo.panel.BaseLabel
import com.ixdavo.panel.FaceRoundView
import com.ixdavo.panel.HomeActivity
import com.ixdavo.panel.R
import com.ixdavo.panel.WakeTask
import com.ixdavo.panel.talk.TalkActivity
import com.ixdavo.port.adapter.NewRoomItemAdapter
import com.ixdavo.port.adapter.SpeedDialPagerAdapter
import com.ixdavo.v700.ConfigLoader
import com.ixdavo.v700.Constants
import com.ixdavo.v700.LogUtils
import com.ixdavo.v700.Model
import com.ixdavo.v700.sys
import com.ixdavo.v700.utils
import com.ixdavo.widget.HintDialog
import kotlin.math.abs

class PortHomeActivity : BaseLabel(), ContactTreeAdapter.Callback {

    private val TAG: String = javaClass.simpleName

    private var backgrounding = false

    private var building = 0

    private var unit = 0

    private var wallMode = 0

    private var home = 0

    private var callTs: Long = 0

    private var contactAlphaAdapter: ContactAlphaAdapter? = null
    private var contactTreeAdapter: ContactTreeAdapter? = null

    private var faceCanvas: View? = null
    private var faceRoundView: FaceRoundView? = null
    private var faceRoundWallpaperLoaded: String? = null

    private var hasConcierge = false
    private var hintDialogShow = false

    private var waitingHomeFaceLayout = false
    private var lastSpeedDialAnchorBelowAddress: Boolean? = null
    private var lastSpeedDialDataKey: String? = null

    private var lastHomeFaceOsd = ""
    private var lastManagerBlurState = ""

    private var mHintDialog: HintDialog? = null
    private var mOsdLayout: RelativeLayout? = null
    private var mTextWatcher: TextWatcher? = null

    private var speedDialPageChangeCallback: ViewPager2.OnPageChangeCallback? = null
    private var speedDialPagerAdapter: SpeedDialPagerAdapter? = null

    lateinit var strInput: StringBuffer

    private var mRealFaceTs: Long = 0
    private var mFaceBootTs = System.currentTimeMillis()

    /**
     * Handler() with no Looper binds to the creating thread's looper, here the main thread. what 0
     * wakes the screen and shows home, 1 hides the OSD result, 2 dismisses the hint dialog.
     */
    private val handler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            LogUtils.d(TAG, "handler msg " + msg.what)
            when (msg.what) {
                0 -> {
                    WakeTask.acquire()
                    showpage(0)
                }

                1 -> {
                    mOsdLayout?.visibility = View.GONE
                    showOsdResult = false

                    // On 907D the face info line is hidden. Other models restore its default text.
                    if (Model.is907D()) {
                        findViewById<TextView>(R.id.tvFaceInfo).visibility = View.GONE
                    } else {
                        findViewById<TextView>(R.id.tvFaceInfo).text = getString(R.string.face_info)
                    }
                }

                2 -> {
                    if (mHintDialog != null) {
                        mHintDialog?.dismiss()
                    }
                }
            }
        }
    }

    private var mCurPage = 0
    private var mCurRoomPage = 0
    private var mPageSize = 0
    private var mRoomPageSize = 0

    private var mContractItemAdapter: ContractItem907Adapter? = null

    private var mNewRoomItemAdapter: NewRoomItemAdapter? = null

    private var contractDate = ArrayList<Phonebook.ItemG>()

    private val faceRoundParams = WindowManager.LayoutParams(
        WindowManager.LayoutParams.MATCH_PARENT,
        WindowManager.LayoutParams.MATCH_PARENT
    )

    private var needShowAddr = true

    override fun onCreate(savedInstanceState: Bundle?) {
        LogUtils.i(TAG, "orientation:" + sys.lcd.orientation)
        LogUtils.i(TAG, "version:20261008-191634")
        LogUtils.i(TAG, "isTop:$isTop")
        // Set before the orientation check. The landscape handover below clears it again.
        isTop = true
        when (sys.lcd.orientation) {
            0 -> {
                // Landscape layout not active: hand over to the landscape home screen
                if (sys.loadLcd(false) != 1) {
                    HomeActivity.start(this)
                    isTop = false
                    finish()
                }
            }
        }
        openBroadcast = true
        // The theme must be set before super.onCreate and setContentView so inflated views pick it
        // up.
        if (sys.preference.font == 1) {
            setTheme(R.style.ActivityThemeS617_Large)
        } else {
            setTheme(R.style.ActivityThemeS617_Normal)
        }
        super.onCreate(savedInstanceState)

        val displayMetrics: DisplayMetrics = resources.displayMetrics
        // Converts pixels to dp, e.g. 1080 px at density 2.0 gives 540 dp.
        val screenWidthDp = displayMetrics.widthPixels / displayMetrics.density
        val screenHeightDp = displayMetrics.heightPixels / displayMetrics.density
        Log.i("dev", "screen dp width=$screenWidthDp, height=$screenHeightDp")
        // setDecorFitsSystemWindows exists only from API 30.
        if (Build.VERSION.SDK_INT >= 30) {
            window.setDecorFitsSystemWindows(false)
        }
        mActivity = this

        setContentView(R.layout.activity_port_home_s617)
        Constants.isTouch = true
        setBackgroundOnCreate()

        findViewById<View>(R.id.include_contract).setOnClickListener {
            LogUtils.d(TAG, "include_contract onClick")
            if (findViewById<EditText>(R.id.etSearch) != null) {
                hideSoftInput(this, findViewById(R.id.etSearch))
            }
        }

        LogUtils.d("initApp", "PortHomeActivity onCreate")
        // Runs only while SysTalk.mContext is null. Migration happens before
        // ConfigLoader.initialize(), and both before the service starts.
        if (SysTalk.mContext == null) {
            LogUtils.d("initApp", "PortHomeActivity onCreate SysTalk is null")
            if (Model.needMigrate()) {
                OverseaMigrator.run()
            }

            ConfigLoader.initialize()
            startService(Intent(this, SysTalk::class.java))
        }

        // Loaded before initHomeMenu, initSpeedDial and the first showpage call, and later read as
        // HomePageHelper.mConfig by the IR handler.
        HomePageHelper.load()

        mOk = true
        mAutoFinish = false

        checkNet()
        updateHomeBottomBar()
        initHomeMenu()
        initSpeedDial()

        checkSip()

        if (CloudHelper.isCMSEnable()) {
            findViewById<ImageView?>(R.id.ivSip2Status)?.setImageResource(R.drawable.icon_home_sip1)
        }
        checkSip2()

        if (Model.is907D()) {
            initFaceRoundView()
        }

        showpage(0)

        initRoom()
        initContract()
        setWelcomeTxt()
        setAddressTxt()

        setResIdFromTheme()

        adjustFaceCanvasLayout()

        setCallTipText()
    }

    private fun contactCall(item: Phonebook.ItemG) {
        // type 1 dials by IP and type 2 by SIP. Any other type dials the building/unit/room parsed
        // from apartment.
        when (item.type) {
            1 -> TalkActivity.startTalkActivityByIP(this, item.number, item.name)

            2 -> TalkActivity.startTalkActivityBySip(this, item.number, item.name)

            else -> {
                val buildingUnitRoom = utils.getBuildingUnitRoom(item.apartment)
                TalkActivity.startTalkActivityByRoomNo(this, buildingUnitRoom, item.name)
            }
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        LogUtils.d(TAG, "PortHomeActivity onNewIntent")
    }

    override fun setIntentFilter(intentFilter: IntentFilter?) {
        super.setIntentFilter(intentFilter)
        if (intentFilter != null) {
            intentFilter.addAction("action_change_contract_data")
            intentFilter.addAction("action_ui_address_event")
            intentFilter.addAction("action_ui_devices_event")
            intentFilter.addAction("action_ui_home_event")
            intentFilter.addAction("action_face_fullscreen_event")
            intentFilter.addAction("action_home_change_event")
            intentFilter.addAction("event_talk_refresh_contact")
            intentFilter.addAction("action_ir_detect_event")
        }
    }

    override fun setBackground(isBlur: Boolean) {
        // Home and the initial -1 state use the unblurred wallpaper. Every other page gets a
        // blurred background.
        if (currentPage == PortHomeActivity.PAGE_HOME || currentPage == -1) {
            super.setBackground(false, wallpaperPath(true))
        } else {
            super.setBackground(true)
        }
        LogUtils.debug("TAG", "setBackground hash:${hashCode()}")
    }

    override fun handleBroadcastReceiver(intent: Intent?) {
        super.handleBroadcastReceiver(intent)
        Log.e(TAG, "handleBroadcastReceiver")
        // A null intent or a null action is ignored.
        val action = intent?.action ?: return

        when (action) {
            "action_change_contract_data" -> {
                if (Constants.isTouch && currentPage == PAGE_CONTRACT) {
                    hideSoftInput(this, findViewById(R.id.etSearch))
                    findViewById<EditText>(R.id.etSearch).setText("")
                    showContract()
                } else if (Constants.isTouch && currentPage == PAGE_DIAL) {
                    showRoom()
                }
            }

            "action_home_change_event" -> {
                LogUtils.d(TAG, "ACTION_HOME_CHANGE_EVENT")
                showHomePage()
                showSpeedDial()
                if (Model.is907D() && currentPage == PAGE_HOME) {
                    updateS414HomeFaceLayout()
                }
            }

            "action_face_fullscreen_event" -> {
                LogUtils.d(TAG, "ACTION_FACE_FULLSCREEN_EVENT")
                adjustFaceCanvasLayout()
            }

            "event_talk_refresh_contact" -> {
                val contacts: List<Phonebook.ItemG> =
                    Phonebook.getPhonebooksWithSearch("")
                loadContract(contacts)
            }

            "action_ui_devices_event" -> {
                LogUtils.d(TAG, "ACTION_UI_DEVICES_EVENT " + System.currentTimeMillis())
                // currentPage is checked when the posted block runs on the UI thread, not when the
                // broadcast arrives.
                findViewById<TextView>(R.id.tvNum).post {
                    if(currentPage == PAGE_CALL) {
                        wallReset()
                        findViewById<TextView>(R.id.tvNum).text = strInput
                    }
                }
                showHomePage()
                setCallTipText()
            }

            "action_ui_address_event" -> {
                LogUtils.d(TAG, "ACTION_UI_ADDRESS_EVENT " + System.currentTimeMillis())
                findViewById<TextView>(R.id.txtAddress).post {
                    setAddressTxt()
                    showHomePage()
                }
            }

            "action_set_desktop_bg" -> {
                // Cleared so that no wallpaper counts as loaded when refreshFaceRoundWallpaper()
                // runs.
                faceRoundWallpaperLoaded = null
                refreshFaceRoundWallpaper()
                refreshAllHomeBlur()
            }

            "action_ui_set_time_event" -> {
                LogUtils.d(TAG, "ACTION_UI_SET_TIME_EVENT0 " + System.currentTimeMillis())
                // A clock change restarts the 1 s IR face window from the new time.
                lockFace = System.currentTimeMillis()
                showTimeText()
            }

            "action_set_preference" -> {
                changeTheme()

                // 更新欢迎语
                setWelcomeTxt()
                setAddressTxt()
                setShowLetter()

                // 更新主题资源
                setResIdFromTheme()

                // 更新所有主页风格
                showHomePage()
                showSpeedDial()

            }


            "action_ui_home_event" -> {
                LogUtils.d(TAG, "ACTION_UI_HOME_EVENT")
                // 3 is PAGE_FACE.
                if (currentPage == 3) { // 刷脸页
                    showpage(0)
                }
                faceStart = false
                refreshHomeMenuIcon()
            }

            "action_ir_detect_event" -> {
                LogUtils.d(TAG, "ACTION_IR_DETECT_EVENT")

                val homepage: HomePageConfig = HomePageHelper.mConfig
                val config = homepage
                var type = 0

                var openFacePage = false

                LogUtils.d("PortHomeActivity", "homepage.layout=" + homepage.layout)
                when (config.layout) {
                    0 -> {
                        LogUtils.d("PortHomeActivity", "showFace currentTime " + System.currentTimeMillis())
                        LogUtils.d("PortHomeActivity", "showFace lockFace " + lockFace)
                        LogUtils.d("PortHomeActivity", "showFace currentPage " + currentPage)
                        // Opens the face page only if more than 1000 ms have passed since
                        // lockFace, the page is home or not yet shown (-1), and a face page
                        // exists. abs() also lets a lockFace left in the future by a clock change
                        // count as elapsed once it is over a second away.
                        if (abs((System.currentTimeMillis() - lockFace)) > 1000 && currentPage <= PAGE_HOME &&
                            HomePageHelper.hasFacePage()) {
                            type = PAGE_FACE
                            openFacePage = true
                            lockFace = System.currentTimeMillis()
                            WakeTask.acquire()
                            LogUtils.d("PortHomeActivity", "showFace showFace " + lockFace)
                        }
                    }

                    1 -> {
                        type = PAGE_CALL
                    }

                    2 -> {
                        // 密码通行
                        type = PAGE_PIN
                    }

                    3 -> {
                        type = PAGE_CONTRACT
                    }

                    4 -> {
                        // 刷脸
                        type = PAGE_FACE
                    }
                    5 -> {
                        type = PAGE_QR_CODE
                    }
                }
                // 亮屏了不处理

                if (WakeTask.isScreenOn() && !openFacePage) {
                    LogUtils.d("PortHomeActivity", "return=")
                    return
                }
                // type stays 0 (PAGE_HOME) for an unknown layout, or when layout 0's checks fail,
                // so a dark screen returns to home.
                showpage(type, true)

                // On 907D the lock is renewed after the page opens, so another IR event within 1 s
                // cannot reopen the face page.
                if (Model.is907D()) {
                    lockFace = System.currentTimeMillis()
                }
            }
        }
    }

    private fun refreshSpeedDial() {
        showSpeedDial()
    }

    private fun refreshContracts() {
        loadContract(null)
    }

    override fun onKey(key: String?) {
        super.onKey(key)
        LogUtils.e(TAG, "key:$key")
        // Only "X" is ignored. Any other key, null included, hands over to HomeActivity and
        // finishes this screen.
        if ("X" == key) {
            return
        }
        HomeActivity.start(this)
        isTop = false
        finish()
    }

    override fun onStart() {
        super.onStart()
        LogUtils.e(TAG, "onStart")
        mContext = this
        backgrounding = false

        val page = currentPage
        // The contact page is not re-shown on start, so returning to it skips showpage and
        // showBlur.
        if (page != PAGE_CONTRACT) {
            showpage(page, true)
            showBlur(currentPage)
        }
        // Reset on every start, not only at creation.
        mFaceBootTs = System.currentTimeMillis()

        LogUtils.i(TAG, "requestedOrientation=" + this.requestedOrientation)

        setWelcomeTxt()
        setAddressTxt()
    }

    /**
     * Companion fields belong to the process, not to an instance. currentPage, lockFace and the
     * flags keep their values when the activity is recreated.
     */
    companion object {
        const val PAGE_HOME: Int = 0
        const val PAGE_CALL: Int = 1
        const val PAGE_PIN: Int = 2
        const val PAGE_FACE: Int = 3
        const val PAGE_CONTRACT: Int = 4
        const val PAGE_DIAL: Int = 6
        const val PAGE_FACE_RESULT: Int = 7
        const val PAGE_QR_CODE: Int = 8
        const val PAGE_DELIVERY: Int = 9

        private var lockFace: Long = 0
        var osdData: OsdData? = null

        var mContext: PortHomeActivity? = null
        private var mActivity: PortHomeActivity? = null
        private var mOk = false
        private var showFace = false
        private var faceStart = false
        private var showFaceResult = false
        var showHome: Boolean = false
        var showOsdResult: Boolean = false

        @Volatile
        private var suppressHomeFace: Boolean = false
        private var isTop = true
        /**
         * -1 means no page has been shown yet. setBackground and the IR check treat it like
         * PAGE_HOME.
         */
        var currentPage = -1 // 当前页
    }
}
