/*
 * The caller stays suspended for the 100 ms, so both fields are empty again when it returns.
 */
package com.ixdavo.talkhelper

import kotlinx.coroutines.delay

/**
 * 短暂设置显示名和主机，100ms 后清空
 * */
internal suspend fun hostToIdReset(key: String, host: String) {
    TalkHelper.mDisplayName = key
    TalkHelper.mHost = host
    delay(100)
    TalkHelper.mDisplayName = ""
    TalkHelper.mHost = ""
}
