package com.ixdavo.misc;

import android.text.TextUtils;
import com.ixdavo.v700.dxml;
import java.io.File;
import java.util.HashSet;
import java.util.List;

public final class OverseaMigrator {

    /**
     * There are two independent one-shot passes, each with its own lock and done flag. The disk
     * pass and the CSV pass never block each other, and each flag is only read or set under its
     * own lock.
     */
    private static volatile boolean sOtaRunDone = false;

    private static final Object OTA_DISK_LOCK = new Object();
    private static final Object OTA_CSV_LOCK = new Object();
    private static volatile boolean sOtaRunIfPendingDone = false;

    private static String formatRelayField(String v) {
        // Null and "" both print as "empty", so a blank value is visible in the log.
        return TextUtils.isEmpty(v) ? "empty" : v;
    }

    private static String formatOpenRelaysProbe(dxml xml) {
        // The legacy paths are only read here for the probe log. The defaulting step never writes
        // them.
        return "card/relays=" + formatRelayField(xml.getText("/sys/card/relays", "")) +
                " legacy/sys/relays=" + formatRelayField(xml.getText("/sys/relays", "")) +
                " wiegand=" + formatRelayField(xml.getText("/sys/wiegand_input/open_relays", "")) +
                " legacy_wiegand=" + formatRelayField(xml.getText("/sys/wiegand_relays", ""));
    }

    private static void logOpenRelaysProbe(String logSource, String secretPath,
                                           boolean secretCreated, dxml secretXml) {
        logStep(logSource, "open_relays.probe", "before", secretPath,
                "file_created=" + (secretCreated ? 1 : 0) + " | " + formatOpenRelaysProbe(secretXml));
    }

    /** Default unlock relay checkboxes (card + wiegand UI panels). */
    private static void ensureOpenRelaysDefaults(dxml secretXml, List<String> relayActions,
                                                 boolean secretCreated, boolean isCloud,
                                                 String logSource, String logTag) {
        // Both values are captured before any change, so the fix log shows the old and new value
        // side by side.
        String cardRelays = secretXml.getText("/sys/card/relays", "");
        String wiegandOpen = secretXml.getText("/sys/wiegand_input/open_relays", "");
        // A file that already existed, on a non-cloud upgrade, with both lists set, is left
        // untouched. In every other case only the empty lists are filled. A non-empty list is
        // never overwritten, even for a newly created file or a cloud upgrade.
        if (!secretCreated && !isCloud
                && !TextUtils.isEmpty(cardRelays) && !TextUtils.isEmpty(wiegandOpen)) return;

        boolean fixed = false;
        if (TextUtils.isEmpty(cardRelays)) {
            secretXml.setText("/sys/card/relays", "0;1;2");
            relayActions.add("card/relays unset->0;1;2" + (secretCreated ? " (no sys_secret in backup)" : ""));
            fixed = true;
        }
        if (TextUtils.isEmpty(wiegandOpen)) {
            secretXml.setText("/sys/wiegand_input/open_relays", "0;1;2");
            relayActions.add("wiegand open_relays unset->0;1;2" + (secretCreated ? " (no sys_secret in backup)" : ""));
            fixed = true;
        }
        if (fixed) {
            logStep(logSource, "open_relays.verdict", "fix", logTag,
                    "card " + formatRelayField(cardRelays) + "->" + secretXml.getText("/sys/card/relays", "")
                            + " wiegand " + formatRelayField(wiegandOpen) + "->"
                            + secretXml.getText("/sys/wiegand_input/open_relays", "")
                            + " | file_created=" + (secretCreated ? 1 : 0)
                            + " sip_cloud_legacy=" + (isCloud ? 1 : 0)
                            + " | hint: SysRFIC reads /sys/card/relays and /sys/wiegand_input/open_relays for UI checkboxes");
        }
    }

    private static void logOpenRelaysEmptyWarn(String logSource, String logTag, dxml secretXml) {
        // The warning is logged only when at least one of the two relay lists is still empty.
        if (!TextUtils.isEmpty(secretXml.getText("/sys/card/relays", ""))
                && !TextUtils.isEmpty(secretXml.getText("/sys/wiegand_input/open_relays", ""))) return;
        logStep(logSource, "open_relays.verdict", "warn", logTag,
                formatOpenRelaysProbe(secretXml) + " | relays still empty — card/wiegand UI checkboxes will be unchecked");
    }

