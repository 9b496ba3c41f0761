package com.ixdavo.misc

import com.ixdavo.v700.sys
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** J66-J80: REST requests /api/v1/... as the receiver hands them to ApiDevent and ApiServiceImpl. */
class WebApiTest : WebBusTest() {

    private fun post(uri: String, data: String) = assertEquals(0, api(uri, "POST", data).getIntValue("code"))

    @Test
    fun j66DeviceInfoAndIdentity() {
        assertEquals("v1", get("/device/info").getString("api_version"))
        post("/device/settings", """{"panel_mode":"Unit","building":3,"unit":2,"room":105,"floor":1,"apartment":5,"device_number":4,"no_unit":false}""")
        val d = get("/device/settings")
        assertEquals(3, d.getIntValue("building"))
        assertEquals(105, d.getIntValue("room"))
    }

    @Test
    fun j67Ntp() {
        post("/network/ntp", """{"enabled":true,"server":"ntp.example"}""")
        assertEquals("ntp.example", get("/network/ntp").getString("server"))
        assertEquals(-2, api("/network/ntp", "POST", """{"enabled":true}""").getIntValue("code"))
    }

    @Test
    fun j68Language() {
        val langs = get("/device/language").getJSONArray("supported_languages")
        assertTrue(langs.size > 1)
        assertEquals(-2, api("/device/language", "POST").getIntValue("code"))
    }

    @Test
    fun j69SipAccount() {
        post("/device/sip/settings", """{"sip1":{"proxy":"sip:10.0.0.9:5060","outbound":"","transport":"TCP","display_name":"Door",
            "register_name":"801","username":"801","password":"pw","enable":true,"expires":600,"dns_srv":0}}""")
        val sip1 = get("/device/sip/settings").getJSONObject("sip1")
        assertEquals("801", sip1.getString("username"))
        assertEquals("TCP", sip1.getString("transport"))
        assertEquals(600, sip1.getIntValue("expires"))
    }

    @Test
    fun j70Volume() {
        post("/device/volume/settings", """{"keypad_volume":2,"alarm_volume":6}""")
        val v = get("/device/volume/settings")
        assertEquals(2, v.getIntValue("keypad_volume"))
        assertEquals(6, v.getIntValue("alarm_volume"))
    }

    @Test
    fun j71Relays() {
        post("/device/relay/setting", """{"index":1,"dtmf":"12#","delay":3,"timeout":4}""")
        val r = get("/device/relay/setting").getJSONArray("relays").getJSONObject(1)
        assertEquals("12#", r.getString("dtmf"))
        assertEquals(4, r.getIntValue("timeout"))
        // A value out of range gives no result: the generic error.
        assertEquals(-2, api("/device/relay/setting", "POST", """{"index":1,"dtmf":"12345","delay":3,"timeout":4}""").getIntValue("code"))
    }

    @Test
    fun j72FaceSettings() {
        post("/device/face/setting", """{"body_induction":false,"face_recognition":true,"live":1,"similarity":80}""")
        val f = get("/device/face/setting")
        assertEquals(true, f.getBoolean("face_recognition"))
        assertEquals(80, f.getIntValue("similarity"))
    }

    @Test
    fun j73AccessGroups() {
        post("/device/access/group/setting", """{"id":7,"name":"Staff"}""")
        assertTrue(api("/device/access/group/setting").getJSONArray("data").toString().contains("Staff"))
    }

    @Test
    fun j74Password() {
        val old = sys.admin.passwd
        post("/device/password", """{"old_password":"$old","new_password":"4321","type":"system"}""")
        assertEquals("4321", sys.admin.passwd)
    }

    @Test
    fun j75RingGroupAndConciergeModes() {
        post("/device/ringgroup/mode", """{"mode":1}""")
        assertEquals(1, get("/device/ringgroup/mode").getIntValue("mode"))
        post("/concierge/ringgroup/mode", """{"mode":1}""")
        assertEquals(1, get("/concierge/ringgroup/mode").getIntValue("mode"))
        assertEquals(-2, api("/concierge/ringgroup/mode", "POST", """{"mode":5}""").getIntValue("code"))
    }

    @Test
    fun j76Phonebook() {
        post("/device/phonebook/list", """{"name":"Reception","number":"900","sipAccount":1,"type":0,"apartment":""}""")
        assertTrue(eventually { api("/device/phonebook/list").getJSONArray("data").toString().contains("Reception") })
    }

    @Test
    fun j77TalkSettings() {
        post("/device/talk/setting", """{"mode":0,"ring_timeout":40,"talk_timeout":90,"auto_dial":1,"video_active":1}""")
        val t = get("/device/talk/setting")
        assertEquals(40, t.getIntValue("ring_timeout"))
        assertEquals(90, t.getIntValue("talk_timeout"))
    }

    @Test
    fun j78CallLogs() {
        post("/logs/call", """{"index":"-1"}""")
        assertEquals(0, api("/logs/call").getJSONArray("data").size)
        assertEquals("/cfg/talk.xml", get("/logs/call/file").getString("resource_uri"))
    }

    @Test
    fun j79Backup() {
        assertTrue(get("/system/backup").getString("resource_uri").startsWith("/data/"))
    }

    @Test
    fun j80SleepAndTamper() {
        post("/advanced/sleep/setting", """{"enable":true,"start_time":"22:00","end_time":"06:00","week":"1111100"}""")
        assertEquals("22:00", get("/advanced/sleep/setting").getString("start_time"))
        post("/advanced/tamper/alarm/setting", """{"enable":true}""")
        assertEquals(1, get("/advanced/tamper/alarm/setting").getIntValue("enable"))
    }

    @Test
    fun unknownUriFails() {
        assertEquals(-1, api("/no/such/route").getIntValue("code"))
    }
}
