/*
 * Declares the Retrofit endpoints for QR code generation, resident delivery, device data sync and
 * image upload. Each call is a suspend function that returns an ApiResponse envelope, so callers
 * check isSuccess after the body arrives.
 */
package com.ixdavo.cloud.network

import com.ixdavo.cloud.network.entity.request.DeliveryResidentRequest
import com.ixdavo.cloud.network.entity.request.GenerateQrCodeRequest
import com.ixdavo.cloud.network.entity.request.SyncDataRequest
import com.ixdavo.cloud.network.entity.response.DeliveryResidentResponse
import com.ixdavo.cloud.network.entity.response.GenerateQrCodeResponse
import com.ixdavo.cloud.network.entity.response.ImageUploadResponse
import com.ixdavo.cloud.network.entity.response.SyncData

import okhttp3.RequestBody

import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PartMap
import retrofit2.http.Url

internal interface ApiService {

    companion object {
        const val DOMAIN_TAG = "cloudUrl"

        // 此处默认为空
        const val SERVER_URL = ""
    }

    /**
     * The Domain-Name header carries the DOMAIN_TAG value for whatever reads it. The leading slash
     * makes Retrofit resolve the path from the host root, dropping any path in the base URL.
     */
    @Headers("Domain-Name: $DOMAIN_TAG")
    @POST("/device-api/business/qrcode/generateQrCode")
    suspend fun generateQrCode(@Body request: GenerateQrCodeRequest): ApiResponse<GenerateQrCodeResponse>

    @Headers("Domain-Name: $DOMAIN_TAG")
    @POST("/device-api/business/resident/deliveryResident")
    suspend fun deliveryResident(@Body request: DeliveryResidentRequest): ApiResponse<List<DeliveryResidentResponse>>

    @Headers("Domain-Name: $DOMAIN_TAG")
    @POST("/device-api/business/deviceSync/dataSync")
    suspend fun dataSync(@Body request: SyncDataRequest): ApiResponse<List<SyncData>>

    @Multipart
    @POST
    suspend fun imageUpload(@PartMap files: Map<String, @JvmSuppressWildcards RequestBody>, @Url fullUrl: String): ApiResponse<ImageUploadResponse>

}
