package com.ixdavo.misc;

import android.text.TextUtils;
import com.ixdavo.v700.dxml;
import com.ixdavo.v700.utils;
import java.io.File;

public final class OverseaMigrator {

    /**
     * Unchecked, so a failed backup aborts the step before any file is written.
     */
    private static final class MigrationIOException extends RuntimeException {
        MigrationIOException(String detail) {
            super(detail);
        }

        MigrationIOException(String detail, Throwable cause) {
            super(detail, cause);
        }
    }

    // ========================================================================
    // sys_special.xml
    // ========================================================================
    private static String patchSysSpecialDisk(String sysSpecialPath, String tag) {
        File f = new File(sysSpecialPath);
        if (!f.isFile()) {
            logStep(tag, "sys_special.xml", "missing", sysSpecialPath, "absent");
            return "missing";
        }
        dxml x = new dxml();
        if (!x.load(sysSpecialPath)) {
            logStep(tag, "sys_special.xml", "failed", sysSpecialPath, "xml load fail");
            return "failed";
        }

        boolean domestic = sysSpecialIsDomestic(x);

        if (domestic) {
            logStep(tag, "sys_special.xml", "unchanged", sysSpecialPath, "migrate flags already domestic");
            return "unchanged";
        }
        // No backup means no write: the exception stops the save below.
        if (!backup(sysSpecialPath, tag)) {
            throw new MigrationIOException("patchSysSpecialDisk: backup failed " + sysSpecialPath);
        }
        setMigrateOnDxml(x);
        x.save(sysSpecialPath);

        logStep(tag, "sys_special.xml", "ok", sysSpecialPath, "delta: " + sysSpecialDiff(x));
        return "ok";
    }

    // ========================================================================
    // contacts.xml
    // ========================================================================
    /** True when phonebook_groups.xml exists, loads and declares at least one group. */
    private static boolean hasPhonebookGroupsFile(String cfgRoot) {
        String path = cfgPath(cfgRoot, "/ixdavo/cfg/phonebook_groups.xml");
        File f = new File(path);
        if (!f.isFile()) {
            return false;
        }
        dxml pg = new dxml();
        return pg.load(path) && pg.getInt("/sys/max", 0) > 0;
    }

    /**
     * Group ids count as needing a patch only when no phonebook_groups.xml defines groups.
     */
    private static boolean contactsNeedsPatch(dxml x, int max, String cfgRoot) {
        boolean hasGroupFile = hasPhonebookGroupsFile(cfgRoot);
        return contactsNeedsPatch(x, max)
                || (!hasGroupFile && contactsHasNonZeroOrLegacyGroup(x, max))
                || contactsHasPendingPhotoCopy(x, max, cfgRoot);
    }

    private static boolean contactsHasNonZeroOrLegacyGroup(dxml x, int max) {
        for (int i = 0; i < max; i++) {
            String row = "/sys/d" + i;
            if (x.hasElement(row + "/group")) {
                return true;
            }
            if (x.getInt(row + "/groupId", 0) != 0) {
                return true;
            }
        }
        return false;
    }

    private static boolean contactsResetAllGroupIds(dxml x, int max) {
        boolean dirty = false;
        for (int i = 0; i < max; i++) {
            String row = "/sys/d" + i;
            if (x.hasElement(row + "/group")) {
                x.removeElement(row + "/group");
                dirty = true;
            }
            if (x.getInt(row + "/groupId", 0) != 0) {
                x.setInt(row + "/groupId", 0);
                dirty = true;
            } else if (!x.hasElement(row + "/groupId")) {
                x.setInt(row + "/groupId", 0);
                dirty = true;
            }
        }
        return dirty;
    }

    private static boolean contactsNeedsPatch(dxml x, int max) {
        return contactsHasLegacyTags(x, max) || contactsHasExtraFields(x, max) || contactsMissingGroupId(x, max);
    }

    private static boolean contactsMissingGroupId(dxml x, int max) {
        for (int i = 0; i < max; i++) {
            if (!x.hasElement("/sys/d" + i + "/groupId")) {
                return true;
            }
        }
        return false;
    }

    private static boolean contactsHasExtraFields(dxml x, int max) {
        for (int i = 0; i < max; i++) {
            String row = "/sys/d" + i;
            if (x.hasElement(row + "/group") || x.hasElement(row + "/photo")
                    || x.hasElement(row + "/speedDial")) {
                return true;
            }
        }
        return false;
    }

