/*
 * Wraps the ApiService endpoints for device data sync, QR code generation, resident updates and
 * image upload. Each endpoint has a callback form that passes a suspend lambda to request together
 * with an ApiResultCallback, and sync and QR code also have suspend forms that return the
 * ApiResponse directly. The overloads without a request object build mac, sign and timestamp from
 * CommonUtils.getLocalMac, the current time and MqttConf.secret, then delegate to the overload
 * that takes a request. Resident data is filtered before it reaches the callback.
 */
package com.ixdavo.cloud.network

import android.util.Log
import com.ixdavo.cloud.entity.MqttConf
import com.ixdavo.cloud.network.base.ApiResultCallback
import com.ixdavo.cloud.network.base.AppException
import com.ixdavo.cloud.network.base.request
import com.ixdavo.cloud.network.entity.request.DeliveryResidentRequest
import com.ixdavo.cloud.network.entity.request.GenerateQrCodeRequest
import com.ixdavo.cloud.network.entity.request.SyncDataRequest
import com.ixdavo.cloud.network.entity.response.DeliveryResidentResponse
import com.ixdavo.cloud.network.entity.response.GenerateQrCodeResponse
import com.ixdavo.cloud.network.entity.response.ImageUploadResponse
import com.ixdavo.cloud.network.entity.response.SyncData
import com.ixdavo.cloud.utils.CommonUtils
import com.ixdavo.cloud.utils.http.SignUtil
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * @description: 网络请求管理
 */
class HttpRequestManger {
    private val TAG = "HttpRequestManger"

    /**
     * Suspend variant with no logging and no callback, so the caller must handle exceptions and
     * inspect the response code itself.
     */
    suspend fun suspendDataSync(
        request: SyncDataRequest
    ): ApiResponse<List<SyncData>> {
        return apiService.dataSync(request)
    }


    /**
     * 设备信息同步
     */
    fun dataSync(requestData: SyncDataRequest, apiResultCallback: ApiResultCallback<List<SyncData>>) {
        Log.d(TAG, "dataSync: $requestData")
        // request runs the suspend lambda and reports the outcome through apiResultCallback.
        request({ apiService.dataSync(requestData) }, apiResultCallback)
    }

    suspend fun suspendGenerateQrCode(
        request: GenerateQrCodeRequest
    ): ApiResponse<GenerateQrCodeResponse> {
        return apiService.generateQrCode(request)
    }

    /**
     * 调用接口获取二维码
     */
    fun generateQrCode(
        requestData: GenerateQrCodeRequest,
        apiResultCallback: ApiResultCallback<GenerateQrCodeResponse>
    ) {
        Log.d(TAG, "generateQrCode: $requestData")
        request({ apiService.generateQrCode(requestData) }, apiResultCallback)
    }

    /**
     * 调用接口获取二维码
     */
    fun generateQrCode(apiResultCallback: ApiResultCallback<GenerateQrCodeResponse>) {
        // Epoch milliseconds as a decimal string; the same value is signed and sent, so both must
        // come from this one read.
        val timestamp = System.currentTimeMillis().toString()
        val mac = CommonUtils.getLocalMac()
        // Unlike deliveryResident, mac and secret are not checked for emptiness here and are
        // passed to SignUtil as they are.
        val sign = SignUtil.getSign(MqttConf.secret, mac, timestamp)

        val generateQrCodeRequest = GenerateQrCodeRequest(mac = mac, sign = sign, timestamp = timestamp)
        generateQrCode(generateQrCodeRequest, apiResultCallback)
    }

    /**
     * 获取住户增量信息
     */
    fun deliveryResident(request: DeliveryResidentRequest, apiResultCallback: ApiResultCallback<List<DeliveryResidentResponse>>) {
        request(
            {
                 val resp =  apiService.deliveryResident(request)
                // Rebuilds the response with the same code and msg, but with the list replaced by
                // its filtered form, so the callback only sees entries that pass filterValid.
                return@request ApiResponse(resp.code, resp.msg, deliveryResidentData(resp))
            },
            apiResultCallback
        )
    }

    /**
     * 获取住户增量信息
     */
    fun deliveryResident(apiResultCallback: ApiResultCallback<List<DeliveryResidentResponse>>) {
        val timestamp = System.currentTimeMillis().toString()
        // A null MAC becomes "" so the check below rejects it.
        val mac = CommonUtils.getLocalMac() ?: ""
        // Both values must be non-empty. Otherwise no request is sent, and the callback receives
        // onError with code -1.
        if (mac.isNotEmpty() && MqttConf.secret.isNotEmpty()) {
            val sign = SignUtil.getSign(MqttConf.secret, mac, timestamp)

            deliveryResident(DeliveryResidentRequest(mac, sign, timestamp),apiResultCallback)
            return
        }

        Log.e(TAG, "deliveryResident: mac or secret empty")
        apiResultCallback.onError(AppException(-1, "deliveryResident param invalid", ""))
    }

    /**
     * 删除非法住户数据
     */
    private fun deliveryResidentData(resp: ApiResponse<List<DeliveryResidentResponse>>): List<DeliveryResidentResponse>{
        // If filtering throws, the error is logged and an empty list is returned, so a malformed
        // payload reaches the caller as no residents rather than as an exception.
        return try {
            DeliveryResidentResponse.filterValid(resp.responseData)
        } catch (e:Exception) {
            Log.e(TAG,"deliveryResident data: $e")
            listOf()
        }
    }


    /**
     * 图片上传
     */
    fun imageUpload(imageBase64Str: String, uploadUrl: String, apiResultCallback: ApiResultCallback<ImageUploadResponse>) {
        val timestamp = System.currentTimeMillis().toString()
        val mac = CommonUtils.getLocalMac()
        val sign = SignUtil.getSign(MqttConf.secret, mac, timestamp)

        // Each form field becomes its own text/plain part keyed by its field name, and the map is
        // sent with uploadUrl to apiService.imageUpload.
        val map = mutableMapOf<String, RequestBody>()
        map["base64Str"] = imageBase64Str.toMultipartRequestBody()
        map["mac"] = mac.toMultipartRequestBody()
        map["sign"] = sign.toMultipartRequestBody()
        map["timestamp"] = timestamp.toMultipartRequestBody()
        map["version"] = "1.0.0".toMultipartRequestBody()
        Log.d(TAG, "imageUpload: map:$map")
        request({ apiService.imageUpload(map, uploadUrl) }, apiResultCallback)
    }

    /**
     * toMediaTypeOrNull returns null only for an unparsable type, and "text/plain" parses.
     */
    private fun String.toMultipartRequestBody(): RequestBody {
        val requestBody = this.toRequestBody("text/plain".toMediaTypeOrNull())
        return requestBody
    }
}
