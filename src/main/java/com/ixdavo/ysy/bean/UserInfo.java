/*
 * Holds one person's identity and face-record details as a mutable bean. Every field starts null
 * and is filled through the all-argument constructor or the setters, then read back field by field
 * when Apis.addRecognizedUserFace builds its request body.
 */
package com.ixdavo.ysy.bean;

import android.graphics.Bitmap;

public class UserInfo {
    private String userId = null;
    private String userType = null;
    private String name = null;
    /**
     * The image is kept in memory only. Apis.addRecognizedUserFace leaves this field out of the
     * JSON body and sends the avatar string instead.
     */
    private Bitmap bitmap = null;
    private String avatar = null;
    private String deviceCode = null;
    private String userTagType = null;

    public UserInfo() {
    }

    /**
     * Arguments are stored as given with no checks, so any of them may be null.
     */
    public UserInfo(String userId, String userType, String name, Bitmap bitmap, String avatar, String deviceCode, String userTagType) {
        this.userId = userId;
        this.userType = userType;
        this.name = name;
        this.bitmap = bitmap;
        this.avatar = avatar;
        this.deviceCode = deviceCode;
        this.userTagType = userTagType;
    }

    @Override
    public String toString() {
        // The bitmap prints through its own toString, not as pixel data, so the text stays short;
        // a null field prints as the word null.
        return "UserInfo{" +
                "userId='" + userId + '\'' +
                ", userType='" + userType + '\'' +
                ", name='" + name + '\'' +
                ", bitmap=" + bitmap +
                ", avatar='" + avatar + '\'' +
                ", deviceCode='" + deviceCode + '\'' +
                ", userTagType='" + userTagType + '\'' +
                '}';
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserType() {
        return userType;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getDeviceCode() {
        return deviceCode;
    }

    public void setDeviceCode(String deviceCode) {
        this.deviceCode = deviceCode;
    }

    public String getUserTagType() {
        return userTagType;
    }

    public void setUserTagType(String userTagType) {
        this.userTagType = userTagType;
    }
}
