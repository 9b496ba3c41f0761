/*
 * Downloads a list of files one at a time, checks each against its expected MD5, and can join the
 * saved files into one output file. It also sends fire-and-forget GET requests for events through
 * a second client that allows many requests at once. downloadFiles starts each download through
 * downloadFile and waits for its OkHttp callback. The callback advances the shared index j, and
 * only then does the loop start the next file. saveFileFromBody writes each response to disk,
 * getFileMD5 hashes it, and mergeFiles concatenates the saved paths in list order. Event URLs are
 * built by mergeEventParams, which adds a timestamp, and appendQueryParams.
 */
package com.ixdavo.cloud.utils.http

import android.net.Uri
import android.util.Log
import com.ixdavo.cloud.entity.response.FileUrlEntity
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.channels.FileChannel
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.ConnectionPool
import okhttp3.Dispatcher
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody

object HttpUtil {

    private val TAG = this::class.java.simpleName
    /**
     * The three 30000 ms values below are the connect, write and read timeouts of the sequential
     * download client.
     */
    private val connTimeout: Int = 30000
    private val writeTime: Int = 30000
    private val readTimeout: Int = 30000
    // 当前下载文件的序号
    @Volatile
    var j = 0
    const val MAX_CONCURRENT_REQUESTS = 5//最大并行线程数
    /**
     * Built once in init and used only by downloadFile.
     */
    private var client: OkHttpClient? = null
    // 高频事件上报专用 Client
    private const val HIGH_FREQ_MAX_REQUESTS_PER_HOST = 32
    private const val HIGH_FREQ_MAX_REQUESTS = 64
    /**
     * Built once in init and used only by fireGetHttpHighFreq. Its dispatcher runs up to 64 calls
     * at once and up to 32 per host. Any further calls wait in its queue.
     */
    private var highFreqClient: OkHttpClient? = null

    init {
        client = OkHttpClient.Builder()
            .connectTimeout(connTimeout.toLong(), TimeUnit.MILLISECONDS)
            .readTimeout(readTimeout.toLong(), TimeUnit.MILLISECONDS)
            .writeTimeout(writeTime.toLong(), TimeUnit.MILLISECONDS)
            .connectionPool(createConnectionPool())  // 添加连接池
            .build()

        // Short timeouts (5 s connect, 10 s read and write) keep event calls from waiting long.
        // The pool keeps up to 32 idle connections for 5 minutes so that repeated events can reuse
        // them.
        highFreqClient = OkHttpClient.Builder()
            .dispatcher(Dispatcher().apply {
                maxRequests = HIGH_FREQ_MAX_REQUESTS
                maxRequestsPerHost = HIGH_FREQ_MAX_REQUESTS_PER_HOST
            })
            .connectTimeout(5000, TimeUnit.MILLISECONDS)
            .readTimeout(10000, TimeUnit.MILLISECONDS)
            .writeTimeout(10000, TimeUnit.MILLISECONDS)
            .connectionPool(ConnectionPool(HIGH_FREQ_MAX_REQUESTS_PER_HOST, 5, TimeUnit.MINUTES))
            .retryOnConnectionFailure(true)
            .build()
    }

    /**
     * Idle connections of the download client are closed after 30 seconds.
     */
    private fun createConnectionPool(): ConnectionPool {
        // 最多保留 MAX_CONCURRENT_REQUESTS 个空闲连接
        return ConnectionPool(
            maxIdleConnections = MAX_CONCURRENT_REQUESTS, keepAliveDuration = 30000, TimeUnit.MILLISECONDS
        )
    }

    /**
     * Returns the saved paths in the same order as files, or null once any download has failed.
     * The loop spins while isLock is true, and only the download callback clears isLock and moves
     * j. For example, with three files whose hashes all match, the loop starts three downloads one
     * after another and returns three paths.
     */
    fun downloadFiles(files: ArrayList<FileUrlEntity>): ArrayList<String>? {
        Log.d(TAG,"downloadFiles")
        j = 0
        var isLock = false
        var failedCount = 0
        var files100: ArrayList<String>? = ArrayList<String>()
        // 逐个下载，上一个回调完成后才开始下一个
        while (j < files.size) {
            if (isLock || j >= files.size) {
                continue
            }
            Log.d(
                TAG, "j${j} files.size:${files.size}"
            )
            isLock = true
            downloadFile(files[j].fileUrl, files[j].index) { filePath, code ->
                //检验md5值
                val md5 = if (code == 0) try { getFileMD5(filePath) } catch (e: RuntimeException) { "" } else ""
                if (code == 0 && md5 == files[j].md5) {
                    Log.d(TAG, "下载第${j} 个成功:" + md5)
                    j++
                    isLock = false
                    files100?.add(filePath)
                } else {
                    // A checksum mismatch counts as a failed download.
                    // Any failed download makes the result null. Each of the first three failures
                    // sets files100 to null and skips to the next file, and the fourth ends the
                    // loop.
                    Thread.sleep(3000)
                    failedCount++
                    Log.e(TAG, "下载第${j} 个失败，第${failedCount} 重新下载！")
                    isLock = false
                    if (failedCount > 3) {
                        j = files.size
                    } else {
                        files100 = null
                        j++
                    }
                }
            }
        }
        return files100
    }

