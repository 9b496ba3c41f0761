/*
 * Drives the web UI's XML read and write handlers through the dispatch that WebBusTest sets up,
 * writing a setting and reading it back from the XML reply by path. Tests that change shared
 * settings (rtsp, video) keep the earlier replies and write them back at the end. The phonebook
 * and forward tests check stores that save in the background, so they poll with eventually until
 * the change shows. The last two tests check the datagram route, where dmsg().to returns the
 * status code, and that talk urls are routed to TalkHelper while unknown ones are refused.
 */
package com.ixdavo.misc

import com.alibaba.fastjson.JSONObject
import com.ixdavo.misc.contacts.Phonebook
import com.ixdavo.talkhelper.TalkHelper
import com.ixdavo.v700.Constants
import com.ixdavo.v700.dmsg
import com.ixdavo.v700.dxml
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

/** J81-J85: the web UI's XML requests /ui/web/..., and the receiver's routing. */
class WebUiTest : WebBusTest() {

    /**
     * Sends an empty params body to a read url and returns the text at path in the XML body of the
     * first answer, so each read-back check is a single call.
     */
    private fun read(url: String, path: String): String = dxml(ui(url, "<params/>").body).getText(path)

    @Test
    fun j81AccessAuthAndRtsp() {
        assertEquals(200, ui("/ui/web/access_auth/write", "<params><interval>7</interval></params>").code)
        assertEquals("7", read("/ui/web/access_auth/read", "/params/interval"))
        // control4 is read with no write before it in this test, so "0" is the value found in a
        // fresh setup.
        assertEquals("0", read("/ui/web/3rdparty/read", "/params/control4"))
        // The whole rtsp and video replies are kept here so that the last two writes can restore
        // them after this test changes them.
        val rtsp = ui("/ui/web/rtsp/read", "<params/>").body!!
        val video = ui("/ui/web/video_param/read", "<params/>").body!!
        ui("/ui/web/rtsp/write", "<params><rtsp_enable>1</rtsp_enable><rtsp_user>cam</rtsp_user><rtsp_password>pw3</rtsp_password>" +
            "<rtsp_main_stream>0</rtsp_main_stream></params>")
        assertEquals("cam", read("/ui/web/rtsp/read", "/params/rtsp_user"))
        assertEquals("0", read("/ui/web/rtsp/read", "/params/rtsp_main_stream"))
        ui("/ui/web/video_param/write", "<params><video_bitrate>2048</video_bitrate></params>")
        assertEquals("2048", read("/ui/web/video_param/read", "/params/video_bitrate"))
        ui("/ui/web/rtsp/write", rtsp)
        ui("/ui/web/video_param/write", video)
    }

    @Test
    fun j82AdminLockout() {
        ui("/ui/web/admin/write", "<params><count>4</count><duration>9</duration></params>")
        assertEquals("4", read("/ui/web/admin/read", "/params/count"))
        assertEquals("9", read("/ui/web/admin/read", "/params/duration"))
    }

    @Test
    fun j83PhonebookSetup() {
        ui("/ui/web/phonebook_setup/write", "<params><mode>2</mode></params>")
        // The in-memory mode is zeroed first, so the "2" read back can only come from what load()
        // reads and not from what the write left in memory.
        SysSpecial.contact.mode = 0
        SysSpecial.load() // a restart: the mode is read back from the saved file
        assertEquals("2", read("/ui/web/phonebook_setup/read", "/params/mode"))
        // Only the prefix of the phonebook's file name is checked, not the whole name.
        assertTrue(read("/ui/web/phonebook/read", "/params/file_name").startsWith("/cfg/"))
        // A CSV import into group 2 of a touch model replaces that group's entries and keeps group 1's.
        Constants.isTouch = true
        // isTouch is set before the try, so finally always clears it and empties the phonebook,
        // whatever the assertions do.
        try {
            Phonebook.deleteAll()
            Phonebook.addItem(Phonebook.ItemG("Bob", 0, 1, "192.168.1.4", 1, "", "", "", "", 0))
            // The header line names the columns; the single row, Ann, is what the import should
            // place in group 2.
            File("/sdcard/http/pb.csv").writeText("name,type,number,apartment,sip,speed\nAnn,1,192.168.1.5,,1,0\n")
            ui("/ui/web/phonebook/write", "<params><path>/sdcard/http/pb.csv</path><group>2</group></params>")
            // The import stores in the background, so the list is polled; sorting removes any
            // dependence on list order, and Bob still being there shows group 1 was kept.
            assertTrue(eventually { Phonebook.getContactsList().map { it.name }.sorted() == listOf("Ann", "Bob") })
        } finally {
            Phonebook.deleteAll()
            Constants.isTouch = false
        }
    }

    @Test
    fun j84ForwardModeAndTable() {
        ui("/ui/web/forward/write", "<params><forward_mode>2</forward_mode></params>")
        assertEquals("2", read("/ui/web/forward/read", "/params/forward_mode"))
        // Unlike the phonebook's prefix check, the forward table's file name is checked in full.
        assertEquals("/cfg/forward.xml", read("/ui/web/forward/read", "/params/file_name"))
        // An entry added, listed (the REST ring-group list reads the same table), deleted.
        ui("/ui/web/forward/write", "<params><action>1</action><room>101</room><bur>101</bur><number>8001</number><sip>1</sip></params>")
        // entry() reads the REST list on every call and finds the row whose number is 8001, or
        // null, so the same function can be polled for both the add and the delete.
        fun entry() = api("/device/ringgroup/list").getJSONObject("data").getJSONArray("list")
            .map { it as JSONObject }.firstOrNull { it.getString("number") == "8001" }
        assertTrue(eventually { entry() != null })
        // Action 0 deletes by the index the REST list reports, so the test needs no knowledge of
        // how indexes are assigned.
        ui("/ui/web/forward/write", "<params><action>0</action><index>${entry()!!.getIntValue("index")}</index></params>")
        assertTrue(eventually { entry() == null })
    }

    @Test
    fun j85OsdAndRtp() {
        // Audio and video ports are written in one request; only the video port is read back.
        ui("/ui/web/rtp/write", "<params><audio>7078</audio><video>9078</video></params>")
        assertEquals("9078", read("/ui/web/rtp/read", "/params/video"))
        ui("/ui/web/osd/write", "<params><title_enable>1</title_enable><display_content>Gate A</display_content></params>")
        assertEquals("Gate A", read("/ui/web/osd/read", "/params/display_content"))
    }

    @Test
    fun datagramsReachTheHandlersAndUnknownUrlsGet404() {
        // Unlike dispatch, a dmsg instance sends the request as a datagram; to() returns the
        // reply's status code and keeps the reply body in mBody.
        val req = dmsg()
        assertEquals(200, req.to("/ui/web/rtp/read", "<params/>"))
        assertTrue(req.mBody.contains("<audio>"))
        // An unregistered url under /ui/web still gets an answer, with code 404.
        assertEquals(404, req.to("/ui/web/nothing", "<params/>"))
    }

    @Test
    fun talkEventsReachTalkHelper() {
        // dispatch returns true when a handler took the url; sipResult then shows that the result
        // value 3 reached TalkHelper.
        assertTrue(dmsg.dispatch("/ui/talk/sip/result", "<params><result>3</result></params>") { })
        assertEquals(3, TalkHelper.sipResult)
        // Under /ui/talk an unknown url makes dispatch return false, rather than a 404 answer.
        assertFalse(dmsg.dispatch("/ui/talk/nothing", "") { })
    }
}
