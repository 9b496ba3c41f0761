/*
 * Exercises REST routes under /api/v1 one by one: each test posts settings and reads them back
 * through get, api and eventually from WebBusTest. post asserts code 0, refusals are checked as
 * -2, and an unknown route is checked as -1. Where a route drives a daemon, a FakeDaemon on that
 * prefix records the request sent. Several tests post the original values back or restore them at
 * their end.
 */
package com.ixdavo.misc

import com.alibaba.fastjson.JSONObject
import com.ixdavo.FakeDaemon
import com.ixdavo.base.language.LangManager
import com.ixdavo.model.group.GroupHelper
import com.ixdavo.v700.sys
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

/** J66-J80: REST requests /api/v1/... as the receiver hands them to ApiDevent and ApiServiceImpl. */
class WebApiTest : WebBusTest() {

    /**
     * Shorthand for a write that must succeed. method can be overridden, for example for DELETE.
     */
    private fun post(uri: String, data: String, method: String = "POST") = assertEquals(0, api(uri, method, data).getIntValue("code"))

    @Test
    fun j66DeviceInfoAndIdentity() {
        // get yields the reply's data object, so its fields are read directly.
        assertEquals("v1", get("/device/info").getString("api_version"))
        post("/device/settings", """{"panel_mode":"Unit","building":3,"unit":2,"room":105,"floor":1,"apartment":5,"device_number":4,"no_unit":false}""")
        val d = get("/device/settings")
        assertEquals(3, d.getIntValue("building"))
        assertEquals(105, d.getIntValue("room"))
    }

    @Test
    fun j67NtpAndNetwork() {
        post("/network/ntp", """{"enabled":true,"server":"ntp.example"}""")
        assertEquals("ntp.example", get("/network/ntp").getString("server"))
        // Enabling NTP without a server is refused with -2.
        assertEquals(-2, api("/network/ntp", "POST", """{"enabled":true}""").getIntValue("code"))
        // Network settings go out as the settings daemon's lan/setup request, so the IP is checked
        // there.
        FakeDaemon("/settings", "").use { lan ->
            post("/network/settings", """{"dhcp":false,"ip":"10.0.0.9","mask":"255.255.255.0","gateway":"10.0.0.1","dns":"10.0.0.1"}""")
            assertTrue(lan.next("/settings/lan/setup", 2000).contains("<ip>10.0.0.9</ip>"))
        }
    }

    @Test
    fun j68LanguageAndCustomLanguage() {
        val langs = get("/device/language").getJSONArray("supported_languages")
        assertTrue(langs.size > 1)
        // A POST without data is refused.
        assertEquals(-2, api("/device/language", "POST").getIntValue("code"))
        post("/device/language", """{"language":"${langs[4]}"}""")
        // The switch happens asynchronously, so the read is retried until it matches.
        assertTrue(eventually { get("/device/language").getString("current_language") == langs[4] })
        // A custom pack: uploaded, listed, chosen; deleting the chosen one goes back to English.
        File("/sdcard/http/mine.xml").writeText("<lang/>")
        // type lcd names the screen pack. id x1 is what current_language_id reports once this pack
        // is chosen.
        post("/device/custom_language", """{"type":"lcd","resource_path":"/sdcard/http/mine.xml","id":"x1","name":"Mine"}""")
        assertTrue(get("/device/language").getJSONArray("custom_languages").toString().contains("Mine"))
        post("/device/language", """{"language":"Mine"}""")
        assertTrue(eventually { get("/device/language").getString("current_language_id") == "x1" })
        assertTrue(eventually { !LangManager.getInstance().selectedFileName.isNullOrEmpty() })   // its pack is in effect
        // DELETE takes a list of id and name pairs. The fallback language is the supported list's
        // entry at index 1, and it is read at once with no retry.
        post("/device/custom_language", """{"type":"lcd","list":[{"id":"x1","name":"Mine"}]}""", "DELETE")
        assertEquals(langs[1], get("/device/language").getString("current_language"))
        // The deleted pack stays deleted when another is added.
        post("/device/custom_language", """{"type":"lcd","resource_path":"/sdcard/http/mine.xml","id":"y2","name":"Other"}""")
        // Adding y2 must not bring back x1's entry.
        assertFalse(get("/device/language").getJSONArray("custom_languages").toString().contains("Mine"))
        // Removes the second pack so it does not stay behind.
        post("/device/custom_language", """{"type":"lcd","list":[{"id":"y2","name":"Other"}]}""", "DELETE")
    }

