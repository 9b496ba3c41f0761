/*
 * Drives the portrait touch screens by tapping views, typing into EditTexts and feeding daemon
 * events through dmsg.dispatch, then checks started screens, dialogs, posts to a FakeDaemon, and
 * what is saved and read back. portrait() sets the orientation, admin password, cleared attempts,
 * the touch flag, SysTalk.mContext and AccessEvent's handlers before each test, so face, QR and
 * tamper events reach the screens as on the device. tap() and pin() reset clickTime and idle the
 * main looper after each click, so taps can be chained without the double-tap guard swallowing
 * them. Users, phonebook entries and access groups a test adds are removed at its end, and
 * ScreenRule puts sys.xml back.
 */
package com.ixdavo.screens

import com.ixdavo.cloud.entity.MqttConf
import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixdavo.misc.PwdAccess
import com.ixdavo.misc.SysSpecial
import com.ixdavo.misc.contacts.Phonebook
import com.ixdavo.misc.contacts.PhonebookG
import com.ixdavo.model.group.GroupItem
import com.ixdavo.model.person.PersonHelper
import com.ixdavo.setup.user.PortSetupUserAddLabel
import com.ixdavo.setup.user.all.PortSetupAllUserLabel
import android.content.Intent
import android.widget.RadioButton
import com.ixdavo.model.password.PasswordHelper
import com.ixdavo.panel.R
import com.ixdavo.port.PortHomeActivity
import com.ixdavo.port.PortSetupDeviceLabel
import com.ixdavo.port.PortSetupLabel
import com.ixdavo.port.PortSetupAccessLabel
import com.ixdavo.port.PortSetupFaceLabel
import com.ixdavo.port.PortSetupMiscLabel
import com.ixdavo.port.PortSetupNetworkLabel
import com.ixdavo.setup.about.PortAboutActivity
import com.ixdavo.panel.talk.TalkActivity
import com.ixdavo.setup.TestActivity
import com.ixdavo.port.PortUnlockResultActivity
import com.ixdavo.port.PwdManagerActivity
import com.ixdavo.v700.sys
import com.ixdavo.widget.clickTime
import android.view.KeyEvent
import android.view.ViewGroup
import androidx.viewpager2.widget.ViewPager2
import com.ixdavo.FakeDaemon
import com.ixdavo.misc.SysAccess
import com.ixdavo.misc.SysTalk
import com.ixdavo.misc.SysUnlockLog
import com.ixdavo.misc.HomePageHelper
import com.ixdavo.model.person.PersonItem
import com.ixdavo.model.access.AccessEvent
import com.ixdavo.model.accessGroup.AccessGroupHelper
import com.ixdavo.model.accessGroup.AccessGroupItem
import com.ixdavo.cloud.network.entity.response.AccessGroup
import com.ixdavo.cloud.network.entity.response.SyncData
import com.ixdavo.panel.FaceActivity
import com.ixdavo.panel.SysAccessibilityService
import com.ixdavo.panel.TamperAlarmActivity
import com.ixdavo.setup.delivery.DeliveryActivity
import com.ixdavo.v700.Constants
import com.ixdavo.v700.dmsg
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/** Touch models: the portrait home, its PIN page and the setup screens it opens. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "port")
class TouchScreensTest {
    /**
     * Keeps sys.xml and the /ixdavo folders as they were around each test.
     */
    @get:Rule val root = ScreenRule()

    @Before
    fun portrait() {
        // Orientation 1 with the port qualifier gives the portrait layouts these screens use.
        sys.lcd.orientation = 1
        sys.admin.passwd = "1234"
        PasswordHelper.resetAdminAttempts()
        Constants.isTouch = true
        // Set as the running service sets it, since face, QR and card handling go through it.
        SysTalk.mContext = RuntimeEnvironment.getApplication()
        AccessEvent.setup() // the device events' handlers, as SysTalk registers them
    }

    /** The touch home as the program opens it; what it started on opening (a result queued by an earlier unlock) is dropped. */
    private fun home() = Robolectric.buildActivity(PortHomeActivity::class.java).setup().get().also { it.started() }

    /** The device daemon's event, as the app's dmsg receiver hands it on. */
    private fun event(url: String, body: String) = assertTrue(dmsg.dispatch(url, "<params>$body</params>") { })

    /**
     * Makes a user with building 1, unit 2, room 301 and name "N" plus the id; both data folders
     * are made first, as the user may be stored as local or cloud.
     */
    private fun person(id: String, pin: String = "", type: Int = 1, cloud: Boolean = false) = PersonItem(userId = id, building = "1",
        unit = "2", room = "301", name = "N$id", type = type, status = 1, relays = "0", pinCode = pin, isCloud = cloud)
        .also { File("/ixdavo/data/local").mkdirs(); File("/ixdavo/data/cloud").mkdirs(); PersonHelper.addPerson(it, isLocal = !cloud) }

    /**
     * The view and all its descendants, depth first, each parent before its children.
     */
    private fun View.tree(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).tree() } } ?: emptyList())

    /**
     * Returns the first TextView whose text equals the given text exactly, or null.
     */
    private fun View.find(text: String): View? = tree().firstOrNull { it is TextView && it.text.toString() == text }

    // clickTime = 0: a person taps slower than the screens' double-tap guard
    private fun View.tap() { clickTime = 0; performClick(); ShadowLooper.idleMainLooper() }
    /**
     * Taps the views with these ids in order.
     */
    private fun Activity.tap(vararg ids: Int) = ids.forEach { findViewById<View>(it).tap() }

    private fun Activity.pin(digits: String) {
        // ll_pin opens the PIN page; the digit keys are then found by resource name, tvNum0 to
        // tvNum9.
        findViewById<View>(R.id.ll_pin).performClick()
        digits.forEach { tap(resources.getIdentifier("tvNum$it", "id", packageName)) }
    }

    @Test
    fun adminPasswordOnPinPageOpensSetup() {
        val home = home()
        home.pin("1234")
        // ivNumC submits the admin password typed on the PIN page.
        home.tap(R.id.ivNumC)
        // home() already drained earlier starts, so the next started activity is the one this tap
        // caused.
        assertEquals(PortSetupLabel::class.java.name, shadowOf(home).nextStartedActivity.component?.className)
    }

    @Test
    fun wrongAdminPasswordsLockSetup() {
        val home = home()
        // Five wrong admin passwords must be enough to lock, under the limit the start-up settings
        // give.
        repeat(5) { home.pin("9999"); home.tap(R.id.ivNumC) }
        assertTrue(PasswordHelper.isAdminLock)
        home.pin("1234")
        home.tap(R.id.ivNumC)
        // Drains every started intent; none may be the setup screen once locked.
        assertTrue(generateSequence { shadowOf(home).nextStartedActivity }.none { it.component?.className == PortSetupLabel::class.java.name })
    }

    @Test
    fun deviceScreenSavesBuildingAndUnitForTheNextStart() {
        MqttConf.enable = MqttConf.REGISTER_DISABLE // a device on its own: no cloud, no CMS, no sleep schedule
        SysSpecial.sleep.enable = 0
        // Kept so the in-memory values can be put back after the test.
        val was = Triple(sys.talk.building, sys.talk.unit, sys.panel.index)
        val dev = Robolectric.buildActivity(PortSetupDeviceLabel::class.java).setup().get()
        dev.findViewById<EditText>(R.id.etSetupDeviceBuild).setText("12")
        dev.findViewById<EditText>(R.id.etSetupDeviceUnit).setText("7")
        dev.findViewById<EditText>(R.id.etSetupDeviceIndex).setText("3")
        // btSetupOk saves the three fields.
        dev.tap(R.id.btSetupOk)
        // Overwriting building and unit before sys.load() proves the asserted values came from the
        // file.
        sys.talk.building = 1
        sys.talk.unit = 1
        sys.load()
        assertEquals(12, sys.talk.building)
        assertEquals(7, sys.talk.unit)
        // A newly built screen must show the saved values, as after a restart.
        val again = Robolectric.buildActivity(PortSetupDeviceLabel::class.java).setup().get()
        assertEquals("12", again.findViewById<EditText>(R.id.etSetupDeviceBuild).text.toString())
        assertEquals("7", again.findViewById<EditText>(R.id.etSetupDeviceUnit).text.toString())
        sys.talk.building = was.first; sys.talk.unit = was.second; sys.panel.index = was.third
    }

    @Test
    fun sleepScheduleIsPickedOnTheDeviceScreenAndSaved() {
        MqttConf.enable = MqttConf.REGISTER_DISABLE
        // All sleep fields are cleared, so the time fields start with no text.
        SysSpecial.sleep.enable = 0; SysSpecial.sleep.start = ""; SysSpecial.sleep.end = "" // a new device: no times yet
        val dev = Robolectric.buildActivity(PortSetupDeviceLabel::class.java).setup().get()
        dev.tap(R.id.sbSetupSleepTimeEnable)
        // Gives the switch's change a second of looper time to show the time fields.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        for ((id, time) in listOf(R.id.tvSetupSleepHmStart to listOf(1, 30), R.id.tvSetupSleepHmEnd to listOf(6, 15))) {
            val field = dev.findViewById<View>(id)
            // An empty field must still have a size, or a finger could not touch it.
            assertTrue("a finger can touch it while empty", field.width > 0 && field.height > 0)
            field.tap()
            val picker = ShadowDialog.getLatestDialog().window!!.decorView
            // The wheels are taken in tree order and given hour then minute.
            picker.tree().filterIsInstance<android.widget.NumberPicker>().zip(time).forEach { (wheel, value) -> wheel.value = value }
            // The picker's OK button is found by its text.
            picker.find("OK")!!.tap()
        }
        // Position 0 is Monday.
        dev.findViewById<RecyclerView>(R.id.rvSetupSleepWeek).findViewHolderForAdapterPosition(0)!!.itemView.tap() // Mon
        dev.tap(R.id.btSetupOk)
        SysSpecial.sleep.start = ""
        SysSpecial.load()
        // Times are saved as two-digit HH:mm, and Monday is the second slot of week, as
        // "0;1;0;0;0;0;0" shows.
        assertEquals(listOf("1", "01:30", "06:15", "0;1;0;0;0;0;0"),
            listOf(SysSpecial.sleep.enable.toString(), SysSpecial.sleep.start, SysSpecial.sleep.end, SysSpecial.sleep.week))
        SysSpecial.sleep.enable = 0
    }

    @Test
    fun publicPinAddedInSetupOpensTheDoorFromThePinPageAfterARestart() {
        val pwd = Robolectric.buildActivity(PwdManagerActivity::class.java).setup().get()
        clickTime = 0
        // addClick is called directly with a throwaway View, so clickTime is reset first for the
        // same guard that tap() resets.
        pwd.addClick(View(pwd))
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.etName).setText("2580")
        dialog.findViewById<View>(R.id.btnOK).tap()
        PwdAccess.reset(); SysAccess.load() // a restart: the list is read back from sys_access.xml
        assertTrue(PwdAccess.pwdList.any { it.pwd == "2580" })

        val home = home()
        home.pin("2580")
        // ivOK submits a door PIN, unlike ivNumC for the admin password.
        home.tap(R.id.ivOK)
        val result = shadowOf(home).nextStartedActivity
        assertEquals(PortUnlockResultActivity::class.java.name, result.component?.className)
        val shown = Robolectric.buildActivity(PortUnlockResultActivity::class.java, result).setup().get()
        // The result screen must stay open after setup.
        assertFalse(shown.isFinishing)
        shown.finish() // later results open their own screen
    }

    @Test
    fun phonebookListsEntriesFlatByGroupAndAtoZ() {
        // Two groups, Bob in the first and Ann in the second, so each view mode has entries to
        // show.
        PhonebookG.groupsList.clear()
        PhonebookG.addGroup(GroupItem(1, "North"))
        PhonebookG.addGroup(GroupItem(2, "South"))
        Phonebook.deleteAll()
        Phonebook.addItem(Phonebook.ItemG("Bob", 0, 1, "101", 1, "", "", "", "", 0))
        Phonebook.addItem(Phonebook.ItemG("Ann", 0, 1, "102", 2, "", "", "", "", 0))
        // contact.mode 0, 1 and 2 each build a new home and must show a different adapter type.
        val adapters = (0..2).map { mode ->
            SysSpecial.contact.mode = mode
            val home = home()
            home.tap(R.id.ll_contract)
            val rv = home.findViewById<RecyclerView>(R.id.rvContract)
            assertTrue("mode $mode", rv.adapter!!.itemCount >= 2)
            rv.adapter!!.javaClass.simpleName
        }
        assertEquals(listOf("ContractItem907Adapter", "ContactTreeAdapter", "ContactAlphaAdapter"), adapters)
    }

    @Test
    fun bottomMenuOfASubPageOpensItsFifthEntry() {
        val home = home()
        home.tap(R.id.ll_contract)
        // One second of looper time lets the sub-page finish laying out its bottom menu.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        val five = home.findViewById<View>(R.id.ivFiveSelect)
        // The fifth entry must be visible, have a width and end inside its parent, not past the
        // screen edge.
        assertTrue("on the screen", five.isShown && five.width > 0 && five.right <= (five.parent as View).width)
        five.tap()
        // Tapping it must switch the page to the QR code page.
        assertEquals(home.getString(R.string.qr_code), home.findViewById<TextView>(R.id.tvFaceTitleText).text.toString())
    }

    @Test
    fun newUserWithPinAndCardIsListedAndCanBeDeleted() {
        sys.panel.mode = 0
        // Loads the stored users, so the test starts from what is saved.
        PersonHelper.load()
        val add = Robolectric.buildActivity(PortSetupUserAddLabel::class.java).setup().get()
        add.findViewById<EditText>(R.id.user_user).setText("Tom")
        add.findViewById<EditText>(R.id.user_room).setText("1203")
        add.findViewById<EditText>(R.id.user_pin_code).setText("4455")
        val cards = add.findViewById<RecyclerView>(R.id.user_card_rv)
        // The first card row opens the dialog for entering a card number.
        cards.findViewHolderForAdapterPosition(0)!!.itemView.tap()
        ShadowDialog.getLatestDialog().apply {
            findViewById<EditText>(R.id.etName).setText("12345678")
            findViewById<View>(R.id.btnOK).tap()
        }
        add.tap(R.id.btSetupOk)
        val tom = PersonHelper.getPersons().single { it.name == "Tom" }
        // The room is joined in front of the PIN, so 1203 and 4455 give 12034455.
        assertEquals("12034455", tom.pinCode) // PIN mode 0: the room, then the PIN
        assertTrue(tom.cards.isNotEmpty())

        val all = Robolectric.buildActivity(PortSetupAllUserLabel::class.java).setup().get()
        val rv = all.findViewById<RecyclerView>(R.id.rvUser)
        // Waits up to 5 s, 50 rounds of 100 ms, for the list to fill, running the looper each
        // round.
        for (i in 0 until 50) { if (rv.adapter!!.itemCount > 0) break; Thread.sleep(100); ShadowLooper.idleMainLooper() }
        // Measure and layout are forced so the RecyclerView creates view holders for its rows.
        rv.measure(0, 0); rv.layout(0, 0, 1000, 2000)
        // The row is found by its index in PersonHelper.getPersons(), so the test relies on the
        // list showing users in that order.
        val row = (0 until rv.adapter!!.itemCount).first { PersonHelper.getPersons()[it].name == "Tom" }
        // The delete icon opens a dialog; its first option is picked and confirmed.
        rv.findViewHolderForAdapterPosition(row)!!.itemView.findViewById<View>(R.id.iv_delete).tap()
        ShadowDialog.getLatestDialog().apply {
            val items = findViewById<RecyclerView>(R.id.dialog_rv)
            items.measure(0, 0); items.layout(0, 0, 1000, 1000)
            items.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.rbBtn).tap()
            findViewById<View>(R.id.btnOk).tap()
        }
        ShadowLooper.idleMainLooper()
        // Tom must be gone from the stored users.
        assertTrue(PersonHelper.getPersons().none { it.name == "Tom" })
    }

    @Test
    fun setupTilesOpenTheirScreens() {
        val setup = Robolectric.buildActivity(PortSetupLabel::class.java).setup().get()
        for ((id, screen) in listOf(R.id.setup_btn_device to PortSetupDeviceLabel::class.java, R.id.setup_btn_network to PortSetupNetworkLabel::class.java,
                R.id.setup_btn_access to PortSetupAccessLabel::class.java, R.id.setup_btn_misc to PortSetupMiscLabel::class.java,
                R.id.setup_btn_version to PortAboutActivity::class.java, R.id.setup_btn_face to PortSetupFaceLabel::class.java)) {
            setup.tap(id)
            val intent = setup.lastStarted()!!
            assertEquals(screen.name, intent.component?.className)
            val shown = open(intent)
            assertFalse(screen.simpleName, shown.isFinishing)
            // each field's name: the shown label views (ids ending in Text or _text) have their text
            val labels = shown.window.decorView.tree().filterIsInstance<TextView>().filter { it.isShown && it.id != View.NO_ID && shown.resources.getResourceEntryName(it.id).matches(Regex(".*(Text|_text)")) }
            labels.forEach { assertTrue(shown.resources.getResourceEntryName(it.id), it.text.isNotEmpty()) }
        }
        val users = Robolectric.buildActivity(PortSetupAccessLabel::class.java).setup().get()
        for ((id, screen) in listOf(R.id.access_btn_one to PortSetupUserAddLabel::class.java, R.id.access_btn_two to PortSetupAllUserLabel::class.java,
                R.id.access_btn_three to PwdManagerActivity::class.java, R.id.access_btn_four to PortSetupFaceLabel::class.java)) {
            users.tap(id)
            val intent = users.lastStarted()!!
            assertEquals(screen.name, intent.component?.className)
            // Each tile on the access screen must open its screen, and that screen must stay open.
            assertFalse(screen.simpleName, open(intent).isFinishing)
        }
    }

    @Test
    fun numberTypedOnCallPageCallsTheApartment() {
        // With call_mode 0 and panel mode 0, typing 101 on the call page and pressing OK must
        // start a call.
        sys.call_mode = 0
        sys.panel.mode = 0
        val home = home()
        home.tap(R.id.ll_call, R.id.tvNum1, R.id.tvNum0, R.id.tvNum1, R.id.ivOK)
        assertEquals(TalkActivity::class.java.name, home.lastStarted()?.component?.className)
    }

    @Test
    fun speedDialCardCallsItsContact() {
        val page = File("/ixdavo/cfg/homepage.xml")
        // The home page file is kept and written back in finally, as the test changes its layout.
        val kept = page.takeIf { it.exists() }?.readBytes()
        Phonebook.deleteAll()
        // Eve has number 101, for the speed-dial card.
        Phonebook.addItem(Phonebook.ItemG("Eve", 0, 0, "101", 0, "101", "", "", "", 1))
        try {
            HomePageHelper.load()
            HomePageHelper.mConfig.layout = 6 // the home page's speed-dial layout (set from the web page)
            HomePageHelper.save()
            val home = home()
            val root = home.window.decorView
            // Measured and laid out at 720x1280 so the home page's cards exist with a size.
            root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY))
            root.layout(0, 0, 720, 1280)
            ShadowLooper.idleMainLooper()
            val name = root.find("Eve")!!
            // Walks up from Eve's name to the first ancestor with a click listener, which is the
            // card, and taps it.
            generateSequence(name) { it.parent as? View }.first { it.hasOnClickListeners() }.tap()
            assertEquals(TalkActivity::class.java.name, home.lastStarted()?.component?.className)
        } finally {
            // Writes back the kept page, or deletes it if there was none, then reloads it.
            if (kept != null) page.writeBytes(kept) else page.delete()
            HomePageHelper.load()
            Phonebook.deleteAll()
        }
    }

    @Test
    fun knownFaceOnTheFacePageOpensTheDoor() {
        SysSpecial.face.enable = 1
        // Face id 10 links the user to the face the event will report.
        person("u10").also { it.faceId = 10; PersonHelper.editPerson(it) }
        try {
            val home = home()
            home.tap(R.id.ll_face)
            assertEquals(View.VISIBLE, home.findViewById<View>(R.id.include_face).visibility)
            // The daemon reports a recognised face with id 10.
            event("/ui/v170/face/ident", "<id>10</id><uid>-1</uid><black>0</black><url>/var/f.jpg</url><data>90</data>")
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS) // the page's timer shows the result
            val result = home.lastStarted()!!
            assertEquals(PortUnlockResultActivity::class.java.name, result.component?.className)
            // The result screen must report success.
            assertTrue(result.getBooleanExtra("result", false))
        } finally {
            PersonHelper.deletePerson("u10")
        }
    }

    @Test
    fun qrPageReadsAUsersPinCode() {
        person("u11", pin = "8642", cloud = true) // a QR PIN code is a cloud user's
        try {
            val home = home()
            home.tap(R.id.ll_qr)
            // The QR page must show its prompt text before anything is scanned.
            assertEquals(home.getString(R.string.qr_info), home.findViewById<TextView>(R.id.tvFaceInfo).text.toString())
            // The scanned text carries pincode=8642, matching u11's PIN.
            event("/ui/v170/qrcode", "<data>pincode=8642</data>")
            ShadowLooper.idleMainLooper()
            val result = home.lastStarted()!!
            assertEquals(PortUnlockResultActivity::class.java.name, result.component?.className)
            assertTrue(result.getBooleanExtra("result", false))
        } finally {
            PersonHelper.deletePerson("u11", isLocal = false)
        }
    }

    @Test
    fun courierPinOpensTheDeliveryScreenWhichOpensTheDoor() {
        sys.delivery.enable = 1
        // The unlock-log setting is kept and switched on, so the open is logged; it is put back in
        // finally.
        val logging = sys.special_advanced.unlock_logs
        sys.special_advanced.unlock_logs = 1
        person("u12", pin = "7788", type = 5, cloud = true) // couriers come from the cloud, with their access group
        // Access group g12 lets u12 in daily from 00:00:00 to 23:59:59, so the time of day does
        // not matter.
        AccessGroupHelper.processAccessGroup(listOf(AccessGroup("g12", SyncData.ACTION_UPDATE, AccessGroupItem.REPEAT_DAILY,
            emptyList(), "00:00:00", "23:59:59", listOf("u12"), listOf(0), AccessGroupItem.RULE_TYPE_NORMAL)))
        try {
            val home = home()
            home.tap(R.id.cl_delivery)
            "7788".forEach { home.tap(home.resources.getIdentifier("tvNum$it", "id", home.packageName)) }
            home.tap(R.id.ivOK)
            val courier = home.lastStarted()!!
            assertEquals(DeliveryActivity::class.java.name, courier.component?.className)
            val screen = open(courier)
            val logs = SysUnlockLog.unlockLogsList.size
            screen.tap(R.id.btn_open)
            assertEquals(PortUnlockResultActivity::class.java.name, screen.lastStarted()?.component?.className)
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
            // The open must add exactly one unlock log entry within 2 s.
            assertEquals(logs + 1, SysUnlockLog.unlockLogsList.size)
            // The delivery screen must close after opening the door.
            assertTrue(screen.isFinishing)

            home.tap(R.id.cl_delivery)
            "1111".forEach { home.tap(home.resources.getIdentifier("tvNum$it", "id", home.packageName)) }
            home.tap(R.id.ivOK)
            // An unknown PIN must start the result screen with result false; the default of true
            // means false must be set explicitly.
            assertFalse(home.lastStarted()!!.getBooleanExtra("result", true))
        } finally {
            PersonHelper.deletePerson("u12", isLocal = false)
            AccessGroupHelper.deleteAllAccessGroup()
            sys.delivery.enable = 0
            sys.special_advanced.unlock_logs = logging
        }
    }

    @Test
    fun managerBarCallsTheConcierge() {
        val home = home()
        home.tap(R.id.cl_Manager)
        val call = home.lastStarted()!!
        assertEquals(TalkActivity::class.java.name, call.component?.className)
        // The manager bar must start a call with type 3.
        assertEquals(3, call.getIntExtra(TalkActivity.TYPE_KEY, 0))
    }

    @Test
    fun faceCapturedForANewUserIsSavedWithIt() {
        SysSpecial.face.enable = 1
        sys.panel.mode = 0
        PersonHelper.load()
        val add = Robolectric.buildActivity(PortSetupUserAddLabel::class.java).setup().get()
        add.tap(R.id.user_face)
        val capture = add.lastStarted()!!
        assertEquals(FaceActivity::class.java.name, capture.component?.className)
        val face = Robolectric.buildActivity(FaceActivity::class.java, capture).setup().get()
        // A 64-byte file serves as the captured photo.
        val shot = File.createTempFile("snap", ".jpg").apply { writeBytes(ByteArray(64)) }
        // Id 0 with the photo's path: the face screen takes the picture from the url.
        event("/ui/v170/face/ident", "<id>0</id><uid>-1</uid><black>0</black><url>${shot.path}</url><data>0</data>")
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        // The capture screen must close and return the picture's path under KEY_URL.
        assertTrue(face.isFinishing)
        val back = shadowOf(face).resultIntent
        assertTrue(File(back.getStringExtra(FaceActivity.KEY_URL)!!).exists())
        // Hands the result back to the add screen as if FaceActivity had returned to it.
        shadowOf(add).receiveResult(capture, android.app.Activity.RESULT_OK, back)
        add.findViewById<EditText>(R.id.user_user).setText("Zoe")
        add.findViewById<EditText>(R.id.user_room).setText("1204")
        add.findViewById<EditText>(R.id.user_pin_code).setText("5566")
        add.tap(R.id.btSetupOk)
        val zoe = PersonHelper.getPersons().single { it.name == "Zoe" }
        // The saved face path must start with /facePic/, not point at the temporary file.
        assertTrue(zoe.face, zoe.face.startsWith("/facePic/"))
        PersonHelper.deletePerson(zoe.userId)
        shot.delete()
    }

    @Test
    fun networkScreenSendsTheLanSettingsAndKeepsTheServer() {
        // Server and CMS setting are kept and put back in memory at the end.
        val server = sys.talk.server to sys.talk.cms_enable
        FakeDaemon("/settings", "<params><dhcp>0</dhcp><ip>192.0.2.2</ip><mask>255.255.255.0</mask><gateway>192.0.2.1</gateway><dns>192.0.2.1</dns></params>").use { lan ->
            val net = Robolectric.buildActivity(PortSetupNetworkLabel::class.java).setup().get()
            // Lets the screen's pending work run before the fields are overwritten.
            ShadowLooper.idleMainLooper()
            net.findViewById<EditText>(R.id.setup_network_ip).setText("192.0.2.50")
            net.findViewById<EditText>(R.id.setup_network_server).setText("192.0.2.9")
            net.tap(R.id.btSetupOk)
            val setup = lan.next("/settings/lan/setup", 3000)!!
            // The typed IP must be posted, with the gateway carried over from the daemon's reply.
            assertTrue(setup, setup.contains("<ip>192.0.2.50</ip>") && setup.contains("<gateway>192.0.2.1</gateway>"))
        }
        // Cleared before sys.load(), so the server must come back from the saved file.
        sys.talk.server = ""
        sys.load()
        assertEquals("192.0.2.9", sys.talk.server)
        sys.talk.server = server.first; sys.talk.cms_enable = server.second
    }

    @Test
    fun accessScreenSavesRelayTimesAndTheLiftFloor() {
        val was = Triple(SysAccess.lock.timeouts[0], SysAccess.lock.delays[0], SysAccess.elev.to)
        val screen = Robolectric.buildActivity(PortSetupFaceLabel::class.java).setup().get()
        screen.findViewById<EditText>(R.id.etSetupAccessTimeout).setText("7")
        screen.findViewById<EditText>(R.id.etSetupAccessDelay).setText("2")
        screen.findViewById<EditText>(R.id.etSetupAccessElev).setText("4")
        screen.tap(R.id.btSetupOk)
        // Cleared before loading, so the asserted values must come from storage.
        SysAccess.lock.timeouts[0] = 0; SysAccess.elev.to = 0
        SysAccess.load()
        assertEquals(7, SysAccess.lock.timeouts[0])
        assertEquals(2, SysAccess.lock.delays[0])
        assertEquals(4, SysAccess.elev.to)
        SysAccess.lock.timeouts[0] = was.first; SysAccess.lock.delays[0] = was.second; SysAccess.elev.to = was.third
        // The old values are saved back, as ScreenRule restores only sys.xml.
        SysAccess.save()
    }

    @Test
    fun tamperSwitchShowsTheAlarmWhenItIsOn() {
        val app = RuntimeEnvironment.getApplication()
        // no alarm screen is up (an earlier test may have finished one without destroying it)
        TamperAlarmActivity::class.java.getDeclaredField("sShowing").apply { isAccessible = true }.setBoolean(null, false)
        // With tamper_alarm 0, a tamper event must start nothing.
        sys.other.tamper_alarm = 0
        event("/ui/v170/tamper", "")
        ShadowLooper.idleMainLooper()
        assertEquals(null, shadowOf(app).nextStartedActivity)
        sys.other.tamper_alarm = 1
        event("/ui/v170/tamper", "")
        ShadowLooper.idleMainLooper()
        // With tamper_alarm 1, the same event must start the alarm screen from the application
        // context.
        assertEquals(TamperAlarmActivity::class.java.name, shadowOf(app).nextStartedActivity?.component?.className)
        sys.other.tamper_alarm = 0
    }

    @Test
    fun dailyRebootCountsDownThenReboots() {
        val app = RuntimeEnvironment.getApplication()
        SysSpecial.reboot_set.enable = 1
        // The reboot time is set to the current minute, so checkTimeReboot finds it due now.
        SysSpecial.reboot_set.rebootTrueTime = SimpleDateFormat("HH:mm", Locale.US).format(Date())
        FakeDaemon("/upgrade", "").use { root ->
            SysTalk.checkTimeReboot(app)
            val dialog = ShadowDialog.getLatestDialog()
            assertTrue(dialog.isShowing)
            ShadowLooper.idleMainLooper()
            // The countdown starts at 5.
            assertEquals("5", dialog.findViewById<TextView>(R.id.tv_count_num).text.toString())
            ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS)
            // After 6 s of looper time it has reached 0, and the reboot must then be sent.
            assertEquals("0", dialog.findViewById<TextView>(R.id.tv_count_num).text.toString())
            assertTrue(root.next("/upgrade/root/cmd", 3000)!!.contains("<cmd>reboot</cmd>"))
        }
        SysSpecial.reboot_set.enable = 0
        SysSpecial.reboot_set.rebootTrueTime = ""
    }

    @Test
    fun resetKeyHeldFiveSecondsResetsAndReboots() {
        dmsg.start("/ui") // the app's receiver, as SysTalk starts it (already bound if an earlier test started it)
        // Every file in these three folders is kept, as a reset may rewrite them; all are written
        // back in finally and sys.xml reloaded.
        val kept = listOf("/ixdavo/cfg", "/ixdavo/data", "/sdcard/http/ixdavo/cfg").flatMap { File(it).walk().filter { f -> f.isFile }.toList() }.associateWith { it.readBytes() }
        // onKeyEvent is not public, so it is called by reflection on a service built by
        // Robolectric.
        val key = SysAccessibilityService::class.java.getDeclaredMethod("onKeyEvent", KeyEvent::class.java).apply { isAccessible = true }
        val service = Robolectric.buildService(SysAccessibilityService::class.java).create().get()
        try {
            FakeDaemon("/upgrade", "").use { root ->
                // A short press whose key repeats (a second down) is let go in time: nothing is reset.
                repeat(2) { key.invoke(service, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F1)) }
                key.invoke(service, KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_F1))
                assertNull(root.next("/upgrade/root/cmd", 6000))
                // A down with no up holds the key; the reboot must be sent within 8 s, which
                // covers the five-second hold.
                key.invoke(service, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F1))
                assertTrue(root.next("/upgrade/root/cmd", 8000)!!.contains("<cmd>reboot</cmd>"))
                key.invoke(service, KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_F1))
            }
        } finally {
            kept.forEach { (f, b) -> f.writeBytes(b) }
            sys.load()
        }
    }

    @Test
    fun fiveTapsOnTheUiVersionOpenTheProductionTest() {
        val about = Robolectric.buildActivity(PortAboutActivity::class.java).setup().get()
        // Five taps on the UI version must start the production test screen, which must stay open.
        repeat(5) { about.tap(R.id.tvUI) }
        val test = about.lastStarted()!!
        assertEquals(TestActivity::class.java.name, test.component?.className)
        assertFalse(open(test).isFinishing)
    }
}
