/*
 * Restores the device's XML settings to defaults while keeping each section whose keep flag in
 * com.ixdavo.misc.SysSpecial.backup equals 1. The nested holders sys, SysSpecial, apps and
 * SysAccess each mirror one settings file in static fields and share one cycle: load() parses the
 * file into the fields and sets loadSuccess, reset() overwrites the fields of unkept groups in
 * memory, and save() rebuilds the whole file from a new dxml document. The outer reset() drives
 * that cycle for each holder and writes small default files directly for forwarding, contacts,
 * LAN, web relay, HTTP events and card keys. Several save() methods also copy current values from
 * com.ixdavo.v700.sys and com.ixdavo.misc.SysAccess, so those values end up in the written files.
 */
package com.ixdavo.misc;

import android.text.TextUtils;
import android.util.Log;

import com.ixdavo.misc.cloud.CloudHelper;
import com.ixdavo.model.SysSpecialXml;
import com.ixdavo.v700.Constants;
import com.ixdavo.v700.LogUtils;
import com.ixdavo.v700.Model;
import com.ixdavo.v700.dxml;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds only static members, so every holder's fields are shared across the process and keep
 * whatever the last load(), reset() or assignment put there.
 */
public class SysBackup {

    /**
     * Restores defaults one section at a time. Each settings file is loaded, reset and saved only
     * when its load succeeded, so a missing or unreadable file is not recreated from field
     * initializers. A section whose flag in com.ixdavo.misc.SysSpecial.backup equals 1 keeps its
     * values. Any other value clears it.
     */
    public static void reset() {
        // Loading before resetting matters because reset() changes only some fields while save()
        // writes every field. The untouched fields must therefore hold the file's values, not the
        // initializers, or a reset would silently revert them too.
        sys.load();
        if (sys.loadSuccess) {
            sys.reset();
            sys.save();
        }

        // The keep flags checked by every reset below belong to com.ixdavo.misc.SysSpecial, not to
        // this nested class. Loading sys_special.xml here therefore does not change which sections
        // are kept.
        SysSpecial.load();
        if (SysSpecial.loadSuccess) {
            // Only the sleep schedule can change here, and only when the live 'more' flag is not
            // 1. Every other value read by load() is written back unchanged.
            SysSpecial.reset();
            SysSpecial.save();
        }

        // Only the ad group of apps.xml is reset. Loading first keeps autoIpc and the five app
        // URLs as stored.
        apps.load();
        if (apps.loadSuccess) {
            apps.reset();
            apps.save();
        }

        // Writes sys_lan.xml, a file no holder above touches, so its position among these steps
        // does not affect the result.
        handlerLan();

        // An unkept ring group replaces forward.xml and concierge.xml with a document whose only
        // content is /sys/max set to 0, dropping every stored entry. The same dxml object is saved
        // to both paths, so the two files end up identical.
        if (com.ixdavo.misc.SysSpecial.backup.ring_group != 1) {
            dxml xmlParam = new dxml();
            xmlParam.setInt("/sys/max", 0);
            xmlParam.save("/sdcard/http/ixdavo/cfg/forward.xml");
            xmlParam.save("/sdcard/http/ixdavo/cfg/concierge.xml");
        }

        // Same pattern for contacts: the file is replaced by a document holding only a zero count.
        // The group file is written only on builds where Constants.INSTANCE.isTouch() is true, so
        // other builds keep it untouched.
        if (com.ixdavo.misc.SysSpecial.backup.phonebook != 1) {
            dxml xmlParam = new dxml();
            xmlParam.setInt("/sys/max", 0);
            xmlParam.save("/sdcard/http/ixdavo/cfg/contacts.xml");
            if (Constants.INSTANCE.isTouch()) {
                xmlParam.save("/sdcard/http/ixdavo/cfg/phonebook_groups.xml");
            }
        }

        // SysAccess.reset() also replaces the PIN list with one default entry when access control
        // is not kept, and save() writes that list back.
        SysAccess.load();
        if (SysAccess.loadSuccess) {
            SysAccess.reset();
            SysAccess.save();
        }

        //Web中继(第三方继电器)
        if (com.ixdavo.misc.SysSpecial.backup.web_relay_action != 1) {
            // The web relay file is rebuilt from a fresh document, so only ip, user and passwd
            // exist afterwards, each empty. Any other keys the old file held are gone.
            dxml xmlParam = new dxml();
            xmlParam.setText("/web_relay/ip", "");
            xmlParam.setText("/web_relay/user", "");
            xmlParam.setText("/web_relay/passwd", "");
            xmlParam.save("/sdcard/http/ixdavo/cfg/web_relay_actions.xml");
        }

        //HTTP触发事件
        if (com.ixdavo.misc.SysSpecial.backup.http_event != 1) {
            // HTTP events end up disabled, and the new file contains nothing but the enable flag.
            dxml xmlParams = new dxml();
            xmlParams.setInt("/http_events/enable", 0);
            xmlParams.save("/sdcard/http/ixdavo/cfg/sys_http_events.xml");
        }
        // Runs last and checks the access_control flag on its own, so calling it here needs no
        // extra guard.
        resetSysRFIC();
    }

    /**
     * Rewrites sys_lan.xml with DHCP switched on and fixed fallback static values when the network
     * section is not kept. The file is replaced, not merged, so any other key it held is lost. The
     * talk server part of the network section is cleared separately in sys.reset().
     */
    private static void handlerLan() {
        if (com.ixdavo.misc.SysSpecial.backup.network != 1) {
            dxml xmlParam = new dxml();
            xmlParam.setInt("/sys/lan/dhcp", 1);
            xmlParam.setText("/sys/lan/ip", "192.168.68.90");
            xmlParam.setText("/sys/lan/mask", "255.255.255.0");
            xmlParam.setText("/sys/lan/gateway", "192.168.68.1");
            xmlParam.setText("/sys/lan/dns", "8.8.8.8");
            xmlParam.save("/sdcard/http/ixdavo/cfg/sys_lan.xml");
        }
    }

    /**
     * Rewrites the card and key settings file with mode, order, display, secret, sector and block
     * all 0, authentication on, and the fixed key and relay text below. It can be called by itself
     * and applies the same keep rule as reset().
     */
    public static void resetSysRFIC() {
        //卡片，密钥
        String openfile = "/sdcard/http/ixdavo/cfg/sys_secret.xml";
        int mode = 0;
        int order = 0;
        int display = 0;
        int mfc_secret = 0;
        int mfc_sector = 0;
        int mfc_block = 0;
        String mfc_key = "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF";
        // Semicolon-separated text written as is to /sys/card/relays.
        String cardRelays = "0;1";

        // The flag is checked before any dxml is created, so a kept access-control section leaves
        // the file on disk untouched.
        if (com.ixdavo.misc.SysSpecial.backup.access_control == 1) {
            return;
        }
        dxml xmlParam = new dxml();
        xmlParam.setInt("/sys/mode", mode);
        xmlParam.setInt("/sys/order", order);
        xmlParam.setInt("/sys/display", display);
        xmlParam.setInt("/sys/auth_enable", 1);
        xmlParam.setInt("/sys/secret", mfc_secret);
        xmlParam.setInt("/sys/sector", mfc_sector);
        xmlParam.setInt("/sys/block", mfc_block);
        xmlParam.setText("/sys/key", mfc_key);
        xmlParam.setText("/sys/card/relays", cardRelays);
        xmlParam.save(openfile);
    }


    /**
     * Mirror of apps.xml with ad settings, an autoIpc flag and five start URLs. Only the ad group
     * is ever reset; the other fields go through load() and save() unchanged.
     */
    public static class apps {
        public static String url = "/sdcard/http/ixdavo/cfg/apps.xml";
        /**
         * Boxed Boolean read in plain if conditions. It starts false and is only ever assigned
         * false or true, so unboxing never meets null.
         */
        public static Boolean loadSuccess = false;

        public static final class ad {
            public static int enable = 0;
            public static String url = "";
            public static int timeout = 10;
        }

        public static int autoIpc = 0;
        public static String brower = "about:home";
        public static String mall = "about:home";
        public static String stock = "about:home";
        public static String cook = "about:home";
        public static String map = "about:home";

        public static void load() {
            loadSuccess = false;
            dxml xmlParam = new dxml();
            // On a failed parse the method returns with loadSuccess still false and the fields as
            // they were, so the outer reset() skips saving and does not create apps.xml from the
            // initializers.
            if (false == xmlParam.load(url)) {
                return;
            }
            ad.enable = xmlParam.getInt("/apps/ad/enable", 0);
            ad.url = xmlParam.getText("/apps/ad/url");
            // A missing timeout reads as 0 here, not the initializer's 10, while reset() restores
            // 10.
            ad.timeout = xmlParam.getInt("/apps/ad/timeout", 0);

            autoIpc = xmlParam.getInt("/apps/autoIpc", 0);

            // These five reads pass the current value as default, so a missing key keeps the value
            // already in memory, "about:home" on a fresh start.
            brower = xmlParam.getText("/apps/brower", brower);
            mall = xmlParam.getText("/apps/mall", mall);
            stock = xmlParam.getText("/apps/stock", stock);
            cook = xmlParam.getText("/apps/cook", cook);
            map = xmlParam.getText("/apps/map", map);
            loadSuccess = true;
        }

