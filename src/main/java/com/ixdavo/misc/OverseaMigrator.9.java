package com.ixdavo.misc;

import android.content.Intent;
import android.text.TextUtils;
import com.ixdavo.v700.dxml;
import com.ixdavo.v700.sys;
import java.io.File;
import java.util.Locale;

public final class OverseaMigrator {
    /**
     * Each row is {source path node, destination path node, destination file-name node, copy
     * prefix}. Only row 0 gets the legacy unlock_volume fallbacks and the sdcard scan, because
     * mapUnlockVoiceFromOversea passes i == 0.
     */
    private static final String[][] LEGACY_UNLOCK_VOICE_MAPS = new String[][]{
            {"/sys/unlock_volume/unlock_success_path", "/sys/volume/custom_prompt_unlock_success_path", "/sys/volume/custom_prompt_unlock_success_filename", "unlock_success"},
    };

    /**
     * 路径是否指向 sdcard 语音目录
     */
    private static boolean isSdcardVoicePath(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        // The last test covers the middle one, so any path containing "/voice/" counts. For
        // example, "/data/voice/a.wav" returns true.
        return path.startsWith("/sdcard/http/voice")
                || path.contains("/http/voice/")
                || path.contains("/voice/");
    }

    /**
     * 解析旧语音源：先按原路径查找，再按文件名在 /sdcard/http/voice 下查找
     */
    private static File resolveLegacyVoiceSrc(String srcPath, String srcName) {
        if (!TextUtils.isEmpty(srcPath)) {
            File f = resolveSdcardPath(srcPath);
            if (f.isFile()) {
                return f;
            }
            // This retries the same file name under the sdcard voice directory. For example,
            // "/old/dir/1.wav" becomes "/sdcard/http/voice/1.wav".
            String n = f.getName();
            if (!TextUtils.isEmpty(n)) {
                f = resolveSdcardPath(new File("/sdcard/http/voice", n).getPath());
                if (f.isFile()) {
                    return f;
                }
            }
        }
        if (!TextUtils.isEmpty(srcName)) {
            File f = resolveSdcardPath(new File("/sdcard/http/voice", srcName).getPath());
            if (f.isFile()) {
                return f;
            }
        }
        return null;
    }


    /** 是否带旧格式开门声源 */
    private static boolean hasUnlockVolumeSrc(dxml x) {
        return !TextUtils.isEmpty(x.getText("/sys/unlock_volume/unlock_success_path", ""))
                || !TextUtils.isEmpty(x.getText("/sys/unlock_volume/path", ""))
                || !TextUtils.isEmpty(x.getText("/sys/unlock_volume/file_name", ""));
    }

    private static boolean mapUnlockVoiceFromOversea(dxml z, StringBuilder map) {
        boolean changed = false;
        for (int i = 0; i < LEGACY_UNLOCK_VOICE_MAPS.length; i++) {
            changed |= mapOneUnlockVoice(z, map, LEGACY_UNLOCK_VOICE_MAPS[i],
                    i == 0);
        }
        return changed;
    }

    /**
     * srcDstDir[0]=源路径节点, [1]=目标路径节点, [2]=目标文件名节点, [3]=目标文件名前缀
     */
    private static boolean mapOneUnlockVoice(dxml z, StringBuilder map,
                                             String[] srcDstDir, boolean allowUnlockFallback) {
        String dezhi = srcDstDir[1], deze = srcDstDir[2], deval = srcDstDir[3];
        String destPath = z.getText(dezhi, "");
        // A destination that isDestTonePath accepts is left alone and reports no change.
        if (isDestTonePath(destPath)) {
            return false;
        }
        // A ready destination outside the sdcard voice directories is kept. A ready one still
        // under them is migrated again so it gets copied.
        if (voiceDestReady(destPath) && !isSdcardVoicePath(destPath)) {
            return false;
        }
        String srcPath = z.getText(srcDstDir[0], "");
        String srcName = "";
        if (allowUnlockFallback) {
            if (TextUtils.isEmpty(srcPath)) {
                srcPath = z.getText("/sys/unlock_volume/path", "");
                srcName = z.getText("/sys/unlock_volume/file_name", "");
            }
            // When no legacy source exists but the destination itself points at sdcard voice, that
            // path and its stored file name become the source.
            if (TextUtils.isEmpty(srcPath) && isSdcardVoicePath(destPath)) {
                srcPath = destPath;
                srcName = z.getText(deze, "");
            }
        }
        File src = resolveLegacyVoiceSrc(srcPath, srcName);
        // 源路径找不到时，扫描 sdcard 旧语音目录
        if ((src == null || !src.isFile()) && allowUnlockFallback) {
            src = findLegacyUnlockVoiceFile();
        }
        if (src == null || !src.isFile()) {
            return false;
        }
        // A file name taken from the legacy nodes wins over the resolved file's own name.
        if (TextUtils.isEmpty(srcName)) {
            srcName = src.getName();
        }
        String copied = copyUnlockVoiceToTone(src, deval);
        // If the copy fails, the sdcard path is still written to the destination and the map
        // records "copy fail". The method still returns true.
        if (TextUtils.isEmpty(copied)) {
            copied = toProjectSdcardPath(src.getPath());
            appendMap(map, deval + ".file", copied + " (copy fail, keep sdcard)");
        } else {
            appendMap(map, deval + ".file", copied);
        }
        z.setText(dezhi, copied);
        z.setText(deze, srcName);
        return true;
    }

