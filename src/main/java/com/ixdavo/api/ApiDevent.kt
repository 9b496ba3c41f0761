/*
 * Routes JSON-encoded requests to handler functions keyed by URI path, then wraps each handler's
 * result in a JSON reply that carries a status code, a message, a timestamp in seconds and a
 * payload. setup fills apiList with ApiEvent entries. Each entry binds a full path under the
 * /api/v1 prefix to a method reference on the given ApiService. execute must run after setup, or
 * no path matches and every request gets the failure reply. execute parses the body into
 * FormUrlBean, scans apiList in registration order, and calls the matching action with the request
 * method and the data as a string.
 */
package com.ixdavo.api

import android.util.Log
import com.alibaba.fastjson.JSON

object ApiDevent {

    /**
     * API_VERSION feeds VER, so changing it moves every registered path: "v1" gives the prefix
     * "/api/v1".
     */
    val API_VERSION = "v1"

    val MODULE = "/api"
    /**
     * The prefix is built once when the object initializes, and ApiEvent reads MODULE and VER as
     * each entry is constructed.
     */
    val VER = "/" + API_VERSION

    /**
     * HTTP method names. execute passes the request's method string unchanged to each action as
     * its first argument.
     */
    val METHOD_GET    = "GET"
    val METHOD_POST   = "POST"
    val METHOD_PUT    = "PUT"
    val METHOD_DELETE = "DELETE"

    /**
     * Reply codes that execute puts into ReturnBean: 0 when a handler returns a non-null value, -2
     * when the matched handler throws or returns null, and -1 when no registered path matches.
     */
    val REQ_SUCCESS = 0
    val REQ_FAIL    = -1
    val REQ_ERROR   = -2

    val PANEL_MODE_LIST    = arrayListOf("Unit", "Gate Station", "Villa")
    val SIP_TRANSPORT_LIST = arrayListOf("UDP", "TCP", "TLS")

    val RELAYS_STATUS_CLOSED = "Closed"
    val RELAYS_STATUS_OPENED = "Opened"

    val RESOLUTION_LIST = arrayOf("320x240", "640x480", "1280x720", "1920x1080")

    /**
     * The action receives (method, data) and returns the reply payload, and execute treats a null
     * return as an error. The url is fixed in the constructor, so "/sip/status" becomes
     * "/api/v1/sip/status".
     */
    class ApiEvent(url: String, var action: (String, String) -> Any?) {
        var url = MODULE + VER + url                // 地址：模块 + 版本 + 请求路径
    }

