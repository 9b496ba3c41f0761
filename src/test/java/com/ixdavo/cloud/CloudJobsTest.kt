/*
 * Exercises the device's cloud jobs end to end. setUp starts the app's MQTT client through
 * CloudHelper, while a separate MqttClient subscribed to every topic plays the cloud and a python3
 * process serves the cloud's HTTP side from project.json. Each command is published to the
 * device's TO_DEVICE_MESSAGE topic with a fresh msg_id, and replies are matched in the shared
 * inbox by topic and either msg_id or content. Companion-object state lasts across tests, so the
 * broker client and the process start only once. Tests run in name order, and activate binds the
 * device only until a test clears activated.
 */
package com.ixdavo.cloud

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.ixdavo.FakeDaemon
import com.ixdavo.cloud.business.unlock.UnlockBusiness
import com.ixdavo.cloud.common.CloudManager
import com.ixdavo.cloud.common.AutoDeployCfg
import com.ixdavo.cloud.entity.DeviceCallLogEntity
import com.ixdavo.cloud.entity.DeviceOpenDoorLogEntity
import com.ixdavo.cloud.entity.MqttConf
import com.ixdavo.cloud.mqtt.CommonMqttManager
import com.ixdavo.cloud.mqtt.paho.PahoMqttManager
import com.ixdavo.cloud.network.base.ApiResultCallback
import com.ixdavo.cloud.network.base.AppException
import com.ixdavo.cloud.network.entity.response.DeliveryResidentResponse
import com.ixdavo.cloud.network.entity.response.GenerateQrCodeResponse
import com.ixdavo.cloud.network.httpRequestCoroutine
import com.ixdavo.cloud.password.TempQRCodeManager
import com.ixdavo.cloud.sip.RoomSipManager
import com.ixdavo.cloud.utils.http.SignUtil
import com.ixdavo.misc.SysAccess
import com.ixdavo.misc.SysSpecial
import com.ixdavo.misc.SysTalk
import com.ixdavo.misc.cloud.CloudHelper
import com.ixdavo.misc.delivery.DeliveryHelper
import com.ixdavo.model.ApiServiceImpl
import com.ixdavo.model.person.PersonHelper
import com.ixdavo.panel.R
import com.ixdavo.panel.talk.TalkViewModel
import com.ixdavo.setup.delivery.DeliveryActivity
import com.ixdavo.v700.dmsg
import com.ixdavo.v700.dxml
import com.ixdavo.v700.sys
import com.ixdavo.v700.utils
import org.eclipse.paho.android.service.MqttService
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowStatFs
import java.io.File
import java.nio.file.Files
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue

