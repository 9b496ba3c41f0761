/*
 * Receives a task's result, split by GenericAsyncTask into success and failure handlers.
 */
package com.ixdavo.utils.asyncTask;

// 事件回调，用来处理异步
public interface AsyncTaskCallback<SuccessData, FailureData> {
    void onSuccess(AsyncResult<SuccessData, FailureData> result);

    void onFailure(AsyncResult<SuccessData, FailureData> result);
}
