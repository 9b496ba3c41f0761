package com.ixdavo.misc;
import android.text.TextUtils;
import com.ixdavo.v700.dxml;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Migrates overseas legacy config to the domestic schema.
 */
public final class OverseaMigrator
{
    /**
     * Last sdcard judgement text, written into the csv defer and begin log lines.
     */
    private static volatile String sSdcardJudgeDetail = "";

    /**
     * Integer.MIN_VALUE means no environment type has been captured yet; runOtaDisk resets it
     * before each disk pass.
     */
    private static volatile int sOtaCapturedEnvType = Integer.MIN_VALUE;

    /**
     * runOtaCsv does nothing until this is true.
     */
    private static volatile boolean sOtaRunDone = false;
    /**
     * Compared against a budget of 36 in runOtaCsv; 36 tries at the 5000 ms interval it logs come
     * to about three minutes.
     */
    private static volatile int sSdcardRetryCount = 0;

    /**
     * LinkedHashMap keeps entries in insertion order, so the restore summary lists users.txt
     * before local_users.txt.
     */
    private static final Map<String, String> sRestoreTxtSumm = new LinkedHashMap<>();

    /**
     * Unchecked, so step lambdas can throw it without declaring it.
     */
    private static final class MigrationIOException extends RuntimeException
    {
        MigrationIOException(String msg)
        {
            super(msg);
        }

        MigrationIOException(String msg, Throwable cause)
        {
            super(msg, cause);
        }
    }

    /**
     * Returns true when the disk phase is finished or was already done, and false when there is no
     * gate or the phase must run again later.
     */
    private static boolean runOtaDisk()
    {
        String uiVer = OtaStash.openGateOrNull();
        if (uiVer == null) return false;
        if (OtaStash.isDiskDone())
        {
            beginFileLogSession();
            logFile("OTA", "OTA disk | skipped | already done");
            return true;
        }
        // Without sys.xml only the migrate flags are written, and the stash is kept so a later
        // call can retry the full pass.
        if (!new File("/ixdavo/cfg/sys.xml").isFile())
        {
            beginFileLogSession();
            runStep("OTA", "migrate_flags_early", () -> markMigrateCompleteEarly("OTA", isSipCloudUiVer(uiVer)));
            logFile("OTA", "OTA disk | defer | ui_ver=" + uiVer + " | sys.xml absent, keep stash");
            return false;
        }

        final boolean sipCloud = isSipCloudUiVer(uiVer);
        boolean partialFailed = false;
        try
        {
            beginFileLogSession();
            logFile("OTA", "OTA begin | ui_ver=" + uiVer + " | sip_cloud=" + (sipCloud ? 1 : 0));
            resetOtaSumm();
            resetAccessLog();
            // Clears the captured environment type so that a value from an earlier pass is not
            // reused.
            sOtaCapturedEnvType = Integer.MIN_VALUE;

            runStep("OTA", "migrate_flags_early", () -> markMigrateCompleteEarly("OTA", sipCloud));
            runStep("OTA", "sys_secret.xml", () -> patchSysSecretDisk("/ixdavo/cfg/sys_secret.xml", "OTA", sipCloud));
            // Only steps whose result feeds partialFailed affect the outcome line; the others are
            // logged by runStep and nothing more.
            partialFailed |= !runStep("OTA", "sys.xml", () -> patchSysFile("/ixdavo/cfg/sys.xml", "OTA", "", sipCloud));
            runStep("OTA", "mqtt_cloud_node", () -> patchMqttCloudNodeIfNeeded(cfgPath("", "/ixdavo/data/mqtt_region_conf.xml"), "OTA"));
            runStep("OTA", "homepage", () -> purgeInvalidHomepage("OTA", ""));
            partialFailed |= !runStep("OTA", "sip_room", () -> sipJsonToCsv("/ixdavo/cfg/sip_room_info.json", "/ixdavo/data/cloud/room_sip.csv", "OTA", ""));
            partialFailed |= !runStep("OTA", "purgeLegacyCfg", () -> purgeLegacyCfg(""));
            if (sipCloud)
                runStep("OTA", "quick_concierge", () -> migrateQuickConciergeFromSysSpecial("", "OTA"));
            partialFailed |= !runStep("OTA", "sys_special", () -> trackSysSpecial("OTA", SysSpecial.url));
            runStep("OTA", "migrate_jvm", () -> applyMigrateJvm("OTA", sipCloud));
            partialFailed |= !runStep("OTA", "concierge", () -> patchConciergeDisk("/ixdavo/cfg/concierge.xml", "OTA"));
            partialFailed |= !runStep("OTA", "forward", () -> patchForwardDisk("/ixdavo/cfg/forward.xml", "OTA"));
            partialFailed |= !runStep("OTA", "sys_access", () -> patchSysAccessDisk("/ixdavo/cfg/sys_access.xml", "OTA"));
            partialFailed |= !runStep("OTA", "cloud_person_early", () -> exportUsersTxt("/ixdavo/cfg/users.txt", "/ixdavo/data/cloud/cloud_person.csv", "OTA", ""));
            runStep("OTA", "unlock.xml", () -> patchUnlockXml("/ixdavo/data/unlock.xml", "OTA"));
            runStep("OTA", "contacts_fields", () -> patchContactsFieldsEarly("/ixdavo/cfg/contacts.xml", "OTA"));
            runStep("OTA", "purge_migrated_legacy", () -> purgeMigratedLegacySources("OTA"));
            runStep("OTA", "mqtt_env_final", () -> ensureMqttEnvTypeFromSysFile("/ixdavo/cfg/sys.xml", "OTA", ""));

            if (partialFailed)
                logFile("OTA", "OTA disk | outcome=partial_fail");
            else
                logFile("OTA", "OTA disk | outcome=ok | stash kept until csv");
            logFile("OTA", "OTA disk hint | " + otaDiskHint());

            // Marked done even when partialFailed is set, so a partly failed disk pass is not
            // repeated.
            OtaStash.markDiskDone();
            return true;
        }
        catch (Throwable t)
        {
            logErr("OTA", "OTA disk unexpected failure", t);
            return false;
        }
    }

