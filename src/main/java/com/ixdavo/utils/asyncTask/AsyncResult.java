/*
 * A task's outcome; starts marked successful, with both data fields null.
 */
package com.ixdavo.utils.asyncTask;

public class AsyncResult<Success, failure> {
    public boolean isSuccessful = true;
    public Success successData;
    public failure failureData;
}
