/*
 * Copies an uploaded people CSV into /sdcard/http/person.csv and imports it through PersonHelper,
 * optionally deleting the group's existing users first. Every outcome, including early exits and
 * exceptions, is reported only by writing ApiServiceImpl.mImportResult, never by a return value.
 */
package com.ixdavo.model

import android.util.Log
import com.ixdavo.model.person.PersonHelper
import com.ixdavo.v700.CsvResult
import com.ixdavo.v700.utils
import java.io.File

suspend fun devAccessUserFileSettings(isClearAll: Boolean, userType: Int, filePath: String?, encodeType: String?) {
    try {
        // 先按分组清空人员
        if (isClearAll) {
            PersonHelper.handleDeleteUsersByGroupId(userType)
        }

        // A missing path is not an error, so a clear-only request finishes here without touching
        // the staging file.
        if (filePath.isNullOrEmpty()) {
            ApiServiceImpl.mImportResult = CsvResult(0, "", -1)
            return
        }

        // 准备 /sdcard/http 暂存目录
        utils.remount("/var")
        val shareDir = File("/sdcard/http")
        if (!shareDir.exists()) {
            shareDir.mkdirs()
        }
        // The staging name is fixed, so each call deletes and replaces the previous import's copy.
        val targetPath = "/sdcard/http/person.csv"
        
        // 删除旧文件，但不删除目录
        utils.deleteSingleFile(targetPath)
        
        // 将源文件复制到目标位置
        utils.rootCopyFile(filePath, targetPath)
        
        // 验证文件是否已复制
        Thread.sleep(300)
        // A copy that exists but is empty still counts as a failure.
        var ok = File(targetPath).exists() && File(targetPath).length() > 0
        if (!ok) {
            // 兜底：尝试修改源文件权限后再复制一次
            utils.setFilePermission(filePath)
            Thread.sleep(100)
            // The second attempt uses a different copy routine and takes its return value as the
            // outcome instead of re-checking the file.
            ok = utils.copyFileTo(filePath, targetPath)
        }
        Log.e("kevin", "devAccessUserFileSettings stageOk=$ok from=$filePath to=$targetPath srcExists=${File(filePath).exists()} stagingLen=${if (File(targetPath).exists()) File(targetPath).length() else -1}")
        if (!ok) {
            ApiServiceImpl.mImportResult = CsvResult(-1, "permission denied or copy failed: $filePath", -1)
            return
        }

        // 首选客户端传入的 encode；缺省时本地检测
        val enc = if (encodeType.isNullOrBlank()) utils.detectCsvEncoding(targetPath) else encodeType
        Log.e("kevin","devAccessUserFileSettings encode=$enc")
         ApiServiceImpl.mImportResult = PersonHelper.handleImportCSVData(userType, targetPath, enc)
        Log.e("kevin", "mImportResult:${ApiServiceImpl.mImportResult}")
    } catch (e: Exception) {
        Log.e("kevin", "devAccessUserFileSettings import exception: ${e.message}", e)
        // Any exception, including one from the clearing step, becomes a failure result carrying
        // its message, or a fixed text when the message is null.
        ApiServiceImpl.mImportResult = CsvResult(-1, e.message ?: "import exception", -1)
    }
}