    private static int readSysSecretCardMode(dxml xml) {
        // Integer.MIN_VALUE is the "absent" sentinel; formatCardModeProbe prints it as "absent".
        // The absolute path is tried first, then the relative form. A stored value equal to
        // MIN_VALUE cannot be told apart from a missing one.
        int mode = xml.getInt("/sys/mode", Integer.MIN_VALUE);
        if (mode == Integer.MIN_VALUE) mode = xml.getInt("sys/mode", Integer.MIN_VALUE);
        return mode;
    }

    private static int readSysSecretCardModeFromFile(String secretPath) {
        dxml xml = new dxml();
        // An unreadable or missing file reports the same sentinel as a missing mode element.
        if (!xml.load(secretPath)) return Integer.MIN_VALUE;
        return readSysSecretCardMode(xml);
    }

    private static String formatCardModeProbe(int mode) {
        return mode == Integer.MIN_VALUE ? "absent" : String.valueOf(mode);
    }

    private static void logCardModeVerdict(String logSource, String logTag,
                                         int from, int to, String reason) {
        // The outcome is "keep" only when the mode is unchanged. An absent source mode always
        // differs from the target, so it logs as "fix".
        String outcome = from == to ? "keep" : "fix";
        logStep(logSource, "card_mode.verdict", outcome, logTag,
                "from=" + formatCardModeProbe(from) + " to=" + to + " | " + reason
                        + " | hint: SysRFIC.load runs after migrator; "
                        + "if UI still wrong check SysRFIC.kt oldUpgradeIsCloud branch");
    }

    /**
     * The result keeps only the relay numbers 0 to 2, deduplicated and in ascending order, and
     * skips entries that do not parse. For example, "2;x;0;5;0" gives "0;2". Null or empty input
     * is returned as is. Input with no valid entry gives "".
     */
    private static String normalizeLegacyRelayList(String v) {
        if (TextUtils.isEmpty(v)) return v;
        HashSet<Integer> set = new HashSet<>();
        String[] arr = v.split(";");
        for (String s : arr) {
            if (TextUtils.isEmpty(s)) continue;
            try {
                int n = Integer.parseInt(s.trim());
                if (n >= 0 && n <= 2) set.add(n);
            } catch (Throwable ignored) {
            }
        }
        if (set.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i <= 2; i++) {
            if (!set.contains(i)) continue;
            if (sb.length() > 0) sb.append(';');
            sb.append(i);
        }
        return sb.toString();
    }

    /**
     * In-memory counterpart of {@link #setMigrateOnDxml}: sets the same values on SysSpecial.migrate.
     */
    private static void setMigrateOnJvm() {
        SysSpecial.migrate.user = 0;
        SysSpecial.migrate.password = 1;
        SysSpecial.migrate.forward = 1;
        SysSpecial.migrate.phonebook = 2;
        SysSpecial.migrate.concierge = 1;
        SysSpecial.migrate.concierge_cloud = 1;
        SysSpecial.migrate.mqtt = 1;
        SysSpecial.migrate.userCloud = 0;
        SysSpecial.migrate.accessGroupCloud = 1;
    }

    private static void setMigrateOnDxml(dxml xml) {
        xml.setInt("/sys/migrate/user", 0);
        xml.setInt("/sys/migrate/password", 1);
        xml.setInt("/sys/migrate/forward", 1);
        xml.setInt("/sys/migrate/phonebook", 2);
        xml.setInt("/sys/migrate/concierge", 1);
        xml.setInt("/sys/migrate/concierge_cloud", 1);
        xml.setInt("/sys/migrate/mqtt", 1);
        xml.setInt("/sys/migrate/userCloud", 0);
        xml.setInt("/sys/migrate/accessGroupCloud", 1);
    }

    private static void ensureStagingSysSpecialBackupFlags(String sysSpecialPath, String logSource) {
        // A missing or unloadable file is skipped without logging.
        if (!new File(sysSpecialPath).isFile()) return;
        dxml xml = new dxml();
        if (!xml.load(sysSpecialPath)) return;
        // A restore keeps the backup flags that are already present.
        if ("RESTORE".equals(logSource) && xml.hasElement("/sys/backup/basic")) return;
        String detail;
        if (!xml.hasElement("/sys/backup/basic")) {
            // A missing basic element means no flags were ever written, so the full set is derived
            // from the staging tree under SysRecover.parent_url.
            detail = injectBackupFlagsFromStaging(xml, SysRecover.parent_url);
        } else {
            // When basic already exists, the person flag can only be raised to 1, never cleared.
            // The file is not rewritten when nothing changes.
            if (xml.getInt("/sys/backup/person", 0) == 1 || !stagingHasPersonMedia(SysRecover.parent_url)) return;
            xml.setInt("/sys/backup/person", 1);
            detail = "backup.person=1 (staging has person data)";
        }
        mkdirsForFile(sysSpecialPath);
        xml.save(sysSpecialPath);
        logStep(logSource, "sys_special.xml", "ok", sysSpecialPath, detail);
    }

