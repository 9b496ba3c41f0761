/*
 * Lazily creates shared executors for background work: single-worker pools for user, cloud user,
 * unlock log, call log and forward saves, plus fixed-size pools. Each single-worker pool runs one
 * task and queues one more. A further task is either rejected with an exception or silently
 * dropped, depending on the pool's policy.
 */
package com.ixdavo.v700

import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

object ThreadUtil
{
    const val THREAD_NUM = 100

    // region 保存用户信息
    val singleSaveUserThreadPool: ThreadPoolExecutor by lazy { ThreadPoolExecutor(1, 1, 30,
        TimeUnit.SECONDS, ArrayBlockingQueue(1)) }

    val singleSaveCloudUserThreadPool: ThreadPoolExecutor by lazy { ThreadPoolExecutor(1, 1, 30,
        TimeUnit.SECONDS, ArrayBlockingQueue(1)) }

    // The pool uses the default abort policy, so a third call is rejected while one block runs and
    // another waits. The exception is caught and logged, and that block is never run.
    fun singleSaveUser(block: () -> Unit)
    {
        try
        {
            singleSaveUserThreadPool.execute { block.invoke() }
        }
        catch (e: RejectedExecutionException)
        {
            LogUtils.d("ThreadUtil", "" + e.message)
        }
        finally
        {
        }
    }

    // This follows the same rejection rule as singleSaveUser, but on its own pool, so cloud saves
    // and user saves queue independently.
    fun singleSaveCloudUser(block: () -> Unit)
    {
        try
        {
            singleSaveCloudUserThreadPool.execute { block.invoke() }
        }
        catch (e: RejectedExecutionException)
        {
            LogUtils.d("ThreadUtil", "" + e.message)
        }
        finally
        {
        }
    }

    // endregion

    val mFixedThreadPool: ExecutorService by lazy { Executors.newFixedThreadPool(THREAD_NUM) }
    val mDownloadFaceFixedThreadPool: ExecutorService by lazy { Executors.newFixedThreadPool(10) }
    val mCompressFaceFixedThreadPool: ExecutorService by lazy { Executors.newFixedThreadPool(10) }
    val mSingleSavePictureThreadPool: ExecutorService by lazy { Executors.newSingleThreadExecutor() }

    // DiscardPolicy silently drops a task when the worker is busy and the one queue slot is full,
    // so singleSaveUnlockLog needs no catch.
    val singleAddUnlockLogSaveThreadPool: ThreadPoolExecutor by lazy {
        ThreadPoolExecutor(
            1,
            1,
            30,
            TimeUnit.SECONDS,
            ArrayBlockingQueue(1),
            ThreadPoolExecutor.DiscardPolicy()
        )
    }

    fun singleSaveUnlockLog(block: () -> Unit)
    {
        singleAddUnlockLogSaveThreadPool.execute { block.invoke() }
    }

    // Every read returns the same executor, so tasks sent through it run one at a time.
    val singleSysForwardSaveThreadPool: ExecutorService by lazy {
        // This pool keeps the default abort policy and is exposed without a catching wrapper. A
        // caller that submits while one task runs and one waits gets RejectedExecutionException.
        ThreadPoolExecutor(
                1,
                1,
                30,
                TimeUnit.SECONDS,
                ArrayBlockingQueue(1)
            )
    }

    // This pool drops tasks on a full queue in the same way as the unlock log pool.
    val singleAddCallLogSaveThreadPool: ThreadPoolExecutor by lazy {
        ThreadPoolExecutor(
            1,
            1,
            30,
            TimeUnit.SECONDS,
            ArrayBlockingQueue(1),
            ThreadPoolExecutor.DiscardPolicy()
        )
    }

    fun singleSaveCallLog(block: () -> Unit)
    {
        singleAddCallLogSaveThreadPool.execute { block.invoke() }
    }
}
