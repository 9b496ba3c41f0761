package com.ixdavo.misc;
import android.os.Environment;
import android.os.SystemClock;
import android.text.TextUtils;
import com.ixdavo.v700.dxml;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class OverseaMigrator {
    /** 日志标识 / Log tag */
    private static final String TAG = "OverseaMigrator";
    private static final int XML_SLOT_CAP = 128;
    private static final int MIN_USER_TXT_COLS = 19;
    private static final String LOG_OTA = "OTA";
    private static final String LOG_RESTORE = "RESTORE";
    private static final String CLOUD_PERSON_CSV = "/ixdavo/data/cloud/cloud_person.csv";
    /**
     * 28 columns, with the trailing newline included.
     */
    private static final String PERSON_CSV_HEADER =
            "userId,building,unit,room,name,type,status,group,relays,cards,faceId,face,faceMd5,id,uid,pinMode,pinCode,"
            + "passEnable,passNum,activeEnable,activeDayStart,activeDayEnd,activeTimeStart,activeTimeEnd,activeWeek,"
            + "download,nfcCardNum,nfcEncryptionKey\n";
    private static final String CLOUD_ACCESS_GROUP_CSV = "/ixdavo/data/cloud/cloud_access_group.csv";
    /**
     * 8 columns, with the trailing newline included.
     */
    private static final String ACCESS_GROUP_CSV_HEADER =
            "id,repeat,weekDetail,beginTime,endTime,userIdList,relaySetting,ruleType\n";
    /**
     * 16 columns, with the trailing newline included.
     */
    private static final String ROOM_SIP_CSV_HEADER =
            "id,buildingName,unitName,roomName,sipAccount,sipDomain,callDuration,callMode,vasStatus,vasEnable,"
            + "appEnable,sipEnable,countryCode,tels,deliveryPin,apartmentNameList\n";

    private static final int CARD_MODE_ALL = 1;
    private static final int CARD_MODE_COMPAT = 0;
    private static final String DEFAULT_OPEN_RELAYS = "0;1;2";
    private static final String GROUPS_XML_CFG = "/ixdavo/cfg/groups.xml";
    private static final String HOMEPAGE_XML_CFG = "/ixdavo/cfg/homepage.xml";
    private static final String CONCIERGE_XML_CFG = "/ixdavo/cfg/concierge.xml";
    private static final String CONTACTS_XML_CFG = "/ixdavo/cfg/contacts.xml";
    public static final String FORWARD_XML_CFG = "/ixdavo/cfg/forward.xml";
    private static final String USERS_TXT_CFG = "/ixdavo/cfg/users.txt";
    private static final String HTTP_DIR = "/ixdavo/cfg/http/";
    private static final String HTTP_USERS_TXT = "/ixdavo/cfg/http/users.txt";
    private static final String HTTP_LOCAL_USERS_TXT = "/ixdavo/cfg/http/local_users.txt";
    private static final String HTTP_CLOUD_PERSON_CSV = "/ixdavo/cfg/http/cloud_person.csv";
    private static final String HTTP_FORWARD_XML = "/ixdavo/cfg/http/forward.xml";
    private static final String HTTP_CONCIERGE_XML = "/ixdavo/cfg/http/concierge.xml";
    private static final String HTTP_CONTACTS_XML = "/ixdavo/cfg/http/contacts.xml";
    private static final String HTTP_GROUPS_XML = "/ixdavo/cfg/http/groups.xml";
    private static final String HTTP_PHONEBOOK_GROUPS_XML = "/ixdavo/cfg/http/phonebook_groups.xml";
    private static final String HTTP_TALK_XML = "/ixdavo/cfg/http/talk.xml";
    private static final String HTTP_UNLOCK_XML = "/ixdavo/cfg/http/unlock.xml";
    private static final String HTTP_LOCAL_PERSON_CSV = "/ixdavo/cfg/http/local_person.csv";
    private static final String HTTP_ACCESS_GROUP_CSV = "/ixdavo/cfg/http/cloud_access_group.csv";
    private static final String HTTP_ROOM_SIP_CSV = "/ixdavo/cfg/http/room_sip.csv";
    private static final String HTTP_SIP_ROOM_JSON = "/ixdavo/cfg/http/sip_room_info.json";
    private static final String HTTP_FACE_PIC_DIR = "/sdcard/http/facePic";
    public static final String HTTP_LOGO_FILE_PATH = "/sdcard/http/logo";

    public static final String STASHED_UI_VER_PATH = "/ixdavo/data/migrate_oversea_ui_ver";
    /**
     * 1048576 bytes is 1 MiB.
     */
    public static final int MAX_LOG_BYTES = 1048576;
    private static final String CLOUD_CFG_XML = "/ixdavo/cfg/cloud_cfg.xml";
    private static final String UNLOCK_XML_DATA = "/ixdavo/data/unlock.xml";
    private static final String TALK_XML_DATA = "/ixdavo/data/talk.xml";
    private static final String PHONEBOOK_GROUPS_XML = "/ixdavo/cfg/phonebook_groups.xml";
    public static final String SYS_XML_CFG = "/ixdavo/cfg/sys.xml";
    public static final String SYS_ACCESS_XML_CFG = "/ixdavo/cfg/sys_access.xml";
    private static final String SYS_FORWARD_TXT_CFG = "/ixdavo/cfg/sys_forward.txt";
    private static final String SYS_SECRET_XML_CFG = "/ixdavo/cfg/sys_secret.xml";
    public static final String SIP_ROOM_JSON_CFG = "/ixdavo/cfg/sip_room_info.json";
    public static final String MIGRATE_LOG_PATH = "/ixdavo/data/oversea_migrate.log";
    private static final String LOCAL_PERSON_CSV = "/ixdavo/data/local/local_person.csv";
    private static final String USERS_XML_CFG = "/ixdavo/cfg/users.xml";
    private static final String LOCAL_USERS_TXT_CFG = "/ixdavo/cfg/local_users.txt";
    public static final String ROOM_SIP_CSV_PATH = "/ixdavo/data/cloud/room_sip.csv";
    private static final String SDCARD_HTTP_DIR = "/sdcard/http";
    private static final String SYS_SPECIAL_XML_CFG = "/ixdavo/cfg/sys_special.xml";
    private static final String PANEL_CONTACT_PHOTOS_DIR = "/sdcard/http/photo";
    private static final String LEGACY_VOICE_DIR = "/sdcard/http/voice";
    private static final String DEST_VOICE_DIR = "/ixdavo/data/prompt/tone";
    private static final long SDCARD_RETRY_MS = 5_000L;
    private static final int SDCARD_RETRY_MAX = 36;
    private static final Object OTA_DISK_LOCK = new Object();
    private static final Object OTA_CSV_LOCK = new Object();
    private static final String OVERSEA_CONTACT_PHOTOS_DIR = "/sdcard/http/ContactPhotos";
    private static final String[] LEGACY_WALLPAPER_CANDIDATES = {"/sdcard/http/bkg.jpg", "/sdcard/http/bkg.png"};
    private static final String[][] LEGACY_UNLOCK_VOICE_MAPS = {{"/sys/unlock_volume/unlock_success_path",
            "/sys/volume/custom_prompt_unlock_success_path", "/sys/volume/custom_prompt_unlock_success_filename",
            "unlock_success"}};
    private static final int[] LEGACY_INPUT_TYPE_DEFAULTS = {0, 0, 0, 2};
    private static final SimpleDateFormat TS = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    private static volatile String sSdcardJudgeDetail = "";
    private static volatile int sOtaCapturedEnvType = Integer.MIN_VALUE;
    private static volatile boolean sFileLogSession;
    private static volatile String sLastSdcardReadyLog;
    private static volatile boolean sOtaRunDone;
    private static volatile boolean sOtaRunIfPendingDone;
    private static volatile int sSdcardRetryCount;
    private static volatile boolean sSdcardRetryScheduled;

    private static final class AccPipe {
        String cfgPath;
        String dtmf;
        String groupCsv;
        boolean logDone;
        boolean xmlGroupStripped;
        /**
         * -1 until a count is set. reset and resetCsv both put it back to -1.
         */
        int groupCount = -1;
        void reset() {
            cfgPath = null;
            dtmf = null;
            groupCount = -1;
            groupCsv = null;
            xmlGroupStripped = false;
            logDone = false;
        }
        /**
         * Unlike reset, keeps cfgPath, dtmf and logDone.
         */
        void resetCsv() { groupCount = -1; groupCsv = null; xmlGroupStripped = false; }
    }

    private static boolean isSipCloudStaging(String parent) {
        // Prefer the ui_ver file: "V1.6.*" with patch digits, or "1.6.*".
        String ver = readFirstLine(new File(cfgPath(parent, "/ixdavo/bin/ui_ver")));
        // A non-empty ui_ver line decides on its own, even when the result is false. sys.xml is
        // read only when that file is missing or its first line is blank.
        if (ver != null) return isSipCloudUiVer(ver);
        // Fall back to sys.xml: a SIP account without oversea-only nodes.
        String sysPath = cfgPath(parent, SYS_XML_CFG);
        if (!new File(sysPath).isFile()) return false;
        dxml sys = new dxml();
        if (!sys.load(sysPath)) return false;
        // One oversea-only node is enough to reject, even when a SIP account is set.
        if (hasStrongOverseaSysNodes(sys)) return false;
        String account = sys.getText("/sys/linphone_sip/account", "");
        return !TextUtils.isEmpty(account);
    }
    private static boolean hasStrongOverseaSysNodes(dxml p) {
        return p.hasElement("/sys/new_sip_0") || p.hasElement("/sys/new_sip_1") || p.hasElement("/sys/sip_other")
                || p.hasElement("/sys/unlock_volume/path") || p.hasElement("/sys/unlock_volume/file_name")
                || p.hasElement("/sys/panel/video_active") || p.hasElement("/sys/other/home_intro")
                || p.hasElement("/sys/other/font_size") || p.hasElement("/sys/other/dialpad")
                || p.hasElement("/sys/other/keypad");
    }
    private OverseaMigrator() {}
    /**
     * Returns null for a missing or unreadable file, an empty file, or a blank first line; the
     * line is trimmed. Read errors are logged, and that includes a missing file.
     */
    private static String readFirstLine(File f) {
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8))) {
            String line = br.readLine();
            if (line == null) return null;
            line = line.trim();
            return line.isEmpty() ? null : line;
        } catch (IOException e) {
            logE("read first line failed: " + f.getPath(), e);
            return null;
        }
    }
    private static final Map<String, String> sOtaSumm = new LinkedHashMap<>();
    private static final Map<String, String> sRestoreTxtSumm = new LinkedHashMap<>();
    private static final AccPipe sAcc = new AccPipe();
    private static volatile boolean sLoggedOtaGateSkip;
    private static volatile long sSdcardProbeStartMs;
    private static boolean isSdcardMounted() {
        String env = "err";
        boolean envOk = false;
        try {
            // If this throws, env stays "err" and the directory checks below still decide.
            env = Environment.getExternalStorageState();
            envOk = Environment.MEDIA_MOUNTED.equals(env);
        } catch (Throwable ignored) {
        }
        File sd = new File("/sdcard");
        boolean sdDir = sd.isDirectory();
        boolean extDir = false;
        String extPath = "-";
        try {
            File ext = Environment.getExternalStorageDirectory();
            if (ext != null) {
                extPath = ext.getPath();
                extDir = ext.isDirectory();
            }
        } catch (Throwable ignored) {
        }
        // Any one signal counts as mounted. The order only decides which reason is logged.
        boolean mounted = false;
        String why = "none";
        if (envOk) {
            mounted = true;
            why = "env";
        } else if (sdDir) {
            mounted = true;
            why = "sd.dir";
        } else if (extDir) {
            mounted = true;
            why = "ext.dir";
        }
        logSdcardReady(mounted, why, env, sdDir, extPath, extDir);
        return mounted;
    }
    private static void logSdcardReady(boolean mounted, String why, String env,
                                       boolean sdDir, String extPath, boolean extDir) {
        File http = new File("/sdcard/http");
        File contacts = new File("/sdcard/http/ContactPhotos");
        File panelPhoto = new File(PANEL_CONTACT_PHOTOS_DIR);
        String line = "sdcard ready | mounted=" + mounted + " why=" + why
                + " env=" + env + " sd.dir=" + sdDir
                + " ext=" + extPath + " ext.dir=" + extDir
                + " http.dir=" + http.isDirectory()
                + " ContactPhotos.dir=" + contacts.isDirectory()
                + " photo.dir=" + panelPhoto.isDirectory()
                + " retry=" + sSdcardRetryCount + "/" + SDCARD_RETRY_MAX;
        logI(line);
        // Logcat gets every line. The file log gets lines only during a file-log session, and it
        // skips a line identical to the previous one. The retry counter is part of the line, so
        // each new count is written.
        if (!sFileLogSession) return;
        if (line.equals(sLastSdcardReadyLog)) return;
        sLastSdcardReadyLog = line;
        logFile(LOG_OTA, line);
    }
    /**
     * Returns the literal path when it exists or is not under /sdcard. Otherwise it tries the same
     * relative path under the external storage directory, e.g. /sdcard/http/logo becomes
     * <ext>/http/logo. When that is missing too, it falls back to the literal path. It never
     * returns null.
     */
    private static File resolveSdcardPath(String path) {
        // An empty path maps to an empty File, which is neither a file nor a directory.
        if (TextUtils.isEmpty(path)) return new File("");
        File f = new File(path);
        if (f.exists()) return f;
        if (!path.startsWith("/sdcard")) return f;
        try {
            File ext = Environment.getExternalStorageDirectory();
            if (ext == null) return f;
            if ("/sdcard".equals(path)) return ext.exists() ? ext : f;
            String rel = path.startsWith("/sdcard/") ? path.substring("/sdcard/".length()) : "";
            File alt = new File(ext, rel);
            return alt.exists() ? alt : f;
        } catch (Throwable ignored) {
        }
        return f;
    }
    private static boolean sdcardFileReady(String path) {
        return !TextUtils.isEmpty(path) && resolveSdcardPath(path).isFile();
    }
    /**
     * True on the first of these: the logo file, a legacy wallpaper, or an http directory under
     * either path form. Exceptions count as not ready.
     */
    private static boolean isSdcardHttpReady() {
        try {
            if (sdcardFileReady(HTTP_LOGO_FILE_PATH)) return true;
            for (String p : LEGACY_WALLPAPER_CANDIDATES) {
                if (sdcardFileReady(p)) return true;
            }
            if (resolveSdcardPath(SDCARD_HTTP_DIR).isDirectory()) return true;
            File ext = Environment.getExternalStorageDirectory();
            return ext != null && new File(ext, "http").isDirectory();
        } catch (Throwable ignored) {
        }
        return false;
    }
    private static boolean isSdcardStorageVisible() {
        try {
            if (new File("/sdcard").isDirectory()) return true;
            File ext = Environment.getExternalStorageDirectory();
            return ext != null && ext.isDirectory();
        } catch (Throwable ignored) {
        }
        return false;
    }
    /**
     * Judged means the volume can be read well enough to decide, not that a file was found. Probes
     * go from specific files to directory listings. The first hit wins, and its reason is kept in
     * sSdcardJudgeDetail.
     */
    private static boolean sdcardVolumeJudged() {
        String detail = "wait";
        boolean judged = false;
        try {
            if (sdcardFileReady(HTTP_LOGO_FILE_PATH)) {
                judged = true;
                detail = "judged logo.file";
            } else if (sdcardFileReady(LEGACY_WALLPAPER_CANDIDATES[0])) {
                judged = true;
                detail = "judged bkg.jpg";
            } else if (sdcardFileReady(LEGACY_WALLPAPER_CANDIDATES[1])) {
                judged = true;
                detail = "judged bkg.png";
            } else if (dirHasEntries(resolveSdcardPath(LEGACY_VOICE_DIR).getPath())) {
                judged = true;
                detail = "judged voice.dir";
            } else if (dirHasEntries(resolveSdcardPath(OVERSEA_CONTACT_PHOTOS_DIR).getPath())) {
                judged = true;
                detail = "judged ContactPhotos.dir";
            } else {
                File http = resolveSdcardPath(SDCARD_HTTP_DIR);
                if (!http.isDirectory()) {
                    File ext = Environment.getExternalStorageDirectory();
                    if (ext != null) {
                        File alt = new File(ext, "http");
                        if (alt.isDirectory()) http = alt;
                    }
                }
                if (http.isDirectory()) {
                    String[] names = http.list();
                    // list() returns null when the directory cannot be read yet, and that is a
                    // wait. An empty array still counts as judged.
                    if (names == null) {
                        detail = "wait http.list=null";
                    } else {
                        judged = true;
                        detail = "judged http.list=" + names.length;
                    }
                } else {
                    File root = new File("/sdcard");
                    if (!root.isDirectory()) {
                        File ext = Environment.getExternalStorageDirectory();
                        if (ext != null && ext.isDirectory()) root = ext;
                    }
                    if (!root.isDirectory()) {
                        detail = "wait root not dir";
                    } else {
                        String[] rootNames = root.list();
                        if (rootNames == null) {
                            detail = "wait root.list=null";
                        } else if (rootNames.length == 0) {
                            detail = "wait root.list=0";
                        } else {
                            File httpRoot = null;
                            int others = 0;
                            for (String n : rootNames) {
                                if ("http".equals(n)) {
                                    httpRoot = new File(root, n);
                                } else {
                                    others++;
                                }
                            }
                            if (httpRoot != null) {
                                String[] httpNames = httpRoot.list();
                                if (httpNames == null) {
                                    detail = "wait http.list=null";
                                } else {
                                    judged = true;
                                    detail = "judged http.list=" + httpNames.length;
                                }
                            } else {
                                // A readable root with entries but no http folder is still judged;
                                // the volume is up and has no http content.
                                judged = true;
                                detail = "judged volume no http other=" + others;
                            }
                        }
                    }
                }
            }
        } catch (Throwable t) {
            // Any exception resets to wait, so a later retry can judge again.
            detail = "wait error";
            judged = false;
        }
        sSdcardJudgeDetail = detail;
        return judged;
    }

    private static boolean sdcardExtrasShouldWait() {
        try {
            // Caps the wait at 36 retries. At 5 s apart that is about 180 s, after which this
            // never asks to wait again.
            if (sSdcardRetryCount >= SDCARD_RETRY_MAX) return false;
            // Waits only when neither http content nor the storage root is visible. Either one
            // showing up ends the wait.
            return !isSdcardHttpReady() && !isSdcardStorageVisible();
        } catch (Throwable ignored) {
            // An error counts as no wait, so a failing probe cannot hold the caller.
            return false;
        }
    }
    private static void markSdcardProbeStart() {
        // Only the first call records the start; 0 marks unset. elapsedRealtime is unaffected by
        // wall-clock changes.
        if (sSdcardProbeStartMs == 0L) sSdcardProbeStartMs = SystemClock.elapsedRealtime();
    }
    private static long sdcardWaitedMs() {
        long t0 = sSdcardProbeStartMs;
        if (t0 == 0L) return 0L;
        // Clamped so the result is never negative.
        return Math.max(0L, SystemClock.elapsedRealtime() - t0);
    }
    private static boolean isSipCloudUiVer(String v) {
        if (v == null) return false;
        if (KNOWN_SIP_CLOUD_UI_VER.contains(v)) return true;
        return isSip16x(v);
    }
    private static boolean isMigratableUiVer(String v) {
        if (v == null) return false;
        if (KNOWN_OVERSEA_UI_VER.contains(v)) return true;
        return isVersionPrefix(v, "3.0.") || isSip16x(v);
    }
    private static boolean isSip16x(String v) {
        return isVersionPrefix(v, "V1.6.") || isVersionPrefix(v, "1.6.");
    }
    // True when the part before any ';' is prefix followed by digits only.
    private static boolean isVersionPrefix(String v, String prefix) {
        String core = v;
        int semi = v.indexOf(';');
        // Example: "3.0.33;GA" gives core "3.0.33" and tail "33", so prefix "3.0." matches. "3.0."
        // alone and "3.0.3a" do not.
        if (semi >= 0) core = v.substring(0, semi);
        if (!core.startsWith(prefix)) return false;
        String tail = core.substring(prefix.length());
        if (tail.isEmpty()) return false;
        for (int i = 0; i < tail.length(); i++) {
            if (!Character.isDigit(tail.charAt(i))) return false;
        }
        return true;
    }
    private static final Set<String> KNOWN_SIP_CLOUD_UI_VER = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "V1.6.11", "V1.6.20", "V1.6.33"
    )));
    /**
     * Assigned in the static block below. Entries that fall outside the 3.0. and 1.6. prefix
     * rules, such as 3.3.2;GA, are accepted only through this set.
     */
    private static final Set<String> KNOWN_OVERSEA_UI_VER;

    private static final String[] RESTORE_CLOUD_STAGING_RELS = {
            "/ixdavo/cfg/users.txt",
            "/ixdavo/cfg/local_users.txt",
            "/ixdavo/cfg/sip_room_info.json",
            CLOUD_PERSON_CSV,
            CLOUD_ACCESS_GROUP_CSV,
            ROOM_SIP_CSV_PATH,
            CLOUD_CFG_XML,
            "/ixdavo/data/mqtt_region_conf.xml"
    };

    private static final String[] RESTORE_PROMOTE_TO_IXDAVO = {
            HOMEPAGE_XML_CFG,
            LOCAL_PERSON_CSV,
            PHONEBOOK_GROUPS_XML
    };

    private static final String[] RESTORE_SIP_PROMOTE_EXTRA = {
            CONCIERGE_XML_CFG
    };

    static {
        // Static initialisers run in text order, so this block must stay after
        // KNOWN_SIP_CLOUD_UI_VER; placed above it, the copy would read a null set. Every SIP cloud
        // version is thus also a migratable version.
        HashSet<String> v = new HashSet<>(KNOWN_SIP_CLOUD_UI_VER);
        v.add("3.0.19");
        v.add("3.0.25");
        v.add("3.0.28");
        v.add("3.0.29");
        v.add("3.0.30");
        v.add("3.0.31");
        v.add("3.0.33");
        v.add("3.0.33;GA");
        v.add("3.0.37;GA");
        v.add("3.0.26");
        v.add("3.0.38;B");
        v.add("3.0.41;B");
        v.add("3.0.43;B");
        v.add("3.0.54");
        v.add("3.0.72;B");
        v.add("3.0.80;B");
        v.add("3.0.81;B");
        v.add("3.3.2;GA");
        KNOWN_OVERSEA_UI_VER = Collections.unmodifiableSet(v);
    }
}
