/*
 * Collects forward-item batches and takes each one through TalkHelper's call stages: querying,
 * calling, ringing and talking. Each stage's result code is written into the shared callResult
 * ref. A code other than the one the next stage expects ends that batch through autoSipStop. Some
 * query outcomes, and a started talk, cancel the shared job instead.
 */
package com.ixdavo.talkhelper

import com.ixdavo.base.utils.LogUtil
import com.ixdavo.talkhelper.TalkHelper.TAG
import com.ixdavo.talkhelper.TalkHelper.autoSipStop
import com.ixdavo.talkhelper.TalkHelper.forwardList
import com.ixdavo.talkhelper.TalkHelper.mCallResult
import com.ixdavo.talkhelper.TalkHelper.onCalling
import com.ixdavo.talkhelper.TalkHelper.onQuerying
import com.ixdavo.talkhelper.TalkHelper.onRinging
import com.ixdavo.talkhelper.TalkHelper.onTalking
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

class CallResultCollector(
    private val callResult: Ref.IntRef,
    private val isCallTogether: Boolean,
    private val job: Ref.ObjectRef<Job?>
) : FlowCollector<List<ForwardItem>> {
    /**
     * This counts the batches received; its value before the increment becomes currentIndex, which
     * is passed to onRinging and autoSipStop.
     */
    private var index = 0
    override suspend fun emit(value: List<ForwardItem>) {
        //从0开始的收集序号
        val currentIndex = index++
        if (currentIndex < 0) {
            // The counter turns negative only after Int.MAX_VALUE batches, and that is treated as
            // an error.
            throw ArithmeticException("Index overflow has happened")
        }
        LogUtil.d(TAG, "callRoomNo  collect  $currentIndex  $value")
        //处理转发过程
        callResult.element = onQuerying(value, isCallTogether)
        LogUtil.d(TAG, "callRoomNo url $value   mCallResult $mCallResult")

        var isProxyValid = false
        // isProxyValid becomes true once any item in the batch has a call URL; find stops at the
        // first such item.
        value.find {
            if (it.hasCallUrl()) {
                isProxyValid = true
                return@find true
            } else {
                return@find false
            }
        }

        if (callResult.element == 10108 && !isProxyValid) {
            // With 10108 and no call URL in call-together mode, a forwardList of 3 and a batch of
            // 1 skip this batch, while a batch of all 3 still goes on to onCalling.
            if (isCallTogether && forwardList.size > 1 && forwardList.size != value.size) {
                return
            } else if (isCallTogether && forwardList.size <= 1) {
                //啥都没设置，一起呼叫不用再分开
                job.element?.cancel()
                return
            } else if (!isCallTogether) {
                return
            }
        } else if (callResult.element == 10110) {
            // After code 10110 the shared job is cancelled and no call is attempted for this
            // batch.
            job.element?.cancel()
            return
        }

        //处理转发过程
        callResult.element = onCalling(value)

        LogUtil.d(TAG, "callRoomNo onCalling mCallResult $mCallResult")
        //正常转发过程
        if (callResult.element != 10207) {
            //发送cancel 关闭SIP服务
            autoSipStop(job.element, currentIndex, value, isCallTogether, callResult.element)
        } else {
            //发送ring 开始响铃
            callResult.element = onRinging(currentIndex, isCallTogether, value)
            LogUtil.d(TAG, "callRoomNo  flow  onRinging ${callResult.element}")
            LogUtil.d(TAG, "callRoomNo onRinging mCallResult $mCallResult")
            //正常处理
            if (callResult.element != 10307) {
                //发送cancel 关闭SIP服务
                autoSipStop(job.element, currentIndex, value, isCallTogether, callResult.element)
            } else {
                //发送确认通话连接， 发送开始通话请求
                callResult.element = onTalking(value)
                // Once onTalking returns, the shared job is cancelled.
                job.element?.cancel()
            }
        }
    }
}