        /**
         * Resets the ad group under the 'more' flag, the same flag that guards the sleep schedule
         * and tamper alarm elsewhere. autoIpc and the URLs are left alone.
         */
        public static void reset() {
            if (com.ixdavo.misc.SysSpecial.backup.more != 1) {
                ad.enable = 0;
                ad.url = "";
                ad.timeout = 10;
            }

        }

        /**
         * Builds a new document from every field and overwrites apps.xml. Any key that has no
         * matching field here is not carried over into the new file.
         */
        public static void save() {
            dxml xmlParam = new dxml();

            xmlParam.setInt("/apps/ad/enable", ad.enable);
            xmlParam.setText("/apps/ad/url", ad.url);
            xmlParam.setInt("/apps/ad/timeout", ad.timeout);

            xmlParam.setInt("/apps/autoIpc", autoIpc);

            xmlParam.setText("/apps/brower", brower);
            xmlParam.setText("/apps/mall", mall);
            xmlParam.setText("/apps/stock", stock);
            xmlParam.setText("/apps/cook", cook);
            xmlParam.setText("/apps/map", map);
            xmlParam.save(url);

            LogUtils.INSTANCE.d("aaa", "apps   == save");
        }
    }

    /**
     * Mirror of sys.xml grouped into nested holders by section. Some reads in load() fall back to
     * the field's current value and others to a literal, so after loading a file with a missing
     * key the field holds whichever the line uses. talk.floor is one case: it falls back to 1
     * while its initializer is 11.
     */
    public static class sys {
        /**
         * Shared by load() and save() so both use the same XML key for the home background path.
         */
        public static final String SYS_HOME_BACKGROUND_FILE_PATH = "/sys/home_background/file_path";
        public static String url = "/sdcard/http/ixdavo/cfg/sys.xml";
        /**
         * Second copy written by save(). load() reads only url, so this copy is output only within
         * this class.
         */
        private static String url_b = "/sdcard/http/ixdavo/data/sys.xml";
        public static Boolean loadSuccess = false;

        public static final class admin {
            public static String passwd = new String("123456");
            public static String web_passwd = new String("123456");
        }

        public static final class time {
            public static String tz = "Asia/Shanghai";
            public static int format = 1;
            public static String ntp_server = "2.android.pool.ntp.org";
            public static int ntp_enable = 1;
            public static int ntp_port = 123;

            public static int dst_enable = 0;
            public static int dst_offset = 60;
            public static String dst_start = "1.1.1/0";
            public static String dst_end = "2.1.1/0";
            public static int tz_index = 1;
            public static int is24 = 1; // 0:12h; 1:24h
        }

        public static int language_code = 1;

        public static final class talk {
            public static int building = 1;
            public static int unit = 1;
            public static int floor = 11;
            public static int family = 11;
            public static int cms_enable = 0;
            public static String server = "";
            public static String passwd = "";
            public static int timeout = 120;
            public static int onu_arp = 0;
            public static int d200 = 0;
            public static int limit = 0;
        }

        public static final class sip {
            public static int enable = 0;
            public static String proxy = new String("sip:");
            public static String realm = new String("");
            public static String realm_port = new String("");
            public static String user = new String("");
            public static String user_id = new String("");
            public static String passwd = new String("");
            public static String outbound = new String("sip:");
            public static String outbound_port = new String("5060");
            public static int ex_transport = 0;
            public static String display_name = new String("");
            public static int expires = 1800;
            public static int srv_enable = 0;
            public static int ring_code = 180;
            public static int dns_srv = 0;
            public static int bitrate = 4;
            public static int payload = 102;

            public static final class stun {
                public static String ip = new String("192.168.12.40");
                public static int port = 5060;
            }

            public static int host2id = 1;
        }

        public static final class sip2 {
            public static int enable = 0;
            public static String display_name = new String("");
            public static String proxy = new String("");
            public static String realm = new String("");
            public static String realm_port = new String("");
            public static String user = new String("");
            public static String user_id = new String("");
            public static String passwd = new String("");
            public static String outbound = new String("sip:");
            public static String outbound_port = new String("5060");
            public static int transport = 0;
            public static int expires = 1800;
            public static int dns_srv = 0;
            public static int resolution = 2;
        }

        public static final class panel {
            public static int mode = 0;
            public static int index = 1;
            public static int nUnit = 0;
            public static int forward = 0;
            public static int conciergeForward = 0;
            public static int ringing = 35;
            public static int dial_mode = 0;
            public static int auto_dial = 3;
        }

        public static final class preference {
            public static int font = 0;
            public static int keypad = 0;
            public static int dial_pad = 0;
            public static String introduction = "__UNSET__";
            public static String address = "";
        }

        public static final class video {
            public static int format = 2;
        }

        public static final class special_advanced {
            public static int call_logs = 0;
            public static int unlock_logs = 0;
            public static String model = "Android Door Station";
            public static int logo = 0;
        }

        public static final class other {
            public static int tamper_alarm = 0;
        }

        public static final class background {
            public static String file_path = "";
        }

        public static final class HomeBackground {
            public static String file_path = "";
        }

        public static final class httpUnlock {
            public static int enable = 1; //默认情况下开启
        }

        public static final class reader_led {
            public static int enable = 1; //默认情况下开启
        }

        public static final class volume {
            /**
             * Upper bound used for the talk, keypad and prompt initializers; alarm starts at MAX +
             * 1, which is 6.
             */
            public static final int MAX = 5;
            public static int talk = MAX;
            public static int sys = 4;
            public static int keypad = MAX;
            public static int prompt = MAX;
            public static int alarm = MAX + 1;

            // 语音播报功能
            public static String custom_prompt_unlock_success_path;
            public static String custom_prompt_unlock_failed_path;
            public static String custom_prompt_calling_path;
            public static String custom_prompt_call_no_answer_path;
            public static String custom_prompt_tamper_alarm_path;
            public static String custom_prompt_unlock_success_filename;
            public static String custom_prompt_unlock_failed_filename;
            public static String custom_prompt_calling_filename;
            public static String custom_prompt_call_no_answer_filename;
            public static String custom_prompt_tamper_alarm_filename;
        }

        public static final class feed {
            public static int max = 0;
            /**
             * Four slots. load() and save() walk indices 0 to feed.max - 1, so feed.max must not
             * exceed 4.
             */
            public static String url[] = new String[4];
        }

        public static final class payload {
            public static int H264 = 102;
        }

        public static final class lcd {
            public static int orientation = 0;
        }

        public static boolean isCall = true;
        public static String address = "";
        public static int call_mode = 0;

        /**
         * Per-input settings, indexed 0 to 3 everywhere in this class. inputType and inputRelay
         * pair by index, and all four arrays are written together in save().
         */
        public static int[] inputType = {0, 1, 0, -1};
        public static int[] inputRelay = {0, 1, 2, 0};
        public static int[] inputCallType = {0, 0, 0, 0};
        public static String[] inputCallNum = {"", "", "", ""};

        /**
         * Defaults applied to models where Model.INSTANCE.isThreeRelays() is true, both when
         * loading a file without these keys and when resetting access control.
         */
        public static final int[] default_inputType_904 = {0, 0, 0, 2};
        public static final int[] default_inputRelay_904 = {0, 1, 2, 0};