    /**
     * writeText replaces the whole contents of the file with json.
     */
    fun writeSetup(json: String, path: String) {
        val f1 = File(path)
        if (!f1.exists()) {
            f1.createNewFile()
        }
        f1.writeText(json)
    }

    /**
     * Fire-and-forget HTTP GET for high-frequency business events.
     *
     * - Do NOT block caller thread.
     * - Ignore response/callback results.
     * - Only allow http:// and https:// URLs.
     */
    @JvmStatic
    fun fireGetHttpHighFreq(url: String?, extraParams: Map<String, String>? = null) {
        // A null or blank url yields an empty string, which returns without making any request.
        val safeUrl = url?.trim().orEmpty()
        if (safeUrl.isEmpty()) return
        // Only allow http:// and https://
        if (!safeUrl.startsWith("http://", ignoreCase = true) && !safeUrl.startsWith("https://", ignoreCase = true)) {
            Log.w(TAG, "fireGetHttpHighFreq only supports http:// and https:// : $safeUrl")
            return
        }

        // The final URL always carries a timestamp query parameter.
        val mergedParams = mergeEventParams(extraParams)
        val finalUrl = appendQueryParams(safeUrl, mergedParams)
        // Request.Builder.url throws IllegalArgumentException when the URL cannot be parsed. That
        // case is logged and dropped.
        val request = try {
            Request.Builder()
                .url(finalUrl)
                .get()
                .build()
                // user:passwd@ in the URL (a web relay's login) goes as Basic authorization
                .let { if (it.url.username.isEmpty()) it else it.newBuilder().header("Authorization", okhttp3.Credentials.basic(it.url.username, it.url.password)).build() }
        } catch (e: IllegalArgumentException) {
            Log.w(TAG, "fireGetHttpHighFreq invalid url: " + finalUrl + " " + e.message)
            return
        }

        // enqueue runs the call on the dispatcher's threads, so this method returns at once.
        val requestCall = highFreqClient?.newCall(request) ?: return
        requestCall.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // Ignore, only log.
                Log.w(TAG, "fireGetHttpHighFreq failed: " + e.message)
            }

