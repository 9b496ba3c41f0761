/*
 * Checks that relay and input reports from the daemons make SysHttpEvent send requests to the URLs
 * in its settings file, and that a DTMF report makes SysWebRelayAction call the matching relay
 * URL. A local HttpServer on a free port puts each request's path and Authorization header into a
 * queue, which the test polls with timeouts. The settings files are written under /ixdavo/cfg and
 * loaded, and their earlier contents are put back in finally. Events come in through
 * dmsg.dispatch, the same entry the daemons' messages use.
 */
package com.ixdavo.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixdavo.v700.dmsg;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** J106: HTTP event push and web relay actions from their settings files, on the daemons' relay, input and DTMF events. */
@RunWith(RobolectricTestRunner.class)
public class HttpEventTest {
    /**
     * These are the device's own paths, so the test saves their bytes first and puts them back
     * afterwards, or deletes them if they did not exist before.
     */
    private static final String EVENTS = "/ixdavo/cfg/sys_http_events.xml", RELAYS = "/ixdavo/cfg/web_relay_actions.xml";

    @Test
    public void relayAndInputEdgesPushTheirEventsAndDtmfFindsItsRelay() throws Exception {
        // The server's handler thread fills this queue. poll with a timeout lets each assertion
        // wait for the asynchronous push, and it returns null when nothing came.
        LinkedBlockingQueue<String> got = new LinkedBlockingQueue<>();
        // Port 0 lets the system pick a free port, and the base URL reads that port back after
        // start.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            got.add(ex.getRequestURI() + " " + ex.getRequestHeaders().getFirst("Authorization"));
            // A length of -1 sends no body, so the exchange can be closed at once.
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // These are captured before any write so that finally can restore them; null means the
        // file was absent.
        byte[] events = read(EVENTS), relays = read(RELAYS);
        try {
            write(EVENTS, "<http_events><enable>1</enable><relay_0_triggered_url>" + base + "/r1on</relay_0_triggered_url>"
                    + "<relay_0_closed_url>" + base + "/r1off</relay_0_closed_url><input_1_triggered_url>https://127.0.0.1/x"
                    + "</input_1_triggered_url><input_1_closed_url>" + base + "/in2off</input_1_closed_url></http_events>");
            SysHttpEvent.load();
            daemon("/ui/v170/relay", "<index>0</index><onoff>0</onoff>"); // the first report is only the baseline
            daemon("/ui/v170/relay", "<index>0</index><onoff>1</onoff>");
            // The push follows only the 0 to 1 change, and its query string comes after the '?'.
            assertTrue(got.poll(3, TimeUnit.SECONDS).startsWith("/r1on?"));
            daemon("/ui/v170/relay", "<index>0</index><onoff>1</onoff>"); // no edge
            daemon("/ui/v170/relay", "<index>0</index><onoff>0</onoff>");
            String off = got.poll(3, TimeUnit.SECONDS);
            // The message argument shows the received line if the check fails. Relay index 0 is
            // reported as Relay_1 in the event name.
            assertTrue(off, off.startsWith("/r1off?") && off.contains("event=Relay_1_Closed"));
            daemon("/ui/v170/input", "<index>1</index><d>0</d>");
            daemon("/ui/v170/input", "<index>1</index><d>1</d>"); // its https URL has no server here
            // The https push for the rising edge reaches no server, so the next request in the
            // queue is the falling edge of input index 1, named input_2.
            daemon("/ui/v170/input", "<index>1</index><d>0</d>");
            off = got.poll(3, TimeUnit.SECONDS);
            assertTrue(off, off.startsWith("/in2off?") && off.contains("event=input_2_closed"));
            // Enable is switched off in the live instance without a reload, and that alone must
            // stop the next edge from being sent.
            SysHttpEvent.INSTANCE.setEnable(0);
            daemon("/ui/v170/relay", "<index>0</index><onoff>1</onoff>"); // pushing switched off
            // A one-second wait is enough to show that nothing arrived.
            assertNull(got.poll(1, TimeUnit.SECONDS));

            // Both entries share the DTMF 12#. p_1's perm limits it to sip:101, while p_0's empty
            // perm lets any peer use it.
            write(RELAYS, "<web_relay><ip>127.0.0.1:" + server.getAddress().getPort() + "</ip><user>admin</user><passwd>pw</passwd>"
                    + "<p_0><dtmf>12#</dtmf><url>/relay/open</url><perm></perm></p_0>"
                    + "<p_1><dtmf>12#</dtmf><url>/relay/two</url><perm>sip:101</perm></p_1></web_relay>");
            SysWebRelayAction.load();
            daemon("/ui/talk/dtmf", "<dtmf>1a2#</dtmf>"); // not from 101: only the relay open to any peer
            // Query strings are stripped, so only the path and the expected Basic Authorization
            // value are compared. The 'a' among the received digits did not stop the match with
            // 12#.
            assertEquals("/relay/open Basic YWRtaW46cHc=", got.poll(3, TimeUnit.SECONDS).replaceAll("\\?[^ ]*", ""));
            // A digit string with no configured relay sends nothing.
            daemon("/ui/talk/dtmf", "<dtmf>9</dtmf>");
            assertNull(got.poll(1, TimeUnit.SECONDS));
        } finally {
            // stop(0) closes the server without waiting for open exchanges, and this happens
            // before the files are restored.
            server.stop(0);
            put(EVENTS, events);
            put(RELAYS, relays);
        }
    }

    /** An event from the device's daemons, as the app's dmsg receiver hands it on. */
    private static void daemon(String url, String params) {
        // dispatch must report the message as handled. The reply callback is a Kotlin function
        // type, so it returns Unit and does nothing else.
        assertTrue(dmsg.dispatch(url, "<params>" + params + "</params>", r -> kotlin.Unit.INSTANCE));
    }

    private static byte[] read(String path) throws Exception {
        // null marks a file that did not exist.
        return new File(path).isFile() ? Files.readAllBytes(new File(path).toPath()) : null;
    }

    private static void put(String path, byte[] old) throws Exception {
        // A file that was absent before the test is deleted, not left holding test contents.
        if (old == null) new File(path).delete();
        else Files.write(new File(path).toPath(), old);
    }

    private static void write(String path, String text) throws Exception {
        // This creates the folder on a machine that lacks it; the folder is not removed
        // afterwards.
        new File(path).getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(path)) {
            w.write(text);
        }
    }
}
