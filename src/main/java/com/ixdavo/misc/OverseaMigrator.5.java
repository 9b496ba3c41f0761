package com.ixdavo.misc;

import android.text.TextUtils;
import com.ixdavo.v700.dxml;
import com.ixdavo.v700.sys;
import java.io.File;
import java.util.List;

public final class OverseaMigrator {

    private interface LegacySipProbe {
        boolean test(dxml p, int max);
    }

    private static final class MigrationIOException extends RuntimeException {
        MigrationIOException(String msg) {
            super(msg);
        }

        MigrationIOException(String msg, Throwable cause) {
            super(msg, cause);
        }
    }
    /**
     * Each value is read from the concierge node first and then from the quick node.
     * Integer.MIN_VALUE marks a value as absent, so a stored MIN_VALUE also reads as absent.
     * Example output: "concierge_mode=1; concierge_enable=absent; concierge_code=-".
     */
    private static String snapshotSysSpecialConcierge(dxml sp) {
        int mode = sp.getInt("/sys/concierge/concierge_mode", Integer.MIN_VALUE);
        if (mode == Integer.MIN_VALUE) {
            mode = sp.getInt("/sys/quick/concierge_mode", Integer.MIN_VALUE);
        }
        int enable = sp.getInt("/sys/concierge/concierge_enable", Integer.MIN_VALUE);
        if (enable == Integer.MIN_VALUE) {
            enable = sp.getInt("/sys/quick/concierge_enable", Integer.MIN_VALUE);
        }
        String code = readLegacyConciergeCallCode(sp);
        return "concierge_mode=" + (mode == Integer.MIN_VALUE ? "absent" : mode)
                + "; concierge_enable=" + (enable == Integer.MIN_VALUE ? "absent" : enable)
                + "; concierge_code=" + probeNonEmpty(code);
    }

    /**
     * 旧版 concierge 呼出号码 (concierge_code)：依次尝试 concierge / quick 节点, 空或 null 都当为空。
     */
    private static String readLegacyConciergeCallCode(dxml sp) {
        String callCode = sp.getText("/sys/concierge/concierge_code", "");
        if (TextUtils.isEmpty(callCode)) {
            // Each node is tried with and without the leading slash, and the first non-empty value
            // wins.
            callCode = sp.getText("sys/concierge/concierge_code", "");
        }
        if (TextUtils.isEmpty(callCode)) {
            callCode = sp.getText("/sys/quick/concierge_code", "");
        }
        if (TextUtils.isEmpty(callCode)) {
            callCode = sp.getText("sys/quick/concierge_code", "");
        }
        return callCode == null ? "" : callCode.trim();
    }

    /**
     * 把旧版 sys_special.xml 里的 concierge 模式迁到新位置:
     *   sys_special.concierge_mode   ->  panel.concierge_forward
     *
     *  仅当 panel.concierge_forward 为哨兵 -1 时迁移。
     *  sys_special.xml 缺失 -> panel.concierge_forward 写 0 (默认顺序呼叫)。
     */
    private static boolean patchConciergeForwardFromSysSpecial(dxml sysXml,
                                                               String cfgRoot,
                                                               StringBuilder reasons,
                                                               String logSource) {

        // 仅当当前值是哨兵 -1 时迁移( 已设值则跳过)
        int cur = sysXml.getInt("/sys/panel/concierge_forward", Integer.MIN_VALUE);
        // A missing node (MIN_VALUE) is skipped like any set value. Only an explicit -1 is
        // migrated, so a value that was already migrated is never overwritten.
        if (cur != -1) {
            logStep(logSource, "concierge_forward", "skipped", cfgRoot,
                    cur == Integer.MIN_VALUE ? "panel.concierge_forward absent (need sentinel -1)"
                            : "panel.concierge_forward already=" + cur);
            return false;
        }

        String spPath = cfgPath(cfgRoot, "/ixdavo/cfg/sys_special.xml");
        File spFile = new File(spPath);

        // With no sys_special file this still counts as a change, so the caller saves sys.xml with
        // 0.
        if (!spFile.isFile()) {
            sysXml.setInt("/sys/panel/concierge_forward", 0);
            appendMap(reasons, "sys_special.concierge_mode", "panel.concierge_forward=0 (no sys_special, default sequential)");
            logStep(logSource, "concierge_forward", "ok", spPath, "no sys_special -> panel.concierge_forward=0");
            return true;
        }

        dxml sp = new dxml();
        // On a load failure nothing is written and -1 is kept, so a later run tries again.
        if (!sp.load(spPath)) {
            logStep(logSource, "concierge_forward", "failed", spPath, "sys_special load fail");
            return false;
        }

        // 读旧模式: concierge 节点优先, 其次 quick 节点, 都没有则按 0
        int legacyMode = sp.getInt("/sys/concierge/concierge_mode", Integer.MIN_VALUE);
        if (legacyMode == Integer.MIN_VALUE) {
            legacyMode = sp.getInt("/sys/quick/concierge_mode", Integer.MIN_VALUE);
        }
        if (legacyMode == Integer.MIN_VALUE) {
            legacyMode = 0;
        }

        // 映射 + 写入
        int target = mapLegacyConciergeModeToPanel(legacyMode);
        sysXml.setInt("/sys/panel/concierge_forward", target);
        appendMap(reasons, "sys_special.concierge_mode", "panel.concierge_forward=" + target);
        logStep(logSource, "concierge_forward", "ok", spPath, "legacy_mode=" + legacyMode + " -> panel.concierge_forward=" + target);
        return true;
    }