    @Test
    fun j69SipAccount() {
        // sip1 holds one account's fields, and transport and expires read back as sent.
        post("/device/sip/settings", """{"sip1":{"proxy":"sip:10.0.0.9:5060","outbound":"","transport":"TCP","display_name":"Door",
            "register_name":"801","username":"801","password":"pw","enable":true,"expires":600,"dns_srv":0}}""")
        val sip1 = get("/device/sip/settings").getJSONObject("sip1")
        assertEquals("801", sip1.getString("username"))
        assertEquals("TCP", sip1.getString("transport"))
        assertEquals(600, sip1.getIntValue("expires"))
        // The enable flags are set per account.
        post("/device/sip/enable", """{"sip_enable_1":true,"sip_enable_2":false}""")
        assertEquals(true, get("/device/sip/enable").getBoolean("sip_enable_1"))
    }

    @Test
    fun j70Volume() {
        post("/device/volume/settings", """{"keypad_volume":2,"alarm_volume":6}""")
        val v = get("/device/volume/settings")
        assertEquals(2, v.getIntValue("keypad_volume"))
        assertEquals(6, v.getIntValue("alarm_volume"))
        // The original RTSP settings are kept here and posted back at the end.
        val rtsp = get("/advanced/rtsp/setting")
        post("/advanced/rtsp/setting", """{"enable":false,"account":"cam","password":"pw2"}""")
        assertEquals("cam", get("/advanced/rtsp/setting").getString("account"))
        post("/advanced/rtsp/setting", rtsp.toJSONString())
    }

    @Test
    fun j71Relays() {
        // index 1 is the second relay in the relays array.
        post("/device/relay/setting", """{"index":1,"dtmf":"12#","delay":3,"timeout":4}""")
        val r = get("/device/relay/setting").getJSONArray("relays").getJSONObject(1)
        assertEquals("12#", r.getString("dtmf"))
        assertEquals(4, r.getIntValue("timeout"))
        // A value out of range gives no result: the generic error.
        assertEquals(-2, api("/device/relay/setting", "POST", """{"index":1,"dtmf":"12345","delay":3,"timeout":4}""").getIntValue("code"))
        // The original Wiegand settings are kept and posted back after the check.
        val w = get("/device/wiegand/setting")
        post("/device/wiegand/setting", """{"wiegandInputBits":34,"wiegandInputOrder":1,"wiegandOutputBits":34,"wiegandOutputOrder":1,"wiegandRelays":"0"}""")
        assertEquals(34, get("/device/wiegand/setting").getIntValue("wiegandInputBits"))
        assertTrue(File(SysRFIC.URL).readText().contains("<bits>34</bits>")) // kept over a restart
        post("/device/wiegand/setting", w.toJSONString())
        // HTTP unlock is switched on and then off again, so the test leaves it disabled.
        post("/device/http/unlock/setting", """{"enable":true}""")
        assertEquals(true, get("/device/http/unlock/setting").getBoolean("enable"))
        post("/device/http/unlock/setting", """{"enable":false}""")
    }

    @Test
    fun j72FaceSettings() {
        post("/device/face/setting", """{"body_induction":false,"face_recognition":true,"live":1,"similarity":80}""")
        val f = get("/device/face/setting")
        assertEquals(true, f.getBoolean("face_recognition"))
        assertEquals(80, f.getIntValue("similarity"))
        // Nobody with that id: no face registered.
        assertEquals(0, api("/device/face/check", "POST", """{"user_id":"nobody"}""").getJSONObject("data").getIntValue("result"))
    }

