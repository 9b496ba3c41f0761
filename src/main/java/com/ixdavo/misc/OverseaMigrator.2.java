package com.ixdavo.misc;
import android.os.Environment;
import android.text.TextUtils;

import com.ixdavo.cloud.entity.MqttConf;
import com.ixdavo.v700.ExeCommand;
import com.ixdavo.v700.dxml;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class OverseaMigrator {
    /**
     * Volatile because the retry thread reads and writes these fields.
     */
    private static volatile boolean sOtaRunIfPendingDone;
    private static volatile int sSdcardRetryCount;
    private static volatile boolean sSdcardRetryScheduled;
    /**
     * The order matters: jpg is tried before png.
     */
    private static final String[] LEGACY_WALLPAPER_CANDIDATES = {"/sdcard/http/bkg.jpg", "/sdcard/http/bkg.png"};
    private static volatile String sSdcardJudgeDetail = "";
    private static final String[] RESTORE_CLOUD_STAGING_RELS;
    private static final String[] RESTORE_PROMOTE_TO_IXDAVO;
    private static final String[] RESTORE_SIP_PROMOTE_EXTRA;

    /** One-line probe of the sdcard mount state and the legacy media files, for the OTA log. */
    private static String sdcardState() {
        boolean envOk = false;
        String env;
        try {
            env = Environment.getExternalStorageState();
            // "mounted" is the value of Environment.MEDIA_MOUNTED.
            envOk = "mounted".equals(env);
        } catch (Throwable e) {
            env = "err";
        }
        File sd = new File("/sdcard");
        File http = new File("/sdcard/http");
        File contactPhotos = new File("/sdcard/http/ContactPhotos");
        File photo = new File("/sdcard/http/photo");
        String extPath = "-";
        boolean extDir = false;
        File extHttp = null;
        try {
            File ext = Environment.getExternalStorageDirectory();
            if (ext != null) {
                extPath = ext.getPath();
                extDir = ext.isDirectory();
                extHttp = new File(ext, "http");
            }
        } catch (Throwable e) {
        }
        // Any of the three signals counts as mounted. why names the first one that matched, in
        // this order.
        boolean mounted = envOk || sd.isDirectory() || extDir;
        String why;
        if (envOk) {
            why = "env";
        } else if (sd.isDirectory()) {
            why = "sd.dir";
        } else if (extDir) {
            why = "ext.dir";
        } else {
            why = "none";
        }
        String[] candidates = LEGACY_WALLPAPER_CANDIDATES;
        return new StringBuilder().append("mounted=").append(mounted).append(" why=").append(why)
                .append(" env=").append(env).append(" sd.dir=").append(sd.isDirectory()).append(" ext=").append(extPath)
                .append(" ext.dir=").append(extDir).append(" http.dir=").append(http.isDirectory())
                .append(" http.file=").append(http.exists()).append(" ext.http=")
                .append(extHttp != null && extHttp.isDirectory()).append(" ContactPhotos.dir=")
                .append(contactPhotos.isDirectory()).append(" photo.dir=").append(photo.isDirectory())
                .append(" logo.file=").append(sdcardFileReady("/sdcard/http/logo") ? 1 : 0)
                .append(" bkg.jpg=").append(sdcardFileReady(candidates[0]) ? 1 : 0)
                .append(" bkg.png=").append(sdcardFileReady(candidates[1]) ? 1 : 0)
                .append(" voice.dir=").append(resolveSdcardPath("/sdcard/http/voice").isDirectory() ? 1 : 0)
                .append(" waitedMs=").append(sdcardWaitedMs()).toString();
    }

    /** Re-runs {@code runIfPending} every 5 s (at most 36 times) while the migrate gate is open. */
    private static void scheduleSdcardRetry() {
        // Only one retry may be in flight, and none once runIfPending has finished its work.
        if (sOtaRunIfPendingDone || sSdcardRetryScheduled) {
            return;
        }
        // Retries only while the OTA migrate gate is open. A closed gate ends the retry chain.
        if (OtaStash.openGateOrNull() == null) {
            return;
        }
        // Caps the retries at 36, i.e. at most 36 × 5 s = 180 s of waiting for the sdcard.
        if (sSdcardRetryCount >= 36) {
            return;
        }
        // Set before the thread starts so that a second caller returns early. Every exit path of
        // the thread, and a failed thread start, clears it again.
        sSdcardRetryScheduled = true;
        sSdcardRetryCount++;
        int retryNo = sSdcardRetryCount;
        try {
            logFile("OTA", "OTA csv | retry#" + retryNo + " in 5000ms | " + sdcardState());
        } catch (Throwable ignored) {
        }
        try {
            new Thread(() -> {
                try {
                    Thread.sleep(5000L);
                } catch (InterruptedException e) {
                    // Restores the interrupt status and gives up this retry without running
                    // runIfPending.
                    Thread.currentThread().interrupt();
                    sSdcardRetryScheduled = false;
                    return;
                } catch (Throwable e) {
                    sSdcardRetryScheduled = false;
                    return;
                }
                // Cleared before calling runIfPending so that a still-pending run can schedule the
                // next retry; clearing it afterwards would make that call return at once.
                sSdcardRetryScheduled = false;
                try {
                    runIfPending();
                } catch (Throwable ignored) {
                }
            }, "oversea-sdcard-retry").start();
        } catch (Throwable t) {
            sSdcardRetryScheduled = false;
            try {
                logErr("OTA", "scheduleSdcardRetry failed", t);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Migrates logo, wallpaper and unlock voice settings that depend on sdcard files.
     *
     * @return false while some file is not ready yet and the step should be retried
     */
    private static boolean patchSysOtaSdcardExtras() {
        File f = new File("/ixdavo/cfg/sys.xml");
        if (!f.isFile()) {
            logStep("OTA", "sys_sdcard_extras", "missing", "/ixdavo/cfg/sys.xml", "absent");
            // A missing or unreadable sys.xml counts as done (true), so no retry is scheduled for
            // it.
            return true;
        }
        dxml p = new dxml();
        if (!p.load("/ixdavo/cfg/sys.xml")) {
            logStep("OTA", "sys_sdcard_extras", "failed", "/ixdavo/cfg/sys.xml", "load fail");
            return true;
        }
        StringBuilder reasons = new StringBuilder();
        appendMap(reasons, "sdcard", sdcardState());
        // Decides whether a missing file keeps the step pending for a retry or is skipped for
        // good.
        boolean wait = sdcardExtrasShouldWait();
        boolean pending = false;
        boolean changed = mapLogoFromHttpFile(p, reasons);
        String logoWhy;
        if (changed) {
            logoWhy = "migrated value=" + p.getInt("/sys/special_advanced/logo", -1);
        } else if (!sdcardFileReady("/sdcard/http/logo")) {
            if (wait) {
                appendMap(reasons, "logo.file", "keep pending dest not ready");
                pending = true;
                logoWhy = "wait file not ready";
            } else {
                appendMap(reasons, "logo.file", "skip no file");
                logoWhy = "skip no file";
            }
        } else {
            // The file is ready but the mapping made no change.
            logoWhy = "skip bad file";
        }
        String bgPath = p.getText("/sys/background/file_path", "");
        String bkgWhy;
        // Legacy candidates are tried only when no background path is set. The first ready one
        // wins, so bkg.jpg is preferred over bkg.png.
        if (TextUtils.isEmpty(bgPath)) {
            boolean foundBg = false;
            bkgWhy = "skip no file";
            for (String candidate : LEGACY_WALLPAPER_CANDIDATES) {
                if (!sdcardFileReady(candidate)) {
                    continue;
                }
                p.setText("/sys/background/file_path", candidate);
                changed = true;
                foundBg = true;
                appendMap(reasons, "legacy.bkg", "bg.file_path=" + candidate);
                bkgWhy = "migrated " + candidate;
                break;
            }
            if (!foundBg) {
                if (wait) {
                    appendMap(reasons, "legacy.bkg", "keep pending dest not ready");
                    pending = true;
                    bkgWhy = "wait file not ready";
                } else {
                    appendMap(reasons, "legacy.bkg", "skip no file");
                    bkgWhy = "skip no file";
                }
            }
        } else if (!sdcardFileReady(bgPath)) {
            if (wait) {
                appendMap(reasons, "bg.file", "keep pending dest not ready");
                pending = true;
                bkgWhy = "wait file not ready path=" + bgPath;
            } else {
                appendMap(reasons, "bg.file", "skip no file");
                bkgWhy = "skip no file path=" + bgPath;
            }
        } else {
            bkgWhy = "ok " + bgPath;
        }
        String unlockWhy = "none";
        changed |= mapUnlockVoiceFromOversea(p, reasons);
        boolean leftoverSrc = hasUnlockVolumeSrc(p);
        String unlockDest = p.getText("/sys/volume/custom_prompt_unlock_success_path", "");
        boolean destReady = voiceDestReady(unlockDest);
        // The legacy /sys/unlock_volume node is removed only once the destination voice file is
        // ready.
        if (leftoverSrc && destReady) {
            changed |= removeSysNode(p, "/sys/unlock_volume");
            leftoverSrc = false;
            unlockWhy = "migrated " + unlockDest;
        }
        // Without waiting, the source node is dropped even though its destination file is missing,
        // so a later run does not retry it.
        if (leftoverSrc && !destReady) {
            // read before the node may be removed below
            String srcDetail = "path=" + p.getText("/sys/unlock_volume/path", "") + " name="
                    + p.getText("/sys/unlock_volume/file_name", "");
            if (wait) {
                appendMap(reasons, "unlock_volume", "keep pending dest not ready");
                pending = true;
                unlockWhy = "wait file not ready " + srcDetail;
            } else {
                appendMap(reasons, "unlock_volume", "skip no file " + srcDetail);
                changed |= removeSysNode(p, "/sys/unlock_volume");
                unlockWhy = "skip no file " + srcDetail;
            }
        } else if ("none".equals(unlockWhy) && !TextUtils.isEmpty(unlockDest)) {
            unlockWhy = (destReady ? "ok " : "missing ") + unlockDest;
        }
        appendSdcardMediaVerdict(p, reasons);
        try {
            logFile("OTA", "sdcard result | waitedMs=" + sdcardWaitedMs() + " judge=" + sSdcardJudgeDetail
                    + " | logo=" + logoWhy + " | bkg=" + bkgWhy + " | unlock=" + unlockWhy);
        } catch (Throwable ignored) {
        }
        if (changed) {
            p.save("/ixdavo/cfg/sys.xml");
        }
        // Runs even when nothing changed, so the JVM state follows whatever sys.xml now holds.
        syncSdcardExtrasJvm(p);
        // Partial changes were already saved above. Returning false makes the caller try this step
        // again later.
        if (pending) {
            logStep("OTA", "sys_sdcard_extras", "pending", "/ixdavo/cfg/sys.xml", reasons.toString().trim());
            return false;
        }
        logStep("OTA", "sys_sdcard_extras", changed ? "ok" : "unchanged", "/ixdavo/cfg/sys.xml", reasons.toString().trim());
        return true;
    }

    /** Strips the staging prefix from an absolute path, keeping a leading '/'. */
    private static String relPath(String stagingPre, String absPath) {
        // Example: with prefix "/mnt/r", "/mnt/r/ixdavo/cfg/a.xml" gives "/ixdavo/cfg/a.xml". With
        // prefix "/mnt/r/", the leading '/' is added back.
        if (stagingPre != null && !stagingPre.isEmpty() && absPath.startsWith(stagingPre)) {
            String rel = absPath.substring(stagingPre.length());
            if (!rel.isEmpty() && rel.charAt(0) != '/') {
                return "/" + rel;
            }
            // A path equal to the prefix is returned unchanged rather than as an empty string.
            return rel.isEmpty() ? absPath : rel;
        }
        return absPath;
    }

    private static String cfgPath(String cfgRoot, String absPath) {
        // A null root leaves the path as-is. Otherwise "/mnt/r" + "/ixdavo/cfg/x.xml" gives
        // "/mnt/r/ixdavo/cfg/x.xml", so absPath must start with '/'.
        return (cfgRoot == null ? "" : cfgRoot) + absPath;
    }

    /**
     * True only when a regular file existed and was deleted. An absent file or a directory returns
     * false without logging.
     */
    private static boolean deleteOptionalFile(String path) {
        File f = new File(path);
        if (!f.isFile()) {
            return false;
        }
        if (!f.delete()) {
            logD("deleteOptionalFile failed: " + path);
            return false;
        }
        return true;
    }

    private static void promoteMigratedCfgToIxdavo(String parent, String logSource, boolean sipCloud) {
        List<String> rels = new ArrayList<>();
        // The sip extras are appended after the base list and are copied in that order.
        Collections.addAll(rels, RESTORE_PROMOTE_TO_IXDAVO);
        if (sipCloud) {
            Collections.addAll(rels, RESTORE_SIP_PROMOTE_EXTRA);
        }
        for (String rel : rels) {
            String src = cfgPath(parent, rel);
            if (!new File(src).isFile()) {
                logStep(logSource, rel, "skipped", src, "not in staging");
                continue;
            }
            // rel is also the live absolute destination. The staging copy lives at parent + rel.
            String dst = rel;
            mkdirsForFile(dst);
            String result = new ExeCommand().run("cp -rf " + src + " " + dst, 10000000).getResult();
            // Any output from cp is treated as failure for that file, and the loop goes on with
            // the next one.
            if (!TextUtils.isEmpty(result)) {
                logStep(logSource, rel, "failed", dst, "cp: " + result);
                continue;
            }
            logStep(logSource, rel, "ok", dst, "from staging " + src);
        }
    }

    private static void promoteRestoreHttpMedia(String parent) {
        promoteRestoreHttpDir(cfgPath(parent, "/sdcard/http/facePic"), "/sdcard/http/facePic", "facePic");
        promoteRestoreHttpDir(cfgPath(parent, "/sdcard/http/voice"), "/sdcard/http/voice", "voice");
    }

    private static boolean dirHasEntries(String dirPath) {
        File dir = new File(dirPath);
        if (!dir.isDirectory()) {
            return false;
        }
        File[] kids = dir.listFiles();
        return kids != null && kids.length > 0;
    }

    private static void promoteRestoreHttpDir(String srcDir, String dstDir, String tag) {
        // An empty staging directory is treated as absent.
        if (!dirHasEntries(srcDir)) {
            logStep("RESTORE", tag, "skipped", srcDir, "not in staging");
            return;
        }
        String result = new ExeCommand()
                .run("mkdir -p " + dstDir + "\ncp -rf " + srcDir + "/* " + dstDir + "/", 10000000).getResult();
        // The outcome is judged by the destination having entries. cp output only goes into the
        // log text.
        if (!dirHasEntries(dstDir)) {
            logStep("RESTORE", tag, "failed", dstDir,
                    "from staging " + srcDir + (TextUtils.isEmpty(result) ? "" : " | cp: " + result.trim()));
            return;
        }
        logStep("RESTORE", tag, "ok", dstDir, "from staging " + srcDir);
    }

    private static void purgeRestoreStaging(String parent, boolean sipCloud) {
        StringBuilder removed = new StringBuilder();
        for (String rel : RESTORE_CLOUD_STAGING_RELS) {
            // Removed names are joined with commas for one log line. sipCloud only changes the log
            // text.
            if (deleteOptionalFile(cfgPath(parent, rel))) {
                if (removed.length() > 0) {
                    removed.append(',');
                }
                removed.append(rel);
            }
        }
        logStep("RESTORE", "staging_purge", removed.length() > 0 ? "ok" : "unchanged", parent,
                removed.length() > 0
                        ? "removed=" + removed + (sipCloud ? " | sip_cloud=1 no_cloud_restore" : "")
                        : "none");
    }

    private static void purgeLegacyCfg(String cfgRoot) {
        deleteOptionalFile(cfgPath(cfgRoot, "/ixdavo/cfg/sys_forward.txt"));
        deleteOptionalFile(cfgPath(cfgRoot, "/ixdavo/cfg/users.xml"));
    }

    private static void applyMigrateJvm(String logSource, boolean sipCloud) {
        setMigrateOnJvm();
        markOpenFrom30();
        logStep(logSource, "migrate_jvm", "ok", "SysSpecial.migrate",
                sysSpecialTargetFlags() + (sipCloud ? " | sip_cloud=1" : ""));
    }

    /** Writes the migrate flags to the special config before the rest of the migration runs. */
    private static String markMigrateCompleteEarly(String logSource, boolean sipCloud) {
        // The JVM flags are set before any disk check, so they apply even when the file write
        // fails.
        setMigrateOnJvm();
        markOpenFrom30();
        String path = SysSpecial.url;
        String sipTail = sipCloud ? " | sip_cloud=1" : "";
        // An absent file is created holding only the migrate flags, with no backup.
        if (!new File(path).isFile()) {
            dxml p = new dxml();
            setMigrateOnDxml(p);
            mkdirsForFile(path);
            p.save(path);
            logStep(logSource, "migrate_flags_early", "ok", path, "created migrate flags" + sipTail);
            return "ok";
        }
        dxml p = new dxml();
        if (!p.load(path)) {
            logStep(logSource, "migrate_flags_early", "failed", path, "load fail");
            return "failed";
        }
        // Already domestic means there is no rewrite and no backup.
        if (sysSpecialIsDomestic(p)) {
            logStep(logSource, "migrate_flags_early", "unchanged", path, "migrate flags already domestic");
            return "unchanged";
        }
        // The backup must succeed before the file is modified.
        if (!backup(path, logSource)) {
            logStep(logSource, "migrate_flags_early", "failed", path, "backup fail");
            return "failed";
        }
        // Taken before setMigrateOnDxml so the delta shows old against target values.
        String delta = sysSpecialDiff(p);
        setMigrateOnDxml(p);
        p.save(path);
        logStep(logSource, "migrate_flags_early", "ok", path, "delta: " + delta + sipTail);
        return "ok";
    }

    private static void markOpenFrom30() {
        MqttConf.openFrom = MqttConf.OPEN_FROM_3_0;
    }

    /** Sets openFrom to 3.0 when cloud or mqtt config exists, else to 2.0. */
    private static void markOpenFrom30IfCloudPresent(String logSource) {
        String root;
        // RESTORE checks the staging copies. Other sources check the live paths.
        if ("RESTORE".equals(logSource)) {
            root = SysRecover.parent_url;
        } else {
            root = "";
        }
        boolean hasCloudCfg = new File(cfgPath(root, "/ixdavo/cfg/cloud_cfg.xml")).isFile();
        boolean hasMqtt = new File(cfgPath(root, "/ixdavo/data/mqtt_region_conf.xml")).isFile();
        // Either file alone is enough for 3.0.
        if (!hasCloudCfg && !hasMqtt) {
            MqttConf.openFrom = MqttConf.OPEN_FROM_2_0;
            logStep(logSource, "openFrom", "ok", "/ixdavo/data/mqtt_region_conf.xml", "openFrom=2 no cloud_cfg/mqtt");
            return;
        }
        markOpenFrom30();
        logStep(logSource, "openFrom", "ok", "/ixdavo/data/mqtt_region_conf.xml",
                "openFrom=3 has_cloud_cfg=" + (hasCloudCfg ? 1 : 0) + " has_mqtt=" + (hasMqtt ? 1 : 0));
    }

    /** Fixes card mode and relay lists in sys_secret.xml and mirrors them into the JVM card state. */
    private static String patchSysSecretDisk(String secretPath, String logSource, boolean sipCloudLegacy) {
        try {
            // openFrom is settled before the secret file is read, whatever the outcome below.
            markOpenFrom30IfCloudPresent(logSource);
            boolean existed = new File(secretPath).isFile();
            logStep(logSource, "sys_secret.probe", "before", secretPath,
                    "sip_cloud_legacy=" + (sipCloudLegacy ? 1 : 0) + " file=" + (existed ? "yes" : "no")
                            + " jvm.cardMode=" + SysRFIC.card.cardMode);
            dxml p = new dxml();
            // A file absent from backup or staging is created as a stub holding only the fields
            // set below.
            boolean created = !existed;
            if (existed) {
                if (!p.load(secretPath)) {
                    logStep(logSource, "sys_secret.xml", "failed", secretPath, "load fail");
                    return "failed";
                }
            } else {
                mkdirsForFile(secretPath);
                logStep(logSource, "sys_secret.probe", "absent", secretPath,
                        "no sys_secret in backup/staging \u2014 V1.6.x omits this file; will create mode+open_relays stub");
            }
            int diskModeBefore = readSysSecretCardMode(p);
            List<String> changes = new ArrayList<>();
            int mode = diskModeBefore;
            // Integer.MIN_VALUE marks an absent mode field. The fallback is 0 for sip-cloud legacy
            // and 1 otherwise.
            if (mode == Integer.MIN_VALUE) {
                int fallback = sipCloudLegacy ? 0 : 1;
                p.setInt("/sys/mode", fallback);
                SysRFIC.card.cardMode = fallback;
                changes.add("mode unset->" + fallback
                        + (created ? " (file absent)" : "")
                        + (sipCloudLegacy ? " (sip_cloud compat)" : " (3.0 default all)"));
                logCardModeVerdict(logSource, secretPath, Integer.MIN_VALUE, fallback,
                        created ? "created file absent -> " + fallback : "mode field absent -> " + fallback);
            } else if (sipCloudLegacy && mode != 0) {
                p.setInt("/sys/mode", 0);
                SysRFIC.card.cardMode = 0;
                changes.add("mode " + mode + "->0 (sip_cloud legacy)");
                logCardModeVerdict(logSource, secretPath, mode, 0,
                        "sip_cloud legacy: old build had no card mode, disk mode=" + mode
                                + " treated as template/default -> compat");
            } else {
                // The JVM card mode always follows the disk value, even when nothing is written
                // back.
                SysRFIC.card.cardMode = mode;
                logCardModeVerdict(logSource, secretPath, mode, mode,
                        sipCloudLegacy ? "sip_cloud legacy keep mode=" + mode : "keep existing mode=" + mode);
            }
            logOpenRelaysProbe(logSource, secretPath, created, p);
            String cardRelays = p.getText("/sys/card/relays", "");
            String legacyRelays = p.getText("/sys/relays", "");
            // The legacy relay list moves only when the new node is empty, and the legacy node is
            // then removed so the move is not repeated.
            if (TextUtils.isEmpty(cardRelays) && !TextUtils.isEmpty(legacyRelays)) {
                String normalized = normalizeLegacyRelayList(legacyRelays);
                p.setText("/sys/card/relays", normalized);
                p.removeElement("/sys/relays");
                changes.add("card/relays<-/sys/relays=" + normalized);
            }
            String wiegandRelays = p.getText("/sys/wiegand_input/open_relays", "");
            String legacyWiegand = p.getText("/sys/wiegand_relays", "");
            if (TextUtils.isEmpty(wiegandRelays) && !TextUtils.isEmpty(legacyWiegand)) {
                String normalized = normalizeLegacyRelayList(legacyWiegand);
                p.setText("/sys/wiegand_input/open_relays", normalized);
                p.removeElement("/sys/wiegand_relays");
                changes.add("wiegand open_relays<-/sys/wiegand_relays=" + normalized);
            } else if (!sipCloudLegacy && TextUtils.isEmpty(legacyWiegand)
                    && "0".equals(normalizeLegacyRelayList(wiegandRelays))) {
                String cardNow = normalizeLegacyRelayList(p.getText("/sys/card/relays", ""));
                if (TextUtils.isEmpty(cardNow) || "0;1;2".equals(cardNow)) {
                    String target = !TextUtils.isEmpty(cardNow) ? cardNow : "0;1;2";
                    p.setText("/sys/wiegand_input/open_relays", target);
                    changes.add("wiegand open_relays 0->" + target);
                    logStep(logSource, "open_relays", "ok", secretPath,
                            "open_relays 0->" + target + " (no /sys/wiegand_relays)");
                }
            }
            ensureOpenRelaysDefaults(p, changes, created, sipCloudLegacy, logSource, secretPath);
            // Tries the absolute path first, then the relative one. If neither is present,
            // cardDisplay keeps its previous value.
            int display = p.getInt("/sys/display", Integer.MIN_VALUE);
            if (display == Integer.MIN_VALUE) {
                display = p.getInt("sys/display", Integer.MIN_VALUE);
            }
            if (display != Integer.MIN_VALUE) {
                SysRFIC.card.cardDisplay = display;
            }
            logOpenRelaysEmptyWarn(logSource, secretPath, p);
            // With no changes, nothing is saved or backed up, but the JVM card state above has
            // already been updated.
            if (changes.isEmpty()) {
                logStep(logSource, "sys_secret.xml", "unchanged", secretPath,
                        "mode=" + SysRFIC.card.cardMode + " | " + formatOpenRelaysProbe(p) + " | disk_mode_before="
                                + formatCardModeProbe(diskModeBefore));
                return "unchanged";
            }
            // A newly created file has nothing to back up. A failed backup leaves the disk file
            // untouched.
            if (existed && !backup(secretPath, logSource)) {
                logStep(logSource, "sys_secret.xml", "failed", secretPath, "backup fail");
                return "failed";
            }
            p.save(secretPath);
            logStep(logSource, "sys_secret.probe", "after", secretPath,
                    "disk_mode=" + readSysSecretCardModeFromFile(secretPath) + " jvm.cardMode=" + SysRFIC.card.cardMode
                            + " | " + formatOpenRelaysProbe(p) + " | " + TextUtils.join(";", changes));
            logStep(logSource, "sys_secret.xml", "ok", secretPath, TextUtils.join(";", changes));
            return "ok";
        } catch (Throwable t) {
            logErr(logSource, "sys_secret.xml patchSysSecretDisk failed", t);
            return "failed";
        }
    }
}