/**
 * The cloud jobs through the app's own start path (CloudHelper.mqttStart, CMS mode, tcp://<server>:11883) against
 * the local mosquitto and the cloud stand-in (stubs/cloud/cloud.py). The device connects once (the app's cycle waits
 * a minute before its first try); the tests then play the cloud.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class CloudJobsTest {
    /**
     * JUnit creates a new instance for each test, so state that must last across tests lives here.
     */
    companion object {
        /**
         * The device's MAC forms the command topic suffix and the mac_address field of every
         * command.
         */
        private val mac: String = utils.getLocalMac()
        /**
         * Holds every message seen on any topic, including the cloud's own commands, because the
         * subscription is "#". The queue is thread-safe because paho's thread adds to it while the
         * test thread polls.
         */
        private val inbox = LinkedBlockingQueue<Pair<String, JSONObject>>()
        private var cloud: MqttClient? = null
        private var httpPort = 0
        /**
         * The HTTP process serves files from this directory under /files/, and tests look up
         * uploaded snapshots here by name.
         */
        private val dir: File = Files.createTempDirectory("cloud").toFile()
        /**
         * The HTTP process's data file. Tests rewrite it to choose what the cloud answers and
         * write back the secret-only form afterwards.
         */
        private val project = File(dir, "project.json")
        private const val SECRET = "s3cret"
        /**
         * Set once activate's DEVICE_UPDATE has been acknowledged; tests that drop the binding set
         * it back to false.
         */
        private var activated = false
    }

    @Before
    fun setUp() {
        val app = RuntimeEnvironment.getApplication()
        SysTalk.mContext = app
        // what Android does on bindService: the client gets the MqttService's binder
        val service = Robolectric.buildService(MqttService::class.java).create().get()
        // Makes bindService for MqttService hand out the real service's binder, so paho's Android
        // client can bind under Robolectric. This has to be repeated for every test, because it
        // runs before the early return.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, MqttService::class.java), service.onBind(Intent()))
        // Only the first test gets past here; every later setUp keeps the connection and process
        // already started.
        if (cloud != null) return
        cloud = MqttClient("tcp://localhost:11883", "cloud-" + UUID.randomUUID(), MemoryPersistence()).apply {
            connect()
            // The callback runs on paho's thread and only enqueues the message; parsing assumes
            // every payload is a JSON object.
            subscribe("#") { topic, msg -> inbox.add(topic to JSONObject(String(msg.payload))) }
        }
        project.writeText(JSONObject().put("secret", SECRET).toString())
        // The script path is relative, so the tests must run from the folder that contains stubs/.
        val proc = ProcessBuilder("python3", "stubs/cloud/cloud.py", "serve", "--data", project.path)
            .redirectError(ProcessBuilder.Redirect.INHERIT).start()
        // There is no class-level teardown, so a shutdown hook ends the child process when the JVM
        // exits.
        Runtime.getRuntime().addShutdownHook(Thread { proc.destroy() })
        // Reads the port as the second space-separated word of the process's first output line;
        // for example, "serving 8123" gives 8123. This call blocks until that line appears.
        httpPort = proc.inputStream.bufferedReader().readLine().split(" ")[1].toInt()
        // the app's CMS setting: registration to the CMS at this server
        File("/ixdavo/data").mkdirs()
        File(MqttConf.FILE_NAME).writeText("<conf><enable>2</enable><cms_ip>localhost</cms_ip></conf>")
        PersonHelper.load() // the stores are loaded at start-up, before the cloud is joined
        CommonMqttManager.mqttClose() // a connection an earlier start in this JVM made is dropped: the device starts anew
        CloudHelper.mqttStart()
        // Waits up to 90 s because the header notes that the app's cycle waits a minute before its
        // first try. Subscriptions must also be complete, or early commands would be missed.
        waitFor(90_000) { CloudHelper.mqttIsConnected() && PahoMqttManager.checkSubscribeAll() }
    }

    /**
     * Checks ok about every 50 ms and idles the main looper on each round, so work the app posts
     * to the main thread still runs while the test thread waits. It fails with "timed out" once
     * the deadline passes.
     */
    private fun waitFor(ms: Long, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!ok()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    /** Publishes the cloud's command to the device's topic; returns its msg_id. */
    private fun command(action: String, fields: JSONObject): String {
        val id = UUID.randomUUID().toString()
        // The caller's object is changed in place and sent as the whole command.
        fields.put("action", action).put("msg_id", id).put("mac_address", mac).put("version", "20250430")
        // Publishes with QoS 1 and retained set to false, so the broker does not keep the command
        // for later subscribers.
        cloud!!.publish("TO_DEVICE_MESSAGE_$mac", fields.toString().toByteArray(), 1, false)
        return id
    }

    /** The device's next message on topic that matches. */
    private fun next(topic: String, match: (JSONObject) -> Boolean): JSONObject {
        var found: JSONObject? = null
        waitFor(30_000) {
            // Each poll removes one message. Messages that do not match are dropped for good, so a
            // reply a later call would need must not arrive before the one awaited here.
            val m = inbox.poll()
            if (m != null && m.first == topic && match(m.second)) found = m.second
            found != null
        }
        // Not null here, because waitFor only returns once found is set.
        return found!!
    }

    /** The device's answer on topic with msgId. */
    private fun ack(topic: String, msgId: String) = next(topic) { it.optString("msg_id") == msgId }

    /**
     * Binds the device to this cloud once, with a DEVICE_UPDATE that carries the HTTP port, the
     * secret, one relay and SIP settings, and then waits for the settings to take effect.
     */
    private fun activate() {
        if (activated) return
        // the cloud sends the LAN setting the device has (else the device reconfigures its LAN and reconnects later)
        val lan = dmsg().apply { to("/settings/lan/query", null) }
        // Reads the device's current DHCP flag: 1 gives net_type 1 and any other value gives 2, so
        // the update repeats the LAN mode the device already has.
        val netType = if (dxml().apply { parse(lan.mBody) }.getInt("/params/dhcp", 0) == 1) 1 else 2
        // The activation test expects device_id 12030005 to become building 12, unit 3 and panel
        // index 5, sip_domain to become realm sip.example.org:5060, and relay_list's name to
        // become relay 0's name.
        val id = command("DEVICE_UPDATE", JSONObject(
            """{"type":"1","device_id":"12030005","name":"Gate A","project_id":"p1","allowed_edit":true,
              "api_domain":"http://localhost:$httpPort","file_upload_api_url":"http://localhost:$httpPort/upload",
              "secret":"$SECRET","encryption_key":"k","topic_prefix":"","project_topic":"",
              "relay_list":[{"relay_name":"Front","unlock_delay":0,"unlock_time":5,"dtmf":"#"}],
              "elevator_floor_configure":0,"sip_account":"1001","sip_password":"pw","sip_transport":"",
              "sip_domain":"sip.example.org","project_sip_account":"9000","project_sip_account_list":[],
              "delivery_enable":1,"time_zone_id":"","net_type":$netType,"ip":"${utils.getIPAddress()}",
              "subnet_mask":"","gateway":"","dns":""}"""))
        val info = ack("ixdavo_device_info_post", id)
        // A code of "0" in the info post is the success that activation requires.
        assertEquals("0", info.getString("code"))
        // The SIP account is applied after the acknowledgement is sent, so it is awaited
        // separately.
        waitFor(10_000) { sys.sip.user == "1001" }
        activated = true
    }

    @Test
    fun j86_connectsThroughTheCmsSetting() {
        // Shows that the CMS setting written in setUp built the endpoint from cms_ip and port
        // 11883.
        assertEquals("tcp://localhost:11883", MqttConf.customer_endpoint)
        assertTrue(CloudHelper.mqttIsConnected())
    }

    @Test
    fun j86_aSecondStartKeepsAnsweringTheCloud() {
        CloudHelper.mqttStart() // SysTalk created again in the same process
        val id = command("DEVICE_URGENT_DOOR_UPDATE", JSONObject("""{"relay_list":[0],"rule":0}"""))
        // The rule in the answer echoes the command's rule of 0, which shows the handler still
        // answers after the second start.
        assertEquals(0, ack("ixdavo_device_urgent_door_response", id).getInt("rule"))
    }

    @Test
    fun j87_aNewCmsServerIsConnectedTo() {
        CloudHelper.setServer(MqttConf.REGISTER_CMS, "127.0.0.1")
        waitFor(90_000) { MqttConf.customer_endpoint == "tcp://127.0.0.1:11883" && CloudHelper.mqttIsConnected() &&
            PahoMqttManager.checkSubscribeAll() }
        activated = false // the binding to the old server is dropped
        val id = command("DEVICE_URGENT_DOOR_UPDATE", JSONObject("""{"relay_list":[0],"rule":0}"""))
        ack("ixdavo_device_urgent_door_response", id)
    }

    @Test
    fun j87_autoDeployAsksForTheEndpointAndReportsTheProject() {
        CloudHelper.reportDeploymentDeviceInfo(AutoDeployCfg(1, "P-77", "Gate A"))
        // The endpoint request carries no msg_id, so it is matched by its project_no.
        next("ixdavo_get_endpoint_config") { it.optString("project_no") == "P-77" }
        val id = command("SET_ENDPOINT_CONFIG", JSONObject().put("switching_region", "1"))
        val report = ack("ixdavo_device_switch_post", id)
        assertEquals("P-77", report.getString("project_no"))
        // The switching_region text "1" is kept as the integer region 1.
        assertEquals(1, MqttConf.region)
    }

    @Test
    fun j87_renameOnTheWebKeepsTheProject() {
        activate()
        CloudHelper.saveAutoDeployData(AutoDeployCfg(1, "P-77", "Gate A"))
        // The GET result is reused as the POST body with deviceName changed and panel_mode set
        // from current_panel_mode; fluentPut changes the object and returns it.
        val settings = ApiServiceImpl.devSettings("GET", "") as com.alibaba.fastjson.JSONObject
        ApiServiceImpl.devSettings("POST", settings.fluentPut("deviceName", "Gate B")
            .fluentPut("panel_mode", settings["current_panel_mode"]).toJSONString())
        assertEquals("P-77", CloudHelper.getAutoDeployData().projectId)
        assertEquals("Gate B", CloudHelper.getAutoDeployData().deviceName)
        // apiDomain still holds the activation value, so the rename did not drop the cloud
        // binding.
        assertEquals("http://localhost:$httpPort", MqttConf.apiDomain) // still bound
    }

    @Test
    fun j88_regionSwitchSavesTheRegionReconnectsAndReports() {
        val id = command("SWITCH_AWS", JSONObject().put("switching_region", "2"))
        ack("ixdavo_device_switch_post", id)
        // The region moves to 2, and the device is connected again before the check.
        assertEquals(2, MqttConf.region)
        assertTrue(CloudHelper.mqttIsConnected())
        // the same region again is only answered
        val again = command("SWITCH_AWS", JSONObject().put("switching_region", "2"))
        ack("ixdavo_device_switch_post", again)
    }

    @Test
    fun j89_activationSetsSipRelaysAndIds() {
        activate()
        assertEquals(12, sys.talk.building)
        assertEquals(3, sys.talk.unit)
        assertEquals(5, sys.panel.index)
        assertEquals("sip.example.org:5060", sys.sip.realm)
        assertEquals("Front", SysAccess.lock.relayNames[0])
        assertEquals("http://localhost:$httpPort", MqttConf.apiDomain)
    }

    @Test
    fun j90_deleteUnbindsReconnectsAndAnswers() {
        activate()
        val id = command("DEVICE_DELETE", JSONObject().put("topic_prefix", ""))
        ack("ixdavo_device_switch_post", id)
        // After the delete, is_deleted is 1 and apiDomain is empty, which is why activated is
        // reset below.
        assertEquals(1, MqttConf.is_deleted)
        assertEquals("", MqttConf.apiDomain)
        assertTrue(CloudHelper.mqttIsConnected())
        activated = false
    }

    @Test
    fun j91_dataSyncFetchesEveryPage() {
        activate()
        val rooms = JSONArray()
        // Three rooms with page_size 2 give two pages, rooms 1 and 2 and then room 3, so two
        // progress reports are expected for one msg_id.
        for (r in 1..3) rooms.put(JSONObject("""{"action":"update","appEnable":1,"buildingName":"1","unitName":"1",
            "roomName":"10$r","callDuration":30,"callMode":0,"countryCode":"","id":$r,"sipAccount":"70$r",
            "sipDomain":"sip.example.org","sipEnable":1,"tels":[],"vasEnable":0,"vasStatus":0}"""))
        // Gives user 77 one IC card and a PIN, and links it to room 101.
        val users = JSONArray().put(JSONObject("""{"action":"update","buildingName":"1","unitName":"1","roomName":"101",
            "face":"","faceMd5":"","fullName":"Ann Lee","ic":[{"cardNumber":"12345678"}],"id":7,"pinCode":"4711",
            "role":0,"userId":77}"""))
        project.writeText(JSONObject().put("secret", SECRET).put("page_size", 2).put("rooms", rooms)
            .put("users", users).toString())
        val id = command("DEVICE_SYNC", JSONObject().put("condition", ""))
        // Each page's report has to carry status 0, and the reply text is shown if it does not.
        for (page in 1..2) ack("ixdavo_senior_qos_post", id).let { assertEquals(it.toString(), 0, it.optInt("status")) }
        // Room 103 comes on the last page, so seeing it means both pages have been applied.
        waitFor(10_000) { RoomSipManager.findRoomSipInfo(1, 1, 103) != null }
        assertNotNull(RoomSipManager.findRoomSipInfo(1, 1, 101))
        assertEquals("Ann Lee", PersonHelper.findUserByUserId("77", false)?.name)
    }

    @Test
    fun j91_dataSyncWithAWrongSignatureIsRefused() {
        activate()
        // Another secret makes the device's signature check fail, and the device answers status
        // -1. The file is then put back to the shared secret.
        project.writeText(JSONObject().put("secret", "other").toString())
        val id = command("DEVICE_SYNC", JSONObject().put("condition", ""))
        assertEquals(-1, ack("ixdavo_senior_qos_post", id).getInt("status"))
        project.writeText(JSONObject().put("secret", SECRET).toString())
    }

    @Test
    fun j92_roomSipIsBoundAndUnbound() {
        val room = JSONObject("""{"bind_id":"b9","building_name":"2","unit_name":"1","room_name":"204","call_mode":"1",
            "app_enable":"1","vas_enable":"0","vas_status":"0","sip_account":"8204","sip_domain":"sip.example.org"}""")
        val id = command("ROOM_SIP_INFO", room)
        // The bind answer carries status 0, and the room's SIP account is then found by building,
        // unit and room.
        assertEquals(0, ack("ixdavo_device_room_sip_response", id).getInt("status"))
        assertEquals("8204", RoomSipManager.findRoomSipInfo(2, 1, 204)?.sipAccount)
        val del = command("ROOM_SIP_DELETE", room)
        assertEquals(0, ack("ixdavo_device_room_sip_delete_response", del).getInt("status"))
        // After the delete, no SIP entry remains for room 204.
        assertEquals(null, RoomSipManager.findRoomSipInfo(2, 1, 204))
    }

    @Test
    fun j94_icCardBatchIsAppliedAndAcknowledged() {
        activate()
        val id = command("IC_CARD_SYNC_BATCH", JSONObject().put("data", JSONArray().put(JSONObject(
            """{"bind_id":"b1","user_id":"77","user_name":"Ann Lee","building_name":"1","unit_name":"1",
              "room_name":"101","card":[{"card_number":"99887766","relay_index":0}]}"""))))
        // The batch answer lists one result per item, each with its bind_id and a code where 0 is
        // success.
        val item = ack("ixdavo_senior_qos_post", id).getJSONArray("data").getJSONObject(0)
        assertEquals("b1", item.getString("bind_id"))
        assertEquals(item.toString(), 0, item.getInt("code"))
        // The new card number now resolves to the user named in the batch.
        assertEquals("Ann Lee", PersonHelper.findUserByCardNo("99887766")?.name)
    }

    @Test
    fun j94_faceIsDownloadedAddedAndAcknowledged() {
        val img = java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_INT_RGB)
        javax.imageio.ImageIO.write(img, "jpg", File(dir, "face88.jpg"))
        // Registers 1 shl 20 = 1,048,576 blocks on /, half of them free and half available, so the
        // device sees free storage before it downloads.
        ShadowStatFs.registerStats("/", 1 shl 20, 1 shl 19, 1 shl 19) // the device's free storage
        val id = command("FACE_RECOGNITION", JSONObject("""{"id":"f88","user_id":"88","fullName":"Bo Berg","buildingName":"1",
            "unitName":"1","roomName":"102","faceMd5":"m88","task_id":"t1",
            "facePhoto":"http://localhost:$httpPort/files/face88.jpg"}"""))
        val result = ack("face_recognition_return", id)
        // The downloaded copy is removed before the assertions, so it does not outlast a failure.
        File("/sdcard/Download/addFacePic/face88.jpg").delete()
        assertEquals(result.toString(), 0, result.getInt("status"))
        assertEquals("Bo Berg", PersonHelper.findUserByUserId("88", false)?.name)
    }

    @Test
    fun j95_upgradeFileIsDownloadedCheckedAndHandedOn() {
        val parts = listOf("first half ".toByteArray(), "second half".toByteArray())
        val urls = JSONArray()
        parts.forEachIndexed { i, b ->
            File(dir, "part$i").writeBytes(b)
            // Each part's MD5 is written as lowercase hex, two digits per byte via %02x, which
            // gives 32 characters.
            val md5 = MessageDigest.getInstance("MD5").digest(b).joinToString("") { "%02x".format(it) }
            urls.put(JSONObject().put("fileUrl", "http://localhost:$httpPort/files/part$i").put("index", i).put("md5", md5))
        }
        val download = File("sdcard/Download") // the image's place, relative to the working folder as on the device
        val made = !download.exists()
        download.mkdirs()
        try {
            // a part whose md5 does not match fails the upgrade, once, and a later good upgrade is taken
            val bad = JSONArray().put(JSONObject(urls.getJSONObject(0).toString()).put("md5", "0".repeat(32)))
            val badId = command("DEVICE_UPGRADE", JSONObject().put("upgrade_id", "u6").put("file_url", bad))
            // Status "1" marks the failed upgrade, while the good one below gives "0".
            assertEquals("1", ack("device_upgrade_result", badId).getString("status"))
            val id = command("DEVICE_UPGRADE", JSONObject().put("upgrade_id", "u7").put("file_url", urls))
            val result = ack("device_upgrade_result", id)
            assertEquals("0", result.getString("status"))
            assertEquals("u7", result.getString("upgrade_id"))
            // The parts are joined in index order: "first half " followed by "second half".
            assertEquals("first half second half", File(download, "upgrade.img").readText())
        } finally {
            // Removes sdcard only when this test created the Download folder.
            if (made) File("sdcard").deleteRecursively()
        }
    }

    @Test
    fun j96_remoteWebAccessWritesTheFrpSetup() {
        val bin = File("/ixdavo/bin/xfrpc")
        val made = !bin.exists()
        bin.parentFile!!.mkdirs()
        // Puts an empty file at /ixdavo/bin/xfrpc, which is deleted at the end only if this test
        // created it.
        bin.createNewFile()
        SysSpecial.remote.enable = 1
        try {
            val id = command("FRP_INFO_SEND", JSONObject("""{"bind_port":"7000","vhost_http_port":"80","access_user":"a",
                "access_pwd":"p","token":"t0k","domain":"d.example.org","server_addr":"frp.example.org","connect_time":5,
                "frp_log_id":"f1"}"""))
            val result = ack("ixdavo_senior_qos_post", id)
            assertEquals("0", result.getString("status"))
            assertEquals("f1", result.getString("frp_log_id"))
            val ini = File("/ixdavo/cfg/frpc.ini").readText()
            // The ini written to /ixdavo/cfg/frpc.ini must hold the command's server_addr and
            // token; the message shows the whole file.
            assertTrue(ini, ini.contains("server_addr = frp.example.org") && ini.contains("token = t0k"))
        } finally {
            if (made) bin.delete()
        }
    }

    @Test
    fun j98_unlockLogIsUploadedWithItsSnapshot() {
        activate()
        val snap = File(dir, "snap.jpg").apply { writeBytes(byteArrayOf(-1, -40, -1, -32, 1, 2, 3, -1, -39)) }
        val id = UUID.randomUUID().toString()
        // The id placed in the log entity comes back as the log's msg_id, which the ack below
        // matches.
        UnlockBusiness.reportUnlocking(snap.path, DeviceOpenDoorLogEntity("1700000000", "Gate A", "0", "4", "u1", "1",
            "", id, "", "", "1", "1", "101", "Ann Lee", "77", "0"), null)
        val log = ack("ixdavo_device_opendoor_log", id)
        assertEquals("u1", log.getString("unlock_user"))
        // The last path segment of the snapshot URL names the file the upload left in dir, which
        // must match the local snapshot byte for byte.
        val name = log.getString("snapshot").substringAfterLast('/')
        assertTrue(File(dir, name).readBytes().contentEquals(snap.readBytes()))
    }

    @Test
    fun j97_urgentDoorIsAnswered() {
        val id = command("DEVICE_URGENT_DOOR_UPDATE", JSONObject("""{"relay_list":[0],"rule":1}"""))
        // The answer echoes rule 1 from the command.
        assertEquals(1, ack("ixdavo_device_urgent_door_response", id).getInt("rule"))
    }

    @Test
    fun j97_vasResultSetsTheRoomsServices() {
        val room = JSONObject("""{"bind_id":"b8","building_name":"3","unit_name":"1","room_name":"301","call_mode":"1",
            "app_enable":"1","vas_enable":"0","vas_status":"0","sip_account":"8301","sip_domain":"sip.example.org"}""")
        // Binds room 301 first, so the VAS result has a room to change.
        ack("ixdavo_device_room_sip_response", command("ROOM_SIP_INFO", room))
        // Building, unit and room are sent as numbers here. No reply is awaited, so the room's
        // flags are polled instead.
        command("VAS_ENABLE_RESULT", JSONObject("""{"building_name":3,"unit_name":1,"room_name":301,"call_duration":30,
            "app_enable":0,"vas_enable":1,"vas_status":1}"""))
        waitFor(10_000) { RoomSipManager.findRoomSipInfo(3, 1, 301)!!.vasEnable() }
        assertTrue(RoomSipManager.findRoomSipInfo(3, 1, 301)!!.vasStatus())
        assertTrue(!RoomSipManager.findRoomSipInfo(3, 1, 301)!!.appEnable())
        // Unbinds room 301 so that no later test finds it.
        ack("ixdavo_device_room_sip_delete_response", command("ROOM_SIP_DELETE", room))
    }

    @Test
    fun j97_visitorCountFromTheCloudUpdatesTheTemporaryCode() {
        activate()
        project.writeText(JSONObject().put("secret", SECRET).put("temp_qrcodes", JSONArray().put(JSONObject(
            """{"userId":77,"buildingName":"1","unitName":"1","roomName":"101","fullName":"Ann Lee","visitorId":"v5",
              "action":"update","startTime":0,"endTime":4102444800,"type":"1","num":3,"repeatMode":0,"repeatDate":"",
              "pinCode":"135790","trxId":5,"relayList":[0]}"""))).toString())
        // Loads visitor v5 with num 3 through a sync that must report status 0.
        assertEquals(0, ack("ixdavo_senior_qos_post", command("DEVICE_SYNC", JSONObject().put("condition", ""))).optInt("status"))
        assertEquals(3, TempQRCodeManager.findUserIdByVisitorId("v5")!!.num)
        // The visitor count has no matching reply, so the num change to 1 is polled.
        command("SYNC_VISITOR_NUM", JSONObject().put("visitor", JSONArray().put(JSONObject().put("id", "v5").put("num", 1))))
        waitFor(10_000) { TempQRCodeManager.findUserIdByVisitorId("v5")!!.num == 1 }
        project.writeText(JSONObject().put("secret", SECRET).toString())
    }

    @Test
    fun j97_createErrorIsKeptAsTheRegistrationStatus() {
        val cfg = CloudManager.getInstance().deviceCloudCfg
        // Keeps the current registration status so finally can restore and save it.
        val (code, msg) = cfg.cloudRegistrationStatusCode to cfg.cloudRegistrationStatusMsg
        try {
            command("DEVICE_CREATE_ERROR", JSONObject().put("code", 200100007).put("msg", "device exists").put("project_no", "P-1"))
            // The numeric code 200100007 is read back as the string "200100007".
            waitFor(10_000) { CloudHelper.getCloudRegisterErrorCode() == "200100007" }
        } finally {
            cfg.cloudRegistrationStatusCode = code
            cfg.cloudRegistrationStatusMsg = msg
            CloudManager.getInstance().saveDeviceCloudCfg(cfg)
        }
    }

    @Test
    fun j97_rebootIsHandedToTheDevice() {
        FakeDaemon("/upgrade", "").use { root ->
            command("REBOOT_DEVICE", JSONObject())
            var cmd: String? = null
            waitFor(10_000) { cmd = root.next("/upgrade/root/cmd", 50); cmd != null }
            // The command read from /upgrade/root/cmd has to contain the reboot element; the
            // message shows the command text.
            assertTrue(cmd, cmd!!.contains("<cmd>reboot</cmd>"))
        }
    }

    @Test
    fun j98_callLogIsUploadedWithItsSnapshot() {
        activate()
        val jpeg = byteArrayOf(-1, -40, -1, -32, 4, 5, 6, -1, -39)
        val snap = File(dir, "call.jpg").apply { writeBytes(jpeg) }
        TalkViewModel().postCallLogToCloud(DeviceCallLogEntity("1700000000", "Gate A", "12030005", "1", "", "1010101", "2",
            "12", "1", "2", "c1"), snap.path)
        // The call log carries no msg_id, so it is matched on the callee_id given in the entity.
        val log = next("ixdavo_device_call_log") { it.optString("callee_id") == "1010101" }
        assertEquals("1", log.getString("is_answer"))
        // The snapshot name from the log must point to a file in dir whose bytes equal those sent.
        assertTrue(File(dir, log.getString("snapshot").substringAfterLast('/')).readBytes().contentEquals(jpeg))
    }

    /** Runs one of the app's cloud HTTP requests and waits for its answer. */
    private fun <T> http(call: (ApiResultCallback<T>) -> Unit): T {
        var result: Any? = null
        call(object : ApiResultCallback<T> {
            override fun onSuccess(data: T) { result = data }
            override fun onError(appException: AppException) { result = appException }
        })
        waitFor(10_000) { result != null }
        @Suppress("UNCHECKED_CAST") return result as T
    }

    @Test
    fun deliveryResidentsComeFromTheCloud() {
        activate()
        project.writeText(JSONObject().put("secret", SECRET).put("users", JSONArray().put(JSONObject(
            """{"userId":77,"fullName":"Ann Lee","buildingName":"1","unitName":"1","roomName":"101"}"""))).toString())
        // The resident list comes from the users array written just above, so only Ann Lee is
        // expected.
        val residents = http<List<DeliveryResidentResponse>> { DeliveryHelper.fetchResidents(it) }
        assertEquals("Ann Lee", residents.single().fullName)
        project.writeText(JSONObject().put("secret", SECRET).toString())
    }

    @Test
    fun deliveryScreenNotifiesTheChosenResident() {
        activate()
        project.writeText(JSONObject().put("secret", SECRET).put("users", JSONArray().put(JSONObject(
            """{"userId":77,"fullName":"Ann Lee","buildingName":"1","unitName":"1","roomName":"101"}"""))).toString())
        // The delivery code given to the screen becomes the password in the notice the cloud
        // receives.
        val screen = Robolectric.buildActivity(DeliveryActivity::class.java,
            Intent().putExtra(DeliveryActivity.INTENT_DELIVERY_CODE, "7788")).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.delivery_rv)
        // Rows appear only after the residents have been fetched over HTTP, so the wait lasts
        // until the first row is bound.
        waitFor(10_000) { list.findViewHolderForAdapterPosition(0) != null }
        val msg = list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.iv_msg)
        assertTrue(msg.width > 0 && msg.height > 0) // shown, so a finger can touch it
        msg.performClick()
        // Confirms in the dialog that the click opened, which sends the notice.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnOK).performClick()
        // Matched by action, because the notice answers no command and carries no msg_id from the
        // test.
        val notice = next("ixdavo_senior_qos_post") { it.optString("action") == "EXPRESS_NOTICE_RESP" }
        assertEquals("77", notice.getString("user_id"))
        assertEquals("1", notice.getString("parcel_quantity"))
        assertEquals("7788", notice.getString("password"))
        project.writeText(JSONObject().put("secret", SECRET).toString())
    }

    @Test
    fun qrCodeComesFromTheCloud() {
        activate()
        val qr = http<GenerateQrCodeResponse> { httpRequestCoroutine.generateQrCode(it) }
        // The HTTP side returns a 32-character code that is valid for 60 seconds.
        assertEquals(32, qr.qrCode.length)
        assertEquals(60, qr.validSeconds)
    }

    @Test
    fun j93_remoteUnlockOpensTheRelayAndAnswers() {
        val id = command("DEVICE_UNLOCK", JSONObject("""{"index":"0","unlock_way":"4","user_id":"","user_type":"0",
            "unlock_user":"u1","unlock_user_name":"Ann","timestamp":"1"}"""))
        assertEquals(0, ack("ixdavo_device_unlock_result", id).optInt("status"))
    }

    @Test
    fun j93_unlockOfAnUnknownRelayIsRefused() {
        val id = command("DEVICE_UNLOCK", JSONObject("""{"index":"9","unlock_way":"4","user_id":"","user_type":"0",
            "unlock_user":"u1","unlock_user_name":"Ann","timestamp":"1"}"""))
        // Relay index 9 is not among the device's relays, so the unlock result is status -1.
        assertEquals(-1, ack("ixdavo_device_unlock_result", id).getInt("status"))
    }

    @Test
    fun sign_isHmacSha256OfDataAndTimestamp() {
        // Key, data and timestamp are passed separately. The expected value is 64 hex characters,
        // the length of a SHA-256 digest in hex.
        assertEquals("f7bc83f430538424b13298e6aa6fb143ef4d59a14946175997479dbc2d1a3cd8",
            SignUtil.getSign("key", "The quick brown fox jumps over the lazy ", "dog"))
    }
}
