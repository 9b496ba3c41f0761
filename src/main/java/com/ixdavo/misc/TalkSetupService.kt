/*
 * Handlers that read and write RTP and OSD settings, each taking a request body and reporting its
 * result through a callback.
 */
package com.ixdavo.misc

import com.ixdavo.model.event.EventResult

interface TalkSetupService {
    fun rtpRead(body: String, resultAction: (EventResult) -> Unit)
    fun rtpWrite(body: String, resultAction: (EventResult) -> Unit)
    fun osdRead(body: String, resultAction: (EventResult) -> Unit)
    fun osdWrite(body: String, resultAction: (EventResult) -> Unit)
}
