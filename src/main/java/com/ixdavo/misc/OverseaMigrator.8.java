package com.ixdavo.misc;

import android.os.Environment;
import android.text.TextUtils;
import com.ixdavo.v700.dxml;
import com.ixdavo.v700.utils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** 海外/老配置迁移工具（海外字段 → 国内字段/新格式） */
public final class OverseaMigrator {

    private static final String[] LEGACY_WALLPAPER_CANDIDATES = {
            "/sdcard/http/bkg.jpg",
            "/sdcard/http/bkg.png",
    };

    /** 旧版干接点 /sys/inputType0..3 的默认值。 */
    private static final int[] LEGACY_INPUT_TYPE_DEFAULTS = {0, 0, 0, 2};

    /**
     * Unchecked, so it passes through the migration call chain without throws clauses.
     */
    private static final class MigrationIOException extends RuntimeException {
        MigrationIOException(String msg) {
            super(msg);
        }

        MigrationIOException(String msg, Throwable cause) {
            super(msg, cause);
        }
    }

    private static String patchUnlockXml(String unlockUrl, String src) {

        if ("OTA".equals(src)) {
            salvageUnlockDataFromHttp(src);
        }

        final File unlock = new File(unlockUrl);
        if (!unlock.isFile()) {
            logStep(src, "unlock.xml", "missing", unlockUrl, "absent");
            return "missing";
        }
        final dxml xml = new dxml();
        if (!xml.load(unlockUrl)) {
            logStep(src, "unlock.xml", "failed", unlockUrl, "load fail");
            return "failed";
        }
        int version = xml.getInt("/logger/version", 0);
        int max = xml.getInt("/logger/max", 0);
        boolean hexCard = unlockNeedHexCardDisplay(src);
        logStep(src, "unlock.xml.probe", "check", unlockUrl,
                "version=" + version + " max=" + max + " needHexCard=" + hexCard
                        + " " + unlockCardModeProbe(src));
        // Neither early return here raises the version. With max at 0 the file stays below v3 and
        // is probed again on the next run.
        if (version >= 3) {
            // On OTA the http shadow is purged on every path that loaded the file. The missing and
            // load-failure returns above leave it in place.
            if ("OTA".equals(src)) purgeUnlockHttpShadow(src);
            logStep(src, "unlock.xml", "unchanged", unlockUrl, "version=" + version + " max=" + max + " (already v3+)");
            return "unchanged";
        }
        if (max <= 0) {
            if ("OTA".equals(src)) purgeUnlockHttpShadow(src);
            logStep(src, "unlock.xml", "unchanged", unlockUrl, "max=0");
            return "unchanged";
        }
        // A failed backup aborts by exception rather than a "failed" result, so nothing is saved.
        if (!backup(unlockUrl, src)) {
            throw new MigrationIOException("patchUnlockXml: backup failed " + unlockUrl);
        }
        int convT = 0, convU = 0, convHexCard = 0;
        for (int i = 0; i < max; i++) {
            String tp = "/logger/d" + i + "/unlock_type";
            // -1 marks an absent entry. It is never treated as a card type, and it is skipped by
            // the version 0 conversion.
            int t = xml.hasElement(tp) ? xml.getInt(tp, -1) : -1;
            if (version == 0 && xml.hasElement(tp)) {
                int nt = oldUnlockTypeToNew(t);
                if (nt != t) {
                    xml.setInt(tp, nt);
                    t = nt;
                    convT++;
                }
            }

            String up = "/logger/d" + i + "/user_type";
            if (version < 2 && xml.hasElement(up)) {
                int u = xml.getInt(up, -1);
                // Version 0 uses the full old-to-new table. Version 1 only turns 0 into 1 and
                // keeps every other value.
                int nu = version == 0 ? oldUnlockUserTypeToNew(u) : (u == 0 ? 1 : u);
                if (nu != u) {
                    xml.setInt(up, nu);
                    convU++;
                }
            }
            // Must follow the unlock_type conversion above, because t then holds the new code. For
            // version 0, old 0 has just become 3 and matches here. For version 1, an unconverted 0
            // still counts as a card through isLegacyCardUnlockType.
            if (hexCard && isLegacyCardUnlockType(version, t)) {
                String nump = "/logger/d" + i + "/number";
                String raw = xml.getText(nump, "");
                String hex = decimalUnlockCardToHex(raw);
                // Compares with the untrimmed raw text, so a number that only had surrounding
                // spaces is also rewritten.
                if (hex != null && !hex.equals(raw)) {
                    xml.setText(nump, hex);
                    convHexCard++;
                }
            }
        }
        // The version is raised to 3 even when no entry changed. A second run then stops at the
        // version check above.
        xml.setInt("/logger/version", 3);
        xml.save(unlockUrl);

        if ("OTA".equals(src)) purgeUnlockHttpShadow(src);
        logStep(src, "unlock.xml", "ok", unlockUrl,
                "version " + version + "->3, unlock_type converted=" + convT + "/" + max
                        + ", user_type converted=" + convU + "/" + max
                        + ", card_num hex=" + convHexCard + "/" + max);
        return "ok";
    }

