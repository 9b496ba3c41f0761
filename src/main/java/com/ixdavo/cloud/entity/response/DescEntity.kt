/*
 * Pairs a content string with a language string; both are required and read-only.
 */
package com.ixdavo.cloud.entity.response

data class DescEntity(
    val content: String,
    val language: String
)
