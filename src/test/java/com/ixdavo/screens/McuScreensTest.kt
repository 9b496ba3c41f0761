/*
 * Drives the small-LCD MCU screens with keypad strings through keys(), checking which screen each
 * sequence starts, what reaches a FakeDaemon, or what a setting screen saved. Setting tests type a
 * value, overwrite the in-memory copy, then reload with sys.load(), SysAccess.load() or
 * SysCard.load(), so only a value written to storage passes. Menus are walked as on the keypad:
 * "#" opens an entry and "8#" opens the next one. ScreenRule restores sys.xml and the /ixdavo
 * folders; tests that change the panel mode or SysTalk.mContext put them back themselves.
 */
package com.ixdavo.screens

import com.ixdavo.mcu.McuMain
import com.ixdavo.mcu.McuSetup
import com.ixdavo.mcu.sys.McuSetupSys
import org.junit.Assert.assertFalse
import com.ixdavo.mcu.app.McuSetupApp
import com.ixdavo.mcu.app.McuSetupAppMode
import com.ixdavo.mcu.sys.McuSetupSysDevice
import com.ixdavo.v700.sys
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import android.content.Intent
import com.ixdavo.FakeDaemon
import com.ixdavo.misc.SysAccess
import com.ixdavo.misc.SysCard
import com.ixdavo.misc.SysTalk
import com.ixdavo.model.access.AccessHelper
import com.ixdavo.mcu.McuSetupVersion
import com.ixdavo.mcu.McuText
import com.ixdavo.panel.talk.TalkActivity
import com.ixdavo.v700.utils
import com.ixdavo.mcu.app.McuSetupAppAdmin
import com.ixdavo.mcu.app.McuSetupAppCard
import com.ixdavo.mcu.app.McuSetupAppDelay
import com.ixdavo.mcu.app.McuSetupAppElev
import com.ixdavo.mcu.app.McuSetupAppPasswd
import com.ixdavo.mcu.app.McuSetupAppTimeout
import com.ixdavo.mcu.sys.McuSetupSysAddr
import com.ixdavo.mcu.sys.McuSetupSysIP
import com.ixdavo.mcu.sys.McuSetupSysReset
import com.ixdavo.mcu.sys.McuSetupSysServer
import org.junit.Assert.assertTrue
import org.junit.Assert.assertNotNull
import java.time.Duration

/** MCU small-LCD models: the main screen's setup password and the setup menus' settings. */
@RunWith(RobolectricTestRunner::class)
class McuScreensTest {
    /**
     * Keeps sys.xml and the /ixdavo folders as they were around each test.
     */
    @get:Rule val root = ScreenRule()

    @Test
    fun setupPasswordOnMainOpensSetupMenu() {
        sys.admin.passwd = "1234"
        val app = RuntimeEnvironment.getApplication()
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // Asks the package manager for the launcher activities of this package; McuMain must be
        // one of them.
        val homes = app.packageManager.queryIntentActivities(launcher, 0).map { it.activityInfo.name }
        assertTrue(homes.toString(), McuMain::class.java.name in homes) // the MCU models' launcher entry
        // McuMain is built with that launcher intent, as the system would start it.
        val main = Robolectric.buildActivity(McuMain::class.java, launcher.setClassName(app, McuMain::class.java.name)).setup().get()
        // "##" followed by the admin password and "#" on the main screen must open McuSetup.
        main.keys("##1234#")
        assertEquals(McuSetup::class.java.name, main.lastStarted()?.component?.className)
        val setup = Robolectric.buildActivity(McuSetup::class.java).setup().get()
        // "#" on McuSetup opens its first entry, the app settings menu.
        setup.keys("#")
        assertEquals(McuSetupApp::class.java.name, setup.lastStarted()?.component?.className)
    }

    @Test
    fun roomDialedOnMainIsCalled() {
        sys.panel.mode = 0
        val main = Robolectric.buildActivity(McuMain::class.java).setup().get()
        main.keys("12#")
        val talk = main.lastStarted()!!
        assertEquals(TalkActivity::class.java.name, talk.component?.className)
        // The room extra must equal what utils.getBuildingUnitRoom builds from 12 in panel mode 0,
        // not the bare typed number.
        assertEquals(utils.getBuildingUnitRoom(12), talk.getStringExtra(TalkActivity.ROOM_NO_KEY))
    }

    @Test
    fun lockPasswordOnMainOpensRelayOne() {
        // Relay 1's lock password is at index 0; "#0000#" on the main screen must post an unlock
        // for index 0.
        SysAccess.lock.passwd[0] = "0000"
        FakeDaemon("/control", "").use { relay ->
            Robolectric.buildActivity(McuMain::class.java).setup().get().keys("#0000#")
            assertTrue(relay.next("/control/relay/unlock", 3000)!!.contains("<index>0</index>"))
        }
    }

