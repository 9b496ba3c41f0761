@file:JvmName("PhonebookItemKt")

package com.ixdavo.cloud.sip

//CodeFail超联系人上限
const val CODE_FAIL_MAX = 200103001

//ReasonFail超联系人上限
const val REASON_FAIL_MAX = "contact count overage 400"
