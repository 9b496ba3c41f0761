package com.ixdavo.v700;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

/** dmsg request and reply against a daemon socket the test opens on 127.0.0.1. */
public class DmsgTest {

    @Test
    public void requestAndReplyRoundTrip() throws Exception {
        AtomicReference<String> request = new AtomicReference<>();
        // The socket is bound before the request is made, so the datagram is queued even if the
        // thread has not reached receive yet.
        try (DatagramSocket daemon = new DatagramSocket(dmsg.portFor("/talk/version"), InetAddress.getByName("127.0.0.1"))) {
            Thread t = new Thread(() -> {
                try {
                    DatagramPacket in = new DatagramPacket(new byte[4096], 4096);
                    daemon.receive(in);
                    // Only getLength bytes are decoded; the rest of the 4096-byte buffer is
                    // unused.
                    request.set(new String(in.getData(), 0, in.getLength(), StandardCharsets.UTF_8));
                    byte[] out = "MSG/1.0 200 OK\r\n\r\n<params><version>2.1</version></params>".getBytes(StandardCharsets.UTF_8);
                    // The reply goes back to the sender's address and port, which is where dmsg
                    // waits for it.
                    daemon.send(new DatagramPacket(out, out.length, in.getSocketAddress()));
                } catch (Exception ignored) {
                }
            });
            t.start();
            dmsg req = new dmsg();
            int code = req.to("/talk/version", "<params/>");
            // If the thread failed or timed out, request stays null and the first assertion below
            // fails.
            t.join(1000);
            assertEquals("POST /talk/version MSG/1.0\r\n\r\n<params/>", request.get());
            assertEquals(200, code);
            // mBody holds only what follows the blank line, without the status line.
            assertEquals("<params><version>2.1</version></params>", req.mBody);
        }
    }

    @Test
    public void unknownUrlIsNotSent() {
        dmsg req = new dmsg();
        assertEquals(0, req.to("/nowhere/at/all", null));
        assertNull(req.mBody);
    }
}
