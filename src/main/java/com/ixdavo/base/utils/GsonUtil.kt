package com.ixdavo.base.utils

import com.google.gson.Gson

object GsonUtil {
    val gson = Gson()
    /**
     * 将 Kotlin 对象转换为 JSON 字符串
     * @param any 要转换的 Kotlin 对象
     * @return 转换后的 JSON 字符串
     */
    fun toJson(any: Any): String {
        return this.gson.toJson(any)
    }

    /**
     * 从 JSON 字符串转换为 Kotlin 对象
     * @param json 要解析的 JSON 字符串
     * @return 解析后的 Kotlin 对象
     */
    fun <T> fromJson(json: String?, classOfT: Class<T>): T {
        // Gson returns null for null or empty json and throws JsonSyntaxException on malformed
        // input.
        return this.gson.fromJson(json, classOfT)
    }

}
