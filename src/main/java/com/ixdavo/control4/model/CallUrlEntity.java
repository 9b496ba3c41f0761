/*
 * Mutable holder for one destination URL string, null until set.
 */
package com.ixdavo.control4.model;

public class CallUrlEntity {
    private String destUrl;

    public String getDestUrl() {
        return destUrl;
    }

    public void setDestUrl(String destUrl) {
        this.destUrl = destUrl;
    }
}
