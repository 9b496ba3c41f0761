/*
 * Builds Qiniu upload managers that share one fixed chunking, timeout and zone configuration, and
 * holds the string prefix constants kept beside them. Reading default runs the private
 * constructor, whose init step builds the configuration first and then hands it to a new
 * UploadManager.
 */
package com.ixdavo.ysy.utils

import com.qiniu.android.common.Zone
import com.qiniu.android.storage.Configuration
import com.qiniu.android.storage.UploadManager

/**
 * @describe 七牛云工具类
 */

class QiNiuUtils private constructor() {

    public companion object {
        /**
         * Every read builds a new QiNiuUtils, Configuration and UploadManager, so callers that
         * want to reuse one manager must keep the value they get back.
         */
        val default: UploadManager
            get() = QiNiuUtils().uploadManager

        val PREFIX_USER = "user_"
        val PREFIX_PRODUCT = "product_"
        val COMPLAINT_AND_PRAISE = "complaintAndpraise_"
        val BUSINESS_ENTER = "businessEnter_"
        val SHARE_SKILL = "shareskill_"
        val REFUND = "refund_"
        /**
         * 投诉评论图片路径
         */
        val REPORT_COMMENT = "report_comment"
    }

    private var config: Configuration? = null
    private val uploadManager: UploadManager

    init {
        initDefaultConfig()
        // Needs initDefaultConfig to have run first, because config is null until then and the
        // non-null assertion would throw.
        uploadManager = UploadManager(config!!)
    }

    /**
     * 初始化默认参数
     */
    private fun initDefaultConfig() {
        // With these values, a 1 MiB file is over the 512 KiB threshold and goes up as four 256
        // KiB chunks, while a 400 KiB file goes up in one request.
        config = Configuration.Builder()
                .chunkSize(256 * 1024) //设置七牛云分片大小 256 * 1024 字节
                .putThreshhold(512 * 1024) // 设置转化为分片上传的阈值 512 * 1024 字节
                .connectTimeout(10) //连接超时时间 10 秒
                .responseTimeout(60) //响应超时时间 60 秒
                .zone(Zone.zone0) //设备华东地区，也可以设置其他区域
                .build()
    }
}
