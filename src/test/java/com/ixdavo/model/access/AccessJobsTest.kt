/*
 * Runs each access credential (card, face, PIN, QR, NFC, BLE, a free-access group) through
 * AccessEvent.process or AccessHelper and checks what follows: the unlock log entry as the web API
 * returns it, the "result" extra of the started activity, and the relay and lift commands that
 * reach a local UDP socket. setUp records the existing files, starts a receiver thread that turns
 * each datagram into "url body" and answers 200, then calls AccessEvent.setup. tearDown closes the
 * socket, waits for background saves, deletes all persons and removes every file the test made.
 * Card and NFC tests sleep past a shared throttle before each read.
 */
package com.ixdavo.model.access

import android.app.Application
import android.os.Looper
import com.alibaba.fastjson.JSONArray
import com.ixdavo.api.ApiDevent
import com.ixdavo.cloud.entity.MqttConf
import com.ixdavo.cloud.network.entity.response.AccessGroup
import com.ixdavo.cloud.network.entity.response.SyncData
import com.ixdavo.cloud.password.TempQRCodeItem
import com.ixdavo.cloud.password.TempQRCodeManager
import com.ixdavo.cloud.utils.http.SignUtil
import com.ixdavo.misc.CardData
import com.ixdavo.misc.SysAccess
import com.ixdavo.misc.SysCard
import com.ixdavo.misc.SysRFIC
import com.ixdavo.misc.SysTalk
import com.ixdavo.misc.SysUnlockLog
import com.ixdavo.model.ApiServiceImpl
import com.ixdavo.model.accessGroup.AccessGroupHelper
import com.ixdavo.model.accessGroup.AccessGroupItem
import com.ixdavo.model.person.PersonHelper
import com.ixdavo.model.person.PersonItem
import com.ixdavo.model.person.RelayResult
import com.ixdavo.panel.FaceLabel
import com.ixdavo.v700.Constants
import com.ixdavo.v700.DateUtils
import com.ixdavo.v700.dmsg
import com.ixdavo.v700.sys
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.util.Calendar
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/** J59-J65: each credential reaches the relays (a command to the device's relay daemon), the log and the result screen. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AccessJobsTest {
    private val roots = listOf(File("/ixdavo"), File("/sdcard/http"))
    /**
     * Every file that existed at setUp, so that tearDown deletes only the files the test created.
     */
    private lateinit var before: Set<File>
    /**
     * Bound when the test instance is built, on the port dmsg gives for the relay unlock url; the
     * lift commands read by command() arrive on it too.
     */
    private val device = DatagramSocket(dmsg.portFor("/control/relay/unlock"))
    /**
     * Each received message is queued as "url body" for command() to search.
     */
    private val got = LinkedBlockingQueue<String>()
    private lateinit var app: Application

    @Before
    fun setUp() {
        before = roots.flatMap { it.walk().toList() }.toSet()
        listOf("/ixdavo/cfg", "/ixdavo/data/local", "/ixdavo/data/cloud").forEach { File(it).mkdirs() }
        app = RuntimeEnvironment.getApplication()
        SysTalk.mContext = app
        Constants.isTouch = false
        // Set before any event, since logged() waits for a log entry from each attempt.
        sys.special_advanced.unlock_logs = 1
        // The loop runs until the socket is closed; receive then throws, the empty catch swallows
        // it, and the while condition ends the thread.
        Thread {
            val buf = ByteArray(65536)
            while (!device.isClosed) try {
                val p = DatagramPacket(buf, buf.size)
                device.receive(p)
                // The regex turns the "POST <url> MSG/1.0" line and the blank line after it into
                // "<url> ", so a relay command is queued as "/control/relay/unlock <params>...".
                got.add(String(p.data, 0, p.length).replace(Regex("^POST (\\S+) MSG/1.0\r\n\r\n"), "$1 "))
                // Every datagram is answered with a 200 to its sender, so the sending side always
                // gets a reply.
                val ok = "MSG/1.0 200 OK\r\n\r\n".toByteArray()
                device.send(DatagramPacket(ok, ok.size, p.socketAddress))
            } catch (e: Exception) {
            }
        }.start()
        // Handlers are registered only after the receiver thread is running.
        AccessEvent.setup()
    }

    @After
    fun tearDown() {
        // Closing first makes the receiver thread leave its loop.
        device.close()
        Thread.sleep(300) // the stores save on their own threads
        PersonHelper.deleteAllPerson(true)
        PersonHelper.deleteAllPerson(false)
        // Descending order puts a child path before its parent directory, since "/a/b" sorts after
        // "/a", so directories are already empty when they are deleted.
        roots.flatMap { it.walk().toList() }.filter { it !in before }.sortedDescending().forEach { it.delete() }
    }

    /**
     * Wraps body in params and asserts that a handler took the url and that each answer it gives
     * has code 200.
     */
    private fun event(url: String, body: String) =
        assertTrue(AccessEvent.process(url, "<params>$body</params>") { assertEquals(200, it.code) })

    /** The next message the relay/lift daemon gets with this url, within 3 s. */
    private fun command(url: String): String {
        // Messages for other urls are discarded, so a test must ask for commands in the order they
        // arrive; asking for the lift command first would drop a relay command that came before
        // it. Each poll waits up to 3 s.
        while (true) {
            val m = got.poll(3, TimeUnit.SECONDS) ?: throw AssertionError("no $url reached the device")
            if (m.startsWith("$url ")) return m
        }
    }

    /** The result screen the program opened (keypad model), true = unlocked. */
    private fun resultScreen(): Boolean {
        // Runs the tasks queued on the main looper so that an activity started by a posted task is
        // recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        val intent = shadowOf(app).nextStartedActivity ?: throw AssertionError("no result screen")
        // A missing extra counts as false.
        return intent.getBooleanExtra("result", false)
    }

    /** Runs block and returns the unlock log entry it wrote, as the web API's /logs/unlock returns it. */
    private fun logged(type: Int, block: () -> Unit): com.alibaba.fastjson.JSONObject {
        // The head is compared by identity, so a new entry is noticed even if it equals the old
        // one.
        val head = SysUnlockLog.unlockLogsList.firstOrNull()
        block()
        // Polls 30 times at 100 ms, about 3 s, for a new head, then reads index 0 of the API's
        // list, which must be the entry just written.
        repeat(30) {
            if (SysUnlockLog.unlockLogsList.firstOrNull() !== head) {
                val log = (ApiServiceImpl.getUnlockLogs(ApiDevent.METHOD_GET, "") as JSONArray).getJSONObject(0)
                assertEquals(type, log.getIntValue("unlock_type"))
                return log
            }
            Thread.sleep(100)
        }
        throw AssertionError("no unlock log of type $type")
    }

    /**
     * Every person lives in building 1, unit 2, room 301 with relays "0"; cloud persons go to the
     * non-local store through isLocal = !cloud. Room 301 is the one whose lift commands the tests
     * expect with floor 3.
     */
    private fun person(id: String, cards: String = "", pin: String = "", cloud: Boolean = false) = PersonItem(
        userId = id, building = "1", unit = "2", room = "301", name = "N$id", type = 1, status = 1,
        relays = "0", cards = cards, pinCode = pin, isCloud = cloud
    ).also { PersonHelper.addPerson(it, isLocal = !cloud) }

    private fun throttled() = Thread.sleep(1600) // card and NFC reads share a 1.5 s throttle

    @Test
    fun j59CardOpensAndUnknownCardIsRefused() {
        person("u59", cards = "A1B2C3")
        throttled()
        assertEquals(0, logged(SysUnlockLog.UNLOCK_TYPE_CARD) {
            event("/ui/v170/card", "<card>A1B2C3</card><iAuth>1</iAuth><readerType>0</readerType>")
            assertTrue(resultScreen())
        }.getIntValue("status"))
        // The relay command is fetched before the lift command, in the order they are sent.
        assertTrue(command("/control/relay/unlock").contains("<index>0</index>"))
        assertTrue(command("/control/elev").contains("<floor>3</floor>"))

        // A second wait keeps the unknown card from being dropped by the throttle after the first
        // read.
        throttled()
        // An unknown card still writes a card log, with status -1, and its result screen carries
        // false.
        assertEquals(-1, logged(SysUnlockLog.UNLOCK_TYPE_CARD) {
            event("/ui/v170/card", "<card>FFFF01</card><iAuth>1</iAuth><readerType>0</readerType>")
            assertEquals(false, resultScreen())
        }.getIntValue("status"))
    }

    @Test
    fun j50CardEnrolledOnTheMcuOpensItsRoom() {
        // The room id is built with 12 among its arguments, and the lift command expected below
        // names floor 12.
        SysCard.add(CardData(SysCard.getRoomId(1, 1, 12, 3), "5A5A01", "", 0), false) // as McuSetupAppCard enrols it
        throttled()
        event("/ui/v170/card", "<card>5A5A01</card><iAuth>1</iAuth><readerType>0</readerType>")
        assertTrue(resultScreen())
        SysCard.reset()
        assertTrue(command("/control/relay/unlock").contains("<index>0</index>"))
        assertTrue(command("/control/elev").contains("<floor>12</floor>"))
    }

    @Test
    fun j59AdminCardAddsThenDeletesACard() {
        // Admin mode is enabled for this test only; finally turns it off.
        SysAccess.admin.enable = 1
        SysAccess.admin.card = "ADM001"
        try {
            // swipe runs the task directly with no throttle wait, so swipes follow each other at
            // once.
            val swipe = { card: String -> ProcessCardTask(card, 1, 0, 0)() }
            // An admin swipe followed by a new card enrols that card.
            swipe("ADM001"); swipe("C0FFEE")
            assertNotNull(PersonHelper.findUserByCardNo("C0FFEE"))
            swipe("ADM001") // leaves the mode
            // Four more admin swipes after leaving the mode; the assertions show the next card is
            // then deleted instead of added.
            repeat(4) { swipe("ADM001") }
            swipe("C0FFEE")
            assertNull(PersonHelper.findUserByCardNo("C0FFEE"))
            // A last admin swipe, whose effect is not checked.
            swipe("ADM001")
        } finally {
            SysAccess.admin.enable = 0
        }
    }

    @Test
    fun j60KnownFaceOpens() {
        // faceId 60 matches the id sent in the face event below.
        person("u60").faceId = 60
        FaceLabel.mContext = app
        try {
            assertEquals(0, logged(SysUnlockLog.UNLOCK_TYPE_FACE) {
                event("/ui/v170/face/ident", "<id>60</id><uid>-1</uid><black>0</black><url>/var/f.jpg</url><data>90</data>")
                assertTrue(resultScreen())
            }.getIntValue("status"))
            assertTrue(command("/control/relay/unlock").contains("<index>0</index>"))
        } finally {
            // Cleared in finally so the face context does not carry over to other tests.
            FaceLabel.mContext = null
        }
    }

    @Test
    fun j61LocalAndCloudPinsOpenAVisitorPinGoesToTheCloudAndAWrongPinIsRefused() {
        person("u61", pin = "2468")
        person("c61", pin = "3579", cloud = true)
        assertEquals(0, logged(SysUnlockLog.UNLOCK_TYPE_PASSWORD) {
            assertEquals(AccessHelper.RESULT_SUCCESS, AccessHelper.processPinCode("2468"))
        }.getIntValue("status"))
        // The relay command is taken off the queue so that later command() calls see only later
        // messages.
        command("/control/relay/unlock")
        // The cloud user's log carries the name "Nc61", which person() builds from the id.
        assertEquals("Nc61", logged(SysUnlockLog.UNLOCK_TYPE_PASSWORD) {
            assertEquals(AccessHelper.RESULT_SUCCESS, AccessHelper.processPinCode("3579"))
        }.getString("name"))
        command("/control/relay/unlock")
        TempQRCodeManager.load()
        Thread.sleep(300) // it loads on its own thread
        // The temporary code ends at Long.MAX_VALUE, so it is valid now; its PIN 9753 gives
        // RESULT_TEMP_PIN_CODE_OPEN rather than RESULT_SUCCESS.
        TempQRCodeManager.updateTempCode(TempQRCodeItem(5002, "1", "2", "301", "Val", "79", "", 0, Long.MAX_VALUE, "",
            1, AccessGroupItem.REPEAT_NEVER, "", "9753", 0, intArrayOf(0)), false)
        try {
            assertEquals(AccessHelper.RESULT_TEMP_PIN_CODE_OPEN, AccessHelper.processPinCode("9753"))
        } finally {
            TempQRCodeManager.deleteAllTempCodeInfo()
        }
        // A PIN that no one holds is logged with status -1.
        assertEquals(-1, logged(SysUnlockLog.UNLOCK_TYPE_PASSWORD) {
            assertEquals(AccessHelper.RESULT_FAIL, AccessHelper.processPinCode("1357"))
        }.getIntValue("status"))
    }

    @Test
    fun j62OfflineUserAndVisitorQrOpenOnlyWithTheirSignatureAndInTheirTime() {
        // The key used to sign the QR codes below; reset to empty in finally.
        MqttConf.encryption_key = "k3y"
        TempQRCodeManager.load()
        Thread.sleep(300) // it loads on its own thread
        val now = System.currentTimeMillis()
        // The visitor is valid from one minute ago until one minute from now; the name holds a
        // comma, which the reload below must read back.
        val visitor = TempQRCodeItem(5001, "A", "2", "301", "Vic, Jr", "77", "", now - 60000, now + 60000, "",
            2, AccessGroupItem.REPEAT_NEVER, "", "", 0, intArrayOf(0))
        assertTrue(TempQRCodeManager.updateTempCode(visitor))
        TempQRCodeManager.load() // a restart: a name with a comma and a building named "A" are read back
        Thread.sleep(300)
        person("78", cloud = true)
        // Builds the QR payload: uuid is the first 16 characters of SignUtil's sign over key, id
        // and the timestamp, and &amp; is escaped because the text sits inside XML. The logs
        // asserted below show user_type 0 as a user and 1 as a visitor.
        val qr = { id: String, type: Int, key: String ->
            "<data>user_id=$id&amp;uuid=${SignUtil.getSign(key, id, "$now").take(16)}&amp;user_type=$type&amp;t=$now&amp;s=1</data>"
        }
        try {
            assertEquals(0, logged(SysUnlockLog.UNLOCK_TYPE_QR) {
                event("/ui/v170/qrcode", qr("78", 0, "k3y"))
                assertTrue(resultScreen())
            }.getIntValue("status"))
            assertTrue(command("/control/relay/unlock").contains("<index>0</index>"))
            assertTrue(command("/control/elev").contains("<floor>3</floor>"))

            assertEquals(0, logged(SysUnlockLog.UNLOCK_TYPE_TEMPORARY_KEY) {
                event("/ui/v170/qrcode", qr("77", 1, "k3y"))
                assertTrue(resultScreen())
            }.getIntValue("status"))
            assertTrue(command("/control/relay/unlock").contains("<index>0</index>"))
            // After one use, the visitor's num is 1.
            assertEquals(1, TempQRCodeManager.findUserIdByVisitorId("77")!!.num)

            // A code signed with another key, and one with a short uuid and no other fields:
            // neither starts a screen.
            event("/ui/v170/qrcode", qr("77", 1, "other"))
            event("/ui/v170/qrcode", "<data>user_id=77&amp;uuid=1</data>")
            shadowOf(Looper.getMainLooper()).idle()
            assertNull(shadowOf(app).nextStartedActivity) // a forged or a short code is ignored

            // Moving endTime into the past makes the same valid signature be refused and logged
            // with status -1.
            TempQRCodeManager.findUserIdByVisitorId("77")!!.endTime = now - 1000
            assertEquals(-1, logged(SysUnlockLog.UNLOCK_TYPE_TEMPORARY_KEY) {
                event("/ui/v170/qrcode", qr("77", 1, "k3y"))
                assertEquals(false, resultScreen())
            }.getIntValue("status"))
        } finally {
            TempQRCodeManager.deleteAllTempCodeInfo()
            MqttConf.encryption_key = ""
        }
    }

    @Test
    fun j63NfcTagOpensAndAForgedOneIsRefused() {
        val id = "1700000000000000063"
        val key = "0123456789abcdef"
        person(id, cloud = true).apply { nfcCardNum = "NFC63"; nfcEncryptionKey = key }
        // A tag is the hex of the user id's bytes followed by the hex of the AES/CBC/PKCS5
        // ciphertext of plain, with both key and IV taken from the person's key bytes.
        val tag = { plain: String ->
            val c = Cipher.getInstance("AES/CBC/PKCS5Padding")
            c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key.toByteArray(), "AES"), IvParameterSpec(key.toByteArray()))
            id.toByteArray().joinToString("") { "%02x".format(it) } +
                c.doFinal(plain.toByteArray()).joinToString("") { "%02x".format(it) }
        }
        throttled()
        assertEquals(0, logged(SysUnlockLog.UNLOCK_TYPE_NFC) {
            // The plain text contains NFC63, the person's nfcCardNum; the refused tag below
            // differs only in carrying NFC99.
            event("/ui/v170/nfc", "<code>0</code><data>${tag("X#001020301#NFC63#R12345")}</data><random>R12</random>")
            // The looper is idled inside the block here, and the result screen is read only after
            // the relay command.
            shadowOf(Looper.getMainLooper()).idle()
        }.getIntValue("status"))
        assertTrue(command("/control/relay/unlock").contains("<index>0</index>"))
        assertTrue(resultScreen())

        throttled()
        assertEquals(-1, logged(SysUnlockLog.UNLOCK_TYPE_NFC) {
            event("/ui/v170/nfc", "<code>0</code><data>${tag("X#001020301#NFC99#R12345")}</data><random>R12</random>")
            shadowOf(Looper.getMainLooper()).idle()
        }.getIntValue("status"))
    }

    @Test
    fun j64BleKeyOpens() {
        // No person is added first, yet this BLE event is logged with status 0.
        assertEquals(0, logged(SysUnlockLog.UNLOCK_TYPE_BLE) {
            event("/ui/v170/ble", "<building>1</building><unit>2</unit><room>301</room><user_id>u64</user_id>")
        }.getIntValue("status"))
        assertTrue(resultScreen())
        assertTrue(command("/control/relay/unlock").contains("<index>0</index>"))
        // The lift command for a BLE open carries a family element rather than a floor.
        assertTrue(command("/control/elev").contains("<family>1</family>"))
    }

    @Test
    fun j65FreeAccessOpensItsRelays() {
        try {
            // A daily free-access group from 00:00:00 to 23:59:59 whose relay list is [1], which
            // is why the command checked below has index 1.
            AccessGroupHelper.processAccessGroup(listOf(AccessGroup("g65", SyncData.ACTION_UPDATE,
                AccessGroupItem.REPEAT_DAILY, emptyList(), "00:00:00", "23:59:59", emptyList(), listOf(1),
                AccessGroupItem.RULE_TYPE_FREE)))
            assertTrue(AccessHelper.processFreeAccess())
            assertTrue(resultScreen())
            assertTrue(command("/control/relay/unlock").contains("<index>1</index>"))
        } finally {
            AccessGroupHelper.deleteAllAccessGroup()
        }
    }

    /**
     * Counter that gives each validUser a fresh id: v1, v2 and so on.
     */
    private var users = 0

    /** A local user valid from day `from` to day `to` (days from today), in the time window and on the weekdays given. */
    private fun validUser(from: Int, to: Int, time: Pair<String, String> = "00:00" to "00:00", week: String = "1,1,1,1,1,1,1") =
        person("v${++users}").apply {
            // day(d) formats today plus d days as year-month-day with two-digit month and day, so
            // day(-1) is yesterday.
            val day = { d: Int -> DateUtils.getCalendarWithDST().apply { add(Calendar.DAY_OF_MONTH, d) }.let {
                "%d-%02d-%02d".format(it[Calendar.YEAR], it[Calendar.MONTH] + 1, it[Calendar.DAY_OF_MONTH]) } }
            activeEnable = 1; activeDayStart = day(from); activeDayEnd = day(to)
            activeTimeStart = time.first; activeTimeEnd = time.second; activeWeek = week
        }

    @Test
    fun validityDatesTimesAndWeekdays() {
        // Valid from yesterday to tomorrow, all day, every weekday: relays "0" open; an empty
        // relays string means refused.
        assertEquals("0", PersonHelper.canOpenRelays(validUser(-1, 1)).relays)
        val h = DateUtils.getCalendarWithDST()[Calendar.HOUR_OF_DAY]
        // A window that starts one hour from now; % 24 wraps the hours, so h = 23 gives 00:00 to
        // 01:00.
        assertEquals("", PersonHelper.canOpenRelays(validUser(-1, 1, "%02d:00".format((h + 1) % 24) to "%02d:00".format((h + 2) % 24))).relays)
        // DAY_OF_WEEK runs from 1 to 7, so minus 1 gives the 0-6 position that is set to "0" in
        // the week list.
        val today = DateUtils.getCalendarWithDST()[Calendar.DAY_OF_WEEK] - 1
        val notToday = validUser(-1, 10, week = (0..6).joinToString(",") { if (it == today) "0" else "1" })
        assertEquals("", PersonHelper.canOpenRelays(notToday).relays)
        assertEquals(1, notToday.status) // refused today, still valid later
        val expired = validUser(-10, -1)
        assertEquals("", PersonHelper.canOpenRelays(expired).relays)
        assertEquals(0, expired.status) // past its end: disabled
    }

    @Test
    fun passCountRunsOut() {
        // passNum 1 allows one open, so the second entry of the same PIN fails.
        person("p1", pin = "8642").apply { passEnable = 1; passNum = 1 }
        assertEquals(AccessHelper.RESULT_SUCCESS, AccessHelper.processPinCode("8642"))
        assertEquals(AccessHelper.RESULT_FAIL, AccessHelper.processPinCode("8642"))
    }

    @Test
    fun readerAndRelayMasks() {
        // cardRelays "1" limits reader 0 to relay 1; restored to "0;1" in finally.
        SysRFIC.card.cardRelays = "1"
        try {
            // For reader 0, relays "0;1" are cut to "1" and the lock list is dropped; reader 1
            // keeps "0;1".
            val r = AccessHelper.checkCardReaderRelays(RelayResult("0;1", "1", arrayListOf(SysAccess.LockItem())), 0)
            assertEquals("1", r.relays)
            assertNull(r.electricLockList) // the card reader may not open the electric lock
            assertEquals("0;1", AccessHelper.checkCardReaderRelays(RelayResult("0;1", null, null), 1).relays)
        } finally {
            SysRFIC.card.cardRelays = "0;1"
        }
        // "1" becomes a three-slot flag array with slot 1 set; the reverse call turns flags 1,0,1
        // into "0;2".
        assertArrayEquals(arrayOf("0", "1", "0"), AccessHelper.toUnlockRelaysArr("1"))
        assertEquals("0;2", AccessHelper.fromUnlockRelaysArr(arrayOf("1", "0", "1")))
    }
}
