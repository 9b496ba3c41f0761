/*
 * Drives the landscape keypad screens in Robolectric as a user would: each test builds an
 * activity, feeds it key strings through keys(), then checks the intent it started, the views it
 * shows, or the settings it saved. Screens are chained by taking the last started intent with
 * lastStarted() and building its target with open(), so one key sequence can walk from the home
 * screen into setup and down its menus. ScreenRule prepares the /ixdavo folders and puts sys.xml
 * back around each test. landscape() resets the orientation, the admin password and the admin
 * attempt count before each test. Where a test checks a save, it overwrites the in-memory value
 * and reloads from storage first, so only a value written to the file can pass.
 */
package com.ixdavo.screens

import com.ixdavo.model.password.PasswordHelper
import com.ixdavo.panel.HomeActivity
import com.ixdavo.panel.UnlockActivity
import com.ixdavo.setup.SetupActivity
import com.ixdavo.setup.SetupDeviceActivity
import com.ixdavo.setup.SetupNetActivity
import com.ixdavo.setup.ContractsActivity
import com.ixdavo.setup.SetupAccessActivity
import com.ixdavo.setup.SetupFaceActivity
import com.ixdavo.setup.SetupOtherActivity
import com.ixdavo.setup.SetupRelaysActivity
import com.ixdavo.setup.about.AboutActivity
import com.ixdavo.setup.user.SetupUserAddActivity
import com.ixdavo.setup.user.all.SetupAllUsersActivity
import com.ixdavo.panel.FaceLabel
import com.ixdavo.panel.AdminLockActivity
import com.ixdavo.panel.TamperAlarmActivity
import com.ixdavo.misc.SysTalk
import com.ixdavo.model.SysSpecialXml
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import org.junit.Assert.assertFalse
import com.ixdavo.setup.SetupPwdAddActivity
import com.ixdavo.misc.PwdAccess
import com.ixdavo.panel.R
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertTrue
import com.ixdavo.v700.sys
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import com.ixdavo.FakeDaemon
import com.ixdavo.cloud.entity.MqttConf
import com.ixdavo.misc.SysAccess
import com.ixdavo.misc.SysSpecial
import com.ixdavo.model.access.AccessHelper
import com.ixdavo.setup.SetupCardActivity
import com.ixdavo.setup.SetupDeviceWire2Activity
import com.ixdavo.v700.Model
import com.ixdavo.model.person.PersonHelper
import com.ixdavo.setup.ShowPwdActivity

/** Keypad models: the landscape home, the PIN screen and the setup menu behind the admin password. */
@RunWith(RobolectricTestRunner::class)
class KeypadScreensTest {
    /**
     * Around each test: makes the missing /ixdavo/cfg and /ixdavo/data folders, keeps sys.xml's
     * bytes and loads the start-up settings; afterwards it writes sys.xml back and removes only
     * the folders it made.
     */
    @get:Rule val root = ScreenRule()

    @Before
    fun landscape() {
        // Every test here runs with orientation 0; TouchScreensTest sets 1 for its portrait
        // screens.
        sys.lcd.orientation = 0
        sys.admin.passwd = "1234"
        // Clears failed admin attempts, so a lock-out left by
        // wrongCodesOnThePinScreenLockTheAdminPassword cannot block the admin password in a later
        // test.
        PasswordHelper.resetAdminAttempts()
    }

    @Test
    fun hashOpensPinScreenAndAdminPasswordOpensSetupMenu() {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // "#" on the home screen must start the PIN screen; its intent is then used to build that
        // screen, so it gets whatever extras the home screen put in.
        home.keys("#")
        val pinIntent = home.lastStarted()!!
        assertEquals(UnlockActivity::class.java.name, pinIntent.component?.className)
        val pin = Robolectric.buildActivity(UnlockActivity::class.java, pinIntent).setup().get()
        // 1234 matches the admin password set in landscape(), so the PIN screen must open setup
        // rather than treat it as a door code.
        pin.keys("1234#")
        assertEquals(SetupActivity::class.java.name, pin.lastStarted()?.component?.className)
    }

