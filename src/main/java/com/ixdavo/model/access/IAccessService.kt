package com.ixdavo.model.access

import com.ixdavo.model.event.EventResult

/**
 * The outcome is passed to resultAction rather than returned.
 */
interface IAccessService {

    /**
     * 刷卡事件
     */
    fun onNFC(
        body: String,
        resultAction: (EventResult) -> Unit,
    )

    /** 读卡器刷卡: /params/card, iAuth (1 = card opens doors), readerType (0 = built-in, 1 = Wiegand) */
    fun onCard(body: String, resultAction: (EventResult) -> Unit)

    /** 人脸识别结果: /params/id, uid, black, url, data */
    fun onFaceIdent(body: String, resultAction: (EventResult) -> Unit)

    /** 摄像头扫到的二维码: /params/data */
    fun onQRCode(body: String, resultAction: (EventResult) -> Unit)

    /** 蓝牙开门: /params/building, unit, room, user_id */
    fun onBle(body: String, resultAction: (EventResult) -> Unit)
}
