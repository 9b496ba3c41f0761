package com.ixdavo.misc;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Deque;

/** Creates the device folders a test needs and removes, at the end, only what it created. */
class TmpDirs {
    private final Deque<File> made = new ArrayDeque<>();

    void mkdirs(String path) {
        File f = new File(path);
        Deque<File> missing = new ArrayDeque<>();
        for (File p = f; p != null && !p.exists(); p = p.getParentFile()) missing.push(p);
        f.mkdirs();
        for (File p : missing) made.push(p);
    }

    void track(String file) {
        if (!new File(file).exists()) made.push(new File(file));
    }

    void clean() {
        while (!made.isEmpty()) made.pop().delete();
    }
}
