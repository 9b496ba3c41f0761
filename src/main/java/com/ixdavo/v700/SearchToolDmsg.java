/*
 * Answers local search and setting requests over UDP and sends its replies through another local
 * message endpoint. start binds a datagram socket on the port mapped to a URL prefix and launches
 * DmsgThread. That thread receives each packet, records its sender and hands it to process.
 * process decodes the text as UTF-8 or GBK, parses the part after the first newline as XML and,
 * for search or setting requests, builds an ack document that ack posts asynchronously to
 * "/talk/search/req". The static port table is built lazily by setup_port, which start and to call
 * before every lookup.
 */
package com.ixdavo.v700;

import android.os.StrictMode;
import android.text.TextUtils;
import android.util.Log;

import com.ixdavo.utils.asyncTask.AsyncDmsg;
import com.ixdavo.utils.asyncTask.AsyncResult;
import com.ixdavo.utils.asyncTask.GenericAsyncTask;
import com.ixdavo.utils.asyncTask.TaskExecutor;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.StringTokenizer;

public class SearchToolDmsg {
	private static final String TAG = "SearchToolDmsg";
	/**
	 * Assigned by start and read by the receiver thread, whose loop runs while it is open; a later
	 * start replaces it.
	 */
	private static DatagramSocket socket;
	private static InetAddress remoteAddress = null;
	private static int remotePort = 0;
    private static MsgPort[] msgPorts = null;
    /**
     * Body of the last reply read by to, or null when that reply had no blank-line separator.
     */
    public String mBody = null;

	private static class MsgPort {
		public String url;
		public int port;
	}
	
	/**
	 * Returns the port of the first entry whose url is a prefix of the given url, so
	 * "/searchTool/x" matches "/searchTool"; -1 when the table is unset, url is null or nothing
	 * matches.
	 */
	private static  int portFor(String url) {
        if (msgPorts != null && url != null)
        {
            for (int i = 0; i < msgPorts.length; i++)
            {
                if (msgPorts[i].url != null)
                {
                    if (url.indexOf(msgPorts[i].url) == 0)
                    {
                        return msgPorts[i].port;
                    }
                }
            }
        }
        return -1;
    }

