package com.ixdavo.misc;
import android.text.TextUtils;
import com.ixdavo.v700.dxml;
import java.io.File;

/**
 * Migrates legacy on-disk config files in place. Each patch method returns "missing", "failed",
 * "unchanged" or "ok". It backs the file up before the first write and throws MigrationIOException
 * if the backup fails, so the file is never modified without a backup.
 */
public final class OverseaMigrator {

    /**
     * True if any of the first max slots has a group element whose value is <= 0, or a groupId
     * element equal to 0. A slot lacking both elements never triggers it.
     */
    private static boolean contactsNeedDefaultGroup(dxml p, int max) {
        for (int i = 0; i < max; i++) {
            String base = "/sys/d" + i;
            if (p.hasElement(base + "/group")) {
                int g = p.getInt(base + "/group", 0);
                if (g <= 0) return true;
            }
            if (p.hasElement(base + "/groupId")) {
                if (p.getInt(base + "/groupId", -1) == 0) return true;
            }
        }
        return false;
    }

    private static final class MigrationIOException extends RuntimeException {
        MigrationIOException(String msg) { super(msg); }
        MigrationIOException(String msg, Throwable cause) { super(msg, cause); }
    }

    /**
     * State shared by sys_access.xml steps across calls, so that one merged log line can be
     * written. Call reset() before each run, otherwise a previous run's logDone suppresses the
     * log.
     */
    private static final class AccPipe {
        String cfgPath, dtmf;
        /**
         * -1 means the group CSV step did not run; logAccessMerged then reports groups=skip.
         */
        int groupCount = -1;
        String groupCsv;
        boolean xmlGroupStripped;
        boolean logDone;

        void reset() {
            cfgPath = null;
            dtmf = null;
            groupCount = -1;
            groupCsv = null;
            xmlGroupStripped = false;
            logDone = false;
        }

        /**
         * Clears only the group/CSV side. cfgPath, dtmf and logDone survive, so the DTMF result is
         * still reported.
         */
        void resetCsv() {
            groupCount = -1;
            groupCsv = null;
            xmlGroupStripped = false;
        }
    }

    private static final AccPipe sAcc = new AccPipe();

    private static void resetAccessLog() { sAcc.reset(); }

    private static void resetSysAccessCsvSide() { sAcc.resetCsv(); }

    private static void logAccessMerged(String logSource, String stagingPre) {
        // Logs at most once per reset. The flag is set only after the guard below, so an early
        // call with no result yet does not use up the log.
        if (sAcc.logDone) return;
        if (TextUtils.isEmpty(sAcc.cfgPath) || sAcc.dtmf == null) return;
        sAcc.logDone = true;
        String pc = relPath(stagingPre, sAcc.cfgPath);
        StringBuilder m = new StringBuilder(380);
        m.append("sys_access.xml | ");
        m.append(sAcc.dtmf);
        m.append(" | path=");
        m.append(pc);
        m.append(" | dtmf=");
        if ("missing".equals(sAcc.dtmf)) {
            m.append("absent");
        } else if ("failed".equals(sAcc.dtmf)) {
            m.append("load_fail");
        } else if ("ok".equals(sAcc.dtmf)) {
            m.append("dtmf_*->dtmfs_*");
        } else {
            m.append("noop");
        }
        if (sAcc.groupCount >= 0) {
            m.append(" | groups=ok,count=");
            m.append(sAcc.groupCount);
            m.append(",csv=");
            m.append(relPath(stagingPre, sAcc.groupCsv));
            m.append(",xml_group=");
            m.append(sAcc.xmlGroupStripped ? "stripped" : "unchanged");
        } else {
            m.append(" | groups=skip | ");
            m.append(whyNoAccessCsv(stagingPre == null ? "" : stagingPre));
        }
        logFile(logSource, m.toString());
        // missing and failed were already put into the OTA summary by patchSysAccessDisk. Skipping
        // them here avoids a second entry for the same file.
        if ("OTA".equals(logSource) && !"missing".equals(sAcc.dtmf) && !"failed".equals(sAcc.dtmf)) {
            boolean changed = "ok".equals(sAcc.dtmf) || sAcc.groupCount >= 0 || sAcc.xmlGroupStripped;
            putOtaSumm("sys_access.xml", changed ? "ok" : "unchanged");
        }
    }