    /** 优先 1.wav，否则取目录下任意 wav */
    private static File findLegacyUnlockVoiceFile() {
        // 1.wav is preferred. Otherwise the first .wav in listFiles order is used, and that order
        // is not defined. Locale.US keeps the extension check independent of the device locale.
        File preferred = resolveSdcardPath("/sdcard/http/voice/1.wav");
        if (preferred.isFile()) {
            return preferred;
        }
        File dir = resolveSdcardPath("/sdcard/http/voice");
        File[] files = dir.listFiles();
        // listFiles returns null when the directory is missing or cannot be read.
        if (files == null) {
            return null;
        }
        for (File f : files) {
            if (f.isFile() && f.getName().toLowerCase(Locale.US).endsWith(".wav")) {
                return f;
            }
        }
        return null;
    }

    private static void syncUnlockVoiceJvm(dxml dx) {
        sys.volume.custom_prompt_unlock_success_path = dx.getText("/sys/volume/custom_prompt_unlock_success_path", "");
        sys.volume.custom_prompt_unlock_success_filename = dx.getText("/sys/volume/custom_prompt_unlock_success_filename", "");
        sys.volume.custom_prompt_unlock_failed_path = dx.getText("/sys/volume/custom_prompt_unlock_failed_path", "");
        sys.volume.custom_prompt_unlock_failed_filename = dx.getText("/sys/volume/custom_prompt_unlock_failed_filename", "");
        sys.volume.custom_prompt_calling_path = dx.getText("/sys/volume/custom_prompt_calling_path", "");
        sys.volume.custom_prompt_calling_filename = dx.getText("/sys/volume/custom_prompt_calling_filename", "");
        sys.volume.custom_prompt_call_no_answer_path = dx.getText("/sys/volume/custom_prompt_call_no_answer_path", "");
        sys.volume.custom_prompt_call_no_answer_filename = dx.getText("/sys/volume/custom_prompt_call_no_answer_filename", "");
        sys.volume.custom_prompt_tamper_alarm_path = dx.getText("/sys/volume/custom_prompt_tamper_alarm_path", "");
        sys.volume.custom_prompt_tamper_alarm_filename = dx.getText("/sys/volume/custom_prompt_tamper_alarm_filename", "");
        // A failure to reload the sound pool is swallowed so the field sync above still counts.
        try {
            Sound.loadAlarmSoundPoolMap();
        } catch (Throwable throwable) {
        }
    }

    private static void syncSdcardExtrasJvm(dxml dx) {
        syncUnlockVoiceJvm(dx);
        // logo keeps its current value when the node is absent, but the background path resets to
        // empty.
        sys.special_advanced.logo = dx.getInt("/sys/special_advanced/logo", sys.special_advanced.logo);
        sys.background.file_path = dx.getText("/sys/background/file_path", "");
        try {
            if (SysTalk.mContext != null) {
                SysTalk.mContext.sendBroadcast(new Intent("action_set_desktop_bg"));
            }
        } catch (Throwable throwable) {
        }
    }

    /** sdcard 就绪后通知界面刷新桌面背景与联系人 */
    private static void refreshUiAfterSdcardReady() {
        try {
            if (SysTalk.mContext != null) {
                SysTalk.mContext.sendBroadcast(new Intent("action_set_desktop_bg"));
                SysTalk.mContext.sendBroadcast(new Intent("event_talk_refresh_contact"));
                SysTalk.mContext.sendBroadcast(new Intent("action_change_contract_data"));
            }
        } catch (Throwable throwable) {
        }
    }