        /**
         * Reads sys.xml into the fields. When the parse fails it returns before touching any field
         * or loadSuccess.
         */
        public static void load() {
            LogUtils.INSTANCE.d("SysBackup", "sys load");
            dxml xmlParam = new dxml();
            boolean test = xmlParam.load((url));
            if (false == test) {
                return;
            }

            // When /sys/language is absent the current value stays, 1 on a fresh start. save()
            // omits the key for codes 19 and above, so such a code reads back as whatever
            // language_code held before.
            language_code = xmlParam.getInt("/sys/language", language_code);

            admin.passwd = xmlParam.getText("/sys/admin/passwd", admin.passwd);
            admin.web_passwd = xmlParam.getText("/sys/admin/web_passwd", admin.web_passwd);

            time.tz = xmlParam.getText("/sys/time/tz", time.tz);
            time.ntp_enable = xmlParam.getInt("/sys/time/ntp_enable", time.ntp_enable);
            time.ntp_server = xmlParam.getText("/sys/time/ntp_server", time.ntp_server);
            time.format = xmlParam.getInt("/sys/time/format", time.format);
            time.is24 = xmlParam.getInt("/sys/time/is24", time.is24);

            time.dst_enable = xmlParam.getInt("/sys/time/dst_enable", time.dst_enable);
            time.dst_offset = xmlParam.getInt("/sys/time/dst_offset", time.dst_offset);
            time.dst_start = xmlParam.getText("/sys/time/dst_start", time.dst_start);
            time.dst_end = xmlParam.getText("/sys/time/dst_end", time.dst_end);

            // The talk group falls back to literals, not to the fields. A missing timeout, for
            // example, loads as 300 even though the initializer and reset() both use 120.
            talk.building = xmlParam.getInt("/sys/talk/building", 1);
            talk.unit = xmlParam.getInt("/sys/talk/unit", 1);
            talk.floor = xmlParam.getInt("/sys/talk/floor", 1);
            talk.family = xmlParam.getInt("/sys/talk/family", 1);
            talk.server = xmlParam.getText("/sys/talk/server", "");
            talk.passwd = xmlParam.getText("/sys/talk/passwd", "");
            talk.cms_enable = xmlParam.getInt("/sys/talk/cms_enable", talk.cms_enable);
            talk.timeout = xmlParam.getInt("/sys/talk/timeout", 300);
            talk.onu_arp = xmlParam.getInt("/sys/talk/onu_arp", 0);
            talk.d200 = xmlParam.getInt("/sys/talk/d200", 0);
            talk.limit = xmlParam.getInt("/sys/talk/limit", 0);

            // The first SIP line's enable, user and user id come from ex_-prefixed keys, and
            // save() writes the same names back.
            sip.enable = xmlParam.getInt("/sys/sip/ex_enable", 0);
            sip.proxy = xmlParam.getText("/sys/sip/proxy", sip.proxy);
            sip.realm = xmlParam.getText("/sys/sip/realm", sip.realm);
            sip.realm_port = xmlParam.getText("/sys/sip/realm_port", sip.realm_port);
            // An empty realm_port is filled from the port inside proxy. "sip:host:5080" splits on
            // ':' into "sip", "host" and "5080", giving "5080"; "sip:host" has only two parts,
            // giving an empty port. A stored non-empty realm_port is kept as it is.
            sip.realm_port = TextUtils.isEmpty(sip.realm_port) ? (sip.proxy.split(":").length > 2 && !TextUtils.isEmpty(sip.proxy.split(":")[2]) ? sip.proxy.split(":")[2] : "") : sip.realm_port;
            sip.user = xmlParam.getText("/sys/sip/ex_user", sip.user);
            sip.user_id = xmlParam.getText("/sys/sip/ex_userid", sip.user_id);
            sip.passwd = xmlParam.getText("/sys/sip/passwd", sip.passwd);
            sip.outbound = xmlParam.getText("/sys/sip/outbound", sip.outbound);
            sip.outbound_port = xmlParam.getText("/sys/sip/outbound_port", sip.outbound_port);
            // outbound is rebuilt as "sip:" + host + ":" + port, where host is the second
            // colon-separated part and port is outbound_port, or "5060" when that is empty.
            // "sip:host:7000" with port "5070" becomes "sip:host:5070", so a port inside outbound
            // itself is replaced. "sip:" splits to a single part, giving "sip::5060".
            sip.outbound = ("sip:" + (sip.outbound.split(":").length <= 1 || TextUtils.isEmpty(sip.outbound.split(":")[1]) ? "" : sip.outbound.split(":")[1]) + ":" + (TextUtils.isEmpty(sip.outbound_port) ? "5060" : sip.outbound_port));
            sip.ex_transport = xmlParam.getInt("/sys/sip/ex_transport", sip.ex_transport);
            sip.display_name = xmlParam.getText("/sys/sip/display_name", sip.display_name);
            sip.expires = xmlParam.getInt("/sys/sip/expires", sip.expires);
            sip.srv_enable = xmlParam.getInt("/sys/sip/srv_enable", sip.srv_enable);
            // ring_code is stored under the talk section of the XML even though it sits in the sip
            // holder, and save() writes it to the same key.
            sip.ring_code = xmlParam.getInt("/sys/talk/ring_code", sip.ring_code);

            // The STUN address and port are read into sip.stun and written back unchanged, since
            // reset() never touches them.
            sip.stun.ip = xmlParam.getText("/sys/stun/ip", sip.stun.ip);
            sip.stun.port = xmlParam.getInt("/sys/stun/port", 5060);

            sip.host2id = xmlParam.getInt("/sys/sip/host2id", 1);
            sip.bitrate = xmlParam.getInt("/sys/sip/bitrate", 768000);
            sip.payload = xmlParam.getInt("/sys/sip/payload", sip.payload);

            // The second SIP line lives under /sys/sip/line_1 and goes through the same realm_port
            // and outbound derivations as the first, reading its own keys.
            sip2.enable = xmlParam.getInt("/sys/sip/line_1/ex_enable", 0);
            sip2.display_name = xmlParam.getText("/sys/sip/line_1/display_name", sip2.display_name);
            sip2.proxy = xmlParam.getText("/sys/sip/line_1/proxy", sip2.proxy);
            sip2.realm = xmlParam.getText("/sys/sip/line_1/realm", sip2.realm);
            sip2.realm_port = xmlParam.getText("/sys/sip/line_1/realm_port", sip2.realm_port);
            // Same realm_port rule as the first line: an empty value takes the third
            // colon-separated part of this line's proxy, if there is one.
            sip2.realm_port = TextUtils.isEmpty(sip2.realm_port) ? (sip2.proxy.split(":").length > 2 && !TextUtils.isEmpty(sip2.proxy.split(":")[2]) ? sip2.proxy.split(":")[2] : "") : sip2.realm_port;
            sip2.user = xmlParam.getText("/sys/sip/line_1/ex_user", sip2.user);
            sip2.user_id = xmlParam.getText("/sys/sip/line_1/ex_userid", sip2.user_id);
            sip2.passwd = xmlParam.getText("/sys/sip/line_1/passwd", sip2.passwd);
            sip2.outbound = xmlParam.getText("/sys/sip/line_1/outbound", sip2.outbound);
            sip2.outbound_port = xmlParam.getText("/sys/sip/line_1/outbound_port", sip2.outbound_port);
            // Same outbound rebuild as the first line, based on this line's outbound and
            // outbound_port.
            sip2.outbound = ("sip:" + (sip2.outbound.split(":").length <= 1 || TextUtils.isEmpty(sip2.outbound.split(":")[1]) ? "" : sip2.outbound.split(":")[1]) + ":" + (TextUtils.isEmpty(sip2.outbound_port) ? "5060" : sip2.outbound_port));
            sip2.transport = xmlParam.getInt("/sys/sip/line_1/ex_transport", sip2.transport);
            sip2.expires = xmlParam.getInt("/sys/sip/line_1/expires", sip2.expires);

            // The panel group falls back to literals. auto_dial loads as 0 when absent, while its
            // initializer and reset() use 3.
            panel.mode = xmlParam.getInt("/sys/panel/mode", 0);
            panel.index = xmlParam.getInt("/sys/panel/index", 1);
            panel.nUnit = xmlParam.getInt("/sys/panel/nUnit", 0);
            panel.forward = xmlParam.getInt("/sys/panel/forward", 0);
            panel.conciergeForward = xmlParam.getInt("/sys/panel/concierge_forward", 0);
            panel.ringing = xmlParam.getInt("/sys/panel/ringing", 35);
            panel.dial_mode = xmlParam.getInt("/sys/panel/dial_mode", 0);
            panel.auto_dial = xmlParam.getInt("/sys/panel/auto_dial", 0);

            preference.font = xmlParam.getInt("/sys/preference/font", 0);
            preference.keypad = xmlParam.getInt("/sys/preference/keypad", 0);
            preference.dial_pad = xmlParam.getInt("/sys/preference/dial_pad", 0);
            preference.introduction = xmlParam.getText("/sys/preference/introduction", preference.introduction);
            preference.address = xmlParam.getText("/sys/preference/address", preference.address);

            video.format = xmlParam.getInt("/sys/video/format", 2);

            special_advanced.call_logs = xmlParam.getInt("/sys/special_advanced/call_logs", special_advanced.call_logs);
            special_advanced.unlock_logs = xmlParam.getInt("/sys/special_advanced/unlock_logs", special_advanced.unlock_logs);
            special_advanced.model = xmlParam.getText("/sys/special_advanced/model", special_advanced.model);
            special_advanced.logo = xmlParam.getInt("/sys/special_advanced/logo", special_advanced.logo);

            other.tamper_alarm = xmlParam.getInt("/sys/other/tamper_alarm", other.tamper_alarm);

            background.file_path = xmlParam.getText("/sys/background/file_path", "");
            HomeBackground.file_path = xmlParam.getText(SYS_HOME_BACKGROUND_FILE_PATH, "");

			httpUnlock.enable = xmlParam.getInt("/sys/http_unlock/enable", httpUnlock.enable);
			reader_led.enable = xmlParam.getInt("/sys/reader_led/enable", reader_led.enable);
            volume.talk = xmlParam.getInt("/sys/volume/talk", 5);
            // When com.ixdavo.misc.SysSpecial.volume.first is 1, the stored talk volume is
            // mirrored on load: stored 1 becomes 4, and stored 5 becomes 0.
            if (com.ixdavo.misc.SysSpecial.volume.first == 1) {
                volume.talk = 5 - volume.talk;
            }
            volume.sys = xmlParam.getInt("/sys/volume/sys", 4);
            volume.keypad = xmlParam.getInt("/sys/volume/keypad", volume.keypad);
            volume.prompt = xmlParam.getInt("/sys/volume/prompt", volume.prompt);
            volume.alarm = xmlParam.getInt("/sys/volume/alarm", volume.alarm);

            /* 语音播报 */
            volume.custom_prompt_unlock_success_path = xmlParam.getText("/sys/volume/custom_prompt_unlock_success_path", volume.custom_prompt_unlock_success_path);
            volume.custom_prompt_unlock_failed_path = xmlParam.getText("/sys/volume/custom_prompt_unlock_failed_path", volume.custom_prompt_unlock_failed_path);
            volume.custom_prompt_calling_path = xmlParam.getText("/sys/volume/custom_prompt_calling_path", volume.custom_prompt_calling_path);
            volume.custom_prompt_call_no_answer_path = xmlParam.getText("/sys/volume/custom_prompt_call_no_answer_path", volume.custom_prompt_call_no_answer_path);
            volume.custom_prompt_tamper_alarm_path = xmlParam.getText("/sys/volume/custom_prompt_tamper_alarm_path", volume.custom_prompt_tamper_alarm_path);
            volume.custom_prompt_unlock_success_filename = xmlParam.getText("/sys/volume/custom_prompt_unlock_success_filename", volume.custom_prompt_unlock_success_filename);
            volume.custom_prompt_unlock_failed_filename = xmlParam.getText("/sys/volume/custom_prompt_unlock_failed_filename", volume.custom_prompt_unlock_failed_filename);
            volume.custom_prompt_calling_filename = xmlParam.getText("/sys/volume/custom_prompt_calling_filename", volume.custom_prompt_calling_filename);
            volume.custom_prompt_call_no_answer_filename = xmlParam.getText("/sys/volume/custom_prompt_call_no_answer_filename", volume.custom_prompt_call_no_answer_filename);
            volume.custom_prompt_tamper_alarm_filename = xmlParam.getText("/sys/volume/custom_prompt_tamper_alarm_filename", volume.custom_prompt_tamper_alarm_filename);


            // A missing count loads as 0, which makes the loop below read nothing.
            feed.max = xmlParam.getInt("/sys/feed/max", 0);

            // Reads url0 up to url{max-1} into the four-slot array. Slots at or above max keep
            // their earlier contents and are not written by save().
            for (int i = 0; i < feed.max; ++i) {
                feed.url[i] = xmlParam.getText("/sys/feed/url" + i);
            }
            payload.H264 = xmlParam.getInt("/sys/payload/h264", 102);

            lcd.orientation = xmlParam.getInt("/sys/lcd/portrait", lcd.orientation);

            // Stored as an int, and only 1 means true. With no stored key the current value
            // decides, true on a fresh start.
            isCall = xmlParam.getInt("/sys/iscall", isCall ? 1 : 0) == 1;
            address = xmlParam.getText("/sys/address", "");
            call_mode = xmlParam.getInt("/sys/call_mode", call_mode);

            // Input defaults depend on the model: three-relay models fall back to this class's
            // defaults, two-relay models to com.ixdavo.v700.sys, and all others ignore the file.
            // The chosen relay for input i is stored under inputDelay<i>, and save() uses the same
            // key.
            if (Model.INSTANCE.isThreeRelays()) {
                for (int i = 0; i < 4; i++) {
                    inputType[i] = xmlParam.getInt("/sys/inputType" + i, default_inputType_904[i]);
                    inputRelay[i] = xmlParam.getInt("/sys/inputDelay" + i, default_inputRelay_904[i]);
                }
            } else if (Model.INSTANCE.isTwoRelays()) {
                for (int i = 0; i < 4; i++) {
                    inputType[i] = xmlParam.getInt("/sys/inputType" + i, com.ixdavo.v700.sys.default_inputType_2_relay[i]);
                    inputRelay[i] = xmlParam.getInt("/sys/inputDelay" + i, com.ixdavo.v700.sys.default_inputRelay_2_relay[i]);
                }
            } else {
                //仅1个DO，则设定为开关门, 仅双向输入
                inputType[0] = 0;
                // On models with neither three nor two relays this fixed layout replaces anything
                // stored, and save() then writes it back, so stored values for these inputs never
                // survive a load.
                inputRelay[0] = 0;
                inputType[1] = 1;
                inputRelay[1] = 1;
                inputType[2] = 0;
                inputRelay[2] = 2;
                inputType[3] = -1;
                inputRelay[3] = 0;
            }

            // Call type and call number are read for every model, defaulting to 0 and an empty
            // string per input.
            for (int i = 0; i < 4; i++) {
                inputCallType[i] = xmlParam.getInt("/sys/inputCallType" + i, 0);
                inputCallNum[i] = xmlParam.getText("/sys/inputCallNum" + i, "");
            }

            // Set only after every read has run, so any exception thrown above leaves the flag as
            // it was.
            loadSuccess = true;
        }

