/*
 * Keeps a per-user set of face pictures waiting to be fetched from the cloud, and runs coroutine
 * loops that download and compress them while the device is otherwise unoccupied. checkScreenLight
 * polls every checkScreenLightTime milliseconds. When the screen is on, Constants.inAding is
 * false, and either a talk is active or working is set, it stops the download loops. Otherwise it
 * starts checkDownload, which once a minute refills the set from PersonHelper.needDownload (only
 * when it is empty) and then launches downloadFaceImg over it. Each job lives in a field so that
 * restarting a loop cancels the previous one.
 */
package com.ixdavo.model.person.face

import com.ixdavo.base.utils.LogUtil
import com.ixdavo.base.utils.TimeUtil
import com.ixdavo.misc.cloud.CloudHelper
import com.ixdavo.model.person.FaceHelper
import com.ixdavo.model.person.PersonHelper
import com.ixdavo.panel.WakeTask
import com.ixdavo.talkhelper.TalkHelper
import com.ixdavo.v700.Constants
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object DownloadFacePicHelper {

    @Volatile
    internal var working = false

    var downloadJob: Job? = null
    var checkJob: Job? = null
    var workingJob: Job? = null
    var checkScreenLight: Job? = null

    private val TAG = javaClass.simpleName

    private val mCoroutineScope = CoroutineScope(Dispatchers.IO)

    /**
     * load sets this to 60000 when nothing is pending and to 3000 otherwise; stopContinueWorking
     * resets it to 3000.
     */
    var checkScreenLightTime = 3000L

    private var workingNum = 0
    private var workingTime = 0L

    /**
     * Keyed by userId, so addOrEdit for an existing user replaces that entry instead of adding a
     * second one.
     */
    private val mDownloadPicMap: ConcurrentHashMap<String, DownloadFacePicItem> = ConcurrentHashMap()

    fun checkScreenLight() {
        LogUtil.d(TAG, "load checkScreenLight 0")
        // 判断智联家和平台是否启用
        if (!CloudHelper.isCloudOrCMSEnable()) {
            return
        }
        // Cancelling first means repeated calls leave only one polling loop running.
        checkScreenLight?.cancel()
        checkScreenLight = mCoroutineScope.launch {
            delay(checkScreenLightTime)
            while (true) {
                LogUtil.d(TAG, "load checkScreenLight 1 " + WakeTask.isScreenOn() + " " +
                        !Constants.inAding + " " + !TalkHelper.isIdle() + " " + working + "  " + checkScreenLightTime)
                // For example, with the screen on and Constants.inAding false, an active talk
                // stops the downloads; if TalkHelper reports idle and working is false, downloads
                // may start.
                if (WakeTask.isScreenOn() &&
                    !Constants.inAding
                    &&
                    (!TalkHelper.isIdle() || working)
                ) {
                    checkWorking()
                    LogUtil.d(TAG, "load checkScreenLight stop")
                    cancelDownload()
                } else {
                    // cancelDownload nulls checkJob, so the download loop is restarted once after
                    // a stop rather than on every poll.
                    if (checkJob == null) {
                        LogUtil.d(TAG, "load checkScreenLight start")
                        checkDownload()
                    }
                }
                delay(checkScreenLightTime)
            }
        }
    }

    fun checkDownload() {
        LogUtil.d(TAG, "load checkDownload start")
        checkJob?.cancel()
        checkJob = mCoroutineScope.launch {
            while (true) {
                load()
                downloadFaceImg()
                delay(60000)
            }
        }
    }

    fun checkDownloadPicMap() {
        LogUtil.d(TAG, "checkDownloadPicMap " + mDownloadPicMap.size)
        if (mDownloadPicMap.size == 0) {
            checkDownload()
        }
    }

    fun continueWorking() {
        workingJob?.cancel()
        workingJob = mCoroutineScope.launch {
            while (true) {
                working()
                delay(10000)
            }
        }
    }

    fun stopContinueWorking() {
        workingJob?.cancel()

        checkScreenLightTime = 3000L
        working = false
        checkScreenLight()
    }

    @Synchronized
    fun working() {
        LogUtil.d(TAG, "working $working")
        // The flag is raised at most once per TimeUtil.timeout window measured from the last
        // raise; each raise restarts the workingNum count.
        if (CloudHelper.isCloudOrCMSEnable() &&
            TimeUtil.timeout(workingTime)
        ) {
            workingTime = TimeUtil.getCurrentTimeMillis()
            working = true
            workingNum = 0
            cancelDownload()
        }
    }

    @Synchronized
    fun checkWorking() {
        LogUtil.d(TAG, "checkWorking $workingNum")
        // Pre-increment: after working resets the count to 0, polls one to three keep the flag and
        // the fourth clears it.
        if (++workingNum > 3) {
            working = false
        }
    }

    fun cancelDownload() {
        checkJob?.cancel()
        checkJob = null

        downloadJob?.cancel()
        downloadJob = null
    }

    fun load() : Boolean {
        val start = System.currentTimeMillis()
        LogUtil.d(TAG, "load start $start")
        LogUtil.d(TAG, "load size ${mDownloadPicMap.size}")
        // While any entry remains, the set is not rebuilt, so entries from addOrEdit are not
        // overwritten by a fresh query.
        if (mDownloadPicMap.size != 0) {
            return false
        }

        mDownloadPicMap.clear()

        val list = PersonHelper.needDownload()
        list.forEach {
            mDownloadPicMap[it.userId] =
                DownloadFacePicItem(
                    it.userId,
                    it.faceId,
                    it.face,
                    it.faceMd5,
                    it.download
                )
        }

        // An empty result slows polling to once a minute; any pending picture brings it back to 3
        // seconds.
        checkScreenLightTime = if (mDownloadPicMap.size == 0) {
            60000L
        } else {
            3000L
        }

        val end = System.currentTimeMillis()
        LogUtil.d(TAG, "load end $end")
        LogUtil.d(TAG, "load time ${end - start}")
        LogUtil.d(TAG, "load size:${mDownloadPicMap.size}")

        return true
    }

    fun addOrEdit(userId: String, faceId: Int, facePath: String, faceMd5: String, downloadPath: String) {
        mDownloadPicMap[userId] = (DownloadFacePicItem(userId, faceId, facePath, faceMd5, downloadPath))
    }

    fun remove(userId: String) {
        mDownloadPicMap.remove(userId)
    }

    fun removeAll() : Boolean {
        mDownloadPicMap.clear()
        return true
    }


    fun downloadFaceImg() {
        LogUtil.d(TAG, "downloadFaceImg mDownloadPicMap ${mDownloadPicMap.size}")

        downloadJob?.cancel()
        downloadJob = mCoroutineScope.launch {
            // Iterates the live concurrent map, so entries added or removed during the loop may or
            // may not be visited, and no ConcurrentModificationException is thrown.
            for (next in mDownloadPicMap) {
                val faceId = next.value.faceId
                val faceMd5 = next.value.faceMd5
                val facePath = next.value.facePath
                val downloadPath = next.value.downloadPath
                LogUtil.d(TAG, "downloadFaceImg start Thread ${Thread.currentThread().id} key = ${next.key}")
                withContext(Dispatchers.IO) { // 切换到 IO 调度器执行下载
                    LogUtil.d(TAG, "downloadFaceImg 0 downUrl  Thread ${Thread.currentThread().id} $downloadPath  userId = ${next.key}")
                    // Each entry has its own try, so an exception from one user's download or
                    // compression is logged and the loop moves on to the next user.
                    try {
                        val downloadResult = CloudHelper.downloadFaceImgInCoroutine(next.key, downloadPath)
                        // The saved file path and userId come from the download result, while the
                        // md5, faceId and facePath come from the stored entry.
                        FaceHelper.compressFaceImgInCoroutine(downloadResult.savePath, downloadResult.userId, faceMd5, faceId, facePath, true)
                    } catch (e: Exception) {
                        LogUtil.d(TAG, "downloadFaceImg ${next.key} error = ${e.message}")
                    }
                    LogUtil.d(TAG, "downloadFaceImg 1 downUrl  Thread ${Thread.currentThread().id} $downloadPath  userId = ${next.key}")
                }
            }
            LogUtil.d(TAG, "downloadFaceImg end")

        }


    }
}
