/*
 * Base for background work: each instance creates one AsyncResult, defaulting to successful, for
 * subclasses to fill in executeTask.
 */
package com.ixdavo.utils.asyncTask;

public abstract class TaskExecutor<SuccessData, FailureData> {
    protected AsyncResult<SuccessData, FailureData> mAsyncResult;

    public TaskExecutor() {
        mAsyncResult = new AsyncResult<>();
    }
    public abstract AsyncResult<SuccessData, FailureData> executeTask();
}