    private static boolean contactsHasLegacyTags(dxml x, int max) {
        for (int i = 0; i < max; i++) {
            String row = "/sys/d" + i;
            if (x.hasElement(row + "/sip_account") || x.hasElement(row + "/apartmentNo")) {
                return true;
            }
            if (!TextUtils.isEmpty(x.getText(row + "/sip_account", "").trim())) {
                return true;
            }
            if (!TextUtils.isEmpty(x.getText(row + "/apartmentNo", "").trim())) {
                return true;
            }
        }
        return false;
    }

    private static void contactsRemoveLegacyTags(dxml x, int max) {
        for (int i = 0; i < max; i++) {
            String row = "/sys/d" + i;
            x.removeElement(row + "/sip_account");
            x.removeElement(row + "/apartmentNo");
        }
    }

    /**
     * Reads sip_account and apartmentNo, so it must run before contactsRemoveLegacyTags deletes
     * them.
     */
    private static void contactsApplyFieldRenames(dxml x, int max) {
        for (int i = 0; i < max; i++) {
            String row = "/sys/d" + i;
            String sip = x.getText(row + "/sip_account", "").trim();
            if (!sip.isEmpty()) {
                try {
                    // A numeric account is stored as an int, so leading zeros are dropped ("0101"
                    // becomes 101). Text that does not parse, including numbers beyond int range,
                    // is kept verbatim.
                    x.setInt(row + "/sipAccount", Integer.parseInt(sip));
                } catch (NumberFormatException e) {
                    x.setText(row + "/sipAccount", sip);
                }
            }
            String apt = x.getText(row + "/apartmentNo", "").trim();
            if (!apt.isEmpty()) {
                x.setText(row + "/apartment", apt);
            }
        }
    }

    private static void contactsEnsureGroupIdDefaults(dxml x, int max) {
        for (int i = 0; i < max; i++) {
            String row = "/sys/d" + i;
            if (!x.hasElement(row + "/groupId")) {
                x.setInt(row + "/groupId", 0);
            }
        }
    }

    /** True when some contact photo is not yet in the panel photo dir but its source still exists. */
    private static boolean contactsHasPendingPhotoCopy(dxml x, int max, String cfgRoot) {
        String photoDir = resolveContactPhotosDir(cfgRoot);
        for (int i = 0; i < max; i++) {
            String row = "/sys/d" + i;
            String photoPath = x.getText(row + "/photo", "").trim();
            String iconRaw = x.getText(row + "/icon", "").trim();
            // A photo tag takes precedence over icon. Only the file name is compared against
            // /sdcard/http/photo.
            String effectivePhoto = !photoPath.isEmpty() ? photoPath : iconRaw;
            if (effectivePhoto.isEmpty()) {
                continue;
            }
            String fileName = new File(effectivePhoto).getName();
            // A photo already in place needs no copy, even if its source still exists.
            if (sdcardFileReady(new File("/sdcard/http/photo", fileName).getPath())) {
                continue;
            }
            if (contactPhotoSourceExists(effectivePhoto, photoDir)) {
                return true;
            }
        }
        return false;
    }

