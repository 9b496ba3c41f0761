/*
 * Logs the outcome of an image upload request under the TestHttp tag, receiving either the decoded
 * response or the mapped AppException.
 */
package com.ixdavo.cloud.network

import android.util.Log
import com.ixdavo.cloud.network.base.ApiResultCallback
import com.ixdavo.cloud.network.base.AppException
import com.ixdavo.cloud.network.entity.response.ImageUploadResponse

class TestHttpImageUpload1 : ApiResultCallback<ImageUploadResponse> {
    override fun onSuccess(data: ImageUploadResponse) {
        Log.d("TestHttp","imageUpload onSuccess: ${data}")
    }
    override fun onError(appException: AppException) {
        Log.d("TestHttp","imageUpload onError: ${appException}")
    }
}
