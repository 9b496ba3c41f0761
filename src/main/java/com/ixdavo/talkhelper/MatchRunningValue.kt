/*
 * Predicate for awaitRunningValue that returns true when waiting should stop and records the
 * deciding value in result.
 */
package com.ixdavo.talkhelper

import com.ixdavo.base.utils.LogUtil
import kotlin.jvm.internal.Ref

internal inline fun matchRunningValue(
    value: Any?,
    targetTimes: Ref.IntRef,
    targetRunning: Int,
    result: Ref.IntRef,
    successTimes: Int
): Boolean {
    LogUtil.d(TalkHelper.TAG, "getRunning  collect $value   targetTimes ${targetTimes.element}")
    // Non-Int values never stop the wait.
    if (value !is Int) return false
    return when {
        // Counts matches: with successTimes 3, the third match makes targetTimes 3 and returns
        // true.
        value == targetRunning -> {
            // A 210 already in result is kept here; only 210 and the hand-up value 10110 overwrite
            // it unconditionally.
            if (result.element != 210) {
                result.element = value
            }
            targetTimes.element += 1
            targetTimes.element >= successTimes
        }

        value == 209 -> {
            LogUtil.d(
                TalkHelper.TAG,
                "getRunning  CALL_RESULT_RUNNING_TALK_STOP " + result.element
            )
            if (result.element != 210) {
                result.element = value
            }
            true
        }

        value == 210 -> {
            result.element = value
            true
        }

        value == 10110 -> {
            result.element = value
            LogUtil.d(TalkHelper.TAG, "getRunning CALL_RESULT_QUERY_HAND_UP")
            true
        }

        else -> false
    }
}