        /**
         * Changes the fields in memory only, for each group whose flag in
         * com.ixdavo.misc.SysSpecial.backup is not 1. save() must follow to persist the result.
         */
        public static void reset() {

            // The basic group covers language, video format, talk and system volume and the reader
            // LED. Keypad, prompt and alarm volume are written from the live class in save(), so
            // resetting them here would have no effect.
            if (com.ixdavo.misc.SysSpecial.backup.basic != 1) {
                language_code = 1;
                video.format = 2;
                volume.talk = 5;
                volume.sys = 4;
                reader_led.enable = 1;
            }

            // The time group goes back to NTP on, 24-hour display and DST off. tz_index is not
            // touched, and save() does not write it.
            if (com.ixdavo.misc.SysSpecial.backup.time != 1) {
                time.ntp_enable = 1;
                time.ntp_server = "2.android.pool.ntp.org";
                time.format = 1;
                time.tz = "Asia/Shanghai";
                time.is24 = 1;

                time.dst_enable = 0;
                // 1 * 60 evaluates to 60, the same value as the field initializer.
                time.dst_offset = 1 * 60;

                time.dst_start = "1.1.1/0";
                time.dst_end = "2.1.1/0";
            }

            if (com.ixdavo.misc.SysSpecial.backup.password != 1) {
                admin.passwd = "123456";
                admin.web_passwd = "123456";
            }

            // Device numbering returns to building 1, unit 1, floor 11 and family 11. panel.mode
            // depends on the model: 2 when Model.INSTANCE.isS414() is true, 0 otherwise.
            if (com.ixdavo.misc.SysSpecial.backup.device != 1) {
                talk.building = 1;
                talk.unit = 1;
                talk.floor = 11;
                talk.family = 11;
                if (Model.INSTANCE.isS414()) {
                    panel.mode = 2;
                } else {
                    panel.mode = 0;
                }

                panel.index = 1;
                panel.nUnit = 0;
            }

            if (com.ixdavo.misc.SysSpecial.backup.video != 1) {
                // With feed.max at 0, save() writes no url keys. The entries in feed.url stay in
                // memory but are never written.
                feed.max = 0;
            }


            // The network flag also clears the talk server and its password here, while the LAN
            // file is rebuilt by the outer handlerLan().
            if (com.ixdavo.misc.SysSpecial.backup.network != 1) {
                talk.server = "";
                talk.passwd = "";
                talk.cms_enable = 0;
            }

            // Both SIP lines are cleared in memory. realm_port becomes "5060" here although its
            // initializer is empty. The H.264 payload and ring code belong to this group as well,
            // but STUN, host2id and bitrate are left alone.
            if (com.ixdavo.misc.SysSpecial.backup.sip != 1) {
                sip.proxy = "sip:";
                sip.realm = "";
                sip.realm_port = "5060";
                sip.outbound = "sip:";
                sip.outbound_port = "5060";
                sip.passwd = "";
                sip.enable = 0;
                sip.user = "";
                sip.user_id = "";
                sip.ex_transport = 0;
                sip.display_name = "";
                payload.H264 = 102;
                sip.expires = 1800;
                sip.srv_enable = 0;
                sip.ring_code = 180;

                sip2.proxy = "sip:";
                sip2.realm = "";
                sip2.realm_port = "5060";
                sip2.outbound = "sip:";
                sip2.outbound_port = "5060";
                sip2.passwd = "";
                sip2.enable = 0;
                sip2.user = "";
                sip2.user_id = "";
                sip2.transport = 0;
                sip2.display_name = "";
                sip2.expires = 1800;
            }

            // The ring group includes forwarding, dial mode, auto dial, ringing and the talk
            // timeout. Forwarding lists in their own files are cleared by the outer reset() under
            // the same flag.
            if (com.ixdavo.misc.SysSpecial.backup.ring_group != 1) {
                panel.forward = 0;
                panel.conciergeForward = 0;
                panel.dial_mode = 0;
                panel.auto_dial = 3;
                panel.ringing = 35;
                talk.timeout = 120;
            }

            // Per-model defaults follow the same three-way split as load(), and every input's call
            // type and number are cleared for all models.
            if (com.ixdavo.misc.SysSpecial.backup.access_control != 1) {
                if (Model.INSTANCE.isThreeRelays()) {
                    for (int i = 0; i < 4; i++) {
                        inputType[i] = default_inputType_904[i];
                        inputRelay[i] = default_inputRelay_904[i];
                    }
                } else if (Model.INSTANCE.isTwoRelays()) {
                    for (int i = 0; i < 4; i++) {
                        inputType[i] = com.ixdavo.v700.sys.default_inputType_2_relay[i];
                        inputRelay[i] = com.ixdavo.v700.sys.default_inputRelay_2_relay[i];
                    }
                } else {
                    //仅1个DO，则设定为开关门
                    inputType[0] = 0;
                    inputRelay[0] = 0;
                    inputType[1] = 0;
                    inputRelay[1] = 1;
                    inputType[2] = 0;
                    inputRelay[2] = 2;
                    inputType[3] = -1;
                    inputRelay[3] = 0;
                }

                for (int i = 0; i < 4; i++) {
                    inputCallType[i] = 0;
                    inputCallNum[i] = "";
                }
            }

            // The 'more' group clears the tamper alarm, onu_arp, the address and the call mode.
            // preference.address is a separate field and stays.
            if (com.ixdavo.misc.SysSpecial.backup.more != 1) {
                other.tamper_alarm = 0;
                talk.onu_arp = 0;
                address = "";
                call_mode = 0;
            }

            // Only the two background image paths count as preference here. Font, keypad, dial pad
            // and the introduction text keep their loaded values.
            if (com.ixdavo.misc.SysSpecial.backup.preference != 1) {
                background.file_path = "";
                HomeBackground.file_path = "";
            }
        }