    /**
     * Each call only appends and never clears or deduplicates, so calling setup twice keeps two
     * entries per path. execute then always dispatches to the handler bound to the first
     * ApiService passed in. The method references capture this apiService instance.
     */
    fun setup(apiService: ApiService) {
        apiList.add(ApiEvent("/sip/status", apiService::sipStatus))
        apiList.add(ApiEvent("/network/ntp", apiService::ntp))
        apiList.add(ApiEvent("/network/settings", apiService::networkSettings))
        apiList.add(ApiEvent("/network/cloud", apiService::networkCloud))
        apiList.add(ApiEvent("/device/info", apiService::getDevInfo))
        apiList.add(ApiEvent("/device/time", apiService::devTime))
        apiList.add(ApiEvent("/device/daylight/setting", apiService::daylightSetting))
        apiList.add(ApiEvent("/device/language", apiService::devLanguage))
        apiList.add(ApiEvent("/device/settings", apiService::devSettings))
        apiList.add(ApiEvent("/device/sip/settings", apiService::sipSettings))
        apiList.add(ApiEvent("/device/video/settings", apiService::videoSettings))
        apiList.add(ApiEvent("/device/payload/settings", apiService::payloadSettings))
        apiList.add(ApiEvent("/device/volume/settings", apiService::volSettings))
        apiList.add(ApiEvent("/access/card/reader", apiService::getCardReader))
        apiList.add(ApiEvent("/access/card/master", apiService::cardMaster))
        apiList.add(ApiEvent("/access/relays/status", apiService::getRelaysStatus))
        apiList.add(ApiEvent("/device/sip/enable", apiService::devSipEnable))
        apiList.add(ApiEvent("/device/relay/count", apiService::getRelayCount))
        apiList.add(ApiEvent("/device/relay/setting", apiService::relaySetting))
        apiList.add(ApiEvent("/device/input/count", apiService::getInputCount))
        apiList.add(ApiEvent("/device/input/setting", apiService::inputSetting))
        apiList.add(ApiEvent("/device/wiegand/setting", apiService::wiegandSetting))
        apiList.add(ApiEvent("/device/security/setting", apiService::securitySetting))
        apiList.add(ApiEvent("/device/face/setting", apiService::faceSetting))
        apiList.add(ApiEvent("/device/face/register", apiService::faceRegister))
        apiList.add(ApiEvent("/device/face/check", apiService::faceCheck))
        apiList.add(ApiEvent("/device/face/register/file", apiService::faceRegisterFile))
        apiList.add(ApiEvent("/device/http/unlock/setting", apiService::httpUnlockSetting))
        apiList.add(ApiEvent("/device/unlock/hangup", apiService::unlockHangupSettings))
        apiList.add(ApiEvent("/device/card/settings", apiService::cardSettings))
        apiList.add(ApiEvent("/device/password", apiService::passwordSettings))
        apiList.add(ApiEvent("/device/sip/status", apiService::sipStatusSettings))
        apiList.add(ApiEvent("/device/ringgroup/mode", apiService::ringgroupModeSettings))
        apiList.add(ApiEvent("/device/ringgroup/list", apiService::ringgroupListSettings))
        apiList.add(ApiEvent("/device/ringgroup/setting", apiService::ringgroupSetting))
        apiList.add(ApiEvent("/device/ringgroup/file/setting", apiService::ringgroupFileSettings))
        apiList.add(ApiEvent("/device/talk/setting", apiService::talkSettings))
        apiList.add(ApiEvent("/device/phonebook/list", apiService::phonebookListSettings))
        apiList.add(ApiEvent("/device/phonebook/file/setting", apiService::phonebookFileSettings))
        apiList.add(ApiEvent("/device/home/setting", apiService::homeFileSettings))
        apiList.add(ApiEvent("/system/backup", apiService::backupSettings))
        apiList.add(ApiEvent("/system/reboot", apiService::rebootSettings))
        apiList.add(ApiEvent("/system/reset", apiService::resetSettings))
        apiList.add(ApiEvent("/system/upgrade", apiService::upgradeSettings))
        apiList.add(ApiEvent("/system/capture", apiService::captureSettings))
        apiList.add(ApiEvent("/system/syslog", apiService::syslogSettings))
        apiList.add(ApiEvent("/system/snapshot", apiService::snapshotSettings))
        apiList.add(ApiEvent("/system/video/snapshot", apiService::videoSnapshotSettings))
        apiList.add(ApiEvent("/concierge/ringgroup/mode", apiService::conciergeModeSettings))
        apiList.add(ApiEvent("/concierge/ringgroup/list", apiService::conciergeListSettings))
        apiList.add(ApiEvent("/concierge/ringgroup/setting", apiService::conciergeRinggroupSetting))
        apiList.add(ApiEvent("/concierge/ringgroup/file/setting", apiService::conciergeFileSettings))
        apiList.add(ApiEvent("/advanced/rtsp/feed", apiService::rtspFeed))
        apiList.add(ApiEvent("/advanced/ad/setting", apiService::advancedAdSettings))
        apiList.add(ApiEvent("/advanced/ad/file/setting", apiService::advancedAdFileSettings))
        apiList.add(ApiEvent("/advanced/tamper/alarm/setting", apiService::advancedAlarmSettings))
        apiList.add(ApiEvent("/advanced/sleep/setting", apiService::advancedSleepSettings))
        apiList.add(ApiEvent("/advanced/wallpaper/setting", apiService::advancedWallpaperSettings))
        apiList.add(ApiEvent("/logs/call", apiService::getCallLogs))
        apiList.add(ApiEvent("/logs/unlock", apiService::getUnlockLogs))
        apiList.add(ApiEvent("/logs/unlock/file", apiService::getUnlockLogsFile))
        apiList.add(ApiEvent("/logs/call/file", apiService::getCallLogsFile))
        apiList.add(ApiEvent("/call/status", apiService::geCallStatus))
        apiList.add(ApiEvent("/call/start", apiService::startCall))
        apiList.add(ApiEvent("/call/end", apiService::endCall))
        apiList.add(ApiEvent("/device/call/timeout", apiService::callTimeout))
        apiList.add(ApiEvent("/network/mac", apiService::setNetworkMac))
        apiList.add(ApiEvent("/network/timezone", apiService::setNetworkTimezone))
        apiList.add(ApiEvent("/call/answer", apiService::answerCall))
        apiList.add(ApiEvent("/users", apiService::setUsers))
        apiList.add(ApiEvent("/logs/application", apiService::getAppLogs))
        apiList.add(ApiEvent("/device/snapshot", apiService::getSnapshot))
        apiList.add(ApiEvent("/device/unlock/voice", apiService::customUnlockVoice))
        apiList.add(ApiEvent("/device/custom_language", apiService::customLanguage))
        apiList.add(ApiEvent("/key", apiService::keyDebug))
        apiList.add(ApiEvent("/advanced/rtsp/setting", apiService::rtspSettings))
        apiList.add(ApiEvent("/advanced/rtsp/osd", apiService::rtspOsdSettings))
        apiList.add(ApiEvent("/advanced/video/stream/setting", apiService::videoStreamSetting))
        apiList.add(ApiEvent("/advanced/video/param/settings", apiService::videoParamSettings))
        apiList.add(ApiEvent("/device/sip/advanced/settings", apiService::voipAdvancedSettings))
        apiList.add(ApiEvent("/device/special/advanced/settings", apiService::specialLogoSetting))
        apiList.add(ApiEvent("/device/access/group/setting", apiService::devAccessGroupSettings))
        apiList.add(ApiEvent("/device/user/list", apiService::devUserList))
        apiList.add(ApiEvent("/device/user/list/file", apiService::devUserListFile))
        apiList.add(ApiEvent("/device/access/user/file/setting", apiService::devAccessUserFileSettings))
        apiList.add(ApiEvent("/device/access/user/import/result", apiService::devAccessUserImportResult))
    }

