/*
 * Tests two network services of the app against clients on this machine. The NTP test starts the
 * NtpServer singleton, asks it twice on port 10123 with the commons-net client, checks the fields
 * an SNTP client relies on, then stops it and binds the port again to prove it was freed. The
 * search-tool test puts a FakeDaemon on "/talk", starts SearchToolDmsg on "/searchTool" and sends
 * events to port 8401. It expects answers as posts to "/talk/search/req" whose params content
 * holds an event XML as text.
 */
package com.ixdavo.v700;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixdavo.FakeDaemon;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

/** J99 and J100: the app's NTP server and search-tool answer, asked by a client socket on this machine. */
@RunWith(RobolectricTestRunner.class)
public class NetServicesTest {

    @Test
    public void ntpServerAnswersAsServerAndFreesItsPort() throws Exception {
        NtpServer.INSTANCE.start();
        NTPUDPClient client = new NTPUDPClient();
        // With a 2-second timeout a silent server ends in an exception instead of a hung test.
        client.setDefaultTimeout(2000);
        try {
            long before = System.currentTimeMillis();
            TimeInfo info = client.getTime(InetAddress.getByName("127.0.0.1"), 10123);
            // computeDetails fills in the offset checked below.
            info.computeDetails();
            // Mode 4 is the NTP server mode; the client's request goes out in mode 3.
            assertEquals(4, info.getMessage().getMode());
            // What SNTP clients check before they take the time: not a kiss-o'-death (stratum 0),
            // a synchronised clock (leap 3 is not) and a reference time.
            assertTrue(info.getMessage().getStratum() >= 1 && info.getMessage().getStratum() <= 15);
            assertTrue(info.getMessage().getLeapIndicator() != 3);
            assertTrue(info.getMessage().getReferenceTimeStamp().ntpValue() != 0);
            // The transmit time must be close to the time taken before asking, so the server
            // stamps the current clock.
            assertTrue(Math.abs(info.getMessage().getTransmitTimeStamp().getTime() - before) < 2000);
            // Client and server share this machine's clock, so the offset must be well under a
            // second.
            assertTrue(Math.abs(info.getOffset()) < 1000);
            // A second query checks that the server still answers after its first reply.
            info = client.getTime(InetAddress.getByName("127.0.0.1"), 10123); // a second client request
            assertEquals(4, info.getMessage().getMode());
        } finally {
            client.close();
            // stop runs in finally, so a failed assertion does not leave port 10123 bound for
            // later tests.
            NtpServer.INSTANCE.stop();
        }
        Thread.sleep(100);
        // Binding 10123 throws if the server still holds the port, which fails the test.
        new DatagramSocket(10123).close(); // stop() let the port go
    }

    @Test
    public void searchToolGetsTheDeviceAnswer() throws Exception {
        try (FakeDaemon talk = new FakeDaemon("/talk", "<params><version>3.2.1</version></params>");
             DatagramSocket tool = new DatagramSocket()) {
            assertTrue(SearchToolDmsg.start("/searchTool"));
            send(tool, "<event><active>search</active><type>req</type></event>");
            // The answer is read from what the fake daemon received on "/talk/search/req", waiting
            // up to 3 seconds.
            String ack = talk.next("/talk/search/req", 3000);
            dxml p = new dxml();
            // The text after the blank line is a params document; its /params/content is the event
            // XML as a string, so it is parsed a second time.
            p.parse(ack.substring(ack.indexOf("\r\n\r\n") + 4));
            dxml event = new dxml();
            event.parse(p.getText("/params/content"));
            assertEquals("ack", event.getText("/event/type"));
            // 3.2.1 is the version in the fake daemon's reply, so the ack carries the version the
            // daemon reported.
            assertEquals("3.2.1", event.getText("/event/version"));
            assertEquals(sys.id(), event.getText("/event/id"));
            assertEquals("eth0", p.getText("/params/name"));

            send(tool, "<event><active>setting</active><type>req</type><data><random>7</random></data></event>");
            // A limit of 2 keeps any later blank line inside the body.
            p.parse(talk.next("/talk/search/req", 3000).split("\r\n\r\n", 2)[1]);
            event.parse(p.getText("/params/content"));
            assertEquals(7, event.getInt("/event/data/random", 0));
            // The random value comes back unchanged, with a result of -1.
            assertEquals(-1, event.getInt("/event/data/result", 0));

            send(tool, "<event><active>unknown</active></event>"); // not a request: no answer
            // An event that is not a request gets no answer, so next returns null after 800 ms.
            assertNull(talk.next("/talk/search/req", 800));
        }
    }

    private static void send(DatagramSocket tool, String event) throws Exception {
        // The framing is the same as dmsg's: request line, blank line, then the event body.
        byte[] b = ("POST /searchTool MSG/1.0\r\n\r\n" + event).getBytes(StandardCharsets.UTF_8);
        tool.send(new DatagramPacket(b, b.length, InetAddress.getByName("127.0.0.1"), 8401));
    }
}
