package com.ixdavo.talkhelper

/**
 * 发送 url，再发送 working 状态（10107）
 * */
internal suspend fun sipUrlEmit(url: String) {
    // The url goes out before 10107, so it is already emitted when that state appears.
    TalkHelper.mUrlFlow.emit(url)
    TalkHelper.mRunningFlow.emit(10107)
}
