/*
 * Plain mutable holder of three strings with no logic: each field stays null until its setter
 * runs, nothing checks or converts the values, and msgData is carried as one opaque string
 * whatever it contains.
 */
package com.ixdavo.control4.model;

/**
 * The Control4 message envelope {eventType, sessionId, msgData}, as Control4Constants.msgString names its keys.
 */
public class MsgBaseModel {
    private String eventType;
    private String sessionId;
    private String msgData;

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getMsgData() {
        return msgData;
    }

    public void setMsgData(String msgData) {
        this.msgData = msgData;
    }
}
