/*
 * Suspends to emit the value 10400 into TalkHelper's shared mRunningFlow.
 */
package com.ixdavo.talkhelper

import com.ixdavo.talkhelper.TalkHelper.mRunningFlow

suspend fun emitAnswer() {
    mRunningFlow.emit(10400)
}
