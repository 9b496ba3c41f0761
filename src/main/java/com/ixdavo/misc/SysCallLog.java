/*
 * Keeps the call history as a static list of CallLog entries, newest first, mirrored to an XML
 * file through dxml. load reads the file at start. addCallLog puts an entry at the front, trims
 * the list to MAX while deleting the snapshot files of dropped entries, then saves on a ThreadUtil
 * worker. deleteCallLogs and deleteAllLogs remove entries and save. Every list change and save
 * runs under the SysCallLog class lock, which is the same monitor the static synchronized methods
 * use. CallLogInfo is a separate holder for one call's peer, mode, running state and phase
 * timestamps.
 */
package com.ixdavo.misc;

import android.text.TextUtils;

import com.ixdavo.v700.ThreadUtil;
import com.ixdavo.v700.dxml;
import com.ixdavo.v700.sys;
import com.ixdavo.v700.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * 通话记录工具类
 */

public class SysCallLog {

    /**
     * One stored record. When snapshot is not empty, it is a path under /sdcard/http whose file is
     * deleted together with the record.
     */
    public static class CallLog {
        public int type;
        public String name;
        public String number;
        public int timeout;
        public long ts;
        public String snapshot;

        /**
         * Records without a snapshot get an empty string, which the delete paths treat as having
         * no file.
         */
        public CallLog(int type, String name, String target, int duration, long start_time) {
            this(type, name, target, duration, start_time, "");
        }

        /**
         * The target, duration and start_time arguments are stored as number, timeout and ts.
         */
        public CallLog(int type, String name, String target, int duration, long start_time, String snapshot) {
            this.type = type;
            this.name = name;
            this.number = target;
            this.timeout = duration;
            this.ts = start_time;
            this.snapshot = snapshot;
        }
    }

    public static class CallLogInfo {

        public static int LOG_TYPE_ROOM = 0;//室内机
        public static int LOG_TYPE_IP = 1;//IP门口机
        public static int LOG_TYPE_SIP = 2;//内部SIP设备：包括门口机及其他SIP设备
        public static int LOG_TYPE_SIP_APP = 3;//app
        public static int LOG_TYPE_SIP_LANDLINE = 4;//座机

        public static int LOG_TYPE_CONCIERGE = 5;//管理中心

        public static int LOG_TYPE_IP_CONCIERGE = 6;//管理中心

        public static int LOG_TYPE_SIP_CONCIERGE = 7;//管理中心 内部SIP

        public static int LOG_TYPE_SIP_APP_CONCIERGE = 8;//管理中心 app

        public static int MODE_OUT = 0;//呼叫
        public static int MODE_IN = 1;//来电

        public static int RUNNING_QUERY = 2;//查询在线
        public static int RUNNING_CALLING = 3;// 发起呼叫
        public static int RUNNING_RINGING = 4;//有人来电
        public static int RUNNING_TALK = 5;//通话中


        public CallLogInfo() {
        }

        @Override
        public String toString() {
            return "CallLogInfo{" +
                    "type=" + type +
                    ", name='" + name + '\'' +
                    ", number='" + number + '\'' +
                    ", host='" + host + '\'' +
                    ", ip='" + ip + '\'' +
                    ", mode=" + mode +
                    ", startTime=" + startTime +
                    ", startQueryTime=" + startQueryTime +
                    ", endQueryTime=" + endQueryTime +
                    ", startCallTime=" + startCallTime +
                    ", endCallTime=" + endCallTime +
                    ", startRingTime=" + startRingTime +
                    ", endRingTime=" + endRingTime +
                    ", startTalkTime=" + startTalkTime +
                    ", endTalkTime=" + endTalkTime +
                    ", running=" + running +
                    ", defaultName='" + defaultName + '\'' +
                    ", displayName='" + displayName + '\'' +
                    ", phonebookName='" + phonebookName + '\'' +
                    ", du=" + du +
                    "', buildUnitRoom='" + buildUnitRoom +
                    "', ringIndex=" + ringIndex +
                    '}';
        }

        public CallLogInfo(int type, String name, String number, String host, String ip, long startTime, int mode, int running) {
            this.type = type;
            this.name = name;
            this.number = number;
            this.host = host;
            this.ip = ip;
            this.startTime = startTime;
            this.mode = mode;
            this.running = running;
        }

        /**
         * Two records are equal when type, mode, startTime, running, name, number, host and ip
         * match; the other phase timestamps, the display names, du, buildUnitRoom and ringIndex
         * are ignored.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            CallLogInfo callLogInfo = (CallLogInfo) o;
            return type == callLogInfo.type && mode == callLogInfo.mode && startTime == callLogInfo.startTime && running == callLogInfo.running && Objects.equals(name, callLogInfo.name) && Objects.equals(number, callLogInfo.number) && Objects.equals(host, callLogInfo.host) && Objects.equals(ip, callLogInfo.ip);
        }

        public int type = 0;
        public String name;
        public String number;
        public String host;
        public String ip;    //IP 地址
        public int mode;    //呼叫类型 0呼出 1来电
        public long startTime;    //每次呼叫开始后获取的时间戳
        public long startQueryTime;    //开始query的时间戳
        public long endQueryTime;//query结束的时间戳
        public long startCallTime;    //呼叫开始的时间戳
        public long endCallTime;    //呼叫结束的时间戳
        public long startRingTime;    //开始振铃的时间戳
        public long endRingTime;//结束振铃的时间戳
        public long startTalkTime;    //开始通话的时间戳
        public long endTalkTime;//结束通话的时间戳
        public int running;    //IP当前通话状态
        public String defaultName;
        public String displayName;    //姓名
        public String phonebookName;//姓名
        public int du = 0;//户号
        public String buildUnitRoom = "";//楼号单元号户号
        public int ringIndex = -1;


    }


    /**
     * Upper bound on stored entries; addCallLog drops the oldest ones beyond it.
     */
    public static int MAX = 500;
    public static String file_path = "/ixdavo/data/talk.xml";
    public static String http_path = "/ixdavo/cfg/http/talk.xml";

