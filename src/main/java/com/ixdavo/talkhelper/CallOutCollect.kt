/*
 * Collects a new flow built from emitCallFlow with a CallResultCollector, which shares callResult
 * and the job ref with the caller.
 */
package com.ixdavo.talkhelper

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.flow

suspend inline fun callOutCollect(
    isCallTogether: Boolean,
    callResult: Ref.IntRef,
    job: Ref.ObjectRef<Job?>
) {
    flow { emitCallFlow(isCallTogether) }.collect(
        CallResultCollector(callResult, isCallTogether, job)
    )
}
