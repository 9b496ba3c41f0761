/*
 * Holds one file's URL with its index and md5 value.
 */
package com.ixdavo.cloud.entity.response

data class FileUrlEntity(
    val fileUrl: String,
    val index: Int,
    val md5: String
)
