/*
 * Splits TalkHelper's shared forwardList into batches for a call collector. In call-together mode,
 * it first sends one batch of every item whose type is not 3, then sends each type-3 item alone.
 * Otherwise, it sends each item alone in list order.
 */
package com.ixdavo.talkhelper

import com.ixdavo.base.utils.LogUtil
import com.ixdavo.talkhelper.TalkHelper.TAG
import com.ixdavo.talkhelper.TalkHelper.forwardList
import kotlinx.coroutines.flow.FlowCollector

/**
 * In call-together mode the first batch is emitted even when it is empty, for example when every
 * item has type 3 or forwardList is empty.
 */
suspend fun FlowCollector<List<ForwardItem>>.emitCallFlow(isCallTogether: Boolean) {
    if (isCallTogether) {
        LogUtil.d(TAG, "callRoomNo  flow0 ${forwardList.size}")

        //先一起发送类型不为3的转发项
        this.emit(forwardList.filter { it.type != 3 })
        //再逐个发送类型为3的转发项
        forwardList.filter { it.type == 3 }.forEach {
            this.emit(arrayListOf(it))
        }
    } else {
        LogUtil.d(TAG, "callRoomNo  flow $forwardList")
        //按列表顺序逐个发送
        for (it in forwardList) {
            LogUtil.d(TAG, "callRoomNo  flow0 $it")
            this.emit(arrayListOf(it))
            LogUtil.d(TAG, "callRoomNo  flow1 $it")
        }
    }
}
