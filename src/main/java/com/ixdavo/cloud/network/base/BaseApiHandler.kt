/*
 * Runs a suspending API call in a GlobalScope coroutine and reports its outcome to an
 * ApiResultCallback. A response whose isSuccess is false becomes an AppException, and any thrown
 * error is logged and mapped by ExceptionHandle before onError.
 */
package com.ixdavo.cloud.network.base

import com.ixdavo.base.utils.LogUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

//处理http请求时，handler处理基类
private const val TAG = "BaseApiHandler"

suspend fun <T> executeResponse(response: BaseResponse<T>,
                                success: suspend CoroutineScope.(T) -> Unit) {
    coroutineScope {
        // A failed response uses responseMsg as both message and log; when responseMsg is null,
        // errorMsg becomes the default text and errorLog copies it.
        if (!response.isSuccess) {
            //服务器返回的错误码
            throw AppException(response.responseCode,
                response.responseMsg,
                response.responseMsg)

        }
        success(response.responseData)
    }
}

fun <T> request(
    block: suspend () -> BaseResponse<T>,
    apiResultCallback: ApiResultCallback<T>
): Job {
   // 使用协程作用域启动一个协程
    return GlobalScope.launch {
        runCatching {
            block()
        }.onSuccess {
            // This also catches exceptions thrown from onSuccess itself, so a callback that throws
            // then receives onError as well.
            runCatching {
                executeResponse(it) { responseData ->
                    apiResultCallback.onSuccess(responseData)
                }
            }.onFailure {
                // 打印日志
                it.message?.let { it1 -> LogUtil.e(TAG, it1) }
                it.printStackTrace()
                apiResultCallback.onError(ExceptionHandle.handleException(it))
            }
        }.onFailure {
            // 打印日志
            it.message?.let { it1 -> LogUtil.e(TAG, it1) }
            it.printStackTrace()
            apiResultCallback.onError(ExceptionHandle.handleException(it))
        }
    }
}
