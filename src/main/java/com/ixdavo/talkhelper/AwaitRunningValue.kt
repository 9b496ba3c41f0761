/*
 * Suspends until matchRunningValue accepts a running-flow value and returns that value; counters
 * and result are updated through the passed refs.
 */
package com.ixdavo.talkhelper

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.first

@JvmSynthetic
internal suspend inline fun awaitRunningValue(
    targetTimes: Ref.IntRef,
    targetRunning: Int,
    result: Ref.IntRef,
    successTimes: Int
): Any? {
    return TalkHelper.mRunningFlow.first {
        matchRunningValue(it, targetTimes, targetRunning, result, successTimes)
    }
}
