/*
 * Shares mRunningFlow with the working, play and stop codes emitted elsewhere.
 */
package com.ixdavo.talkhelper

/**
 * 发送振铃状态（10300）
 * */
internal suspend fun sipRingingEmit() {
    TalkHelper.mRunningFlow.emit(10300)
}
