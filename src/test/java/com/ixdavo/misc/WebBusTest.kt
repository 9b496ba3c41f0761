package com.ixdavo.misc

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.ixdavo.api.ApiDevent
import com.ixdavo.cloud.entity.MqttConf
import com.ixdavo.model.ApiServiceImpl
import com.ixdavo.model.event.EventResult
import com.ixdavo.v700.dmsg
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File

/**
 * The web jobs as the device's web server runs them: SysTalk started, each request handed to the
 * handler that the receiver registered for its url. Device folders made here are removed after.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
abstract class WebBusTest {
    private val roots = listOf("/ixdavo", "/sdcard/http", "/var/httpd")
    private val before = HashSet<String>()

    @Before
    fun startSysTalk() {
        roots.forEach { r -> File(r).walk().forEach { before.add(it.path) } }
        listOf("/ixdavo/cfg/http", "/ixdavo/data/local", "/sdcard/http", "/var/httpd/data").forEach { File(it).mkdirs() }
        if (started) {
            // ApiDeventTest, in the same sandbox, registers a service of its own.
            ApiDevent.apiList.clear()
            ApiDevent.setup(ApiServiceImpl)
        } else {
            Robolectric.buildService(SysTalk::class.java).create()
        }
        started = true
        SysTalk.mContext = RuntimeEnvironment.getApplication()
        MqttConf.enable = MqttConf.REGISTER_DISABLE // a device on its own: no cloud, no CMS
    }

    @After
    fun removeMadeFiles() {
        roots.flatMap { File(it).walkBottomUp().toList() }.filter { it.path !in before }.forEach { it.delete() }
    }

    /** The dmsg request the web server sends; the handler's first answer. */
    fun ui(url: String, body: String): EventResult {
        var result: EventResult? = null
        assertTrue(url, dmsg.dispatch(url, body) { if (result == null) result = it })
        return result!!
    }

    /** A REST request /api/v1/[uri] as the web server forwards it. */
    fun api(uri: String, method: String = "GET", data: String = "{}"): JSONObject =
        JSON.parseObject(ui(dmsg.API, """{"uri":"/api/v1$uri","method":"$method","data":$data}""").body)

    fun get(uri: String): JSONObject = api(uri).getJSONObject("data")

    /** For the handlers that store in the background: true once cond holds, within 2 s. */
    fun eventually(cond: () -> Boolean): Boolean {
        repeat(40) { if (cond()) return true; Thread.sleep(50) }
        return cond()
    }

    companion object {
        private var started = false
    }
}
