/*
 * Moves configuration left by legacy overseas firmware into the current schema, either in place
 * after an OTA update or inside the restore staging tree at SysRecover.parent_url. OTA work needs
 * a stash file whose first line is a known UI version, and it has two phases: run() patches XML
 * once, then runIfPending() waits for the sdcard, migrates media, exports CSVs and deletes the
 * stash, retrying every 5 s up to 36 times. Steps go through runStep, so a thrown error is logged
 * and later steps still run. Results also update in-memory config objects and a file log.
 */
package com.ixdavo.misc;

import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.ixdavo.cloud.entity.MqttConf;
import com.ixdavo.v700.ExeCommand;
import com.ixdavo.v700.LogUtils;
import com.ixdavo.v700.dxml;
import com.ixdavo.v700.sys;
import com.ixdavo.v700.utils;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Migrates overseas legacy config to the domestic schema.
 */
/** 海外/老配置迁移工具（海外字段 → 国内字段/新格式） */
public final class OverseaMigrator {
    /** 日志标识 / Log tag */
    private static final String TAG = "OverseaMigrator";
    private static final int XML_SLOT_CAP = 128;
    private static final int MIN_USER_TXT_COLS = 19;
    private static final String LOG_OTA = "OTA";
    private static final String LOG_RESTORE = "RESTORE";
    private static final String CLOUD_PERSON_CSV = "/ixdavo/data/cloud/cloud_person.csv";
    /**
     * Header of the person CSVs, 28 columns ending in a newline; relays is the ninth column (index
     * 8), the one syncCloudPersonRelaysFromAccessGroups rewrites. The export methods and
     * csvHasDataRows spell the same text inline, and csvHasDataRows compares a file's length
     * against it, so all copies must change together.
     */
    private static final String PERSON_CSV_HEADER =
            "userId,building,unit,room,name,type,status,group,relays,cards,faceId,face,faceMd5,id,uid,pinMode,pinCode,"
            + "passEnable,passNum,activeEnable,activeDayStart,activeDayEnd,activeTimeStart,activeTimeEnd,activeWeek,"
            + "download,nfcCardNum,nfcEncryptionKey\n";
    private static final String CLOUD_ACCESS_GROUP_CSV = "/ixdavo/data/cloud/cloud_access_group.csv";
    /**
     * Eight columns; syncCloudPersonRelaysFromAccessGroups reads userIdList at index 5 and
     * relaySetting at index 6, so the order here is part of that contract.
     */
    private static final String ACCESS_GROUP_CSV_HEADER =
            "id,repeat,weekDetail,beginTime,endTime,userIdList,relaySetting,ruleType\n";
    /**
     * Sixteen columns, matching the literal header and row layout that sipJsonToCsv writes and the
     * "id,buildingName," prefix countRoomSipCsvDataRows skips.
     */
    private static final String ROOM_SIP_CSV_HEADER =
            "id,buildingName,unitName,roomName,sipAccount,sipDomain,callDuration,callMode,vasStatus,vasEnable,"
            + "appEnable,sipEnable,countryCode,tels,deliveryPin,apartmentNameList\n";

    /**
     * patchSysSecretDisk writes the literal values behind these names: 1 when an unset card mode
     * gets the 3.0 default and 0 for the sip-cloud layout.
     */
    private static final int CARD_MODE_ALL = 1;
    private static final int CARD_MODE_COMPAT = 0;
    /**
     * Normalized relay list in the form normalizeLegacyRelayList produces: relay numbers 0 to 2,
     * ascending, joined by ';'.
     */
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

    /**
     * Stash file; its first line is the UI version that opens the OTA gate, and
     * OtaStash.markDiskDone may append a "disk_ok" line after it.
     */
    public static final String STASHED_UI_VER_PATH = "/ixdavo/data/migrate_oversea_ui_ver";
    /**
     * appendFileLog deletes the log once it is larger than this many bytes (1 MiB) and starts a
     * new file with a marker line.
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
    /**
     * Retry delay and budget: 5 000 ms times 36 retries gives about 180 s of waiting for the
     * sdcard before the pending media steps give up and take their skip branches.
     */
    private static final long SDCARD_RETRY_MS = 5_000L;
    private static final int SDCARD_RETRY_MAX = 36;
    /**
     * Two separate locks: OTA_DISK_LOCK serializes run() and OTA_CSV_LOCK serializes
     * runIfPending(), so the sdcard retry thread never blocks a disk-phase call and the other way
     * round.
     */
    private static final Object OTA_DISK_LOCK = new Object();
    private static final Object OTA_CSV_LOCK = new Object();
    private static final String OVERSEA_CONTACT_PHOTOS_DIR = "/sdcard/http/ContactPhotos";
    /**
     * Order matters: the .jpg candidate is tried before the .png one, and sdcardVolumeJudged
     * addresses them by index 0 and 1.
     */
    private static final String[] LEGACY_WALLPAPER_CANDIDATES = {"/sdcard/http/bkg.jpg", "/sdcard/http/bkg.png"};
    /**
     * A single row today; mapUnlockVoiceFromOversea passes allowUnlockFallback only for row 0, so
     * only that row may read /sys/unlock_volume/path and file_name or scan the sdcard voice
     * directory.
     */
    private static final String[][] LEGACY_UNLOCK_VOICE_MAPS = new String[][]{
            {"/sys/unlock_volume/unlock_success_path", "/sys/volume/custom_prompt_unlock_success_path", "/sys/volume/custom_prompt_unlock_success_filename", "unlock_success"},
    };
    /** 旧版干接点 /sys/inputType0..3 的默认值。 */
    private static final int[] LEGACY_INPUT_TYPE_DEFAULTS = {0, 0, 0, 2};
    /**
     * One shared formatter; it is only used inside the synchronized appendFileLog, so
     * SimpleDateFormat calls from several threads do not overlap.
     */
    private static final SimpleDateFormat TS = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    /**
     * Last verdict text from sdcardVolumeJudged ("judged ..." or "wait ..."), copied into the OTA
     * log lines.
     */
    private static volatile String sSdcardJudgeDetail = "";
    /**
     * Integer.MIN_VALUE means nothing captured. ensureMqttEnvType stores sys.xml's /sys/env_type
     * here before stripSysExportedNodes removes that node, so the later mqtt_env_final step still
     * uses the old value; runOtaDisk resets it at the start.
     */
    private static volatile int sOtaCapturedEnvType = Integer.MIN_VALUE;
    /**
     * Until beginFileLogSession sets this, appendFileLog writes nothing, so a device with nothing
     * to migrate leaves no log file.
     */
    private static volatile boolean sFileLogSession;
    /**
     * Last sdcard-ready line written to the file log; an identical next line is not written again.
     */
    private static volatile String sLastSdcardReadyLog;
    /**
     * Set only when runOtaDisk returns true; while false, run() may try again and runOtaCsv
     * defers.
     */
    private static volatile boolean sOtaRunDone = false;
    /**
     * Set once the CSV phase has finished with media settled; later runIfPending calls return at
     * once and no retry is scheduled.
     */
    private static volatile boolean sOtaRunIfPendingDone;
    /**
     * Only incremented, in scheduleSdcardRetry, and compared against 36 by both the scheduler and
     * the wait logic.
     */
    private static volatile int sSdcardRetryCount = 0;
    /**
     * True while a retry thread is sleeping, so at most one retry is pending at a time.
     */
    private static volatile boolean sSdcardRetryScheduled;

    /**
     * Collects the sys_access.xml results from patchSysAccessDisk (dtmf outcome) and from
     * exportAccessGroupsToCsv and stripAccessGroupXml (group count, CSV path, strip flag) so
     * logAccessMerged can write one combined line.
     */
    private static final class AccPipe {
        String cfgPath, dtmf;
        /**
         * -1 means no group CSV was written in this run; logAccessMerged then reports groups=skip
         * with a reason.
         */
        int groupCount = -1;
        String groupCsv;
        boolean xmlGroupStripped;
        boolean logDone;

        /**
         * Called at the start of each OTA disk run and each restore.
         */
        void reset() {
            cfgPath = null;
            dtmf = null;
            groupCount = -1;
            groupCsv = null;
            xmlGroupStripped = false;
            logDone = false;
        }

        /**
         * Clears only the CSV side; cfgPath and dtmf from the disk phase survive into the CSV
         * phase, where exportCsv resets this half before exporting.
         */
        void resetCsv() {
            groupCount = -1;
            groupCsv = null;
            xmlGroupStripped = false;
        }
    }

