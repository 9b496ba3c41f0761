/*
 * Holds the device's special settings as static fields grouped in nested classes, and mirrors them
 * to the XML file at url. load() reads every key, then runs checkCloud() to record the
 * cloud-upgrade state. It then applies one-time migrations and corrections, and saves this file
 * and/or sys only when something changed. When the file is missing it writes the current defaults
 * instead. save(boolean) rewrites the whole file from the fields and can send "/talk/setid".
 * reset() restores defaults in memory only, without writing the file.
 */
package com.ixdavo.misc;

import android.text.TextUtils;

import com.ixdavo.base.utils.FileUtil;
import com.ixdavo.base.utils.LogUtil;
import com.ixdavo.base.utils.Util;
import com.ixdavo.misc.cloud.CloudHelper;
import com.ixdavo.model.SysConcierge;
import com.ixdavo.model.SysSpecialXml;
import com.ixdavo.v700.LogUtils;
import com.ixdavo.v700.Model;
import com.ixdavo.v700.dmsg;
import com.ixdavo.v700.dxml;
import com.ixdavo.v700.sys;
import com.ixdavo.v700.utils;

public class SysSpecial {
    /**
     * Path used by both load() and save(boolean). Every key below lives under its /sys root.
     */
    public static String url = "/ixdavo/cfg/sys_special.xml";

    public static int speed_dial = 0;
    public static int force_dial = 0;
    public static int mAcpSeq = 0;
    
    /**
     * Saved and loaded under "/sys/call/url". An empty address counts as disabled.
     */
    public static final class callButton {
        public static String ipAddress = "";

        public static boolean isEnable() {
            // TextUtils.isEmpty treats both null and "" as empty, so a null from a reader also
            // reads as disabled.
            return !TextUtils.isEmpty(ipAddress);
        }
    }
    
    public static final class face {
        public static int realEnable = 1;                                          // 人脸识别开关
        public static int enable = 1;                                              // 人脸识别开关
        public static int similarity = 75;                                         // 相似度，参考值：70~75
        public static int live = 1;                                                // 活体检测
        public static int model = 2;                                               // 检测类型
        public static int mask = 0;                                                // 戴口罩检测
        public static int hardware = 0;                                            // 硬件图像优化
        public static int fullscreen = 0;                                          // 全屏显示
    }
    
    public static final class pstn {
        public static int enable = 0;
        public static String url = "sip:100@192.168.12.100";
    }

    public static final class quick {
        public static int enable = 0;
        public static String url = "";

        /**
         * Depends only on url being non-empty. The enable field plays no part in the result.
         */
        public static boolean isEnable() {
            return !TextUtils.isEmpty(url);
        }
    }

    public static final class ir {
        public static int enable = 1;
    }

    public static final class wx {
        public static int qr = 0;
    }

    public static final class remote {
        public static int enable = 1;
    }

    public static final class sleep {
        public static int enable = 0;
        public static String start = "";
        public static String end = "";
        public static String week = "";
    }

    public static final class reboot_set {
        public static int enable = 0;
        public static String rebootTrueTime = "";
    }

    public static final class contact {
        public static int mode = 0;
        public static int hideNo = 0;
    }

    public static final class dhcp {
        public static int first = 0;
    }

    public static final class volume{
        public static int  first = 1;
    }

    /**
     * Each flag is read in load() with a default of 0 when its key is absent, not with the initial
     * values here. A file written before a flag existed therefore leaves that flag at 0.
     */
    public static final class migrate {                                            // 旧手机数据迁移开关
        public static int user = 2;                                                // 分机用户管理（旧配置工具）             0：不迁移，1：迁移，   2：不显示，手机端不向panel设置值
        public static int password = 1;                                            // app和密码键盘                       0：不迁移，1：迁移，   2：不显示，
        public static int forward = 1;                                             // 一键呼叫
        public static int phonebook = 2;                                           // 通讯录                            0：不迁移，1：迁移，   2：不显示，
        public static int concierge = 1;                                           // 呼叫预览（旧配置工具）               0：不迁移，1：迁移，   2：不显示，
        public static int concierge_cloud = 1;                                     // 呼叫预览迁移到云配置
        /**
         * Checked by checkCloud(). Any value other than 1 makes it probe the cloud configuration
         * once and then set this to 1.
         */
        public static int mqtt = 1;                                                // 是否已检查云配置
        public static int userCloud = 1;                                           // 0：不迁移，1：迁移，   2：不显示
        public static int accessGroupCloud = 1;                                    // 0：不迁移，1：迁移，   2：不显示
    }