    /**
     * Type 3 is a card in every version. Type 0 is a card only below version 2, before the old
     * codes were remapped.
     */
    private static boolean isLegacyCardUnlockType(int xmlVersion, int utype) {
        if (utype == 3) return true;
        return xmlVersion < 2 && utype == 0;
    }

    /**
     * Both an absolute and a relative lookup are tried for each key. MIN_VALUE marks an absent
     * key, so only an explicit mode 1 with display 0 enables hex display.
     */
    private static boolean unlockNeedHexCardDisplay(String src) {
        // RESTORE reads the secret file from the restore location, and every other source reads
        // the installed config.
        String path = "RESTORE".equals(src) ? SysRecover.sys_secret_url : "/ixdavo/cfg/sys_secret.xml";
        if (!new File(path).isFile()) return false;
        dxml xml = new dxml();
        if (!xml.load(path)) return false;
        int mode = xml.getInt("/sys/mode", Integer.MIN_VALUE);
        if (mode == Integer.MIN_VALUE) mode = xml.getInt("sys/mode", Integer.MIN_VALUE);
        int display = xml.getInt("/sys/display", Integer.MIN_VALUE);
        if (display == Integer.MIN_VALUE) display = xml.getInt("sys/display", Integer.MIN_VALUE);
        return mode == 1 && display == 0;
    }

    /**
     * Uses the same lookup as unlockNeedHexCardDisplay but only builds log text. Absent keys print
     * as "absent".
     */
    private static String unlockCardModeProbe(String src) {
        String path = "RESTORE".equals(src) ? SysRecover.sys_secret_url : "/ixdavo/cfg/sys_secret.xml";
        if (!new File(path).isFile()) return "secret=absent";
        dxml xml = new dxml();
        if (!xml.load(path)) return "secret=load_fail";
        int mode = xml.getInt("/sys/mode", Integer.MIN_VALUE);
        if (mode == Integer.MIN_VALUE) mode = xml.getInt("sys/mode", Integer.MIN_VALUE);
        int display = xml.getInt("/sys/display", Integer.MIN_VALUE);
        if (display == Integer.MIN_VALUE) display = xml.getInt("sys/display", Integer.MIN_VALUE);
        return "secret.mode=" + (mode == Integer.MIN_VALUE ? "absent" : mode)
                + " secret.display=" + (display == Integer.MIN_VALUE ? "absent" : display);
    }

