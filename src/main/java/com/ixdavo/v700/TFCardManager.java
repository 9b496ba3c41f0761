/*
 * Detects a removable storage card, keeps its root in the shared static TF_ROOT_PATH, and writes
 * call snapshots, an unlock-log CSV and a database backup file onto it. init must run first: it
 * sets the inited flag that the public checks read, picks the first valid card path, and registers
 * a receiver that rescans on mount and clears the path on unmount or eject. On API 24 and later,
 * path discovery reflects over StorageManager volumes; on older releases it trims the app's
 * external-files directories. Either way it then filters out primary, system and data locations.
 * Snapshot saving prunes the oldest date folder when a space or count limit is hit, and the CSV
 * writer adds its header on first use.
 */
package com.ixdavo.v700;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.ixdavo.misc.SysAccess;
import com.ixdavo.misc.SysUnlockLog;
import com.ixdavo.panel.R;
import com.ixdavo.utils.ArrayStringsUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class TFCardManager {
    private static final String TAG = "TFCardManager";
    /**
     * An empty string means no card is known. init and storageReceiver set it, and
     * isTFCardInserted treats empty or null as absent.
     */
    public static String TF_ROOT_PATH = "";

    /**
     * This is 30 MiB, 30 * 1024 * 1024 = 31,457,280 bytes. When free space on the card falls below
     * it, saveCallSnapshot deletes the oldest date folder before copying.
     */
    private static final long MIN_FREE_SPACE = 30L * 1024L * 1024L;
    /**
     * Pruning starts only when the count across all date folders is above 500, so exactly 500 does
     * not trigger it. Each save removes at most one folder.
     */
    private static final int MAX_SCREENSHOTS = 500;
    private static final String DIR_SNAPSHOTS = "Snapshots";
    private static final String DIR_UNLOCKLOGS = "UnlockLogs";
    private static final String CSV_FILE_NAME = "UnlockLogs.csv";
    /**
     * 1 sends web backups to the card and 0 does not. The field is volatile, so a value set on one
     * thread is visible to readers on another.
     */
    private static volatile int webBackupTarget = 0;

    /**
     * Calls made before init are ignored, and the target keeps its previous value, which starts at
     * 0.
     */
    public static void setWebBackupTarget(boolean toTfCard) {
        if (!inited) {
            return;
        }

        webBackupTarget = toTfCard ? 1 : 0;
    }

    /**
     * Returns false before init, whatever the stored target is.
     */
    public static boolean isWebBackupToTfCard() {
        return inited && webBackupTarget == 1;
    }

    /**
     * Uses the same 1/0 encoding and volatile visibility as webBackupTarget, but for restores.
     */
    private static volatile int webRestoreTarget = 0;

    public static void setWebRestoreTarget(boolean fromTfCard) {
        if (!inited) {
            return;
        }

        webRestoreTarget = fromTfCard ? 1 : 0;
    }

    public static boolean isWebRestoreFromTfCard() {
        return inited && webRestoreTarget == 1;
    }

    /**
     * Set only by init and never cleared, so after init the gated methods depend on TF_ROOT_PATH
     * alone.
     */
    private static boolean inited = false;
    public static void init(Context ctx) {
        inited = true;
        // getTFCardPaths builds its list from a HashSet. With more than one candidate, the entry
        // taken first follows hash order, not volume order.
        List<String> paths = getTFCardPaths(ctx);
        if (!paths.isEmpty()) {
            TF_ROOT_PATH = paths.get(0);
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        filter.addDataScheme("file");
        // Media broadcasts carry a file: URI for the mount point, and a filter with no data scheme
        // would not match intents that have data. That is why the file scheme is added.
        ctx.registerReceiver(storageReceiver, filter);
        Log.i(TAG, "init paths=" + paths + ", TF_ROOT_PATH=" + TF_ROOT_PATH);
        // If no path was found, TF_ROOT_PATH stays empty and logTfAccess only records that there
        // is no path.
        logTfAccess("init", new File(TF_ROOT_PATH));
    }

    /**
     * On mount it rescans all volumes instead of reading the path from the intent, so the root is
     * again the first filtered candidate. A mount that yields no candidates keeps the previous
     * root.
     */
    private static final BroadcastReceiver storageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i(TAG, "onReceive event: " + action);
            if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
                List<String> paths = getTFCardPaths(context);
                if (!paths.isEmpty()) {
                    TF_ROOT_PATH = paths.get(0);
                } else {
                    Log.w(TAG, "MEDIA_MOUNTED but no TF path found");
                }
                Log.i(TAG, "TF card mounted, paths=" + paths + ", TF_ROOT_PATH=" + TF_ROOT_PATH);
                logTfAccess("mounted", new File(TF_ROOT_PATH));
            } else if (Intent.ACTION_MEDIA_UNMOUNTED.equals(action)
                    || Intent.ACTION_MEDIA_EJECT.equals(action)) {
                // Both unmount and eject clear the root. This makes isTFCardInserted false, so
                // every save and copy method returns early until the next mount.
                TF_ROOT_PATH = "";
                Log.i(TAG, "TF card removed, TF_ROOT_PATH=" + TF_ROOT_PATH);
            }
        }
    };

    /**
     * Emptiness is checked on TF_ROOT_PATH, not on dir, so a call made after a failed mkdir still
     * logs while a root is set. The exists, canRead and canWrite flags help tell a missing mount
     * from a permission problem.
     */
    private static void logTfAccess(String tag, File dir) {
        if (dir == null || TF_ROOT_PATH == null || TF_ROOT_PATH.isEmpty()) {
            Log.i(TAG, tag + ": no TF path");
            return;
        }
        Log.i(TAG, tag + ": " + dir.getAbsolutePath()
                + " exists=" + dir.exists()
                + " canRead=" + dir.canRead()
                + " canWrite=" + dir.canWrite());
    }

    /**
     * Returns de-duplicated absolute paths in unspecified order. The list may be empty but is
     * never null, because filterValidPaths always builds a new ArrayList.
     */
    public static List<String> getTFCardPaths(Context context) {
        Set<String> storagePaths = new HashSet<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            addModernPaths(context, storagePaths);
        } else {
            addLegacyPaths(context, storagePaths);
        }
        return filterValidPaths(new ArrayList<>(storagePaths));
    }

    private static void addModernPaths(Context context, Set<String> paths) {
        try {
            StorageManager sm = context.getSystemService(StorageManager.class);
            if (sm == null) {
                return;
            }
            // getVolumes is a hidden StorageManager method, so it is reached by reflection. A
            // missing method, failed cast or invocation error lands in the catch below and keeps
            // whatever paths were already added.
            Method getVolumes = sm.getClass().getMethod("getVolumes");
            List<?> volumeInfos = (List<?>) getVolumes.invoke(sm);

            for (Object vi : volumeInfos) {
                Method getState = vi.getClass().getMethod("getState");
                // invoke returns a boxed Integer, and the cast unboxes it.
                int state = (int) getState.invoke(vi);
                // 2 = mounted, 3 = mounted read-only
                if (state != 2 && state != 3) {
                    continue;
                }
                // A VolumeInfo, not a StorageVolume: its directory comes from the reflected getPath.
                Method getPath = vi.getClass().getMethod("getPath");
                File dir = (File) getPath.invoke(vi);
                if (dir != null) {
                    String path = dir.getAbsolutePath();
                    // Primary shared storage is excluded here, and filterValidPaths excludes it
                    // again.
                    if (!isPrimaryStorage(path)) {
                        paths.add(path);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "addModernPaths error: " + e);
        }
    }

    private static void addLegacyPaths(Context context, Set<String> paths) {
        // Entries can be null when a volume is unavailable, hence the check below. For example,
        // /storage/card1/Android/data/app/files trims to /storage/card1.
        File[] dirs = ContextCompat.getExternalFilesDirs(context, null);
        if (dirs == null) {
            return;
        }
        for (File dir : dirs) {
            if (dir == null) {
                continue;
            }
            String root = extractRootPath(dir.getAbsolutePath());
            if (!root.isEmpty() && !isPrimaryStorage(root)) {
                paths.add(root);
            }
        }
    }

    /**
     * Returns the prefix before the first /Android/data/ marker, otherwise the prefix before
     * /data/media/, otherwise an empty string, which addLegacyPaths skips.
     */
    private static String extractRootPath(String path) {
        int index = path.indexOf("/Android/data/");
        if (index != -1) {
            return path.substring(0, index);
        }
        index = path.indexOf("/data/media/");
        if (index != -1) {
            return path.substring(0, index);
        }
        return "";
    }

    private static List<String> filterValidPaths(List<String> candidates) {
        Set<String> validPaths = new HashSet<>();
        for (String path : candidates) {
            File f = new File(path);
            // A candidate must exist and be a readable directory. It must not start with /data or
            // /system, be the root, or be primary storage. The prefix test also rejects names such
            // as /datastore.
            boolean isValid = f.exists()
                    && f.isDirectory()
                    && f.canRead()
                    && !path.startsWith("/data")
                    && !path.startsWith("/system")
                    && !path.equals("/")
                    && !isPrimaryStorage(path);
            if (isValid) {
                validPaths.add(path);
            }
        }
        return new ArrayList<>(validPaths);
    }

    /**
     * This is an exact string comparison, so a path that differs only by a trailing slash or
     * another spelling of the same location is not treated as primary.
     */
    private static boolean isPrimaryStorage(String path) {
        return path.equals(Environment.getExternalStorageDirectory().getAbsolutePath());
    }

    /**
     * All three conditions must hold. An unmount broadcast empties the path, which is what turns
     * this false after init.
     */
    public static boolean isTFCardInserted() {
        return inited && TF_ROOT_PATH != null && !TF_ROOT_PATH.isEmpty();
    }

    public static long getTFCardTotalSpace() {
        if (!isTFCardInserted()) {
            return 0L;
        }
        // Sizes are in bytes. File.getTotalSpace returns 0 for a path that does not exist, so a
        // root that is no longer mounted but not yet cleared reports 0 rather than failing.
        return new File(TF_ROOT_PATH).getTotalSpace();
    }

    public static long getTFCardFreeSpace() {
        if (!isTFCardInserted()) {
            return 0L;
        }
        return new File(TF_ROOT_PATH).getFreeSpace();
    }

    public static long getTFCardUsedSpace() {
        if (!isTFCardInserted()) {
            return 0L;
        }
        File f = new File(TF_ROOT_PATH);
        // Total and free are read separately, so a write between the two reads skews the result by
        // that amount.
        return f.getTotalSpace() - f.getFreeSpace();
    }

    public static double bytesToGigabytes(long bytes) {
        // Uses binary gigabytes: 1,073,741,824 bytes gives 1.0, and 32,000,000,000 bytes gives
        // about 29.8.
        return bytes / (1024.0 * 1024.0 * 1024.0);
    }

    /**
     * Copies the image at the full path lastCaptureName into Snapshots/yyyyMMdd/yyyyMMddHHmmss.jpg
     * on the card. Any exception is logged and swallowed, so the caller never learns the outcome.
     */
    public static void saveCallSnapshot(String lastCaptureName) {
        try {
            if (!isTFCardInserted()) {
                Log.d(TAG, "saveScreenshot: skip, no TF");
                return;
            }

            if (lastCaptureName == null || lastCaptureName.isEmpty()) {
                return;
            }

            File src = new File(lastCaptureName);
            if (!src.exists()) {
                Log.w(TAG, "saveScreenshot: src not exists " + lastCaptureName);
                return;
            }

            // 检查磁盘空间和截图数量
            if (getTFCardFreeSpace() < MIN_FREE_SPACE || countAllScreenshots() > MAX_SCREENSHOTS) {
                deleteOldestDateFolder();
            }

            // 获取今天的日期目录
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
            // The folder name and the file name come from two separate Date instances. A save
            // right at midnight can therefore put a file stamped with the new day into the
            // previous day's folder.
            String todayFolder = dateFormat.format(new Date());
            File todayDir = new File(TF_ROOT_PATH + File.separator + DIR_SNAPSHOTS, todayFolder);

            // 如果今天的目录不存在，创建
            if (!todayDir.exists()) {
                boolean created = todayDir.mkdirs();
                if (!created) {
                    Log.e(TAG, "saveScreenshot: mkdir failed " + todayDir.getAbsolutePath());
                    logTfAccess("saveScreenshot", todayDir);
                    return;
                }
            }

            // 生成年月日时分秒格式的文件名
            SimpleDateFormat fileFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
            // The name has one-second resolution, so two saves within the same second target the
            // same destination file.
            String fileName = fileFormat.format(new Date()) + ".jpg";
            File destFile = new File(todayDir, fileName);
            String dest = destFile.getAbsolutePath();

            // The copy result is only logged, and nothing is retried.
            boolean ok = utils.copyFileTo(lastCaptureName, dest);
            Log.i(TAG, "saveScreenshot: copy=" + ok + ", dest=" + dest);

        } catch (Exception e) {
            Log.e(TAG, "saveScreenshot error: " + e);
        }
    }

    /**
     * 统计所有日期目录下的截图总数
     */
    private static int countAllScreenshots() {
        // Counts every entry in each date folder, including subdirectories or files that are not
        // images.
        int total = 0;
        List<File> dateFolders = getAllDateFolders();
        for (File dateFolder : dateFolders) {
            File[] files = dateFolder.listFiles();
            if (files != null) {
                total += files.length;
            }
        }
        return total;
    }

    /**
     * 获取所有日期文件夹
     */
    private static List<File> getAllDateFolders() {
        // Only direct subdirectories of Snapshots are returned. The list is empty when there is no
        // card, or when Snapshots is missing or unreadable and listFiles returns null.
        List<File> dateFolders = new ArrayList<>();
        if (!isTFCardInserted()) {
            return dateFolders;
        }

        File snapshotsDir = new File(TF_ROOT_PATH + File.separator + DIR_SNAPSHOTS);
        File[] folders = snapshotsDir.listFiles();
        if (folders == null) {
            return dateFolders;
        }

        for (File folder : folders) {
            if (folder.isDirectory()) {
                dateFolders.add(folder);
            }
        }
        return dateFolders;
    }

    /**
     * 删除最早的日期文件夹
     */
    private static void deleteOldestDateFolder() {
        List<File> dateFolders = getAllDateFolders();
        if (dateFolders.isEmpty()) {
            return;
        }

        // 按修改时间排序，最早的排前面
        Collections.sort(dateFolders, (f1, f2) -> Long.compare(f1.lastModified(), f2.lastModified()));

        // 删除最早的一个日期文件夹
        File oldestFolder = dateFolders.get(0);
        if (oldestFolder.exists()) {
            // 删除文件夹内容
            File[] files = oldestFolder.listFiles();
            if (files != null) {
                // Only entries directly inside the folder are deleted, and their results are
                // ignored. File.delete fails on a non-empty directory, so the folder delete below
                // succeeds only if every entry here was removed, and the log line is written
                // either way.
                for (File file : files) {
                    if (file != null && file.exists()) {
                        //noinspection ResultOfMethodCallIgnored
                        file.delete();
                    }
                }
            }
            // 删除文件夹本身
            //noinspection ResultOfMethodCallIgnored
            oldestFolder.delete();
            Log.i(TAG, "Deleted old snapshot folder: " + oldestFolder.getName());
        }
    }

    /**
     * Creates UnlockLogs/UnlockLogs.csv on demand, writes the header when the file is absent or
     * zero-length, then appends one CRLF-terminated row. Exceptions are logged and swallowed.
     */
    public static void saveUnlockLog(Context context, SysUnlockLog.UnlockLog unlockLog) {
        try {
            if (!isTFCardInserted()) {
                Log.d(TAG, "saveUnlockLog: skip, no TF");
                return;
            }

            if (context == null || unlockLog == null) {
                return;
            }

            File unlockDir = new File(TF_ROOT_PATH + File.separator + DIR_UNLOCKLOGS);
            if (!unlockDir.exists()) {
                boolean created = unlockDir.mkdirs();
                if (!created) {
                    Log.e(TAG, "saveUnlockLog: mkdir failed " + unlockDir.getAbsolutePath());
                    logTfAccess("saveUnlockLog", unlockDir);
                    return;
                }
            }

            File csvFile = new File(unlockDir, CSV_FILE_NAME);
            if (!csvFile.exists()) {
                // The header write uses append false and truncates the file. That loses nothing
                // here, because the file is either absent or empty.
                writeCsvHeader(context, csvFile);
            } else if (csvFile.length() == 0) {
                writeCsvHeader(context, csvFile);
            }

            String csvLine = getCsvLine(context, unlockLog);
            writeToCsv(csvFile, csvLine);
            Log.i(TAG, "saveUnlockLog: ok " + csvFile.getAbsolutePath() + ", len=" + csvFile.length());

        } catch (Exception e) {
            Log.e(TAG, "saveUnlockLog error: " + e);
        }
    }

    /**
     * Builds eight localized column names joined by commas and ending in CRLF. Their order must
     * match the fields in getCsvLine.
     */
    private static String getCsvHeader(Context context) {
        return context.getString(R.string.unlock_group) + ","
                + context.getString(R.string.name) + ","
                + context.getString(R.string.user_type) + ","
                + context.getString(R.string.unlock_type) + ","
                + context.getString(R.string.number) + ","
                + context.getString(R.string.unlock_status) + ","
                + context.getString(R.string.relay) + ","
                + context.getString(R.string.unlock_time_str) + "\r\n";
    }

    /**
     * An empty or "-1" group becomes the default group name. A null or "None" name or number
     * becomes blank. A status of -1 marks failure and any other value counts as success. ts is
     * passed to Date as epoch milliseconds and formatted in the default locale and time zone.
     */
    private static String getCsvLine(Context context, SysUnlockLog.UnlockLog unlockLog) {
        String group = unlockLog.group;
        if (TextUtils.isEmpty(group) || "-1".equals(group)) {
            group = context.getString(R.string.default_group_name);
        }

        String name = unlockLog.name == null ? "" : unlockLog.name;
        if ("None".equals(name)) {
            name = "";
        }

        String userType = mapUserType(context, unlockLog.user_type);
        String unlockType = mapUnlockType(context, unlockLog.unlock_type);
        String number = unlockLog.number == null ? "" : unlockLog.number;
        if ("None".equals(number)) {
            number = "";
        }

        boolean isFailed = (unlockLog.status == -1);
        String status = isFailed ? context.getString(R.string.str_fail) : context.getString(R.string.unlock_status_success);
        String relay = formatRelay(context, unlockLog, isFailed);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        String unlockTime = sdf.format(new Date(unlockLog.ts));

        return csvField(group) + ","
                + csvField(name) + ","
                + userType + ","
                + unlockType + ","
                + csvField(number) + ","
                + status + ","
                + csvField(relay) + ","
                + unlockTime + "\r\n";
    }

    /**
     * Fields containing a comma, quote, CR or LF are wrapped in quotes, with inner quotes doubled:
     * a"b,c becomes "a""b,c". null becomes an empty string.
     */
    private static String csvField(String s) {
        if (s == null) {
            return "";
        }
        if (s.contains(",") || s.contains("\"") || s.contains("\n") || s.contains("\r")) {
            return "\"" + s.replace("\"", "\"\"") + "\"";
        }
        return s;
    }

    /**
     * Maps stored codes to positions in the localized array: 0 to 2, 1 to 0, 2 to 3, 3 to 1, 4 and
     * 5 unchanged, and 7 to 6. Code 6 and any other value give a blank. A shorter array throws an
     * index exception, which saveUnlockLog catches.
     */
    private static String mapUserType(Context context, int userType) {
        String[] userTypes = ArrayStringsUtil.INSTANCE.getUserTypeArray(context.getResources());
        switch (userType) {
            case 0:
                return userTypes[2];
            case 1:
                return userTypes[0];
            case 2:
                return userTypes[3];
            case 3:
                return userTypes[1];
            case 4:
                return userTypes[4];
            case 5:
                return userTypes[5];
            case 7:
                return userTypes[6];
            default:
                return "";
        }
    }

    /**
     * Each SysUnlockLog constant selects one fixed array position. The NFC case reads index 14, so
     * the array needs at least fifteen entries. Unmatched codes give a blank.
     */
    private static String mapUnlockType(Context context, int unlockType) {
        String[] unlockTypes = ArrayStringsUtil.INSTANCE.getUnlockTypeArray(context.getResources());

        if (unlockType == SysUnlockLog.UNLOCK_TYPE_QR) {
            return unlockTypes[0];
        } else if (unlockType == SysUnlockLog.UNLOCK_TYPE_BLE) {
            return unlockTypes[1];
        } else if (unlockType == SysUnlockLog.UNLOCK_TYPE_CARD) {
            return unlockTypes[2];
        } else if (unlockType == SysUnlockLog.UNLOCK_TYPE_APP) {
            return unlockTypes[3];
        } else if (unlockType == SysUnlockLog.UNLOCK_TYPE_INDOOR) {
            return unlockTypes[4];
        } else if (unlockType == SysUnlockLog.UNLOCK_TYPE_PASSWORD) {
            return unlockTypes[5];
        } else if (unlockType == SysUnlockLog.UNLOCK_TYPE_FACE) {
            return unlockTypes[6];
        } else if (unlockType == SysUnlockLog.UNLOCK_TYPE_TEMPORARY_KEY) {
            return unlockTypes[7];
        } else if (unlockType == SysUnlockLog.UNLOCK_TYPE_MANAGER) {
            return unlockTypes[8];
        } else if (unlockType == SysUnlockLog.UNLOCK_TYPE_INTERCOM) {
            return unlockTypes[4];
        } else if (unlockType == SysUnlockLog.UNLOCK_TYPE_LANDING_PHONE) {
            return unlockTypes[10];
        } else if (unlockType == SysUnlockLog.UNLOCK_TYPE_EXIT_BUTTON) {
            return unlockTypes[11];
        } else if (unlockType == SysUnlockLog.UNLOCK_TYPE_HTTP) {
            return unlockTypes[12];
        } else if (unlockType == SysUnlockLog.UNLOCK_TYPE_WEB) {
            return unlockTypes[13];
        } else if (unlockType == SysUnlockLog.UNLOCK_TYPE_NFC) {
            return unlockTypes[14];
        }

        return "";
    }

    /**
     * Failed attempts show the literal None. Otherwise each ;-separated numeric id is replaced by
     * its relay display name, non-numeric pieces are kept as written, and empty pieces are
     * dropped. When electric_lock is "1", the lock display name is appended. For example, "1;;x"
     * gives name(1);x.
     */
    private static String formatRelay(Context context, SysUnlockLog.UnlockLog unlockLog, boolean isFailed) {
        if (isFailed) {
            return "None";
        }

        String relay = unlockLog.relay;
        StringBuilder relayBuilder = new StringBuilder();

        if (!TextUtils.isEmpty(relay)) {
            String[] relayArray = relay.split(";");
            for (String r : relayArray) {
                if (!TextUtils.isEmpty(r)) {
                    try {
                        int relayId = Integer.parseInt(r.trim());
                        String displayRelay = SysAccess.getRelayDisplayName(relayId);
                        if (relayBuilder.length() > 0) {
                            relayBuilder.append(";");
                        }
                        relayBuilder.append(displayRelay);
                    } catch (NumberFormatException e) {
                        if (relayBuilder.length() > 0) {
                            relayBuilder.append(";");
                        }
                        relayBuilder.append(r);
                    }
                }
            }
        }

        if ("1".equals(unlockLog.electric_lock)) {
            if (relayBuilder.length() > 0) {
                relayBuilder.append(";");
            }
            relayBuilder.append(SysAccess.getElectricLockDisplayName());
        }

        return relayBuilder.toString();
    }

    private static void writeCsvHeader(Context context, File csvFile) throws Exception {
        writeToCsv(csvFile, getCsvHeader(context), false);
    }

    private static void writeToCsv(File csvFile, String data) throws Exception {
        writeToCsv(csvFile, data, true);
    }

    /**
     * With append true the data is added to the end of the file, and with false the file is
     * overwritten. FileWriter uses the platform default charset, and try-with-resources closes and
     * flushes the writer even when write throws.
     */
    private static void writeToCsv(File csvFile, String data, boolean append) throws Exception {
        try (BufferedWriter bw = new BufferedWriter(new FileWriter(csvFile, append))) {
            bw.write(data);
        }
    }

    /**
     * Each backup is copied to the same fixed name, backup.dbk, at the card root. Returns false
     * when there is no card, the path is null or empty, the source is missing, or the copy reports
     * failure.
     */
    public static boolean copyBackupToTfCard(String srcPath) {
        if (!isTFCardInserted() || srcPath == null || srcPath.isEmpty()) {
            Log.w(TAG, "copyBackupToTfCard: skip, tf=" + isTFCardInserted() + ", path=" + srcPath);
            return false;
        }

        File src = new File(srcPath);
        if (!src.exists()) {
            Log.e(TAG, "copyBackupToTfCard: src not exists " + srcPath);
            return false;
        }

        String dstPath = TF_ROOT_PATH + "/backup.dbk";
        boolean ok = utils.copyFileTo(srcPath, dstPath);
        Log.i(TAG, "copyBackupToTfCard: " + ok + " -> " + dstPath);
        return ok;
    }

    /**
     * Reads backup.dbk from the card root. Returns dstPath only when the copy reports success, and
     * null when there is no card, no backup file or a failed copy.
     */
    public static String copyBackupFromTfCard(String dstPath) {
        if (!isTFCardInserted()) {
            Log.w(TAG, "copyBackupFromTfCard: skip, no TF");
            return null;
        }

        String srcPath = TF_ROOT_PATH + "/backup.dbk";
        File src = new File(srcPath);
        if (!src.exists()) {
            Log.e(TAG, "copyBackupFromTfCard: not exists " + srcPath);
            return null;
        }

        boolean ok = utils.copyFileTo(srcPath, dstPath);
        if (ok) {
            Log.i(TAG, "copyBackupFromTfCard: ok " + dstPath);
            return dstPath;
        }
        Log.e(TAG, "copyBackupFromTfCard: copy failed " + srcPath + " -> " + dstPath);
        return null;
    }
}