        /**
         * Builds sys.xml from scratch from these fields plus live values in com.ixdavo.v700.sys.
         * The live values are DNS SRV, resolution, bitrate and payload per line, RTP ports,
         * keypad, prompt and alarm volume, prompt files and electric lock flags. reset() never
         * touches those live values. The result is written to both the cfg and the data path.
         */
        public static void save() {
            // Starts from an empty document, so the file holds exactly the keys set below. Keys
            // written by other code, and not listed here, are dropped when url and url_b are
            // overwritten.
            dxml xmlParam = new dxml();

            // Language codes of 19 and above are left out, so the key is absent from the new file.
            if (language_code < 19) {
                xmlParam.setInt("/sys/language", language_code);
            }

            xmlParam.setText("/sys/admin/passwd", admin.passwd);
            xmlParam.setText("/sys/admin/web_passwd", admin.web_passwd);
            xmlParam.setText("/sys/time/tz", time.tz);
            xmlParam.setInt("/sys/time/ntp_enable", time.ntp_enable);
            xmlParam.setText("/sys/time/ntp_server", time.ntp_server);
            xmlParam.setInt("/sys/time/format", time.format);
            xmlParam.setInt("/sys/time/is24", time.is24);

            xmlParam.setInt("/sys/time/dst_enable", time.dst_enable);
            xmlParam.setInt("/sys/time/dst_offset", time.dst_offset);
            xmlParam.setText("/sys/time/dst_start", time.dst_start);
            xmlParam.setText("/sys/time/dst_end", time.dst_end);

            xmlParam.setInt("/sys/talk/building", talk.building);
            xmlParam.setInt("/sys/talk/unit", talk.unit);
            xmlParam.setInt("/sys/talk/floor", talk.floor);
            xmlParam.setInt("/sys/talk/family", talk.family);
            xmlParam.setText("/sys/talk/server", talk.server);
            xmlParam.setText("/sys/talk/passwd", talk.passwd);
            xmlParam.setInt("/sys/talk/cms_enable", talk.cms_enable);
            xmlParam.setInt("/sys/talk/timeout", talk.timeout);
            xmlParam.setInt("/sys/talk/onu_arp", talk.onu_arp);
            xmlParam.setInt("/sys/talk/d200", talk.d200);
            xmlParam.setInt("/sys/talk/limit", talk.limit);
            // When CloudHelper.INSTANCE.getRegisterTo() returns 1, the first SIP line's account
            // fields are cleared in memory before they are written, so both the file and the
            // fields lose that account. The second line is not affected.
            if (CloudHelper.INSTANCE.getRegisterTo() == 1) {
                sip.enable = 0;
                sip.display_name = "";
                sip.proxy = "sip:";
                sip.realm = "";
                sip.realm_port = "5060";
                sip.user = "";
                sip.user_id = "";
                sip.passwd = "";
                sip.outbound = "sip:";
                sip.outbound_port = "5060";
                sip.ex_transport = 0;
                sip.expires = 1800;
                sip.srv_enable = 0;
            }
            xmlParam.setInt("/sys/sip/ex_enable", sip.enable);
            xmlParam.setText("/sys/sip/proxy", sip.proxy);
            xmlParam.setText("/sys/sip/realm", sip.realm);
            xmlParam.setText("/sys/sip/realm_port", sip.realm_port);
            xmlParam.setText("/sys/sip/ex_user", sip.user);
            xmlParam.setText("/sys/sip/ex_userid", sip.user_id);
            xmlParam.setText("/sys/sip/passwd", sip.passwd);
            xmlParam.setText("/sys/sip/outbound", sip.outbound);
            xmlParam.setText("/sys/sip/outbound_port", sip.outbound_port);
            xmlParam.setInt("/sys/sip/ex_transport", sip.ex_transport);
            xmlParam.setText("/sys/sip/display_name", sip.display_name);

            // DNS SRV and resolution come from com.ixdavo.v700.sys.sip, not from this class.
            // Resolution is stored under the key 'format'.
            xmlParam.setInt("/sys/sip/dns_srv", com.ixdavo.v700.sys.sip.dns_srv);
            xmlParam.setInt("/sys/sip/format", com.ixdavo.v700.sys.sip.resolution);
            // The live bitrate setting is a 1-based index into com.ixdavo.v700.sys.bitrates, so a
            // setting of 1 writes bitrates[0]. The setting must be 1 or more.
            xmlParam.setInt("/sys/sip/bitrate", com.ixdavo.v700.sys.bitrates[com.ixdavo.v700.sys.sip.bitrate - 1]);
            xmlParam.setInt("/sys/sip/payload", com.ixdavo.v700.sys.sip.payload);

            xmlParam.setInt("/sys/sip/expires", sip.expires);
            xmlParam.setInt("/sys/sip/srv_enable", sip.srv_enable);

            xmlParam.setInt("/sys/rtp_port/audio", com.ixdavo.v700.sys.rtp_port.audio);
            xmlParam.setInt("/sys/rtp_port/video", com.ixdavo.v700.sys.rtp_port.video);
            xmlParam.setInt("/sys/rtp_port/type", com.ixdavo.v700.sys.rtp_port.type);

            xmlParam.setInt("/sys/talk/ring_code", sip.ring_code);
            xmlParam.setInt("/sys/payload/h264", payload.H264);

            // The AVPF setting is written only when the SIP section is kept, so an unkept section
            // leaves the key out of the new file.
            if (com.ixdavo.misc.SysSpecial.backup.sip == 1) {
                xmlParam.setInt("/sys/talk/avpf", com.ixdavo.v700.sys.talk.avpf);
            }

            xmlParam.setText("/sys/stun/ip", sip.stun.ip);
            xmlParam.setInt("/sys/stun/port", sip.stun.port);

            xmlParam.setInt("/sys/sip/host2id", sip.host2id);
            xmlParam.setInt("/sys/sip/bitrate", sip.bitrate);

            xmlParam.setInt("/sys/sip/line_1/ex_enable", sip2.enable);
            xmlParam.setText("/sys/sip/line_1/display_name", sip2.display_name);
            xmlParam.setText("/sys/sip/line_1/proxy", sip2.proxy);
            xmlParam.setText("/sys/sip/line_1/realm", sip2.realm);
            xmlParam.setText("/sys/sip/line_1/realm_port", sip2.realm_port);
            xmlParam.setText("/sys/sip/line_1/ex_user", sip2.user);
            xmlParam.setText("/sys/sip/line_1/ex_userid", sip2.user_id);
            xmlParam.setText("/sys/sip/line_1/passwd", sip2.passwd);
            xmlParam.setText("/sys/sip/line_1/outbound", sip2.outbound);
            xmlParam.setText("/sys/sip/line_1/outbound_port", sip2.outbound_port);
            xmlParam.setInt("/sys/sip/line_1/ex_transport", sip2.transport);
            xmlParam.setInt("/sys/sip/line_1/expires", sip2.expires);

            xmlParam.setInt("/sys/sip/line_1/dns_srv", com.ixdavo.v700.sys.sip2.dns_srv);
            xmlParam.setInt("/sys/sip/line_1/format", com.ixdavo.v700.sys.sip2.resolution);
            // The second line uses the same 1-based lookup, so com.ixdavo.v700.sys.sip2.bitrate
            // must also be 1 or more.
            xmlParam.setInt("/sys/sip/line_1/bitrate", com.ixdavo.v700.sys.bitrates[com.ixdavo.v700.sys.sip2.bitrate - 1]);
            xmlParam.setInt("/sys/sip/line_1/payload", com.ixdavo.v700.sys.sip2.payload);

            xmlParam.setInt("/sys/panel/mode", panel.mode);
            xmlParam.setInt("/sys/panel/index", panel.index);
            xmlParam.setInt("/sys/panel/nUnit", panel.nUnit);
            xmlParam.setInt("/sys/panel/forward", panel.forward);
            xmlParam.setInt("/sys/panel/concierge_forward", panel.conciergeForward);
            xmlParam.setInt("/sys/panel/ringing", panel.ringing);
            xmlParam.setInt("/sys/panel/dial_mode", panel.dial_mode);
            xmlParam.setInt("/sys/panel/auto_dial", panel.auto_dial);

            xmlParam.setInt("/sys/preference/font", preference.font);
            xmlParam.setInt("/sys/preference/keypad", preference.keypad);
            xmlParam.setInt("/sys/preference/dial_pad", preference.dial_pad);
            xmlParam.setText("/sys/preference/introduction", preference.introduction);
            xmlParam.setText("/sys/preference/address", preference.address);
            xmlParam.setInt("/sys/video/format", video.format);

            // The count is always written, but only non-null slots below it get a url key. A slot
            // that was never loaded is therefore skipped rather than written as empty.
            xmlParam.setInt("/sys/feed/max", feed.max);
            for (int i = 0; i < feed.max; ++i) {
                if (feed.url[i] != null) {
                    xmlParam.setText("/sys/feed/url" + i, feed.url[i]);
                }
            }

            // RTSP credentials and light modes come from com.ixdavo.v700.sys and are written only
            // when the video section is kept. Otherwise they are absent from the new file.
            if (com.ixdavo.misc.SysSpecial.backup.video == 1) {
                xmlParam.setInt("/sys/rtsp/enable", com.ixdavo.v700.sys.rtsp.enable);
                xmlParam.setText("/sys/rtsp/username", com.ixdavo.v700.sys.rtsp.username);
                xmlParam.setText("/sys/rtsp/password", com.ixdavo.v700.sys.rtsp.password);

                xmlParam.setInt("/sys/light/mode", com.ixdavo.v700.sys.light.mode);
                xmlParam.setInt("/sys/light/real_mode", com.ixdavo.v700.sys.light.real_mode);
            }

            xmlParam.setInt("/sys/special_advanced/call_logs", special_advanced.call_logs);
            xmlParam.setInt("/sys/special_advanced/unlock_logs", special_advanced.unlock_logs);
            xmlParam.setText("/sys/special_advanced/model", special_advanced.model);
            xmlParam.setInt("/sys/special_advanced/logo", special_advanced.logo);

            xmlParam.setInt("/sys/other/tamper_alarm", other.tamper_alarm);

            xmlParam.setText("/sys/background/file_path", background.file_path);
            xmlParam.setText(SYS_HOME_BACKGROUND_FILE_PATH, HomeBackground.file_path);
	        xmlParam.setInt("/sys/http_unlock/enable", httpUnlock.enable);
	        xmlParam.setInt("/sys/reader_led/enable", reader_led.enable);
            // The hang-up-after-unlock settings are written only when the ring group is kept,
            // taken from com.ixdavo.v700.sys.hangUpAfterUnlock.
            if (com.ixdavo.misc.SysSpecial.backup.ring_group == 1) {
                xmlParam.setInt("/sys/unlock_hang_up/enable", com.ixdavo.v700.sys.hangUpAfterUnlock.enable);
                xmlParam.setInt("/sys/unlock_hang_up/interval", com.ixdavo.v700.sys.hangUpAfterUnlock.interval);
            }
            xmlParam.setInt("/sys/volume/talk", volume.talk);
            xmlParam.setInt("/sys/volume/sys", volume.sys);
            xmlParam.setInt("/sys/volume/keypad", com.ixdavo.v700.sys.volume.keypad);
            xmlParam.setInt("/sys/volume/prompt", com.ixdavo.v700.sys.volume.prompt);
            xmlParam.setInt("/sys/volume/alarm", com.ixdavo.v700.sys.volume.alarm);

            /* 语音播报 */
            xmlParam.setText("/sys/volume/custom_prompt_unlock_success_path",
                    com.ixdavo.v700.sys.volume.custom_prompt_unlock_success_path);
            xmlParam.setText("/sys/volume/custom_prompt_unlock_success_filename",
                    com.ixdavo.v700.sys.volume.custom_prompt_unlock_success_filename);
            xmlParam.setText("/sys/volume/custom_prompt_unlock_failed_path",
                    com.ixdavo.v700.sys.volume.custom_prompt_unlock_failed_path);
            xmlParam.setText("/sys/volume/custom_prompt_unlock_failed_filename",
                    com.ixdavo.v700.sys.volume.custom_prompt_unlock_failed_filename);
            xmlParam.setText("/sys/volume/custom_prompt_calling_path",
                    com.ixdavo.v700.sys.volume.custom_prompt_calling_path);
            xmlParam.setText("/sys/volume/custom_prompt_calling_filename",
                    com.ixdavo.v700.sys.volume.custom_prompt_calling_filename);
            xmlParam.setText("/sys/volume/custom_prompt_call_no_answer_path",
                    com.ixdavo.v700.sys.volume.custom_prompt_call_no_answer_path);
            xmlParam.setText("/sys/volume/custom_prompt_call_no_answer_filename",
                    com.ixdavo.v700.sys.volume.custom_prompt_call_no_answer_filename);
            xmlParam.setText("/sys/volume/custom_prompt_tamper_alarm_path",
                    com.ixdavo.v700.sys.volume.custom_prompt_tamper_alarm_path);
            xmlParam.setText("/sys/volume/custom_prompt_tamper_alarm_filename",
					com.ixdavo.v700.sys.volume.custom_prompt_tamper_alarm_filename);

            xmlParam.setInt("/sys/lcd/portrait", lcd.orientation);

            xmlParam.setInt("/sys/iscall", isCall ? 1 : 0);
            xmlParam.setText("/sys/address", address);
            xmlParam.setInt("/sys/call_mode", call_mode);

            // The style value comes from Constants on every save and has no field in this class.
            xmlParam.setInt("/sys/style", Constants.INSTANCE.getStyle());

            // All four inputs are written. The electric lock flag per input comes from
            // com.ixdavo.v700.sys.inputElectricLock, so that array needs at least four entries.
            for (int i = 0; i < 4; i++) {
                xmlParam.setInt("/sys/inputType" + i, inputType[i]);
                xmlParam.setInt("/sys/inputDelay" + i, inputRelay[i]);
                xmlParam.setInt("/sys/inputCallType" + i, inputCallType[i]);
                xmlParam.setText("/sys/inputCallNum" + i, inputCallNum[i]);
                xmlParam.setInt("/sys/inputElectricLock" + i, com.ixdavo.v700.sys.inputElectricLock[i]);
            }

            // The same document is written to both paths, so the cfg and data copies match right
            // after a save.
            xmlParam.save(url);
            xmlParam.save(url_b);
        }
    }

