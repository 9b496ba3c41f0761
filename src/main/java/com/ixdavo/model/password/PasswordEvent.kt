/*
 * Routes admin request URLs to the IPasswordService handlers that setup registers, so setup must
 * run before process; until then every call returns false. process runs beforeAction, then the
 * handler with the body, then afterAction with its result.
 */
package com.ixdavo.model.password

import android.util.ArrayMap
import com.ixdavo.model.event.EventResult

object PasswordEvent {

    private val evenMap = ArrayMap<String, (paramsStr: String) -> EventResult>()

    fun setup(service: IPasswordService) {
        evenMap["/ui/web/admin/read"] = { paramsStr -> service.adminRead(paramsStr) }
        evenMap["/ui/web/admin/write"] = { paramsStr -> service.adminWrite(paramsStr) }
    }

    fun process(url: String, body: String): Boolean {
        return process(url, body, {}, {})
    }

    fun process(
        url: String,
        body: String,
        beforeAction: () -> Unit,
        afterAction: (eventResult: EventResult) -> Unit
    ): Boolean {
        // An unknown URL returns false without calling either hook.
        val block = evenMap.get(url) ?: return false
        beforeAction()
        val eventResult = block(body)
        afterAction(eventResult)
        return true

    }
}
