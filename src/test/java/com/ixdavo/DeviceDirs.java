/*
 * A JUnit RunListener that snapshots the device folders into a temp directory before each suite
 * and restores them afterwards. Files.walk does not follow links and copies use NOFOLLOW_LINKS, so
 * links are kept as links. A root that was absent at the start is deleted at the end and not
 * recreated.
 */
package com.ixdavo;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Surefire's listener (pom.xml): each test class leaves the device folders that the program writes as it found them.
 * They are copied aside before the class (links as links) and put back after it; those that were missing are removed.
 */
public class DeviceDirs extends RunListener {
    /**
     * substring(1) drops the leading "/", because resolving an absolute path would replace the
     * temp directory instead of nesting under it; "/sdcard" is saved at saved/sdcard.
     */
    private static final String[] ROOTS = {"/ixdavo", "/sdcard", "/storage", "/var/httpd"};
    private Path saved;

    @Override
    public void testSuiteStarted(Description description) throws IOException {
        saved = Files.createTempDirectory("device-dirs");
        for (String root : ROOTS) copy(Paths.get(root), saved.resolve(root.substring(1)));
    }

    @Override
    public void testSuiteFinished(Description description) throws IOException {
        for (String root : ROOTS) {
            // Deleting first removes files a test created; copy then returns at once for a root
            // that had no snapshot.
            delete(Paths.get(root));
            copy(saved.resolve(root.substring(1)), Paths.get(root));
        }
        delete(saved);
    }

    private static void copy(Path from, Path to) throws IOException {
        // With NOFOLLOW_LINKS, a root that is a link to a missing target still counts as existing.
        if (!Files.exists(from, LinkOption.NOFOLLOW_LINKS)) return;
        Files.createDirectories(to.getParent());
        try (Stream<Path> walk = Files.walk(from)) {
            for (Path p : walk.collect(Collectors.toList())) {
                Path q = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p, LinkOption.NOFOLLOW_LINKS)) Files.createDirectories(q);
                else Files.copy(p, q, LinkOption.NOFOLLOW_LINKS, StandardCopyOption.COPY_ATTRIBUTES);
            }
        }
    }

    private static void delete(Path path) throws IOException {
        if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) return;
        try (Stream<Path> walk = Files.walk(path)) {
            // Reverse order puts "a/b" before "a", so each directory is emptied before it is
            // deleted.
            List<Path> all = walk.sorted(Comparator.reverseOrder()).collect(Collectors.toList());
            for (Path p : all) Files.delete(p);
        }
    }
}
