/*
 * Immutable holder of two non-null strings, a screenshot and its thumbnail.
 */
package com.ixdavo.cloud.network.entity.response

data class ImageUploadResponse(
    val screenshot: String,//截屏
    val thumbnail: String//缩略图
)
