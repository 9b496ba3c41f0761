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

/** Keypad models: the landscape home, the PIN screen and the setup menu behind the admin password. */
@RunWith(RobolectricTestRunner::class)
class KeypadScreensTest {
    @get:Rule val root = ScreenRule()

    @Before
    fun landscape() {
        sys.lcd.orientation = 0
        sys.admin.passwd = "1234"
        PasswordHelper.resetAdminAttempts()
    }

    @Test
    fun hashOpensPinScreenAndAdminPasswordOpensSetupMenu() {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.keys("#")
        val pinIntent = home.lastStarted()!!
        assertEquals(UnlockActivity::class.java.name, pinIntent.component?.className)
        val pin = Robolectric.buildActivity(UnlockActivity::class.java, pinIntent).setup().get()
        pin.keys("1234#")
        assertEquals(SetupActivity::class.java.name, pin.lastStarted()?.component?.className)
    }

    @Test
    fun setupMenuOpensDeviceAndNetworkScreens() {
        val setup = Robolectric.buildActivity(SetupActivity::class.java).setup().get()
        setup.keys("#")
        assertEquals(SetupDeviceActivity::class.java.name, setup.lastStarted()?.component?.className)
        setup.keys("8#")
        assertEquals(SetupNetActivity::class.java.name, setup.lastStarted()?.component?.className)
    }

    @Test
    fun publicPinAddedThroughKeysOpensTheDoorFromThePinScreen() {
        val add = Robolectric.buildActivity(SetupPwdAddActivity::class.java).setup().get()
        add.keys("#5678#8#22#")
        assertTrue(PwdAccess.pwdList.any { it.pwd == "5678" })

        val pin = Robolectric.buildActivity(UnlockActivity::class.java).setup().get()
        pin.keys("5678#")
        val result = pin.findViewById<TextView>(R.id.tvResult)
        assertEquals(View.VISIBLE, result.visibility)
        assertEquals(pin.getString(R.string.welcome_), result.text.toString())
    }

    @Test
    fun everySetupMenuTileOpensItsScreen() {
        val setup = Robolectric.buildActivity(SetupActivity::class.java).setup().get()
        fun opens(keys: String, screen: Class<*>) {
            setup.keys(keys)
            val intent = setup.lastStarted()!!
            assertEquals(screen.name, intent.component?.className)
            assertFalse(screen.simpleName, open(intent).isFinishing)
        }
        opens("#", SetupDeviceActivity::class.java)
        opens("8#", SetupNetActivity::class.java)
        setup.keys("8#") // users
        opens("#", SetupUserAddActivity::class.java)
        opens("8#", SetupAllUsersActivity::class.java)
        opens("8#", SetupAccessActivity::class.java)
        opens("8#", SetupFaceActivity::class.java)
        opens("8#", SetupRelaysActivity::class.java)
        setup.keys("*8#") // back, then other
        opens("#", SetupOtherActivity::class.java)
        setup.keys("*")
        opens("8#", AboutActivity::class.java)
    }

    @Test
    fun homeKeysOpenPhonebookAndFaceScreens() {
        sys.preference.dial_pad = 0
        com.ixdavo.misc.SysSpecial.face.enable = 1
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.keys("B")
        val book = home.lastStarted()!!
        assertEquals(ContractsActivity::class.java.name, book.component?.className)
        assertFalse(open(book).isFinishing)
        home.keys("**")
        val face = home.lastStarted()!!
        assertEquals(FaceLabel::class.java.name, face.component?.className)
        assertFalse(open(face).isFinishing)
    }

    @Test
    fun deviceSetupSavesTheBuildingTypedByKeys() {
        sys.panel.mode = 0
        val device = Robolectric.buildActivity(SetupDeviceActivity::class.java).setup().get()
        device.keys("C#12#")
        sys.talk.building = 1
        sys.load()
        assertEquals(12, sys.talk.building)
    }

    @Test
    fun lockedAdminPasswordShowsTheLockNotice() {
        SysTalk.mContext = RuntimeEnvironment.getApplication() // set by the running service
        SysSpecialXml.adminCount = 3
        repeat(3) { PasswordHelper.addAdminAttempts() } // failed logins on the touch page or the web
        val pin = Robolectric.buildActivity(UnlockActivity::class.java).setup().get()
        pin.keys("1234#")
        SysTalk.mContext = null
        assertEquals(AdminLockActivity::class.java.name, pin.started().lastOrNull())
    }

    @Test
    fun tamperAlarmScreenClosesByItself() {
        val alarm = Robolectric.buildActivity(TamperAlarmActivity::class.java).setup().get()
        assertFalse(alarm.isFinishing)
        Thread.sleep(4500)
        ShadowLooper.idleMainLooper()
        assertTrue(alarm.isFinishing)
    }
}
