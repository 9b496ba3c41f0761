package com.ixdavo.talkhelper

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.Collections
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/** J53: calling an apartment runs query, call, ringing and talk, and a hang-up ends it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class TalkHelperTest {

    /** The talk daemon's side: answers each request a moment later, as over the message bus. */
    private class Daemon : ITalkHelperCallback {
        val sent: MutableList<String> = Collections.synchronizedList(ArrayList())
        private val replies = Executors.newSingleThreadScheduledExecutor()
        private fun later(ms: Long, reply: () -> Unit) { replies.schedule(reply, ms, TimeUnit.MILLISECONDS) }

        override fun to(url: String, body: String?) {
            sent.add(url)
            when (url) {
                "/talk/sip/query" -> later(100) { TalkHelper.onSipQuery("<params><url>sip:101@127.0.0.1</url></params>") }
                "/talk/sip/call" -> {
                    later(100) { TalkHelper.onSipRinging("<params><host>101</host><ip>127.0.0.1</ip></params>") }
                    later(300) { TalkHelper.onTalkPlay("<params><host>101</host><ip>127.0.0.1</ip></params>") }
                }
            }
        }
        override fun getSysForwardSip(id: String) = 0
        override fun getSysForwardList(id: String) = emptyList<String>()
        override fun getCloudSipList(id: String) = emptyList<String>()
        override fun getSysConciergeList() = emptyList<ConciergeResult>()
        override fun getSysConciergeSip() = ""
        override fun getSysConciergeSipList() = emptyList<String>()
        override fun getTalkTime() = 60000L
        override fun getRingingTime() = 30000L
        override fun getTalkServer() = ""
        override fun getForwardMode() = 0
        override val sipProxy = ""
        override val sip2Proxy = ""
        override fun getConciergeMode() = 0
        override fun isSipEnable() = false
        override fun isSipSuccess() = false
        override fun isSip2Enable() = false
        override fun isSip2Success() = false
        override val isUpdateDeviceInfo = false
        override fun getCloudEnable() = false
        override fun getCMSEnable() = false
        override fun getDialMode() = 0
    }

    @Test
    fun roomCallIsQueriedCalledAnsweredAndHungUp() {
        val daemon = Daemon()
        TalkHelper.setTalkHelperCallback(daemon)
        val call = GlobalScope.async { TalkHelper.callRoomNo("101") }
        val until = System.currentTimeMillis() + 5000
        while (!TalkHelper.isTalking() && System.currentTimeMillis() < until) Thread.sleep(20)
        assertTrue(TalkHelper.isTalking())
        Thread.sleep(100) // the person hangs up while talking, not in the instant the stage begins

        TalkHelper.handUp()
        assertEquals(ITalkHelper.CALL_RESULT_TALK_HAND_UP, runBlocking { call.await() })
        assertEquals(listOf("/talk/sip/query", "/talk/sip/call", "/talk/stop"), daemon.sent.toList())
        assertTrue(TalkHelper.isIdle())
    }
}