    /**
     * Shared by all callers. Index 0 is the newest entry, because addCallLog inserts at the front.
     */
    public static List<CallLog> callLogsList = new ArrayList<>();


    public static void load() {
        // SysTalk.toSoftLink receives both the data path and the HTTP path before the file is
        // read.
        SysTalk.toSoftLink(file_path, http_path);

        dxml p = new dxml();
        p.load(file_path);
        int mMax = p.getInt("/logger/max", 0);
        // Entries are appended without clearing callLogsList, so load expects to run once on an
        // empty list.
        for (int i = 0; i < mMax; i++) {
            int type = p.getInt("/logger/d" + i + "/type", 1);
            String name = p.getText("/logger/d" + i + "/name");
            String number = p.getText("/logger/d" + i + "/number");
            int timeout = p.getInt("/logger/d" + i + "/timeout", 0);
            // A ts that is not a decimal number makes Long.parseLong throw out of load, leaving
            // only the entries read before it.
            long ts = Long.parseLong(p.getText("/logger/d" + i + "/ts"));
            String snapshot = p.getText("/logger/d" + i + "/snapshot", "");
            callLogsList.add(new CallLog(type, name, number, timeout, ts, snapshot));
        }
    }

    /**
     * Rebuilds the whole document from the list: it writes max and one d<i> node per entry in list
     * order, then overwrites file_path.
     */
    public static synchronized void save() {
        dxml p = new dxml();
        p.setInt("/logger/max", callLogsList.size());
        for (int i = 0; i < callLogsList.size(); i++) {
            CallLog callLog = callLogsList.get(i);
            p.setInt("/logger/d" + i + "/type", callLog.type);
            p.setText("/logger/d" + i + "/name", callLog.name);
            p.setText("/logger/d" + i + "/number", callLog.number);
            p.setInt("/logger/d" + i + "/timeout", callLog.timeout);
            p.setText("/logger/d" + i + "/ts", "" + callLog.ts);
            p.setText("/logger/d" + i + "/snapshot", callLog.snapshot);
        }
        p.save(file_path);
    }

    public static void addCallLog(CallLog callLog) {
        // With call logging turned off, the entry is dropped and nothing is saved.
        if (sys.special_advanced.call_logs == 0) {
            return;
        }
        synchronized (SysCallLog.class) {
            callLogsList.add(0, callLog);
            // For example, with 500 entries, adding one gives 501, so the entry at index 500, the
            // oldest, is removed together with its snapshot file.
            while (callLogsList.size() > MAX) {
                CallLog removed = callLogsList.remove(callLogsList.size() - 1);
                if (removed != null && !TextUtils.isEmpty(removed.snapshot)) {
                    utils.deleteSingleFile("/sdcard/http" + removed.snapshot);
                }
            }
        }
        // The save is queued through ThreadUtil after the lock is released; save takes the class
        // lock itself, so it writes a list that no other thread is changing at that moment.
        ThreadUtil.INSTANCE.singleSaveCallLog(() -> {
            save();
            return null;
        });
    }

    /**
     * index_str is a ';'-separated list of positions, such as "0;3;7".
     */
    public static synchronized void deleteCallLogs(String index_str) {
        try {
            List<Integer> indexes = new ArrayList<>();
            for (int i = 0; i < index_str.split(";").length; i++) {
                indexes.add(Integer.parseInt(index_str.split(";")[i]));
            }
            // The list becomes 7,3,0, so higher positions go first and each removal leaves the
            // positions still to remove unshifted; this holds when the input is in ascending
            // order.
            Collections.reverse(indexes);
            for (int i = 0; i < indexes.size(); i++) {
                CallLog callLog = callLogsList.get(indexes.get(i));
                if (callLog != null && !TextUtils.isEmpty(callLog.snapshot)) {
                    utils.deleteSingleFile("/sdcard/http" + callLog.snapshot);
                }
                // intValue selects List.remove(int), which removes by position instead of
                // searching for an equal Integer.
                callLogsList.remove(indexes.get(i).intValue());
            }
        } catch (Exception e) {
            // A bad number or an out-of-range position ends the loop here. Entries removed before
            // it stay removed, and finally still saves.
            e.printStackTrace();
        } finally {
            save();
        }
    }

    /**
     * Clears the list and writes the empty file, then removes the whole Snapshots folder under
     * /sdcard/http, including files that no entry points to.
     */
    public static synchronized void deleteAllLogs() {
        callLogsList.clear();
        save();
        utils.deleteDir("/sdcard/http/Snapshots/");
    }

}
