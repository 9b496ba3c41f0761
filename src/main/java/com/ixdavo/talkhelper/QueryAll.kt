/*
 * Starts the per-item SIP queries in a child coroutine, then waits in parallel for the running
 * status and the URL list and stores both results in the caller's Ref holders.
 */
package com.ixdavo.talkhelper

import com.ixdavo.base.utils.LogUtil
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.queryAll(
    receive: Ref.ObjectRef<Int>,
    url: Ref.ObjectRef<List<String>>,
    queryList: List<ForwardItem>,
    isCallTogether: Boolean,
    needQueryNum: Ref.IntRef,
    timout: Long
) {
    // Not awaited, so the query loop runs alongside the two waits below.
    launch {
        sipQueryBlock(queryList, isCallTogether, needQueryNum)
    }
    LogUtil.d(TalkHelper.TAG, "onQuerying  withContext 0")
    val runningAsync = async { runningAsync(timout, needQueryNum) }
    val urlAsync = async { urlAsync(timout, needQueryNum) }
    LogUtil.d(TalkHelper.TAG, "onQuerying  withContext 1")
    receive.element = runningAsync.await()
    url.element = urlAsync.await()
    LogUtil.d(TalkHelper.TAG, "onQuerying  withContext 2")
}
