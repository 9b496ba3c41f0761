/*
 * Connects the socket server to the device. init starts a Ctrl4SocketServer and a ProcessThread
 * watchdog. Inbound JSON reaches mHandler on the main looper, and setCurrentState and the notify
 * methods send call and state events back out. Each inbound request is dispatched by which key
 * appears in msgData and is answered with an ack that carries its session id. Every 3 s the
 * watchdog relaunches sddpd when isStart is false and recreates the server once its thread has
 * ended; mThread marks the one watchdog that may keep running.
 */
package com.ixdavo.control4;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.ixdavo.control4.model.CallGroupEntity;
import com.ixdavo.control4.model.CallUrlEntity;
import com.ixdavo.control4.model.DevConfigModel;
import com.ixdavo.control4.model.MsgBaseModel;
import com.ixdavo.control4.model.SipInfoEntity;
import com.ixdavo.control4.model.VolumeEntity;
import com.ixdavo.misc.SysSpecial;
import com.ixdavo.misc.SysTalk;
import com.ixdavo.model.SysConcierge;
import com.ixdavo.panel.talk.TalkActivity;
import com.ixdavo.v700.Model;
import com.ixdavo.v700.sys;
import com.ixdavo.v700.utils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.UUID;

public class SysControl4Util {

    private static final String TAG = "bbb";

    /**
     * Volatile because the watchdog replaces it while the main looper and other callers read it.
     */
    private static volatile Ctrl4SocketServer mServer = null;
    private static volatile Thread mThread = null;
    private static Gson gson = null;

    /**
     * Set once sddpd has been launched; cleared on accept failure or loss of the local IP.
     * setCurrentState, notifyOutgoingCall and notifyCallEnded send nothing while it is false.
     */
    static boolean isStart = false;
    /**
     * Time isStart last went false; the watchdog waits more than 3000 ms after it before
     * relaunching sddpd.
     */
    static long mTs = 0;

    public static int callId = 0;
    public static int save_state = 0;


    /**
     * Calling close first stops any earlier server and retires the old watchdog, which exits once
     * mThread no longer points at it.
     */
    public static synchronized void init() {
        if (SysSpecial.threeParty.control4 == 0) {
            close();
            return;
        }

        close();
        gson = new GsonBuilder().disableHtmlEscaping().create();

        mServer = new Ctrl4SocketServer(mHandler);
        mServer.start();

        ProcessThread p = new ProcessThread();
        Thread t = new Thread(p);
        mThread = t;
        t.start();
    }

    public static synchronized void close() {
        isStart = false;
        mThread = null;
        if (mServer != null) {
            mServer.close();
            mServer = null;
        }
        utils.doCMD("killall sddpd > /dev/null 2>&1");
    }

