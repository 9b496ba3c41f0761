package com.ixdavo.misc;
import android.text.TextUtils;

import com.ixdavo.cloud.entity.MqttConf;
import com.ixdavo.v700.dxml;
import com.ixdavo.v700.utils;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers that move legacy sys settings into mqtt_region_conf, cloud_cfg, homepage and
 * sys_special. Each file rewrite is preceded by a backup, and in-process MqttConf/SysSpecial
 * values are kept in step.
 */
public final class OverseaMigrator {
    /**
     * OTA 时从 sys 捕获的 env_type 快照，未捕获时为 {@link Integer#MIN_VALUE}。
     */
    private static volatile int sOtaCapturedEnvType = Integer.MIN_VALUE;

    /** 备份失败等迁移 IO 错误 */
    private static final class MigrationIOException extends RuntimeException {
        MigrationIOException(String msg) {
            super(msg);
        }

        MigrationIOException(String msg, Throwable cause) {
            super(msg, cause);
        }
    }

    /**
     * 确保 mqtt_region_conf 的 conf/env_type 与 sys / OTA 快照一致（均无时沿用 mqtt 已有值，否则用开发环境）。
     */
    private static String ensureMqttEnvType(dxml sys, String logSource, String cfgRoot) {
        markOpenFrom30();
        String mqttPath = cfgPath(cfgRoot, "/ixdavo/data/mqtt_region_conf.xml");
        if (!new File(mqttPath).isFile()) {
            logStep(logSource, "mqtt_region_conf.xml", "missing", mqttPath, "no mqtt for env_type");
            // The returned status string is the same value that is logged.
            return "missing";
        }
        dxml mq = new dxml();
        if (!mq.load(mqttPath)) {
            logStep(logSource, "mqtt_region_conf.xml", "failed", mqttPath, "load fail");
            return "failed";
        }
        int envType;
        String src;
        if (sys != null && sys.hasElement("/sys/env_type")) {
            envType = sys.getInt("/sys/env_type", MqttConf.ENV_TYPE_DEV);
            // Record the sys value so a later call whose sys has no env_type still applies it
            // through the "captured" branch. Precedence is sys, then the snapshot, then the
            // existing mqtt value, then DEV.
            sOtaCapturedEnvType = envType;
            src = "sys.env_type";
        } else if (sOtaCapturedEnvType == MqttConf.ENV_TYPE_DEV
                || sOtaCapturedEnvType == MqttConf.ENV_TYPE_RELEASE) {
            envType = sOtaCapturedEnvType;
            src = "captured";
        } else if (mq.hasElement("/conf/env_type")) {
            envType = mq.getInt("/conf/env_type", MqttConf.ENV_TYPE_DEV);
            MqttConf.envType = envType;
            logStep(logSource, "mqtt_region_conf.xml", "unchanged", mqttPath,
                    "env_type keep=" + envType + " src=mqtt");
            // This branch returns before the range check, so a stored env_type outside DEV/RELEASE
            // is kept as it is and still copied into MqttConf.envType.
            return "unchanged";
        } else {
            envType = MqttConf.ENV_TYPE_DEV;
            src = "default_dev";
        }
        // Only the sys branch can reach this check with a value outside DEV/RELEASE. Such a value
        // is logged and the file is left untouched.
        if (envType != MqttConf.ENV_TYPE_DEV && envType != MqttConf.ENV_TYPE_RELEASE) {
            logStep(logSource, "mqtt_region_conf.xml", "unchanged", mqttPath,
                    "env_type invalid=" + envType);
            return "unchanged";
        }
        boolean hasEnv = mq.hasElement("/conf/env_type");
        // MIN_VALUE marks an absent node, so the log shows "unset->N" and not a number.
        int was = hasEnv ? mq.getInt("/conf/env_type", Integer.MIN_VALUE)
                : Integer.MIN_VALUE;
        if (hasEnv && was == envType) {
            MqttConf.envType = envType;
            logStep(logSource, "mqtt_region_conf.xml", "unchanged", mqttPath,
                    "env_type keep=" + envType + " src=" + src);
            return "unchanged";
        }
        // A failed backup here throws and aborts the caller. clearStaleDeviceMqttUpdate and the
        // cloud_cfg export only log and skip in the same case.
        if (!backup(mqttPath, logSource)) {
            throw new MigrationIOException("ensureMqttEnvType: backup failed " + mqttPath);
        }
        mq.setInt("/conf/env_type", envType);
        // The save result is not checked, and MqttConf.envType is updated regardless.
        mq.save(mqttPath);
        MqttConf.envType = envType;
        logStep(logSource, "mqtt_region_conf.xml", "ok", mqttPath,
                "env_type " + (was == Integer.MIN_VALUE ? "unset" : was) + "->" + envType
                        + " src=" + src);
        return "ok";
    }

