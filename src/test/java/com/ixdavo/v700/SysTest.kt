/*
 * Tests sys against a real settings file at sys.url under /ixdavo/cfg. setUp creates the directory
 * if needed and keeps the file's old bytes, and tearDown puts them back or deletes the file. The
 * first test saves settings, clears them and loads them again, and also checks that an entry sys
 * does not hold survives the save. The second checks the ids that sys.id builds from the panel and
 * talk address.
 */
package com.ixdavo.v700

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class) // MyApplication is not in the build yet
@ConscryptMode(ConscryptMode.Mode.OFF) // conscrypt-android's classes in target/classes hide the JVM build of conscrypt
class SysTest {
    private val cfg = File("/ixdavo/cfg")
    private val file = File(sys.url)
    private var madeDirs = false
    private var before: ByteArray? = null

    @Before
    fun setUp() {
        // Teardown removes the directories only when this test created them.
        madeDirs = !cfg.exists()
        cfg.mkdirs()
        // The old bytes are kept so that the test's writes can be undone.
        before = if (file.exists()) file.readBytes() else null
    }

    @After
    fun tearDown() {
        // With no file before the test, the file is deleted.
        before?.let { file.writeBytes(it) } ?: file.delete()
        if (madeDirs) {
            cfg.delete()
            File("/ixdavo").delete()
        }
    }

    @Test
    fun savedSettingsSurviveReload() {
        // video_active is written first to show that save keeps entries sys does not model.
        file.writeText("<sys><talk><video_active>1</video_active></talk></sys>")
        sys.panel.mode = 2
        sys.talk.building = 12
        sys.sip.realm = "sip.example.org"
        sys.sip.bitrate = 2
        sys.inputRelay[1] = 2
        sys.save(false)

        sys.reset()
        // These values differ from the saved ones, so the asserts pass only if load overwrites
        // them.
        sys.sip.realm = ""
        sys.sip.bitrate = 4
        sys.load()

        assertEquals(2, sys.panel.mode)
        assertEquals(12, sys.talk.building)
        assertEquals("sip.example.org", sys.sip.realm)
        assertEquals(2, sys.sip.bitrate)
        assertEquals(2, sys.inputRelay[1])
        // entries that sys does not hold stay in the file
        val x = dxml()
        x.load(sys.url)
        assertEquals(1, x.getInt("/sys/talk/video_active", 0))
        // reset keeps these values out of the other tests.
        sys.reset()
    }

    @Test
    fun idPacksAddressAsTheCloudSplitsIt() {
        sys.panel.mode = 2
        sys.panel.index = 1
        sys.talk.building = 12
        sys.talk.unit = 3
        sys.talk.floor = 5
        sys.talk.family = 12
        // The same address gives an 11-digit id in mode 2 and an 8-digit one in mode 0 with index
        // 5, so the mode decides which fields go into the id.
        assertEquals("10012030512", sys.id())
        sys.panel.mode = 0
        sys.panel.index = 5
        assertEquals("12030005", sys.id())
        sys.reset()
    }
}
