/*
 * Singleton access-event handler: each method parses its XML body with dxml, reads fields under
 * /params with a fallback default, passes them to the matching AccessHelper routine and then
 * reports EventResult(200, null). The reply is sent after the helper call returns and does not
 * depend on what the helper decided, so callers only learn that the body was accepted.
 */
package com.ixdavo.model.access

import com.ixdavo.base.utils.LogUtil
import com.ixdavo.misc.SysAccess
import com.ixdavo.model.event.EventResult
import com.ixdavo.v700.dxml

object AccessServiceImpl : IAccessService {
    private val TAG = AccessServiceImpl::class.java.simpleName

    override fun onNFC(body: String, resultAction: (EventResult) -> Unit) {
        LogUtil.d(TAG, "onNFC body:$body")
        val xml = dxml(body)
        val code = xml.getInt("/params/code", -1)
        val data = xml.getText("/params/data", "")
        val random = xml.getText("/params/random", "")
        AccessHelper.processNFC(code, data, random)
        resultAction(EventResult(200, null))
    }

    override fun onCard(body: String, resultAction: (EventResult) -> Unit) {
        val xml = dxml(body)
        // Missing fields fall back to iAuth 1 and readerType 0, and the relay enable flag is read
        // from SysAccess at the moment of the call.
        AccessHelper.processCard(xml.getInt("/params/iAuth", 1), xml.getText("/params/card", ""),
            xml.getInt("/params/readerType", 0), SysAccess.selectRelay.enable)
        resultAction(EventResult(200, null))
    }

    override fun onFaceIdent(body: String, resultAction: (EventResult) -> Unit) {
        val xml = dxml(body)
        AccessHelper.processFace(xml.getInt("/params/id", -1), xml.getInt("/params/uid", -1),
            xml.getInt("/params/black", 0), xml.getText("/params/url", ""), xml.getInt("/params/data", 0),
            SysAccess.selectRelay.enable)
        resultAction(EventResult(200, null))
    }

    override fun onQRCode(body: String, resultAction: (EventResult) -> Unit) {
        // Unlike the other handlers, no default value is passed when reading data.
        AccessHelper.processQRCode(dxml(body).getText("/params/data"))
        resultAction(EventResult(200, null))
    }

    override fun onBle(body: String, resultAction: (EventResult) -> Unit) {
        val xml = dxml(body)
        AccessHelper.processBle(xml.getInt("/params/building", 0), xml.getInt("/params/unit", 0),
            xml.getInt("/params/room", 0), xml.getText("/params/user_id", ""))
        resultAction(EventResult(200, null))
    }
}