    /** Derives /sys/backup flags from what the staging tree holds; returns a summary for the log. */
    private static String injectBackupFlagsFromStaging(dxml xml, String parent) {
        boolean hasCall = new File(cfgPath(parent, "/ixdavo/data/talk.xml")).isFile();
        boolean hasPhone = new File(cfgPath(parent, "/ixdavo/cfg/contacts.xml")).isFile();
        // The ring group counts as present if either concierge.xml or forward.xml exists.
        boolean hasRing = new File(cfgPath(parent, "/ixdavo/cfg/concierge.xml")).isFile()
                || new File(cfgPath(parent, "/ixdavo/cfg/forward.xml")).isFile();
        boolean hasUnlock = new File(cfgPath(parent, "/ixdavo/data/unlock.xml")).isFile();
        boolean hasPerson = stagingHasPersonMedia(parent);
        // Each stagingHas* check loads staging sys.xml again on its own, so one injection parses
        // that file several times.
        boolean hasSip = stagingHasSipAccounts(parent);
        boolean hasPreference = stagingHasPreference(parent);
        boolean hasVideo = stagingHasVideo(parent);
        boolean hasMore = stagingHasMore(parent);
        boolean hasBasic = stagingHasBasic(parent);
        boolean hasTime = stagingHasTime(parent);
        boolean hasPassword = stagingHasPassword(parent);
        boolean hasDevice = stagingHasDevice(parent);
        boolean hasNetwork = stagingHasNetwork(parent);
        boolean hasAccess = stagingHasAccessControl(parent);
        boolean hasWebRelay = new File(cfgPath(parent, "/ixdavo/cfg/web_relay_actions.xml")).isFile();
        xml.setInt("/sys/backup/basic", hasBasic ? 1 : 0);
        xml.setInt("/sys/backup/time", hasTime ? 1 : 0);
        xml.setInt("/sys/backup/password", hasPassword ? 1 : 0);
        xml.setInt("/sys/backup/device", hasDevice ? 1 : 0);
        xml.setInt("/sys/backup/network", hasNetwork ? 1 : 0);
        xml.setInt("/sys/backup/sip", hasSip ? 1 : 0);
        xml.setInt("/sys/backup/ring_group", hasRing ? 1 : 0);
        xml.setInt("/sys/backup/phonebook", hasPhone ? 1 : 0);
        xml.setInt("/sys/backup/call_logs", hasCall ? 1 : 0);
        xml.setInt("/sys/backup/access_control", hasAccess ? 1 : 0);
        xml.setInt("/sys/backup/web_relay_action", hasWebRelay ? 1 : 0);
        xml.setInt("/sys/backup/person", hasPerson ? 1 : 0);
        xml.setInt("/sys/backup/unlock_logs", hasUnlock ? 1 : 0);
        xml.setInt("/sys/backup/preference", hasPreference ? 1 : 0);
        xml.setInt("/sys/backup/video", hasVideo ? 1 : 0);
        xml.setInt("/sys/backup/more", hasMore ? 1 : 0);
        // isCloud is always written as 0 here, whatever the staging tree holds.
        xml.setInt("/sys/backup/isCloud", 0);
        return "backup flags from staging | basic=" + (hasBasic ? 1 : 0)
                + " time=" + (hasTime ? 1 : 0)
                + " password=" + (hasPassword ? 1 : 0)
                + " device=" + (hasDevice ? 1 : 0)
                + " network=" + (hasNetwork ? 1 : 0)
                + " sip=" + (hasSip ? 1 : 0)
                + " person=" + (hasPerson ? 1 : 0)
                + " access=" + (hasAccess ? 1 : 0)
                + " preference=" + (hasPreference ? 1 : 0)
                + " video=" + (hasVideo ? 1 : 0)
                + " more=" + (hasMore ? 1 : 0)
                + " call_logs=" + (hasCall ? 1 : 0)
                + " phonebook=" + (hasPhone ? 1 : 0)
                + " ring_group=" + (hasRing ? 1 : 0)
                + " unlock_logs=" + (hasUnlock ? 1 : 0)
                + " web_relay=" + (hasWebRelay ? 1 : 0);
    }

