package com.ixdavo

import android.content.ComponentCallbacks2
import android.content.Intent
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.ixdavo.cloud.entity.MqttConf
import com.ixdavo.misc.SysAccess
import com.ixdavo.misc.SysTalk
import com.ixdavo.misc.forward.ForwardHelper
import com.ixdavo.panel.HomeActivity
import com.ixdavo.panel.call.Call2Activity
import com.ixdavo.port.PortHomeActivity
import com.ixdavo.v700.ConfigLoader
import com.ixdavo.v700.sys
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.io.File

/** The start: the manifest's Application and launcher activity; a digit on the keypad home opens dialing. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val made = ArrayDeque<File>()

    @Before
    fun setUp() {
        for (dir in listOf("/ixdavo/cfg", "/ixdavo/data")) {
            var f: File? = File(dir)
            val missing = ArrayList<File>()
            while (f != null && !f.exists()) { missing.add(f); f = f.parentFile }
            File(dir).mkdirs()
            missing.forEach { made.addFirst(it) }
        }
    }

    private val sysXml = File(sys.url)
    private val sysKept = if (sysXml.exists()) sysXml.readBytes() else null

    @After
    fun tearDown() {
        if (sysKept != null) sysXml.writeBytes(sysKept) else sysXml.delete()
        made.forEach { it.deleteRecursively() }
    }

    @Test
    fun portraitSettingHandsOverToTouchHome() {
        // A touch drag on the keypad home sets the orientation to portrait and saves it; the next start of the
        // launcher activity hands over to the touch model's home.
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val drag = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10f, 10f, 0).apply { source = InputDevice.SOURCE_TOUCHSCREEN }
        home.dispatchTouchEvent(drag)
        assertEquals(PortHomeActivity::class.java.name, shadowOf(home).nextStartedActivity.component?.className)
        assertEquals(1, sys.loadLcd(true))
        PortHomeActivity.mOk = false // a restart is a new process

        val again = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val next = shadowOf(again).nextStartedActivity
        assertTrue(again.isFinishing)
        assertEquals(PortHomeActivity::class.java.name, next.component?.className)
        val port = Robolectric.buildActivity(PortHomeActivity::class.java, next).setup().get()
        assertFalse(port.isFinishing)
    }

    @Test
    fun sysTalkStartedFirstMigratesAnOverseasUpdate() {
        // An overseas update's gate and legacy settings on a migrating model; at boot SysTalk starts before any home.
        sysXml.writeText("<sys/>")
        mapOf("/ixdavo/data/migrate_oversea_ui_ver" to "3.0.33",
            "/ixdavo/cfg/sys_access.xml" to "<access><lock><dtmf_0>12</dtmf_0><dtmf_1>34</dtmf_1></lock></access>",
            "/ixdavo/cfg/forward.xml" to "<sys><max>2</max><d0><room>901</room><number>5551</number><sip_account>1" +
                "</sip_account></d0><d1><room>902</room><number>5552</number><sip_account>2</sip_account></d1></sys>",
            MqttConf.FILE_NAME to "<conf><enable>0</enable></conf>", // a device on its own: no cloud
        ).forEach { (path, text) -> File(path).apply { writeText(text); made.addFirst(this) } }
        ReflectionHelpers.setStaticField(ConfigLoader::class.java, "initialized", false) // a new process

        Robolectric.buildService(SysTalk::class.java).create()
        assertEquals(listOf("12", "34"), SysAccess.lock.dtmfs.take(2))
        assertEquals(listOf(1, 2), ForwardHelper.forwardList.takeLast(2).map { it.sipAccount })
    }

    @Test
    fun launcherShowsKeypadHomeAndDigitOpensDialing() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is MyApplication)
        val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val launcher = app.packageManager.queryIntentActivities(main, 0).first().activityInfo.name // the MCU models' launcher entry comes after it
        val activity = Robolectric.buildActivity(Class.forName(launcher) as Class<HomeActivity>).setup().get()

        val texts = ArrayList<String>()
        fun collect(v: View) {
            if (v is TextView) texts.add(v.text.toString())
            if (v is ViewGroup) for (i in 0 until v.childCount) collect(v.getChildAt(i))
        }
        collect(activity.window.decorView)
        println(texts)

        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_5))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_5))
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(Call2Activity::class.java.name, next.component?.className)
        assertEquals("5", next.getStringExtra(Call2Activity.NUM_KEY))
        // Memory is trimmed while the system lists no running task of the app: the app goes on.
        (app as MyApplication).onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN)
    }
}
