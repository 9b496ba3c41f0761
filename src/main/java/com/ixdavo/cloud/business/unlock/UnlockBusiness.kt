/*
 * Reports door-unlock events by publishing an open-door log entity over MQTT to the topic from
 * DeviceOpenDoorLogEntity.getTopicName(), after first trying to upload a snapshot image and attach
 * the returned screenshot and thumbnail. Shared singleton state holds a start flag plus the
 * latched entity and snapshot path; startReport sets them once, releaseReport clears the flags,
 * and reportUnlockingHandler falls back to the stored entity. The upload runs on GlobalScope, so
 * when an image is present the publish happens asynchronously.
 */
package com.ixdavo.cloud.business.unlock

import android.util.Log
import com.ixdavo.base.utils.FileUtil
import com.ixdavo.cloud.entity.DeviceOpenDoorLogEntity
import com.ixdavo.cloud.entity.MqttConf
import com.ixdavo.cloud.mqtt.CommonMqttManager
import com.ixdavo.cloud.network.httpRequestCoroutine
import com.ixdavo.cloud.network.base.ApiResultCallback
import com.ixdavo.cloud.network.base.AppException
import com.ixdavo.cloud.network.entity.response.ImageUploadResponse
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object UnlockBusiness {

    private const val TAG = "UnlockBusiness"
    /**
     * Latch: while true, startReport ignores new calls and reportUnlockingHandler does nothing;
     * only releaseReport sets it back to false.
     */
    var mStartReportUnlock = false
    var inOperation = false
    var mSnapshotPath: String? = ""
    var mDeviceOpenDoorLogEntity: DeviceOpenDoorLogEntity? = null

    fun startReport(deviceOpenDoorLogEntity: DeviceOpenDoorLogEntity?, snapshotPath: String?) {
        Log.d(TAG, "startReport: snapshotPath：$snapshotPath   mStartReportUnlock:$mStartReportUnlock  \n${Log.getStackTraceString(Throwable())}")
        if (!mStartReportUnlock) {
            mDeviceOpenDoorLogEntity = deviceOpenDoorLogEntity
            mSnapshotPath = snapshotPath
            mStartReportUnlock = true
        }
    }

    fun releaseReport() {
        mStartReportUnlock = false
        inOperation = false
    }

    /**
     * Reuses the last entity stored by startReport or reportUnlocking; nothing happens if no
     * entity has been stored yet.
     */
    fun reportUnlockingHandler(imagePath: String) {
        if(!mStartReportUnlock) {
            mDeviceOpenDoorLogEntity?.run {
                reportUnlocking(imagePath, this, null)
            }
        }
    }

    /**
     * deviceOpenDoorLogEntity must be non-null on every path because each publish dereferences it
     * with !!; a non-null value also becomes the stored entity.
     */
    fun reportUnlocking(
        imagePath: String?,
        deviceOpenDoorLogEntity: DeviceOpenDoorLogEntity?,
        apiResultCallback: ApiResultCallback<ImageUploadResponse>?
    ) {
        deviceOpenDoorLogEntity?.run {
            mDeviceOpenDoorLogEntity = this
        }

        Log.d(TAG, "reportUnlocking: imagePath：$imagePath   mStartReportUnlock:$mStartReportUnlock  \n${Log.getStackTraceString(Throwable())}")

        // Without an existing image file the entity is published at once with its snapshot fields
        // unchanged.
        if(!imagePath.isNullOrEmpty() && FileUtil.isExists(imagePath)) {
            GlobalScope.launch {
                val imgBase64 = FileUtil.convertImgToBase64MIME(imagePath)
                httpRequestCoroutine.imageUpload(
                    imgBase64,
                    MqttConf.fileUploadApiUrl,
                    object : ApiResultCallback<ImageUploadResponse> {
                        override fun onSuccess(data: ImageUploadResponse) {
                            Log.d(TAG,"imageUpload onSuccess: $data")
                            apiResultCallback?.run {
                                onSuccess(data)
                            }
                            // The caller's callback fires before the entity is updated and
                            // published.
                            data.run {
                                deviceOpenDoorLogEntity?.snapshot = screenshot
                                deviceOpenDoorLogEntity?.thumbnail = thumbnail
                            }
                            val topicName = DeviceOpenDoorLogEntity.getTopicName()
                            CommonMqttManager.publish2(topicName, deviceOpenDoorLogEntity!!)
                        }

                        // On upload failure the entity is still published, just without a snapshot
                        // or thumbnail.
                        override fun onError(appException: AppException) {
                            apiResultCallback?.run {
                                onError(appException)
                            }
                            Log.d(TAG,"imageUpload onError: $appException")
                            val topicName = DeviceOpenDoorLogEntity.getTopicName()
                            CommonMqttManager.publish2(topicName, deviceOpenDoorLogEntity!!)

                        }
                    })
            }
        } else {
            val topicName = DeviceOpenDoorLogEntity.getTopicName()
            CommonMqttManager.publish2(topicName, deviceOpenDoorLogEntity!!)
        }
    }
}
