/*
 * Reads needQueryNum at call time and forwards it with the timeout to getRunning.
 */
package com.ixdavo.talkhelper

import kotlin.jvm.internal.Ref

/**
 * 等待 working 状态（10107）
 * */
internal suspend fun runningAsync(timout: Long, needQueryNum: Ref.IntRef): Int? {
    return TalkHelper.getRunning(timout, needQueryNum.element, 10107)
}
