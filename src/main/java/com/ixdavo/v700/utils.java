package com.ixdavo.v700;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import com.ixdavo.base.utils.FileUtil;
import com.ixdavo.base.utils.NetWorkUtils;
import com.ixdavo.base.utils.ScreenUtils;
import com.ixdavo.base.utils.StringUtils;
import com.ixdavo.base.utils.Util;
import com.ixdavo.luban.OnCompressListener;
import com.ixdavo.misc.OverseaMigrator;
import com.ixdavo.misc.SysBackup;
import com.ixdavo.misc.SysRecover;
import com.ixdavo.misc.cloud.CloudHelper;
import com.ixdavo.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Device utilities. Room numbers: a room id packs building, unit and room as
 * building * 1000000 + unit * 10000 + room (1020305 = building 1, unit 2, room 305); the texts
 * are "building-unit-room" (rule 2, wall station) and "building-room" (rule 3, wall station
 * without units), and a bare room number under this station's own building and unit (rule 1).
 * Device actions (reboot, remount, chmod, shell commands) go to the device's root helper over
 * dmsg (Utils.execCmd), never to a local shell.
 */
public class utils {
    private static final String TAG = "utils";
    public static boolean resetting = false;
    public static String backupName = "backup.dbk";
    private static final String[] BACKUP_DIRS = {"/ixdavo/cfg", "/ixdavo/data", "/sdcard/http/unlockPic",
            "/sdcard/http/facePic", "/sdcard/http/photo"};
    private static final String RESTORE_DIR = "/sdcard/http/ixdavo1";

    // ---------------------------------------------------------------- theme and views

    /** The attribute's dimension as written (the number of dp or sp). */
    public static float getDimensionFromTheme(Context context, int attr) {
        TypedValue v = new TypedValue();
        context.getTheme().resolveAttribute(attr, v, true);
        return TypedValue.complexToFloat(v.data);
    }

    public static int getDimensionPixelSizeFromTheme(Context context, int attr) {
        TypedValue v = new TypedValue();
        context.getTheme().resolveAttribute(attr, v, true);
        return TypedValue.complexToDimensionPixelSize(v.data, context.getResources().getDisplayMetrics());
    }

    public static int getResIdFromTheme(Context context, int attr) {
        TypedValue v = new TypedValue();
        context.getTheme().resolveAttribute(attr, v, true);
        return v.resourceId;
    }

