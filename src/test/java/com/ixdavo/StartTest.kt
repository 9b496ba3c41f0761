package com.ixdavo

import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.ixdavo.panel.HomeActivity
import com.ixdavo.panel.call.Call2Activity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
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

    @After
    fun tearDown() {
        made.forEach { it.deleteRecursively() }
    }

    @Test
    fun launcherShowsKeypadHomeAndDigitOpensDialing() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is MyApplication)
        val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val launcher = app.packageManager.queryIntentActivities(main, 0).single().activityInfo.name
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
    }
}