	public static void setup_port() {
		// The table is built once, so the StrictMode change applies only to the thread that made
		// the first call.
		if (msgPorts == null) {
            msgPorts = new MsgPort[1];
            msgPorts[0] = new MsgPort();
            msgPorts[0].url = "/searchTool";
            msgPorts[0].port = dmsg.portFor(msgPorts[0].url);
            // Permits network calls on the calling thread, so to can do blocking socket I/O there.
            if (android.os.Build.VERSION.SDK_INT > 9)
            {
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);
            }
		}	
	}

	public static class DmsgThread implements Runnable {
		@Override
		public void run() {
			// One 128 KiB buffer is reused for every packet; only dp.getLength() bytes are read,
			// so stale bytes beyond it are ignored.
			byte[] data = new byte[131072];
			// Errors on a single packet are logged and receiving goes on; the loop ends only when
			// the socket is closed or null.
			while (socket != null && !socket.isClosed()) {
				DatagramPacket dp = new DatagramPacket(data, data.length);
				try {
					socket.receive(dp);
					remoteAddress = dp.getAddress();
					remotePort = dp.getPort();
					process(dp);
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					Log.e(TAG, "DmsgThread process error", e);
				}
                remoteAddress = null;
			}
		}
	}
	
	public static Boolean start(String url) {
        setup_port();
        int port = portFor(url);
        if (port < 0) {
            return false;
        }
		try {
			socket = new DatagramSocket(port);
			Log.d(TAG, "processdmsgstart: InetAddress:" + socket.getInetAddress() + "    LocalAddress:" + socket.getLocalAddress()
                    + "     RemoteSocketAddress:" + socket.getRemoteSocketAddress() + "    port:" + socket.getPort() + "    LocalPort:" + socket.getLocalPort() + "    port:" + port);
		} catch (SocketException e) {
			e.printStackTrace();
		}
		// The thread starts whatever the bind outcome; with a null socket its loop exits
		// immediately.
		DmsgThread dmsgThread = new DmsgThread();
		Thread thread = new Thread(dmsgThread);
		thread.start();
		return true;
	}
	
	/**
	 * Sends on a background task so the receiver thread is not held up; the result code is only
	 * logged.
	 */
	public static void ack(final String body, final String netName) {
        Log.d(TAG, "ack: netName:" + netName + "    body:" + body);
		GenericAsyncTask<Object, Object> task = new GenericAsyncTask<Object, Object>(
				new TaskExecutor<Object, Object>() {
					@Override
					public AsyncResult<Object, Object> executeTask() {
						AsyncDmsg msg = new AsyncDmsg();
						dxml params = new dxml();
						params.setText("/params/content", body);
                        params.setText("/params/name", netName);
						int result = msg.to("/talk/search/req", params.toString());
                        Log.d(TAG, "executeTask  result: " + result);
						return null;
					}
				}, null);
		task.execute();
	}

	public int to(String url, String body) {
        mBody = null;
        setup_port();
        int port = portFor(url);
        if (port < 0) {
            return 0;
        }
		int result = -1;
		DatagramSocket socket = null;
		try {
			socket = new DatagramSocket();
			String m;
			if (body != null) {
				m = "POST " + url + " MSG/1.0\r\n\r\n" + body;
			} else {
				m = "POST " + url + " MSG/1.0\r\n\r\n";
			}
			byte[] data = m.getBytes();
			DatagramPacket dp = new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), port);
			socket.setSoTimeout(500);
			socket.send(dp);
			data = new byte[8192];
			dp = new DatagramPacket(data, data.length);
			socket.receive(dp);
			socket.close();
			socket = null;
			if (dp.getLength() < 8) {
				return 0;
			}
			// Replies that isUtf8 rejects are decoded as GBK; the other branch uses the platform
			// default charset.
			if (!isUtf8(dp.getData(), dp.getLength())) {
				try {
					m = new String(dp.getData(), 0, dp.getLength(), "GBK");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			} else {
				m = new String(dp.getData(), 0, dp.getLength());
			}
			StringTokenizer st = new StringTokenizer(m, " ");
			st.nextToken();
			String r = st.nextToken();
			// The body starts after the first CRLF CRLF; when that separator is missing or at
			// index 0, mBody stays null.
			int i = m.indexOf("\r\n\r\n");
			if (i > 0) {
                i +=4;
                mBody = m.substring(i);
            }
			result = Integer.parseInt(r);
		} catch (SocketException e) {
			e.printStackTrace();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Closes the socket only when an exception skipped the close inside the try block.
		if (socket != null) {
			socket.close();
		}
		return result;		
	}
	
	private static void process(DatagramPacket dp) {
        String data = null;
        Log.d(TAG, "processdmsg: address:" + dp.getAddress() + "    port:" + dp.getPort() + "  SocketAddress: " + dp.getSocketAddress());
        if(!isUtf8(dp.getData(), dp.getLength())) {
            try {
                data = new String(dp.getData(), 0, dp.getLength(), "GBK");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else {
            data = new String(dp.getData(), 0, dp.getLength());
            Log.d(TAG, "process: data:" + data);
        }
        String body = null;
        // Everything after the first newline is treated as the XML body; a packet with no newline,
        // or with one only at index 0, is ignored.
        int i = data.indexOf("\n");
        Log.d(TAG, "process: idx:" + i);
        if (i > 0) {
            i += 1;
            body = data.substring(i);
            Log.d(TAG, "process: body:" + body);
        }
        if (body != null) {
            try {
                dxml params = new dxml();
                params.parse(body);
                String active = params.getText("/event/active");
                String type = params.getText("/event/type");
                Log.d(TAG, "process: active:" + active + "   type:" + type);
                // Only these two active/type pairs get a reply; any other event is dropped without
                // a response.
                if ("search".equals(active) && "req".equals(type)) {
                    handleSearch();
                } else if ("setting".equals(active) && "req".equals(type)) {
                    handleSetting(params);
                }

            } catch(Exception e) {
                Log.e(TAG, "process: handle error", e);
            }
        }
	}

    /**
     * Replies with a setting ack that echoes the request's random value (0 when absent) and
     * reports ret as the result.
     */
    private static void handleSetting(dxml params) {
        int ret = -1;
        int sRandom = 0;
        int random = params.getInt("/event/data/random", 0);
        String mac = params.getText("/event/data/mac");
        String localMac = utils.getLocalMac();
        if (sRandom != random && mac != null && !mac.equals(localMac) && !"FF:FF:FF:FF:FF:FF".equals(mac)) {

        }
        dxml responseSend = new dxml();
        responseSend.setText("/event/active", "setting");
        responseSend.setText("/event/type", "ack");
        responseSend.setInt("/event/data/random", random);
        responseSend.setInt("/event/data/result", ret);
        ack(responseSend.toString(), "eth0");
    }

    private static void handleSearch() {
        dxml responseSend = getEth0Info();
        ack(responseSend.toString(), "eth0");
    }
	
	private static dxml getEth0Info() {
		dxml xml = new dxml();
		xml.setText("/event/active", "search");
		xml.setText("/event/type", "ack");
		String id = sys.id();
		xml.setText("/event/id", id);
		String v = utils.getFwVersion();
		xml.setText("/event/version", v);
		xml.setText("/event/model", Model.INSTANCE.getWebModel());
		String eIp = utils.getIPAddress();
		if (eIp == null || eIp.length() < 4) {
			dxml xml2 = new dxml();
			xml2.load("/ixdavo/cfg/sys_lan.xml");
			eIp = xml2.getText("/sys/lan/ip");
		}
		if (TextUtils.isEmpty(eIp)) {
			xml.setText("/event/ip", "0.0.0.0");
		}
		else {
			xml.setText("/event/ip", eIp);
		}
		String macTmp = utils.getLocalMac();
		xml.setText("/event/mac", macTmp);
		return xml;
	}
	
	// Heuristic: compares UTF-8 multi-byte sequences against other non-ASCII bytes (treated as GBK)
	private static Boolean isUtf8(byte[] raw, int len) {
        if(raw == null) return true;  
        Boolean asc = true;  
        int gbk_count = 0,utf8_count = 0;  
        for(int i = 0 ; i < len ; i ++) {  
            // 0, 127 and all negative bytes mark the data as non-ASCII.
            if(raw[i] > 0 && raw[i] < 127) {  
                continue;  
            } else {  
                asc = false;  
            }  
            // A two-byte lead followed by a continuation byte counts as UTF-8 only outside GBK's
            // range. C3 A9 has lead 0xC3 in 0x81..0xFE and second byte 0xA9 in 0x40..0xFE, so it
            // is counted as GBK.
            if((raw[0+i] & 0xE0) == 0xC0 && (0 + i  + 1)  < len) {  
                if((raw[1 + i] & 0xC0) == 0x80) {  
                    int value1 = raw[0 + i] & 0xFF;  
                    int value2 = raw[1 + i] & 0xFF;  
                    if( 0x81 <= value1 && value1 <= 0xFE && 0x40 <= value2 && value2 <= 0xFE && value2 != 0x7F) {  
                    } else {  
                        utf8_count ++;  
                        i += 1;  
                        continue;  
                    }  
                }  
            } else if((raw[0+i] & 0xF0) == 0xE0 && (0+ i + 2) < len) {  
                if((raw[1+i] & 0xC0) == 0x80 && (raw[2 + i] & 0xC0) == 0x80) {  
                    utf8_count ++;  
                    i += 2;  
                    continue;  
                }  
            } else if((raw[0+i] & 0xF8) == 0xF0 && (0+i+3) < len) {  
                if((raw[1+i] & 0xC0) == 0x80 && (raw[2+i] & 0xC0) == 0x80 && (raw[3+i] & 0xC0) == 0x80 ) {  
                    utf8_count ++;  
                    i += 3;  
                    continue;  
                }  
            }  
            // Anything not matched as a UTF-8 sequence is taken as a two-byte GBK character: this
            // increment plus the loop's skips both bytes and counts one GBK hit.
            i ++;  
            gbk_count ++;  
        }  
        if(!asc) {  
            if(gbk_count <= 0 || utf8_count * 10 >= gbk_count) {  
                return true;  
            } else {  
                return false;  
            }  
        }  
        return true;  
    }  
}