    /** Migrates group/photo/speedDial tags and copies photos; returns true if a copy is still pending. */
    private static boolean contactsMigrateExtra(dxml x, int max, String cfgRoot, String tag) {
        String photoDir = resolveContactPhotosDir(cfgRoot);
        File destDir = new File("/sdcard/http/photo");
        if (!destDir.isDirectory()) {
            destDir.mkdirs();
        }
        boolean waiting = false;
        int copied = 0;
        int skipped = 0;
        int pending = 0;
        int destExists = 0;
        StringBuilder copyMap = new StringBuilder();
        for (int i = 0; i < max; i++) {
            String row = "/sys/d" + i;
            if (x.hasElement(row + "/group")) {
                int g = x.getInt(row + "/group", 0);
                // A zero or negative legacy group maps to groupId 0.
                x.setInt(row + "/groupId", g > 0 ? g : 0);
                x.removeElement(row + "/group");
            } else if (!x.hasElement(row + "/groupId")) {
                x.setInt(row + "/groupId", 0);
            }

            String photoPath = x.getText(row + "/photo", "").trim();
            String iconRaw = x.getText(row + "/icon", "").trim();
            String effectivePhoto = !photoPath.isEmpty() ? photoPath : iconRaw;
            if (!effectivePhoto.isEmpty()) {
                String fileName = new File(effectivePhoto).getName();
                File dest = new File("/sdcard/http/photo", fileName);
                // The file is already in place, so icon only needs to point at its bare name.
                if (dest.isFile()) {
                    destExists++;
                    if (!fileName.equals(iconRaw)) {
                        x.setText(row + "/icon", fileName);
                    }
                    if (!photoPath.isEmpty()) {
                        x.removeElement(row + "/photo");
                    }
                } else {
                    File src = resolveContactPhotoSrc(effectivePhoto, photoDir);
                    String copiedName = copyContactPhoto(effectivePhoto, photoDir);
                    if (!copiedName.isEmpty()) {
                        copied++;
                        appendMap(copyMap, fileName, "copied src=" + (src != null ? src.getPath() : "-"));
                        x.setText(row + "/icon", copiedName);
                        x.removeElement(row + "/photo");
                    } else if (contactPhotoSourceExists(effectivePhoto, photoDir)
                            && sdcardExtrasShouldWait()) {
                        waiting = true;
                        pending++;
                        appendMap(copyMap, fileName, "pending src=" + (src != null ? src.getPath() : "-"));
                    } else {
                        // There is no usable source and no reason to wait. The photo tag is
                        // dropped and the icon is left as it was.
                        skipped++;
                        appendMap(copyMap, fileName, "skip src=" + (src != null
                                ? src.getPath() + " file=" + src.isFile() : "null")
                                + " photoTag=" + !photoPath.isEmpty()
                                + " wait=" + sdcardExtrasShouldWait());
                        if (!photoPath.isEmpty()) {
                            x.removeElement(row + "/photo");
                        }
                    }
                }
            }

            if (x.hasElement(row + "/speedDial")) {
                x.setInt(row + "/speedEnable", x.getInt(row + "/speedDial", 0));
                x.removeElement(row + "/speedDial");
            }
        }
        // A pending copy outranks successful copies in the logged phase.
        String phase = waiting ? "pending" : (copied > 0 ? "ok" : "skip");
        logStep(tag, "ContactPhotos", phase, photoDir,
                "photoDir.exists=" + new File(photoDir).isDirectory()
                + " destDir=" + "/sdcard/http/photo"
                + " dest.exists=" + destDir.isDirectory()
                + " already=" + destExists
                + " copied=" + copied
                + " skip=" + skipped
                + " pending=" + pending
                + " wait=" + sdcardExtrasShouldWait()
                + (copyMap.length() > 0 ? " " + copyMap : ""));
        return waiting;
    }

    private static boolean contactsHasLegacyGroupElement(dxml x, int max) {
        for (int i = 0; i < max; i++) {
            if (x.hasElement("/sys/d" + i + "/group")) {
                return true;
            }
        }
        return false;
    }

    /** Prefers the staged ContactPhotos dir under cfgRoot, then the live one, then the default path. */
    private static String resolveContactPhotosDir(String cfgRoot) {
        String cfgLayout = cfgPath(cfgRoot, "/sdcard/http/ContactPhotos");
        File cfgDir = resolveSdcardPath(cfgLayout);
        if (cfgDir.isDirectory()) {
            return cfgDir.getPath();
        }
        File defDir = resolveSdcardPath("/sdcard/http/ContactPhotos");
        if (defDir.isDirectory()) {
            return defDir.getPath();
        }
        // Returned even when no such directory exists, so callers must check isDirectory
        // themselves.
        return "/sdcard/http/ContactPhotos";
    }

    private static void purgeContactPhotosDir(String cfgRoot, String tag) {
        String dirPath = resolveContactPhotosDir(cfgRoot);
        File dir = new File(dirPath);
        if (!dir.isDirectory()) {
            return;
        }
        String[] names = dir.list();
        if (names != null) {
            utils.deleteDir(dirPath);
        }
        // A directory that is already gone after deleteDir also counts as purged.
        if (dir.delete()) {
            logStep(tag, "ContactPhotos", "ok", dirPath, "purged after migrate");
        } else if (!dir.exists()) {
            logStep(tag, "ContactPhotos", "ok", dirPath, "purged after migrate");
        } else {
            logStep(tag, "ContactPhotos", "failed", dirPath, "dir not removed");
        }
    }

