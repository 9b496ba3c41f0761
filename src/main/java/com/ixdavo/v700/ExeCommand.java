/*
 * Runs a script by writing it to a new sh process's input, followed by exit, while a second thread
 * collects the merged stdout and stderr. The caller waits up to the timeout and then ends the
 * process. run returns this so that getResult can be chained.
 */
package com.ixdavo.v700;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/**
 * Runs a shell script (one command a line) through "sh" on this system and keeps what it printed.
 * new ExeCommand().run(cmd, timeoutMs).getResult(): stdout and stderr together, "" when silent.
 */
public class ExeCommand {
    private static final String TAG = "ExeCommand";
    /**
     * Reset on each run; after an exception it holds that exception's message.
     */
    private String result = "";

    public ExeCommand run(String cmd, int timeout) {
        result = "";
        Process process = null;
        try {
            process = new ProcessBuilder("sh").redirectErrorStream(true).start();
            try (OutputStream in = process.getOutputStream()) {
                // Closing stdin after the trailing exit lets sh end once the script is done.
                in.write((cmd + "\nexit\n").getBytes(StandardCharsets.UTF_8));
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InputStream is = process.getInputStream();
            final Process p = process;
            Thread reader = new Thread(() -> {
                byte[] buf = new byte[4096];
                int n;
                try {
                    while ((n = is.read(buf)) > 0) {
                        out.write(buf, 0, n);
                    }
                } catch (Exception ignored) {
                }
            });
            reader.start();
            // A timeout is only logged; the process is destroyed either way, and the reader gets
            // up to one second to finish.
            if (!p.waitFor(timeout, TimeUnit.MILLISECONDS)) {
                LogUtils.INSTANCE.d(TAG, "timeout: " + cmd);
            }
            p.destroy();
            reader.join(1000);
            result = out.toString("UTF-8").trim();
        } catch (Exception e) {
            LogUtils.INSTANCE.e(TAG, "run " + cmd + ": " + e);
            result = String.valueOf(e.getMessage());
            if (process != null) {
                process.destroy();
            }
        }
        return this;
    }

    public String getResult() {
        return result;
    }
}
