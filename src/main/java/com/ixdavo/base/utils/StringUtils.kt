/*
 * Null or empty gives false; otherwise digits only.
 */
package com.ixdavo.base.utils

object StringUtils {
    fun isNumeric(str: String?): Boolean {
        return str?.matches(Regex("\\d+")) ?: false
    }
}