    /**
     * The stash is cleared only when both the csv export and the sdcard extras succeed; any other
     * outcome keeps it for a later retry.
     */
    private static boolean runOtaCsv()
    {
        if (OtaStash.openGateOrNull() == null) return false;
        if (!sOtaRunDone)
        {
            beginFileLogSession();
            logFile("OTA", "OTA csv | defer | disk not done, keep stash");
            return false;
        }

        beginFileLogSession();
        markSdcardProbeStart();
        boolean sdcardReady = sdcardVolumeJudged();
        if (!sdcardReady)
        {
            // Once the retry budget is used up, the stash and media are still kept; the only
            // change is that the log shows no next delay.
            boolean budgetExhausted = sSdcardRetryCount >= 36;
            if (budgetExhausted)
                logFile("OTA", "OTA csv | defer | judge=" + sSdcardJudgeDetail
                        + " | keep stash, do not drop logo/bkg/voice/ContactPhotos"
                        + " | next=0ms | waitedMs=" + sdcardWaitedMs()
                        + " retry=" + sSdcardRetryCount + "/" + 36
                        + " | " + sdcardState());
            else
                logFile("OTA", "OTA csv | defer | judge=" + sSdcardJudgeDetail
                        + " | next=" + 5000L + "ms"
                        + " | waitedMs=" + sdcardWaitedMs()
                        + " retry=" + sSdcardRetryCount + "/" + 36
                        + " | " + sdcardState());
            return false;
        }

        logFile("OTA", "OTA csv | begin | waitedMs=" + sdcardWaitedMs()
                + " judge=" + sSdcardJudgeDetail + " | " + sdcardState());

        boolean csvOk = false;
        boolean stashCleared = false;
        boolean extrasOk = false;
        try
        {
            try
            {
                extrasOk = patchSysOtaSdcardExtras();
            }
            catch (Throwable t)
            {
                logErr("OTA", "sys_sdcard_extras failed", t);
            }

            try
            {
                String ctSt = patchContactsDisk("/ixdavo/cfg/contacts.xml", "OTA", "");
                // A contacts step that is pending or failed counts as failed extras, so the stash
                // stays for a retry.
                if ("pending".equals(ctSt) || "failed".equals(ctSt))
                    extrasOk = false;
            }
            catch (Throwable t)
            {
                extrasOk = false;
                logErr("OTA", "contacts failed", t);
            }

            // If the export throws, csvOk stays false and the stash is kept.
            exportCsv("OTA", null);
            runStep("OTA", "purge_migrated_legacy", () -> purgeMigratedLegacySources("OTA"));
            csvOk = true;
        }
        catch (Throwable t)
        {
            logErr("OTA", "OTA csv failed", t);
        }
        finally
        {
            if (csvOk && extrasOk)
                stashCleared = OtaStash.clearGateFile();
        }

        if (csvOk)
        {
            logFile("OTA", otaSummary(stashCleared));
            logFile("OTA", "OTA csv hint | " + otaDiskHint()
                    + " | extras_ok=" + extrasOk + " | stash_cleared=" + stashCleared);
        }

        if (csvOk && extrasOk)
            refreshUiAfterSdcardReady();
        return csvOk && extrasOk;
    }