    /**
     * Snapshot of sys_special.xml. Its backup flags default to 1, meaning keep everything. The
     * resets decide from com.ixdavo.misc.SysSpecial.backup, not from these fields.
     */
    public static class SysSpecial {
        /**
         * Path of the special settings file. The keep flags stored in it are written back
         * unchanged by save(), apart from the two taken from the live class.
         */
        public static String url = "/sdcard/http/ixdavo/cfg/sys_special.xml";
        public static Boolean loadSuccess = false;

        public static final class contact {
            public static int mode = 0; // 通讯录设置的模式: 0为默认模式
            public static int hideNo = 0; // 是否隐藏号码，默认0：不隐藏，1：隐藏
        }

        public static final class quick {
            public static int enable = 0;
            public static String url = "";

            /**
             * Looks only at whether the URL is non-empty; quick.enable does not affect the result.
             */
            public static boolean isEnable() {
                return !TextUtils.isEmpty(quick.url);
            }
        }

        public static final class pstn {
            public static int enable = 0;
            public static String url = "sip:100@192.168.12.100";
        }

        public static final class ir {
            public static int enable = 1;
        }

        public static final class wx {
            public static int qr = 0;
        }

        public static final class sleep {
            public static int enable = 1;
            public static String start = "";
            public static String end = "";
            public static String week = "";
        }

        public static final class reboot_set {
            public static int enable = 0;
            public static String rebootTrueTime = "";
        }

        public static final class dhcp {
            public static int first = 0;
        }

        public static int speed_dial = 0;
        public static int force_dial = 0;
        public static boolean forceEnableChanging = false;

        /**
         * Every section flag starts at 1, the keep setting, and a missing key loads as 1 as well.
         * isCloud starts at 0 and is copied through without being checked here.
         */
        public static class backup {
            public static int basic = 1;
            public static int time = 1;
            public static int password = 1;
            public static int device = 1;
            public static int network = 1;
            public static int sip = 1;
            public static int ring_group = 1;
            public static int phonebook = 1;
            public static int call_logs = 1;
            public static int access_control = 1;
            public static int person = 1;
            public static int unlock_logs = 1;
            public static int preference = 1;
            public static int video = 1;
            public static int more = 1;
            public static int isCloud = 0;
        }

