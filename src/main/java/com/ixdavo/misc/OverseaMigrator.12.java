package com.ixdavo.misc;
import android.text.TextUtils;
import android.util.Pair;
import com.ixdavo.v700.dxml;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class OverseaMigrator {
    private static final AccPipe sAcc = new AccPipe();

    private static final class AccPipe {
        /**
         * -1 means no group CSV has been written since the last reset.
         */
        int groupCount = -1;
        String groupCsv; // cloud_access_group.csv path
        boolean xmlGroupStripped;
        String cfgPath;
        String dtmf;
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
         * Clears only the group CSV state; cfgPath, dtmf and logDone are kept.
         */
        void resetCsv() {
            groupCount = -1;
            groupCsv = null;
            xmlGroupStripped = false;
        }
    }

    /**
     * Unchecked, so a failed backup or XML edit leaves the export methods without going through
     * each boolean return.
     */
    private static final class MigrationIOException extends RuntimeException {
        MigrationIOException(String message) {
            super(message);
        }

        MigrationIOException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    private static Pair<Boolean, String> exportCsv(String logSource, String stagingRoot) {
        resetSysAccessCsvSide();
        String pre = stagingRoot == null ? "" : stagingRoot;
        List<String> wrote = new ArrayList<>();
        // Order matters: the group CSV and cloud_person.csv are written first, so the relay sync
        // reads both fresh files and overwrites relays that exportUsersTxt just copied from
        // users.txt.
        if (exportAccessGroupsToCsv(cfgPath(pre, "/ixdavo/cfg/sys_access.xml"),
                cfgPath(pre, "/ixdavo/data/cloud/cloud_access_group.csv"), logSource, pre)) {
            wrote.add("cloud_access_group.csv");
        }
        if (exportLocalUsersTxt(cfgPath(pre, "/ixdavo/cfg/local_users.txt"),
                cfgPath(pre, "/ixdavo/data/local/local_person.csv"), logSource, pre)) {
            wrote.add("local_person.csv");
        }
        if (exportUsersTxt(cfgPath(pre, "/ixdavo/cfg/users.txt"), cfgPath(pre, "/ixdavo/data/cloud/cloud_person.csv"),
                logSource, pre)) {
            wrote.add("cloud_person.csv");
        }
        // The sync can rewrite a cloud_person.csv already in staging even when users.txt was not
        // exported, so it adds the name only if it is not already listed.
        if (syncCloudPersonRelaysFromAccessGroups(cfgPath(pre, "/ixdavo/data/cloud/cloud_person.csv"),
                cfgPath(pre, "/ixdavo/data/cloud/cloud_access_group.csv"), logSource, pre)) {
            if (!wrote.contains("cloud_person.csv")) {
                wrote.add("cloud_person.csv");
            }
        }
        logAccessMerged(logSource, pre);
        boolean any = !wrote.isEmpty();
        // With no staging root, paths are reported against "/ixdavo".
        String base = (pre == null || pre.isEmpty()) ? "/ixdavo" : pre;
        if (!any) {
            logStep(logSource, "cloud_access_group.csv", "unchanged", "",
                    "staging=" + base + " | " + whyNoAccessCsv(pre));
            logStep(logSource, "cloud_person.csv", "unchanged", "",
                    "staging=" + base + " | " + whyNoCloudPerson(pre));
            logStep(logSource, "local_person.csv", "unchanged", "",
                    "staging=" + base + " | " + whyNoLocalPerson(pre));
        }
        // For example, after writing the group and person files the text is "wrote
        // cloud_access_group.csv,cloud_person.csv"; it is empty when nothing was written.
        return Pair.create(any, any ? ("wrote " + TextUtils.join(",", wrote)) : "");
    }

    /**
     * Export sys_access.xml &lt;group&gt; to cloud_access_group.csv。
     * 不写 cloud_person.csv（由 {@link #exportUsersTxt} 统一写入）。
     * 写入成功后若 XML 仍含 &lt;group&gt;，则备份并删除。
     */
    private static boolean exportAccessGroupsToCsv(String accessXml, String csvPath, String logSource,
                                                   String stagingPre) {
        dxml p = new dxml();
        if (!p.load(accessXml)) {
            logStep(logSource, "cloud_access_group.csv", "unchanged", "",
                    "sys_access load fail " + relPath(stagingPre, accessXml));
            return false;
        }

        int max = p.getInt("/access/group/max", 0);
        if (max <= 0) return false;

        File out = new File(csvPath);
        File par = out.getParentFile();
        if (par != null) par.mkdirs();

        StringBuilder sb = new StringBuilder(256);
        sb.append("id,repeat,weekDetail,beginTime,endTime,userIdList,relaySetting,ruleType\n");

        for (int i = 0; i < max; i++) {
            String id = p.getText("/access/group/id_" + i, "");
            int repeat = p.getInt("/access/group/repeat_" + i, 0);
            int weekMax = p.getInt("/access/group/weekmax_" + i, 0);
            StringBuilder weekSb = new StringBuilder();
            for (int w = 0; w < weekMax; w++) {
                // Sub-lists join with ';' so each stays one column under the plain comma split
                // used by syncCloudPersonRelaysFromAccessGroups.
                if (w > 0) weekSb.append(';');
                weekSb.append(p.getInt("/access/group/week_" + i + "_" + w, 0));
            }
            String beginTime = p.getText("/access/group/beginTime_" + i, "");
            String endTime = p.getText("/access/group/endTime_" + i, "");
            int uMax = p.getInt("/access/group/useridmax_" + i, 0);
            StringBuilder userSb = new StringBuilder();
            for (int u = 0; u < uMax; u++) {
                if (u > 0) userSb.append(';');
                userSb.append(p.getText("/access/group/userId_" + i + "_" + u, ""));
            }
            int rMax = p.getInt("/access/group/relaymax_" + i, 0);
            StringBuilder relaySb = new StringBuilder();
            for (int r = 0; r < rMax; r++) {
                if (r > 0) relaySb.append(';');
                relaySb.append(p.getInt("/access/group/relay_" + i + "_" + r, 0));
            }
            int ruleType = p.getInt("/access/group/ruletype_" + i, 0);
            // Any value other than 1 becomes 0, so the column holds only 0 or 1.
            if (ruleType != 1) ruleType = 0;

            sb.append(id).append(',')
                    .append(repeat).append(',')
                    .append(weekSb.toString()).append(',')
                    .append(beginTime).append(',')
                    .append(endTime).append(',')
                    .append(userSb.toString()).append(',')
                    .append(relaySb.toString()).append(',')
                    .append(ruleType)
                    .append('\n');
        }

        // An existing CSV is overwritten only after a successful backup. The unchecked exception
        // leaves exportCsv, so later files in this run are not exported.
        if (out.isFile() && !backup(csvPath, logSource)) {
            throw new MigrationIOException("exportAccessGroupsToCsv: backup failed " + csvPath);
        }
        writeUtf8(csvPath, sb.toString());
        logD("exportAccessGroupsToCsv " + csvPath + " groups=" + max);
        // groupCount stays -1 until a group CSV has been written.
        sAcc.groupCount = max;
        sAcc.groupCsv = csvPath;
        // Groups leave the XML only after the CSV has been written, so they are never in neither
        // place.
        stripAccessGroupXml(p, accessXml, logSource, stagingPre);
        return true;
    }

    /** 备份并删除 sys_access.xml 内全部 &lt;group&gt;。 */
    private static void stripAccessGroups(String accessXmlPath, String stagingPre) {
        if (!new File(accessXmlPath).isFile()) return;
        dxml p = new dxml();
        if (!p.load(accessXmlPath)) {
            logStep("RESTORE", "sys_access.xml", "failed", accessXmlPath, "strip group: load fail");
            return;
        }
        if (!p.hasElement("/access/group")) return;
        stripAccessGroupXml(p, accessXmlPath, "RESTORE", stagingPre);
        logStep("RESTORE", "strip_groups", "ok", accessXmlPath, null);
    }

    private static void stripAccessGroupXml(dxml p, String accessXmlPath, String logSource, String stagingPre) {
        if (!p.hasElement("/access/group")) return;
        // The XML is backed up before the group element is removed; a failed backup or removal
        // throws before anything is saved.
        if (!backup(accessXmlPath, logSource)) {
            throw new MigrationIOException("stripAccessGroupXml: backup failed " + accessXmlPath);
        }
        if (!p.removeElement("/access/group")) {
            throw new MigrationIOException("stripAccessGroupXml: removeElement failed " + accessXmlPath);
        }
        p.save(accessXmlPath);
        // Read by finishAccessSumm to report a change even when the patch step saw none.
        sAcc.xmlGroupStripped = true;
    }

    private static String finishAccessSumm(String patchSumm) {
        // Stripping groups changed sys_access.xml, so "unchanged" becomes "ok"; "missing" and
        // "failed" are kept as they are.
        if (!sAcc.xmlGroupStripped) return patchSumm;
        if ("missing".equals(patchSumm) || "failed".equals(patchSumm)) return patchSumm;
        if ("unchanged".equals(patchSumm)) return "ok";
        return patchSumm;
    }

    /**
     * 按 cloud_access_group.csv 的分组同步 cloud_person.csv 的 relays（第 9 列）。
     * 仅当人员属于某分组时覆盖；未出现在分组关系中的人员保留原 relays。
     */
    private static boolean syncCloudPersonRelaysFromAccessGroups(String personCsv, String accessCsv, String logSource, String stagingPre) {
        if (!new File(personCsv).isFile() || !new File(accessCsv).isFile()) return false;

        java.util.Map<String, java.util.Set<Integer>> relaysByUser = new java.util.LinkedHashMap<>();
        for (String ln : readAllLinesUtf8(accessCsv)) {
            // Lines from exportAccessGroupsToCsv start with this header; any line starting with it
            // is skipped. Rows with fewer than 7 fields cannot hold both users (column 5) and
            // relays (column 6).
            if (ln.trim().isEmpty() || ln.startsWith("id,repeat,")) continue;
            String[] r = ln.split(",", -1);
            if (r.length < 7) continue;
            String users = r[5].trim();
            String relays = r[6].trim();
            if (users.isEmpty() || relays.isEmpty()) continue;

            java.util.Set<Integer> relaySet = new java.util.HashSet<>();
            for (String one : relays.split(";")) {
                if (one.isEmpty()) continue;
                try {
                    // Relay tokens that are not numbers are dropped; if a group has none left, it
                    // adds nothing.
                    relaySet.add(Integer.parseInt(one.trim()));
                } catch (NumberFormatException ignored) {
                }
            }
            if (relaySet.isEmpty()) continue;

            for (String uid : users.split(";")) {
                String id = uid.trim();
                if (id.isEmpty()) continue;
                java.util.Set<Integer> acc = relaysByUser.get(id);
                if (acc == null) {
                    acc = new java.util.HashSet<>();
                    relaysByUser.put(id, acc);
                }
                // A user in several groups gets the union of their relays. For example, groups
                // with relays "2;1" and "3" give {1,2,3}.
                acc.addAll(relaySet);
            }
        }
        if (relaysByUser.isEmpty()) return false;

        List<String> lines = readAllLinesUtf8(personCsv);
        if (lines.isEmpty()) return false;
        StringBuilder out = new StringBuilder();
        int updated = 0;
        for (String ln : lines) {
            if (ln.trim().isEmpty() || ln.startsWith("userId,building,")) {
                out.append(ln).append('\n');
                continue;
            }
            String[] r = ln.split(",", -1);
            if (r.length < 9) {
                out.append(ln).append('\n');
                continue;
            }
            String userId = r[0].trim();
            java.util.Set<Integer> fromGroup = relaysByUser.get(userId);
            // Users in no group keep their relays unchanged.
            if (fromGroup == null || fromGroup.isEmpty()) {
                out.append(ln).append('\n');
                continue;
            }
            // Sorted so the text comparison is stable: {3,1,2} becomes "1;2;3" and matches an old
            // value "1;2;3".
            java.util.List<Integer> sorted = new java.util.ArrayList<>(fromGroup);
            java.util.Collections.sort(sorted);
            StringBuilder rb = new StringBuilder();
            for (int i = 0; i < sorted.size(); i++) {
                if (i > 0) rb.append(';');
                rb.append(sorted.get(i));
            }
            String newRelays = rb.toString();
            String oldRelays = r[8].trim();
            if (newRelays.equals(oldRelays)) {
                out.append(ln).append('\n');
                continue;
            }
            r[8] = newRelays;
            // Only column 8 changes; other fields are rejoined as split, untrimmed, and trailing
            // empty fields are kept.
            StringBuilder row = new StringBuilder(r[0]);
            for (int i = 1; i < r.length; i++) row.append(',').append(r[i]);
            out.append(row).append('\n');
            updated++;
        }
        // The file is backed up and written only if at least one row changed.
        if (updated <= 0) return false;
        if (!backup(personCsv, logSource)) {
            throw new MigrationIOException("syncCloudPersonRelaysFromAccessGroups: backup failed " + personCsv);
        }
        writeUtf8(personCsv, out.toString());
        logStep(logSource, "cloud_person.csv", "ok", relPath(stagingPre, personCsv), "relays from access_group users=" + updated);
        return true;
    }

    /**
     * users.txt 解析后输出 cloud_person.csv。
     * CSV header: userId,building,unit,room,name,type,status,group,relays,cards,faceId,face,faceMd5,id,uid,
     * pinMode,pinCode,passEnable,passNum,activeEnable,activeDayStart,activeDayEnd,activeTimeStart,activeTimeEnd,activeWeek,download,nfcCardNum,nfcEncryptionKey
     */
    private static boolean exportUsersTxt(String usersTxt, String cloudCsv, String logSource, String stagingPre) {
        final String usersShow = relPath(stagingPre, usersTxt);
        final String csvShow = relPath(stagingPre, cloudCsv);
        File f = new File(usersTxt);
        File csvFile = new File(cloudCsv);
        if (!f.isFile()) {
            // With no users.txt, a cloud_person.csv that already has data rows counts as migrated
            // and reports success.
            if (csvHasDataRows(cloudCsv)) {
                if ("OTA".equals(logSource)) markCloudPersonMigrated(logSource);
                trackUsersSumm("ok existing csv", logSource);
                logStep(logSource, "cloud_person.csv", "ok", csvShow, "existing csv, no " + usersShow);
                return true;
            }
            trackUsersSumm("missing", logSource);
            logStep(logSource, "cloud_person.csv", "missing", csvShow, "no " + usersShow);
            return false;
        }

        List<String> lines = readAllLinesUtf8(usersTxt);
        if (lines.isEmpty()) {
            trackUsersSumm("unchanged, users.txt empty", logSource);
            logStep(logSource, "cloud_person.csv", "unchanged", csvShow, "users.txt empty");
            return false;
        }
        // A 19-field row is the shortest that buildCloudPersonLine accepts after padding; rows
        // with fewer fields are skipped silently below.
        if (!hasLineWithMinCommaCount(lines, 19)) {
            trackUsersSumm("unchanged, users.txt has no 19+-field rows", logSource);
            logStep(logSource, "cloud_person.csv", "unchanged", csvShow, "users.txt no 19+-col rows");
            return false;
        }

        StringBuilder sb = new StringBuilder();
        sb.append("userId,building,unit,room,name,type,status,group,relays,cards,faceId,face,faceMd5,id,uid,pinMode,pinCode,passEnable,passNum,activeEnable,activeDayStart,activeDayEnd,activeTimeStart,activeTimeEnd,activeWeek,download,nfcCardNum,nfcEncryptionKey\n");
        int rows = 0;
        for (String ln : lines) {
            if (ln.trim().isEmpty()) continue;
            String[] r = ln.split(",", -1);
            if (r.length >= 19) {
                // Padding to 23 makes indices 19 to 22 safe to read; a 19-field row exports with
                // empty userId, faceMd5, building and unit, so its faceId is -1.
                r = padUserRecord(r, 23);
                sb.append(buildCloudPersonLine(r));
                rows++;
            }
        }
        // Equal to the header length means no row was appended, the same as rows == 0.
        if (sb.length() <= "userId,building,unit,room,name,type,status,group,relays,cards,faceId,face,faceMd5,id,uid,pinMode,pinCode,passEnable,passNum,activeEnable,activeDayStart,activeDayEnd,activeTimeStart,activeTimeEnd,activeWeek,download,nfcCardNum,nfcEncryptionKey\n".length()) {
            trackUsersSumm("unchanged, users.txt has no exportable rows", logSource);
            logStep(logSource, "cloud_person.csv", "unchanged", csvShow, "users.txt no exportable rows");
            return false;
        }
        mkdirsForFile(cloudCsv);
        // The source users.txt must be backed up even if it is not changed; failure throws before
        // the CSV is touched.
        if (!backup(usersTxt, logSource)) {
            throw new MigrationIOException("exportUsersTxt: backup cfg users.txt failed " + usersTxt);
        }
        // An existing CSV is backed up only if it is present; a first write needs no backup.
        if (csvFile.isFile() && !backup(cloudCsv, logSource)) {
            throw new MigrationIOException("exportUsersTxt: backup cloud_person.csv failed " + cloudCsv);
        }
        writeUtf8(cloudCsv, sb.toString());
        logD("exportUsersTxt " + cloudCsv);
        trackUsersSumm("ok rows_exported=" + rows, logSource);
        logStep(logSource, "cloud_person.csv", "ok", csvShow, "rows=" + rows);
        // The migration mark is set only for the OTA source, after the CSV write.
        if ("OTA".equals(logSource)) markCloudPersonMigrated(logSource);
        return true;
    }

    /**
     * local_users.txt → local_person.csv
     */
    private static boolean exportLocalUsersTxt(String localUsersTxt, String localCsv, String logSource, String stagingPre) {
        final String srcShow = relPath(stagingPre, localUsersTxt);
        final String csvShow = relPath(stagingPre, localCsv);
        File f = new File(localUsersTxt);
        File csvFile = new File(localCsv);
        if (!f.isFile()) {
            if (csvHasDataRows(localCsv)) {
                if ("OTA".equals(logSource)) markLocalPersonMigrated(logSource);
                trackLocalUsersSumm("ok existing csv in staging", logSource);
                logStep(logSource, "local_person.csv", "ok", csvShow, "existing in staging");
                return true;
            }
            trackLocalUsersSumm("missing", logSource);
            logStep(logSource, "local_person.csv", "missing", csvShow, "no " + srcShow);
            return false;
        }

        List<String> lines = readAllLinesUtf8(localUsersTxt);
        if (lines.isEmpty()) {
            trackLocalUsersSumm("unchanged, local_users.txt empty", logSource);
            logStep(logSource, "local_person.csv", "unchanged", csvShow, "local_users.txt empty");
            return false;
        }

        StringBuilder sb = new StringBuilder();
        sb.append("userId,building,unit,room,name,type,status,group,relays,cards,faceId,face,faceMd5,id,uid,pinMode,pinCode,passEnable,passNum,activeEnable,activeDayStart,activeDayEnd,activeTimeStart,activeTimeEnd,activeWeek,download,nfcCardNum,nfcEncryptionKey\n");
        int rows = 0;
        for (String ln : lines) {
            if (ln.trim().isEmpty()) continue;
            String[] r = ln.split(",", -1);
            if (r.length >= 19) {
                r = padUserRecord(r, 23);
                // Local users use the same 28-column layout and row builder as cloud users.
                sb.append(buildCloudPersonLine(r));
                rows++;
            }
        }
        if (sb.length() <= "userId,building,unit,room,name,type,status,group,relays,cards,faceId,face,faceMd5,id,uid,pinMode,pinCode,passEnable,passNum,activeEnable,activeDayStart,activeDayEnd,activeTimeStart,activeTimeEnd,activeWeek,download,nfcCardNum,nfcEncryptionKey\n".length()) {
            // Reached only when no line has 19 or more fields, so the first reason is the one
            // returned here.
            String rsn = skipReasonLocalUsers(lines);
            trackLocalUsersSumm(rsn, logSource);
            logStep(logSource, "local_person.csv", "unchanged", csvShow, "reason: " + rsn);
            return false;
        }
        mkdirsForFile(localCsv);
        if (!backup(localUsersTxt, logSource)) {
            throw new MigrationIOException("exportLocalUsersTxt: backup cfg local_users.txt failed " + localUsersTxt);
        }
        if (csvFile.isFile() && !backup(localCsv, logSource)) {
            throw new MigrationIOException("exportLocalUsersTxt: backup local_person.csv failed " + localCsv);
        }
        writeUtf8(localCsv, sb.toString());
        logD("exportLocalUsersTxt " + localCsv);
        trackLocalUsersSumm("ok rows_exported=" + rows, logSource);
        logStep(logSource, "local_person.csv", "ok", csvShow, "rows=" + rows);
        if ("OTA".equals(logSource)) markLocalPersonMigrated(logSource);
        return true;
    }

    private static String skipReasonLocalUsers(List<String> lines) {
        if (!hasLineWithMinCommaCount(lines, 19)) return "unchanged, local_users.txt has no 19+-field rows";
        return "unchanged, local_users.txt has no exportable rows";
    }

    private static String[] padUserRecord(String[] r, int minLength) {
        // Returns the same array when it is long enough; fields past index 22 are ignored by
        // buildCloudPersonLine.
        if (r.length >= minLength) return r;
        String[] ret = new String[minLength];
        System.arraycopy(r, 0, ret, 0, r.length);
        for (int i = r.length; i < minLength; i++) ret[i] = "";
        return ret;
    }

    /**
     * r[0]=name, [1]=group, [2]=roomNo, [3]=uid, [4]=type,
     * [5]=status, [6]=relays, [7]=cards, [8]=pic,
     * [9]=pinMode, [10]=pinCode, [11]=passEnable, [12]=passNum,
     * [13]=activeEnable, [14]=activeDayStart, [15]=activeDayEnd,
     * [16]=activeTimeStart, [17]=activeTimeEnd, [18]=activeWeek,
     * [19]=userId, [20]=faceMd5, [21]=building, [22]=unit
     * → CSV: userId,building,unit,room,name,type,status,group,relays,cards,faceId,face,faceMd5,id,uid,pinMode,pinCode,passEnable,passNum,activeEnable,activeDayStart,activeDayEnd,activeTimeStart,activeTimeEnd,activeWeek,download,nfcCardNum,nfcEncryptionKey
     */
    private static String buildCloudPersonLine(String[] r) {
        String name = r[0].trim();
        String group = r[1].trim();
        String roomNo = r[2].trim();
        String uid = r[3].trim();
        String type = r[4].trim();
        String status = r[5].trim();
        String relays = r[6].trim();
        String cards = r[7].trim();
        String pic = r[8].trim();
        String pinMode = r[9].trim();
        String pinCode = r[10].trim();
        String passEnable = r[11].trim();
        String passNum = r[12].trim();
        String activeEnable = r[13].trim();
        String activeDayStart = r[14].trim();
        String activeDayEnd = r[15].trim();
        String activeTimeStart = r[16].trim();
        String activeTimeEnd = r[17].trim();
        String activeWeek = r[18].trim();
        String userId = r[19].trim();
        String faceMd5 = r[20].trim();
        String building = r[21].trim();
        String unit = r[22].trim();

        // faceId: the part of userId from index 10 on, as int
        int faceId = -1;
        // A userId of 10 characters or fewer, or one with a non-numeric tail, leaves faceId at -1.
        // For example, a 12-character userId ending in "42" gives 42.
        try {
            if (userId.length() > 10) {
                faceId = Integer.parseInt(userId.substring(10));
            }
        } catch (NumberFormatException ignored) {
        }

        // id is written as -1; download, nfcCardNum, nfcEncryptionKey are left empty
        return buildPersonRow(userId, building, unit, roomNo, name,
                type, status, group, relays, cards,
                String.valueOf(faceId), pic, faceMd5,
                "-1", uid,
                pinMode, pinCode, passEnable, passNum,
                activeEnable, activeDayStart, activeDayEnd,
                activeTimeStart, activeTimeEnd, activeWeek,
                "", "", "");
    }

    private static String buildPersonRow(String userId, String building, String unit, String room,
                                         String name, String type, String status, String group,
                                         String relays, String cards, String faceId, String face,
                                         String faceMd5, String id, String uid, String pinMode,
                                         String pinCode, String passEnable, String passNum,
                                         String activeEnable, String activeDayStart,
                                         String activeDayEnd, String activeTimeStart,
                                         String activeTimeEnd, String activeWeek,
                                         String download, String nfcCardNum, String nfcEncryptionKey) {
        // Writes 28 columns in header order. Fields are joined without quoting, so each value must
        // itself be free of commas to keep the column count. Only the last field goes through
        // csvTailKeep.
        return userId + "," + building + "," + unit + "," + room + "," + name + ","
                + type + "," + status + "," + group + "," + relays + "," + cards + ","
                + faceId + "," + face + "," + faceMd5 + ","
                + id + "," + uid + ","
                + pinMode + "," + pinCode + "," + passEnable + "," + passNum + ","
                + activeEnable + "," + activeDayStart + "," + activeDayEnd + ","
                + activeTimeStart + "," + activeTimeEnd + "," + activeWeek + ","
                + download + "," + nfcCardNum + "," + csvTailKeep(nfcEncryptionKey) + "\n";
    }

    private static List<String> readAllLinesUtf8(String path) {
        List<String> out = new ArrayList<>();
        try (BufferedReader br = new BufferedReader(
                new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8))) {
            String ln;
            while ((ln = br.readLine()) != null) {
                out.add(ln);
            }
        } catch (IOException e) {
            logE("readAllLinesUtf8 " + path, e);
            appendFileLog("[E] [OverseaMigrator] readAllLinesUtf8 IOException path=" + path + " message=" + e.getMessage());
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            String[] stack = sw.toString().split("\n");
            // The logged trace is capped at 12 lines; a 30-line trace logs 12 lines plus
            // "truncated 18".
            int n = Math.min(stack.length, 12);
            for (int i = 0; i < n; i++) {
                if (!stack[i].isEmpty()) appendFileLog("[E] [OverseaMigrator]   " + stack[i]);
            }
            if (stack.length > n) {
                appendFileLog("[E] [OverseaMigrator]   ... [truncated " + (stack.length - n) + " stack lines]");
            }
        }
        return out;
    }

    private static boolean hasLineWithMinCommaCount(List<String> lines, int minComma) {
        for (String ln : lines) {
            if (ln.trim().isEmpty()) continue;
            // Counts fields, not commas: split with -1 keeps trailing empty fields, so a line with
            // 18 commas gives 19 fields and passes a minComma of 19.
            if (ln.split(",", -1).length >= minComma) return true;
        }
        return false;
    }


}
