package com.ixdavo.talkhelper

import com.ixdavo.base.utils.LogUtil
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Launches the collection of the call-out flow.
 *
 * @param isCallTogether Whether it is called simultaneously
 */
internal suspend inline fun CoroutineScope.callOutLaunch(
    isCallTogether: Boolean,
    callResult: Ref.IntRef
) {
    val job: Ref.ObjectRef<Job?> = Ref.ObjectRef()
    // job.element is set only after launch returns, so the collector may still read null at first.
    job.element = launch {
        callOutCollect(isCallTogether, callResult, job)
    }
    // launch does not wait, so this logs before collection finishes.
    LogUtil.d(TalkHelper.TAG, "callRoomNo  flow  end")
}