        public static final class face {
            public static int realEnable = 1;
            public static int enable = 1;
            public static int similarity = 75;
            public static int live = 0;
            public static int model = 2;

            public static int mask = 0;
            public static int hardware = 0;
            public static int fullscreen = 0;
        }

        /**
         * Clears loadSuccess first, so a failed parse after an earlier success still makes the
         * outer reset() skip saving.
         */
        public static void load() {
            loadSuccess = false;
            dxml xmlParam = new dxml();
            if (false == xmlParam.load(url)) {
                return;
            }
            speed_dial = xmlParam.getInt("/sys/speed_dial", 0);
            force_dial = xmlParam.getInt("/sys/force_dial", 0);
            face.enable = xmlParam.getInt("/sys/face/enable", 1);
            // A missing real_enable loads as 0, although the initializer is 1.
            face.realEnable = xmlParam.getInt("/sys/face/real_enable", 0);
            face.similarity = xmlParam.getInt("/sys/face/similarity", 75);
            face.live = xmlParam.getInt("/sys/face/live", 0);
            face.model = xmlParam.getInt("/sys/face/model", 2);
            face.mask = xmlParam.getInt("/sys/face/mask", 0);
            face.hardware = xmlParam.getInt("/sys/face/hardware", 0);
            face.fullscreen = xmlParam.getInt("/sys/face/fullscreen", 0);

            quick.enable = xmlParam.getInt("/sys/quick/enable", 0);
            quick.url = xmlParam.getText("/sys/quick/url");

            contact.mode = xmlParam.getInt("/sys/contact", 0);
            contact.hideNo = xmlParam.getInt("/sys/contact/hideNo", 0);

            pstn.enable = xmlParam.getInt("/sys/pstn/enable", 0);
            pstn.url = xmlParam.getText("/sys/pstn/url");

            ir.enable = xmlParam.getInt("/sys/ir/enable", 1);
            wx.qr = xmlParam.getInt("/sys/wx/qr", 0);

            sleep.enable = xmlParam.getInt("/sys/sleep/enable", 0);
            sleep.start = xmlParam.getText("/sys/sleep/start", "");
            sleep.end = xmlParam.getText("/sys/sleep/end", "");
            sleep.week = xmlParam.getText("/sys/sleep/week", "");

            // The reboot mode is kept in reboot_set.enable and stored under the key 'mode'; save()
            // uses the same key.
            reboot_set.enable = xmlParam.getInt("/sys/reboot_set/mode", 0);
            reboot_set.rebootTrueTime = xmlParam.getText("/sys/reboot_set/time", "");
            // Logs the loaded reboot mode at error level each time load() succeeds.
            Log.e("SysSpecial", "sys_special: " + reboot_set.enable);

            dhcp.first = xmlParam.getInt("/sys/dhcp/first", 0);

            // The flags are read into this snapshot but, as noted above, the reset decisions use
            // the live class; this copy only travels back into the file through save().
            backup.basic = xmlParam.getInt("/sys/backup/basic", 1);
            backup.time = xmlParam.getInt("/sys/backup/time", 1);
            backup.password = xmlParam.getInt("/sys/backup/password", 1);
            backup.device = xmlParam.getInt("/sys/backup/device", 1);
            backup.network = xmlParam.getInt("/sys/backup/network", 1);
            backup.sip = xmlParam.getInt("/sys/backup/sip", 1);
            backup.ring_group = xmlParam.getInt("/sys/backup/ring_group", 1);
            backup.phonebook = xmlParam.getInt("/sys/backup/phonebook", 1);
            backup.call_logs = xmlParam.getInt("/sys/backup/call_logs", 1);
            backup.access_control = xmlParam.getInt("/sys/backup/access_control", 1);
            backup.person = xmlParam.getInt("/sys/backup/person", 1);
            backup.unlock_logs = xmlParam.getInt("/sys/backup/unlock_logs", 1);
            backup.preference = xmlParam.getInt("/sys/backup/preference", 1);
            backup.video = xmlParam.getInt("/sys/backup/video", 1);
            backup.more = xmlParam.getInt("/sys/backup/more", 1);
            backup.isCloud = xmlParam.getInt("/sys/backup/isCloud", 0);

            loadSuccess = true;
        }

        /**
         * Clears the sleep schedule under the 'more' flag. The face, quick, PSTN and other
         * settings are written back as loaded.
         */
        public static void reset() {
            if (com.ixdavo.misc.SysSpecial.backup.more != 1) {
                sleep.enable = 0;
                sleep.start = "";
                sleep.end = "";
                sleep.week = "";
            }
        }

        /**
         * Rebuilds sys_special.xml from a new document. The call URL, admin count and duration,
         * control4 and lock interval are added only when their sections are kept, taken from the
         * live classes.
         */
        public static void save() {
            dxml xmlParam = new dxml();

            xmlParam.setInt("/sys/speed_dial", speed_dial);
            xmlParam.setInt("/sys/force_dial", force_dial);

            xmlParam.setInt("/sys/face/enable", face.enable);
            xmlParam.setInt("/sys/face/real_enable", face.realEnable);
            xmlParam.setInt("/sys/face/similarity", face.similarity);
            xmlParam.setInt("/sys/face/live", face.live);
            xmlParam.setInt("/sys/face/model", face.model);
            xmlParam.setInt("/sys/face/mask", face.mask);
            xmlParam.setInt("/sys/face/hardware", face.hardware);
            xmlParam.setInt("/sys/face/fullscreen", face.fullscreen);

            xmlParam.setInt("/sys/quick/enable", quick.enable);
            xmlParam.setText("/sys/quick/url", quick.url);

            xmlParam.setInt("/sys/pstn/enable", pstn.enable);
            xmlParam.setText("/sys/pstn/url", pstn.url);

            xmlParam.setInt("/sys/ir/enable", ir.enable);

            xmlParam.setInt("/sys/wx/qr", wx.qr);
            xmlParam.setInt("/sys/contact", contact.mode);
            xmlParam.setInt("/sys/contact/hideNo", contact.hideNo);

            xmlParam.setInt("/sys/sleep/enable", sleep.enable);
            xmlParam.setText("/sys/sleep/start", sleep.start);
            xmlParam.setText("/sys/sleep/end", sleep.end);
            xmlParam.setText("/sys/sleep/week", sleep.week);

            xmlParam.setInt("/sys/reboot_set/mode", reboot_set.enable);
            xmlParam.setText("/sys/reboot_set/time", reboot_set.rebootTrueTime);

            xmlParam.setInt("/sys/dhcp/first", dhcp.first);

            xmlParam.setInt("/sys/backup/basic", backup.basic);
            xmlParam.setInt("/sys/backup/time", backup.time);
            xmlParam.setInt("/sys/backup/password", backup.password);
            xmlParam.setInt("/sys/backup/device", backup.device);
            xmlParam.setInt("/sys/backup/network", backup.network);
            xmlParam.setInt("/sys/backup/sip", backup.sip);
            xmlParam.setInt("/sys/backup/ring_group", backup.ring_group);
            xmlParam.setInt("/sys/backup/phonebook", backup.phonebook);
            xmlParam.setInt("/sys/backup/call_logs", backup.call_logs);
            xmlParam.setInt("/sys/backup/access_control", backup.access_control);
            xmlParam.setInt("/sys/backup/person", backup.person);
            xmlParam.setInt("/sys/backup/unlock_logs", backup.unlock_logs);
            xmlParam.setInt("/sys/backup/preference", backup.preference);
            xmlParam.setInt("/sys/backup/video", backup.video);
            // This class has no http_event or web_relay_action fields, so those two flags are
            // taken from com.ixdavo.misc.SysSpecial.backup.
            xmlParam.setInt("/sys/backup/http_event", com.ixdavo.misc.SysSpecial.backup.http_event);
            xmlParam.setInt("/sys/backup/web_relay_action", com.ixdavo.misc.SysSpecial.backup.web_relay_action);
            xmlParam.setInt("/sys/backup/more", backup.more);
            xmlParam.setInt("/sys/backup/isCloud", backup.isCloud);

            // Each of these optional keys is tied to one keep flag, so an unkept section leaves
            // the key out of the new file rather than writing a default.
            if (com.ixdavo.misc.SysSpecial.backup.ring_group == 1) {
                xmlParam.setText("/sys/call/url", com.ixdavo.misc.SysSpecial.callButton.ipAddress);
            }

            if (com.ixdavo.misc.SysSpecial.backup.password == 1) {
                xmlParam.setInt("/sys/admin/count", SysSpecialXml.INSTANCE.getAdminCount());
                xmlParam.setInt("/sys/admin/duration", SysSpecialXml.INSTANCE.getAdminDuration());
            }

            if (com.ixdavo.misc.SysSpecial.backup.more == 1) {
                xmlParam.setInt("/sys/threeParty/control4", com.ixdavo.misc.SysSpecial.threeParty.control4);
            }

            if (com.ixdavo.misc.SysSpecial.backup.access_control == 1) {
                xmlParam.setInt("/sys/lock/interval", com.ixdavo.misc.SysSpecial.lock.interval);
            }

            xmlParam.save(url);
            LogUtils.INSTANCE.d("aaa", "SysSpecial   == save");
        }
    }

