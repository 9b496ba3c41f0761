package com.ixdavo.talkhelper

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import com.ixdavo.MyApplication
import com.ixdavo.base.base.Dxml
import com.ixdavo.cloud.entity.MqttConf
import com.ixdavo.cloud.sip.RoomSipItem
import com.ixdavo.cloud.sip.RoomSipManager
import com.ixdavo.control4.SysControl4Util
import com.ixdavo.misc.SysSpecial
import com.ixdavo.misc.SysTalk
import com.ixdavo.misc.SysUnlockLog
import com.ixdavo.misc.TalkHelperCallback
import com.ixdavo.misc.forward.Forward
import com.ixdavo.misc.forward.ForwardHelper
import com.ixdavo.model.ApiServiceImpl
import com.ixdavo.model.SysConcierge
import com.ixdavo.api.ApiDevent
import com.ixdavo.panel.talk.TalkActivity
import com.ixdavo.panel.talk.TalkIpViewModel
import com.ixdavo.panel.talk.TalkSipViewModel
import com.ixdavo.v700.Constants
import com.ixdavo.v700.dmsg
import com.ixdavo.v700.sys
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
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
import java.net.InetAddress
import java.net.Socket
import java.util.Collections
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/** Calls J53-J58 through TalkHelper, joined to the app by TalkHelperCallback, against a fake talk daemon. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class TalkHelperTest {

    /**
     * The talk daemon on its dmsg port: acknowledges each request and answers as the device's engine does.
     * [react] tells what a called url does: "answer", "ring" (no answer) or "busy".
     */
    private class Daemon : Thread() {
        val sent: MutableList<String> = Collections.synchronizedList(ArrayList())
        val calls: MutableList<List<String>> = Collections.synchronizedList(ArrayList())
        val rooms = HashMap<String, String>()                 // id -> url, for /talk/sip/query
        var react: (String) -> String = { "answer" }
        private val socket = DatagramSocket(dmsg.portFor("/talk"), InetAddress.getByName(dmsg.HOST))
        private val replies = Executors.newSingleThreadScheduledExecutor()
        private fun later(ms: Long, reply: () -> Unit) { replies.schedule(reply, ms, TimeUnit.MILLISECONDS) }

        init { isDaemon = true; start() }

        override fun run() {
            val buf = ByteArray(65536)
            while (!socket.isClosed) {
                val p = DatagramPacket(buf, buf.size)
                try { socket.receive(p) } catch (e: Exception) { return }
                val m = String(p.data, 0, p.length)
                val url = m.split(" ")[1]
                val body = Dxml(m.substringAfter("\r\n\r\n"))
                val ok = "MSG/1.0 200 OK\r\n\r\n".toByteArray()
                socket.send(DatagramPacket(ok, ok.size, p.socketAddress))
                if (url != "/talk/vi/snapshot") sent.add(url)   // snapshots are the video side, not the call
                when (url) {
                    "/talk/sip/query" -> rooms[body.getText("/params/id")]?.let {
                        later(50) { TalkHelper.onSipQuery("<params><url>$it</url></params>") }
                    }
                    "/talk/sip/call" -> {
                        val to = listOf("/params/url", "/params/eUrl0", "/params/eUrl1").mapNotNull { body.getText(it) }
                        calls.add(to)
                        val who = "<params><host>${to[0].substringAfter(":").substringBefore("@")}</host><ip>127.0.0.1</ip></params>"
                        when (react(to[0])) {
                            "busy" -> later(50) { TalkHelper.onSipResult("<params><result>486</result></params>"); TalkHelper.onTalkStop("") }
                            "ring" -> later(50) { TalkHelper.onSipRinging(who) }
                            else -> { later(50) { TalkHelper.onSipRinging(who) }; later(200) { TalkHelper.onTalkPlay(who) } }
                        }
                    }
                }
            }
        }

        /** The far end hangs up. */
        fun hangUp() = TalkHelper.onTalkStop("")

        fun close() { socket.close(); replies.shutdownNow() }
    }

    private lateinit var daemon: Daemon
    private val made = listOf(sys.url, SysConcierge.url).filterNot { File(it).exists() }

    @Before
    fun setUp() {
        daemon = Daemon()
        TalkHelper.setTalkHelperCallback(TalkHelperCallback)
        sys.panel.ringing = 1
        sys.talk.timeout = 120
        sys.panel.forward = 0
        sys.panel.conciergeForward = 0
    }

    @After
    fun tearDown() {
        daemon.close()
        ForwardHelper.forwardList.clear()
        SysConcierge.conciergeRingGroupList.clear()
        if (SysSpecial.threeParty.control4 == 1) { SysSpecial.threeParty.control4 = 0; SysControl4Util.close() }
        made.forEach { File(it).delete() }
    }

    private fun call(block: suspend () -> Int): Deferred<Int> = GlobalScope.async { block() }

    private fun waitFor(what: () -> Boolean) {
        val until = System.currentTimeMillis() + 8000
        while (!what() && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue(what())
    }

    private fun talkThenHangUp(call: Deferred<Int>): Int {
        waitFor { TalkHelper.isTalking() }
        Thread.sleep(100) // the person hangs up while talking, not in the instant the stage begins
        TalkHelper.handUp()
        return runBlocking { call.await() }
    }

    /** J53, in turn: the room is queried and rings out its time, then the next forward target answers. */
    @Test
    fun roomCallRingsEachForwardTargetInTurn() {
        daemon.rooms["1010101"] = "sip:1010101@127.0.0.1:5060"
        daemon.react = { if (it.startsWith("sip:1010101@")) "ring" else "answer" }
        ForwardHelper.forwardList.add(Forward(1010101, "1010101", 1, "127.0.0.2;127.0.0.3"))

        val result = talkThenHangUp(call { TalkHelper.callRoomNo("1010101") })

        assertEquals(ITalkHelper.CALL_RESULT_TALK_HAND_UP, result)
        assertEquals(listOf(listOf("sip:1010101@127.0.0.1:5060"), listOf("sip:127.0.0.2")), daemon.calls.toList())
        waitFor { daemon.sent.size == 5 }
        assertEquals(listOf("/talk/sip/query", "/talk/sip/call", "/talk/stop", "/talk/sip/call", "/talk/stop"), daemon.sent.toList())
        assertTrue(TalkHelper.isIdle())
    }

    /** J53, together (forward mode 1): the room and all its forward targets are called in one request. */
    @Test
    fun roomCallRingsAllForwardTargetsTogether() {
        sys.panel.forward = 1
        daemon.rooms["1010101"] = "sip:1010101@127.0.0.1:5060"
        ForwardHelper.forwardList.add(Forward(1010101, "1010101", 1, "127.0.0.2;127.0.0.3"))

        talkThenHangUp(call { TalkHelper.callRoomNo("1010101") })

        assertEquals(listOf(listOf("sip:1010101@127.0.0.1:5060", "sip:127.0.0.2", "sip:127.0.0.3")), daemon.calls.toList())
    }

    /** J53 with the CMS: a room that it bound to an app account and a phone rings with its app, then the phone. */
    @Test
    fun cmsRoomCallsItsAppThenItsPhone() {
        fun register(status: Int) = dmsg.dispatch("/ui/talk/sip/register", "<params><line>1</line><status>$status</status></params>") {}
        val mode = MqttConf.enable
        MqttConf.enable = MqttConf.REGISTER_CMS
        sys.sip.enable = 1
        register(1)
        RoomSipManager.load()
        val room = RoomSipItem("1", "1", "2", "304", "7304", "127.0.0.1", 30, RoomSipItem.CALL_MODE_APP_PHONE, 1, 1, 1, 1,
            "", listOf("5551"), isLocalCall = 0)
        waitFor { RoomSipManager.updateRoomSip(room, false) }
        daemon.rooms["1020304"] = "sip:1020304@127.0.0.1:5060"
        daemon.react = { if (it.startsWith("sip:5551@")) "answer" else "ring" }
        try {
            talkThenHangUp(call { TalkHelper.callRoomNo("1020304") })
        } finally {
            RoomSipManager.deleteSipRoomInfo(1, 2, 304, false)
            MqttConf.enable = mode
            register(0)
            sys.sip.enable = 0
        }
        assertEquals(listOf(listOf("sip:1020304@127.0.0.1:5060", "sip:7304@127.0.0.1"), listOf("sip:5551@127.0.0.1")),
            daemon.calls.toList())
    }

    /** J54: an IP call is answered and ends when the far end hangs up. */
    @Test
    fun ipCallEndsWhenTheFarEndHangsUp() {
        val call = call { TalkHelper.callIP("sip:127.0.0.5") }
        waitFor { TalkHelper.isTalking() }
        daemon.hangUp()

        assertEquals(10409, runBlocking { call.await() })
        assertEquals(listOf(listOf("sip:127.0.0.5")), daemon.calls.toList())
    }

    /** J55 and the busy rule: a busy SIP callee ends the call with the busy result. */
    @Test
    fun busySipCalleeGivesBusy() {
        daemon.react = { "busy" }

        assertEquals(10202, runBlocking { TalkHelper.callSip("sip:200@127.0.0.1") })
        assertEquals(listOf(listOf("sip:200@127.0.0.1")), daemon.calls.toList())
    }

    /** Timeouts: unanswered ringing gives 10308, and the talk time running out gives 10408; both stop the daemon. */
    @Test
    fun ringingAndTalkTimeoutsEndTheCall() {
        daemon.react = { "ring" }
        assertEquals(10308, runBlocking { TalkHelper.callIP("sip:127.0.0.5") })

        daemon.react = { "answer" }
        sys.talk.timeout = 1
        assertEquals(10408, runBlocking { TalkHelper.callIP("sip:127.0.0.5") })
        waitFor { daemon.sent.size == 4 }
        assertEquals(listOf("/talk/sip/call", "/talk/stop", "/talk/sip/call", "/talk/stop"), daemon.sent.toList())
    }

    /** J55: the talk engine reports SIP line 2 registered, so a SIP URI call is placed; /sip/status follows each report. */
    @Test
    @Config(application = MyApplication::class) // the talk screen's texts
    fun sipLineRegistrationLetsSipCallsThrough() {
        sys.sip2.enable = 1
        fun report(status: Int) = dmsg.dispatch("/ui/talk/sip/register", "<params><line>2</line><status>$status</status></params>") {}
        fun status() = (ApiServiceImpl.sipStatus(ApiDevent.METHOD_GET, "") as com.alibaba.fastjson.JSONObject).getString("status_2")
        report(1)
        assertEquals("Registered", status())
        TalkSipViewModel().apply { init("", "sip:200@127.0.0.1", "", "", ""); startTalk() }
        try {
            waitFor { TalkHelper.isTalking() }
        } finally {
            TalkHelper.handUp()
            waitFor { TalkHelper.isIdle() }
        }
        assertEquals(listOf(listOf("sip:200@127.0.0.1")), daemon.calls.toList())
        report(2)
        assertEquals("Unregistered", status())
        report(0)
        sys.sip2.enable = 0
        assertEquals("Disabled", status())
    }

    /** J23: during a call, a relay that the far end's DTMF code opened is logged by the talk screen as an intercom unlock. */
    @Test
    @Config(application = MyApplication::class) // the talk screen's texts
    fun farEndUnlockDuringACallIsLogged() {
        val app = RuntimeEnvironment.getApplication()
        SysTalk.mContext = app
        sys.special_advanced.unlock_logs = 1
        val screen = TalkIpViewModel().apply { init("", "", "127.0.0.5", "", "") }
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) = screen.handleBroadcastReceiver(i)
        }, IntentFilter(Constants.BROADCAST.ACTION_UNLOCK_EVENT))
        val head = SysUnlockLog.unlockLogsList.firstOrNull()
        screen.startTalk()
        try {
            waitFor { TalkHelper.isTalking() }
            dmsg.dispatch("/ui/v170/relay", "<params><index>1</index><onoff>1</onoff></params>") {}
            waitFor { SysUnlockLog.unlockLogsList.firstOrNull() !== head }
            assertEquals("1", SysUnlockLog.unlockLogsList[0].relay)
            assertEquals(SysUnlockLog.UNLOCK_TYPE_INTERCOM, SysUnlockLog.unlockLogsList[0].unlock_type)
        } finally {
            daemon.hangUp()
            waitFor { TalkHelper.isIdle() }
            sys.special_advanced.unlock_logs = 0
        }
    }

    /** J56: with concierge forward on, the concierge list is called together. */
    @Test
    fun conciergeListIsCalledTogether() {
        sys.panel.conciergeForward = 1
        SysConcierge.conciergeRingGroupList.add(SysConcierge.ConciergeRingGroup(1, 1, "127.0.0.7"))
        SysConcierge.conciergeRingGroupList.add(SysConcierge.ConciergeRingGroup(2, 1, "sip:300@127.0.0.1"))

        talkThenHangUp(call { TalkHelper.callCenter() })

        assertEquals(listOf(listOf("sip:127.0.0.7", "sip:300@127.0.0.1")), daemon.calls.toList())
    }

    /** J56 fall-back: with no concierge list the concierge ids from 10001 are queried and the one found is called. */
    @Test
    fun conciergeFallsBackToQueryingTheConciergeIds() {
        daemon.rooms["10001"] = "sip:10001@127.0.0.1:5060"

        talkThenHangUp(call { TalkHelper.callCenter() })

        assertEquals("/talk/sip/query", daemon.sent[0])
        assertEquals(listOf("sip:10001@127.0.0.1:5060"), daemon.calls[0])
    }

    /** J57: an incoming call opens the talk screen, is answered and ends when the caller hangs up. */
    @Test
    fun incomingCallOpensTheTalkScreenAndIsAnswered() {
        val app = RuntimeEnvironment.getApplication()
        SysTalk.mContext = app
        TalkHelper.onTalkStart("<params><host>1010102</host><ip>127.0.0.1</ip></params>")
        shadowOf(Looper.getMainLooper()).idle()
        val screen = shadowOf(app).nextStartedActivity
        assertEquals(TalkActivity::class.java.name, screen.component?.className)
        assertEquals(4, screen.getIntExtra(TalkActivity.TYPE_KEY, 0))
        assertEquals("1010102", screen.getStringExtra(TalkActivity.HOST_KEY))

        val call = call { TalkHelper.callIn(true) }  // the incoming-call screen's auto answer
        waitFor { daemon.sent.contains("/talk/start") && TalkHelper.isTalking() }
        Thread.sleep(300)
        daemon.hangUp()
        assertEquals(10409, runBlocking { call.await() })
    }

    /** J58: a Control4 client on TCP 9500 sets SIP2, a contact and volumes, calls, hears the call state, hangs up. */
    @Test
    fun control4ClientSetsUpCallsAndHangsUp() {
        val app = RuntimeEnvironment.getApplication()
        SysTalk.mContext = app
        SysSpecial.threeParty.control4 = 1
        SysControl4Util.init()
        val client = run {
            var s: Socket? = null
            waitFor { s = s ?: runCatching { Socket("127.0.0.1", 9500) }.getOrNull(); s != null }
            s!!.apply { soTimeout = 10000 }
        }
        val got = StringBuilder()
        fun receive(what: String) = waitFor {
            while (client.getInputStream().available() > 0) got.append(client.getInputStream().read().toChar())
            got.contains(what)
        }
        fun send(data: String, ack: Boolean = true, framed: Boolean = false) {
            val json = ("{\"eventType\":\"req\",\"sessionId\":\"s1\",\"msgData\":\"" + data.replace("\"", "\\\"") + "\"}").toByteArray()
            // framed: the 4-byte header a5 04 <length>, else a bare message, as the server also takes
            val head = if (framed) byteArrayOf(0xa5.toByte(), 4, (json.size / 256).toByte(), json.size.toByte()) else ByteArray(0)
            client.getOutputStream().write(head + json)
            if (ack) { receive("\"ack\""); got.clear() }
        }

        // a frame of 128-255 bytes: its length byte is 0x80 or more
        send("{\"msgType\":\"updateSIP\",\"serverIP\":\"127.0.0.1\",\"userName\":\"500\",\"authName\":\"500\",\"password\":\"pw\"}", framed = true)
        assertEquals("sip:127.0.0.1", sys.sip2.proxy)
        assertEquals(1, sys.sip2.enable)
        send("{\"msgType\":\"updateContact\",\"callGroup\":\"sip:600@127.0.0.1\"}")
        send("{\"msgType\":\"updateVol\",\"ringer\":40,\"speaker\":60}")
        assertEquals(2, sys.volume.talk)
        assertEquals(3, sys.volume.sys)
        assertEquals("sip:600@127.0.0.1", SysConcierge.conciergeRingGroupList.last().number)

        send("{\"msgType\":\"makeCall\",\"destUrl\":\"700@127.0.0.1\"}")
        waitFor { shadowOf(app).peekNextStartedActivity() != null }
        val screen = shadowOf(app).nextStartedActivity
        assertEquals(7, screen.getIntExtra(TalkActivity.TYPE_KEY, 0))
        assertEquals("sip:700@127.0.0.1", screen.getStringExtra(TalkActivity.SIP_KEY))

        // The talk screen's part: its view model joins TalkHelper, and the web stop broadcast hangs up.
        Constants.sip2Status = 1
        TalkSipViewModel().init("", "sip:700@127.0.0.1", "", "", "")
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) = TalkHelper.handUp()
        }, IntentFilter("action_talk_web_stop_event"))
        val call = call { TalkHelper.callSip("sip:700@127.0.0.1") }
        receive("Outgoing_Call")
        receive("Current_State_Changed")
        send("{\"msgType\":\"hangupCall\",\"destUrl\":\"700@127.0.0.1\"}", ack = false)
        waitFor { call.isCompleted }
        assertEquals(10410, runBlocking { call.await() })
        Constants.sip2Status = 0
        client.close()
    }
}
