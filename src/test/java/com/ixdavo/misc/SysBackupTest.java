/*
 * Checks two factory-reset rules on files under /sdcard/http/ixdavo/cfg. SysBackup.resetSysRFIC
 * keeps the access-control settings only when SysSpecial.backup.access_control is 1. Resetting
 * SysSpecial keeps the contact mode and its hideNo child. dxml writes the files and reads them
 * back.
 */
package com.ixdavo.misc;

import static org.junit.Assert.assertEquals;

import com.ixdavo.v700.dxml;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SysBackupTest {
    private static final String SECRET = "/sdcard/http/ixdavo/cfg/sys_secret.xml";
    private final TmpDirs dirs = new TmpDirs();

    @After
    public void tearDown() {
        // Set back to 1, since the test sets it to 0.
        SysSpecial.backup.access_control = 1;
        dirs.clean();
    }

    @Test
    public void factoryResetKeepsAccessControlOnlyWhenMarked() {
        dirs.mkdirs("/sdcard/http/ixdavo/cfg");
        dirs.track(SECRET);
        dxml p = new dxml();
        p.setInt("/sys/mode", 1);
        p.setText("/sys/card/relays", "2");
        p.save(SECRET);

        SysSpecial.backup.access_control = 1;
        // With the mark set, the reset leaves mode at 1.
        SysBackup.resetSysRFIC();
        p.load(SECRET);
        assertEquals(1, p.getInt("/sys/mode", -1));

        SysSpecial.backup.access_control = 0;
        SysBackup.resetSysRFIC();
        p.load(SECRET);
        // Without the mark, the reset writes defaults: mode 0 and card relays 0;1.
        assertEquals(0, p.getInt("/sys/mode", -1));
        assertEquals("0;1", p.getText("/sys/card/relays"));
    }

    @Test
    public void factoryResetKeepsTheContactMode() {
        dirs.mkdirs("/sdcard/http/ixdavo/cfg");
        dirs.track(SysBackup.SysSpecial.url);
        dxml p = new dxml();
        // The mode is the text of /sys/contact, as the live settings write it.
        p.setInt("/sys/contact", 2);
        // A child sits under the same node that holds the mode text, and both must survive.
        p.setInt("/sys/contact/hideNo", 1);
        p.save(SysBackup.SysSpecial.url);

        // This is the reset path: load, reset, save. Reading back shows that neither value was
        // wiped.
        SysBackup.SysSpecial.load();
        SysBackup.SysSpecial.reset();
        SysBackup.SysSpecial.save();
        p.load(SysBackup.SysSpecial.url);
        assertEquals(2, p.getInt("/sys/contact", -1));
        assertEquals(1, p.getInt("/sys/contact/hideNo", -1));
    }
}
