package com.ixdavo.misc;
import android.text.TextUtils;

import com.ixdavo.cloud.entity.MqttConf;
import com.ixdavo.v700.ExeCommand;
import com.ixdavo.v700.dxml;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

public final class OverseaMigrator {

    /**
     * homepage.xml is deleted when it fails to load or when /params/length is missing or not
     * positive.
     */
    private static void purgeInvalidHomepage(String log, String cfg) {
        String p = cfgPath(cfg, "/ixdavo/cfg/homepage.xml");
        File f = new File(p);
        if (!f.isFile()) return;
        dxml hp = new dxml();
        if (!hp.load(p)) {
            if (deleteOptionalFile(p)) logStep(log, "homepage.xml", "ok", p, "deleted (load fail)");
            return;
        }
        if (hp.getInt("/params/length", 0) > 0) return;
        if (deleteOptionalFile(p)) logStep(log, "homepage.xml", "ok", p, "deleted (length=0)");
    }

    /**
     * Types 1..numHomePage go through that page's icon type. For type 2 with homeIconType1 = 4,
     * icon type 4 maps to 2, which maps to layout 3. Other types use the fixed table.
     */
    private static int resolveHomePageLayout(int type, int numHomePage, dxml ds) {
        if (type >= 1 && type <= numHomePage) {
            int iconType = ds.getInt("/sys/other/homeIconType" + (type - 1), 0);
            return mapHomeIconTypeToLayout(mapHomeIconType(iconType));
        }
        return mapHomePageLayout(type);
    }
    private static int mapHomePageLayout(int type) {
        switch (type) {
            case 5: return 6;
            case 6: return 1;
            case 7: return 2;
            case 8: return 4;
            case 9: return 3;
            case 10: return 5;
            default: return 0;
        }
    }

    /**
     * Unknown values give -1, which mapHomeIconTypeToLayout turns into 0.
     */
    private static int mapHomeIconType(int oversea) {
        switch (oversea) {
            case 1: return 0; case 2: return 1; case 3: return 3; case 4: return 2; case 5: return 4;
            default: return -1;
        }
    }

    private static int mapHomeIconTypeToLayout(int hit) {
        switch (hit) {
            case 0: return 1; case 1: return 2; case 2: return 3; case 3: return 4; case 4: return 5;
            default: return 0;
        }
    }

    /**
     * Does nothing unless the log tag is "OTA". The in-memory flag is set first, so it stays 1
     * even when the XML is missing or unreadable. The file is backed up before its first rewrite
     * and left alone once it already holds 1.
     */
    private static void markRoomSipMigrated(String log) {
        if (!"OTA".equals(log)) {
            return;
        }
        MqttConf.migrate_room_sip = 1;
        final String xf = "/ixdavo/data/mqtt_region_conf.xml";
        if (!new File(xf).isFile()) {
            logStep(log, "mqtt_region_conf.xml", "missing", xf, "migrate_room_sip=1 JVM only");
            return;
        }
        dxml p = new dxml();
        if (!p.load(xf)) {
            logStep(log, "mqtt_region_conf.xml", "failed", xf, "load fail");
            return;
        }
        int old = p.getInt("/conf/migrate_room_sip", 0);
        if (old == 1) return;
        if (!backup(xf, log)) {
            throw new MigrationIOException("markRoomSipMigrated: backup failed for " + xf);
        }
        p.setInt("/conf/migrate_room_sip", 1);
        p.save(xf);
        logStep(log, "mqtt_region_conf.xml", "ok", xf, "migrate_room_sip " + old + "->1");
    }

