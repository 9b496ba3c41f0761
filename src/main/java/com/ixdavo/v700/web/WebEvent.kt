/*
 * Routes web request paths to IWebService handlers: setup binds each known path to a method of one
 * service, and process looks up a path and forwards the body and callback to that method.
 */
package com.ixdavo.v700.web

import android.util.ArrayMap

import com.ixdavo.model.event.EventResult

object WebEvent {
    /**
     * Keys must match the request path exactly; the values are bound method references, so the
     * service chosen at setup is fixed until setup runs again.
     */
    var evenMap = ArrayMap<String, (String, (EventResult) -> Unit) -> Any>()

    /**
     * Must run before process, or every lookup misses; calling it again replaces all eight entries
     * with the new service's methods.
     */
    fun setup(service: IWebService) {
        evenMap["/ui/web/3rdparty/read"] = service::on3rdpartyRead
        evenMap["/ui/web/3rdparty/write"] = service::on3rdpartyWrite
        evenMap["/ui/web/access_auth/read"] = service::onAccessAuthRead
        evenMap["/ui/web/access_auth/write"] = service::onAccessAuthWrite
        evenMap["/ui/web/rtsp/read"] = service::rtspRead
        evenMap["/ui/web/rtsp/write"] = service::rtspWrite
        evenMap["/ui/web/video_param/read"] = service::videoParamRead
        evenMap["/ui/web/video_param/write"] = service::videoParamWrite
    }

    fun process(url: String, body: String, resultAction: (EventResult) -> Unit): Boolean {
        // An unknown path returns false without calling resultAction, so the caller must answer
        // that request itself.
        val action = evenMap[url] ?: return false
        action.invoke(body, resultAction)
        return true
    }
}
