package com.ixdavo.base.utils

import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Both caches are global and keyed only by key, so callers in different scopes that share a key
 * cancel or throttle each other.
 */
object DebounceThrottleUtils {
    // 防抖任务缓存
    private val debounceJobs = ConcurrentHashMap<String, Job>()
    // 节流时间戳缓存
    private val throttleTimestamps = ConcurrentHashMap<String, Long>()

    /**
     * 防抖函数：在指定延迟时间后执行操作，若在此期间再次触发则重新计时
     * @param key 唯一标识，用于区分不同的操作
     * @param delayMillis 延迟时间，单位：毫秒
     * @param coroutineScope 协程作用域
     * @param block 要执行的操作
     */
    fun debounce(
        key: String,
        delayMillis: Long,
        coroutineScope: CoroutineScope,
        block: () -> Unit
    ) {
        // 取消之前的同key任务
        debounceJobs[key]?.cancel()

        // 启动新协程
        debounceJobs[key] = coroutineScope.launch(Dispatchers.Main) {
            // delay is cancellable, so a newer call with the same key cancels this job before
            // block runs.
            delay(delayMillis)
            block()
            debounceJobs.remove(key)
        }
    }

    /**
     * 节流函数（首次触发生效）：在指定间隔内只执行第一次操作，其余触发被忽略
     * @param key 唯一标识，用于区分不同的操作
     * @param intervalMillis 时间间隔，单位：毫秒
     * @param coroutineScope 协程作用域
     * @param block 要执行的操作
     */
    fun throttleFirst(
        key: String,
        intervalMillis: Long,
        coroutineScope: CoroutineScope,
        block: () -> Unit
    ) {
        val now = System.currentTimeMillis()
        // A missing entry counts as 0, so the first call for a key always runs.
        val lastTime = throttleTimestamps[key] ?: 0L

        // 判断是否超过时间间隔
        if (abs(now - lastTime) >= intervalMillis) {
            // The time is stored when the call is made, not when block runs.
            throttleTimestamps[key] = now
            coroutineScope.launch(Dispatchers.Main) {
                block()
            }
        }
    }
}
