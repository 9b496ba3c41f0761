/*
 * Logs the outcome of a QR-code generation request under the TestHttp tag; it can be passed to
 * request as the ApiResultCallback when debugging.
 */
package com.ixdavo.cloud.network

import android.util.Log
import com.ixdavo.cloud.network.base.ApiResultCallback
import com.ixdavo.cloud.network.base.AppException
import com.ixdavo.cloud.network.entity.response.GenerateQrCodeResponse

class TestHttpGenerateQrCodeRequest1:ApiResultCallback<GenerateQrCodeResponse> {
    override fun onSuccess(data: GenerateQrCodeResponse) {
      Log.d("TestHttp","generateQrCodeRequest onSuccess: ${data}")
    }
    override fun onError(appException: AppException) {
        Log.d("TestHttp","generateQrCodeRequest onError: ${appException}")
    }
}