    // OTA 与 RESTORE 用不同的导出节点判定
    private static boolean shouldExportConfigsFromSys(dxml p, String logSource) {
        // Only the exact string "OTA" uses the OTA node set. Any other source, including null,
        // gets the restore check.
        return "OTA".equals(logSource) ? hasSysExportNodes(p) : hasSysExportNodesForRestore(p);
    }

    /**
     * 旧版 OSD 文字颜色 -> 新版颜色: 旧 0 -> 黑色; 其它 -> 白色。
     * ARGB32 无符号十进制: 白=0xFFFFFFFF=4294967295, 黑=0xFF000000=4278190080。
     */
    private static String mapLegacyOsdFontColor(int legacy) {
        return legacy == 0 ? "4278190080" : "4294967295";
    }

    // 旧 light 0 -> 2, 其它 -> 1
    private static int mapLegacyRtspLightMode(int legacyLight) {
        return legacyLight == 0 ? 2 : 1;
    }

    /**
     * Returns true when sys_video.xml was saved or sys was changed in memory. Changes to sys are
     * not saved here, so the caller must save sys.xml.
     */
    private static boolean exportLegacyVideoConfigs(dxml sys, String logSource, String cfgRoot) {
        // 旧 sys.xml 的 /sys/rtsp/osd、osdcolor、enable 写入 sys_video.xml; /sys/rtsp/light 写入 sys.xml 的 /sys/light
        boolean hasLegacyOsd = sys.hasElement("/sys/rtsp/osd") || sys.hasElement("/sys/rtsp/osdcolor");
        boolean hasLegacyRtsp = sys.hasElement("/sys/rtsp/enable");
        boolean hasLegacyLight = sys.hasElement("/sys/rtsp/light");
        // Returns before touching sys_video.xml when there is no legacy rtsp node at all.
        if (!hasLegacyOsd && !hasLegacyRtsp && !hasLegacyLight) return false;

        String videoPath = cfgPath(cfgRoot, "/ixdavo/cfg/sys_video.xml");
        dxml video = new dxml();
        prepareDxmlForExport(video, videoPath, "sys_video.xml", logSource);

        boolean changedVideo = false;
        boolean changedSys = false;
        if (hasLegacyOsd) {
            // Legacy defaults when only some nodes exist: osd=0, osdcolor=1 (white), enable=1,
            // light=1 (mode 1).
            int enable = sys.getInt("/sys/rtsp/osd", 0);
            String fontColor = mapLegacyOsdFontColor(sys.getInt("/sys/rtsp/osdcolor", 1));
            // The -1 default makes a missing destination node always count as a change.
            if (video.getInt("/sys/video_osd/timestamp/enable", -1) != enable) {
                video.setInt("/sys/video_osd/timestamp/enable", enable);
                changedVideo = true;
            }
            // The colour is stored as decimal text, so it is compared as a string and not as an
            // int.
            if (!TextUtils.equals(video.getText("/sys/video_osd/font_color", ""), fontColor)) {
                video.setText("/sys/video_osd/font_color", fontColor);
                changedVideo = true;
            }
        }
        if (hasLegacyRtsp) {
            int enable = sys.getInt("/sys/rtsp/enable", 1);
            if (video.getInt("/sys/rtsp/main/enable", -1) != enable) {
                video.setInt("/sys/rtsp/main/enable", enable);
                changedVideo = true;
            }
        }
        if (hasLegacyLight) {
            int mode = mapLegacyRtspLightMode(sys.getInt("/sys/rtsp/light", 1));
            if (sys.getInt("/sys/light/mode", -1) != mode) {
                sys.setInt("/sys/light/mode", mode);
                changedSys = true;
            }
            if (sys.getInt("/sys/light/real_mode", -1) != mode) {
                sys.setInt("/sys/light/real_mode", mode);
                changedSys = true;
            }
        }
        // An unchanged sys_video.xml is neither backed up nor written.
        if (!changedVideo) return changedSys;
        // A backup must exist before overwriting. A failed backup aborts the whole migration by
        // throwing.
        if (!backup(videoPath, logSource)) {
            throw new MigrationIOException("export legacy video: backup failed " + videoPath);
        }
        // The directory of sys_video.xml may not exist yet.
        mkdirsForFile(videoPath);
        video.save(videoPath);
        logStep(logSource, "sys_video.xml", "ok", videoPath, "legacy rtsp/osd exported" + (changedSys ? "; sys.light updated" : ""));
        return true;
    }