    private static String patchSysAccessDisk(String sysAccessPath, String logSource) {
        // Set before any exit so that logAccessMerged can report the path even for a missing or
        // unreadable file.
        sAcc.cfgPath = sysAccessPath;
        if (!new java.io.File(sysAccessPath).isFile()) {
            logD("patchSysAccessDisk: absent " + sysAccessPath);
            sAcc.dtmf = "missing";
            if ("OTA".equals(logSource)) putOtaSumm("sys_access.xml", "missing");
            return "missing";
        }
        dxml p = new dxml();
        if (!p.load(sysAccessPath)) {
            logD("patchSysAccessDisk: LOAD_FAIL " + sysAccessPath);
            sAcc.dtmf = "failed";
            if ("OTA".equals(logSource)) putOtaSumm("sys_access.xml", "failed");
            return "failed";
        }
        if (!sysAccessHasLegacyDtmfNodes(p)) {
            logD("patchSysAccessDisk: unchanged " + sysAccessPath);
            // No OTA summary here; logAccessMerged adds "unchanged" or "ok" after the group step
            // has also had its say.
            sAcc.dtmf = "unchanged";
            return "unchanged";
        }
        if (!backup(sysAccessPath, logSource)) {
            throw new MigrationIOException("patchSysAccessDisk: backup failed " + sysAccessPath);
        }
        sysAccessMigrateDtmfToDtmfs(p);
        p.save(sysAccessPath);
        sAcc.dtmf = "ok";
        return "ok";
    }

    private static boolean sysAccessHasLegacyDtmfNodes(dxml p) {
        // Only slots 0..2 exist. An element with empty text still counts as legacy, so it gets
        // removed.
        for (int i = 0; i < 3; i++) {
            final String oldP = "/access/lock/dtmf_" + i;
            if (p.hasElement(oldP)) return true;
            if (!TextUtils.isEmpty(p.getText(oldP, "").trim())) return true;
        }
        return false;
    }

    /** 将 /access/lock/dtmf_* 迁移到 dtmfs_*（新字段为空时才写入），并移除 dtmf_* 节点。 */
    private static void sysAccessMigrateDtmfToDtmfs(dxml p) {
        for (int i = 0; i < 3; i++) {
            final String oldP = "/access/lock/dtmf_" + i;
            final String newP = "/access/lock/dtmfs_" + i;
            String old = p.getText(oldP, "").trim();
            if (!old.isEmpty()) {
                String cur = p.getText(newP, "").trim();
                if (cur.isEmpty()) {
                    p.setText(newP, old);
                }
            }
            // Removed even when dtmfs_ already had a value. In that case the old value is dropped
            // rather than merged.
            p.removeElement(oldP);
        }
    }

    // ===================== concierge.xml: sip_account -> sipAccount; optional sys/code + sys/enable from sys_special =====================

    private static boolean conciergeHasLegacySipAccount(dxml p, int max) {
        for (int i = 0; i < max; i++) {
            final String BASE = "/sys/d" + i;
            if (p.hasElement(BASE + "/sip_account")) return true;
            String oldS = p.getText(BASE + "/sip_account", "").trim();
            if (!TextUtils.isEmpty(oldS)) return true;
        }
        return false;
    }

    private static void conciergeRemoveLegacySipAccount(dxml p, int max) {
        for (int i = 0; i < max; i++) {
            final String BASE = "/sys/d" + i;
            p.removeElement(BASE + "/sip_account");
        }
    }

