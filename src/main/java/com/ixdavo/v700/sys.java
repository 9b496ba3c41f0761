/*
 * Holds every device setting as a public static field in nested groups, initialised to factory
 * values, so callers read and assign them directly without any locking. load() parses the settings
 * file with dxml and walk copies each stored value over its field. save() re-reads the file, has
 * walk write every field back to its path and rewrites the file, so entries that have no field
 * survive. walk is the one list that pairs each path with its field; its num, text and rate
 * helpers either return the stored value or write the field out and hand it back unchanged.
 * reset() restores factory values in memory only, applyLanguage puts language_code into effect,
 * and id() builds the device number from the talk and panel fields.
 */
package com.ixdavo.v700;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.ixdavo.base.language.LangManager;
import com.ixdavo.misc.SysTalk;
import com.ixdavo.panel.R;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The live system settings, kept in /ixdavo/cfg/sys.xml. Each field is read from and written to the same
 * path that misc/SysBackup and misc/SysRecover use for it. Some fields are runtime state only (card results,
 * SIP status, the concierge list from the cloud) and are never written.
 */
public class sys {
    /**
     * load, save and loadLcd all read this path when called, so assigning it first points them at
     * another file.
     */
    public static String url = "/ixdavo/cfg/sys.xml";

    public static final class admin {
        public static String passwd = "123456";
        public static String web_passwd = "123456";
    }

    public static final class time {
        public static String tz = "Asia/Shanghai";
        public static int format = 1;                   // 0: y-m-d, 1: d-m-y, 2: m-d-y
        public static String ntp_server = "2.android.pool.ntp.org";
        public static int ntp_enable = 1;
        public static int is24 = 1;                     // 0: 12h, 1: 24h
    }

    /**
     * Indexes LOCALES; codes from CUSTOM_LANG_BASE up select a custom language pack instead of a
     * built-in locale.
     */
    public static int language_code = 1;

    public static final class talk {
        /**
         * building, unit, floor and family are the parts that id() packs into the decimal device
         * number.
         */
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
        public static int avpf = 0;
        public static String Concierge = "";            // project SIP account from the cloud, not stored
    }

    public static final class sip {
        public static int enable = 0;
        public static String proxy = "sip:";
        public static String realm = "";
        public static String realm_port = "";
        public static String user = "";
        public static String user_id = "";
        public static String passwd = "";
        public static String outbound = "sip:";
        public static String outbound_port = "5060";
        public static int ex_transport = 0;
        public static String display_name = "";
        public static int expires = 1800;
        public static int srv_enable = 0;
        public static int ring_code = 180;
        public static int dns_srv = 0;
        public static int bitrate = 4;                  // 1-based index into bitrates
        public static int payload = 102;
        public static int resolution = 2;
    }

    public static final class sip2 {
        public static int enable = 0;
        public static String display_name = "";
        public static String proxy = "";
        public static String realm = "";
        public static String realm_port = "";
        public static String user = "";
        public static String user_id = "";
        public static String passwd = "";
        public static String outbound = "sip:";
        public static String outbound_port = "5060";
        public static int transport = 0;
        public static int expires = 1800;
        public static int dns_srv = 0;
        public static int resolution = 2;
        public static int bitrate = 4;
        public static int payload = 102;
    }

    public static final class panel {
        public static int mode = 0;                     // 0: unit, 1: wall, 2: villa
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

    public static final class special {
        public static int no_video = 0;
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
        public static int enable = 1;
    }

    public static final class reader_led {
        public static int enable = 1;
    }

    public static final class volume {
        /**
         * talk, keypad and prompt start at MAX, while alarm starts one above it.
         */
        public static final int MAX = 5;
        public static int talk = MAX;
        public static int sys = 4;
        public static int keypad = MAX;
        public static int prompt = MAX;
        public static int alarm = MAX + 1;

        public static String custom_prompt_unlock_success_path = "";
        public static String custom_prompt_unlock_failed_path = "";
        public static String custom_prompt_calling_path = "";
        public static String custom_prompt_call_no_answer_path = "";
        public static String custom_prompt_tamper_alarm_path = "";
        public static String custom_prompt_unlock_success_filename = "";
        public static String custom_prompt_unlock_failed_filename = "";
        public static String custom_prompt_calling_filename = "";
        public static String custom_prompt_call_no_answer_filename = "";
        public static String custom_prompt_tamper_alarm_filename = "";
    }

