/*
 * Counts references to one image file under a private lock and deletes the file when a release
 * brings the count to zero.
 */
package com.ixdavo.utils

import com.ixdavo.base.utils.LogUtil
import java.io.File

/**
 * 图片引用计数器
 */
class ImageReferenceCounter(private val imageFile: File) {
    private var count: Int = 0// 当前引用次数
    private val lock = Any()// 多线程同步锁
    private val TAG = "ImageReferenceCounter"// 日志标签

    /**
     * 增加引用计数
     */
    fun addReference() {
        synchronized(lock) {
            count++
        }
    }

    /**
     * 释放引用计数
     */
    fun releaseReference() {
        synchronized(lock) {
            // Releases beyond the registered count are ignored, so the count never goes below
            // zero.
            if (count > 0) {  // 避免负数
                count--
                LogUtil.d(TAG, "releaseReference referenceCount:$count")
                if (count == 0) {  // 计数归零时删除文件
                    deleteImage()
                }
            }
        }
    }

    /**
     * 删除图片文件
     */
    private fun deleteImage() {
        // Nothing happens when the file is already gone.
        if (imageFile.exists()) {
            imageFile.delete()
            LogUtil.d(TAG, "deleteImage 图片已删除:${imageFile.absolutePath}")
        }
    }


    /**
     * 获取当前引用次数
     * @return 当前引用计数
     */
    fun getReferenceCount(): Int = synchronized(lock) { count }

}
