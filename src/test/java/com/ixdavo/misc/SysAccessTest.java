/*
 * Checks that values set on SysAccess's static lock and admin settings survive save, reset and
 * load through SysAccess.url. It also checks that relay lists lose duplicate, unknown and
 * switched-off relays.
 */
package com.ixdavo.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ixdavo.model.person.RelayResult;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SysAccessTest {
    private final TmpDirs dirs = new TmpDirs();

    @After
    public void tearDown() {
        dirs.clean();
    }

    @Test
    public void savedRelaySettingsSurviveReload() {
        dirs.mkdirs("/ixdavo/cfg");
        // Tracked so that the settings file is deleted afterwards if it did not exist before.
        dirs.track(SysAccess.url);
        SysAccess.lock.timeouts[1] = 7;
        SysAccess.lock.relayNames[2] = "Gate";
        SysAccess.admin.card = "A1B2";
        SysAccess.save();
        // reset clears the values in memory, so load must read them back from the file.
        SysAccess.reset();
        SysAccess.load();
        assertEquals(7, SysAccess.lock.timeouts[1]);
        assertEquals("Gate", SysAccess.getRelayDisplayName(2));
        assertEquals("A1B2", SysAccess.admin.card);
    }

    @Test
    public void relayChecksDropSwitchedOffAndUnknownRelays() {
        // The duplicate 0, relay 5 and the non-number x are dropped, and the rest keep their first
        // order: 2;0.
        assertEquals("2;0", SysAccess.normalizeRelayList("2;0;0;5;x"));
        // Setting relayStatus to 0 switches relay 0 off, and finally sets it back to 1 for other
        // tests.
        SysAccess.lock.relayStatus[0] = 0;
        try {
            assertEquals("2", SysAccess.checkRelayStatus(new RelayResult("0;2", null, null)).getRelays());
            // When every listed relay is off, the result is null, not an empty list.
            assertNull(SysAccess.checkRelayStatus(new RelayResult("0", null, null)));
        } finally {
            SysAccess.lock.relayStatus[0] = 1;
        }
    }
}