    public static final class feed {
        public static int max = 0;
        /**
         * Four URL slots; walk caps a stored max at this length so its loop index stays inside the
         * array.
         */
        public static String[] url = new String[4];
    }

    public static final class payload {
        public static int H264 = 102;
    }

    public static final class lcd {
        public static int orientation = 0;
    }

    public static final class rtp_port {
        public static int audio = 7078;
        public static int video = 9078;
        public static int type = 0;
    }

    public static final class rtsp {
        public static int enable = 1;
        public static String username = "admin";
        public static String password = "123456";
    }

    public static final class light {
        public static int mode = 1;
        public static int real_mode = 1;                // 2 is the sleep light (SysSleep)
    }

    /**
     * Unlike the other groups, its fields are instance fields, reached through the single shared
     * hangUpAfterUnlock object.
     */
    public static final class HangUp {
        public int enable = 0;
        public int interval = 0;                        // seconds

        public boolean isEnable() {
            // Only the value 1 counts as enabled; any other stored number is off.
            return enable == 1;
        }
    }

    public static final HangUp hangUpAfterUnlock = new HangUp();

    public static final class delivery {
        public static int enable = 0;                   // set from the cloud
    }

    /** SIP registration and card results reported by the daemons; not stored. */
    public static final class mqResult {
        public static final class sip {
            public static int proxy = 0;
        }

        public static final class sip2 {
            public static int proxy = 0;
        }

        public static final class v170 {
            public static String card = null;
        }
    }

    /** Concierge SIP accounts of the project, from the cloud; not stored. */
    public static final class conciergeList {
        /**
         * Filled from the cloud at runtime; walk never reads or writes it.
         */
        public static final ArrayList<Item> items = new ArrayList<>();

        public static class Item {
            public String callGroup = "";
            public String sipAccount = "";
        }

        public static Item findSipConciergeByAccount(String account) {
            // Scans a copy of items, so the list itself is not iterated. The first item whose
            // sipAccount equals account wins; a null account or no match gives null.
            for (Item item : new ArrayList<>(items)) {
                if (item.sipAccount != null && item.sipAccount.equals(account)) return item;
            }
            return null;
        }
    }

    public static int call_mode = 0;                    // 1: SIP call, 2: dial pad, 3: contact search

    /**
     * Index i of each of these arrays describes input i. walk stores each entry under its path
     * with i appended, for example /sys/inputType2.
     */
    public static int[] inputType = {0, 1, 0, -1};
    public static int[] inputRelay = {0, 1, 2, 0};
    public static int[] inputCallType = {0, 0, 0, 0};
    public static String[] inputCallNum = {"", "", "", ""};
    public static int[] inputElectricLock = {0, 0, 0, 0};

    public static final int[] default_inputType_2_relay = {0, 0, 0, 2};
    public static final int[] default_inputRelay_2_relay = {0, 1, 0, 0};

    /** SIP video bitrates; sip.bitrate and sip2.bitrate are 1-based indexes into it. */
    public static final int[] bitrates = {256000, 512000, 768000, 1024000, 2048000};

    public static String card = "";
    public static int isB6 = 0;

    public static int version_major = 1;
    public static int version_minor = 0;
    public static int version_minor2 = 0;
    public static String version_date = "";

    public static final int CUSTOM_LANG_BASE = 19;      // codes from here on are custom languages
    public static String langLcdListPath = "/ixdavo/data/lang/lang_lcd.xml";
    public static String langWebListPath = "/ixdavo/data/lang/lang_web.xml";
    public static int langLcdMax = 5;
    public static int langWebMax = 5;

    /**
     * The array index is the language code. The 19 entries cover codes 0 to 18, and the next code,
     * 19, is CUSTOM_LANG_BASE.
     */
    private static final Locale[] LOCALES = {
            Locale.SIMPLIFIED_CHINESE, Locale.US, Locale.TRADITIONAL_CHINESE, new Locale("iw"), Locale.GERMANY,
            new Locale("es"), new Locale("tr"), new Locale("vi"), new Locale("nl"), new Locale("pt"),
            new Locale("pl"), new Locale("ru"), new Locale("ar"), Locale.FRANCE, Locale.ITALY,
            new Locale("sk"), new Locale("uk"), Locale.JAPAN, new Locale("fa"),
    };