    @Test
    fun setupMenuOpensDeviceAndNetworkScreens() {
        val setup = Robolectric.buildActivity(SetupActivity::class.java).setup().get()
        // "#" opens the selected tile, which is the device tile when the menu first opens.
        setup.keys("#")
        assertEquals(SetupDeviceActivity::class.java.name, setup.lastStarted()?.component?.className)
        // "8" moves the selection one tile on and "#" opens it; one step from device is the
        // network screen.
        setup.keys("8#")
        assertEquals(SetupNetActivity::class.java.name, setup.lastStarted()?.component?.className)
    }

    @Test
    fun publicPinAddedThroughKeysOpensTheDoorFromThePinScreen() {
        val add = Robolectric.buildActivity(SetupPwdAddActivity::class.java).setup().get()
        // The test relies on this sequence ending with 5678 stored; the next line checks
        // PwdAccess.pwdList directly before the PIN is tried on a real PIN screen.
        add.keys("#5678#2#") // relay 1 as preselected
        assertTrue(PwdAccess.pwdList.any { it.pwd == "5678" })

        val pin = Robolectric.buildActivity(UnlockActivity::class.java).setup().get()
        pin.keys("5678#")
        // A PIN that opens the door is shown in tvResult with the welcome text, not by starting
        // another screen.
        val result = pin.findViewById<TextView>(R.id.tvResult)
        assertEquals(View.VISIBLE, result.visibility)
        assertEquals(pin.getString(R.string.welcome_), result.text.toString())
    }

    @Test
    fun everySetupMenuTileOpensItsScreen() {
        val setup = Robolectric.buildActivity(SetupActivity::class.java).setup().get()
        // Presses the keys, checks which screen was started, builds it, and requires that it did
        // not finish during setup. Each label id passed must also have non-empty text.
        fun opens(keys: String, screen: Class<*>, vararg labels: Int) {
            setup.keys(keys)
            val intent = setup.lastStarted()!!
            assertEquals(screen.name, intent.component?.className)
            val shown = open(intent)
            assertFalse(screen.simpleName, shown.isFinishing)
            // each field's label view has its name
            labels.forEach { assertTrue(shown.resources.getResourceEntryName(it), shown.findViewById<TextView>(it).text.isNotEmpty()) }
        }
        opens("#", SetupDeviceActivity::class.java)
        opens("8#", SetupNetActivity::class.java)
        // The users tile shows its submenu inside the same SetupActivity, so the next opens()
        // calls still press keys on setup and start from the submenu's first entry with "#".
        setup.keys("8#") // users
        opens("#", SetupUserAddActivity::class.java)
        opens("8#", SetupAllUsersActivity::class.java)
        // These labels are checked because an empty label view would leave a field unnamed on the
        // small screen.
        opens("8#", SetupAccessActivity::class.java, R.id.setup_add_text, R.id.setup_check_text, R.id.setup_clear_text, R.id.setup_delete_text)
        opens("8#", SetupFaceActivity::class.java)
        opens("8#", SetupRelaysActivity::class.java, R.id.setup_relays_unlock_time_text, R.id.setup_relays_unlock_delay_text)
        // "*" returns to the main menu, and "8#" moves on from users to the "other" tile, whose
        // submenu is again shown in place.
        setup.keys("*8#") // back, then other
        opens("#", SetupOtherActivity::class.java)
        // "*" leaves the other submenu, so the following "8#" steps on the main menu to About.
        setup.keys("*")
        opens("8#", AboutActivity::class.java, R.id.setup_device_cms_text, R.id.setup_device_sip2_text, R.id.setup_about_mac_wire2_text)
    }

