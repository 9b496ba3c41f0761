package com.ixdavo.talkhelper

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Emits the hand-up marker to both the url flow and the running flow.
 */
suspend fun handUp() {
    // collectUrls cancels on "10110"; matchRunningValue ends the wait on 10110.
    withContext(Dispatchers.IO) {
        TalkHelper.mUrlFlow.emit("10110")
        TalkHelper.mRunningFlow.emit(10110)
    }
}