    /**
     * @return true if the document was modified
     */
    private static boolean mapNewSip(dxml z, StringBuilder map) {
        boolean changed = false;
        // Only new_sip_0 and new_sip_1 are handled. Index 0 maps to /sys/sip and index 1 to
        // /sys/sip/line_1.
        for (int i = 0; i < 2; i++) {
            String src = "/sys/new_sip_" + i;
            if (!z.hasElement(src)) {
                continue;
            }
            String u = z.getText(src + "/user_name", "");
            String ex = z.getText(src + "/register_name", "");
            int en = z.getInt(src + "/enable", 0);
            String dom = z.getText(src + "/domain", "");
            String prox = z.getText(src + "/proxy", "");
            // An entry is "empty" when user, register name, domain and proxy are blank and enable
            // is 0. h264 alone does not make it non-empty. Its value is only salvaged into
            // /sys/payload/h264 when that node is absent or <= 0.
            boolean legacyEmpty = TextUtils.isEmpty(u) && TextUtils.isEmpty(ex)
                    && en == 0 && TextUtils.isEmpty(dom) && TextUtils.isEmpty(prox);
            if (legacyEmpty) {
                int srcH = z.getInt(src + "/h264", 0);
                if (srcH > 0) {
                    int dstPay = z.hasElement("/sys/payload/h264")
                            ? z.getInt("/sys/payload/h264", -1) : -1;
                    if (dstPay <= 0) {
                        z.setInt("/sys/payload/h264", srcH);
                        changed = true;
                        appendMap(map, "new_sip_" + i + ".h264",
                                "payload.h264=" + srcH);
                    } else {
                        appendMap(map, "new_sip_" + i,
                                "strip_empty(h264 unused, payload.h264=" + dstPay + ")");
                    }
                } else {
                    appendMap(map, "new_sip_" + i, "strip_empty");
                }
                changed |= removeSysNode(z, src);
                continue;
            }
            String dstVoip = (i == 0) ? "/sys/sip" : "/sys/sip/line_1";
            String dstEx = z.getText(dstVoip + "/ex_user", "");
            String dstEx2 = z.getText(dstVoip + "/ex_userid", "");
            // An existing account at the destination is never merged or overwritten. The source
            // node is dropped instead.
            if (!TextUtils.isEmpty(dstEx) || !TextUtils.isEmpty(dstEx2)) {
                // 目标已有账号，不覆盖，丢弃源节点
                changed |= removeSysNode(z, src);
                appendMap(map, (i == 0) ? "new_sip_0" : "new_sip_1",
                        "skipped(dst filled user=" + probeNonEmpty(dstEx)
                                + ",userid=" + probeNonEmpty(dstEx2)
                                + "; drop src user=" + probeNonEmpty(u) + ")");
                continue;
            }
            String dn = z.getText(src + "/display_name", "");
            String pw = z.getText(src + "/password", "");
            int transport = z.getInt(src + "/transport", 0);
            int dnsSrv = z.getInt(src + "/dns_srv", 0);
            int expires = z.getInt(src + "/expiration", 1800);
            String domPort = z.getText(src + "/port", "");
            String proxyPort = z.getText(src + "/proxy_port", "");
            int h264 = z.getInt(src + "/h264", 0);
            // Blank ports default to 5060 for both the domain and the proxy.
            if (TextUtils.isEmpty(domPort)) {
                domPort = "5060";
            }
            if (TextUtils.isEmpty(proxyPort)) {
                proxyPort = "5060";
            }
            String domNorm = normalizeSipHost(dom);
            String proxNorm = normalizeSipHost(prox);
            z.setInt(dstVoip + "/ex_enable", en);
            z.setText(dstVoip + "/display_name", dn);
            z.setText(dstVoip + "/ex_user", u);
            z.setText(dstVoip + "/ex_userid", ex);
            z.setText(dstVoip + "/passwd", pw);
            z.setInt(dstVoip + "/ex_transport", transport);
            z.setInt(dstVoip + "/dns_srv", dnsSrv);
            z.setInt(dstVoip + "/expires", expires);
            z.setText(dstVoip + "/realm", domNorm);
            z.setText(dstVoip + "/realm_port", domPort);
            // Example: domain "sip:1001@host;transport=tcp" with a blank port normalizes to "host"
            // and gives "sip:host:5060".
            if (!TextUtils.isEmpty(domNorm)) {
                z.setText(dstVoip + "/proxy", "sip:" + domNorm + ":" + domPort);
            } else {
                // An empty domain writes the bare "sip:", while an empty proxy writes an empty
                // outbound.
                z.setText(dstVoip + "/proxy", "sip:");
            }
            if (!TextUtils.isEmpty(proxNorm)) {
                z.setText(dstVoip + "/outbound", "sip:" + proxNorm + ":" + proxyPort);
            } else {
                z.setText(dstVoip + "/outbound", "");
            }
            z.setText(dstVoip + "/outbound_port", proxyPort);
            if (h264 > 0) {
                z.setInt(dstVoip + "/payload", h264);
                if (i == 0) {
                    z.setInt("/sys/payload/h264", h264);
                    z.setInt("/sys/sip/payload", h264);
                } else {
                    int dstPay = z.hasElement("/sys/payload/h264")
                            ? z.getInt("/sys/payload/h264", -1) : -1;
                    if (dstPay <= 0) {
                        z.setInt("/sys/payload/h264", h264);
                    }
                }
            }
            changed = true;
            String srcKey = (i == 0) ? "new_sip_0" : "new_sip_1";
            String dstKey = (i == 0) ? "sys.sip" : "sys.sip.line_1";
            appendMap(map, srcKey, dstKey + "(user=" + probeNonEmpty(u)
                    + ",en=" + en + ")");
            // 已映射到 /sys/sip，删除源节点
            z.removeElement(src);
        }
        return changed;
    }

