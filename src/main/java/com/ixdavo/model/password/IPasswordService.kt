/*
 * Admin settings read and write handlers, each given a parameter string.
 */
package com.ixdavo.model.password

import com.ixdavo.model.event.EventResult

 interface IPasswordService {
    fun adminRead(paramsStr: String): EventResult
    fun adminWrite(paramsStr: String): EventResult
}
