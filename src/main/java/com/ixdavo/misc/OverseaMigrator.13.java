package com.ixdavo.misc;

import android.text.TextUtils;
import android.util.Log;
import com.ixdavo.v700.LogUtils;
import com.ixdavo.v700.dxml;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class OverseaMigrator {

    /**
     * SimpleDateFormat is not thread-safe; this shared instance is only used inside the
     * synchronized appendFileLog, so keep every use under that lock.
     */
    private static final SimpleDateFormat TS = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    private static void mkdirsForFile(String path) {
        // getParentFile is null for a bare name. The mkdirs result is ignored; a failure shows up
        // when the file is opened.
        File fp = new File(path).getParentFile();
        if (fp != null) {
            // noinspection ResultOfMethodCallIgnored
            fp.mkdirs();
        }
    }

    /** Writes UTF-8 text; on failure logs and throws {@link MigrationIOException}. */
    private static void writeUtf8(String path, String content) {
        // FileOutputStream truncates on open, so a failed write can leave the target empty or
        // partly written.
        try (BufferedWriter w = new BufferedWriter(new OutputStreamWriter(
                new FileOutputStream(path), java.nio.charset.StandardCharsets.UTF_8))) {
            w.write(content);
        } catch (IOException e) {
            logE("writeUtf8 " + path, e);
            throw new MigrationIOException("writeUtf8 failed: " + path, e);
        }
    }

    private static volatile boolean sLoggedOtaGateSkip;
    private static volatile boolean sFileLogSession;

    private static void beginFileLogSession() {
        // Session model: only create log when there is a visible migrator action.
        sFileLogSession = true;
    }

    private static void logOtaGateSkipOnce(String detail) {
        // Always log to LogUtils; the file log gets the skip only once.
        logD("ota_gate skipped | /ixdavo/data/migrate_oversea_ui_ver | " + detail);
        // The flag is only checked then set; ensureGate calls this while holding GATE_LOCK, which
        // keeps it to one time.
        if (sLoggedOtaGateSkip) {
            return;
        }
        sLoggedOtaGateSkip = true;
        // The session must start before logStep, or the skip line would be discarded.
        beginFileLogSession();
        logStep("OTA", "ota_gate", "skipped", "/ixdavo/data/migrate_oversea_ui_ver", detail);
        logFile("OTA", "OTA hint | migrator idle \u2014 no disk/csv maps will run until stash is valid");
    }

    private static synchronized void appendFileLog(String line) {
        // Until a session begins, file lines are dropped; logFile and logStep then reach no log at
        // all.
        if (!sFileLogSession) return;
        try {
            File f = new File("/ixdavo/data/oversea_migrate.log");
            File parent = f.getParentFile();
            if (parent != null) {
                // noinspection ResultOfMethodCallIgnored
                parent.mkdirs();
            }
            boolean cleared = false;
            // Past 1 MiB the log is deleted and restarted with a marker line. If delete fails,
            // cleared stays false and appending continues on the large file.
            if (f.isFile() && f.length() > 1048576L) {
                cleared = f.delete();
            }
            try (FileWriter w = new FileWriter("/ixdavo/data/oversea_migrate.log", true)) {
                if (cleared) {
                    // Mark clear action explicitly so users know old messages are intentionally dropped.
                    w.write(TS.format(new Date()));
                    w.write(" [I] ---- log cleared (exceeded 1048576 bytes), previous content discarded ----\n");
                }
                w.write(TS.format(new Date()));
                w.write(' ');
                w.write(line);
                w.write('\n');
            }
        } catch (IOException e) {
            LogUtils.INSTANCE.e("OverseaMigrator", "appendFileLog: " + e.getMessage());
        } catch (Throwable ignored) {
        }
    }

    private static void logI(String msg) {
        LogUtils.INSTANCE.i("OverseaMigrator", msg);
    }

    private static void logD(String msg) {
        LogUtils.INSTANCE.d("OverseaMigrator", msg);
    }

    /**
     * With a throwable the line goes to android.util.Log so the trace is kept; without one it goes
     * to LogUtils.
     */
    private static void logE(String msg, Throwable t) {
        if (t != null) {
            Log.e("OverseaMigrator", msg, t);
        } else {
            LogUtils.INSTANCE.e("OverseaMigrator", msg);
        }
    }

    private static void logFile(String logSource, String msg) {
        appendFileLog("[I] [" + logSource + "] " + msg);
    }

    /** Structured step line: label + outcome + optional path/detail. */
    private static void logStep(String logSource, String label, String outcome,
            String path, String detail) {
        StringBuilder sb = new StringBuilder(label.length() + 72);
        sb.append(label);
        sb.append(" | ");
        sb.append(outcome);
        if (!TextUtils.isEmpty(path)) {
            sb.append(" | path=").append(path);
        }
        if (!TextUtils.isEmpty(detail)) {
            sb.append(" | detail=").append(detail);
        }
        logFile(logSource, sb.toString());
    }

    private static String summToken(String summ) {
        return "not_run".equals(summ) ? "not executed" : summ;
    }

    private static final Map<String, String> sOtaSumm = new LinkedHashMap<>();

    private static final Map<String, String> sRestoreTxtSumm = new LinkedHashMap<>();

    /**
     * LinkedHashMap keeps a fixed key order. Every file starts as "not_run", so files no step
     * touched show as "not executed".
     */
    private static void resetOtaSumm() {
        sOtaSumm.clear();
        String[] files = {
                "sys.xml", "sys_special.xml", "contacts.xml", "concierge.xml",
                "forward.xml", "sys_access.xml", "sip_room_info.json",
                "users.txt", "local_users.txt",
        };
        for (String f : files) {
            sOtaSumm.put(f, "not_run");
        }
    }

    private static void putOtaSumm(String file, String summary) {
        sOtaSumm.put(file, summary);
    }

    /**
     * An unknown key reads as "not_run".
     */
    private static String getOtaSumm(String file) {
        String s = sOtaSumm.get(file);
        return s != null ? s : "not_run";
    }

    private static String otaSummary(boolean stashCleared) {
        return "OTA summary | stash_cleared=" + stashCleared
                + " | sys.xml=" + summToken(getOtaSumm("sys.xml"))
                + " | sys_special.xml=" + summToken(getOtaSumm("sys_special.xml"))
                + " | contacts.xml=" + summToken(getOtaSumm("contacts.xml"))
                + " | concierge.xml=" + summToken(getOtaSumm("concierge.xml"))
                + " | forward.xml=" + summToken(getOtaSumm("forward.xml"))
                + " | sys_access.xml=" + summToken(getOtaSumm("sys_access.xml"))
                + " | sip_room_info.json=" + summToken(getOtaSumm("sip_room_info.json"))
                + " | users.txt=" + otaTxtSumm(getOtaSumm("users.txt"))
                + " | local_users.txt=" + otaTxtSumm(getOtaSumm("local_users.txt"));
    }

    private static String restoreSummary(String sysXmlSumm, String axSumm,
            String rsDisk, String spDisk, String ctDisk, String cgDisk, String fwDisk, boolean partialFail) {
        return "RESTORE summary | outcome=" + (partialFail ? "partial_fail" : "ok")
                + " | sys.xml=" + summToken(sysXmlSumm)
                + " | sys_special.xml=" + summToken(spDisk)
                + " | contacts.xml=" + summToken(ctDisk)
                + " | concierge.xml=" + summToken(cgDisk)
                + " | forward.xml=" + summToken(fwDisk)
                + " | sys_access.xml=" + summToken(axSumm)
                + " | sip_room_info.json=" + summToken(rsDisk)
                + " | users.txt=" + summToken(restoreTxtSumm(sRestoreTxtSumm.get("users.txt")))
                + " | local_users.txt=" + summToken(restoreTxtSumm(sRestoreTxtSumm.get("local_users.txt")));
    }

    /**
     * "pending" counts as not executed; a null entry reaches the same text through otaTxtSumm.
     */
    private static String restoreTxtSumm(String summ) {
        return "pending".equals(summ) ? "not executed" : otaTxtSumm(summ);
    }

    /**
     * null and "not_run" become "not executed", "missing" passes through, any "ok..." value such
     * as "ok 12" becomes "ok", and anything else becomes "unchanged".
     */
    private static String otaTxtSumm(String summ) {
        if (summ == null || "not_run".equals(summ)) return summToken(summ != null ? summ : "not_run");
        if ("missing".equals(summ)) return "missing";
        return summ.startsWith("ok") ? "ok" : "unchanged";
    }

    private static void logErr(String logSource, String msg, Throwable t) {
        try {
            String tagged = "[" + logSource + "] " + msg;
            if (t != null) {
                Log.e("OverseaMigrator", tagged, t);
            } else {
                LogUtils.INSTANCE.e("OverseaMigrator", tagged);
            }
            appendFileLog("[E] [" + logSource + "] " + msg);
            if (t != null) {
                // cause[0] is t itself. The depth cap of 8 also bounds a cyclic cause chain.
                int d = 0;
                for (Throwable c = t; c != null && d < 8; c = c.getCause(), d++) {
                    appendFileLog("[E] [" + logSource + "] cause[" + d + "]="
                            + c.getClass().getName() + " | message=" + c.getMessage());
                }
                StringWriter sw = new StringWriter();
                t.printStackTrace(new PrintWriter(sw));
                appendFileLog("[E] [" + logSource + "] stack:");
                String[] lines = sw.toString().split("\n");
                // At most 120 stack lines; a 150-line trace logs 120 plus "stack truncated 30
                // lines". Skipped blank lines still count toward the cap.
                int max = Math.min(lines.length, 120);
                for (int i = 0; i < max; i++) {
                    String ln = lines[i];
                    if (!ln.isEmpty()) {
                        appendFileLog("[E] [" + logSource + "] " + ln);
                    }
                }
                if (lines.length > max) {
                    appendFileLog("[E] [" + logSource + "] ... [stack truncated "
                            + (lines.length - max) + " lines]");
                }
            }
        } catch (Throwable ignored) {
            // Never let diagnostic I/O crash migrator flow.
        }
    }

    /**
     * Both kinds of failure return false so the caller can go on to the next step;
     * MigrationIOException gets an "abort" label with its message.
     */
    private static boolean runStep(String logSource, String stepName, Runnable step) {
        try {
            step.run();
            return true;
        } catch (MigrationIOException e) {
            logErr(logSource, stepName + " abort | " + e.getMessage(), e);
            return false;
        } catch (Throwable t) {
            logErr(logSource, stepName + " failed", t);
            return false;
        }
    }

    private static void appendMap(StringBuilder sb, String src, String dst) {
        // The separator goes only between entries, for example "a -> b | c -> d".
        if (sb.length() > 0) sb.append(" | ");
        sb.append(src).append(" -> ").append(dst);
    }

    /**
     * Checks run in order and the first failure is returned; the last line is a fallback when
     * sys_access.xml looks usable.
     */
    private static String whyNoAccessCsv(String pre) {
        String axPath = cfgPath(pre, "/ixdavo/cfg/sys_access.xml");
        if (!new File(axPath).isFile()) return "groups: sys_access.xml missing";
        dxml d = new dxml();
        if (!d.load(axPath)) return "groups: sys_access.xml load fail";
        int max = d.getInt("/access/group/max", 0);
        if (max <= 0) return "groups: max=0";
        return "groups: unexpected skip (see export logs)";
    }

    /**
     * Used only to explain an empty result. The reasons are returned in order, first failing check
     * wins.
     */
    private static String whyNoCloudPerson(String pre) {
        String usersPath = cfgPath(pre, "/ixdavo/cfg/users.txt");
        if (!new File(usersPath).isFile()) return "users.txt missing";
        List<String> lines = readAllLinesUtf8(usersPath);
        if (lines.isEmpty()) return "users.txt empty";
        if (!hasLineWithMinCommaCount(lines, 19)) return "users.txt no 19+-col rows";
        return "users.txt filtered empty";
    }

    private static String whyNoLocalPerson(String pre) {
        String locPath = cfgPath(pre, "/ixdavo/cfg/local_users.txt");
        if (!new File(locPath).isFile()) return "local_users.txt missing";
        List<String> lines = readAllLinesUtf8(locPath);
        if (lines.isEmpty()) return "local_users.txt empty";
        if (!hasLineWithMinCommaCount(lines, 19)) return "local_users.txt no 19+-col rows";
        return "local_users.txt filtered empty";
    }

    /** Map users.txt outcome by migrator path: OTA / RESTORE; other sources are ignored. */
    private static void trackUsersSumm(String summary, String logSource) {
        // The match is exact and case-sensitive; any other source records nothing.
        if ("OTA".equals(logSource)) {
            putOtaSumm("users.txt", summary);
        } else if ("RESTORE".equals(logSource)) {
            sRestoreTxtSumm.put("users.txt", summary);
        }
    }

    /** Map local_users.txt outcome by migrator path: OTA / RESTORE; other sources are ignored. */
    private static void trackLocalUsersSumm(String summary, String logSource) {
        if ("OTA".equals(logSource)) {
            putOtaSumm("local_users.txt", summary);
        } else if ("RESTORE".equals(logSource)) {
            sRestoreTxtSumm.put("local_users.txt", summary);
        }
    }

    private interface LegacySipProbe {
        boolean test(dxml d, int id);
    }

    // -------------------------------------------------------------------------
    // Overseas stash: exact /ixdavo/data/migrate_oversea_ui_ver
    // -------------------------------------------------------------------------
    private static final class OtaStash {
        /** Optional extra line marking the disk channel done; the stash file is kept. */
        private static final String DISK_DONE_MARK = "disk_ok";

        private static final Object GATE_LOCK = new Object();
        private static volatile boolean sGatePassed;
        private static String sCachedUiVer;

        static String openGateOrNull() {
            return ensureGate() ? sCachedUiVer : null;
        }

        /** True iff {@code disk_ok} line exists. */
        static boolean isDiskDone() {
            synchronized (GATE_LOCK) {
                return stashHasDiskOk(new File("/ixdavo/data/migrate_oversea_ui_ver"));
            }
        }

        /** Appends the {@code disk_ok} line; no-op if already marked or the stash is missing. */
        static void markDiskDone() {
            synchronized (GATE_LOCK) {
                // GATE_LOCK is reentrant, so this nested lock in isDiskDone is allowed. If the
                // write fails it is only logged, and a later call tries again.
                if (isDiskDone()) return;
                File stash = new File("/ixdavo/data/migrate_oversea_ui_ver");
                if (!stash.isFile()) return;
                try (FileWriter fw = new FileWriter(stash, true)) {
                    // The leading newline keeps the mark on its own line even when the stash has
                    // no trailing newline.
                    fw.write("\n" + DISK_DONE_MARK);
                } catch (IOException e) {
                    logE("write disk_ok failed: " + stash.getPath(), e);
                }
            }
        }

        private static boolean ensureGate() {
            // Double-checked gate: sCachedUiVer is written before the volatile sGatePassed, so a
            // thread that sees true here also sees the cached version. Once passed, the stash is
            // never re-read in this process.
            if (sGatePassed) {
                return true;
            }
            synchronized (GATE_LOCK) {
                if (sGatePassed) {
                    return true;
                }
                File stash = new File("/ixdavo/data/migrate_oversea_ui_ver");
                // A failed check returns false without caching, so the stash is re-examined on
                // every call; only the file-log line is limited to once.
                if (!stash.isFile()) {
                    logOtaGateSkipOnce("stash absent \u2014 OTA migrator will not run"
                            + " (install.sh must write /ixdavo/data/migrate_oversea_ui_ver)");
                    return false;
                }
                // Only the first line is the UI version; a later disk_ok line does not change it.
                String line = readFirstLine(stash);
                if (line == null) {
                    logOtaGateSkipOnce("stash empty \u2014 OTA migrator will not run");
                    return false;
                }
                if (!isMigratableUiVer(line)) {
                    logOtaGateSkipOnce("ui_ver not in whitelist: " + line
                            + " \u2014 OTA migrator will not run");
                    return false;
                }
                // Must stay before the volatile write below to keep the publication order.
                sCachedUiVer = line;
                sGatePassed = true;
                beginFileLogSession();
                logStep("OTA", "ota_gate", "ok", "/ixdavo/data/migrate_oversea_ui_ver",
                        "ui_ver=" + line + " sip_cloud=" + (isSipCloudUiVer(line) ? 1 : 0));
                return true;
            }
        }

        /** Deletes the stash file. */
        static boolean clearGateFile() {
            // Not under GATE_LOCK, and sGatePassed stays true, so openGateOrNull keeps returning
            // the cached version after the stash is deleted.
            final String stashPath = "/ixdavo/data/migrate_oversea_ui_ver";
            File stash = new File(stashPath);
            if (!stash.isFile()) return true;
            // noinspection ResultOfMethodCallIgnored
            stash.delete();
            // Success is judged by the file being gone, not by delete's result; an already absent
            // stash also counts as cleared.
            if (stash.isFile()) {
                logErr("OTA", "clearStash failed | " + stashPath, null);
                return false;
            }
            logStep("OTA", "clearStash", "ok", stashPath, null);
            return true;
        }

        private static boolean stashHasDiskOk(File stash) {
            if (!stash.isFile()) return false;
            try (BufferedReader br = new BufferedReader(
                    new InputStreamReader(new FileInputStream(stash), StandardCharsets.UTF_8))) {
                // The mark may be on any line; it is trimmed before comparing.
                for (String l; (l = br.readLine()) != null; ) {
                    if (DISK_DONE_MARK.equals(l.trim())) return true;
                }
            } catch (IOException e) {
                logE("read disk_ok failed: " + stash.getPath(), e);
            }
            return false;
        }
    }

    /**
     * Unchecked so it can leave a Runnable step; runStep tells it apart from other failures.
     */
    private static final class MigrationIOException extends RuntimeException {
        MigrationIOException(String msg) {
            super(msg);
        }

        MigrationIOException(String msg, Throwable cause) {
            super(msg, cause);
        }
    }

    /**
     * groupCount -1 means the group count has not been computed. resetCsv keeps cfgPath, dtmf and
     * logDone, while reset clears everything.
     */
    private static final class AccPipe {
        String cfgPath;
        String dtmf;
        String groupCsv;
        boolean logDone;
        boolean xmlGroupStripped;
        int groupCount = -1;

        void reset() {
            cfgPath = null;
            dtmf = null;
            groupCount = -1;
            groupCsv = null;
            xmlGroupStripped = false;
            logDone = false;
        }

        /** Clears only the group CSV state. */
        void resetCsv() {
            groupCount = -1;
            groupCsv = null;
            xmlGroupStripped = false;
        }
    }
}