    /**
     * The gate file is cleared before restore, so a pending OTA csv phase does not run over
     * restored config. Every throwable is swallowed, including one thrown while logging it.
     */
    public static void runRestore()
    {
        try
        {
            OtaStash.clearGateFile();
            restoreStaging();
        }
        catch (Throwable t)
        {
            try { logErr("RESTORE", "runRestore failed", t); } catch (Throwable ignored) {}
        }
    }

    private static void restoreStaging()
    {
        final String root = SysRecover.parent_url;
        final boolean sipCloud = isSipCloudStaging(root);

        // Filled by probeRestore with the name of each file that still holds the overseas schema.
        List<String> hits = new ArrayList<>();
        boolean runFull = probeRestore(root, hits);
        boolean runFlags = sysSpecialNeedsDomesticFlags(root);

        beginFileLogSession();
        logFile("RESTORE", "restore_probe | path=" + root + " | run_full=" + (runFull ? 1 : 0)
                + " | run_flags=" + (runFlags ? 1 : 0)
                + " | sip_cloud=" + (sipCloud ? 1 : 0)
                + " | hits=" + (hits.isEmpty() ? "none" : TextUtils.join(",", hits)));

        // Restore is skipped only when nothing overseas was found and sys_special already has the
        // domestic flags.
        if (!runFull && !runFlags)
        {
            logFile("RESTORE", "RESTORE skip | no overseas content hits and migrate flags already domestic — staging treated as already-new schema");
            return;
        }

        logFile("RESTORE", "RESTORE begin | sip_cloud=" + (sipCloud ? 1 : 0) + " | no_cloud_restore=1");
        resetAccessLog();
        sRestoreTxtSumm.clear();
        sRestoreTxtSumm.put("users.txt", "skipped");
        sRestoreTxtSumm.put("local_users.txt", "pending");

        // Single-element arrays let the step lambdas write a result that the summary reads later.
        String[] sysXmlSumm = {"missing"};
        String[] axDisk = {"missing"};
        String[] rsDisk = {"skipped"};
        String[] spDisk = {"missing"};
        String[] ctDisk = {"missing"};
        String[] cgDisk = {"missing"};
        String[] fwDisk = {"missing"};
        boolean partialFailed = false;

        // Flags-only path: the content is already in the new schema, but the sys_special migrate
        // flags still have to be set.
        if (!runFull)
        {
            logFile("RESTORE", "RESTORE flags_only | only sys_special migrate flags");
            runStep("RESTORE", "sys_special_stub",
                    () -> ensureStagingSysSpecial(SysRecover.sys_special_url, sipCloud));
            partialFailed |= !runStep("RESTORE", "sys_special",
                    () -> spDisk[0] = trackSysSpecial("RESTORE", SysRecover.sys_special_url));
            runStep("RESTORE", "migrate_jvm", () -> applyMigrateJvm("RESTORE", sipCloud));
            runStep("RESTORE", "sys_special_backup",
                    () -> ensureStagingSysSpecialBackupFlags(SysRecover.sys_special_url, "RESTORE"));
            logFile("RESTORE", restoreSummary("skipped", "skipped", rsDisk[0], spDisk[0], "skipped",
                    "skipped", "skipped", partialFailed));
            return;
        }

        partialFailed |= !runStep("RESTORE", "purgeLegacyCfg", () -> purgeLegacyCfg(root));
        runStep("RESTORE", "promote_http_media", () -> promoteRestoreHttpMedia(root));
        boolean[] sysChanged = {false};
        // The summary is ok if sys.xml changed, unchanged if the file exists but did not change,
        // missing if the file is absent, and failed if the step failed.
        if (runStep("RESTORE", "sys.xml", () -> sysChanged[0] = patchSysFile(SysRecover.sys_url, "RESTORE", root, sipCloud)))
        {
            sysXmlSumm[0] = new File(SysRecover.sys_url).isFile()
                    ? (sysChanged[0] ? "ok" : "unchanged") : "missing";
        }
        else
        {
            partialFailed = true;
            sysXmlSumm[0] = "failed";
        }
        runStep("RESTORE", "homepage", () -> purgeInvalidHomepage("RESTORE", root));
        partialFailed |= !runStep("RESTORE", "sys_access",
                () -> axDisk[0] = patchSysAccessDisk(SysRecover.sys_access_url, "RESTORE"));
        runStep("RESTORE", "strip_groups",
                () -> stripAccessGroups(SysRecover.sys_access_url, root));
        runStep("RESTORE", "sys_secret.xml", () -> patchSysSecretDisk(SysRecover.sys_secret_url, "RESTORE", sipCloud));
        partialFailed |= !runStep("RESTORE", "unlock.xml", () -> patchUnlockXml(cfgPath(root, "/ixdavo/data/unlock.xml"), "RESTORE"));
        if (sipCloud)
            runStep("RESTORE", "quick_concierge", () -> migrateQuickConciergeFromSysSpecial(root, "RESTORE"));
        runStep("RESTORE", "sys_special_stub", () -> ensureStagingSysSpecial(SysRecover.sys_special_url, sipCloud));
        partialFailed |= !runStep("RESTORE", "sys_special",
                () -> spDisk[0] = trackSysSpecial("RESTORE", SysRecover.sys_special_url));
        runStep("RESTORE", "migrate_jvm", () -> applyMigrateJvm("RESTORE", sipCloud));

        partialFailed |= !runStep("RESTORE", "contacts",
                () -> ctDisk[0] = patchContactsDisk(SysRecover.contacts_url, "RESTORE", root));

        partialFailed |= !runStep("RESTORE", "concierge",
                () -> cgDisk[0] = patchConciergeDisk(SysRecover.concierge_url, "RESTORE"));
        partialFailed |= !runStep("RESTORE", "forward",
                () -> fwDisk[0] = patchForwardDisk(SysRecover.forward_url, "RESTORE"));

        // Called after every sys_access step has run, so the summary reflects the final state.
        String axSumm = finishAccessSumm(axDisk[0]);

        partialFailed |= !runStep("RESTORE", "local_users",
                () -> exportLocalUsersTxt(cfgPath(root, "/ixdavo/cfg/local_users.txt"),
                        cfgPath(root, "/ixdavo/data/local/local_person.csv"), "RESTORE", root));

        partialFailed |= !runStep("RESTORE", "staging_purge", () -> purgeRestoreStaging(root, sipCloud));
        runStep("RESTORE", "sys_special_backup",
                () -> ensureStagingSysSpecialBackupFlags(SysRecover.sys_special_url, "RESTORE"));
        runStep("RESTORE", "promote_cfg", () -> promoteMigratedCfgToIxdavo(root, "RESTORE", sipCloud));
        runStep("RESTORE", "purge_http_relink", () -> purgeMigratedLegacySources("RESTORE"));

        logFile("RESTORE", restoreSummary(sysXmlSumm[0], axSumm, rsDisk[0], spDisk[0],
                ctDisk[0], cgDisk[0], fwDisk[0], partialFailed));
    }