    private static String copyContactPhoto(String photoPath, String photoDir) {
        File src = resolveContactPhotoSrc(photoPath, photoDir);
        if (src == null) {
            return "";
        }
        String fileName = src.getName();
        File dest = new File("/sdcard/http/photo", fileName);
        // Copies only when the destination is missing or its size differs. An equal-size file is
        // treated as already copied.
        if (src.isFile() && (!dest.isFile() || dest.length() != src.length())) {
            utils.copyFileTo(src.getAbsolutePath(), dest.getAbsolutePath());
        }
        // Success is judged by the destination existing afterwards, not by the copy call. An empty
        // string means no usable copy.
        return dest.isFile() ? fileName : "";
    }

    /**
     * Looks up the bare file name in photoDir first, then the path under /sdcard/http. For
     * example, "ContactPhotos/a.jpg" becomes "/sdcard/http/ContactPhotos/a.jpg". The result may
     * not exist, so callers check isFile.
     */
    private static File resolveContactPhotoSrc(String photoPath, String photoDir) {
        if (TextUtils.isEmpty(photoPath)) {
            return null;
        }
        String path = photoPath.trim();
        String fileName = new File(path).getName();
        if (fileName.isEmpty()) {
            return null;
        }
        File byName = new File(photoDir, fileName);
        if (byName.isFile()) {
            return byName;
        }
        return resolveSdcardPath("/sdcard/http"
                + (path.startsWith("/") ? path : "/" + path));
    }

    private static boolean contactPhotoSourceExists(String photoPath, String photoDir) {
        File src = resolveContactPhotoSrc(photoPath, photoDir);
        return src != null && src.isFile();
    }

    /**
     * Always returns true, even when the file is missing or fails to load. Photos are not copied
     * here; that is left to patchContactsDisk.
     */
    private static boolean patchContactsFieldsEarly(String contactsPath, String tag) {
        File f = new File(contactsPath);
        if (!f.isFile()) {
            logStep(tag, "contacts_fields", "missing", contactsPath, "absent");
            return true;
        }
        dxml x = new dxml();
        if (!x.load(contactsPath)) {
            logStep(tag, "contacts_fields", "failed", contactsPath, "xml load fail");
            return true;
        }
        // A negative max becomes 0, so the loops below run no rows.
        int max = clampSlotCount(Math.max(0, x.getInt("/sys/max", 0)));
        boolean legacyTags = contactsHasLegacyTags(x, max);
        boolean extraFields = contactsHasExtraFields(x, max);
        if (!legacyTags && !extraFields) {
            logStep(tag, "contacts_fields", "unchanged", contactsPath, "no sip_account/aptNo/group/speedDial");
            return true;
        }
        // The backup must succeed before the file is rewritten.
        if (!backup(contactsPath, tag)) {
            throw new MigrationIOException("contacts_fields: backup failed " + contactsPath);
        }
        StringBuilder diff = new StringBuilder();
        if (legacyTags) {
            contactsApplyFieldRenames(x, max);
            contactsRemoveLegacyTags(x, max);
            appendMap(diff, "sip_account/aptNo", "sipAccount/apartment");
        }
        if (extraFields) {
            contactsApplyExtraTagsNoPhoto(x, max);
            appendMap(diff, "group/speedDial/photo", "groupId/speedEnable/icon");
        }
        x.save(contactsPath);
        logStep(tag, "contacts_fields", "ok", contactsPath, diff + " slots=" + max);
        return true;
    }

    /** Converts group/speedDial tags and fills icon from photo without copying any file. */
    private static void contactsApplyExtraTagsNoPhoto(dxml x, int max) {
        for (int i = 0; i < max; i++) {
            String row = "/sys/d" + i;
            if (x.hasElement(row + "/group")) {
                int g = x.getInt(row + "/group", 0);
                x.setInt(row + "/groupId", g > 0 ? g : 0);
                x.removeElement(row + "/group");
            }
            if (x.hasElement(row + "/speedDial")) {
                x.setInt(row + "/speedEnable", x.getInt(row + "/speedDial", 0));
                x.removeElement(row + "/speedDial");
            }
            // The photo tag is kept so the full pass can still copy the file. icon is filled only
            // when empty, so an existing icon wins.
            String photoPath = x.getText(row + "/photo", "").trim();
            if (!photoPath.isEmpty() && TextUtils.isEmpty(x.getText(row + "/icon", "").trim())) {
                x.setText(row + "/icon", new File(photoPath).getName());
            }
        }
    }

