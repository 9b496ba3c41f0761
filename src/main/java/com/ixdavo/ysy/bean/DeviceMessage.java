/*
 * Carries a device's network and version details as a value that can cross component or process
 * boundaries through Android's Parcel mechanism. Instances come either from the Builder, which
 * sets the address and version fields, or from CREATOR reading a Parcel that writeToParcel
 * produced. The Parcel constructor must read the strings in exactly the order writeToParcel writes
 * them, because a Parcel stores no field names.
 */
package com.ixdavo.ysy.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class DeviceMessage implements Parcelable {

    private String ipAddress;
    private String macAddress;
    private String versionName;
    private String versionCode;
    private String location;
    private String area;

    public String getIpAddress() {
        return ipAddress;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getVersionName() {
        return versionName;
    }

    public String getVersionCode() {
        return versionCode;
    }

    public String getLocation() {
        return location;
    }

    public String getArea() {
        return area;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the wire format: the Parcel constructor reads the same six strings back in
        // this order. Reordering either side would shift every value into the wrong field, and a
        // null field is written and read back as null.
        dest.writeString(this.ipAddress);
        dest.writeString(this.macAddress);
        dest.writeString(this.versionName);
        dest.writeString(this.versionCode);
        dest.writeString(this.location);
        dest.writeString(this.area);
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    private DeviceMessage(Builder builder) {
        ipAddress = builder.ipAddress;
        macAddress = builder.macAddress;
        versionCode = builder.versionCode;
        versionName = builder.versionName;
    }

    /**
     * Collects values through chained setters that each return the same builder. build copies the
     * current values into a new DeviceMessage, so a setter called later does not change an
     * instance that was already built.
     */
    public static final class Builder {
        private String ipAddress;
        private String macAddress;
        private String versionCode;
        private String versionName;

        private Builder() {
        }

        public Builder ipAddress(String val) {
            ipAddress = val;
            return this;
        }

        public Builder macAddress(String val) {
            macAddress = val;
            return this;
        }

        public Builder versionName(String val) {
            versionName = val;
            return this;
        }

        public Builder versionCode(String val) {
            versionCode = val;
            return this;
        }

        public DeviceMessage build() {
            return new DeviceMessage(this);
        }
    }

    public static final Parcelable.Creator<DeviceMessage> CREATOR = new Parcelable.Creator<DeviceMessage>() {
        @Override
        public DeviceMessage createFromParcel(Parcel source) {
            return new DeviceMessage(source);
        }

        @Override
        public DeviceMessage[] newArray(int size) {
            return new DeviceMessage[size];
        }
    };

    protected DeviceMessage(Parcel in) {
        this.ipAddress = in.readString();
        this.macAddress = in.readString();
        this.versionName = in.readString();
        this.versionCode = in.readString();
        this.location = in.readString();
        this.area = in.readString();
    }
}