    private static void conciergeApplySipRename(dxml p, int max) {
        for (int i = 0; i < max; i++) {
            final String BASE = "/sys/d" + i;
            String oldS = p.getText(BASE + "/sip_account", "").trim();
            if (oldS.isEmpty()) continue;
            try {
                // A numeric value is stored as an int, anything else as text. An existing
                // sipAccount is overwritten, not preserved.
                p.setInt(BASE + "/sipAccount", Integer.parseInt(oldS));
            } catch (NumberFormatException e) {
                p.setText(BASE + "/sipAccount", oldS);
            }
        }
    }

    private static String patchConciergeDisk(String conciergePath, String logSource) {
        java.io.File f = new java.io.File(conciergePath);
        if (!f.isFile()) {
            logD("patchConciergeDisk: absent " + conciergePath);
            logStep(logSource, "concierge.xml", "missing", conciergePath, "absent");
            if ("OTA".equals(logSource)) putOtaSumm("concierge.xml", "missing");
            return "missing";
        }
        dxml p = new dxml();
        if (!p.load(conciergePath)) {
            logD("patchConciergeDisk: LOAD_FAIL " + conciergePath);
            logStep(logSource, "concierge.xml", "failed", conciergePath, "xml load fail");
            if ("OTA".equals(logSource)) putOtaSumm("concierge.xml", "failed");
            return "failed";
        }
        int mMax = p.getInt("/sys/max", 0);
        // A negative or missing /sys/max makes every slot loop a no-op; clampSlotCount also caps
        // it at 128.
        if (mMax < 0) {
            mMax = 0;
        }
        mMax = clampSlotCount(mMax);
        // In RESTORE, sys_special.xml is read from the restore tree rather than the live config.
        String dstSp = "RESTORE".equals(logSource)
                ? cfgPath(SysRecover.parent_url, "/ixdavo/cfg/sys_special.xml")
                : "/ixdavo/cfg/sys_special.xml";
        String desiredCode = "";
        // Integer.MIN_VALUE marks "not found in either sys_special path".
        int desiredEnable = Integer.MIN_VALUE;
        if (new java.io.File(dstSp).isFile()) {
            dxml sp = new dxml();
            if (sp.load(dstSp)) {
                desiredCode = readLegacyConciergeCallCode(sp);
                desiredEnable = sp.getInt("/sys/concierge/concierge_enable", Integer.MIN_VALUE);
                if (desiredEnable == Integer.MIN_VALUE) {
                    desiredEnable = sp.getInt("/sys/quick/concierge_enable", Integer.MIN_VALUE);
                }
                logStep(logSource, "sys_special.probe", "concierge", dstSp, snapshotSysSpecialConcierge(sp));
            } else {
                logStep(logSource, "sys_special.probe", "failed", dstSp, "load fail for concierge");
            }
        } else {
            logStep(logSource, "sys_special.probe", "missing", dstSp, "no sys_special for concierge");
        }
        // Both the relative and the absolute form of the path are checked, since either may have
        // been written.
        String curCode = p.getText("sys/code", "");
        if (TextUtils.isEmpty(curCode)) curCode = p.getText("/sys/code", "");
        // An existing code is never overwritten; only an empty one is filled.
        boolean needCode = !TextUtils.isEmpty(desiredCode) && TextUtils.isEmpty(curCode);
        // Only 0 and 1 are applied. Any other value in sys_special is ignored.
        boolean needEnable = desiredEnable == 0 || desiredEnable == 1;
        if (needEnable) {
            int cur;
            if (p.hasElement("sys/enable") || p.hasElement("/sys/enable")) {
                cur = p.getInt("sys/enable", p.getInt("/sys/enable", Integer.MIN_VALUE));
            } else {
                cur = Integer.MIN_VALUE;
            }
            needEnable = cur != desiredEnable;
        }
        boolean needSipRename = conciergeHasLegacySipAccount(p, mMax);
        logStep(logSource, "concierge.xml.probe", "check", conciergePath,
                "sp=" + dstSp + "; desired_code=" + probeNonEmpty(desiredCode) + "; cur_code=" + probeNonEmpty(curCode) +
                        "; desired_enable=" + (desiredEnable == Integer.MIN_VALUE ? "absent" : String.valueOf(desiredEnable)) +
                        "; need_code=" + needCode + "; need_enable=" + needEnable + "; need_sip_rename=" + needSipRename +
                        "; max=" + mMax);
        if (!needSipRename && !needCode && !needEnable) {
            logD("patchConciergeDisk: unchanged " + conciergePath);
            logStep(logSource, "concierge.xml", "unchanged", conciergePath, "no legacy sip_account / code / enable change");
            if ("OTA".equals(logSource)) putOtaSumm("concierge.xml", "unchanged");
            return "unchanged";
        }
        // Backup comes after all probing, so an unchanged file is never backed up.
        if (!backup(conciergePath, logSource)) {
            throw new MigrationIOException("patchConciergeDisk: backup failed " + conciergePath);
        }
        String changed = "";
        if (needSipRename) {
            // Rename must run before removal, or the value is gone before it is copied.
            conciergeApplySipRename(p, mMax);
            conciergeRemoveLegacySipAccount(p, mMax);
            // rows counts slots scanned, not slots that actually had a sip_account.
            changed = "sip_account→sipAccount rows=" + mMax;
        }
        if (needCode) {
            p.setText("sys/code", desiredCode);
            changed = TextUtils.isEmpty(changed) ? "sys/code=" + desiredCode : changed + "; sys/code=" + desiredCode;
        }
        if (needEnable) {
            p.setInt("sys/enable", desiredEnable);
            changed = TextUtils.isEmpty(changed) ? "sys/enable=" + desiredEnable : changed + "; sys/enable=" + desiredEnable;
        }
        p.save(conciergePath);
        logStep(logSource, "concierge.xml", "ok", conciergePath, TextUtils.isEmpty(changed) ? "noop" : changed);
        if ("OTA".equals(logSource)) putOtaSumm("concierge.xml", "ok");
        return "ok";
    }

