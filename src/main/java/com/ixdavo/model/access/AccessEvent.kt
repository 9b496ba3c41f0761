/*
 * Routes event URLs to access-service handlers; setup must run first to fill the map, and process
 * then dispatches the body and callback by exact URL.
 */
package com.ixdavo.model.access

import android.util.ArrayMap
import com.ixdavo.model.event.EventResult

object AccessEvent {
    private val eventMap = ArrayMap<String, (String, (EventResult) -> Unit) -> Any>()
    fun setup() {
        setup(AccessServiceImpl)
    }
    private fun setup(service: IAccessService) {
        eventMap["/ui/v170/nfc"] = service::onNFC
        eventMap["/ui/v170/card"] = service::onCard
        eventMap["/ui/v170/face/ident"] = service::onFaceIdent
        eventMap["/ui/v170/qrcode"] = service::onQRCode
        eventMap["/ui/v170/ble"] = service::onBle
    }
    fun process(url: String, body: String, resultAction: (EventResult) -> Unit): Boolean {
        // An unknown URL, or any call before setup, returns false without calling resultAction.
        return eventMap[url]?.let { it(body, resultAction); true } ?: false
    }
}