    public static void load() {
        dxml x = new dxml();
        // A missing or unparsable file leaves every field at its current value; the failure is
        // only logged.
        if (!x.load(url)) {
            LogUtils.INSTANCE.d("sys", "load: no " + url);
            return;
        }
        walk(x, false);
    }

    /** Reads (w false) or writes (w true) each setting of sys.xml under its path; one list serves load and save. */
    private static void walk(dxml x, boolean w) {
        // When reading, a path that is absent or not a number keeps the field's current value, so
        // a partial file only changes what it holds.
        language_code = num(x, w, "/sys/language", language_code);

        admin.passwd = text(x, w, "/sys/admin/passwd", admin.passwd);
        admin.web_passwd = text(x, w, "/sys/admin/web_passwd", admin.web_passwd);

        time.tz = text(x, w, "/sys/time/tz", time.tz);
        time.format = num(x, w, "/sys/time/format", time.format);
        time.ntp_server = text(x, w, "/sys/time/ntp_server", time.ntp_server);
        time.ntp_enable = num(x, w, "/sys/time/ntp_enable", time.ntp_enable);
        time.is24 = num(x, w, "/sys/time/is24", time.is24);

        talk.building = num(x, w, "/sys/talk/building", talk.building);
        talk.unit = num(x, w, "/sys/talk/unit", talk.unit);
        talk.floor = num(x, w, "/sys/talk/floor", talk.floor);
        talk.family = num(x, w, "/sys/talk/family", talk.family);
        talk.cms_enable = num(x, w, "/sys/talk/cms_enable", talk.cms_enable);
        talk.server = text(x, w, "/sys/talk/server", talk.server);
        talk.passwd = text(x, w, "/sys/talk/passwd", talk.passwd);
        talk.timeout = num(x, w, "/sys/talk/timeout", talk.timeout);
        talk.onu_arp = num(x, w, "/sys/talk/onu_arp", talk.onu_arp);
        talk.d200 = num(x, w, "/sys/talk/d200", talk.d200);
        talk.limit = num(x, w, "/sys/talk/limit", talk.limit);
        talk.avpf = num(x, w, "/sys/talk/avpf", talk.avpf);

        // Several fields are stored under names other than their own (ex_enable, ex_user,
        // ex_userid); the path string is what the file uses.
        sip.enable = num(x, w, "/sys/sip/ex_enable", sip.enable);
        sip.proxy = text(x, w, "/sys/sip/proxy", sip.proxy);
        sip.realm = text(x, w, "/sys/sip/realm", sip.realm);
        sip.realm_port = text(x, w, "/sys/sip/realm_port", sip.realm_port);
        sip.user = text(x, w, "/sys/sip/ex_user", sip.user);
        sip.user_id = text(x, w, "/sys/sip/ex_userid", sip.user_id);
        sip.passwd = text(x, w, "/sys/sip/passwd", sip.passwd);
        sip.outbound = text(x, w, "/sys/sip/outbound", sip.outbound);
        sip.outbound_port = text(x, w, "/sys/sip/outbound_port", sip.outbound_port);
        sip.ex_transport = num(x, w, "/sys/sip/ex_transport", sip.ex_transport);
        sip.display_name = text(x, w, "/sys/sip/display_name", sip.display_name);
        sip.expires = num(x, w, "/sys/sip/expires", sip.expires);
        sip.srv_enable = num(x, w, "/sys/sip/srv_enable", sip.srv_enable);
        // ring_code sits in the sip group but is stored under /sys/talk, not /sys/sip.
        sip.ring_code = num(x, w, "/sys/talk/ring_code", sip.ring_code);
        sip.dns_srv = num(x, w, "/sys/sip/dns_srv", sip.dns_srv);
        // resolution is kept under "format".
        sip.resolution = num(x, w, "/sys/sip/format", sip.resolution);
        // The file holds the bitrate in bits per second, while the field holds its 1-based index;
        // rate converts between the two.
        sip.bitrate = rate(x, w, "/sys/sip/bitrate", sip.bitrate);
        sip.payload = num(x, w, "/sys/sip/payload", sip.payload);

        sip2.enable = num(x, w, "/sys/sip/line_1/ex_enable", sip2.enable);
        sip2.display_name = text(x, w, "/sys/sip/line_1/display_name", sip2.display_name);
        sip2.proxy = text(x, w, "/sys/sip/line_1/proxy", sip2.proxy);
        sip2.realm = text(x, w, "/sys/sip/line_1/realm", sip2.realm);
        sip2.realm_port = text(x, w, "/sys/sip/line_1/realm_port", sip2.realm_port);
        sip2.user = text(x, w, "/sys/sip/line_1/ex_user", sip2.user);
        sip2.user_id = text(x, w, "/sys/sip/line_1/ex_userid", sip2.user_id);
        sip2.passwd = text(x, w, "/sys/sip/line_1/passwd", sip2.passwd);
        sip2.outbound = text(x, w, "/sys/sip/line_1/outbound", sip2.outbound);
        sip2.outbound_port = text(x, w, "/sys/sip/line_1/outbound_port", sip2.outbound_port);
        sip2.transport = num(x, w, "/sys/sip/line_1/ex_transport", sip2.transport);
        sip2.expires = num(x, w, "/sys/sip/line_1/expires", sip2.expires);
        sip2.dns_srv = num(x, w, "/sys/sip/line_1/dns_srv", sip2.dns_srv);
        sip2.resolution = num(x, w, "/sys/sip/line_1/format", sip2.resolution);
        sip2.bitrate = rate(x, w, "/sys/sip/line_1/bitrate", sip2.bitrate);
        sip2.payload = num(x, w, "/sys/sip/line_1/payload", sip2.payload);

        panel.mode = num(x, w, "/sys/panel/mode", panel.mode);
        panel.index = num(x, w, "/sys/panel/index", panel.index);
        panel.nUnit = num(x, w, "/sys/panel/nUnit", panel.nUnit);
        panel.forward = num(x, w, "/sys/panel/forward", panel.forward);
        panel.conciergeForward = num(x, w, "/sys/panel/concierge_forward", panel.conciergeForward);
        panel.ringing = num(x, w, "/sys/panel/ringing", panel.ringing);
        panel.dial_mode = num(x, w, "/sys/panel/dial_mode", panel.dial_mode);
        panel.auto_dial = num(x, w, "/sys/panel/auto_dial", panel.auto_dial);

        preference.font = num(x, w, "/sys/preference/font", preference.font);
        preference.keypad = num(x, w, "/sys/preference/keypad", preference.keypad);
        preference.dial_pad = num(x, w, "/sys/preference/dial_pad", preference.dial_pad);
        preference.introduction = text(x, w, "/sys/preference/introduction", preference.introduction);
        preference.address = text(x, w, "/sys/preference/address", preference.address);

        video.format = num(x, w, "/sys/video/format", video.format);

        special_advanced.call_logs = num(x, w, "/sys/special_advanced/call_logs", special_advanced.call_logs);
        special_advanced.unlock_logs = num(x, w, "/sys/special_advanced/unlock_logs", special_advanced.unlock_logs);
        special_advanced.model = text(x, w, "/sys/special_advanced/model", special_advanced.model);
        special_advanced.logo = num(x, w, "/sys/special_advanced/logo", special_advanced.logo);
        special.no_video = num(x, w, "/sys/special/no_video", special.no_video);
        other.tamper_alarm = num(x, w, "/sys/other/tamper_alarm", other.tamper_alarm);

        background.file_path = text(x, w, "/sys/background/file_path", background.file_path);
        HomeBackground.file_path = text(x, w, "/sys/home_background/file_path", HomeBackground.file_path);
        httpUnlock.enable = num(x, w, "/sys/http_unlock/enable", httpUnlock.enable);
        reader_led.enable = num(x, w, "/sys/reader_led/enable", reader_led.enable);

        volume.talk = num(x, w, "/sys/volume/talk", volume.talk);
        volume.sys = num(x, w, "/sys/volume/sys", volume.sys);
        volume.keypad = num(x, w, "/sys/volume/keypad", volume.keypad);
        volume.prompt = num(x, w, "/sys/volume/prompt", volume.prompt);
        volume.alarm = num(x, w, "/sys/volume/alarm", volume.alarm);
        volume.custom_prompt_unlock_success_path = text(x, w, "/sys/volume/custom_prompt_unlock_success_path", volume.custom_prompt_unlock_success_path);
        volume.custom_prompt_unlock_success_filename = text(x, w, "/sys/volume/custom_prompt_unlock_success_filename", volume.custom_prompt_unlock_success_filename);
        volume.custom_prompt_unlock_failed_path = text(x, w, "/sys/volume/custom_prompt_unlock_failed_path", volume.custom_prompt_unlock_failed_path);
        volume.custom_prompt_unlock_failed_filename = text(x, w, "/sys/volume/custom_prompt_unlock_failed_filename", volume.custom_prompt_unlock_failed_filename);
        volume.custom_prompt_calling_path = text(x, w, "/sys/volume/custom_prompt_calling_path", volume.custom_prompt_calling_path);
        volume.custom_prompt_calling_filename = text(x, w, "/sys/volume/custom_prompt_calling_filename", volume.custom_prompt_calling_filename);
        volume.custom_prompt_call_no_answer_path = text(x, w, "/sys/volume/custom_prompt_call_no_answer_path", volume.custom_prompt_call_no_answer_path);
        volume.custom_prompt_call_no_answer_filename = text(x, w, "/sys/volume/custom_prompt_call_no_answer_filename", volume.custom_prompt_call_no_answer_filename);
        volume.custom_prompt_tamper_alarm_path = text(x, w, "/sys/volume/custom_prompt_tamper_alarm_path", volume.custom_prompt_tamper_alarm_path);
        volume.custom_prompt_tamper_alarm_filename = text(x, w, "/sys/volume/custom_prompt_tamper_alarm_filename", volume.custom_prompt_tamper_alarm_filename);

        if (w) x.setInt("/sys/feed/max", feed.max);
        else feed.max = Math.min(x.getInt("/sys/feed/max", feed.max), feed.url.length);
        for (int i = 0; i < feed.max; i++) {
            if (!w) feed.url[i] = x.getText("/sys/feed/url" + i, feed.url[i]);
            else if (feed.url[i] != null) x.setText("/sys/feed/url" + i, feed.url[i]);
        }
        payload.H264 = num(x, w, "/sys/payload/h264", payload.H264);
        // The orientation value is stored under "portrait".
        lcd.orientation = num(x, w, "/sys/lcd/portrait", lcd.orientation);

        rtp_port.audio = num(x, w, "/sys/rtp_port/audio", rtp_port.audio);
        rtp_port.video = num(x, w, "/sys/rtp_port/video", rtp_port.video);
        rtp_port.type = num(x, w, "/sys/rtp_port/type", rtp_port.type);
        rtsp.enable = num(x, w, "/sys/rtsp/enable", rtsp.enable);
        rtsp.username = text(x, w, "/sys/rtsp/username", rtsp.username);
        rtsp.password = text(x, w, "/sys/rtsp/password", rtsp.password);
        light.mode = num(x, w, "/sys/light/mode", light.mode);
        light.real_mode = num(x, w, "/sys/light/real_mode", light.real_mode);
        hangUpAfterUnlock.enable = num(x, w, "/sys/unlock_hang_up/enable", hangUpAfterUnlock.enable);
        hangUpAfterUnlock.interval = num(x, w, "/sys/unlock_hang_up/interval", hangUpAfterUnlock.interval);

        call_mode = num(x, w, "/sys/call_mode", call_mode);
        // Always four inputs, the length of the input arrays.
        for (int i = 0; i < 4; i++) {
            inputType[i] = num(x, w, "/sys/inputType" + i, inputType[i]);
            inputRelay[i] = num(x, w, "/sys/inputDelay" + i, inputRelay[i]);   // the relay of input i is kept under inputDelay
            inputCallType[i] = num(x, w, "/sys/inputCallType" + i, inputCallType[i]);
            inputCallNum[i] = text(x, w, "/sys/inputCallNum" + i, inputCallNum[i]);
            inputElectricLock[i] = num(x, w, "/sys/inputElectricLock" + i, inputElectricLock[i]);
        }
    }