    @Test
    fun j73AccessGroupsAndUserCsvImport() {
        post("/device/access/group/setting", """{"id":7,"name":"Staff"}""")
        assertTrue(api("/device/access/group/setting").getJSONArray("data").toString().contains("Staff"))
        // delete then mkdir puts a folder at the file's path. The next POST must fail with -2 and
        // leave Guests out of the list.
        val groups = File(GroupHelper.GROUP_FILE_PATH).apply { delete(); mkdir() } // the groups file can't be written
        assertEquals(-2, api("/device/access/group/setting", "POST", """{"id":8,"name":"Guests"}""").getIntValue("code"))
        assertFalse(api("/device/access/group/setting").getJSONArray("data").toString().contains("Guests"))
        // Removing the folder and saving again writes a real groups file for later tests.
        groups.delete()
        GroupHelper.saveGroups()
        // Only users of group 9 are counted, so users from other tests don't matter.
        fun group9() = api("/device/user/list").getJSONArray("data").map { it as JSONObject }.filter { it.getIntValue("group") == 9 }
        // A header, then Ann as a resident on relay 1 and Bob as staff on relays 1;2 with a random
        // PIN and no apartment.
        File("/sdcard/http/users.csv").writeText("Name,Apartment No.,Person Type (0=Resident.; 1=Visitor; 2=Staff),Card No.,Relay," +
            "Status (0=OFF; 1=ON),PIN Mode (0: APT+PIN; 1: Random PIN),PIN\nAnn,101,0,90000001,1,1,0,\nBob,,2,90000002,1;2,1,1,\n")
        val import = """{"is_clear":false,"group":9,"resource_path":"/sdcard/http/users.csv"}"""
        FakeDaemon("/upgrade", "").use {
            post("/device/access/user/file/setting", import)
            // The import runs in the background, and a result of 0 means it finished without
            // error.
            assertTrue(eventually { get("/device/access/user/import/result").getIntValue("result") == 0 })
            assertEquals(listOf("Ann", "Bob"), group9().map { it.getString("name") })
            // The export is served from /data/ and written to /sdcard/http/Person.csv, which must
            // list Bob's relays as 1;2.
            assertEquals("/data/Person.csv", get("/device/user/list/file").getString("resource_uri"))
            val csv = File("/sdcard/http/Person.csv").readText()
            assertTrue(csv, csv.contains("Bob,,2,90000002,1;2"))
            // The same file again: refused at its first row, a name and room already held (-6); nothing added.
            post("/device/access/user/file/setting", import)
            assertTrue(eventually { get("/device/access/user/import/result").getIntValue("result") == -6 })
            assertEquals(2, group9().size)
            // is_clear true without a file empties group 9.
            post("/device/access/user/file/setting", """{"is_clear":true,"group":9}""")
            assertTrue(eventually { group9().isEmpty() })
        }
    }

    @Test
    fun j74Passwords() {
        // The originals are kept so that the end of the test can restore and save them.
        val old = sys.admin.passwd
        val web = sys.admin.web_passwd
        // Type system changes passwd when old_password matches.
        post("/device/password", """{"old_password":"$old","new_password":"4321","type":"system"}""")
        assertEquals("4321", sys.admin.passwd)
        // post still asserts code 0, so a wrong old password is not reported as an error; nothing
        // changes.
        post("/device/password", """{"old_password":"wrong","new_password":"web-4321","type":"web"}""")
        assertEquals(web, sys.admin.web_passwd) // a wrong old password changes nothing
        post("/device/password", """{"old_password":"$web","new_password":"web-4321","type":"web"}""")
        assertEquals("web-4321", sys.admin.web_passwd)
        sys.admin.passwd = old
        sys.admin.web_passwd = web
        // save writes the restored passwords out.
        sys.save()
    }

    @Test
    fun j75RingGroupAndConciergeModes() {
        // The device and concierge ring-group modes are separate routes.
        post("/device/ringgroup/mode", """{"mode":1}""")
        assertEquals(1, get("/device/ringgroup/mode").getIntValue("mode"))
        post("/concierge/ringgroup/mode", """{"mode":1}""")
        assertEquals(1, get("/concierge/ringgroup/mode").getIntValue("mode"))
        // Mode 5 is refused as outside the accepted values.
        assertEquals(-2, api("/concierge/ringgroup/mode", "POST", """{"mode":5}""").getIntValue("code"))
    }