    private static dxml loadStagingSysXml(String parent) {
        String sysPath = cfgPath(parent, "/ixdavo/cfg/sys.xml");
        // It returns null for a missing file and for a failed load alike. Every caller reads null
        // as "category absent".
        if (!new File(sysPath).isFile()) return null;
        dxml sys = new dxml();
        if (!sys.load(sysPath)) return null;
        return sys;
    }

    private static boolean stagingHasSipAccounts(String parent) {
        dxml sys = loadStagingSysXml(parent);
        if (sys == null) return false;
        // Only the two slots new_sip_0 and new_sip_1 are checked. After that, the legacy /sys/sip
        // fields decide.
        for (int i = 0; i < 2; i++) {
            String src = "/sys/new_sip_" + i;
            if (sys.hasElement(src) && (sys.getInt(src + "/enable", 0) == 1
                    || !TextUtils.isEmpty(sys.getText(src + "/user_name", ""))
                    || !TextUtils.isEmpty(sys.getText(src + "/register_name", "")))) {
                return true;
            }
        }
        return sys.getInt("/sys/sip/ex_enable", 0) == 1
                || sys.getInt("/sys/sip/line_1/ex_enable", 0) == 1
                || !TextUtils.isEmpty(sys.getText("/sys/sip/ex_user", ""))
                || !TextUtils.isEmpty(sys.getText("/sys/sip/line_1/ex_user", ""));
    }

    private static boolean stagingHasPreference(String parent) {
        dxml sys = loadStagingSysXml(parent);
        if (sys == null) return false;
        return sys.hasElement("/sys/preference/font") || sys.hasElement("/sys/preference/introduction")
                || sys.hasElement("/sys/preference/dial_pad") || sys.hasElement("/sys/preference/keypad")
                || sys.hasElement("/sys/preference/address") || sys.hasElement("/sys/other/font_size")
                || sys.hasElement("/sys/other/home_intro") || sys.hasElement("/sys/other/dialpad")
                || sys.hasElement("/sys/other/keypad") || sys.hasElement("/sys/background/file_path")
                || sys.hasElement("/sys/address");
    }

    private static boolean stagingHasVideo(String parent) {
        if (new File(cfgPath(parent, "/ixdavo/cfg/sys_video.xml")).isFile()) return true;
        dxml sys = loadStagingSysXml(parent);
        if (sys == null) return false;
        return sys.hasElement("/sys/feed") || sys.hasElement("/sys/rtsp") || sys.hasElement("/sys/light");
    }

    private static boolean stagingHasMore(String parent) {
        if (new File(cfgPath(parent, "/ixdavo/cfg/apps.xml")).isFile()) return true;
        String spPath = cfgPath(parent, "/ixdavo/cfg/sys_special.xml");
        if (new File(spPath).isFile()) {
            dxml sp = new dxml();
            // sys_special.xml counts toward "more" only when it loads and holds a sleep or
            // threeParty element.
            if (sp.load(spPath) && (sp.hasElement("/sys/sleep") || sp.hasElement("/sys/threeParty"))) {
                return true;
            }
        }
        dxml sys = loadStagingSysXml(parent);
        if (sys == null) return false;
        return sys.hasElement("/sys/other/tamper_alarm") || sys.hasElement("/sys/call_mode")
                || sys.hasElement("/sys/talk/onu_arp");
    }

    private static boolean stagingHasBasic(String parent) {
        dxml sys = loadStagingSysXml(parent);
        if (sys == null) return false;
        return sys.hasElement("/sys/language") || sys.hasElement("/sys/volume")
                || sys.hasElement("/sys/video/format") || sys.hasElement("/sys/unlock_volume")
                || dirHasEntries(cfgPath(parent, "/sdcard/http/voice"));
    }

    private static boolean stagingHasTime(String parent) {
        dxml sys = loadStagingSysXml(parent);
        return sys != null && sys.hasElement("/sys/time");
    }

    private static boolean stagingHasPassword(String parent) {
        dxml sys = loadStagingSysXml(parent);
        return sys != null && sys.hasElement("/sys/admin");
    }

