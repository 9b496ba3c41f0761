/*
 * Forwards the timeout and the query count, read at call time, to getUrl.
 */
package com.ixdavo.talkhelper

import kotlin.jvm.internal.Ref

/**
 * 等待取到 url
 * */
internal suspend fun urlAsync(timout: Long, needQueryNum: Ref.IntRef): List<String>? {
    return TalkHelper.getUrl(timout, needQueryNum.element)
}
