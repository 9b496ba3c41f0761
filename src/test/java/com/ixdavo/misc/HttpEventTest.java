package com.ixdavo.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** J106: HTTP event push and web relay actions from their settings files, to a web server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class HttpEventTest {
    private static final String EVENTS = "/ixdavo/cfg/sys_http_events.xml", RELAYS = "/ixdavo/cfg/web_relay_actions.xml";

    @Test
    public void relayAndInputEdgesPushTheirEventsAndDtmfFindsItsRelay() throws Exception {
        LinkedBlockingQueue<String> got = new LinkedBlockingQueue<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            got.add(ex.getRequestURI().toString());
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        byte[] events = read(EVENTS), relays = read(RELAYS);
        try {
            write(EVENTS, "<http_events><enable>1</enable><relay_0_triggered_url>" + base + "/r1on</relay_0_triggered_url>"
                    + "<relay_0_closed_url>" + base + "/r1off</relay_0_closed_url><input_1_triggered_url>https://127.0.0.1/x"
                    + "</input_1_triggered_url></http_events>");
            SysHttpEvent.load();
            SysHttpEvent.onRelayLockEdge(0, 0); // the first report is only the baseline
            SysHttpEvent.onRelayLockEdge(0, 1);
            assertTrue(got.poll(3, TimeUnit.SECONDS).startsWith("/r1on?"));
            SysHttpEvent.onRelayLockEdge(0, 1); // no edge
            SysHttpEvent.onRelayLockEdge(0, 0);
            String off = got.poll(3, TimeUnit.SECONDS);
            assertTrue(off, off.startsWith("/r1off?") && off.contains("event=Relay_1_Closed"));
            SysHttpEvent.onInputDryEdge(1, 0);
            SysHttpEvent.onInputDryEdge(1, 1); // https is not pushed
            SysHttpEvent.INSTANCE.setEnable(0);
            SysHttpEvent.onRelayLockEdge(0, 1); // pushing switched off
            assertNull(got.poll(1, TimeUnit.SECONDS));

            write(RELAYS, "<web_relay><ip>127.0.0.1:8081</ip><user>admin</user><passwd>pw</passwd>"
                    + "<p_0><dtmf>12#</dtmf><url>/relay/open</url><perm>sip:101</perm></p_0>"
                    + "<p_1><dtmf>12#</dtmf><url>" + base + "/any</url><perm></perm></p_1></web_relay>");
            SysWebRelayAction.load();
            assertEquals(java.util.Arrays.asList("http://admin:pw@127.0.0.1:8081/relay/open", base + "/any"),
                    SysWebRelayAction.collectTriggerUrls("1a2#", "10.0.0.7", "101"));
            assertEquals(Collections.singletonList(base + "/any"), SysWebRelayAction.collectTriggerUrls("12#", "10.0.0.7", "102"));
        } finally {
            server.stop(0);
            put(EVENTS, events);
            put(RELAYS, relays);
        }
    }

    private static byte[] read(String path) throws Exception {
        return new File(path).isFile() ? Files.readAllBytes(new File(path).toPath()) : null;
    }

    private static void put(String path, byte[] old) throws Exception {
        if (old == null) new File(path).delete();
        else Files.write(new File(path).toPath(), old);
    }

    private static void write(String path, String text) throws Exception {
        new File(path).getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(path)) {
            w.write(text);
        }
    }
}