    /**
     * 判定旧版境外商用是否已与云平台完成同步：
     * isDeviceMqttUpdate=1 且 enable 为 REGISTER_CLOUD_SERVICE 且 auto_deploy 无错误码。
     */
    private static boolean isLegacyOverseaCloudSynced(dxml sys, String cfgRoot) {
        String mqttPath = cfgPath(cfgRoot, "/ixdavo/data/mqtt_region_conf.xml");
        if (!new File(mqttPath).isFile()) {
            return false;
        }
        dxml mq = new dxml();
        if (!mq.load(mqttPath)) {
            return false;
        }
        // The file checks come first, so a missing or unreadable mqtt file always means not
        // synced.
        if (mq.getInt("/conf/isDeviceMqttUpdate", 0) != 1) {
            return false;
        }
        if (mq.getInt("/conf/enable", MqttConf.REGISTER_DISABLE)
                != MqttConf.REGISTER_CLOUD_SERVICE) {
            return false;
        }
        // sys must be non-null here. An empty error_code falls back to errorCode, and only both
        // being empty counts as synced.
        String errorCode = sys.getText("/sys/auto_deploy/error_code", "");
        if (TextUtils.isEmpty(errorCode)) {
            errorCode = sys.getText("/sys/auto_deploy/errorCode", "");
        }
        return TextUtils.isEmpty(errorCode);
    }

    /**
     * 仅当旧版境外商用明确已与云平台同步时，才保留 mqtt isDeviceMqttUpdate。
     * 未判定为已同步时清除残留标志。
     */
    private static boolean clearStaleDeviceMqttUpdate(dxml sys, String cfgRoot, String logSource) {
        // Returns true only when a nonzero flag was reset and the file rewritten. A failed backup
        // leaves the flag in place and is not fatal.
        if (isLegacyOverseaCloudSynced(sys, cfgRoot)) {
            return false;
        }
        String mqttPath = cfgPath(cfgRoot, "/ixdavo/data/mqtt_region_conf.xml");
        if (!new File(mqttPath).isFile()) {
            return false;
        }
        dxml mq = new dxml();
        if (!mq.load(mqttPath)) {
            return false;
        }
        int wasUpdate = mq.getInt("/conf/isDeviceMqttUpdate", 0);
        if (wasUpdate == 0) {
            return false;
        }
        if (!backup(mqttPath, logSource)) {
            logStep(logSource, "mqtt_region_conf.xml", "failed", mqttPath,
                    "clear isDeviceMqttUpdate backup fail, skip");
            return false;
        }
        mq.setInt("/conf/isDeviceMqttUpdate", 0);
        MqttConf.isDeviceMqttUpdate = 0;
        mkdirsForFile(mqttPath);
        mq.save(mqttPath);
        logStep(logSource, "mqtt_region_conf.xml", "ok", mqttPath,
                "not_cloud_synced: isDeviceMqttUpdate " + wasUpdate + "->0");
        return true;
    }