            override fun onResponse(call: Call, response: Response) {
                // Ignore result. Always close body to release connection.
                try {
                    response.body?.close()
                } catch (e: Exception) {
                }
                if (!response.isSuccessful) {
                    // redact() strips the user, password, path and query, so the log line keeps
                    // only the scheme and host.
                    Log.w(TAG, "fireGetHttpHighFreq code:" + response.code + " url:" + response.request.url.redact())
                }
            }
        })
    }

    /**
     * Throws IOException if any input path cannot be opened. In that case the output keeps
     * whatever was written before the failure. Otherwise it returns true.
     */
    @Throws(IOException::class)
    fun mergeFiles(
        filePaths: ArrayList<String>,  // 输入文件路径列表
        outputFilePath: String):Boolean           // 输出合并文件路径
    {
        val outFile=File(outputFilePath)
        // The existing file is deleted first because the stream below opens in append mode.
        // Without the delete, new data would be added after the old contents.
        if(outFile.exists()){
            Log.d(TAG,"旧文件删除:${outputFilePath}")
            outFile.delete()
        }
        FileOutputStream(outputFilePath, true).use { outputStream ->
            // 获取输出通道
            val outputChannel: FileChannel = outputStream.channel

            // 遍历文件列表进行合并
            for (filePath in filePaths) {
                // 创建输入流并获取通道
                Log.d(TAG,"file:${filePath}")
                FileInputStream(filePath).use { inputStream ->
                    val inputChannel: FileChannel = inputStream.channel

                    // 使用通道传输数据（追加模式）
                    val size = inputChannel.size()
                    // transferTo may copy fewer bytes than asked, so the loop continues from the
                    // returned count. For example, inputs of 10 and 20 bytes give a 30-byte
                    // output. An empty list gives an empty file.
                    var position = 0L
                    while (position < size) {
                        position += inputChannel.transferTo(position, size - position, outputChannel)
                    }
                }
            }
        }

        return true
    }

    //异步下载
    private fun downloadFile(
        url: String,
        index: Int,
        //String:filePath   Int:0 OK  1:False
        completion:(filePath:String,code:Int)->Unit
    ) {
        Log.i(TAG, "downloadFile:${url}")
        val request = Request.Builder()
            .url(url)
            .build()
        val call= client?.newCall(request)
        call?.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // 处理下载失败的情况
                Log.e(TAG, "下载失败:${e.message}")
                completion.invoke(e.message?:"",1)
            }

            override fun onResponse(call: Call, response: Response) {
                if (response.code == 200 && response.body != null) {
                    // The path depends only on index, so a repeated index overwrites the earlier
                    // file.
                    var filePath = "sdcard/Download/a.img${index}"
                    // saveFileFromBody prints its errors instead of throwing them, so code 0 is
                    // reported even for a partly written file. The MD5 check in downloadFiles is
                    // what tells such a file apart.
                    saveFileFromBody(response.body!!, filePath)
                    completion.invoke(filePath,0)
                    Log.d(TAG, "保存第${index} 完成!")
                } else {
                    Log.e(TAG, "下载失败:${response.message}")
                    response.close()
                    completion.invoke(response.message?:"",1)
                }
            }
        }
        )
    }

    /**
     * Each byte becomes two lowercase hex digits, for example -1 becomes "ff". A 16-byte MD5
     * digest therefore gives 32 characters, the form compared with FileUrlEntity.md5.
     */
    private fun bytesToHex(bytes: ByteArray): String {
        val sb = StringBuilder()
        for (b in bytes) {
            sb.append(String.format("%02x", b))
        }
        return sb.toString()
    }

    /**
     * Reads the file in 8192-byte chunks, so the whole file is never held in memory. Both failure
     * types are rethrown as RuntimeException.
     */
    internal fun getFileMD5(filePath: String): String {
        try {
            FileInputStream(filePath).use { fis ->
                val md = MessageDigest.getInstance("MD5")
                val buffer = ByteArray(8192) // 定义缓冲区大小
                var bytesRead: Int
                while ((fis.read(buffer).also { bytesRead = it }) != -1) {
                    md.update(buffer, 0, bytesRead)
                }
                val digest = md.digest()
                return bytesToHex(digest) // 将字节数组转换为十六进制字符串
            }
        } catch (e: NoSuchAlgorithmException) {
            throw RuntimeException(e)
        } catch (e: IOException) {
            throw RuntimeException(e)
        }
    }

    /**
     * Copies the body in 1024-byte chunks. Any exception is printed and both streams are still
     * closed in finally.
     */
    fun saveFileFromBody(body: ResponseBody, filePath: String) {
        var inputStream = body.byteStream()
        var outputStream: OutputStream? = null
        try {
            val bufferSize = 1024
            val buffer = ByteArray(bufferSize)
            var bytesRead: Int
            var downloadedBytes: Long = 0
            val totalBytes: Long = body.contentLength() // 获取文件的总大小
            var lastProgress = 0
            outputStream = FileOutputStream(filePath)

            while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                outputStream.write(buffer, 0, bytesRead)
                downloadedBytes += bytesRead

                // 如果总大小可用，计算下载进度百分比
                if (totalBytes > 0) {
                    // A debug line is logged only when the whole-number percent rises. For
                    // example, with totalBytes 2048, the first 1024 bytes give 50 and log once. A
                    // length of -1 (unknown) logs a byte count for every chunk instead.
                    val progress = ((downloadedBytes * 100) / totalBytes).toInt()
                    if (progress > lastProgress) {
                        lastProgress = progress
                        Log.d(TAG, "下载进度: $progress% (${downloadedBytes} / ${totalBytes} bytes)")
                    }
                } else {
                    // 如果总大小不可用，仅显示已下载的字节数
                    Log.d(TAG, "已下载: ${downloadedBytes} bytes")
                }
            }

            outputStream.flush()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // 关闭输出流

            try {
                outputStream?.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            try {
                inputStream?.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    // 将输入流保存为本地文件
    fun saveFileFromInputStream(inputStream: InputStream?, filePath: String) {
        var outputStream: OutputStream? = null

        try {
            // 创建输出流，将输入流写入到这个输出流
            outputStream = FileOutputStream(filePath)

            val buffer = ByteArray(1024)
            var bytesRead: Int

            // 从输入流读取数据，并写入到输出流
            while (inputStream!!.read(buffer).also { bytesRead = it } != -1) {
                outputStream.write(buffer, 0, bytesRead)
            }

            outputStream.flush()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // 关闭流，确保资源释放
            try {
                outputStream?.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            try {
                inputStream?.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    @JvmStatic
    fun defaultEventParams(): Map<String, String> {
        // The timestamp is taken at each call, in milliseconds since the epoch.
        return mapOf("timestamp" to System.currentTimeMillis().toString())
    }

    @JvmStatic
    fun mergeEventParams(extra: Map<String, String>?): Map<String, String> {
        if (extra.isNullOrEmpty()) return defaultEventParams()
        // In a map plus, the right-hand entries win, so a "timestamp" key in extra replaces the
        // default one. For example, {timestamp=1, a=b} gives exactly those two entries.
        return defaultEventParams() + extra
    }

    /**
     * Append params using "?" + "&".
     */
    @JvmStatic
    fun appendQueryParams(baseUrl: String, params: Map<String, String>?): String {
        if (params.isNullOrEmpty()) return baseUrl
        val builder = Uri.parse(baseUrl).buildUpon()
        params.forEach { (k, v) ->
            builder.appendQueryParameter(k, v)
        }
        return builder.build().toString()
    }

}