    private static String sipJsonToCsv(String jsonPath, String csvPath, String log, String cfg) {
        // An existing room_sip.csv with data rows always wins, and the JSON is never converted
        // over it. A result of -1 (unreadable CSV) aborts before the JSON is backed up or touched.
        final int csvData = countRoomSipCsvDataRows(csvPath);
        if (csvData < 0) {
            logStep(log, "sip_room_info.json", "failed", jsonPath, "room_sip.csv unreadable");
            return trackSipRoomSumm(log, "failed");
        }
        File jf = new File(jsonPath);
        final boolean jsonPresent = jf.isFile();
        if (csvData > 0) {
            if (jsonPresent && !backup(jsonPath, log)) {
                throw new MigrationIOException("sipJsonToCsv: backup failed for " + jsonPath);
            }
            // markRoomSipMigrated and the JSON deletion act only for the "OTA" run. Other runs
            // keep the JSON for the later staging purge.
            markRoomSipMigrated(log);
            if ("OTA".equals(log)) {
                deleteOptionalFile(jsonPath);
            }
            String detail = jsonPresent
                    ? "csv has " + csvData + " rows" + ("OTA".equals(log) ? "; json removed" : "; json kept until staging purge")
                    + ("OTA".equals(log) ? "; migrate_room_sip=1" : "")
                    : "csv has " + csvData + " rows" + ("OTA".equals(log) ? "; migrate_room_sip=1" : "");
            logStep(log, "sip_room_info.json", "ok", jsonPath, detail);
            return trackSipRoomSumm(log, "ok");
        }
        if (!jsonPresent) {
            logStep(log, "sip_room_info.json", "missing", jsonPath, "absent");
            return trackSipRoomSumm(log, "missing");
        }
        // A failed backup throws instead of returning a status, so the whole migration stops
        // before the JSON is read or the CSV is written.
        if (!backup(jsonPath, log)) {
            throw new MigrationIOException("sipJsonToCsv: backup failed for " + jsonPath);
        }
        String content;
        try {
            content = readWholeFileUtf8(jf);
        } catch (IOException e) {
            logStep(log, "sip_room_info.json", "failed", jsonPath, "read err: " + e.getMessage());
            return trackSipRoomSumm(log, "failed");
        }
        // Empty JSON counts as "unchanged", not a failure. The backup has already been taken.
        if (TextUtils.isEmpty(content.trim())) {
            logStep(log, "sip_room_info.json", "unchanged", jsonPath, "empty json");
            return trackSipRoomSumm(log, "unchanged");
        }
        JsonElement root;
        try {
            root = new JsonParser().parse(content.trim());
        } catch (Throwable t) {
            logStep(log, "sip_room_info.json", "failed", jsonPath, "bad JSON");
            return trackSipRoomSumm(log, "failed");
        }
        if (root == null || !root.isJsonArray()) {
            logStep(log, "sip_room_info.json", "failed", jsonPath, "root not array");
            return trackSipRoomSumm(log, "failed");
        }
        JsonArray arr = root.getAsJsonArray();
        // The buffer is sized at about 96 characters per entry, at least 256: 10 entries reserve
        // 960.
        StringBuilder jb = new StringBuilder(Math.max(256, arr.size() * 96));
        int written = 0;
        for (JsonElement el : arr) {
            if (el == null || !el.isJsonObject()) continue;
            JsonObject o = el.getAsJsonObject();
            String building = sipRoomJsonFieldText(o, "building_name");
            String unitName = sipRoomJsonFieldText(o, "unit_name");
            String roomName = sipRoomJsonFieldText(o, "room_name");
            // Entries lacking building, unit or room name are skipped without logging; only the
            // total is checked afterwards.
            if (TextUtils.isEmpty(building) || TextUtils.isEmpty(unitName)) {
                continue;
            }
            if (TextUtils.isEmpty(roomName)) {
                continue;
            }
            String bindId = sipRoomJsonFieldText(o, "bind_id");
            String sipAccount = sipRoomJsonFieldText(o, "sip_account");
            String sipDomain = sipRoomJsonFieldText(o, "sip_domain");
            int callDuration = 0;
            int callMode = sipRoomJsonFieldInt(o, "call_mode", 1);
            int vasStatus = sipRoomJsonFieldInt(o, "vas_status", 0);
            int vasEnable = sipRoomJsonFieldInt(o, "vas_enable", 0);
            int appEnable = sipRoomJsonFieldInt(o, "app_enable", 0);
            int sipEnable = sipRoomJsonFieldInt(o, "sip_enable", 1);
            String countryCode = sipRoomJsonFieldText(o, "country_code");
            String tels = joinSemicolonList(sipRoomJsonStringList(o, "tels"));
            String deliveryPin = sipRoomJsonDeliveryPinsJoined(o);
            String apartmentNameList = sipRoomOverseaResidentNamesForCsv(o);
            // Column order must match the header written below: 16 cells, with callDuration always
            // 0.
            jb.append(sanitizeCsvCell(bindId)).append(',')
                    .append(sanitizeCsvCell(building)).append(',')
                    .append(sanitizeCsvCell(unitName)).append(',')
                    .append(sanitizeCsvCell(roomName)).append(',')
                    .append(sanitizeCsvCell(sipAccount)).append(',')
                    .append(sanitizeCsvCell(sipDomain)).append(',')
                    .append(callDuration).append(',')
                    .append(callMode).append(',')
                    .append(vasStatus).append(',')
                    .append(vasEnable).append(',')
                    .append(appEnable).append(',')
                    .append(sipEnable).append(',')
                    .append(sanitizeCsvCell(countryCode)).append(',')
                    .append(sanitizeCsvCell(tels)).append(',')
                    .append(sanitizeCsvCell(deliveryPin)).append(',')
                    .append(csvTailKeep(sanitizeCsvCell(apartmentNameList)))
                    .append('\n');
            written++;
        }
        // With no usable rows, the CSV is not created and the JSON is kept.
        if (written == 0) {
            logStep(log, "sip_room_info.json", "unchanged", jsonPath, "no valid rows (need building+unit+room)");
            return trackSipRoomSumm(log, "unchanged");
        }
        File cf = new File(csvPath);
        File parent = cf.getParentFile();
        if (parent != null) {
            //noinspection ResultOfMethodCallIgnored
            parent.mkdirs();
        }
        if (!backup(csvPath, log)) {
            throw new MigrationIOException("sipJsonToCsv: backup failed for " + csvPath);
        }
        
        try(BufferedWriter w = new BufferedWriter(
                new OutputStreamWriter(
                        new FileOutputStream(csvPath), StandardCharsets.UTF_8))) {
            w.write("id,buildingName,unitName,roomName,sipAccount,sipDomain,callDuration,callMode,vasStatus,vasEnable,appEnable,sipEnable,countryCode,tels,deliveryPin,apartmentNameList\n");
            w.write(jb.toString());
        } catch (IOException e) {
            throw new MigrationIOException("sipJsonToCsv: write failed " + csvPath, e);
        }
        markRoomSipMigrated(log);
        if ("OTA".equals(log)) {
            deleteOptionalFile(jsonPath);
        }
        logStep(log, "sip_room_info.json", "ok", jsonPath,
                "room_sip " + written + " row(s)" + ("OTA".equals(log) ? "; json removed" : "; staging json purged later")
                        + ("OTA".equals(log) ? "; migrate_room_sip=1" : ""));
        return trackSipRoomSumm(log, "ok");
    }

