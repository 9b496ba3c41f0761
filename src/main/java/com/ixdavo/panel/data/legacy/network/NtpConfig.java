/*
 * Mutable holder for the NTP enable flag, the choice between the default and a custom server, and
 * the custom server name. Its setters return this so calls can chain.
 */
package com.ixdavo.panel.data.legacy.network;

public class NtpConfig {
    public static final String DEFAULT_NTP_SERVER = "0.pool.ntp.org";
    /**
     * Preset that NetworkConfig copies when no file loads: NTP enabled, default server in use, and
     * an empty custom server.
     */
    public static final NtpConfig DEFAULT = new NtpConfig()
            .setUseDefaultServer(true)
            .setCustomServer("")
            .setEnableNtp(true);

    private String server;
    private boolean enableNtp;
    private boolean useDefaultServer;

    public boolean isEnableNtp() {
        return enableNtp;
    }

    public NtpConfig setEnableNtp(boolean enableNtp) {
        this.enableNtp = enableNtp;
        return this;
    }

    public boolean isUsedDefaultServer() {
        return useDefaultServer;
    }

    public NtpConfig setCustomServer(String customNtpServer) {
        this.server = customNtpServer;
        return this;
    }

    public NtpConfig setUseDefaultServer(boolean useDefaultServer) {
        this.useDefaultServer = useDefaultServer;
        return this;
    }

    public String getCustomServer() {
        return server;
    }
}
