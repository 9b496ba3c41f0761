/*
 * Builds the HTTP calls the app makes to its backend and hands each one to RequestManager,
 * returning whatever RequestManager.add returns. Each method turns its arguments into a URL under
 * BASE_URL, plus either a parameter map or a JSON body string. The caller's Volley success and
 * error listeners are passed straight through, so results arrive on those listeners rather than as
 * return values.
 */
package com.ixdavo.ysy.network;

import com.android.volley.Request;
import com.android.volley.Response;
import com.ixdavo.ysy.bean.DeviceMessage;
import com.ixdavo.ysy.bean.UserInfo;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class Apis {

    public static final String BASE_URL = "http://api.example";

    /**
     * This is plain concatenation, so each path must begin with a slash and BASE_URL must not end
     * with one.
     */
    public static String url(String url) {
        return BASE_URL + url;
    }

    /**
     * 添加更新人脸识别同步图档的记录
     */
    private static String action_add_recognized_user_face = "/api/v1/property/facial/record/save";

    /**
     * 获取用户配置信息
     */
    private static String action_get_user_config = "/api/v1/property/user/config/";

    /**
     * 获取最近一条更新的记录信息
     */
    private static String action_log = "/api/v1/property/facial/log/info?deviceCode=";

    private Apis() {
    }

    /**
     * 获取用户配置信息
     */
    public static Object getQiNiuToken(Response.Listener<JSONObject> success, Response.ErrorListener fail) {
        Map<String, String> params = new HashMap<>();
        return RequestManager.add(new JsonObjectRequest(Request.Method.GET,
                url(action_get_user_config), params, success, fail));
    }

    /**
     * 添加更新人脸识别同步图档的记录
     */
    public static Object addRecognizedUserFace(UserInfo userInfo, Response.Listener<JSONObject> success, Response.ErrorListener fail) {
        JSONObject params = new JSONObject();
        try {
            // Android's JSONObject.put removes the key when the value is null, so any UserInfo
            // field left unset is absent from the body rather than sent as JSON null.
            params.put("userId", userInfo.getUserId());
            params.put("userType", userInfo.getUserType());
            params.put("name", userInfo.getName());
            params.put("avatar", userInfo.getAvatar());
            params.put("deviceCode", userInfo.getDeviceCode());
            params.put("userTagType", userInfo.getUserTagType());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return RequestManager.add(new JsonObjectRequest(Request.Method.POST,
                url(action_add_recognized_user_face), params.toString(), success, fail));
    }

    /**
     * 上传设备信息
     */
    public static Object uploadDeviceMessageToServer(DeviceMessage deviceMessage, Response.Listener<JSONObject> success, Response.ErrorListener fail) {
        JSONObject params = new JSONObject();
        try {
            params.put("ipAddress", deviceMessage.getIpAddress());
            params.put("macAddress", deviceMessage.getMacAddress());
            params.put("versionName", deviceMessage.getVersionName());
            params.put("versionCode", deviceMessage.getVersionCode());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return RequestManager.add(new JsonObjectRequest(Request.Method.POST,
                url(action_add_recognized_user_face), params.toString(), success, fail));
    }

    /**
     * 获取最近一条更新的记录信息
     */
    public static Object getFaceUpdateLog(String deviceId, Response.Listener<JSONObject> success, Response.ErrorListener fail) {
        Map<String, String> params = new HashMap<>();
        // The device id is appended raw after the deviceCode query key with no URL encoding, so an
        // id containing spaces or ampersands changes the query.
        return RequestManager.add(new JsonObjectRequest(Request.Method.GET,
                url(action_log) + deviceId, params, success, fail));
    }

    /**
     * 获取应用升级版本信息
     */
    public static Object getAppUpgradeVersionInfo(String url, Response.Listener<JSONObject> success, Response.ErrorListener fail) {
        // The caller supplies the full URL, so BASE_URL is not applied here; the body string is
        // that of an empty JSON object.
        JSONObject params = new JSONObject();
        return RequestManager.add(new JsonObjectRequest(Request.Method.GET,
                url, params.toString(), success, fail));
    }
}