    @Test
    fun appMenusSaveTheirSettings() {
        sys.panel.mode = 0
        // Each menu takes one number closed by "#" and saves it when the key is pressed.
        Robolectric.buildActivity(McuSetupAppMode::class.java).setup().get().keys("1#")
        Robolectric.buildActivity(McuSetupAppAdmin::class.java).setup().get().keys("4321#")
        Robolectric.buildActivity(McuSetupAppTimeout::class.java).setup().get().keys("7#")
        Robolectric.buildActivity(McuSetupAppDelay::class.java).setup().get().keys("2#")
        Robolectric.buildActivity(McuSetupAppPasswd::class.java).setup().get().keys("2468#")
        Robolectric.buildActivity(McuSetupAppElev::class.java).setup().get().keys("5#")
        // Mode and admin password are wiped and SysAccess reset before loading, so every asserted
        // value must come back from storage.
        sys.panel.mode = 0
        sys.admin.passwd = ""
        sys.load()
        SysAccess.reset()
        SysAccess.load()
        assertEquals(1, sys.panel.mode)
        assertEquals("4321", sys.admin.passwd)
        // Timeout 7, delay 2 and floor 5 come from the timeout, delay and elevator menus above.
        assertEquals(listOf(7, 2, 5), listOf(SysAccess.lock.timeout, SysAccess.lock.delay, SysAccess.elev.to))
        // The lock password is checked through verify(), as an unlock would check it.
        assertTrue(SysAccess.lock.verify("2468"))
        // Mode 1 was saved, so the in-memory mode is set back to 0 for the tests after this one.
        sys.panel.mode = 0
    }

    @Test
    fun aCardReadOnTheCardMenuIsEnrolledForTheRoom() {
        // Building 1 and unit 1 complete the address of room 1203 typed on the card menu.
        SysTalk.mContext = RuntimeEnvironment.getApplication() // set by the running service
        sys.talk.building = 1
        sys.talk.unit = 1
        val card = Robolectric.buildActivity(McuSetupAppCard::class.java).setup().get()
        card.keys("1203#") // room 1203, then wait for a card
        AccessHelper.processCard(1, "40961234", 0) // the reader
        // The screen polls each second; 2 s of looper time cover at least one poll after the card
        // is read.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)) // the screen polls each second
        SysTalk.mContext = null
        // Reset and load read the card list back from storage.
        SysCard.reset()
        SysCard.load()
        // The card must belong to SysCard.getRoomId(1, 1, 12, 3): the test expects room 1203 to be
        // split into 12 and 3.
        assertEquals(SysCard.getRoomId(1, 1, 12, 3), SysCard.verify("40961234")?.roomId)
    }

    @Test
    fun sysMenusSaveTheirSettings() {
        sys.panel.index = 1
        Robolectric.buildActivity(McuSetupSysDevice::class.java).setup().get().keys("23#")
        // The first number saves the unit and the second the building, as the order of the assert
        // shows.
        Robolectric.buildActivity(McuSetupSysAddr::class.java).setup().get().keys("3#12#")
        sys.talk.server = "10.0.0.1"
        Robolectric.buildActivity(McuSetupSysServer::class.java).setup().get().keys("7##")
        sys.panel.index = 1
        sys.talk.server = ""
        sys.load()
        assertEquals(23, sys.panel.index)
        assertEquals(listOf(12, 3), listOf(sys.talk.building, sys.talk.unit))
        assertEquals("10.0.0.7", sys.talk.server)
        // The daemon reports DHCP on with IP 192.168.1.5.
        val lan = "<params><dhcp>1</dhcp><ip>192.168.1.5</ip><mask>255.255.255.0</mask><gateway>192.168.1.1</gateway><dns>8.8.8.8</dns></params>"
        FakeDaemon("/settings", lan).use { daemon ->
            Robolectric.buildActivity(McuSetupSysIP::class.java).setup().get().keys("9##")
            val sent = daemon.next("/settings/lan/setup", 3000)
            assertTrue(sent, sent!!.contains("<ip>192.168.1.9</ip>") && sent.contains("<dhcp>0</dhcp>"))
        }
        FakeDaemon("/upgrade", "").use { root ->
            Robolectric.buildActivity(McuSetupSysReset::class.java).setup().get().keys("1#")
            // "1#" confirms the reset; any post to /upgrade within 3 s counts as the restart.
            assertNotNull(root.next("/upgrade", 3000)) // the restart
        }
    }

    @Test
    fun versionScreenShowsTheFirmwareTheDeviceReports() {
        FakeDaemon("/talk", "<params><version>3.2.1</version></params>").use {
            val version = Robolectric.buildActivity(McuSetupVersion::class.java).setup().get()
            // mFw is private, so it is read by reflection; its text must be "FW:" followed by the
            // version from the /talk reply.
            val fw = McuSetupVersion::class.java.getDeclaredField("mFw").apply { isAccessible = true }
            assertEquals("FW:3.2.1", (fw.get(version) as McuText).text)
        }
    }

    @Test
    fun everySetupMenuEntryOpensItsScreen() {
        // Number of entries each menu is expected to have.
        for ((menu, count) in listOf(McuSetup::class.java to 4, McuSetupApp::class.java to 8, McuSetupSys::class.java to 8)) {
            val m = Robolectric.buildActivity(menu).setup().get()
            val opened = (0 until count).map { i ->
                m.keys(if (i == 0) "#" else "8#")
                val intent = m.lastStarted()!!
                assertFalse(intent.component!!.className, open(intent).isFinishing)
                intent.component!!.className
            }
            // All class names must differ, so no two entries open the same screen.
            assertEquals(menu.simpleName, count, opened.toSet().size)
        }
    }
}