    /** Width and height in dp; a negative value keeps that side. */
    public static void setViewSize(View view, float width, float height) {
        if (view == null) return;
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp == null) return;
        float density = view.getResources().getDisplayMetrics().density;
        if (width >= 0) lp.width = (int) (width * density + 0.5f);
        if (height >= 0) lp.height = (int) (height * density + 0.5f);
        view.setLayoutParams(lp);
    }

    // ---------------------------------------------------------------- room numbers

    /** 1 = room number only, 2 = building-unit-room (wall station), 3 = building-room (wall station, no unit). */
    public static int apartmentNoRuleType() {
        if (sys.panel.mode == 1) {
            return sys.panel.nUnit == 1 ? 3 : 2;
        }
        return 1;
    }

    public static boolean isRightBuildingNo(int building) {
        return building >= 1 && building <= 999;
    }

    public static boolean isRightUnitNo(int unit) {
        return unit >= 0 && unit <= 99;
    }

    public static boolean isRightRoomNo(int room) {
        return room >= 0 && room <= 9899;
    }

    /** Room id text, or "" when a part is out of range. */
    public static String getBuildingUnitRoom(int building, int unit, int room) {
        if (!isRightBuildingNo(building) || !isRightUnitNo(unit) || !isRightRoomNo(room)) return "";
        return String.valueOf(building * 1000000 + unit * 10000 + room);
    }

    /** Same, from digit texts such as "01", "02", "0305"; "" when one is not a number. */
    public static String getBuildingUnitRoom(String building, String unit, String room) {
        try {
            return getBuildingUnitRoom(Integer.parseInt(building.trim()), Integer.parseInt(unit.trim()), Integer.parseInt(room.trim()));
        } catch (Exception e) {
            return "";
        }
    }

    /** A room of this station's own building and unit. */
    public static String getBuildingUnitRoom(int room) {
        return getBuildingUnitRoom(sys.talk.building, sys.talk.unit, room);
    }

    /**
     * Room id of an apartment text: "b-u-r", "b-r" (unit 1 without units, else this station's
     * unit), a room id (7 digits and more) or a bare room number. Other text is returned as given,
     * "" when a part is out of range.
     */
    public static String getBuildingUnitRoom(String apartment) {
        if (apartment == null) return "";
        String s = apartment.trim();
        try {
            if (s.matches("\\d+(-\\d+){1,2}")) {
                String[] p = s.split("-");
                int unit = p.length == 3 ? Integer.parseInt(p[1])
                        : (apartmentNoRuleType() == 3 ? 1 : sys.talk.unit);
                return getBuildingUnitRoom(Integer.parseInt(p[0]), unit, Integer.parseInt(p[p.length - 1]));
            }
            if (s.matches("\\d{1,9}")) {
                int n = Integer.parseInt(s);
                return n >= 1000000 ? getBuildingUnitRoom(n / 1000000, n / 10000 % 100, n % 10000) : getBuildingUnitRoom(n);
            }
        } catch (NumberFormatException ignored) {
        }
        return s;
    }

    public static String getBuildingUnitRoomStrNo0(int building, int unit, int room) {
        return building + "-" + unit + "-" + room;
    }

    public static String getBuildingNoUnitRoomStrNo0(int building, int room) {
        return building + "-" + room;
    }

    /** True for a valid room id (building * 1000000 + unit * 10000 + room). */
    public static boolean isBuildingUnitRoom(String s) {
        if (s == null || !s.matches("\\d{7,9}")) return false;
        int n = Integer.parseInt(s);
        return !getBuildingUnitRoom(n / 1000000, n / 10000 % 100, n % 10000).isEmpty();
    }

    /** How a room id is shown under the current rule: "305", "1-2-305" or "1-305"; other text as given. */
    public static String getDefRoomStr(String host) {
        if (!isBuildingUnitRoom(host)) return host == null ? "" : host;
        int n = Integer.parseInt(host);
        switch (apartmentNoRuleType()) {
            case 2:
                return getBuildingUnitRoomStrNo0(n / 1000000, n / 10000 % 100, n % 10000);
            case 3:
                return getBuildingNoUnitRoomStrNo0(n / 1000000, n % 10000);
            default:
                return String.valueOf(n % 10000);
        }
    }

    /**
     * Checks an apartment text against the current rule: 1 room number (rule 1), 2 "b-u-r"
     * (rule 2), 3 "b-r" (rule 3), 4 room id (any rule, when longId). Otherwise the negative
     * Constants.APARTMENT_NO_IS_NOT_* of the rule, -rule (or -4 for a bad room id).
     */
    public static int isRightApartmentNo(String apartment, boolean longId) {
        int rule = apartmentNoRuleType();
        int not = -rule;
        if (apartment == null) return not;
        String s = apartment.trim();
        try {
            if (longId && s.matches("\\d{7,9}")) {
                return isBuildingUnitRoom(s) ? 4 : -4;
            }
            String[] p = s.split("-");
            if (rule == 2 && s.matches("\\d+-\\d+-\\d+")) {
                if (isRightBuildingNo(Integer.parseInt(p[0])) && isRightUnitNo(Integer.parseInt(p[1])) && isRightRoomNo(Integer.parseInt(p[2]))) {
                    return 2;
                }
            } else if (rule == 3 && s.matches("\\d+-\\d+")) {
                if (isRightBuildingNo(Integer.parseInt(p[0])) && isRightRoomNo(Integer.parseInt(p[1]))) {
                    return 3;
                }
            } else if (rule == 1 && s.matches("\\d{1,4}")) {
                if (isRightRoomNo(Integer.parseInt(s))) {
                    return 1;
                }
            }
        } catch (NumberFormatException ignored) {
        }
        return not;
    }

    /** s padded with leading zeros to width: getNum(2, "7") = "07". */
    public static String getNum(int width, String s) {
        StringBuilder sb = new StringBuilder(s == null ? "" : s);
        while (sb.length() < width) sb.insert(0, '0');
        return sb.toString();
    }

    // ---------------------------------------------------------------- files

    public static boolean copyFileTo(String src, String dst) {
        return FileUtil.copyFileTo(src, dst);
    }

    public static boolean copyFileToPath(String src, String dst) {
        return copyFileTo(src, dst);
    }

    /** Copies as root on the device (files the app may not read); the caller checks dst. */
    public static void rootCopyFile(String src, String dst) {
        execCmd("cp -f '" + src + "' '" + dst + "'");
    }

    public static boolean deleteSingleFile(String path) {
        return FileUtil.deleteFile(path);
    }

    public static boolean removeFile(String path) {
        return deleteSingleFile(path);
    }

    /** Deletes the folder and everything in it. */
    public static boolean deleteDirectory(String path) {
        return FileUtil.delFolder(path);
    }

    public static boolean deleteDir(String path) {
        return deleteDirectory(path);
    }

    public static boolean removeFolder(String path) {
        return deleteDirectory(path);
    }

    public static boolean fileExists(String path) {
        return FileUtil.isExists(path);
    }

    public static boolean reNameFile(String src, String dst) {
        File d = new File(dst);
        d.delete();
        if (new File(src).renameTo(d)) return true;
        return copyFileTo(src, dst) && new File(src).delete();
    }

    public static void setFilePermission(String path) {
        execCmd("chmod 0777 '" + path + "'");
    }

    public static void remount(String mount) {
        execCmd("mount -o remount,rw " + mount);
    }

    public static String detectCsvEncoding(String path) {
        return FileEncodingUtil.getFileEncoding(path);
    }

    // ---------------------------------------------------------------- images

    /** Compresses the image to a JPEG (quality 60, at most 1280 px a side) in outDir. */
    public static void luban(Context context, String src, String outDir, OnCompressListener listener) {
        listener.onStart();
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(src, o);
            o.inSampleSize = 1;
            while (Math.max(o.outWidth, o.outHeight) / o.inSampleSize > 1280) o.inSampleSize *= 2;
            o.inJustDecodeBounds = false;
            Bitmap bitmap = BitmapFactory.decodeFile(src, o);
            if (bitmap == null) throw new java.io.IOException("cannot decode " + src);
            new File(outDir).mkdirs();
            File out = new File(outDir, System.currentTimeMillis() + ".jpg");
            try (OutputStream os = new FileOutputStream(out)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 60, os);
            }
            listener.onSuccess(out);
        } catch (Exception e) {
            listener.onError(e);
        }
    }

    /** Copies a call snapshot to /sdcard/http/Snapshots/<day>/ and returns its web path, "" on failure. */
    public static String saveCallSnapshot(String src) {
        if (!fileExists(src)) return "";
        Date now = new Date(DateUtils.getTimeInMillisWithDST());
        String path = "/Snapshots/" + new SimpleDateFormat("yyyyMMdd", Locale.US).format(now) + "/"
                + new SimpleDateFormat("HHmmssSSS", Locale.US).format(now) + ".jpg";
        return copyFileTo(src, "/sdcard/http" + path) ? path : "";
    }

    /** Puts the wallpaper into the web data folder and returns its web path ("" removes it). */
    public static String syncWallpaperHttpLink(String path) {
        if (path == null || path.isEmpty() || !fileExists(path)) {
            execCmd("rm -f /var/httpd/data/wallpaper.*");
            return "";
        }
        String name = "wallpaper" + (path.lastIndexOf('.') > path.lastIndexOf('/') ? path.substring(path.lastIndexOf('.')) : "");
        execCmd("mkdir -p /var/httpd/data && rm -f /var/httpd/data/wallpaper.* && cp -f '" + path
                + "' /var/httpd/data/" + name + " && chmod 0777 /var/httpd/data/" + name);
        return "/data/" + name;
    }

    // ---------------------------------------------------------------- network

    public static String getLocalMac() {
        try (BufferedReader r = new BufferedReader(new FileReader("/sys/class/net/eth0/address"))) {
            String mac = r.readLine();
            if (mac != null && !mac.trim().isEmpty()) return mac.trim().toUpperCase(Locale.US);
        } catch (Exception ignored) {
        }
        try {
            NetworkInterface ni = NetworkInterface.getByName("eth0");
            byte[] b = ni == null ? null : ni.getHardwareAddress();
            if (b != null) {
                StringBuilder sb = new StringBuilder();
                for (byte x : b) sb.append(sb.length() > 0 ? ":" : "").append(String.format("%02X", x));
                return sb.toString();
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    private static InterfaceAddress eth0Address() {
        try {
            NetworkInterface ni = NetworkInterface.getByName("eth0");
            if (ni == null) return null;
            for (InterfaceAddress a : ni.getInterfaceAddresses()) {
                if (a.getAddress() instanceof Inet4Address) return a;
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /** IPv4 address of eth0, null without one. */
    public static String getIPAddress() {
        InterfaceAddress a = eth0Address();
        return a == null ? null : a.getAddress().getHostAddress();
    }

    public static String getLocalIp() {
        return getIPAddress();
    }

    public static String getSubnetMask() {
        InterfaceAddress a = eth0Address();
        if (a == null) return "";
        int bits = a.getNetworkPrefixLength();
        long m = bits == 0 ? 0 : (0xffffffffL << (32 - bits)) & 0xffffffffL;
        return (m >> 24) + "." + ((m >> 16) & 255) + "." + ((m >> 8) & 255) + "." + (m & 255);
    }

    /** Default gateway of iface (/proc/net/route), null without one. */
    public static String getLocalGATE(String iface) {
        try (BufferedReader r = new BufferedReader(new FileReader("/proc/net/route"))) {
            String line;
            while ((line = r.readLine()) != null) {
                String[] f = line.trim().split("\\s+");
                if (f.length > 2 && f[0].equals(iface) && f[1].equals("00000000")) {
                    long g = Long.parseLong(f[2], 16);
                    return (g & 255) + "." + ((g >> 8) & 255) + "." + ((g >> 16) & 255) + "." + ((g >> 24) & 255);
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /** DNS server of the LAN settings (/ixdavo/cfg/sys_lan.xml), null without one. */
    public static String getLocalDNS(String iface) {
        dxml lan = new dxml();
        return lan.load("/ixdavo/cfg/sys_lan.xml") ? lan.getText("/sys/lan/dns") : null;
    }

    public static boolean ipValidateIpAddress(String ip) {
        return ip != null && NetWorkUtils.INSTANCE.ipValidateIpAddress(ip);
    }

    public static boolean isValidMask(String mask) {
        return mask != null && NetWorkUtils.INSTANCE.isValidMask(mask);
    }

    public static boolean ipMatch(String ip, String mask, String gateway) {
        return ip != null && mask != null && gateway != null && NetWorkUtils.INSTANCE.ipMatch(ip, mask, gateway);
    }

    public static boolean isCorrectIp(String ip) {
        return ip != null && Util.INSTANCE.isCorrectIp(ip);
    }

    public static boolean isNumeric(String s) {
        return StringUtils.INSTANCE.isNumeric(s);
    }

    /** Brings eth0 down and up again on the device. */
    public static void eth0_reset() {
        execCmd("ifconfig eth0 down && ifconfig eth0 up");
    }

    public static void resetMac(String mac) {
        execCmd("ifconfig eth0 down && ifconfig eth0 hw ether " + mac + " && ifconfig eth0 up");
    }

    /** Sends NTP requests on UDP 123 to the app's NTP server on 10123. */
    public static void port123() {
        execCmd("iptables -t nat -A PREROUTING -p udp --dport 123 -j REDIRECT --to-ports 10123");
    }

    // ---------------------------------------------------------------- versions

    private static String talkVersion(String path) {
        dmsg req = new dmsg();
        if (req.to("/talk/version", null) == 200) {
            dxml p = new dxml();
            p.parse(req.mBody);
            return p.getText(path, "");
        }
        return "";
    }

    public static String getFwVersion() {
        return talkVersion("/params/version");
    }

    public static String getMcuVersion() {
        return talkVersion("/params/mcu");
    }

    public static String getUiVersion() {
        return sys.version_major + "." + sys.version_minor + "." + sys.version_minor2;
    }

    public static String getUiVersionSecond() {
        return getUiVersion() + " " + sys.version_date;
    }

    // ---------------------------------------------------------------- system

    public static void reboot() {
        execCmd("reboot");
    }

    public static void reset() {
        reset(true);
    }

    /** Factory defaults, keeping the sections SysSpecial.backup marks; withCloud also drops the cloud data. */
    public static void reset(boolean withCloud) {
        resetting = true;
        SysBackup.reset();
        if (withCloud) {
            CloudHelper.INSTANCE.resetCloudCfg();
        }
    }

    public static void setTimeZone(String tz) {
        execCmd("setprop persist.sys.timezone " + tz);
    }

    public static boolean getTime_12_24() {
        return sys.time.is24 == 1;
    }

    /** Talk volume 0..5 to the talk engine (-1 = off). */
    public static void setTalkVolume(int volume) {
        dxml p = new dxml();
        p.setInt("/params/volume", volume);
        new dmsg().to("/talk/volume", p.toString());
    }

    public static void keyLight(boolean on) {
        control("/control/key_light", on);
    }

    public static void setBreathLight(boolean on) {
        control("/control/breath_light", on);
    }

    /** ONVIF service on or off (the video server reloads it). */
    public static void resetOnvif(boolean enable) {
        control("/talk/onvif", enable);
    }

    public static void restartIxdavoNvs() {
        new dmsg().to("/talk/nvs/restart", null);
    }

    private static void control(String url, boolean enable) {
        dxml p = new dxml();
        p.setInt("/params/enable", enable ? 1 : 0);
        new dmsg().to(url, p.toString());
    }

    /** Runs the boot-logo script on the device: custom logo on/off, portrait. */
    public static void changeBootAnimation(boolean custom, boolean portrait) {
        execCmd("sh " + ScreenUtils.changeBootSh + " " + (custom ? 1 : 0) + " " + (portrait ? 1 : 0));
    }

    public static void SystemSleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
        }
    }

    // ---------------------------------------------------------------- shell on the device

    public static void execCmd(String cmd) {
        Utils.execCmd(cmd);
    }

    public static void doCMD(String cmd) {
        execCmd(cmd);
    }

    /** Two lower-case hex digits of the low byte: byteToHex(10) = "0a". */
    public static String byteToHex(int b) {
        return String.format("%02x", b & 0xff);
    }

    // ---------------------------------------------------------------- backup and restore

    /** Packs the settings, data and pictures into /sdcard/http/backupName (a zip, entries without the leading "/"). */
    public static boolean zipGZFile() {
        File out = new File("/sdcard/http/" + backupName);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(out))) {
            for (String dir : BACKUP_DIRS) {
                zipAdd(zip, new File(dir));
            }
            return true;
        } catch (Exception e) {
            LogUtils.INSTANCE.e(TAG, "zipGZFile: " + e);
            return false;
        }
    }

    private static void zipAdd(ZipOutputStream zip, File f) throws java.io.IOException {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) zipAdd(zip, c);
        } else if (f.isFile()) {
            zip.putNextEntry(new ZipEntry(f.getAbsolutePath().substring(1)));
            try (InputStream in = new FileInputStream(f)) {
                copy(in, zip);
            }
            zip.closeEntry();
        }
    }

    /** Unpacks a backup into /sdcard/http/ixdavo1, brings legacy overseas files there to the new schema and lets SysRecover take over what it holds; false, with nothing taken over, when the file held no entry. */
    public static boolean unzipGZFile(String path) {
        FileUtil.delFolder(RESTORE_DIR);
        File base = new File(RESTORE_DIR);
        int entries = 0;
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(path))) {
            ZipEntry e;
            while ((e = zip.getNextEntry()) != null) {
                entries++;
                File f = new File(base, e.getName());
                if (!f.getCanonicalPath().startsWith(base.getCanonicalPath() + File.separator)) continue;
                if (e.isDirectory()) {
                    f.mkdirs();
                    continue;
                }
                f.getParentFile().mkdirs();
                try (OutputStream os = new FileOutputStream(f)) {
                    copy(zip, os);
                }
            }
        } catch (Exception e) {
            LogUtils.INSTANCE.e(TAG, "unzipGZFile " + path + ": " + e);
            return false;
        }
        if (entries == 0) return false; // not a backup
        if (Model.INSTANCE.needMigrate()) {
            OverseaMigrator.runRestore();
        }
        SysRecover.recover();
        return true;
    }

    private static void copy(InputStream in, OutputStream out) throws java.io.IOException {
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
    }
}
