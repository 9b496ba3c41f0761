/*
 * Declares read and write handler pairs for RTSP, video parameters, the third-party setting and
 * access authorization; each takes a request body and reports its outcome through a callback.
 */
package com.ixdavo.v700.web

import com.ixdavo.model.event.EventResult

interface IWebService {
    fun rtspRead(body: String, action: (EventResult) -> Unit)
    fun rtspWrite(body: String, action: (EventResult) -> Unit)
    fun videoParamRead(body: String, action: (EventResult) -> Unit)
    fun videoParamWrite(body: String, action: (EventResult) -> Unit)

    fun on3rdpartyRead(body: String, action: (EventResult) -> Unit)
    fun on3rdpartyWrite(body: String, action: (EventResult) -> Unit)
    fun onAccessAuthRead(body: String, action: (EventResult) -> Unit)
    fun onAccessAuthWrite(body: String, action: (EventResult) -> Unit)
}