    /**
     * Mirror of sys_access.xml: admin card, per-relay timeouts, delays and DTMF codes, eight
     * legacy passwords, the PIN list, elevator and security settings.
     */
    public static class SysAccess {
        public static String url = "/sdcard/http/ixdavo/cfg/sys_access.xml";
        public static Boolean loadSuccess = false;
        /**
         * Rebuilt by load() and reset(), and written by save() as pw_/pd_/el_ entries indexed by
         * list position.
         */
        public static ArrayList<PwdData> pwdList = new ArrayList<>();

        public static class admin {
            public static String card = "123456";
        }

        public static class lock {
            /**
             * Eight slots, filled with "...." for any missing key on load. reset() sets every slot
             * to "...." and then slot 0 to "0000".
             */
            public static String passwd[] = new String[8];

            /**
             * Scalar timeout and delay are neither read by load() nor written by save(); the
             * per-relay arrays below are used instead.
             */
            public static int timeout = 3;
            public static int delay = 0;
            /**
             * Three slots each, matching the fixed loops of 3 in load(), reset() and save().
             */
            public static int timeouts[] = {3, 3, 3};
            public static int delays[] = {0, 0, 0};
            public static String dtmfs[] = {"#", "0", "*"};
        }

        public static class elev {
            public static int to = 1;
        }

        public static class security {
            public static int enable = 0;
        }

        /**
         * Reads the access file into the fields and sets loadSuccess on success. A failed parse
         * returns before any field changes.
         */
        public static void load() {
            dxml xmlParam = new dxml();
            if (false == xmlParam.load(url)) {
                return;
            }
            admin.card = xmlParam.getText("/access/admin/card", "123456");
            for (int i = 0; i < 3; ++i) {
                lock.timeouts[i] = xmlParam.getInt("/access/lock/timeouts_" + i, 3);
            }

            for (int i = 0; i < 3; ++i) {
                lock.delays[i] = xmlParam.getInt("/access/lock/delays_" + i, 0);
            }

            for (int i = 0; i < 3; ++i) {
                // Each missing DTMF falls back to the matching slot of
                // com.ixdavo.misc.SysAccess.lock.default_dtmfs.
                lock.dtmfs[i] = xmlParam.getText("/access/lock/dtmfs_" + i, com.ixdavo.misc.SysAccess.lock.default_dtmfs[i]);
            }

            for (int i = 0; i < lock.passwd.length; ++i) {
                lock.passwd[i] = xmlParam.getText("/access/lock/p_" + i, "....");
            }

            // The list is cleared before refilling so a repeated load does not duplicate entries.
            // Empty PINs are skipped, which compacts the list: pw_0 "1234", an empty pw_1 and pw_2
            // "5678" load as two entries that save() then writes as pw_0 and pw_1.
            pwdList.clear();
            for (int i = 0; i < Model.INSTANCE.getMaxPwdNum(); i++) {
                String pw = xmlParam.getText("/access/lock/pw_" + i, "");
                String pd = xmlParam.getText("/access/lock/pd_" + i, "");
                if (!TextUtils.isEmpty(pw)) {
                    int el = 0;
                    // The electric lock flag is read only when
                    // Model.INSTANCE.supportElectricLock() is true; on other models each entry
                    // gets 0.
                    if (Model.INSTANCE.supportElectricLock()) {
                        el = xmlParam.getInt("/access/lock/el_" + i, 0);
                    }
                    pwdList.add(new PwdData(pw, pd, el));
                }
            }

            elev.to = xmlParam.getInt("/access/elev/to", 1);
            security.enable = xmlParam.getInt("/access/security/enable", 0);

            loadSuccess = true;
        }

        /**
         * Resets only when access control is not kept. It then restores the card, the relay
         * timings, the DTMF codes, elevator and security, the legacy passwords and the PIN list
         * together.
         */
        public static void reset() {
            if (com.ixdavo.misc.SysSpecial.backup.access_control != 1) {
                admin.card = "123456";
                for (int i = 0; i < 3; ++i) {
                    lock.timeouts[i] = 3;
                }

                for (int i = 0; i < 3; ++i) {
                    lock.delays[i] = 0;
                }

                for (int i = 0; i < 3; ++i) {
                    lock.dtmfs[i] = com.ixdavo.misc.SysAccess.lock.default_dtmfs[i];
                }

                elev.to = 1;
                security.enable = 0;
                for (int i = 0; i < SysAccess.lock.passwd.length; ++i) {
                    lock.passwd[i] = "....";
                }
                lock.passwd[0] = "0000";

                pwdList.clear();
                // Leaves exactly one PIN entry, with relay text "1,0,0" and no electric lock.
                pwdList.add(new PwdData("0000", "1,0,0", 0));
            }
        }

        /**
         * Writes a new document. PIN entries go from index 0 up to the list size, so keys for
         * entries that are no longer in the list do not reappear.
         */
        public static void save() {
            dxml xmlParam = new dxml();
            xmlParam.setText("/access/admin/card", admin.card);

            for (int i = 0; i < 3; ++i) {
                xmlParam.setInt("/access/lock/timeouts_" + i, lock.timeouts[i]);
            }

            for (int i = 0; i < 3; ++i) {
                xmlParam.setInt("/access/lock/delays_" + i, lock.delays[i]);
            }

            for (int i = 0; i < 3; ++i) {
                xmlParam.setText("/access/lock/dtmfs_" + i, lock.dtmfs[i]);
            }

            for (int i = 0; i < lock.passwd.length; ++i) {
                xmlParam.setText("/access/lock/p_" + i, lock.passwd[i]);
            }
            xmlParam.setInt("/access/elev/to", elev.to);
            xmlParam.setInt("/access/security/enable", security.enable);

            for (int i = 0; i < pwdList.size(); i++) {
                xmlParam.setText("/access/lock/pw_" + i, pwdList.get(i).getPwd());
                xmlParam.setText("/access/lock/pd_" + i, pwdList.get(i).getRelays());
                // The el_ key is written only on models that support an electric lock, matching
                // the condition in load().
                if (Model.INSTANCE.supportElectricLock()) {
                    xmlParam.setInt("/access/lock/el_" + i, pwdList.get(i).getElectricLock());
                }
            }

            // Admin enable, relay selection, the lock list, the external module and the relay
            // names and statuses all come from live com.ixdavo.misc.SysAccess. They are written
            // only when access control is kept.
            if (com.ixdavo.misc.SysSpecial.backup.access_control == 1) {
                xmlParam.setInt("/access/admin/enable", com.ixdavo.misc.SysAccess.admin.enable);
                xmlParam.setInt("/access/selectRelay/enable", com.ixdavo.misc.SysAccess.selectRelay.enable);

                List<com.ixdavo.misc.SysAccess.LockItem> mLockItemList = com.ixdavo.misc.SysAccess.getLockItemList();
                // The lock list count and items are written only when the live list is non-null
                // and non-empty. With an empty list no count key is written at all.
                if (mLockItemList != null && mLockItemList.size() > 0) {
                    xmlParam.setInt("/access/lockList/count", mLockItemList.size());

                    for (int j = 0; j < mLockItemList.size(); j++) {
                        com.ixdavo.misc.SysAccess.LockItem mLockItem = mLockItemList.get(j);
                        String prefix = "/access/lockList/item_" + j + "/";

                        xmlParam.setInt(prefix + "index", mLockItem.index);
                        xmlParam.setInt(prefix + "type", mLockItem.type);
                        xmlParam.setInt(prefix + "status", mLockItem.status);
                        xmlParam.setText(prefix + "name", mLockItem.name);
                        xmlParam.setText(prefix + "dtmf", mLockItem.dtmf);
                        xmlParam.setInt(prefix + "timeout", mLockItem.timeout);
                        xmlParam.setInt(prefix + "delay", mLockItem.delay);
                        xmlParam.setInt(prefix + "mode", mLockItem.mode);
                    }
                }

                /* 外接模块 */
                xmlParam.setInt("/access/external_module/enable", com.ixdavo.misc.SysAccess.externalModule.enable);
                // The external module mode is passed through
                // com.ixdavo.misc.SysAccess.normalizeExternalMode before being stored as text.
                xmlParam.setText("/access/external_module/mode", com.ixdavo.misc.SysAccess.normalizeExternalMode(com.ixdavo.misc.SysAccess.externalModule.mode));

                // Relay names and statuses come from the live class's three-slot arrays, using the
                // same index range as the timing arrays above.
                for (int i = 0; i < 3; ++i) {
                    xmlParam.setText("/access/lock/relay_name_" + i, com.ixdavo.misc.SysAccess.lock.relayNames[i]);
                }

                for (int i = 0; i < 3; ++i) {
                    xmlParam.setInt("/access/lock/relay_status_" + i, com.ixdavo.misc.SysAccess.lock.relayStatus[i]);
                }
            }

            xmlParam.save(url);
        }
    }
}
