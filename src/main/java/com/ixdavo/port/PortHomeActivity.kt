/*
 * Runs the portrait home screen as one activity that swaps included layouts (home, call keypad,
 * face or QR, room dial, contacts) instead of starting a new screen for each. showpage is the
 * central switch: it stores the page in the companion field currentPage, stops face recognition,
 * toggles the include_* views and calls the setup for that page, such as showCall, showPin,
 * showContract or showRoom. Broadcasts in handleBroadcastReceiver, the periodic onTimer tick and
 * keypad taps routed by keyClick all lead back into showpage or into the refresh helpers for the
 * speed dial, bottom menu and blur views. The companion object holds state shared with other
 * components (the live instance, currentPage, face and OSD flags), and its refresh functions post
 * work onto the UI thread of that instance. When Model.is907D() is true, the home page also hosts
 * a face preview: its screen rectangle is sent to /face/osd and a FaceRoundView window overlay
 * follows the same rectangle.
 */
package com.ixdavo.port

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RectShape
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.DisplayMetrics
import android.util.Log
import android.view.MotionEvent
import android.view.TouchDelegate
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.chad.library.adapter.base.BaseQuickAdapter
import com.ixdavo.base.utils.TimeUtil
import com.ixdavo.base.utils.Util
import com.ixdavo.misc.HomePageConfig
import com.ixdavo.misc.HomePageHelper
import com.ixdavo.misc.HomePageItemConfig
import com.ixdavo.misc.OsdData
import com.ixdavo.misc.OverseaMigrator
import com.ixdavo.misc.PwdAccess
import com.ixdavo.misc.Sound
import com.ixdavo.misc.SysAccess
import com.ixdavo.misc.SysHttpEvent
import com.ixdavo.misc.SysRFIC
import com.ixdavo.misc.SysSpecial
import com.ixdavo.misc.SysTalk
import com.ixdavo.misc.SysUnlockLog
import com.ixdavo.misc.cloud.CloudHelper
import com.ixdavo.misc.contacts.ContactAlphaAdapter
import com.ixdavo.misc.contacts.ContactTreeAdapter
import com.ixdavo.misc.contacts.ContactTreeModel
import com.ixdavo.misc.contacts.ContractItem907Adapter
import com.ixdavo.misc.contacts.Phonebook
import com.ixdavo.misc.contacts.PhonebookG
import com.ixdavo.misc.contacts.SideBar
import com.ixdavo.misc.delivery.DeliveryHelper
import com.ixdavo.model.SysConcierge
import com.ixdavo.model.access.AccessHelper
import com.ixdavo.model.password.PasswordHelper
import com.ixdavo.model.person.face.DownloadFacePicHelper
import com.ixdavo.panel.BaseLabel
import com.ixdavo.panel.FaceLabel
import com.ixdavo.panel.FaceRoundView
import com.ixdavo.panel.HomeActivity
import com.ixdavo.panel.R
import com.ixdavo.panel.WakeTask
import com.ixdavo.panel.talk.TalkActivity
import com.ixdavo.port.adapter.NewRoomItemAdapter
import com.ixdavo.port.adapter.SpeedDialPagerAdapter
import com.ixdavo.setup.delivery.DeliveryActivity
import com.ixdavo.talkhelper.TalkHelper
import com.ixdavo.utils.ArrayStringsUtil
import com.ixdavo.v700.ConfigLoader
import com.ixdavo.v700.Constants
import com.ixdavo.v700.DateUtils
import com.ixdavo.v700.DensityUtils
import com.ixdavo.v700.KeyboardUtil
import com.ixdavo.v700.LogUtils
import com.ixdavo.v700.Model
import com.ixdavo.v700.dmsg
import com.ixdavo.v700.dxml
import com.ixdavo.v700.eDhcp
import com.ixdavo.v700.sys
import com.ixdavo.v700.utils
import com.ixdavo.widget.HintDialog
import com.ixdavo.widget.UnlockRelaySelectDialog
import com.ixdavo.widget.blurview.GlideBlurView
import com.ixdavo.widget.isFastClick
import java.util.Calendar
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.jvm.JvmStatic
import kotlin.math.abs
import kotlin.math.ceil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Overrides BaseLabel hooks (setIntentFilter, handleBroadcastReceiver, onTimer, onKey, onFinish,
 * showTimeText, setBackground, checkNet). It implements ContactTreeAdapter.Callback so that taps
 * in the tree-mode contact list arrive in onClickSelect.
 */
class PortHomeActivity : BaseLabel(), ContactTreeAdapter.Callback {

    private val TAG: String = javaClass.simpleName

    /**
     * Set to true in onStop and cleared in onStart. While it is true, preFace2, showFaceBg(true)
     * and processFaceOnHome do not start recognition or show the overlay. On Model.is902D() it is
     * also set after a face result or a face timeout, so recognition stays off until the next
     * onStart.
     */
    private var backgrounding = false

    /**
     * Building number parsed by the wall-panel keypad (callHandlerr2). It is reset to 0 by
     * wallReset and by the "a" key.
     */
    private var building = 0

    /**
     * Unit number for the wall-panel keypad. callHandlerr2 sets it to 1 on its own when
     * sys.panel.nUnit is non-zero.
     */
    private var unit = 0

    /**
     * Which part of the "building-unit-room" input callHandlerr2 is filling: 0 is the building, 1
     * the unit and 2 the room. After a deletion it is recomputed from the number of dash-separated
     * parts.
     */
    private var wallMode = 0

    /**
     * Room number parsed from the third dash-separated part of the input. The auto-dial in onTimer
     * requires it to be at least 1, and call(building, unit, home) refuses negative values.
     */
    private var home = 0

    /**
     * Time of the last tap on the call keypad. onTimer compares sys.ts(callTs) with
     * sys.panel.auto_dial seconds to dial on its own, then resets this field so the same input is
     * not dialled again on the next tick.
     */
    private var callTs: Long = 0

    /**
     * At most one of these three contact adapters is kept at a time. When loadContract creates the
     * adapter for the current contact mode, it sets the other two to null.
     */
    private var contactAlphaAdapter: ContactAlphaAdapter? = null
    private var contactTreeAdapter: ContactTreeAdapter? = null
    /**
     * Scroll listener added in alphabet mode. It is kept so that loadContract can remove the old
     * one before adding a new one; without that, each reload would add another listener to
     * rvContract.
     */
    private var alphaScrollListener: RecyclerView.OnScrollListener? = null

    /**
     * Assigned by showFaceBg(true) from faceCanvas() before showFaceBgInternal reads its position
     * on screen. Because it is lateinit, reading it before that first assignment throws, and
     * showFaceBgInternal catches and logs the exception.
     */
    private lateinit var faceCanvas: View
    /**
     * Overlay window drawn over the face preview. It is created and added to the window manager in
     * initFaceRoundView, and removed and set to null in onDestroy. Every use goes through a
     * null-safe call.
     */
    private var faceRoundView: FaceRoundView? = null
    /** 已載入壁紙的「路徑|模糊」鍵，與 [wallpaperPath] 一致時跳過重新載入 */
    private var faceRoundWallpaperLoaded: String? = null

    /**
     * The showManager value last seen by updateHomeBottomBar. When the value changes on the 907D
     * home page, updateS414HomeFaceLayout runs again, because the height of the face canvas
     * depends on whether the concierge bar is shown.
     */
    private var hasConcierge = false
    /**
     * True while the admin-lock HintDialog is showing. showAdminLockDialog sets it and the
     * dialog's dismiss listener clears it, so repeated failures do not call show() again on a
     * dialog that is already open.
     */
    private var hintDialogShow = false

    /**
     * Set by updateS414HomeFaceLayout while the face canvas is being resized. processFaceOnHome
     * returns at once until finishHomeFaceLayoutAndStart clears it, so face start waits for the
     * final canvas height.
     */
    private var waitingHomeFaceLayout = false
    /**
     * The anchor last applied by applySpeedDialTopAnchor. Null means nothing has been applied yet,
     * so the first call that gets past the barrier check rebuilds the constraints.
     */
    private var lastSpeedDialAnchorBelowAddress: Boolean? = null
    /**
     * The toString values of the speed-dial contacts last given to the pager adapter, joined with
     * "|". It is set to null each time the grid is hidden, so the next time the grid is shown the
     * adapter data is loaded again.
     */
    private var lastSpeedDialDataKey: String? = null

    /**
     * The screen rectangle "x,y,w,h" last sent to /face/osd for the home preview.
     * applyFaceOsdAndMask does not send again when the new key is the same, and hiding the home
     * face area resets it to empty.
     */
    private var lastHomeFaceOsd = ""
    /**
     * The visibility signature from buildManagerBlurState. updateHomeBottomBar calls
     * refreshManagerDeliveryBlur again only when this string changes.
     */
    private var lastManagerBlurState = ""

    /**
     * Created on first use by showAdminLockDialog and then reused. Handler message 2 dismisses it
     * 3000 ms after it is shown, and showpage dismisses it on every page change.
     */
    private var mHintDialog: HintDialog? = null
    /**
     * Hidden, when it is set, by stopFace and by handler message 1, and showOsdResult is cleared
     * at the same time.
     */
    private var mOsdLayout: RelativeLayout? = null
    /**
     * Watcher on the search box, installed by initContract. On each change to the text it reloads
     * the contact list with a filtered phonebook, but only while the contacts page (4) is showing.
     */
    private var mTextWatcher: TextWatcher? = null

    /**
     * Registered once by registerSpeedDialPageChangeCallback. A non-null value makes later calls
     * return early, so ViewPager2 never holds two copies of it.
     */
    private var speedDialPageChangeCallback: ViewPager2.OnPageChangeCallback? = null
    /**
     * Created once in initSpeedDial. A non-null value means the speed dial is already set up and
     * makes initSpeedDial return at once.
     */
    private var speedDialPagerAdapter: SpeedDialPagerAdapter? = null

    /**
     * Keypad buffer shared by the call, PIN and delivery pages. It is lateinit, so it must first
     * be assigned by showCall, showPin, showDelivery or wallReset before any key handler appends
     * to it.
     */
    lateinit var strInput: StringBuffer

    private var mRealFaceTs: Long = 0
    private var mFaceBootTs = System.currentTimeMillis()

    /**
     * Uses Handler() with no arguments, so it is bound to the looper of the thread that builds the
     * activity, which is the main thread. Message 0 wakes the screen and goes home (queued 30 s
     * after entering face, QR or a face result), 1 clears the OSD result, and 2 dismisses the
     * admin-lock dialog.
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

                    // On 907D the face hint text is hidden completely. Other models put the
                    // default face hint back in place of the result text.
                    if (Model.is907D()) {
                        findViewById<TextView>(R.id.tvFaceInfo).visibility = View.GONE
                    } else {
                        findViewById<TextView>(R.id.tvFaceInfo).text = getString(R.string.face_info)
                    }
                }

                2 -> {
                    // Message 2 is queued 3000 ms after showAdminLockDialog, so the dialog closes
                    // by itself.
                    if (mHintDialog != null) {
                        mHintDialog?.dismiss()
                    }
                }
            }
        }
    }

    /**
     * Position shown for the contact list. When rvContract stops scrolling, the last fully visible
     * row and the item count are written to tvIndexContract as "row/total".
     */
    private var mCurPage = 0
    /**
     * Page index of the room grid, kept across reloads. changeRoom clamps it when the number of
     * pages shrinks.
     */
    private var mCurRoomPage = 0
    private var mPageSize = 0
    /**
     * Number of 12-entry pages that changeRoom counted in contractDate. Zero hides the page index.
     */
    private var mRoomPageSize = 0

    /**
     * Flat list adapter for contact mode 0. It is created once, with a click handler that ignores
     * taps within 1000 ms of the previous one.
     */
    private var mContractItemAdapter: ContractItem907Adapter? = null

    /**
     * Grid adapter for the room dial page, created in initRoom with 2 columns on Android 10 models
     * and 3 columns on others.
     */
    private var mNewRoomItemAdapter: NewRoomItemAdapter? = null

    /**
     * Working list shared by the contacts page and the room page. showRoom, changeRoom's caller
     * and loadContract each clear and refill it, so it holds whatever the last of them loaded.
     */
    private var contractDate = ArrayList<Phonebook.ItemG>()

    /**
     * Full-screen window parameters for the FaceRoundView overlay. initFaceRoundView fills in the
     * type, flags and format before the view is added.
     */
    private val faceRoundParams = WindowManager.LayoutParams(
        WindowManager.LayoutParams.MATCH_PARENT,
        WindowManager.LayoutParams.MATCH_PARENT
    )

    /**
     * Whether setAddressTxt shows the address. showSpeedDial sets it to true for the welcome
     * layout. While the speed-dial grid is showing, it is true only on non-907D models with
     * exactly one speed-dial contact.
     */
    private var needShowAddr = true

