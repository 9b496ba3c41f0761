/*
 * Routes forward read and write requests by URL to a service; setup must run before process, or
 * every lookup misses and returns false.
 */
package com.ixdavo.misc.forward

import android.util.ArrayMap
import com.ixdavo.model.event.EventResult

object ForwardEvent{
    var evenMap = ArrayMap<String, (String, (EventResult) -> Unit) -> Any>()// 事件拦截
    fun setup(service: IForwardService) {
        evenMap["/ui/web/forward/read"] = service::onForwardRead
        evenMap["/ui/web/forward/write"] = service::onForwardWrite
    }
    fun process(url: String, body: String, resultAction: (EventResult) -> Unit): Boolean{
        // True whenever a handler is registered, because the handlers return Unit, which is never
        // null.
        return evenMap[url]?.invoke(body, resultAction) != null
    }
}
