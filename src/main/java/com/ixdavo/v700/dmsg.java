package com.ixdavo.v700;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.StringTokenizer;

/**
 * Client half of the local message bus: one UDP datagram "POST url MSG/1.0\r\n\r\nbody" to
 * 127.0.0.1 on the port that the url's prefix names, and one reply "proto code ...\r\n\r\nbody".
 * The port table below is the only one: the daemons' ports and the app's own inbound ports.
 */
public class dmsg {
    private static final String TAG = "dmsg";
    public static final String HOST = "127.0.0.1";
    public static final int TIMEOUT = 500;

    /** url prefix, port. The first prefix that the url starts with wins. */
    public static final Object[][] PORTS = {
            {"/ui", 8400},          // the app itself: web UI requests, reset key, v170 events
            {"/searchTool", 8401},  // the app itself: search-tool discovery (SearchToolDmsg)
            {"/talk", 8402},        // talk / SIP / video engine
            {"/face", 8403},        // face engine
            {"/settings", 8404},    // network settings (sys_lan.xml)
            {"/upgrade", 8405},     // root helper (/upgrade/root/cmd) and firmware flasher
            {"/apps", 8406},        // apps / display
            {"/control", 8407},     // system control
            {"/wx", 8408},          // cloud logger
    };

    public String mBody = null;

    /** Port for url, or -1 if no prefix matches. */
    public static int portFor(String url) {
        if (url != null) {
            for (Object[] p : PORTS) {
                if (url.startsWith((String) p[0])) {
                    return (Integer) p[1];
                }
            }
        }
        return -1;
    }

    /**
     * Sends url with body (null for none) and waits TIMEOUT ms for the reply. Returns the reply
     * code (200 = ok), 0 when no port is mapped or the reply is shorter than 8 bytes, and -1 on a
     * socket error or timeout. The reply body goes to mBody.
     */
    public int to(String url, String body) {
        mBody = null;
        int port = portFor(url);
        if (port < 0) {
            return 0;
        }
        String m = "POST " + url + " MSG/1.0\r\n\r\n" + (body != null ? body : "");
        try (DatagramSocket socket = new DatagramSocket()) {
            byte[] data = m.getBytes(StandardCharsets.UTF_8);
            socket.setSoTimeout(TIMEOUT);
            socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(HOST), port));
            data = new byte[65536];
            DatagramPacket dp = new DatagramPacket(data, data.length);
            socket.receive(dp);
            if (dp.getLength() < 8) {
                return 0;
            }
            m = decode(dp.getData(), dp.getLength());
            int i = m.indexOf("\r\n\r\n");
            if (i > 0) {
                mBody = m.substring(i + 4);
            }
            StringTokenizer st = new StringTokenizer(m, " \r\n");
            st.nextToken();
            return Integer.parseInt(st.nextToken());
        } catch (IOException | RuntimeException e) {
            LogUtils.INSTANCE.d(TAG, "to " + url + ": " + e);
            return -1;
        }
    }

    /** UTF-8 unless the bytes are not valid UTF-8, then GBK (the daemons may send either). */
    public static String decode(byte[] raw, int len) {
        try {
            return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(raw, 0, len)).toString();
        } catch (CharacterCodingException e) {
            return new String(raw, 0, len, Charset.forName("GBK"));
        }
    }
}