    /** 解析境外商用 sys 注册模式（REGISTER_DISABLE ~ REGISTER_CMS） */
    private static int resolveOverseaRegType(dxml sys) {
        // An out-of-range explicit type is ignored, and the mode is then inferred from a
        // resolvable CMS IP.
        if (sys.hasElement("/sys/device_manager_service/type")) {
            int t = sys.getInt("/sys/device_manager_service/type", MqttConf.REGISTER_DISABLE);
            if (t >= MqttConf.REGISTER_DISABLE && t <= MqttConf.REGISTER_CMS) {
                return t;
            }
        }
        if (!TextUtils.isEmpty(resolveCmsIpFromSys(sys))) {
            return MqttConf.REGISTER_CMS;
        }
        return MqttConf.REGISTER_DISABLE;
    }

    /**
     * sys 内 CMS IP：优先 {@code /sys/cms/ip}，
     * 否则 {@code /sys/talk/cms_enable}=1 时取合法的 {@code /sys/talk/server}。
     */
    private static String resolveCmsIpFromSys(dxml sys) {
        String ip = sys.getText("/sys/cms/ip", "").trim();
        if (!ip.isEmpty()) {
            return ip;
        }
        if (sys.getInt("/sys/talk/cms_enable", 0) == 1) {
            String server = sys.getText("/sys/talk/server", "").trim();
            if (utils.isCorrectIp(server)) {
                return server;
            }
        }
        return "";
    }

    /** 旧 sys 是否带 MQTT 注册相关 key */
    private static boolean hasMqttRegNodesInSys(dxml sys) {
        // A /sys/cms/ip node counts even when its text is empty.
        return sys.hasElement("/sys/device_manager_service/type")
                || sys.hasElement("/sys/cms/ip")
                || (sys.getInt("/sys/talk/cms_enable", 0) == 1
                && !TextUtils.isEmpty(resolveCmsIpFromSys(sys)));
    }

    /** 境外商用注册模式是否为 CMS */
    private static boolean isOverseaCmsReg(dxml sys) {
        return resolveOverseaRegType(sys) == MqttConf.REGISTER_CMS;
    }

    /** 合并前加载已有文件；存在但 load 失败时记录并备份，按空配置继续 */
    private static void prepareDxmlForExport(dxml p, String path, String label, String logSource) {
        if (!new File(path).isFile()) {
            return;
        }
        // On load failure the backup result is ignored, and the caller continues with p as the
        // failed load left it.
        if (p.load(path)) {
            return;
        }
        logStep(logSource, label, "failed", path, "load fail, treat empty");
        backup(path, logSource);
    }

    /** 同步进程内 MqttConf */
    private static void syncMqttConfJvm(int regType, String cmsIp) {
        MqttConf.enable = regType;
        // A null cmsIp is stored as "".
        MqttConf.cmsIp = cmsIp != null ? cmsIp : "";
    }

    /**
     * REGISTER_CMS / REGISTER_CLOUD_SERVICE 时保证已选有效云节点。
     */
    private static int resolveCloudNodeForStartup(int regType, int region, int node) {
        // Examples: CMS with node -1 gives RUSSIA; cloud service in region 0 with node USA keeps
        // USA; any other registration mode returns node unchanged.
        if (regType == MqttConf.REGISTER_CMS) {
            if (node == MqttConf.CLOUD_NODE_USA || node == MqttConf.CLOUD_NODE_RUSSIA) {
                return node;
            }
            return MqttConf.CLOUD_NODE_RUSSIA;
        }
        if (regType == MqttConf.REGISTER_CLOUD_SERVICE) {
            // Under cloud service, region 4 always yields the RUSSIA node, whatever node is
            // stored.
            if (region == 4) {
                return MqttConf.CLOUD_NODE_RUSSIA;
            }
            if (node == MqttConf.CLOUD_NODE_USA || node == MqttConf.CLOUD_NODE_RUSSIA) {
                return node;
            }
            return MqttConf.CLOUD_NODE_USA;
        }
        return node;
    }

