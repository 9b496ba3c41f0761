/*
 * Reports a download outcome: the file on success, otherwise a code and message.
 */
package com.ixdavo.cloud.download;

import java.io.File;

public interface DownloadCallback {

    void success(File file);

    /**
     * 失败回调
     */
    void fail(int code,String msg);

}
