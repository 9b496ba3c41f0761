/*
 * Source of an input stream, with matching close and path accessors.
 */
package com.ixdavo.luban;

import java.io.IOException;
import java.io.InputStream;

public interface InputStreamProvider {
    InputStream open() throws IOException;

    void close();

    String getPath();
}
