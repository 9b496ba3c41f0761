/*
 * Drives backup, restore, factory reset, CSV export, firmware upgrade, the sleep schedule, TF-card
 * storage and legacy-backup migration through ApiDevent.execute, using the JSON a web page sends.
 * Each test then checks the settings, files and daemon commands that result. FakeDaemon objects
 * take the place of the daemons the code calls, and their next method returns the request sent to
 * a path within a timeout. All regular files under /ixdavo/cfg and /ixdavo/data are saved once
 * before the class and written back after it, while TmpDirs removes, per test, what it was told to
 * track. waitFor polls for work done on other threads.
 */
package com.ixdavo.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ixdavo.FakeDaemon;
import com.ixdavo.api.ApiDevent;
import com.ixdavo.base.utils.FileUtil;
import com.ixdavo.model.ApiServiceImpl;
import com.ixdavo.v700.dxml;
import com.ixdavo.v700.sys;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.content.Intent;
import android.net.Uri;

import com.ixdavo.v700.TFCardManager;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/** J101-J105 through the web API (ApiDevent with the JSON the web page sends); the device's daemons are FakeDaemons. */
@RunWith(RobolectricTestRunner.class)
public class MaintenanceApiTest {
    /**
     * These are the section choices for backup and restore, where 1 chooses a section, so only
     * password and relay are chosen. Tests swap tfcard to 1 with replace to use the card instead
     * of /sdcard/http.
     */
    private static final String FLAGS = "\"tfcard\":0,\"basic\":0,\"time\":0,\"password\":1,\"device\":0,\"network\":0,"
            + "\"sip\":0,\"call\":0,\"phonebook\":0,\"call_logs\":0,\"relay\":1,\"web_relay\":0,\"person\":0,"
            + "\"unlock_logs\":0,\"preference\":0,\"video\":0,\"http_event\":0,\"more\":0";
    /**
     * Each test instance gets a new tracker, which is emptied in tearDown.
     */
    private final TmpDirs dirs = new TmpDirs();

    private static final Map<Path, byte[]> saved = new HashMap<>();

    /** The device's settings as they were before these tests, put back after them. */
    @BeforeClass
    public static void saveDeviceFiles() throws Exception {
        for (Path f : deviceFiles()) saved.put(f, Files.readAllBytes(f));
    }

    @AfterClass
    public static void restoreDeviceFiles() throws Exception {
        // Files created during the tests are not in the snapshot, so they are deleted. The next
        // loop writes back every saved file, including any that a test removed.
        for (Path f : deviceFiles()) if (!saved.containsKey(f)) Files.delete(f);
        for (Map.Entry<Path, byte[]> e : saved.entrySet()) Files.write(e.getKey(), e.getValue());
    }

    private static List<Path> deviceFiles() throws Exception {
        List<Path> files = new ArrayList<>();
        for (String d : new String[]{"/ixdavo/cfg", "/ixdavo/data"}) {
            // A missing folder adds nothing to the snapshot.
            if (!new File(d).isDirectory()) continue;
            try (Stream<Path> all = Files.walk(Paths.get(d))) {
                // Links are not followed, so only plain files are saved and restored.
                all.filter(f -> Files.isRegularFile(f, LinkOption.NOFOLLOW_LINKS)).forEach(files::add);
            }
        }
        return files;
    }

    @Before
    public void setUp() {
        // The API list is emptied before setup with ApiServiceImpl, so each test starts from only
        // what setup puts in it.
        ApiDevent.INSTANCE.getApiList().clear();
        ApiDevent.INSTANCE.setup(ApiServiceImpl.INSTANCE);
        dirs.mkdirs("/ixdavo/cfg");
        dirs.mkdirs("/sdcard/http");
    }

    @After
    public void tearDown() {
        // The ixdavo1 tree is not tracked, so delFolder removes it as a whole; TmpDirs deletes
        // only one tracked path at a time.
        FileUtil.delFolder("/sdcard/http/ixdavo1");
        dirs.clean();
    }

