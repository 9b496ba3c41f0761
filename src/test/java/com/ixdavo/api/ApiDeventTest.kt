/*
 * Sends a PUT for the device language through ApiDevent.execute and checks the code and message of
 * each JSON reply. The ApiService behind it is a dynamic proxy that answers only devLanguage, so
 * the replies come from ApiDevent's routing plus the requireParams check inside that proxy. Three
 * requests cover a missing parameter, a wrongly typed one and a valid one.
 */
package com.ixdavo.api

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.lang.reflect.Proxy

/** J66-J80 rest on this: a REST request routed by ApiDevent, its parameters checked by ApiParams. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ApiDeventTest {

    /**
     * Embeds data as raw JSON in the request's data field and parses the reply, so data must
     * itself be valid JSON text.
     */
    private fun call(data: String): JSONObject = JSON.parseObject(
        ApiDevent.execute("""{"uri":"/api/v1/device/language","method":"PUT","data":$data}""")
    )

    @Test
    fun parameterChecksAnswerRequests() {
        // The services' side (ApiServiceImpl.devLanguage) as far as its parameter check.
        val service = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ApiService::class.java)) { _, m, args ->
            if (m.name != "devLanguage") return@newProxyInstance null
            // The proxy reads the request body from the second argument, so devLanguage has to
            // receive the JSON string there.
            val obj = JSON.parseObject(args[1] as String)
            requireParams(obj, "language" to ApiParamType.STRING)
            mapOf("language" to obj.getString("language"))
        } as ApiService
        // Clearing apiList first means routes left by an earlier setup in the same JVM cannot
        // answer in place of this proxy.
        ApiDevent.apiList.clear()
        ApiDevent.setup(service)

        // An empty object has no language key, so the missing-parameter message is expected.
        val missing = call("{}")
        assertEquals(ApiDevent.REQ_ERROR, missing.getIntValue("code"))
        assertEquals("Missing required parameter(s): language", missing.getString("message"))

        // The number 5 where a string is required gives the type message, which names the expected
        // type.
        val wrongType = call("""{"language":5}""")
        assertEquals(ApiDevent.REQ_ERROR, wrongType.getIntValue("code"))
        assertEquals("Invalid type for parameter(s): language (expected string)", wrongType.getString("message"))

        // A string value passes the check, and the proxy's map comes back as the data of a success
        // reply.
        val ok = call("""{"language":"en"}""")
        assertEquals(ApiDevent.REQ_SUCCESS, ok.getIntValue("code"))
        assertEquals("en", ok.getJSONObject("data").getString("language"))
    }
}