    private static int num(dxml x, boolean w, String path, int v) {
        // When writing, v is returned unchanged, so the assignment in walk leaves the field as it
        // was.
        if (w) x.setInt(path, v);
        return w ? v : x.getInt(path, v);
    }

    private static String text(dxml x, boolean w, String path, String v) {
        if (w) x.setText(path, v);
        // When reading, an element that is present but empty gives "" rather than v.
        return w ? v : x.getText(path, v);
    }

    /** A 1-based bitrate index, stored as the bitrate itself. */
    private static int rate(dxml x, boolean w, String path, int index) {
        // index must be 1 to 5, or the array access throws. When writing, index 4 stores 1024000;
        // when reading, a stored 512000 comes back as index 2, and a missing value falls back to
        // the current index's bitrate.
        int r = num(x, w, path, bitrates[index - 1]);
        return w ? index : bitrateIndex(r);
    }

    /** The 1-based index of a stored bitrate; an unknown one (e.g. the old 768000 setting) gives 4. */
    private static int bitrateIndex(int rate) {
        if (rate == 768000) return 4;
        // The position in bitrates plus one is the index, so 256000 gives 1 and 2048000 gives 5.
        for (int i = 0; i < bitrates.length; i++) {
            if (bitrates[i] == rate) return i + 1;
        }
        return 4;
    }

