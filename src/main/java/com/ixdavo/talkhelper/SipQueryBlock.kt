/*
 * Queries each item's id in list order and reports it to the callback, if one is set, right after.
 */
package com.ixdavo.talkhelper

import kotlin.jvm.internal.Ref

/**
 * 逐个查询，并回调查询进度
 * */
internal fun sipQueryBlock(
    queryList: List<ForwardItem>,
    isCallTogether: Boolean,
    needQueryNum: Ref.IntRef
) {
    for (i in queryList) {
        TalkHelper.sipQuery(i.id)
        TalkHelper.mCallback?.onQuerying(i.id, isCallTogether, needQueryNum.element)
    }
}
