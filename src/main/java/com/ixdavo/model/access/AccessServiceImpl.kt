package com.ixdavo.model.access

import com.ixdavo.base.utils.LogUtil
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
}