    @Test
    fun homeKeysOpenPhonebookAndFaceScreens() {
        // With dial_pad 0 and face enabled, the test expects "B" to open the phonebook and "**"
        // the face screen.
        sys.preference.dial_pad = 0
        com.ixdavo.misc.SysSpecial.face.enable = 1
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.keys("B")
        val book = home.lastStarted()!!
        assertEquals(ContractsActivity::class.java.name, book.component?.className)
        // Each started screen is built and must not finish itself, which catches screens that
        // close at once.
        assertFalse(open(book).isFinishing)
        home.keys("**")
        val face = home.lastStarted()!!
        assertEquals(FaceLabel::class.java.name, face.component?.className)
        assertFalse(open(face).isFinishing)
    }

    @Test
    fun deviceSetupStaysOpenWhileKeysArePressed() {
        val device = Robolectric.buildActivity(SetupDeviceActivity::class.java).setup().get()
        // mKeyTs is private in BaseLabel, so it is reached by reflection to fake a long idle
        // without waiting for it.
        val keyTs = com.ixdavo.panel.BaseLabel::class.java.getDeclaredField("mKeyTs").apply { isAccessible = true }
        val looper = shadowOf(android.os.Looper.getMainLooper())
        // mKeyTs holds System.currentTimeMillis values, which looper idling does not move, so the
        // idle time is set directly.
        keyTs.setLong(device, System.currentTimeMillis() - 29000) // idle for 29 s
        // The key press must refresh the key timestamp; without that, the next check would find 29
        // s plus the wait and close the screen.
        device.keys("C")
        // Lets real time pass, so the refreshed timestamp is measurably older than the moment the
        // pending check runs.
        Thread.sleep(1100)
        // Runs the screen's timed checks 2 s ahead; the screen must still be open because a key
        // was just pressed.
        looper.idleFor(java.time.Duration.ofSeconds(2))
        assertFalse(device.isFinishing)
        // Now 31 s since the last key, while 29 s kept the screen open; the test expects the idle
        // limit between the two.
        keyTs.setLong(device, System.currentTimeMillis() - 31000) // 31 s after the last key
        looper.idleFor(java.time.Duration.ofSeconds(1))
        // The next timed check must close the screen.
        assertTrue(device.isFinishing)
    }

    @Test
    fun deviceSetupSavesTheBuildingTypedByKeys() {
        sys.panel.mode = 0
        // With registration disabled and mode 0, the field list is the one the comment lists. The
        // test relies on two "C" presses reaching building, then "#12#" to edit it and save 12.
        MqttConf.enable = MqttConf.REGISTER_DISABLE // registration, mode, building, ...
        val device = Robolectric.buildActivity(SetupDeviceActivity::class.java).setup().get()
        device.keys("CC#12#")
        // Overwriting the building before sys.load() proves 12 came from the saved file, not from
        // memory.
        sys.talk.building = 1
        sys.load()
        assertEquals(12, sys.talk.building)
    }

    @Test
    fun twoWireDeviceSetupSavesTheBuildingTypedByKeys() {
        sys.panel.mode = 0
        // The 2-wire model makes "#" on the setup menu start SetupDeviceWire2Activity instead of
        // the usual device screen.
        sys.special_advanced.model = Model.MODEL_TYPE_2_WIRE
        val setup = Robolectric.buildActivity(SetupActivity::class.java).setup().get()
        setup.keys("#")
        val device = setup.lastStarted()!!
        assertEquals(SetupDeviceWire2Activity::class.java.name, device.component?.className)
        // One "C" is enough here, as this screen's field list differs from SetupDeviceActivity's.
        open(device).keys("C#12#")
        sys.talk.building = 1
        sys.load()
        // The model is put back before the assert, so a failing assert does not leave the 2-wire
        // model set for later tests.
        sys.special_advanced.model = Model.MODEL_DOOR
        assertEquals(12, sys.talk.building)
    }

