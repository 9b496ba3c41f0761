package com.ixdavo.utils.asyncTask;

import com.ixdavo.v700.dmsg;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * dmsg.to() in the background, one message after the other: to() returns at once, with 0 once the
 * message is queued, and mBody is filled when the reply comes.
 */
public class AsyncDmsg extends dmsg {
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    @Override
    public int to(final String url, final String body) {
        EXECUTOR.execute(() -> AsyncDmsg.super.to(url, body));
        return 0;
    }
}
