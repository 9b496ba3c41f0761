/*
 * Holds one door-unlock record as plain string fields: time, device, result, method, user identity
 * and type, location names, relay index and image references. Every instance also carries a fixed
 * version and the device MAC address, both filled in at construction. The three constructors take
 * 16, 14 and 12 arguments. Each smaller one leaves more fields null, and all of them replace an
 * empty or null msg_id with a random UUID. getTopicName supplies a static name for this kind of
 * record, and toString gives a readable dump for logging.
 */
package com.ixdavo.cloud.entity;

import android.text.TextUtils;

import com.ixdavo.cloud.utils.CommonUtils;

import java.util.UUID;

public class DeviceOpenDoorLogEntity{
    /**
     * Same default for every instance; only setVersion changes it.
     */
    private String version = "20250430";
    /**
     * This initializer runs before any constructor body, so each new instance calls getLocalMac
     * once.
     */
    private String mac_address = CommonUtils.getLocalMac();
    private String unlock_time;
    private String unlock_device;
    private String unlock_result;
    private String unlock_way;
    private String unlock_user;
    private String user_type;
    private String call_id;
    private String msg_id;
    private String snapshot;//抓拍图
    private String thumbnail;//缩略图
    private String building_name;
    private String unit_name;
    private String room_name;
    private String unlock_user_name;
    private String user_id;
    private String relay_index;

    /**
     * Static and independent of instance state, so every record of this type reports the same
     * topic string.
     */
    public static String getTopicName() {
        return "ixdavo_device_opendoor_log";
    }

    /**
     * Only the 16-argument constructor or setUser_id fills this field.
     */
    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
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

    public String getUnlock_time() {
        return unlock_time;
    }

    public void setUnlock_time(String unlock_time) {
        this.unlock_time = unlock_time;
    }

    public String getUnlock_device() {
        return unlock_device;
    }

    public void setUnlock_device(String unlock_device) {
        this.unlock_device = unlock_device;
    }

    public String getUnlock_result() {
        return unlock_result;
    }

    public void setUnlock_result(String unlock_result) {
        this.unlock_result = unlock_result;
    }

    public String getUnlock_way() {
        return unlock_way;
    }

    public void setUnlock_way(String unlock_way) {
        this.unlock_way = unlock_way;
    }

    public String getUnlock_user() {
        return unlock_user;
    }

    public void setUnlock_user(String unlock_user) {
        this.unlock_user = unlock_user;
    }

    public String getUser_type() {
        return user_type;
    }

    public void setUser_type(String user_type) {
        this.user_type = user_type;
    }

    public String getCall_id() {
        return call_id;
    }

