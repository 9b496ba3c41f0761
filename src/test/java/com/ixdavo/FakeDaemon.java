/*
 * A fake UDP daemon that binds dmsg.HOST on the port dmsg.portFor gives for the url. A daemon
 * thread receives each datagram, queues its text and answers the sender with a "200 OK" header
 * followed by the fixed body. next reads the queue, and close closes the socket, which makes
 * receive throw and ends the thread.
 */
package com.ixdavo;

import com.ixdavo.v700.dmsg;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** A device daemon on the dmsg port of a url prefix: answers 200 with the given body, keeps each request. */
public class FakeDaemon implements AutoCloseable {
    private final DatagramSocket socket;
    private final LinkedBlockingQueue<String> requests = new LinkedBlockingQueue<>();

    public FakeDaemon(String url, String replyBody) throws Exception {
        socket = new DatagramSocket(dmsg.portFor(url), InetAddress.getByName(dmsg.HOST));
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    // 65536 bytes holds any UDP payload; a fresh buffer is made for each packet.
                    DatagramPacket in = new DatagramPacket(new byte[65536], 65536);
                    socket.receive(in);
                    requests.add(new String(in.getData(), 0, in.getLength(), StandardCharsets.UTF_8));
                    byte[] out = ("MSG/1.0 200 OK\r\n\r\n" + replyBody).getBytes(StandardCharsets.UTF_8);
                    socket.send(new DatagramPacket(out, out.length, in.getSocketAddress()));
                }
            } catch (Exception closed) {
            }
        });
        // Daemon, so a daemon left unclosed does not keep the JVM running.
        t.setDaemon(true);
        t.start();
    }

    /** The next request whose url starts with prefix, null if none comes within ms. */
    public String next(String prefix, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        String r;
        // Requests that do not match are taken off the queue and lost. Math.max(1, ...) keeps the
        // poll wait positive after the deadline passes. The loop ends when a poll times out and
        // returns null.
        while ((r = requests.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) != null) {
            if (r.startsWith("POST " + prefix)) return r;
        }
        return null;
    }

    @Override
    public void close() {
        socket.close();
    }
}