    @Test
    fun networkSetupSendsTheTypedAddressToTheDevice() {
        // With isDeviceMqttUpdate 0, the address can be changed from this screen.
        MqttConf.isDeviceMqttUpdate = 0 // not locked by a cloud registration
        val lan = "<params><dhcp>0</dhcp><ip>192.168.1.5</ip><mask>255.255.255.0</mask>" +
                "<gateway>192.168.1.1</gateway><dns>8.8.8.8</dns></params>"
        // FakeDaemon answers requests under /settings with lan and records what the screen posts;
        // next() returns the body posted to a path within the timeout, or null.
        FakeDaemon("/settings", lan).use { daemon ->
            Robolectric.buildActivity(SetupNetActivity::class.java).setup().get().keys("8#192#168#1#9#")
            val sent = daemon.next("/settings/lan/setup", 3000)
            // The gateway must be carried over from the daemon's reply unchanged, even though only
            // the IP was typed.
            assertTrue(sent, sent!!.contains("<ip>192.168.1.9</ip>") && sent.contains("<gateway>192.168.1.1</gateway>"))
        }
    }

    @Test
    fun faceSettingsSaveTheSimilarityAndTheElevatorFloor() {
        // Start values that differ from the expected results: similarity 72 and floor 3.
        SysSpecial.face.similarity = 72
        SysAccess.elev.to = 3
        val face = Robolectric.buildActivity(SetupFaceActivity::class.java).setup().get()
        face.keys("8#8#") // similarity: the next level
        face.keys("88#CC#") // elevator reference floor: two up
        // Zeroing both before reloading proves the asserted values came from storage.
        SysSpecial.face.similarity = 0
        SysAccess.elev.to = 0
        SysSpecial.load()
        SysAccess.load()
        // One step up from 72 is expected to land on 75, so similarity moves in fixed levels
        // rather than by one.
        assertEquals(75, SysSpecial.face.similarity)
        // Floor 3 plus two "C" presses gives 5, so each "C" raises the floor by one.
        assertEquals(5, SysAccess.elev.to)
    }

    @Test
    fun aCardReadOnTheCardScreenGoesBackToTheUser() {
        SysTalk.mContext = RuntimeEnvironment.getApplication() // set by the running service
        val cards = Robolectric.buildActivity(SetupCardActivity::class.java).setup().get()
        cards.keys("#") // card 1 waits for a card
        // Reader 1 reports card 30571234, as the hardware would while the screen waits.
        AccessHelper.processCard(1, "30571234", 0) // the reader
        // Runs the work processCard posted to the main thread, so the card screen has the number
        // before the next keys.
        ShadowLooper.idleMainLooper()
        cards.keys("#CCC#") // keep it, then save
        SysTalk.mContext = null
        // The card number goes back as the card screen's result under KEY_CARDS for the user
        // screen that opened it.
        assertEquals("30571234", shadowOf(cards).resultIntent?.getStringExtra(SetupCardActivity.KEY_CARDS))
    }

    @Test
    fun publicPinDeletedOnTheAccessScreenIsGoneFromTheList() {
        // Adds PIN 4455 first with the same key sequence as the add test, so there is something to
        // delete.
        Robolectric.buildActivity(SetupPwdAddActivity::class.java).setup().get().keys("#4455#2#")
        val setup = Robolectric.buildActivity(SetupActivity::class.java).setup().get()
        setup.keys("88#88#") // users, public PIN codes
        val access = open(setup.lastStarted()!!)
        // "8#" picks the delete entry, then the PIN closed by "#" removes it at once.
        access.keys("8#4455#") // delete a PIN
        assertFalse(PwdAccess.pwdList.any { it.pwd == "4455" })
        access.keys("88#") // check the list
        val list = open(access.lastStarted()!!)
        assertEquals(ShowPwdActivity::class.java.name, list.javaClass.name)
        // The first row shows the first stored PIN, or stays empty when the list is empty after
        // the delete.
        assertEquals(PwdAccess.pwdList.firstOrNull()?.pwd ?: "", list.findViewById<TextView>(R.id.tvPwd1).text.toString())
    }