    private static boolean stagingHasDevice(String parent) {
        dxml sys = loadStagingSysXml(parent);
        if (sys == null) return false;
        return sys.hasElement("/sys/talk/building") || sys.hasElement("/sys/talk/unit")
                || sys.hasElement("/sys/talk/floor") || sys.hasElement("/sys/talk/family")
                || sys.hasElement("/sys/panel/mode") || sys.hasElement("/sys/panel/index")
                || sys.hasElement("/sys/panel/nUnit");
    }

    private static boolean stagingHasNetwork(String parent) {
        if (new File(cfgPath(parent, "/ixdavo/cfg/sys_lan.xml")).isFile()) return true;
        dxml sys = loadStagingSysXml(parent);
        if (sys == null) return false;
        return sys.hasElement("/sys/talk/cms_enable") || sys.hasElement("/sys/talk/server")
                || sys.hasElement("/sys/rtp_port");
    }

    private static boolean stagingHasAccessControl(String parent) {
        // The presence of sys_access.xml or sys_secret.xml is enough, whatever either file
        // contains.
        if (new File(cfgPath(parent, "/ixdavo/cfg/sys_access.xml")).isFile()
                || new File(cfgPath(parent, "/ixdavo/cfg/sys_secret.xml")).isFile()) {
            return true;
        }
        dxml sys = loadStagingSysXml(parent);
        if (sys == null) return false;
        return sys.hasElement("/sys/inputType0") || sys.hasElement("/sys/http_unlock");
    }

    private static boolean stagingHasPersonMedia(String parent) {
        return stagingHasPersonPayload(parent)
                || dirHasEntries(cfgPath(parent, "/sdcard/http/facePic"))
                || new File(cfgPath(parent, "/ixdavo/data/cms_fea.dat")).isFile();
    }

    private static boolean stagingHasPersonPayload(String parent) {
        return txtHasMinUserCols(cfgPath(parent, "/ixdavo/cfg/users.txt"))
                || txtHasMinUserCols(cfgPath(parent, "/ixdavo/cfg/local_users.txt"))
                || new File(cfgPath(parent, "/ixdavo/data/local/local_person.csv")).isFile()
                || new File(cfgPath(parent, "/ixdavo/data/cloud/cloud_person.csv")).isFile();
    }

    /** Writes a sys_special.xml holding only the migrate flags when the staging tree lacks one. */
    private static void ensureStagingSysSpecial(String sysSpecialPath, boolean sipCloud) {
        // An existing file is never replaced. The stub has no /sys/backup element, so a later
        // ensureStagingSysSpecialBackupFlags on the same path takes the full injection branch.
        if (new File(sysSpecialPath).isFile()) return;
        dxml xml = new dxml();
        setMigrateOnDxml(xml);
        mkdirsForFile(sysSpecialPath);
        xml.save(sysSpecialPath);
        // The log source is always RESTORE for this step.
        logStep("RESTORE", "sys_special.xml", "ok", sysSpecialPath,
                "synthetic stub (migrate only; backup flags pending)");
    }

    public static void run() {
        synchronized (OTA_DISK_LOCK) {
            if (sOtaRunDone) {
                logD("run skipped, already done");
                return;
            }
            try {
                // The done flag is set only when runOtaDisk reports success. A false result or a
                // thrown error leaves it unset, so the next call runs the disk pass again.
                if (runOtaDisk()) sOtaRunDone = true;
            } catch (Throwable t) {
                try {
                    logErr("OTA", "run failed", t);
                } catch (Throwable ignored) {
                }
            }
        }
    }

    public static void runIfPending() {
        // This is decided inside the lock but acted on after it, so scheduleSdcardRetry runs
        // without OTA_CSV_LOCK held.
        boolean needRetry = false;
        synchronized (OTA_CSV_LOCK) {
            if (sOtaRunIfPendingDone) return;
            try {
                // Only success marks the CSV pass done. A failure or exception leaves the flag
                // clear, so a later call tries again.
                if (runOtaCsv()) {
                    sOtaRunIfPendingDone = true;
                } else if (OtaStash.openGateOrNull() != null) {
                    needRetry = true;
                }
            } catch (Throwable t) {
                try {
                    logErr("OTA", "runIfPending failed", t);
                } catch (Throwable ignored) {
                }
                if (OtaStash.openGateOrNull() != null) needRetry = true;
            }
        }
        // The retry is scheduled outside the lock.
        if (needRetry) scheduleSdcardRetry();
    }
}