    private static String patchContactsDisk(String contactsPath, String tag, String cfgRoot) {
        File f = new File(contactsPath);
        if (!f.isFile()) {
            logD("patchContactsDisk: absent " + contactsPath);
            logStep(tag, "contacts.xml", "missing", contactsPath, "absent");
            logContactPhotoVerdict(tag, null, 0);
            if ("OTA".equals(tag)) {
                putOtaSumm("contacts.xml", "missing");
            }
            return "missing";
        }
        dxml x = new dxml();
        if (!x.load(contactsPath)) {
            logD("patchContactsDisk: LOAD_FAIL " + contactsPath);
            logStep(tag, "contacts.xml", "failed", contactsPath, "xml load fail");
            logContactPhotoVerdict(tag, null, 0);
            if ("OTA".equals(tag)) {
                putOtaSumm("contacts.xml", "failed");
            }
            return "failed";
        }
        // A negative max becomes 0 before clamping, so every row loop below tolerates a corrupt
        // count.
        int max = x.getInt("/sys/max", 0);
        if (max < 0) {
            max = 0;
        }
        max = clampSlotCount(max);
        // Read before ensureDefaultPhonebookGroup may create the groups file, so the reset
        // decision below reflects the state on entry.
        boolean hasGroupFile = hasPhonebookGroupsFile(cfgRoot);
        boolean needsPatch = contactsNeedsPatch(x, max, cfgRoot);
        String probeDetail = "max=" + max
                + "; need_patch=" + needsPatch
                + "; legacy_tags=" + contactsHasLegacyTags(x, max)
                + "; has_phonebook_groups=" + hasGroupFile;
        logStep(tag, "contacts.xml.probe", "check", contactsPath, probeDetail);
        // The default group is still ensured on the unchanged path, because contacts may reference
        // id 0 without a groups file.
        if (!needsPatch) {
            logD("patchContactsDisk: unchanged " + contactsPath);
            ensureDefaultPhonebookGroup(cfgRoot, tag, x, max);
            logStep(tag, "contacts.xml", "unchanged", contactsPath, "no legacy fields in " + max + " slots");
            logContactPhotoVerdict(tag, x, max);
            if ("OTA".equals(tag)) {
                putOtaSumm("contacts.xml", "unchanged");
            }
            return "unchanged";
        }
        // The backup must succeed before the file is rewritten.
        if (!backup(contactsPath, tag)) {
            throw new MigrationIOException("patchContactsDisk: backup failed " + contactsPath);
        }
        StringBuilder diff = new StringBuilder();
        boolean legacy = contactsHasLegacyTags(x, max);
        // Captured before contactsMigrateExtra removes the group tags. It is false when
        // patchContactsFieldsEarly already converted them, so the reset below can then zero the
        // converted ids if no groups file exists.
        boolean legacyGroup = contactsHasLegacyGroupElement(x, max);
        boolean pending = false;
        if (legacy) {
            contactsApplyFieldRenames(x, max);
            contactsRemoveLegacyTags(x, max);
            appendMap(diff, "sip_account/aptNo", "sipAccount/apartment");
        }
        if (contactsHasExtraFields(x, max) || contactsHasPendingPhotoCopy(x, max, cfgRoot)) {
            pending = contactsMigrateExtra(x, max, cfgRoot, tag);
            appendMap(diff, "group/photo/speedDial", "groupId/icon/speedEnable");
            // The source folder is purged only when every photo was copied or skipped. While a
            // copy is pending, the sources are kept for a later run.
            if (!pending) {
                purgeContactPhotosDir(cfgRoot, tag);
            } else {
                appendMap(diff, "ContactPhotos", "keep pending copy fail");
            }
        } else if (contactsMissingGroupId(x, max)) {
            contactsEnsureGroupIdDefaults(x, max);
            appendMap(diff, "groupId", "default=0");
        }
        // Without a groups file, group ids would point nowhere: reset them unless legacy groups were migrated.
        if (!hasGroupFile && !legacyGroup && contactsResetAllGroupIds(x, max)) {
            appendMap(diff, "groupId", "default=0 (no phonebook_groups.xml)");
        }
        // Contacts are saved before the groups file is touched, so a backup failure thrown from
        // ensureDefaultPhonebookGroup leaves the contacts update on disk.
        x.save(contactsPath);
        ensureDefaultPhonebookGroup(cfgRoot, tag, x, max);
        String status = pending ? "pending" : "ok";
        logStep(tag, "contacts.xml", status, contactsPath, diff + " (slots=" + max + ")");
        logContactPhotoVerdict(tag, x, max);
        if ("OTA".equals(tag)) {
            putOtaSumm("contacts.xml", status);
        }
        return status;
    }