    private static Handler mHandler = new Handler(Looper.getMainLooper()) {
        MsgBaseModel model;

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Log.d("bbb", "_____________handleMessage________________________" + msg.obj + "___________" + msg.what);
            // 2 is MSG_SOCKET_READ and -1 is MSG_SOCKET_ACCEPTFAIL.
            if (msg.what == 2) {
                String strData = "" + msg.obj;
                if (!TextUtils.isEmpty(strData)) {
                    try {
                        model = gson.fromJson(strData, MsgBaseModel.class);
                        // The first key found, in msgType order, wins, so msgData containing both
                        // updateSIP and makeCall is handled as a SIP update. Every request,
                        // matched or not, is acknowledged with its session id, but a parse
                        // exception skips the ack.
                        if (model.getEventType().equals(Control4Constants.eventType[0])) {
                            if(model.getMsgData().contains(Control4Constants.msgType[0])){
                                updateSIPInfo(model.getMsgData());
                            }else if(model.getMsgData().contains(Control4Constants.msgType[1])){
                                updateQuickCall(model.getMsgData());
                            }else if(model.getMsgData().contains(Control4Constants.msgType[2])){
                                updateVolume(model.getMsgData());
                            }else if(model.getMsgData().contains(Control4Constants.msgType[3])){
                                doCall(0, model.getMsgData());
                            }else if(model.getMsgData().contains(Control4Constants.msgType[4])) {
                                doCall(1, model.getMsgData());
                            }else if(model.getMsgData().contains(Control4Constants.msgType[5])){
                                doCall(2, model.getMsgData());
                            }else if(model.getMsgData().contains(Control4Constants.msgType[6])){
                                sendDeviceCfg();
                            }
                            responseMessage(model.getSessionId());
                        } else if (!model.getEventType().equals(Control4Constants.eventType[1])) {
                            sendKeepAlive(model.getSessionId());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            } else if (msg.what == -1) {
                // A server that stopped is started again by ProcessThread while it runs.
                mTs = System.currentTimeMillis();
                isStart = false;
            }
        }
    };

    /**
     * Enables the sip2 account and persists it; the server IP becomes the realm and, with a sip:
     * prefix, the proxy.
     */
    public static void updateSIPInfo(String msgData){
        Log.d("bbb", "_____________handleMessage_________________updateSIPInfo_______" + msgData);
        SipInfoEntity sipInfoEntity = gson.fromJson(msgData, SipInfoEntity.class);
        sys.sip2.enable = 1;
        sys.sip2.proxy = "sip:"+sipInfoEntity.getServerIP();
        sys.sip2.realm = sipInfoEntity.getServerIP();
        sys.sip2.user = sipInfoEntity.getUserName();
        sys.sip2.user_id = sipInfoEntity.getAuthName();
        sys.sip2.passwd = sipInfoEntity.getPassword();
        sys.save();
    }

    public static void updateVolume(String msgData){
        VolumeEntity entity = gson.fromJson(msgData, VolumeEntity.class);
        // Inverts a 0-100 level onto 0-5: 100 gives 0, ringer 60 gives 5 - 300/100 = 2, and 0
        // gives 5. Because of integer division, ringer 50 is stored as 3 and sendDeviceCfg reports
        // it back as 40.
        int sys_vol = 5 - (entity.getRinger()*5)/100;
        int talk_vol = 5 - (entity.getSpeaker()*5)/100;
        sys.volume.sys = sys_vol;
        sys.volume.talk = talk_vol;
        sys.save();
    }

    /**
     * Returns the index of needle's first occurrence; an empty needle gives 0 and a needle longer
     * than haystack gives -1.
     */
    private static int strStr(String haystack, String needle) {
        int l1 = haystack.length();
        int l2 = needle.length();
        if(l1 < l2)
            return -1;
        if(l2 == 0)
            return 0;
        for (int i = 0; i <= l1 - l2; i++) {
            if (haystack.substring(i, i + l2).equals(needle)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * func comes from the handler: 0 for makeCall, 1 for acceptCall, 2 for hangupCall. An empty
     * destUrl returns before any of them.
     */
    public static void doCall(int func, String msgData){
        CallUrlEntity entity = gson.fromJson(msgData, CallUrlEntity.class);
        if(TextUtils.isEmpty(entity.getDestUrl()))
            return;

        switch (func){
            case 0:
                String mURL = "";
                // A bare extension gets sys.sip.realm appended, so 101 becomes sip:101@ plus that
                // realm, while 101@host becomes sip:101@host.
                if(entity.getDestUrl().contains("@"))
                    mURL = "sip:"+entity.getDestUrl();
                else
                    mURL = "sip:"+entity.getDestUrl()+"@"+ sys.sip.realm;

                TalkActivity.Companion.startTalkActivityBySip(SysTalk.mContext, mURL, "", false);
                break;
            case 1:
                break;
            case 2:
                SysTalk.sendBroadcastWithAction("action_talk_web_stop_event");
                break;
        }
    }

    private static String randomUUID() {
        UUID uuid = UUID.randomUUID();
        // Removing the dashes leaves 32 hex digits, and the first 16 become the session id.
        return uuid.toString().replaceAll("-", "").substring(0, 16);
    }

    private static String buildMessage(String event_type, String session_id, String msgData) {
        // Reusing the caller's id lets the reply match its request; a null or empty id gets a
        // fresh one.
        String s_id = TextUtils.isEmpty(session_id) ? randomUUID() : session_id;
        MsgBaseModel model = new MsgBaseModel();
        model.setEventType(event_type);
        model.setSessionId(s_id);
        model.setMsgData(msgData);
        String sendMsg = gson.toJson(model);
        Log.i("bbb", "_______buildMessage_______" + sendMsg);
        return sendMsg;
    }

    private static void sendMessage(String sendMsg) {
        // Reads the volatile field once so a concurrent swap cannot null it between the check and
        // the call; with no server the message is dropped.
        Ctrl4SocketServer server = mServer;
        if (server != null)
            server.writeMsg(sendMsg);
    }

    private static void updateQuickCall(String msgData){
        Log.d("bbb", "_____________handleMessage_________________updateQuickCall_______" + msgData);
        CallGroupEntity entity = gson.fromJson(msgData, CallGroupEntity.class);
        // New entries get priority 2 and type 2, and a number already in the center ring group is
        // not added twice.
        int prio = 2;
        int type = 2;
        String number = entity.getCallGroup();
        for(SysConcierge.ConciergeRingGroup item : SysConcierge.getCenterRingGroup()){
            if(TextUtils.equals(item.number, number))
                return;
        }
        SysConcierge.ConciergeRingGroup child = new SysConcierge.ConciergeRingGroup(prio, type, number);
        SysConcierge.addItem(child);
    }

    private static void sendKeepAlive(String session_id) {
        sendMessage(buildMessage(Control4Constants.eventType[2], session_id, ""));
    }

    private static void responseMessage(String session_id) {
        sendMessage(buildMessage(Control4Constants.eventType[1], session_id, ""));
    }

    private static void sendDeviceCfg() {
        // Inverse of updateVolume: a stored 2 reports 100 - 200/5 = 60.
        int result1 = 100 - (sys.volume.sys * 100 / 5);
        int result2 = 100 - (sys.volume.talk * 100 / 5);
        DevConfigModel model = new DevConfigModel();
        model.setConfig_Status_IP(utils.getLocalIp());
        model.setConfig_Status_MAC(utils.getLocalMac());
        model.setRinger_Volume_Changed(""+result1);
        model.setSpeaker_Volume_Changed(""+result2);
        // Sent as a separate request with a new session id; the handler still sends its ack
        // afterwards.
        sendMessage(buildMessage(Control4Constants.eventType[0], null, gson.toJson(model)));
    }

    public static void setCurrentState(int state) {
        // save_state changes only when a message is actually sent, so a state set while isStart is
        // false is not remembered.
        if (state == save_state)
            return;

        if (!isStart)
            return;

        sendMessage(buildMessage(Control4Constants.eventType[0], null, "{\"" + Control4Constants.msgType[8] + "\": \"" + state + "\"}"));
        save_state = state;
    }

    public static void notifyOutgoingCall(String who, int id, int type, int video, int plugin) {
        String peer_device = "";

        if (!isStart)
            return;

        // Keeps the user part: sip:101@host becomes 101, and a value without @ is sent as it is.
        if (who.contains("@"))
            peer_device = who.split("@")[0].replace("sip:", "");
        else
            peer_device = who;

        // Fields are joined with semicolons: peer 101, id 7, type 0, video 1 and plugin 0 give
        // "101;7;0;1;0".
        sendMessage(buildMessage(Control4Constants.eventType[0], null, "{\"" + Control4Constants.msgType[9] + "\": \"" + peer_device + ";" + id + ";" + type + ";" + video + ";" + plugin + "\"}"));
    }

    public static void notifyIncomingCall(String who, int id, int type, int video, int plugin) {
        String peer_device = "";
        if (who.contains("@"))
            peer_device = who.split("@")[0].replace("sip:", "");
        else
            peer_device = who;

        sendMessage(buildMessage(Control4Constants.eventType[0], null, "{\"" + Control4Constants.msgType[10] + "\": \"" + peer_device + ";" + id + ";" + type + ";" + video + ";" + plugin + "\"}"));
    }

    public static void notifyCallAccepted(int id, int video, int plugin) {
        sendMessage(buildMessage(Control4Constants.eventType[0], null, "{\"" + Control4Constants.msgType[11] + "\": \"" + id + ";" + video + ";" + plugin + "\"}"));
    }

    public static void notifyCallRejected(int id, int cause) {
        sendMessage(buildMessage(Control4Constants.eventType[0], null, "{\"" + Control4Constants.msgType[12] + "\": \"" + id + ";" + cause + "\"}"));
    }

    public static void notifyCallEnded(int id, int cause) {
        if (!isStart)
            return;

        // Id 7 with cause 1 gives "7;1".
        sendMessage(buildMessage(Control4Constants.eventType[0], null, "{\"" + Control4Constants.msgType[13] + "\": \"" + id + ";" + cause + "\"}"));
    }


    /**
     * Runs a pass every 3 s until the feature is switched off or init or close replaces mThread.
     */
    public static class ProcessThread implements Runnable {

        public void run() {

            while ((SysSpecial.threeParty.control4 == 1) && Thread.currentThread() == mThread) {
                // With no local IP, the interface is reset and the 3 s wait restarts, which
                // postpones the sddpd relaunch.
                if (utils.getLocalIp() == null) {
                    utils.eth0_reset();
                    mTs = System.currentTimeMillis();
                    isStart = false;
                }

                // Copies the default config, writes the device model into its Model line and
                // restarts sddpd, with short sleeps between the shell commands.
                if (!isStart && Math.abs(System.currentTimeMillis() - mTs) > 3000) {
                    isStart = true;
                    utils.doCMD("cp /ixdavo/bin/sddpd.conf /ixdavo/cfg/sddpd.conf");
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    String mode = Model.INSTANCE.getWebModel();
                    utils.doCMD("busybox sed -i 's/Model = .*/Model = " + mode + "/' /ixdavo/cfg/sddpd.conf");
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    utils.doCMD("killall sddpd > /dev/null 2>&1;/ixdavo/bin/sddpd -c /ixdavo/cfg/sddpd.conf");
                }
                // A server whose thread has returned, after an accept exception or when its loop
                // ended, is closed and replaced after 3 s.
                Ctrl4SocketServer dead = mServer;
                if (dead != null && !dead.isAlive()) {
                    dead.close();
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    synchronized (SysControl4Util.class) {
                        // Under the class lock, the swap is skipped if init or close changed
                        // mThread or mServer during the sleep.
                        if (Thread.currentThread() != mThread || mServer != dead)
                            continue;
                        // Set before the relaunch below so the earlier branch does not start sddpd
                        // again on the next pass.
                        isStart = true;
                        mServer = new Ctrl4SocketServer(mHandler);
                        mServer.start();
                    }
                    utils.doCMD("cp /ixdavo/bin/sddpd.conf /ixdavo/cfg/sddpd.conf");
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    String mode = Model.INSTANCE.getWebModel();
                    utils.doCMD("busybox sed -i 's/Model = .*/Model = " + mode + "/' /ixdavo/cfg/sddpd.conf");
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    utils.doCMD("killall sddpd > /dev/null 2>&1;/ixdavo/bin/sddpd -c /ixdavo/cfg/sddpd.conf");
                }

                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