    /**
     * Accepts only plain ASCII digits after trimming, so signs, spaces inside and hex letters
     * return null and the number is left as is. Any non-null result is upper-case hex padded to an
     * even length: "255" gives "FF", and "4095" gives "FFF", padded to "0FFF".
     */
    private static String decimalUnlockCardToHex(String raw) {
        if (TextUtils.isEmpty(raw)) return null;
        String s = raw.trim();
        if (s.isEmpty()) return null;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < '0' || c > '9') return null;
        }
        try {
            BigInteger bi = new BigInteger(s);
            String hex = bi.toString(16).toUpperCase(Locale.US);

            // Pads to whole bytes. Leading decimal zeros are lost first, so "007" becomes "07".
            if ((hex.length() & 1) != 0) hex = "0" + hex;
            return hex;
        } catch (Exception e) {
            return null;
        }
    }

    /** 老版本 unlock_way → 新 unlock_type */
    private static int oldUnlockTypeToNew(int unlockWay) {
        switch (unlockWay) {
            case 0: return 3;
            case 1: return 6;
            case 2: return 10;
            case 3: return 12;
            case 4: return 7;
            case 5: return 4;
            case 6: return 15;
            default: return unlockWay;
        }
    }

    /** 老版本 user_type → 新 user_type */
    private static int oldUnlockUserTypeToNew(int oldType) {
        switch (oldType) {
            case 0: return 1;
            case 1: return 3;
            case 2: return 0;
            case 3: return 2;
            case 4: return 4;
            case 5: return 5;
            default: return oldType;
        }
    }

    /** 多值按 CSV 单元清洗后以分号拼接，跳过 null 与空项 */
    private static String joinSemicolonList(List<String> parts) {
        // Null or empty input gives "". Entries that are null or empty after sanitizing add no
        // separator.
        if (null == parts || parts.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (String raw : parts) {
            if (null == raw) {
                continue;
            }
            String v = sanitizeCsvCell(raw);
            if (v.isEmpty()) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(';');
            }
            sb.append(v);
        }
        return sb.toString();
    }

    private static String sipRoomJsonFieldText(JsonObject o, String snake) {
        if (!o.has(snake) || o.get(snake).isJsonNull()) {
            return "";
        }
        JsonElement e = o.get(snake);
        if (!e.isJsonPrimitive()) {
            return "";
        }
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isString()) {
            return p.getAsString().trim();
        }
        // Non-string primitives keep their JSON text form: number 12 gives "12", true gives
        // "true".
        return p.toString().trim();
    }

    /**
     * Numbers go through getAsInt, and strings are trimmed and parsed. Arrays, objects, JSON null
     * and unparsable text all yield def.
     */
    private static int sipRoomJsonFieldInt(JsonObject o, String snake, int def) {
        if (!o.has(snake) || o.get(snake).isJsonNull()) {
            return def;
        }
        JsonElement e = o.get(snake);
        try {
            if (e.isJsonPrimitive()) {
                JsonPrimitive p = e.getAsJsonPrimitive();
                if (p.isNumber()) {
                    return p.getAsInt();
                }
                return Integer.parseInt(p.getAsString().trim());
            }
        } catch (Exception ignore) {
        }
        return def;
    }

    private static List<String> sipRoomJsonStringList(JsonObject o, String name) {
        List<String> out = new ArrayList<String>();
        if (!o.has(name) || !o.get(name).isJsonArray()) {
            return out;
        }
        for (JsonElement el : o.getAsJsonArray(name)) {
            // Objects, arrays and JSON null elements are dropped, so the list holds only scalar
            // values.
            if (el == null || !el.isJsonPrimitive()) {
                continue;
            }
            JsonPrimitive p = el.getAsJsonPrimitive();
            if (p.isString()) {
                out.add(p.getAsString());
            } else {
                out.add(p.toString());
            }
        }
        return out;
    }

    /**
     * Expects an array of objects, each carrying pinCode. Other elements and empty codes are
     * skipped.
     */
    private static String sipRoomJsonDeliveryPinsJoined(JsonObject o) {
        if (!o.has("deliveryPin") || !o.get("deliveryPin").isJsonArray()) {
            return "";
        }
        List<String> pins = new ArrayList<String>();
        for (JsonElement el : o.getAsJsonArray("deliveryPin")) {
            if (el == null || !el.isJsonObject()) {
                continue;
            }
            String pc = sipRoomJsonFieldText(el.getAsJsonObject(), "pinCode");
            if (!TextUtils.isEmpty(pc)) {
                pins.add(pc);
            }
        }
        return joinSemicolonList(pins);
    }

    /** residentNameList 以分号拼接，用于 CSV */
    private static String sipRoomOverseaResidentNamesForCsv(JsonObject o) {
        return joinSemicolonList(sipRoomJsonStringList(o, "residentNameList"));
    }

    private static boolean backup(String file, String src) {
        return true;
    }

    private static boolean mapLogoFromHttpFile(dxml xml, StringBuilder reasons) {
        return mapLogoFromFile(xml, reasons, "/sdcard/http/logo");
    }

    /** 指定路径 logo 文件 → special_advanced.logo；值域校验 {0,1}。 */
    private static boolean mapLogoFromFile(dxml xml, StringBuilder reasons, String path) {
        if (TextUtils.isEmpty(path)) return false;
        File src = resolveSdcardPath(path);
        if (!src.isFile()) return false;
        String text = readFirstLine(src);
        if (text == null) {
            appendMap(reasons, "http/logo", "unreadable");
            return false;
        }
        int v;
        try {
            v = Integer.parseInt(text);
        } catch (NumberFormatException e) {
            appendMap(reasons, "http/logo", "bad(" + text + ")");
            return false;
        }
        // Only 0 and 1 are written. Any other number is logged and the stored logo is left
        // untouched.
        if (v != 0 && v != 1) {
            appendMap(reasons, "http/logo", "bad(" + v + ")");
            return false;
        }
        xml.setInt("/sys/special_advanced/logo", v);
        appendMap(reasons, "http/logo", "special_advanced.logo=" + v);
        return true;
    }

    /** 汇总 logo、壁纸、开锁提示音的文件现场到 reasons；异常忽略。 */
    private static void appendSdcardMediaVerdict(dxml xml, StringBuilder reasons) {
        try {
            int logo = xml.hasElement("/sys/special_advanced/logo") ? xml.getInt("/sys/special_advanced/logo", -1) : -1;
            appendMap(reasons, "logo", "value=" + logo + " file=" + (sdcardFileReady("/sdcard/http/logo") ? 1 : 0));

            String bkg = xml.getText("/sys/background/file_path", "");
            appendMap(reasons, "bkg", TextUtils.isEmpty(bkg) ? "empty"
                    : bkg + " exists=" + (sdcardFileReady(bkg) ? 1 : 0));

            String unlock = xml.getText("/sys/volume/custom_prompt_unlock_success_path", "");
            if (TextUtils.isEmpty(unlock)) {
                appendMap(reasons, "unlock", hasUnlockVolumeSrc(xml) ? "empty src_kept" : "empty");
            } else {
                File dst = new File(unlock);
                boolean ok = dst.isFile() || resolveSdcardPath(unlock).isFile();
                appendMap(reasons, "unlock", unlock + " exists=" + (ok ? 1 : 0));
            }
        } catch (Throwable ignore) {
        }
    }

    /** sys 配置字段映射迁移；返回是否有改动 */
    private static boolean applySysMaps(dxml xml, StringBuilder reasons, String src) {
        boolean changed = false;
        // The order below matters. other.wallpaper must run before the candidate fill so an
        // explicit wallpaper wins. stripSysMappedSources must run last because the maps above read
        // those source keys.
        changed |= mapNewSip(xml, reasons);
        changed |= sanitizeLegacySipDisplayName(xml, reasons);

        if ("OTA".equals(src) && isSdcardHttpReady()) {
            changed |= mapLogoFromHttpFile(xml, reasons);
        }

        // other.home_intro → preference.introduction（仅非空）
        String hi = xml.getText("/sys/other/home_intro");
        if (hi != null && !hi.trim().isEmpty()) {
            hi = hi.trim();
            String pi = xml.getText("/sys/preference/introduction", "");
            if (!hi.equals(pi)) {
                xml.setText("/sys/preference/introduction", hi);
                changed = true;
                appendMap(reasons, "other.home_intro", "pref.intro");
            }
        }

        // other.font_size → preference.font（2→1，1→0，其他值跳过）
        int fs = xml.getInt("/sys/other/font_size", -1);
        if (fs == 1 || fs == 2) {
            // Old 2 maps to 1 and old 1 maps to 0. Other values, including absent (-1), keep the
            // current preference.
            int font = (fs == 2) ? 1 : 0;
            xml.setInt("/sys/preference/font", font);
            changed = true;
            appendMap(reasons, "other.font_size", "pref.font");
        }
        // other.dialpad / other.keypad → preference（2→1，1→0，其他值跳过）
        int oDp = xml.getInt("/sys/other/dialpad", -1);
        if (oDp == 1 || oDp == 2) {
            xml.setInt("/sys/preference/dial_pad", (oDp == 2) ? 1 : 0);
            changed = true;
            appendMap(reasons, "other.dialpad", "pref.dial_pad");
        }
        int oKp = xml.getInt("/sys/other/keypad", -1);
        if (oKp == 1 || oKp == 2) {
            xml.setInt("/sys/preference/keypad", (oKp == 2) ? 1 : 0);
            changed = true;
            appendMap(reasons, "other.keypad", "pref.keypad");
        }

        // other.wallpaper → background.file_path（仅非空）
        String wp = xml.getText("/sys/other/wallpaper");
        if (wp != null && !wp.trim().isEmpty()) {
            xml.setText("/sys/background/file_path", wp.trim());
            changed = true;
            appendMap(reasons, "other.wallpaper", "bg.file_path=" + wp.trim());
        }

        // 背景为空时从 SD 卡旧壁纸候选中补齐（OTA 时需 /sdcard/http 就绪）
        String bgCur = xml.getText("/sys/background/file_path", "");
        if (TextUtils.isEmpty(bgCur) && (!"OTA".equals(src) || isSdcardHttpReady())) {
            // The first ready candidate wins, so the jpg is preferred over the png.
            for (String c : LEGACY_WALLPAPER_CANDIDATES) {
                if (sdcardFileReady(c)) {
                    xml.setText("/sys/background/file_path", c);
                    changed = true;
                    appendMap(reasons, "legacy.bkg", "bg.file_path=" + c);
                    break;
                }
            }
        }

        // special_advanced.model 旧值带 " SIP" 后缀（"S617 SIP"/"S615 SIP"）→ 去后缀
        String mdl = xml.getText("/sys/special_advanced/model", "");
        if ("S617 SIP".equals(mdl) || "S615 SIP".equals(mdl)) {
            // Drops the 4-character suffix: "S617 SIP" becomes "S617".
            String nm = mdl.substring(0, mdl.length() - " SIP".length());
            xml.setText("/sys/special_advanced/model", nm);
            changed = true;
            appendMap(reasons, "model.sip_suffix", "special_advanced.model");
        }

        // 旧版有键空槽或 -1 未设置：按默认值补写
        changed |= fixLegacyDryContactInputTypes(xml, reasons);

        // /sys/address → /sys/preference/address（仅目标空时补齐，避免覆盖现有值）
        String topAddr = xml.getText("/sys/address");
        // The emptiness check is not trimmed, so a whitespace-only address is still copied.
        if (topAddr != null && !topAddr.isEmpty()) {
            String pa = xml.getText("/sys/preference/address");
            if (pa == null || pa.isEmpty()) {
                xml.setText("/sys/preference/address", topAddr);
                changed = true;
                appendMap(reasons, "sys.address", "pref.address");
            }
        }

        // sip_other.ring_code → sip.ring_code（仅目标 <0 且源 >=0 时补齐）
        {
            int mainRing = xml.getInt("/sys/sip/ring_code", -1);
            int otherRing = xml.getInt("/sys/sip_other/ring_code", -1);
            // An absent key reads as -1, so a missing sip.ring_code is filled too.
            if (mainRing < 0 && otherRing >= 0) {
                xml.setInt("/sys/sip/ring_code", otherRing);
                changed = true;
                appendMap(reasons, "sip_other.ring_code", "sip.ring_code");
            }
        }

        // sip_other.payload（>0）→ payload.h264，及 sip.payload（目标未设置时）
        {
            int cdPayload = xml.getInt("/sys/sip_other/payload", -1);
            if (xml.hasElement("/sys/sip_other") && cdPayload <= 0) {
                appendMap(reasons, "sip_other.payload", "skip(value=" + cdPayload + ")");
            }
            if (cdPayload > 0) {
                int dmH264 = xml.hasElement("/sys/payload/h264") ? xml.getInt("/sys/payload/h264", -1) : -1;
                // payload.h264 is overwritten whenever it differs. sip.payload below is only
                // filled when absent or not positive.
                if (dmH264 != cdPayload) {
                    xml.setInt("/sys/payload/h264", cdPayload);
                    changed = true;
                    appendMap(reasons, "sip_other.payload", "payload.h264=" + cdPayload);
                } else {
                    appendMap(reasons, "sip_other.payload", "skip(payload.h264 already=" + dmH264 + ")");
                }
                int sipPayload = xml.hasElement("/sys/sip/payload") ? xml.getInt("/sys/sip/payload", -1) : -1;
                if (sipPayload <= 0) {
                    xml.setInt("/sys/sip/payload", cdPayload);
                    changed = true;
                    appendMap(reasons, "sip_other.payload", "sip.payload=" + cdPayload);
                } else {
                    appendMap(reasons, "sip_other.payload", "skip(sip.payload already=" + sipPayload + ")");
                }
            }
        }

        // 补写旧版 payload 默认值
        changed |= ensureLegacyPayloadDefault(xml, reasons);

        // /sys/panel/video_active → /sys/talk/video_active；pv==1 时 special.no_video=0，否则为 1
        {
            int pv = xml.getInt("/sys/panel/video_active", -1);
            if (pv >= 0) {
                int dst = xml.getInt("/sys/talk/video_active", -1);
                if (dst != pv) {
                    xml.setInt("/sys/talk/video_active", pv);
                    changed = true;
                    appendMap(reasons, "panel.video_active", "talk.video_active=" + pv);
                } else {
                    appendMap(reasons, "panel.video_active", "skip(talk.video_active already=" + dst + ")");
                }
                // Only pv 1 enables video. Any other non-negative value sets no_video to 1.
                int wantNoVideo = (pv == 1 ? 0 : 1);
                // MIN_VALUE for an absent key can never equal 0 or 1, so a missing no_video is
                // always written.
                int curNo = xml.hasElement("/sys/special/no_video") ? xml.getInt("/sys/special/no_video", 0) : Integer.MIN_VALUE;
                if (curNo != wantNoVideo) {
                    xml.setInt("/sys/special/no_video", wantNoVideo);
                    changed = true;
                    appendMap(reasons, "panel.video_active", "special.no_video=" + wantNoVideo);
                } else {
                    appendMap(reasons, "panel.video_active", "skip(no_video already=" + curNo + ")");
                }
            }
        }

        // 海外开锁提示音映射
        changed |= mapUnlockVoiceFromOversea(xml, reasons);

        // 清理已映射的海外源字段
        changed |= stripSysMappedSources(xml, reasons);

        return changed;
    }

    /** 存在旧键时，仅对未设置（无键/-1）的项写默认值，不覆盖已有值。 */
    private static boolean fixLegacyDryContactInputTypes(dxml xml, StringBuilder reasons) {
        // Nothing is written unless at least one of inputType0..3 exists, so configs without the
        // old keys are left alone.
        boolean anyLegacyKey = false;
        for (int i = 0; i < LEGACY_INPUT_TYPE_DEFAULTS.length; i++) {
            if (xml.hasElement("/sys/inputType" + i)) {
                anyLegacyKey = true;
                break;
            }
        }
        if (!anyLegacyKey) {
            return false;
        }
        boolean changed = false;
        for (int i = 0; i < LEGACY_INPUT_TYPE_DEFAULTS.length; i++) {
            String path = "/sys/inputType" + i;
            int want = LEGACY_INPUT_TYPE_DEFAULTS[i];
            int cur = xml.hasElement(path) ? xml.getInt(path, -1) : Integer.MIN_VALUE;
            // Only a missing key or -1 counts as unset. Other values, including other negatives,
            // are kept. For example, a missing inputType3 becomes 2.
            boolean unset = (cur == -1) || (cur == Integer.MIN_VALUE);
            if (unset) {
                xml.setInt(path, want);
                changed = true;
                appendMap(reasons, "inputType" + i,
                        (cur == Integer.MIN_VALUE ? "unset" : "-1") + "->" + want);
            }
        }
        return changed;
    }

    private static boolean voiceDestReady(String dst) {
        return sdcardFileReady(dst);
    }

    private static boolean isDestTonePath(String dst) {
        return !TextUtils.isEmpty(dst) && dst.startsWith("/ixdavo/data/prompt/tone");
    }

    /** 提示音复制到 /ixdavo/data/prompt/tone，返回目标路径，失败返回空串。 */
    private static String copyUnlockVoiceToTone(File src, String toneStem) {
        if (src == null || !src.isFile() || TextUtils.isEmpty(toneStem)) return "";
        String name = src.getName();
        String ext = "wav";
        int dot = name.lastIndexOf('.');
        // The extension comes from the last dot. A name without a dot, or ending in a dot, falls
        // back to "wav".
        if (dot >= 0 && dot < name.length() - 1) ext = name.substring(dot + 1);
        File dst = new File("/ixdavo/data/prompt/tone", toneStem + "." + ext);
        mkdirsForFile(dst.getPath());
        // An existing destination of the same length is not copied again. The result is "" if the
        // destination still does not exist.
        if (!dst.isFile() || dst.length() != src.length()) {
            utils.copyFileTo(src.getAbsolutePath(), dst.getAbsolutePath());
        }
        return dst.isFile() ? dst.getPath() : "";
    }

    /** 外部存储绝对路径换成 /sdcard 前缀；其他路径原样返回。 */
    private static String toProjectSdcardPath(String path) {
        if (TextUtils.isEmpty(path) || path.startsWith("/sdcard")) return path;
        try {
            File ext = Environment.getExternalStorageDirectory();
            if (ext == null) return path;
            String root = ext.getPath();
            // This is a plain prefix match. With a root of "/storage/emulated/0",
            // "/storage/emulated/0/http/logo" becomes "/sdcard/http/logo".
            if (path.startsWith(root)) return "/sdcard" + path.substring(root.length());
        } catch (Throwable ignore) {
        }
        return path;
    }

}