    /**
     * Order matters here. The orientation check and setTheme come before super.onCreate and
     * setContentView, so the font theme applies to the inflated layout. The init calls after
     * setContentView all look up views in activity_port_home_s617.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        LogUtils.i(TAG, "orientation:" + sys.lcd.orientation)
        LogUtils.i(TAG, "version:20261008-191634")
        LogUtils.i(TAG, "isTop:$isTop")
        // isTop is set to true before anything else runs. Because finish() is overridden to do
        // nothing while isTop is true, any path that really has to leave must clear isTop first.
        isTop = true
        when (sys.lcd.orientation) {
            0 -> {
                // Landscape layout not active: hand over to the landscape home screen
                if (sys.loadLcd(false) != 1) {
                    HomeActivity.start(this)
                    // The overridden finish() calls super.finish() only when isTop is false, so it
                    // is cleared just before finishing.
                    isTop = false
                    finish()
                }
            }
        }
        openBroadcast = true
        // Font preference 1 selects the large theme and any other value the normal one.
        // setResIdFromTheme later reads many sizes from this theme.
        if (sys.preference.font == 1) {
            setTheme(R.style.ActivityThemeS617_Large)
        } else {
            setTheme(R.style.ActivityThemeS617_Normal)
        }
        super.onCreate(savedInstanceState)

        val displayMetrics: DisplayMetrics = resources.displayMetrics
        // Screen size in dp, used only for the log line below.
        val screenWidthDp = displayMetrics.widthPixels / displayMetrics.density
        val screenHeightDp = displayMetrics.heightPixels / displayMetrics.density
        Log.i("dev", "screen dp width=$screenWidthDp, height=$screenHeightDp")
        // On API 30 and later the decor no longer fits the system windows, so the content extends
        // under the system bars.
        if (Build.VERSION.SDK_INT >= 30) {
            window.setDecorFitsSystemWindows(false)
        }
        // Published for the companion helpers (refreshSpeedDial, refreshContracts,
        // refreshHomeBottomBar, refreshHomeMenuBar, stopFaceForCall). onDestroy clears it only if
        // it still refers to this instance.
        mActivity = this

        setContentView(R.layout.activity_port_home_s617)
        // handleBroadcastReceiver needs this flag before it refreshes the contacts or room page on
        // action_change_contract_data.
        Constants.isTouch = true
        setBackgroundOnCreate()

        // Tapping the contacts include outside its controls hides the soft keyboard opened for the
        // search box.
        findViewById<View>(R.id.include_contract).setOnClickListener {
            LogUtils.d(TAG, "include_contract onClick")
            if (findViewById<EditText>(R.id.etSearch) != null) {
                hideSoftInput(this, findViewById(R.id.etSearch))
            }
        }

        LogUtils.d("initApp", "PortHomeActivity onCreate")
        // When SysTalk has no context yet, this runs a migration if the model needs one,
        // initializes the configuration loader, and starts the SysTalk service. When SysTalk
        // already has a context, all of this is skipped.
        if (SysTalk.mContext == null) {
            LogUtils.d("initApp", "PortHomeActivity onCreate SysTalk is null")
            if (Model.needMigrate()) {
                OverseaMigrator.run()
            }

            ConfigLoader.initialize()
            startService(Intent(this, SysTalk::class.java))
        }

        // Runs before any code below that reads HomePageHelper.mConfig (bottom menu, speed dial,
        // IR handling).
        HomePageHelper.load()

        // mOk set to true makes the companion start() do nothing while this instance lives, and
        // onStop sets it back to false. mAutoFinish is set to false next to it.
        mOk = true
        mAutoFinish = false

        // The status icons, bottom menu and speed dial are built before the first showpage, which
        // refreshes the bottom bar and menu again.
        checkNet()
        updateHomeBottomBar()
        initHomeMenu()
        initSpeedDial()

        checkSip()

        // With CMS enabled, the second SIP status icon uses icon_home_sip1. checkSip2 then decides
        // whether that icon is visible.
        if (CloudHelper.isCMSEnable()) {
            findViewById<ImageView?>(R.id.ivSip2Status)?.setImageResource(R.drawable.icon_home_sip1)
        }
        checkSip2()

        // The overlay window is created only when Model.is907D() is true. Other code reaches it
        // through null-safe calls on faceRoundView.
        if (Model.is907D()) {
            initFaceRoundView()
        }

        // In a fresh process currentPage starts at -1, so this call builds the home page. If an
        // earlier instance left currentPage at 0, the call does nothing, because showpage only
        // rebuilds when the page changes or a refresh is forced.
        showpage(0)

        initRoom()
        initContract()
        setWelcomeTxt()
        setAddressTxt()

        // Applies the theme sizes and icons after the adapters exist, so initRoom's and
        // loadContract's adapters also get the text sizes.
        setResIdFromTheme()

        // On 910D and 904D the face canvas is placed according to the fullscreen setting. On other
        // models this returns without changes.
        adjustFaceCanvasLayout()

        setCallTipText()
    }

    /**
     * Dispatches a contact by item.type: 1 calls by IP using item.number, 2 calls by SIP using
     * item.number, and any other type treats item.apartment as a room, converts it with
     * utils.getBuildingUnitRoom and calls by room number.
     */
    private fun contactCall(item: Phonebook.ItemG) {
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

    /**
     * Adds the actions of this screen to the filter prepared by the base class.
     * handleBroadcastReceiver also handles action_set_desktop_bg, action_ui_set_time_event and
     * action_set_preference, which arrive only if super.setIntentFilter registers them.
     */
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

    /**
     * The isBlur argument is ignored. The home page, and the initial -1 state, get the unblurred
     * wallpaper from wallpaperPath(true); every other page gets the blurred background of the base
     * class.
     */
    override fun setBackground(isBlur: Boolean) {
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
        // A broadcast without an action is ignored after the base class has handled it.
        val action = intent?.action ?: return

        when (action) {
            "action_change_contract_data" -> {
                // The search box is cleared before showContract, so the reload is not filtered by
                // an old query. On the room dial page the grid is rebuilt instead. On other pages
                // nothing is reloaded until the page is shown.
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
                // The home layout configuration changed, so the bottom menu and the speed dial are
                // rebuilt. On 907D with the home page showing, the face canvas is fitted again,
                // because its height depends on the bottom bar.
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
                // The list is used as given: unlike loadContract(null), entries with blank names
                // are not dropped from the result of getPhonebooksWithSearch("").
                val contacts: List<Phonebook.ItemG> =
                    Phonebook.getPhonebooksWithSearch("")
                loadContract(contacts)
            }

            "action_ui_devices_event" -> {
                LogUtils.d(TAG, "ACTION_UI_DEVICES_EVENT " + System.currentTimeMillis())
                // Posted, so the reset runs after the current frame. It clears the keypad input
                // only if the call page is still showing at that time. The bottom bar and the call
                // tip are refreshed right away.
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
                // Posted onto the address view, so the address text and the bottom bar are updated
                // after pending layout.
                findViewById<TextView>(R.id.txtAddress).post {
                    setAddressTxt()
                    showHomePage()
                }
            }

            "action_set_desktop_bg" -> {
                // Setting the loaded key to null makes refreshFaceRoundWallpaper call
                // setBackground again even when the path and blur flag are the same as last time.
                faceRoundWallpaperLoaded = null
                refreshFaceRoundWallpaper()
                refreshAllHomeBlur()
            }

            "action_ui_set_time_event" -> {
                LogUtils.d(TAG, "ACTION_UI_SET_TIME_EVENT0 " + System.currentTimeMillis())
                // Setting lockFace to now keeps the IR handler from opening the face page for the
                // next 1000 ms.
                lockFace = System.currentTimeMillis()
                showTimeText()
            }

            "action_set_preference" -> {
                // Changes the theme first, so the welcome text, address, letter keys and theme
                // resources below read values from the new theme.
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
                if (currentPage == 3) { // 刷脸页
                    showpage(0)
                }
                // Clearing faceStart lets the next onTimer tick or processFaceOnHome start
                // recognition again.
                faceStart = false
                refreshHomeMenuIcon()
            }

            "action_ir_detect_event" -> {
                LogUtils.d(TAG, "ACTION_IR_DETECT_EVENT")

                // Maps the home layout to the page opened on an IR detection: 1 call, 2 PIN, 3
                // contacts, 4 face, 5 QR. Layout 0 chooses the face page only under the time and
                // page conditions below. Any other layout leaves type at 0, the home page.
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
                        // Example: lockFace 10 000 and now 10 800 give 800 ms, which is not more
                        // than 1000, so the face page is not chosen. currentPage <= PAGE_HOME
                        // accepts both home (0) and the initial -1.
                        if (abs((System.currentTimeMillis() - lockFace)) > 1000 && currentPage <= PAGE_HOME &&
                            HomePageHelper.hasFacePage()) {
                            type = PAGE_FACE
                            openFacePage = true
                            // The face page is locked right away, so another detection within 1000
                            // ms cannot pick it again.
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
                showpage(type, true)

                // On 907D lockFace is set again after every IR-driven page change, including pages
                // other than face.
                if (Model.is907D()) {
                    lockFace = System.currentTimeMillis()
                }
            }
        }
    }

    /**
     * UI-thread target of the companion refreshSpeedDial.
     */
    private fun refreshSpeedDial() {
        showSpeedDial()
    }

    /**
     * Reloads from the full phonebook, dropping entries whose name is empty. This is the UI-thread
     * target of the companion refreshContracts.
     */
    private fun refreshContracts() {
        loadContract(null)
    }

    /**
     * Any key other than "X" leaves this screen for HomeActivity. isTop is cleared so that the
     * overridden finish() really finishes.
     */
    override fun onKey(key: String?) {
        super.onKey(key)
        LogUtils.e(TAG, "key:$key")
        if ("X" == key) {
            return
        }
        HomeActivity.start(this)
        isTop = false
        finish()
    }

    /**
     * Marks the activity as started (mContext) and no longer in the background, which allows face
     * start again.
     */
    override fun onStart() {
        super.onStart()
        LogUtils.e(TAG, "onStart")
        mContext = this
        backgrounding = false

        val page = currentPage
        // Every page except contacts is rebuilt with forceRefresh, so the views match currentPage
        // after coming back from another activity. The contacts page is skipped, so its list and
        // search text are kept.
        if (page != PAGE_CONTRACT) {
            showpage(page, true)
            showBlur(currentPage)
        }
        mFaceBootTs = System.currentTimeMillis()

        LogUtils.i(TAG, "requestedOrientation=" + this.requestedOrientation)

        setWelcomeTxt()
        setAddressTxt()
    }

    /**
     * State shared across the process. Other components read or set the page ids, the live
     * instance and the face and OSD flags through these members.
     */
    companion object {
        /**
         * Page ids used by showpage and currentPage. No page uses 5. HOME_PAGE_MENU has the same
         * value as PAGE_HOME and selects the bottom-bar blur in showBlur.
         */
        const val PAGE_HOME: Int = 0
        const val PAGE_CALL: Int = 1
        const val PAGE_PIN: Int = 2
        const val PAGE_FACE: Int = 3
        const val PAGE_CONTRACT: Int = 4
        const val PAGE_DIAL: Int = 6
        const val PAGE_FACE_RESULT: Int = 7
        const val PAGE_QR_CODE: Int = 8
        const val PAGE_DELIVERY: Int = 9
        private const val HOME_PAGE_MENU = 0

        /**
         * Time of the last face lock. The IR handler opens the face page only when more than 1000
         * ms have passed since this time.
         */
        private var lockFace: Long = 0
        @JvmField var osdData: OsdData? = null
        fun setOsdData(data: OsdData?) { osdData = data }

        /**
         * Set in onStart and cleared in onStop, so a non-null value means the activity is started.
         * canShowOk, inQrCode and stopFaceForCall use it that way.
         */
        var mContext: PortHomeActivity? = null
        /**
         * Set in onCreate and cleared in onDestroy only while it still points to the instance
         * being destroyed, so a newer instance is not unset by an older one.
         */
        var mActivity: PortHomeActivity? = null
        /**
         * Guard for start(): true from onCreate until onStop, and set again by start() itself
         * before it launches the activity.
         */
        var mOk = false
        /**
         * Requests set from outside and consumed by onTimer on its next tick: showFace opens the
         * face page on models other than 907D, showFaceResult shows the success screen, and
         * showHome returns to the default page of the layout.
         */
        var showFace: Boolean = false
        private var faceStart = false
        var showFaceResult: Boolean = false
        var showHome: Boolean = false
        /**
         * True while an OSD result is shown. canShowOk returns false then. stopFace and handler
         * message 1 clear it.
         */
        var showOsdResult: Boolean = false

        @Volatile
        var suppressHomeFace = false
        /**
         * While true, the overridden finish() does nothing. onDestroy calls setTopApp(this) when
         * it is still true.
         */
        private var isTop = true
        /**
         * -1 is the state before the first showpage. setBackground and refreshFaceRoundWallpaper
         * treat -1 like the home page.
         */
        var currentPage = -1 // 当前页

        /**
         * 置 [suppressHomeFace] 并停止人脸识别；不在主线程时切到主线程执行，最多等待 500ms。
         */
        @JvmStatic
        fun stopFaceForCall() {
            suppressHomeFace = true
            val a = mContext ?: mActivity
            // With no started or created instance, only the engine-level Constants.stopFace(true)
            // runs; faceStart and the overlay are left as they are.
            if (a == null) {
                Constants.stopFace(true)
                return
            }
            // On the main thread, stopFace runs right away on the instance.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                a.stopFace()
                return
            }
            // Off the main thread, the caller waits until stopFace has run on the UI thread or 500
            // ms have passed. countDown is in finally, so an exception in stopFace still releases
            // the waiting caller.
            val latch = CountDownLatch(1)
            val activity = a
            a.runOnUiThread {
                try {
                    activity.stopFace()
                } finally {
                    latch.countDown()
                }
            }
            try {
                latch.await(500, TimeUnit.MILLISECONDS)
            } catch (e: InterruptedException) {
                // Restores the interrupt flag, so code further up the caller's stack still sees
                // the interruption.
                Thread.currentThread().interrupt()
            }
        }

        fun start(context: Context) {
            // mOk is set before startActivity, so a second call made before onCreate runs does not
            // start another instance.
            if (!mOk) {
                mOk = true
                val intent = Intent(context, PortHomeActivity::class.java)
                // NEW_TASK lets a context that is not an activity start this screen. NO_ANIMATION
                // suppresses the transition.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_NO_ANIMATION
                context.startActivity(intent)
            }
        }

        /**
         * Passes no FLAG_ACTIVITY_NEW_TASK and ignores mOk, so it expects an Activity context.
         */
        fun backHome(context: Context) {
            val intent = Intent(context, PortHomeActivity::class.java)
            context.startActivity(intent)
        }

        /**
         * Only sets the flag; the page changes on the next onTimer tick.
         */
        fun showHome() {
            showHome = true
        }

        /**
         * A face result counts when the face page (3) is showing, or, on 907D, when the home page
         * shows the built-in preview (layout 0 or 4, face booted, face enabled).
         */
        private fun isFaceResultContext(): Boolean {
            val page = currentPage
            if (page == 3) return true
            val layout = HomePageHelper.mConfig.layout
            return Model.is907D() &&
                currentPage == 0 &&
                (layout == 0 || layout == 4) &&
                SysTalk.mFaceBoot &&
                SysSpecial.face.enable != 0
        }

        /**
         * Ignored outside a face context, so a result that arrives after leaving the face page
         * does not open the result screen.
         */
        fun showFaceOk() {
            if (!isFaceResultContext()) return
            showFaceResult = true
        }

        /**
         * False while no instance is started, outside a face context, or while an OSD result is
         * showing.
         */
        fun canShowOk(): Boolean =
            mContext != null && isFaceResultContext() && !showOsdResult

        /**
         * 8 is PAGE_QR_CODE. The check also requires a started instance.
         */
        fun inQrCode(): Boolean = mContext != null && currentPage == 8

        fun hideSoftInput(context: Context, view: View) {
            val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }

        /**
         * These companion wrappers post to the UI thread of mActivity. When there is no instance
         * they do nothing.
         */
        fun refreshSpeedDial() {
            val activity = mActivity
            activity?.runOnUiThread {
                activity.refreshSpeedDial()
            }
        }

        fun refreshContracts() {
            val activity = mActivity
            activity?.runOnUiThread {
                activity.refreshContracts()
            }
        }

        fun refreshHomeBottomBar() {
            val activity = mActivity
            activity?.runOnUiThread {
                activity.updateHomeBottomBar()
            }
        }

        fun refreshHomeMenuBar() {
            val activity = mActivity
            activity?.runOnUiThread {
                activity.refreshHomeMenuIcon()
            }
        }
    }

    /**
     * Starts the engine in mode 0 only when the activity is in the foreground, face is not
     * suppressed for a call, the face module has booted and is enabled, no talk is active, and
     * faceStart is false. It does not set faceStart; starFace does that once the canvas has a
     * size.
     */
    private fun preFace2() {
        if(!backgrounding && !suppressHomeFace){
            if(SysTalk.mFaceBoot && SysSpecial.face.enable != 0 && TalkHelper.isIdle() && !(faceStart)){
                LogUtils.e(TAG, "preFace2")
                Constants.startFace(0)
            }
        }
    }

    /**
     * Base-class hook. It closes the relay picker and, when a page other than home is showing,
     * wakes the screen and returns home. Setting lockFace makes the IR handler wait 1000 ms before
     * opening the face page again.
     */
    override fun onFinish() {
        LogUtils.debug(TAG, "onFinish")
        UnlockRelaySelectDialog.dismissIfShowing()
        if(currentPage != 0) {
            WakeTask.acquire()
            showpage(0)
        }
        lockFace = System.currentTimeMillis()
    }

    /**
     * Opens the contacts page, then posts the focus change and the keyboard request. The post runs
     * them after the contacts include has been made visible.
     */
    fun searchClick(view: View) {
        showpage(4)
        findViewById<EditText>(R.id.etSearch).post {
            findViewById<EditText>(R.id.etSearch).requestFocus()
            val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(findViewById<EditText>(R.id.etSearch), InputMethodManager.SHOW_IMPLICIT)
        }
    }

    /**
     * Bottom-select buttons one to five map by position to the filtered list from homeBottomItems,
     * not to fixed pages.
     */
    fun oneClick(view: View) {
        showpageWithBottomIndex(0)
    }

    fun homeClick(view: View) {
        showpage(0)
        // Setting lockFace after a manual return home keeps an IR detection in the next second
        // from opening the face page.
        lockFace = System.currentTimeMillis()
    }

    fun twoClick(view: View) {
        showpageWithBottomIndex(1)
    }

    fun threeClick(view: View) {
        showpageWithBottomIndex(2)
    }

    private fun showpageWithBottomIndex(idx: Int) {
        // An index with no configured item (fewer items than buttons) is ignored.
        val cfg = homeBottomItems().getOrNull(idx) ?: return
        showpageWithType(cfg.type)
    }

    /**
     * Item type to page: 0 is the call keypad (1), or the room dial page (6) when call_mode is 2;
     * 1 is PIN, 2 is contacts, 3 is face (only when face is enabled), and 4 is QR. Other types do
     * nothing.
     */
    private fun showpageWithType(type: Int) {
        when (type) {
            0 -> if (sys.call_mode == 2) showpage(6) else showpage(1)
            1 -> showpage(2)
            2 -> showpage(4)
            3 -> if (SysSpecial.face.enable != 0) showpage(3)
            4 -> showpage(8)
        }
    }

    fun contractClick(view: View) {
        // Only a view without a tag opens the contacts page.
        if (view.tag == null)
            showpage(4)
    }

    fun fourClick(view: View) {
        showpageWithBottomIndex(3)
    }

    fun fiveClick(view: View) {
        showpageWithBottomIndex(4)
    }

    fun managerClick(view: View) {
        // On 907D a running face session is stopped, and the home preview suppressed, before the
        // concierge call starts. A view tagged "face" also returns to the home page.
        if (Model.is907D() && faceStart) {
            stopFaceForCall()
        }
        TalkActivity.startTalkActivityByCenter(this)
        if (view.tag == "face")
            showpage(0)
    }

    fun saveFile(view: View) {
    }

    fun getFile(view: View) {
    }

    @Synchronized
    private fun showpage(pageIndex: Int, forceRefresh: Boolean = false, isHomeBottomDial: Boolean = false) {
        LogUtils.d(TAG, "showpage = $pageIndex currentPage = $currentPage  showRelaySelect = $isHomeBottomDial")
        if (forceRefresh || currentPage != pageIndex) {
            if(isHomeBottomDial){
            UnlockRelaySelectDialog.dismissIfShowing()
            }
            val prePage = currentPage
            // Going straight from home to QR on 907D stops the home face session and overlay
            // first. The generic stopFace below is then told that the previous page was not QR.
            if (Model.is907D() && pageIndex == 8 && prePage != 8 && prePage == 0) {
                Constants.stopFace(true)
                faceStart = false
                showFaceBg(false)
            }
            // Leaving contacts hides the keyboard and clears the search text. Clearing the text
            // fires the watcher, but it reloads only while currentPage is still 4.
            if (currentPage == 4) {
                val et = findViewById<EditText>(R.id.etSearch)
                hideSoftInput(this, et)
                findViewById<EditText>(R.id.etSearch).setText("")
            }
            // Leaving the call page resets the wall-keypad state before currentPage changes.
            if (currentPage == 1)
                wallReset()
            // currentPage is updated before the page setup runs, because showSelectBtn,
            // setShowLetter, setAddressTxt and the face helpers read it.
            currentPage = pageIndex
            // Pending return-home and OSD-reset messages are kept only when the face page is the
            // target.
            if (pageIndex != 3) {
                handler.removeMessages(0)
                handler.removeMessages(1)
            }
            hideAdminLockDialog()
            // Every page change stops recognition; the QR flag is passed when leaving page 8. The
            // new page starts recognition again by itself: onTimer for face and QR,
            // updateS414HomeFaceLayout for home.
            stopFace(prePage == 8)
            when (pageIndex) {
                0 -> {
                    findViewById<View>(R.id.include_home).visibility = View.VISIBLE
                    findViewById<View>(R.id.include_call).visibility = View.GONE
                    findViewById<View>(R.id.include_face).visibility = View.GONE
                    findViewById<View>(R.id.include_dial).visibility = View.GONE
                    findViewById<View>(R.id.include_contract).visibility = View.GONE
                    setBackground(false)
                    // The menu layout inside the home include is kept only on 907D.
                    if (!Model.is907D()) {
                        findViewById<View>(R.id.include_home).findViewById<View>(R.id.menu_layout)?.visibility = View.GONE
                    }

                    // The bottom-select strip belongs only to sub pages.
                    findViewById<ConstraintLayout>(R.id.clBottomSelect).visibility = View.GONE

                    // Style 1 uses the light location icon and grey address text on the home page.
                    when (Constants.style) {
                        1 -> {
                            findViewById<TextView>(R.id.txtW).setTextColor(Color.WHITE)
                            findViewById<ImageView>(R.id.ivLocation)
                                .setImageResource(R.drawable.ic_location_s617)
                            findViewById<TextView>(R.id.txtAddress).setTextColor(Color.rgb(204, 204, 204))
                        }
                    }

                    showSpeedDial()
                    updateHomeBottomBar()
                    refreshHomeMenuIcon()
                    // On 907D the face canvas is fitted again after the speed dial and bottom bar
                    // have settled.
                    if (Model.is907D()) {
                        updateS414HomeFaceLayout()
                    }
                }

                1 -> {
                    showSelectBtn(pageIndex)
                    findViewById<View>(R.id.include_home).visibility = View.GONE
                    findViewById<View>(R.id.include_call).visibility = View.VISIBLE
                    findViewById<View>(R.id.include_face).visibility = View.GONE
                    findViewById<View>(R.id.include_dial).visibility = View.GONE
                    findViewById<View>(R.id.include_contract).visibility = View.GONE
                    showCall()
                }

                2 -> {
                    showSelectBtn(pageIndex)
                    findViewById<View>(R.id.include_home).visibility = View.GONE
                    findViewById<View>(R.id.include_call).visibility = View.VISIBLE
                    findViewById<View>(R.id.include_face).visibility = View.GONE
                    findViewById<View>(R.id.include_dial).visibility = View.GONE
                    findViewById<View>(R.id.include_contract).visibility = View.GONE
                    showPin()
                }
                // The face page reuses the face include and resets the hint text and the home icon
                // for the current style.
                3 -> {
                    showSelectBtn(pageIndex)
                    findViewById<View>(R.id.include_home).visibility = View.GONE
                    findViewById<View>(R.id.include_call).visibility = View.GONE
                    findViewById<View>(R.id.include_face).visibility = View.VISIBLE

                    findViewById<View>(R.id.include_dial).visibility = View.GONE
                        findViewById<View>(R.id.include_contract).visibility = View.GONE
                        findViewById<TextView>(R.id.tvFaceInfo).text = getString(R.string.face_info)
                        when (Constants.style) {
                            0 -> {
                                findViewById<ImageView>(R.id.ivFaceHome).setImageResource(subpageBackHomeIconRes())
                                findViewById<TextView>(R.id.tvFaceInfo).setTextColor(Color.WHITE)
                            }

                            1 -> {
                                findViewById<ImageView>(R.id.ivFaceHome).setImageResource(subpageHomeIconRes())
                                findViewById<TextView>(R.id.tvFaceInfo).setTextColor(Color.WHITE)
                            }
                        }
                        // Setting mFaceTs to 0 clears any pending attempt, so
                        // checkFaceUnlockTimeout does not report a timeout carried over from
                        // before.
                        FaceLabel.mFaceTs = 0
                        // The 30 s return-home timer is queued only when arriving from another
                        // page, so a forced refresh of the face page does not push it back.
                        if (prePage != 3) {
                            handler.removeMessages(0)
                            handler.sendEmptyMessageDelayed(0, 1000 * 30)
                        }
                }

                4 -> {
                    showSelectBtn(pageIndex)
                    showContract()
                }

                6 -> {
                    showSelectBtn(pageIndex)
                    findViewById<View>(R.id.include_home).visibility = View.GONE
                    findViewById<View>(R.id.include_call).visibility = View.GONE
                    findViewById<View>(R.id.include_face).visibility = View.GONE
                    findViewById<View>(R.id.include_dial).visibility = View.VISIBLE
                    findViewById<View>(R.id.include_contract).visibility = View.GONE
                    showRoom()
                }

                // Face-result page: all includes are hidden, and a new local Handler brings the
                // home page back after 3000 ms.
                7 -> {
                    findViewById<View>(R.id.include_home).visibility = View.GONE
                    findViewById<View>(R.id.include_call).visibility = View.GONE
                    findViewById<View>(R.id.include_face).visibility = View.GONE
                    findViewById<View>(R.id.include_dial).visibility = View.GONE
                    findViewById<View>(R.id.include_contract).visibility = View.GONE
                    val h = object : Handler() {
                        override fun handleMessage(msg: Message) {
                            showpage(0)
                        }
                    }
                    h.sendEmptyMessageDelayed(0, 3000)
                }
                // QR shares the face include and its canvas but shows the QR hint. Its 30 s
                // return-home timer follows the same rule as the face page.
                8 -> {
                    showSelectBtn(pageIndex)
                    findViewById<View>(R.id.include_home).visibility = View.GONE
                    findViewById<View>(R.id.include_call).visibility = View.GONE
                    findViewById<View>(R.id.include_face).visibility = View.VISIBLE
                    findViewById<View>(R.id.include_dial).visibility = View.GONE
                    findViewById<View>(R.id.include_contract).visibility = View.GONE
                    findViewById<TextView>(R.id.tvFaceInfo).text = getString(R.string.qr_info)
                    when (Constants.style) {
                        0 -> {
                            findViewById<ImageView>(R.id.ivFaceHome).setImageResource(subpageBackHomeIconRes())
                            findViewById<TextView>(R.id.tvFaceInfo).setTextColor(Color.WHITE)
                        }

                        1 -> {
                            findViewById<ImageView>(R.id.ivFaceHome).setImageResource(subpageHomeIconRes())
                            findViewById<TextView>(R.id.tvFaceInfo).setTextColor(Color.WHITE)
                        }
                    }
                    FaceLabel.mFaceTs = 0
                    if (prePage != 8) {
                        handler.removeMessages(0)
                        handler.sendEmptyMessageDelayed(0, 1000 * 30)
                    }
                }

                // Delivery reuses the call keypad include. The select strip that showSelectBtn
                // made visible is set to INVISIBLE, so it keeps its space without being shown.
                9 -> {
                    showSelectBtn(pageIndex)
                    findViewById<ConstraintLayout>(R.id.clBottomSelect).visibility = View.INVISIBLE
                    findViewById<View>(R.id.include_home).visibility = View.GONE
                    findViewById<View>(R.id.include_call).visibility = View.VISIBLE
                    findViewById<View>(R.id.include_face).visibility = View.GONE
                    findViewById<View>(R.id.include_dial).visibility = View.GONE
                    findViewById<View>(R.id.include_contract).visibility = View.GONE
                    showDelivery()
                }
            }

            // After every real page switch, the bottom bar and the bottom menu are refreshed.
            showHomePage()
        }
    }

    /**
     * Runs its body only once. Speed-dial contact taps go through callByContact, and adapter data
     * changes schedule a refresh of the search button and the dots.
     */
    private fun initSpeedDial() {
        if (speedDialPagerAdapter != null) {
            return
        }
        val adapter = SpeedDialPagerAdapter(this)
        adapter.onContactClickListener = SpeedDialPagerAdapter.OnContactClickListener { item -> callByContact(item) }
        adapter.onDataChangedListener = { scheduleSpeedDialOverlayUpdate() }
        speedDialPagerAdapter = adapter
        findViewById<ImageView>(R.id.btn_speed_dial_search).setOnClickListener {
            // The search button opens the contacts page with the search box focused.
            searchClick(findViewById<android.view.View>(R.id.menu_layout))
        }
        findViewById<ViewPager2>(R.id.vp_speed_dial).adapter = speedDialPagerAdapter
        registerSpeedDialPageChangeCallback()
    }

    /**
     * True on screens whose smallest width is 480 dp or more.
     */
    private fun isSw480Port(): Boolean {
        val cfg = resources.configuration
        return cfg.smallestScreenWidthDp >= 480
    }

    /**
     * lastOffset and forceFlipped are captured locals that live as long as the callback. The
     * callback is registered only once.
     */
    private fun registerSpeedDialPageChangeCallback() {
        if (speedDialPageChangeCallback != null) {
            return
        }
        var lastOffset = 0f
        var forceFlipped = false//是否已切页

        speedDialPageChangeCallback = object : ViewPager2.OnPageChangeCallback() {
            // The dots are rebuilt on each page selection when the speed-dial list spans more than
            // one page.
            override fun onPageSelected(position: Int) {
                val total = getSpeedDialPageCount(Phonebook.getContactsListBySpeed().size)
                if (total > 1) {
                    updateSpeedDialIndicatorDots(total, position)
                }
            }
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                lastOffset = positionOffset
            }
            override fun onPageScrollStateChanged(state: Int) {
                // When the pager comes to rest and the dot container is still empty, the dots are
                // drawn for the current item.
                if (state == ViewPager2.SCROLL_STATE_IDLE) {
                    val total = getSpeedDialPageCount(Phonebook.getContactsListBySpeed().size)
                    if (total > 1 && findViewById<LinearLayout>(R.id.speed_dial_dot_container).childCount == 0) {
                        val pager = findViewById<ViewPager2>(R.id.vp_speed_dial)
                        updateSpeedDialIndicatorDots(total, pager.currentItem)
                    }
                }

                // Only on 910D with a smallest width of at least 480 dp: when a drag is released
                // part way, the pager is pushed to a full page turn.
                if (isSw480Port() && Model.is910D()) {
                    when (state) {
                        ViewPager2.SCROLL_STATE_IDLE, ViewPager2.SCROLL_STATE_DRAGGING -> {
                            // 新的拖动/空闲，重置本次标记
                            forceFlipped = false
                        }
                    }

                    if (state == ViewPager2.SCROLL_STATE_SETTLING && !forceFlipped) {
                        val total = speedDialPagerAdapter?.itemCount ?: 0
                        if (total <= 1) {
                            return
                        }
                        // 规则：0.1~0.5 左滑→下一页；0.5~0.9 右滑→上一页
                        val targetIndex = when {
                            // Example: releasing at offset 0.3 on page 1 of 3 gives target 2, and
                            // 0.7 gives 0. Offsets below 0.1 or above 0.9 leave the pager to
                            // settle by itself. Exactly 0.5 matches the first range, and coerceIn
                            // keeps the target between 0 and the last page.
                            lastOffset in 0.1f..0.5f -> findViewById<ViewPager2>(R.id.vp_speed_dial).currentItem + 1
                            lastOffset in 0.5f..0.9f -> findViewById<ViewPager2>(R.id.vp_speed_dial).currentItem - 1
                            else -> null
                        }?.coerceIn(0, total - 1)
                        // 仅在目标页存在且不等于当前页时，强制跳转一次
                        if (targetIndex != null && targetIndex != findViewById<ViewPager2>(R.id.vp_speed_dial).currentItem) {
                            // forceFlipped limits the push to one per gesture and is reset on the
                            // next DRAGGING or IDLE. setCurrentItem is posted, so it runs after
                            // the current scroll-state callback returns.
                            forceFlipped = true
                            findViewById<ViewPager2>(R.id.vp_speed_dial).post {
                                findViewById<ViewPager2>(R.id.vp_speed_dial).setCurrentItem(targetIndex, true)
                            }
                        }
                    }
                }
            }


        }
        findViewById<ViewPager2>(R.id.vp_speed_dial).registerOnPageChangeCallback(speedDialPageChangeCallback!!)
    }