    /**
     * Returns true only when cloud_node in mq was changed, and only for CMS or cloud service
     * registration.
     */
    private static boolean ensureMqttCloudNodeForMqttStart(dxml mq, int regType) {
        if (regType != MqttConf.REGISTER_CMS && regType != MqttConf.REGISTER_CLOUD_SERVICE) {
            return false;
        }
        int region = mq.getInt("/conf/region", 0);
        // -1 stands for an absent node, so a missing cloud_node always gets a target under CMS or
        // cloud service.
        int node = mq.getInt("/conf/cloud_node", -1);
        int target = resolveCloudNodeForStartup(regType, region, node);
        if (target == node) {
            return false;
        }
        // This changes only mq and MqttConf. The caller must save mq for the change to persist.
        mq.setInt("/conf/cloud_node", target);
        MqttConf.cloudNode = target;
        return true;
    }

    /** 内存中修正 mqtt enable / region / cloud_node（不落盘） */
    private static boolean normalizeMqttConfInPlace(dxml mq) {
        boolean changed = false;
        int regType = mq.getInt("/conf/enable", MqttConf.REGISTER_DISABLE);
        String cmsIp = mq.getText("/conf/cms_ip", "");
        if (cmsIp == null) {
            cmsIp = "";
        }
        cmsIp = cmsIp.trim();
        // A non-empty cms_ip forces CMS mode, and the trimmed IP is written back.
        if (!cmsIp.isEmpty() && regType != MqttConf.REGISTER_CMS) {
            regType = MqttConf.REGISTER_CMS;
            mq.setInt("/conf/enable", regType);
            mq.setText("/conf/cms_ip", cmsIp);
            changed = true;
        }
        if (regType == MqttConf.REGISTER_CLOUD_SERVICE) {
            int region = mq.getInt("/conf/region", 0);
            // Region is clamped before node resolution, so the region-4 rule sees the corrected
            // value.
            if (region < 0 || region > 4) {
                mq.setInt("/conf/region", 0);
                changed = true;
            }
        }
        if (ensureMqttCloudNodeForMqttStart(mq, regType)) {
            changed = true;
        }
        // MqttConf is synced for CMS and cloud service even when nothing changed on disk.
        if (regType == MqttConf.REGISTER_CMS
                || regType == MqttConf.REGISTER_CLOUD_SERVICE) {
            syncMqttConfJvm(regType, cmsIp);
            MqttConf.region = mq.getInt("/conf/region", MqttConf.region);
            MqttConf.cloudNode = mq.getInt("/conf/cloud_node", MqttConf.cloudNode);
        }
        return changed;
    }

    /** mqtt 配置需修正（enable / region / cloud_node）时备份并落盘 */
    private static void patchMqttCloudNodeIfNeeded(String mqttPath, String logSource) {
        File f = new File(mqttPath);
        if (!f.isFile()) {
            return;
        }
        dxml mq = new dxml();
        if (!mq.load(mqttPath)) {
            logStep(logSource, "mqtt_region_conf.xml", "failed", mqttPath, "load fail");
            return;
        }
        // Nothing is backed up or written unless normalization changed something.
        if (!normalizeMqttConfInPlace(mq)) {
            return;
        }
        if (!backup(mqttPath, logSource)) {
            throw new MigrationIOException("patch mqtt conf: backup failed " + mqttPath);
        }
        mkdirsForFile(mqttPath);
        mq.save(mqttPath);
        logStep(logSource, "mqtt_region_conf.xml", "ok", mqttPath,
                "enable=" + mq.getInt("/conf/enable", 0)
                        + " region=" + mq.getInt("/conf/region", 0)
                        + " cloud_node=" + mq.getInt("/conf/cloud_node", 0)
                        + " (startup safety)");
    }

