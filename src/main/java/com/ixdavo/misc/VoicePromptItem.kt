package com.ixdavo.misc

import kotlin.annotation.AnnotationRetention

/**
 * 音频文件Bean
 * @param eventName 事件名称
 * @param customFilePath 自定义语音路径
 * @param defaultFilePath 默认语音路径
 * @param customFileName 自定义语音名称(为空表示为默认的语音)
 * @param defaultFileName 默认语音名称
 * @param hasCustom 是否有自定义音频
 */
data class VoicePromptItem(
    var eventName: String,
    var customFilePath: String? = null,
    var defaultFilePath: String,
    var customFileName: String? = null,
    var defaultFileName: String? = null,
    var hasCustom: Boolean = false
) {
    /**
     * String keys for the prompt events; each value is a distinct lowercase identifier.
     */
    companion object {
        /** 呼叫 */
        const val CALLING = "calling"
        /** 无人接听 */
        const val CALL_NO_ANSWER = "call_no_answer"
        /** 防拆报警 */
        const val TAMPER_ALARM = "tamper_alarm"
        /** 开锁失败 */
        const val UNLOCK_FAILED = "unlock_failed"
        /** 开锁成功 */
        const val UNLOCK_SUCCESS = "unlock_success"
    }

    /**
     * SOURCE retention keeps this annotation out of compiled classes, so reflection can never see
     * it.
     */
    @Retention(AnnotationRetention.SOURCE)
    annotation class EventType
}
