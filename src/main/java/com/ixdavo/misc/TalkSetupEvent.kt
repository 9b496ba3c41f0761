/*
 * Routes web UI request paths to TalkSetupService handlers. setup() must run first, because
 * process() returns false for any path not yet registered.
 */
package com.ixdavo.misc

import android.util.ArrayMap
import com.ixdavo.model.event.EventResult

object TalkSetupEvent {
    private const val TAG = "TalkSetupEvent"

    private var evenMap = ArrayMap<String, (String, (EventResult) -> Unit) -> Any>()

    fun setup() {
        val service = TalkSetupServiceImpl

        setup(service)
    }

    private fun setup(setupService: TalkSetupService) {
        evenMap["/ui/web/rtp/read"] = setupService::rtpRead
        evenMap["/ui/web/rtp/write"] = setupService::rtpWrite
        evenMap["/ui/web/osd/read"] = setupService::osdRead
        evenMap["/ui/web/osd/write"] = setupService::osdWrite
    }

    fun process(url: String, body: String, resultAction: (EventResult) -> Unit): Boolean {
        // A registered path runs its handler with the body and callback, then returns true.
        evenMap[url]?.invoke(body, resultAction) ?: return false

        return true
    }
}
