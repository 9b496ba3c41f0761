/*
 * On 910D models only, each method runs one i2ctransfer shell command that switches the camera
 * configuration to face or QR-code use; other models do nothing.
 */
package com.ixdavo.utils

import com.ixdavo.v700.Model
import com.ixdavo.v700.utils

object CameraUtil {

    /**
     * 切换人脸摄像头配置
     */
    fun setupFaceCameraConfig() {
        if (!Model.is910D()) return

        utils.execCmd("i2ctransfer -y -f 2 w2@0x20 0xa0 0xbd r1")
    }

    /**
     * 切换二维码摄像头配置
     */
    fun setupQrcodeCameraConfig() {
        if (!Model.is910D()) return

        utils.execCmd("i2ctransfer -y -f 2 w2@0x20 0xa0 0xbc r1")
    }
}