    private static boolean hasOverseaAccess(String parent) {
        String ax = cfgPath(parent, "/ixdavo/cfg/sys_access.xml");
        if (!new File(ax).isFile()) return false;
        dxml p = new dxml();
        if (!p.load(ax)) return false;
        // 有分组记录, 或有旧 DTMF 节点
        if (p.getInt("/access/group/max", 0) > 0) return true;
        return sysAccessHasLegacyDtmfNodes(p);
    }

    private static boolean hasLegacyContacts(String parent) {
        return hasLegacySipXml(cfgPath(parent, "/ixdavo/cfg/contacts.xml"), (p, max) -> contactsNeedsPatch(p, max));
    }

    private static boolean hasLegacyConcierge(String parent) {
        return hasLegacySipXml(cfgPath(parent, "/ixdavo/cfg/concierge.xml"), OverseaMigrator::conciergeHasLegacySipAccount);
    }

    private static boolean hasLegacyForward(String parent) {
        return hasLegacySipXml(cfgPath(parent, "/ixdavo/cfg/forward.xml"), OverseaMigrator::forwardHasLegacySipAccount);
    }

    /** 文件存在、可加载且 /sys/max > 0 时, 交给 legacy 判定。 */
    private static boolean hasLegacySipXml(String path, LegacySipProbe legacy) {
        if (!new File(path).isFile()) return false;
        dxml p = new dxml();
        if (!p.load(path)) return false;
        // A missing or non-positive /sys/max means no legacy entries, and the probe is never
        // called.
        int max = p.getInt("/sys/max", 0);
        return max > 0 && legacy.test(p, max);
    }

    // === txt === 是否有含至少 19 个逗号的行
    private static boolean txtHasMinUserCols(String txtPath) {
        File f = new File(txtPath);
        if (!f.isFile()) return false;

        List<String> lines = readAllLinesUtf8(txtPath);
        // 19 commas means a line with at least 20 columns.
        return hasLineWithMinCommaCount(lines, 19);
    }

