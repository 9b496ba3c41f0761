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

/** MCU small-LCD models: the main screen's setup password and the setup menus' settings. */
@RunWith(RobolectricTestRunner::class)
class McuScreensTest {
    @get:Rule val root = ScreenRule()

    @Test
    fun setupPasswordOnMainOpensSetupMenu() {
        sys.admin.passwd = "1234"
        val main = Robolectric.buildActivity(McuMain::class.java).setup().get()
        main.keys("##1234#")
        assertEquals(McuSetup::class.java.name, main.lastStarted()?.component?.className)
        val setup = Robolectric.buildActivity(McuSetup::class.java).setup().get()
        setup.keys("#")
        assertEquals(McuSetupApp::class.java.name, setup.lastStarted()?.component?.className)
    }

    @Test
    fun appModeAndSysDeviceMenusSaveTheirSettings() {
        sys.panel.mode = 0
        Robolectric.buildActivity(McuSetupAppMode::class.java).setup().get().keys("1#")
        sys.panel.index = 1
        Robolectric.buildActivity(McuSetupSysDevice::class.java).setup().get().keys("23#")
        sys.panel.mode = 0
        sys.panel.index = 1
        sys.load()
        assertEquals(1, sys.panel.mode)
        assertEquals(23, sys.panel.index)
    }

    @Test
    fun everySetupMenuEntryOpensItsScreen() {
        for ((menu, count) in listOf(McuSetup::class.java to 4, McuSetupApp::class.java to 8, McuSetupSys::class.java to 8)) {
            val m = Robolectric.buildActivity(menu).setup().get()
            val opened = (0 until count).map { i ->
                m.keys(if (i == 0) "#" else "8#")
                val intent = m.lastStarted()!!
                assertFalse(intent.component!!.className, open(intent).isFinishing)
                intent.component!!.className
            }
            assertEquals(menu.simpleName, count, opened.toSet().size)
        }
    }
}
