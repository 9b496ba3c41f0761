/*
 * Runs a TaskExecutor's executeTask in the background through AsyncTask and passes its AsyncResult
 * to a callback on the main thread. onPostExecute calls onSuccess only for a non-null result whose
 * isSuccessful is true, and onFailure in every other case. A null callback means the result is
 * simply dropped.
 */
package com.ixdavo.utils.asyncTask;

import android.os.AsyncTask;

public class GenericAsyncTask<SuccessData, FailureData> extends AsyncTask<Void, Void, AsyncResult<SuccessData, FailureData>> {
    private AsyncTaskCallback<SuccessData, FailureData> callback;
    private TaskExecutor<SuccessData, FailureData> taskExecutor;

    public GenericAsyncTask(TaskExecutor<SuccessData, FailureData> taskExecutor,
             AsyncTaskCallback<SuccessData, FailureData> callback) {
        this.callback = callback;
        this.taskExecutor = taskExecutor;
    }

    @Override
    protected AsyncResult<SuccessData, FailureData> doInBackground(Void... voids) {
        try {
            return taskExecutor.executeTask();
        } catch (Exception e) {
            // A thrown exception becomes null, so onFailure may receive null instead of a result.
            return null;
        }
    }

    @Override
    protected void onPostExecute(AsyncResult<SuccessData, FailureData> result) {
        super.onPostExecute(result);
        if (callback != null) {
            if (result != null && result.isSuccessful) {
                callback.onSuccess(result);
            } else {
                callback.onFailure(result);
            }
        }
    }
}