    /**
     * Filled only by setup, and execute reads it in insertion order.
     */
    var apiList = ArrayList<ApiEvent>()
    var service: ApiService? = null

    /**
     * The body must parse as FormUrlBean, supplying uri, method and data. The parse sits outside
     * the try block, so a parse failure propagates out of execute instead of producing an error
     * reply.
     */
    fun execute(body: String): String {
        Log.i("newapi", "api.url0")
        val bean = JSON.parseObject(body, FormUrlBean::class.java)
        // The time is taken once before dispatch, so every reply branch carries the same value.
        // For example, 1700000000123 ms becomes 1700000000.
        val now = System.currentTimeMillis() / 1000
        Log.i("newapi", "api.url1")
        // The first registered endpoint whose url matches the request uri handles it
        apiList.forEach {
            if (it.url == bean.uri) {
                Log.i("newapi", "api.url" + it.url)
                try {
                    // The handler gets the data field through toString, so it must parse that text
                    // itself if it needs structure.
                    val ret = it.action(bean.method, bean.data.toString())
                    // Only a non-null result counts as success, and the result becomes the reply
                    // payload as is.
                    if (ret != null) {
                        Log.i("newapi", "api.url" + ret)
                        val serve = ReturnBean(REQ_SUCCESS, "Success", now, ret)
                        return JSON.toJSONString(serve)
                    }
                } catch (e: ApiParamException) {
                    Log.i("newapi", "api.param " + e.message)
                    val serve = ReturnBean(REQ_ERROR, e.message ?: "Error", now, "")
                    return JSON.toJSONString(serve)
                } catch (e: Exception) {
                    // Any other exception is only logged, and control falls through to the generic
                    // error reply below.
                    Log.i("newapi", "api.url" + e.message)
                }
                // Reached when the matched handler returned null or threw a non-parameter
                // exception. Because forEach is inline, these returns exit execute itself, so
                // later entries with the same url are never tried.
                val serve = ReturnBean(REQ_ERROR, "Error", now, "")
                return JSON.toJSONString(serve)
            }
        }
        // Reached only when no entry's url equals the uri, for example "/api/v2/sip/status", or
        // any uri before setup has run. The payload here is null rather than an empty string.
        val serve = ReturnBean(REQ_FAIL, "Failure", now, null)
        return JSON.toJSONString(serve)
    }

}
