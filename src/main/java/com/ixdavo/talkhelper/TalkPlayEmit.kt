/*
 * Uses the same mRunningFlow as the ringing, working and stop emitters.
 */
package com.ixdavo.talkhelper

/**
 * 发送播放状态（10400）
 * */
internal suspend fun talkPlayEmit() {
    TalkHelper.mRunningFlow.emit(10400)
}