    private static boolean isSipCloudStaging(String parent) {
        // Prefer the ui_ver file: "V1.6.*" with patch digits, or "1.6.*".
        String ver = readFirstLine(new File(cfgPath(parent, "/ixdavo/bin/ui_ver")));
        // When the ui_ver file has a non-empty first line its verdict is final, even a negative
        // one; sys.xml is only consulted when that file is absent, empty or unreadable.
        if (ver != null) return isSipCloudUiVer(ver);
        // Fall back to sys.xml: a SIP account without oversea-only nodes.
        String sysPath = cfgPath(parent, SYS_XML_CFG);
        if (!new File(sysPath).isFile()) return false;
        dxml sys = new dxml();
        if (!sys.load(sysPath)) return false;
        // Any of the overseas-only nodes rules out the sip-cloud layout even when a linphone SIP
        // account is also present.
        if (hasStrongOverseaSysNodes(sys)) return false;
        String account = sys.getText("/sys/linphone_sip/account", "");
        return !TextUtils.isEmpty(account);
    }
    /**
     * Ten nodes that only overseas sys.xml files carry; hasOverseaSysNodes adds
     * /sys/other/wallpaper to this list for the restore probe.
     */
    private static boolean hasStrongOverseaSysNodes(dxml p) {
        return p.hasElement("/sys/new_sip_0") || p.hasElement("/sys/new_sip_1") || p.hasElement("/sys/sip_other")
                || p.hasElement("/sys/unlock_volume/path") || p.hasElement("/sys/unlock_volume/file_name")
                || p.hasElement("/sys/panel/video_active") || p.hasElement("/sys/other/home_intro")
                || p.hasElement("/sys/other/font_size") || p.hasElement("/sys/other/dialpad")
                || p.hasElement("/sys/other/keypad");
    }
    private OverseaMigrator() {}
    /**
     * Only the first line counts, so the "disk_ok" line appended to the stash never changes the
     * version read here. Returns the trimmed line, or null for an empty file, a blank first line
     * or a read error.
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
    /**
     * Per-file outcome tokens for the OTA summary; the LinkedHashMap keeps insertion order, and
     * resetOtaSumm seeds every key with "not_run".
     */
    private static final Map<String, String> sOtaSumm = new LinkedHashMap<>();
    /**
     * Outcome text for users.txt and local_users.txt during a restore; restoreStaging seeds
     * "skipped" and "pending" before the steps run.
     */
    private static final Map<String, String> sRestoreTxtSumm = new LinkedHashMap<>();
    /**
     * One shared instance for the whole process, reset at the start of each run.
     */
    private static final AccPipe sAcc = new AccPipe();
    /**
     * Makes logOtaGateSkipOnce write its file-log lines only the first time the gate refuses.
     */
    private static volatile boolean sLoggedOtaGateSkip;
    /**
     * 0 means the sdcard probe has not started; markSdcardProbeStart sets it once, and
     * sdcardWaitedMs measures from it.
     */
    private static volatile long sSdcardProbeStartMs;
    /**
     * Three signals in order: the storage state equals MEDIA_MOUNTED, /sdcard is a directory, or
     * the external storage directory is one; why records which one decided, or "none".
     */
    private static boolean isSdcardMounted() {
        String env = "err";
        boolean envOk = false;
        try {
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
    /**
     * Always logs to LogUtils; the file log gets the line only inside a session and only when it
     * differs from the previous one, so repeated probes with an unchanged state add nothing.
     */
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
        if (!sFileLogSession) return;
        if (line.equals(sLastSdcardReadyLog)) return;
        sLastSdcardReadyLog = line;
        logFile(LOG_OTA, line);
    }
    /**
     * Maps a /sdcard path onto the external storage directory when the literal path does not
     * exist. Example with an external root of /mnt/ext: /sdcard/http/logo, if missing, becomes
     * /mnt/ext/http/logo when that exists; otherwise the original File comes back.
     */
    private static File resolveSdcardPath(String path) {
        // An empty or null path yields new File(""), which is never a file or directory, so
        // callers simply see "not ready".
        if (TextUtils.isEmpty(path)) return new File("");
        File f = new File(path);
        if (f.exists()) return f;
        // Paths outside /sdcard are returned as given, existing or not.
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
    /**
     * True only for a regular file, looked up through resolveSdcardPath; directories do not count.
     */
    private static boolean sdcardFileReady(String path) {
        return !TextUtils.isEmpty(path) && resolveSdcardPath(path).isFile();
    }
    /**
     * Loose readiness test used to decide whether waiting makes sense: any legacy logo or
     * wallpaper file, or an http directory under /sdcard or under the external storage root.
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
    /**
     * Only asks whether the storage root is visible at all, regardless of its content.
     */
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
     * Decides whether the sdcard content can be judged yet. Any legacy media file settles it;
     * otherwise the http directory must list (a null list means not readable yet); otherwise the
     * storage root must list and be non-empty. Example: a root listing only "DCIM" and "Music"
     * gives "judged volume no http other=2", since the volume is readable and holds nothing to
     * migrate.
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
                // A listing of zero names still counts as judged; only a null listing keeps
                // waiting.
                if (http.isDirectory()) {
                    String[] names = http.list();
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
                                judged = true;
                                detail = "judged volume no http other=" + others;
                            }
                        }
                    }
                }
            }
        } catch (Throwable t) {
            // Any exception leaves the verdict at "wait", so the CSV phase defers and retries.
            detail = "wait error";
            judged = false;
        }
        // Stored on every path so the log lines read by runOtaCsv match this call's verdict.
        sSdcardJudgeDetail = detail;
        return judged;
    }

    private static boolean sdcardExtrasShouldWait() {
        try {
            // Once the retry budget is used up this returns false, so every pending media branch
            // stops waiting and takes its skip branch instead.
            if (sSdcardRetryCount >= SDCARD_RETRY_MAX) return false;
            // Waits only while the sdcard shows neither http content nor a visible root.
            return !isSdcardHttpReady() && !isSdcardStorageVisible();
        } catch (Throwable ignored) {
            return false;
        }
    }
    /**
     * Only the first call stores a time, so waitedMs covers all retries of this process.
     */
    private static void markSdcardProbeStart() {
        if (sSdcardProbeStartMs == 0L) sSdcardProbeStartMs = SystemClock.elapsedRealtime();
    }
    private static long sdcardWaitedMs() {
        long t0 = sSdcardProbeStartMs;
        if (t0 == 0L) return 0L;
        // elapsedRealtime keeps counting across wall-clock changes; the max guards against a
        // negative result.
        return Math.max(0L, SystemClock.elapsedRealtime() - t0);
    }
    private static boolean isSipCloudUiVer(String v) {
        if (v == null) return false;
        // The explicit list and the V1.6.N / 1.6.N patterns overlap; either is enough.
        if (KNOWN_SIP_CLOUD_UI_VER.contains(v)) return true;
        return isSip16x(v);
    }
    private static boolean isMigratableUiVer(String v) {
        if (v == null) return false;
        if (KNOWN_OVERSEA_UI_VER.contains(v)) return true;
        // Accepts the explicit list (which also holds the sip-cloud versions) or any 3.0.N or
        // 1.6.N form. Example: "3.0.99;B" is accepted by pattern, while "3.3.2;GA" only passes
        // because it is listed.
        return isVersionPrefix(v, "3.0.") || isSip16x(v);
    }
    private static boolean isSip16x(String v) {
        return isVersionPrefix(v, "V1.6.") || isVersionPrefix(v, "1.6.");
    }
    // True when the part before any ';' is prefix followed by digits only.
    private static boolean isVersionPrefix(String v, String prefix) {
        String core = v;
        int semi = v.indexOf(';');
        // Example: "3.0.33;GA" gives core "3.0.33" and tail "33", so prefix "3.0." matches;
        // "3.0.33a" fails on the letter, and "3.0." alone fails because the tail is empty.
        if (semi >= 0) core = v.substring(0, semi);
        if (!core.startsWith(prefix)) return false;
        String tail = core.substring(prefix.length());
        if (tail.isEmpty()) return false;
        for (int i = 0; i < tail.length(); i++) {
            if (!Character.isDigit(tail.charAt(i))) return false;
        }
        return true;
    }
    /**
     * These values also match isSip16x; listing them keeps them accepted by both checks.
     */
    private static final Set<String> KNOWN_SIP_CLOUD_UI_VER = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "V1.6.11", "V1.6.20", "V1.6.33"
    )));
    /**
     * Filled in the static block below, which must run after KNOWN_SIP_CLOUD_UI_VER is initialized
     * because it copies that set.
     */
    private static final Set<String> KNOWN_OVERSEA_UI_VER;

    /**
     * Files that purgeRestoreStaging deletes from the staging tree after migration, so cloud
     * users, room SIP data, cloud config and mqtt settings are not restored; each entry is joined
     * to the staging root with cfgPath.
     */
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

    /**
     * Files copied from the staging tree to the same live path by promoteMigratedCfgToIxdavo after
     * the staging copies have been migrated.
     */
    private static final String[] RESTORE_PROMOTE_TO_IXDAVO = {
            HOMEPAGE_XML_CFG,
            LOCAL_PERSON_CSV,
            PHONEBOOK_GROUPS_XML
    };

    /**
     * Only promoted when the staging tree has the sip-cloud layout.
     */
    private static final String[] RESTORE_SIP_PROMOTE_EXTRA = {
            CONCIERGE_XML_CFG
    };

    static {
        // Static initializers run in text order, so KNOWN_SIP_CLOUD_UI_VER (declared above) is
        // already built when this copy is made; moving this block above that field would copy
        // null.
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

    /** One-line probe of the sdcard mount state and the legacy media files, for the OTA log. */
    private static String sdcardState() {
        boolean envOk = false;
        String env;
        try {
            env = Environment.getExternalStorageState();
            envOk = "mounted".equals(env);
        } catch (Throwable e) {
            env = "err";
        }
        File sd = new File("/sdcard");
        File http = new File("/sdcard/http");
        File contactPhotos = new File("/sdcard/http/ContactPhotos");
        File photo = new File("/sdcard/http/photo");
        String extPath = "-";
        boolean extDir = false;
        File extHttp = null;
        try {
            File ext = Environment.getExternalStorageDirectory();
            if (ext != null) {
                extPath = ext.getPath();
                extDir = ext.isDirectory();
                extHttp = new File(ext, "http");
            }
        } catch (Throwable e) {
        }
        boolean mounted = envOk || sd.isDirectory() || extDir;
        String why;
        if (envOk) {
            why = "env";
        } else if (sd.isDirectory()) {
            why = "sd.dir";
        } else if (extDir) {
            why = "ext.dir";
        } else {
            why = "none";
        }
        String[] candidates = LEGACY_WALLPAPER_CANDIDATES;
        return new StringBuilder().append("mounted=").append(mounted).append(" why=").append(why)
                .append(" env=").append(env).append(" sd.dir=").append(sd.isDirectory()).append(" ext=").append(extPath)
                .append(" ext.dir=").append(extDir).append(" http.dir=").append(http.isDirectory())
                .append(" http.file=").append(http.exists()).append(" ext.http=")
                .append(extHttp != null && extHttp.isDirectory()).append(" ContactPhotos.dir=")
                .append(contactPhotos.isDirectory()).append(" photo.dir=").append(photo.isDirectory())
                .append(" logo.file=").append(sdcardFileReady("/sdcard/http/logo") ? 1 : 0)
                .append(" bkg.jpg=").append(sdcardFileReady(candidates[0]) ? 1 : 0)
                .append(" bkg.png=").append(sdcardFileReady(candidates[1]) ? 1 : 0)
                .append(" voice.dir=").append(resolveSdcardPath("/sdcard/http/voice").isDirectory() ? 1 : 0)
                .append(" waitedMs=").append(sdcardWaitedMs()).toString();
    }

    /** Re-runs {@code runIfPending} every 5 s (at most 36 times) while the migrate gate is open. */
    private static void scheduleSdcardRetry() {
        // Nothing to do once the CSV phase has finished or while another retry thread is sleeping.
        if (sOtaRunIfPendingDone || sSdcardRetryScheduled) {
            return;
        }
        // A closed gate means no migration is pending, so no retry is needed.
        if (OtaStash.openGateOrNull() == null) {
            return;
        }
        // Hard limit of 36 retries; after that only an explicit runIfPending call can run the CSV
        // phase again.
        if (sSdcardRetryCount >= 36) {
            return;
        }
        // The flag and the count are updated before the thread starts; if starting fails the flag
        // is cleared, but that retry stays counted.
        sSdcardRetryScheduled = true;
        sSdcardRetryCount++;
        int retryNo = sSdcardRetryCount;
        try {
            logFile("OTA", "OTA csv | retry#" + retryNo + " in 5000ms | " + sdcardState());
        } catch (Throwable ignored) {
        }
        try {
            // The thread clears the scheduled flag before calling runIfPending, so that call can
            // queue the next retry if the sdcard is still not ready.
            new Thread(() -> {
                try {
                    Thread.sleep(5000L);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    sSdcardRetryScheduled = false;
                    return;
                } catch (Throwable e) {
                    sSdcardRetryScheduled = false;
                    return;
                }
                sSdcardRetryScheduled = false;
                try {
                    runIfPending();
                } catch (Throwable ignored) {
                }
            }, "oversea-sdcard-retry").start();
        } catch (Throwable t) {
            sSdcardRetryScheduled = false;
            try {
                logErr("OTA", "scheduleSdcardRetry failed", t);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Migrates logo, wallpaper and unlock voice settings that depend on sdcard files.
     *
     * @return false while some file is not ready yet and the step should be retried
     */
    private static boolean patchSysOtaSdcardExtras() {
        // Returns true when this step is settled (done or nothing to do) and false only when some
        // sdcard file is pending and waiting is still allowed, which keeps the stash and causes a
        // retry.
        File f = new File("/ixdavo/cfg/sys.xml");
        if (!f.isFile()) {
            logStep("OTA", "sys_sdcard_extras", "missing", "/ixdavo/cfg/sys.xml", "absent");
            // A missing or unreadable sys.xml returns true, so it does not hold the CSV phase
            // back.
            return true;
        }
        dxml p = new dxml();
        if (!p.load("/ixdavo/cfg/sys.xml")) {
            logStep("OTA", "sys_sdcard_extras", "failed", "/ixdavo/cfg/sys.xml", "load fail");
            return true;
        }
        StringBuilder reasons = new StringBuilder();
        appendMap(reasons, "sdcard", sdcardState());
        // Computed once up front so every item below makes the same wait-or-skip choice in this
        // call.
        boolean wait = sdcardExtrasShouldWait();
        boolean pending = false;
        // mapLogoFromHttpFile returns true only when the logo file holds 0 or 1. If it is absent
        // the step waits or skips; if it exists with other content it is reported as a bad file
        // and never waited on.
        boolean changed = mapLogoFromHttpFile(p, reasons);
        String logoWhy;
        if (changed) {
            logoWhy = "migrated value=" + p.getInt("/sys/special_advanced/logo", -1);
        } else if (!sdcardFileReady("/sdcard/http/logo")) {
            if (wait) {
                appendMap(reasons, "logo.file", "keep pending dest not ready");
                pending = true;
                logoWhy = "wait file not ready";
            } else {
                appendMap(reasons, "logo.file", "skip no file");
                logoWhy = "skip no file";
            }
        } else {
            logoWhy = "skip bad file";
        }
        // An empty background path is filled from the first ready legacy wallpaper. A path that is
        // set but points at a missing file is kept and only reported, pending or skipped.
        String bgPath = p.getText("/sys/background/file_path", "");
        String bkgWhy;
        if (TextUtils.isEmpty(bgPath)) {
            boolean foundBg = false;
            bkgWhy = "skip no file";
            for (String candidate : LEGACY_WALLPAPER_CANDIDATES) {
                if (!sdcardFileReady(candidate)) {
                    continue;
                }
                p.setText("/sys/background/file_path", candidate);
                changed = true;
                foundBg = true;
                appendMap(reasons, "legacy.bkg", "bg.file_path=" + candidate);
                bkgWhy = "migrated " + candidate;
                break;
            }
            if (!foundBg) {
                if (wait) {
                    appendMap(reasons, "legacy.bkg", "keep pending dest not ready");
                    pending = true;
                    bkgWhy = "wait file not ready";
                } else {
                    appendMap(reasons, "legacy.bkg", "skip no file");
                    bkgWhy = "skip no file";
                }
            }
        } else if (!sdcardFileReady(bgPath)) {
            if (wait) {
                appendMap(reasons, "bg.file", "keep pending dest not ready");
                pending = true;
                bkgWhy = "wait file not ready path=" + bgPath;
            } else {
                appendMap(reasons, "bg.file", "skip no file");
                bkgWhy = "skip no file path=" + bgPath;
            }
        } else {
            bkgWhy = "ok " + bgPath;
        }
        String unlockWhy = "none";
        // After mapping, the /sys/unlock_volume source is dropped as soon as the destination file
        // exists.
        changed |= mapUnlockVoiceFromOversea(p, reasons);
        boolean leftoverSrc = hasUnlockVolumeSrc(p);
        String unlockDest = p.getText("/sys/volume/custom_prompt_unlock_success_path", "");
        boolean destReady = voiceDestReady(unlockDest);
        if (leftoverSrc && destReady) {
            changed |= removeSysNode(p, "/sys/unlock_volume");
            leftoverSrc = false;
            unlockWhy = "migrated " + unlockDest;
        }
        // Source still present and destination missing: while waiting the source stays for the
        // next retry; once waiting ends the source node is removed and the step gives up.
        if (leftoverSrc && !destReady) {
            // read before the node may be removed below
            String srcDetail = "path=" + p.getText("/sys/unlock_volume/path", "") + " name="
                    + p.getText("/sys/unlock_volume/file_name", "");
            if (wait) {
                appendMap(reasons, "unlock_volume", "keep pending dest not ready");
                pending = true;
                unlockWhy = "wait file not ready " + srcDetail;
            } else {
                appendMap(reasons, "unlock_volume", "skip no file " + srcDetail);
                changed |= removeSysNode(p, "/sys/unlock_volume");
                unlockWhy = "skip no file " + srcDetail;
            }
        } else if ("none".equals(unlockWhy) && !TextUtils.isEmpty(unlockDest)) {
            unlockWhy = (destReady ? "ok " : "missing ") + unlockDest;
        }
        appendSdcardMediaVerdict(p, reasons);
        try {
            logFile("OTA", "sdcard result | waitedMs=" + sdcardWaitedMs() + " judge=" + sSdcardJudgeDetail
                    + " | logo=" + logoWhy + " | bkg=" + bkgWhy + " | unlock=" + unlockWhy);
        } catch (Throwable ignored) {
        }
        // Saved only when something changed, but the in-memory copy below is refreshed either way.
        if (changed) {
            p.save("/ixdavo/cfg/sys.xml");
        }
        // Pushes logo, background and unlock voice into the JVM config and asks the UI to reload
        // the desktop background.
        syncSdcardExtrasJvm(p);
        // Returning false makes runOtaCsv keep the stash and runIfPending schedule another
        // attempt.
        if (pending) {
            logStep("OTA", "sys_sdcard_extras", "pending", "/ixdavo/cfg/sys.xml", reasons.toString().trim());
            return false;
        }
        logStep("OTA", "sys_sdcard_extras", changed ? "ok" : "unchanged", "/ixdavo/cfg/sys.xml", reasons.toString().trim());
        return true;
    }

    /** Strips the staging prefix from an absolute path, keeping a leading '/'. */
    private static String relPath(String stagingPre, String absPath) {
        // Example: with prefix "/mnt/r", "/mnt/r/ixdavo/cfg/a.xml" gives "/ixdavo/cfg/a.xml". With
        // prefix "/mnt/r/", the leading '/' is added back.
        if (stagingPre != null && !stagingPre.isEmpty() && absPath.startsWith(stagingPre)) {
            String rel = absPath.substring(stagingPre.length());
            if (!rel.isEmpty() && rel.charAt(0) != '/') {
                return "/" + rel;
            }
            // A path equal to the prefix leaves nothing, so the full path is returned instead of
            // an empty string.
            return rel.isEmpty() ? absPath : rel;
        }
        return absPath;
    }

    private static String cfgPath(String cfgRoot, String absPath) {
        // A null root leaves the path as-is. Otherwise "/mnt/r" + "/ixdavo/cfg/x.xml" gives
        // "/mnt/r/ixdavo/cfg/x.xml", so absPath must start with '/'.
        return (cfgRoot == null ? "" : cfgRoot) + absPath;
    }

    /**
     * Returns true only when a regular file existed and was deleted; directories are never
     * touched.
     */
    private static boolean deleteOptionalFile(String path) {
        File f = new File(path);
        if (!f.isFile()) {
            return false;
        }
        if (!f.delete()) {
            logD("deleteOptionalFile failed: " + path);
            return false;
        }
        return true;
    }

    /**
     * Each file is copied from the staging tree to the same path on the live system; a file absent
     * from staging is skipped.
     */
    private static void promoteMigratedCfgToIxdavo(String parent, String logSource, boolean sipCloud) {
        List<String> rels = new ArrayList<>();
        Collections.addAll(rels, RESTORE_PROMOTE_TO_IXDAVO);
        if (sipCloud) {
            Collections.addAll(rels, RESTORE_SIP_PROMOTE_EXTRA);
        }
        for (String rel : rels) {
            String src = cfgPath(parent, rel);
            if (!new File(src).isFile()) {
                logStep(logSource, rel, "skipped", src, "not in staging");
                continue;
            }
            String dst = rel;
            mkdirsForFile(dst);
            // Any output from the copy command is treated as an error message and logged as a
            // failure for that file.
            String result = new ExeCommand().run("cp -rf " + src + " " + dst, 10000000).getResult();
            if (!TextUtils.isEmpty(result)) {
                logStep(logSource, rel, "failed", dst, "cp: " + result);
                continue;
            }
            logStep(logSource, rel, "ok", dst, "from staging " + src);
        }
    }

    private static void promoteRestoreHttpMedia(String parent) {
        promoteRestoreHttpDir(cfgPath(parent, "/sdcard/http/facePic"), "/sdcard/http/facePic", "facePic");
        promoteRestoreHttpDir(cfgPath(parent, "/sdcard/http/voice"), "/sdcard/http/voice", "voice");
    }

    /**
     * True only for a directory with at least one entry; an unreadable listing counts as empty.
     */
    private static boolean dirHasEntries(String dirPath) {
        File dir = new File(dirPath);
        if (!dir.isDirectory()) {
            return false;
        }
        File[] kids = dir.listFiles();
        return kids != null && kids.length > 0;
    }

    private static void promoteRestoreHttpDir(String srcDir, String dstDir, String tag) {
        if (!dirHasEntries(srcDir)) {
            logStep("RESTORE", tag, "skipped", srcDir, "not in staging");
            return;
        }
        // Copies the directory content with mkdir and cp in one command; success is judged
        // afterwards by the destination holding any entry, and the command output only goes into
        // the failure detail.
        String result = new ExeCommand()
                .run("mkdir -p " + dstDir + "\ncp -rf " + srcDir + "/* " + dstDir + "/", 10000000).getResult();
        if (!dirHasEntries(dstDir)) {
            logStep("RESTORE", tag, "failed", dstDir,
                    "from staging " + srcDir + (TextUtils.isEmpty(result) ? "" : " | cp: " + result.trim()));
            return;
        }
        logStep("RESTORE", tag, "ok", dstDir, "from staging " + srcDir);
    }

    /**
     * Deletes the cloud-related files from staging and logs the comma-joined list of those
     * removed, or "none".
     */
    private static void purgeRestoreStaging(String parent, boolean sipCloud) {
        StringBuilder removed = new StringBuilder();
        for (String rel : RESTORE_CLOUD_STAGING_RELS) {
            if (deleteOptionalFile(cfgPath(parent, rel))) {
                if (removed.length() > 0) {
                    removed.append(',');
                }
                removed.append(rel);
            }
        }
        logStep("RESTORE", "staging_purge", removed.length() > 0 ? "ok" : "unchanged", parent,
                removed.length() > 0
                        ? "removed=" + removed + (sipCloud ? " | sip_cloud=1 no_cloud_restore" : "")
                        : "none");
    }

    /**
     * Returns nothing, so runStep only reports this step as failed when a deletion throws.
     */
    private static void purgeLegacyCfg(String cfgRoot) {
        deleteOptionalFile(cfgPath(cfgRoot, "/ixdavo/cfg/sys_forward.txt"));
        deleteOptionalFile(cfgPath(cfgRoot, "/ixdavo/cfg/users.xml"));
    }

    /**
     * Sets the JVM migrate flags and openFrom; the disk copy is written by the sys_special step or
     * markMigrateCompleteEarly.
     */
    private static void applyMigrateJvm(String logSource, boolean sipCloud) {
        setMigrateOnJvm();
        markOpenFrom30();
        logStep(logSource, "migrate_jvm", "ok", "SysSpecial.migrate",
                sysSpecialTargetFlags() + (sipCloud ? " | sip_cloud=1" : ""));
    }

    /** Writes the migrate flags to the special config before the rest of the migration runs. */
    private static String markMigrateCompleteEarly(String logSource, boolean sipCloud) {
        // Runs first in the OTA disk phase, and also when sys.xml is still absent, so the migrate
        // flags are on disk even if later steps fail; the JVM side is set before the file is
        // touched.
        setMigrateOnJvm();
        markOpenFrom30();
        String path = SysSpecial.url;
        String sipTail = sipCloud ? " | sip_cloud=1" : "";
        // No sys_special.xml yet: a new file holding only the migrate flags is created.
        if (!new File(path).isFile()) {
            dxml p = new dxml();
            setMigrateOnDxml(p);
            mkdirsForFile(path);
            p.save(path);
            logStep(logSource, "migrate_flags_early", "ok", path, "created migrate flags" + sipTail);
            return "ok";
        }
        dxml p = new dxml();
        if (!p.load(path)) {
            logStep(logSource, "migrate_flags_early", "failed", path, "load fail");
            return "failed";
        }
        // A file that already holds the nine target values is not rewritten.
        if (sysSpecialIsDomestic(p)) {
            logStep(logSource, "migrate_flags_early", "unchanged", path, "migrate flags already domestic");
            return "unchanged";
        }
        if (!backup(path, logSource)) {
            logStep(logSource, "migrate_flags_early", "failed", path, "backup fail");
            return "failed";
        }
        // The difference is computed before the flags are overwritten, so the log shows the
        // old-to-new values.
        String delta = sysSpecialDiff(p);
        setMigrateOnDxml(p);
        p.save(path);
        logStep(logSource, "migrate_flags_early", "ok", path, "delta: " + delta + sipTail);
        return "ok";
    }

    private static void markOpenFrom30() {
        MqttConf.openFrom = MqttConf.OPEN_FROM_3_0;
    }

    /** Sets openFrom to 3.0 when cloud or mqtt config exists, else to 2.0. */
    private static void markOpenFrom30IfCloudPresent(String logSource) {
        String root;
        // A restore checks the staging tree; OTA checks the live tree (empty root).
        if ("RESTORE".equals(logSource)) {
            root = SysRecover.parent_url;
        } else {
            root = "";
        }
        boolean hasCloudCfg = new File(cfgPath(root, "/ixdavo/cfg/cloud_cfg.xml")).isFile();
        boolean hasMqtt = new File(cfgPath(root, "/ixdavo/data/mqtt_region_conf.xml")).isFile();
        // Neither cloud_cfg.xml nor mqtt_region_conf.xml present means openFrom 2.0; either one
        // present means 3.0.
        if (!hasCloudCfg && !hasMqtt) {
            MqttConf.openFrom = MqttConf.OPEN_FROM_2_0;
            logStep(logSource, "openFrom", "ok", "/ixdavo/data/mqtt_region_conf.xml", "openFrom=2 no cloud_cfg/mqtt");
            return;
        }
        markOpenFrom30();
        logStep(logSource, "openFrom", "ok", "/ixdavo/data/mqtt_region_conf.xml",
                "openFrom=3 has_cloud_cfg=" + (hasCloudCfg ? 1 : 0) + " has_mqtt=" + (hasMqtt ? 1 : 0));
    }

    /** Fixes card mode and relay lists in sys_secret.xml and mirrors them into the JVM card state. */
    private static String patchSysSecretDisk(String secretPath, String logSource, boolean sipCloudLegacy) {
        try {
            // openFrom is decided before the card settings, from the cloud files under the same
            // tree.
            markOpenFrom30IfCloudPresent(logSource);
            boolean existed = new File(secretPath).isFile();
            logStep(logSource, "sys_secret.probe", "before", secretPath,
                    "sip_cloud_legacy=" + (sipCloudLegacy ? 1 : 0) + " file=" + (existed ? "yes" : "no")
                            + " jvm.cardMode=" + SysRFIC.card.cardMode);
            dxml p = new dxml();
            // A missing sys_secret.xml is created from scratch; the mode branch below then always
            // records a change, so a new file is always written.
            boolean created = !existed;
            if (existed) {
                if (!p.load(secretPath)) {
                    logStep(logSource, "sys_secret.xml", "failed", secretPath, "load fail");
                    return "failed";
                }
            } else {
                mkdirsForFile(secretPath);
                logStep(logSource, "sys_secret.probe", "absent", secretPath,
                        "no sys_secret in backup/staging \u2014 V1.6.x omits this file; will create mode+open_relays stub");
            }
            // Integer.MIN_VALUE stands for "no mode in the file".
            int diskModeBefore = readSysSecretCardMode(p);
            List<String> changes = new ArrayList<>();
            int mode = diskModeBefore;
            // Unset mode gets 0 for the sip-cloud layout and 1 otherwise, both on disk and in
            // SysRFIC.card. Example: a created file with sipCloudLegacy false ends with /sys/mode
            // 1.
            if (mode == Integer.MIN_VALUE) {
                int fallback = sipCloudLegacy ? 0 : 1;
                p.setInt("/sys/mode", fallback);
                SysRFIC.card.cardMode = fallback;
                changes.add("mode unset->" + fallback
                        + (created ? " (file absent)" : "")
                        + (sipCloudLegacy ? " (sip_cloud compat)" : " (3.0 default all)"));
                logCardModeVerdict(logSource, secretPath, Integer.MIN_VALUE, fallback,
                        created ? "created file absent -> " + fallback : "mode field absent -> " + fallback);
            } else if (sipCloudLegacy && mode != 0) {
                p.setInt("/sys/mode", 0);
                SysRFIC.card.cardMode = 0;
                changes.add("mode " + mode + "->0 (sip_cloud legacy)");
                logCardModeVerdict(logSource, secretPath, mode, 0,
                        "sip_cloud legacy: old build had no card mode, disk mode=" + mode
                                + " treated as template/default -> compat");
            } else {
                // Otherwise the disk value is kept and only mirrored into the JVM card state.
                SysRFIC.card.cardMode = mode;
                logCardModeVerdict(logSource, secretPath, mode, mode,
                        sipCloudLegacy ? "sip_cloud legacy keep mode=" + mode : "keep existing mode=" + mode);
            }
            logOpenRelaysProbe(logSource, secretPath, created, p);
            String cardRelays = p.getText("/sys/card/relays", "");
            String legacyRelays = p.getText("/sys/relays", "");
            // Old /sys/relays moves to /sys/card/relays only when the new node is empty; the old
            // node is removed. Example: "2;0;5;1" becomes "0;1;2".
            if (TextUtils.isEmpty(cardRelays) && !TextUtils.isEmpty(legacyRelays)) {
                String normalized = normalizeLegacyRelayList(legacyRelays);
                p.setText("/sys/card/relays", normalized);
                p.removeElement("/sys/relays");
                changes.add("card/relays<-/sys/relays=" + normalized);
            }
            // Same move for the Wiegand list from /sys/wiegand_relays to
            // /sys/wiegand_input/open_relays.
            String wiegandRelays = p.getText("/sys/wiegand_input/open_relays", "");
            String legacyWiegand = p.getText("/sys/wiegand_relays", "");
            if (TextUtils.isEmpty(wiegandRelays) && !TextUtils.isEmpty(legacyWiegand)) {
                String normalized = normalizeLegacyRelayList(legacyWiegand);
                p.setText("/sys/wiegand_input/open_relays", normalized);
                p.removeElement("/sys/wiegand_relays");
                changes.add("wiegand open_relays<-/sys/wiegand_relays=" + normalized);
            } else if (!sipCloudLegacy && TextUtils.isEmpty(legacyWiegand)
                    && "0".equals(normalizeLegacyRelayList(wiegandRelays))) {
                // Outside the sip-cloud layout, a Wiegand list that is exactly "0" with no legacy
                // node is widened: to the card list when that is "0;1;2", or to "0;1;2" when the
                // card list is empty. Any other card list leaves it as "0".
                String cardNow = normalizeLegacyRelayList(p.getText("/sys/card/relays", ""));
                if (TextUtils.isEmpty(cardNow) || "0;1;2".equals(cardNow)) {
                    String target = !TextUtils.isEmpty(cardNow) ? cardNow : "0;1;2";
                    p.setText("/sys/wiegand_input/open_relays", target);
                    changes.add("wiegand open_relays 0->" + target);
                    logStep(logSource, "open_relays", "ok", secretPath,
                            "open_relays 0->" + target + " (no /sys/wiegand_relays)");
                }
            }
            // Fills only lists that are still empty, and only when the file was created, is
            // sip-cloud, or has an empty list.
            ensureOpenRelaysDefaults(p, changes, created, sipCloudLegacy, logSource, secretPath);
            // The display value is read under both the absolute and the relative path form, and
            // copied to SysRFIC.card only when found.
            int display = p.getInt("/sys/display", Integer.MIN_VALUE);
            if (display == Integer.MIN_VALUE) {
                display = p.getInt("sys/display", Integer.MIN_VALUE);
            }
            if (display != Integer.MIN_VALUE) {
                SysRFIC.card.cardDisplay = display;
            }
            logOpenRelaysEmptyWarn(logSource, secretPath, p);
            // No recorded change means no write, even though the JVM card mode was updated above.
            if (changes.isEmpty()) {
                logStep(logSource, "sys_secret.xml", "unchanged", secretPath,
                        "mode=" + SysRFIC.card.cardMode + " | " + formatOpenRelaysProbe(p) + " | disk_mode_before="
                                + formatCardModeProbe(diskModeBefore));
                return "unchanged";
            }
            // Only a file that existed before is backed up.
            if (existed && !backup(secretPath, logSource)) {
                logStep(logSource, "sys_secret.xml", "failed", secretPath, "backup fail");
                return "failed";
            }
            p.save(secretPath);
            logStep(logSource, "sys_secret.probe", "after", secretPath,
                    "disk_mode=" + readSysSecretCardModeFromFile(secretPath) + " jvm.cardMode=" + SysRFIC.card.cardMode
                            + " | " + formatOpenRelaysProbe(p) + " | " + TextUtils.join(";", changes));
            logStep(logSource, "sys_secret.xml", "ok", secretPath, TextUtils.join(";", changes));
            return "ok";
        } catch (Throwable t) {
            // Every error is caught here and turned into "failed", so runStep sees this step as
            // successful.
            logErr(logSource, "sys_secret.xml patchSysSecretDisk failed", t);
            return "failed";
        }
    }

    /**
     * Renders an empty relay list as "empty" in log lines.
     */
    private static String formatRelayField(String v) {
        return TextUtils.isEmpty(v) ? "empty" : v;
    }

    /**
     * One log fragment with the four relay nodes before or after migration.
     */
    private static String formatOpenRelaysProbe(dxml xml) {
        return "card/relays=" + formatRelayField(xml.getText("/sys/card/relays", "")) +
                " legacy/sys/relays=" + formatRelayField(xml.getText("/sys/relays", "")) +
                " wiegand=" + formatRelayField(xml.getText("/sys/wiegand_input/open_relays", "")) +
                " legacy_wiegand=" + formatRelayField(xml.getText("/sys/wiegand_relays", ""));
    }

    private static void logOpenRelaysProbe(String logSource, String secretPath,
                                           boolean secretCreated, dxml secretXml) {
        logStep(logSource, "open_relays.probe", "before", secretPath,
                "file_created=" + (secretCreated ? 1 : 0) + " | " + formatOpenRelaysProbe(secretXml));
    }

    /** Default unlock relay checkboxes (card + wiegand UI panels). */
    private static void ensureOpenRelaysDefaults(dxml secretXml, List<String> relayActions,
                                                 boolean secretCreated, boolean isCloud,
                                                 String logSource, String logTag) {
        // Skips everything for an existing, non-sip-cloud file whose two lists are both set; in
        // every other case only empty lists are filled and set ones are left alone.
        String cardRelays = secretXml.getText("/sys/card/relays", "");
        String wiegandOpen = secretXml.getText("/sys/wiegand_input/open_relays", "");
        if (!secretCreated && !isCloud
                && !TextUtils.isEmpty(cardRelays) && !TextUtils.isEmpty(wiegandOpen)) return;

        boolean fixed = false;
        if (TextUtils.isEmpty(cardRelays)) {
            secretXml.setText("/sys/card/relays", "0;1;2");
            relayActions.add("card/relays unset->0;1;2" + (secretCreated ? " (no sys_secret in backup)" : ""));
            fixed = true;
        }
        if (TextUtils.isEmpty(wiegandOpen)) {
            secretXml.setText("/sys/wiegand_input/open_relays", "0;1;2");
            relayActions.add("wiegand open_relays unset->0;1;2" + (secretCreated ? " (no sys_secret in backup)" : ""));
            fixed = true;
        }
        // Logs one verdict line only when at least one list was filled.
        if (fixed) {
            logStep(logSource, "open_relays.verdict", "fix", logTag,
                    "card " + formatRelayField(cardRelays) + "->" + secretXml.getText("/sys/card/relays", "")
                            + " wiegand " + formatRelayField(wiegandOpen) + "->"
                            + secretXml.getText("/sys/wiegand_input/open_relays", "")
                            + " | file_created=" + (secretCreated ? 1 : 0)
                            + " sip_cloud_legacy=" + (isCloud ? 1 : 0)
                            + " | hint: SysRFIC reads /sys/card/relays and /sys/wiegand_input/open_relays for UI checkboxes");
        }
    }

    private static void logOpenRelaysEmptyWarn(String logSource, String logTag, dxml secretXml) {
        // Warns only while one of the two lists is still empty after all patching.
        if (!TextUtils.isEmpty(secretXml.getText("/sys/card/relays", ""))
                && !TextUtils.isEmpty(secretXml.getText("/sys/wiegand_input/open_relays", ""))) return;
        logStep(logSource, "open_relays.verdict", "warn", logTag,
                formatOpenRelaysProbe(secretXml) + " | relays still empty — card/wiegand UI checkboxes will be unchecked");
    }

    private static int readSysSecretCardMode(dxml xml) {
        int mode = xml.getInt("/sys/mode", Integer.MIN_VALUE);
        // Falls back to the relative path form when the absolute one yields the absent marker.
        if (mode == Integer.MIN_VALUE) mode = xml.getInt("sys/mode", Integer.MIN_VALUE);
        return mode;
    }

    /**
     * Re-reads the saved file so the "after" probe shows what is really on disk.
     */
    private static int readSysSecretCardModeFromFile(String secretPath) {
        dxml xml = new dxml();
        if (!xml.load(secretPath)) return Integer.MIN_VALUE;
        return readSysSecretCardMode(xml);
    }

    private static String formatCardModeProbe(int mode) {
        return mode == Integer.MIN_VALUE ? "absent" : String.valueOf(mode);
    }

    private static void logCardModeVerdict(String logSource, String logTag,
                                         int from, int to, String reason) {
        // Outcome "keep" when the mode did not change, else the other token; from is shown as
        // "absent" for Integer.MIN_VALUE.
        String outcome = from == to ? "keep" : "fix";
        logStep(logSource, "card_mode.verdict", outcome, logTag,
                "from=" + formatCardModeProbe(from) + " to=" + to + " | " + reason
                        + " | hint: SysRFIC.load runs after migrator; "
                        + "if UI still wrong check SysRFIC.kt oldUpgradeIsCloud branch");
    }

    /**
     * Keeps only relay numbers 0, 1 and 2, drops duplicates and junk, and rebuilds them ascending.
     * Example: "2; 1;1;7;x" gives "1;2"; a list with no valid number gives "", while null or ""
     * comes back unchanged.
     */
    private static String normalizeLegacyRelayList(String v) {
        if (TextUtils.isEmpty(v)) return v;
        HashSet<Integer> set = new HashSet<>();
        String[] arr = v.split(";");
        for (String s : arr) {
            if (TextUtils.isEmpty(s)) continue;
            try {
                int n = Integer.parseInt(s.trim());
                if (n >= 0 && n <= 2) set.add(n);
            } catch (Throwable ignored) {
            }
        }
        if (set.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        // Walking 0..2 instead of the set gives a fixed ascending order.
        for (int i = 0; i <= 2; i++) {
            if (!set.contains(i)) continue;
            if (sb.length() > 0) sb.append(';');
            sb.append(i);
        }
        return sb.toString();
    }

    /**
     * In-memory counterpart of {@link #setMigrateOnDxml}: sets the same values on SysSpecial.migrate.
     */
    private static void setMigrateOnJvm() {
        // The nine values here must stay equal to setMigrateOnDxml, sysSpecialIsDomestic,
        // sysSpecialDiff and sysSpecialTargetFlags; if they differ, the domestic check never
        // passes and every run rewrites the file.
        SysSpecial.migrate.user = 0;
        SysSpecial.migrate.password = 1;
        SysSpecial.migrate.forward = 1;
        SysSpecial.migrate.phonebook = 2;
        SysSpecial.migrate.concierge = 1;
        SysSpecial.migrate.concierge_cloud = 1;
        SysSpecial.migrate.mqtt = 1;
        SysSpecial.migrate.userCloud = 0;
        SysSpecial.migrate.accessGroupCloud = 1;
    }

    /**
     * Disk form of the same nine flags; markCloudPersonMigrated and markLocalPersonMigrated later
     * raise userCloud and user above these values.
     */
    private static void setMigrateOnDxml(dxml xml) {
        xml.setInt("/sys/migrate/user", 0);
        xml.setInt("/sys/migrate/password", 1);
        xml.setInt("/sys/migrate/forward", 1);
        xml.setInt("/sys/migrate/phonebook", 2);
        xml.setInt("/sys/migrate/concierge", 1);
        xml.setInt("/sys/migrate/concierge_cloud", 1);
        xml.setInt("/sys/migrate/mqtt", 1);
        xml.setInt("/sys/migrate/userCloud", 0);
        xml.setInt("/sys/migrate/accessGroupCloud", 1);
    }

    private static void ensureStagingSysSpecialBackupFlags(String sysSpecialPath, String logSource) {
        if (!new File(sysSpecialPath).isFile()) return;
        dxml xml = new dxml();
        if (!xml.load(sysSpecialPath)) return;
        // A restore keeps the backup flags that are already present.
        if ("RESTORE".equals(logSource) && xml.hasElement("/sys/backup/basic")) return;
        // Without /sys/backup/basic the whole flag set is derived from the staging content; with
        // it (only possible for a non-restore source) just person is raised to 1 when staging
        // holds person data.
        String detail;
        if (!xml.hasElement("/sys/backup/basic")) {
            detail = injectBackupFlagsFromStaging(xml, SysRecover.parent_url);
        } else {
            // Nothing to write when person is already 1 or staging has no person data.
            if (xml.getInt("/sys/backup/person", 0) == 1 || !stagingHasPersonMedia(SysRecover.parent_url)) return;
            xml.setInt("/sys/backup/person", 1);
            detail = "backup.person=1 (staging has person data)";
        }
        mkdirsForFile(sysSpecialPath);
        xml.save(sysSpecialPath);
        logStep(logSource, "sys_special.xml", "ok", sysSpecialPath, detail);
    }

    /** Derives /sys/backup flags from what the staging tree holds; returns a summary for the log. */
    private static String injectBackupFlagsFromStaging(dxml xml, String parent) {
        // Each flag is 1 when the staging tree holds matching files or sys.xml nodes; isCloud is
        // always 0. Example: a staging tree with only talk.xml and contacts.xml gives call_logs=1,
        // phonebook=1 and 0 for the others that depend on missing files.
        boolean hasCall = new File(cfgPath(parent, "/ixdavo/data/talk.xml")).isFile();
        boolean hasPhone = new File(cfgPath(parent, "/ixdavo/cfg/contacts.xml")).isFile();
        boolean hasRing = new File(cfgPath(parent, "/ixdavo/cfg/concierge.xml")).isFile()
                || new File(cfgPath(parent, "/ixdavo/cfg/forward.xml")).isFile();
        boolean hasUnlock = new File(cfgPath(parent, "/ixdavo/data/unlock.xml")).isFile();
        boolean hasPerson = stagingHasPersonMedia(parent);
        boolean hasSip = stagingHasSipAccounts(parent);
        boolean hasPreference = stagingHasPreference(parent);
        boolean hasVideo = stagingHasVideo(parent);
        boolean hasMore = stagingHasMore(parent);
        boolean hasBasic = stagingHasBasic(parent);
        boolean hasTime = stagingHasTime(parent);
        boolean hasPassword = stagingHasPassword(parent);
        boolean hasDevice = stagingHasDevice(parent);
        boolean hasNetwork = stagingHasNetwork(parent);
        boolean hasAccess = stagingHasAccessControl(parent);
        boolean hasWebRelay = new File(cfgPath(parent, "/ixdavo/cfg/web_relay_actions.xml")).isFile();
        xml.setInt("/sys/backup/basic", hasBasic ? 1 : 0);
        xml.setInt("/sys/backup/time", hasTime ? 1 : 0);
        xml.setInt("/sys/backup/password", hasPassword ? 1 : 0);
        xml.setInt("/sys/backup/device", hasDevice ? 1 : 0);
        xml.setInt("/sys/backup/network", hasNetwork ? 1 : 0);
        xml.setInt("/sys/backup/sip", hasSip ? 1 : 0);
        xml.setInt("/sys/backup/ring_group", hasRing ? 1 : 0);
        xml.setInt("/sys/backup/phonebook", hasPhone ? 1 : 0);
        xml.setInt("/sys/backup/call_logs", hasCall ? 1 : 0);
        xml.setInt("/sys/backup/access_control", hasAccess ? 1 : 0);
        xml.setInt("/sys/backup/web_relay_action", hasWebRelay ? 1 : 0);
        xml.setInt("/sys/backup/person", hasPerson ? 1 : 0);
        xml.setInt("/sys/backup/unlock_logs", hasUnlock ? 1 : 0);
        xml.setInt("/sys/backup/preference", hasPreference ? 1 : 0);
        xml.setInt("/sys/backup/video", hasVideo ? 1 : 0);
        xml.setInt("/sys/backup/more", hasMore ? 1 : 0);
        xml.setInt("/sys/backup/isCloud", 0);
        return "backup flags from staging | basic=" + (hasBasic ? 1 : 0)
                + " time=" + (hasTime ? 1 : 0)
                + " password=" + (hasPassword ? 1 : 0)
                + " device=" + (hasDevice ? 1 : 0)
                + " network=" + (hasNetwork ? 1 : 0)
                + " sip=" + (hasSip ? 1 : 0)
                + " person=" + (hasPerson ? 1 : 0)
                + " access=" + (hasAccess ? 1 : 0)
                + " preference=" + (hasPreference ? 1 : 0)
                + " video=" + (hasVideo ? 1 : 0)
                + " more=" + (hasMore ? 1 : 0)
                + " call_logs=" + (hasCall ? 1 : 0)
                + " phonebook=" + (hasPhone ? 1 : 0)
                + " ring_group=" + (hasRing ? 1 : 0)
                + " unlock_logs=" + (hasUnlock ? 1 : 0)
                + " web_relay=" + (hasWebRelay ? 1 : 0);
    }

    /**
     * Returns null for a missing or unreadable file; each stagingHas* check loads its own copy.
     */
    private static dxml loadStagingSysXml(String parent) {
        String sysPath = cfgPath(parent, "/ixdavo/cfg/sys.xml");
        if (!new File(sysPath).isFile()) return null;
        dxml sys = new dxml();
        if (!sys.load(sysPath)) return null;
        return sys;
    }

    private static boolean stagingHasSipAccounts(String parent) {
        dxml sys = loadStagingSysXml(parent);
        if (sys == null) return false;
        // A legacy new_sip_N slot counts when enabled or holding a user or register name; an empty
        // slot does not.
        for (int i = 0; i < 2; i++) {
            String src = "/sys/new_sip_" + i;
            if (sys.hasElement(src) && (sys.getInt(src + "/enable", 0) == 1
                    || !TextUtils.isEmpty(sys.getText(src + "/user_name", ""))
                    || !TextUtils.isEmpty(sys.getText(src + "/register_name", "")))) {
                return true;
            }
        }
        return sys.getInt("/sys/sip/ex_enable", 0) == 1
                || sys.getInt("/sys/sip/line_1/ex_enable", 0) == 1
                || !TextUtils.isEmpty(sys.getText("/sys/sip/ex_user", ""))
                || !TextUtils.isEmpty(sys.getText("/sys/sip/line_1/ex_user", ""));
    }

    private static boolean stagingHasPreference(String parent) {
        dxml sys = loadStagingSysXml(parent);
        if (sys == null) return false;
        // Either new preference nodes or the overseas nodes that applySysMaps maps into preference
        // count.
        return sys.hasElement("/sys/preference/font") || sys.hasElement("/sys/preference/introduction")
                || sys.hasElement("/sys/preference/dial_pad") || sys.hasElement("/sys/preference/keypad")
                || sys.hasElement("/sys/preference/address") || sys.hasElement("/sys/other/font_size")
                || sys.hasElement("/sys/other/home_intro") || sys.hasElement("/sys/other/dialpad")
                || sys.hasElement("/sys/other/keypad") || sys.hasElement("/sys/background/file_path")
                || sys.hasElement("/sys/address");
    }

    private static boolean stagingHasVideo(String parent) {
        if (new File(cfgPath(parent, "/ixdavo/cfg/sys_video.xml")).isFile()) return true;
        dxml sys = loadStagingSysXml(parent);
        if (sys == null) return false;
        return sys.hasElement("/sys/feed") || sys.hasElement("/sys/rtsp") || sys.hasElement("/sys/light");
    }

    private static boolean stagingHasMore(String parent) {
        if (new File(cfgPath(parent, "/ixdavo/cfg/apps.xml")).isFile()) return true;
        String spPath = cfgPath(parent, "/ixdavo/cfg/sys_special.xml");
        if (new File(spPath).isFile()) {
            dxml sp = new dxml();
            if (sp.load(spPath) && (sp.hasElement("/sys/sleep") || sp.hasElement("/sys/threeParty"))) {
                return true;
            }
        }
        dxml sys = loadStagingSysXml(parent);
        if (sys == null) return false;
        return sys.hasElement("/sys/other/tamper_alarm") || sys.hasElement("/sys/call_mode")
                || sys.hasElement("/sys/talk/onu_arp");
    }

    private static boolean stagingHasBasic(String parent) {
        dxml sys = loadStagingSysXml(parent);
        if (sys == null) return false;
        // A non-empty voice directory in staging counts as basic data too.
        return sys.hasElement("/sys/language") || sys.hasElement("/sys/volume")
                || sys.hasElement("/sys/video/format") || sys.hasElement("/sys/unlock_volume")
                || dirHasEntries(cfgPath(parent, "/sdcard/http/voice"));
    }

    private static boolean stagingHasTime(String parent) {
        dxml sys = loadStagingSysXml(parent);
        return sys != null && sys.hasElement("/sys/time");
    }

    private static boolean stagingHasPassword(String parent) {
        dxml sys = loadStagingSysXml(parent);
        return sys != null && sys.hasElement("/sys/admin");
    }

    private static boolean stagingHasDevice(String parent) {
        dxml sys = loadStagingSysXml(parent);
        if (sys == null) return false;
        return sys.hasElement("/sys/talk/building") || sys.hasElement("/sys/talk/unit")
                || sys.hasElement("/sys/talk/floor") || sys.hasElement("/sys/talk/family")
                || sys.hasElement("/sys/panel/mode") || sys.hasElement("/sys/panel/index")
                || sys.hasElement("/sys/panel/nUnit");
    }

    private static boolean stagingHasNetwork(String parent) {
        if (new File(cfgPath(parent, "/ixdavo/cfg/sys_lan.xml")).isFile()) return true;
        dxml sys = loadStagingSysXml(parent);
        if (sys == null) return false;
        return sys.hasElement("/sys/talk/cms_enable") || sys.hasElement("/sys/talk/server")
                || sys.hasElement("/sys/rtp_port");
    }

    private static boolean stagingHasAccessControl(String parent) {
        if (new File(cfgPath(parent, "/ixdavo/cfg/sys_access.xml")).isFile()
                || new File(cfgPath(parent, "/ixdavo/cfg/sys_secret.xml")).isFile()) {
            return true;
        }
        dxml sys = loadStagingSysXml(parent);
        if (sys == null) return false;
        return sys.hasElement("/sys/inputType0") || sys.hasElement("/sys/http_unlock");
    }

    private static boolean stagingHasPersonMedia(String parent) {
        // Person data, a non-empty face picture directory or the cms_fea.dat file each count.
        return stagingHasPersonPayload(parent)
                || dirHasEntries(cfgPath(parent, "/sdcard/http/facePic"))
                || new File(cfgPath(parent, "/ixdavo/data/cms_fea.dat")).isFile();
    }

    private static boolean stagingHasPersonPayload(String parent) {
        // Text user lists only count when some line has 19 or more comma-separated fields, the
        // same rule the exporters use.
        return txtHasMinUserCols(cfgPath(parent, "/ixdavo/cfg/users.txt"))
                || txtHasMinUserCols(cfgPath(parent, "/ixdavo/cfg/local_users.txt"))
                || new File(cfgPath(parent, "/ixdavo/data/local/local_person.csv")).isFile()
                || new File(cfgPath(parent, "/ixdavo/data/cloud/cloud_person.csv")).isFile();
    }

    /** Writes a sys_special.xml holding only the migrate flags when the staging tree lacks one. */
    private static void ensureStagingSysSpecial(String sysSpecialPath, boolean sipCloud) {
        // When a stub is written here, /sys/backup/basic is absent, so
        // ensureStagingSysSpecialBackupFlags later derives the backup flags from staging.
        if (new File(sysSpecialPath).isFile()) return;
        dxml xml = new dxml();
        setMigrateOnDxml(xml);
        mkdirsForFile(sysSpecialPath);
        xml.save(sysSpecialPath);
        logStep("RESTORE", "sys_special.xml", "ok", sysSpecialPath,
                "synthetic stub (migrate only; backup flags pending)");
    }

    public static void run() {
        // Serialized with OTA_DISK_LOCK; only the first successful disk run in this process sets
        // sOtaRunDone.
        synchronized (OTA_DISK_LOCK) {
            if (sOtaRunDone) {
                logD("run skipped, already done");
                return;
            }
            try {
                // False (gate closed, sys.xml still absent or an unexpected error) leaves
                // sOtaRunDone clear, so a later call tries again.
                if (runOtaDisk()) sOtaRunDone = true;
            } catch (Throwable t) {
                try {
                    logErr("OTA", "run failed", t);
                } catch (Throwable ignored) {
                }
            }
        }
    }

    public static void runIfPending() {
        boolean needRetry = false;
        // Serialized with OTA_CSV_LOCK; the retry is only decided inside the lock and scheduled
        // after leaving it.
        synchronized (OTA_CSV_LOCK) {
            if (sOtaRunIfPendingDone) return;
            try {
                // Success means CSVs exported and media settled; the stash has then been deleted
                // as well.
                if (runOtaCsv()) {
                    sOtaRunIfPendingDone = true;
                } else if (OtaStash.openGateOrNull() != null) {
                    needRetry = true;
                }
            } catch (Throwable t) {
                try {
                    logErr("OTA", "runIfPending failed", t);
                } catch (Throwable ignored) {
                }
                // An exception also asks for a retry while the gate is open.
                if (OtaStash.openGateOrNull() != null) needRetry = true;
            }
        }
        // The retry is scheduled outside the lock.
        if (needRetry) scheduleSdcardRetry();
    }

    private static boolean runOtaDisk()
    {
        // Null when the stash is missing, empty or holds an unknown version; nothing runs then.
        String uiVer = OtaStash.openGateOrNull();
        if (uiVer == null) return false;
        // A "disk_ok" line in the stash means a previous boot finished this phase; returning true
        // lets the CSV phase proceed without repeating the XML patches.
        if (OtaStash.isDiskDone())
        {
            beginFileLogSession();
            logFile("OTA", "OTA disk | skipped | already done");
            return true;
        }
        // Without sys.xml only the migrate flags are written; returning false keeps the stash and
        // lets a later run() repeat the whole phase.
        if (!new File("/ixdavo/cfg/sys.xml").isFile())
        {
            beginFileLogSession();
            runStep("OTA", "migrate_flags_early", () -> markMigrateCompleteEarly("OTA", isSipCloudUiVer(uiVer)));
            logFile("OTA", "OTA disk | defer | ui_ver=" + uiVer + " | sys.xml absent, keep stash");
            return false;
        }

        // Chooses the sip-cloud variants used by sys_secret, sys.xml export and the quick
        // concierge step.
        final boolean sipCloud = isSipCloudUiVer(uiVer);
        // Only steps whose runStep result is ORed in here count toward partial failure; the others
        // are logged but do not change the outcome.
        boolean partialFailed = false;
        try
        {
            beginFileLogSession();
            logFile("OTA", "OTA begin | ui_ver=" + uiVer + " | sip_cloud=" + (sipCloud ? 1 : 0));
            // The summary map, the sys_access collector and the captured env type start fresh for
            // every disk run.
            resetOtaSumm();
            resetAccessLog();
            sOtaCapturedEnvType = Integer.MIN_VALUE;

            // Step order matters: migrate flags first; sys_secret before sys.xml so unlock
            // migration sees the card mode; mqtt_cloud_node after sys.xml so it normalizes what
            // the export wrote.
            runStep("OTA", "migrate_flags_early", () -> markMigrateCompleteEarly("OTA", sipCloud));
            runStep("OTA", "sys_secret.xml", () -> patchSysSecretDisk("/ixdavo/cfg/sys_secret.xml", "OTA", sipCloud));
            partialFailed |= !runStep("OTA", "sys.xml", () -> patchSysFile("/ixdavo/cfg/sys.xml", "OTA", "", sipCloud));
            // Only rewrites mqtt_region_conf.xml when enable, region or cloud_node needs
            // correction.
            runStep("OTA", "mqtt_cloud_node", () -> patchMqttCloudNodeIfNeeded(cfgPath("", "/ixdavo/data/mqtt_region_conf.xml"), "OTA"));
            runStep("OTA", "homepage", () -> purgeInvalidHomepage("OTA", ""));
            // Runs before purgeLegacyCfg and purge_migrated_legacy so the JSON still exists when
            // it is converted.
            partialFailed |= !runStep("OTA", "sip_room", () -> sipJsonToCsv("/ixdavo/cfg/sip_room_info.json", "/ixdavo/data/cloud/room_sip.csv", "OTA", ""));
            partialFailed |= !runStep("OTA", "purgeLegacyCfg", () -> purgeLegacyCfg(""));
            // Reads the quick nodes of sys_special.xml; only the sip-cloud layout carries them.
            if (sipCloud)
                runStep("OTA", "quick_concierge", () -> migrateQuickConciergeFromSysSpecial("", "OTA"));
            // The sys_special step comes before cloud_person_early, so the userCloud=1 mark
            // written by the person export is not set back to 0 here.
            partialFailed |= !runStep("OTA", "sys_special", () -> trackSysSpecial("OTA", SysSpecial.url));
            runStep("OTA", "migrate_jvm", () -> applyMigrateJvm("OTA", sipCloud));
            partialFailed |= !runStep("OTA", "concierge", () -> patchConciergeDisk("/ixdavo/cfg/concierge.xml", "OTA"));
            partialFailed |= !runStep("OTA", "forward", () -> patchForwardDisk("/ixdavo/cfg/forward.xml", "OTA"));
            partialFailed |= !runStep("OTA", "sys_access", () -> patchSysAccessDisk("/ixdavo/cfg/sys_access.xml", "OTA"));
            // users.txt is exported to cloud_person.csv in this phase already; the CSV phase
            // repeats it and keeps the existing CSV if users.txt is gone by then.
            partialFailed |= !runStep("OTA", "cloud_person_early", () -> exportUsersTxt("/ixdavo/cfg/users.txt", "/ixdavo/data/cloud/cloud_person.csv", "OTA", ""));
            runStep("OTA", "unlock.xml", () -> patchUnlockXml("/ixdavo/data/unlock.xml", "OTA"));
            // Renames contact fields without copying photos, since the sdcard may not be ready
            // yet; photos follow in patchContactsDisk during the CSV phase.
            runStep("OTA", "contacts_fields", () -> patchContactsFieldsEarly("/ixdavo/cfg/contacts.xml", "OTA"));
            runStep("OTA", "purge_migrated_legacy", () -> purgeMigratedLegacySources("OTA"));
            // sys.xml has lost /sys/env_type by now, so the value captured during the sys.xml step
            // is used.
            runStep("OTA", "mqtt_env_final", () -> ensureMqttEnvTypeFromSysFile("/ixdavo/cfg/sys.xml", "OTA", ""));

            // A partial failure is only logged; the disk phase is still marked done and is not
            // repeated.
            if (partialFailed)
                logFile("OTA", "OTA disk | outcome=partial_fail");
            else
                logFile("OTA", "OTA disk | outcome=ok | stash kept until csv");
            logFile("OTA", "OTA disk hint | " + otaDiskHint());

            // Appends "disk_ok" to the stash so a reboot before the CSV phase finishes skips
            // straight to it.
            OtaStash.markDiskDone();
            return true;
        }
        catch (Throwable t)
        {
            // Reached only for errors outside runStep; returning false leaves the phase unmarked
            // so run() can try again.
            logErr("OTA", "OTA disk unexpected failure", t);
            return false;
        }
    }

    private static boolean runOtaCsv()
    {
        if (OtaStash.openGateOrNull() == null) return false;
        // sOtaRunDone lives in memory, so even after a reboot with "disk_ok" in the stash, run()
        // must have been called in this process before the CSV phase can start.
        if (!sOtaRunDone)
        {
            beginFileLogSession();
            logFile("OTA", "OTA csv | defer | disk not done, keep stash");
            return false;
        }

        beginFileLogSession();
        // The first call starts the waited-time clock used in all later log lines.
        markSdcardProbeStart();
        // Not yet judged: the phase defers; runIfPending then schedules a retry if the gate is
        // open.
        boolean sdcardReady = sdcardVolumeJudged();
        if (!sdcardReady)
        {
            // The two log variants differ only in whether another retry will follow; both keep the
            // stash.
            boolean budgetExhausted = sSdcardRetryCount >= 36;
            if (budgetExhausted)
                logFile("OTA", "OTA csv | defer | judge=" + sSdcardJudgeDetail
                        + " | keep stash, do not drop logo/bkg/voice/ContactPhotos"
                        + " | next=0ms | waitedMs=" + sdcardWaitedMs()
                        + " retry=" + sSdcardRetryCount + "/" + 36
                        + " | " + sdcardState());
            else
                logFile("OTA", "OTA csv | defer | judge=" + sSdcardJudgeDetail
                        + " | next=" + 5000L + "ms"
                        + " | waitedMs=" + sdcardWaitedMs()
                        + " retry=" + sSdcardRetryCount + "/" + 36
                        + " | " + sdcardState());
            return false;
        }

        logFile("OTA", "OTA csv | begin | waitedMs=" + sdcardWaitedMs()
                + " judge=" + sSdcardJudgeDetail + " | " + sdcardState());

        // csvOk tracks the CSV exports, extrasOk the sdcard media and contact photos; the stash is
        // deleted only when both are true.
        boolean csvOk = false;
        boolean stashCleared = false;
        boolean extrasOk = false;
        try
        {
            try
            {
                // Each media part has its own try, so a failure there still lets contacts and CSVs
                // run.
                extrasOk = patchSysOtaSdcardExtras();
            }
            catch (Throwable t)
            {
                logErr("OTA", "sys_sdcard_extras failed", t);
            }

            try
            {
                String ctSt = patchContactsDisk("/ixdavo/cfg/contacts.xml", "OTA", "");
                // Contacts with photo copies still pending, or an unreadable contacts file, keep
                // the phase open for another retry.
                if ("pending".equals(ctSt) || "failed".equals(ctSt))
                    extrasOk = false;
            }
            catch (Throwable t)
            {
                extrasOk = false;
                logErr("OTA", "contacts failed", t);
            }

            // A null root means the live tree; a MigrationIOException from a CSV write escapes to
            // the outer catch and leaves csvOk false.
            exportCsv("OTA", null);
            // Runs after the export so legacy text files are only removed once their CSVs hold
            // data.
            runStep("OTA", "purge_migrated_legacy", () -> purgeMigratedLegacySources("OTA"));
            csvOk = true;
        }
        catch (Throwable t)
        {
            logErr("OTA", "OTA csv failed", t);
        }
        finally
        {
            // clearGateFile also resets the gate, so openGateOrNull returns null afterwards and no
            // more retries are scheduled.
            if (csvOk && extrasOk)
                stashCleared = OtaStash.clearGateFile();
        }

        if (csvOk)
        {
            logFile("OTA", otaSummary(stashCleared));
            logFile("OTA", "OTA csv hint | " + otaDiskHint()
                    + " | extras_ok=" + extrasOk + " | stash_cleared=" + stashCleared);
        }

        // The UI refresh only happens once everything is settled; a pending run stays quiet.
        if (csvOk && extrasOk)
            refreshUiAfterSdcardReady();
        // False when either side is incomplete, which makes runIfPending retry after 5 s.
        return csvOk && extrasOk;
    }

    public static void runRestore()
    {
        try
        {
            // Deleting the OTA stash first closes the gate, so the OTA phases do not run over the
            // restored configuration.
            OtaStash.clearGateFile();
            restoreStaging();
        }
        catch (Throwable t)
        {
            try { logErr("RESTORE", "runRestore failed", t); } catch (Throwable ignored) {}
        }
    }

    private static void restoreStaging()
    {
        // All staging paths are built from this root with cfgPath; live paths are used only for
        // the promote and relink steps at the end.
        final String root = SysRecover.parent_url;
        final boolean sipCloud = isSipCloudStaging(root);

        List<String> hits = new ArrayList<>();
        // runFull when any overseas content is found; runFlags when sys_special.xml is missing,
        // unreadable or not domestic.
        boolean runFull = probeRestore(root, hits);
        boolean runFlags = sysSpecialNeedsDomesticFlags(root);

        beginFileLogSession();
        logFile("RESTORE", "restore_probe | path=" + root + " | run_full=" + (runFull ? 1 : 0)
                + " | run_flags=" + (runFlags ? 1 : 0)
                + " | sip_cloud=" + (sipCloud ? 1 : 0)
                + " | hits=" + (hits.isEmpty() ? "none" : TextUtils.join(",", hits)));

        // Neither condition: the staging tree already has the new schema and is left alone.
        if (!runFull && !runFlags)
        {
            logFile("RESTORE", "RESTORE skip | no overseas content hits and migrate flags already domestic — staging treated as already-new schema");
            return;
        }

        logFile("RESTORE", "RESTORE begin | sip_cloud=" + (sipCloud ? 1 : 0) + " | no_cloud_restore=1");
        resetAccessLog();
        sRestoreTxtSumm.clear();
        sRestoreTxtSumm.put("users.txt", "skipped");
        sRestoreTxtSumm.put("local_users.txt", "pending");

        // One-element arrays let the lambdas passed to runStep report their results, since locals
        // captured by lambdas must be effectively final.
        String[] sysXmlSumm = {"missing"};
        String[] axDisk = {"missing"};
        String[] rsDisk = {"skipped"};
        String[] spDisk = {"missing"};
        String[] ctDisk = {"missing"};
        String[] cgDisk = {"missing"};
        String[] fwDisk = {"missing"};
        boolean partialFailed = false;

        // Flags-only path: sys_special.xml gets the migrate flags and backup flags, and everything
        // else is reported as skipped.
        if (!runFull)
        {
            logFile("RESTORE", "RESTORE flags_only | only sys_special migrate flags");
            runStep("RESTORE", "sys_special_stub",
                    () -> ensureStagingSysSpecial(SysRecover.sys_special_url, sipCloud));
            partialFailed |= !runStep("RESTORE", "sys_special",
                    () -> spDisk[0] = trackSysSpecial("RESTORE", SysRecover.sys_special_url));
            runStep("RESTORE", "migrate_jvm", () -> applyMigrateJvm("RESTORE", sipCloud));
            runStep("RESTORE", "sys_special_backup",
                    () -> ensureStagingSysSpecialBackupFlags(SysRecover.sys_special_url, "RESTORE"));
            logFile("RESTORE", restoreSummary("skipped", "skipped", rsDisk[0], spDisk[0], "skipped",
                    "skipped", "skipped", partialFailed));
            return;
        }

        partialFailed |= !runStep("RESTORE", "purgeLegacyCfg", () -> purgeLegacyCfg(root));
        // Media is copied to the live sdcard early so later steps that look for logo and voice
        // files can find them.
        runStep("RESTORE", "promote_http_media", () -> promoteRestoreHttpMedia(root));
        boolean[] sysChanged = {false};
        // The sys.xml summary is "missing" when the staging file does not exist, "ok" or
        // "unchanged" from the return value, and "failed" when the step threw.
        if (runStep("RESTORE", "sys.xml", () -> sysChanged[0] = patchSysFile(SysRecover.sys_url, "RESTORE", root, sipCloud)))
        {
            sysXmlSumm[0] = new File(SysRecover.sys_url).isFile()
                    ? (sysChanged[0] ? "ok" : "unchanged") : "missing";
        }
        else
        {
            partialFailed = true;
            sysXmlSumm[0] = "failed";
        }
        runStep("RESTORE", "homepage", () -> purgeInvalidHomepage("RESTORE", root));
        partialFailed |= !runStep("RESTORE", "sys_access",
                () -> axDisk[0] = patchSysAccessDisk(SysRecover.sys_access_url, "RESTORE"));
        // A restore removes access groups from sys_access.xml without exporting them to CSV.
        runStep("RESTORE", "strip_groups",
                () -> stripAccessGroups(SysRecover.sys_access_url, root));
        // sys_secret is patched before unlock.xml so the hex card conversion reads the migrated
        // card mode.
        runStep("RESTORE", "sys_secret.xml", () -> patchSysSecretDisk(SysRecover.sys_secret_url, "RESTORE", sipCloud));
        partialFailed |= !runStep("RESTORE", "unlock.xml", () -> patchUnlockXml(cfgPath(root, "/ixdavo/data/unlock.xml"), "RESTORE"));
        if (sipCloud)
            runStep("RESTORE", "quick_concierge", () -> migrateQuickConciergeFromSysSpecial(root, "RESTORE"));
        // A stub is written only when staging has no sys_special.xml; the sys_special step then
        // finds it already domestic.
        runStep("RESTORE", "sys_special_stub", () -> ensureStagingSysSpecial(SysRecover.sys_special_url, sipCloud));
        partialFailed |= !runStep("RESTORE", "sys_special",
                () -> spDisk[0] = trackSysSpecial("RESTORE", SysRecover.sys_special_url));
        runStep("RESTORE", "migrate_jvm", () -> applyMigrateJvm("RESTORE", sipCloud));

        partialFailed |= !runStep("RESTORE", "contacts",
                () -> ctDisk[0] = patchContactsDisk(SysRecover.contacts_url, "RESTORE", root));

        partialFailed |= !runStep("RESTORE", "concierge",
                () -> cgDisk[0] = patchConciergeDisk(SysRecover.concierge_url, "RESTORE"));
        partialFailed |= !runStep("RESTORE", "forward",
                () -> fwDisk[0] = patchForwardDisk(SysRecover.forward_url, "RESTORE"));

        // Stripping the groups counts as a change, which turns an "unchanged" dtmf result into
        // "ok".
        String axSumm = finishAccessSumm(axDisk[0]);

        // Only local users are exported here; cloud users are not, and their staging files are
        // deleted by staging_purge below.
        partialFailed |= !runStep("RESTORE", "local_users",
                () -> exportLocalUsersTxt(cfgPath(root, "/ixdavo/cfg/local_users.txt"),
                        cfgPath(root, "/ixdavo/data/local/local_person.csv"), "RESTORE", root));

        // Runs before the backup flags are derived, so the flags reflect staging without the
        // purged cloud files.
        partialFailed |= !runStep("RESTORE", "staging_purge", () -> purgeRestoreStaging(root, sipCloud));
        runStep("RESTORE", "sys_special_backup",
                () -> ensureStagingSysSpecialBackupFlags(SysRecover.sys_special_url, "RESTORE"));
        // Copies the migrated staging files to the live paths; purge_http_relink then works on the
        // live tree.
        runStep("RESTORE", "promote_cfg", () -> promoteMigratedCfgToIxdavo(root, "RESTORE", sipCloud));
        runStep("RESTORE", "purge_http_relink", () -> {
            salvageUnlockDataFromHttp("RESTORE");
            purgeMigratedLegacySources("RESTORE");
        });

        logFile("RESTORE", restoreSummary(sysXmlSumm[0], axSumm, rsDisk[0], spDisk[0],
                ctDisk[0], cgDisk[0], fwDisk[0], partialFailed));
    }

    private static boolean probeRestore(String root, List<String> hitsOut)
    {
        // Each check adds a short file name to hitsOut; any hit means a full restore migration.
        if (new File(cfgPath(root, "/ixdavo/cfg/sip_room_info.json")).isFile())
            hitsOut.add("sip_room_info.json");
        if (txtHasMinUserCols(cfgPath(root, "/ixdavo/cfg/users.txt")))
            hitsOut.add("users.txt");
        if (txtHasMinUserCols(cfgPath(root, "/ixdavo/cfg/local_users.txt")))
            hitsOut.add("local_users.txt");
        if (hasOverseaAccess(root))
            hitsOut.add("sys_access.xml");
        {
            String sysPath = cfgPath(root, "/ixdavo/cfg/sys.xml");
            if (new File(sysPath).isFile())
            {
                dxml xs = new dxml();
                // sys.xml counts when it holds overseas nodes or nodes that the export step moves
                // to other files.
                if (xs.load(sysPath) && (hasOverseaSysNodes(xs) || hasSysExportNodes(xs)))
                    hitsOut.add("sys.xml");
            }
        }
        if (hasLegacyContacts(root))
            hitsOut.add("contacts.xml");
        if (hasLegacyConcierge(root))
            hitsOut.add("concierge.xml");
        if (hasLegacyForward(root))
            hitsOut.add("forward.xml");
        {
            String unlockPath = cfgPath(root, "/ixdavo/data/unlock.xml");
            if (new File(unlockPath).isFile())
            {
                dxml ux = new dxml();
                // unlock.xml counts only when it is older than version 3 and holds records.
                if (ux.load(unlockPath) && ux.getInt("/logger/version", 0) < 3
                        && ux.getInt("/logger/max", 0) > 0)
                    hitsOut.add("unlock.xml");
            }
        }
        boolean runFull = !hitsOut.isEmpty();
        // Recomputed here only for the debug line.
        boolean sipCloud = isSipCloudStaging(root);
        logD("restore_probe | " + (runFull ? "full" : "none")
                + " | path=" + root
                + " | run_full=" + (runFull ? 1 : 0)
                + " run_flags=" + (sysSpecialNeedsDomesticFlags(root) ? 1 : 0)
                + " sip_cloud=" + (sipCloud ? 1 : 0)
                + " | " + (runFull ? "hits=" + TextUtils.join(",", hitsOut) : "hits=none"));
        return runFull;
    }

    private static boolean sysSpecialNeedsDomesticFlags(String root)
    {
        // Missing or unreadable sys_special.xml also means the flags must be written.
        String spPath = cfgPath(root, "/ixdavo/cfg/sys_special.xml");
        if (!new File(spPath).isFile())
            return true;
        dxml sp = new dxml();
        if (!sp.load(spPath))
            return true;
        return !sysSpecialIsDomestic(sp);
    }

    private static void migrateQuickConciergeFromSysSpecial(String root, String logCtx)
    {
        // Copies the quick concierge settings of the sip-cloud layout into concierge.xml under the
        // same root.
        String spPath = cfgPath(root, "/ixdavo/cfg/sys_special.xml");
        if (!new File(spPath).isFile())
        {
            logStep(logCtx, "quick_concierge", "skipped", spPath, "no sys_special");
            return;
        }
        dxml sp = new dxml();
        if (!sp.load(spPath))
        {
            logStep(logCtx, "quick_concierge", "failed", spPath, "load fail");
            return;
        }
        // Skips when there is no /sys/quick/enable node and concierge_enable is missing or
        // negative.
        if (!sp.hasElement("/sys/quick/enable") && sp.getInt("/sys/quick/concierge_enable", -1) < 0)
        {
            logStep(logCtx, "quick_concierge", "skipped", spPath, "no quick nodes");
            return;
        }

        // Enable comes from /sys/quick/enable, else /sys/quick/concierge_enable, else 0.
        int enable = sp.getInt("/sys/quick/enable", -1);
        if (enable < 0)
            enable = sp.getInt("/sys/quick/concierge_enable", 0);
        String url = sp.getText("/sys/quick/url", "");
        String code = readLegacyConciergeCallCode(sp);

        String conciergePath = cfgPath(root, "/ixdavo/cfg/concierge.xml");
        dxml cg = new dxml();
        // A missing or unreadable concierge file is replaced by an empty document, and no backup
        // is taken for it.
        boolean hadFile = new File(conciergePath).isFile() && cg.load(conciergePath);
        if (!hadFile)
            cg = new dxml();

        int max = cg.getInt("/sys/max", 0);
        if (max < 0) max = 0;

        // A concierge list that already has rows is kept; only an empty sys/code is filled with
        // the legacy call code.
        if (max > 0)
        {
            String existing = cg.getText("sys/code", "");
            if (!TextUtils.isEmpty(code) && TextUtils.isEmpty(existing))
            {
                if (hadFile && !backup(conciergePath, logCtx))
                    throw new MigrationIOException("quick_concierge: backup failed " + conciergePath);
                cg.setText("sys/code", code);
                mkdirsForFile(conciergePath);
                cg.save(conciergePath);
                logStep(logCtx, "quick_concierge", "ok", conciergePath, "sys/code filled");
            }
            else
                logStep(logCtx, "quick_concierge", "unchanged", conciergePath,
                        "concierge already has " + max + " rows");
            return;
        }

        // an existing concierge that is already enabled stays enabled
        if (hadFile)
        {
            // An existing concierge that is already enabled stays enabled even when the quick
            // settings say 0.
            int cgEnable = cg.getInt("/sys/enable", -1);
            if (enable <= 0 && cgEnable == 1)
                enable = 1;
        }
        cg.setInt("/sys/enable", enable < 0 ? 0 : enable);
        int type = 0;
        if (!TextUtils.isEmpty(url))
        {
            cg.setInt("/sys/max", 1);
            type = url.matches("\\d+\\.\\d+\\.\\d+\\.\\d+") ? 1 : 2;
            cg.setInt("/sys/d0/type", type);
            if (type == 2)
                cg.setInt("/sys/d0/sipAccount", 1);
            cg.setText("/sys/d0/number", url);
        }
        else
            cg.setInt("/sys/max", 0);
        if (!TextUtils.isEmpty(code))
            cg.setText("sys/code", code);
        if (hadFile && !backup(conciergePath, logCtx))
            throw new MigrationIOException("quick_concierge: backup failed " + conciergePath);
        mkdirsForFile(conciergePath);
        cg.save(conciergePath);
        logStep(logCtx, "quick_concierge", "ok", conciergePath, "enable=" + (enable >= 0 ? enable : 0) + " url=" + url);
    }

    private static boolean hasOverseaSysNodes(dxml xs)
    {
        // Wider than hasStrongOverseaSysNodes: a wallpaper node alone is enough for the restore
        // probe.
        return hasStrongOverseaSysNodes(xs) || xs.hasElement("/sys/other/wallpaper");
    }

    private static boolean hasSysExportNodes(dxml xs)
    {
        // OTA variant: adds the mqtt, cms and auto_deploy nodes that only an OTA exports.
        return hasSysExportNodesForRestore(xs)
                || xs.hasElement("/sys/device_manager_service/type")
                || xs.hasElement("/sys/cms/ip")
                || xs.hasElement("/sys/auto_deploy/enable")
                || xs.hasElement("/sys/auto_deploy/project_id")
                || xs.hasElement("/sys/auto_deploy/device_name");
    }

    private static boolean hasSysExportNodesForRestore(dxml xs)
    {
        // Restore variant: reboot schedule, phonebook and homepage nodes only, since cloud data is
        // not restored.
        return xs.hasElement("/sys/reboot_schedule/enable")
                || xs.hasElement("/sys/reboot_schedule/start_time")
                || xs.hasElement("/sys/phonebook/display_mode")
                || xs.hasElement("/sys/phonebook/hide_apt")
                || xs.hasElement("/sys/other/home_page_type")
                || xs.hasElement("/sys/other/homeIconType0");
    }

    private static int mapLegacyConciergeModeToPanel(int legacy)
    {
        // Values 0 and 1 pass through; anything else becomes 0. Example: 2 gives 0.
        if (legacy == 0 || legacy == 1)
            return legacy;
        return 0;
    }

    /**
     * Lets hasLegacySipXml share the load-and-max logic; contacts pass a lambda around the
     * two-argument contactsNeedsPatch.
     */
    private interface LegacySipProbe {
        boolean test(dxml p, int max);
    }

    /**
     * Log fragment of the concierge mode, enable and call code, each falling back from the
     * concierge node to the quick node.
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
            callCode = sp.getText("sys/concierge/concierge_code", "");
        }
        if (TextUtils.isEmpty(callCode)) {
            callCode = sp.getText("/sys/quick/concierge_code", "");
        }
        if (TextUtils.isEmpty(callCode)) {
            callCode = sp.getText("sys/quick/concierge_code", "");
        }
        // Four spellings are tried in turn; the result is trimmed and never null.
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
        // Absent (Integer.MIN_VALUE) and any set value other than -1 both skip; only the explicit
        // -1 marker migrates.
        if (cur != -1) {
            logStep(logSource, "concierge_forward", "skipped", cfgRoot,
                    cur == Integer.MIN_VALUE ? "panel.concierge_forward absent (need sentinel -1)"
                            : "panel.concierge_forward already=" + cur);
            return false;
        }

        String spPath = cfgPath(cfgRoot, "/ixdavo/cfg/sys_special.xml");
        File spFile = new File(spPath);

        // Without a sys_special.xml the marker is replaced by 0.
        if (!spFile.isFile()) {
            sysXml.setInt("/sys/panel/concierge_forward", 0);
            appendMap(reasons, "sys_special.concierge_mode", "panel.concierge_forward=0 (no sys_special, default sequential)");
            logStep(logSource, "concierge_forward", "ok", spPath, "no sys_special -> panel.concierge_forward=0");
            return true;
        }

        dxml sp = new dxml();
        // A sys_special file that cannot be loaded leaves the -1 marker in place.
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
        // Example: legacy mode 2 maps to 0, written into the sys.xml document the caller saves.
        sysXml.setInt("/sys/panel/concierge_forward", target);
        appendMap(reasons, "sys_special.concierge_mode", "panel.concierge_forward=" + target);
        logStep(logSource, "concierge_forward", "ok", spPath, "legacy_mode=" + legacyMode + " -> panel.concierge_forward=" + target);
        return true;
    }

    // OTA 与 RESTORE 用不同的导出节点判定
    private static boolean shouldExportConfigsFromSys(dxml p, String logSource) {
        // OTA uses the full export-node list, a restore only the subset without cloud nodes.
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

    private static boolean exportLegacyVideoConfigs(dxml sys, String logSource, String cfgRoot) {
        // 旧 sys.xml 的 /sys/rtsp/osd、osdcolor、enable 写入 sys_video.xml; /sys/rtsp/light 写入 sys.xml 的 /sys/light
        boolean hasLegacyOsd = sys.hasElement("/sys/rtsp/osd") || sys.hasElement("/sys/rtsp/osdcolor");
        boolean hasLegacyRtsp = sys.hasElement("/sys/rtsp/enable");
        boolean hasLegacyLight = sys.hasElement("/sys/rtsp/light");
        // Nothing to export when none of the three legacy rtsp nodes exists.
        if (!hasLegacyOsd && !hasLegacyRtsp && !hasLegacyLight) return false;

        String videoPath = cfgPath(cfgRoot, "/ixdavo/cfg/sys_video.xml");
        dxml video = new dxml();
        // Loads an existing sys_video.xml so the other settings in it are kept.
        prepareDxmlForExport(video, videoPath, "sys_video.xml", logSource);

        boolean changedVideo = false;
        boolean changedSys = false;
        if (hasLegacyOsd) {
            int enable = sys.getInt("/sys/rtsp/osd", 0);
            // Missing osd defaults to 0 and missing osdcolor to 1, which maps to white.
            String fontColor = mapLegacyOsdFontColor(sys.getInt("/sys/rtsp/osdcolor", 1));
            if (video.getInt("/sys/video_osd/timestamp/enable", -1) != enable) {
                video.setInt("/sys/video_osd/timestamp/enable", enable);
                changedVideo = true;
            }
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
            // Missing light defaults to 1, which maps to mode 1; both mode and real_mode get the
            // value.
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
        // When only sys.xml changed, the caller saves it; sys_video.xml is written only when its
        // own values differ.
        if (!changedVideo) return changedSys;
        if (!backup(videoPath, logSource)) {
            throw new MigrationIOException("export legacy video: backup failed " + videoPath);
        }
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
        // An access file without groups still counts when any old dtmf_N node is present.
        return sysAccessHasLegacyDtmfNodes(p);
    }

    private static boolean hasLegacyContacts(String parent) {
        // Only the field tests apply here; the group and photo checks need the live phonebook and
        // photo paths.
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
        // Missing file, load failure or a max of 0 or less all count as no legacy data.
        if (!new File(path).isFile()) return false;
        dxml p = new dxml();
        if (!p.load(path)) return false;
        int max = p.getInt("/sys/max", 0);
        return max > 0 && legacy.test(p, max);
    }

    // === txt === 是否有含至少 19 个逗号的行
    private static boolean txtHasMinUserCols(String txtPath) {
        File f = new File(txtPath);
        if (!f.isFile()) return false;

        List<String> lines = readAllLinesUtf8(txtPath);
        // A line counts when splitting on ',' with trailing empties kept yields at least 19
        // fields, that is at least 18 commas.
        return hasLineWithMinCommaCount(lines, 19);
    }

    // === sys.xml 映射落地 + 遗留节点清理 ===
    private static boolean patchSysFile(String path, String logSource, String cfgRoot, boolean sipCloud) {
        // Returns whether sys.xml changed; missing and unreadable files return false, so callers
        // check the file themselves to tell these apart.
        if (!new File(path).isFile()) {
            logStep(logSource, "sys.xml", "missing", path, "absent");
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

        // The probe strings before and after mapping feed buildSysMigrateVerdict, which searches
        // them for fixed tokens.
        String probeBefore = snapshotSysMigrateKeys(p);
        logStep(logSource, "sys.xml.probe", "before", path, probeBefore);

        boolean ch = applySysMaps(p, reasons, logSource);

        // RESTORE: logo 优先取恢复包中的文件, 否则取 /sdcard/http/logo
        if ("RESTORE".equals(logSource)) {
            // A restore prefers the logo file from staging and falls back to the live one.
            String stagedLogo = cfgPath(cfgRoot, "/sdcard/http/logo");
            ch |= mapLogoFromFile(p, reasons, new File(stagedLogo).isFile() ? stagedLogo : "/sdcard/http/logo");
        }

        // 旧 sys_special.concierge_mode -> panel.concierge_forward
        ch |= patchConciergeForwardFromSysSpecial(p, cfgRoot, reasons, logSource);

        // mqtt 环境类型仅 OTA 时处理
        if ("OTA".equals(logSource)) ensureMqttEnvType(p, logSource, cfgRoot);

        // The sip-cloud layout always runs the export, even without export nodes, so stale mqtt
        // update flags are handled.
        if (shouldExportConfigsFromSys(p, logSource) || sipCloud) ch |= exportConfigsFromSys(p, logSource, cfgRoot, sipCloud);
        // Stripping comes after the export so every value has been read before its node is
        // removed.
        ch |= stripSysExportedNodes(p, logSource);

        String probeAfter = snapshotSysMigrateKeys(p);
        logStep(logSource, "sys.xml.probe", "after", path, probeAfter);

        if (ch) {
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

        // Runs even when nothing changed, so the JVM prompt paths always match sys.xml.
        syncUnlockVoiceJvm(p);

        // RESTORE: 用迁移后的 sys.xml 刷新内存中的 special_advanced.logo
        if ("RESTORE".equals(logSource)) {
            sys.special_advanced.logo = p.getInt("/sys/special_advanced/logo", sys.special_advanced.logo);
        }

        return ch;
    }

    private static String snapshotSysMigrateKeys(dxml p) {
        // The key names and values form the tokens buildSysMigrateVerdict looks for; changing a
        // label or value here changes that verdict.
        StringBuilder sb = new StringBuilder(360);
        appendProbeKv(sb, "src.new_sip_0", describeNewSipProbe(p, 0));
        appendProbeKv(sb, "src.new_sip_1", describeNewSipProbe(p, 1));
        appendProbeKv(sb, "src.home_intro", p.hasElement("/sys/other/home_intro")
                ? (TextUtils.isEmpty(p.getText("/sys/other/home_intro", ""))
                ? "empty" : "len=" + p.getText("/sys/other/home_intro", "").trim().length())
                : "absent");
        String prefIntro = p.getText("/sys/preference/introduction", "");
        // "-" for empty and "__UNSET__" passed through, matching the intro warnings in
        // buildSysMigrateVerdict.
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
        // "absent" when the node is missing, otherwise its value including the -1 marker.
        int cf = p.getInt("/sys/panel/concierge_forward", Integer.MIN_VALUE);
        appendProbeKv(sb, "dst.panel.concierge_forward", cf != Integer.MIN_VALUE ? String.valueOf(cf) : "absent");
        return sb.toString();
    }

    private static void appendProbeKv(StringBuilder sb, String k, String v) {
        // Entries are joined with "; " and written as key=value.
        if (sb.length() > 0) sb.append("; ");
        sb.append(k).append('=').append(v);
    }

    private static String probeNonEmpty(String s) {
        return TextUtils.isEmpty(s) ? "-" : s;
    }

    private static String describeNewSipProbe(dxml p, int line) {
        // "absent" for no slot, "empty(h264=N)" for a slot with no user, register name, enable or
        // domain, otherwise the slot details starting with "en=".
        String base = "/sys/new_sip_" + line;
        if (!p.hasElement(base)) return "absent";
        String user = p.getText(base + "/user_name", "");
        String register = p.getText(base + "/register_name", "");
        int en = p.getInt(base + "/enable", 0);
        String addr = p.getText(base + "/domain", "");
        int h264 = p.getInt(base + "/h264", 0);
        if (TextUtils.isEmpty(user) && TextUtils.isEmpty(register) && en == 0 && TextUtils.isEmpty(addr))
            return "empty(h264=" + h264 + ")";
        return "en=" + en + ",user=" + probeNonEmpty(user)
                + ",domain=" + probeNonEmpty(addr) + ",h264=" + h264;
    }

    private static String buildSysMigrateVerdict(String before, String after, boolean ch, String map) {
        // Rules are checked in order and the first match wins; the two map markers come from
        // mapNewSip and stripSysMappedSources.
        if (map != null && map.contains("skipped(dst filled")) {
            return "CAUSE: new_sip present but dst SIP already had ex_user/ex_userid; source dropped without overwrite | maps=" + map;
        }
        if (map != null && map.contains("KEEP unmapped")) {
            return "WARN: home_intro not copied to pref.intro, source kept | maps=" + map;
        }
        boolean srcNewSipAny = before != null && (before.contains("src.new_sip_0=en=") || before.contains("src.new_sip_1=en=")
                || before.contains("src.new_sip_0=empty") || before.contains("src.new_sip_1=empty"));
        boolean srcNewSipNone = before != null && before.contains("src.new_sip_0=absent") && before.contains("src.new_sip_1=absent");
        boolean srcSipOtherAbs = before != null && before.contains("src.sip_other=absent");
        boolean srcVideoAbs = before != null && before.contains("src.panel.video_active=absent");
        boolean srcIntroAbs = before != null && before.contains("src.home_intro=absent");
        // No change and none of the three main overseas sources present: the file was already
        // migrated or never overseas.
        if (!ch && srcNewSipNone && srcSipOtherAbs && srcVideoAbs) {
            return "CAUSE: cfg had no overseas sources at migrate time (new_sip/sip_other/panel.video_active"
                    + (srcIntroAbs ? "/home_intro" : "") + " absent).";
        }
        // A non-empty home_intro source with an empty or __UNSET__ destination after a change is
        // reported as a warning.
        if (ch && after != null) {
            boolean introWarn = after.contains("dst.pref.intro=-") || after.contains("dst.pref.intro=__UNSET__");
            boolean srcIntroNonEmpty = before != null && before.contains("src.home_intro=len=");
            if (srcIntroNonEmpty && introWarn) {
                return "WARN: had home_intro but pref.intro empty after maps | " + map;
            }
        }
        // Sources present but nothing changed is reported as unexpected.
        if (!ch && srcNewSipAny) {
            return "CAUSE: sources present but applySysMaps made no change (unexpected) | before=" + before;
        }
        if (ch && after != null) {
            boolean line1User = after.contains("dst.line1.user=-");
            boolean srcNewSipAny1 = before != null && before.contains("src.new_sip_1=en=");
            if (srcNewSipAny1 && line1User && map != null && !map.contains("new_sip_1")) {
                return "WARN: had new_sip_1 account but line1 still empty after maps | " + map;
            }
        }
        if (ch) return "OK: maps applied | " + (TextUtils.isEmpty(map) ? "maps=0" : map);
        return "INFO: unchanged with partial sources | " + before;
    }

    private static String otaDiskHint() {
        // Turns the sys.xml summary token into a hint line for the disk log; unknown tokens are
        // printed as they are.
        String sys = getOtaSumm("sys.xml");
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
            markOpenFrom30();
            // With no sys.xml the env type comes from the captured value, then mqtt's own value,
            // then the default.
            return ensureMqttEnvType(null, logSource, cfgRoot);
        }
        dxml sys = new dxml();
        if (!sys.load(sysPath)) {
            logStep(logSource, "mqtt_region_conf.xml", "failed", sysPath, "sys load fail for env");
            return "failed";
        }
        return ensureMqttEnvType(sys, logSource, cfgRoot);
    }

    /**
     * 确保 mqtt_region_conf 的 conf/env_type 与 sys / OTA 快照一致（均无时沿用 mqtt 已有值，否则用开发环境）。
     */
    private static String ensureMqttEnvType(dxml sys, String logSource, String cfgRoot) {
        // Every call also sets openFrom to 3.0, even when mqtt_region_conf.xml is missing.
        markOpenFrom30();
        String mqttPath = cfgPath(cfgRoot, "/ixdavo/data/mqtt_region_conf.xml");
        if (!new File(mqttPath).isFile()) {
            logStep(logSource, "mqtt_region_conf.xml", "missing", mqttPath, "no mqtt for env_type");
            return "missing";
        }
        dxml mq = new dxml();
        if (!mq.load(mqttPath)) {
            logStep(logSource, "mqtt_region_conf.xml", "failed", mqttPath, "load fail");
            return "failed";
        }
        int envType;
        String src;
        // Precedence: sys.xml's /sys/env_type (also captured for later calls), then the captured
        // value if valid, then the value already in mqtt, then ENV_TYPE_DEV. Example: the
        // disk-phase sys.xml step captures the value, and the final step, after the node is
        // stripped, writes the same value.
        if (sys != null && sys.hasElement("/sys/env_type")) {
            envType = sys.getInt("/sys/env_type", MqttConf.ENV_TYPE_DEV);
            sOtaCapturedEnvType = envType;
            src = "sys.env_type";
        } else if (sOtaCapturedEnvType == MqttConf.ENV_TYPE_DEV
                || sOtaCapturedEnvType == MqttConf.ENV_TYPE_RELEASE) {
            envType = sOtaCapturedEnvType;
            src = "captured";
        } else if (mq.hasElement("/conf/env_type")) {
            // An existing mqtt value is kept as is and copied into MqttConf without a range check.
            envType = mq.getInt("/conf/env_type", MqttConf.ENV_TYPE_DEV);
            MqttConf.envType = envType;
            logStep(logSource, "mqtt_region_conf.xml", "unchanged", mqttPath,
                    "env_type keep=" + envType + " src=mqtt");
            return "unchanged";
        } else {
            envType = MqttConf.ENV_TYPE_DEV;
            src = "default_dev";
        }
        // A sys.xml or captured value other than the two known types is left unwritten.
        if (envType != MqttConf.ENV_TYPE_DEV && envType != MqttConf.ENV_TYPE_RELEASE) {
            logStep(logSource, "mqtt_region_conf.xml", "unchanged", mqttPath,
                    "env_type invalid=" + envType);
            return "unchanged";
        }
        boolean hasEnv = mq.hasElement("/conf/env_type");
        int was = hasEnv ? mq.getInt("/conf/env_type", Integer.MIN_VALUE)
                : Integer.MIN_VALUE;
        if (hasEnv && was == envType) {
            MqttConf.envType = envType;
            logStep(logSource, "mqtt_region_conf.xml", "unchanged", mqttPath,
                    "env_type keep=" + envType + " src=" + src);
            return "unchanged";
        }
        // A changed or added env_type is written to disk and mirrored into MqttConf.envType.
        if (!backup(mqttPath, logSource)) {
            throw new MigrationIOException("ensureMqttEnvType: backup failed " + mqttPath);
        }
        mq.setInt("/conf/env_type", envType);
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
        // All three must hold: the update flag is 1, enable is REGISTER_CLOUD_SERVICE, and
        // auto_deploy has no error code under either spelling.
        if (mq.getInt("/conf/isDeviceMqttUpdate", 0) != 1) {
            return false;
        }
        if (mq.getInt("/conf/enable", MqttConf.REGISTER_DISABLE)
                != MqttConf.REGISTER_CLOUD_SERVICE) {
            return false;
        }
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
        // A synced device keeps its flag; otherwise a non-zero flag is reset to 0 on disk and in
        // MqttConf.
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
        // A failed backup skips the reset instead of throwing.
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
        // An out-of-range device_manager_service type is ignored and the CMS IP check decides
        // instead.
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
        // /sys/cms/ip wins even when it is not a valid address; the talk server is only used when
        // cms_enable is 1 and it passes utils.isCorrectIp.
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
        // The talk server only counts when cms_enable is 1 and a CMS IP can be resolved.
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
        // A missing file leaves the document empty; a file that fails to load is logged and backed
        // up, and the export continues with whatever the document holds.
        if (!new File(path).isFile()) {
            return;
        }
        if (p.load(path)) {
            return;
        }
        logStep(logSource, label, "failed", path, "load fail, treat empty");
        backup(path, logSource);
    }

    /** 同步进程内 MqttConf */
    private static void syncMqttConfJvm(int regType, String cmsIp) {
        // Null cmsIp is stored as "".
        MqttConf.enable = regType;
        MqttConf.cmsIp = cmsIp != null ? cmsIp : "";
    }

    /**
     * REGISTER_CMS / REGISTER_CLOUD_SERVICE 时保证已选有效云节点。
     */
    private static int resolveCloudNodeForStartup(int regType, int region, int node) {
        // CMS keeps a USA or RUSSIA node and otherwise uses RUSSIA. Cloud service uses RUSSIA for
        // region 4, keeps a USA or RUSSIA node otherwise, and falls back to USA. Other register
        // types keep the node unchanged. Example: cloud service, region 0, node -1 gives USA.
        if (regType == MqttConf.REGISTER_CMS) {
            if (node == MqttConf.CLOUD_NODE_USA || node == MqttConf.CLOUD_NODE_RUSSIA) {
                return node;
            }
            return MqttConf.CLOUD_NODE_RUSSIA;
        }
        if (regType == MqttConf.REGISTER_CLOUD_SERVICE) {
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

    private static boolean ensureMqttCloudNodeForMqttStart(dxml mq, int regType) {
        // Only CMS and cloud-service registration need a node; other types never write one.
        if (regType != MqttConf.REGISTER_CMS && regType != MqttConf.REGISTER_CLOUD_SERVICE) {
            return false;
        }
        int region = mq.getInt("/conf/region", 0);
        int node = mq.getInt("/conf/cloud_node", -1);
        int target = resolveCloudNodeForStartup(regType, region, node);
        // Writes the node to the document and MqttConf only when it differs; the caller saves the
        // file.
        if (target == node) {
            return false;
        }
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
        // A non-empty cms_ip forces CMS registration.
        if (!cmsIp.isEmpty() && regType != MqttConf.REGISTER_CMS) {
            regType = MqttConf.REGISTER_CMS;
            mq.setInt("/conf/enable", regType);
            mq.setText("/conf/cms_ip", cmsIp);
            changed = true;
        }
        // For cloud service a region outside 0..4 is reset to 0.
        if (regType == MqttConf.REGISTER_CLOUD_SERVICE) {
            int region = mq.getInt("/conf/region", 0);
            if (region < 0 || region > 4) {
                mq.setInt("/conf/region", 0);
                changed = true;
            }
        }
        if (ensureMqttCloudNodeForMqttStart(mq, regType)) {
            changed = true;
        }
        // Only CMS and cloud-service settings are mirrored into MqttConf.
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
        // Nothing is written unless normalization changed something.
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
        // The mqtt and cloud_cfg exports run only for OTA; a restore only logs that cloud data was
        // skipped.
        boolean otaOnly = "OTA".equals(logSource);
        boolean cmsReg = isOverseaCmsReg(sys);
        // The video export runs for both sources.
        changed |= exportLegacyVideoConfigs(sys, logSource, cfgRoot);

        if (otaOnly && hasMqttRegNodesInSys(sys)) {
            int regType = resolveOverseaRegType(sys);
            // The CMS IP is written only for CMS registration; other types store "".
            String cmsIp = regType == MqttConf.REGISTER_CMS
                    ? resolveCmsIpFromSys(sys) : "";
            String mqttPath = cfgPath(cfgRoot, "/ixdavo/data/mqtt_region_conf.xml");
            dxml mq = new dxml();
            prepareDxmlForExport(mq, mqttPath, "mqtt_region_conf.xml", logSource);
            int wasEnable = mq.getInt("/conf/enable", Integer.MIN_VALUE);
            String wasIp = mq.getText("/conf/cms_ip", "");
            if (wasIp == null) {
                wasIp = "";
            }
            // A missing enable (Integer.MIN_VALUE) always counts as changed.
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
                // The JVM copy is updated whenever the file is written, including when only the
                // node changed.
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

        // cloud_cfg.xml is written only for OTA, non-CMS devices whose sys.xml has any auto_deploy
        // node.
        boolean exportCloudCfg = otaOnly && !cmsReg
                && (sys.hasElement("/sys/auto_deploy/enable")
                || sys.hasElement("/sys/auto_deploy/project_id")
                || sys.hasElement("/sys/auto_deploy/device_name"));
        if (exportCloudCfg) {
            boolean cloudSynced = isLegacyOverseaCloudSynced(sys, cfgRoot);
            // Unless the device is confirmed synced with the cloud, enable 0, empty project and
            // device names and allowedEdit 1 are written instead of the legacy values. Example:
            // isDeviceMqttUpdate 0 gives enable=0 whatever sys.xml says.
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
            // Any of the four values differing from the existing file triggers a write.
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
            // A restore only logs that mqtt and cloud settings were not migrated.
            logStep(logSource, "mqtt/cloud_cfg", "skipped", cfgRoot,
                    "RESTORE: cloud data not restored from backup");
        }

        // 未确认已与云平台同步时清除 mqtt isDeviceMqttUpdate 残留标志
        if (otaOnly && !sipCloud && !cmsReg) {
            // Only OTA, non-sip-cloud, non-CMS devices clear the flag; its result is part of the
            // return value.
            changed |= clearStaleDeviceMqttUpdate(sys, cfgRoot, logSource);
        }

        // homepage.xml ← /sys/other/home*
        if (sys.hasElement("/sys/other/home_page_type")
                || sys.hasElement("/sys/other/homeIconType0")) {
            // Missing home_page_type defaults to 0, which maps to layout 0 unless a slot branch
            // applies.
            int homePageType = sys.getInt("/sys/other/home_page_type", 0);
            final int maxIcon = 8;
            int overseaIconNum = sys.getInt("/sys/other/home_icon_num", 4);
            // The icon count is clamped to 0..8. Example: home_icon_num 12 reads 8 slots, -1 reads
            // none.
            int iconNum = Math.min(Math.max(overseaIconNum, 0), maxIcon);
            java.util.List<Integer> types = new ArrayList<>();
            java.util.List<String> names = new ArrayList<>();
            for (int i = 0; i < iconNum; i++) {
                int srcType = sys.getInt("/sys/other/homeIconType" + i, 0);
                // Empty slots (type 0) and unknown types (mapped to -1) are skipped, so the
                // written list can be shorter than iconNum and names stay aligned with types.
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
            // The layout uses the clamped count, so a page type can only pick a slot inside the
            // read range.
            int layout = resolveHomePageLayout(homePageType, iconNum, sys);
            String homepagePath = cfgPath(cfgRoot, "/ixdavo/cfg/homepage.xml");
            // No valid icon: the homepage file is deleted so the panel builds its own.
            if (types.isEmpty()) {
                if (deleteOptionalFile(homepagePath)) {
                    logStep(logSource, "homepage.xml", "ok", homepagePath,
                            "deleted (no valid icons, panel will reset on load)");
                } else {
                    logStep(logSource, "homepage.xml", "skipped", homepagePath, "no valid icons");
                }
            } else {
                dxml hp = new dxml();
                prepareDxmlForExport(hp, homepagePath, "homepage.xml", logSource);
                // The file is rewritten only when layout, length or any type or name differs.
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
        // Reboot schedule and phonebook settings move from sys.xml into sys_special.xml and into
        // the JVM objects.
        if (needSpExport) {
            String spPath = cfgPath(cfgRoot, "/ixdavo/cfg/sys_special.xml");
            dxml sp = new dxml();
            prepareDxmlForExport(sp, spPath, "sys_special.xml", logSource);
            boolean spChanged = false;

            if (sys.hasElement("/sys/reboot_schedule/enable")
                    || sys.hasElement("/sys/reboot_schedule/start_time")) {
                int mode = sys.getInt("/sys/reboot_schedule/enable", 0);
                String time = sys.getText("/sys/reboot_schedule/start_time", "");
                // Missing enable reads as 0 and a missing start time as "".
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
                // A display mode outside 0..2 becomes 0.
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
                // Any positive hide_apt becomes 1, anything else 0.
                int hideNo = sys.getInt("/sys/phonebook/hide_apt", 0) > 0 ? 1 : 0;
                // A missing hideNo node is compared with the current JVM value, so no write
                // happens when they already agree.
                if (sp.getInt("/sys/contact/hideNo", SysSpecial.contact.hideNo) != hideNo) {
                    sp.setInt("/sys/contact/hideNo", hideNo);
                    SysSpecial.contact.hideNo = hideNo;
                    spChanged = true;
                }
            }

            // sys_special.xml is written only when at least one value changed.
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

    private static void purgeInvalidHomepage(String log, String cfg) {
        // A homepage file that cannot be loaded, or whose length is 0 or less, is deleted.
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

    private static int resolveHomePageLayout(int type, int numHomePage, dxml ds) {
        // A page type from 1 to the icon count points at icon slot type-1 and takes its layout
        // from that icon; other types use the fixed table. Example: type 2 with slot 1 holding
        // icon type 4 gives 4 -> 2 -> layout 3, while type 7 with 4 icons uses the table and gives
        // 2.
        if (type >= 1 && type <= numHomePage) {
            int iconType = ds.getInt("/sys/other/homeIconType" + (type - 1), 0);
            return mapHomeIconTypeToLayout(mapHomeIconType(iconType));
        }
        // Values outside the table give layout 0.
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

    private static int mapHomeIconType(int oversea) {
        // Unknown values give -1, which callers treat as "skip this icon".
        switch (oversea) {
            case 1: return 0; case 2: return 1; case 3: return 3; case 4: return 2; case 5: return 4;
            default: return -1;
        }
    }

    private static int mapHomeIconTypeToLayout(int hit) {
        // Unknown values give layout 0.
        switch (hit) {
            case 0: return 1; case 1: return 2; case 2: return 3; case 3: return 4; case 4: return 5;
            default: return 0;
        }
    }

    private static void markRoomSipMigrated(String log) {
        // Only OTA sets the room SIP migrated flag; a restore leaves mqtt settings alone.
        if (!"OTA".equals(log)) {
            return;
        }
        // The JVM flag is set first, so it holds even when the file is missing or unreadable.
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
        // Already 1 on disk: nothing is written.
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
        // A CSV that already has data rows wins over the JSON; -1 means the CSV exists but cannot
        // be read.
        final int csvData = countRoomSipCsvDataRows(csvPath);
        if (csvData < 0) {
            logStep(log, "sip_room_info.json", "failed", jsonPath, "room_sip.csv unreadable");
            return trackSipRoomSumm(log, "failed");
        }
        File jf = new File(jsonPath);
        final boolean jsonPresent = jf.isFile();
        // With data already in the CSV, OTA only sets the migrated flag and deletes the JSON; a
        // restore keeps the JSON for the staging purge.
        if (csvData > 0) {
            if (jsonPresent && !backup(jsonPath, log)) {
                throw new MigrationIOException("sipJsonToCsv: backup failed for " + jsonPath);
            }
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
        // No CSV rows and no JSON: nothing to migrate.
        if (!jsonPresent) {
            logStep(log, "sip_room_info.json", "missing", jsonPath, "absent");
            return trackSipRoomSumm(log, "missing");
        }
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
        // A blank JSON file is reported as unchanged and kept.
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
        // The root must be a JSON array; any other shape is a failure.
        if (root == null || !root.isJsonArray()) {
            logStep(log, "sip_room_info.json", "failed", jsonPath, "root not array");
            return trackSipRoomSumm(log, "failed");
        }
        JsonArray arr = root.getAsJsonArray();
        // Initial capacity is about 96 characters per room with a floor of 256.
        StringBuilder jb = new StringBuilder(Math.max(256, arr.size() * 96));
        int written = 0;
        for (JsonElement el : arr) {
            if (el == null || !el.isJsonObject()) continue;
            JsonObject o = el.getAsJsonObject();
            String building = sipRoomJsonFieldText(o, "building_name");
            String unitName = sipRoomJsonFieldText(o, "unit_name");
            String roomName = sipRoomJsonFieldText(o, "room_name");
            // Rows need building, unit and room names; any one missing drops the row silently.
            if (TextUtils.isEmpty(building) || TextUtils.isEmpty(unitName)) {
                continue;
            }
            if (TextUtils.isEmpty(roomName)) {
                continue;
            }
            String bindId = sipRoomJsonFieldText(o, "bind_id");
            String sipAccount = sipRoomJsonFieldText(o, "sip_account");
            String sipDomain = sipRoomJsonFieldText(o, "sip_domain");
            // callDuration is always written as 0; callMode and sipEnable default to 1, the other
            // flags to 0.
            int callDuration = 0;
            int callMode = sipRoomJsonFieldInt(o, "call_mode", 1);
            int vasStatus = sipRoomJsonFieldInt(o, "vas_status", 0);
            int vasEnable = sipRoomJsonFieldInt(o, "vas_enable", 0);
            int appEnable = sipRoomJsonFieldInt(o, "app_enable", 0);
            int sipEnable = sipRoomJsonFieldInt(o, "sip_enable", 1);
            String countryCode = sipRoomJsonFieldText(o, "country_code");
            // Multi-valued fields are joined with ';' after comma cleaning, so they stay inside
            // one CSV cell.
            String tels = joinSemicolonList(sipRoomJsonStringList(o, "tels"));
            String deliveryPin = sipRoomJsonDeliveryPinsJoined(o);
            String apartmentNameList = sipRoomOverseaResidentNamesForCsv(o);
            // Every text cell passes through sanitizeCsvCell, so commas in names cannot shift
            // columns.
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
        // An array with objects but no complete row leaves the CSV and the JSON untouched.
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
        
        // The CSV is overwritten, not appended; it reaches this point only when it had no data
        // rows.
        try(BufferedWriter w = new BufferedWriter(
                new OutputStreamWriter(
                        new FileOutputStream(csvPath), StandardCharsets.UTF_8))) {
            w.write("id,buildingName,unitName,roomName,sipAccount,sipDomain,callDuration,callMode,vasStatus,vasEnable,appEnable,sipEnable,countryCode,tels,deliveryPin,apartmentNameList\n");
            w.write(jb.toString());
        } catch (IOException e) {
            throw new MigrationIOException("sipJsonToCsv: write failed " + csvPath, e);
        }
        // The flag and the JSON removal follow only a successful write.
        markRoomSipMigrated(log);
        if ("OTA".equals(log)) {
            deleteOptionalFile(jsonPath);
        }
        logStep(log, "sip_room_info.json", "ok", jsonPath,
                "room_sip " + written + " row(s)" + ("OTA".equals(log) ? "; json removed" : "; staging json purged later")
                        + ("OTA".equals(log) ? "; migrate_room_sip=1" : ""));
        return trackSipRoomSumm(log, "ok");
    }

    private static String trackSipRoomSumm(String log, String val) {
        // Only OTA outcomes go into the summary map.
        if ("OTA".equals(log)) {
            putOtaSumm("sip_room_info.json", val);
        }
        return val;
    }

    private static String readWholeFileUtf8(File f) throws IOException {
        try(BufferedReader br = new BufferedReader(
                new InputStreamReader(
                        new FileInputStream(f), StandardCharsets.UTF_8))) {
            // Reads line by line, so line endings become '\n' and a trailing newline is always
            // added; the initial buffer is capped at 32 768 characters.
            StringWriter sw = new StringWriter(Math.min((int) f.length(), 32_768));
            String line;
            while ((line = br.readLine()) != null) {
                sw.append(line).append('\n');
            }
            return sw.toString();
        }
    }

    private static int countRoomSipCsvDataRows(String csvPath) {
        // A missing file counts as 0 rows, so the JSON conversion may run; blank lines and the
        // header are not counted.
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

    private static String sanitizeCsvCell(String s) {
        // Commas, CR and LF become spaces, then the result is trimmed. Example: " A, B\n" gives "A
        // B".
        if (s == null || s.isEmpty()) {
            return "";
        }
        return s.replace(',', ' ').replace('\r', ' ').replace('\n', ' ').trim();
    }

    private static String csvTailKeep(String cell) {
        // An empty last cell is written as one space, so the row never ends in a bare comma.
        return (cell == null || cell.isEmpty()) ? " " : cell;
    }

    private static void removeStalePath(String path, String log, String tag) {
        // Deletes anything at the path; a non-empty directory fails and is logged as failed.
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

    private static void purgeMigratedLegacySources(String log) {
        // Legacy sources are only removed once the migrated CSV has data rows. All paths here are
        // live paths, even in a restore.
        if (csvHasDataRows("/ixdavo/data/cloud/cloud_person.csv")) {
            removeStalePath("/ixdavo/cfg/users.txt", log, "purge_users_txt");
            removeStalePath("/ixdavo/cfg/http/users.txt", log, "purge_http");
        }
        if (csvHasDataRows("/ixdavo/data/local/local_person.csv")) {
            removeStalePath("/ixdavo/cfg/local_users.txt", log, "purge_local_users_txt");
            removeStalePath("/ixdavo/cfg/http/local_users.txt", log, "purge_http");
        }
        // For room SIP data the CSV only has to exist.
        if (new File("/ixdavo/data/cloud/room_sip.csv").isFile()) {
            removeStalePath("/ixdavo/cfg/sip_room_info.json", log, "purge_sip_room_json");
            removeStalePath("/ixdavo/cfg/http/sip_room_info.json", log, "purge_http");
        }
        // Each http copy is replaced by a link to the live file, or removed when the live file is
        // missing.
        ensureHttpSoftLink("/ixdavo/data/cloud/cloud_person.csv", "/ixdavo/cfg/http/cloud_person.csv", log, "cloud_person.csv");
        ensureHttpSoftLink("/ixdavo/data/local/local_person.csv", "/ixdavo/cfg/http/local_person.csv", log, "local_person.csv");
        ensureHttpSoftLink("/ixdavo/data/unlock.xml", "/ixdavo/cfg/http/unlock.xml", log, "unlock.xml");
        ensureHttpSoftLink("/ixdavo/data/cloud/room_sip.csv", "/ixdavo/cfg/http/room_sip.csv", log, "room_sip.csv");
        ensureHttpSoftLink("/ixdavo/data/cloud/cloud_access_group.csv", "/ixdavo/cfg/http/cloud_access_group.csv", log, "cloud_access_group.csv");
        ensureHttpSoftLink("/ixdavo/data/talk.xml", "/ixdavo/cfg/http/talk.xml", log, "talk.xml");
        ensureHttpSoftLink("/ixdavo/cfg/contacts.xml", "/ixdavo/cfg/http/contacts.xml", log, "contacts.xml");
        ensureHttpSoftLink("/ixdavo/cfg/concierge.xml", "/ixdavo/cfg/http/concierge.xml", log, "concierge.xml");
        ensureHttpSoftLink("/ixdavo/cfg/forward.xml", "/ixdavo/cfg/http/forward.xml", log, "forward.xml");
        // Salvage runs before the link step because ensureHttpSoftLink would remove the http copy.
        salvagePhonebookGroupsFromHttp(log);
        ensureHttpSoftLink("/ixdavo/cfg/phonebook_groups.xml", "/ixdavo/cfg/http/phonebook_groups.xml", log, "phonebook_groups.xml");
        ensureHttpSoftLink("/ixdavo/cfg/groups.xml", "/ixdavo/cfg/http/groups.xml", log, "groups.xml");
    }

    private static void salvagePhonebookGroupsFromHttp(String log) {
        // Nothing to salvage when the live file already declares groups.
        if (hasPhonebookGroupsFile("")) return;
        File http = new File("/ixdavo/cfg/http/phonebook_groups.xml");
        // The http copy must be a file of at least 16 bytes.
        if (!http.isFile() || http.length() < 16) return;
        String ck = new ExeCommand().run("readlink /ixdavo/cfg/http/phonebook_groups.xml", 5000).getResult();
        // A link that already points at the live file means there is no separate copy to salvage.
        if (!TextUtils.isEmpty(ck) && ck.contains("/ixdavo/cfg/phonebook_groups.xml")) return;
        dxml hp = new dxml();
        // Only a copy that loads and declares at least one group is taken.
        if (!hp.load("/ixdavo/cfg/http/phonebook_groups.xml") || hp.getInt("/sys/max", 0) <= 0) return;
        mkdirsForFile("/ixdavo/cfg/phonebook_groups.xml");
        String rs = new ExeCommand()
                .run("cp -f /ixdavo/cfg/http/phonebook_groups.xml /ixdavo/cfg/phonebook_groups.xml", 10000)
                .getResult();
        // Success is judged by the live file declaring groups after the copy.
        if (hasPhonebookGroupsFile("")) {
            logStep(log, "phonebook_groups.xml", "ok", "/ixdavo/cfg/phonebook_groups.xml",
                    "salvaged from http shadow max=" + hp.getInt("/sys/max", 0));
        } else {
            logStep(log, "phonebook_groups.xml", "failed", "/ixdavo/cfg/phonebook_groups.xml",
                    "salvage copy failed" + (TextUtils.isEmpty(rs) ? "" : " " + rs.trim()));
        }
    }

    private static boolean unlockDataHasRecords(String path) {
        File f = new File(path);
        // Files under 32 bytes are treated as holding no records without being parsed.
        if (!f.isFile() || f.length() < 32) return false;
        dxml p = new dxml();
        if (!p.load(path)) return false;
        return p.getInt("/logger/max", 0) > 0;
    }

    private static void purgeUnlockHttpShadow(String log) {
        // Replaces the http copy of unlock.xml with a link to the live file.
        ensureHttpSoftLink("/ixdavo/data/unlock.xml", "/ixdavo/cfg/http/unlock.xml", log, "unlock.xml");
    }

    private static void ensureHttpSoftLink(String real, String http, String log, String tag) {
        boolean realOk = new File(real).isFile();
        // The link counts as correct when readlink's output contains the live path.
        String ckRes = new ExeCommand().run("readlink " + http, 5000).getResult();
        boolean linked = !TextUtils.isEmpty(ckRes) && ckRes.contains(real);
        // Nothing to do when the live file exists and the link is already correct.
        if (realOk && linked) return;

        // Whatever is at the http path is removed first, whether a stale copy or a wrong link.
        if (new File(http).exists()) {
            removeStalePath(http, log, "purge_http");
        }
        // Without the live file the http path stays absent.
        if (!realOk) return;
        File httpParent = new File("/ixdavo/cfg/http/");
        if (!httpParent.isDirectory() && !httpParent.mkdirs()) {
            logStep(log, tag, "failed", http, "mkdir http failed");
            return;
        }
        // Creates the link through SysTalk.toSoftLink and logs it as a softlink.
        SysTalk.toSoftLink(real, http);
        logStep(log, tag, "ok", http, "softlink -> " + real);
    }

    private static void salvageUnlockDataFromHttp(String log) {
        // A live unlock.xml that already has records is left alone.
        if (unlockDataHasRecords("/ixdavo/data/unlock.xml")) return;
        File http = new File("/ixdavo/cfg/http/unlock.xml");
        // The http copy needs at least 32 bytes, must not already link to the live file, and must
        // hold records.
        if (!http.isFile() || http.length() < 32) return;
        String ck = new ExeCommand().run("readlink /ixdavo/cfg/http/unlock.xml", 5000).getResult();
        if (!TextUtils.isEmpty(ck) && ck.contains("/ixdavo/data/unlock.xml")) return;
        dxml hp = new dxml();
        if (!hp.load("/ixdavo/cfg/http/unlock.xml") || hp.getInt("/logger/max", 0) <= 0) return;
        mkdirsForFile("/ixdavo/data/unlock.xml");
        String rs = new ExeCommand().run("cp -f /ixdavo/cfg/http/unlock.xml /ixdavo/data/unlock.xml", 10000)
                .getResult();
        // Success is judged by the live file holding records after the copy.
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
     * Thrown for failed backups, writes or removals; runStep logs it as "abort" with its message
     * and the stack.
     */
    private static final class MigrationIOException extends RuntimeException {
        MigrationIOException(String msg) {
            super(msg);
        }

        MigrationIOException(String msg, Throwable cause) {
            super(msg, cause);
        }
    }

    private static void markCloudPersonMigrated(String log) {
        // userCloud=1 differs from the domestic value 0, so a later patchSysSpecialDisk would set
        // it back; in runOtaDisk the sys_special step runs before cloud_person_early.
        SysSpecial.migrate.userCloud = 1;
        writeMigrateFlag("/sys/migrate/userCloud", 1, log, "mark_userCloud");
    }

    private static void markLocalPersonMigrated(String log) {
        // user=2 likewise differs from the domestic value 0.
        SysSpecial.migrate.user = 2;
        writeMigrateFlag("/sys/migrate/user", 2, log, "mark_user");
    }

    private static void writeMigrateFlag(String xpath, int value, String log, String tag) {
        String url = SysSpecial.url;
        dxml p = new dxml();
        // A missing file is created with just this flag; a file that fails to load is not touched.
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

    private static String patchUnlockXml(String unlockUrl, String src) {

        // OTA first recovers records from an http copy when the live file has none.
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
        // Cards are rewritten as hex only when sys_secret.xml has mode 1 and display 0.
        boolean hexCard = unlockNeedHexCardDisplay(src);
        logStep(src, "unlock.xml.probe", "check", unlockUrl,
                "version=" + version + " max=" + max + " needHexCard=" + hexCard
                        + " " + unlockCardModeProbe(src));
        // Version 3 or later needs nothing; OTA still relinks the http copy.
        if (version >= 3) {
            if ("OTA".equals(src)) purgeUnlockHttpShadow(src);
            logStep(src, "unlock.xml", "unchanged", unlockUrl, "version=" + version + " max=" + max + " (already v3+)");
            return "unchanged";
        }
        // A file without records is left at its old version.
        if (max <= 0) {
            if ("OTA".equals(src)) purgeUnlockHttpShadow(src);
            logStep(src, "unlock.xml", "unchanged", unlockUrl, "max=0");
            return "unchanged";
        }
        if (!backup(unlockUrl, src)) {
            throw new MigrationIOException("patchUnlockXml: backup failed " + unlockUrl);
        }
        // Per-row counters feed the log line only.
        int convT = 0, convU = 0, convHexCard = 0;
        for (int i = 0; i < max; i++) {
            String tp = "/logger/d" + i + "/unlock_type";
            // Rows without unlock_type use -1, which the card test never matches.
            int t = xml.hasElement(tp) ? xml.getInt(tp, -1) : -1;
            // Version 0 files get unlock_type translated through the old table, and t holds the
            // new value for the card test below.
            if (version == 0 && xml.hasElement(tp)) {
                int nt = oldUnlockTypeToNew(t);
                if (nt != t) {
                    xml.setInt(tp, nt);
                    t = nt;
                    convT++;
                }
            }

            String up = "/logger/d" + i + "/user_type";
            // user_type changes for versions below 2: version 0 uses the old table, version 1 only
            // turns 0 into 1.
            if (version < 2 && xml.hasElement(up)) {
                int u = xml.getInt(up, -1);
                int nu = version == 0 ? oldUnlockUserTypeToNew(u) : (u == 0 ? 1 : u);
                if (nu != u) {
                    xml.setInt(up, nu);
                    convU++;
                }
            }
            // Only card rows whose number is pure decimal are rewritten.
            if (hexCard && isLegacyCardUnlockType(version, t)) {
                String nump = "/logger/d" + i + "/number";
                String raw = xml.getText(nump, "");
                String hex = decimalUnlockCardToHex(raw);
                if (hex != null && !hex.equals(raw)) {
                    xml.setText(nump, hex);
                    convHexCard++;
                }
            }
        }
        // Version 3 is written even when no row changed, so the file is not converted twice.
        xml.setInt("/logger/version", 3);
        xml.save(unlockUrl);

        if ("OTA".equals(src)) purgeUnlockHttpShadow(src);
        logStep(src, "unlock.xml", "ok", unlockUrl,
                "version " + version + "->3, unlock_type converted=" + convT + "/" + max
                        + ", user_type converted=" + convU + "/" + max
                        + ", card_num hex=" + convHexCard + "/" + max);
        return "ok";
    }

    private static boolean isLegacyCardUnlockType(int xmlVersion, int utype) {
        // Type 3 is a card row in any version; before version 2 a type 0 also counts.
        if (utype == 3) return true;
        return xmlVersion < 2 && utype == 0;
    }

    private static boolean unlockNeedHexCardDisplay(String src) {
        // A restore reads the staging sys_secret.xml, OTA the live one.
        String path = "RESTORE".equals(src) ? SysRecover.sys_secret_url : "/ixdavo/cfg/sys_secret.xml";
        if (!new File(path).isFile()) return false;
        dxml xml = new dxml();
        if (!xml.load(path)) return false;
        int mode = xml.getInt("/sys/mode", Integer.MIN_VALUE);
        if (mode == Integer.MIN_VALUE) mode = xml.getInt("sys/mode", Integer.MIN_VALUE);
        int display = xml.getInt("/sys/display", Integer.MIN_VALUE);
        if (display == Integer.MIN_VALUE) display = xml.getInt("sys/display", Integer.MIN_VALUE);
        // Both values must be found and equal to 1 and 0; a missing file or node gives false.
        return mode == 1 && display == 0;
    }

    private static String unlockCardModeProbe(String src) {
        // Same lookup as unlockNeedHexCardDisplay, as text for the probe log.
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

    private static String decimalUnlockCardToHex(String raw) {
        // Returns null for empty text or any non-digit, so such numbers stay unchanged.
        if (TextUtils.isEmpty(raw)) return null;
        String s = raw.trim();
        if (s.isEmpty()) return null;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < '0' || c > '9') return null;
        }
        try {
            BigInteger bi = new BigInteger(s);
            // Example: "305419896" gives "12345678"; "4095" gives "FFF", padded below to "0FFF".
            // Any all-digit number is read as decimal, so "1234" becomes "04D2".
            String hex = bi.toString(16).toUpperCase(Locale.US);

            // Odd-length results get a leading 0 so the hex string has whole bytes.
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
        // Example: ["a,b", null, " ", "c"] gives "a b;c".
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
        // Missing or JSON null gives ""; objects and arrays also give "".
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
        // Non-string primitives use their JSON text. Example: 5 gives "5" and true gives "true".
        return p.toString().trim();
    }

    private static int sipRoomJsonFieldInt(JsonObject o, String snake, int def) {
        // Missing or JSON null gives def.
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
                // Numeric strings are parsed after trimming; anything that fails gives def.
                // Example: "12" gives 12, "x" gives def.
                return Integer.parseInt(p.getAsString().trim());
            }
        } catch (Exception ignore) {
        }
        return def;
    }

    private static List<String> sipRoomJsonStringList(JsonObject o, String name) {
        // A missing or non-array field gives an empty list; nested objects and arrays are skipped.
        List<String> out = new ArrayList<String>();
        if (!o.has(name) || !o.get(name).isJsonArray()) {
            return out;
        }
        for (JsonElement el : o.getAsJsonArray(name)) {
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

    private static String sipRoomJsonDeliveryPinsJoined(JsonObject o) {
        // Only objects carrying a non-empty pinCode contribute.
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
        // Resident names are joined with ';' after comma cleaning.
        return joinSemicolonList(sipRoomJsonStringList(o, "residentNameList"));
    }

    private static boolean backup(String file, String src) {
        return true;
    }

    private static boolean mapLogoFromHttpFile(dxml xml, StringBuilder reasons) {
        // OTA reads the live http logo file; a restore passes its own path to mapLogoFromFile.
        return mapLogoFromFile(xml, reasons, "/sdcard/http/logo");
    }

    /** 指定路径 logo 文件 → special_advanced.logo；值域校验 {0,1}。 */
    private static boolean mapLogoFromFile(dxml xml, StringBuilder reasons, String path) {
        if (TextUtils.isEmpty(path)) return false;
        File src = resolveSdcardPath(path);
        if (!src.isFile()) return false;
        // Only the trimmed first line is parsed.
        String text = readFirstLine(src);
        if (text == null) {
            appendMap(reasons, "http/logo", "unreadable");
            return false;
        }
        int v;
        try {
            // Example: "1" maps to logo 1; "2" and "on" are logged as bad and leave the value
            // unchanged.
            v = Integer.parseInt(text);
        } catch (NumberFormatException e) {
            appendMap(reasons, "http/logo", "bad(" + text + ")");
            return false;
        }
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
        // Adds the final logo, background and unlock voice state to the reasons; any exception
        // only stops this reporting.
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
                // The unlock destination counts when found either at its literal path or under the
                // external storage root.
                boolean ok = dst.isFile() || resolveSdcardPath(unlock).isFile();
                appendMap(reasons, "unlock", unlock + " exists=" + (ok ? 1 : 0));
            }
        } catch (Throwable ignore) {
        }
    }

    /** sys 配置字段映射迁移；返回是否有改动 */
    private static boolean applySysMaps(dxml xml, StringBuilder reasons, String src) {
        boolean changed = false;
        // SIP accounts are mapped first, so later payload defaults see any h264 value they set.
        changed |= mapNewSip(xml, reasons);
        changed |= sanitizeLegacySipDisplayName(xml, reasons);

        // OTA maps the logo here only when the sdcard http content is visible; otherwise the CSV
        // phase maps it later.
        if ("OTA".equals(src) && isSdcardHttpReady()) {
            changed |= mapLogoFromHttpFile(xml, reasons);
        }

        // other.home_intro → preference.introduction（仅非空）
        String hi = xml.getText("/sys/other/home_intro");
        if (hi != null && !hi.trim().isEmpty()) {
            hi = hi.trim();
            String pi = xml.getText("/sys/preference/introduction", "");
            // Only a differing value is written, so a second run reports no change.
            if (!hi.equals(pi)) {
                xml.setText("/sys/preference/introduction", hi);
                changed = true;
                appendMap(reasons, "other.home_intro", "pref.intro");
            }
        }

        // other.font_size → preference.font（2→1，1→0，其他值跳过）
        int fs = xml.getInt("/sys/other/font_size", -1);
        if (fs == 1 || fs == 2) {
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
        // A non-empty wallpaper overwrites any background already set.
        if (wp != null && !wp.trim().isEmpty()) {
            xml.setText("/sys/background/file_path", wp.trim());
            changed = true;
            appendMap(reasons, "other.wallpaper", "bg.file_path=" + wp.trim());
        }

        // 背景为空时从 SD 卡旧壁纸候选中补齐（OTA 时需 /sdcard/http 就绪）
        String bgCur = xml.getText("/sys/background/file_path", "");
        if (TextUtils.isEmpty(bgCur) && (!"OTA".equals(src) || isSdcardHttpReady())) {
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
        // Only these two model strings lose their " SIP" suffix.
        if ("S617 SIP".equals(mdl) || "S615 SIP".equals(mdl)) {
            String nm = mdl.substring(0, mdl.length() - " SIP".length());
            xml.setText("/sys/special_advanced/model", nm);
            changed = true;
            appendMap(reasons, "model.sip_suffix", "special_advanced.model");
        }

        // 旧版有键空槽或 -1 未设置：按默认值补写
        changed |= fixLegacyDryContactInputTypes(xml, reasons);

        // /sys/address → /sys/preference/address（仅目标空时补齐，避免覆盖现有值）
        String topAddr = xml.getText("/sys/address");
        // The preference address is filled only when empty.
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
            if (mainRing < 0 && otherRing >= 0) {
                xml.setInt("/sys/sip/ring_code", otherRing);
                changed = true;
                appendMap(reasons, "sip_other.ring_code", "sip.ring_code");
            }
        }

        // sip_other.payload（>0）→ payload.h264，及 sip.payload（目标未设置时）
        {
            int cdPayload = xml.getInt("/sys/sip_other/payload", -1);
            // A present sip_other with payload 0 or less is only logged.
            if (xml.hasElement("/sys/sip_other") && cdPayload <= 0) {
                appendMap(reasons, "sip_other.payload", "skip(value=" + cdPayload + ")");
            }
            // A positive payload sets payload.h264 when it differs, and sip.payload only when that
            // is unset or 0 or less.
            if (cdPayload > 0) {
                int dmH264 = xml.hasElement("/sys/payload/h264") ? xml.getInt("/sys/payload/h264", -1) : -1;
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
            // Only a present value of 0 or more is mapped.
            if (pv >= 0) {
                int dst = xml.getInt("/sys/talk/video_active", -1);
                if (dst != pv) {
                    xml.setInt("/sys/talk/video_active", pv);
                    changed = true;
                    appendMap(reasons, "panel.video_active", "talk.video_active=" + pv);
                } else {
                    appendMap(reasons, "panel.video_active", "skip(talk.video_active already=" + dst + ")");
                }
                // Example: video_active 1 gives no_video 0; 0 gives no_video 1.
                int wantNoVideo = (pv == 1 ? 0 : 1);
                // A missing no_video node compares as Integer.MIN_VALUE, so it is always written.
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
        // Nothing is added unless at least one inputTypeN key exists, so files without dry-contact
        // settings stay untouched.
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
            // Only missing keys and -1 are replaced. Example: with inputType0=1 and inputType3
            // absent, keys 1 and 2 get 0, key 3 gets 2 and key 0 keeps 1.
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
        // The destination must be a regular file, looked up through the sdcard path mapping.
        return sdcardFileReady(dst);
    }

    private static boolean isDestTonePath(String dst) {
        // A destination already under the tone directory means the voice was migrated before.
        return !TextUtils.isEmpty(dst) && dst.startsWith("/ixdavo/data/prompt/tone");
    }

    /** 提示音复制到 /ixdavo/data/prompt/tone，返回目标路径，失败返回空串。 */
    private static String copyUnlockVoiceToTone(File src, String toneStem) {
        // Returns "" for a missing source or an empty stem, so callers fall back to the sdcard
        // path.
        if (src == null || !src.isFile() || TextUtils.isEmpty(toneStem)) return "";
        String name = src.getName();
        String ext = "wav";
        int dot = name.lastIndexOf('.');
        // The source extension is kept, defaulting to wav. Example: "chime.mp3" with stem
        // "unlock_success" gives /ixdavo/data/prompt/tone/unlock_success.mp3.
        if (dot >= 0 && dot < name.length() - 1) ext = name.substring(dot + 1);
        File dst = new File("/ixdavo/data/prompt/tone", toneStem + "." + ext);
        mkdirsForFile(dst.getPath());
        // A destination of the same size is not copied again.
        if (!dst.isFile() || dst.length() != src.length()) {
            utils.copyFileTo(src.getAbsolutePath(), dst.getAbsolutePath());
        }
        // Success is judged by the destination existing after the copy.
        return dst.isFile() ? dst.getPath() : "";
    }

    /** 外部存储绝对路径换成 /sdcard 前缀；其他路径原样返回。 */
    private static String toProjectSdcardPath(String path) {
        if (TextUtils.isEmpty(path) || path.startsWith("/sdcard")) return path;
        try {
            File ext = Environment.getExternalStorageDirectory();
            if (ext == null) return path;
            String root = ext.getPath();
            // Example with an external root of /mnt/ext: /mnt/ext/http/voice/1.wav becomes
            // /sdcard/http/voice/1.wav.
            if (path.startsWith(root)) return "/sdcard" + path.substring(root.length());
        } catch (Throwable ignore) {
        }
        return path;
    }

    /**
     * 路径是否指向 sdcard 语音目录
     */
    private static boolean isSdcardVoicePath(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        // Any path containing "/voice/" matches, not only the http voice directory.
        return path.startsWith("/sdcard/http/voice")
                || path.contains("/http/voice/")
                || path.contains("/voice/");
    }

    /**
     * 解析旧语音源：先按原路径查找，再按文件名在 /sdcard/http/voice 下查找
     */
    private static File resolveLegacyVoiceSrc(String srcPath, String srcName) {
        // Tries the path itself, then the same file name inside the legacy voice directory.
        if (!TextUtils.isEmpty(srcPath)) {
            File f = resolveSdcardPath(srcPath);
            if (f.isFile()) {
                return f;
            }
            String n = f.getName();
            if (!TextUtils.isEmpty(n)) {
                f = resolveSdcardPath(new File("/sdcard/http/voice", n).getPath());
                if (f.isFile()) {
                    return f;
                }
            }
        }
        // Then srcName inside the legacy voice directory; null when nothing is found.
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
        // Any of the three source nodes being non-empty counts.
        return !TextUtils.isEmpty(x.getText("/sys/unlock_volume/unlock_success_path", ""))
                || !TextUtils.isEmpty(x.getText("/sys/unlock_volume/path", ""))
                || !TextUtils.isEmpty(x.getText("/sys/unlock_volume/file_name", ""));
    }

    private static boolean mapUnlockVoiceFromOversea(dxml z, StringBuilder map) {
        boolean changed = false;
        // Row 0 is the only row allowed to use the unlock fallbacks.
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
        // Flow: skip if already in the tone directory or if the destination file exists outside
        // the sdcard voice folders; otherwise find a source, copy it to the tone directory and
        // point the destination nodes at it.
        String dezhi = srcDstDir[1], deze = srcDstDir[2], deval = srcDstDir[3];
        String destPath = z.getText(dezhi, "");
        if (isDestTonePath(destPath)) {
            return false;
        }
        // A ready destination inside a sdcard voice folder is still moved into the tone directory.
        if (voiceDestReady(destPath) && !isSdcardVoicePath(destPath)) {
            return false;
        }
        String srcPath = z.getText(srcDstDir[0], "");
        String srcName = "";
        // With fallbacks the source may come from /sys/unlock_volume/path and file_name, or from a
        // destination that itself lies in a sdcard voice folder.
        if (allowUnlockFallback) {
            if (TextUtils.isEmpty(srcPath)) {
                srcPath = z.getText("/sys/unlock_volume/path", "");
                srcName = z.getText("/sys/unlock_volume/file_name", "");
            }
            if (TextUtils.isEmpty(srcPath) && isSdcardVoicePath(destPath)) {
                srcPath = destPath;
                srcName = z.getText(deze, "");
            }
        }
        File src = resolveLegacyVoiceSrc(srcPath, srcName);
        // 源路径找不到时，扫描 sdcard 旧语音目录
        if ((src == null || !src.isFile()) && allowUnlockFallback) {
            // As a last resort any wav file in the legacy voice directory is used, preferring
            // 1.wav.
            src = findLegacyUnlockVoiceFile();
        }
        if (src == null || !src.isFile()) {
            return false;
        }
        // With no name from the config, the found file's name is stored.
        if (TextUtils.isEmpty(srcName)) {
            srcName = src.getName();
        }
        String copied = copyUnlockVoiceToTone(src, deval);
        // A failed copy keeps pointing at the sdcard file in /sdcard form instead of leaving the
        // destination empty.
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
        // 1.wav wins; otherwise the first .wav in the listing order, matched case-insensitively.
        File preferred = resolveSdcardPath("/sdcard/http/voice/1.wav");
        if (preferred.isFile()) {
            return preferred;
        }
        File dir = resolveSdcardPath("/sdcard/http/voice");
        File[] files = dir.listFiles();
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
        // Copies all ten custom prompt paths and file names, not just unlock success, then reloads
        // the sound map; reload errors are ignored.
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
        try {
            Sound.loadAlarmSoundPoolMap();
        } catch (Throwable throwable) {
        }
    }

    private static void syncSdcardExtrasJvm(dxml dx) {
        // Logo keeps the JVM value when the node is missing; background becomes "" when missing.
        syncUnlockVoiceJvm(dx);
        sys.special_advanced.logo = dx.getInt("/sys/special_advanced/logo", sys.special_advanced.logo);
        sys.background.file_path = dx.getText("/sys/background/file_path", "");
        try {
            // The broadcast is skipped when no context is available.
            if (SysTalk.mContext != null) {
                SysTalk.mContext.sendBroadcast(new Intent("action_set_desktop_bg"));
            }
        } catch (Throwable throwable) {
        }
    }

    /** sdcard 就绪后通知界面刷新桌面背景与联系人 */
    private static void refreshUiAfterSdcardReady() {
        // Three broadcasts: desktop background and two contact refreshes; errors are ignored.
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
        // Slot 0 maps to /sys/sip and slot 1 to /sys/sip/line_1; the source slot is removed in
        // every branch.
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
            // An empty slot (no user, register name, enable, domain or proxy) is removed; its h264
            // value is only kept when payload.h264 is unset or 0 or less.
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
            // A destination that already has an account is never overwritten; the source is
            // dropped and the map notes "skipped(dst filled", which buildSysMigrateVerdict looks
            // for.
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
            // Missing expiration defaults to 1800 and empty ports to 5060.
            int expires = z.getInt(src + "/expiration", 1800);
            String domPort = z.getText(src + "/port", "");
            String proxyPort = z.getText(src + "/proxy_port", "");
            int h264 = z.getInt(src + "/h264", 0);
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
            if (!TextUtils.isEmpty(domNorm)) {
                z.setText(dstVoip + "/proxy", "sip:" + domNorm + ":" + domPort);
            } else {
                z.setText(dstVoip + "/proxy", "sip:");
            }
            // A proxy becomes the outbound URI; without one outbound is cleared.
            if (!TextUtils.isEmpty(proxNorm)) {
                z.setText(dstVoip + "/outbound", "sip:" + proxNorm + ":" + proxyPort);
            } else {
                z.setText(dstVoip + "/outbound", "");
            }
            z.setText(dstVoip + "/outbound_port", proxyPort);
            if (h264 > 0) {
                z.setInt(dstVoip + "/payload", h264);
                // Slot 0 always sets both global payloads; slot 1 only fills payload.h264 when it
                // is unset or 0 or less.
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
        // Works only when SIP is unconfigured: no user under ex_user or user, and enable 0.
        String ex = z.getText("/sys/sip/ex_user", "");
        if (TextUtils.isEmpty(ex)) {
            ex = z.getText("/sys/sip/user", "");
        }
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
        // The display name counts as a leftover when it equals the model, the device name, one of
        // the two suffixed models, or the model plus " SIP".
        boolean legacyDev = dn.equals(model) || dn.equals(devName)
                || "S617 SIP".equals(dn) || "S615 SIP".equals(dn)
                || (!TextUtils.isEmpty(model) && dn.equals(model + " SIP"));
        if (!legacyDev) {
            return false;
        }
        z.setText("/sys/sip/display_name", "");
        String talkName = z.getText("/sys/talk/name", "");
        // The talk name is cleared too when it holds the same leftover.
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
        if (payload <= 0) {
            z.setInt("/sys/payload/h264", 102);
            changed = true;
            appendMap(map, "payload.h264", "default=102(legacy 0 unused)");
        }
        int smpay = z.hasElement("/sys/sip/payload")
                ? z.getInt("/sys/sip/payload", -1) : -1;
        if (smpay <= 0) {
            // sip.payload takes the payload.h264 value just ensured above.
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

        // getText may give null here, so it is normalised to "".
        String hi = z.getText("/sys/other/home_intro", "");
        if (hi == null) {
            hi = "";
        }
        String hiDest = z.getText("/sys/preference/introduction", "");
        boolean hiDestOk = !TextUtils.isEmpty(hiDest) && !"__UNSET__".equals(hiDest);
        // home_intro is removed when empty or already copied; a non-empty value with an empty or
        // __UNSET__ destination is kept and logged "KEEP unmapped", which buildSysMigrateVerdict
        // reports.
        if (z.hasElement("/sys/other/home_intro")) {
            if (TextUtils.isEmpty(hi.trim()) || hiDestOk) {
                changed |= removeSysNode(z, "/sys/other/home_intro");
            } else {
                appendMap(map, "other.home_intro",
                        "KEEP unmapped src len=" + hi.trim().length());
            }
        }
        // These nodes have been mapped above, or are not used further, and are always removed.
        changed |= removeSysNode(z, "/sys/other/font_size");
        changed |= removeSysNode(z, "/sys/other/dialpad");
        changed |= removeSysNode(z, "/sys/other/keypad");
        changed |= removeSysNode(z, "/sys/other/wallpaper");
        changed |= removeSysNode(z, "/sys/sip_other");

        String unlockDest = z.getText("/sys/volume/custom_prompt_unlock_success_path", "");
        boolean unlockDestOk = voiceDestReady(unlockDest);
        boolean unlockSrc = hasUnlockVolumeSrc(z);
        // The unlock source is kept while its destination file is missing; otherwise the whole
        // node goes.
        if (unlockSrc && !unlockDestOk) {
            appendMap(map, "unlock_volume", "keep pending dest not ready");
        } else if (unlockDestOk || z.hasElement("/sys/unlock_volume")) {
            changed |= removeSysNode(z, "/sys/unlock_volume");
        }

        changed |= removeSysNode(z, "/sys/panel/video_active");

        String sysAddr = z.getText("/sys/address", "");
        String prefAddr = z.getText("/sys/preference/address", "");
        // The old address is removed only when the preference copy holds the same text.
        if (!TextUtils.isEmpty(sysAddr) && sysAddr.equals(prefAddr)) {
            changed |= removeSysNode(z, "/sys/address");
        }
        return changed;
    }

    /** 删除不参与迁移的导出节点 */
    private static boolean stripSysExportedNodes(dxml sx, String map) {
        // The second parameter is the log source ("OTA" or "RESTORE"), not a map. Removes the
        // nodes exportConfigsFromSys has already read.
        boolean changed = false;
        changed |= removeSysNode(sx, "/sys/reboot_schedule");
        changed |= removeSysNode(sx, "/sys/device_manager_service");
        changed |= removeSysNode(sx, "/sys/cms");
        changed |= removeSysNode(sx, "/sys/auto_deploy");
        changed |= removeSysNode(sx, "/sys/phonebook/display_mode");
        changed |= removeSysNode(sx, "/sys/phonebook/hide_apt");
        changed |= removeSysNode(sx, "/sys/other/home_page_type");
        changed |= removeSysNode(sx, "/sys/other/home_icon_num");
        // Eight slots, matching the icon limit used by the homepage export.
        for (int i = 0; i < 8; i++) {
            changed |= removeSysNode(sx, "/sys/other/homeIconType" + i);
            changed |= removeSysNode(sx, "/sys/other/homeIconName" + i);
        }
        // Only OTA removes env_type, after ensureMqttEnvType has captured it.
        if ("OTA".equals(map)) {
            changed |= removeSysNode(sx, "/sys/env_type");
        }
        // Only a restore removes the linphone SIP node.
        if ("RESTORE".equals(map)) {
            changed |= removeSysNode(sx, "/sys/linphone_sip");
        }
        return changed;
    }

    private static boolean removeSysNode(dxml z, String xpath) {
        // Returns whether a node existed, so callers can OR results into their changed flag.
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
        if (host.regionMatches(true, 0, "sip:", 0, 4)) {
            host = host.substring(4);
        }
        int at = host.lastIndexOf('@');
        // An '@' at the very end is left in place.
        if (at >= 0 && at < host.length() - 1) {
            host = host.substring(at + 1);
        }
        int semi = host.indexOf(';');
        if (semi > 0) {
            host = host.substring(0, semi);
        }
        return host;
    }

    private static boolean sysSpecialIsDomestic(dxml s) {
        // Missing keys read as 0, so a file without the migrate section fails because password,
        // forward and the others must be non-zero.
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
        // Lists only the keys that differ, as "key from->to" pairs joined by ", ".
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
        // Text form of the nine target flags for the migrate_jvm log line.
        return "/sys/migrate/user=0 /sys/migrate/password=1 /sys/migrate/forward=1 "
                + "/sys/migrate/phonebook=2 /sys/migrate/concierge=1 /sys/migrate/concierge_cloud=1 "
                + "/sys/migrate/mqtt=1 /sys/migrate/userCloud=0 /sys/migrate/accessGroupCloud=1";
    }

    // 修补 sys_special 落盘，OTA 时记录摘要
    private static String trackSysSpecial(String map, String restorePath) {
        // Only OTA results go into the summary; restore callers keep the returned token
        // themselves.
        String fixed = patchSysSpecialDisk(restorePath, map);
        if ("OTA".equals(map)) {
            putOtaSumm("sys_special.xml", fixed);
        }
        return fixed;
    }

    // ========================================================================
    // sys_special.xml
    // ========================================================================
    private static String patchSysSpecialDisk(String sysSpecialPath, String tag) {
        // Returns "missing", "failed", "unchanged" or "ok"; a missing file is not created here.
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

        // Already domestic files are left as they are.
        boolean domestic = sysSpecialIsDomestic(x);

        if (domestic) {
            logStep(tag, "sys_special.xml", "unchanged", sysSpecialPath, "migrate flags already domestic");
            return "unchanged";
        }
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
        // A file that loads but declares no group counts as missing.
        return pg.load(path) && pg.getInt("/sys/max", 0) > 0;
    }

    private static boolean contactsNeedsPatch(dxml x, int max, String cfgRoot) {
        // Adds two live checks to the field test: legacy or non-zero group ids without a groups
        // file, and photos still waiting for a copy.
        boolean hasGroupFile = hasPhonebookGroupsFile(cfgRoot);
        return contactsNeedsPatch(x, max)
                || (!hasGroupFile && contactsHasNonZeroOrLegacyGroup(x, max))
                || contactsHasPendingPhotoCopy(x, max, cfgRoot);
    }

    private static boolean contactsHasNonZeroOrLegacyGroup(dxml x, int max) {
        // A legacy group element or any non-zero groupId counts.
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
        // Removes every legacy group element and sets every groupId to 0, adding missing ones;
        // rows already at 0 do not count as a change.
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
        // Any legacy tag, extra field or missing groupId means the file needs patching.
        return contactsHasLegacyTags(x, max) || contactsHasExtraFields(x, max) || contactsMissingGroupId(x, max);
    }

    private static boolean contactsMissingGroupId(dxml x, int max) {
        // One row without groupId is enough.
        for (int i = 0; i < max; i++) {
            if (!x.hasElement("/sys/d" + i + "/groupId")) {
                return true;
            }
        }
        return false;
    }

    private static boolean contactsHasExtraFields(dxml x, int max) {
        // Legacy group, photo or speedDial elements each count.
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
        // Old sip_account and apartmentNo elements count whether they are empty or not.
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
        // Called after the renames, so the values have been copied before these elements go.
        for (int i = 0; i < max; i++) {
            String row = "/sys/d" + i;
            x.removeElement(row + "/sip_account");
            x.removeElement(row + "/apartmentNo");
        }
    }

    private static void contactsApplyFieldRenames(dxml x, int max) {
        for (int i = 0; i < max; i++) {
            String row = "/sys/d" + i;
            String sip = x.getText(row + "/sip_account", "").trim();
            if (!sip.isEmpty()) {
                // A numeric account is stored as an int, anything else as text. Example: "1001"
                // becomes 1001, "A-12" stays "A-12".
                try {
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
        // Adds groupId 0 only where it is missing.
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
            // photo wins over icon as the file reference.
            String effectivePhoto = !photoPath.isEmpty() ? photoPath : iconRaw;
            if (effectivePhoto.isEmpty()) {
                continue;
            }
            String fileName = new File(effectivePhoto).getName();
            // A file already in the panel photo directory needs no copy.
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
        // Flow per row: group becomes groupId, the photo is copied or left pending, and speedDial
        // becomes speedEnable.
        String photoDir = resolveContactPhotosDir(cfgRoot);
        // The destination directory is created up front; its result is not checked.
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
            // Positive legacy group numbers are kept; zero or negative become 0.
            if (x.hasElement(row + "/group")) {
                int g = x.getInt(row + "/group", 0);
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
                // Photo already in place: icon is set to the file name and the photo tag removed.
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
                    // A copied photo replaces the icon and drops the photo tag.
                    String copiedName = copyContactPhoto(effectivePhoto, photoDir);
                    if (!copiedName.isEmpty()) {
                        copied++;
                        appendMap(copyMap, fileName, "copied src=" + (src != null ? src.getPath() : "-"));
                        x.setText(row + "/icon", copiedName);
                        x.removeElement(row + "/photo");
                    } else if (contactPhotoSourceExists(effectivePhoto, photoDir)
                            && sdcardExtrasShouldWait()) {
                        // The source exists but could not be copied and the sdcard may still be
                        // coming up: the row keeps its tags and the step reports pending.
                        waiting = true;
                        pending++;
                        appendMap(copyMap, fileName, "pending src=" + (src != null ? src.getPath() : "-"));
                    } else {
                        // Otherwise the row is given up: the photo tag goes, the icon stays as it
                        // was.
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
        // "pending" beats "ok", and "skip" means nothing was copied.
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
        // Looks only for old group elements, not for non-zero groupIds.
        for (int i = 0; i < max; i++) {
            if (x.hasElement("/sys/d" + i + "/group")) {
                return true;
            }
        }
        return false;
    }

    /** Prefers the staged ContactPhotos dir under cfgRoot, then the live one, then the default path. */
    private static String resolveContactPhotosDir(String cfgRoot) {
        // A restore first looks in the staging tree, then the live directory, then returns the
        // default path even if it does not exist.
        String cfgLayout = cfgPath(cfgRoot, "/sdcard/http/ContactPhotos");
        File cfgDir = resolveSdcardPath(cfgLayout);
        if (cfgDir.isDirectory()) {
            return cfgDir.getPath();
        }
        File defDir = resolveSdcardPath("/sdcard/http/ContactPhotos");
        if (defDir.isDirectory()) {
            return defDir.getPath();
        }
        return "/sdcard/http/ContactPhotos";
    }

    private static void purgeContactPhotosDir(String cfgRoot, String tag) {
        // Removes the legacy photo directory once every photo has been handled.
        String dirPath = resolveContactPhotosDir(cfgRoot);
        File dir = new File(dirPath);
        if (!dir.isDirectory()) {
            return;
        }
        String[] names = dir.list();
        if (names != null) {
            utils.deleteDir(dirPath);
        }
        // A directory that is gone after the delete also counts as purged.
        if (dir.delete()) {
            logStep(tag, "ContactPhotos", "ok", dirPath, "purged after migrate");
        } else if (!dir.exists()) {
            logStep(tag, "ContactPhotos", "ok", dirPath, "purged after migrate");
        } else {
            logStep(tag, "ContactPhotos", "failed", dirPath, "dir not removed");
        }
    }

    private static String copyContactPhoto(String photoPath, String photoDir) {
        // The copy is named after the resolved source file; a destination of the same size is not
        // copied again.
        File src = resolveContactPhotoSrc(photoPath, photoDir);
        if (src == null) {
            return "";
        }
        String fileName = src.getName();
        File dest = new File("/sdcard/http/photo", fileName);
        if (src.isFile() && (!dest.isFile() || dest.length() != src.length())) {
            utils.copyFileTo(src.getAbsolutePath(), dest.getAbsolutePath());
        }
        // Returns the file name only when the destination exists afterwards.
        return dest.isFile() ? fileName : "";
    }

    private static File resolveContactPhotoSrc(String photoPath, String photoDir) {
        // Looks for the file name inside photoDir, then treats the path as relative to
        // /sdcard/http. Example: "ContactPhotos/a.jpg" tries photoDir/a.jpg, then
        // /sdcard/http/ContactPhotos/a.jpg.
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
        // True only for a resolved regular file.
        File src = resolveContactPhotoSrc(photoPath, photoDir);
        return src != null && src.isFile();
    }

    private static boolean patchContactsFieldsEarly(String contactsPath, String tag) {
        // Disk-phase variant: always returns true, and copies no photos since the sdcard may not
        // be ready.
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
        // Slot count is limited to 0..128.
        int max = clampSlotCount(Math.max(0, x.getInt("/sys/max", 0)));
        boolean legacyTags = contactsHasLegacyTags(x, max);
        boolean extraFields = contactsHasExtraFields(x, max);
        // Only legacy tags and extra fields trigger a write; missing groupIds wait for
        // patchContactsDisk.
        if (!legacyTags && !extraFields) {
            logStep(tag, "contacts_fields", "unchanged", contactsPath, "no sip_account/aptNo/group/speedDial");
            return true;
        }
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
        // The result is not used by the OTA caller; only exceptions count there.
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
            String photoPath = x.getText(row + "/photo", "").trim();
            // icon is filled with the photo's file name only when empty; the photo tag itself
            // stays for the CSV phase.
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
            // The verdict line is still logged so every run shows the photo state.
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
        int max = x.getInt("/sys/max", 0);
        if (max < 0) {
            max = 0;
        }
        max = clampSlotCount(max);
        // The groups file is checked before any change, so a group file created below does not
        // affect the reset rule.
        boolean hasGroupFile = hasPhonebookGroupsFile(cfgRoot);
        boolean needsPatch = contactsNeedsPatch(x, max, cfgRoot);
        String probeDetail = "max=" + max
                + "; need_patch=" + needsPatch
                + "; legacy_tags=" + contactsHasLegacyTags(x, max)
                + "; has_phonebook_groups=" + hasGroupFile;
        logStep(tag, "contacts.xml.probe", "check", contactsPath, probeDetail);
        if (!needsPatch) {
            logD("patchContactsDisk: unchanged " + contactsPath);
            // Even an unchanged file may need the default group written.
            ensureDefaultPhonebookGroup(cfgRoot, tag, x, max);
            logStep(tag, "contacts.xml", "unchanged", contactsPath, "no legacy fields in " + max + " slots");
            logContactPhotoVerdict(tag, x, max);
            if ("OTA".equals(tag)) {
                putOtaSumm("contacts.xml", "unchanged");
            }
            return "unchanged";
        }
        if (!backup(contactsPath, tag)) {
            throw new MigrationIOException("patchContactsDisk: backup failed " + contactsPath);
        }
        StringBuilder diff = new StringBuilder();
        boolean legacy = contactsHasLegacyTags(x, max);
        // Read before migration, because contactsMigrateExtra removes the group elements.
        boolean legacyGroup = contactsHasLegacyGroupElement(x, max);
        boolean pending = false;
        if (legacy) {
            contactsApplyFieldRenames(x, max);
            contactsRemoveLegacyTags(x, max);
            appendMap(diff, "sip_account/aptNo", "sipAccount/apartment");
        }
        // The photo copy path also runs when only a pending copy remains and no extra field is
        // left.
        if (contactsHasExtraFields(x, max) || contactsHasPendingPhotoCopy(x, max, cfgRoot)) {
            pending = contactsMigrateExtra(x, max, cfgRoot, tag);
            appendMap(diff, "group/photo/speedDial", "groupId/icon/speedEnable");
            // The legacy photo directory is deleted only when no copy is pending.
            if (!pending) {
                purgeContactPhotosDir(cfgRoot, tag);
            } else {
                appendMap(diff, "ContactPhotos", "keep pending copy fail");
            }
        } else if (contactsMissingGroupId(x, max)) {
            // Without extras, missing groupIds are just set to 0.
            contactsEnsureGroupIdDefaults(x, max);
            appendMap(diff, "groupId", "default=0");
        }
        // Without a groups file, group ids would point nowhere: reset them unless legacy groups were migrated.
        if (!hasGroupFile && !legacyGroup && contactsResetAllGroupIds(x, max)) {
            appendMap(diff, "groupId", "default=0 (no phonebook_groups.xml)");
        }
        // The file is saved even with pending photos, so completed rows are not redone.
        x.save(contactsPath);
        // Runs after the save, with the document's current group values.
        ensureDefaultPhonebookGroup(cfgRoot, tag, x, max);
        // "pending" makes runOtaCsv keep the stash and try again.
        String status = pending ? "pending" : "ok";
        logStep(tag, "contacts.xml", status, contactsPath, diff + " (slots=" + max + ")");
        logContactPhotoVerdict(tag, x, max);
        if ("OTA".equals(tag)) {
            putOtaSumm("contacts.xml", status);
        }
        return status;
    }

    private static void logContactPhotoVerdict(String tag, dxml x, int max) {
        // Counts icons present or missing in the panel photo directory and leftover photo tags;
        // errors are logged as failed.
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
            // "ok" only when every icon exists and no photo tag is left.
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
        // Only needed when some contact sits in group 0 or a non-positive legacy group.
        if (!contactsNeedDefaultGroup(contacts, contactMax)) {
            return;
        }
        String path = cfgPath(cfgRoot, "/ixdavo/cfg/phonebook_groups.xml");
        dxml groups = new dxml();
        // A groups file that cannot be loaded is left alone.
        if (new File(path).isFile()) {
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
        // An existing group with id 0 means nothing to add.
        for (int i = 0; i < max; i++) {
            if (groups.getInt("/sys/d" + i + "/id", Integer.MIN_VALUE) == 0) {
                return;
            }
        }
        boolean fileExisted = new File(path).isFile();
        if (fileExisted) {
            if (!backup(path, tag)) {
                throw new MigrationIOException("ensureDefaultPhonebookGroup: backup failed " + path);
            }
        }
        // The new group is inserted at d0 and existing groups shift down by one. Example: ids 3
        // and 5 become d0=0, d1=3, d2=5 with max 3.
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

    private static boolean contactsNeedDefaultGroup(dxml p, int max) {
        // A legacy group of 0 or less, or a groupId of 0, requires the default group.
        for (int i = 0; i < max; i++) {
            String base = "/sys/d" + i;
            if (p.hasElement(base + "/group")) {
                int g = p.getInt(base + "/group", 0);
                if (g <= 0) return true;
            }
            if (p.hasElement(base + "/groupId")) {
                if (p.getInt(base + "/groupId", -1) == 0) return true;
            }
        }
        return false;
    }

    private static void resetAccessLog() { sAcc.reset(); }

    private static void resetSysAccessCsvSide() { sAcc.resetCsv(); }

    private static void logAccessMerged(String logSource, String stagingPre) {
        // Logs once per reset and only after patchSysAccessDisk has recorded a path and an
        // outcome.
        if (sAcc.logDone) return;
        if (TextUtils.isEmpty(sAcc.cfgPath) || sAcc.dtmf == null) return;
        sAcc.logDone = true;
        // Paths are shown relative to the staging root.
        String pc = relPath(stagingPre, sAcc.cfgPath);
        StringBuilder m = new StringBuilder(380);
        m.append("sys_access.xml | ");
        m.append(sAcc.dtmf);
        m.append(" | path=");
        m.append(pc);
        m.append(" | dtmf=");
        if ("missing".equals(sAcc.dtmf)) {
            m.append("absent");
        } else if ("failed".equals(sAcc.dtmf)) {
            m.append("load_fail");
        } else if ("ok".equals(sAcc.dtmf)) {
            m.append("dtmf_*->dtmfs_*");
        } else {
            m.append("noop");
        }
        // A group count of 0 or more means the CSV was written.
        if (sAcc.groupCount >= 0) {
            m.append(" | groups=ok,count=");
            m.append(sAcc.groupCount);
            m.append(",csv=");
            m.append(relPath(stagingPre, sAcc.groupCsv));
            m.append(",xml_group=");
            m.append(sAcc.xmlGroupStripped ? "stripped" : "unchanged");
        } else {
            m.append(" | groups=skip | ");
            m.append(whyNoAccessCsv(stagingPre == null ? "" : stagingPre));
        }
        logFile(logSource, m.toString());
        if ("OTA".equals(logSource) && !"missing".equals(sAcc.dtmf) && !"failed".equals(sAcc.dtmf)) {
            // Counts as changed when dtmf nodes moved, groups were exported or groups were
            // stripped.
            boolean changed = "ok".equals(sAcc.dtmf) || sAcc.groupCount >= 0 || sAcc.xmlGroupStripped;
            putOtaSumm("sys_access.xml", changed ? "ok" : "unchanged");
        }
    }

    private static String patchSysAccessDisk(String sysAccessPath, String logSource) {
        // Records the outcome in sAcc instead of logging a step; logAccessMerged writes the line
        // later.
        sAcc.cfgPath = sysAccessPath;
        if (!new java.io.File(sysAccessPath).isFile()) {
            logD("patchSysAccessDisk: absent " + sysAccessPath);
            sAcc.dtmf = "missing";
            if ("OTA".equals(logSource)) putOtaSumm("sys_access.xml", "missing");
            return "missing";
        }
        dxml p = new dxml();
        if (!p.load(sysAccessPath)) {
            logD("patchSysAccessDisk: LOAD_FAIL " + sysAccessPath);
            sAcc.dtmf = "failed";
            if ("OTA".equals(logSource)) putOtaSumm("sys_access.xml", "failed");
            return "failed";
        }
        // Files without old dtmf nodes are left untouched.
        if (!sysAccessHasLegacyDtmfNodes(p)) {
            logD("patchSysAccessDisk: unchanged " + sysAccessPath);
            sAcc.dtmf = "unchanged";
            return "unchanged";
        }
        if (!backup(sysAccessPath, logSource)) {
            throw new MigrationIOException("patchSysAccessDisk: backup failed " + sysAccessPath);
        }
        sysAccessMigrateDtmfToDtmfs(p);
        p.save(sysAccessPath);
        sAcc.dtmf = "ok";
        return "ok";
    }

    private static boolean sysAccessHasLegacyDtmfNodes(dxml p) {
        // Checks dtmf_0 to dtmf_2 only.
        for (int i = 0; i < 3; i++) {
            final String oldP = "/access/lock/dtmf_" + i;
            if (p.hasElement(oldP)) return true;
            if (!TextUtils.isEmpty(p.getText(oldP, "").trim())) return true;
        }
        return false;
    }

    /** 将 /access/lock/dtmf_* 迁移到 dtmfs_*（新字段为空时才写入），并移除 dtmf_* 节点。 */
    private static void sysAccessMigrateDtmfToDtmfs(dxml p) {
        for (int i = 0; i < 3; i++) {
            final String oldP = "/access/lock/dtmf_" + i;
            final String newP = "/access/lock/dtmfs_" + i;
            String old = p.getText(oldP, "").trim();
            if (!old.isEmpty()) {
                String cur = p.getText(newP, "").trim();
                // An existing dtmfs value is never overwritten.
                if (cur.isEmpty()) {
                    p.setText(newP, old);
                }
            }
            // The old node is removed in every case, also when its value was dropped.
            p.removeElement(oldP);
        }
    }

    // ===================== concierge.xml: sip_account -> sipAccount; optional sys/code + sys/enable from sys_special =====================

    private static boolean conciergeHasLegacySipAccount(dxml p, int max) {
        // A sip_account element in any row counts, empty or not.
        for (int i = 0; i < max; i++) {
            final String BASE = "/sys/d" + i;
            if (p.hasElement(BASE + "/sip_account")) return true;
            String oldS = p.getText(BASE + "/sip_account", "").trim();
            if (!TextUtils.isEmpty(oldS)) return true;
        }
        return false;
    }

    private static void conciergeRemoveLegacySipAccount(dxml p, int max) {
        for (int i = 0; i < max; i++) {
            final String BASE = "/sys/d" + i;
            p.removeElement(BASE + "/sip_account");
        }
    }

    private static void conciergeApplySipRename(dxml p, int max) {
        // Same numeric-or-text rule as contacts.
        for (int i = 0; i < max; i++) {
            final String BASE = "/sys/d" + i;
            String oldS = p.getText(BASE + "/sip_account", "").trim();
            if (oldS.isEmpty()) continue;
            try {
                p.setInt(BASE + "/sipAccount", Integer.parseInt(oldS));
            } catch (NumberFormatException e) {
                p.setText(BASE + "/sipAccount", oldS);
            }
        }
    }

    private static String patchConciergeDisk(String conciergePath, String logSource) {
        java.io.File f = new java.io.File(conciergePath);
        if (!f.isFile()) {
            logD("patchConciergeDisk: absent " + conciergePath);
            logStep(logSource, "concierge.xml", "missing", conciergePath, "absent");
            if ("OTA".equals(logSource)) putOtaSumm("concierge.xml", "missing");
            return "missing";
        }
        dxml p = new dxml();
        if (!p.load(conciergePath)) {
            logD("patchConciergeDisk: LOAD_FAIL " + conciergePath);
            logStep(logSource, "concierge.xml", "failed", conciergePath, "xml load fail");
            if ("OTA".equals(logSource)) putOtaSumm("concierge.xml", "failed");
            return "failed";
        }
        // Slots are limited to 0..128.
        int mMax = p.getInt("/sys/max", 0);
        if (mMax < 0) {
            mMax = 0;
        }
        mMax = clampSlotCount(mMax);
        // Call code and enable come from sys_special.xml: staging for a restore, live for OTA.
        String dstSp = "RESTORE".equals(logSource)
                ? cfgPath(SysRecover.parent_url, "/ixdavo/cfg/sys_special.xml")
                : "/ixdavo/cfg/sys_special.xml";
        String desiredCode = "";
        int desiredEnable = Integer.MIN_VALUE;
        if (new java.io.File(dstSp).isFile()) {
            dxml sp = new dxml();
            if (sp.load(dstSp)) {
                desiredCode = readLegacyConciergeCallCode(sp);
                desiredEnable = sp.getInt("/sys/concierge/concierge_enable", Integer.MIN_VALUE);
                if (desiredEnable == Integer.MIN_VALUE) {
                    desiredEnable = sp.getInt("/sys/quick/concierge_enable", Integer.MIN_VALUE);
                }
                logStep(logSource, "sys_special.probe", "concierge", dstSp, snapshotSysSpecialConcierge(sp));
            } else {
                logStep(logSource, "sys_special.probe", "failed", dstSp, "load fail for concierge");
            }
        } else {
            logStep(logSource, "sys_special.probe", "missing", dstSp, "no sys_special for concierge");
        }
        // Both path forms are read; an empty code under either form is replaced.
        String curCode = p.getText("sys/code", "");
        if (TextUtils.isEmpty(curCode)) curCode = p.getText("/sys/code", "");
        boolean needCode = !TextUtils.isEmpty(desiredCode) && TextUtils.isEmpty(curCode);
        // Enable is only written when the legacy value is 0 or 1 and differs from the current one.
        boolean needEnable = desiredEnable == 0 || desiredEnable == 1;
        if (needEnable) {
            int cur;
            if (p.hasElement("sys/enable") || p.hasElement("/sys/enable")) {
                cur = p.getInt("sys/enable", p.getInt("/sys/enable", Integer.MIN_VALUE));
            } else {
                cur = Integer.MIN_VALUE;
            }
            needEnable = cur != desiredEnable;
        }
        boolean needSipRename = conciergeHasLegacySipAccount(p, mMax);
        logStep(logSource, "concierge.xml.probe", "check", conciergePath,
                "sp=" + dstSp + "; desired_code=" + probeNonEmpty(desiredCode) + "; cur_code=" + probeNonEmpty(curCode) +
                        "; desired_enable=" + (desiredEnable == Integer.MIN_VALUE ? "absent" : String.valueOf(desiredEnable)) +
                        "; need_code=" + needCode + "; need_enable=" + needEnable + "; need_sip_rename=" + needSipRename +
                        "; max=" + mMax);
        // Nothing to change: the file is not written.
        if (!needSipRename && !needCode && !needEnable) {
            logD("patchConciergeDisk: unchanged " + conciergePath);
            logStep(logSource, "concierge.xml", "unchanged", conciergePath, "no legacy sip_account / code / enable change");
            if ("OTA".equals(logSource)) putOtaSumm("concierge.xml", "unchanged");
            return "unchanged";
        }
        if (!backup(conciergePath, logSource)) {
            throw new MigrationIOException("patchConciergeDisk: backup failed " + conciergePath);
        }
        String changed = "";
        // Renames happen before the old elements are removed.
        if (needSipRename) {
            conciergeApplySipRename(p, mMax);
            conciergeRemoveLegacySipAccount(p, mMax);
            changed = "sip_account→sipAccount rows=" + mMax;
        }
        if (needCode) {
            p.setText("sys/code", desiredCode);
            changed = TextUtils.isEmpty(changed) ? "sys/code=" + desiredCode : changed + "; sys/code=" + desiredCode;
        }
        if (needEnable) {
            p.setInt("sys/enable", desiredEnable);
            changed = TextUtils.isEmpty(changed) ? "sys/enable=" + desiredEnable : changed + "; sys/enable=" + desiredEnable;
        }
        p.save(conciergePath);
        logStep(logSource, "concierge.xml", "ok", conciergePath, TextUtils.isEmpty(changed) ? "noop" : changed);
        if ("OTA".equals(logSource)) putOtaSumm("concierge.xml", "ok");
        return "ok";
    }

    private static boolean forwardHasLegacySipAccount(dxml p, int max) {
        for (int i = 0; i < max; i++) {
            final String BASE = "/sys/d" + i;
            if (p.hasElement(BASE + "/sip_account")) return true;
            String oldS = p.getText(BASE + "/sip_account", "").trim();
            if (!TextUtils.isEmpty(oldS)) return true;
        }
        return false;
    }

    private static int clampSlotCount(int max) {
        // Example: 500 gives 128, -3 gives 0.
        if (max < 0) return 0;
        return Math.min(max, 128);
    }

    private static int forwardScanMax(dxml p) {
        // A positive max is used as is; otherwise the highest present dN slot decides. Example:
        // d0, d1 and d4 present give 5.
        int m = clampSlotCount(p.getInt("/sys/max", 0));
        if (m > 0) return m;
        for (int i = 0; i < 128; i++) {
            if (p.hasElement("/sys/d" + i)) {
                m = i + 1;
            }
        }
        return m;
    }

    private static boolean isDashedRoomText(String room) {
        // True when a dash sits somewhere other than the first or last position. Example:
        // "1-2-101" is true, "-101" and "101-" are false.
        if (room == null) return false;
        String t = room.trim();
        int i = t.indexOf('-');
        return i > 0 && i < t.length() - 1;
    }

    private static int parseDashedRoomLastSegment(String roomText) {
        // The last segment must be a non-negative integer. Example: "1-2-101" gives 101, "1-A"
        // gives -1.
        String t = roomText.trim();
        int idx = t.lastIndexOf('-');
        String tail = idx >= 0 ? t.substring(idx + 1).trim() : t;
        try {
            int v = Integer.parseInt(tail);
            return v >= 0 ? v : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static boolean forwardNeedsDashedRoomParse(dxml p, int max) {
        for (int i = 0; i < max; i++) {
            String BASE = "/sys/d" + i;
            if (isDashedRoomText(p.getText(BASE + "/room", ""))) return true;
        }
        return false;
    }

    private static int forwardParseDashedRooms(dxml p, int max, String logSource, StringBuilder changedSumm) {
        int n = 0;
        for (int i = 0; i < max; i++) {
            String BASE = "/sys/d" + i;
            String rawRoom = p.getText(BASE + "/room", "");
            if (!isDashedRoomText(rawRoom)) continue;
            rawRoom = rawRoom.trim();
            int room = parseDashedRoomLastSegment(rawRoom);
            // Unparsable rooms are logged and left unchanged.
            if (room < 0) {
                appendMap(changedSumm, "d" + i + ".room", "parse_fail raw=" + rawRoom);
                logStep(logSource, "forward.xml.room", "failed", BASE, "raw=" + rawRoom + " last-segment not int");
                continue;
            }
            String bur = p.getText(BASE + "/bur", "");
            p.setInt(BASE + "/room", room);
            // An empty bur keeps the full dashed text, so the address survives the room being
            // reduced to a number.
            if (TextUtils.isEmpty(bur)) {
                bur = rawRoom;
                p.setText(BASE + "/bur", bur);
            }
            appendMap(changedSumm, "d" + i + ".room", rawRoom + "→" + room + " bur=" + bur);
            logStep(logSource, "forward.xml.room", "ok", BASE, "src=" + rawRoom + " dst.room=" + room + " dst.bur=" + bur);
            n++;
        }
        return n;
    }

    private static boolean forwardNeedsBurFill(dxml p, int max) {
        // A dashed room, or a numeric room without bur, means bur must be filled.
        for (int i = 0; i < max; i++) {
            String BASE = "/sys/d" + i;
            if (isDashedRoomText(p.getText(BASE + "/room", ""))) return true;
            int r = p.getInt(BASE + "/room", -1);
            if (r < 0) continue;
            if (TextUtils.isEmpty(p.getText(BASE + "/bur", ""))) return true;
        }
        return false;
    }

    private static String buildForwardBur(int room, int panelMode, int nUnit, int buildDef, int unitDef) {
        // Panel mode 1 prefixes the building, and the unit too when there is more than one unit.
        // Example: building 3, unit 1, room 101 gives "3-101" with nUnit 1, "3-1-101" otherwise,
        // and "101" in other modes.
        if (panelMode == 1) {
            if (nUnit == 1) {
                return buildDef + "-" + room;
            }
            return buildDef + "-" + unitDef + "-" + room;
        }
        return String.valueOf(room);
    }

    private static int forwardFillBur(dxml p, int max, String logSource) {
        // Panel values come from the staging sys.xml for a restore, the live one otherwise;
        // defaults are mode 0, nUnit 0, building 1, unit 1.
        String sysPath = "RESTORE".equals(logSource) && SysRecover.parent_url != null
                ? cfgPath(SysRecover.parent_url, "/ixdavo/cfg/sys.xml")
                : "/ixdavo/cfg/sys.xml";
        int panelMode = 0, nUnit = 0, buildDef = 1, unitDef = 1;
        if (new java.io.File(sysPath).isFile()) {
            dxml sp = new dxml();
            if (sp.load(sysPath)) {
                panelMode = sp.getInt("/sys/panel/mode", 0);
                nUnit = sp.getInt("/sys/panel/nUnit", 0);
                buildDef = sp.getInt("/sys/talk/building", 1);
                unitDef = sp.getInt("/sys/talk/unit", 1);
            }
        }
        int filled = 0;
        for (int i = 0; i < max; i++) {
            String BASE = "/sys/d" + i;
            int room = p.getInt(BASE + "/room", -1);
            if (room < 0) continue;
            // Only rows with a numeric room and an empty bur are filled.
            if (!TextUtils.isEmpty(p.getText(BASE + "/bur", ""))) continue;
            String want = buildForwardBur(room, panelMode, nUnit, buildDef, unitDef);
            p.setText(BASE + "/bur", want);
            filled++;
        }
        return filled;
    }

    private static void forwardRemoveLegacySipAccount(dxml p, int max) {
        for (int i = 0; i < max; i++) {
            String BASE = "/sys/d" + i;
            p.removeElement(BASE + "/sip_account");
        }
    }

    private static void forwardApplySipRename(dxml p, int max) {
        for (int i = 0; i < max; i++) {
            final String BASE = "/sys/d" + i;
            String oldS = p.getText(BASE + "/sip_account", "").trim();
            if (oldS.isEmpty()) continue;
            try {
                p.setInt(BASE + "/sipAccount", Integer.parseInt(oldS));
            } catch (NumberFormatException e) {
                p.setText(BASE + "/sipAccount", oldS);
            }
        }
    }

    private static String patchForwardDisk(String forwardPath, String logSource) {
        if (!new java.io.File(forwardPath).isFile()) {
            logD("patchForwardDisk: absent " + forwardPath);
            logStep(logSource, "forward.xml", "missing", forwardPath, "absent");
            if ("OTA".equals(logSource)) putOtaSumm("forward.xml", "missing");
            return "missing";
        }
        dxml p = new dxml();
        if (!p.load(forwardPath)) {
            logD("patchForwardDisk: LOAD_FAIL " + forwardPath);
            logStep(logSource, "forward.xml", "failed", forwardPath, "xml load fail");
            if ("OTA".equals(logSource)) putOtaSumm("forward.xml", "failed");
            return "failed";
        }
        // forwardScanMax also covers files whose max is missing.
        int mMax = forwardScanMax(p);
        boolean needSipRename = forwardHasLegacySipAccount(p, mMax);
        boolean needDashedRoom = forwardNeedsDashedRoomParse(p, mMax);
        boolean needBurFill = forwardNeedsBurFill(p, mMax);
        String rawRoom0 = p.getText("/sys/d0/room", "");
        logStep(logSource, "forward.xml.probe", "check", forwardPath,
                "max=" + mMax + "; need_sip_rename=" + needSipRename + "; need_dashed_room=" + needDashedRoom
                        + "; need_bur=" + needBurFill + "; d0.room=" + (TextUtils.isEmpty(rawRoom0) ? "-" : rawRoom0)
                        + "; d0.bur=" + p.getText("/sys/d0/bur", "-"));
        if (!needSipRename && !needDashedRoom && !needBurFill) {
            logD("patchForwardDisk: unchanged " + forwardPath);
            logStep(logSource, "forward.xml", "unchanged", forwardPath, "no sip_account/dashed-room/bur fill in " + mMax + " slots");
            if ("OTA".equals(logSource)) putOtaSumm("forward.xml", "unchanged");
            return "unchanged";
        }
        if (!backup(forwardPath, logSource)) {
            throw new MigrationIOException("patchForwardDisk: backup failed " + forwardPath);
        }
        StringBuilder changed = new StringBuilder();
        StringBuilder roomMaps = new StringBuilder();
        // Dashed rooms are parsed first, so the bur fill below only handles rows still without
        // bur.
        if (needDashedRoom) {
            int parsed = forwardParseDashedRooms(p, mMax, logSource, roomMaps);
            changed.append("dashed_room parsed=").append(parsed);
            if (roomMaps.length() > 0) {
                changed.append(" [").append(roomMaps).append("]");
            }
        }
        if (needSipRename) {
            forwardApplySipRename(p, mMax);
            forwardRemoveLegacySipAccount(p, mMax);
            if (changed.length() > 0) changed.append("; ");
            changed.append("sip_account→sipAccount slots=").append(mMax);
        }
        // The fill also runs after dashed parsing, to cover rows that were numeric all along.
        if (needBurFill || needDashedRoom) {
            int bf = forwardFillBur(p, mMax, logSource);
            if (changed.length() > 0) changed.append("; ");
            changed.append("bur filled=").append(bf);
        }
        p.save(forwardPath);
        logStep(logSource, "forward.xml", "ok", forwardPath, changed.toString());
        if ("OTA".equals(logSource)) putOtaSumm("forward.xml", "ok");
        return "ok";
    }

    private static Pair<Boolean, String> exportCsv(String logSource, String stagingRoot) {
        // Clears the CSV side of the access collector so this export's results are reported.
        resetSysAccessCsvSide();
        // A null root means the live tree.
        String pre = stagingRoot == null ? "" : stagingRoot;
        List<String> wrote = new ArrayList<>();
        if (exportAccessGroupsToCsv(cfgPath(pre, "/ixdavo/cfg/sys_access.xml"),
                cfgPath(pre, "/ixdavo/data/cloud/cloud_access_group.csv"), logSource, pre)) {
            wrote.add("cloud_access_group.csv");
        }
        // Order: access groups first, then local and cloud persons, then the relay sync, which
        // needs both group and person CSVs.
        if (exportLocalUsersTxt(cfgPath(pre, "/ixdavo/cfg/local_users.txt"),
                cfgPath(pre, "/ixdavo/data/local/local_person.csv"), logSource, pre)) {
            wrote.add("local_person.csv");
        }
        if (exportUsersTxt(cfgPath(pre, "/ixdavo/cfg/users.txt"), cfgPath(pre, "/ixdavo/data/cloud/cloud_person.csv"),
                logSource, pre)) {
            wrote.add("cloud_person.csv");
        }
        // The relay sync counts toward cloud_person.csv without listing it twice.
        if (syncCloudPersonRelaysFromAccessGroups(cfgPath(pre, "/ixdavo/data/cloud/cloud_person.csv"),
                cfgPath(pre, "/ixdavo/data/cloud/cloud_access_group.csv"), logSource, pre)) {
            if (!wrote.contains("cloud_person.csv")) {
                wrote.add("cloud_person.csv");
            }
        }
        // One combined sys_access line after all exports.
        logAccessMerged(logSource, pre);
        boolean any = !wrote.isEmpty();
        // With no staging root, paths are reported against "/ixdavo".
        String base = (pre == null || pre.isEmpty()) ? "/ixdavo" : pre;
        // Nothing written: a reason line is logged for each of the three CSVs.
        if (!any) {
            logStep(logSource, "cloud_access_group.csv", "unchanged", "",
                    "staging=" + base + " | " + whyNoAccessCsv(pre));
            logStep(logSource, "cloud_person.csv", "unchanged", "",
                    "staging=" + base + " | " + whyNoCloudPerson(pre));
            logStep(logSource, "local_person.csv", "unchanged", "",
                    "staging=" + base + " | " + whyNoLocalPerson(pre));
        }
        return Pair.create(any, any ? ("wrote " + TextUtils.join(",", wrote)) : "");
    }

    /**
     * Export sys_access.xml &lt;group&gt; to cloud_access_group.csv。
     * 不写 cloud_person.csv（由 {@link #exportUsersTxt} 统一写入）。
     * 写入成功后若 XML 仍含 &lt;group&gt;，则备份并删除。
     */
    private static boolean exportAccessGroupsToCsv(String accessXml, String csvPath, String logSource,
                                                   String stagingPre) {
        // A missing or unreadable sys_access.xml gives false.
        dxml p = new dxml();
        if (!p.load(accessXml)) {
            logStep(logSource, "cloud_access_group.csv", "unchanged", "",
                    "sys_access load fail " + relPath(stagingPre, accessXml));
            return false;
        }

        // Zero or negative max means no groups and nothing is written.
        int max = p.getInt("/access/group/max", 0);
        if (max <= 0) return false;

        File out = new File(csvPath);
        File par = out.getParentFile();
        if (par != null) par.mkdirs();

        StringBuilder sb = new StringBuilder(256);
        sb.append("id,repeat,weekDetail,beginTime,endTime,userIdList,relaySetting,ruleType\n");

        // Each group row is built from indexed nodes; week days, user ids and relays are joined
        // with ';'.
        for (int i = 0; i < max; i++) {
            String id = p.getText("/access/group/id_" + i, "");
            int repeat = p.getInt("/access/group/repeat_" + i, 0);
            int weekMax = p.getInt("/access/group/weekmax_" + i, 0);
            StringBuilder weekSb = new StringBuilder();
            for (int w = 0; w < weekMax; w++) {
                if (w > 0) weekSb.append(';');
                weekSb.append(p.getInt("/access/group/week_" + i + "_" + w, 0));
            }
            String beginTime = p.getText("/access/group/beginTime_" + i, "");
            String endTime = p.getText("/access/group/endTime_" + i, "");
            int uMax = p.getInt("/access/group/useridmax_" + i, 0);
            StringBuilder userSb = new StringBuilder();
            for (int u = 0; u < uMax; u++) {
                if (u > 0) userSb.append(';');
                userSb.append(p.getText("/access/group/userId_" + i + "_" + u, ""));
            }
            int rMax = p.getInt("/access/group/relaymax_" + i, 0);
            StringBuilder relaySb = new StringBuilder();
            for (int r = 0; r < rMax; r++) {
                if (r > 0) relaySb.append(';');
                relaySb.append(p.getInt("/access/group/relay_" + i + "_" + r, 0));
            }
            int ruleType = p.getInt("/access/group/ruletype_" + i, 0);
            // Any rule type other than 1 is written as 0.
            if (ruleType != 1) ruleType = 0;

            sb.append(id).append(',')
                    .append(repeat).append(',')
                    .append(weekSb.toString()).append(',')
                    .append(beginTime).append(',')
                    .append(endTime).append(',')
                    .append(userSb.toString()).append(',')
                    .append(relaySb.toString()).append(',')
                    .append(ruleType)
                    .append('\n');
        }

        if (out.isFile() && !backup(csvPath, logSource)) {
            throw new MigrationIOException("exportAccessGroupsToCsv: backup failed " + csvPath);
        }
        // The groups are stripped from the XML only after the CSV is written.
        writeUtf8(csvPath, sb.toString());
        logD("exportAccessGroupsToCsv " + csvPath + " groups=" + max);
        // Recorded for logAccessMerged.
        sAcc.groupCount = max;
        sAcc.groupCsv = csvPath;
        stripAccessGroupXml(p, accessXml, logSource, stagingPre);
        return true;
    }

    /** 备份并删除 sys_access.xml 内全部 &lt;group&gt;。 */
    private static void stripAccessGroups(String accessXmlPath, String stagingPre) {
        // A missing file or one without groups is left alone; a load failure is logged.
        if (!new File(accessXmlPath).isFile()) return;
        dxml p = new dxml();
        if (!p.load(accessXmlPath)) {
            logStep("RESTORE", "sys_access.xml", "failed", accessXmlPath, "strip group: load fail");
            return;
        }
        if (!p.hasElement("/access/group")) return;
        stripAccessGroupXml(p, accessXmlPath, "RESTORE", stagingPre);
        logStep("RESTORE", "strip_groups", "ok", accessXmlPath, null);
    }

    private static void stripAccessGroupXml(dxml p, String accessXmlPath, String logSource, String stagingPre) {
        if (!p.hasElement("/access/group")) return;
        if (!backup(accessXmlPath, logSource)) {
            throw new MigrationIOException("stripAccessGroupXml: backup failed " + accessXmlPath);
        }
        // A failed removal aborts the step through MigrationIOException.
        if (!p.removeElement("/access/group")) {
            throw new MigrationIOException("stripAccessGroupXml: removeElement failed " + accessXmlPath);
        }
        p.save(accessXmlPath);
        sAcc.xmlGroupStripped = true;
    }

    private static String finishAccessSumm(String patchSumm) {
        // An "unchanged" dtmf result becomes "ok" when the groups were stripped; missing and
        // failed stay as they are.
        if (!sAcc.xmlGroupStripped) return patchSumm;
        if ("missing".equals(patchSumm) || "failed".equals(patchSumm)) return patchSumm;
        if ("unchanged".equals(patchSumm)) return "ok";
        return patchSumm;
    }

    /**
     * 按 cloud_access_group.csv 的分组同步 cloud_person.csv 的 relays（第 9 列）。
     * 仅当人员属于某分组时覆盖；未出现在分组关系中的人员保留原 relays。
     */
    private static boolean syncCloudPersonRelaysFromAccessGroups(String personCsv, String accessCsv, String logSource, String stagingPre) {
        // Both CSVs must exist.
        if (!new File(personCsv).isFile() || !new File(accessCsv).isFile()) return false;

        // Maps each user id to the union of relays from every group that lists it. Example: group
        // A with users "u1;u2" and relays "0;2", group B with "u1" and relay "1" give u1 "0;1;2"
        // and u2 "0;2".
        java.util.Map<String, java.util.Set<Integer>> relaysByUser = new java.util.LinkedHashMap<>();
        for (String ln : readAllLinesUtf8(accessCsv)) {
            // Blank lines, the header and rows with fewer than 7 fields are skipped.
            if (ln.trim().isEmpty() || ln.startsWith("id,repeat,")) continue;
            String[] r = ln.split(",", -1);
            if (r.length < 7) continue;
            String users = r[5].trim();
            String relays = r[6].trim();
            if (users.isEmpty() || relays.isEmpty()) continue;

            java.util.Set<Integer> relaySet = new java.util.HashSet<>();
            for (String one : relays.split(";")) {
                if (one.isEmpty()) continue;
                try {
                    relaySet.add(Integer.parseInt(one.trim()));
                } catch (NumberFormatException ignored) {
                }
            }
            // Groups without valid relay numbers add nothing.
            if (relaySet.isEmpty()) continue;

            for (String uid : users.split(";")) {
                String id = uid.trim();
                if (id.isEmpty()) continue;
                java.util.Set<Integer> acc = relaysByUser.get(id);
                if (acc == null) {
                    acc = new java.util.HashSet<>();
                    relaysByUser.put(id, acc);
                }
                acc.addAll(relaySet);
            }
        }
        // No group user with relays: nothing to sync.
        if (relaysByUser.isEmpty()) return false;

        List<String> lines = readAllLinesUtf8(personCsv);
        if (lines.isEmpty()) return false;
        StringBuilder out = new StringBuilder();
        int updated = 0;
        for (String ln : lines) {
            // Blank lines, the header and rows with fewer than 9 fields are copied unchanged.
            if (ln.trim().isEmpty() || ln.startsWith("userId,building,")) {
                out.append(ln).append('\n');
                continue;
            }
            String[] r = ln.split(",", -1);
            if (r.length < 9) {
                out.append(ln).append('\n');
                continue;
            }
            String userId = r[0].trim();
            java.util.Set<Integer> fromGroup = relaysByUser.get(userId);
            // Users in no group keep their relays.
            if (fromGroup == null || fromGroup.isEmpty()) {
                out.append(ln).append('\n');
                continue;
            }
            // Sorted so the written list is stable and comparable with the old one.
            java.util.List<Integer> sorted = new java.util.ArrayList<>(fromGroup);
            java.util.Collections.sort(sorted);
            StringBuilder rb = new StringBuilder();
            for (int i = 0; i < sorted.size(); i++) {
                if (i > 0) rb.append(';');
                rb.append(sorted.get(i));
            }
            String newRelays = rb.toString();
            String oldRelays = r[8].trim();
            if (newRelays.equals(oldRelays)) {
                out.append(ln).append('\n');
                continue;
            }
            // Only the relays cell changes; the other cells are joined back as they were.
            r[8] = newRelays;
            StringBuilder row = new StringBuilder(r[0]);
            for (int i = 1; i < r.length; i++) row.append(',').append(r[i]);
            out.append(row).append('\n');
            updated++;
        }
        // The CSV is rewritten only when at least one row changed.
        if (updated <= 0) return false;
        if (!backup(personCsv, logSource)) {
            throw new MigrationIOException("syncCloudPersonRelaysFromAccessGroups: backup failed " + personCsv);
        }
        writeUtf8(personCsv, out.toString());
        logStep(logSource, "cloud_person.csv", "ok", relPath(stagingPre, personCsv), "relays from access_group users=" + updated);
        return true;
    }

    /**
     * users.txt 解析后输出 cloud_person.csv。
     * CSV header: userId,building,unit,room,name,type,status,group,relays,cards,faceId,face,faceMd5,id,uid,
     * pinMode,pinCode,passEnable,passNum,activeEnable,activeDayStart,activeDayEnd,activeTimeStart,activeTimeEnd,activeWeek,download,nfcCardNum,nfcEncryptionKey
     */
    private static boolean exportUsersTxt(String usersTxt, String cloudCsv, String logSource, String stagingPre) {
        final String usersShow = relPath(stagingPre, usersTxt);
        final String csvShow = relPath(stagingPre, cloudCsv);
        File f = new File(usersTxt);
        File csvFile = new File(cloudCsv);
        // Without users.txt an existing CSV with data counts as success, and OTA still marks the
        // cloud users migrated.
        if (!f.isFile()) {
            if (csvHasDataRows(cloudCsv)) {
                if ("OTA".equals(logSource)) markCloudPersonMigrated(logSource);
                trackUsersSumm("ok existing csv", logSource);
                logStep(logSource, "cloud_person.csv", "ok", csvShow, "existing csv, no " + usersShow);
                return true;
            }
            trackUsersSumm("missing", logSource);
            logStep(logSource, "cloud_person.csv", "missing", csvShow, "no " + usersShow);
            return false;
        }

        List<String> lines = readAllLinesUtf8(usersTxt);
        if (lines.isEmpty()) {
            trackUsersSumm("unchanged, users.txt empty", logSource);
            logStep(logSource, "cloud_person.csv", "unchanged", csvShow, "users.txt empty");
            return false;
        }
        // At least one line must have 19 or more fields.
        if (!hasLineWithMinCommaCount(lines, 19)) {
            trackUsersSumm("unchanged, users.txt has no 19+-field rows", logSource);
            logStep(logSource, "cloud_person.csv", "unchanged", csvShow, "users.txt no 19+-col rows");
            return false;
        }

        StringBuilder sb = new StringBuilder();
        sb.append("userId,building,unit,room,name,type,status,group,relays,cards,faceId,face,faceMd5,id,uid,pinMode,pinCode,passEnable,passNum,activeEnable,activeDayStart,activeDayEnd,activeTimeStart,activeTimeEnd,activeWeek,download,nfcCardNum,nfcEncryptionKey\n");
        int rows = 0;
        for (String ln : lines) {
            if (ln.trim().isEmpty()) continue;
            String[] r = ln.split(",", -1);
            // Lines with fewer than 19 fields are skipped; longer lines are padded to 23 fields.
            if (r.length >= 19) {
                r = padUserRecord(r, 23);
                sb.append(buildCloudPersonLine(r));
                rows++;
            }
        }
        // Only the header was produced: nothing exportable.
        if (sb.length() <= "userId,building,unit,room,name,type,status,group,relays,cards,faceId,face,faceMd5,id,uid,pinMode,pinCode,passEnable,passNum,activeEnable,activeDayStart,activeDayEnd,activeTimeStart,activeTimeEnd,activeWeek,download,nfcCardNum,nfcEncryptionKey\n".length()) {
            trackUsersSumm("unchanged, users.txt has no exportable rows", logSource);
            logStep(logSource, "cloud_person.csv", "unchanged", csvShow, "users.txt no exportable rows");
            return false;
        }
        mkdirsForFile(cloudCsv);
        if (!backup(usersTxt, logSource)) {
            throw new MigrationIOException("exportUsersTxt: backup cfg users.txt failed " + usersTxt);
        }
        if (csvFile.isFile() && !backup(cloudCsv, logSource)) {
            throw new MigrationIOException("exportUsersTxt: backup cloud_person.csv failed " + cloudCsv);
        }
        // The CSV is overwritten with the new rows.
        writeUtf8(cloudCsv, sb.toString());
        logD("exportUsersTxt " + cloudCsv);
        trackUsersSumm("ok rows_exported=" + rows, logSource);
        logStep(logSource, "cloud_person.csv", "ok", csvShow, "rows=" + rows);
        // Only OTA writes the userCloud flag; restore summaries come from trackUsersSumm.
        if ("OTA".equals(logSource)) markCloudPersonMigrated(logSource);
        return true;
    }

    /**
     * local_users.txt → local_person.csv
     */
    private static boolean exportLocalUsersTxt(String localUsersTxt, String localCsv, String logSource, String stagingPre) {
        final String srcShow = relPath(stagingPre, localUsersTxt);
        final String csvShow = relPath(stagingPre, localCsv);
        File f = new File(localUsersTxt);
        File csvFile = new File(localCsv);
        // Same rules as exportUsersTxt, for the local user list and local_person.csv.
        if (!f.isFile()) {
            if (csvHasDataRows(localCsv)) {
                if ("OTA".equals(logSource)) markLocalPersonMigrated(logSource);
                trackLocalUsersSumm("ok existing csv in staging", logSource);
                logStep(logSource, "local_person.csv", "ok", csvShow, "existing in staging");
                return true;
            }
            trackLocalUsersSumm("missing", logSource);
            logStep(logSource, "local_person.csv", "missing", csvShow, "no " + srcShow);
            return false;
        }

        List<String> lines = readAllLinesUtf8(localUsersTxt);
        if (lines.isEmpty()) {
            trackLocalUsersSumm("unchanged, local_users.txt empty", logSource);
            logStep(logSource, "local_person.csv", "unchanged", csvShow, "local_users.txt empty");
            return false;
        }

        StringBuilder sb = new StringBuilder();
        sb.append("userId,building,unit,room,name,type,status,group,relays,cards,faceId,face,faceMd5,id,uid,pinMode,pinCode,passEnable,passNum,activeEnable,activeDayStart,activeDayEnd,activeTimeStart,activeTimeEnd,activeWeek,download,nfcCardNum,nfcEncryptionKey\n");
        int rows = 0;
        for (String ln : lines) {
            if (ln.trim().isEmpty()) continue;
            String[] r = ln.split(",", -1);
            if (r.length >= 19) {
                r = padUserRecord(r, 23);
                sb.append(buildCloudPersonLine(r));
                rows++;
            }
        }
        if (sb.length() <= "userId,building,unit,room,name,type,status,group,relays,cards,faceId,face,faceMd5,id,uid,pinMode,pinCode,passEnable,passNum,activeEnable,activeDayStart,activeDayEnd,activeTimeStart,activeTimeEnd,activeWeek,download,nfcCardNum,nfcEncryptionKey\n".length()) {
            // Reports whether the rows were missing or just too short.
            String rsn = skipReasonLocalUsers(lines);
            trackLocalUsersSumm(rsn, logSource);
            logStep(logSource, "local_person.csv", "unchanged", csvShow, "reason: " + rsn);
            return false;
        }
        mkdirsForFile(localCsv);
        if (!backup(localUsersTxt, logSource)) {
            throw new MigrationIOException("exportLocalUsersTxt: backup cfg local_users.txt failed " + localUsersTxt);
        }
        if (csvFile.isFile() && !backup(localCsv, logSource)) {
            throw new MigrationIOException("exportLocalUsersTxt: backup local_person.csv failed " + localCsv);
        }
        writeUtf8(localCsv, sb.toString());
        logD("exportLocalUsersTxt " + localCsv);
        trackLocalUsersSumm("ok rows_exported=" + rows, logSource);
        logStep(logSource, "local_person.csv", "ok", csvShow, "rows=" + rows);
        if ("OTA".equals(logSource)) markLocalPersonMigrated(logSource);
        return true;
    }

    private static String skipReasonLocalUsers(List<String> lines) {
        if (!hasLineWithMinCommaCount(lines, 19)) return "unchanged, local_users.txt has no 19+-field rows";
        return "unchanged, local_users.txt has no exportable rows";
    }

    private static String[] padUserRecord(String[] r, int minLength) {
        // Example: 19 fields get 4 empty ones added; 25 fields are returned as they are and the
        // extras ignored.
        if (r.length >= minLength) return r;
        String[] ret = new String[minLength];
        System.arraycopy(r, 0, ret, 0, r.length);
        for (int i = r.length; i < minLength; i++) ret[i] = "";
        return ret;
    }

    /**
     * r[0]=name, [1]=group, [2]=roomNo, [3]=uid, [4]=type,
     * [5]=status, [6]=relays, [7]=cards, [8]=pic,
     * [9]=pinMode, [10]=pinCode, [11]=passEnable, [12]=passNum,
     * [13]=activeEnable, [14]=activeDayStart, [15]=activeDayEnd,
     * [16]=activeTimeStart, [17]=activeTimeEnd, [18]=activeWeek,
     * [19]=userId, [20]=faceMd5, [21]=building, [22]=unit
     * → CSV: userId,building,unit,room,name,type,status,group,relays,cards,faceId,face,faceMd5,id,uid,pinMode,pinCode,passEnable,passNum,activeEnable,activeDayStart,activeDayEnd,activeTimeStart,activeTimeEnd,activeWeek,download,nfcCardNum,nfcEncryptionKey
     */
    private static String buildCloudPersonLine(String[] r) {
        // Reads the 23 positional fields listed above; every value is trimmed.
        String name = r[0].trim();
        String group = r[1].trim();
        String roomNo = r[2].trim();
        String uid = r[3].trim();
        String type = r[4].trim();
        String status = r[5].trim();
        String relays = r[6].trim();
        String cards = r[7].trim();
        String pic = r[8].trim();
        String pinMode = r[9].trim();
        String pinCode = r[10].trim();
        String passEnable = r[11].trim();
        String passNum = r[12].trim();
        String activeEnable = r[13].trim();
        String activeDayStart = r[14].trim();
        String activeDayEnd = r[15].trim();
        String activeTimeStart = r[16].trim();
        String activeTimeEnd = r[17].trim();
        String activeWeek = r[18].trim();
        String userId = r[19].trim();
        String faceMd5 = r[20].trim();
        String building = r[21].trim();
        String unit = r[22].trim();

        // faceId: the part of userId from index 10 on, as int
        int faceId = -1;
        // Example: userId "ABCDEFGHIJ123" gives faceId 123; an id of 10 characters or fewer, or a
        // non-numeric tail, gives -1.
        try {
            if (userId.length() > 10) {
                faceId = Integer.parseInt(userId.substring(10));
            }
        } catch (NumberFormatException ignored) {
        }

        // id is written as -1; download, nfcCardNum, nfcEncryptionKey are left empty
        return buildPersonRow(userId, building, unit, roomNo, name,
                type, status, group, relays, cards,
                String.valueOf(faceId), pic, faceMd5,
                "-1", uid,
                pinMode, pinCode, passEnable, passNum,
                activeEnable, activeDayStart, activeDayEnd,
                activeTimeStart, activeTimeEnd, activeWeek,
                "", "", "");
    }

    private static String buildPersonRow(String userId, String building, String unit, String room,
                                         String name, String type, String status, String group,
                                         String relays, String cards, String faceId, String face,
                                         String faceMd5, String id, String uid, String pinMode,
                                         String pinCode, String passEnable, String passNum,
                                         String activeEnable, String activeDayStart,
                                         String activeDayEnd, String activeTimeStart,
                                         String activeTimeEnd, String activeWeek,
                                         String download, String nfcCardNum, String nfcEncryptionKey) {
        // 28 cells in header order with no escaping; the last cell goes through csvTailKeep.
        return userId + "," + building + "," + unit + "," + room + "," + name + ","
                + type + "," + status + "," + group + "," + relays + "," + cards + ","
                + faceId + "," + face + "," + faceMd5 + ","
                + id + "," + uid + ","
                + pinMode + "," + pinCode + "," + passEnable + "," + passNum + ","
                + activeEnable + "," + activeDayStart + "," + activeDayEnd + ","
                + activeTimeStart + "," + activeTimeEnd + "," + activeWeek + ","
                + download + "," + nfcCardNum + "," + csvTailKeep(nfcEncryptionKey) + "\n";
    }

    private static List<String> readAllLinesUtf8(String path) {
        // On a read error the lines read so far come back, possibly none, and up to 12 stack lines
        // go to the file log.
        List<String> out = new ArrayList<>();
        try (BufferedReader br = new BufferedReader(
                new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8))) {
            String ln;
            while ((ln = br.readLine()) != null) {
                out.add(ln);
            }
        } catch (IOException e) {
            logE("readAllLinesUtf8 " + path, e);
            appendFileLog("[E] [OverseaMigrator] readAllLinesUtf8 IOException path=" + path + " message=" + e.getMessage());
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            String[] stack = sw.toString().split("\n");
            int n = Math.min(stack.length, 12);
            for (int i = 0; i < n; i++) {
                if (!stack[i].isEmpty()) appendFileLog("[E] [OverseaMigrator]   " + stack[i]);
            }
            if (stack.length > n) {
                appendFileLog("[E] [OverseaMigrator]   ... [truncated " + (stack.length - n) + " stack lines]");
            }
        }
        return out;
    }

    private static boolean hasLineWithMinCommaCount(List<String> lines, int minComma) {
        for (String ln : lines) {
            if (ln.trim().isEmpty()) continue;
            // Counts fields, not commas: with minComma 19, "a,b,...,s" made of 19 fields and 18
            // commas already qualifies.
            if (ln.split(",", -1).length >= minComma) return true;
        }
        return false;
    }

    private static void mkdirsForFile(String path) {
        // Creates the parent directories; a path without a parent is left alone.
        File fp = new File(path).getParentFile();
        if (fp != null) {
            // noinspection ResultOfMethodCallIgnored
            fp.mkdirs();
        }
    }

    /** Writes UTF-8 text; on failure logs and throws {@link MigrationIOException}. */
    private static void writeUtf8(String path, String content) {
        // Overwrites the file; an IOException becomes MigrationIOException so runStep logs an
        // abort.
        try (BufferedWriter w = new BufferedWriter(new OutputStreamWriter(
                new FileOutputStream(path), java.nio.charset.StandardCharsets.UTF_8))) {
            w.write(content);
        } catch (IOException e) {
            logE("writeUtf8 " + path, e);
            throw new MigrationIOException("writeUtf8 failed: " + path, e);
        }
    }

    private static void beginFileLogSession() {
        // Session model: only create log when there is a visible migrator action.
        sFileLogSession = true;
    }

    private static void logOtaGateSkipOnce(String detail) {
        // Always log to LogUtils; the file log gets the skip only once.
        logD("ota_gate skipped | /ixdavo/data/migrate_oversea_ui_ver | " + detail);
        // The first call opens the log session and writes the skip; later calls only reach
        // LogUtils.
        if (sLoggedOtaGateSkip) {
            return;
        }
        sLoggedOtaGateSkip = true;
        beginFileLogSession();
        logStep("OTA", "ota_gate", "skipped", "/ixdavo/data/migrate_oversea_ui_ver", detail);
        logFile("OTA", "OTA hint | migrator idle \u2014 no disk/csv maps will run until stash is valid");
    }

    /**
     * Synchronized so lines from the retry thread and the caller do not interleave.
     */
    private static synchronized void appendFileLog(String line) {
        // Nothing is written until a session has begun.
        if (!sFileLogSession) return;
        try {
            File f = new File("/ixdavo/data/oversea_migrate.log");
            File parent = f.getParentFile();
            if (parent != null) {
                // noinspection ResultOfMethodCallIgnored
                parent.mkdirs();
            }
            boolean cleared = false;
            // A log over 1 MiB is deleted and the next write starts a new file with a marker line.
            if (f.isFile() && f.length() > 1048576L) {
                cleared = f.delete();
            }
            try (FileWriter w = new FileWriter("/ixdavo/data/oversea_migrate.log", true)) {
                if (cleared) {
                    // Mark clear action explicitly so users know old messages are intentionally dropped.
                    w.write(TS.format(new Date()));
                    w.write(" [I] ---- log cleared (exceeded 1048576 bytes), previous content discarded ----\n");
                }
                w.write(TS.format(new Date()));
                w.write(' ');
                w.write(line);
                w.write('\n');
            }
        } catch (IOException e) {
            LogUtils.INSTANCE.e("OverseaMigrator", "appendFileLog: " + e.getMessage());
        } catch (Throwable ignored) {
        }
    }

    /**
     * LogUtils info line with the class tag.
     */
    private static void logI(String msg) {
        LogUtils.INSTANCE.i("OverseaMigrator", msg);
    }

    private static void logD(String msg) {
        LogUtils.INSTANCE.d("OverseaMigrator", msg);
    }

    /**
     * With a throwable the platform logger prints the stack; without one LogUtils is used.
     */
    private static void logE(String msg, Throwable t) {
        if (t != null) {
            Log.e("OverseaMigrator", msg, t);
        } else {
            LogUtils.INSTANCE.e("OverseaMigrator", msg);
        }
    }

    /**
     * Prefixes "[I] [source]" to each file line.
     */
    private static void logFile(String logSource, String msg) {
        appendFileLog("[I] [" + logSource + "] " + msg);
    }

    /** Structured step line: label + outcome + optional path/detail. */
    private static void logStep(String logSource, String label, String outcome,
            String path, String detail) {
        // Builds "label | outcome | path=... | detail=..."; empty path or detail parts are left
        // out.
        StringBuilder sb = new StringBuilder(label.length() + 72);
        sb.append(label);
        sb.append(" | ");
        sb.append(outcome);
        if (!TextUtils.isEmpty(path)) {
            sb.append(" | path=").append(path);
        }
        if (!TextUtils.isEmpty(detail)) {
            sb.append(" | detail=").append(detail);
        }
        logFile(logSource, sb.toString());
    }

    /**
     * Replaces the internal "not_run" token with readable text.
     */
    private static String summToken(String summ) {
        return "not_run".equals(summ) ? "not executed" : summ;
    }

    /**
     * Seeds the nine summary keys so files untouched by the run appear as "not executed".
     */
    private static void resetOtaSumm() {
        sOtaSumm.clear();
        String[] files = {
                "sys.xml", "sys_special.xml", "contacts.xml", "concierge.xml",
                "forward.xml", "sys_access.xml", "sip_room_info.json",
                "users.txt", "local_users.txt",
        };
        for (String f : files) {
            sOtaSumm.put(f, "not_run");
        }
    }

    private static void putOtaSumm(String file, String summary) {
        sOtaSumm.put(file, summary);
    }

    private static String getOtaSumm(String file) {
        // An unknown key reads as "not_run".
        String s = sOtaSumm.get(file);
        return s != null ? s : "not_run";
    }

    /**
     * One line with every file's outcome and whether the stash was deleted.
     */
    private static String otaSummary(boolean stashCleared) {
        return "OTA summary | stash_cleared=" + stashCleared
                + " | sys.xml=" + summToken(getOtaSumm("sys.xml"))
                + " | sys_special.xml=" + summToken(getOtaSumm("sys_special.xml"))
                + " | contacts.xml=" + summToken(getOtaSumm("contacts.xml"))
                + " | concierge.xml=" + summToken(getOtaSumm("concierge.xml"))
                + " | forward.xml=" + summToken(getOtaSumm("forward.xml"))
                + " | sys_access.xml=" + summToken(getOtaSumm("sys_access.xml"))
                + " | sip_room_info.json=" + summToken(getOtaSumm("sip_room_info.json"))
                + " | users.txt=" + otaTxtSumm(getOtaSumm("users.txt"))
                + " | local_users.txt=" + otaTxtSumm(getOtaSumm("local_users.txt"));
    }

    /**
     * Same layout as the OTA summary, with the outcome taken from the partial failure flag.
     */
    private static String restoreSummary(String sysXmlSumm, String axSumm,
            String rsDisk, String spDisk, String ctDisk, String cgDisk, String fwDisk, boolean partialFail) {
        return "RESTORE summary | outcome=" + (partialFail ? "partial_fail" : "ok")
                + " | sys.xml=" + summToken(sysXmlSumm)
                + " | sys_special.xml=" + summToken(spDisk)
                + " | contacts.xml=" + summToken(ctDisk)
                + " | concierge.xml=" + summToken(cgDisk)
                + " | forward.xml=" + summToken(fwDisk)
                + " | sys_access.xml=" + summToken(axSumm)
                + " | sip_room_info.json=" + summToken(rsDisk)
                + " | users.txt=" + summToken(restoreTxtSumm(sRestoreTxtSumm.get("users.txt")))
                + " | local_users.txt=" + summToken(restoreTxtSumm(sRestoreTxtSumm.get("local_users.txt")));
    }

    /**
     * "pending" means the step never ran.
     */
    private static String restoreTxtSumm(String summ) {
        return "pending".equals(summ) ? "not executed" : otaTxtSumm(summ);
    }

    private static String otaTxtSumm(String summ) {
        // Collapses the detailed text into "ok", "missing" or "unchanged". Example: "ok
        // rows_exported=12" gives "ok", "unchanged, users.txt empty" gives "unchanged".
        if (summ == null || "not_run".equals(summ)) return summToken(summ != null ? summ : "not_run");
        if ("missing".equals(summ)) return "missing";
        return summ.startsWith("ok") ? "ok" : "unchanged";
    }

    private static void logErr(String logSource, String msg, Throwable t) {
        // Any error inside the logging itself is swallowed so the migration keeps going.
        try {
            String tagged = "[" + logSource + "] " + msg;
            if (t != null) {
                Log.e("OverseaMigrator", tagged, t);
            } else {
                LogUtils.INSTANCE.e("OverseaMigrator", tagged);
            }
            appendFileLog("[E] [" + logSource + "] " + msg);
            if (t != null) {
                int d = 0;
                // Up to 8 causes are logged, each with class and message.
                for (Throwable c = t; c != null && d < 8; c = c.getCause(), d++) {
                    appendFileLog("[E] [" + logSource + "] cause[" + d + "]="
                            + c.getClass().getName() + " | message=" + c.getMessage());
                }
                StringWriter sw = new StringWriter();
                t.printStackTrace(new PrintWriter(sw));
                appendFileLog("[E] [" + logSource + "] stack:");
                String[] lines = sw.toString().split("\n");
                // The stack is limited to 120 lines; a note gives the number dropped.
                int max = Math.min(lines.length, 120);
                for (int i = 0; i < max; i++) {
                    String ln = lines[i];
                    if (!ln.isEmpty()) {
                        appendFileLog("[E] [" + logSource + "] " + ln);
                    }
                }
                if (lines.length > max) {
                    appendFileLog("[E] [" + logSource + "] ... [stack truncated "
                            + (lines.length - max) + " lines]");
                }
            }
        } catch (Throwable ignored) {
            // Never let diagnostic I/O crash migrator flow.
        }
    }

    /**
     * Returns false for any exception; steps that report "failed" as a value still return true
     * here.
     */
    private static boolean runStep(String logSource, String stepName, Runnable step) {
        try {
            step.run();
            return true;
        } catch (MigrationIOException e) {
            logErr(logSource, stepName + " abort | " + e.getMessage(), e);
            return false;
        } catch (Throwable t) {
            logErr(logSource, stepName + " failed", t);
            return false;
        }
    }

    /**
     * Joins entries as "src -> dst" separated by " | ".
     */
    private static void appendMap(StringBuilder sb, String src, String dst) {
        if (sb.length() > 0) sb.append(" | ");
        sb.append(src).append(" -> ").append(dst);
    }

    /**
     * Explains a missing group CSV by the first failed condition.
     */
    private static String whyNoAccessCsv(String pre) {
        String axPath = cfgPath(pre, "/ixdavo/cfg/sys_access.xml");
        if (!new File(axPath).isFile()) return "groups: sys_access.xml missing";
        dxml d = new dxml();
        if (!d.load(axPath)) return "groups: sys_access.xml load fail";
        int max = d.getInt("/access/group/max", 0);
        if (max <= 0) return "groups: max=0";
        // All conditions held, so the export itself must have skipped.
        return "groups: unexpected skip (see export logs)";
    }

    /**
     * Same idea for cloud_person.csv based on users.txt.
     */
    private static String whyNoCloudPerson(String pre) {
        String usersPath = cfgPath(pre, "/ixdavo/cfg/users.txt");
        if (!new File(usersPath).isFile()) return "users.txt missing";
        List<String> lines = readAllLinesUtf8(usersPath);
        if (lines.isEmpty()) return "users.txt empty";
        if (!hasLineWithMinCommaCount(lines, 19)) return "users.txt no 19+-col rows";
        return "users.txt filtered empty";
    }

    /**
     * Same idea for local_person.csv based on local_users.txt.
     */
    private static String whyNoLocalPerson(String pre) {
        String locPath = cfgPath(pre, "/ixdavo/cfg/local_users.txt");
        if (!new File(locPath).isFile()) return "local_users.txt missing";
        List<String> lines = readAllLinesUtf8(locPath);
        if (lines.isEmpty()) return "local_users.txt empty";
        if (!hasLineWithMinCommaCount(lines, 19)) return "local_users.txt no 19+-col rows";
        return "local_users.txt filtered empty";
    }

    /** Map users.txt outcome by migrator path: OTA / RESTORE; other sources are ignored. */
    private static void trackUsersSumm(String summary, String logSource) {
        if ("OTA".equals(logSource)) {
            putOtaSumm("users.txt", summary);
        } else if ("RESTORE".equals(logSource)) {
            sRestoreTxtSumm.put("users.txt", summary);
        }
    }

    /** Map local_users.txt outcome by migrator path: OTA / RESTORE; other sources are ignored. */
    private static void trackLocalUsersSumm(String summary, String logSource) {
        if ("OTA".equals(logSource)) {
            putOtaSumm("local_users.txt", summary);
        } else if ("RESTORE".equals(logSource)) {
            sRestoreTxtSumm.put("local_users.txt", summary);
        }
    }

    // -------------------------------------------------------------------------
    // Overseas stash: exact /ixdavo/data/migrate_oversea_ui_ver
    // -------------------------------------------------------------------------
    private static final class OtaStash {
        /** Optional extra line marking the disk channel done; the stash file is kept. */
        private static final String DISK_DONE_MARK = "disk_ok";

        /**
         * The gate around the stash file: GATE_LOCK guards reading it and marking it, while the
         * cached version and the passed flag let later callers skip the file read.
         */
        private static final Object GATE_LOCK = new Object();
        private static volatile boolean sGatePassed;
        private static String sCachedUiVer;

        /**
         * Returns the cached UI version while the gate is open, otherwise null.
         */
        static String openGateOrNull() {
            return ensureGate() ? sCachedUiVer : null;
        }

        /** True iff {@code disk_ok} line exists. */
        static boolean isDiskDone() {
            // Reads the stash on every call; the gate flag is not used here.
            synchronized (GATE_LOCK) {
                return stashHasDiskOk(new File("/ixdavo/data/migrate_oversea_ui_ver"));
            }
        }

        /** Appends the {@code disk_ok} line; no-op if already marked or the stash is missing. */
        static void markDiskDone() {
            synchronized (GATE_LOCK) {
                // Already marked or no stash: nothing is appended.
                if (isDiskDone()) return;
                File stash = new File("/ixdavo/data/migrate_oversea_ui_ver");
                if (!stash.isFile()) return;
                // The mark goes on its own line after the version line.
                try (FileWriter fw = new FileWriter(stash, true)) {
                    fw.write("\n" + DISK_DONE_MARK);
                } catch (IOException e) {
                    logE("write disk_ok failed: " + stash.getPath(), e);
                }
            }
        }

        private static boolean ensureGate() {
            // Double-checked gate: sCachedUiVer is written before the volatile sGatePassed, so a
            // thread that sees true here also sees the cached version. Once passed, the stash is
            // not re-read until clearGateFile deletes it.
            if (sGatePassed) {
                return true;
            }
            synchronized (GATE_LOCK) {
                if (sGatePassed) {
                    return true;
                }
                File stash = new File("/ixdavo/data/migrate_oversea_ui_ver");
                // Each refusal is logged to the file only once per process.
                if (!stash.isFile()) {
                    logOtaGateSkipOnce("stash absent \u2014 OTA migrator will not run"
                            + " (install.sh must write /ixdavo/data/migrate_oversea_ui_ver)");
                    return false;
                }
                String line = readFirstLine(stash);
                if (line == null) {
                    logOtaGateSkipOnce("stash empty \u2014 OTA migrator will not run");
                    return false;
                }
                // Only versions accepted by isMigratableUiVer open the gate.
                if (!isMigratableUiVer(line)) {
                    logOtaGateSkipOnce("ui_ver not in whitelist: " + line
                            + " \u2014 OTA migrator will not run");
                    return false;
                }
                // The version is cached before the volatile flag is set.
                sCachedUiVer = line;
                sGatePassed = true;
                beginFileLogSession();
                logStep("OTA", "ota_gate", "ok", "/ixdavo/data/migrate_oversea_ui_ver",
                        "ui_ver=" + line + " sip_cloud=" + (isSipCloudUiVer(line) ? 1 : 0));
                return true;
            }
        }

        /** Deletes the stash file. */
        static boolean clearGateFile() {
            // Not under GATE_LOCK. Once the stash is gone sGatePassed is cleared, so openGateOrNull
            // re-reads the stash and no longer returns the cached version.
            final String stashPath = "/ixdavo/data/migrate_oversea_ui_ver";
            File stash = new File(stashPath);
            // An already missing stash counts as cleared and closes the gate.
            if (!stash.isFile()) {
                sGatePassed = false;
                return true;
            }
            // noinspection ResultOfMethodCallIgnored
            stash.delete();
            // A stash that survives the delete leaves the gate open and returns false.
            if (stash.isFile()) {
                logErr("OTA", "clearStash failed | " + stashPath, null);
                return false;
            }
            sGatePassed = false;
            logStep("OTA", "clearStash", "ok", stashPath, null);
            return true;
        }

        /**
         * Any line equal to "disk_ok" after trimming counts; read errors give false.
         */
        private static boolean stashHasDiskOk(File stash) {
            if (!stash.isFile()) return false;
            try (BufferedReader br = new BufferedReader(
                    new InputStreamReader(new FileInputStream(stash), StandardCharsets.UTF_8))) {
                for (String l; (l = br.readLine()) != null; ) {
                    if (DISK_DONE_MARK.equals(l.trim())) return true;
                }
            } catch (IOException e) {
                logE("read disk_ok failed: " + stash.getPath(), e);
            }
            return false;
        }
    }
}