    /** 布局为快播且有联系人（或通讯录尚未加载完）时显示快播网格，否则显示欢迎文字 */
    private fun showSpeedDial() {
        // Layout 6 is the picture (speed-dial) layout. Every other layout shows the welcome text,
        // hides the grid and resets the cached data key.
        val isPic = HomePageHelper.mConfig.layout == 6

        if (!isPic) {
            needShowAddr = true
            findViewById<TextView>(R.id.txtW).visibility = View.VISIBLE
            setSpeedDialAreaVisibility(View.GONE)
            applyHomeHeaderLayout(isNameplateMode = false)
            applySpeedDialTopAnchor(false)
            setAddressTxt()
            setWelcomeTxt()
            lastSpeedDialDataKey = null
            if (Model.is907D() && currentPage == 0) updateS414HomeFaceLayout()
            return
        }

        val contacts = Phonebook.getContactsListBySpeed()
        if (contacts.isEmpty()) {
            // While the phonebook is still loading, the grid area and the nameplate header stay in
            // place. The overlay update for 0 contacts hides the search button and the dots.
            if (!Phonebook.loadDone) {
                needShowAddr = false
                findViewById<TextView>(R.id.txtW).visibility = View.GONE
                setSpeedDialAreaVisibility(View.VISIBLE)
                applyHomeHeaderLayout(isNameplateMode = true)
                initSpeedDial()
                scheduleSpeedDialOverlayUpdate(0)
                applySpeedDialTopAnchor(false)
                setAddressTxt()
                lastSpeedDialDataKey = null
                if (Model.is907D()) {
                    if (currentPage == 0) updateS414HomeFaceLayout()
                }
                return
            }
            // Loaded but with no speed-dial contacts, the screen falls back to the welcome layout.
            needShowAddr = true
            findViewById<TextView>(R.id.txtW).visibility = View.VISIBLE
            setSpeedDialAreaVisibility(View.GONE)
            applyHomeHeaderLayout(isNameplateMode = false)
            applySpeedDialTopAnchor(false)
            setAddressTxt()
            setWelcomeTxt()
            lastSpeedDialDataKey = null
            if (Model.is907D() && currentPage == 0) updateS414HomeFaceLayout()
            return
        }

        // The address sits above the grid only on non-907D models with exactly one contact;
        // otherwise the grid is anchored under the time.
        needShowAddr = !Model.is907D() && contacts.size == 1
        // The key joins each contact's toString with "|", so any change in a contact's printed
        // fields leads to setData. An unchanged list only refreshes the overlay for its size.
        val dataKey = contacts.joinToString("|", transform = { it.toString() })
        val dataChanged = dataKey != lastSpeedDialDataKey

        findViewById<TextView>(R.id.txtW).visibility = View.GONE
        setSpeedDialAreaVisibility(View.VISIBLE)
        applyHomeHeaderLayout(isNameplateMode = true)
        initSpeedDial()
        if (dataChanged) {
            speedDialPagerAdapter?.setData(contacts)
            lastSpeedDialDataKey = dataKey
        } else {
            scheduleSpeedDialOverlayUpdate(contacts.size)
        }
        setAddressTxt()
        applySpeedDialTopAnchor(needShowAddr)
        if (Model.is907D()) {
            if (currentPage == 0) updateS414HomeFaceLayout()
        }
    }

    /**
     * 按门牌模式或欢迎模式调整时间的上边距与欢迎语的纵向偏移。
     */
    private fun applyHomeHeaderLayout(isNameplateMode: Boolean) {
        // Returns quietly when the time view or its ConstraintLayout params are missing. Layout
        // params are written back only when a value differs, so repeated refreshes cause no
        // relayout.
        val timeTxt = tvTimeLan ?: findViewById<TextView>(R.id.tvTimeLan) ?: return
        val lpTime = timeTxt.layoutParams as? ConstraintLayout.LayoutParams ?: return
        val timeTop = if (isNameplateMode) {
            resources.getDimensionPixelSize(R.dimen.port_home_time_margin_top)
        } else {
            resources.getDimensionPixelSize(R.dimen.port_home_time_margin_top_welcome)
        }
        if (lpTime.topMargin != timeTop) {
            lpTime.topMargin = timeTop
            timeTxt.layoutParams = lpTime
        }
        val lpWelcome = findViewById<TextView>(R.id.txtW).layoutParams as? ConstraintLayout.LayoutParams ?: return
        // Nameplate mode centres the welcome text vertically (bias 0.5); welcome mode moves it up
        // to bias 0.38.
        val welcomeBias = if (isNameplateMode) 0.5f else 0.38f
        if (lpWelcome.verticalBias != welcomeBias) {
            lpWelcome.verticalBias = welcomeBias
            findViewById<TextView>(R.id.txtW).layoutParams = lpWelcome
        }
    }

    /** 切换快播网格顶部的约束锚点（地址下方或时间下方） */
    private fun applySpeedDialTopAnchor(belowAddress: Boolean) {
        // Needs the home include to be a ConstraintLayout that holds barrierHomeHeader. The cached
        // anchor is checked after that lookup, so a missing barrier leaves the cache unchanged.
        val home = findViewById<View>(R.id.include_home) as? ConstraintLayout ?: return
        if (home.findViewById<View>(R.id.barrierHomeHeader) == null) return
        val gap = resources.getDimensionPixelSize(R.dimen.port_speed_dial_grid_margin_top)
        if (lastSpeedDialAnchorBelowAddress == belowAddress) return
        lastSpeedDialAnchorBelowAddress = belowAddress
        val cs = ConstraintSet()
        cs.clone(home)
        // Below the address, the grid hangs from the header barrier; otherwise it hangs from the
        // bottom of the time text, with the same top gap in both cases.
        val anchorId = if (belowAddress) R.id.barrierHomeHeader else R.id.tvTimeLan
        cs.clear(R.id.vp_speed_dial, ConstraintSet.TOP)
        cs.connect(R.id.vp_speed_dial, ConstraintSet.TOP, anchorId, ConstraintSet.BOTTOM, gap)
        cs.applyTo(home)
    }

    /** 显示或隐藏快播区域（ViewPager + 搜索按钮 + 指示点） */
    private fun setSpeedDialAreaVisibility(visibility: Int) {
        findViewById<ViewPager2>(R.id.vp_speed_dial).visibility = visibility
        // Showing the area only makes the pager visible; the search button and dots wait for
        // updateSpeedDialOverlay. Hiding the area hides all three.
        if (visibility == View.VISIBLE) return
        findViewById<ImageView>(R.id.btn_speed_dial_search).visibility = visibility
        findViewById<LinearLayout>(R.id.speed_dial_dot_container).visibility = visibility
    }

    /**
     * Six contacts per page, rounded up: 7 contacts give ceil(7 / 6) = 2 pages and 6 give 1. Zero
     * or fewer give 0.
     */
    private fun getSpeedDialPageCount(contactCount: Int): Int {
        val pageSize = 6
        if (contactCount <= 0) return 0
        return ceil(contactCount.toDouble() / pageSize.toDouble()).toInt()
    }

    /**
     * Posted, so the overlay reads the pager's currentItem after layout. A null count reads the
     * speed-dial list again.
     */
    private fun scheduleSpeedDialOverlayUpdate(contactCount: Int? = null) {
        val n = contactCount ?: Phonebook.getContactsListBySpeed().size
        findViewById<ViewPager2>(R.id.vp_speed_dial).post { updateSpeedDialOverlay(n) }
    }

    /** ≤1 联系人：搜索/指示点隐藏（保留占位）；≥2 联系人：搜索联系人始终显示；单页不显示指示点 */
    private fun updateSpeedDialOverlay(contactCount: Int) {
        // Example: 1 contact hides both; 5 contacts show the search button but no dots (1 page); 8
        // contacts give 2 pages, and the dots are built around the pager's current item.
        if (contactCount <= 1) {
            findViewById<ImageView>(R.id.btn_speed_dial_search).visibility = View.INVISIBLE
            findViewById<LinearLayout>(R.id.speed_dial_dot_container).visibility = View.INVISIBLE
            return
        }
        findViewById<ImageView>(R.id.btn_speed_dial_search).visibility = View.VISIBLE
        val pageCount = getSpeedDialPageCount(contactCount)
        if (pageCount <= 1) {
            findViewById<LinearLayout>(R.id.speed_dial_dot_container).visibility = View.INVISIBLE
            return
        }
        findViewById<LinearLayout>(R.id.speed_dial_dot_container).visibility = View.VISIBLE
        updateSpeedDialIndicatorDots(pageCount, findViewById<ViewPager2>(R.id.vp_speed_dial).currentItem)
        findViewById<LinearLayout>(R.id.speed_dial_dot_container).requestLayout()
    }

    /**
     * Rebuilds every dot on each call. The selected index is clamped, so a pager index past the
     * end, after the list shrinks, marks the last dot.
     */
    private fun updateSpeedDialIndicatorDots(totalPages: Int, currentPageIndex: Int) {
        findViewById<LinearLayout>(R.id.speed_dial_dot_container).removeAllViews()
        if (totalPages <= 1) {
            findViewById<LinearLayout>(R.id.speed_dial_dot_container).visibility = View.GONE
            return
        }
        findViewById<LinearLayout>(R.id.speed_dial_dot_container).visibility = View.VISIBLE
        val selectedIndex = currentPageIndex.coerceIn(0, totalPages - 1)
        for (i in 0 until totalPages) {
            val dot = ImageView(this)
            if (Model.is907D()) {
                // S414：6dp 指示点
                val dotPx = DensityUtils.dp2px(this, 6f)
                val initParams = LinearLayout.LayoutParams(dotPx, dotPx).apply {
                    marginStart = DensityUtils.dp2px(this@PortHomeActivity, 3f)
                    marginEnd = DensityUtils.dp2px(this@PortHomeActivity, 3f)
                }
                dot.layoutParams = initParams
                val dotRes = if (i == selectedIndex) {
                    R.drawable.dot_selected_s414
                } else {
                    R.drawable.dot_unselected_s414
                }
                dot.setImageResource(dotRes)
            } else {
                // Other models use 10 dp dots with 6 dp margins on each side.
                val initParams = LinearLayout.LayoutParams(
                    DensityUtils.dp2px(this, 10f),
                    DensityUtils.dp2px(this, 10f)
                ).apply {
                    marginStart = DensityUtils.dp2px(this@PortHomeActivity, 6f)
                    marginEnd = DensityUtils.dp2px(this@PortHomeActivity, 6f)
                }
                dot.layoutParams = initParams
                val dotRes = if (i == selectedIndex) {
                    R.drawable.dot_selected
                } else {
                    R.drawable.dot_unselected
                }
                dot.setImageResource(dotRes)
            }
            findViewById<LinearLayout>(R.id.speed_dial_dot_container).addView(dot)
        }
    }

    private fun initHomeMenu() {
        refreshHomeMenuIcon()
    }

    /**
     * Maps an item type to the view ids of its slot in the bottom menu. Unknown types have no
     * slot, and callers skip them.
     */
    private fun menuSlotForType(type: Int): HomeMenuSlot? =
        when (type) {
            0 ->
                HomeMenuSlot(R.id.ll_call, R.id.ivCall, R.id.txtCall)
            1 ->
                HomeMenuSlot(R.id.ll_pin, R.id.ivUnlock, R.id.txtUnlock)
            2 ->
                HomeMenuSlot(R.id.ll_contract, R.id.ivContract, R.id.txtContract)
            3 ->
                HomeMenuSlot(R.id.ll_face, R.id.ivFace, R.id.txtFace)
            4 ->
                HomeMenuSlot(R.id.ll_qr, R.id.ivQr, R.id.txtQr)
            else -> null
        }

    /** 按配置刷新底部图标与顺序 */
    private fun refreshHomeMenuIcon() {
        // Returns early when the bottom menu include is not in the layout.
        val clBottom = findViewById<View>(R.id.include_bottomMenu) ?: return

        // 先全部隐藏，再按配置显示并绑定
        val allSlots = listOf(
            HomeMenuSlot(R.id.ll_call, R.id.ivCall, R.id.txtCall),
            HomeMenuSlot(R.id.ll_pin, R.id.ivUnlock, R.id.txtUnlock),
            HomeMenuSlot(R.id.ll_contract, R.id.ivContract, R.id.txtContract),
            HomeMenuSlot(R.id.ll_face, R.id.ivFace, R.id.txtFace),
            HomeMenuSlot(R.id.ll_qr, R.id.ivQr, R.id.txtQr),
        )
        for (slot in allSlots) {
            clBottom.findViewById<View>(slot.containerId)?.visibility = View.GONE
        }

        val items = homeBottomItems()
        // Slots are shown in config order. A type listed twice binds and shows the same slot
        // twice, so it appears once.
        for (item in items) {
            val slot = menuSlotForType(item.type) ?: continue
            val container = clBottom.findViewById<View>(slot.containerId) ?: continue
            val icon = clBottom.findViewById<ImageView>(slot.iconId)
            val text = clBottom.findViewById<TextView>(slot.textId)
            container.visibility = View.VISIBLE
            bindHomeMenuItem(item, icon, text)
            container.setOnClickListener { showpageWithType(item.type) }
        }

        // After binding, the children are reordered to config order, then sized, then given fonts.
        // Then the sub-page select strip (at most 5), the blur, and on the 907D home page the face
        // canvas are updated, since the canvas height depends on whether the bar is empty.
        reorderHomeBottomSlots(clBottom, items)
        applyHomeBottomLayout(clBottom, items.size)
        applyHomeMenuFontSizes(clBottom)
        applyBottomSelectLayout(items.size.coerceAtMost(5))
        applyBottomSelectIconStyle()
        refreshHomeBottomBlur()
        refreshManagerDeliveryBlur()
        if (Model.is907D()) {
            if (currentPage == 0) updateS414HomeFaceLayout()
        }
    }

    /**
     * 底部常用页面条目名称字号与图标尺寸。
     */
    private fun applyHomeMenuFontSizes(clBottom: View) {
        // Text size and icon size come from the current theme, so this runs again whenever
        // setResIdFromTheme runs.
        val textSize = utils.getDimensionFromTheme(this, R.attr.desktop_call_text_size)
        val iconSize = utils.getDimensionPixelSizeFromTheme(this, R.attr.desktop_icon_size)
        val textIds = intArrayOf(
            R.id.txtCall,
            R.id.txtUnlock,
            R.id.txtContract,
            R.id.txtFace,
            R.id.txtQr,
            R.id.txtManager,
            R.id.txtDelivery,
            R.id.txtManagerWide,
        )
        val iconIds = intArrayOf(
            R.id.ivCall,
            R.id.ivUnlock,
            R.id.ivContract,
            R.id.ivFace,
            R.id.ivQr,
            R.id.ivManager,
            R.id.ivDelivery,
        )
        // True when the wide manager bar clBottom is visible. In that case the manager icon fills
        // its constraints instead of taking the theme icon size.
        val singleManagerWide = clBottom.findViewById<View>(R.id.clBottom)?.visibility == View.VISIBLE
        for (id in textIds) {
            clBottom.findViewById<TextView>(id)?.textSize = textSize
        }
        for (id in iconIds) {
            clBottom.findViewById<ImageView>(id)?.let { iv ->
                // 907D 宽条管理模式下不改 ivManager 的缩放与尺寸
                if (singleManagerWide && Model.is907D() && id == R.id.ivManager) {
                    return@let
                }
                iv.scaleType = ImageView.ScaleType.FIT_CENTER
                val lp = iv.layoutParams ?: return@let
                lp.width = iconSize
                lp.height = iconSize
                iv.layoutParams = lp
            }
        }
        if (singleManagerWide) {
            // 907D shows the wide manager icon in ivManager; other models use ivManagerWide.
            val managerWideIvId = if (!Model.is907D()) {
                R.id.ivManagerWide
            } else {
                R.id.ivManager
            }
            clBottom.findViewById<ImageView>(managerWideIvId)?.let { iv ->
                val lp = iv.layoutParams ?: return@let
                if (lp is ConstraintLayout.LayoutParams) {
                    lp.width = ConstraintLayout.LayoutParams.MATCH_CONSTRAINT
                    lp.height = ConstraintLayout.LayoutParams.MATCH_CONSTRAINT
                } else {
                    lp.width = ViewGroup.LayoutParams.MATCH_PARENT
                    lp.height = ViewGroup.LayoutParams.MATCH_PARENT
                }
                iv.layoutParams = lp
                // 907D 或字体设置为 1 时用 FIT_XY 拉伸，否则等比居中
                if (Model.is907D() || sys.preference.font == 1) {
                    iv.scaleType = ImageView.ScaleType.FIT_XY
                } else {
                    iv.scaleType = ImageView.ScaleType.FIT_CENTER
                }
            }
        }
    }

    /** 907D：底部选中图标（一~五）的内边距与缩放方式 */
    private fun applyBottomSelectIconStyle() {
        // Only on 907D; other models keep the density-scaled padding applied in setResIdFromTheme.
        if (!Model.is907D()) return
        val pad = utils.getDimensionFromTheme(this, R.attr.home_pic_select_padding).toInt()
        val selectIds = intArrayOf(
            R.id.ivOneSelect,
            R.id.ivTwoSelect,
            R.id.ivThreeSelect,
            R.id.ivFourSelect,
            R.id.ivFiveSelect,
        )
        for (id in selectIds) {
            findViewById<ImageView>(id)?.setPadding(pad, pad, pad, pad)
            findViewById<ImageView>(id)?.scaleType = ImageView.ScaleType.FIT_CENTER
        }
    }

    private fun reorderHomeBottomSlots(menuRoot: View, items: List<HomePageItemConfig>) {
        val clBottom = menuRoot.findViewById<android.widget.LinearLayout>(R.id.cl_bottom) ?: return
        val slotIds = listOf(R.id.ll_call, R.id.ll_pin, R.id.ll_contract, R.id.ll_face, R.id.ll_qr)
        // The desired order is the visible slots in config order, followed by the hidden slots in
        // their fixed order.
        val orderedVisible = items.mapNotNull { item ->
            val slot = menuSlotForType(item.type) ?: return@mapNotNull null
            menuRoot.findViewById<View>(slot.containerId)
        }
        val hidden = slotIds.mapNotNull { id ->
            val v = menuRoot.findViewById<View>(id)
            if (v != null && v.visibility == View.GONE) v else null
        }
        val desired = orderedVisible + hidden
        if (desired.isEmpty()) return
        val current = (0 until clBottom.childCount).map { clBottom.getChildAt(it) }
        // When the children already match the desired order nothing changes, which avoids a
        // relayout on every refresh.
        if (current == desired) return
        // The layout params are captured before removeAllViews, and each view is added back with
        // its own params.
        val lps = desired.associateWith { it.layoutParams }
        clBottom.removeAllViews()
        desired.forEach { clBottom.addView(it, lps[it]) }
    }

    /**
     * Hides the 907D bar when no items are configured and the home face preview is on.
     */
    private fun applyHomeBottomLayout(menuRoot: View, visibleCount: Int) {
        val clBottom = menuRoot.findViewById<android.widget.LinearLayout>(R.id.cl_bottom) ?: return
        applyS414ClBottomPlaceholder(clBottom, visibleCount == 0)
        val dividerPx = resources.getDimensionPixelSize(R.dimen.port_home_bottom_item_gap)
        // With two or more items, an invisible divider as wide as port_home_bottom_item_gap spaces
        // them. A single item gets no divider.
        if (visibleCount <= 1) {
            clBottom.showDividers = android.widget.LinearLayout.SHOW_DIVIDER_NONE
        } else {
            clBottom.showDividers = android.widget.LinearLayout.SHOW_DIVIDER_MIDDLE
            clBottom.dividerDrawable = ShapeDrawable(RectShape()).apply {
                intrinsicWidth = dividerPx
                intrinsicHeight = 1
                paint.color = Color.TRANSPARENT
            }
        }
        for (i in 0 until clBottom.childCount) {
            val child = clBottom.getChildAt(i) ?: continue
            if (child.visibility != View.VISIBLE) continue
            val lp = child.layoutParams as android.widget.LinearLayout.LayoutParams
            // A single visible item stretches to full width; several items share the width by
            // weight 1 each.
            if (visibleCount == 1) {
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT
                lp.weight = 0f
            } else {
                lp.width = 0
                lp.weight = 1f
            }
            child.layoutParams = lp
        }
    }