    public static void save() {
        save(true);
    }

    /**
     * Writes sys.xml; the entries of the file that sys does not hold are kept. needChangeTalk: the talk daemon is
     * to be told of the new ids (/talk/setid), which takes v700.dmsg.
     */
    public static void save(boolean needChangeTalk) {
        dxml x = new dxml();
        // Loading first keeps the file's other entries. If the file is missing or broken, the
        // document starts empty and the first write creates the sys root.
        x.load(url);
        walk(x, true);
        // Any write failure is ignored here; the fields in memory keep the new values either way.
        x.save(url);
        LogUtils.INSTANCE.d("sys", "save needChangeTalk=" + needChangeTalk);
    }

    /** Factory defaults of the settings a reset clears (misc/SysBackup resets the same groups); save() must follow. */
    public static void reset() {
        // Only the fields set below change, and nothing reaches the file until save() runs.
        language_code = 1;
        video.format = 2;
        volume.talk = volume.MAX;
        volume.sys = 4;
        reader_led.enable = 1;

        time.ntp_enable = 1;
        time.ntp_server = "2.android.pool.ntp.org";
        time.format = 1;
        time.tz = "Asia/Shanghai";
        time.is24 = 1;

        admin.passwd = "123456";
        admin.web_passwd = "123456";

        talk.building = 1;
        talk.unit = 1;
        talk.floor = 11;
        talk.family = 11;
        panel.mode = 0;
        panel.index = 1;
        panel.nUnit = 0;

        feed.max = 0;

        talk.server = "";
        talk.passwd = "";
        talk.cms_enable = 0;

        // the two SIP lines reset alike
        sip.enable = sip2.enable = 0;
        sip.proxy = sip2.proxy = "sip:";
        sip.realm = sip2.realm = "";
        sip.realm_port = sip2.realm_port = "5060";
        sip.user = sip2.user = "";
        sip.user_id = sip2.user_id = "";
        sip.passwd = sip2.passwd = "";
        sip.outbound = sip2.outbound = "sip:";
        sip.outbound_port = sip2.outbound_port = "5060";
        sip.ex_transport = sip2.transport = 0;
        sip.display_name = sip2.display_name = "";
        sip.expires = sip2.expires = 1800;
        sip.srv_enable = 0;
        sip.ring_code = 180;
        payload.H264 = 102;

        panel.forward = 0;
        panel.conciergeForward = 0;
        panel.dial_mode = 0;
        panel.auto_dial = 3;
        panel.ringing = 35;
        talk.timeout = 120;

        // Copies into the existing arrays rather than assigning new ones, so any code that holds a
        // reference to them sees the reset values.
        System.arraycopy(new int[]{0, 1, 0, -1}, 0, inputType, 0, 4);
        System.arraycopy(new int[]{0, 1, 2, 0}, 0, inputRelay, 0, 4);
        for (int i = 0; i < 4; i++) {
            inputCallType[i] = 0;
            inputCallNum[i] = "";
        }

        other.tamper_alarm = 0;
        talk.onu_arp = 0;
        call_mode = 0;

        background.file_path = "";
        HomeBackground.file_path = "";
    }

