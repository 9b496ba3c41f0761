/*
 * Downloads images into one fixed directory through OkDownload and reports each download's outcome
 * to a caller-supplied DownloadCallback. The object's init runs once, on first access, and builds
 * an OkHttp connection factory with 30-second timeouts. It installs that factory as the OkDownload
 * singleton only if CommonMqttManager.context is already set at that moment. After that, each
 * downloadImg call builds and enqueues its own task. The listener turns completed into success and
 * error or warn into error, while the other events are only logged. userId is never sent anywhere;
 * it is only echoed back in the result.
 */
package com.ixdavo.cloud.utils.download

import com.ixdavo.base.utils.LogUtil
import com.ixdavo.cloud.mqtt.CommonMqttManager
import com.ixdavo.cloud.utils.http.NoSSLSocketUtil
import com.liulishuo.okdownload.DownloadTask
import com.liulishuo.okdownload.OkDownload
import com.liulishuo.okdownload.core.cause.ResumeFailedCause
import com.liulishuo.okdownload.core.connection.DownloadOkHttp3Connection
import com.liulishuo.okdownload.core.listener.DownloadListener3
import okhttp3.OkHttpClient
import java.io.File
import java.util.concurrent.TimeUnit

object DownloadUtil {
    private val TAG = DownloadUtil::class.java.simpleName
    /**
     * Success paths are built by appending the filename directly to this string, so the trailing
     * slash must stay.
     */
    private const val PARENT_FILE_PATH = "/sdcard/Download/addFacePic/"
    /**
     * Every task uses this directory as its parent; no filename is set on the builder, so the
     * task's filename is left to OkDownload.
     */
    private val parentFile = File(PARENT_FILE_PATH)


    /**
     * 此段代码配置了下载管理器 OkDownload，
     * 用于执行下载操作。
     */
    init {
        val sslSocketFactory = NoSSLSocketUtil.createTLSSocketFactory()
        val x509TrustManager = NoSSLSocketUtil.x509TrustManager()
        val hostnameVerifier = NoSSLSocketUtil.getHostnameVerifier()
        // All OkDownload connections made through the singleton use this client configuration.
        val okHttp3Factory = DownloadOkHttp3Connection.Factory().apply {
            val httpBuilder = OkHttpClient.Builder()
            httpBuilder
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .sslSocketFactory(sslSocketFactory, x509TrustManager)
                    .hostnameVerifier(hostnameVerifier)

            setBuilder(httpBuilder)
        }
        // If context is still null here, no custom instance is installed and these timeouts never
        // apply, because init does not run again.
        CommonMqttManager.context?.let {
            val builder = OkDownload.Builder(it).apply {
                connectionFactory(okHttp3Factory)
            }
            OkDownload.setSingletonInstance(builder.build())
        }
    }

    /**
     * downloadImg 函数通过异步方式下载图片，
     * 保存到固定目录。一旦下载完成或出错，将通过回调接口通知调用者。
     * @param userId 用户id
     * @param downUrl 下载地址
     * @param callback 下载文件回调
     */
    fun downloadImg(userId: String, downUrl: String, callback: DownloadCallback) {
        // A new task is built on every call, so the same URL can be requested repeatedly;
        // setPassIfAlreadyCompleted decides whether a finished one is fetched again.
        val mDownloadTask = DownloadTask.Builder(downUrl, parentFile)
            // 是否当成已完成的任务，比如找到了相同url的任务，并且任务已经完成了，那么如果这个值是true，就默认认为这次也是完成的
            // 如果是false的话，就会新建一个一样的任务然后重新进行下载
            .setPassIfAlreadyCompleted(true)
            // 是否自动将回调信息切换到UI线程
            .setAutoCallbackToUIThread(false)
            .build()

        // Enqueue returns immediately, and because UI-thread callbacks are off, the callback
        // methods run on OkDownload's threads; callers must switch threads before touching views.
        mDownloadTask.enqueue(object : DownloadListener3() {
            // Cancellation only logs, so the caller's callback receives nothing in this case.
            override fun canceled(task: DownloadTask) {
                LogUtil.i(TAG, "canceled ${task.id} -- ${task.filename}")
            }

            override fun connected(
                task: DownloadTask,
                blockCount: Int,
                currentOffset: Long,
                totalLength: Long
            ) {
                LogUtil.i(TAG, "connected ${task.id} -- ${task.filename}")
            }

            override fun completed(task: DownloadTask) {
                LogUtil.i(TAG, "completed ${task.id} -- ${task.filename} -- ${task.url}")
                // For example, filename "a.jpg" gives "/sdcard/Download/addFacePic/a.jpg", while a
                // null or empty filename gives "".
                val filePath = if (task.filename.isNullOrEmpty()) {
                    ""
                } else {
                    "$PARENT_FILE_PATH${task.filename}"
                }
                callback.success(
                    DownloadResult(task.url, filePath, userId)
                )
            }

            override fun progress(task: DownloadTask, currentOffset: Long, totalLength: Long) {
                LogUtil.i(
                    TAG,
                    "started ${task.id} -- ${task.filename} -- ${currentOffset} -- ${totalLength}"
                )
            }

            override fun started(task: DownloadTask) {
                LogUtil.i(TAG, "started ${task.id} -- ${task.filename}")
            }

            override fun error(task: DownloadTask, e: Exception) {
                LogUtil.i(TAG, "error ${task.id} -- ${task.filename}")
                LogUtil.i(TAG, "error ${e.message}")
                // Unlike success, savePath here is the bare filename rather than the full path,
                // and it is "" when no filename is known.
                callback.error(
                    DownloadError(
                        downUrl = task.url,
                        savePath = task.filename ?: "",
                        userId = userId,
                        message = e.message ?: ""
                    )
                )
            }

            // Retries only log; the caller hears only the final completed or error outcome.
            override fun retry(task: DownloadTask, cause: ResumeFailedCause) {
                LogUtil.i(TAG, "retry ${task.id} -- ${task.filename}")
            }

            // Warnings are reported through the same error callback as failures, with a fixed
            // message in place of an exception message.
            override fun warn(task: DownloadTask) {
                LogUtil.i(TAG, "error ${task.id} -- ${task.filename}")
                callback.error(
                    DownloadError(
                        downUrl = task.url,
                        savePath = task.filename ?: "",
                        userId = userId,
                        message = "same task is running or file is busy"
                    )
                )
            }
        })
    }
}