    /**
     * Appends one name per hit to hitsOut; any hit at all means a full restore.
     */
    private static boolean probeRestore(String root, List<String> hitsOut)
    {
        if (new File(cfgPath(root, "/ixdavo/cfg/sip_room_info.json")).isFile())
            hitsOut.add("sip_room_info.json");
        if (txtHasMinUserCols(cfgPath(root, "/ixdavo/cfg/users.txt")))
            hitsOut.add("users.txt");
        if (txtHasMinUserCols(cfgPath(root, "/ixdavo/cfg/local_users.txt")))
            hitsOut.add("local_users.txt");
        if (hasOverseaAccess(root))
            hitsOut.add("sys_access.xml");
        {
            String sysPath = cfgPath(root, "/ixdavo/cfg/sys.xml");
            if (new File(sysPath).isFile())
            {
                dxml xs = new dxml();
                if (xs.load(sysPath) && (hasOverseaSysNodes(xs) || hasSysExportNodes(xs)))
                    hitsOut.add("sys.xml");
            }
        }
        if (hasLegacyContacts(root))
            hitsOut.add("contacts.xml");
        if (hasLegacyConcierge(root))
            hitsOut.add("concierge.xml");
        if (hasLegacyForward(root))
            hitsOut.add("forward.xml");
        {
            String unlockPath = cfgPath(root, "/ixdavo/data/unlock.xml");
            if (new File(unlockPath).isFile())
            {
                dxml ux = new dxml();
                // unlock.xml counts as a hit only when its version is below 3 and it has at least
                // one row; for example, version 2 with max 5 is a hit.
                if (ux.load(unlockPath) && ux.getInt("/logger/version", 0) < 3
                        && ux.getInt("/logger/max", 0) > 0)
                    hitsOut.add("unlock.xml");
            }
        }
        boolean runFull = !hitsOut.isEmpty();
        boolean sipCloud = isSipCloudStaging(root);
        logD("restore_probe | " + (runFull ? "full" : "none")
                + " | path=" + root
                + " | run_full=" + (runFull ? 1 : 0)
                + " run_flags=" + (sysSpecialNeedsDomesticFlags(root) ? 1 : 0)
                + " sip_cloud=" + (sipCloud ? 1 : 0)
                + " | " + (runFull ? "hits=" + TextUtils.join(",", hitsOut) : "hits=none"));
        return runFull;
    }

