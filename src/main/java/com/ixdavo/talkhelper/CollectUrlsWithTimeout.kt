/*
 * Starts collectUrls in a child coroutine and stores its job in a ref so the collector can cancel
 * itself.
 */
package com.ixdavo.talkhelper

import com.ixdavo.base.utils.LogUtil
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

@JvmSynthetic
internal suspend inline fun CoroutineScope.collectUrlsWithTimeout(
    result: Ref.ObjectRef<MutableList<String?>?>,
    times: Ref.IntRef,
    successTimes: Int
) {

    try {
        val job: Ref.ObjectRef<Job?> = Ref.ObjectRef()
        // launch returns at once, so the log below shows only urls gathered so far, often none.
        job.element = launch {
            collectUrls(job, result, times, successTimes)
        }
        LogUtil.d(TalkHelper.TAG, "getUrl  withTimeoutOrNull " + result.element)
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
