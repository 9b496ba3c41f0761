/*
 * Loads NTP settings from XML into an NtpConfig and writes them back. The constructor tries the
 * primary path and then the backup path. If neither loads, it applies the NtpConfig.DEFAULT values
 * and writes both files. Callers change settings through getNtpConfig and then call save.
 */
package com.ixdavo.panel.data.legacy.network;

import com.basip.intercom.core.xml.XmlParser;
import com.ixdavo.panel.data.legacy.LegacyConfig;

public class NetworkConfig implements LegacyConfig {
    public static final String NTP_ENABLE = "/network/ntp/enable";
    private static final String FILE_PATH = "/ixdavo/cfg/network.xml";
    private static final String FILE_PATH_BACKUP = "/ixdavo/data/network.xml";
    private static final String NTP_USE_DEFAULT_SERVER = "/network/ntp/use_default_sever";
    private static final String NTP_CUSTOM_SERVER = "/network/ntp/custom_sever";

    private NtpConfig ntpConfig = new NtpConfig();

    public NetworkConfig() {
        XmlParser xmlParser = XmlParser.create();
        boolean loaded = xmlParser.loadFromFile(FILE_PATH);
        // Reads the backup copy only when the primary file fails to load.
        if (!loaded) {
            loaded = xmlParser.loadFromFile(FILE_PATH_BACKUP);
        }
        if (loaded) {
            parseFile(xmlParser);
        } else {
            loadDefaultValues();
            saveToFile();
        }
    }

    public void save() {
        saveToFile();
    }

    public NtpConfig getNtpConfig() {
        return ntpConfig;
    }

    private void parseFile(XmlParser xmlParser) {
        boolean useDefaultServer;
        boolean enable;
        // A missing key reads as 1, so an absent entry means true. Any other stored value, such as
        // 0 or 2, means false, and the same rule applies to NTP_ENABLE below.
        useDefaultServer = xmlParser.getInt(NTP_USE_DEFAULT_SERVER, 1) == 1;
        String ntpServer = xmlParser.getText(NTP_CUSTOM_SERVER);
        enable = xmlParser.getInt(NTP_ENABLE, 1) == 1;

        ntpConfig.setUseDefaultServer(useDefaultServer)
                .setCustomServer(ntpServer)
                .setEnableNtp(enable);
    }

    private void saveToFile() {
        XmlParser parser = XmlParser.create();

        // Booleans are stored as 1 or 0, which matches the == 1 test in parseFile.
        parser.setInt(NTP_USE_DEFAULT_SERVER, ntpConfig.isUsedDefaultServer() ? 1 : 0);
        parser.setText(NTP_CUSTOM_SERVER, ntpConfig.getCustomServer());
        parser.setInt(NTP_ENABLE, ntpConfig.isEnableNtp() ? 1 : 0);

        // Writes the same content to the primary path and then the backup path, so the
        // constructor's fallback finds matching values.
        parser.saveToFile(FILE_PATH);
        parser.saveToFile(FILE_PATH_BACKUP);
    }

    private void loadDefaultValues() {
        this.ntpConfig = new NtpConfig();
        ntpConfig.setUseDefaultServer(NtpConfig.DEFAULT.isUsedDefaultServer())
                .setCustomServer(NtpConfig.DEFAULT.getCustomServer())
                .setEnableNtp(NtpConfig.DEFAULT.isEnableNtp());
        saveToFile();
    }
}