    /**
     * SIP 未配置时，清除残留为机型名的 display_name
     */
    private static boolean sanitizeLegacySipDisplayName(dxml z, StringBuilder map) {
        String ex = z.getText("/sys/sip/ex_user", "");
        if (TextUtils.isEmpty(ex)) {
            ex = z.getText("/sys/sip/user", "");
        }
        // ex_enable is used when present. enable is read only when ex_enable is absent.
        int sipEn = z.hasElement("/sys/sip/ex_enable")
                ? z.getInt("/sys/sip/ex_enable", 0)
                : z.getInt("/sys/sip/enable", 0);
        if (!TextUtils.isEmpty(ex) || sipEn != 0) {
            return false;
        }
        String dn = z.getText("/sys/sip/display_name", "");
        if (TextUtils.isEmpty(dn)) {
            return false;
        }
        String model = z.getText("/sys/special_advanced/model", "");
        String devName = z.getText("/sys/auto_deploy/device_name", "");
        // Stale names are the model, the device name, two fixed model strings, or the model
        // followed by " SIP".
        boolean legacyDev = dn.equals(model) || dn.equals(devName)
                || "S617 SIP".equals(dn) || "S615 SIP".equals(dn)
                || (!TextUtils.isEmpty(model) && dn.equals(model + " SIP"));
        if (!legacyDev) {
            return false;
        }
        z.setText("/sys/sip/display_name", "");
        String talkName = z.getText("/sys/talk/name", "");
        // The talk name is cleared only when it holds the same stale value.
        if (dn.equals(talkName)) {
            z.setText("/sys/talk/name", "");
        }
        appendMap(map, "sip.display_name", "clear_legacy_model(" + dn + ")");
        return true;
    }

    /** h264 payload 缺失或 <=0 时写默认 102；避免 SIP payload 为 0 */
    private static boolean ensureLegacyPayloadDefault(dxml z, StringBuilder map) {
        boolean changed = false;
        int payload = z.hasElement("/sys/payload/h264")
                ? z.getInt("/sys/payload/h264", -1) : -1;
        // An absent node reads as -1, so missing and non-positive payloads both get 102.
        if (payload <= 0) {
            z.setInt("/sys/payload/h264", 102);
            changed = true;
            appendMap(map, "payload.h264", "default=102(legacy 0 unused)");
        }
        int smpay = z.hasElement("/sys/sip/payload")
                ? z.getInt("/sys/sip/payload", -1) : -1;
        // After the step above the global payload is normally > 0. The 102 fallback covers a read
        // that still returns <= 0.
        if (smpay <= 0) {
            int p = z.getInt("/sys/payload/h264", 102);
            z.setInt("/sys/sip/payload", p > 0 ? p : 102);
            changed = true;
            appendMap(map, "sip.payload", "default=" + (p > 0 ? p : 102));
        }
        return changed;
    }