    /**
     * An empty configured name falls back to the localized default. In call_mode 2, type 0 shows
     * the room icon and the dial label.
     */
    private fun bindHomeMenuItem(item: HomePageItemConfig, ivIc: ImageView?, tvTxt: TextView?) {
        when (item.type) {
            0 -> {
                if (sys.call_mode == 2) {
                    ivIc?.setImageResource(utils.getResIdFromTheme(this, R.attr.desktop_room_icon))
                    tvTxt?.text = item.name.ifEmpty { getString(R.string.dial) }
                } else {
                    ivIc?.setImageResource(utils.getResIdFromTheme(this, R.attr.desktop_call_icon))
                    tvTxt?.text = item.name.ifEmpty { getString(R.string.call) }
                }
            }
            1 -> {
                ivIc?.setImageResource(utils.getResIdFromTheme(this, R.attr.desktop_pin_icon))
                tvTxt?.text = item.name.ifEmpty { getString(R.string.pin) }
            }
            2 -> {
                ivIc?.setImageResource(utils.getResIdFromTheme(this, R.attr.desktop_contacts_icon))
                tvTxt?.text = item.name.ifEmpty { getString(R.string.contacts) }
            }
            3 -> {
                ivIc?.setImageResource(utils.getResIdFromTheme(this, R.attr.desktop_face_icon))
                tvTxt?.text = item.name.ifEmpty { getString(R.string.face) }
            }
            4 -> {
                ivIc?.setImageResource(utils.getResIdFromTheme(this, R.attr.desktop_qr_icon))
                tvTxt?.text = item.name.ifEmpty { getString(R.string.qr_code) }
            }
        }
    }

    /**
     * Despite the name, this only refreshes the bottom bar and the bottom menu. showpage calls it
     * after every page switch.
     */
    private fun showHomePage() {
        updateHomeBottomBar()
        refreshHomeMenuIcon()
    }

    private fun homeBottomItems(): List<HomePageItemConfig> {
        // Takes the first min(config length, list size, port_home_bottom_icon_max) entries. It
        // then drops the call entry when panel mode is 2 and the face entry when face is disabled.
        val maxVisible = resources.getInteger(R.integer.port_home_bottom_icon_max)
        var total = HomePageHelper.mConfig.length
        if (total > HomePageHelper.mConfig.list.size) total = HomePageHelper.mConfig.list.size
        if (total > maxVisible) total = maxVisible
        // Filtering after take can return fewer than the cap. Example: length 5, list 6, max 4
        // takes 4; if one of them is face while face is disabled, 3 items remain.
        return HomePageHelper.mConfig.list.take(total).filter { item ->
            !((sys.panel.mode == 2 && item.type == 0) ||
                (item.type == 3 && SysSpecial.face.enable == 0))
        }
    }