    // === sys.xml 映射落地 + 遗留节点清理 ===
    private static boolean patchSysFile(String path, String logSource, String cfgRoot, boolean sipCloud) {
        if (!new File(path).isFile()) {
            logStep(logSource, "sys.xml", "missing", path, "absent");
            // The OTA summary status ("missing", "failed", "ok", "unchanged") is what otaDiskHint
            // reads later.
            if ("OTA".equals(logSource)) putOtaSumm("sys.xml", "missing");
            return false;
        }

        StringBuilder reasons = new StringBuilder();
        dxml p = new dxml();
        if (!p.load(path)) {
            logStep(logSource, "sys.xml", "failed", path, "load fail");
            if ("OTA".equals(logSource)) putOtaSumm("sys.xml", "failed");
            return false;
        }

        // This probe is taken before any map runs, so the verdict can compare the source state
        // with the result.
        String probeBefore = snapshotSysMigrateKeys(p);
        logStep(logSource, "sys.xml.probe", "before", path, probeBefore);

        boolean ch = applySysMaps(p, reasons, logSource);

        // RESTORE: logo 优先取恢复包中的文件, 否则取 /sdcard/http/logo
        if ("RESTORE".equals(logSource)) {
            String stagedLogo = cfgPath(cfgRoot, "/sdcard/http/logo");
            // A logo inside the restore tree under cfgRoot is preferred. Otherwise the live
            // /sdcard/http/logo path is used.
            ch |= mapLogoFromFile(p, reasons, new File(stagedLogo).isFile() ? stagedLogo : "/sdcard/http/logo");
        }

        // 旧 sys_special.concierge_mode -> panel.concierge_forward
        ch |= patchConciergeForwardFromSysSpecial(p, cfgRoot, reasons, logSource);

        // mqtt 环境类型仅 OTA 时处理
        if ("OTA".equals(logSource)) ensureMqttEnvType(p, logSource, cfgRoot);

        // The export must run before stripping, because it reads the very nodes that stripping
        // removes.
        if (shouldExportConfigsFromSys(p, logSource) || sipCloud) ch |= exportConfigsFromSys(p, logSource, cfgRoot, sipCloud);
        // Stripping runs even when the export was skipped.
        ch |= stripSysExportedNodes(p, logSource);

        String probeAfter = snapshotSysMigrateKeys(p);
        logStep(logSource, "sys.xml.probe", "after", path, probeAfter);

        if (ch) {
            // sys.xml is only written after a successful backup. A failure throws instead of
            // saving.
            if (!backup(path, logSource)) {
                throw new MigrationIOException("patchSysFile: backup failed for " + path);
            }
            p.save(path);
            String map = reasons.toString().trim();
            String ex = p.getText("/sys/sip/line_1/ex_user", "");
            if (!TextUtils.isEmpty(ex)) {
                String exInfo = "line_1.ex_user=" + ex + " enable=" + p.getInt("/sys/sip/line_1/ex_enable", 0);
                map = map.isEmpty() ? exInfo : (map + " | " + exInfo);
            }
            logStep(logSource, "sys.xml", "ok", path, map.isEmpty() ? "maps=0" : ("maps=" + map));
            logStep(logSource, "sys.xml.verdict", "ok", path,
                    buildSysMigrateVerdict(probeBefore, probeAfter, true, map));
            if ("OTA".equals(logSource)) putOtaSumm("sys.xml", "ok");
        } else {
            logStep(logSource, "sys.xml", "unchanged", path, "no maps; sources likely already stripped | " + probeBefore);
            logStep(logSource, "sys.xml.verdict", "unchanged", path,
                    buildSysMigrateVerdict(probeBefore, probeAfter, false, ""));
            if ("OTA".equals(logSource)) putOtaSumm("sys.xml", "unchanged");
        }

        // This runs on the in-memory result whether or not the file changed.
        syncUnlockVoiceJvm(p);

        // RESTORE: 用迁移后的 sys.xml 刷新内存中的 special_advanced.logo
        if ("RESTORE".equals(logSource)) {
            // The current in-memory value is kept when the node is missing.
            sys.special_advanced.logo = p.getInt("/sys/special_advanced/logo", sys.special_advanced.logo);
        }

        return ch;
    }