    /** The device id the cloud and the search tool know it by (the inverse of MqttMsgHandler.updateDevice). */
    public static String id() {
        long id;
        if (panel.mode == 1) {
            id = panel.index;
        } else if (panel.mode == 2) {
            // Villa mode packs the parts in decimal: index 1, building 1, unit 1, floor 11 and
            // family 11 give 10000000000 + 1000000 + 10000 + 1100 + 11 = 10001011111. Floor and
            // family have two digits each, so a value of 100 or more spills into the part above
            // it.
            id = panel.index * 10000000000L + talk.building * 1000000L + talk.unit * 10000L + talk.floor * 100L + talk.family;
        } else {
            // Unit mode: building 1, unit 1 and index 1 give 1000000 + 10000 + 1 = 1010001. The L
            // literals make the arithmetic long, so large building numbers don't overflow int.
            id = talk.building * 1000000L + talk.unit * 10000L + panel.index;
        }
        return String.valueOf(id);
    }

    public static boolean isUnit() {
        return panel.mode == 0;
    }

    /** Milliseconds since the given time. */
    public static long ts(long since) {
        return System.currentTimeMillis() - since;
    }

    /** Re-reads the screen orientation from sys.xml and returns it; keep leaves lcd.orientation as it is. */
    public static int loadLcd(boolean keep) {
        // Uses a separate dxml, so only lcd.orientation can change here; a missing file returns
        // the current value.
        dxml x = new dxml();
        int portrait = x.load(url) ? x.getInt("/sys/lcd/portrait", lcd.orientation) : lcd.orientation;
        if (!keep) lcd.orientation = portrait;
        return portrait;
    }

