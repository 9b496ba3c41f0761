/*
 * Handlers take the raw request body and report their outcome through the callback.
 */
package com.ixdavo.misc.forward

import com.ixdavo.model.event.EventResult

interface IForwardService {
    /**主机读取呼叫转移信息*/
    fun onForwardRead(body: String, action: (EventResult) -> Unit)

    /**主机写入呼叫转移信息*/
    fun onForwardWrite(body: String, action: (EventResult) -> Unit)
}
