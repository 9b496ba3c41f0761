package com.ixdavo.model.group

/**
 * 错误状态
 */
const val PROCESS_GROUP_FAIL = -1

/**
 * 错误状态，分组数量达到最大
 */
const val PROCESS_GROUP_FAIL_MAX = -2

/**
 * 错误状态，保存失败
 */
const val PROCESS_GROUP_FAIL_SAVE = -3

/**
 * 成功状态
 */
const val PROCESS_GROUP_SUCCESS = 0