    /** 删除已映射到 /sys 的旧配置源节点 */
    private static boolean stripSysMappedSources(dxml z, StringBuilder map) {
        boolean changed = false;

        String hi = z.getText("/sys/other/home_intro", "");
        if (hi == null) {
            hi = "";
        }
        String hiDest = z.getText("/sys/preference/introduction", "");
        // The "__UNSET__" marker counts as no destination text.
        boolean hiDestOk = !TextUtils.isEmpty(hiDest) && !"__UNSET__".equals(hiDest);
        if (z.hasElement("/sys/other/home_intro")) {
            // The intro source is dropped when it is blank or already mapped. Otherwise it is
            // kept, and its trimmed length is logged.
            if (TextUtils.isEmpty(hi.trim()) || hiDestOk) {
                changed |= removeSysNode(z, "/sys/other/home_intro");
            } else {
                appendMap(map, "other.home_intro",
                        "KEEP unmapped src len=" + hi.trim().length());
            }
        }
        changed |= removeSysNode(z, "/sys/other/font_size");
        changed |= removeSysNode(z, "/sys/other/dialpad");
        changed |= removeSysNode(z, "/sys/other/keypad");
        changed |= removeSysNode(z, "/sys/other/wallpaper");
        changed |= removeSysNode(z, "/sys/sip_other");

        String unlockDest = z.getText("/sys/volume/custom_prompt_unlock_success_path", "");
        boolean unlockDestOk = voiceDestReady(unlockDest);
        boolean unlockSrc = hasUnlockVolumeSrc(z);
        // unlock_volume is kept while it still has a source and the destination is not ready, so a
        // later pass can map it.
        if (unlockSrc && !unlockDestOk) {
            appendMap(map, "unlock_volume", "keep pending dest not ready");
        } else if (unlockDestOk || z.hasElement("/sys/unlock_volume")) {
            changed |= removeSysNode(z, "/sys/unlock_volume");
        }

        changed |= removeSysNode(z, "/sys/panel/video_active");

        String sysAddr = z.getText("/sys/address", "");
        String prefAddr = z.getText("/sys/preference/address", "");
        // /sys/address is removed only when it is non-empty and equal to the preference address.
        if (!TextUtils.isEmpty(sysAddr) && sysAddr.equals(prefAddr)) {
            changed |= removeSysNode(z, "/sys/address");
        }
        return changed;
    }

    /** 删除不参与迁移的导出节点 */
    private static boolean stripSysExportedNodes(dxml sx, String map) {
        boolean changed = false;
        changed |= removeSysNode(sx, "/sys/reboot_schedule");
        changed |= removeSysNode(sx, "/sys/device_manager_service");
        changed |= removeSysNode(sx, "/sys/cms");
        changed |= removeSysNode(sx, "/sys/auto_deploy");
        changed |= removeSysNode(sx, "/sys/phonebook/display_mode");
        changed |= removeSysNode(sx, "/sys/phonebook/hide_apt");
        changed |= removeSysNode(sx, "/sys/other/home_page_type");
        changed |= removeSysNode(sx, "/sys/other/home_icon_num");
        // This removes homeIconType0..7 and homeIconName0..7.
        for (int i = 0; i < 8; i++) {
            changed |= removeSysNode(sx, "/sys/other/homeIconType" + i);
            changed |= removeSysNode(sx, "/sys/other/homeIconName" + i);
        }
        // env_type is removed only for "OTA", and linphone_sip only for "RESTORE". Any other value
        // removes neither.
        if ("OTA".equals(map)) {
            changed |= removeSysNode(sx, "/sys/env_type");
        }
        if ("RESTORE".equals(map)) {
            changed |= removeSysNode(sx, "/sys/linphone_sip");
        }
        return changed;
    }

    /**
     * Returns whether a node was removed, so callers can OR the result into their changed flag.
     */
    private static boolean removeSysNode(dxml z, String xpath) {
        if (!z.hasElement(xpath)) {
            return false;
        }
        z.removeElement(xpath);
        return true;
    }