    @Test
    fun relayTimesScreenSavesTheDelayChosenByKeys() {
        // Starting from 0 makes the result depend only on the keys: "#" edits and each "C" adds
        // one, so "#CC#" saves 2.
        SysAccess.lock.delays[0] = 0
        Robolectric.buildActivity(SetupRelaysActivity::class.java).setup().get().keys("#CC#")
        // Overwritten with 9 before reloading, so 2 must come from the saved file.
        SysAccess.lock.delays[0] = 9
        SysAccess.load()
        assertEquals(2, SysAccess.lock.delays[0])
    }

    @Test
    fun userAddedByKeysIsListedUnderAllUsers() {
        // Panel mode 0 decides which room form the add screen accepts; 1207 is expected to pass
        // under it.
        sys.panel.mode = 0
        val setup = Robolectric.buildActivity(SetupActivity::class.java).setup().get()
        setup.keys("88##") // users, new user
        val add = open(setup.lastStarted()!!)
        // The add screen fills in a name by itself; the test reads it to find the new user later.
        val name = add.findViewById<TextView>(R.id.setup_username_te).text.toString()
        add.keys("#1207#8#") // room, then save on the second page
        assertTrue(PersonHelper.getPersons().any { it.name == name && it.room == "1207" })
        setup.keys("8#") // all users
        val all = open(setup.lastStarted()!!)
        // The all-users screen shows up to nine rows, txt01 to txt09, looked up by resource name.
        val rows = (1..9).map { all.findViewById<TextView>(all.resources.getIdentifier("txt0$it", "id", all.packageName)).text.toString() }
        // With more than nine users, the new one may be on a later page, so the check accepts that
        // case.
        assertTrue(rows.toString(), name in rows || PersonHelper.getPersons().size > 9)
        // "#" on the first row must open SetupActivity again, used as the edit-user menu.
        all.keys("#") // the first user opens the edit-user menu
        assertEquals(SetupActivity::class.java.name, all.lastStarted()?.component?.className)
    }

    @Test
    fun rebootConfirmedOnTheOtherScreenRestartsTheDevice() {
        val setup = Robolectric.buildActivity(SetupActivity::class.java).setup().get()
        // Three "8" steps reach the other tile, its "#" opens the submenu, and the final "#" picks
        // reboot there.
        setup.keys("888##") // other, reboot
        // The daemon is opened after the menu keys, so the only /upgrade post it can record is the
        // one the confirmation makes.
        FakeDaemon("/upgrade", "").use { root ->
            open(setup.lastStarted()!!).keys("#")
            // The reboot request must reach /upgrade within 3 s.
            assertTrue(root.next("/upgrade", 3000)!!.contains("reboot"))
        }
    }

    @Test
    fun wrongCodesOnThePinScreenLockTheAdminPassword() {
        // adminCount 3 sets the limit to three wrong codes; each try uses a fresh PIN screen, so
        // the count lives outside the activity.
        SysTalk.mContext = RuntimeEnvironment.getApplication() // set by the running service
        SysSpecialXml.adminCount = 3
        repeat(3) { Robolectric.buildActivity(UnlockActivity::class.java).setup().get().keys("9090#") }
        val pin = Robolectric.buildActivity(UnlockActivity::class.java).setup().get()
        // The right password after the limit is reached must still be refused.
        pin.keys("1234#")
        // Context and attempts are cleared before the assert, so a failure does not leave later
        // tests locked out.
        SysTalk.mContext = null
        PasswordHelper.resetAdminAttempts()
        // started() drains every start; the last one must be the admin lock screen, not setup.
        assertEquals(AdminLockActivity::class.java.name, pin.started().lastOrNull())
    }

    @Test
    fun tamperAlarmScreenClosesByItself() {
        val alarm = Robolectric.buildActivity(TamperAlarmActivity::class.java).setup().get()
        assertFalse(alarm.isFinishing)
        // A real sleep, not looper time: the test expects the alarm screen to close once about 4.5
        // s of wall-clock time have passed and its pending work runs.
        Thread.sleep(4500)
        ShadowLooper.idleMainLooper()
        assertTrue(alarm.isFinishing)
    }
}
