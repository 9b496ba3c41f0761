/*
 * Runs one camera snapshot at a time: startSnapshot checks a busy flag and a 3500 ms spacing,
 * registers the path with ImageManager, sends a snapshot message and arms a timeout coroutine.
 * endSnapshot cancels that coroutine; otherwise the coroutine clears the state and calls onTimeOut
 * on every listener, while copyFileToCustomPath reports onSuccess.
 */
package com.ixdavo.utils

import android.util.Log
import com.ixdavo.base.utils.LogUtil
import com.ixdavo.base.utils.TimeUtil
import com.ixdavo.v700.dmsg
import com.ixdavo.v700.utils
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object CameraSnapshotUtil {

    private val TAG = CameraSnapshotUtil::class.java.simpleName
    /**
     * Cleared by endSnapshot or the timeout coroutine; while true, isAllowSnapshot refuses every
     * request.
     */
    var isSnapshoting = false
    var lastSnapshotTime = 0L
    var customPath = ""
    /**
     * Counts registrations per path, so a file is deleted only once every registration has been
     * released.
     */
    private val imageManager = ImageManager()

    private var mSnapshotJob: Job? = null
    private val mOnSnapshotListenerList = ConcurrentHashMap<String, OnSnapshotListener>()
    // 截图间隔（毫秒）
    private val snapshotInterval = 3500L

    /**
     * 开始截图
     * @param path 自定义截图保存路径
     * @param snapShotTime 自定义截图时间
     * @return Boolean true:允许截图 false:不允许截图
     */
    fun startSnapshot(path: String = "/var/vi_tmp.jpg", snapShotTime: Long): Boolean {
        Log.w(TAG, "startSnapshot path ： $path")
        if (!isAllowSnapshot()) {
            Log.w(TAG, "startSnapshot skipped: not allowed")
            // A refused request is reported to listeners as a timeout, the same callback as an
            // unanswered one.
            notifySnapshotTimeOut()
            return false
        }

        lastSnapshotTime = snapShotTime
        customPath = path
        // Each accepted request adds one reference to this path; a deleteSnapshot call releases
        // one.
        imageManager.registerImage(customPath)
        isSnapshoting = true
        LogUtil.d(TAG, "startSnapshot lastSnapshotTime  : ${this.lastSnapshotTime}")
        sendSnapshotCommand()

        // 设置超时检测
        mSnapshotJob = GlobalScope.launch {
            delay(snapshotInterval)
            isSnapshoting = false
            this@CameraSnapshotUtil.mSnapshotJob = null
            this@CameraSnapshotUtil.lastSnapshotTime = 0
            notifySnapshotTimeOut()
            Log.e(TAG, "startSnapshot timeout")
        }

        return true
    }

    private fun notifySnapshotTimeOut() {
        mOnSnapshotListenerList.forEach {
            it.value.onTimeOut()
        }
    }

    /**
     * 检查是否允许截图
     * @return Boolean true:允许截图 false:不允许截图
     */
    fun isAllowSnapshot(): Boolean {
        LogUtil.d(TAG, "isAllowSnapshot isSnapshoting  : $isSnapshoting")
        if (isSnapshoting) return false

        val currentTime = TimeUtil.getCurrentTimeMillis()
        LogUtil.d(TAG, "isAllowSnapshot lastSnapshotTime  : $lastSnapshotTime")
        // 检查最后操作时间
        if (lastSnapshotTime == 0L) return true

        // 检查系统时间回退
        if (currentTime < lastSnapshotTime) {
            // The clock went backwards, so the stored time is cleared and requests are not blocked
            // until the clock catches up.
            LogUtil.w(TAG, "isAllowSnapshot clock rollback, reset lastSnapshotTime")
            lastSnapshotTime = 0L
            return true
        }
        // The check is strictly greater: with lastSnapshotTime 10000, a current time of 13500 is
        // refused and 13501 is allowed.
        val timeAllow = currentTime - lastSnapshotTime > snapshotInterval
        LogUtil.d(TAG, "isAllowSnapshot timeAllow  : $timeAllow")
        return timeAllow
    }

    fun deleteSnapshot(path: String) {
        if (isAllowSnapshot()) {
            imageManager.releaseImage(path)
        } else {
            // While a snapshot is blocked, the release waits one interval and then runs whatever
            // the state; a count reaching zero deletes the file.
            GlobalScope.launch {
                // 等待指定时间后执行删除操作
                delay(snapshotInterval)
                imageManager.releaseImage(path)
            }
        }
    }

    /**
     * 截图结束
     */
    fun endSnapshot() {
        Log.e(TAG, "endSnapshot")
        mSnapshotJob?.let {
            it.cancel()
            Log.e(TAG, "endSnapshot job cancel")
        }

        mSnapshotJob = null
        isSnapshoting = false
        lastSnapshotTime = 0
    }

    /**
     * 发送截图命令
     */
    private fun sendSnapshotCommand() {
        GlobalScope.launch {
            val messageSender = dmsg()
            messageSender.to("/talk/vi/snapshot", null)
        }
    }

    /**
     * 截图成功
     */
    fun copyFileToCustomPath() {
        GlobalScope.launch {
            // 仅在自定义路径不是默认路径时拷贝
            if (customPath != "/var/vi_tmp.jpg") {
                // The capture lands at the default path and is copied only when another target was
                // given.
                utils.copyFileTo("/var/vi_tmp.jpg", customPath)
            }

            mOnSnapshotListenerList.forEach {
                it.value.onSuccess()
            }
        }
    }

    /**
     * Every read adds a reference to the path, so each read needs a matching release.
     */
    val currentSnapshotPath: String get() {
        imageManager.registerImage(customPath)
        return customPath
    }

    interface OnSnapshotListener {
        fun onSuccess()
        fun onTimeOut()
    }

    fun addOnSnapshotListener(tag: String, onSnapshotListener: OnSnapshotListener) {
        mOnSnapshotListenerList[tag] = onSnapshotListener
    }

    fun removeOnSnapshotListener(tag: String) {
        mOnSnapshotListenerList.remove(tag)
    }
}
