package com.ixdavo.control4.model;

/**
 * The SIP account of an "updateSIP" request; SysControl4Util copies it into sys.sip2.
 */
public class SipInfoEntity {
    private String serverIP;
    private String userName;
    private String authName;
    private String password;

    public String getServerIP() {
        return serverIP;
    }

    public String getUserName() {
        return userName;
    }

    public String getAuthName() {
        return authName;
    }

    public String getPassword() {
        return password;
    }
}