    /**
     * The summary is recorded only for the "OTA" run. Returning val lets callers return it
     * directly.
     */
    private static String trackSipRoomSumm(String log, String val) {
        if ("OTA".equals(log)) {
            putOtaSumm("sip_room_info.json", val);
        }
        return val;
    }

    private static String readWholeFileUtf8(File f) throws IOException {
        try(BufferedReader br = new BufferedReader(
                new InputStreamReader(
                        new FileInputStream(f), StandardCharsets.UTF_8))) {
            // Line endings are normalised to '\n', with one always appended after the last line.
            // The initial capacity is capped at 32768 characters.
            StringWriter sw = new StringWriter(Math.min((int) f.length(), 32_768));
            String line;
            while ((line = br.readLine()) != null) {
                sw.append(line).append('\n');
            }
            return sw.toString();
        }
    }

    /**
     * Returns 0 when the file is absent and -1 on a read error. Blank lines and any line starting
     * with the header prefix are not counted.
     */
    private static int countRoomSipCsvDataRows(String csvPath) {
        File f = new File(csvPath);
        if (!f.isFile()) {
            return 0;
        }
        int data = 0;
        try (BufferedReader br = new BufferedReader(
                new InputStreamReader(
                        new FileInputStream(f), StandardCharsets.UTF_8))) {
            String line;
            while ((line = br.readLine()) != null) {
                String t = line.trim();
                if (t.isEmpty()) {
                    continue;
                }
                if (t.startsWith("id,buildingName,")) {
                    continue;
                }
                data++;
            }
        } catch (IOException e) {
            return -1;
        }
        return data;
    }

