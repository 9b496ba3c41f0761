/*
 * Decides whether a forward target counts as a landline. Landline-type items always do; room-type
 * items do when one cloud phone URL equals the "sip:host@ip" string built from the call log. Any
 * other type, or a null item, gives false.
 */
package com.ixdavo.talkLog

import com.ixdavo.base.utils.LogUtil
import com.ixdavo.talkhelper.ForwardItem

object TalkLogUtil {

    private val TAG = this::class.java.simpleName

    /**
     * 判断是否为固定电话：转发类型为固话，或房号转发的云电话地址与通话记录的 SIP 地址一致
     */
    fun isLandline(forwardItem: ForwardItem?, talkLog: TalkLog?): Boolean {

        if (forwardItem?.type == ForwardItem.TYPE_LANDLINE) {
            return true
        }

        // A null forwardItem fails both type checks and falls through to false.
        if (forwardItem?.type == ForwardItem.TYPE_ROOM) {
            if (!forwardItem.cloudPhoneUrls.isNullOrEmpty()) {
                forwardItem.cloudPhoneUrls?.forEach {
                    if (it == "sip:${talkLog?.host}@${talkLog?.ip}") {
                        LogUtil.d(TAG, "isLandline  ")
                        return true
                    }
                }
            }
        }

        return false
    }

}