    /**
     * Catches every Throwable so the verdict log can never abort a migration. The phase is "check"
     * if any icon file is missing or any photo tag remains.
     */
    private static void logContactPhotoVerdict(String tag, dxml x, int max) {
        try {
            if (x == null) {
                logStep(tag, "ContactPhotos.verdict", "missing", "/sdcard/http/photo",
                        "no contacts xml");
                return;
            }
            int iconOk = 0;
            int iconMiss = 0;
            int photoTag = 0;
            for (int i = 0; i < max; i++) {
                String row = "/sys/d" + i;
                if (!x.getText(row + "/photo", "").trim().isEmpty()) {
                    photoTag++;
                }
                String icon = x.getText(row + "/icon", "").trim();
                if (!icon.isEmpty()) {
                    String name = new File(icon).getName();
                    if (new File("/sdcard/http/photo", name).isFile()) {
                        iconOk++;
                    } else {
                        iconMiss++;
                    }
                }
            }
            String phase = (iconMiss == 0 && photoTag == 0) ? "ok" : "check";
            logStep(tag, "ContactPhotos.verdict", phase, "/sdcard/http/photo",
                    "iconOk=" + iconOk + " iconMiss=" + iconMiss + " photoLeft=" + photoTag);
        } catch (Throwable e) {
            try {
                logStep(tag, "ContactPhotos.verdict", "failed", "/sdcard/http/photo", String.valueOf(e));
            } catch (Throwable ignore) {
            }
        }
    }

    /** Inserts a group with id=0 at the front of phonebook_groups.xml when contacts need one. */
    private static void ensureDefaultPhonebookGroup(String cfgRoot, String tag,
                                                    dxml contacts, int contactMax) {
        if (!contactsNeedDefaultGroup(contacts, contactMax)) {
            return;
        }
        String path = cfgPath(cfgRoot, "/ixdavo/cfg/phonebook_groups.xml");
        dxml groups = new dxml();
        if (new File(path).isFile()) {
            // An unreadable groups file is left untouched rather than overwritten.
            if (!groups.load(path)) {
                logStep(tag, "phonebook_groups.xml", "failed", path, "load fail (default group)");
                return;
            }
        } else {
            groups.setInt("/sys/max", 0);
        }

        int max = groups.getInt("/sys/max", 0);
        if (max < 0) {
            max = 0;
        }
        for (int i = 0; i < max; i++) {
            // Uses MIN_VALUE as the default so an entry lacking an id is not mistaken for the
            // default group.
            if (groups.getInt("/sys/d" + i + "/id", Integer.MIN_VALUE) == 0) {
                return;
            }
        }
        // A backup is taken only when the file existed before, since a fresh file has nothing to
        // preserve.
        boolean fileExisted = new File(path).isFile();
        if (fileExisted) {
            if (!backup(path, tag)) {
                throw new MigrationIOException("ensureDefaultPhonebookGroup: backup failed " + path);
            }
        }
        // Rebuilds the list with id 0 at d0 and shifts existing entries by one. For example, max=2
        // with ids 5,7 becomes max=3 with ids 0,5,7. Only id and name are carried over, and a
        // missing id is written as -1.
        dxml out = new dxml();
        out.setInt("/sys/max", max + 1);
        out.setInt("/sys/d0/id", 0);
        out.setText("/sys/d0/name", "");
        for (int i = 0; i < max; i++) {
            String from = "/sys/d" + i;
            String to = "/sys/d" + (i + 1);
            out.setInt(to + "/id", groups.getInt(from + "/id", -1));
            out.setText(to + "/name", groups.getText(from + "/name", ""));
        }
        mkdirsForFile(path);
        out.save(path);
        logStep(tag, "phonebook_groups.xml", "ok", path, "ensure default group id=0 (ungroup)");
    }
}
