package com.ixdavo.v700;

import com.ixdavo.api.ApiDevent;
import com.ixdavo.misc.SysTalk;
import com.ixdavo.misc.TalkSetupEvent;
import com.ixdavo.misc.contacts.ContactsEvent;
import com.ixdavo.misc.forward.ForwardEvent;
import com.ixdavo.model.access.AccessEvent;
import com.ixdavo.model.event.EventResult;
import com.ixdavo.model.password.PasswordEvent;
import com.ixdavo.talkhelper.ITalkService;
import com.ixdavo.talkhelper.TalkHelper;
import com.ixdavo.v700.web.WebEvent;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.net.SocketAddress;
import java.util.StringTokenizer;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Client half of the local message bus: one UDP datagram "POST url MSG/1.0\r\n\r\nbody" to
 * 127.0.0.1 on the port that the url's prefix names, and one reply "proto code ...\r\n\r\nbody".
 * The port table below is the only one: the daemons' ports and the app's own inbound ports.
 * <p>
 * Receiving half: start("/ui") binds the app's port on 127.0.0.1 and answers each request with
 * "MSG/1.0 code OK\r\n\r\nbody" (404 when no handler has the url). Inbound urls: the Event maps'
 * /ui/web/* and /ui/v170/* (XML bodies; /ui/v170/tamper from the tamper switch), API ({uri, method, data} JSON for ApiDevent, JSON
 * reply), and the talk daemon's events for TalkHelper: /ui/talk/{start,stop,host2id,play} and
 * /ui/talk/sip/{ringing,query,result}; its SIP lines' registration /ui/talk/sip/register (line, status) for Constants.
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

    /** The url the web server sends the REST requests /api/v1/* to. */
    public static final String API = "/ui/api";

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

    /** Binds the app's port for url on 127.0.0.1 and serves it on a thread; false if it can't. */
    public static boolean start(String url) {
        int port = portFor(url);
        if (port < 0) {
            return false;
        }
        final DatagramSocket socket;
        try {
            socket = new DatagramSocket(port, InetAddress.getByName(HOST));
        } catch (IOException e) {
            LogUtils.INSTANCE.e(TAG, "start " + url + ": " + e);
            return false;
        }
        new Thread(() -> {
            byte[] data = new byte[131072];
            while (true) {
                DatagramPacket dp = new DatagramPacket(data, data.length);
                try {
                    socket.receive(dp);
                    process(socket, decode(dp.getData(), dp.getLength()), dp.getSocketAddress());
                } catch (IOException e) {
                    LogUtils.INSTANCE.e(TAG, "receive: " + e);
                }
            }
        }, "dmsg" + port).start();
        return true;
    }

    private static void process(DatagramSocket socket, String m, SocketAddress from) {
        StringTokenizer st = new StringTokenizer(m, " \r\n");
        if (st.hasMoreTokens()) {
            st.nextToken();
        }
        String url = st.hasMoreTokens() ? st.nextToken() : "";
        int i = m.indexOf("\r\n\r\n");
        String body = i > 0 ? m.substring(i + 4) : "";
        Function1<EventResult, Unit> reply = r -> {
            String out = "MSG/1.0 " + r.getCode() + " OK\r\n\r\n" + (r.getBody() != null ? r.getBody() : "");
            byte[] b = out.getBytes(StandardCharsets.UTF_8);
            try {
                socket.send(new DatagramPacket(b, b.length, from));
            } catch (IOException e) {
                LogUtils.INSTANCE.e(TAG, "reply " + url + ": " + e);
            }
            return Unit.INSTANCE;
        };
        try {
            if (!dispatch(url, body, reply)) {
                reply.invoke(new EventResult(404, null));
            }
        } catch (RuntimeException e) {
            LogUtils.INSTANCE.e(TAG, "process " + url + ": " + e);
            reply.invoke(new EventResult(500, null));
        }
    }

    /** Hands body to the handler registered for url, which answers through reply; false if none. */
    public static boolean dispatch(String url, String body, Function1<EventResult, Unit> reply) {
        if (url.equals(API)) {
            reply.invoke(new EventResult(200, ApiDevent.INSTANCE.execute(body)));
            return true;
        }
        if (WebEvent.INSTANCE.process(url, body, reply) || ContactsEvent.INSTANCE.process(url, body, reply)
                || ForwardEvent.INSTANCE.process(url, body, reply) || TalkSetupEvent.INSTANCE.process(url, body, reply)
                || PasswordEvent.INSTANCE.process(url, body, () -> Unit.INSTANCE, reply)
                || AccessEvent.INSTANCE.process(url, body, reply)) {
            return true;
        }
        ITalkService talk = TalkHelper.INSTANCE;
        switch (url) {
            // the control daemon's relay and dry-contact input changes (index, onoff / d) for the HTTP events (and, during
            // a call, a relay the far end opened for the talk screen's unlock log: SysAccess.onRelayEdge), the talk
            // daemon's DTMF keys from the far end (dtmf) for the web relays and its "snapshot taken" (/var/vi_tmp.jpg)
            case "/ui/v170/relay": {
                dxml p = new dxml(body); int index = p.getInt("/params/index", -1), onoff = p.getInt("/params/onoff", 0);
                com.ixdavo.misc.SysHttpEvent.onRelayLockEdge(index, onoff); com.ixdavo.misc.SysAccess.onRelayEdge(index, onoff); break;
            }
            case "/ui/v170/input": { dxml p = new dxml(body); com.ixdavo.misc.SysHttpEvent.onInputDryEdge(p.getInt("/params/index", -1), p.getInt("/params/d", 0)); break; }
            case "/ui/talk/dtmf":
                for (String u : com.ixdavo.misc.SysWebRelayAction.collectTriggerUrls(new dxml(body).getText("/params/dtmf", ""),
                        TalkHelper.getCurrentPeerIp(), TalkHelper.getCurrentPeerHost())) com.ixdavo.cloud.utils.http.HttpUtil.INSTANCE.fireGetHttpHighFreq(u, null);
                break;
            case "/ui/talk/vi/snapshot": com.ixdavo.utils.CameraSnapshotUtil.INSTANCE.endSnapshot(); com.ixdavo.utils.CameraSnapshotUtil.INSTANCE.copyFileToCustomPath(); break;
            case "/ui/talk/start": talk.onTalkStart(body); break;
            case "/ui/talk/stop": talk.onTalkStop(body); break;
            case "/ui/talk/host2id": talk.onTalkHost2Id(body); break;
            case "/ui/talk/play": talk.onTalkPlay(body); break;
            case "/ui/talk/sip/ringing": talk.onSipRinging(body); break;
            case "/ui/talk/sip/query": talk.onSipQuery(body); break;
            case "/ui/talk/sip/result": talk.onSipResult(body); break;
            case "/ui/talk/sip/register": { dxml p = new dxml(body); Constants.INSTANCE.onSipRegister(p.getInt("/params/line", 1), p.getInt("/params/status", 0)); break; }
            case "/ui/web/reset/write": utils.reset(); utils.reboot(); break; // the reset key (SysAccessibilityService)
            case "/ui/v170/tamper": SysTalk.tamper(); break; // the tamper switch
            default: return false;
        }
        reply.invoke(new EventResult(200, null));
        return true;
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