    /**
     * Rebuilds the constraints of clBottomSelect for visibleCount select icons: 0 hides all of
     * them, 1 centres the first, and more form a spread chain.
     */
    private fun applyBottomSelectLayout(visibleCount: Int) {
        val itemHeightPx = resources.getDimensionPixelSize(R.dimen.port_home_bottom_blur_height)
        val itemGapPx = resources.getDimensionPixelSize(R.dimen.port_home_bottom_item_gap)
        val smallPadding = Model.is907D()
        // On 907D each icon is a square of the bottom icon size plus twice the theme padding;
        // other models fill the width with a fixed height.
        val smallIconSizePx = if (smallPadding) {
            resources.getDimensionPixelSize(R.dimen.port_home_bottom_icon_size) + 2 * utils.getDimensionFromTheme(this, R.attr.home_pic_select_padding).toInt()
        } else {
            0
        }
        // Select views inside clBottomSelect, one per bottom slot
        val baseIds = intArrayOf(R.id.ivOneSelect, R.id.ivTwoSelect, R.id.ivThreeSelect, R.id.ivFourSelect, R.id.ivFiveSelect)
        val cs = androidx.constraintlayout.widget.ConstraintSet()
        val cl = findViewById<androidx.constraintlayout.widget.ConstraintLayout>(R.id.clBottomSelect)
        cl.minimumHeight = itemHeightPx
        cs.clone(cl)
        if (visibleCount == 0) {
            baseIds.forEach { cs.setVisibility(it, View.GONE) }
            cs.applyTo(cl)
            return
        }
        val visibleBaseIds = baseIds.take(visibleCount).toIntArray()
        for (i in baseIds.indices) {
            val id = baseIds[i]
            if (i < visibleCount) {
                cs.setVisibility(id, View.VISIBLE)
                if (smallPadding) {
                    cs.constrainWidth(id, smallIconSizePx)
                    cs.constrainHeight(id, smallIconSizePx)
                } else {
                    cs.constrainWidth(id, ConstraintSet.MATCH_CONSTRAINT)
                    cs.constrainHeight(id, itemHeightPx)
                }
                cs.clear(id, ConstraintSet.START)
                cs.clear(id, ConstraintSet.END)
                cs.clear(id, ConstraintSet.TOP)
                cs.clear(id, ConstraintSet.BOTTOM)
                cs.setMargin(id, ConstraintSet.START, 0)
                cs.setMargin(id, ConstraintSet.END, 0)
            } else {
                cs.setVisibility(id, View.GONE)
            }
        }
        if (visibleCount == 1) {
            cs.connect(baseIds[0], ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
            cs.connect(baseIds[0], ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
            cs.connect(baseIds[0], ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
            cs.connect(baseIds[0], ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
        } else {
            cs.createHorizontalChain(
                ConstraintSet.PARENT_ID, ConstraintSet.LEFT,
                ConstraintSet.PARENT_ID, ConstraintSet.RIGHT,
                visibleBaseIds, null,
                ConstraintSet.CHAIN_SPREAD
            )
            // itemGapPx goes after every chained icon except the last. Example: 3 icons get a gap
            // after the first and the second.
            for (i in 0 until visibleCount - 1) {
                cs.setMargin(visibleBaseIds[i], ConstraintSet.END, itemGapPx)
            }
            visibleBaseIds.forEach { id ->
                cs.connect(id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
                cs.connect(id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
            }
        }
        cs.applyTo(cl)
    }

    private fun applyManagerDeliveryLayout(menuRoot: View) {
        // Acts only when the delivery container is visible and holds both the manager slot and the
        // delivery slot.
        val clContainer = menuRoot.findViewById<androidx.constraintlayout.widget.ConstraintLayout>(R.id.clBottomDelivery) ?: return
        if (clContainer.visibility != View.VISIBLE) return
        val mgId = R.id.cl_Manager
        val dlId = R.id.cl_delivery
        if (menuRoot.findViewById<View>(mgId) == null) return
        if (menuRoot.findViewById<View>(dlId) == null) return

        val itemGapPx = resources.getDimensionPixelSize(R.dimen.port_home_bottom_item_gap)
        val slotIds = intArrayOf(mgId, dlId)
        val visibleIds = slotIds.filter { id ->
            menuRoot.findViewById<View>(id)?.visibility == View.VISIBLE
        }
        if (visibleIds.isEmpty()) return

        val cs = androidx.constraintlayout.widget.ConstraintSet()
        cs.clone(clContainer)
        for (id in slotIds) {
            cs.clear(id, ConstraintSet.START)
            cs.clear(id, ConstraintSet.END)
            cs.clear(id, ConstraintSet.TOP)
            cs.clear(id, ConstraintSet.BOTTOM)
            cs.setMargin(id, ConstraintSet.START, 0)
            cs.setMargin(id, ConstraintSet.END, 0)
            if (visibleIds.contains(id)) {
                cs.constrainWidth(id, androidx.constraintlayout.widget.ConstraintSet.MATCH_CONSTRAINT)
            }
        }
        // One visible slot fills the container. Two form a spread chain with the item gap between
        // them.
        if (visibleIds.size == 1) {
            val only = visibleIds[0]
            cs.connect(only, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
            cs.connect(only, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
            cs.connect(only, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
            cs.connect(only, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
        } else {
            cs.createHorizontalChain(
                ConstraintSet.PARENT_ID, ConstraintSet.LEFT,
                ConstraintSet.PARENT_ID, ConstraintSet.RIGHT,
                visibleIds.toIntArray(), null,
                ConstraintSet.CHAIN_SPREAD
            )
            for (i in 0 until visibleIds.size - 1) {
                cs.setMargin(visibleIds[i], ConstraintSet.END, itemGapPx)
            }
            visibleIds.forEach { id ->
                cs.connect(id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
                cs.connect(id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
            }
        }
        cs.applyTo(clContainer)
    }

    private fun refreshAllHomeBlur() {
        // Only on the home page. Posted, so the blur runs after pending layout.
        if (currentPage != 0) return
        findViewById<View>(R.id.vfContent)?.post { showBlur(0) }
    }

    private fun showBlur(page: Int) {
        // Only HOME_PAGE_MENU (0) has blur to refresh; other pages do nothing.
        when (page) {
            HOME_PAGE_MENU -> {
                refreshHomeBottomBlur()
                refreshManagerDeliveryBlur()
            }
        }
    }

    /**
     * Corner radius passed to showBlur for the menu tiles: 10 on Android 10 models, 19 otherwise.
     */
    private fun bottomMenuBlurRadius(): Int = if (Model.isAndroid10()) 10 else 19

    /**
     * Corner radius for the manager and delivery bars: 6 on Android 10 models, 8 otherwise.
     */
    private fun homeBarBlurRadius(): Int = if (Model.isAndroid10()) 6 else 8

    /**
     * Only on the home page. The blur views pair by index with the slot containers, and only
     * visible slots are blurred.
     */
    private fun refreshHomeBottomBlur() {
        if (currentPage != 0) return
        val menuRoot = findViewById<View>(R.id.vfContent) ?: return
        val roundingRadius = bottomMenuBlurRadius()
        val blurIds = intArrayOf(R.id.gbvCall, R.id.gbvUnlock, R.id.gbvContract, R.id.gbvFace, R.id.gbvQr)
        val containerIds = intArrayOf(R.id.ll_call, R.id.ll_pin, R.id.ll_contract, R.id.ll_face, R.id.ll_qr)
        for (i in blurIds.indices) {
            val container = menuRoot.findViewById<View>(containerIds[i])
            if (container != null && container.visibility == View.VISIBLE) {
                showBlurAfterLayout(menuRoot.findViewById<GlideBlurView>(blurIds[i]), roundingRadius)
            }
        }
    }

    // This file is an excerpt: part 5 of 12 of the PortHomeActivity class. This part covers the
    // blur of the home bar, the sub-page titles, the bottom selection icons, and the contact and
    // room lists. It uses these members declared in the other parts:
    //   private fun isSw480Port(): Boolean
    //   private fun applyBottomSelectIconStyle()
    //   private fun homeBottomItems(): List<HomePageItemConfig>
    //   private fun applyBottomSelectLayout(visibleCount: Int)
    //   private fun homeBarBlurRadius(): Int
    //   private fun loadContract(list: List<Phonebook.ItemG>), whose list has a default value
    //   private fun subpageHomeIconRes(): Int
    //   private fun subpageBackHomeIconRes(): Int
    //   hideSoftInput(context: Context, view: View) of the companion object
    /**
     * 仅刷新当前主页底部可见入口的模糊背景。
     */
    private fun refreshManagerDeliveryBlur() {
        if (currentPage != 0) {
            return
        }
        val messageLayer = findViewById<View>(R.id.include_message) ?: return
        val roundingRadius = homeBarBlurRadius()
        // The wide manager bar uses its own radius on models other than 907D: 10 on Android 10 and
        // 22 otherwise. On 907D it uses the bar radius.
        val wideBarBlurRadius = when {
            Model.is907D() -> roundingRadius
            Model.isAndroid10() -> 10
            else -> 22
        }
        // Delivery path: not 907D, delivery supported and enabled, and the delivery container
        // visible. It blurs delivery and, with concierge on, the manager tile, then returns.
        val deliveryVisible = !Model.is907D() && Model.supportDelivery() &&
            sys.delivery.enable == 1 &&
            messageLayer.findViewById<View>(com.ixdavo.panel.R.id.clBottomDelivery)?.isVisible == true
        if (deliveryVisible) {
            showBlurAfterLayout(messageLayer.findViewById(com.ixdavo.panel.R.id.bvDelivery), roundingRadius)
            if (SysConcierge.enable == 1) {
                showBlurAfterLayout(messageLayer.findViewById(com.ixdavo.panel.R.id.bvManager), roundingRadius)
            }
            return
        }
            // Otherwise only the wide manager bar is blurred, and only when concierge is enabled
            // and the bar is visible. Its strength is 18 on 907D or on screens under 480 dp and 22
            // on larger screens.
            if (SysConcierge.enable == 1) {
            val wideBar = messageLayer.findViewById<View>(com.ixdavo.panel.R.id.clBottom) ?: return
            if (!wideBar.isVisible) {
                return
            }
            val wideBlur: GlideBlurView? = wideBar.findViewById(com.ixdavo.panel.R.id.bvManagerWide)
            wideBlur?.isVisible = true
            val managerWideBlurStrength = when {
                Model.is907D() -> 18
                !isSw480Port() -> 18
                else -> 22
            }
            showBlurAfterLayout(wideBlur, if (Model.is907D()) roundingRadius else wideBarBlurRadius, managerWideBlurStrength)
        }
    }

    // Shows the blur once the view has a size; waits for the next layout pass if it has none yet.
    private fun showBlurAfterLayout(blurView: GlideBlurView?, roundingRadius: Int, blurStrength: Int = 18) {
        if (blurView == null) {
            return
        }
        blurView.post {
            if (blurView.width > 0 && blurView.height > 0) {
                blurView.showBlur(roundingRadius, blurStrength)
            } else {
                // The listener removes itself on its first callback, so the blur is applied once
                // per request.
                blurView.viewTreeObserver.addOnGlobalLayoutListener(object :
                    ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        blurView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        blurView.showBlur(roundingRadius, blurStrength)
                    }
                })
            }
        }
    }

        /**
         * Sets the sub-page title for the new page. The call page (1, non-907D) and the PIN page
         * also hide the call tip. Pages that are not listed keep the previous title.
         */
        private fun updateSubPageTitle(page: Int) {
        when (page) {
            1, 6 -> {
                val callTitleRes = if (sys.call_mode == 2) R.string.dial else R.string.call
                findViewById<TextView>(R.id.tvTitleText).text = getString(callTitleRes)
                if(Model.is907D()){

                }else{
                    if (page == 1)
                        findViewById<ConstraintLayout>(R.id.cl_call_tip).isVisible = false
                }
            }

            2 -> {
                findViewById<TextView>(R.id.tvTitleText).text =
                    getString(R.string.pin)
                findViewById<ConstraintLayout>(R.id.cl_call_tip).isVisible = false
            }

            3 -> {
                findViewById<TextView>(R.id.tvFaceTitleText).text =
                    getString(R.string.face)
            }

            4 -> {
                findViewById<TextView>(R.id.ivContractTitle)?.text =
                    getString(R.string.contract_title)
            }

            8 -> {
                findViewById<TextView>(R.id.tvFaceTitleText).text =
                    getString(R.string.qr_code)
            }

            9 -> {
                findViewById<TextView>(R.id.tvTitleText).text =
                    getString(R.string.delivery)
            }
        }
    }

    /**
     * Prepares the shared sub-page frame: the select strip is shown, the background is blurred,
     * the title is set, and each of the five icons is bound to the item at the same index of
     * homeBottomItems.
     */
    private fun showSelectBtn(page: Int) {

        LogUtils.d(TAG, "showSelectBtn $page")
        findViewById<ConstraintLayout>(R.id.clBottomSelect).isVisible = true
        super.setBackground(true)
        updateSubPageTitle(page)
        val items = listOf(
            findViewById<ImageView>(R.id.ivOneSelect),
            findViewById(R.id.ivTwoSelect),
            findViewById(R.id.ivThreeSelect),
            findViewById(R.id.ivFourSelect),
            findViewById(R.id.ivFiveSelect)
        )

        val haveConfig = homeBottomItems()

        // Icons past the configured count are hidden, so haveConfig[i] below is read only for
        // indexes that exist.
        for (i in 0 until items.size) {
            if (i < haveConfig.size) {
                items[i].isVisible = true
            } else {
                items[i].isVisible = false
            }
        }

        for (i in items.indices) {
            if (!items[i].isVisible) continue

            val res = haveConfig[i]

            // The icon whose type matches the current page gets the themed icon; the other icons
            // get the fixed _n drawables.
            when (res.type) {
                0 -> {
                    when (page) {
                        1, 6 -> {
                            if (sys.call_mode == 2)
                                items[i].setImageResource(
                                    utils.getResIdFromTheme(
                                        this,
                                        R.attr.desktop_room_icon
                                    )
                                )
                            else
                                items[i].setImageResource(
                                    utils.getResIdFromTheme(
                                        this,
                                        R.attr.desktop_call_icon
                                    )
                                )

                        }

                        else -> {
                            if (sys.call_mode == 2)
                                items[i].setImageResource(R.drawable.icon_home_room_n)
                            else
                                items[i].setImageResource(R.drawable.icon_tab_call_n)
                        }
                    }
                }

                1 -> when (page) {
                    2 -> {
                        items[i].setImageResource(
                            utils.getResIdFromTheme(
                                this,
                                R.attr.desktop_pin_icon
                            )
                        )
                    }

                    else -> {
                        items[i].setImageResource(R.drawable.icon_tab_pin_n)
                    }
                }

                2 -> {
                    when (page) {
                        4 -> {
                            items[i].setImageResource(
                                utils.getResIdFromTheme(
                                    this,
                                    R.attr.desktop_contacts_icon
                                )
                            )
                        }

                        else -> {
                            items[i].setImageResource(R.drawable.icon_tab_contacts_n)
                        }
                    }
                }

                3 -> {
                    when (page) {
                        3 -> {
                            items[i].setImageResource(
                                utils.getResIdFromTheme(
                                    this,
                                    R.attr.desktop_face_icon
                                )
                            )
                        }

                        else -> {
                            items[i].setImageResource(R.drawable.icon_tab_face_n)
                        }
                    }
                }

                4 -> {
                    when (page) {
                        8 -> {
                            items[i].setImageResource(
                                utils.getResIdFromTheme(
                                    this,
                                    R.attr.desktop_qr_icon
                                )
                            )
                        }

                        else -> {
                            items[i].setImageResource(R.drawable.ic_qr_n)
                        }
                    }
                }
                else -> {}
            }
        }

        // The strip layout and padding are applied after the icons, capped at five.
        applyBottomSelectLayout(haveConfig.size.coerceAtMost(5))
        applyBottomSelectIconStyle()
    }

    private fun showContract() {
        LogUtils.d(TAG, "showContract0   " + Calendar.getInstance())

        isFastClick(150)
        findViewById<View>(R.id.include_home).isVisible = false
        findViewById<View>(R.id.include_call).isVisible = false
        findViewById<View>(R.id.include_face).isVisible = false
        findViewById<View>(R.id.include_dial).isVisible = false
        findViewById<View>(R.id.include_contract).isVisible = true
        findViewById<View>(R.id.include_contract).findViewById<EditText>(R.id.etSearch)
            ?.setHint(getString(R.string.search_info))
        // Search is offered unless contact mode is 1 (tree), and tree mode with a single group
        // still allows it. The bar also needs the show_contact_bar resource to be true.
        val disableSearchSwitch = SysSpecial.contact.mode
        val canSearch = (disableSearchSwitch != 1) || PhonebookG.isSingleGroup()
        when (Constants.style) {
            0 -> {
                findViewById<ImageView>(R.id.ivContractHome)
                    .setImageResource(subpageBackHomeIconRes())
                if (canSearch && resources.getBoolean(R.bool.show_contact_bar)) {
                    findViewById<ConstraintLayout>(R.id.llContractBar).isVisible = true
                    findViewById<ConstraintLayout>(R.id.llContractBar)
                        .setBackgroundResource(R.drawable.contract_bg)
                } else {
                    findViewById<ConstraintLayout>(R.id.llContractBar).isVisible = false
                }
            }

            1 -> {
                findViewById<ImageView>(R.id.ivContractHome)
                    .setImageResource(subpageHomeIconRes())
                if (canSearch && resources.getBoolean(R.bool.show_contact_bar)) {
                    findViewById<ConstraintLayout>(R.id.llContractBar).isVisible = true
                    findViewById<ConstraintLayout>(R.id.llContractBar)
                        .setBackgroundResource(R.drawable.contract_bg_light_s617)
                } else {
                    findViewById<ConstraintLayout>(R.id.llContractBar).isVisible = false
                }
            }

            else -> {
            }
        }
        LogUtils.d(TAG, "showContract1   " + Calendar.getInstance())
        // Reloads from the full phonebook minus entries with empty names, then scrolls to the top
        // when there are entries.
        loadContract()
        if (contractDate.size > 0) {
            findViewById<RecyclerView>(R.id.rvContract)?.scrollToPosition(0)
        }
    }

    private fun initContract() {
        // A text change reloads with a filtered phonebook only while the contacts page is showing.
        mTextWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                LogUtils.d(TAG, "onTextChanged" + s)
                s?.let {
                    if (currentPage == 4)
                        loadContract(Phonebook.getPhonebooksWithSearch(it.toString()))
                }
            }

            override fun afterTextChanged(s: Editable?) {

            }

        }
        findViewById<EditText>(R.id.etSearch).addTextChangedListener(mTextWatcher)
        findViewById<RecyclerView>(R.id.rvContract).layoutManager =
            LinearLayoutManager(this)
        // A touch-down on the list hides the keyboard. Returning false lets the list handle the
        // touch and scroll as usual.
        findViewById<RecyclerView>(R.id.rvContract).setOnTouchListener { view: View?, motionEvent: MotionEvent ->
            LogUtils.d(TAG, "rvContract == setOnTouchListener $motionEvent")
            if (motionEvent.action == MotionEvent.ACTION_DOWN) {
                hideSoftInput(this, findViewById(R.id.etSearch))
            }
            false
        }
        findViewById<RecyclerView>(R.id.rvContract)?.setOnClickListener {
            LogUtils.d(TAG, "rvContract == setOnClickListener")

        }

        findViewById<RecyclerView>(R.id.rvContract)?.addOnScrollListener(object :
            RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)


            }

            override fun onScrollStateChanged(
                recyclerView: RecyclerView,
                newState: Int
            ) {
                super.onScrollStateChanged(recyclerView, newState)
                LogUtils.d(TAG, "onScrollStateChanged == newState $newState")
                // When the list is at rest, the last fully visible position and the item count
                // update the index. -1 (no row fully visible) leaves it unchanged. Example: 20
                // items with rows 0 to 7 fully visible show "8/20".
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                    val position = layoutManager.findLastCompletelyVisibleItemPosition()
                    LogUtils.d(TAG, "onScrollStateChanged == position $position")
                    LogUtils.d(TAG, "onScrollStateChanged == mCurPage $mCurPage")
                    if (position >= 0) {
                        mCurPage = position
                        mPageSize = layoutManager.itemCount
                        findViewById<TextView>(R.id.tvIndexContract).text =
                            "${mCurPage + 1}/$mPageSize"
                    }
                }
            }
        })
    }


    /**
     * Rebuilds the room grid from the full phonebook without blank names, then scrolls to the top
     * when it is not empty.
     */
    private fun showRoom() {
        isFastClick(150)

        contractDate.clear()
        val tmpList: MutableList<Phonebook.ItemG> =
            ArrayList(Phonebook.getContactsList())
        tmpList.run {
            contractDate.addAll(this.filter { it.name != "" })
        }
        changeRoom()
        if (contractDate.size > 0)
            findViewById<RecyclerView>(R.id.rvRoom)?.scrollToPosition(0)
    }

    /**
     * Splits contractDate into pages of 12 only to count them; the adapter still gets the whole
     * list. Example: 25 entries give pages of 12, 12 and 1, so mRoomPageSize is 3.
     */
    private fun changeRoom() {
        val list = ArrayList<ArrayList<Phonebook.ItemG>>()
        var itemList = ArrayList<Phonebook.ItemG>()

        contractDate.run {
            for ((i, itemG) in contractDate.withIndex()) {

                if (i % 12 == 0) {
                    LogUtils.debug(TAG, "showRoom2 itemList   ${itemList.size}")
                    itemList = ArrayList()
                    list.add(itemList)
                }
                itemList.add(itemG)
            }
        }
        mNewRoomItemAdapter?.setNewData(contractDate)
        mRoomPageSize = list.size
        if (mRoomPageSize == 0) {
            findViewById<TextView>(R.id.tvIndexDial).isInvisible = true
            mCurRoomPage = 0
        } else {
            findViewById<TextView>(R.id.tvIndexDial).isInvisible = false
            // The current page is kept if still valid, otherwise moved back by one, otherwise set
            // to 0. Example: index 3 with 3 pages becomes 2 and shows "3/3".
            mCurRoomPage = if (mCurRoomPage < mRoomPageSize)
                mCurRoomPage
            else if ((mCurRoomPage - 1) < mRoomPageSize)
                mCurRoomPage - 1
            else
                0
            findViewById<TextView>(R.id.tvIndexDial).text = "${mCurRoomPage + 1}/$mRoomPageSize"
        }

        LogUtils.d(TAG, "showRoom2 list   ${mRoomPageSize}")

    }

    // Code that drives the face-recognition canvas on the home and face pages: its layout,
    // its wallpaper and its overlay. Members used here but declared elsewhere in this class:
    //   private fun contactCall(item: Phonebook.ItemG)
    //   private fun preFace2()
    //   private fun homeBottomItems(): List<HomePageItemConfig>
    //   private fun applyS414ClBottomPlaceholder(clBottom: View?, bottomEmpty: Boolean)
    //   private fun finishHomeFaceLayoutAndStart()
    //   private fun rememberHomeFaceOsd(canvas: View)
    //   private fun applyFaceOsdAndMask(canvas: View)
    //   private fun applyS414FaceCanvasHeight(conciergeOn: Boolean)
    private fun faceCanvas(): View {
        // The home page uses the canvas inside include_home; every other page uses the one in
        // include_face. It throws if the chosen include has no face_canvas.
        val include = findViewById<View>(if (currentPage == 0) R.id.include_home else R.id.include_face)
        return include.findViewById(R.id.face_canvas) ?: throw IllegalStateException("face_canvas not found")
    }

    private fun starFace() {
        // Does nothing while face is suppressed for a call or disabled.
        if (suppressHomeFace || SysSpecial.face.enable == 0) return
        val view = faceCanvas()
        val w = view.right - view.left
        val h = view.bottom - view.top
        // A canvas of 16 px or less on either side is treated as not laid out, and nothing is
        // sent. On the face page, onTimer tries again on its next tick while faceStart is false.
        if (w > 16 && h > 16) {
            faceStart = true
            showFaceBg(true)
            val location = IntArray(2)
            view.getLocationOnScreen(location)
            val s = dmsg()
            val p = dxml()
            // Sends the canvas rectangle to /face/osd in screen coordinates (from
            // getLocationOnScreen), not in coordinates relative to its parent.
            p.setInt("/params/x", location[0])
            p.setInt("/params/y", location[1])
            p.setInt("/params/w", w)
            p.setInt("/params/h", h)
            s.to("/face/osd", p.toString())
        }
    }

    /** 910D / 904D：按全屏设置调整人脸预览区位置/大小 */
    private fun adjustFaceCanvasLayout() {
        if (Model.is910D() || Model.is904D()) {
            val faceCanvas = findViewById<View>(R.id.include_face).findViewById<View>(R.id.face_canvas)
            // Fullscreen: the canvas fills the height below a 125 dp top margin and the hint is
            // hidden. Otherwise its height is 0, so its constraints size it, below a 295 dp margin
            // with the hint shown.
            if (SysSpecial.face.fullscreen == 1) {
                val params = faceCanvas.layoutParams as ConstraintLayout.LayoutParams
                params.height = ConstraintLayout.LayoutParams.MATCH_PARENT
                params.topMargin = DensityUtils.dp2px(this, 125f)
                faceCanvas.layoutParams = params
                findViewById<TextView>(R.id.tvFaceInfo).visibility = View.GONE
            } else {
                val params = faceCanvas.layoutParams as ConstraintLayout.LayoutParams
                params.height = 0
                params.topMargin = DensityUtils.dp2px(this, 295f)
                faceCanvas.layoutParams = params
                findViewById<TextView>(R.id.tvFaceInfo).visibility = View.VISIBLE
            }
            // Clearing faceStart makes the next tick send the new rectangle. Other models return
            // without changes.
            faceStart = false
            return
        }
    }

    /**
     * Same as starFace but without the suppression and face-enabled checks; it is used on the QR
     * page.
     */
    private fun starQR() {
        val view = faceCanvas()
        val w = view.right - view.left
        val h = view.bottom - view.top
        if (w > 16 && h > 16) {
            faceStart = true
            showFaceBg(true)

            val location = IntArray(2)
            view.getLocationOnScreen(location)

            val s = dmsg()
            val p = dxml()
            p.setInt("/params/x", location[0])
            p.setInt("/params/y", location[1])
            p.setInt("/params/w", w)
            p.setInt("/params/h", h)
            s.to("/face/osd", p.toString())
        }
    }

    /**
     * Hides the OSD, stops the engine (mode 2 when leaving QR, 0 otherwise), clears faceStart and
     * hides the overlay. showpage and onStop call it on every switch.
     */
    private fun stopFace(isQrcodePage: Boolean = false) {
        mOsdLayout?.let { it.visibility = View.GONE }
        showOsdResult = false
        Constants.stopFace(true, if (isQrcodePage) 2 else 0)
        faceStart = false
        showFaceBg(false)
    }

    private fun showFaceBg(isShow: Boolean) {
        // The overlay exists only on 907D with the face module booted. Showing it is refused while
        // in the background or suppressed, but hiding always goes ahead.
        if (!Model.is907D() || !SysTalk.mFaceBoot) return
        if (isShow && (backgrounding || suppressHomeFace)) return
        if (isShow) {
            faceCanvas = faceCanvas()
            // A canvas with no height yet defers to post, so the screen position read in
            // showFaceBgInternal comes from real layout.
            if (faceCanvas.height == 0) {
                faceCanvas.post { showFaceBgInternal(true) }
            } else {
                showFaceBgInternal(true)
            }
        } else {
            showFaceBgInternal(false)
        }
    }

    /**
     * The home page prefers the home wallpaper when one is set, then the general background.
     * Otherwise it returns "", which refreshFaceRoundWallpaper replaces with a built-in drawable.
     */
    private fun wallpaperPath(inHomePage: Boolean = false): String = when {
        inHomePage && !TextUtils.isEmpty(sys.HomeBackground.file_path) -> sys.HomeBackground.file_path
        !TextUtils.isEmpty(sys.background.file_path) -> sys.background.file_path
        else -> ""
    }

    private fun initFaceRoundView() {
        // TYPE_APPLICATION_OVERLAY on Android 8 and later and TYPE_PHONE before that; both are
        // system-alert window types that need overlay permission.
        faceRoundParams.type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        } else {
            WindowManager.LayoutParams.TYPE_PHONE
        }
        // Not touchable, so taps pass through to the activity. Laid out in screen coordinates,
        // matching the getLocationOnScreen values it is given.
        faceRoundParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE or
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
        faceRoundParams.format = PixelFormat.TRANSLUCENT
        if (faceRoundView == null) {
            faceRoundView = FaceRoundView(this, null)
            faceRoundWallpaperLoaded = null
        }
        // Added to the window manager only when it has no parent, so repeated calls do not add it
        // twice. It starts hidden.
        if (faceRoundView?.parent == null) {
            windowManager.addView(faceRoundView, faceRoundParams)
        }
        faceRoundView?.visibility = View.GONE
    }

    /** 壁紙路徑與模糊設定相同時不再 [FaceRoundView.setBackground] */
    private fun refreshFaceRoundWallpaper() {
        val v = faceRoundView ?: return
        // The home page, or the initial -1 state, uses the home wallpaper unblurred; other pages
        // use the blurred general wallpaper. The key combines both, for example "<path>|false" on
        // home.
        val inHome = currentPage == 0 || currentPage == -1
        val path = wallpaperPath(inHomePage = inHome)
        val blurEffect = !inHome
        val key = "$path|$blurEffect"
        if (key == faceRoundWallpaperLoaded) return
        faceRoundWallpaperLoaded = key
        // An empty path picks one of two built-in backgrounds depending on the blur flag.
        if (TextUtils.isEmpty(path)) {
            val def = if (blurEffect) R.drawable.bg_light_new_home2 else R.drawable.bg_light_new_home3
            v.setBackground(def)
        } else {
            v.setBackground(path, blurEffect)
        }
    }

    private fun showFaceBgInternal(isShow: Boolean) {
        try {
            if (isShow) {
                initFaceRoundView()
                // The mask covers the vertical span from the canvas top to its bottom in screen
                // pixels. The wallpaper is loaded before the overlay becomes visible.
                val loc = IntArray(2)
                faceCanvas.getLocationOnScreen(loc)
                val viewTop = loc[1].toFloat()
                val viewBottom = viewTop + faceCanvas.height
                faceRoundView?.setDimensions(viewTop, viewBottom)
                refreshFaceRoundWallpaper()
                faceRoundView?.visibility = View.VISIBLE
            } else {
                faceRoundView?.visibility = View.GONE
            }
        } catch (e: Exception) {
            Log.i(TAG, "showFaceBgInternal error : $e")
        }
    }


    private fun processFaceOnHome() {
        // Each of these checks must pass: 907D, face booted and enabled, layout 0 or 4, in the
        // foreground, not suppressed, home page showing, not waiting for layout, canvas visible
        // and recognition not yet started.
        if (!Model.is907D() || !SysTalk.mFaceBoot) return
        if (SysSpecial.face.enable == 0) return
        val layout = HomePageHelper.mConfig.layout
        if (layout != 0 && layout != 4) return
        if (backgrounding || suppressHomeFace || currentPage != 0) return
        if (waitingHomeFaceLayout) return
        val canvas = findViewById<View>(R.id.include_home).findViewById<View>(R.id.face_canvas) ?: return
        if (canvas.visibility != View.VISIBLE) return
        if (faceStart) return

        // A canvas of 16 px or less on either side retries after the next layout pass through
        // post.
        if (canvas.width <= 16 || canvas.height <= 16) {
            canvas.post { processFaceOnHome() }
            return
        }

        // Starts the engine, sends the first rectangle, records it, then after layout sends it
        // again only if the canvas has moved or been resized.
        preFace2()
        starFace()
        rememberHomeFaceOsd(canvas)
        canvas.post { applyFaceOsdAndMask(canvas) }
    }

    /** S414 首页：按布局与人脸开关显示或隐藏人脸区域，高度就绪后启动人脸 */
    private fun updateS414HomeFaceLayout() {
        if (!Model.is907D() || currentPage != 0) return
        val canvas = findViewById<View>(R.id.include_home).findViewById<View>(R.id.face_canvas) ?: return
        val layout = HomePageHelper.mConfig.layout
        // Face preview off for this layout or disabled: the waiting flag and the stored rectangle
        // are cleared, recognition stops, the canvas is hidden and the bottom bar is shown again.
        if (layout != 0 && layout != 4 || SysSpecial.face.enable == 0) {
            waitingHomeFaceLayout = false
            lastHomeFaceOsd = ""
            stopFace()
            canvas.visibility = View.GONE
            applyS414ClBottomPlaceholder(
                findViewById<View>(R.id.include_bottom)?.findViewById(R.id.cl_bottom),
                homeBottomItems().isEmpty())
        } else {
            canvas.visibility = View.VISIBLE
            applyS414ClBottomPlaceholder(
                findViewById<View>(R.id.include_bottom)?.findViewById(R.id.cl_bottom),
                homeBottomItems().isEmpty())
            // Same condition as showManager in updateHomeBottomBar: concierge enabled and panel
            // mode other than 2.
            val conciergeOn = if (SysConcierge.enable == 1 && sys.panel.mode != 2) true else false
            applyS414FaceCanvasHeight(conciergeOn)
            // Blocks processFaceOnHome until finishHomeFaceLayoutAndStart runs, so face start uses
            // the final height.
            waitingHomeFaceLayout = true
            canvas.requestLayout()
            // With an empty bottom bar the height comes from the laid-out header, so it is
            // computed again after the bottom include has been posted, then laid out once more
            // before face start.
            val finishAfterHeight: () -> Unit = {
                applyS414FaceCanvasHeight(conciergeOn)
                canvas.requestLayout()
                canvas.post {
                    // If the canvas is not laid out or is 16 px or shorter, it waits one more
                    // frame; after that finishHomeFaceLayoutAndStart runs whatever the height.
                    if (canvas.isLaidOut && canvas.height > 16) {
                        finishHomeFaceLayoutAndStart()
                    } else {
                        canvas.post { finishHomeFaceLayoutAndStart() }
                    }
                }
            }
            // The bottom include is looked up inside include_home; if it is missing, the work
            // posts onto the canvas instead.
            if (homeBottomItems().isEmpty()) {
                findViewById<View>(R.id.include_home).findViewById<View>(R.id.include_bottom)
                    ?.post { finishAfterHeight() }
                    ?: canvas.post { finishAfterHeight() }
            } else {
                canvas.post {
                    if (canvas.isLaidOut && canvas.height > 16) {
                        finishHomeFaceLayoutAndStart()
                    } else {
                        canvas.post { finishHomeFaceLayoutAndStart() }
                    }
                }
            }
        }
    }

    override fun onStop() {
        super.onStop()
        LogUtils.d(TAG, "onStop")
        // Stops recognition (telling the engine if the QR page was showing), marks the activity as
        // in the background so nothing restarts it, allows start() again and clears mContext.
        stopFace(currentPage == 8)
        backgrounding = true
        mOk = false
        mContext = null
    }

    private fun initRoom() {
        mNewRoomItemAdapter = NewRoomItemAdapter()
        findViewById<RecyclerView>(R.id.rvRoom).layoutManager =
            GridLayoutManager(this, if (Model.isAndroid10()) 2 else 3)
        findViewById<RecyclerView>(R.id.rvRoom).adapter = mNewRoomItemAdapter
        mNewRoomItemAdapter?.setOnItemClickListener { _, _, position ->
            if (isFastClick(500)) return@setOnItemClickListener
            mNewRoomItemAdapter?.getItem(position)?.let { callByContact(it) }
        }
        mNewRoomItemAdapter?.setNameTextSize(utils.getDimensionFromTheme(this, R.attr.room_name_text_size))
    }

    fun callByContact(item: Phonebook.ItemG) {
        // Only SIP contacts (type 2) are rewritten, and only when SIP2 is registered, or SIP1 is
        // registered while cloud and CMS are off. The item is changed in place before contactCall.
        item.type = if (item.type == 2) {
            if (Constants.getSip2State() == 1 || (!CloudHelper.isCloudOrCMSEnable() && Constants.getSipState() == 1)) {
                item.number = if (item.number.startsWith("sip:") && item.number.contains("@")) {
                    // A "sip:" number with "@" keeps its port when it has one: "sip:600@host:5061"
                    // splits on ":" into 3 parts. "sip:600@host" splits into 2 and gets the realm
                    // port of its account appended.
                    if (item.number.split(":").size > 2) {  //sip:600@192.168.1.248:5061
                        item.number
                    } else {
                        if (item.sipAccount == 2) {
                            item.number + ":" + sys.sip2.realm_port
                        } else {
                            item.number + ":" + sys.sip.realm_port
                        }
                    }
                } else {
                    // A bare number gets "@" plus the proxy setting with its first four characters
                    // dropped, from SIP2 when cloud or CMS is on or the contact uses account 2,
                    // else from SIP1. Then it goes through Util.appendSip. With neither account,
                    // only appendSip is applied.
                    if ((CloudHelper.isCloudOrCMSEnable() || item.sipAccount == 2) && Constants.getSip2State() == 1) {
                        Util.appendSip(item.number + "@" + sys.sip2.proxy.substring(4))
                    } else {
                        if (item.sipAccount == 1 && Constants.getSipState() == 1) {
                            Util.appendSip(item.number + "@" + sys.sip.proxy.substring(4))
                        } else {
                            Util.appendSip(item.number)
                        }
                    }
                }
            }
            item.type
        } else item.type
        contactCall(item)
        Log.e("morgan", "callByContact item:$item ")
    }

    /**
     * True only for the 907D home page with face enabled and layout 0 or 4.
     */
    private fun isS414HomeFacePreview(): Boolean {
        if (!Model.is907D() || currentPage != 0) {
            return false
        }
        if (SysSpecial.face.enable == 0) {
            return false
        }
        val layout = HomePageHelper.mConfig.layout
        return layout == 0 ||
            layout == 4
    }

    private fun applyS414ClBottomPlaceholder(clBottom: View?, bottomEmpty: Boolean) {
        // Hides the 907D bottom bar only when it has no items and the home face preview is on;
        // otherwise it stays visible, possibly empty.
        if (!Model.is907D() || clBottom == null) {
            return
        }
        clBottom.visibility =
            if (bottomEmpty && isS414HomeFacePreview()) View.GONE else View.VISIBLE
    }

    /**
     * portrait layout 后再挂接：在 face_canvas 真实矩形上下发一次 OSD，人脸未启动时先启动。
     */
    private fun finishHomeFaceLayoutAndStart() {
        // Clears the waiting flag in every branch, so processFaceOnHome is unblocked. If
        // recognition is already running it only sends the final rectangle; otherwise it starts
        // the whole sequence.
        if (!Model.is907D() || currentPage != 0) {
            waitingHomeFaceLayout = false
            return
        }
        waitingHomeFaceLayout = false
        val includeHome = findViewById<View>(R.id.include_home)
        val faceCanvas = includeHome.findViewById<View>(R.id.face_canvas)
        if (faceStart && faceCanvas != null) {
            applyFaceOsdAndMask(faceCanvas)
        } else {
            processFaceOnHome()
        }
    }

    /**
     * Null when either side is under 32 px. Example: a canvas at screen (40, 300) sized 400 × 500
     * gives "40,300,400,500".
     */
    private fun homeFaceOsdKey(canvas: View): String? {
        val w = canvas.width
        val h = canvas.height
        if (w < 32 || h < 32) {
            return null
        }
        val loc = IntArray(2)
        canvas.getLocationOnScreen(loc)
        return "${loc[0]},${loc[1]},$w,$h"
    }

    private fun rememberHomeFaceOsd(canvas: View) {
        // A canvas that is too small leaves the previous key in place.
        lastHomeFaceOsd = homeFaceOsdKey(canvas) ?: return
    }

    /**
     * S414：face_canvas 布局后，把它的屏幕矩形 (x,y,w,h) 经 /face/osd 下发，
     * 并把圆形遮罩的上下边设为 y 与 y+h；矩形未变时不重复下发。
     */
    private fun applyFaceOsdAndMask(canvas: View) {
        // Only on 907D, not suppressed, and with recognition running.
        if (!Model.is907D() || suppressHomeFace || !faceStart) {
            return
        }
        val key = homeFaceOsdKey(canvas) ?: return
        if (key == lastHomeFaceOsd) {
            return
        }
        lastHomeFaceOsd = key
        // The key is parsed back into x, y, w and h. Example: y 300 and h 500 set the mask from
        // 300 to 800.
        val parts = key.split(",")
        val x = parts[0].toInt()
        val y = parts[1].toInt()
        val w = parts[2].toInt()
        val h = parts[3].toInt()
        faceRoundView?.setDimensions(y.toFloat(), (y + h).toFloat())
        val req = dmsg()
        val p = dxml()
        p.setInt("/params/x", x)
        p.setInt("/params/y", y)
        p.setInt("/params/w", w)
        p.setInt("/params/h", h)
        req.to("/face/osd", p.toString())
        return
    }

    private fun applyS414FaceCanvasHeight(conciergeOn: Boolean) {
        val includeHome = findViewById<View>(R.id.include_home)
        val faceCanvas = includeHome.findViewById<View>(R.id.face_canvas) ?: return
        val layoutParams = faceCanvas.layoutParams as? ConstraintLayout.LayoutParams ?: return
        // Three cases: an empty bottom bar fills down to the bottom, falling back to
        // face_canvas_height minus the home margin before layout is ready; concierge on uses
        // face_canvas_height_with_concierge; otherwise face_canvas_height minus the home margin.
        val bottomEmpty = homeBottomItems().isEmpty()
        val height =
            if (bottomEmpty) {
                resolveS414FaceFillToBottomHeight(conciergeOn) ?: (
                    resources.getDimensionPixelSize(R.dimen.face_canvas_height) -
                        resources.getDimensionPixelSize(R.dimen.s414_face_margin_bottom_home)
                    )
            } else if (conciergeOn) {
                resources.getDimensionPixelSize(R.dimen.face_canvas_height_with_concierge)
            } else {
                resources.getDimensionPixelSize(R.dimen.face_canvas_height) -
                    resources.getDimensionPixelSize(R.dimen.s414_face_margin_bottom_home)
            }
        // Writes the params only when the height changes, so a call with the same result causes no
        // relayout.
        if (layoutParams.height == height) {
            return
        }
        layoutParams.height = height
        faceCanvas.layoutParams = layoutParams
    }

    /**
     * S414：无底栏时，face 顶为 tvTimeLan 下 margin，底边锚到 include_home 底减去预留高度；
     * 布局未就绪或可用高度不足时返回 null。
     */
    private fun resolveS414FaceFillToBottomHeight(reserveConcierge: Boolean = false): Int? {
        // Returns null until include_home is taller than 16 px and tvTimeLan has a positive bottom
        // edge.
        val headH = findViewById<View>(R.id.include_home)?.height ?: return null
        if (headH <= 16) {
            return null
        }
        val timeLan =
            findViewById<View>(R.id.include_home)
                .findViewById<View>(R.id.tvTimeLan) ?: return null
        val timeBottom = timeLan.bottom
        if (timeBottom <= 0) {
            return null
        }
        val marginBelowTime =
            resources.getDimensionPixelSize(R.dimen.s414_face_margin_below_time)
        val density = resources.displayMetrics.density
        // 10 dp rounded to pixels: density 1.5 gives (15 + 0.5) = 15 px.
        val minClearance = (10 * density + 0.5f).toInt()
        val marginBottom =
            if (reserveConcierge) {
                resources.getDimensionPixelSize(R.dimen.s414_concierge_bar_height) +
                    resources.getDimensionPixelSize(R.dimen.s414_face_margin_bottom_with_concierge) +
                    minClearance
            } else {
                resources.getDimensionPixelSize(R.dimen.s414_face_margin_bottom_home)
            }
        // Example: include_home 1280 px, time bottom 300, margin below time 40, bottom margin 60
        // give 880 px. A result of 32 or less returns null, and the caller's fallback is used.
        val fillH = headH - timeBottom - marginBelowTime - marginBottom
        return fillH.takeIf { it > 32 }
    }

    private fun refreshFaceRoundAfterLayout(faceCanvas: View) {
        if (!Model.is907D()) {
            return
        }
        // Sends the rectangle again only on 907D, with the canvas at least 32 px on each side and
        // recognition running.
        if (faceCanvas.width < 32 || faceCanvas.height < 32 || !faceStart) {
            return
        }
        applyFaceOsdAndMask(faceCanvas)
    }

    private fun pinHandlerr(view: View) {
        val tag = view.tag
        // Digits are appended up to 12 and each one is also written to the Wiegand output. "a"
        // clears and outputs "*", "b" deletes the last digit, "c" outputs "#" and checks the admin
        // password, and "d" tries a PIN unlock.
        if (tag == "0" || tag == "1" || tag == "2" || tag == "3" || tag == "4" || tag == "5" ||
                tag == "6" || tag == "7" || tag == "8" || tag == "9") {
            if (strInput.length < 12) {
                strInput.append(view.tag)
                SysRFIC.wiegandOutput(view.tag.toString())
            }
        } else if (tag == "a") {
            strInput = StringBuffer("")
            SysRFIC.wiegandOutput("*")
        } else if (tag == "b") {
            if (strInput.length > 0) {
                strInput.deleteCharAt(strInput.length - 1)
            }
        } else if (tag == "c") {
            if (isFastClick(150)) {
                return
            }
            SysRFIC.wiegandOutput("#")
            // While the admin entry is locked, "c" plays the failure sound and shows the tip and
            // dialog without comparing the password, and the input is kept.
            if (PasswordHelper.isAdminLock) {
                Sound.play(
                        Sound.OrderCardFailed,
                        Sound.VOLUME_TYPE_PROMPT,
                        "unlock_failed"
                )
                showAdminLockTip()
                showAdminLockDialog()
                return
            }
            // A match opens the setup screen and resets the attempt counter. A miss counts an
            // attempt and shows the dialog once that attempt makes the lock engage. In both cases
            // the input is cleared.
            if (strInput.toString() == sys.admin.passwd) {
                val intent = Intent(this, PortSetupLabel::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(intent)
                PasswordHelper.resetAdminAttempts()
            } else {
                Sound.play(
                        Sound.OrderPasswdErr,
                        Sound.VOLUME_TYPE_PROMPT,
                        "unlock_failed"
                )
                PasswordHelper.addAdminAttempts()

                showAdminLockTip()
                if (PasswordHelper.isAdminLock) {
                    showAdminLockDialog()
                }
            }
            strInput = StringBuffer("")
            val tvNum = findViewById<TextView>(R.id.tvNum)
            tvNum!!.text = strInput
        } else if (tag == "d") {
            if (isFastClick(150)) {
                return
            }
            handlePassword()
        }
        // The display shows one asterisk per entered character; for example, input 1234 shows
        // "****".
        val showNum = StringBuffer()
        for (i in 0..strInput.length - 1) {
            showNum.append("*")
        }
        val tvNum = findViewById<TextView>(R.id.tvNum)
        tvNum!!.text = showNum
    }

    private fun showAdminLockDialog() {
        // Does nothing while the dialog is already showing. Otherwise the dialog is created on
        // first use or its text is refreshed.
        if (hintDialogShow) {
            return
        }
        val curHintDialog = mHintDialog
        if (curHintDialog == null) {
            val dialog = HintDialog(this)
            dialog.setContent(PasswordHelper.adminCountTip(resources))
            mHintDialog = dialog
            dialog.setOnDismissListener { hintDialogShow = false }
        } else {
            curHintDialog?.setContent(PasswordHelper.adminCountTip(resources))
        }
        mHintDialog?.show()
        hintDialogShow = true
        // Any earlier pending dismiss is replaced, so the dialog closes 3000 ms after this latest
        // show.
        handler.removeMessages(2)
        handler.sendEmptyMessageDelayed(2, 3000)
    }

    private fun hideAdminLockDialog() {
        // showpage calls this on every page switch.
        mHintDialog?.dismiss()
    }

    private fun showAdminLockTip(show: Boolean = true) {
        // Hidden when show is false or when admin attempts have no limit; otherwise the text shows
        // the remaining count from PasswordHelper.
        if (show && !PasswordHelper.isAdminNoLimit) {
            findViewById<TextView>(R.id.tvAdminLockTip)!!.visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvAdminLockTip)!!.text =
                    PasswordHelper.adminCountTip(resources)
        } else {
            findViewById<TextView>(R.id.tvAdminLockTip)!!.visibility = View.GONE
        }
    }

    private fun handlePassword() {
        val inputPwd = strInput.toString().trim()
        LogUtils.d(TAG, "handlePassword = $inputPwd")
        // With empty input, free access is tried first; when it succeeds the attempt ends here and
        // the input is not cleared.
        if (inputPwd.isEmpty()) {
            // Empty input: try free access first
            if (AccessHelper.processFreeAccess()) {
                return
            }
        }
        if (SysAccess.selectRelay.enable == 1) { // 多继电器
            val result = AccessHelper.processPinCode(inputPwd, 1)
            if (result == -1) {
                PortUnlockResultActivity.startUnlockResult(
                        this,
                        result == 0,
                        isPasswd = true
                )
            }
        } else {
            // Single-relay mode shows the result screen for -1 and 0 only; other codes show
            // nothing. The input is cleared afterwards either way.
            val result = AccessHelper.processPinCode(inputPwd)
            when (result) {
                -1, // Unlock failed
                0 -> { // Unlock success
                    PortUnlockResultActivity.startUnlockResult(
                            this,
                            result == 0,
                            isPasswd = true
                    )
                }
                else -> {
                    /** 其他状态，不显示提示 */
                }
            }
        }
        strInput = StringBuffer("")
        findViewById<TextView>(R.id.tvNum)!!.text = strInput
    }

    /**
     * Clears the keypad buffer and all wall-keypad parts. showpage calls it when leaving the call
     * page, and call(building, unit, home) after dialling.
     */
    private fun wallReset() {
        strInput = StringBuffer("")
        building = 0
        unit = 0
        home = 0
        wallMode = 0
    }

    private fun callHandlerr(view: View) {
        // Records the time of the tap for the auto-dial check in onTimer.
        callTs = System.currentTimeMillis()
        val tag = view.tag
        if (tag == "0" || tag == "1" || tag == "2" || tag == "3" || tag == "4" || tag == "5" ||
                tag == "6" || tag == "7" || tag == "8" || tag == "9" || tag == "A" || tag == "B" ||
                tag == "C" || tag == "D") {
            // Accepts digits and A to D, up to 30 characters in call_mode 3 and 4 otherwise. "c"
            // or "d" dials only when the input is not empty.
            if (strInput.length < if (sys.call_mode == 3) 30 else 4) {
                strInput.append(view.tag)
            }
        } else if (tag == "a") {
            strInput = StringBuffer("")
        } else if (tag == "b") {
            if (strInput.length > 0) {
                strInput.deleteCharAt(strInput.length - 1)
            }
        } else if (tag == "c" || tag == "d") {
            if (strInput.length > 0) {
                call()
            }
        }
        val tvNum = findViewById<TextView>(R.id.tvNum)
        tvNum!!.text = strInput
    }

    private fun sipCall() {
        LogUtils.d(TAG, "sipCall $strInput")
        // Ignores taps within 150 ms of the previous one and empty input. A matching concierge
        // code starts the centre call instead. The input is cleared only after a SIP call starts.
        if (isFastClick(150)) {
            return
        }
        if (strInput.length == 0) {
            return
        }
        if (isCallConcierge()) {
            return
        }
        val inputString = strInput.toString()
        TalkActivity.startTalkActivityBySip(this, inputString, autocomplete = true)
        strInput = StringBuffer("")
    }

    fun deliveryClick(view: View) {
        // Opens the delivery PIN page, which reuses the call keypad.
        showpage(9)
    }

    fun keyClick(view: View) {
        LogUtils.d("test_test", "keyClick = ${view.tag} call_mode = ${sys.call_mode}")
        // Routes a keypad tap by page: PIN (2), delivery (9) and call (1). Taps on any other page
        // are ignored.
        when (currentPage) {
            2 -> {
                pinHandlerr(view)
            }
            9 -> {
                deliveryHandler(view)
            }
            1 -> {
                // On the call page, the confirm keys also fire the configured HTTP push event,
                // except "c" in panel mode 2.
                if (view.tag == "c" || view.tag == "d") {
                    if (sys.panel.mode != 2 || view.tag == "d") {
                        SysHttpEvent.fireGetIfConfigured(
                                SysHttpEvent.getPushCallButtonUrl(9),
                                mapOf("event" to "Press_the_call_button")
                        )
                    }
                }
                // The handler is chosen by call_mode: 1 is SIP, 3 is name search, and otherwise
                // panel mode 0 or 2 uses a plain number while panel mode 1 uses the wall
                // "building-unit-room" keypad.
                if (sys.call_mode == 1) {
                    sipCallHandler(view)
                } else if (sys.call_mode == 3) {
                    callHandlerr(view)
                } else {
                    when (sys.panel.mode) {
                        0, 2 -> {
                            callHandlerr(view)
                        }
                        1 -> {
                            callHandlerr2(view)
                        }
                        else -> {
                            LogUtils.d(TAG, "keyClick other mode (${sys.panel.mode})")
                        }
                    }
                }
            }
        }
    }

    private fun sipCallHandler(view: View) {
        callTs = System.currentTimeMillis()
        val tag = view.tag
        if (tag == "0" || tag == "1" || tag == "2" || tag == "3" || tag == "4" || tag == "5" ||
                tag == "6" || tag == "7" || tag == "8" || tag == "9" || tag == "A" || tag == "B" ||
                tag == "C" || tag == "D") {
            // A SIP number accepts up to 10 characters.
            if (strInput.length < 10) {
                strInput.append(view.tag)
            }
        } else if (tag == "a") {
            strInput = StringBuffer("")
        } else if (tag == "b") {
            if (strInput.length > 0) {
                strInput.deleteCharAt(strInput.length - 1)
            }
        } else if (tag == "c" || tag == "d") {
            sipCall()
        }
        val tvNum = findViewById<TextView>(R.id.tvNum)
        tvNum!!.text = strInput
    }

    // Wall-panel keypad: input is built as "building-unit-room"; "a" clears, "b" deletes, "c" confirms a part, "d" dials
    private fun callHandlerr2(view: View) {
        this.callTs = System.currentTimeMillis()
        val tag = view.getTag()
        if (tag == "0" || tag == "1" || tag == "2" || tag == "3" || tag == "4" || tag == "5" || tag == "6" || tag == "7" || tag == "8" || tag == "9") {
            val i: Int = this.wallMode
            // Building stage: three digits complete the building. With nUnit non-zero, the unit is
            // filled in as 01 and entry moves to the room. Example: 1, 2, 3 give "123-01-" in mode
            // 2.
            if (i == 0) {
                if (this.strInput.length < 3) {
                    this.strInput.append(view.getTag() as String?)
                    if (this.strInput.length == 3) {
                        this.building = this.strInput.toString().toInt()
                        this.strInput.append("-")
                        this.wallMode = 1
                        if (sys.panel.nUnit != 0) {
                            this.unit = 1
                            this.strInput.append("01")
                            this.strInput.append("-")
                            this.wallMode = 2
                        }
                    }
                } else if (this.strInput.length == 3) {
                    if (sys.panel.nUnit != 0) {
                        this.building = this.strInput.toString().toInt()
                        this.strInput.append("-")
                        this.unit = 1
                        this.strInput.append("01")
                        this.strInput.append("-")
                        this.strInput.append(view.getTag() as String?)
                        this.wallMode = 2
                    } else {
                        this.building = this.strInput.toString().toInt()
                        this.strInput.append("-")
                        this.strInput.append(view.getTag() as String?)
                        this.wallMode = 1
                    }
                }
            } else if (i == 1) {
                if (this.strInput.split("-").size < 2) {
                    this.strInput.append("-")
                }
                if (this.strInput.split("-")[1].length < 2) {
                    this.strInput.append(view.getTag() as String?)
                    if (this.strInput.split("-")[1].length == 2) {
                        this.unit = this.strInput.split("-")[1].toInt()
                        this.strInput.append("-")
                        this.wallMode = 2
                    }
                } else if (this.strInput.split("-")[1].length == 2) {
                    this.unit = this.strInput.split("-")[1].toInt()
                    this.strInput.append("-")
                    this.strInput.append(view.getTag() as String?)
                    this.wallMode = 2
                }
            } else if (i == 2) {
                if (this.strInput.split("-").size < 3) {
                    this.strInput.append("-")
                }
                // Room stage: up to four digits, and home is parsed again after each one. Example:
                // "123-04-15" gives home 15.
                if (this.strInput.split("-")[2].length < 4) {
                    this.strInput.append(view.getTag() as String?)
                    this.home = this.strInput.split("-")[2].toInt()
                }
            }
        } else if (tag == "a") {
            this.strInput = StringBuffer("")
            this.home = 0
            this.unit = this.home
            this.building = this.unit
            this.wallMode = 0
        } else if (tag == "b") {
            // After a deletion, the numbers are parsed again from the remaining parts; a part that
            // fails to parse leaves 0.
            if (this.strInput.length > 0) {
                this.strInput.deleteCharAt(this.strInput.length - 1)
                this.home = 0
                try {
                    this.home = this.strInput.split("-")[2].toInt()
                } catch (e: Exception) {
                }
                this.unit = 0
                try {
                    this.unit = this.strInput.split("-")[1].toInt()
                } catch (e: Exception) {
                }
                this.building = 0
                try {
                    this.building = this.strInput.split("-")[0].toInt()
                } catch (e: Exception) {
                }
            }
            LogUtils.d(this.TAG, "b -" + this.strInput.split("-").size)
            // The mode follows the number of dash-separated parts: 1 is building, 2 is unit and 3
            // is room.
            if (this.strInput.split("-").size == 1) {
                this.wallMode = 0
            } else if (this.strInput.split("-").size == 2) {
                this.wallMode = 1
            } else if (this.strInput.split("-").size == 3) {
                this.wallMode = 2
            }
            // With units enabled the unit cannot be typed, so deleting into it returns to the
            // building alone. Example: "123-01-" becomes "123-01", 2 parts, and then "123" in mode
            // 0.
            if (this.wallMode == 1 && sys.panel.nUnit != 0) {
                this.unit = 0
                this.strInput = StringBuffer("")
                this.strInput.append(this.building)
                this.wallMode = 0
            }
            LogUtils.d(this.TAG, "b -" + this.strInput.split("-").size + " wallMode " + this.wallMode)
        } else if (tag == "c") {
            LogUtils.d(this.TAG, "c -" + this.strInput.split("-").size + "wallMode " + this.wallMode)
            val i2: Int = this.wallMode
            // "c" confirms the current part early. Example: "12" then "c" gives building 12 and
            // "12-", or "12-01-" when units are enabled.
            if (i2 == 0) {
                if (this.strInput.length > 0) {
                    this.building = this.strInput.toString().toInt()
                    this.strInput.append("-")
                    this.wallMode = 1
                    if (sys.panel.nUnit != 0) {
                        this.unit = 1
                        this.strInput.append("01")
                        this.strInput.append("-")
                        this.wallMode = 2
                    }
                }
            } else if (i2 == 1) {
                if (this.strInput.split("-")[1].length > 0) {
                    this.unit = this.strInput.split("-")[1].toInt()
                    this.strInput.append("-")
                    this.wallMode = 2
                }
            } else if (i2 == 2 && this.strInput.split("-")[2].length > 0) {
                this.home = this.strInput.split("-")[2].toInt()
            }
        } else if (tag == "d" && this.wallMode == 2 && !TextUtils.isEmpty(this.strInput.split("-")[2])) {
            call(this.building, this.unit, this.home)
        }
        findViewById<TextView>(R.id.tvNum).setText(strInput)
    }


    private fun isCallConcierge(): Boolean {
        var konerge: Boolean = false
        if (SysConcierge.enable == 1) {
            // Trimmed input is compared with the concierge call code, ignoring case, only while
            // concierge is enabled.
            konerge = strInput.toString().trim().equals(SysConcierge.call_code, ignoreCase = true)
        }
        Log.e(
            TAG,
            "enable:" + SysConcierge.enable + " inputTxt:" + strInput.toString().trim() + " code:" + SysConcierge.call_code + " flag:" + konerge
        )
        if (konerge) {
            // A match starts the centre call. finish() follows the isTop rule.
            TalkActivity.startTalkActivityByCenter(this)
            finish()
            return true
        }
        return false
    }

    private fun call() {
        Log.e(
            TAG,
            "call: " + strInput
        )

        if (isFastClick(150)) {
            return
        }
        // Empty input plays the call-error prompt instead of dialling.
        if (strInput.length == 0) {
            Sound.play(
                Sound.call_err,
                false,
                Sound.VOLUME_TYPE_PROMPT,
                "call_no_answer"
            )
            return
        }
        if (isCallConcierge()) {
            return
        }

        // call_mode 3 calls the first contact whose name matches the input, or plays the error
        // prompt. The input is cleared in both cases.
        if (sys.call_mode == 3) {
            val items: List<Phonebook.ItemG> = Phonebook.getSearchItemsSameName(strInput.toString())
            if (!items.isEmpty()) {
                val entry: Phonebook.ItemG? = items[0]
                if (entry != null) {
                    contactCall(entry)
                    strInput = StringBuffer("")
                }
            } else {
                Sound.play(
                    Sound.call_err,
                    false,
                    Sound.VOLUME_TYPE_PROMPT,
                    "call_no_answer"
                )
                strInput = StringBuffer("")
            }
            return
        }

        // With the letter keypad enabled and at least one letter in the input, the raw text is
        // dialled as a room. Otherwise the input is parsed as an integer and expanded by
        // getBuildingUnitRoom.
        if (sys.preference.dial_pad == 1 && Regex(".*[a-zA-Z]+.*").matches(strInput)) {
            TalkActivity.startTalkActivityByRoomNo(this, strInput.toString())
        } else {
            val str = utils.getBuildingUnitRoom(strInput.toString().toInt())
            TalkActivity.startTalkActivityByRoomNo(this, str)
        }

        strInput = StringBuffer("")
    }


    private fun call(building: Int, unit: Int, home: Int) {

        if (isFastClick(150)) {
            return
        }
        // A negative room number is not dialled. onTimer's auto-dial additionally requires at
        // least 1.
        if (home < 0) {
            return
        }

        val str = utils.getBuildingUnitRoom(building, unit, home)
        TalkActivity.startTalkActivityByRoomNo(this, str)
        wallReset()

    }

    override fun showTimeText() {
        // Two-line time layout only; otherwise the base class formats the time.
        if (!this.resources.getBoolean(R.bool.port_home_two_line_time)) {
            super.showTimeText()
            return
        }
        // Updates at most once every 10 000 ms, using timeTs.
        if (!TimeUtil.timeout(this.timeTs, 10000L)) return
        this.timeTs = System.currentTimeMillis()

        if (tvTimeLan == null) tvTimeLan = findViewById(R.id.tvTimeLan)
        if (tvDate == null) tvDate = findViewById(R.id.tvDate)
        if (tvPM == null) tvPM = findViewById(R.id.tvPM)

        val tvTimeLan = this.tvTimeLan
        val tvDate = this.tvDate
        val tvPM = this.tvPM
        if (tvTimeLan == null || tvDate == null || tvPM == null) return

        val time12_24 = utils.getTime_12_24()
        val nowTime = Constants.getUITime_day_is_number()

        tvTimeLan.text = if (time12_24) Constants.getTime24HHMM() else Constants.getTime12HHMM()
        tvPM.visibility = View.VISIBLE

        // The day string is split at its first and last space: the middle becomes the date and the
        // tail a weekday index. Example: "w d m 3" gives date "d m" and weekday 3.
        val firstSpace = nowTime.indexOf(' ')
        val lastSpace = nowTime.lastIndexOf(' ')
        val dateText = if (firstSpace >= 0 && lastSpace > firstSpace) {
            nowTime.substring(firstSpace + 1, lastSpace).trim()
        } else {
            ""
        }
        val weekDayInt = if (lastSpace in 0 until nowTime.length - 1) {
            nowTime.substring(lastSpace + 1).trim().toIntOrNull() ?: -1
        } else {
            -1
        }
        val weekText = weekDayString(weekDayInt)

        // In 24-hour mode the weekday replaces the AM/PM marker; in 12-hour mode it follows it.
        tvPM.text = if (time12_24) weekText else Constants.getAM_PM() + "  " + weekText
        tvDate.text = dateText
    }

    private fun weekDayString(weekDayInt: Int): String {
        val weeks = ArrayStringsUtil.getWeekArray(this.resources)
        // An index out of range, including -1 from a failed parse, gives empty text.
        return if (weekDayInt in 0..(weeks.size - 1)) weeks[weekDayInt] else ""
    }

    private fun checkFaceUnlockTimeout(unlockType: Int) {
        // 0 means no attempt is pending. An attempt counts as timed out after more than 5000 ms.
        // Example: mFaceTs 1000 and now 7000 give 6000, which is a failure.
        if (FaceLabel.mFaceTs == 0L) return
        if (Math.abs(FaceLabel.mFaceTs - System.currentTimeMillis()) <= 5000L) return

        // The attempt is cleared first, so a timeout is reported once. On 902D recognition also
        // stops and stays off until the next onStart.
        FaceLabel.mFaceTs = 0
        if (Model.is902D()) {
            this.stopFace()
            backgrounding = true
        }
        PortUnlockResultActivity.startUnlockResult(this, false)

        // Logs a failed unlock of the given type with the failure relay value.
        SysUnlockLog.addUnlockLog(
            SysUnlockLog.UnlockLog(
                "",
                "",
                -1,
                unlockType,
                "",
                -1,
                PwdAccess.rebuildRelaysVal("1,0,0"),
                DateUtils.getTimeInMillisWithDST()
            )
        )
    }

    override fun onTimer() {
        // Deferred requests are handled first. showHome goes to the default page of the layout (1
        // call, 2 PIN, 3 contacts, 4 face, 5 QR, anything else home) with a forced rebuild.
        if (showHome) {
            showHome = false
            val layout: Int = HomePageHelper.mConfig.layout
            var index = 0
            when (layout) {
                1 -> index = 1
                2 -> index = 2
                3 -> index = 4
                4 -> index = 3
                5 -> index = 8
            }
            showpage(index, true)
        }

        if (showFace) {
            showFace = false
            if (!Model.is907D()) {
                showpage(3)
            }
        }

        // A face success shows the result screen and restarts the 30 s return-home timer.
        if (showFaceResult) {
            showFaceResult = false

            FaceLabel.mFaceTs = 0
            if (Model.is902D()) {
                this.stopFace()
                backgrounding = true
            }
            PortUnlockResultActivity.startUnlockResult(this, true)

            handler.removeMessages(0)
            handler.sendEmptyMessageDelayed(0, 30000)
        }

        when (currentPage) {
            // On the home page, the time, network, SIP icons and bottom bar are refreshed on each
            // tick. On 907D with layout 0 or 4, it also checks for a face timeout and keeps trying
            // to start the preview.
            0 -> {
                FaceLabel.mMode = 0
                showTimeText()
                this.checkNet()
                this.checkSip()

                this.updateHomeBottomBar()
                checkSip2()
                if (Model.is907D()) {
                    when (HomePageHelper.mConfig.layout) {
                        0, 4 -> {
                            checkFaceUnlockTimeout(SysUnlockLog.UNLOCK_TYPE_FACE)
                            processFaceOnHome()
                        }
                        else -> {}
                    }
                }
            }

            1 -> {
                val ts = sys.ts(this.callTs)
                // Auto-dial: auto_dial 3 dials once 3000 ms after the last tap when there is
                // input, following the same routing as keyClick. Panel mode 2 does not auto-dial
                // in the default call mode.
                if (sys.panel.auto_dial != 0 && ts >= sys.panel.auto_dial * 1000 && this.strInput.length > 0) {
                    if (sys.call_mode == 1) {
                        sipCall()
                    } else if (sys.call_mode == 3) {
                        call()
                    } else {
                        when (sys.panel.mode) {
                            0 -> this.call()
                            1 -> {
                                if (this.home >= 1) {
                                    call(this.building, this.unit, this.home)
                                }
                            }
                        }
                    }

                    // Resetting callTs stops the same input from being dialled again on the next
                    // tick.
                    this.callTs = System.currentTimeMillis()
                }
            }

            3 -> {
                // Face page: start the engine, send the rectangle if not running yet, and fail the
                // attempt after 5000 ms.
                FaceLabel.mMode = 0
                preFace2()

                if (!faceStart && !backgrounding) this.starFace()
                checkFaceUnlockTimeout(SysUnlockLog.UNLOCK_TYPE_FACE)
            }

            8 -> {
                // QR page: mode 2 engine start, under the same conditions as preFace2 except the
                // suppression check.
                FaceLabel.mMode = 2
                if (SysTalk.mFaceBoot && TalkHelper.isIdle() && !faceStart) {
                    LogUtils.e(this.TAG, "preQrcode")
                    Constants.startFace(2)
                }

                if (!faceStart && !backgrounding) this.starQR()
                checkFaceUnlockTimeout(SysUnlockLog.UNLOCK_TYPE_QR)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        LogUtils.e(TAG, "onResume 20261008-191634")

        // Face suppression for a call is lifted only when no talk is active.
        if (TalkHelper.isIdle()) {
            suppressHomeFace = false
        }

        PortUnlockResultActivity.flushPending()
        // Closes the keyboard 100 ms later on the main thread, after the window has regained
        // focus.
        CoroutineScope(Dispatchers.Main).launch {
            delay(100)
            KeyboardUtil.closeKeyboard(this@PortHomeActivity)
        }
        WakeTask.acquire()
    }

    override fun checkNet() {
        // Updates the network icon only when the carrier state differs from hasNet.
        if (eDhcp.getLanCarrier(hasNet) != hasNet) {
            hasNet = eDhcp.getLanCarrier(hasNet)
            LogUtils.d(
                "lan_carrier", "hasNet 11=$hasNet"
            )
            val ivNetStatus = findViewById<ImageView>(R.id.ivNetStatus)
            ivNetStatus?.setImageResource(
                if (hasNet == 1) R.drawable.ic_device_online_s617 else R.drawable.ic_device_offline_s617
            )
        }
    }

    private fun updateHomeBottomBar() {
        // Skipped while utils.resetting is set.
        if (utils.resetting) return
        val supportDelivery = Model.supportDelivery()
        val showDelivery = supportDelivery && sys.delivery.enable == 1
        val showManager = SysConcierge.enable == 1 && sys.panel.mode != 2
        val menuRoot = findViewById<View>(R.id.clHomeMenu) ?: return
        val clBottom = menuRoot.findViewById<View>(R.id.clBottom)
        val clBottomDelivery = menuRoot.findViewById<View>(R.id.clBottomDelivery)
        val clManager = menuRoot.findViewById<View>(R.id.cl_Manager)
        // 907D never shows the delivery bar; the wide manager bar shows only with the concierge
        // on, and the empty-bar rule is applied.
        if (Model.is907D()) {
            clBottomDelivery?.visibility = View.GONE
            clBottom?.apply {
                visibility = if (showManager) View.VISIBLE else View.GONE
            }
            applyS414ClBottomPlaceholder(
                menuRoot.findViewById(R.id.cl_bottom),
                bottomEmpty = homeBottomItems().isEmpty()
            )
        } else if (showDelivery) {
            clBottomDelivery?.visibility = View.VISIBLE
            clBottom?.visibility = View.INVISIBLE
            clManager?.visibility =
                if (showManager) View.VISIBLE else View.INVISIBLE
        } else {
            clBottomDelivery?.visibility = View.INVISIBLE
            clBottom?.visibility =
                if (showManager) View.VISIBLE else View.INVISIBLE
        }

        // The layout and icons of the manager and delivery slots are applied after visibility has
        // been decided.
        applyManagerDeliveryLayout(menuRoot)
        applyManagerBarIcons(menuRoot)
        val nextManagerBlurState = buildManagerBlurState(
            menuRoot,
            showDelivery,
            showManager
        )
        if (nextManagerBlurState != lastManagerBlurState) {
            lastManagerBlurState = nextManagerBlurState
            refreshManagerDeliveryBlur()
        }
        // On the 907D home page, a change in concierge visibility fits the face canvas again.
        val conciergeVisibilityChanged = hasConcierge != showManager
        hasConcierge = showManager
        if (Model.is907D() && currentPage == 0 && conciergeVisibilityChanged) {
            updateS414HomeFaceLayout()
        }
    }

    /**
     * View visibility ints joined with "|". Example: "true|false|4|0|4" for delivery shown,
     * manager off, wide bar INVISIBLE, delivery bar VISIBLE, manager tile INVISIBLE. A missing
     * view gives "null".
     */
    private fun buildManagerBlurState(
        menuRoot: View,
        showDelivery: Boolean,
        showManager: Boolean
    ): String {
        return listOf<Any?>(
            showDelivery,
            showManager,
            menuRoot.findViewById<View>(R.id.clBottom)?.visibility,
            menuRoot.findViewById<View>(R.id.clBottomDelivery)?.visibility,
            menuRoot.findViewById<View>(R.id.cl_Manager)?.visibility,
        ).joinToString(separator = "|")
    }

    private fun checkSip() {
        // When the state differs, only the cached sipState is updated, and the icon follows on the
        // next call with the same state. The icon also needs the network to be up.
        if (sipState == Constants.getSipState()) {
            if (Constants.getSipState() == 1 && hasNet == 1) {
                findViewById<ImageView>(R.id.ivSipStatus)
                    ?.visibility = View.VISIBLE
            } else {
                findViewById<ImageView>(R.id.ivSipStatus)
                    ?.visibility = View.GONE
            }
        } else {
            sipState = Constants.getSipState()
        }
    }

    private fun checkSip2() {
        // Same two-step update as checkSip, for the second SIP account.
        if (sip2State == Constants.getSip2State()) {
            if (Constants.getSip2State() == 1 && hasNet == 1) {
                findViewById<ImageView>(R.id.ivSip2Status)
                    ?.visibility = View.VISIBLE
            } else {
                findViewById<ImageView>(R.id.ivSip2Status)
                    ?.visibility = View.GONE
            }
        } else {
            sip2State = Constants.getSip2State()
        }
    }

    /**
     * Mode comes from SysSpecial.contact.mode, and tree mode 1 falls back to flat mode 0 when
     * there is a single group.
     */
    private fun loadContract(list: List<Phonebook.ItemG>? = null) {
        Log.e(TAG, "loadContract:" + SysSpecial.contact.mode+" list:"+list)
        var mode = SysSpecial.contact.mode
        if (mode == 1 && PhonebookG.isSingleGroup() ) {
            mode = 0
        }

        when (mode) {
            0 -> {
                if (mContractItemAdapter == null) {
                    mContractItemAdapter = ContractItem907Adapter(R.layout.item_contract_s617)
                    mContractItemAdapter!!.setOnItemClickListener { _: BaseQuickAdapter<*, *>, _: View, position: Int ->
                        LogUtils.d(
                            TAG,
                            "rvContract == setOnItemClickListener  "
                        )
                        if (isFastClick(1000)) return@setOnItemClickListener
                        val etSearch = findViewById<EditText>(R.id.etSearch)
                        hideSoftInput(this@PortHomeActivity, etSearch)
                        mContractItemAdapter?.getItem(position)?.let {
                            callByContact(it)
                        }
                    }

                    // Switching modes replaces the adapter and sets the other two to null, so
                    // setResIdFromTheme styles only the adapter in use.
                    contactTreeAdapter = null
                    contactAlphaAdapter = null
                }
                findViewById<ConstraintLayout>(R.id.llContractBar).visibility =
                    if (resources.getBoolean(R.bool.show_contact_bar)) View.VISIBLE else View.GONE
                findViewById<TextView>(R.id.txtContractRoom).text =
                    resources.getString(R.string.apartment_no)
                findViewById<RecyclerView>(R.id.rvContract).apply {
                    adapter = mContractItemAdapter
                }
            }

            1 -> {
                if (contactTreeAdapter == null) {
                    contactTreeAdapter = ContactTreeAdapter(this)
                    mContractItemAdapter = null
                    contactAlphaAdapter = null
                }
                contactTreeAdapter?.setCallback(this@PortHomeActivity)
                findViewById<RecyclerView>(R.id.rvContract).apply {
                    adapter = contactTreeAdapter
                }
                findViewById<ConstraintLayout>(R.id.llContractBar).visibility = View.GONE
            }

            2 -> {
                if (contactAlphaAdapter == null) {
                    contactAlphaAdapter = ContactAlphaAdapter()
                    mContractItemAdapter = null
                    contactTreeAdapter = null
                }
                findViewById<ConstraintLayout>(R.id.llContractBar).visibility =
                    if (resources.getBoolean(R.bool.show_contact_bar)) View.VISIBLE else View.GONE
                findViewById<RecyclerView>(R.id.rvContract).apply {
                    adapter = contactAlphaAdapter
                }
            }
        }

        // The !! needs initContract to have set a layout manager on rvContract first.
        findViewById<RecyclerView>(R.id.rvContract).layoutManager!!.setAutoMeasureEnabled(false)
        contractDate.clear()
        // A given list is used as it is; null means the full phonebook minus entries with empty
        // names.
        if(list!=null) {
            contractDate.addAll(list)
        }else{
            contractDate.addAll(ArrayList(Phonebook.getContactsList()).filter { it.name != "" })
        }
        when (mode) {
            0 -> {
                findViewById<SideBar>(R.id.sideBar).visibility = View.GONE

                findViewById<RecyclerView>(R.id.rvContract).adapter = mContractItemAdapter
                mContractItemAdapter?.setNameTextSize(
                    utils.getDimensionFromTheme(this, R.attr.contract_adapter1_text_size),
                    utils.getDimensionFromTheme(this, R.attr.contract_adapter1_text_height_size),
                    false,
                    utils.getDimensionFromTheme(this, R.attr.contract_adapter1_picture_width)
                )

                mContractItemAdapter?.setNewData(contractDate)
            }

            1 -> {
                findViewById<SideBar>(R.id.sideBar).visibility = View.GONE
                contactTreeAdapter?.setCallback(this@PortHomeActivity)
                contactTreeAdapter?.setParentTextSize(
                    utils.getDimensionFromTheme(this, R.attr.contract_adapter2_parent_text_size),
                    utils.getDimensionFromTheme(this, R.attr.contract_adapter2_child_text_size),
                    false,
                    utils.getDimensionFromTheme(this, R.attr.contract_adapter1_picture_width),
                    utils.getDimensionFromTheme(this, R.attr.contract_adapter2_child_height_size)
                )
                findViewById<RecyclerView>(R.id.rvContract).adapter = contactTreeAdapter
                contactTreeAdapter?.setmDatas(
                    contractDate, PhonebookG.groupsList
                )
            }

            2 -> {
                findViewById<SideBar>(R.id.sideBar).visibility = View.VISIBLE
                utils.setViewSize(
                    findViewById<SideBar>(R.id.sideBar),
                    utils.getDimensionFromTheme(this, R.attr.contract_adapter3_sideBar_width_size),
                    -1f
                )
                contactAlphaAdapter?.setAlphaTextSize(
                    utils.getDimensionFromTheme(this, R.attr.contract_adapter3_alpha_text_size),
                    utils.getDimensionFromTheme(this, R.attr.contract_adapter1_text_height_size),
                    false,
                    utils.getDimensionFromTheme(this, R.attr.contract_adapter1_picture_width)
                )
                findViewById<RecyclerView>(R.id.rvContract).adapter = contactAlphaAdapter

                // Items are copied into a new ItemG, with roomId copied separately, so the
                // in-place changes made by callByContact do not touch the adapter's items.
                contactAlphaAdapter!!.callBack = { it ->
                    val item = Phonebook.ItemG(
                        it.name, it.sipAccount, it.type, it.number,
                        it.groupId, it.apartment, it.sipAddr, it.ipAddr,
                        it.icon, it.speedEnable
                    )
                    item.roomId = it.roomId
                    callByContact(item)
                }

                contactAlphaAdapter?.updateData(contractDate)
                // The previous alphabet listener is removed first, so reloads do not stack scroll
                // listeners.
                alphaScrollListener?.let { findViewById<RecyclerView>(R.id.rvContract).removeOnScrollListener(it) }
                findViewById<RecyclerView>(R.id.rvContract).addOnScrollListener(
                    object : RecyclerView.OnScrollListener() {
                        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                            super.onScrolled(recyclerView, dx, dy)

                            val layoutManager = findViewById<RecyclerView>(R.id.rvContract).layoutManager
                                ?: throw NullPointerException("null cannot be cast to non-null type androidx.recyclerview.widget.LinearLayoutManager")

                            // The side bar highlights the letter of the first visible row.
                            val firstVisiblePos = (layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()

                            if (firstVisiblePos != RecyclerView.NO_POSITION) {
                                val letter: String? = contactAlphaAdapter?.getLetterForPosition(firstVisiblePos)
                                findViewById<SideBar>(R.id.sideBar).setSelectedLetter(letter)
                            }
                        }
                    }.also { alphaScrollListener = it }
                )
            }
        }
    }

    /**
     * Resets the input and hides the admin tip. Style 1 sets the call button icon and shows the
     * SIP label only in call_mode 1.
     */
    private fun showCall() {
        setShowLetter()
        strInput = StringBuffer("")
        findViewById<TextView>(R.id.tvNum).apply {
            text = strInput
        }
        // The buffer is replaced again after being shown, so tvNum keeps the earlier empty buffer.
        strInput = StringBuffer("")
        showAdminLockTip(false)
        when (Constants.style) {
            0 -> {
                val mode = sys.panel.mode
            }
            1 -> {
                findViewById<ImageView>(R.id.ivOK).apply {
                    setImageResource(R.drawable.ic_call_btn_light_s617)
                }
                val mode = sys.panel.mode

                if (sys.call_mode == 1) {
                    findViewById<TextView>(R.id.tvSip).visibility = View.VISIBLE
                } else {
                    findViewById<TextView>(R.id.tvSip).visibility = View.GONE
                }
            }
        }

    }

    /**
     * Resets the input, hides the admin tip, sets the lock icon on style 1 and hides the SIP
     * label.
     */
    private fun showPin() {
        setShowLetter()
        strInput = StringBuffer("")
        findViewById<TextView>(R.id.tvNum).text = strInput
        showAdminLockTip(false)
        when (Constants.style){
            1 ->{
                findViewById<ImageView>(R.id.ivOK).setImageResource(R.drawable.ic_lock_light_s617)
            }
        }
        findViewById<TextView>(R.id.tvSip).visibility = View.GONE
    }

    /**
     * Delivery uses the call keypad with the lock icon and its own title.
     */
    private fun showDelivery() {
        setShowLetter()
        findViewById<TextView>(R.id.tvTitleText).text = getString(R.string.delivery)
        strInput = StringBuffer("")
        findViewById<TextView>(R.id.tvNum).text = strInput
        showAdminLockTip(false)
        findViewById<ImageView>(R.id.ivOK).setImageResource(R.drawable.ic_lock_light_s617)
        findViewById<TextView>(R.id.tvSip).visibility = View.GONE
    }

    private fun deliveryHandler(view: View) {
        val tag = view.tag
        // Digits are appended up to 12; "a" clears and "b" deletes the last digit.
        if (tag == "0" || tag == "1" || tag == "2" || tag == "3" || tag == "4" || tag == "5" || tag == "6" || tag == "7" || tag == "8" || tag == "9") {
            if (strInput.length < 12) {
                strInput.append(view.tag)
            }
        } else if (tag == "a") {
            strInput = StringBuffer("")
        } else if (tag == "b") {
            if (strInput.length > 0) {
                strInput.deleteCharAt(strInput.length - 1)
            }
        } else if (tag == "c" || tag == "d") {
            // Confirm first looks for a registered delivery person, then checks a temporary room
            // delivery PIN.
            val pinCode = strInput.toString().trim()
            var unlocked = false

            // 1. Check the delivery person list first
            val p = DeliveryHelper.findDeliveryPerson(pinCode)
            if (p != null) {
                unlocked = true
                val intent = Intent(this, DeliveryActivity::class.java).apply {
                    putExtra("intent_delivery_name", p.name)
                    putExtra("intent_delivery_relay", p.relays)
                    putExtra("intent_delivery_code", pinCode)
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
                startActivity(intent)
            }
            // 2. Then check the temporary room delivery PINs
            else if (DeliveryHelper.verifyRoomDeliveryPin(pinCode)) {
                unlocked = true
                val success = DeliveryHelper.unlockTemporaryDelivery(pinCode)

                // Only show unlock result if unlock was successful
                if (success) {
                    PortUnlockResultActivity.startUnlockResult(this, true, false)
                }
            }

            // When neither check matches, the failure is logged with the entered code and the
            // failure screen is shown. The input is cleared after every confirm.
            if (!unlocked) {
                // Invalid PIN - record failed attempt
                SysUnlockLog.addUnlockLog(SysUnlockLog.UnlockLog("", "", 5, SysUnlockLog.UNLOCK_TYPE_PASSWORD, pinCode, -1, "", System.currentTimeMillis()))
                PortUnlockResultActivity.startUnlockResult(this, false, false)
            }
            strInput = StringBuffer("")
        }
        // The display shows one asterisk per character.
        var show = StringBuffer()
        for (i in 0..strInput.length - 1) {
            show.append("*")
        }
        findViewById<TextView>(R.id.tvNum).text = show
    }

    private fun setAddressTxt() {
        // When the speed dial hides the address, the text, the icon and the view are all cleared
        // and hidden.
        if (!needShowAddr) {
            findViewById<TextView>(R.id.txtAddress).text = ""
            findViewById<ImageView>(R.id.ivLocation).visibility = View.GONE
            findViewById<TextView>(R.id.txtAddress).visibility = View.GONE
            return
        }
        if (sys.preference.address.isNullOrEmpty()) {
            findViewById<TextView>(R.id.txtAddress).text = ""
            findViewById<TextView>(R.id.txtAddress).visibility = View.GONE
        } else {
            if (Model.is907D()) {
                findViewById<TextView>(R.id.txtAddress).text = sys.preference.address
                findViewById<TextView>(R.id.txtAddress).visibility = View.VISIBLE
            } else {
                // Addresses over 50 characters are cut to 50 plus "..."; 907D shows the full text.
                if (sys.preference.address.length <= 50) {
                    findViewById<TextView>(R.id.txtAddress).text = sys.preference.address
                    findViewById<TextView>(R.id.txtAddress).visibility = View.VISIBLE
                } else {
                    findViewById<TextView>(R.id.txtAddress).text =
                        sys.preference.address.substring(0, 50) + "..."
                    findViewById<TextView>(R.id.txtAddress).visibility = View.VISIBLE
                }
            }
        }
        // 907D hides the address on the face and QR pages.
        if (Model.is907D()) {
            if (currentPage == 3 || currentPage == 8) {
                findViewById<ImageView>(R.id.ivLocation).visibility = View.GONE
                findViewById<TextView>(R.id.txtAddress).visibility = View.GONE
                return
            }
        }
        findViewById<ImageView>(R.id.ivLocation).visibility = View.VISIBLE
    }

    private fun setWelcomeTxt() {
        // In the speed-dial layout, txtW is changed only when the phonebook has loaded and no
        // contacts are marked for speed dial.
        if(HomePageHelper.mConfig.layout == 6){
            if(!Phonebook.loadDone) return
            if(Phonebook.getContactsListBySpeed().size != 0) return
        }
        // An empty introduction or the "__UNSET__" marker shows the default welcome. Texts over 50
        // characters are cut to 50 plus "...".
        if (sys.preference.introduction.isNullOrEmpty() || sys.preference.introduction.equals("__UNSET__")) {
            findViewById<TextView>(R.id.txtW).visibility = View.VISIBLE
            findViewById<TextView>(R.id.txtW).text = getString(R.string.welcome)
        } else {
            if (sys.preference.introduction.length > 50) {
                findViewById<TextView>(R.id.txtW).visibility = View.VISIBLE
                findViewById<TextView>(R.id.txtW).text =
                    sys.preference.introduction.substring(0, 50) + "..."
            } else {
                findViewById<TextView>(R.id.txtW).visibility = View.VISIBLE
                findViewById<TextView>(R.id.txtW).text = sys.preference.introduction
            }
        }
    }

    private fun setShowLetter() {
        var isVisible = false
        // Letter keys A to D are shown only on the call page with dial_pad 1.
        if (sys.preference.dial_pad == 1) {
            when (currentPage) {
                1 -> {
                    isVisible = true
                }
            }
        }
        findViewById<TextView>(R.id.tvNumA)?.visibility = if(isVisible) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.tvNumB)?.visibility = if(isVisible) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.tvNumC)?.visibility = if(isVisible) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.tvNumD)?.visibility = if(isVisible) View.VISIBLE else View.GONE
    }

    override fun finish() {
        LogUtils.e(TAG, "finish")
        // While isTop is true, finish does nothing and this home screen stays open. Callers that
        // really leave clear isTop first.
        if (!isTop) {
            super.finish()
        }
    }


    override fun onDestroy() {
        super.onDestroy()
        LogUtils.e(TAG, "onDestroy")
        // Pending home and OSD messages are removed so they do not run after destruction.
        handler.removeMessages(0)
        handler.removeMessages(1)
        // The overlay is removed from the window manager only while it is attached, then the
        // reference is dropped.
        if (faceRoundView?.isAttachedToWindow == true) {
            windowManager.removeView(faceRoundView)
        }
        faceRoundView = null
        // mActivity is cleared only if it still points here, so a newer instance stays published.
        if (mActivity === this) mActivity = null
        if(isTop){
            setTopApp(this)
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        LogUtils.debug(TAG, "dispatchTouchEvent")
        // Every touch is reported to DownloadFacePicHelper.working() before normal dispatch.
        DownloadFacePicHelper.working()
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Tree-mode selection: an ItemG is built from the model with group 0, no icon and speed dial
     * off, then dialled. A null model is ignored.
     */
    override fun onClickSelect(view: View?, index: Int, model: ContactTreeModel?) {
        Log.e(TAG, "model:" + model)
        if (model == null) return
        hideSoftInput(this, findViewById<EditText>(R.id.etSearch))
        callByContact(
            Phonebook.ItemG(
                model.name,
                model.sip,
                model.type,
                model.number,
                0,
                model.apartment,
                model.sipAddr,
                model.ipAddr,
                "",
                0
            )
        )
        return
    }

    /**
     * Font preference 1 selects the large theme. setTheme after the views exist affects only
     * attributes read later, so the callers re-run setResIdFromTheme.
     */
    private fun changeTheme() {
        when (sys.preference.font) {
            1 -> {
                setTheme(R.style.ActivityThemeS617_Large)
            }

            else -> {
                setTheme(R.style.ActivityThemeS617_Normal)
            }
        }
    }

    /** Shows the manager entry as one themed icon while the bottom bar is visible, otherwise as icon with label. */
    private fun applyManagerBarIcons(menuRoot: View?) {
        if (menuRoot == null) return
        val managerDrawable = R.drawable.ic_home_concierge
        val responsiveManager = utils.getResIdFromTheme(this, R.attr.desktop_concierge_icon)
        val clMenu = menuRoot.findViewById<View>(R.id.clBottom)
        val managerIconStatic = menuRoot.findViewById<ImageView>(R.id.ivManager)
        val managerIconWide = menuRoot.findViewById<ImageView>(R.id.ivManagerWide)
        val vManagerMenu = menuRoot.findViewById<View>(R.id.vManagerMenu)
        // With the manager bar visible, the themed icon fills the bar and the labels are hidden.
        // 907D uses ivManager with FIT_XY. Other models use ivManagerWide, with FIT_XY only at
        // font 1.
        if (clMenu != null && clMenu.visibility == View.VISIBLE) {
            vManagerMenu?.visibility = View.GONE
            if(Model.is907D()){
                menuRoot.findViewById<View>(R.id.bvManagerWide)?.visibility = View.VISIBLE
                managerIconStatic?.let { icon ->
                    icon.setImageResource(responsiveManager)
                    val lp = icon.layoutParams
                    if (lp is ConstraintLayout.LayoutParams) {
                        // 0 lets the constraints size the icon
                        lp.width = 0
                        lp.height = 0
                        icon.layoutParams = lp
                    }
                    icon.scaleType = ImageView.ScaleType.FIT_XY
                }
            } else{
                menuRoot.findViewById<View>(R.id.bvManagerWide)?.visibility = View.VISIBLE
                managerIconWide?.let { icon ->
                    icon.setImageResource(responsiveManager)
                    val lp = icon.layoutParams
                    if (lp is ConstraintLayout.LayoutParams) {
                        lp.width = 0
                        lp.height = 0
                        icon.layoutParams = lp
                    }
                    icon.scaleType = if (sys.preference.font == 1) ImageView.ScaleType.FIT_XY else ImageView.ScaleType.FIT_CENTER
                }
            }
            menuRoot.findViewById<TextView>(R.id.txtManager)?.visibility = View.GONE
            menuRoot.findViewById<TextView>(R.id.txtManagerWide)?.visibility = View.GONE
        } else {
            vManagerMenu?.visibility = View.GONE
            managerIconStatic?.setImageResource(managerDrawable)
            menuRoot.findViewById<TextView>(R.id.txtManager)?.visibility = View.VISIBLE
        }
    }

    private fun applyHomeStatusIconSizes() {
        // Applies the same theme size to both sides of each status icon; missing icons are
        // skipped.
        val sizePx = utils.getDimensionFromTheme(this, R.attr.home_status_icon_size)
        listOf<ImageView?>(
            findViewById(R.id.ivNetStatus),
            findViewById(R.id.ivSipStatus),
            findViewById(R.id.ivSip2Status)
        ).forEach { imageView ->
            imageView ?: return@forEach
            utils.setViewSize(imageView, sizePx, sizePx)
        }
    }

    /** Sizes the speed dial search button from the theme and widens its touch area. */
    private fun applySpeedDialSearchIconSize() {
        val ivSearch = findViewById<ImageView>(R.id.iv_contact_speed_dial_search) ?: return
        val densityPx = resources.getDimensionPixelSize(R.dimen.normal_port_speed_dial_search_icon_size)
        val innerPx = utils.getDimensionPixelSizeFromTheme(this, R.attr.port_speed_dial_search_icon_size)
        if (densityPx <= 0 || innerPx <= 0) return
        val lp = ivSearch.layoutParams ?: return
        lp.width = densityPx
        lp.height = densityPx
        ivSearch.layoutParams = lp
        // Example at density 2: box 48 px, inner 32, slack 16. The horizontal padding is 10 + 8 =
        // 18 and the vertical padding 4 + 8 = 12.
        val padHx = (5 * resources.displayMetrics.density + 0.5f).toInt()
        val padVy = (2 * resources.displayMetrics.density + 0.5f).toInt()
        val slack = densityPx - innerPx
        ivSearch.setPadding(
            padHx + slack / 2,
            padVy + slack / 2,
            padHx + slack / 2,
            padVy + slack / 2
        )
        ivSearch.scaleType = ImageView.ScaleType.FIT_CENTER

        val touchPx = resources.getDimensionPixelSize(R.dimen.port_speed_dial_search_touch_size)
        // A touch size no larger than the icon leaves the hit area unchanged.
        if (touchPx <= densityPx) return

        // Example: touch 64 and box 48 give delta 8, so the hit rectangle grows by 8 px on each
        // side. It is posted so getHitRect uses laid-out bounds.
        val delta = (touchPx - densityPx) / 2
        ivSearch.post {
            val parent = ivSearch.parent as? View ?: return@post
            val r = Rect()
            ivSearch.getHitRect(r)
            r.inset(-delta, -delta)
            parent.touchDelegate = TouchDelegate(r, ivSearch)
        }
    }

    /** Applies the themed size, padding and icon to the subpage home buttons. */
    private fun applySubpageHomeButtons() {
        // Width or height of 0 or less keeps the current value, and icon 0 keeps the current
        // image. Missing buttons are skipped.
        val iconRes = utils.getResIdFromTheme(this, R.attr.subpage_home_icon)
        val w = utils.getDimensionPixelSizeFromTheme(this, R.attr.subpage_home_btn_width)
        val h = utils.getDimensionPixelSizeFromTheme(this, R.attr.subpage_home_btn_height)
        val padH = utils.getDimensionPixelSizeFromTheme(this, R.attr.subpage_home_btn_padding_h)
        val padV = utils.getDimensionPixelSizeFromTheme(this, R.attr.subpage_home_btn_padding_v)
        val targets = listOfNotNull(
            findViewById<ImageView?>(R.id.ivHome),
            findViewById<ImageView?>(R.id.ivHomeMedical),
            findViewById<ImageView?>(R.id.ivDialHome),
            findViewById<ImageView?>(R.id.ivHomeAlarm)
        )
        for (iv in targets) {
            iv.layoutParams = (iv.layoutParams ?: continue).apply {
                if (w > 0) width = w
                if (h > 0) height = h
            }
            iv.setPadding(padH, padV, padH, padV)
            iv.scaleType = ImageView.ScaleType.FIT_CENTER
            if (iconRes != 0) iv.setImageResource(iconRes)
        }
    }

    /** Themed icon for the subpage home button. */
    private fun subpageHomeIconRes(): Int = utils.getResIdFromTheme(this, R.attr.subpage_home_icon)

    /** Themed icon for the back-to-home button. */
    private fun subpageBackHomeIconRes(): Int = utils.getResIdFromTheme(this, R.attr.subpage_back_home_icon)

    /**
     * Applies every size and icon that depends on the theme again. onCreate calls it, and so does
     * the preference broadcast after changeTheme.
     */
    private fun setResIdFromTheme() {
        val menuRoot = findViewById<View>(R.id.llMenu)
        applyManagerBarIcons(menuRoot)

        applyHomeStatusIconSizes()
        applySpeedDialSearchIconSize()

        applySubpageHomeButtons()
        updateHomeBottomBar()

        findViewById<View>(R.id.llMenu)?.let { applyHomeMenuFontSizes(it) }
        findViewById<TextView>(R.id.txtW).setTextSize(
            utils.getDimensionFromTheme(this, R.attr.desktop_welcome_size)
        )
        findViewById<TextView>(R.id.txtAddress).setTextSize(
            utils.getDimensionFromTheme(this, R.attr.desktop_address_size)
        )
        // The large font allows five lines of welcome text and the normal font six.
        findViewById<TextView>(R.id.txtW).maxLines = if (sys.preference.font == 1) 5 else 6
        if (tvTimeLan == null) tvTimeLan = findViewById(R.id.tvTimeLan)
        if (tvPM == null) tvPM = findViewById(R.id.tvPM)
        if (tvDate == null) tvDate = findViewById(R.id.tvDate)
        tvTimeLan?.let {
            it.setTextSize(utils.getDimensionFromTheme(this, R.attr.home_time_text_size))
        }
        tvPM?.let {
            it.setTextSize(utils.getDimensionFromTheme(this, R.attr.home_pm_text_size))
        }
        tvDate?.let {
            it.setTextSize(utils.getDimensionFromTheme(this, R.attr.home_date_text_size))
        }
        findViewById<TextView>(R.id.tvTitleText).setTextSize(
            utils.getDimensionFromTheme(this, R.attr.dial_title_text_size)
        )
        findViewById<TextView>(R.id.tvNum).setTextSize(
            utils.getDimensionFromTheme(this, R.attr.dial_num_text_size)
        )
        findViewById<TextView>(R.id.tvAdminLockTip)?.setTextSize(
            utils.getDimensionFromTheme(this, R.attr.dial_tip_text_size)
        )
        findViewById<TextView>(R.id.tv_call_tip)?.setTextSize(
            utils.getDimensionFromTheme(this, R.attr.call_tip_text_size)
        )
        findViewById<TextView>(R.id.tvNum0).setTextSize(
            utils.getDimensionFromTheme(this, R.attr.dial_key_text_size)
        )
        findViewById<TextView>(R.id.tvNum1).setTextSize(
            utils.getDimensionFromTheme(this, R.attr.dial_key_text_size)
        )
        findViewById<TextView>(R.id.tvNum2).setTextSize(
            utils.getDimensionFromTheme(this, R.attr.dial_key_text_size)
        )
        findViewById<TextView>(R.id.tvNum3).setTextSize(
            utils.getDimensionFromTheme(this, R.attr.dial_key_text_size)
        )
        findViewById<TextView>(R.id.tvNum4).setTextSize(
            utils.getDimensionFromTheme(this, R.attr.dial_key_text_size)
        )
        findViewById<TextView>(R.id.tvNum5).setTextSize(
            utils.getDimensionFromTheme(this, R.attr.dial_key_text_size)
        )
        findViewById<TextView>(R.id.tvNum6).setTextSize(
            utils.getDimensionFromTheme(this, R.attr.dial_key_text_size)
        )
        findViewById<TextView>(R.id.tvNum7).setTextSize(
            utils.getDimensionFromTheme(this, R.attr.dial_key_text_size)
        )
        findViewById<TextView>(R.id.tvNum8).setTextSize(
            utils.getDimensionFromTheme(this, R.attr.dial_key_text_size)
        )
        findViewById<TextView>(R.id.tvNum9).setTextSize(
            utils.getDimensionFromTheme(this, R.attr.dial_key_text_size)
        )
        findViewById<TextView>(R.id.tvNumA).setTextSize(
            utils.getDimensionFromTheme(this, R.attr.dial_key_text_size)
        )
        findViewById<TextView>(R.id.tvNumB).setTextSize(
            utils.getDimensionFromTheme(this, R.attr.dial_key_text_size)
        )
        findViewById<TextView>(R.id.tvNumC).setTextSize(
            utils.getDimensionFromTheme(this, R.attr.dial_key_text_size)
        )
        findViewById<TextView>(R.id.tvNumD).setTextSize(
            utils.getDimensionFromTheme(this, R.attr.dial_key_text_size)
        )

        findViewById<ImageView>(R.id.ivNumA)?.setImageResource(
            utils.getResIdFromTheme(this, R.attr.keymap_star)
        )
        findViewById<ImageView>(R.id.ivNumC)?.setImageResource(
            utils.getResIdFromTheme(this, R.attr.keymap_key)
        )

        val padding = utils.getDimensionPixelSizeFromTheme(this, R.attr.keymap_padding)
        findViewById<ImageView>(R.id.ivNumC)?.setPaddingRelative(padding, padding, padding, padding)
        findViewById<ImageView>(R.id.ivNumA)?.setPaddingRelative(padding, padding, padding, padding)

        // Select-icon padding is the theme value multiplied by display density.
        val selectPadding = utils.getDimensionFromTheme(this, R.attr.home_pic_select_padding)
        findViewById<ImageView>(R.id.ivOneSelect)?.setPaddingRelative(
            (selectPadding * resources.displayMetrics.density).toInt(),
            (selectPadding * resources.displayMetrics.density).toInt(),
            (selectPadding * resources.displayMetrics.density).toInt(),
            (selectPadding * resources.displayMetrics.density).toInt()
        )
        findViewById<ImageView>(R.id.ivTwoSelect)?.setPaddingRelative(
            (selectPadding * resources.displayMetrics.density).toInt(),
            (selectPadding * resources.displayMetrics.density).toInt(),
            (selectPadding * resources.displayMetrics.density).toInt(),
            (selectPadding * resources.displayMetrics.density).toInt()
        )
        findViewById<ImageView>(R.id.ivThreeSelect)?.setPaddingRelative(
            (selectPadding * resources.displayMetrics.density).toInt(),
            (selectPadding * resources.displayMetrics.density).toInt(),
            (selectPadding * resources.displayMetrics.density).toInt(),
            (selectPadding * resources.displayMetrics.density).toInt()
        )
        findViewById<ImageView>(R.id.ivFourSelect)?.setPaddingRelative(
            (selectPadding * resources.displayMetrics.density).toInt(),
            (selectPadding * resources.displayMetrics.density).toInt(),
            (selectPadding * resources.displayMetrics.density).toInt(),
            (selectPadding * resources.displayMetrics.density).toInt()
        )
        findViewById<ImageView>(R.id.ivFiveSelect)?.setPaddingRelative(
            (selectPadding * resources.displayMetrics.density).toInt(),
            (selectPadding * resources.displayMetrics.density).toInt(),
            (selectPadding * resources.displayMetrics.density).toInt(),
            (selectPadding * resources.displayMetrics.density).toInt()
        )
        findViewById<TextView>(R.id.tvFaceTitleText).setTextSize(
            utils.getDimensionFromTheme(this, R.attr.face_title_text_size)
        )
        findViewById<TextView>(R.id.tvFaceInfo).setTextSize(
            utils.getDimensionFromTheme(this, R.attr.face_Info_text_size)
        )
        findViewById<TextView>(R.id.tvTitleDialText).setTextSize(
            utils.getDimensionFromTheme(this, R.attr.face_title_text_size)
        )
        // Adapters that already exist get the new sizes; their rows pick them up when they rebind.
        mNewRoomItemAdapter?.takeIf { mNewRoomItemAdapter != null }?.setNameTextSize(
            utils.getDimensionFromTheme(this, R.attr.room_name_text_size)
        )

        findViewById<TextView>(R.id.ivContractTitle)?.setTextSize(
            utils.getDimensionFromTheme(this, R.attr.contract_title_text_size)
        )
        findViewById<EditText>(R.id.etSearch).setTextSize(
            utils.getDimensionFromTheme(this, R.attr.contract_search_text_size)
        )
        findViewById<TextView>(R.id.txtContractName).setTextSize(
            utils.getDimensionFromTheme(this, R.attr.contract_name_text_size)
        )
        findViewById<TextView>(R.id.txtContractRoom).setTextSize(
            utils.getDimensionFromTheme(this, R.attr.contract_name_text_size)
        )
        findViewById<TextView>(R.id.tvContractRoom).setTextSize(
            utils.getDimensionFromTheme(this, R.attr.contract_room_text_size)
        )
        findViewById<TextView>(R.id.tvIndexContract).setTextSize(
            utils.getDimensionFromTheme(this, R.attr.contract_index_text_size)
        )
        mContractItemAdapter?.takeIf { mContractItemAdapter != null }?.setNameTextSize(
            utils.getDimensionFromTheme(this, R.attr.contract_adapter1_text_size),
            utils.getDimensionFromTheme(this, R.attr.contract_adapter1_text_height_size),
            true,
            utils.getDimensionFromTheme(this, R.attr.contract_adapter1_picture_width)
        )
        contactTreeAdapter?.takeIf { contactTreeAdapter != null }?.setParentTextSize(
            utils.getDimensionFromTheme(this, R.attr.contract_adapter2_parent_text_size),
            utils.getDimensionFromTheme(this, R.attr.contract_adapter2_child_text_size),
            true,
            utils.getDimensionFromTheme(this, R.attr.contract_adapter1_picture_width),
            utils.getDimensionFromTheme(this, R.attr.contract_adapter2_child_height_size)
        )
        contactAlphaAdapter?.takeIf { contactAlphaAdapter != null }?.setAlphaTextSize(
            utils.getDimensionFromTheme(this, R.attr.contract_adapter3_alpha_text_size),
            utils.getDimensionFromTheme(this, R.attr.contract_adapter1_text_height_size),
            true,
            utils.getDimensionFromTheme(this, R.attr.contract_adapter1_picture_width)
        )
        utils.setViewSize(
            findViewById<SideBar>(R.id.sideBar),
            utils.getDimensionFromTheme(this, R.attr.contract_adapter3_sideBar_width_size),
            -1F
        )
        // Makes the speed-dial pages bind again with the new theme values.
        speedDialPagerAdapter?.notifyDataSetChanged()
    }

    private fun setCallTipText() {
        // Panel mode 1 shows the unit query tip; other modes show the panel query tip.
        if (sys.panel.mode == 1) {
            findViewById<TextView>(R.id.tv_call_tip).text = resources.getText(R.string.query_unit_info)
        } else {
            findViewById<TextView>(R.id.tv_call_tip).text = resources.getText(R.string.query_panel_info)
        }
    }

    // HomeMenuSlot groups the three resource ids that describe a single home
    // menu entry: its container, icon and text views.
    private data class HomeMenuSlot(
        val containerId: Int,
        val iconId: Int,
        val textId: Int
    )
}
