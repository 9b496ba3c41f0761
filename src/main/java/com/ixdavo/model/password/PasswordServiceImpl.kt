/*
 * Implements the admin read and write handlers over SysSpecialXml, replying with status 200.
 */
package com.ixdavo.model.password

import com.ixdavo.misc.SysSpecial
import com.ixdavo.model.SysSpecialXml
import com.ixdavo.model.event.EventResult
import com.ixdavo.v700.dxml

object PasswordServiceImpl : IPasswordService {

    override fun adminRead(paramsStr: String): EventResult {
        val params = dxml()
        params.setInt("/params/count", SysSpecialXml.adminCount)
        params.setInt("/params/duration", SysSpecialXml.adminDuration)
        return EventResult(200, params.toString())
    }

    override fun adminWrite(paramsStr: String): EventResult {
        val params = dxml(paramsStr)
        // Keys absent from the request keep their current values. After saving, the attempt count
        // and lock time are cleared.
        SysSpecialXml.adminCount = params.getInt("/params/count", SysSpecialXml.adminCount)
        SysSpecialXml.adminDuration = params.getInt("/params/duration", SysSpecialXml.adminDuration)
        SysSpecial.save()
        PasswordHelper.resetAdminAttempts()
        return EventResult(200, null)
    }
}
