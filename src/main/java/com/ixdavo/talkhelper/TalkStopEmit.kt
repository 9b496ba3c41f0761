package com.ixdavo.talkhelper

/**
 * sipResult 不为 486 时，发送停止状态（209）
 * */
internal suspend fun talkStopEmit() {
    // sipResult is read at call time; when it is 486, nothing is emitted.
    if (TalkHelper.sipResult != 486) {
        TalkHelper.mRunningFlow.emit(209)
    }
}