    /**
     * No quoting is used, so commas and line breaks inside a value become spaces, then the result
     * is trimmed: " A,B\n" gives "A B".
     */
    private static String sanitizeCsvCell(String s) {
        if (s == null || s.isEmpty()) {
            return "";
        }
        return s.replace(',', ' ').replace('\r', ' ').replace('\n', ' ').trim();
    }

    private static String csvTailKeep(String cell) {
        return (cell == null || cell.isEmpty()) ? " " : cell;
    }

    private static void removeStalePath(String path, String log, String tag) {
        File f = new File(path);
        if (!f.exists()) {
            return;
        }
        if (f.delete()) {
            logStep(log, tag, "ok", path, "removed");
        } else {
            logStep(log, tag, "failed", path, "delete failed");
        }
    }

    /**
     * Legacy user files are removed only when the replacement person CSV holds data rows. The SIP
     * JSON is removed as soon as room_sip.csv exists, even if it has only a header.
     */
    private static void purgeMigratedLegacySources(String log) {
        if (csvHasDataRows("/ixdavo/data/cloud/cloud_person.csv")) {
            removeStalePath("/ixdavo/cfg/users.txt", log, "purge_users_txt");
            removeStalePath("/ixdavo/cfg/http/users.txt", log, "purge_http");
        }
        if (csvHasDataRows("/ixdavo/data/local/local_person.csv")) {
            removeStalePath("/ixdavo/cfg/local_users.txt", log, "purge_local_users_txt");
            removeStalePath("/ixdavo/cfg/http/local_users.txt", log, "purge_http");
        }
        if (new File("/ixdavo/data/cloud/room_sip.csv").isFile()) {
            removeStalePath("/ixdavo/cfg/sip_room_info.json", log, "purge_sip_room_json");
            removeStalePath("/ixdavo/cfg/http/sip_room_info.json", log, "purge_http");
        }
        ensureHttpSoftLink("/ixdavo/data/cloud/cloud_person.csv", "/ixdavo/cfg/http/cloud_person.csv", log, "cloud_person.csv");
        ensureHttpSoftLink("/ixdavo/data/local/local_person.csv", "/ixdavo/cfg/http/local_person.csv", log, "local_person.csv");
        ensureHttpSoftLink("/ixdavo/data/unlock.xml", "/ixdavo/cfg/http/unlock.xml", log, "unlock.xml");
        ensureHttpSoftLink("/ixdavo/data/cloud/room_sip.csv", "/ixdavo/cfg/http/room_sip.csv", log, "room_sip.csv");
        ensureHttpSoftLink("/ixdavo/data/cloud/cloud_access_group.csv", "/ixdavo/cfg/http/cloud_access_group.csv", log, "cloud_access_group.csv");
        ensureHttpSoftLink("/ixdavo/data/talk.xml", "/ixdavo/cfg/http/talk.xml", log, "talk.xml");
        ensureHttpSoftLink("/ixdavo/cfg/contacts.xml", "/ixdavo/cfg/http/contacts.xml", log, "contacts.xml");
        ensureHttpSoftLink("/ixdavo/cfg/concierge.xml", "/ixdavo/cfg/http/concierge.xml", log, "concierge.xml");
        ensureHttpSoftLink("/ixdavo/cfg/forward.xml", "/ixdavo/cfg/http/forward.xml", log, "forward.xml");
        salvagePhonebookGroupsFromHttp(log);
        // This call must come after salvagePhonebookGroupsFromHttp: when the real file is missing,
        // ensureHttpSoftLink deletes whatever sits at the http path, including a regular file that
        // still holds the only copy of the groups.
        ensureHttpSoftLink("/ixdavo/cfg/phonebook_groups.xml", "/ixdavo/cfg/http/phonebook_groups.xml", log, "phonebook_groups.xml");
        ensureHttpSoftLink("/ixdavo/cfg/groups.xml", "/ixdavo/cfg/http/groups.xml", log, "groups.xml");
    }

