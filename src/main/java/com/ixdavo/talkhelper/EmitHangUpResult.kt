/*
 * Emits 210 to the running flow on the IO dispatcher, which matchRunningValue treats as a final
 * result.
 */
package com.ixdavo.talkhelper

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@JvmSynthetic
internal suspend inline fun emitHangUpResult() {
    withContext(Dispatchers.IO) {
        TalkHelper.mRunningFlow.emit(210)
    }
}
