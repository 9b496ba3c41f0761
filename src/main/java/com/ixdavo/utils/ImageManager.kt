/*
 * Keeps one reference counter per file path and creates it on first registration. All three
 * methods synchronize on the manager, and releasing an unregistered path does nothing.
 */
package com.ixdavo.utils

import java.io.File

/**
 * 图片管理器
 */
class ImageManager {
    private val counters = mutableMapOf<String, ImageReferenceCounter>()

    @Synchronized
    fun registerImage(path: String) {
        counters.getOrPut(path) { ImageReferenceCounter(File(path)) }.addReference()
    }

    @Synchronized
    fun releaseImage(path: String) {
        counters[path]?.releaseReference()
    }

    // 获取图片引用计数
    @Synchronized
    fun getImageRefCount(path: String): Int? = counters[path]?.getReferenceCount()
}