    /**
     * The copy is skipped when the http path already links to the real file, or when the http copy
     * is under 16 bytes or has no positive /sys/max.
     */
    private static void salvagePhonebookGroupsFromHttp(String log) {
        if (hasPhonebookGroupsFile("")) return;
        File http = new File("/ixdavo/cfg/http/phonebook_groups.xml");
        if (!http.isFile() || http.length() < 16) return;
        String ck = new ExeCommand().run("readlink /ixdavo/cfg/http/phonebook_groups.xml", 5000).getResult();
        // readlink output is matched by substring, so a target path with extra prefix or suffix
        // also counts as linked.
        if (!TextUtils.isEmpty(ck) && ck.contains("/ixdavo/cfg/phonebook_groups.xml")) return;
        dxml hp = new dxml();
        if (!hp.load("/ixdavo/cfg/http/phonebook_groups.xml") || hp.getInt("/sys/max", 0) <= 0) return;
        mkdirsForFile("/ixdavo/cfg/phonebook_groups.xml");
        String rs = new ExeCommand()
                .run("cp -f /ixdavo/cfg/http/phonebook_groups.xml /ixdavo/cfg/phonebook_groups.xml", 10000)
                .getResult();
        if (hasPhonebookGroupsFile("")) {
            logStep(log, "phonebook_groups.xml", "ok", "/ixdavo/cfg/phonebook_groups.xml",
                    "salvaged from http shadow max=" + hp.getInt("/sys/max", 0));
        } else {
            logStep(log, "phonebook_groups.xml", "failed", "/ixdavo/cfg/phonebook_groups.xml",
                    "salvage copy failed" + (TextUtils.isEmpty(rs) ? "" : " " + rs.trim()));
        }
    }

    /**
     * Files under 32 bytes are treated as empty without parsing.
     */
    private static boolean unlockDataHasRecords(String path) {
        File f = new File(path);
        if (!f.isFile() || f.length() < 32) return false;
        dxml p = new dxml();
        if (!p.load(path)) return false;
        return p.getInt("/logger/max", 0) > 0;
    }

    private static void purgeUnlockHttpShadow(String log) {
        ensureHttpSoftLink("/ixdavo/data/unlock.xml", "/ixdavo/cfg/http/unlock.xml", log, "unlock.xml");
    }

