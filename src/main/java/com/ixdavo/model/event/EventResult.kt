/*
 * Holds shared integer constants for event actions and result codes, plus a result type pairing a
 * code with optional body text.
 */
package com.ixdavo.model.event

const val EVENT_SUCCESS = 200

const val ACTION_DEL = 0
const val ACTION_ADD = 1
const val ACTION_EDIT = 2
const val ACTION_WAIT = 3
const val ACTION_CANCEL = 4

/**
 * These codes use a different scale from EVENT_SUCCESS: zero means success, negatives mark
 * failures and 100 marks waiting.
 */
const val RESULT_CODE_WAITING = 100
const val RESULT_CODE_SUCCESS = 0
const val RESULT_CODE_FAIL = -1
const val RESULT_CODE_FAIL_MAX = -2
const val RESULT_CODE_FAIL_NAME_EMPTY = -4
const val RESULT_CODE_FAIL_NAME_EXIT = -6
const val RESULT_CODE_FAIL_NAME_30 = -5
const val RESULT_CODE_FAIL_NAME_ERROR = -7
const val RESULT_CODE_FAIL_NUMBER = -8
const val RESULT_CODE_FAIL_TYPE = -9
const val RESULT_CODE_FAIL_SIP_ACCOUNT = -10

/**
 * @param code 100 等待， 200 成功
 * @param body 结果
 */
data class EventResult(val code: Int, val body: String?)