    private static boolean forwardHasLegacySipAccount(dxml p, int max) {
        for (int i = 0; i < max; i++) {
            final String BASE = "/sys/d" + i;
            if (p.hasElement(BASE + "/sip_account")) return true;
            String oldS = p.getText(BASE + "/sip_account", "").trim();
            if (!TextUtils.isEmpty(oldS)) return true;
        }
        return false;
    }

    /**
     * Keeps slot loops within 0..128. For example, -5 becomes 0 and 300 becomes 128.
     */
    private static int clampSlotCount(int max) {
        if (max < 0) return 0;
        return Math.min(max, 128);
    }

    /**
     * Falls back to the highest present d index plus one when /sys/max is absent or 0. With d0 and
     * d4 present it returns 5, so gaps are still scanned.
     */
    private static int forwardScanMax(dxml p) {
        int m = clampSlotCount(p.getInt("/sys/max", 0));
        if (m > 0) return m;
        for (int i = 0; i < 128; i++) {
            if (p.hasElement("/sys/d" + i)) {
                m = i + 1;
            }
        }
        return m;
    }

    /**
     * The dash must not be the first or last character: "1-2-301" is true, while "-5" and "301-"
     * are false.
     */
    private static boolean isDashedRoomText(String room) {
        if (room == null) return false;
        String t = room.trim();
        int i = t.indexOf('-');
        return i > 0 && i < t.length() - 1;
    }

