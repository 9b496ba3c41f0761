/*
 * Int codes for hang-up causes, call kinds and device states, plus three string tables whose slots
 * name event kinds, message keys and JSON field names. SysControl4Util picks table entries by
 * index, so the order of each array is part of the wire format.
 */
package com.ixdavo.control4;

public class Control4Constants {

    public static class HangUpTypes {
        public static final int LOCAL_TYPE = 0;
        public static final int REMOTE_TYPE = 1;
        public static final int BROADCAST_EMPTY_TYPE = 2;
        public static final int DEVICE_NOT_FOUND_TYPE = 3;
        public static final int DEVICE_BUSY_TYPE = 4;
        public static final int NO_ANSWER_TYPE = 5;
        public static final int UNKNOWN_TYPE = 6;
    }

    public static class CallTypes {
        public static final int REGULAR_TYPE = 0;   //regular
        public static final int BROADCAST_TYPE = 1;   //broadcast
        public static final int MONITOR_TYPE = 2;   //monitor
        public static final int FORKING_TYPE = 3;   //forking
        public static final int LOBBY_TYPE = 4;     //lobby
        public static final int EXTERNAL_TYPE = 5; //external
    }

    public static class CurState {
        public static final int CS_NOTREADY = 0;
        public static final int CS_IDLE = 1;
        public static final int CS_BUSY = 2;
        public static final int CS_MAX_CALLS = 3;
    }

    /**
     * SysControl4Util treats slot 0 as a request, slot 1 as an acknowledgement and slot 2 as a
     * keep-alive, so inserting or reordering entries changes those meanings.
     */
    public static final String[] eventType = {"req", "ack", "keepAlive"};
    public static final String[] msgType = {"updateSIP", "updateContact", "updateVol", "makeCall", "acceptCall", "hangupCall", "getCfg",
            "setCfg", "Current_State_Changed", "Outgoing_Call", "Incoming_Call", "Call_Accepted", "Call_Rejected", "Call_Ended"};
    public static final String[] msgString = {"eventType", "sessionId", "msgData", "msgType", "callGroup", "microphone"};


}
