package com.ixdavo.v700

/**
 * CSV解析结果
 */
data class CsvResult(var result: Int, var data: String, var line: Int)
