/*
 * Holds one call record as plain string fields: caller and callee details, time, duration, answer
 * flag, action and image references. Every instance also carries a fixed version and the device
 * MAC address, both filled in at construction. Both constructors copy their arguments and
 * normalize msg_id, generating a random UUID when the given id is empty or null. getTopicName
 * supplies a static name for this kind of record. call_id and thumbnail are only ever set through
 * their setters.
 */
package com.ixdavo.cloud.entity;

import android.text.TextUtils;

import com.ixdavo.cloud.utils.CommonUtils;

import java.util.UUID;

public class DeviceCallLogEntity{
    /**
     * Same default for every instance; only setVersion changes it.
     */
    private String version = "20250430";
    /**
     * This initializer runs before either constructor body, so each new instance calls getLocalMac
     * once.
     */
    private String mac_address = CommonUtils.getLocalMac();
    private String call_time;
    private String caller_name;
    private String caller_id;
    private String caller_type;
    private String callee_name;
    private String callee_id;
    private String callee_type;
    private String call_duration;
    private String is_answer;
    private String action;
    private String thumbnail;//缩略图
    private String snapshot;//抓拍图片
    private String msg_id;
    private String call_id;

    /**
     * Static and independent of instance state, so every record of this type reports the same
     * topic string.
     */
    public static String getTopicName() {
        return "ixdavo_device_call_log";
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getSnapshot() {
        return snapshot;
    }

    public void setSnapshot(String snapshot) {
        this.snapshot = snapshot;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getMac_address() {
        return mac_address;
    }

    public void setMac_address(String mac_address) {
        this.mac_address = mac_address;
    }

    public String getCall_time() {
        return call_time;
    }

    public void setCall_time(String call_time) {
        this.call_time = call_time;
    }

    public String getCaller_name() {
        return caller_name;
    }

    public void setCaller_name(String caller_name) {
        this.caller_name = caller_name;
    }

    public String getCaller_id() {
        return caller_id;
    }

    public void setCaller_id(String caller_id) {
        this.caller_id = caller_id;
    }

    public String getCaller_type() {
        return caller_type;
    }

    public void setCaller_type(String caller_type) {
        this.caller_type = caller_type;
    }

    public String getCallee_name() {
        return callee_name;
    }

    public void setCallee_name(String callee_name) {
        this.callee_name = callee_name;
    }

    public String getCallee_id() {
        return callee_id;
    }

    public void setCallee_id(String callee_id) {
        this.callee_id = callee_id;
    }

    public String getCallee_type() {
        return callee_type;
    }

    public void setCallee_type(String callee_type) {
        this.callee_type = callee_type;
    }

    public String getCall_duration() {
        return call_duration;
    }

    public void setCall_duration(String call_duration) {
        this.call_duration = call_duration;
    }

    public String getIs_answer() {
        return is_answer;
    }

    public void setIs_answer(String is_answer) {
        this.is_answer = is_answer;
    }

    public String getMsg_id() {
        return msg_id;
    }

    /**
     * Unlike the constructors, this setter stores any value, including null or empty, without
     * generating a UUID.
     */
    public void setMsg_id(String msg_id) {
        this.msg_id = msg_id;
    }

    public String getCall_id() {
        return call_id;
    }

    public void setCall_id(String call_id) {
        this.call_id = call_id;
    }

    /**
     * Full constructor; thumbnail and call_id stay null until their setters are called.
     */
    public DeviceCallLogEntity(String call_time, String caller_name, String caller_id, String caller_type,
                               String callee_name, String callee_id, String callee_type, String call_duration,
                               String is_answer, String action, String snapshot,String msgId) {
        this.call_time = call_time;
        this.caller_name = caller_name;
        this.caller_id = caller_id;
        this.caller_type = caller_type;
        this.callee_name = callee_name;
        this.callee_id = callee_id;
        this.callee_type = callee_type;
        this.call_duration = call_duration;
        this.is_answer = is_answer;
        this.action = action;
        this.snapshot = snapshot;
        // An empty or null msgId gets a fresh random UUID string, so null yields a 36-character
        // value; a value such as "m1" is kept as given.
        if(TextUtils.isEmpty(msgId)){
            this.msg_id = UUID.randomUUID().toString();
        }else {
            this.msg_id = msgId;
        }
    }

    /**
     * Same as the full constructor minus snapshot, which stays null here.
     */
    public DeviceCallLogEntity(String call_time, String caller_name, String caller_id, String caller_type,
                               String callee_name, String callee_id, String callee_type, String call_duration,
                               String is_answer, String action,String msgId) {
        this.call_time = call_time;
        this.caller_name = caller_name;
        this.caller_id = caller_id;
        this.caller_type = caller_type;
        this.callee_name = callee_name;
        this.callee_id = callee_id;
        this.callee_type = callee_type;
        this.call_duration = call_duration;
        this.is_answer = is_answer;
        this.action = action;
        if(TextUtils.isEmpty(msgId)){
            this.msg_id = UUID.randomUUID().toString();
        }else {
            this.msg_id = msgId;
        }
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }
}