    /**
     * Builds "key=value; key=value" pairs. buildSysMigrateVerdict matches these labels as
     * substrings, so renaming a key or value form changes the verdicts.
     */
    private static String snapshotSysMigrateKeys(dxml p) {
        StringBuilder sb = new StringBuilder(360);
        appendProbeKv(sb, "src.new_sip_0", describeNewSipProbe(p, 0));
        appendProbeKv(sb, "src.new_sip_1", describeNewSipProbe(p, 1));
        appendProbeKv(sb, "src.home_intro", p.hasElement("/sys/other/home_intro")
                ? (TextUtils.isEmpty(p.getText("/sys/other/home_intro", ""))
                ? "empty" : "len=" + p.getText("/sys/other/home_intro", "").trim().length())
                : "absent");
        String prefIntro = p.getText("/sys/preference/introduction", "");
        appendProbeKv(sb, "dst.pref.intro", TextUtils.isEmpty(prefIntro)
                ? "-" : ("__UNSET__".equals(prefIntro) ? "__UNSET__" : ("len=" + prefIntro.length())));
        if (p.hasElement("/sys/sip_other")) {
            appendProbeKv(sb, "src.sip_other.payload", String.valueOf(p.getInt("/sys/sip_other/payload", -1)));
            appendProbeKv(sb, "src.sip_other.ring", String.valueOf(p.getInt("/sys/sip_other/ring_code", -1)));
        } else {
            appendProbeKv(sb, "src.sip_other", "absent");
        }
        appendProbeKv(sb, "src.panel.video_active", p.hasElement("/sys/panel/video_active")
                ? String.valueOf(p.getInt("/sys/panel/video_active", -1)) : "absent");
        appendProbeKv(sb, "dst.sip.user", probeNonEmpty(p.getText("/sys/sip/ex_user", "")));
        appendProbeKv(sb, "dst.sip.en", String.valueOf(p.getInt("/sys/sip/ex_enable", -1)));
        appendProbeKv(sb, "dst.line1.user", probeNonEmpty(p.getText("/sys/sip/line_1/ex_user", "")));
        appendProbeKv(sb, "dst.line1.en", String.valueOf(p.getInt("/sys/sip/line_1/ex_enable", -1)));
        appendProbeKv(sb, "dst.payload.h264", p.hasElement("/sys/payload/h264")
                ? String.valueOf(p.getInt("/sys/payload/h264", -1)) : "absent");
        appendProbeKv(sb, "dst.talk.video_active", String.valueOf(p.getInt("/sys/talk/video_active", -1)));
        appendProbeKv(sb, "dst.special.no_video", p.hasElement("/sys/special/no_video")
                ? String.valueOf(p.getInt("/sys/special/no_video", -1)) : "absent");
        int cf = p.getInt("/sys/panel/concierge_forward", Integer.MIN_VALUE);
        appendProbeKv(sb, "dst.panel.concierge_forward", cf != Integer.MIN_VALUE ? String.valueOf(cf) : "absent");
        return sb.toString();
    }

    private static void appendProbeKv(StringBuilder sb, String k, String v) {
        if (sb.length() > 0) sb.append("; ");
        sb.append(k).append('=').append(v);
    }

    private static String probeNonEmpty(String s) {
        return TextUtils.isEmpty(s) ? "-" : s;
    }

    private static String describeNewSipProbe(dxml p, int line) {
        String base = "/sys/new_sip_" + line;
        if (!p.hasElement(base)) return "absent";
        String user = p.getText(base + "/user_name", "");
        String register = p.getText(base + "/register_name", "");
        int en = p.getInt(base + "/enable", 0);
        String addr = p.getText(base + "/domain", "");
        int h264 = p.getInt(base + "/h264", 0);
        // A line counts as "empty" when user, register name, domain and enable are all blank or 0.
        // h264 is ignored for this test.
        if (TextUtils.isEmpty(user) && TextUtils.isEmpty(register) && en == 0 && TextUtils.isEmpty(addr))
            return "empty(h264=" + h264 + ")";
        return "en=" + en + ",user=" + probeNonEmpty(user)
                + ",domain=" + probeNonEmpty(addr) + ",h264=" + h264;
    }

