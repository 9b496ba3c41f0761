package com.ixdavo.base.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import java.io.File
import java.io.FileOutputStream

object FileUtil {

    @JvmStatic
    fun isExists(path: String?): Boolean = !path.isNullOrEmpty() && File(path).exists()

    @JvmStatic
    fun deleteFile(path: String?): Boolean = !path.isNullOrEmpty() && File(path).delete()

    @JvmStatic
    fun createDir(path: String): Boolean = File(path).isDirectory || File(path).mkdirs()

    /** Deletes the folder with everything in it. */
    @JvmStatic
    fun delFolder(path: String): Boolean = File(path).deleteRecursively()

    /** Copies src to dst (parent folders are made); false if src is missing or the copy fails. */
    @JvmStatic
    fun copyFileTo(src: String?, dst: String?): Boolean {
        if (src.isNullOrEmpty() || dst.isNullOrEmpty()) return false
        return try {
            File(src).copyTo(File(dst), true)
            true
        } catch (e: Exception) {
            LogUtil.e("FileUtil", "copyFileTo $src -> $dst: $e")
            false
        }
    }

    /** Text of the file (UTF-8), or null if it cannot be read. */
    @JvmStatic
    fun getFileContent(path: String): String? = try {
        File(path).readText()
    } catch (e: Exception) {
        null
    }

    @JvmStatic
    fun saveFile(content: String, path: String): Boolean = try {
        File(path).parentFile?.mkdirs()
        File(path).writeText(content)
        true
    } catch (e: Exception) {
        LogUtil.e("FileUtil", "saveFile $path: $e")
        false
    }

    /** The image as a data URI, "data:image/jpeg;base64,...", or "" if it cannot be read. */
    @JvmStatic
    fun convertImgToBase64MIME(path: String?): String {
        if (!isExists(path)) return ""
        val type = if (path!!.endsWith("png", true)) "png" else "jpeg"
        return "data:image/$type;base64," + Base64.encodeToString(File(path).readBytes(), Base64.NO_WRAP)
    }

    /** Writes bitmap to file as JPEG at quality and returns the bitmap read back from it. */
    @JvmStatic
    fun compressImage(bitmap: Bitmap, file: File, quality: Int): Bitmap {
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, quality, it) }
        return BitmapFactory.decodeFile(file.absolutePath) ?: bitmap
    }
}
