package com.ixdavo.model.access

import com.ixdavo.model.event.EventResult

/**
 * The outcome is passed to resultAction rather than returned.
 */
interface IAccessService {

    /**
     * 刷卡事件
     */
    fun onNFC(
        body: String,
        resultAction: (EventResult) -> Unit,
    )
}
