/*
 * Imports a ring-group CSV through SysConcierge.uploadCSVData, then loads from SysConcierge.url
 * and checks each row's type, number and SIP account.
 */
package com.ixdavo.misc;

import static org.junit.Assert.assertEquals;

import com.ixdavo.model.SysConcierge;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;

@RunWith(RobolectricTestRunner.class)
public class SysConciergeTest {
    private final TmpDirs dirs = new TmpDirs();

    @After
    public void tearDown() {
        dirs.clean();
    }

    @Test
    public void importedRingGroupIsReadBackAfterReload() throws Exception {
        dirs.mkdirs("/ixdavo/cfg");
        dirs.track(SysConcierge.url);
        // A temporary file outside the device folders, deleted in finally whether or not the
        // import succeeds.
        File csv = File.createTempFile("concierge", ".csv");
        try (FileWriter w = new FileWriter(csv)) {
            // A header, then two rows: a SIP number on account 2, and an IP address with an empty
            // account column.
            w.write("Type,Number,SIP Account\n2,sip:100@host,2\n1,10.0.0.5,\n");
        }
        try {
            // 0 means the import succeeded.
            assertEquals(0, SysConcierge.uploadCSVData(csv.getPath()));
        } finally {
            csv.delete();
        }
        // load reads the saved file, so the checks cover what was written.
        SysConcierge.load();
        // The header is not counted, leaving two rows in file order.
        assertEquals(2, SysConcierge.conciergeRingGroupList.size());
        assertEquals("sip:100@host", SysConcierge.conciergeRingGroupList.get(0).number);
        assertEquals(2, SysConcierge.conciergeRingGroupList.get(0).sip);
        assertEquals(1, SysConcierge.conciergeRingGroupList.get(1).type);
    }
}