    /**
     * After this returns, the http path is either a link whose target contains the real path, or
     * absent. A regular file or foreign link at the http path is removed. When the real file is
     * missing, nothing replaces it.
     */
    private static void ensureHttpSoftLink(String real, String http, String log, String tag) {
        boolean realOk = new File(real).isFile();
        String ckRes = new ExeCommand().run("readlink " + http, 5000).getResult();
        boolean linked = !TextUtils.isEmpty(ckRes) && ckRes.contains(real);
        if (realOk && linked) return;

        if (new File(http).exists()) {
            removeStalePath(http, log, "purge_http");
        }
        if (!realOk) return;
        File httpParent = new File("/ixdavo/cfg/http/");
        if (!httpParent.isDirectory() && !httpParent.mkdirs()) {
            logStep(log, tag, "failed", http, "mkdir http failed");
            return;
        }
        SysTalk.toSoftLink(real, http);
        logStep(log, tag, "ok", http, "softlink -> " + real);
    }

    /**
     * Must run before the unlock.xml link is ensured. If the real file exists but has no records,
     * ensureHttpSoftLink would replace a regular http copy holding records with a link, losing
     * them.
     */
    private static void salvageUnlockDataFromHttp(String log) {
        if (unlockDataHasRecords("/ixdavo/data/unlock.xml")) return;
        File http = new File("/ixdavo/cfg/http/unlock.xml");
        if (!http.isFile() || http.length() < 32) return;
        String ck = new ExeCommand().run("readlink /ixdavo/cfg/http/unlock.xml", 5000).getResult();
        if (!TextUtils.isEmpty(ck) && ck.contains("/ixdavo/data/unlock.xml")) return;
        dxml hp = new dxml();
        if (!hp.load("/ixdavo/cfg/http/unlock.xml") || hp.getInt("/logger/max", 0) <= 0) return;
        mkdirsForFile("/ixdavo/data/unlock.xml");
        String rs = new ExeCommand().run("cp -f /ixdavo/cfg/http/unlock.xml /ixdavo/data/unlock.xml", 10000)
                .getResult();
        if (unlockDataHasRecords("/ixdavo/data/unlock.xml")) {
            logStep(log, "unlock.xml", "ok", "/ixdavo/data/unlock.xml", "salvaged from http shadow");
        } else {
            logStep(log, "unlock.xml", "failed", "/ixdavo/data/unlock.xml",
                    "salvage copy failed" + (TextUtils.isEmpty(rs) ? "" : " " + rs.trim()));
        }
    }

    // A person CSV holds data only when it is longer than its header line.
    private static boolean csvHasDataRows(String path) {
        File f = new File(path);
        return f.isFile() && f.length() > ("userId,building,unit,room,name,type,status,group,relays,cards,faceId,face,faceMd5,id,uid,pinMode,pinCode,passEnable,passNum,activeEnable,activeDayStart,activeDayEnd,activeTimeStart,activeTimeEnd,activeWeek,download,nfcCardNum,nfcEncryptionKey\n").length();
    }

    /**
     * Unchecked, so helpers can throw it without declaring it, and it propagates out of the
     * migration.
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
     * The in-memory flag is set whatever the outcome of the file write.
     */
    private static void markCloudPersonMigrated(String log) {
        SysSpecial.migrate.userCloud = 1;
        writeMigrateFlag("/sys/migrate/userCloud", 1, log, "mark_userCloud");
    }

    private static void markLocalPersonMigrated(String log) {
        SysSpecial.migrate.user = 2;
        writeMigrateFlag("/sys/migrate/user", 2, log, "mark_user");
    }

    /**
     * A missing file is started from an empty document and created. An existing file that fails to
     * load is left untouched. Integer.MIN_VALUE marks an absent key, so a missing flag is always
     * written.
     */
    private static void writeMigrateFlag(String xpath, int value, String log, String tag) {
        String url = SysSpecial.url;
        dxml p = new dxml();
        if (!new File(url).isFile() || p.load(url)) {
            if (p.getInt(xpath, Integer.MIN_VALUE) == value) {
                return;
            }
            p.setInt(xpath, value);
            mkdirsForFile(url);
            p.save(url);
            logStep(log, tag, "ok", url, xpath + "=" + value);
        }else{
            logStep(log, tag, "failed", url, "load fail");
        }
    }

}
