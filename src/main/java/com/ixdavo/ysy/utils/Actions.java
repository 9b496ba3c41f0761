package com.ixdavo.ysy.utils;

/**
 * Holds shared string keys: two for stored preference values, and two naming the network-state
 * local broadcast and its boolean extra.
 */
public class Actions {
    /*
     * 共享关键字
     */
    public static final String KEY_DEVICE_CODE = "key_device_code";
    public static final String KEY_USER_UUID = "key_user_uuid";

    /*
     * 自定义广播
     */
    public static final String ACTION_NETWORK_CONNECTED = "action_network_connected";
    public static final String KEY_BOOLEAN_NETWORK = "key_boolean_network";


}