    public static boolean isCustomLangCode(int code) {
        return code >= CUSTOM_LANG_BASE;
    }

    public static Locale getLangLocal(int code) {
        // Codes outside LOCALES, custom language codes included, fall back to Locale.US.
        return code >= 0 && code < LOCALES.length ? LOCALES[code] : Locale.US;
    }

    public static int language() {
        return language_code;
    }

    /** Switches the UI language and stores it. */
    public static void language(int idx) {
        // A negative or unchanged code returns at once: no broadcast and no save.
        if (idx < 0 || idx == language_code) return;
        language_code = idx;
        applyLanguage();
        if (SysTalk.mContext != null) SysTalk.sendBroadcastWithAction("action_change_language_event");
        // save(false) writes every setting in memory, not only the language.
        save(false);
    }

    /** Puts language_code into effect (at the start and on each change): its locale, and a custom language's pack; language() announces a change. */
    public static void applyLanguage() {
        Locale locale = getLangLocal(language_code);
        // The default locale is set even with no context; for a custom code it is US, and the pack
        // supplies the strings.
        Locale.setDefault(locale);
        Context ctx = SysTalk.mContext;
        if (ctx != null) {
            if (isCustomLangCode(language_code)) {
                // The custom pack number is counted from CUSTOM_LANG_BASE, so code 20 loads pack 1
                // from the LCD list.
                LangManager.getInstance().loadCustomLang(ctx, R.string.class.getFields(), new java.lang.reflect.Field[0],
                        langLcdListPath, langLcdMax, language_code - CUSTOM_LANG_BASE);
            } else {
                LangManager.getInstance().resetToDefaultLang();
            }
            // The application's resources get the new locale so that strings loaded after this
            // follow it.
            Resources res = ctx.getApplicationContext().getResources();
            Configuration config = res.getConfiguration();
            config.setLocale(locale);
            res.updateConfiguration(config, res.getDisplayMetrics());
        }
    }

    public static void setLanguageCheckTalking(int idx) {
        language(idx);
    }
}