    public static class backup {
        public static int basic = 1;                                               // 基本配置          0：不备份，1：备份，2：不显示
        public static int time = 1;                                                // 时间同步          0：不备份，1：备份，2：不显示
        public static int password = 1;                                            // 通讯密码          0：不备份，1：备份，2：不显示
        public static int device = 1;                                              // 门口用户/终端用户  0：不备份，1：备份，2：不显示
        public static int network = 1;                                             // 网络/服务器       0：不备份，1：备份，2：不显示
        public static int sip = 1;                                                 // SIP             0：不备份，1：备份，2：不显示
        public static int ring_group = 1;                                          // 监视组           0：不备份，1：备份，2：不显示
        public static int phonebook = 1;                                           // 电话簿           0：不备份，1：备份，2：不显示
        public static int call_logs = 1;                                           // 通话记录         0：不备份，1：备份，2：不显示
        public static int access_control = 1;                                      // 门禁控制         0：不备份，1：备份，2：不显示
        public static int web_relay_action = 1;                                    // 组合操作        0：不备份，1：备份，2：不显示
        public static int person = 1;                                              // 用户与权限       0：不备份，1：备份，2：不显示
        public static int unlock_logs = 1;                                         // 开锁记录        0：不备份，1：备份，2：不显示
        public static int preference = 1;                                          // 本地参数        0：不备份，1：备份，2：不显示
        public static int video = 1;                                               // 视频中心        0：不备份，1：备份，2：不显示
        public static int http_event = 1;                                          // 异常推送
        public static int more = 1;                                                // 更多
        /**
         * Not part of isAll(). Load and save keep it with a default of 0.
         */
        public static int isCloud = 0;                                             // 是否为云上传

        /**
         * True only when each of the content flags equals 1. A flag set to 0 or 2 makes it false.
         * Example: video = 2 with all others 1 gives false.
         */
        public static boolean isAll() {
            return basic == 1
                && time == 1
                && password == 1
                && device == 1
                && network == 1
                && sip == 1
                && ring_group == 1
                && phonebook == 1
                && call_logs == 1
                && access_control == 1
                && web_relay_action == 1
                && http_event == 1
                && person == 1
                && unlock_logs == 1
                && preference == 1
                && video == 1
                && more == 1;
        }
    }

    /**
     * rule has one entry per index 0 to 2. load() and save(boolean) persist them as
     * "/sys/lock/rule_0" to "rule_2". rule_ts is not persisted here.
     */
    public static class lock {
        public static int RULE_OPEN = 1;
        public static int RULE_CLOSE = 2;
        public static int[] rule = new int[] { RULE_CLOSE, RULE_CLOSE, RULE_CLOSE };
        public static long[] rule_ts = new long[] { 0, 0, 0 };
        public static int interval = 0;
    }

    public static class threeParty {
        public static int control4 = 0;
    }

    /**
     * Writes only when the value changes. Because save() passes true, a change also sends
     * "/talk/setid".
     */
    public static void hardware(int val) {
        if (face.hardware != val) {
            face.hardware = val;
            save();
        }
    }

    /**
     * Restores defaults in memory without saving. Left untouched here are face.realEnable,
     * face.mask, volume.first, every migrate flag, backup.isCloud and lock.rule_ts.
     */
    public static void reset() {
        speed_dial = 0;
        SysSpecial.force_dial = 0;
        face.enable = 1;
        face.similarity = 75;
        // Live-detection mode follows the camera: 2 on a dual-camera model, 1 otherwise. This
        // matches the correction load() applies.
        face.live = Model.INSTANCE.isDualCamera() ? 2 : 1;
        face.model = 2;
        face.hardware = 0;
        face.fullscreen = 0;
        quick.enable = 0;
        quick.url = "";
        pstn.enable = 0;
        pstn.url = "";
        ir.enable = 1;
        wx.qr = 0;
        remote.enable = 1;
        sleep.enable = 0;
        sleep.start = "";
        sleep.end = "";
        sleep.week = "";
        contact.mode = 0;
        contact.hideNo = 0;
        reboot_set.enable = 0;
        reboot_set.rebootTrueTime = "";
        dhcp.first = 1;
        backup.basic = 1;
        backup.time = 1;
        backup.password = 1;
        backup.device = 1;
        backup.network = 1;
        backup.sip = 1;
        backup.ring_group = 1;
        backup.phonebook = 1;
        backup.call_logs = 1;
        backup.access_control = 1;
        backup.web_relay_action = 1;
        backup.person = 1;
        backup.unlock_logs = 1;
        backup.preference = 1;
        backup.video = 1;
        backup.http_event = 1;
        backup.more = 1;
        callButton.ipAddress = "";

        // Admin count and duration both go back to 3. They are stored through SysSpecialXml rather
        // than fields of this class.
        SysSpecialXml.INSTANCE.setAdminCount(3);
        SysSpecialXml.INSTANCE.setAdminDuration(3);

        for (int i = 0; i < 3; ++i) {
			lock.rule[i] = lock.RULE_CLOSE;
		}
		lock.interval = 0;
		threeParty.control4 = 0;
    }
    
