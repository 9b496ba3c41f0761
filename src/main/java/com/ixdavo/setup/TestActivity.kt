/*
 * Production-line test screen: it shows the Bluetooth MAC read from /var/etc/bt_mac, a switch
 * bound to the system pointer_location setting, and a text summary of system memory and external
 * storage. onCreate wires the views and then calls initData. initData's coroutine runs each
 * blocking read on Dispatchers.IO and writes the result back to a view on the main thread. The
 * scope lives as long as the activity and is cancelled in onDestroy, and byte counts pass through
 * formatSize for display.
 */
package com.ixdavo.setup

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Debug
import android.os.Environment
import android.os.StatFs
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat

import com.ixdavo.misc.SysTalk
import com.ixdavo.panel.R
import com.ixdavo.v700.utils
import com.ixdavo.widget.Button2

import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 产线测试
 */
class TestActivity: Activity() {

    /**
     * Main-dispatcher scope, so the view updates after each withContext(IO) block run on the UI
     * thread; cancelling it in onDestroy keeps a pending load from touching views of a destroyed
     * activity.
     */
    private val mCoroutineScope = CoroutineScope(Dispatchers.Main)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_test)
        val b = findViewById<Button2>(R.id.i_back)
        val tv = findViewById<TextView>(R.id.i_title)
        b.setOnClickListener { finish() }
        tv.text = "产线测试"
        // The listener is attached before initData sets isChecked, so the programmatic sync in
        // initData also fires it when the stored value is 1, writing that same value back.
        findViewById<SwitchCompat>(R.id.location_point_sc).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                utils.execCmd("settings put system pointer_location 1")
            } else {
                utils.execCmd("settings put system pointer_location 0")
            }
        }
        initData()
    }

    override fun onDestroy() {
        super.onDestroy()
        mCoroutineScope.cancel()
    }

    private fun initData() {
        // The three loads run one after another in this coroutine, and each view is updated before
        // the next read starts.
        mCoroutineScope.launch {
            val mac = withContext(Dispatchers.IO) {
                // The permission change comes first, and a half-second pause separates it from the
                // file read.
                utils.execCmd("chmod 0777 /var/etc/bt_mac")
                delay(500)
                SysTalk.readFile("/var/etc/bt_mac")
            }
            findViewById<TextView>(R.id.ble_mac_tv).text = "Ble mac: \n$mac"

            val pointerLocation = withContext(Dispatchers.IO) {
                isPointerLocationEnabledViaADB()
            }
            findViewById<SwitchCompat>(R.id.location_point_sc).isChecked = pointerLocation

            // Raw triple-quoted string, so the indentation and line breaks written here appear in
            // the TextView as they are.
            val memoryInfo = withContext(Dispatchers.IO) {
                """
                ${getSystemMemoryInfo()} 
                ${getExternalStorageInfo()}
                """
            }
            findViewById<TextView>(R.id.flash_tv).text = memoryInfo
        }
    }
    
    internal fun getSystemMemoryInfo(): String {
        val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memoryInfo = ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(memoryInfo)
        
        // The threshold field is the available-memory level at which the system reports lowMemory
        // as true.
        return """
        系统内存信息:
            可用内存: ${formatSize(memoryInfo.availMem)}
            总内存: ${formatSize(memoryInfo.totalMem)}
            是否低内存: ${memoryInfo.lowMemory}
            内存阈值: ${formatSize(memoryInfo.threshold)}
        """
    }

    private fun getAppMemoryInfo(): String {
        val runtime = Runtime.getRuntime()
        
        // 获取进程内存信息
        val pid = android.os.Process.myPid()
        val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // getProcessMemoryInfo returns one entry per pid passed, so index 0 is this process; its
        // PSS fields are in kilobytes, hence printed raw with KB.
        val processInfo = activityManager.getProcessMemoryInfo(intArrayOf(pid))[0]
        
        return """
        应用内存信息:
            Java堆:
              最大内存: ${formatSize(runtime.maxMemory())}
              已分配内存: ${formatSize(runtime.totalMemory())}
              已使用内存: ${formatSize(runtime.totalMemory() - runtime.freeMemory())}
            
            Native堆:
              总大小: ${formatSize(Debug.getNativeHeapSize())}
              已分配: ${formatSize(Debug.getNativeHeapAllocatedSize())}
            
            进程内存:
              总PSS: ${processInfo.totalPss} KB
              Dalvik: ${processInfo.dalvikPss} KB
              Native: ${processInfo.nativePss} KB
              其他: ${processInfo.otherPss} KB
        """
    }
    
    private fun getInternalStorageInfo(): String {
        val stat = StatFs(Environment.getDataDirectory().path)
        // Byte totals are block counts multiplied by block size.
        val blockSize = stat.blockSizeLong
        val totalBlocks = stat.blockCountLong
        val availableBlocks = stat.availableBlocksLong
        
        return """
        内部存储:
            总空间: ${formatSize(totalBlocks * blockSize)}
            可用空间: ${formatSize(availableBlocks * blockSize)}
        """
    }
    
    internal fun getExternalStorageInfo(): String {
        // Only a mounted external volume is queried; any other state returns the fixed message
        // instead of sizes.
        return if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
            val stat = StatFs(Environment.getExternalStorageDirectory().path)
            val blockSize = stat.blockSizeLong
            val totalBlocks = stat.blockCountLong
            val availableBlocks = stat.availableBlocksLong
            
            """
            外部存储:
              总空间: ${formatSize(totalBlocks * blockSize)}
              可用空间: ${formatSize(availableBlocks * blockSize)}
            """
        } else {
            "外部存储不可用"
        }
    }
    
    /**
     * Divides by 1024 until the value is under 1024 or the unit reaches GB, the largest unit: 1536
     * gives "1.50 KB" and 5 TiB gives "5120.00 GB". The decimal separator follows the default
     * locale, and values under 1024, including negatives, stay in B.
     */
    private fun formatSize(size: Long): String {
        var displaySize = size.toDouble()
        val units = listOf("B", "KB", "MB", "GB")
        var unitIndex = 0
        
        while (displaySize >= 1024 && unitIndex < units.size - 1) {
            displaySize /= 1024
            unitIndex++
        }
        
        return String.format(Locale.getDefault(), "%.2f %s", displaySize, units[unitIndex])
    }

    internal fun isPointerLocationEnabledViaADB(): Boolean {
        return try {
            // Reads the setting through a shell process; only a first output line of exactly "1"
            // counts as enabled.
            val process = Runtime.getRuntime().exec("settings get system pointer_location")
            try {
                val reader = BufferedReader(InputStreamReader(process.inputStream))
                // With no output line, readLine returns null and trim throws; the catch below
                // turns that into false, as it does for any exec failure.
                val result = reader.use { it.readLine().trim() }
                result == "1"
            } finally {
                // The process is destroyed whether or not parsing succeeds.
                process.destroy()
            }
        } catch (e: Exception) {
            false
        }
    }
    
    // 通过 df 命令获取磁盘使用信息
    private fun getMemoryInfo(): String? {
        try {
            // Collects every line of df output, each followed by a newline; any exception is
            // printed and null is returned.
            val process = Runtime.getRuntime().exec("df")
            val reader = BufferedReader(
                InputStreamReader(process.inputStream)
            )
            val sb = StringBuilder()
            while (true) {
                val line = reader.readLine() ?: break
                sb.append(line).append("\n")
            }
            return sb.toString()
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }

    companion object {
        /**
         * Starts this screen with an explicit intent that carries no extras.
         */
        fun startActivity(context: Context) {
            val intent = Intent(context, TestActivity::class.java)
            context.startActivity(intent)
        }
    }
}