    /**
     * Wraps the uri with /api/v1 and adds the method to the request envelope. data is inserted
     * raw, so it must already be JSON text, such as "\"\"" for an empty GET body.
     */
    static JSONObject api(String uri, String method, String data) {
        return JSON.parseObject(ApiDevent.INSTANCE.execute(
                "{\"uri\":\"/api/v1" + uri + "\",\"method\":\"" + method + "\",\"data\":" + data + "}"));
    }

    /**
     * Checks ok every 50 ms until it holds or ms run out, then checks once more so that a
     * condition met at the deadline still counts. For example, 5000 ms allows about 100 checks.
     */
    static boolean waitFor(BooleanSupplier ok, long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(50)) {
            if (ok.getAsBoolean()) return true;
        }
        return ok.getAsBoolean();
    }

    private void write(String path, String text) throws Exception {
        dirs.track(path);
        try (FileWriter w = new FileWriter(path)) {
            w.write(text);
        }
    }

    @Test
    public void backupThenRestoreBringsBackTheChosenSections() throws Exception {
        // The name comes from utils.backupName. Tracking it deletes the backup after the test if
        // it did not exist before.
        String backup = "/sdcard/http/" + com.ixdavo.v700.utils.backupName;
        dirs.track(backup);
        // The test sets two values from different sections: web_passwd is in the chosen password
        // section, and building is in the unchosen device section.
        sys.admin.web_passwd = "kept-pass";
        sys.talk.building = 5;
        sys.save();
        // action 0 makes a backup. Code 0 arrives while the file is still being written, so the
        // next line polls for it.
        assertEquals(0, api("/system/backup", "POST", "{\"action\":0," + FLAGS + "}").getIntValue("code"));
        assertTrue(waitFor(() -> new File(backup).length() > 0, 5000));
        // A nonzero length only shows that writing has started, so the pause gives it time to
        // finish before the restore reads it.
        Thread.sleep(300);

        sys.admin.web_passwd = "changed";
        sys.talk.building = 9;
        // The fake is opened before the restore so that it captures the reboot command sent after
        // restoring.
        try (FakeDaemon root = new FakeDaemon("/upgrade", "")) {
            // action 1 restores from resource_path, using the same section choices.
            api("/system/backup", "POST", "{\"action\":1,\"resource_path\":\"" + backup + "\"," + FLAGS + "}");
            assertEquals("kept-pass", sys.admin.web_passwd);
            assertEquals(9, sys.talk.building); // device settings were not chosen
            String reboot = root.next("/upgrade/root/cmd", 3000); // the device restarts, as after a reset
            assertTrue(reboot, reboot.contains("<cmd>reboot</cmd>"));
        }

        String notBackup = "/sdcard/http/notes.dbk"; // a file that is not a backup: refused, nothing changes
        write(notBackup, "not a backup\n");
        // This file still existing afterwards shows that the refused restore left the config
        // folder alone.
        write("/ixdavo/cfg/forward.xml", "<sys><max>0</max></sys>");
        sys.admin.web_passwd = "changed";
        // REQ_ERROR is the code for a refused request.
        assertEquals(ApiDevent.INSTANCE.getREQ_ERROR(), api("/system/backup", "POST", "{\"action\":1,\"resource_path\":\"" + notBackup + "\"," + FLAGS + "}").getIntValue("code"));
        assertEquals("changed", sys.admin.web_passwd);
        assertTrue(new File("/ixdavo/cfg/forward.xml").exists());
        // a restore without its file is refused
        assertEquals(ApiDevent.INSTANCE.getREQ_ERROR(), api("/system/backup", "POST", "{\"action\":1," + FLAGS + "}").getIntValue("code"));
    }

    @Test
    public void factoryResetKeepsTheChosenSettings() throws Exception {
        // The reset works on settings under /sdcard/http/ixdavo/cfg, so the test seeds files
        // there.
        dirs.mkdirs("/sdcard/http/ixdavo/cfg");
        String lan = "/sdcard/http/ixdavo/cfg/sys_lan.xml", contacts = "/sdcard/http/ixdavo/cfg/contacts.xml";
        String events = "/sdcard/http/ixdavo/cfg/sys_http_events.xml";
        write(lan, "<sys><lan><dhcp>0</dhcp><ip>10.1.2.3</ip></lan></sys>");
        write(contacts, "<sys><max>1</max></sys>");
        write(events, "<http_events><enable>1</enable></http_events>");
        // These are tracked so that files the reset creates there are removed afterwards.
        for (String f : new String[]{"forward.xml", "concierge.xml", "web_relay_actions.xml", "sys_secret.xml", "phonebook_groups.xml"}) {
            dirs.track("/sdcard/http/ixdavo/cfg/" + f);
        }
        // The backup flags decide what a reset keeps: network 0 is reset, phonebook 1 is kept and
        // http_event 0 is reset. The checks below cover each of the three.
        SysSpecial.backup.network = 0;
        SysSpecial.backup.phonebook = 1;
        SysSpecial.backup.http_event = 0;
        try (FakeDaemon root = new FakeDaemon("/upgrade", "")) {
            assertEquals(0, api("/system/reset", "POST", "{}").getIntValue("code"));
            // The reset ends by sending a reboot to the root helper, and the test waits up to 10 s
            // for it.
            String reboot = root.next("/upgrade/root/cmd", 10000);
            assertTrue(reboot, reboot.contains("<cmd>reboot</cmd>"));
        }
        // Reads the rewritten files back: the LAN is back to DHCP with the default address, the
        // contacts file is unchanged, and HTTP events are switched off.
        dxml p = new dxml();
        p.load(lan);
        assertEquals(1, p.getInt("/sys/lan/dhcp", -1));
        assertEquals("192.168.68.90", p.getText("/sys/lan/ip"));
        p.load(contacts);
        assertEquals(1, p.getInt("/sys/max", -1));
        p.load(events);
        assertEquals(0, p.getInt("/http_events/enable", -1));
    }

    @Test
    public void ringGroupCsvIsExportedForTheWebServer() throws Exception {
        // Tracked so that the exported CSV is removed if it did not exist before.
        dirs.track("/sdcard/http/RingGroup.csv");
        try (FakeDaemon root = new FakeDaemon("/upgrade", "")) {
            // The GET body is the JSON string "". The reply's resource_uri is the web server path,
            // under /data/.
            JSONObject r = api("/device/ringgroup/file/setting", "GET", "\"\"");
            assertEquals("/data/RingGroup.csv", r.getJSONObject("data").getString("resource_uri"));
            // The root helper's cp command puts the export into the web server folder, and the
            // FakeDaemon records that command.
            String cp = root.next("/upgrade/root/cmd", 2000);
            assertTrue(cp, cp.contains("cp -f '/sdcard/http/RingGroup.csv' '/var/httpd/data/RingGroup.csv'"));
        }
        assertTrue(new File("/sdcard/http/RingGroup.csv").length() > 3);
        // The call-log file route points straight at the talk settings file.
        assertEquals("/cfg/talk.xml", api("/logs/call/file", "GET", "\"\"").getJSONObject("data").getString("resource_uri"));
    }

    @Test
    public void upgradeImageGoesToTheFlasherOnlyWhenItPassesItsCheck() throws Exception {
        // A passing image ends up as blob.img, the path the flasher request names. Tracking it
        // removes that file afterwards.
        dirs.track("/sdcard/http/blob.img");
        try (FakeDaemon flasher = new FakeDaemon("/upgrade", "")) {
            write("/sdcard/http/fw.img", "image");
            // resource_path names the uploaded image, and code 0 means it was accepted.
            assertEquals(0, api("/system/upgrade", "POST", "{\"resource_path\":\"/sdcard/http/fw.img\"}").getIntValue("code"));
            String req = flasher.next("/upgrade/local", 3000);
            assertTrue(req, req.contains("<url>/sdcard/http/blob.img</url>"));
            // The GET reports the last upgrade's result, which is 0 after a passing image.
            assertEquals(0, api("/system/upgrade", "GET", "\"\"").getJSONObject("data").getIntValue("result"));

            write("/sdcard/http/empty.img", ""); // an image that fails its check
            // Here the image is named under file. The flasher then sees no request, and the GET
            // reports -1.
            api("/system/upgrade", "POST", "{\"file\":\"/sdcard/http/empty.img\"}");
            assertNull(flasher.next("/upgrade/local", 1500));
            assertEquals(-1, api("/system/upgrade", "GET", "\"\"").getJSONObject("data").getIntValue("result"));
        }
    }

    @Test
    public void sleepScheduleTellsTheAppsDaemon() throws Exception {
        // This fake receives the isSleeping writes on the /apps prefix.
        try (FakeDaemon apps = new FakeDaemon("/apps", "")) {
            // A window from 00:00 to 23:59 on every day covers almost any time the test runs, so
            // the device must report sleeping.
            api("/advanced/sleep/setting", "POST", "{\"enable\":true,\"start_time\":\"00:00\",\"end_time\":\"23:59\",\"week\":\"1,1,1,1,1,1,1\"}");
            // process applies the schedule at once and writes the result to the apps daemon.
            SysSleep.process();
            String req = apps.next("/apps/isSleeping/write", 2000);
            assertTrue(req, req.contains("<isSleeping>1</isSleeping>"));
            // Sleeping also puts the light into mode 2.
            assertEquals(2, sys.light.mode);

            // With every weekday off, the device is not sleeping even inside the hours.
            api("/advanced/sleep/setting", "POST", "{\"enable\":true,\"start_time\":\"00:00\",\"end_time\":\"23:59\",\"week\":\"0,0,0,0,0,0,0\"}");
            SysSleep.process();
            req = apps.next("/apps/isSleeping/write", 2000);
            assertTrue(req, req.contains("<isSleeping>0</isSleeping>"));
            // An enable that is not a boolean, bad times and an empty week are all refused, and
            // the stored week stays as it was last set.
            assertEquals(ApiDevent.INSTANCE.getREQ_ERROR(), api("/advanced/sleep/setting", "POST", "{\"enable\":\"soon\",\"start_time\":\"1\",\"end_time\":\"2\",\"week\":\"\"}").getIntValue("code"));
            assertEquals("0,0,0,0,0,0,0", api("/advanced/sleep/setting", "GET", "\"\"").getJSONObject("data").getString("week"));
        }
    }

    @Test
    public void tfCardTakesBackupsUnlockLogsAndSnapshots() throws Exception {
        // TF_ROOT_PATH is pointed at this folder, so TFCardManager writes its card files here.
        String tf = "/sdcard/http/tf-card";
        dirs.mkdirs(tf);
        dirs.track("/sdcard/http/backup.dbk");
        TFCardManager.TF_ROOT_PATH = tf; // the mounted volume StorageManager reports on the device
        // init runs with the Robolectric application only after TF_ROOT_PATH is set.
        TFCardManager.init(RuntimeEnvironment.getApplication());
        // SysTalk.mContext is the context that saveUnlockLog is given below.
        SysTalk.mContext = RuntimeEnvironment.getApplication();
        try {
            sys.admin.web_passwd = "on-card";
            sys.save();
            // With tfcard set to 1, the backup is written to the card as backup.dbk.
            api("/system/backup", "POST", "{\"action\":0," + FLAGS.replace("\"tfcard\":0", "\"tfcard\":1") + "}");
            assertTrue(waitFor(() -> new File(tf + "/backup.dbk").length() > 0, 5000));
            sys.admin.web_passwd = "changed";
            // With tfcard 1, a bare file name is looked up on the card and copied to /sdcard/http
            // before the restore.
            api("/system/backup", "POST", "{\"action\":1,\"resource_path\":\"backup.dbk\"," + FLAGS.replace("\"tfcard\":0", "\"tfcard\":1") + "}");
            assertTrue(new File("/sdcard/http/backup.dbk").length() > 0); // copied back from the card
            // The password comes back asynchronously, so the test polls for up to 10 s.
            assertTrue(waitFor(() -> "on-card".equals(sys.admin.web_passwd), 10000));

            // Writes one unlock entry, which must create a non-empty UnlockLogs/UnlockLogs.csv on
            // the card.
            TFCardManager.saveUnlockLog(SysTalk.mContext, new SysUnlockLog.UnlockLog("Ann", "", 0, SysUnlockLog.UNLOCK_TYPE_CARD, "12345678", 0, "1", System.currentTimeMillis()));
            assertTrue(new File(tf + "/UnlockLogs/UnlockLogs.csv").length() > 0);
            write("/sdcard/http/shot.jpg", "jpeg");
            // Snapshots holds subfolders, and the first of them must contain exactly this one
            // image.
            TFCardManager.saveCallSnapshot("/sdcard/http/shot.jpg");
            File[] days = new File(tf + "/Snapshots").listFiles();
            assertEquals(1, days[0].listFiles().length);

            // Idling the main looper delivers the unmount broadcast for the card path, after which
            // isTFCardInserted is false.
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.parse("file://" + tf)));
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            assertFalse(TFCardManager.isTFCardInserted()); // card out: a backup to it is refused
            JSONObject r = api("/system/backup", "POST", "{\"action\":0," + FLAGS.replace("\"tfcard\":0", "\"tfcard\":1") + "}");
            // A data result of -2 marks the refused card backup.
            assertEquals(-2, r.getJSONObject("data").getIntValue("result"));
        } finally {
            // An empty TF_ROOT_PATH stops later tests from using the folder, and delFolder removes
            // it together with everything written into it.
            TFCardManager.TF_ROOT_PATH = "";
            FileUtil.delFolder(tf);
            Thread.sleep(500);
        }
    }

    @Test
    public void restoreBringsALegacyBackupToTheNewSchema() throws Exception {
        String legacy = "/sdcard/http/legacy.dbk";
        dirs.track(legacy);
        // The legacy backup is built as a zip with entries under ixdavo/cfg and ixdavo/data:
        // special settings with migrate flags, and an unlock log at version 2.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(legacy))) {
            zip.putNextEntry(new ZipEntry("ixdavo/cfg/sys_special.xml"));
            zip.write("<sys><migrate><user>2</user><userCloud>1</userCloud></migrate></sys>".getBytes());
            zip.putNextEntry(new ZipEntry("ixdavo/data/unlock.xml"));
            zip.write(("<logger><version>2</version><max>1</max><l_0><name>Bob</name><type>1</type><number>12345678</number>"
                    + "<ts>1700000000000</ts></l_0></logger>").getBytes());
            zip.closeEntry();
        }
        // The test starts from user 2, so a change to 0 can only come from the restore.
        SysSpecial.migrate.user = 2;
        api("/system/backup", "POST", "{\"action\":1,\"resource_path\":\"" + legacy + "\"," + FLAGS + "}");
        assertTrue(waitFor(() -> SysSpecial.migrate.user == 0, 10000)); // the migrate flags now say domestic
        assertEquals(0, SysSpecial.migrate.userCloud);
        dxml unlock = new dxml();
        // The restore must rewrite the unlock log at SysRecover.unlock_logs_url to version 3 or
        // above. A failed load keeps the wait going.
        assertTrue(waitFor(() -> unlock.load(SysRecover.unlock_logs_url) && unlock.getInt("/logger/version", 0) >= 3, 5000));
    }
}
