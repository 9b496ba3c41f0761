/*
 * Gathers url strings from the shared url flow into result until the hand-up marker arrives or
 * successTimes urls are collected, then cancels the job in job.element to end collection.
 */
package com.ixdavo.talkhelper

import com.ixdavo.base.utils.LogUtil
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collect

@JvmSynthetic
internal suspend inline fun collectUrls(
    job: Ref.ObjectRef<Job?>,
    result: Ref.ObjectRef<MutableList<String?>?>,
    times: Ref.IntRef,
    successTimes: Int
) {
    TalkHelper.mUrlFlow.collect { value ->
        LogUtil.d(
            TalkHelper.TAG,
            "getUrl  collect $value"
        )
        // Non-string values, including null, are skipped.
        if (value is String) {
            val url = value as String?
            if (url == "10110") {
                //结束死循环
                job.element?.cancel()
            } else {
                (result.element as MutableList<String?>).add(url)
                times.element += 1
                // With successTimes 2, the second url sets times to 2 and cancels; if job.element
                // is still unassigned, the safe call skips cancelling.
                if (times.element == successTimes) {
                    job.element?.cancel()
                }
            }
        }
    }
}