    private static String normalizeSipHost(String value) {
        if (value == null || value.isEmpty()) {
            return "";
        }
        String host = value.trim();
        // The "sip:" prefix is matched case-insensitively. For example, "SIP:host" becomes "host".
        if (host.regionMatches(true, 0, "sip:", 0, 4)) {
            host = host.substring(4);
        }
        int at = host.lastIndexOf('@');
        // An '@' in the last position is left in place. For example, "user@" stays "user@".
        if (at >= 0 && at < host.length() - 1) {
            host = host.substring(at + 1);
        }
        int semi = host.indexOf(';');
        // The check is semi > 0, so a leading ';' is not cut.
        if (semi > 0) {
            host = host.substring(0, semi);
        }
        return host;
    }

    private static boolean sysSpecialIsDomestic(dxml s) {
        // An absent flag reads as 0, so a missing password, forward, phonebook and similar flag
        // makes this false. These nine targets must match sysSpecialDiff and
        // sysSpecialTargetFlags.
        return s.getInt("/sys/migrate/user", 0) == 0
                && s.getInt("/sys/migrate/password", 0) == 1
                && s.getInt("/sys/migrate/forward", 0) == 1
                && s.getInt("/sys/migrate/phonebook", 0) == 2
                && s.getInt("/sys/migrate/concierge", 0) == 1
                && s.getInt("/sys/migrate/concierge_cloud", 0) == 1
                && s.getInt("/sys/migrate/mqtt", 0) == 1
                && s.getInt("/sys/migrate/userCloud", 0) == 0
                && s.getInt("/sys/migrate/accessGroupCloud", 0) == 1;
    }

    // 构建 sys_special 字段差异描述
    private static String sysSpecialDiff(dxml s) {
        // Lists only the flags that differ from the target, e.g. "user 1->0, phonebook 0->2".
        StringBuilder d = new StringBuilder();
        if (s.getInt("/sys/migrate/user", 0) != 0) {
            appendMigrateDiff(d, "user", s.getInt("/sys/migrate/user", 0), 0);
        }
        if (s.getInt("/sys/migrate/password", 0) != 1) {
            appendMigrateDiff(d, "password", s.getInt("/sys/migrate/password", 0), 1);
        }
        if (s.getInt("/sys/migrate/forward", 0) != 1) {
            appendMigrateDiff(d, "forward", s.getInt("/sys/migrate/forward", 0), 1);
        }
        if (s.getInt("/sys/migrate/phonebook", 0) != 2) {
            appendMigrateDiff(d, "phonebook", s.getInt("/sys/migrate/phonebook", 0), 2);
        }
        if (s.getInt("/sys/migrate/concierge", 0) != 1) {
            appendMigrateDiff(d, "concierge", s.getInt("/sys/migrate/concierge", 0), 1);
        }
        if (s.getInt("/sys/migrate/concierge_cloud", 0) != 1) {
            appendMigrateDiff(d, "concierge_cloud", s.getInt("/sys/migrate/concierge_cloud", 0), 1);
        }
        if (s.getInt("/sys/migrate/mqtt", 0) != 1) {
            appendMigrateDiff(d, "mqtt", s.getInt("/sys/migrate/mqtt", 0), 1);
        }
        if (s.getInt("/sys/migrate/userCloud", 0) != 0) {
            appendMigrateDiff(d, "userCloud", s.getInt("/sys/migrate/userCloud", 0), 0);
        }
        if (s.getInt("/sys/migrate/accessGroupCloud", 0) != 1) {
            appendMigrateDiff(d, "accessGroupCloud", s.getInt("/sys/migrate/accessGroupCloud", 0), 1);
        }
        return d.toString();
    }

    // 拼接一行 "key from->to"
    private static void appendMigrateDiff(StringBuilder d, String key, int from, int to) {
        if (d.length() > 0) {
            d.append(", ");
        }
        d.append(key).append(' ').append(from).append("->").append(to);
    }

    // sys_special 目标标志位列表
    private static String sysSpecialTargetFlags() {
        return "/sys/migrate/user=0 /sys/migrate/password=1 /sys/migrate/forward=1 "
                + "/sys/migrate/phonebook=2 /sys/migrate/concierge=1 /sys/migrate/concierge_cloud=1 "
                + "/sys/migrate/mqtt=1 /sys/migrate/userCloud=0 /sys/migrate/accessGroupCloud=1";
    }

    // 修补 sys_special 落盘，OTA 时记录摘要
    private static String trackSysSpecial(String map, String restorePath) {
        // The disk patch runs for every map value. Only "OTA" records a summary.
        String fixed = patchSysSpecialDisk(restorePath, map);
        if ("OTA".equals(map)) {
            putOtaSumm("sys_special.xml", fixed);
        }
        return fixed;
    }

}