    /**
     * A missing or unreadable sys_special.xml is treated as still needing the domestic flags.
     */
    private static boolean sysSpecialNeedsDomesticFlags(String root)
    {
        String spPath = cfgPath(root, "/ixdavo/cfg/sys_special.xml");
        if (!new File(spPath).isFile())
            return true;
        dxml sp = new dxml();
        if (!sp.load(spPath))
            return true;
        return !sysSpecialIsDomestic(sp);
    }

    private static void migrateQuickConciergeFromSysSpecial(String root, String logCtx)
    {
        String spPath = cfgPath(root, "/ixdavo/cfg/sys_special.xml");
        if (!new File(spPath).isFile())
        {
            logStep(logCtx, "quick_concierge", "skipped", spPath, "no sys_special");
            return;
        }
        dxml sp = new dxml();
        if (!sp.load(spPath))
        {
            logStep(logCtx, "quick_concierge", "failed", spPath, "load fail");
            return;
        }
        // Skipped when the file has neither an enable node nor a non-negative concierge_enable.
        if (!sp.hasElement("/sys/quick/enable") && sp.getInt("/sys/quick/concierge_enable", -1) < 0)
        {
            logStep(logCtx, "quick_concierge", "skipped", spPath, "no quick nodes");
            return;
        }

        // /sys/quick/enable takes priority; concierge_enable is used only when enable is absent or
        // negative, and defaults to 0.
        int enable = sp.getInt("/sys/quick/enable", -1);
        if (enable < 0)
            enable = sp.getInt("/sys/quick/concierge_enable", 0);
        String url = sp.getText("/sys/quick/url", "");
        String code = readLegacyConciergeCallCode(sp);

        String conciergePath = cfgPath(root, "/ixdavo/cfg/concierge.xml");
        dxml cg = new dxml();
        // A concierge.xml that exists but fails to load is handled like an absent one: it is
        // rebuilt from scratch and no backup is taken.
        boolean hadFile = new File(conciergePath).isFile() && cg.load(conciergePath);
        if (!hadFile)
            cg = new dxml();

        int max = cg.getInt("/sys/max", 0);
        if (max < 0) max = 0;

        // When concierge already has rows, they are left as they are; the only change is filling
        // in the call code if it is empty.
        if (max > 0)
        {
            String existing = cg.getText("sys/code", "");
            if (!TextUtils.isEmpty(code) && TextUtils.isEmpty(existing))
            {
                // A failed backup throws before anything is written, so the original file is left
                // untouched.
                if (hadFile && !backup(conciergePath, logCtx))
                    throw new MigrationIOException("quick_concierge: backup failed " + conciergePath);
                cg.setText("sys/code", code);
                mkdirsForFile(conciergePath);
                cg.save(conciergePath);
                logStep(logCtx, "quick_concierge", "ok", conciergePath, "sys/code filled");
            }
            else
                logStep(logCtx, "quick_concierge", "unchanged", conciergePath,
                        "concierge already has " + max + " rows");
            return;
        }

        // an existing concierge that is already enabled stays enabled
        if (hadFile)
        {
            int cgEnable = cg.getInt("/sys/enable", -1);
            // If concierge is already enabled, it stays enabled even when the quick setting is
            // off.
            if (enable <= 0 && cgEnable == 1)
                enable = 1;
        }
        cg.setInt("/sys/enable", enable < 0 ? 0 : enable);
        int type = 0;
        if (!TextUtils.isEmpty(url))
        {
            cg.setInt("/sys/max", 1);
            type = url.matches("\\d+\\.\\d+\\.\\d+\\.\\d+") ? 1 : 2;
            cg.setInt("/sys/d0/type", type);
            if (type == 2)
                cg.setInt("/sys/d0/sipAccount", 1);
            cg.setText("/sys/d0/number", url);
        }
        else
            cg.setInt("/sys/max", 0);
        if (!TextUtils.isEmpty(code))
            cg.setText("sys/code", code);
        if (hadFile && !backup(conciergePath, logCtx))
            throw new MigrationIOException("quick_concierge: backup failed " + conciergePath);
        mkdirsForFile(conciergePath);
        cg.save(conciergePath);
        logStep(logCtx, "quick_concierge", "ok", conciergePath, "enable=" + (enable >= 0 ? enable : 0) + " url=" + url);
    }