    public static void load() {
    	dxml xml = new dxml();
        // When the file cannot be loaded, the else branch writes the in-memory values so the next
        // start finds a file.
        if (xml.load(url)) {
        	speed_dial = xml.getInt("/sys/speed_dial", 0);
            force_dial = xml.getInt("/sys/force_dial", 0);
            face.enable = xml.getInt("/sys/face/enable", 1);
            // A missing real_enable reads as 0. The check further down then raises it to 1
            // whenever face.enable is 1.
            face.realEnable = xml.getInt("/sys/face/real_enable", 0);
            face.similarity = xml.getInt("/sys/face/similarity", 75);
            // A missing live key reads as 0, which the camera correction below leaves unchanged,
            // since it only acts on 1 or 2.
            face.live = xml.getInt("/sys/face/live", 0);
            face.model = xml.getInt("/sys/face/model", 2);
            face.mask = xml.getInt("/sys/face/mask", 0);
            face.hardware = xml.getInt("/sys/face/hardware", 0);
            face.fullscreen = xml.getInt("/sys/face/fullscreen", 0);
            pstn.enable = xml.getInt("/sys/pstn/enable", 0);
            pstn.url = xml.getText("/sys/pstn/url");
            ir.enable = xml.getInt("/sys/ir/enable", 1);
            wx.qr = xml.getInt("/sys/wx/qr", 0);
            remote.enable = xml.getInt("/sys/remote/enable", 1);
            sleep.enable = xml.getInt("/sys/sleep/enable", 0);
            sleep.start = xml.getText("/sys/sleep/start", "");
            sleep.end = xml.getText("/sys/sleep/end", "");
            sleep.week = xml.getText("/sys/sleep/week", "");
            // The enable flag is stored under the key "mode", and save(boolean) writes it back to
            // the same key.
            reboot_set.enable = xml.getInt("/sys/reboot_set/mode", 0);
            reboot_set.rebootTrueTime = xml.getText("/sys/reboot_set/time", "");
            dhcp.first = xml.getInt("/sys/dhcp/first", 1);
            // A missing key reads as 0. That sends the load through the one-time volume conversion
            // below.
            volume.first = xml.getInt("/sys/volume/first", 0);

            migrate.user = xml.getInt("/sys/migrate/user", 0);
            migrate.password = xml.getInt("/sys/migrate/password", 0);
            migrate.forward = xml.getInt("/sys/migrate/forward", 0);
            migrate.phonebook = xml.getInt("/sys/migrate/phonebook", 0);
            migrate.concierge = xml.getInt("/sys/migrate/concierge", 0);
            migrate.concierge_cloud = xml.getInt("/sys/migrate/concierge_cloud", 0);
            migrate.userCloud = xml.getInt("/sys/migrate/userCloud", 0);
            migrate.accessGroupCloud = xml.getInt("/sys/migrate/accessGroupCloud", 0);
            migrate.mqtt = xml.getInt("/sys/migrate/mqtt", 0);

            backup.basic = xml.getInt("/sys/backup/basic", 1);
            backup.time = xml.getInt("/sys/backup/time", 1);
            backup.password = xml.getInt("/sys/backup/password", 1);
            backup.device = xml.getInt("/sys/backup/device", 1);
            backup.network = xml.getInt("/sys/backup/network", 1);
            backup.sip = xml.getInt("/sys/backup/sip", 1);
            backup.ring_group = xml.getInt("/sys/backup/ring_group", 1);
            backup.phonebook = xml.getInt("/sys/backup/phonebook", 1);
            backup.call_logs = xml.getInt("/sys/backup/call_logs", 1);
            backup.access_control = xml.getInt("/sys/backup/access_control", 1);
            backup.web_relay_action = xml.getInt("/sys/backup/web_relay_action", 1);
            backup.person = xml.getInt("/sys/backup/person", 1);
            backup.unlock_logs = xml.getInt("/sys/backup/unlock_logs", 1);
            backup.preference = xml.getInt("/sys/backup/preference", 1);
            backup.video = xml.getInt("/sys/backup/video", 1);
            backup.http_event = xml.getInt("/sys/backup/http_event", 1);
            backup.more = xml.getInt("/sys/backup/more", 1);
            backup.isCloud = xml.getInt("/sys/backup/isCloud", 0);

            callButton.ipAddress = xml.getText("/sys/call/url", "");
            // Both contact values fall back to their current in-memory values when absent, so a
            // missing key keeps the last setting.
            contact.mode = xml.getInt("/sys/contact", contact.mode);
            contact.hideNo = xml.getInt("/sys/contact/hideNo", contact.hideNo);
             
            // Like contact, the admin values default to what SysSpecialXml already holds.
            SysSpecialXml.INSTANCE.setAdminCount(xml.getInt("/sys/admin/count", SysSpecialXml.INSTANCE.getAdminCount()));
            SysSpecialXml.INSTANCE.setAdminDuration(xml.getInt("/sys/admin/duration", SysSpecialXml.INSTANCE.getAdminDuration()));

			for (int i = 0; i < 3; ++i) {
				lock.rule[i] = xml.getInt("/sys/lock/rule_" + i, lock.rule[i]);
			}
			lock.interval = xml.getInt("/sys/lock/interval", lock.interval);

			threeParty.control4 = xml.getInt("/sys/threeParty/control4", threeParty.control4);

            // Must run before the blocks below, since they query
            // CloudHelper.oldUpgradeIsCloud902D(), which this call sets up.
            checkCloud();

            LogUtils.INSTANCE.d("volume", "talk1 first"+volume.first);

            // 记录是否需要保存数据
            boolean save = false;
            // save marks this file for rewriting and save_sys marks the sys settings. Each is
            // written once at the end, so several changes cost one write.
            boolean save_sys = false;

            // -1 means the key is absent. The concierge migration runs only when the old key
            // exists.
            int quick_enable = xml.getInt("/sys/quick/concierge_enable", -1);
            // Moves the old quick-dial concierge settings into SysConcierge once. It requires that
            // the cloud migration has not run and that no ring group exists yet. Setting
            // concierge_cloud to 1 below keeps it from running again.
            if (migrate.concierge_cloud == 0 && SysConcierge.conciergeRingGroupList.isEmpty() && quick_enable != -1) {
                SysConcierge.enable = quick_enable;
                SysConcierge.call_code = xml.getText("/sys/quick/concierge_code", "");
                String quickUrl = xml.getText("/sys/quick/url", "");
                // A valid IP becomes a ring group built with (1, -1, url). Any other non-empty
                // text is built with (2, 2, url). An empty url adds nothing.
                if(Util.INSTANCE.isCorrectIp(quickUrl)) {
                    SysConcierge.addItem(new SysConcierge.ConciergeRingGroup(1, -1, quickUrl));
                } else if(!TextUtils.isEmpty(quickUrl)) {
                    SysConcierge.addItem(new SysConcierge.ConciergeRingGroup(2,2, quickUrl));
                }
                LogUtil.INSTANCE.d("jamie", "quick url:"+quickUrl);
                migrate.concierge_cloud = 1;
                save = true;
            }

            // For cloud upgrades, any dial_mode other than 0 or 1 moves into auto_dial and
            // dial_mode is reset to 0. Example: dial_mode 3 gives auto_dial 3 and dial_mode 0.
            // dial_mode -1 gives auto_dial 0.
            if(CloudHelper.INSTANCE.oldUpgradeIsCloud902D() && sys.panel.dial_mode != 0 && sys.panel.dial_mode != 1) {
                LogUtil.INSTANCE.d("sys", "oldUpgradeIsCloud902D");
                LogUtil.INSTANCE.d("sys", "dial_mode" + sys.panel.dial_mode);
                sys.panel.auto_dial = sys.panel.dial_mode == -1 ? 0 : sys.panel.dial_mode;
                sys.panel.dial_mode = 0;
                LogUtil.INSTANCE.d("sys", "auto_dial1" + sys.panel.auto_dial);
                LogUtil.INSTANCE.d("sys", "dial_mode1" + sys.panel.dial_mode);
                save_sys = true;
            }

            // Sets the background file only when none is set and the file exists at that path, so
            // an existing choice is never replaced.
            if(CloudHelper.INSTANCE.oldUpgradeIsCloud902D() && TextUtils.isEmpty(sys.background.file_path) &&
                    FileUtil.isExists("/sdcard/http/bkg.jpg")) {
                sys.background.file_path = "/sdcard/http/bkg.jpg";
                save_sys = true;
            }

            // Enables the logo once for cloud upgrades and updates the boot animation to match.
            // After logo becomes 1, later loads skip this.
            if(CloudHelper.INSTANCE.oldUpgradeIsCloud902D() && sys.special_advanced.logo == 0) {
                sys.special_advanced.logo = 1;
                utils.changeBootAnimation(true, false);
                save_sys = true;
            }
            // First-run talk volume conversion. Outside cloud upgrades the level is mirrored on a
            // 0 to 5 scale. Example: talk 1 becomes 4. It is then applied through
            // utils.setTalkVolume.
            if (volume.first == 0) {
                LogUtils.INSTANCE.d("volume", "talk1 "+sys.volume.talk);
                if (!CloudHelper.INSTANCE.oldUpgradeIsCloud902D()) {
                    sys.volume.talk = 5 - sys.volume.talk;
                    utils.setTalkVolume(sys.volume.talk);
                    save_sys = true;
                }

                // 设置第一次进入，并标记保存
                volume.first = 1;
                // volume.first is set to 1 even for cloud upgrades, which skip the conversion, so
                // the block runs once either way.
                save = true;
            }

            // Keeps realEnable from staying 0 while face recognition is enabled.
            if (face.enable == 1 && face.realEnable == 0) {
                face.realEnable = 1;
                save = true;
            }

            // 根据相机类型修正活体检测模式
            if (face.live == 1 && Model.INSTANCE.isDualCamera()) {
                // Keeps the live mode consistent with the camera: 1 becomes 2 on dual-camera
                // models, and 2 becomes 1 otherwise.
                face.live = 2;
                save = true;
            } else if (face.live == 2 && !Model.INSTANCE.isDualCamera()) {
                face.live = 1;
                save = true;
            }

            // With sys.isB6 at 3 or more and force_dial at 1, dial_mode is set to 1. save_sys is
            // then marked on every such load, even if dial_mode was already 1.
            if (sys.isB6 >= 3) {
                if(force_dial == 1) {                                                      // 强制拨号模式
                    sys.panel.dial_mode = force_dial;
                    save_sys = true;
                }
            }

            // Both writes pass false, so a load never sends "/talk/setid".
            if (save) SysSpecial.save(false);
            if (save_sys) sys.save(false);
        } else {
            SysSpecial.save(false);
        }
    }

