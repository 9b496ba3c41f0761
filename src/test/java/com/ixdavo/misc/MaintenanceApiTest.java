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
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.util.function.BooleanSupplier;

/** J101-J105 through the web API (ApiDevent with the JSON the web page sends); the device's daemons are FakeDaemons. */
@RunWith(RobolectricTestRunner.class)
public class MaintenanceApiTest {
    private static final String FLAGS = "\"tfcard\":0,\"basic\":0,\"time\":0,\"password\":1,\"device\":0,\"network\":0,"
            + "\"sip\":0,\"call\":0,\"phonebook\":0,\"call_logs\":0,\"relay\":1,\"web_relay\":0,\"person\":0,"
            + "\"unlock_logs\":0,\"preference\":0,\"video\":0,\"http_event\":0,\"more\":0";
    private final TmpDirs dirs = new TmpDirs();

    @Before
    public void setUp() {
        ApiDevent.INSTANCE.getApiList().clear();
        ApiDevent.INSTANCE.setup(ApiServiceImpl.INSTANCE);
        dirs.mkdirs("/ixdavo/cfg");
        dirs.mkdirs("/sdcard/http");
    }

    @After
    public void tearDown() {
        FileUtil.delFolder("/sdcard/http/ixdavo1");
        dirs.clean();
    }

    static JSONObject api(String uri, String method, String data) {
        return JSON.parseObject(ApiDevent.INSTANCE.execute(
                "{\"uri\":\"/api/v1" + uri + "\",\"method\":\"" + method + "\",\"data\":" + data + "}"));
    }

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
        String backup = "/sdcard/http/" + com.ixdavo.v700.utils.backupName;
        dirs.track(backup);
        sys.admin.web_passwd = "kept-pass";
        sys.talk.building = 5;
        sys.save();
        assertEquals(0, api("/system/backup", "POST", "{\"action\":0," + FLAGS + "}").getIntValue("code"));
        assertTrue(waitFor(() -> new File(backup).length() > 0, 5000));
        Thread.sleep(300);

        sys.admin.web_passwd = "changed";
        sys.talk.building = 9;
        api("/system/backup", "POST", "{\"action\":1,\"resource_path\":\"" + backup + "\"," + FLAGS + "}");
        assertTrue(waitFor(() -> "kept-pass".equals(sys.admin.web_passwd), 10000));
        assertEquals(9, sys.talk.building); // device settings were not chosen

        String notBackup = "/sdcard/http/notes.dbk"; // a file that is not a backup: nothing changes
        write(notBackup, "not a backup\n");
        sys.admin.web_passwd = "changed";
        api("/system/backup", "POST", "{\"action\":1,\"resource_path\":\"" + notBackup + "\"," + FLAGS + "}");
        Thread.sleep(1500);
        assertEquals("changed", sys.admin.web_passwd);
        // a restore without its file is refused
        assertEquals(ApiDevent.INSTANCE.getREQ_ERROR(), api("/system/backup", "POST", "{\"action\":1," + FLAGS + "}").getIntValue("code"));
    }

    @Test
    public void factoryResetKeepsTheChosenSettings() throws Exception {
        dirs.mkdirs("/sdcard/http/ixdavo/cfg");
        String lan = "/sdcard/http/ixdavo/cfg/sys_lan.xml", contacts = "/sdcard/http/ixdavo/cfg/contacts.xml";
        String events = "/sdcard/http/ixdavo/cfg/sys_http_events.xml";
        write(lan, "<sys><lan><dhcp>0</dhcp><ip>10.1.2.3</ip></lan></sys>");
        write(contacts, "<sys><max>1</max></sys>");
        write(events, "<http_events><enable>1</enable></http_events>");
        for (String f : new String[]{"forward.xml", "concierge.xml", "web_relay_actions.xml", "sys_secret.xml", "phonebook_groups.xml"}) {
            dirs.track("/sdcard/http/ixdavo/cfg/" + f);
        }
        SysSpecial.backup.network = 0;
        SysSpecial.backup.phonebook = 1;
        SysSpecial.backup.http_event = 0;
        try (FakeDaemon root = new FakeDaemon("/upgrade", "")) {
            assertEquals(0, api("/system/reset", "POST", "{}").getIntValue("code"));
            String reboot = root.next("/upgrade/root/cmd", 10000);
            assertTrue(reboot, reboot.contains("<cmd>reboot</cmd>"));
        }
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
        dirs.track("/sdcard/http/RingGroup.csv");
        try (FakeDaemon root = new FakeDaemon("/upgrade", "")) {
            JSONObject r = api("/device/ringgroup/file/setting", "GET", "\"\"");
            assertEquals("/data/RingGroup.csv", r.getJSONObject("data").getString("resource_uri"));
            String cp = root.next("/upgrade/root/cmd", 2000);
            assertTrue(cp, cp.contains("cp -f '/sdcard/http/RingGroup.csv' '/var/httpd/data/RingGroup.csv'"));
        }
        assertTrue(new File("/sdcard/http/RingGroup.csv").length() > 3);
        assertEquals("/cfg/talk.xml", api("/logs/call/file", "GET", "\"\"").getJSONObject("data").getString("resource_uri"));
    }

    @Test
    public void upgradeImageGoesToTheFlasherOnlyWhenItPassesItsCheck() throws Exception {
        dirs.track("/sdcard/http/blob.img");
        try (FakeDaemon flasher = new FakeDaemon("/upgrade", "")) {
            write("/sdcard/http/fw.img", "image");
            assertEquals(0, api("/system/upgrade", "POST", "{\"resource_path\":\"/sdcard/http/fw.img\"}").getIntValue("code"));
            String req = flasher.next("/upgrade/local", 3000);
            assertTrue(req, req.contains("<url>/sdcard/http/blob.img</url>"));
            assertEquals(0, api("/system/upgrade", "GET", "\"\"").getJSONObject("data").getIntValue("result"));

            write("/sdcard/http/empty.img", ""); // an image that fails its check
            api("/system/upgrade", "POST", "{\"file\":\"/sdcard/http/empty.img\"}");
            assertNull(flasher.next("/upgrade/local", 1500));
            assertEquals(-1, api("/system/upgrade", "GET", "\"\"").getJSONObject("data").getIntValue("result"));
        }
    }

    @Test
    public void sleepScheduleTellsTheAppsDaemon() throws Exception {
        try (FakeDaemon apps = new FakeDaemon("/apps", "")) {
            api("/advanced/sleep/setting", "POST", "{\"enable\":true,\"start_time\":\"00:00\",\"end_time\":\"23:59\",\"week\":\"1,1,1,1,1,1,1\"}");
            SysSleep.process();
            String req = apps.next("/apps/isSleeping/write", 2000);
            assertTrue(req, req.contains("<isSleeping>1</isSleeping>"));
            assertEquals(2, sys.light.mode);

            api("/advanced/sleep/setting", "POST", "{\"enable\":true,\"start_time\":\"00:00\",\"end_time\":\"23:59\",\"week\":\"0,0,0,0,0,0,0\"}");
            SysSleep.process();
            req = apps.next("/apps/isSleeping/write", 2000);
            assertTrue(req, req.contains("<isSleeping>0</isSleeping>"));
            assertEquals(ApiDevent.INSTANCE.getREQ_ERROR(), api("/advanced/sleep/setting", "POST", "{\"enable\":\"soon\",\"start_time\":\"1\",\"end_time\":\"2\",\"week\":\"\"}").getIntValue("code"));
            assertEquals("0,0,0,0,0,0,0", api("/advanced/sleep/setting", "GET", "\"\"").getJSONObject("data").getString("week"));
        }
    }
}