    /**
     * 将旧 sys 中的云 / 首页 / 特殊功能写入新版各配置文件（有变化才备份写入）。
     *
     * @param sys   旧 sys 配置
     * @param cfgRoot 配置根目录（含 /ixdavo/cfg、/ixdavo/data）
     * @return true 若旧视频配置或 mqtt isDeviceMqttUpdate 发生变更
     */
    private static boolean exportConfigsFromSys(dxml sys, String logSource, String cfgRoot, boolean sipCloud) {
        boolean changed = false;
        boolean otaOnly = "OTA".equals(logSource);
        boolean cmsReg = isOverseaCmsReg(sys);
        // The return value reports only video config changes and isDeviceMqttUpdate clearing.
        // Writes to mqtt registration, cloud_cfg, homepage and sys_special do not set it.
        changed |= exportLegacyVideoConfigs(sys, logSource, cfgRoot);

        if (otaOnly && hasMqttRegNodesInSys(sys)) {
            int regType = resolveOverseaRegType(sys);
            String cmsIp = regType == MqttConf.REGISTER_CMS
                    ? resolveCmsIpFromSys(sys) : "";
            String mqttPath = cfgPath(cfgRoot, "/ixdavo/data/mqtt_region_conf.xml");
            dxml mq = new dxml();
            prepareDxmlForExport(mq, mqttPath, "mqtt_region_conf.xml", logSource);
            // MIN_VALUE as the default means a file with no enable node always counts as a
            // registration change.
            int wasEnable = mq.getInt("/conf/enable", Integer.MIN_VALUE);
            String wasIp = mq.getText("/conf/cms_ip", "");
            if (wasIp == null) {
                wasIp = "";
            }
            boolean regChanged = wasEnable != regType || !cmsIp.equals(wasIp);
            boolean nodeChanged = ensureMqttCloudNodeForMqttStart(mq, regType);
            if (regChanged || nodeChanged) {
                if (!backup(mqttPath, logSource)) {
                    throw new MigrationIOException("export mqtt reg: backup failed " + mqttPath);
                }
                if (regChanged) {
                    mq.setInt("/conf/enable", regType);
                    mq.setText("/conf/cms_ip", cmsIp);
                }
                // The in-process MqttConf is synced even when only cloud_node changed.
                syncMqttConfJvm(regType, cmsIp);
                mkdirsForFile(mqttPath);
                mq.save(mqttPath);
                String detail = "enable=" + regType + " cms_ip=" + cmsIp;
                if (nodeChanged) {
                    detail += " cloud_node=" + mq.getInt("/conf/cloud_node", 0);
                }
                if (cmsReg) {
                    detail += " (oversea CMS->panel CMS)";
                }
                logStep(logSource, "mqtt_region_conf.xml", "ok", mqttPath, detail);
            }
        }

        boolean exportCloudCfg = otaOnly && !cmsReg
                && (sys.hasElement("/sys/auto_deploy/enable")
                || sys.hasElement("/sys/auto_deploy/project_id")
                || sys.hasElement("/sys/auto_deploy/device_name"));
        if (exportCloudCfg) {
            boolean cloudSynced = isLegacyOverseaCloudSynced(sys, cfgRoot);
            // When the legacy cloud sync is not confirmed, the disabled values (0, "", "",
            // allowedEdit 1) are written, so stale auto_deploy data is not carried over.
            int enable = cloudSynced ? sys.getInt("/sys/auto_deploy/enable", 0) : 0;
            String projectId = cloudSynced
                    ? sys.getText("/sys/auto_deploy/project_id", "") : "";
            String deviceName = cloudSynced
                    ? sys.getText("/sys/auto_deploy/device_name", "") : "";
            int allowedEdit = cloudSynced
                    ? sys.getInt("/sys/auto_deploy/allowed_edit", 1) : 1;
            String cloudPath = cfgPath(cfgRoot, "/ixdavo/cfg/cloud_cfg.xml");
            dxml cloud = new dxml();
            prepareDxmlForExport(cloud, cloudPath, "cloud_cfg.xml", logSource);
            // The -1 default makes a missing enable node dirty even when enable is 0.
            boolean dirty = cloud.getInt("/cloud/auto_deploy/enable", -1) != enable
                    || !projectId.equals(cloud.getText("/cloud/auto_deploy/projectId", ""))
                    || !deviceName.equals(cloud.getText("/cloud/auto_deploy/deviceName", ""))
                    || cloud.getInt("/cloud/DeviceCloudCfg/allowedEdit", 1) != allowedEdit;
            if (dirty) {
                if (!backup(cloudPath, logSource)) {
                    logStep(logSource, "cloud_cfg.xml", "failed", cloudPath, "backup fail, skip");
                } else {
                    cloud.setInt("/cloud/auto_deploy/enable", enable);
                    cloud.setText("/cloud/auto_deploy/projectId", projectId);
                    cloud.setText("/cloud/auto_deploy/deviceName", deviceName);
                    cloud.setInt("/cloud/DeviceCloudCfg/allowedEdit", allowedEdit);
                    mkdirsForFile(cloudPath);
                    cloud.save(cloudPath);
                    logStep(logSource, "cloud_cfg.xml", "ok", cloudPath,
                            "enable=" + enable + " projectId=" + probeNonEmpty(projectId)
                                    + " allowedEdit=" + allowedEdit
                                    + (cloudSynced ? "" : " (legacy auto_deploy ignored, not synced)"));
                }
            }
        } else if (otaOnly && cmsReg
                && (sys.hasElement("/sys/auto_deploy/enable")
                || sys.hasElement("/sys/auto_deploy/project_id")
                || sys.hasElement("/sys/auto_deploy/device_name"))) {
            logStep(logSource, "cloud_cfg.xml", "skipped", cfgRoot,
                    "CMS mode: auto_deploy stripped from sys only");
        } else if (!otaOnly && (hasMqttRegNodesInSys(sys)
                || sys.hasElement("/sys/auto_deploy/enable")
                || sys.hasElement("/sys/linphone_sip/account"))) {
            logStep(logSource, "mqtt/cloud_cfg", "skipped", cfgRoot,
                    "RESTORE: cloud data not restored from backup");
        }

        // 未确认已与云平台同步时清除 mqtt isDeviceMqttUpdate 残留标志
        if (otaOnly && !sipCloud && !cmsReg) {
            changed |= clearStaleDeviceMqttUpdate(sys, cfgRoot, logSource);
        }

        // homepage.xml ← /sys/other/home*
        if (sys.hasElement("/sys/other/home_page_type")
                || sys.hasElement("/sys/other/homeIconType0")) {
            int homePageType = sys.getInt("/sys/other/home_page_type", 0);
            final int maxIcon = 8;
            int overseaIconNum = sys.getInt("/sys/other/home_icon_num", 4);
            // Clamp to 0..8. For example, home_icon_num 12 gives 8 slots and -3 gives none.
            int iconNum = Math.min(Math.max(overseaIconNum, 0), maxIcon);
            java.util.List<Integer> types = new ArrayList<>();
            java.util.List<String> names = new ArrayList<>();
            for (int i = 0; i < iconNum; i++) {
                int srcType = sys.getInt("/sys/other/homeIconType" + i, 0);
                // Empty and unmappable slots are dropped, so the output list is compacted. Output
                // index i need not match source slot i.
                if (srcType == 0) {
                    continue;
                }
                int panelType = mapHomeIconType(srcType);
                if (panelType < 0) {
                    continue;
                }
                types.add(panelType);
                names.add(sys.getText("/sys/other/homeIconName" + i, ""));
            }
            // Layout is derived from the clamped slot count, not from the number of icons kept.
            int layout = resolveHomePageLayout(homePageType, iconNum, sys);
            String homepagePath = cfgPath(cfgRoot, "/ixdavo/cfg/homepage.xml");
            if (types.isEmpty()) {
                // With no usable icon the file is removed and not written empty.
                if (deleteOptionalFile(homepagePath)) {
                    logStep(logSource, "homepage.xml", "ok", homepagePath,
                            "deleted (no valid icons, panel will reset on load)");
                } else {
                    logStep(logSource, "homepage.xml", "skipped", homepagePath, "no valid icons");
                }
            } else {
                dxml hp = new dxml();
                prepareDxmlForExport(hp, homepagePath, "homepage.xml", logSource);
                // Equality is checked only over the first types.size() entries, together with
                // layout and length.
                boolean hpSame = hp.getInt("/params/layout", Integer.MIN_VALUE) == layout
                        && hp.getInt("/params/length", Integer.MIN_VALUE) == types.size();
                if (hpSame) {
                    for (int i = 0; i < types.size(); i++) {
                        if (hp.getInt("/params/list_" + i + "_type", -1) != types.get(i)) {
                            hpSame = false;
                            break;
                        }
                        if (!TextUtils.equals(hp.getText("/params/list_" + i + "_name", ""),
                                names.get(i) != null ? names.get(i) : "")) {
                            hpSame = false;
                            break;
                        }
                    }
                }
                if (!hpSame) {
                    if (!backup(homepagePath, logSource)) {
                        throw new MigrationIOException("export homepage: backup failed " + homepagePath);
                    }
                    hp.setInt("/params/layout", layout);
                    hp.setInt("/params/length", types.size());
                    for (int i = 0; i < types.size(); i++) {
                        hp.setInt("/params/list_" + i + "_type", types.get(i));
                        hp.setText("/params/list_" + i + "_name", names.get(i));
                    }
                    mkdirsForFile(homepagePath);
                    hp.save(homepagePath);
                    logStep(logSource, "homepage.xml", "ok", homepagePath,
                            "layout=" + layout + " length=" + types.size());
                }
            }
        }

        // sys_special.xml ← reboot_schedule / phonebook
        boolean needSpExport = sys.hasElement("/sys/reboot_schedule/enable")
                || sys.hasElement("/sys/reboot_schedule/start_time")
                || sys.hasElement("/sys/phonebook/display_mode")
                || sys.hasElement("/sys/phonebook/hide_apt");
        if (needSpExport) {
            String spPath = cfgPath(cfgRoot, "/ixdavo/cfg/sys_special.xml");
            dxml sp = new dxml();
            prepareDxmlForExport(sp, spPath, "sys_special.xml", logSource);
            boolean spChanged = false;

            if (sys.hasElement("/sys/reboot_schedule/enable")
                    || sys.hasElement("/sys/reboot_schedule/start_time")) {
                int mode = sys.getInt("/sys/reboot_schedule/enable", 0);
                String time = sys.getText("/sys/reboot_schedule/start_time", "");
                boolean dirty = sp.getInt("/sys/reboot_set/mode", -1) != mode
                        || !time.equals(sp.getText("/sys/reboot_set/time", ""));
                if (dirty) {
                    sp.setInt("/sys/reboot_set/mode", mode);
                    sp.setText("/sys/reboot_set/time", time);
                    // 同步进程内配置，立即生效
                    SysSpecial.reboot_set.enable = mode;
                    SysSpecial.reboot_set.rebootTrueTime = time;
                    spChanged = true;
                }
            }

            if (sys.hasElement("/sys/phonebook/display_mode")) {
                int mode = sys.getInt("/sys/phonebook/display_mode", 0);
                // Display modes outside 0..2 fall back to 0.
                if (mode < 0 || mode > 2) {
                    mode = 0;
                }
                if (sp.getInt("/sys/contact", -1) != mode) {
                    sp.setInt("/sys/contact", mode);
                    SysSpecial.contact.mode = mode;
                    spChanged = true;
                }
            }

            if (sys.hasElement("/sys/phonebook/hide_apt")) {
                // Any positive hide_apt becomes 1, and zero or negative becomes 0.
                int hideNo = sys.getInt("/sys/phonebook/hide_apt", 0) > 0 ? 1 : 0;
                // The current in-process hideNo is the default, so a missing node counts as
                // unchanged when it already matches.
                if (sp.getInt("/sys/contact/hideNo", SysSpecial.contact.hideNo) != hideNo) {
                    sp.setInt("/sys/contact/hideNo", hideNo);
                    SysSpecial.contact.hideNo = hideNo;
                    spChanged = true;
                }
            }

            if (spChanged) {
                if (!backup(spPath, logSource)) {
                    throw new MigrationIOException("export sys_special: backup failed " + spPath);
                }
                mkdirsForFile(spPath);
                sp.save(spPath);
                logStep(logSource, "sys_special.xml", "ok", spPath, "reboot_set,contact");
            }
        }

        return changed;
    }

}