    private static boolean hasOverseaSysNodes(dxml xs)
    {
        // The wallpaper node alone is enough to count as overseas content.
        return hasStrongOverseaSysNodes(xs) || xs.hasElement("/sys/other/wallpaper");
    }

    /**
     * A superset of the restore export nodes: it adds the device manager, cms and auto_deploy
     * nodes.
     */
    private static boolean hasSysExportNodes(dxml xs)
    {
        return hasSysExportNodesForRestore(xs)
                || xs.hasElement("/sys/device_manager_service/type")
                || xs.hasElement("/sys/cms/ip")
                || xs.hasElement("/sys/auto_deploy/enable")
                || xs.hasElement("/sys/auto_deploy/project_id")
                || xs.hasElement("/sys/auto_deploy/device_name");
    }

    private static boolean hasSysExportNodesForRestore(dxml xs)
    {
        return xs.hasElement("/sys/reboot_schedule/enable")
                || xs.hasElement("/sys/reboot_schedule/start_time")
                || xs.hasElement("/sys/phonebook/display_mode")
                || xs.hasElement("/sys/phonebook/hide_apt")
                || xs.hasElement("/sys/other/home_page_type")
                || xs.hasElement("/sys/other/homeIconType0");
    }

    /**
     * 0 and 1 pass through unchanged; every other value, such as 2 or -1, becomes 0.
     */
    private static int mapLegacyConciergeModeToPanel(int legacy)
    {
        if (legacy == 0 || legacy == 1)
            return legacy;
        return 0;
    }
}
