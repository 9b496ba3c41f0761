/*
 * Gathers shared MQTT constants: two-digit endpoint region tags, a protocol version string,
 * error-message prefixes for acknowledgements, and numeric result codes for unlock, response, sync
 * and ACK handling.
 */
package com.ixdavo.cloud.global

object MqttGlobal {

    /**Endpoint 域名Tag*/
    const val ENDPOINT_TAG_DEFAULT = "00"

    /**
     * The tags run from "00" to "05" as strings, so compare them as text rather than as numbers.
     */
    const val ENDPOINT_TAG_AMERICA = "01"

    const val ENDPOINT_TAG_EUROPE = "02"

    const val ENDPOINT_TAG_INDIA = "03"

    const val ENDPOINT_TAG_RUSSIA = "04"

    const val ENDPOINT_TAG_IRAN = "05"

    /**MQTT協議版本號*/
    const val MQTT_PROTOCOL_VERSION = "20250430"

    /**通用的數據處理結果告警信息tag*/
    const val ACK_RESULT_ERROR_MSG_CARD_EXIT_0 = "existing card number has exit "

    /**通用的數據處理結果告警信息tag*/
    const val ACK_RESULT_ERROR_MSG_CARD_EXIT = "card number has exit "

    /**通用的數據處理結果告警信息tag*/
    const val ACK_RESULT_ERROR_MSG_PERSON_2W = "person count overage 20000 "

    /**通用的數據處理結果告警信息tag*/
    const val ACK_RESULT_ERROR_MSG_PERSON_NO_LOADED = "person no loaded  "

    /**通用的數據處理結果告警信息tag*/
    const val ACK_RESULT_ERROR_MSG_PERSON_SAVE = "person save fail "

    /**解鎖指令處理狀態*/
    const val UNLOCK_DEVICE_RESULT_CODE_SUCCESS = 0
    const val UNLOCK_DEVICE_RESULT_CODE_FAIL = -1

    /**header 返回code*/
    const val RESPONSE_CODE_SUCCESS = 0

    /**同步命令狀態*/
    const val SYNC_DEVICE_RESULT_CODE_SUCCESS = 0
    /**
     * These result codes follow the same rule as the others in this file: 0 means success and -1
     * means failure.
     */
    const val SYNC_DEVICE_RESULT_STATUS_SUCCESS = 0
    const val SYNC_DEVICE_RESULT_CODE_FAIl = -1
    const val SYNC_DEVICE_RESULT_STATUS_FAIL = -1

    /**ACK 處理結果code*/
    const val ACK_DEVICE_RESULT_CODE_SUCCESS = 0
    const val ACK_DEVICE_RESULT_CODE_FAIL = -1
    /**
     * This is a separate failure code for the person-count case and is named alongside
     * ACK_RESULT_ERROR_MSG_PERSON_2W.
     */
    const val ACK_DEVICE_RESULT_CODE_FAIL_PERSON_2W = 200101003
}
