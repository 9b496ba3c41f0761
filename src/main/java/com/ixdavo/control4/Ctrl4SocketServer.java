/*
 * Serves one TCP client at a time on its own thread and turns each received frame into a Handler
 * message. Replies go back to the same client on short-lived threads. run binds the port and then
 * alternates accept and readMsgInternal, so the next client is served only after closeClient drops
 * the current one. Frames carry a 4-byte header whose last two bytes hold the body length. The
 * reader thread, the writer threads and close() all share the socket and stream fields.
 */
package com.ixdavo.control4;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.ixdavo.misc.SysSpecial;
import com.ixdavo.v700.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class Ctrl4SocketServer extends Thread {

    private static final String TAG = "bbb";
    /**
     * Reuse is enabled so that a server recreated by the watchdog can bind this port again while
     * the old socket lingers.
     */
    private static final int CONTROL4_LISTEN_PORT = 9500;

    private ServerSocket mServerSocket = null;

    private Socket mSocket = null;

    private InputStream mInStream = null;
    private OutputStream mOutStream = null;

    /**
     * readMsgInternal loops while this is true, and closeClient or close clears it.
     */
    private Boolean isConnected = false;

    //当未建立连接或接收错误消息时发送
    public static final int MSG_SOCKET_ACCEPTFAIL = -1;
    //连接建立成功
    public static final int MSG_SOCKET_CONNECTOK = 1;
    //接收到正确数据格式
    public static final int MSG_SOCKET_READ = 2;
    /**
     * Receives the MSG_SOCKET_* codes; for MSG_SOCKET_READ the body String travels in obj.
     */
    private Handler mHandler = null;

    Ctrl4SocketServer(Handler handler) {
        mHandler = handler;
    }

    @Override
    public void run() {
        try {
            // 创建ServerSocket并设置监听接口9500
            mServerSocket = new ServerSocket();
            mServerSocket.setReuseAddress(true);
            mServerSocket.bind(new InetSocketAddress(CONTROL4_LISTEN_PORT));
            // 一直侦听并接受客户端请求
            while ((SysSpecial.threeParty.control4 == 1)) {
                if (mServerSocket == null || mServerSocket.isClosed())
                    break;
                // 此方法是阻塞时的，直到客户端请求后返回一个新的Socket对象
                mSocket = mServerSocket.accept();
                mInStream = mSocket.getInputStream();
                mOutStream = mSocket.getOutputStream();
                isConnected = true;
                mHandler.sendEmptyMessage(MSG_SOCKET_CONNECTOK);
                readMsgInternal();
            }
            // After this the thread ends, which ProcessThread detects through isAlive.
            close();
        } catch (Exception e) {
            e.printStackTrace();
            mHandler.sendEmptyMessage(MSG_SOCKET_ACCEPTFAIL);
            close();
        }
    }

    private void readMsgInternal() {
        while (isConnected) {
            // Room for the 4-byte header plus up to 512 body bytes.
            byte[] buffer = new byte[512 + 4];
            String msg_body = "";

            try {
                int n = readFully(buffer, 0, 4);
                // Header bytes 0x01 0x2C give a length of 1*256+44 = 300. A short header read,
                // meaning the stream ended, counts as length 0.
                int len = n < 4 ? 0 : (buffer[2] & 0xff) * 256 + (buffer[3] & 0xff);
                if (len < 512 && len > 0) {
                    n += readFully(buffer, 4, len);
                } else if (n == 4) {
                    int r = mInStream.read(buffer, 4, buffer.length - 4);
                    if (r > 0)
                        n += r;
                }
                // An empty result, for example when the stream ended with nothing read, makes the
                // else branch drop the client.
                msg_body = new String(buffer, 0, n, "UTF-8").trim();

                // Empty data means the peer is gone; otherwise strip the 4-byte header
                if (!TextUtils.isEmpty(msg_body)) {
                    if (len < 512 && len > 0) {
                        msg_body = new String(buffer, 4, n - 4, "UTF-8");
                    } else {
                        final String mb = "{";
                        // Unframed data keeps everything from the first brace, dropping the header
                        // bytes and any text before it; without a brace the whole trimmed text is
                        // passed on.
                        if (msg_body.contains(mb))
                            msg_body = msg_body.substring(msg_body.indexOf("{"));
                    }

                    Message msg = new Message();
                    msg.what = MSG_SOCKET_READ;
                    msg.obj = msg_body;
                    if (mHandler != null)
                        mHandler.sendMessage(msg);
                } else {
                    closeClient();
                }
            } catch (IOException e) {
                e.printStackTrace();
                closeClient();
            }
        }
    }

    /**
     * Loops because read may return fewer bytes than requested; it returns less than count only
     * when the stream ends.
     */
    private int readFully(byte[] b, int off, int count) throws IOException {
        int total = 0;
        while (total < count) {
            int r = mInStream.read(b, off + total, count - total);
            if (r < 0)
                break;
            total += r;
        }
        return total;
    }

    /**
     * Drops only the current client; the listening socket stays open so run can accept the next
     * one.
     */
    private void closeClient() {
        isConnected = false;
        try {
            if (mSocket != null)
                mSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        mSocket = null;
        mInStream = null;
        mOutStream = null;
    }

    /**
     * Empty strings are ignored, and so is a call when no client is connected. The header is two
     * fixed bytes followed by the body length's high and low parts: a 300-byte body gives 1 and
     * 44. The body must stay under 65536 bytes for its length to fit in those two bytes.
     */
    private void writeMsgInternal(String msgValue) {
        if (msgValue.length() == 0 || mOutStream == null)
            return;
        try {
            byte[] msgAll = msgValue.getBytes();
            if (msgAll.length > 0) {
                String body = "a504"
                        + utils.byteToHex(msgAll.length / 256)
                        + utils.byteToHex(msgAll.length % 256);
                byte[] head = Ctrl4SocketServer.hexStringToBytes(body);
                byte[] newBytes = new byte[msgAll.length + 4];
                System.arraycopy(head, 0, newBytes, 0, 4);
                System.arraycopy(msgAll, 0, newBytes, 4, msgAll.length);
                mOutStream.write(newBytes);
            } else {
                mOutStream.write(msgAll);
            }
            mOutStream.flush();

        } catch (Exception e) {
            e.printStackTrace();
            // Dropping the client here also ends the reader's loop.
            closeClient();
        }
    }

    /**
     * Upper-cases the input first so lower-case digits work. Null or empty input returns null, and
     * an odd trailing digit is ignored.
     */
    public static byte[] hexStringToBytes(String hexString) {
        if (hexString == null || hexString.equals("")) {
            return null;
        }
        String s = hexString.toUpperCase();
        int len = (s.length() / 2);
        char[] hexChars = s.toCharArray();
        byte[] d = new byte[len];

        for (int i = 0; i < len; i++) {
            int pos = i * 2;
            d[i] = (byte) (charToByte(hexChars[pos]) << 4 | charToByte(hexChars[pos + 1]));
        }
        return d;
    }

    private static byte charToByte(char c) {
        return (byte) "0123456789ABCDEF".indexOf(c);
    }

    public void writeMsg(final String msgValue) {
        final String str = msgValue;
        // Each write runs on a new thread, so callers, including handler code on the main looper,
        // never touch the socket themselves.
        new Thread(new Runnable() {
            @Override
            public void run() {
                writeMsgInternal(str);
            }
        }).start();
    }

    /**
     * May be called from any thread; a blocked accept or read then throws, and run exits.
     */
    public void close() {
        isConnected = false;
        if (mServerSocket != null) {
            try {
                mServerSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mServerSocket = null;
        }
        if (mSocket != null) {
            try {
                mSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mSocket = null;
        }
        if (mInStream != null) {
            try {
                mInStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mInStream = null;
        }
        if (mOutStream != null) {
            try {
                mOutStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mOutStream = null;
        }
    }
}
