/*
 * Plain holder of four strings: ringer volume change, speaker volume change, status MAC and status
 * IP. Each setter stores its argument as given, with no parsing or checks, so null or empty values
 * pass through unchanged. The capitalized underscore field names carry over into the accessor
 * names.
 */
package com.ixdavo.control4.model;

/**
 * 设备配置变更实体类
 */
public class DevConfigModel {

    private String Ringer_Volume_Changed;
    private String Speaker_Volume_Changed;
    private String Config_Status_MAC;
    private String Config_Status_IP;

    public String getRinger_Volume_Changed() {
        return Ringer_Volume_Changed;
    }

    public void setRinger_Volume_Changed(String ringer_Volume_Changed) {
        Ringer_Volume_Changed = ringer_Volume_Changed;
    }

    public String getSpeaker_Volume_Changed() {
        return Speaker_Volume_Changed;
    }

    public void setSpeaker_Volume_Changed(String speaker_Volume_Changed) {
        Speaker_Volume_Changed = speaker_Volume_Changed;
    }

    public String getConfig_Status_MAC() {
        return Config_Status_MAC;
    }

    public void setConfig_Status_MAC(String config_Status_MAC) {
        Config_Status_MAC = config_Status_MAC;
    }

    public String getConfig_Status_IP() {
        return Config_Status_IP;
    }

    public void setConfig_Status_IP(String config_Status_IP) {
        Config_Status_IP = config_Status_IP;
    }
}