    /**
     * With migrate.mqtt not yet 1, it records whether the MQTT region file can be loaded as the
     * old-cloud flag. It then marks the check done and saves without the talk notification. Once
     * mqtt is 1, every later load calls setUpgradeFrom30 instead.
     */
    private static void checkCloud() {
        dxml xml = new dxml();
        if (migrate.mqtt != 1) {
            LogUtil.INSTANCE.d("jamie", "checkCloud");
            boolean load = xml.load("/ixdavo/data/mqtt_region_conf.xml");
            CloudHelper.INSTANCE.setOldUpgradeIsCloud(load);
            migrate.mqtt = 1;
            save(false);
        } else {
            CloudHelper.INSTANCE.setUpgradeFrom30();
        }
    }

    /**
     * Default save that also notifies talk through "/talk/setid".
     */
    public static void save() {
        SysSpecial.save(true);
    }

    public static void save(boolean needChangeTalk) {
    	// A fresh document is built on each call, so the file holds exactly the keys written
    	// below. The paths must match those read in load(), or values are lost on the next start.
    	dxml xml = new dxml();
        xml.setInt("/sys/speed_dial", speed_dial);
        xml.setInt("/sys/force_dial", force_dial);
        xml.setInt("/sys/face/enable", face.enable);
        xml.setInt("/sys/face/real_enable", face.realEnable);
        xml.setInt("/sys/face/similarity", face.similarity);
        xml.setInt("/sys/face/live", face.live);
        xml.setInt("/sys/face/model", face.model);
        xml.setInt("/sys/face/mask", face.mask);
        xml.setInt("/sys/face/hardware", face.hardware);
        xml.setInt("/sys/face/fullscreen", face.fullscreen);
        xml.setInt("/sys/pstn/enable", pstn.enable);
        xml.setText("/sys/pstn/url", pstn.url);
        xml.setInt("/sys/ir/enable", ir.enable);
        xml.setInt("/sys/wx/qr", wx.qr);
        xml.setInt("/sys/sleep/enable", sleep.enable);
        xml.setText("/sys/sleep/start", sleep.start);
        xml.setText("/sys/sleep/end", sleep.end);
        xml.setText("/sys/sleep/week", sleep.week);
        xml.setInt("/sys/reboot_set/mode", reboot_set.enable);
        xml.setText("/sys/reboot_set/time", reboot_set.rebootTrueTime);
        xml.setInt("/sys/dhcp/first", dhcp.first);
        xml.setInt("/sys/volume/first", volume.first);
        xml.setInt("/sys/remote/enable", remote.enable);
        xml.setInt("/sys/admin/count", SysSpecialXml.INSTANCE.getAdminCount());
        xml.setInt("/sys/admin/duration", SysSpecialXml.INSTANCE.getAdminDuration());
        xml.setInt("/sys/migrate/user", migrate.user);
        xml.setInt("/sys/migrate/password", migrate.password);
        xml.setInt("/sys/migrate/forward", migrate.forward);
        xml.setInt("/sys/migrate/phonebook", migrate.phonebook);
        xml.setInt("/sys/migrate/concierge", migrate.concierge);
        xml.setInt("/sys/migrate/concierge_cloud", migrate.concierge_cloud);
        xml.setInt("/sys/migrate/mqtt", migrate.mqtt);
        xml.setInt("/sys/migrate/userCloud", migrate.userCloud);
        xml.setInt("/sys/migrate/accessGroupCloud", migrate.accessGroupCloud);
        xml.setInt("/sys/backup/basic", backup.basic);
        xml.setInt("/sys/backup/time", backup.time);
        xml.setInt("/sys/backup/password", backup.password);
        xml.setInt("/sys/backup/device", backup.device);
        xml.setInt("/sys/backup/network", backup.network);
        xml.setInt("/sys/backup/sip", backup.sip);
        xml.setInt("/sys/backup/ring_group", backup.ring_group);
        xml.setInt("/sys/backup/phonebook", backup.phonebook);
        xml.setInt("/sys/backup/call_logs", backup.call_logs);
        xml.setInt("/sys/backup/access_control", backup.access_control);
        xml.setInt("/sys/backup/web_relay_action", backup.web_relay_action);
        xml.setInt("/sys/backup/person", backup.person);
        xml.setInt("/sys/backup/unlock_logs", backup.unlock_logs);
        xml.setInt("/sys/backup/preference", backup.preference);
        xml.setInt("/sys/backup/video", backup.video);
        xml.setInt("/sys/backup/http_event", backup.http_event);
        xml.setInt("/sys/backup/more", backup.more);
        xml.setInt("/sys/backup/isCloud", backup.isCloud);
        xml.setText("/sys/call/url", callButton.ipAddress);
        
        // Writes the three lock rules as rule_0 to rule_2, matching the loop in load().
        for (int i = 0; i < 3; ++i) {
			xml.setInt("/sys/lock/rule_" + i, lock.rule[i]);
		}
		xml.setInt("/sys/lock/interval", lock.interval);

		xml.setInt("/sys/threeParty/control4", threeParty.control4);
        xml.setInt("/sys/contact", contact.mode);
        xml.setInt("/sys/contact/hideNo", contact.hideNo);

        xml.save(url);

        // The message carries no body. It is sent only after the file has been written.
        if (needChangeTalk) {
            dmsg sender = new dmsg();
            sender.to("/talk/setid", null);
        }
    }

    /**
     * Drops the first 6 characters, then shifts each remaining byte down. The byte at positions 0
     * to 6 of the rest loses 5, and every later byte loses 3. Example: a 16-character input leaves
     * 10 bytes; bytes 0 to 6 drop by 5 and bytes 7 to 9 by 3. An input shorter than 6 characters
     * makes substring throw StringIndexOutOfBoundsException.
     */
    public static String acpDecode(String p2p){
        String decodePassword = p2p.substring(6);
        // getBytes and new String both use the platform default charset, so the shift applies per
        // encoded byte, not per character.
        byte[] passwordList = decodePassword.getBytes();
        for(int i = 0; i < passwordList.length; ++i){
            if(i > 6){
                passwordList[i] -= 3;
            } else {
                passwordList[i] -= 5;
            }
        }
        decodePassword = new String(passwordList);
        return decodePassword;
    }
}