    @Test
    fun j76Phonebook() {
        post("/device/phonebook/list", """{"name":"Lobby 76","number":"900","sipAccount":1,"type":0,"apartment":""}""")
        // Counts entries with this name, so a duplicate would show up.
        fun lobbies() = api("/device/phonebook/list").getJSONArray("data").count { (it as JSONObject).getString("name") == "Lobby 76" }
        // The add is applied asynchronously.
        assertTrue(eventually { lobbies() > 0 })
        assertEquals(1, lobbies()) // each listing reloads the phonebook, once
        val csv = get("/device/phonebook/file/setting").getString("resource_uri") // Phonebook.csv; phonebook.csv on touch models
        // The URI's /data/ part maps to /sdcard/http/, and the exported row begins with the name
        // and a 0 field.
        assertTrue(File("/sdcard/http/" + csv.removePrefix("/data/")).readText().contains("Lobby 76,0,"))
    }

    @Test
    fun j77TalkSettings() {
        post("/device/talk/setting", """{"mode":0,"ring_timeout":40,"talk_timeout":90,"auto_dial":1,"video_active":1}""")
        val t = get("/device/talk/setting")
        assertEquals(40, t.getIntValue("ring_timeout"))
        assertEquals(90, t.getIntValue("talk_timeout"))
        post("/device/call/timeout", """{"talk_timeout":100}""") // the same setting under another route
        assertEquals(100, get("/device/talk/setting").getIntValue("talk_timeout"))
    }

    @Test
    fun j78CallLogs() {
        // index -1 clears the call logs, so the list afterwards is empty.
        post("/logs/call", """{"index":"-1"}""")
        assertEquals(0, api("/logs/call").getJSONArray("data").size)
        assertEquals("/cfg/talk.xml", get("/logs/call/file").getString("resource_uri"))
    }

    @Test
    fun j79Maintenance() {
        // Each maintenance GET names the file the web server serves under /data/.
        assertTrue(get("/system/backup").getString("resource_uri").startsWith("/data/"))
        assertEquals("/data/packet.pcap", get("/system/capture").getString("resource_uri"))
        assertEquals("/data/logcat.log", get("/system/syslog").getString("resource_uri"))
        assertEquals("/data/snapshot.png", get("/system/snapshot").getString("resource_uri"))
        // action 3 is not an accepted syslog action.
        assertEquals(-2, api("/system/syslog", "POST", """{"action":3}""").getIntValue("code"))
        // Each POST hands its device command to the root helper (and the talk daemon), which the stand-in records.
        FakeDaemon("/upgrade", "").use { root ->
            FakeDaemon("/talk", "").use { talk ->
                fun sent(cmd: String) = generateSequence { root.next("/upgrade/root/cmd", 3000) }.any { it.contains(cmd) }
                // sent reads root commands until one contains cmd. generateSequence stops at the
                // first null, so a command that never arrives gives false after the timeout.
                post("/system/capture", """{"action":1}""")
                assertTrue(sent("tcpdump -i eth0 -s 0 -w /sdcard/http/packet.pcap"))
                post("/system/syslog", """{"action":0}""")
                assertTrue(sent("killall logcat"))
                post("/system/snapshot", "{}")
                assertTrue(sent("screencap -p /sdcard/http/snapshot.png"))
                post("/system/video/snapshot", "{}")
                // A video snapshot first asks the talk daemon, then copies its image into the web
                // folder.
                assertTrue(talk.next("/talk/vi/snapshot", 2000) != null)
                assertTrue(sent("cp -f /var/vi_tmp.jpg /var/httpd/data/vi_tmp.jpg"))
                post("/system/reboot", "{}")
                assertTrue(sent("<cmd>reboot</cmd>"))
            }
        }
    }

    @Test
    fun j80SleepAndTamper() {
        // The window crosses midnight, from 22:00 to 06:00.
        post("/advanced/sleep/setting", """{"enable":true,"start_time":"22:00","end_time":"06:00","week":"1111100"}""")
        assertEquals("22:00", get("/advanced/sleep/setting").getString("start_time"))
        post("/advanced/tamper/alarm/setting", """{"enable":true}""")
        // The tamper setting is posted as true but reads back as the number 1.
        assertEquals(1, get("/advanced/tamper/alarm/setting").getIntValue("enable"))
    }

    @Test
    fun unknownUriFails() {
        // -1 is the code for an unknown route, which differs from -2 for refused data.
        assertEquals(-1, api("/no/such/route").getIntValue("code"))
    }
}