    public void setCall_id(String call_id) {
        this.call_id = call_id;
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

    public String getSnapshot() {
        return snapshot;
    }

    public void setSnapshot(String snapshot) {
        this.snapshot = snapshot;
    }

    public String getBuilding_name() {
        return building_name;
    }

    public void setBuilding_name(String building_name) {
        this.building_name = building_name;
    }

    public String getUnit_name() {
        return unit_name;
    }

    public void setUnit_name(String unit_name) {
        this.unit_name = unit_name;
    }

    public String getRoom_name() {
        return room_name;
    }

    public void setRoom_name(String room_name) {
        this.room_name = room_name;
    }

    public String getUnlock_user_name() {
        return unlock_user_name;
    }

    public void setUnlock_user_name(String unlock_user_name) {
        this.unlock_user_name = unlock_user_name;
    }

    /**
     * Kept as a plain string; nothing here parses or checks it as a number.
     */
    public String getRelay_index() {
        return relay_index;
    }

    public void setRelay_index(String relay_index) {
        this.relay_index = relay_index;
    }

    /**
     * Full constructor setting every field except version and mac_address, which come from their
     * initializers.
     */
    public DeviceOpenDoorLogEntity(String unlock_time, String unlock_device, String unlock_result, String unlock_way,
                                   String unlock_user, String user_type, String call_id, String msg_id,
                                   String snapshot, String thumbnail, String building_name, String unit_name,
                                   String room_name, String unlock_user_name, String user_id,String relay_index) {
        this.unlock_time = unlock_time;
        this.unlock_device = unlock_device;
        this.unlock_result = unlock_result;
        this.unlock_way = unlock_way;
        this.unlock_user = unlock_user;
        this.user_type = user_type;
        this.call_id = call_id;
        // An empty or null msg_id is replaced by a random UUID string, while any other value, such
        // as "m1", is stored unchanged. Each constructor applies the same rule, so every freshly
        // built instance has a non-empty msg_id.
        if(TextUtils.isEmpty(msg_id)){
            this.msg_id = UUID.randomUUID().toString();
        }else {
            this.msg_id = msg_id;
        }
        this.snapshot = snapshot;
        this.thumbnail = thumbnail;
        this.building_name = building_name;
        this.unit_name = unit_name;
        this.room_name = room_name;
        this.unlock_user_name = unlock_user_name;
        this.user_id = user_id;
        this.relay_index = relay_index;
    }

    /**
     * Leaves user_id and relay_index null; callers that need them must use the setters afterwards.
     */
    public DeviceOpenDoorLogEntity(String unlock_time, String unlock_device, String unlock_result, String unlock_way,
                                   String unlock_user, String user_type, String call_id, String msg_id,
                                   String snapshot, String thumbnail, String building_name, String unit_name,
                                   String room_name, String unlock_user_name) {
        this.unlock_time = unlock_time;
        this.unlock_device = unlock_device;
        this.unlock_result = unlock_result;
        this.unlock_way = unlock_way;
        this.unlock_user = unlock_user;
        this.user_type = user_type;
        this.call_id = call_id;
        if(TextUtils.isEmpty(msg_id)){
            this.msg_id = UUID.randomUUID().toString();
        }else {
            this.msg_id = msg_id;
        }
        this.snapshot = snapshot;
        this.thumbnail = thumbnail;
        this.building_name = building_name;
        this.unit_name = unit_name;
        this.room_name = room_name;
        this.unlock_user_name = unlock_user_name;
    }

    /**
     * Also omits snapshot and thumbnail, so four fields stay null until set: snapshot, thumbnail,
     * user_id and relay_index.
     */
    public DeviceOpenDoorLogEntity(String unlock_time, String unlock_device, String unlock_result, String unlock_way,
                                   String unlock_user, String user_type, String call_id, String msg_id,
                                   String building_name, String unit_name, String room_name, String unlock_user_name) {
        this.unlock_time = unlock_time;
        this.unlock_device = unlock_device;
        this.unlock_result = unlock_result;
        this.unlock_way = unlock_way;
        this.unlock_user = unlock_user;
        this.user_type = user_type;
        this.call_id = call_id;
        if(TextUtils.isEmpty(msg_id)){
            this.msg_id = UUID.randomUUID().toString();
        }else {
            this.msg_id = msg_id;
        }
        this.building_name = building_name;
        this.unit_name = unit_name;
        this.room_name = room_name;
        this.unlock_user_name = unlock_user_name;
    }

    /**
     * Lists the version, MAC, unlock, call, message, snapshot, location and user fields but not
     * thumbnail or relay_index, so those two never appear in this text. The prefix writes the
     * class name with a lowercase d.
     */
    @Override
    public String toString() {
        return "DeviceOpendoorLogEntity{" +
                "version='" + version + '\'' +
                ", mac_address='" + mac_address + '\'' +
                ", unlock_time='" + unlock_time + '\'' +
                ", unlock_device='" + unlock_device + '\'' +
                ", unlock_result='" + unlock_result + '\'' +
                ", unlock_way='" + unlock_way + '\'' +
                ", unlock_user='" + unlock_user + '\'' +
                ", user_type='" + user_type + '\'' +
                ", call_id='" + call_id + '\'' +
                ", msg_id='" + msg_id + '\'' +
                ", snapshot='" + snapshot + '\'' +
                ", building_name='" + building_name + '\'' +
                ", unit_name='" + unit_name + '\'' +
                ", room_name='" + room_name + '\'' +
                ", unlock_user_name='" + unlock_user_name + '\'' +
                ", user_id='" + user_id + '\'' +
                '}';
    }

    public String getThumbnail() {
        return thumbnail;
    }

    /**
     * Besides this setter, only the 16- and 14-argument constructors set thumbnail.
     */
    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }
}
