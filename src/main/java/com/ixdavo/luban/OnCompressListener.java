/*
 * Callbacks for start, for success with a resulting File, and for failure.
 */
package com.ixdavo.luban;

import java.io.File;

public interface OnCompressListener {

    void onStart();

    void onSuccess(File file);

    void onError(Throwable e);
}