    /**
     * The checks are ordered and the first match wins. The first two look for markers in the map
     * text, not in the probes. Example: ch=false with both new_sip lines, sip_other and
     * video_active absent gives the "no overseas sources" cause.
     */
    private static String buildSysMigrateVerdict(String before, String after, boolean ch, String map) {
        if (map != null && map.contains("skipped(dst filled")) {
            return "CAUSE: new_sip present but dst SIP already had ex_user/ex_userid; source dropped without overwrite | maps=" + map;
        }
        if (map != null && map.contains("KEEP unmapped")) {
            return "WARN: home_intro not copied to pref.intro, source kept | maps=" + map;
        }
        // "=en=" matches a filled new_sip line and "=empty" matches a blank one. Either means the
        // node exists.
        boolean srcNewSipAny = before != null && (before.contains("src.new_sip_0=en=") || before.contains("src.new_sip_1=en=")
                || before.contains("src.new_sip_0=empty") || before.contains("src.new_sip_1=empty"));
        boolean srcNewSipNone = before != null && before.contains("src.new_sip_0=absent") && before.contains("src.new_sip_1=absent");
        boolean srcSipOtherAbs = before != null && before.contains("src.sip_other=absent");
        boolean srcVideoAbs = before != null && before.contains("src.panel.video_active=absent");
        boolean srcIntroAbs = before != null && before.contains("src.home_intro=absent");
        if (!ch && srcNewSipNone && srcSipOtherAbs && srcVideoAbs) {
            return "CAUSE: cfg had no overseas sources at migrate time (new_sip/sip_other/panel.video_active"
                    + (srcIntroAbs ? "/home_intro" : "") + " absent).";
        }
        if (ch && after != null) {
            // "-" means pref.intro is empty after the maps.
            boolean introWarn = after.contains("dst.pref.intro=-") || after.contains("dst.pref.intro=__UNSET__");
            boolean srcIntroNonEmpty = before != null && before.contains("src.home_intro=len=");
            if (srcIntroNonEmpty && introWarn) {
                return "WARN: had home_intro but pref.intro empty after maps | " + map;
            }
        }
        if (!ch && srcNewSipAny) {
            return "CAUSE: sources present but applySysMaps made no change (unexpected) | before=" + before;
        }
        if (ch && after != null) {
            boolean line1User = after.contains("dst.line1.user=-");
            boolean srcNewSipAny1 = before != null && before.contains("src.new_sip_1=en=");
            // Warns only when the map text has no new_sip_1 entry, since a mapped entry would
            // explain the empty line.
            if (srcNewSipAny1 && line1User && map != null && !map.contains("new_sip_1")) {
                return "WARN: had new_sip_1 account but line1 still empty after maps | " + map;
            }
        }
        if (ch) return "OK: maps applied | " + (TextUtils.isEmpty(map) ? "maps=0" : map);
        return "INFO: unchanged with partial sources | " + before;
    }

    private static String otaDiskHint() {
        String sys = getOtaSumm("sys.xml");
        // Keyed on the status strings that patchSysFile stores under "sys.xml". Any other value
        // falls through to the raw token.
        if ("unchanged".equals(sys)) {
            return "sys.xml unchanged \u2192 overseas SIP/video/payload sources were already gone before migrator; "
                    + "later UI defaults are expected.";
        }
        if ("ok".equals(sys)) {
            return "sys.xml mapped; if UI still wrong, check maps=/probe for skip(dst filled) or concierge/forward/unlock steps. log="
                    + "/ixdavo/data/oversea_migrate.log";
        }
        if ("missing".equals(sys)) {
            return "sys.xml missing at OTA disk time.";
        }
        if ("failed".equals(sys)) {
            return "sys.xml step failed \u2014 see abort/stack above.";
        }
        return "sys.xml=" + summToken(sys);
    }

    // sys.xml 不存在时先做标记, 再按无 sys 处理 mqtt 环境类型
    private static String ensureMqttEnvTypeFromSysFile(String sysPath, String logSource, String cfgRoot) {
        if (!new File(sysPath).isFile()) {
            // The mark is set before the env type is worked out with no sys data.
            markOpenFrom30();
            return ensureMqttEnvType(null, logSource, cfgRoot);
        }
        dxml sys = new dxml();
        if (!sys.load(sysPath)) {
            logStep(logSource, "mqtt_region_conf.xml", "failed", sysPath, "sys load fail for env");
            // On a load failure ensureMqttEnvType is not called at all.
            return "failed";
        }
        return ensureMqttEnvType(sys, logSource, cfgRoot);
    }

}
