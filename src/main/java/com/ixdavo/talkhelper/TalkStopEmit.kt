package com.ixdavo.talkhelper

/**
 * 发送停止状态（209）
 * */
internal suspend fun talkStopEmit() {
    // A busy callee (sipResult 486, reported before the stop) is told apart by the calling stage.
    TalkHelper.mRunningFlow.emit(209)
}