    /**
     * Takes the text after the last dash, so "1-2-301" gives 301. Returns -1 for a non-integer
     * tail such as "1-2-A".
     */
    private static int parseDashedRoomLastSegment(String roomText) {
        String t = roomText.trim();
        int idx = t.lastIndexOf('-');
        String tail = idx >= 0 ? t.substring(idx + 1).trim() : t;
        try {
            int v = Integer.parseInt(tail);
            return v >= 0 ? v : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static boolean forwardNeedsDashedRoomParse(dxml p, int max) {
        for (int i = 0; i < max; i++) {
            String BASE = "/sys/d" + i;
            if (isDashedRoomText(p.getText(BASE + "/room", ""))) return true;
        }
        return false;
    }

    private static int forwardParseDashedRooms(dxml p, int max, String logSource, StringBuilder changedSumm) {
        int n = 0;
        for (int i = 0; i < max; i++) {
            String BASE = "/sys/d" + i;
            String rawRoom = p.getText(BASE + "/room", "");
            if (!isDashedRoomText(rawRoom)) continue;
            rawRoom = rawRoom.trim();
            int room = parseDashedRoomLastSegment(rawRoom);
            // A failed row keeps its dashed room and its bur, and is not counted in the return
            // value.
            if (room < 0) {
                appendMap(changedSumm, "d" + i + ".room", "parse_fail raw=" + rawRoom);
                logStep(logSource, "forward.xml.room", "failed", BASE, "raw=" + rawRoom + " last-segment not int");
                continue;
            }
            // Read before room is rewritten. An existing bur wins; otherwise the original dashed
            // text becomes bur, e.g. room "1-2-301" gives room 301 and bur "1-2-301".
            String bur = p.getText(BASE + "/bur", "");
            p.setInt(BASE + "/room", room);
            if (TextUtils.isEmpty(bur)) {
                bur = rawRoom;
                p.setText(BASE + "/bur", bur);
            }
            appendMap(changedSumm, "d" + i + ".room", rawRoom + "→" + room + " bur=" + bur);
            logStep(logSource, "forward.xml.room", "ok", BASE, "src=" + rawRoom + " dst.room=" + room + " dst.bur=" + bur);
            n++;
        }
        return n;
    }

    private static boolean forwardNeedsBurFill(dxml p, int max) {
        for (int i = 0; i < max; i++) {
            String BASE = "/sys/d" + i;
            // The dashed check comes first, so such rows count regardless of how getInt treats the
            // text.
            if (isDashedRoomText(p.getText(BASE + "/room", ""))) return true;
            int r = p.getInt(BASE + "/room", -1);
            if (r < 0) continue;
            if (TextUtils.isEmpty(p.getText(BASE + "/bur", ""))) return true;
        }
        return false;
    }

    /**
     * Panel mode 1 with one unit gives "1-301". Mode 1 with more units gives "1-2-301". Any other
     * mode gives "301".
     */
    private static String buildForwardBur(int room, int panelMode, int nUnit, int buildDef, int unitDef) {
        if (panelMode == 1) {
            if (nUnit == 1) {
                return buildDef + "-" + room;
            }
            return buildDef + "-" + unitDef + "-" + room;
        }
        return String.valueOf(room);
    }

    private static int forwardFillBur(dxml p, int max, String logSource) {
        // Uses the live sys.xml when not restoring or when no restore root is set.
        String sysPath = "RESTORE".equals(logSource) && SysRecover.parent_url != null
                ? cfgPath(SysRecover.parent_url, "/ixdavo/cfg/sys.xml")
                : "/ixdavo/cfg/sys.xml";
        // If sys.xml is absent or unreadable, panelMode 0 makes bur just the room number.
        int panelMode = 0, nUnit = 0, buildDef = 1, unitDef = 1;
        if (new java.io.File(sysPath).isFile()) {
            dxml sp = new dxml();
            if (sp.load(sysPath)) {
                panelMode = sp.getInt("/sys/panel/mode", 0);
                nUnit = sp.getInt("/sys/panel/nUnit", 0);
                buildDef = sp.getInt("/sys/talk/building", 1);
                unitDef = sp.getInt("/sys/talk/unit", 1);
            }
        }
        int filled = 0;
        for (int i = 0; i < max; i++) {
            String BASE = "/sys/d" + i;
            int room = p.getInt(BASE + "/room", -1);
            if (room < 0) continue;
            if (!TextUtils.isEmpty(p.getText(BASE + "/bur", ""))) continue;
            String want = buildForwardBur(room, panelMode, nUnit, buildDef, unitDef);
            p.setText(BASE + "/bur", want);
            filled++;
        }
        return filled;
    }

    private static void forwardRemoveLegacySipAccount(dxml p, int max) {
        for (int i = 0; i < max; i++) {
            String BASE = "/sys/d" + i;
            p.removeElement(BASE + "/sip_account");
        }
    }

    private static void forwardApplySipRename(dxml p, int max) {
        for (int i = 0; i < max; i++) {
            final String BASE = "/sys/d" + i;
            String oldS = p.getText(BASE + "/sip_account", "").trim();
            if (oldS.isEmpty()) continue;
            try {
                p.setInt(BASE + "/sipAccount", Integer.parseInt(oldS));
            } catch (NumberFormatException e) {
                p.setText(BASE + "/sipAccount", oldS);
            }
        }
    }

    private static String patchForwardDisk(String forwardPath, String logSource) {
        if (!new java.io.File(forwardPath).isFile()) {
            logD("patchForwardDisk: absent " + forwardPath);
            logStep(logSource, "forward.xml", "missing", forwardPath, "absent");
            if ("OTA".equals(logSource)) putOtaSumm("forward.xml", "missing");
            return "missing";
        }
        dxml p = new dxml();
        if (!p.load(forwardPath)) {
            logD("patchForwardDisk: LOAD_FAIL " + forwardPath);
            logStep(logSource, "forward.xml", "failed", forwardPath, "xml load fail");
            if ("OTA".equals(logSource)) putOtaSumm("forward.xml", "failed");
            return "failed";
        }
        int mMax = forwardScanMax(p);
        boolean needSipRename = forwardHasLegacySipAccount(p, mMax);
        boolean needDashedRoom = forwardNeedsDashedRoomParse(p, mMax);
        boolean needBurFill = forwardNeedsBurFill(p, mMax);
        String rawRoom0 = p.getText("/sys/d0/room", "");
        logStep(logSource, "forward.xml.probe", "check", forwardPath,
                "max=" + mMax + "; need_sip_rename=" + needSipRename + "; need_dashed_room=" + needDashedRoom
                        + "; need_bur=" + needBurFill + "; d0.room=" + (TextUtils.isEmpty(rawRoom0) ? "-" : rawRoom0)
                        + "; d0.bur=" + p.getText("/sys/d0/bur", "-"));
        if (!needSipRename && !needDashedRoom && !needBurFill) {
            logD("patchForwardDisk: unchanged " + forwardPath);
            logStep(logSource, "forward.xml", "unchanged", forwardPath, "no sip_account/dashed-room/bur fill in " + mMax + " slots");
            if ("OTA".equals(logSource)) putOtaSumm("forward.xml", "unchanged");
            return "unchanged";
        }
        if (!backup(forwardPath, logSource)) {
            throw new MigrationIOException("patchForwardDisk: backup failed " + forwardPath);
        }
        StringBuilder changed = new StringBuilder();
        StringBuilder roomMaps = new StringBuilder();
        // Dashed rooms are parsed before the bur fill. Converted rows then keep the raw dashed
        // text as bur instead of a value computed from sys.xml defaults.
        if (needDashedRoom) {
            int parsed = forwardParseDashedRooms(p, mMax, logSource, roomMaps);
            changed.append("dashed_room parsed=").append(parsed);
            if (roomMaps.length() > 0) {
                changed.append(" [").append(roomMaps).append("]");
            }
        }
        if (needSipRename) {
            forwardApplySipRename(p, mMax);
            forwardRemoveLegacySipAccount(p, mMax);
            if (changed.length() > 0) changed.append("; ");
            changed.append("sip_account→sipAccount slots=").append(mMax);
        }
        // Also runs after the dashed parse, to fill bur on numeric rows that were already empty.
        if (needBurFill || needDashedRoom) {
            int bf = forwardFillBur(p, mMax, logSource);
            if (changed.length() > 0) changed.append("; ");
            changed.append("bur filled=").append(bf);
        }
        p.save(forwardPath);
        logStep(logSource, "forward.xml", "ok", forwardPath, changed.toString());
        if ("OTA".equals(logSource)) putOtaSumm("forward.xml", "ok");
        return "ok";
    }

}
